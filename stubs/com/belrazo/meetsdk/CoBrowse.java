package com.belrazo.meetsdk;

/**
 * Stand-in for the meeting engine's running co-browse (a shared browser that the engine renders,
 * which can't be had here): who started it and the page it shows.
 */
public class CoBrowse extends CoBrowseProvider {
    private final Option option;
    private String url;

    public CoBrowse(Option option) {
        this.option = option;
        this.url = option.getUrl();
    }

    public Option getOption() {
        return option;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public void loadUrl(String url, MeetCallback<Void> callback) {
        this.url = url;
        if (callback != null) {
            callback.onCompleted(null);
        }
    }
}
