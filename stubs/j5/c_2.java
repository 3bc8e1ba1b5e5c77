/*
 * Stand-in for the device integrity service's manager (Google Play services), which no registry
 * here serves. The service is not on this device, so preparing a token fails; the app logs the
 * failure and goes on.
 */
package j5;

import I4.l_2;

public final class c_2 {

    c_2() {
    }

    /** Prepares the token provider for the request's cloud project: fails here. */
    public l_2<c_3> a(a_2 request) {
        return l_2.forException(new IllegalStateException("Play Integrity is not available on this device"));
    }

    /** The request to prepare a token provider: the cloud project number. */
    public static final class a_2 {
        final long cloudProjectNumber;

        a_2(long cloudProjectNumber) {
            this.cloudProjectNumber = cloudProjectNumber;
        }

        public static Builder c() {
            return new Builder();
        }

        public static final class Builder {
            private long cloudProjectNumber;

            public Builder b(long cloudProjectNumber) {
                this.cloudProjectNumber = cloudProjectNumber;
                return this;
            }

            public a_2 a() {
                return new a_2(cloudProjectNumber);
            }
        }
    }

    /** An integrity token. */
    public static final class b_2 {
        private final String token;

        b_2(String token) {
            this.token = token;
        }

        public String a() {
            return token;
        }
    }

    /** The token provider a prepared manager hands out; none is made here. */
    public static final class c_3 {
        c_3() {
        }

        public l_2<b_2> a(d_2 request) {
            return l_2.forException(new IllegalStateException("Play Integrity is not available on this device"));
        }
    }

    /** A token request: the request hash (nonce). */
    public static final class d_2 {
        final String requestHash;

        d_2(String requestHash) {
            this.requestHash = requestHash;
        }

        public static Builder b() {
            return new Builder();
        }

        public static final class Builder {
            private String requestHash;

            public Builder b(String requestHash) {
                this.requestHash = requestHash;
                return this;
            }

            public d_2 a() {
                return new d_2(requestHash);
            }
        }
    }
}
