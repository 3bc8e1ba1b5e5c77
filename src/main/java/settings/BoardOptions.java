package settings;

import app.model2.Transaction;

/**
 * What a flow step's update carries besides its fields: the temporary board it was edited in,
 * with the token that opens it, the flow whose steps go along, and the custom data and sub type.
 */
public class BoardOptions {
    private final String tmpBoardId;
    private final String tmpBoardViewToken;
    private final Transaction transaction;
    private final String customData;
    private final String subType;

    public BoardOptions(String tmpBoardId, String tmpBoardViewToken, Transaction transaction, String customData,
                        String subType) {
        this.tmpBoardId = tmpBoardId;
        this.tmpBoardViewToken = tmpBoardViewToken;
        this.transaction = transaction;
        this.customData = customData;
        this.subType = subType;
    }

    public String getTmpBoardId() {
        return tmpBoardId;
    }

    public String getTmpBoardViewToken() {
        return tmpBoardViewToken;
    }

    public Transaction getTransaction() {
        return transaction;
    }

    public String getCustomData() {
        return customData;
    }

    public String getSubType() {
        return subType;
    }
}
