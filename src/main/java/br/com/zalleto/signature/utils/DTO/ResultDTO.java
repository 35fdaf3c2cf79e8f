package br.com.zalleto.signature.utils.DTO;

public class ResultDTO {

    private String requestId;
    private boolean success;
    private String exception;
    private String versionWebpki;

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
}
