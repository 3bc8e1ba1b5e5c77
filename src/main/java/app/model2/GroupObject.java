/*
 * Group2 whose values come from a JSON object passed in at construction rather than from server
 * state. The constructor reads the integrations array, flattens the tags into one name-to-value
 * object, and loads the three settings holders from that JSON. Integration flags are parsed on the
 * first query. The listener and object-id setters do nothing, since the data is fixed at
 * construction.
 */
package app.model2;

import android.text.TextUtils;

import com.belrazo.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.network.SdkClient;
import app.util.JsonUtils;

/**
 * Group whose data is read from a given JSON object.
 */
public final class GroupObject extends Group2 {

    private Boolean hasWechat = null;
    private Boolean hasWhatsapp = null;
    private Boolean hasLine = null;
    private String webappId;

    private final JSONObject groupJson;
    private final String groupId;
    private final JSONArray integrations;
    private final JSONObject tagsJson;

    public GroupObject(SdkClient s, String groupId, JSONObject groupJson) {
        // Passes an empty id to Group2; getId reads the id from the JSON instead, and the groupId
        // argument is stored separately.
        super(s, "");
        this.groupId = groupId;
        this.groupJson = groupJson;
        this.integrations = JsonUtils.getArray(groupJson, "integrations");
        this.tagsJson = buildTags();
        this.configSettings.setJson(tagsJson);
        this.clientSettings.setJson(JsonUtils.getObject(groupJson, "group_caps"));
        this.meetSettings.setJson(JsonUtils.getObject(groupJson, "group_settings"));
    }

    /**
     * Turns a tags array of {name, string_value} objects into one object, e.g.
     * [{"name":"a","string_value":"b"}] gives {"a":"b"}. A later tag with the same name overwrites
     * an earlier one, and a JSONException stops the loop while keeping the tags already added.
     */
    private JSONObject buildTags() {
        JSONObject root = new JSONObject();
        JSONArray tags = JsonUtils.getArray(groupJson, "tags");
        for (int i = 0, s = tags.length(); i < s; i++) {
            try {
                JSONObject tag = tags.optJSONObject(i);
                if (tag != null) {
                    root.putOpt(tag.optString("name"), tag.optString("string_value"));
                }
            } catch (JSONException e) {
                Log.w("MockGroupObject", "", e);
                break;
            }
        }
        return root;
    }

    /**
     * Resets all three flags to false before scanning, so a missing integration reads as false.
     * Type names match case-insensitively, and a local integration with a webapp object supplies
     * the webapp id; if there are several, the last one wins.
     */
    private void parseIntegrations() {
        hasWechat = hasWhatsapp = hasLine = false;
        for (int i = 0, s = integrations.length(); i < s; i++) {
            JSONObject obj = integrations.optJSONObject(i);
            if (obj != null) {
                String type = obj.optString("type");
                if ("GROUP_INTEGRATION_WECHAT".equalsIgnoreCase(type)) {
                    hasWechat = true;
                } else if ("GROUP_INTEGRATION_WHATSAPP".equalsIgnoreCase(type)) {
                    hasWhatsapp = true;
                } else if ("GROUP_INTEGRATION_LINE".equalsIgnoreCase(type)) {
                    hasLine = true;
                } else if ("GROUP_INTEGRATION_LOCAL".equalsIgnoreCase(type)) {
                    JSONObject webapp = obj.optJSONObject("webapp");
                    if (webapp != null) {
                        webappId = webapp.optString("id");
                    }
                }
            }
        }
    }

    @Override
    public String getName() {
        return groupJson.optString("name");
    }

    @Override
    public String getGroupSettings() {
        return groupJson == null ? "" : JsonUtils.getObject(groupJson, "group_settings").toString();
    }

    @Override
    public void setObjectId(String groupId) {
        // NOP
    }

    @Override
    public String getGroupTags() {
        return tagsJson == null ? "" : tagsJson.toString();
    }

    /**
     * Parses again on every call while no webapp id has been found, so a group without a local
     * integration scans the array each time.
     */
    @Override
    public String getWebappId() {
        if (TextUtils.isEmpty(webappId)) {
            parseIntegrations();
        }
        return webappId;
    }

    @Override
    public boolean hasLineIntegration() {
        // null means the integrations are not parsed yet; one parse makes all three flags
        // non-null, so later calls skip the scan.
        if (hasLine == null) {
            parseIntegrations();
        }
        return hasLine;
    }

    @Override
    public boolean hasWechatIntegration() {
        if (hasWechat == null) {
            parseIntegrations();
        }
        return hasWechat;
    }

    @Override
    public boolean hasWhatsappIntegration() {
        if (hasWhatsapp == null) {
            parseIntegrations();
        }
        return hasWhatsapp;
    }

    @Override
    public void addListener(GroupListener l) {
        // NOP
    }

    @Override
    public void removeListener(GroupListener l) {
        // NOP
    }

    @Override
    public String getGroupCaps() {
        return groupJson == null ? "" : JsonUtils.getObject(groupJson, "group_caps").toString();
    }

    @Override
    public String getClientSupportEmail() {
        return JsonUtils.getObject(JsonUtils.getObject(groupJson, "client_support"), "user").optString("email");
    }

    @Override
    public String getId() {
        return groupJson.optString("id");
    }

    /**
     * Maps the status text to 100, 200 or 300 for normal, canceled and expired subscriptions; any
     * other value, including a missing status (optString gives ""), returns 0.
     */
    @Override
    public final int getSubscriptionStatus() {
        final String status = groupJson.optString("status");
        if ("GROUP_NORMAL_SUBSCRIPTION".equals(status)) {
            return 100;
        }
        if ("GROUP_CANCELED_SUBSCRIPTION".equals(status)) {
            return 200;
        }
        if ("GROUP_EXPIRED_SUBSCRIPTION".equals(status)) {
            return 300;
        }
        return 0;
    }

    @Override
    public String getSupportEmail() {
        // Reads support.user.email, the same path that getClientSupportEmail reads under
        // client_support.
        return JsonUtils.getObject(JsonUtils.getObject(groupJson, "support"), "user").optString("email");
    }

}
