package com.belrazo.meetsdk;

/**
 * Stand-in for the meeting engine's co-browsing provider (a shared browser session, which can't be
 * had here): the options a co-browse starts with, and loading a page into the running one.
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

    public static Option buildOption(String name, int color, String url) {
        return new Option(name, color, url);
    }

    /** Loads the page into the running co-browse; the callback tells how it went. */
    public abstract void loadUrl(String url, MeetCallback<Void> callback);
}
