package app.model2;

/**
 * What the sign-in screens need to know of an org: its domain and id, its name, and which
 * third-party sign-ins it allows.
 */
public class OrgInfo {
    private final String domain;
    private final String orgId;
    private String displayName;
    private boolean googleSignInEnabled;
    private boolean appleSignInEnabled;

    public OrgInfo(String domain, String orgId) {
        this.domain = domain;
        this.orgId = orgId;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setGoogleSignInEnabled(boolean googleSignInEnabled) {
        this.googleSignInEnabled = googleSignInEnabled;
    }

    public void setAppleSignInEnabled(boolean appleSignInEnabled) {
        this.appleSignInEnabled = appleSignInEnabled;
    }
}
