/*
 * View callbacks the web note presenter uses to report failed operations.
 */
package com.belrazo.binder.ui.webnote;

import app.page.BaseView;

public interface WebNoteEditorCallback extends BaseView {

    void showError(int errorCode, String errorMsg);

    void showEditorTypeError();

    void showAutoSaveError();
}
