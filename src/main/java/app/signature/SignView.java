/*
 * Screen callbacks through which the signing presenter shows titles, the signature path,
 * refreshes, upload completion, success and error.
 */
package app.signature;

import app.page.BaseView;

public interface SignView extends BaseView {
    void showTitle(String docTitle);

    void refreshDocument();

    void showSignaturePath(String sigPath);

    void showDocumentTitle(String documentTitle);

    void hideRenameProgress();

    void finishUpload();

    void showSuccess();

    void showError();
}
