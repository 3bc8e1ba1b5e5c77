/*
 * WebView that always reports itself as a text editor so the soft keyboard can attach, and keeps
 * the input connection it creates in a public field where other code can reach it.
 */
package com.belrazo.binder.ui.webnote;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.WebView;

public class MXWebView extends WebView {
    public BaseInputConnection inputConnection;

    public MXWebView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public boolean onCheckIsTextEditor() {
        return true;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo editorInfo) {
        // Replaced each time the system asks for a new connection.
        inputConnection = (BaseInputConnection) super.onCreateInputConnection(editorInfo);

        return inputConnection;
    }
}
