/*
 * Stand-in for an organisation's SSO identity provider, the sign-in service that the portal's
 * start-SSO page (<portal>/sp/startSSO) hands the user to. No such provider can be reached here, so
 * it signs no one in: it answers a start-SSO address by sending the browser back to the app's
 * target link (the "target" parameter) with no token, as a provider does when the user cancels.
 * The login page then stays as it was.
 */
package sso;

import android.net.Uri;

import java.util.List;

public final class SsoIdentityProvider {

    private SsoIdentityProvider() {
    }

    /** The link the provider returns to for a start-SSO address; null for any other address. */
    public static Uri answer(Uri uri) {
        List<String> segments = uri.getPathSegments();
        int n = segments.size();
        if (n < 2 || !"sp".equals(segments.get(n - 2)) || !"startSSO".equals(segments.get(n - 1))) {
            return null;
        }
        String target = uri.getQueryParameter("target");
        return target == null ? null : Uri.parse(target);
    }
}
