package app.interactor;

/**
 * One entry of the log that is posted to the server: the tag it was written under and its text.
 */
class LogMessage {
    private final String tag;
    private final String message;

    LogMessage(String tag, String message) {
        this.tag = tag;
        this.message = message;
    }

    @Override
    public String toString() {
        return tag + ": " + message;
    }
}
