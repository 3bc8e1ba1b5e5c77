package app.model;

/**
 * The constructor is private, so only the factories build these. Payload and code are fixed after
 * creation; start, end and extra stay public and mutable.
 */
public class Envelope {
    public Object extra;
    public int start;
    private int code;
    public int end;
    private Object payload;

    private Envelope(Object payload, int code) {
        this.payload = payload;
        this.code = code;
    }

    /**
     * Every factory ends in createFull. Start and end default to 0 and extra to null when not
     * given.
     */
    public static Envelope create(Object payload, int code) {
        return createWithExtra(payload, code, null);
    }

    public static Envelope createRange(Object payload, int code, int start, int end) {
        return createFull(payload, code, start, end, null);
    }

    public static Envelope createFull(Object payload, int code, int start, int end, Object extra) {
        Envelope envelope = new Envelope(payload, code);
        envelope.start = start;
        envelope.end = end;
        envelope.extra = extra;
        return envelope;
    }

    public static Envelope createWithExtra(Object payload, int code, Object extra) {
        return createFull(payload, code, 0, 0, extra);
    }

    public int getCode() {
        return this.code;
    }

    public Object getPayload() {
        return this.payload;
    }

    /** A recipient of an e-sign envelope: who signs it, and in which routing order. */
    public static class Recipient {
        public String recipientId;
        public String email;
        public String name;
        public String userId;
        /** The routing order; null when the envelope gives none. */
        public Integer routingOrder;
        /** Already set up at the service, so it needs no member assigned. */
        public boolean isReady;
        public boolean isRequired;
    }
}
