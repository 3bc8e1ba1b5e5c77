package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import app.binder2.MepCoreManager;
import app.interactor.ResultCallback;
import app.model2.Group2;

/**
 * An organisation's logo beside the page's left logo: the organisation's name or its logo text.
 */
public class MXCompoundedLeftLogoView extends AppCompatTextView {

    public MXCompoundedLeftLogoView(Context context) {
        super(context);
    }

    public MXCompoundedLeftLogoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the name of the organisation at domain; the domain itself when it can't be read. */
    public void loadLogo(boolean showImage, boolean showText, String domain) {
        setVisibility(showText ? View.VISIBLE : View.GONE);
        MepCoreManager.getInstance().getSessionManager().getGroupByDomain("https://" + domain,
                new ResultCallback<Group2>() {
                    @Override
                    public void onSuccess(Group2 group) {
                        setText(group.getDisplayName());
                    }

                    @Override
                    public void onError2(int errorCode, String errorMessage) {
                        setText(domain);
                    }
                });
    }

    /** Shows the given logo text. */
    public void showLogo(boolean showImage, boolean showText, String logoText) {
        setVisibility(showText ? View.VISIBLE : View.GONE);
        setText(logoText);
    }
}
