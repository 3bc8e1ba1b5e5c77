/*
 * View contract for the signing page: refresh its contents or close it.
 */
package app.signature2;

import app.page.BaseView;

public interface SignatureView extends BaseView {
    void refresh();

    void close();
}
