/*
 * Holds the reply to one command. requestId and success are always set; every other field stays
 * null unless the command fills it, so a reply carries only what that command produced.
 */
package br.com.zalleto.signature.utils.DTO;

import java.util.Base64;
import java.util.List;

public class ResultDTO {

    private String requestId;
    private boolean success;
    private String exception;
    private String versionWebpki;
    private String content;
    private CertificateDTO certificate;
    private List<CertificateDTO> certificates;
    private List<String> drivers;
    /**
     * A nullable Boolean, so a result with no validation done stays distinct from a failed check.
     */
    private Boolean valid;
    private List<SignatureDTO> signatures;

    /**
     * On failure, execute builds a fresh instance with success false, dropping any fields already
     * set.
     */
    public ResultDTO(String requestId, boolean success) {
        this.requestId = requestId;
        this.success = success;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setException(String exception) {
        this.exception = exception;
    }

    public void setVersionWebpki(String versionWebpki) {
        this.versionWebpki = versionWebpki;
    }

    public String getContent() {
        return content;
    }

    /**
     * Stores the bytes as Base64, and getContent returns that encoded text, which is what gets
     * forwarded to the process URL.
     */
    public void setContent(byte[] content) {
        this.content = Base64.getEncoder().encodeToString(content);
    }

    public void setCertificate(CertificateDTO certificate) {
        this.certificate = certificate;
    }

    public void setCertificates(List<CertificateDTO> certificates) {
        this.certificates = certificates;
    }

    public void setDrivers(List<String> drivers) {
        this.drivers = drivers;
    }

    public void setValid(Boolean valid) {
        this.valid = valid;
    }

    public void setSignatures(List<SignatureDTO> signatures) {
        this.signatures = signatures;
    }
}
