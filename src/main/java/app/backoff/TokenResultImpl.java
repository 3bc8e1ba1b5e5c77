/*
 * Holds an immutable token result built through the nested Builder. The builder collects the
 * token, status and expiry in mutable fields, and build copies them into the final fields of a new
 * instance.
 */
package app.backoff;

/**
 * The value class behind TokenResult.newBuilder().
 */
final class TokenResultImpl extends TokenResult {
    private final String token;
    private final Status status;
    private final long expirationMillis;

    private TokenResultImpl(String token, Status status, long expirationMillis) {
        this.token = token;
        this.status = status;
        this.expirationMillis = expirationMillis;
    }

    @Override
    public String getToken() {
        return token;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    @Override
    public long getExpirationMillis() {
        return expirationMillis;
    }

    @Override
    public String toString() {
        // Prints all three fields, for example TokenResult{token=null, status=null,
        // expirationMillis=0} for an empty token set to expire at 0.
        return "TokenResult{token=" + token + ", status=" + status + ", expirationMillis=" + expirationMillis + "}";
    }

    static final class Builder extends TokenResult.Builder {
        private String token;
        private Status status;
        /**
         * A boxed Long so that an unset expiry stays null and is told apart from a set value of 0.
         * Token and status may stay null.
         */
        private Long expirationMillis;

        @Override
        public TokenResult.Builder setStatus(Status status) {
            this.status = status;
            return this;
        }

        @Override
        public TokenResult.Builder setToken(String token) {
            this.token = token;
            return this;
        }

        @Override
        public TokenResult.Builder setExpirationMillis(long expirationTimestampMillis) {
            this.expirationMillis = expirationTimestampMillis;
            return this;
        }

        @Override
        public TokenResult build() {
            // Only the expiry is required. Calling build without setExpirationMillis throws
            // IllegalStateException, while a missing token or status is kept as null.
            if (expirationMillis == null) {
                throw new IllegalStateException("Missing required property: expirationMillis");
            }
            return new TokenResultImpl(token, status, expirationMillis);
        }
    }
}
