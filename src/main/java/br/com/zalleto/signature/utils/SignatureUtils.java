/*
 * Creates and checks signatures. sign makes a detached CMS over raw bytes, and signPdf reuses it
 * over the PDF byte ranges it gets from PDFBox. signXml writes enveloped XMLDSig into the parsed
 * document. verify checks one detached CMS, and openPdf runs it on every signature in a PDF; both
 * return SignatureDTOs. The signature algorithm always follows the key type of the given
 * PrivateKeyEntry.
 */
package br.com.zalleto.signature.utils;

import br.com.zalleto.signature.utils.DTO.CertificateDTO;
import br.com.zalleto.signature.utils.DTO.SignatureDTO;

import java.io.*;
import java.security.KeyStore.PrivateKeyEntry;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.*;

import javax.xml.crypto.dsig.*;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.*;
import javax.xml.crypto.dsig.spec.*;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.pdfbox.pdmodel.*;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.*;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.*;
import org.apache.pdfbox.pdmodel.interactive.form.*;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.*;
import org.bouncycastle.cms.*;
import org.bouncycastle.cms.jcajce.*;
import org.bouncycastle.operator.jcajce.*;
import org.w3c.dom.*;

public final class SignatureUtils {

    // CMS (PKCS#7) destacado, SHA-256, com o certificado do assinante
    public static byte[] sign(byte[] content, PrivateKeyEntry signer) throws Exception {
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        // The signer info uses the key-derived algorithm, e.g. SHA256withRSA, and the signer
        // certificate provides the identifier that verify later matches.
        generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
                new JcaDigestCalculatorProviderBuilder().build()).build(new JcaContentSignerBuilder(
                        CertificateUtils.signatureAlgorithm(signer.getPrivateKey())).build(signer.getPrivateKey()),
                        (X509Certificate) signer.getCertificate()));
        // Only the signer's own certificate is embedded, not its chain.
        generator.addCertificates(new JcaCertStore(List.of(signer.getCertificate())));
        // false leaves the content out of the CMS (detached), so verification must supply the same
        // bytes.
        return generator.generate(new CMSProcessableByteArray(content), false).getEncoded();
    }

    public static SignatureDTO verify(byte[] signature, byte[] content) throws Exception {
        // The external content is supplied again because the signature is detached.
        CMSSignedData signedData = new CMSSignedData(new CMSProcessableByteArray(content), signature);
        // Only the first signer is checked; a CMS with no signers throws NoSuchElementException.
        SignerInformation signer = signedData.getSignerInfos().getSigners().iterator().next();
        X509CertificateHolder holder = (X509CertificateHolder) signedData.getCertificates()
                .getMatches(signer.getSID()).iterator().next();
        boolean valid;
        try {
            valid = signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(holder));
        } catch (CMSSignerDigestMismatchException ex) {
            valid = false;
        }
        return new SignatureDTO(valid, new CertificateDTO(new JcaX509CertificateConverter().getCertificate(holder)));
    }

    // assinatura XMLDSig envelopada de cada elemento pelo atributo Id; sem elementos, o documento inteiro
    public static byte[] signXml(byte[] xml, List<String> elements, String canonicalization,
            String signatureElement, PrivateKeyEntry signer) throws Exception {
        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for the XMLDSig DOM API to place and resolve the signature
        // correctly.
        builderFactory.setNamespaceAware(true);
        Document document = builderFactory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
        XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
        // Inclusive C14N by default; the same method serves as a reference transform and as the
        // SignedInfo canonicalization.
        String method = canonicalization != null ? canonicalization : CanonicalizationMethod.INCLUSIVE;
        KeyInfoFactory keyInfoFactory = factory.getKeyInfoFactory();
        // EC keys get ECDSA_SHA256, DSA keys get DSA_SHA256, and every other key type gets
        // RSA_SHA256.
        String signatureMethod = Map.of("EC", SignatureMethod.ECDSA_SHA256, "DSA", SignatureMethod.DSA_SHA256)
                .getOrDefault(signer.getPrivateKey().getAlgorithm(), SignatureMethod.RSA_SHA256);
        KeyInfo keyInfo = keyInfoFactory.newKeyInfo(List.of(keyInfoFactory.newX509Data(List.of(signer.getCertificate()))));
        boolean whole = elements == null || elements.isEmpty();
        // The whole-document case starts with just the root element, signed once with an empty
        // reference URI.
        List<Element> targets = new ArrayList<>(whole ? List.of(document.getDocumentElement()) : List.of());
        for (String name : whole ? List.<String>of() : elements) {
            // Targets are found by tag name in document order, so every element with that name is
            // signed; a name that matches nothing adds no signature.
            NodeList nodes = document.getElementsByTagName(name);
            for (int i = 0; i < nodes.getLength(); i++) {
                targets.add((Element) nodes.item(i));
            }
        }
        for (Element element : targets) {
            // By default the signature goes inside the root for the whole document, or beside the
            // element under its parent. When signatureElement is set, the nearest ancestor with
            // that name, starting at that parent, receives it instead.
            Node parent = whole ? element : element.getParentNode();
            for (Node node = parent; signatureElement != null && node instanceof Element; node = node.getParentNode()) {
                if (signatureElement.equals(node.getNodeName())) {
                    parent = node;
                    break;
                }
            }
            if (!whole) {
                // Declares Id as a DOM ID so the "#id" reference resolves; an element without an
                // Id attribute makes this throw DOMException.
                element.setIdAttribute("Id", true);
            }
            // The enveloped transform removes the Signature element from the digest so that
            // inserting it does not break the hash; canonicalization follows.
            Reference reference = factory.newReference(whole ? "" : "#" + element.getAttribute("Id"),
                    factory.newDigestMethod(DigestMethod.SHA256, null),
                    List.of(factory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
                            factory.newTransform(method, (TransformParameterSpec) null)), null, null);
            SignedInfo signedInfo = factory.newSignedInfo(
                    factory.newCanonicalizationMethod(method, (C14NMethodParameterSpec) null),
                    factory.newSignatureMethod(signatureMethod, null), List.of(reference));
            // Each target gets its own independent signature, appended as the last child of the
            // chosen parent.
            factory.newXMLSignature(signedInfo, keyInfo).sign(new DOMSignContext(signer.getPrivateKey(), parent));
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // An identity transformer serializes the signed DOM unchanged.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(output));
        return output.toByteArray();
    }

    // assinatura PDF com o mesmo CMS; com posições, um carimbo visível na página (1 = primeira)
    public static byte[] signPdf(byte[] pdf, PrivateKeyEntry signer, boolean pades, String name, String reason,
            String location, String contactInfo, String issuer, List<String> positions, int page, double width,
            double height, byte[] logo) throws Exception {
        // Both are closed on exit; SignatureOptions holds the stamp template stream until the
        // signature is added.
        try (PDDocument document = PDDocument.load(pdf); SignatureOptions options = new SignatureOptions()) {
            PDSignature signature = new PDSignature();
            signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
            // Only the subfilter changes with pades; the CMS bytes come from sign either way.
            signature.setSubFilter(pades ? PDSignature.SUBFILTER_ETSI_CADES_DETACHED
                    : PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
            signature.setName(name);
            signature.setReason(reason);
            signature.setLocation(location);
            signature.setContactInfo(contactInfo);
            // The one timestamp feeds both the signature dictionary and the stamp's date line.
            signature.setSignDate(Calendar.getInstance());
            if (positions != null) {
                X509Certificate certificate = (X509Certificate) signer.getCertificate();
                // Missing reason or location still leave an empty line, so the stamp always has
                // five lines; name and issuer fall back to the certificate's CNs.
                String[] lines = {"Assinado por: " + (name != null ? name
                        : CertificateUtils.commonName(certificate.getSubjectX500Principal().getName())),
                    "Emissor: " + (issuer != null ? issuer
                        : CertificateUtils.commonName(certificate.getIssuerX500Principal().getName())),
                    "Data: " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(signature.getSignDate().getTime()),
                    reason != null ? "Motivo: " + reason : "", location != null ? "Local: " + location : ""};
                // page is 1-based here, and a value outside the document makes getPage throw.
                PDRectangle box = document.getPage(page - 1).getMediaBox();
                float[] xywh = new float[4];
                for (int i = 0; i < 4; i++) {
                    // Positions are x, y, width, height; fewer than four or non-numeric values
                    // throw.
                    xywh[i] = Float.parseFloat(positions.get(i));
                }
                // com largura e altura, as posições são de uma página desse tamanho vista do topo
                boolean scaled = width > 0 && height > 0;
                float scaleX = scaled ? box.getWidth() / (float) width : 1;
                float scaleY = scaled ? box.getHeight() / (float) height : 1;
                // PDF y grows upward from the bottom, so scaled positions measured from the top
                // are flipped. Example: a 595x842 page with a 1190x1684 reference (scale 0.5) and
                // positions 100,200,300,100 gives x 50, width 150, height 50 and y
                // 842-(200+100)*0.5 = 692. Unscaled y is used as is.
                PDRectangle rectangle = new PDRectangle(xywh[0] * scaleX, scaled
                        ? box.getHeight() - (xywh[1] + xywh[3]) * scaleY : xywh[1], xywh[2] * scaleX, xywh[3] * scaleY);
                options.setVisualSignature(stamp(box, rectangle, lines, logo));
                // SignatureOptions expects a 0-based page index.
                options.setPage(page - 1);
            }
            // addSignature must come before the incremental save, which reserves space for the
            // signature contents.
            document.addSignature(signature, options);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // getContent yields the byte ranges around the reserved space, and setSignature writes
            // the CMS into it; the output then holds the whole signed file.
            ExternalSigningSupport external = document.saveIncrementalForExternalSigning(output);
            external.setSignature(sign(external.getContent().readAllBytes(), signer));
            return output.toByteArray();
        }
    }

    /**
     * Builds a one-page template PDF whose signature field widget carries the stamp appearance,
     * and returns it for PDFBox to use as the visible signature.
     */
    private static InputStream stamp(PDRectangle box, PDRectangle rectangle, String[] lines, byte[] logo)
            throws Exception {
        try (PDDocument template = new PDDocument()) {
            // The template page matches the target page size, so the rectangle coordinates mean
            // the same there.
            template.addPage(new PDPage(box));
            PDAcroForm form = new PDAcroForm(template);
            template.getDocumentCatalog().setAcroForm(form);
            PDSignatureField field = new PDSignatureField(form);
            form.getFields().add(field);
            PDAnnotationWidget widget = field.getWidgets().get(0);
            widget.setRectangle(rectangle);
            PDAppearanceStream appearance = new PDAppearanceStream(template);
            appearance.setResources(new PDResources());
            // The BBox starts at the origin with the stamp's size, so drawing coordinates are
            // relative to the stamp's lower-left corner.
            appearance.setBBox(new PDRectangle(rectangle.getWidth(), rectangle.getHeight()));
            widget.setAppearance(new PDAppearanceDictionary());
            widget.getAppearance().setNormalAppearance(appearance);
            try (PDPageContentStream content = new PDPageContentStream(template, appearance)) {
                float left = 2;
                if (logo != null) {
                    PDImageXObject image = PDImageXObject.createFromByteArray(template, logo, "logo");
                    // The logo fits within the full height and one third of the width, drawn at
                    // the bottom-left, and the text starts after it. Example: a 150x50 stamp and a
                    // 100x100 image give scale 0.5, a 50x50 logo and text from x 52.
                    float scale = Math.min(rectangle.getHeight() / image.getHeight(),
                            rectangle.getWidth() / 3 / image.getWidth());
                    content.drawImage(image, 0, 0, image.getWidth() * scale, image.getHeight() * scale);
                    left += image.getWidth() * scale;
                }
                // The font is at most 9 points, shrinking so all lines fit with 1.2 leading; e.g.
                // height 50 and five lines give 50/5/1.2 ≈ 8.33.
                float size = Math.min(9, rectangle.getHeight() / lines.length / 1.2f);
                content.beginText();
                content.setFont(PDType1Font.HELVETICA, size);
                content.setLeading(size * 1.2f);
                // The first baseline sits one font size below the top edge.
                content.newLineAtOffset(left, rectangle.getHeight() - size);
                for (String line : lines) {
                    content.showText(line);
                    content.newLine();
                }
                content.endText();
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            template.save(output);
            // The template is handed over as an in-memory stream, since the document is closed
            // when this returns.
            return new ByteArrayInputStream(output.toByteArray());
        }
    }

    public static List<SignatureDTO> openPdf(byte[] pdf) throws Exception {
        List<SignatureDTO> signatures = new ArrayList<>();
        try (PDDocument document = PDDocument.load(pdf)) {
            // Each signature is checked against the byte ranges it covers in the original bytes; a
            // PDF without signatures gives an empty list.
            for (PDSignature signature : document.getSignatureDictionaries()) {
                signatures.add(verify(signature.getContents(pdf), signature.getSignedContent(pdf)).withPdf(
                        signature.getName(), signature.getReason(), signature.getLocation(),
                        signature.getSignDate() != null ? signature.getSignDate().getTime() : null));
            }
        }
        return signatures;
    }
}
