package app.backoff;

/**
 * Read-only result; instances come from newBuilder().
 */
public abstract class TokenResult {
    public enum Status {
        OK,
        BAD_CONFIG,
        AUTH_ERROR
    }

    public static Builder newBuilder() {
        // Expiration defaults to 0, so a result built without setExpirationMillis reports 0.
        // Status and token get no default.
        return new TokenResultImpl.Builder().setExpirationMillis(0L);
    }

    public abstract String getToken();

    public abstract Status getStatus();

    public abstract long getExpirationMillis();

    /**
     * Builder for {@link TokenResult}.
     */
    public abstract static class Builder {
        /**
         * Sets the status of the token request operation.
         */
        public abstract Builder setStatus(Status status);

        /**
         * Sets the token retrieved from request operation.
         */
        public abstract Builder setToken(String token);

        /**
         * Sets the expiration of the token.
         */
        public abstract Builder setExpirationMillis(long expirationTimestampMillis);

        /**
         * Builds the {@link TokenResult}.
         */
        public abstract TokenResult build();
    }
}
