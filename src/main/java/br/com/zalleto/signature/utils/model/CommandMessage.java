package br.com.zalleto.signature.utils.model;

import br.com.zalleto.signature.utils.CertificateUtils;
import br.com.zalleto.signature.utils.DTO.CertificateDTO;
import br.com.zalleto.signature.utils.DTO.ResultDTO;
import br.com.zalleto.signature.utils.DTO.SignatureDTO;
import br.com.zalleto.signature.utils.SignatureUtils;
import br.com.zalleto.signature.utils.enums.CommandType;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore.PrivateKeyEntry;
import java.util.Base64;
import java.util.List;

public class CommandMessage {

    private String requestId;
    private CommandType command;
    private String certificate;
    private String certificatePath;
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
    private boolean pdfStamp;
    private String pdfStampPage;
    private List<String> pdfStampPositions;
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
    private String thumbprint;
    private String signature;
    private List<String> xmlElements;
    private String xmlCanonicalization;
    private String signatureElement;
    private String analiseSIA;
    private String analiseSIAFile;
    private String pades;
    private String signLogo;

    public String getRequestId() {
        return requestId;
    }

    public ResultDTO execute() {
        ResultDTO result = new ResultDTO(requestId, true);
        try {
            if (command == null) {
                throw new IllegalArgumentException("Comando inválido ou não informado");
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
                    result.setCertificate(new CertificateDTO(CertificateUtils.chooseCertificate(certificatePassword)));
                    break;
                case READ_CERTIFICATE:
                    result.setCertificate(new CertificateDTO(CertificateUtils.certificate(
                            CertificateUtils.find(thumbprint, certificate, certificatePath, certificatePassword))));
                    break;
                case GENERATE_KEY_PAIR:
                    result.setContent(Base64.getEncoder().encodeToString(CertificateUtils.generateKeyPair(
                            keyPairAlgorithm, keyPairSize, keyPairRdn, keyPairPassword, keyPairExpires, contentPath)));
                    break;
                case SIGN_DATA:
                    result.setContent(Base64.getEncoder().encodeToString(SignatureUtils.sign(content(), signer())));
                    break;
                case VALIDATE_SIGNATURE:
                    SignatureDTO validation = SignatureUtils.verify(Base64.getDecoder().decode(signature), content());
                    result.setValid(validation.isValid());
                    result.setCertificate(validation.getCertificate());
                    break;
                case SIGN_XML_ELEMENT:
                    result.setContent(Base64.getEncoder().encodeToString(SignatureUtils.signXml(content(),
                            xmlElements, xmlCanonicalization, signatureElement, signer())));
                    break;
                default:
                    throw new IllegalArgumentException("Comando não suportado: " + command.getCommandString());
            }
        } catch (Exception ex) {
            result = new ResultDTO(requestId, false);
            result.setException(ex.getMessage() != null ? ex.getMessage() : ex.toString());
        }
        return result;
    }

    private PrivateKeyEntry signer() throws GeneralSecurityException, IOException {
        return CertificateUtils.privateKey(CertificateUtils.find(thumbprint, certificate, certificatePath,
                certificatePassword), certificatePassword);
    }

    // o conteúdo em Base64, senão o arquivo informado
    private byte[] content() throws IOException {
        if (content != null) {
            return Base64.getDecoder().decode(content);
        } else if (contentPath != null) {
            return Files.readAllBytes(Paths.get(contentPath));
        }
        throw new IllegalArgumentException("Conteúdo não informado");
    }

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
