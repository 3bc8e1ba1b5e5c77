/*
 * Screen callbacks through which the presenter reports created images, pin changes and failed
 * binder checks.
 */
package com.belrazo.mepsdk.quicklink;

import app.model2.Board;
import app.page.BaseView;

public interface QuickLinkView extends BaseView {
    void onImageCreated(Board board);

    void onPinChanged(boolean pinned);

    void showPermissionDenied();

    void showInvalidBinder();
}
