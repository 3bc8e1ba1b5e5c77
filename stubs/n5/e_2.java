/* Stand-in (feature delivery, not served here): the state of a split install session. */
package n5;

public final class e_2 {
    private final int sessionId;
    private final int status;

    e_2(int sessionId, int status) {
        this.sessionId = sessionId;
        this.status = status;
    }

    /** The session id. */
    public int h() {
        return sessionId;
    }

    /** The status: 5 installed, 6 failed. */
    public int i() {
        return status;
    }
}
