/*
 * Stand-in for an organisation's SSO identity provider, the sign-in service that the portal's
 * start-SSO page (<portal>/sp/startSSO) hands the user to. No such provider can be reached here, so
 * its sign-in form is a call: answer() sends the browser back to the app's target link (the
 * "target" parameter) with no token, as a provider does when the user cancels, and the login page
 * stays as it was; signIn() checks the user's email and password with the portal (the SDK
 * stand-in, whose org must name the provider among its idps) and returns to the target with the
 * access token the portal gives, as the provider does once the user has signed in.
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

    /**
     * The link the provider returns to once the user signed in to it with the email and password:
     * the target with the portal's access token; the target alone where the portal refuses them.
     */
    public static Uri signIn(Uri uri, String email, String password) {
        Uri target = answer(uri);
        if (target == null) {
            return null;
        }
        String token = ((binderstub.StubSdkClient) app.workflow.ServiceLocator.getSdkClient())
                .signedInByProvider(uri.getHost(), uri.getQueryParameter("idpid"), email, password);
        return token == null ? target : target.buildUpon().appendQueryParameter("access_token", token).build();
    }
}
