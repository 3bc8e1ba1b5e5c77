package events;

/**
 * A flow step action that the host app handles (the flow has no callback URL): which binder,
 * transaction, step and button, the button's payload, and the flow's callback URL and timeout.
 */
public class SdkTransactionEvent {
    private final String binderId;
    private final String transactionId;
    private final String stepId;
    private final String buttonId;
    private final String payload;
    private final String url;
    private final long timeoutMs;

    public SdkTransactionEvent(String binderId, String transactionId, String stepId, String buttonId,
                               String payload, String url, long timeoutMs) {
        this.binderId = binderId;
        this.transactionId = transactionId;
        this.stepId = stepId;
        this.buttonId = buttonId;
        this.payload = payload;
        this.url = url;
        this.timeoutMs = timeoutMs;
    }

    public String getBinderId() {
        return binderId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getStepId() {
        return stepId;
    }

    public String getButtonId() {
        return buttonId;
    }

    public String getPayload() {
        return payload;
    }

    public String getUrl() {
        return url;
    }

    public long getTimeoutMs() {
        return timeoutMs;
    }
}
