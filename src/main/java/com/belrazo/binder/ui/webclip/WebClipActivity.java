package com.belrazo.binder.ui.webclip;

import com.belrazo.binder.ui.common.MXStackActivity;

/**
 * Hosts the web clip screen (activity code 9): WebClipFragment is started in it as the primary
 * fragment. The clip's address is typed in, so the window resizes for the keyboard.
 */
public class WebClipActivity extends MXStackActivity {

    @Override
    protected boolean isEditorActivity() {
        return true;
    }
}
