/*
 * Converts SSO settings between SsoOption and a JSON array of {title, url, type} entries. Type 1
 * is the client identity provider, 2 is the internal one, and 3 is one provider shared by both;
 * parseSsoOptions reads back what toJson writes. It also reports whether SSO is configured, using
 * session settings when logged in and locally stored options otherwise. It reports whether SSO is
 * enabled, classifies an option into a numeric type, and keeps no state of its own.
 */
package app.util;

import app.binder2.MepCoreManager;
import app.config.BooleanResourceCache;
import app.interactor.AppContext;
import app.model2.SsoOption;
import sso.SsoOptionStoreImpl;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.belrazo.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @brief This class helps to check if SSO is enabled and get SSO options.
 */
public class SsoUtils {

    /**
     * For example, internal and client ids both "idp-a" give one type-3 entry. Ids "idp-a" and
     * "idp-b" give a type-2 entry followed by a type-1 entry, and neither id gives "[]". Any
     * exception, including a null option, is printed and whatever was built so far is returned.
     */
    public static String toJson(SsoOption option) {
        JSONArray array = new JSONArray();
        try {
            // Sameness is judged by id. A shared entry stores only the internal id.
            if (!TextUtils.isEmpty(option.internalIdpId) &&
                    option.internalIdpId.equals(option.clientIdpId)) {
                // Internal and client IDPs are the same, store a single option
                JSONObject json = new JSONObject();
                // Only the internal name is written for a shared provider, so parsing it back
                // gives the client the internal name.
                json.put("title", option.internalIdpName);
                json.put("url", option.internalIdpId);
                json.put("type", 3);
                array.put(json);
            } else {
                // Add internal SSO option to list if it's configured
                if (!TextUtils.isEmpty(option.internalIdpId)) {
                    JSONObject json = new JSONObject();
                    json.put("title", option.internalIdpName);
                    json.put("url", option.internalIdpId);
                    json.put("type", 2);
                    array.put(json);
                }

                // Add client SSO option to list if it's configured
                if (!TextUtils.isEmpty(option.clientIdpId)) {
                    JSONObject json = new JSONObject();
                    json.put("title", option.clientIdpName);
                    json.put("url", option.clientIdpId);
                    json.put("type", 1);
                    array.put(json);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return array.toString();
    }

    /**
     * Counts as configured only when a client provider id exists, so an internal-only setup
     * returns false. When logged out it reads the stored options synchronously on the calling
     * thread.
     */
    public static boolean isSsoConfigured() {
        if (AppContext.isLoggedIn()) {
            SsoOption ssoOption = MepCoreManager.getInstance().getSessionManager().getSettings();
            return !TextUtils.isEmpty(ssoOption.clientIdpId);
        } else {
            SsoOption ssoOption = SsoOptionStoreImpl.readSsoOptionSync();
            Log.i("SSOHelper", "readLocalSsoOptions(), {}", ssoOption);
            return !TextUtils.isEmpty(ssoOption.clientIdpId);
        }
    }

    /**
     * Being logged in is enough on its own. Otherwise the app needs a bool resource named
     * enable_sso, looked up by name in its own package. An identifier of 0 means the resource is
     * absent, which gives false.
     */
    public static boolean isSsoEnabled() {
        boolean bEnabled = false;
        //check if sso is enabled
        final int enableSsoResId = AppContext.getAppContext().getResources().getIdentifier("enable_sso", "bool", AppContext.getAppContext().getPackageName());
        if (enableSsoResId != 0 && BooleanResourceCache.getInstance().isEnabled(enableSsoResId)) {
            bEnabled = true;
        }

        return AppContext.isLoggedIn() || bEnabled;
    }

    /**
     * Entries are applied in array order, so a later entry of the same type overwrites an earlier
     * one, and type 3 fills both sides. Unknown or missing types read as 0 and are ignored. For
     * example, [{"title":"A","url":"u","type":3}] gives names "A" and ids "u" on both sides.
     */
    public static SsoOption parseSsoOptions(@Nullable String jsonString, long syncTime) {
        if (!TextUtils.isEmpty(jsonString)) {
            try {
                JSONArray array = new JSONArray(jsonString);
                String internalIdpName = null;
                String internalIdpId = null;
                String clientIdpName = null;
                String clientIdpId = null;
                for (int i = 0; i < array.length(); i++) {
                    // A non-object element throws JSONException, which discards the whole parse
                    // and returns the default option without syncTime.
                    JSONObject json = array.getJSONObject(i);
                    String title = json.optString("title", null);
                    String url = json.optString("url", null);
                    int type = json.optInt("type", 0);
                    switch (type) {
                        case 2:
                            internalIdpName = title;
                            internalIdpId = url;
                            break;

                        case 1:
                            clientIdpName = title;
                            clientIdpId = url;
                            break;

                        case 3:
                            internalIdpName = title;
                            internalIdpId = url;
                            clientIdpName = title;
                            clientIdpId = url;
                            break;

                        default:
                            break;
                    }
                }

                return new SsoOption(internalIdpName, internalIdpId, clientIdpName, clientIdpId, syncTime);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return new SsoOption();
    }

    /**
     * Which members sign in through SAML SSO: 0 none, 1 internal users, 2 client users, 3 both
     * through one identity provider, 4 both through two.
     */
    public static int getSsoType(@Nullable SsoOption option) {
        if (option == null) {
            return 0;
        }
        boolean internal = !TextUtils.isEmpty(option.internalIdpId);
        boolean client = !TextUtils.isEmpty(option.clientIdpId);
        if (internal && client) {
            // Both ids must be present to reach this point. For example, "a"/"a" gives 3, "a"/"b"
            // gives 4, and ""/"b" gives 2 below.
            return option.internalIdpId.equals(option.clientIdpId) ? 3 : 4;
        }
        return internal ? 1 : client ? 2 : 0;
    }
}
