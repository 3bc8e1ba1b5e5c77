package app.esign;

import action.FeedView;

import model.SignatureFile;

/**
 * View callbacks driven by ESignPresenter for a single signature file.
 */
public interface ESignView extends FeedView {

    void onItemNotFound();

    void showDeclineError();

    void refreshSignature();

    void showSignatureFile( SignatureFile signatureFile);

    void showESignFile(SignatureFile file);

}
