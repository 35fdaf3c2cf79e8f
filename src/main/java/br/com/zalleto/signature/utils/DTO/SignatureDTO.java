package br.com.zalleto.signature.utils.DTO;

public class SignatureDTO {

    private boolean valid;
    private CertificateDTO certificate;

    public SignatureDTO(boolean valid, CertificateDTO certificate) {
        this.valid = valid;
        this.certificate = certificate;
    }

    public boolean isValid() {
        return valid;
    }

    public CertificateDTO getCertificate() {
        return certificate;
    }
}
