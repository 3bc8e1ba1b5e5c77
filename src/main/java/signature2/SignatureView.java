/*
 * Lets the presenter give the dialog a stored image path to preview, possibly null.
 */
package signature2;

import app.page.BaseView;

public interface SignatureView extends BaseView {
    void showSavedSignature(String signaturePath);
}
