package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

/**
 * The chat input: an AutoMentionedTextView that tells its AutoMentionListener about the '@'
 * query, the drop-down showing and the drop-down closing, and its DelKeyEventListener about each
 * delete key press.
 */
public class EmojiconAutoMentionedTextView extends AutoMentionedTextView {

    /**
     * Hears the mention drop-down. Every method has a default; methods that stand for the same
     * event hand on to each other.
     */
    public interface AutoMentionListener {

        /** The text from the '@' to the cursor, '@' included. */
        default void onMentionQuery(CharSequence query) {
            onMentionInput(query);
        }

        default void onMentionInput(CharSequence query) {
            onFilterText(query);
        }

        default void onFilterText(CharSequence query) {
            onAutoMention(query);
        }

        default void onAutoMention(CharSequence query) {
        }

        /** The drop-down goes from hidden to shown. */
        default void onMentionTriggered() {
            onShowDropDown();
        }

        default void onShowDropDown() {
        }

        /** The drop-down closes. */
        default void onMentionDismissed() {
            onMentionCleared();
        }

        default void onMentionCleared() {
            onAutoMentionDismiss();
        }

        default void onAutoMentionDismiss() {
        }
    }

    /** The same listener under the name the chat screen uses. */
    public interface OnAutoMentionedListener extends AutoMentionListener {
    }

    /** Hears the delete key. */
    public interface DelKeyEventListener {
        void onDeleteKey();
    }

    private AutoMentionListener mentionListener;
    private DelKeyEventListener delKeyEventListener;

    public EmojiconAutoMentionedTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public void setOnAutoMentionedListener(final AutoMentionListener listener) {
        this.mentionListener = listener;
        setOnAutoMentionedListener(listener == null ? null : new AutoMentionedListener() {
            @Override
            public void onFilterText(CharSequence text) {
                listener.onMentionQuery(text);
            }

            @Override
            public void onShowDropDown() {
                listener.onMentionTriggered();
            }
        });
    }

    public void setDelKeyEventListener(DelKeyEventListener listener) {
        this.delKeyEventListener = listener;
    }

    @Override
    public void dismissDropDown() {
        boolean wasShowing = isPopupShowing();
        super.dismissDropDown();
        if (wasShowing && mentionListener != null) {
            mentionListener.onMentionDismissed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DEL && delKeyEventListener != null) {
            delKeyEventListener.onDeleteKey();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection connection = super.onCreateInputConnection(outAttrs);
        if (connection == null) {
            return null;
        }
        // Soft keyboards may delete through the input connection instead of a key event.
        return new InputConnectionWrapper(connection, true) {
            @Override
            public boolean deleteSurroundingText(int beforeLength, int afterLength) {
                if (beforeLength == 1 && afterLength == 0 && delKeyEventListener != null) {
                    delKeyEventListener.onDeleteKey();
                }
                return super.deleteSurroundingText(beforeLength, afterLength);
            }
        };
    }
}
