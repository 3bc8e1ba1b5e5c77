/*
 * Wraps an account record whose values come from Entity's string, int and long property getters.
 * Most values are cached in atomic fields that are filled on first read and read again while they
 * are still empty or negative. Org-level values go through a Group2 that ensureGroup builds lazily
 * from the account's org id; these include the support email, logo URLs, session timeouts and the
 * group name. queryStatus and readGroupObject send requests and report through a ResultCallback. A
 * successful readGroupObject reply also fills the group and the cached fields.
 */
package app.model2;

import android.text.TextUtils;

import com.belrazo.util.Log;

import app.util.CharUtil;

import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;
import app.workflow.ServiceLocator;
import protocol.ApiResponse;
import protocol.Request;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public class AccountEntity extends Entity {
    public enum Status {
        LOGGED_IN,
        LOGGED_OUT
    }

    /**
     * Plain holder of account fields with no link to the enclosing entity or its caches; its
     * toString prints only the domain, so the other fields, token included, never appear in that
     * output.
     */
    public static class AccountInfo {
        public String orgId;
        public String clientId;
        public String userId;
        public String domain;
        public String email;
        public String phone;
        public String region;
        public String token;
        public String note;
        public String displayName;
        public String plan;
        public int level;
        public boolean active;
        @Override
        public String toString() {
            return "AccountInfo{" +
                    "domain='" + domain + '\'' +
                    '}';
        }
    }

    public AccountEntity(String value) {
        super(value);
    }

    /**
     * Each cached String below counts as unset while null or empty, so its getter reads the
     * property again until a non-empty value arrives; once a value is set, later changes to the
     * property are not seen through the getter.
     */
    private AtomicReference<String> userId = new AtomicReference<>(null);
    private AtomicReference<String> orgId = new AtomicReference<>(null);
    private AtomicReference<String> domain = new AtomicReference<>(null);
    private final AtomicReference<String> email = new AtomicReference<>(null);
    private final AtomicReference<String> phone = new AtomicReference<>(null);
    private AtomicReference<String> supportEmail = new AtomicReference<>(null);
    /**
     * userType and createdTime use -1 to mean unset: any non-negative value read from the
     * properties is kept, so a stored 0 is cached like any other value.
     */
    private AtomicInteger userType = new AtomicInteger(-1);
    private AtomicReference<String> cachedValue = new AtomicReference<>(null);
    /**
     * group is created once by ensureGroup and then reused; groupName is a plain field, cached the
     * same way by getGroupName.
     */
    private AtomicReference<Group2> group = new AtomicReference<>(null);
    private String groupName;
    private final AtomicLong createdTime = new AtomicLong(-1);

    /**
     * Formats getCreatedTime() in the device locale and time zone as yyyy-MM-dd HH:mm:ss; building
     * a new SimpleDateFormat on each call avoids sharing an instance of that non-thread-safe
     * class.
     */
    public String getCreateTimeText() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date d = new Date();
        d.setTime(getCreatedTime());
        return df.format(d);
    }

    public Group2 getGroup() {
        ensureGroup();
        return group.get();
    }

    /**
     * The name is chosen by CharUtil.getDisplayName from the org group, not from the account's own
     * email or phone.
     */
    public String getDisplayName() {
        ensureGroup();
        return CharUtil.getDisplayName(group.get());
    }

    /**
     * Email is preferred; when it is null or empty the phone is returned instead, and the phone
     * may itself be null or empty.
     */
    public String getContactName() {
        String c = getEmail();
        if (TextUtils.isEmpty(c)) {
            c = getPhone();
        }
        return c;
    }

    public String getPhone() {
        if (TextUtils.isEmpty(phone.get())) {
            phone.set(super.getStringProperty("phone_number"));
        }
        return phone.get();
    }

    /**
     * Premium accounts (getUserType() == 120) try the group's client session timeout first, and
     * any account falls back to the session timeout interval when that gives 0. Example: a premium
     * account with client timeout 0 and interval 900000 returns 900000; a non-premium account
     * always gets the interval.
     */
    public long getLastActiveTime() {
        ensureGroup();
        long lastActivityTimeMs = 0;
        if (this.isPremium()) {
            lastActivityTimeMs = group.get().getSessionTimeoutClient();
        }
        if (lastActivityTimeMs == 0) {
            lastActivityTimeMs = group.get().getSessionTimeoutInterval();
        }
        return lastActivityTimeMs;
    }

    /**
     * Returns null when the status property is empty; otherwise Status.valueOf needs the exact
     * enum name, LOGGED_IN or LOGGED_OUT, and throws IllegalArgumentException for any other text.
     */
    public Status getStatus() {
        Status status = null;
        String statusName = super.getStringProperty("status");
        if (!TextUtils.isEmpty(statusName)) {
            status = Status.valueOf(statusName);
        }
        return status;
    }

    /**
     * Copied from the group, not from the account's own properties, and kept once it is non-empty.
     */
    public String getSupportEmail() {
        ensureGroup();
        if (TextUtils.isEmpty(supportEmail.get())) {
            supportEmail.set(group.get().getSupportEmail());
        }
        return supportEmail.get();
    }

    public String getUserId() {
        if (TextUtils.isEmpty(userId.get())) {
            userId.set(super.getStringProperty("user_id"));
        }
        return userId.get();
    }

    public int getUserType() {
        if (userType.get() < 0) {
            userType.set(super.getIntProperty("user_type"));
        }
        return userType.get();
    }

    /**
     * Prints the Entity fields binder and objectId under the labels mId and mObjectId, plus the
     * formatted creation time, which reads created_time on first use.
     */
    @Override
    public String toString() {
        return "EntityBase{" +
                "mId='" + binder + '\'' +
                ", mObjectId='" + objectId + '\'' +
                ", createTime='" + getCreateTimeText() + '\'' +
                '}';
    }

    /**
     * Joins the account domain and the group's white rectangle logo path with a slash after the
     * https scheme, so domain d and logo x.png give d/x.png; returns null if either part is null
     * or empty.
     */
    public String getSupportUrl() {
        ensureGroup();
        String group_domain = getDomain();
        String group_logo = group.get().getWhiteRectangleLogo();
        String url = "";
        if (!TextUtils.isEmpty(group_domain) && !TextUtils.isEmpty(group_logo)) {
            url = String.format("https://%s/%s", group_domain, group_logo);
        } else {
            url = null;
        }
        return url;
    }

    public boolean isPremium() {
        return getUserType() == 120;
    }

    public boolean isBasic() {
        return getUserType() == 0;
    }

    /** The settings of the account's org: its group's. */
    public Group2 getSettings() {
        return getGroup();
    }

    /**
     * Same join and null rule as getSupportUrl, but using the main colour square logo.
     */
    public String getHttpsUrl() {
        ensureGroup();
        String group_domain = getDomain();
        String group_logo = group.get().getMainColorSquareLogo();
        String url = "";
        if (!TextUtils.isEmpty(group_domain) && !TextUtils.isEmpty(group_logo)) {
            url = String.format("https://%s/%s", group_domain, group_logo);
        } else {
            url = null;
        }
        return url;
    }

    public String getWebUrl() {
        ensureGroup();
        String group_domain = getDomain();
        String group_logo = group.get().getMainColorSquareLogo();
        String url = "";
        if (!TextUtils.isEmpty(group_domain) && !TextUtils.isEmpty(group_logo)) {
            // A logo path that starts with a slash is appended directly so the URL keeps one
            // separator: with domain d, both /x.png and x.png give d/x.png after the scheme.
            if (group_logo.startsWith("/"))
                url = String.format("https://%s%s", group_domain, group_logo);
            else
                url = String.format("https://%s/%s", group_domain, group_logo);
        } else {
            url = null;
        }
        return url;
    }

    public int getBadgeNum() {
        return super.getIntProperty("badge_num");
    }

    public String getOrgId() {
        if (TextUtils.isEmpty(orgId.get())) {
            orgId.set(super.getStringProperty("org_id"));
        }
        return orgId.get();
    }

    public long getCreatedTime() {
        if (createdTime.get() < 0) {
            createdTime.set(super.getLongProperty("created_time"));
        }
        return createdTime.get();
    }

    public String getEmail() {
        if (TextUtils.isEmpty(email.get())) {
            email.set(super.getStringProperty("email"));
        }
        return email.get();
    }

    public String getDomain() {
        if (TextUtils.isEmpty(domain.get())) {
            domain.set(super.getStringProperty("domain"));
        }
        return domain.get();
    }

    /**
     * TextUtils.equals treats two nulls as equal, so an account without a user id matches a
     * current user that also has none; getCurrentUser() must return a non-null user or this call
     * throws.
     */
    public boolean isCurrentUser() {
        return TextUtils.equals(MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId(), this.getUserId());
    }

    public String getGroupName() {
        ensureGroup();
        if (TextUtils.isEmpty(groupName)) {
            groupName = group.get().getDisplayName();
        }
        return groupName;
    }

    /**
     * Binds the group to the org id read at the first call; later calls reuse that Group2 even if
     * org_id changes afterwards.
     */
    private void ensureGroup() {
        if (group.get() == null) {
            this.group.set(new Group2(apiClient, this.getOrgId()));
        }
    }

    /**
     * hashCode and equals both add the domain to the Entity comparison, which keeps them
     * consistent; both call getDomain, which may read the property on first use.
     */
    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), getDomain());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        if (!super.equals(o))
            return false;
        AccountEntity that = (AccountEntity) o;
        return Objects.equals(getDomain(), that.getDomain());
    }

    /**
     * Sends QUERY_ACCOUNT_STATUS for this account's object id through apiClient; the reply goes to
     * handleResult, so the callback learns only success or the error code and message, and no
     * cached field changes.
     */
    public void queryStatus(final ResultCallback<Void> callback) {
        Log.d("AccountEntity", "queryStatus: ");
        Request request = new Request("QUERY_ACCOUNT_STATUS");
        request.setRequestId(UUID.randomUUID().toString());
        request.put("account_id", this.getObjectId());

        apiClient.sendRequest(request, (response, requestId) -> {
            onStatusResult(callback, response, requestId);
        });

    }

    private void onStatusResult(ResultCallback<Void> callback, ApiResponse response, String requestId) {
        handleResult(response, callback);
    }

    /**
     * Unlike queryStatus, sends READ_ORG_BY_ACCOUNT through the client obtained from
     * ServiceLocator rather than apiClient; the reply goes to handleAccountOrg.
     */
    public void readGroupObject(final ResultCallback<Void> callback) {
        Log.d("AccountEntity", "readGroupObject: ");
        Request request = new Request("READ_ORG_BY_ACCOUNT");
        request.setRequestId(UUID.randomUUID().toString());
        request.put("account_id", this.getObjectId());

        ServiceLocator.getSdkClient().sendRequest(request, (response, requestId) -> {
            onAccountOrg(callback, response, requestId);
        });
    }

    private void onAccountOrg(ResultCallback<Void> callback, ApiResponse response, String requestId) {
        handleAccountOrg(response, callback);
    }

    private void handleAccountOrg(ApiResponse response, ResultCallback<Void> callback) {
        if (response.isSuccess()) {

            // On success, builds the group if needed and warms the caches, so domain, group name,
            // support email, email and phone are already set when onSuccess runs; the response
            // payload itself is not read. A null callback is allowed in either branch.
            ensureGroup();
            Log.d("AccountEntity", "parseAccountOrg: tags={}", group.get().getGroupTags());
            getDomain();
            getGroupName();
            getSupportEmail();
            getEmail();
            getPhone();
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else {
            if (callback != null) {
                callback.onError2(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    /**
     * Maps the response to onSuccess(null) or to onError2 with the server's code and message; with
     * a null callback the result is dropped.
     */
    private void handleResult(ApiResponse response, ResultCallback<Void> callback) {
        if (response.isSuccess()) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else {
            if (callback != null) {
                callback.onError2(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }
}
