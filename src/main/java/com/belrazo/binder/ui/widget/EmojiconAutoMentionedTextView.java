package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The message input of the chat, comment and speech-to-text screens: a mention drop-down text
 * view (see AutoMentionedTextView) whose listener hears the text after '@' and the drop-down
 * being shown.
 */
public class EmojiconAutoMentionedTextView extends AutoMentionedTextView {

    /** The mention listener of the input, as AutoMentionedTextView calls it. */
    public interface AutoMentionListener extends AutoMentionedListener {
    }

    public EmojiconAutoMentionedTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }
}
