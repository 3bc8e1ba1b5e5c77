package app.actionitems;

import java.io.Serializable;

/**
 * A web page that the in-app browser opens: its url, the identity it is opened under and whether
 * screenshots are allowed.
 */
public class AppItem implements Serializable {
    private String identity;
    private int showScreenshot;
    private String url;

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public int getShowScreenshot() {
        return showScreenshot;
    }

    public void setShowScreenshot(int showScreenshot) {
        this.showScreenshot = showScreenshot;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
