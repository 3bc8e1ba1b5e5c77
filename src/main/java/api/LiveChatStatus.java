package api;

/**
 * Where a live chat stands, by the routing status code of its binder.
 */
public enum LiveChatStatus {
    MEPLiveChatClosed(60);

    private final int code;

    LiveChatStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
