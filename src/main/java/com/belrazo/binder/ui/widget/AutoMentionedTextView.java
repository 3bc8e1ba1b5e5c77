/*
 * Auto-complete field for @-mentions, where filtering and replacement both work on the text from
 * the last '@' before the cursor up to the cursor. Text with no '@' before the cursor closes the
 * drop-down. An optional listener hears each filter string and each time the drop-down opens.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.belrazo.util.Log;

public class AutoMentionedTextView extends androidx.appcompat.widget.AppCompatAutoCompleteTextView {
    private AutoMentionedListener listener;

    public AutoMentionedTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initView();
    }

    private void initView() {
    }


    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        Log.d("AutoMentionedTextView", "performFiltering(), text = " + text+", keyCode = "+keyCode);
        String attributes = text.toString();
        int start = getSelectionStart();
        String prefix = attributes.substring(0, start);
        // For example, "hi @jo" with the cursor at 6 gives lastIndex 3 and filter text "@jo", with
        // the '@' included.
        int lastIndex = prefix.lastIndexOf('@');
        if (lastIndex != -1) {
            String filterText = attributes.substring(lastIndex, start);
            if (listener != null) {
                listener.onFilterText(filterText);
            }
            super.performFiltering(filterText, keyCode);
        } else {
            dismissDropDown();
        }
    }


    @Override
    protected void replaceText(CharSequence text) {
        Log.d("AutoMentionedTextView", " replaceText(), " + text);
        String attributes = super.getText().toString();
        int start = getSelectionStart();
        String prefix = attributes.substring(0, start);
        int lastIndex = prefix.lastIndexOf('@');
        if (lastIndex != -1&&!TextUtils.isEmpty(text)) {
            StringBuilder stringBuilder = new StringBuilder(attributes);
            // The '@' stays and the typed part is replaced by the trimmed choice plus a space,
            // keeping any text after the cursor; for example, "hi @jo" with " John " becomes "hi
            // @John ".
            stringBuilder.replace(lastIndex + 1, start, text.toString().trim() + " ");
            super.replaceText(stringBuilder);
        } else {
            super.replaceText(text);
        }
    }

    public void setOnAutoMentionedListener(AutoMentionedListener listener) {
        this.listener = listener;
    }

    @Override
    public void showDropDown() {
        // The listener fires only when the drop-down goes from hidden to shown, not when an open
        // one refreshes.
        if (!isPopupShowing()) {
            if (listener != null) {
                listener.onShowDropDown();
            }
        }
        super.showDropDown();
    }

    public interface AutoMentionedListener {
        void onFilterText(CharSequence text);

        void onShowDropDown();
    }
}
