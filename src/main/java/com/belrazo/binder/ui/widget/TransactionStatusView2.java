package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import app.model2.Transaction;
import app.res.R;

/**
 * The status label of a flow card in the chat: a custom status (its text in its colour), or the
 * completed or failed label.
 */
public class TransactionStatusView2 extends AppCompatTextView {

    public TransactionStatusView2(Context context) {
        this(context, null);
    }

    public TransactionStatusView2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the flow's custom status; a colour that can't be read keeps the current one. */
    public void setStatus(Transaction.TransactionStatus status) {
        setText(status.getText());
        if (!TextUtils.isEmpty(status.getColor())) {
            try {
                setTextColor(Color.parseColor(status.getColor()));
            } catch (IllegalArgumentException ignored) {
                // not a colour: the label keeps its colour
            }
        }
    }

    public void showCompleted() {
        setText(R.string.transaction_status_completed);
        setTextColor(getResources().getColor(R.color.transaction_status_completed));
    }

    public void showFailed() {
        setText(R.string.transaction_status_failed);
        setTextColor(getResources().getColor(R.color.transaction_status_failed));
    }
}
