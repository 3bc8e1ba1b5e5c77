/*
 * Holds one app or web link as Gson reads it from JSON, with snake_case keys mapped through
 * SerializedName and any missing key left at null, 0 or false. Being Serializable lets it travel
 * in an Intent or a Bundle. Every field has a getter and some have setters; isSameTarget matches
 * two items by target and item id, and updateFrom overwrites every field from a newer copy.
 */
package app.actionitems;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * A quick link: a web page or app the user opens from a chat or the dashboard. Read from the
 * server's JSON with Gson; passed to BrowserActivity in an intent.
 */
public class AppItem implements Serializable {

    /**
     * Together with target, this is the identity that isSameTarget compares.
     */
    @SerializedName("item_id")
    private String itemId;
    private String name;
    private String description;
    private String url;
    private String icon;
    @SerializedName("tiled_icon")
    private String tiledIcon;
    private String category;
    private String identity;
    /**
     * Null when the JSON has no platforms key.
     */
    private List<String> platforms;
    /**
     * The ints below read 0 when their keys are absent.
     */
    @SerializedName("order_number")
    private int orderNumber;
    @SerializedName("display_options")
    private int displayOptions;
    @SerializedName("show_screenshot")
    private int showScreenshot;
    /**
     * No setter, so only Gson or updateFrom sets it; false when absent.
     */
    @SerializedName("open_in_native_browser")
    private boolean openInNativeBrowser;
    @SerializedName("http_method")
    private String httpMethod;
    @SerializedName("post_data")
    private String postData;
    private String target;
    @SerializedName("owner_id")
    private String ownerId;
    /**
     * Copied by updateFrom like any other field, with no check on which copy is newer.
     */
    @SerializedName("sync_time")
    private long syncTime;

    public String getItemId() {
        return itemId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getIcon() {
        return icon;
    }

    public String getTiledIcon() {
        return tiledIcon;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public List<String> getPlatforms() {
        return platforms;
    }

    public int getOrderNumber() {
        return orderNumber;
    }

    public int getDisplayOptions() {
        return displayOptions;
    }

    public void setDisplayOptions(int displayOptions) {
        this.displayOptions = displayOptions;
    }

    /** 1 allows screenshots of the page; 0 keeps them out. */
    public int getShowScreenshot() {
        return showScreenshot;
    }

    public void setShowScreenshot(int showScreenshot) {
        this.showScreenshot = showScreenshot;
    }

    public boolean isOpenInNativeBrowser() {
        return openInNativeBrowser;
    }

    public String getHttpMethod() {
        return httpMethod;
    }

    public void setHttpMethod(String httpMethod) {
        this.httpMethod = httpMethod;
    }

    public String getPostData() {
        return postData;
    }

    public void setPostData(String postData) {
        this.postData = postData;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public long getSyncTime() {
        return syncTime;
    }

    public void setSyncTime(long syncTime) {
        this.syncTime = syncTime;
    }

    /** Whether the other item is the same link of the same target (its feed or binder). */
    public boolean isSameTarget(AppItem other) {
        // A null other gives false. TextUtils.equals counts two nulls as equal, so two items that
        // both have a null target and a null item id match; target "a" with id "1" against target
        // "a" with id "2" does not.
        return other != null && TextUtils.equals(target, other.target) && TextUtils.equals(itemId, other.itemId);
    }

    /** Takes every value of the other item, which is the newer copy of this one. */
    public void updateFrom(AppItem other) {
        // There is no null check, so a null other throws a NullPointerException. Lists are
        // assigned by reference, so afterwards both items share one platforms list. Item id and
        // target are replaced too, so isSameTarget then compares against the other item's
        // identity.
        itemId = other.itemId;
        name = other.name;
        description = other.description;
        url = other.url;
        icon = other.icon;
        tiledIcon = other.tiledIcon;
        category = other.category;
        identity = other.identity;
        platforms = other.platforms;
        orderNumber = other.orderNumber;
        displayOptions = other.displayOptions;
        showScreenshot = other.showScreenshot;
        openInNativeBrowser = other.openInNativeBrowser;
        httpMethod = other.httpMethod;
        postData = other.postData;
        target = other.target;
        ownerId = other.ownerId;
        syncTime = other.syncTime;
    }
}
