/*
 * Presenter contract for a SignView over one SignDocument: reading and renaming titles, uploading
 * a signature and looking up its path, deletion, and sharing with a Board.
 */
package app.signature;

import app.model2.Board;
import app.model2.SignDocument;
import app.page.Presenter;

public interface SignContract extends Presenter<SignView, SignDocument> {

    String getDocumentTitle();

    void renameDocument(String name);

    String getSignatureName();

    void requestImageSignature(String signature, int signatureType, boolean isImage);

    void getSignaturePath();

    void deleteDocument();

    void shareWith(Board board);
}
