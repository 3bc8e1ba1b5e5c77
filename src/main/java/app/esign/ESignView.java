/*
 * Extends FeedView with callbacks for a missing item, a decline error, a signature refresh and
 * showing SignDocument files.
 */
package app.esign;

import app.action2.FeedView;

import app.model2.SignDocument;

public interface ESignView extends FeedView {

    void onItemNotFound();

    void showDeclineError();

    void refreshSignature();

    void showSignatureFile( SignDocument signatureFile);

    void showESignFile(SignDocument file);

}
