package br.com.zalleto.signature.utils;

import static br.com.zalleto.webextension.ApplicationTest.get;
import static br.com.zalleto.webextension.ApplicationTest.request;
import static br.com.zalleto.webextension.ApplicationTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.util.Base64;
import java.util.List;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SignatureUtilsTest {

    // PKCS#12 gerado pelo generateKeyPair, senha x
    public static String pkcs12;

    @BeforeClass
    public static void generateKeyPair() throws Exception {
        pkcs12 = get(run(request("generateKeyPair", "keyPairRdn", "CN=Assinante", "keyPairPassword", "x")).get(0), "content");
    }

    public static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes());
    }

    @Test
    public void signedDataValidatesOnlyOverItsContent() throws Exception {
        String data = base64("conteudo");
        String thumbprint = get(run(request("listCertificates", "certificatePassword", "1234")).get(0),
                "certificates.0.thumbprint");
        List<JsonObject> signed = run(request("signData", "content", data, "certificate", pkcs12, "certificatePassword", "x"),
                request("signData", "content", data, "thumbprint", thumbprint, "certificatePassword", "1234"),
                request("signData", "content", data));
        assertEquals("false", get(signed.get(2), "success"));
        List<JsonObject> replies = run(
                request("validateSignature", "signature", get(signed.get(0), "content"), "content", data),
                request("validateSignature", "signature", get(signed.get(1), "content"), "content", data),
                request("validateSignature", "signature", get(signed.get(0), "content"), "content", base64("outro")),
                request("validateSignature", "signature", data, "content", data));
        assertEquals("true", get(replies.get(0), "valid"));
        assertEquals("CN=Assinante", get(replies.get(0), "certificate.subjectName"));
        assertEquals("true", get(replies.get(1), "valid"));
        assertEquals(CertificateUtilsTest.TOKEN, get(replies.get(1), "certificate.subjectName"));
        assertEquals("false", get(replies.get(2), "valid"));
        assertEquals("false", get(replies.get(3), "success"));
    }

    @Test
    public void xmlSignaturesOfElementsAndOfTheDocumentValidate() throws Exception {
        String xml = base64("<lote><NFe><infNFe Id=\"A\">1</infNFe></NFe><NFe><infNFe Id=\"B\">2</infNFe></NFe></lote>");
        List<JsonObject> replies = run(request("signXmlElement", "content", xml, "xmlElements", List.of("infNFe"),
                "certificate", pkcs12, "certificatePassword", "x"),
                request("signXmlElement", "content", xml, "certificate", pkcs12, "certificatePassword", "x"));
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new ByteArrayInputStream(Base64.getDecoder().decode(pkcs12)), "x".toCharArray());
        KeySelector key = KeySelector.singletonKeySelector(store.getCertificate(store.aliases().nextElement()).getPublicKey());
        for (int i = 0; i < 2; i++) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(
                    Base64.getDecoder().decode(get(replies.get(i), "content"))));
            NodeList elements = document.getElementsByTagName("infNFe");
            for (int j = 0; j < elements.getLength(); j++) {
                ((Element) elements.item(j)).setIdAttribute("Id", true);
            }
            NodeList signatures = document.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
            assertEquals(2 - i, signatures.getLength());
            for (int j = 0; j < signatures.getLength(); j++) {
                assertEquals(i == 0 ? "NFe" : "lote", signatures.item(j).getParentNode().getNodeName());
                DOMValidateContext context = new DOMValidateContext(key, signatures.item(j));
                assertTrue(XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context));
            }
        }
    }
}
