/*
 * Describes one request: a command plus every input it may need, filled through Builder. execute
 * runs it and always returns a ResultDTO, turning any exception into success false with a message.
 * An optional login first obtains a bearer token, which request attaches to each later HTTP call,
 * including content download and the final post. signer and content resolve the key and input
 * bytes only when the chosen command needs them.
 */
package br.com.zalleto.signature.utils.model;

import br.com.zalleto.signature.utils.*;
import br.com.zalleto.signature.utils.DTO.*;
import br.com.zalleto.signature.utils.enums.CommandType;

import com.google.gson.*;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore.PrivateKeyEntry;
import java.util.*;

public class CommandMessage {

    private String requestId;
    private CommandType command;
    private String certificate;
    private String certificatePath;
    /**
     * Doubles as the token PIN for store lookups and as the PKCS#12 password.
     */
    private String certificatePassword;
    private String keyPairAlgorithm;
    private String keyPairSize;
    private String keyPairRdn;
    private String keyPairPassword;
    private String keyPairExpires;
    private String pdfName;
    private String pdfContactInfo;
    private String pdfLocation;
    private String pdfReason;
    private String pdfIssuer;
    /**
     * Only when true are the stamp positions passed on, making the signature visible.
     */
    private boolean pdfStamp;
    /**
     * 1-based page number as text; missing means page 1.
     */
    private String pdfStampPage;
    private List<String> pdfStampPositions;
    /**
     * Size of the reference page the positions were measured on; with either dimension 0,
     * positions are taken as PDF points from the bottom.
     */
    private double pdfWidth;
    private double pdfHeight;
    private String content;
    private String contentUrl;
    private String loginUrl;
    private String userFlow;
    private String passwordFlow;
    private String tipoAssinante;
    private String cargoAssinante;
    private String tramiteUrl;
    private String contentPath;
    /**
     * Hex SHA-1 of the certificate, matched case-insensitively; when set it selects the store
     * lookup over any file.
     */
    private String thumbprint;
    /**
     * Base64 detached CMS checked by VALIDATE_SIGNATURE when pades is not true.
     */
    private String signature;
    private List<String> xmlElements;
    private String xmlCanonicalization;
    private String signatureElement;
    private String analiseSIA;
    private String analiseSIAFile;
    /**
     * Read with Boolean.parseBoolean, so only "true" in any case enables it and null means false;
     * it also switches validation to PDF mode.
     */
    private String pades;
    private String signLogo;
    /**
     * transient, so it is never serialized with the message (Gson skips transient fields by
     * default); it lives only for one execute.
     */
    private transient String token;

    public String getRequestId() {
        return requestId;
    }

    public ResultDTO execute() {
        // Starts as a success and is replaced wholesale on any exception.
        ResultDTO result = new ResultDTO(requestId, true);
        try {
            if (command == null) {
                throw new IllegalArgumentException("Comando inválido ou não informado");
            }
            // Runs before any command, so content downloads and the final post carry the token.
            // The reply must be JSON with a string "token"; without one, the call throws and the
            // command fails.
            if (loginUrl != null) {
                JsonObject login = new JsonObject();
                login.addProperty("usuario", userFlow);
                login.addProperty("senha", passwordFlow);
                token = JsonParser.parseString(new String(request("POST", loginUrl, login.toString())))
                        .getAsJsonObject().get("token").getAsString();
            }
            switch (command) {
                case INITIALIZE:
                    result.setDrivers(CertificateUtils.initialize());
                    break;
                case LIST_DRIVERS:
                    result.setDrivers(CertificateUtils.listDrivers());
                    break;
                case LIST_CERTIFICATES:
                    result.setCertificates(CertificateUtils.listCertificates(certificatePassword));
                    break;
                case CHOOSE_CERTIFICATE:
                    // Opens the selection dialog; the PIN is only needed for tokens.
                    result.setCertificate(new CertificateDTO(CertificateUtils.chooseCertificate(certificatePassword)));
                    break;
                case READ_CERTIFICATE:
                    result.setCertificate(new CertificateDTO(signer().getCertificate()));
                    break;
                case GENERATE_KEY_PAIR:
                    // contentPath here is where the new PKCS#12 is written, not an input file.
                    result.setContent(CertificateUtils.generateKeyPair(
                            keyPairAlgorithm, keyPairSize, keyPairRdn, keyPairPassword, keyPairExpires, contentPath));
                    break;
                case SIGN_DATA:
                    result.setContent(SignatureUtils.sign(content(), signer()));
                    break;
                case VALIDATE_SIGNATURE:
                    // In PDF mode every embedded signature is checked; otherwise one detached CMS
                    // is checked against the content.
                    List<SignatureDTO> validations = Boolean.parseBoolean(pades) ? SignatureUtils.openPdf(content())
                            : List.of(SignatureUtils.verify(Base64.getDecoder().decode(signature), content()));
                    // Valid only if there is at least one signature and all pass, so a PDF with
                    // none is invalid; the certificate reported is the first signer's.
                    result.setValid(!validations.isEmpty() && validations.stream().allMatch(SignatureDTO::isValid));
                    result.setCertificate(validations.isEmpty() ? null : validations.get(0).getCertificate());
                    break;
                case SIGN_XML_ELEMENT:
                    result.setContent(SignatureUtils.signXml(content(),
                            xmlElements, xmlCanonicalization, signatureElement, signer()));
                    break;
                case SIGN_PDF:
                    // A stamp without positions is rejected before any key or content is loaded.
                    if (pdfStamp && pdfStampPositions == null) {
                        throw new IllegalArgumentException("Posição do carimbo não informada");
                    }
                    result.setContent(SignatureUtils.signPdf(content(), signer(),
                            Boolean.parseBoolean(pades), pdfName, pdfReason, pdfLocation, pdfContactInfo, pdfIssuer,
                            pdfStamp ? pdfStampPositions : null, pdfStampPage != null ? Integer.parseInt(pdfStampPage) : 1,
                            pdfWidth, pdfHeight, signLogo != null ? Base64.getDecoder().decode(signLogo) : null));
                    break;
                case OPEN_PDF_SIGNATURE:
                    result.setSignatures(SignatureUtils.openPdf(content()));
                    break;
            }
            // Only the three signing commands forward their output, as the Base64 from getContent
            // with the signer fields. A failed post turns the whole result into a failure even
            // though signing succeeded.
            if (tramiteUrl != null && List.of(CommandType.SIGN_DATA, CommandType.SIGN_XML_ELEMENT,
                    CommandType.SIGN_PDF).contains(command)) {
                JsonObject tramite = new JsonObject();
                tramite.addProperty("arquivo", result.getContent());
                tramite.addProperty("tipoAssinante", tipoAssinante);
                tramite.addProperty("cargoAssinante", cargoAssinante);
                tramite.addProperty("analiseSIA", analiseSIA);
                tramite.addProperty("analiseSIAFile", analiseSIAFile);
                request("POST", tramiteUrl, tramite.toString());
            }
        } catch (Exception ex) {
            result = new ResultDTO(requestId, false);
            // Falls back to toString for exceptions without a message, such as a bare
            // NullPointerException.
            result.setException(ex.getMessage() != null ? ex.getMessage() : ex.toString());
        }
        return result;
    }

    private PrivateKeyEntry signer() throws Exception {
        // Source priority is thumbprint, then inline certificate, then certificate file.
        return CertificateUtils.find(thumbprint, certificate, certificatePath, certificatePassword);
    }

    /**
     * Source priority is inline Base64, then file path, then URL; at least one must be set.
     */
    private byte[] content() throws IOException {
        if (content != null) {
            return Base64.getDecoder().decode(content);
        } else if (contentPath != null) {
            return Files.readAllBytes(Paths.get(contentPath));
        } else if (contentUrl != null) {
            return request("GET", contentUrl, null);
        }
        throw new IllegalArgumentException("Conteúdo não informado");
    }

    private byte[] request(String method, String url, String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        // The bearer token is sent whenever login has run, including on the login request's own
        // follow-ups.
        if (token != null) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        if (json != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            // The body is written before the status is read, and reading the status sends the
            // request.
            connection.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        }
        // Any status of 400 or more becomes an IOException naming the code and URL, and the body
        // is not read.
        if (connection.getResponseCode() >= 400) {
            throw new IOException("Erro HTTP " + connection.getResponseCode() + " em " + url);
        }
        try (InputStream input = connection.getInputStream()) {
            return input.readAllBytes();
        }
    }

    /**
     * Fills a single CommandMessage; build returns that same instance, so later with calls still
     * change it.
     */
    public static class Builder {

        private final CommandMessage message = new CommandMessage();

        public Builder withCommand(CommandType command) {
            message.command = command;
            return this;
        }

        public Builder withCertificate(String certificate, String certificatePath, String certificatePassword) {
            message.certificate = certificate;
            message.certificatePath = certificatePath;
            message.certificatePassword = certificatePassword;
            return this;
        }

        public Builder withKeyPair(String keyPairAlgorithm, String keyPairSize, String keyPairRdn,
                String keyPairPassword, String keyPairExpires) {
            message.keyPairAlgorithm = keyPairAlgorithm;
            message.keyPairSize = keyPairSize;
            message.keyPairRdn = keyPairRdn;
            message.keyPairPassword = keyPairPassword;
            message.keyPairExpires = keyPairExpires;
            return this;
        }

        /**
         * Argument order here (name, contactInfo, location, reason) differs from
         * SignatureUtils.signPdf's (name, reason, location, contactInfo); execute maps the fields
         * by name.
         */
        public Builder withPdf(String pdfName, String pdfContactInfo, String pdfLocation, String pdfReason,
                String pdfIssuer, boolean pdfStamp, String pdfStampPage, List<String> pdfStampPositions,
                double pdfWidth, double pdfHeight) {
            message.pdfName = pdfName;
            message.pdfContactInfo = pdfContactInfo;
            message.pdfLocation = pdfLocation;
            message.pdfReason = pdfReason;
            message.pdfIssuer = pdfIssuer;
            message.pdfStamp = pdfStamp;
            message.pdfStampPage = pdfStampPage;
            message.pdfStampPositions = pdfStampPositions;
            message.pdfWidth = pdfWidth;
            message.pdfHeight = pdfHeight;
            return this;
        }

        public Builder withContent(String content) {
            message.content = content;
            return this;
        }

        public Builder withContentURL(String contentUrl) {
            message.contentUrl = contentUrl;
            return this;
        }

        public Builder withLoginURL(String loginUrl) {
            message.loginUrl = loginUrl;
            return this;
        }

        public Builder withUserFlow(String userFlow) {
            message.userFlow = userFlow;
            return this;
        }

        public Builder withPasswordFlow(String passwordFlow) {
            message.passwordFlow = passwordFlow;
            return this;
        }

        public Builder withTipoAssinante(String tipoAssinante) {
            message.tipoAssinante = tipoAssinante;
            return this;
        }

        public Builder withCargoAssinante(String cargoAssinante) {
            message.cargoAssinante = cargoAssinante;
            return this;
        }

        public Builder withTramiteURL(String tramiteUrl) {
            message.tramiteUrl = tramiteUrl;
            return this;
        }

        public Builder withContentPath(String contentPath) {
            message.contentPath = contentPath;
            return this;
        }

        public Builder withThumbprint(String thumbprint) {
            message.thumbprint = thumbprint;
            return this;
        }

        public Builder withSignature(String signature) {
            message.signature = signature;
            return this;
        }

        public Builder withXmlElements(List<String> xmlElements) {
            message.xmlElements = xmlElements;
            return this;
        }

        public Builder withXmlCanonicalization(String xmlCanonicalization) {
            message.xmlCanonicalization = xmlCanonicalization;
            return this;
        }

        public Builder withSignatureElement(String signatureElement) {
            message.signatureElement = signatureElement;
            return this;
        }

        public Builder withAnaliseSIA(String analiseSIA) {
            message.analiseSIA = analiseSIA;
            return this;
        }

        public Builder withAnaliseSIAFile(String analiseSIAFile) {
            message.analiseSIAFile = analiseSIAFile;
            return this;
        }

        public Builder withPades(String pades) {
            message.pades = pades;
            return this;
        }

        public Builder withSignLogo(String signLogo) {
            message.signLogo = signLogo;
            return this;
        }

        public CommandMessage build() {
            return message;
        }
    }
}
