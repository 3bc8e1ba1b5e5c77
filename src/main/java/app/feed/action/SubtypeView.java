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
    /** As withTransaction. */
    default SubtypeView withObject(Transaction txn) {
        return withTransaction(txn);
    }

    /** The title of the screen that edits this kind of action. */
    default String editTitle() {
        return getEditLabel();
    }

    /** The title of the screen that creates this kind of action. */
    default String newTitle() {
        return getNewLabel();
    }

    int getIconRes();
}
