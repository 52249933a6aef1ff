package net.syverio.app.model;

/**
 * Outcome of a background request: whether it succeeded and the message to show.
 */
public class AsyncResult {
    private boolean status;
    private String message;

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
