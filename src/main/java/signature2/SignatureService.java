/*
 * Operations the dialog's presenter offers: upload or clear the user's initials or signature
 * image.
 */
package signature2;

import app.interactor.ResultCallback;
import app.page.Presenter;

public interface SignatureService extends Presenter<SignatureView,Boolean> {
    void updateInitials(String signaturePath);
    void deleteInitials(ResultCallback<Void> callback);
    void updateSignature(String signaturePath, int isDefaultSignature);
    void deleteSignature(ResultCallback<Void> callback);
}
