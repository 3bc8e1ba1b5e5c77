package com.belrazo.mxcb;

/**
 * Stand-in for a tab of the co-browsing engine (a shared browser session that can't be had here):
 * its title, subtitle (the address), icon address and whether it is the tab being shown.
 */
public class CoBrowseTab {
    private final String title;
    private final String subtitle;
    private final String iconUrl;
    private final boolean active;

    public CoBrowseTab(String title, String subtitle, String iconUrl, boolean active) {
        this.title = title;
        this.subtitle = subtitle;
        this.iconUrl = iconUrl;
        this.active = active;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public boolean isActive() {
        return active;
    }
}
