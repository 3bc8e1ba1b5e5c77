package com.belrazo.binder.ui.webclip;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/** The web view of the web clip screen, inflated from its layout. */
public class MXClipWebView extends WebView {

    public MXClipWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
