package com.belrazo.meetsdk;

import android.content.Context;
import android.content.MutableContextWrapper;
import android.view.View;
import android.widget.FrameLayout;

import java.util.Collections;
import java.util.List;

import com.belrazo.mxcb.CoBrowseTab;

/**
 * Stand-in for the meeting engine's running co-browse (a shared browser that the engine renders,
 * which can't be had here): who started it, the page it shows (one tab), the participant in control
 * and the drawing tool; its view is a plain frame, on a context the screen showing it rebinds.
 */
public class CoBrowse extends CoBrowseProvider {
    private final Option option;
    private String url;
    private String controller;
    private int type;
    private final View contentView;
    private Callback callback;
    private MeetCallback<Object> meetCallback;

    public CoBrowse(Option option, String controller, Context context) {
        this.option = option;
        this.url = option.getUrl();
        this.controller = controller;
        this.contentView = new FrameLayout(new MutableContextWrapper(context));
    }

    public Option getOption() {
        return option;
    }

    public String getUrl() {
        return url;
    }

    /** The drawing tool picked last. */
    public int getType() {
        return type;
    }

    @Override
    public void loadUrl(String url, MeetCallback<Void> callback) {
        this.url = url;
        done(callback);
    }

    @Override
    public View getContentView() {
        return contentView;
    }

    @Override
    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void setMeetCallback(MeetCallback<Object> callback) {
        this.meetCallback = callback;
    }

    @Override
    public void setType(int type, MeetCallback<Void> callback) {
        this.type = type;
        done(callback);
    }

    @Override
    public String getController() {
        return controller;
    }

    @Override
    public void setController(String rosterId, MeetCallback<Void> callback) {
        controller = rosterId;
        if (this.callback != null) {
            this.callback.onRosterSelected(rosterId);
        }
        done(callback);
    }

    @Override
    public List<CoBrowseTab> getTabs() {
        return Collections.singletonList(new CoBrowseTab(url, url, null, true));
    }

    /** The one tab stays: a co-browse keeps its last tab. */
    @Override
    public void closeTab(CoBrowseTab tab) {
    }

    private static void done(MeetCallback<Void> callback) {
        if (callback != null) {
            callback.onCompleted(null);
        }
    }
}
