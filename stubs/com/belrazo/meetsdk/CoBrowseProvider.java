package com.belrazo.meetsdk;

import android.view.View;

import java.util.List;

import com.belrazo.mxcb.CoBrowseTab;

/**
 * Stand-in for the meeting engine's co-browsing provider (a shared browser session, which can't be
 * had here): the options a co-browse starts with, loading a page into the running one, the view it
 * renders into, its drawing tool, the participant in control and its tabs.
 */
public abstract class CoBrowseProvider {

    /** Who starts a co-browse (name and colour of the pointer) and the page it opens. */
    public static final class Option {
        private final String name;
        private final int color;
        private final String url;

        Option(String name, int color, String url) {
            this.name = name;
            this.color = color;
            this.url = url;
        }

        public String getName() {
            return name;
        }

        public int getColor() {
            return color;
        }

        public String getUrl() {
            return url;
        }
    }

    /** What the co-browse tells its screen: the tool, the participant in control, its list. */
    public interface Callback {
        void onTypeChanged(int type);

        void onRosterSelected(String controller);

        void onWaitingRoomEmpty();

        void onRosterListChanged();
    }

    public static Option buildOption(String name, int color, String url) {
        return new Option(name, color, url);
    }

    /** Loads the page into the running co-browse; the callback tells how it went. */
    public abstract void loadUrl(String url, MeetCallback<Void> callback);

    /** The view the co-browse renders into. */
    public abstract View getContentView();

    public abstract void setCallback(Callback callback);

    /** Hears the drawing tool (a Number: 0 none, 1 pen, 2 arrow, 3 erase all) others pick. */
    public abstract void setMeetCallback(MeetCallback<Object> callback);

    /** Picks the drawing tool (0 none, 1 pen, 2 arrow, 3 erase all). */
    public abstract void setType(int type, MeetCallback<Void> callback);

    /** The roster id of the participant in control. */
    public abstract String getController();

    /** Hands control to the roster; the callback hears the new controller. */
    public abstract void setController(String rosterId, MeetCallback<Void> callback);

    public abstract List<CoBrowseTab> getTabs();

    /** Closes the tab; the co-browse keeps its last tab. */
    public abstract void closeTab(CoBrowseTab tab);
}
