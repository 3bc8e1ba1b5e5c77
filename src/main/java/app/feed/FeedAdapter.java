package app.feed;

import app.model2.SignDocument;

/**
 * A sign document that a flow step's update carries, with the temporary board it was edited in
 * and the token that opens that board.
 */
public class FeedAdapter {
    private final String boardId;
    private final String boardViewToken;
    private final SignDocument signatureFile;

    public FeedAdapter(String boardId, String boardViewToken, SignDocument signatureFile) {
        this.boardId = boardId;
        this.boardViewToken = boardViewToken;
        this.signatureFile = signatureFile;
    }

    public String getBoardId() {
        return boardId;
    }

    public String getBoardViewToken() {
        return boardViewToken;
    }

    public SignDocument getSignatureFile() {
        return signatureFile;
    }
}
