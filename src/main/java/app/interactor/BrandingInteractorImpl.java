/*
 * Reads branding for the current org in two ways. The getters and getLogoPath read a value
 * straight from the SDK client's config for a fixed property key. The listener-style methods go
 * through downloadLogo instead, which sends a RETRIEVE_PROPERTY request for that key and leaves
 * the reply to a ResponseCallback. readIntSetting and getStringSetting read from a settings JSON
 * object that is cached in a field and cleared by reset.
 */
package app.interactor;

import com.belrazo.util.Log;

import java.util.Arrays;
import java.util.UUID;

import app.model2.Entity;
import app.network.SdkClient;
import app.text.StringUtils;
import app.workflow.ResponseCallback;
import app.workflow.ServiceLocator;
import org.json.JSONObject;
import protocol.Request;

/**
 * Serves the current org's branding image paths and settings JSON. Every lookup is keyed by the
 * org id from MyProfileInteractorImpl, and each getter or listener method here maps to one fixed property key.
 */
public class BrandingInteractorImpl implements EntityProvider {
    private static final String TAG = "BrandingInteractorImpl";
    /**
     * Taken from ServiceLocator once, at construction. getSettings and requestProperty treat null
     * as having no client.
     */
    private final SdkClient client;
    /**
     * Filled lazily by getSettings and cleared by reset; null means not loaded yet.
     */
    private JSONObject settings;

    public BrandingInteractorImpl() {
        this.client = ServiceLocator.getSdkClient();
    }

    /**
     * Returns null when MyProfileInteractorImpl has no instance, so callers check for an empty id before using
     * it.
     */
    private String getOrgId() {
        String orgId = null;
        BoardFlowService flowService = MyProfileInteractorImpl.getInstance();
        if (flowService != null) {
            orgId = flowService.getFlowId();
        }

        return orgId;
    }

    /**
     * Caches the settings JSON until reset(). With no client, a new empty object is returned on
     * every call and nothing is cached. With no MyProfileInteractorImpl instance, null is returned and the next
     * call tries again.
     */
    private JSONObject getSettings() {
        JSONObject jsonObject = null;
        if (client == null) {
            jsonObject = new JSONObject();
        } else {
            if (settings == null) {
                BoardFlowService flowService = MyProfileInteractorImpl.getInstance();
                if (flowService != null) {
                    settings = flowService.toJson();
                }
            }
            jsonObject = settings;
        }

        return jsonObject;
    }

    @Override
    public void reset() {
        // Drops the cached settings so the next read rebuilds them from MyProfileInteractorImpl.
        settings = null;
    }

    @Override
    public String getId() {
        return client.getConfigValue(getOrgId(), "", "branding_binder_cover_path");
    }

    @Override
    public String getTitle() {
        return getLogoPath("branding_main_white_rectangle_logo_path");
    }

    @Override
    public String getSummary() {
        return getLogoPath("branding_main_color_square_logo_path");
    }

    @Override
    public String getUrl() {
        return getLogoPath("branding_default_project_head_img_path");
    }

    @Override
    public String getType() {
        return getLogoPath("branding_main_white_square_logo_path");
    }

    @Override
    public String getOwner() {
        return getLogoPath("branding_white_powerby_logo_path");
    }

    @Override
    public String getKey() {
        return client.getConfigValue(getOrgId(), "", "branding_record_water_mark_path");
    }

    @Override
    public int readIntSetting(String key, int defValue) {
        JSONObject jsonObject = getSettings();
        if (jsonObject != null) {
            // optInt falls back to defValue when the key is missing or its value can't be read as
            // an int, so readIntSetting("x", 3) with no "x" returns 3. A null settings object
            // gives the same result.
            defValue = jsonObject.optInt(key, defValue);
        }

        return defValue;
    }

    @Override
    public String getStringSetting(String key, String defValue) {
        JSONObject jsonObject = getSettings();
        if (jsonObject != null) {
            // Returns defValue when the key is absent or the settings object is null.
            defValue = jsonObject.optString(key, defValue);
        }

        return defValue;
    }

    @Override
    public boolean isActive() {
        boolean isHide = false;
        String orgId = getOrgId();
        // With no org id this returns false without asking the client.
        if (!StringUtils.isEmpty(orgId)) {
            isHide = client.checkCredentials(orgId, "", "org_is_hide_belrazo_logo");
        }

        return isHide;
    }

    @Override
    public void addListener(Entity.Callback callback) {
        // Several listener methods request the key that a getter reads. This one pairs with
        // getOwner, addCallback with getTitle, removeCallback with getType, removeListener with
        // getUrl, and unsubscribe with getSummary. subscribe's colour rectangle key has no getter.
        downloadLogo("branding_white_powerby_logo_path", callback);
    }

    @Override
    public void subscribe(Entity.Callback callback) {
        downloadLogo("branding_main_color_rectangle_logo_path", callback);
    }

    @Override
    public void unsubscribe(Entity.Callback callback) {
        downloadLogo("branding_main_color_square_logo_path", callback);
    }

    @Override
    public void addCallback(Entity.Callback callback) {
        String propKey = "branding_main_white_rectangle_logo_path";
        downloadLogo(propKey, callback);
    }

    @Override
    public void removeCallback(Entity.Callback callback) {
        String propKey = "branding_main_white_square_logo_path";
        downloadLogo(propKey, callback);
    }

    @Override
    public void removeListener(Entity.Callback callback) {
        String propKey = "branding_default_project_head_img_path";
        downloadLogo(propKey, callback);
    }

    public void downloadLogo(String propKey, Entity.Callback callback) {
        String orgId = getOrgId();
        // A fresh id for each call, used only when an org id exists.
        String reqId = UUID.randomUUID().toString();
        if (!StringUtils.isEmpty(orgId)) {
            requestProperty(propKey, reqId, orgId, new ResponseCallback(propKey, callback));
        } else {
            // A null callback means nothing is logged and nothing is reported.
            if (callback != null) {
                Log.w(TAG, "downloadMainLogo: org id is empty!!");
                callback.onError("", -1, "");
            }
        }
    }

    public String getLogoPath(String name) {
        String imageUrl = null;

        String orgId = getOrgId();
        // Returns null rather than querying when the org id is null or empty.
        if (!StringUtils.isEmpty(orgId)) {
            imageUrl = client.getConfigValue(orgId, "", name);
        }

        return imageUrl;
    }

    protected void requestProperty(String propKey, String reqId,
                                   String orgId, SdkClient.ErrorCallback callback) {
        if (client == null) {
            // With no client the request is dropped and the callback is never invoked.
            return;
        }
        Request req = new Request("RETRIEVE_PROPERTY");
        req.setRequestId(reqId);
        req.setObjectId(orgId);
        req.put("properties", Arrays.asList(propKey));
        // downloadLogo always passes a ResponseCallback, so its requests always carry
        // expect_response.
        if (callback != null) {
            req.put("expect_response", true);
        }

        client.sendRequest(req, callback);
    }

}
