package br.com.zalleto.signature.utils;

import br.com.zalleto.signature.utils.DTO.CertificateDTO;
import br.com.zalleto.signature.utils.DTO.SignatureDTO;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyStore.PrivateKeyEntry;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignerDigestMismatchException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class SignatureUtils {

    // CMS (PKCS#7) destacado, SHA-256, com o certificado do assinante
    public static byte[] sign(byte[] content, PrivateKeyEntry signer) throws Exception {
        X509Certificate certificate = (X509Certificate) signer.getCertificate();
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
                new JcaDigestCalculatorProviderBuilder().build()).build(new JcaContentSignerBuilder(
                        CertificateUtils.signatureAlgorithm(signer.getPrivateKey())).build(signer.getPrivateKey()),
                        certificate));
        generator.addCertificates(new JcaCertStore(List.of(certificate)));
        return generator.generate(new CMSProcessableByteArray(content), false).getEncoded();
    }

    public static SignatureDTO verify(byte[] signature, byte[] content) throws Exception {
        CMSSignedData signedData = new CMSSignedData(new CMSProcessableByteArray(content), signature);
        SignerInformation signer = signedData.getSignerInfos().getSigners().iterator().next();
        X509CertificateHolder holder = (X509CertificateHolder) signedData.getCertificates()
                .getMatches(signer.getSID()).iterator().next();
        boolean valid;
        try {
            valid = signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(holder));
        } catch (CMSSignerDigestMismatchException ex) {
            valid = false; // o resumo do conteúdo não confere
        }
        return new SignatureDTO(valid, new CertificateDTO(new JcaX509CertificateConverter().getCertificate(holder)));
    }

    // assinatura XMLDSig envelopada de cada elemento pelo atributo Id; sem elementos, o documento inteiro
    public static byte[] signXml(byte[] xml, List<String> elements, String canonicalization,
            String signatureElement, PrivateKeyEntry signer) throws Exception {
        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
        builderFactory.setNamespaceAware(true);
        Document document = builderFactory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
        XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
        String method = canonicalization != null ? canonicalization : CanonicalizationMethod.INCLUSIVE;
        KeyInfoFactory keyInfoFactory = factory.getKeyInfoFactory();
        KeyInfo keyInfo = keyInfoFactory.newKeyInfo(List.of(keyInfoFactory.newX509Data(List.of(signer.getCertificate()))));
        boolean whole = elements == null || elements.isEmpty();
        List<Element> targets = new ArrayList<>(whole ? List.of(document.getDocumentElement()) : List.of());
        for (String name : whole ? List.<String>of() : elements) {
            NodeList nodes = document.getElementsByTagName(name);
            for (int i = 0; i < nodes.getLength(); i++) {
                targets.add((Element) nodes.item(i));
            }
        }
        for (Element element : targets) {
            Node parent = whole ? element : element.getParentNode();
            for (Node node = parent; signatureElement != null && node instanceof Element; node = node.getParentNode()) {
                if (signatureElement.equals(node.getNodeName())) {
                    parent = node;
                    break;
                }
            }
            if (!whole) {
                element.setIdAttribute("Id", true);
            }
            Reference reference = factory.newReference(whole ? "" : "#" + element.getAttribute("Id"),
                    factory.newDigestMethod(DigestMethod.SHA256, null),
                    List.of(factory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
                            factory.newTransform(method, (TransformParameterSpec) null)), null, null);
            SignedInfo signedInfo = factory.newSignedInfo(
                    factory.newCanonicalizationMethod(method, (C14NMethodParameterSpec) null),
                    factory.newSignatureMethod(SignatureMethod.RSA_SHA256, null), List.of(reference));
            factory.newXMLSignature(signedInfo, keyInfo).sign(new DOMSignContext(signer.getPrivateKey(), parent));
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(output));
        return output.toByteArray();
    }
}
