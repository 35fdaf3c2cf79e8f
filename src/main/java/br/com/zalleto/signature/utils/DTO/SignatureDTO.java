/*
 * Holds the outcome of one CMS check: the validity flag and the signer certificate. For PDF
 * signatures it also carries the dictionary's name, reason, location and date, set through
 * withPdf.
 */
package br.com.zalleto.signature.utils.DTO;

import java.util.Date;

public class SignatureDTO {

    private String name;
    private String reason;
    private String location;
    private Date signDate;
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

    /**
     * Mutates this instance and returns it, so it chains directly onto the verify result.
     */
    public SignatureDTO withPdf(String name, String reason, String location, Date signDate) {
        this.name = name;
        this.reason = reason;
        this.location = location;
        this.signDate = signDate;
        return this;
    }
}
