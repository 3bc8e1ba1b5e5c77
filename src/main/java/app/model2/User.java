/*
 * Models a user or member of a chat as an Entity, reading profile fields from stored properties
 * and caching a few of them in fields after the first read. Several checks compare the stored
 * user_type with fixed codes. The display name is assembled from first and last name, with name
 * and email as fallbacks. The org name may come from a branding setting or from the current
 * profile's flow. Avatar pictures and default avatars are requested through ApiClient and
 * fetchPath with ResponseCallback wrappers. equals and hashCode extend Entity's with the user id.
 */
package app.model2;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import app.interactor.MyProfileInteractorImpl;
import app.interactor.BrandingInteractorImpl;
import app.interactor.PresenceInteractor;
import app.util.CharUtil;
import app.workflow.ResponseCallback;
import app.model2.ApiClient;
import protocol.ApiResponse;
import protocol.Request;

public class User extends Entity implements model.Member {
    /**
     * The int caches use -1 for "not read yet". A stored value below zero makes getUserType read
     * again on every call.
     */
    private int cachedUserType = -1;
    private int cachedMemberType = -1;
    private int cachedUserTypeCode = -1;
    /**
     * The boxed caches use null for "not read yet". Once read, later property changes are not
     * seen.
     */
    private Boolean cachedMyself;
    private Boolean cachedSocial;
    /**
     * Non-empty while a default-avatar request is outstanding, and blocks further
     * loadDefaultAvatar calls.
     */
    private String pendingAvatarRequestId;
    private PresenceInteractor.PresenceData changeListener;
    private String description;
    /**
     * Filled from user_id on demand, or set directly by setUserId.
     */
    private String cachedUserId;
    private UserRole role;
    /**
     * Stays -1 until setOrder is called.
     */
    private int order = -1;
    private Long cachedCreatedTime;

    public User() {
    }

    public User(String binder, String client) {
        super(binder, client);
    }

    public String getDescription() {
        return description;
    }

    public long getCreatedTime() {
        if(cachedCreatedTime == null) {
            cachedCreatedTime = getLongProperty("created_time");
        }

        return cachedCreatedTime;
    }

    public String getGroupId() {
        return (String)super.getStringProperty("group_id");
    }

    /** A team stands for itself by its group id. */
    public String getTeamId() {
        return getGroupId();
    }

    /** The id of the user's organization. */
    public String getOrgId() {
        return (String)super.getStringProperty("org_id");
    }

    public String getTimezone() {
        return (String)super.getStringProperty("timezone");
    }

    public String getUserId() {
        // Null or empty values are re-read on each call. A non-empty value, whether stored or set,
        // sticks.
        if(TextUtils.isEmpty(cachedUserId)) {
            cachedUserId = getStringProperty("user_id");
        }

        return cachedUserId;
    }

    public UserRole getRole() {
        return role;
    }

    public String getWorkPhoneNumber() {
        return (String)super.getStringProperty("work_phone_number");
    }

    public boolean hasEnableDigestEmail() {
        return (boolean)getBooleanProperty("enable_digest_email");
    }

    public long getActionAccessedTime() {
        return (long)getLongProperty("action_accessed_time");
    }

    public List<Team> getClientTeams() {
        List<String> teamIdList = super.getStringListProperty("client_team_ids");
        List<Team> teams = new ArrayList<>();
        // A missing or empty id list yields an empty list. Each Team carries only its object id.
        if(teamIdList != null && teamIdList.size() > 0) {
            for (String teamId : teamIdList) {
                Team team = new Team();
                team.setObjectId(teamId);
                teams.add(team);
            }
        }
        return teams;
    }

    public boolean isAdminUser() {
        // Compares the cached user_type with 90. isGuestUser uses 120 and isInternalUser uses 0.
        return getUserType() == 90;
    }

    public boolean isMyself2() {
        if(cachedMyself == null) {
            // Read once, then reused by getUserGroupId and getOrgName.
            cachedMyself = getBooleanProperty("is_myself");
        }

        return cachedMyself;
    }

    public boolean hasLanguage() {
        return (boolean)super.getBooleanProperty("has_language");
    }

    public boolean hasPassword() {
        return (boolean)getBooleanProperty("has_password");
    }

    public String getDisplayEmail() {
        return (String)super.getStringProperty("display_email");
    }

    public boolean hasPicture() {
        return (boolean)getBooleanProperty("has_picture");
    }

    @Override
    public boolean equals(Object o) {
        // Two users are equal only if they share the same runtime class, Entity.equals holds, and
        // the user ids match; two null ids count as equal.
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        User user = (User) o;
        return Objects.equals(getUserId(), user.getUserId());
    }

    public String getDisplayId() {
        return (String)getStringProperty("display_id");
    }

    public String getUserGroupId() {
        // For the current user, the group id is the profile interactor's flow id rather than the
        // stored user_group_id.
        if(isMyself2()) {
            return MyProfileInteractorImpl.getInstance().getFlowId();
        }

        return super.getStringProperty("user_group_id");
    }

    public String getDisplayPhoneNumber() {
        return (String)super.getStringProperty("display_phone_number");
    }

    public boolean isOwnerUserType() {
        // Reads the same user_type property as getUserType but caches it separately, then compares
        // it with 100.
        return getUserTypeCode() == 100;
    }

    public boolean isGuestUser() {
        return getUserType() == 120;
    }

    public boolean isExternalAccount() {
        return false;
    }

    /** A client of the org: a guest user. */
    public boolean isClientUser() {
        return isGuestUser();
    }

    public boolean isInternalUser() {
        return getUserType() == 0;
    }

    public boolean isDisabled() {
        return (boolean)super.getBooleanProperty("is_disabled");
    }

    @Nullable
    public String getEmail() {
        return (String)super.getStringProperty("email");
    }

    public String getExtensionPhoneNumber() {
        return (String)super.getStringProperty("extension_phone_number");
    }

    public boolean isBot() {
        return false;
    }

    @Override
    public int hashCode() {
        // Combines the same inputs as equals, so equal users hash alike.
        return Objects.hash(super.hashCode(), getUserId());
    }

    @Nullable
    public String getFirstName() {
        return (String)super.getStringProperty("first_name");
    }

    @Nullable
    public String getUniqueId() {
        return (String)super.getStringProperty("unique_id");
    }

    @Nullable
    public String getTitle() {
        return (String)super.getStringProperty("title");
    }

    @Nullable
    public String getLastName() {
        return (String)super.getStringProperty("last_name");
    }

    public int getUserType() {
        if(cachedUserType < 0) {
            cachedUserType = getIntProperty("user_type");
        }

        return cachedUserType;
    }

    public int getUserTypeCode() {
        if (cachedUserTypeCode == -1) {
            cachedUserTypeCode = super.getIntProperty("user_type");
        }
        return this.cachedUserTypeCode;
    }

    private String buildDisplayName() {
        // Examples: "Ann" and "Lee" give "Ann Lee". A last name starting with a CJK character is
        // put first with no space. If only one name is set, it is used alone. If neither is set,
        // the stored name is used, then the email, then "".
        String firstName = getFirstName();
        String lastName = getLastName();
        String name;
        if(!TextUtils.isEmpty(firstName) || !TextUtils.isEmpty(lastName)) {
            if(TextUtils.isEmpty(firstName)) {
                name = lastName;
            } else if(TextUtils.isEmpty(lastName)) {
                name = firstName;
            } else if(CharUtil.isCjkChar(lastName.charAt(0))) {
                name = lastName + firstName;
            } else {
                name = firstName + " " + lastName;
            }
        } else {
            name = getName();
            if(TextUtils.isEmpty(name)) {
                name = getEmail();
                if(name == null) {
                    name = "";
                }
            }
        }

        // Trimming also removes spaces that come from the names themselves.
        return name.trim();
    }

    public String getDisplayName() {
        return buildDisplayName();
    }

    @Nullable
    public String getOrgName() {
        // A branding setting read from a fresh interactor, which is reset once the value has been
        // read. When it is not empty, it wins over every other source.
        BrandingInteractorImpl brandingInteractor = new BrandingInteractorImpl();
        String brandName = brandingInteractor.getStringSetting("OrgConfig_BrandName", null);
        brandingInteractor.reset();
        if (!TextUtils.isEmpty(brandName)) {
            return brandName;
        }

        // For the current user, or a user whose group id equals the profile's flow id, the
        // profile's flow owner id is returned. Every other user gets the stored org_name.
        if (isMyself2() || (getUserGroupId() != null && getUserGroupId().equals(MyProfileInteractorImpl.getInstance().getFlowId()))) {
            return MyProfileInteractorImpl.getInstance().getFlowOwnerId();
        } else {
            return super.getStringProperty("org_name");
        }
    }

    @Nullable
    public String getName() {
        return getStringProperty("name");
    }

    public long getSequence() {
        return getLongProperty("sequence");
    }

    public long getRevision() {
        return super.getLongProperty("revision");
    }

    @Nullable
    public String getPicture() {
        return super.getStringProperty("picture");
    }

    @Nullable
    public String getPicture2x() {
        return super.getStringProperty("picture2x");
    }

    @Nullable
    public String getPicture4x() {
        return super.getStringProperty("picture4x");
    }

    public long getPictureSequence() {
        return super.getLongProperty("picture_sequence");
    }

    @Override
    public String toString() {
        // Prints the binder and objectId under an EntityBase label.
        return "EntityBase{" +
                "mId='" + binder + '\'' +
                ", mObjectId='" + objectId + '\'' +
                '}';
    }

    public String getPhoneNumber() {
        return super.getStringProperty("phone_number");
    }

    /**
     * Download the default User avatar picture
     * @param initials Initials for the avatar
     * @param callback Callback
     */
    public void loadDefaultAvatar(@NonNull String initials, Callback callback) {
        // Returns at once while an earlier request id is still held.
        if(!TextUtils.isEmpty(pendingAvatarRequestId)) {
            return;
        }

        Request request = new Request("GET_DEFAULT_AVATAR");
        // keep which request have been sent
        pendingAvatarRequestId = UUID.randomUUID().toString();
        request.setRequestId(pendingAvatarRequestId);
        // The request targets the signed-in user's object id from ApiClient, not this user, and
        // carries only the initials.
        request.setObjectId(ApiClient.getUserObjectId());
        request.put("initials", initials);
        ApiClient.sendRequest(request, new ResponseCallback("default_avatar", callback) {
            @Override
            public void onError(ApiResponse response, String requestId) {
                super.onError(response, requestId);

                // The held id is cleared here only when the error response is finished.
                if (response.isFinished()) {
                    pendingAvatarRequestId = null;
                }
            }
        });
    }

    public void setChangeListener(PresenceInteractor.PresenceData changeListener) {
        this.changeListener = changeListener;
    }

    public boolean isPlaceholder() {
        String userId = getUserId();
        // Example: a user id of "${signer}" counts as a placeholder, while "u1" does not.
        return userId.startsWith("${") && userId.endsWith("}");
    }

    /**
     * Download the User avatar picture
     * @param callback Callback
     */
    public void loadPicture(Callback callback) {
        // Each picture size is fetched by its own property path with a new random request id.
        // Errors are first passed to ResponseCallback.
        super.fetchPath("picture", UUID.randomUUID().toString(), new ResponseCallback("picture", callback) {
            @Override
            public void onError(ApiResponse response, String requestId) {
                super.onError(response, requestId);
                response.isSuccess();
            }
        });
    }

    /**
     * Download the 2x User avatar picture
     * @param callback Callback
     */
    public void loadPicture2x(Callback callback) {
        super.fetchPath("picture2x", UUID.randomUUID().toString(), new ResponseCallback("picture2x", callback) {
            @Override
            public void onError(ApiResponse response, String requestId) {
                super.onError(response, requestId);
                response.isSuccess();
            }
        });
    }

    /**
     * Download the 4x User avatar picture
     * @param callback Callback
     */
    public void loadPicture4x(Callback callback) {
        super.fetchPath("picture4x", UUID.randomUUID().toString(), new ResponseCallback("picture4x", callback) {
            @Override
            public void onError(ApiResponse response, String requestId) {
                super.onError(response, requestId);
                response.isSuccess();
            }
        });
    }

    public int getMemberType() {
        // Read once from member_type and cached.
        if(cachedMemberType == -1) {
            cachedMemberType = super.getIntProperty("member_type");
        }

        return cachedMemberType;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getOrder() {
        return order;
    }

    public boolean hasSocial() {
        if(cachedSocial == null) {
            // Read once from has_social and cached.
            cachedSocial = getBooleanProperty("has_social");
        }

        return cachedSocial;
    }

    /** Sets the user id that getUserId answers, for a user made on the device. */
    public void setUserId(String userId) {
        this.cachedUserId = userId;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setRole(UserRole role) {
        this.role = role;
    }

    public boolean isOrgAdmin() {
        return getBooleanProperty("is_org_admin");
    }

    /**
     * Sends the same default-avatar request as loadDefaultAvatar, but skips the pending check. The
     * text is appended in onSuccess, and progress and errors are ignored.
     */
    public String fetchInitialsAvatarText(@NonNull String initials) {
        StringBuilder builder = new StringBuilder();
        Request request = new Request("GET_DEFAULT_AVATAR");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(ApiClient.getUserObjectId());
        request.put("initials", initials);
        Callback callback = new Callback() {
            @Override
            public void onSuccess(String binder, String value) {
                builder.append(value);
            }

            @Override
            public void onProgress(String binder, long skip, long value) {

            }

            @Override
            public void onError(String binder, int skip, String value) {

            }
        };

        ApiClient.sendRequest(request, new ResponseCallback("default_avatar", callback));
        // Returned right after sendRequest, so it holds the avatar text only if onSuccess has run
        // by then; otherwise it is "".
        return builder.toString();
    }

    public String getMobilePhoneNumber() {
        return super.getStringProperty("mobile_phone_number");
    }

    public boolean isDeleted() {
        return super.getBooleanProperty("is_deleted");
    }

    /** The user's presence as a cover shows it: -1, 300 and 400 inactive, 100 in a chat, 200 in a meet. */
    public int getSocialStatus() {
        return getIntProperty("social_status");
    }

    /** True when the user's avatar is not to be shown; a default avatar stands in. */
    public boolean isAvatarHidden() {
        return getBooleanProperty("is_avatar_hidden");
    }

    /** The key of the URI of the user's resource image (FeedPresenter.getResourceUri). */
    public static final String RESOURCE_URI = "resource_uri";

    /** True when the user has a resource image URI; a cover then shows it instead of the picture. */
    public boolean hasResourceUri() {
        // A missing or empty resource_uri counts as having none.
        return !TextUtils.isEmpty(getStringProperty(RESOURCE_URI));
    }

    /** True when the user has no picture of their own and shows the built-in avatar. */
    public boolean usesBuiltInAvatar() {
        return getBooleanProperty("use_built_in_avatar");
    }

    public String getFullName() {
        // Gives the same result as getDisplayName.
        return buildDisplayName();
    }

    public boolean hasPendingAction() {
        return super.getBooleanProperty("has_pending_action");
    }

    /** Still in use: not deleted (as a team is active when neither deleted nor archived). */
    public boolean isActive() {
        return !isDeleted();
    }

    /** A deactivated member is a disabled user. */
    @Override
    public boolean isDeactivated() {
        return isDisabled();
    }

    private int presence;

    /** The presence that a presence query answered for the user. */
    public void setPresence(int presence) {
        this.presence = presence;
    }

    /** When the user was added (getCreatedTime); a relation gives its own. */
    public long getTimestamp() {
        return getCreatedTime();
    }
}
