/*
 * Plain bean for one message piece with a request id, the message text and a more flag, each read
 * and written only through its getter and setter, with no checks.
 */
package br.com.zalleto.webextension.model;

public class MessageChunk {

    private String requestId;
    private String message;
    private boolean more;

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isMore() {
        return more;
    }

    public void setMore(boolean more) {
        this.more = more;
    }
}
