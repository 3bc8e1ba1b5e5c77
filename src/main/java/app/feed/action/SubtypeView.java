package app.feed.action;

import app.model2.Transaction;

/**
 * The names and texts that a feed handler gives for one transaction subtype; the transaction, when
 * set, is the one they describe.
 */
public interface SubtypeView {
    String getTypeName();

    String getEditLabel();

    String getDetailsLabel();

    String getDisplayType();

    String getHintText();

    String getNewLabel();

    void setTxn(Transaction txn);

    /** Sets the transaction these texts describe, and returns this view. */
    default SubtypeView withTransaction(Transaction txn) {
        setTxn(txn);
        return this;
    }

    /** The string resource for the handler's module (full, brief or short), 0 when there is none. */
    int getIconRes();
}
