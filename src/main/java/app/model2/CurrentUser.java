package app.model2;

import android.text.TextUtils;

import java.util.UUID;

import app.interactor.BrandingInteractorImpl;
import app.interactor.PresenceInteractor;
import app.workflow.ResponseCallback;
import protocol.ApiResponse;

public class CurrentUser extends User {

    /** True for an org admin (isAdminUser). */
    public boolean isAdmin() {
        return isAdminUser();
    }


    @Override
    public int getMemberType() {
        // Cached after the first read; later changes to "member_type" are not seen.
        return memberType = (memberType != null) ? memberType : getIntProperty("member_type");
    }

    @Override
    public String getUserId() {
        // Cached only once non-empty; an empty id is re-read on every call.
        return userId = (!TextUtils.isEmpty(userId)) ? userId : getStringProperty("user_id");
    }

    @Override
    public boolean isDisabled() {
        return super.getBooleanProperty("is_disabled");
    }

    @Override
    public void loadPicture2x(Entity.Callback callback) {
        String key = UUID.randomUUID().toString();
        super.fetchPath("picture2x", key, new ResponseCallback("picture2x", callback) {
            @Override
            public void onError(ApiResponse resp, String message) {
                // Releases the response only after the default error handling has used it.
                super.onError(resp, message);
                resp.release();
            }
        });
    }

    @Override
    public void loadPicture4x(Entity.Callback callback) {
        String key = UUID.randomUUID().toString();
        super.fetchPath("picture4x", key, new ResponseCallback("picture4x", callback) {
            @Override
            public void onError(ApiResponse resp, String message) {
                // Releases the response only after the default error handling has used it.
                super.onError(resp, message);
                resp.release();
            }
        });
    }

    public boolean hasReadReceipt() {
        final String userGroupId = getUserGroupId();
        // Without an org id, the value is never looked up.
        if (TextUtils.isEmpty(userGroupId)) {
            return false;
        }
        return ApiClient.getBooleanValue(userGroupId, "", "has_read_receipt");
    }

    /** Whether the user's organization shows who is typing; read like hasReadReceipt. */
    public boolean isTypingIndicatorEnabled() {
        final String userGroupId = getUserGroupId();
        if (TextUtils.isEmpty(userGroupId)) {
            return false;
        }
        return ApiClient.getBooleanValue(userGroupId, "", "has_typing_indicator");
    }

    public int getBadgeNumberActive() {
        return getIntProperty("badge_number_active");
    }

    public int getBadgeNumberInactive() {
        return getIntProperty("badge_number_inactive");
    }

    @Override
    public boolean isMyself2() {
        return super.getBooleanProperty("is_myself");
    }

    public String getInitialsText() {
        return super.getStringProperty("initials_text");
    }

    public String getLegalName() {
        return super.getStringProperty("legal_name");
    }

    @Override
    public String getUserGroupId() {
        // The user group id is taken from the "org_id" field.
        return super.getStringProperty("org_id");
    }

    public String getBusyTime() {
        return super.getStringProperty("busy_time");
    }

    public String getOutOfOfficeBackupUserId() {
        return getStringProperty("out_of_office_backup_user_id");
    }

    public long getOutOfOfficeEndTime() {
        return getLongProperty("out_of_office_end_time");
    }

    public PresenceInteractor.MessageData getOutOfOfficeMessage() {
        return PresenceInteractor.MessageData.parse(getStringProperty("out_of_office_message"));
    }

    @Override
    public String getUniqueId() {
        return super.getStringProperty("unique_id");
    }

    @Override
    public String getTitle() {
        return super.getStringProperty("title");
    }

    public long getOutOfOfficeStartTime() {
        return getLongProperty("out_of_office_start_time");
    }

    /** Invitations by SMS: the org signs people up by phone number (SsoOption.isPhoneInviteEnabled). */
    public boolean isPhoneInviteEnabled() {
        return app.binder2.MepCoreManager.getInstance().getSessionManager().getSettings().isPhoneInviteEnabled();
    }

    /** A personal account: one outside the org (a client). */
    public boolean isPersonal() {
        return isGuestUser();
    }

    public String getHeadline() {
        return getStringProperty("headline");
    }

    public boolean isHeadlineHidden() {
        return getBooleanProperty("hide_headline");
    }

    public String getBio() {
        return getStringProperty("bio");
    }

    /** The second email, shown when the account has no primary one. */
    public String getAltEmail() {
        return getStringProperty("alt_email");
    }

    public String getAltPhoneNumber() {
        return getStringProperty("alt_phone_number");
    }

    public String getQrToken() {
        return getStringProperty("qr_token");
    }

    public long getAppproxyServerTime() {
        return getLongProperty("appproxy_server_time");
    }

    public String getSignature() {
        return super.getStringProperty("signature");
    }

    public int getSignatureStyle() {
        return getIntProperty("signature_style");
    }

    @Override
    public String getOrgName() {
        // A configured brand name takes priority over "org_name". The interactor is reset after
        // the single read.
        BrandingInteractorImpl brandingInteractor = new BrandingInteractorImpl();
        String brandName = brandingInteractor.getStringSetting("OrgConfig_BrandName", null);
        brandingInteractor.reset();
        return !TextUtils.isEmpty(brandName) ? brandName : super.getStringProperty("org_name");
    }

    /** The name that the user's invitations show for the user's side: the organisation's name. */
    public String getLabel() {
        return getOrgName();
    }

    public long getTimelineBottomFeedTimestamp() {
        return super.getLongProperty("timeline_bottom_feed_timestamp");
    }

    public long getNotificationAccessedTime() {
        return getLongProperty("notification_accessed_time");
    }

    public String getCurrentUserToken() {
        return super.getStringProperty("current_user_token");
    }

    @Override
    public String getPicture2x() {
        return super.getStringProperty("picture2x");
    }

    public boolean hasInitials() {
        return super.getBooleanProperty("has_initials");
    }

    @Override
    public String getPicture4x() {
        return super.getStringProperty("picture4x");
    }

    /**
     * Null or empty means not read yet; see getUserId and getMemberType.
     */
    private String userId;
    private Integer memberType;

    public boolean hasSignature() {
        return super.getBooleanProperty("has_signature");
    }

    public boolean isOwner() {
        // Goes through getMemberType, so the cached value is used.
        return getMemberType() == 3;
    }

    @Override
    public int getOrder() {
        int order = getIntProperty("presence_status");
        // A presence_status of 666 falls back to the superclass order.
        return (order == 666) ? super.getOrder() : order;
    }

    @Override
    public String getName() {
        return super.getStringProperty("name");
    }

    /** True when the user's board lists hold only the boards the user owns. */
    public boolean isUserScoped() {
        return getBooleanProperty("is_user_scoped");
    }

    /** True when the user may open pages of the rich editor (editor type 10). */
    public boolean isEditorPageAllowed() {
        return getBooleanProperty("is_editor_page_allowed");
    }

    /** True when flow gates hold a to-do back until its gate opens (gate status 10 blocks it). */
    public boolean isGateEnabled() {
        return getBooleanProperty("is_gate_enabled");
    }

    /** True when contact and chat searches are served from the local caches. */
    public boolean isLocalSearchEnabled() {
        return super.getBooleanProperty("is_local_search_enabled");
    }

    /** True for a limited user, who sees no actions list on the home page. */
    public boolean isLimitedUser() {
        return super.getBooleanProperty("is_limited_user");
    }

    /** True when the user's invite pickers list external users only (contact type 2). */
    public boolean usesLimitedContacts() {
        return super.getBooleanProperty("uses_limited_contacts");
    }

    /** The org side of usesLimitedContacts, as the search filter asks it: invite pickers list external users only. */
    public boolean isEnterprise() {
        return usesLimitedContacts();
    }

    /** True when the user's teams are shown and followed, in meets too. */
    public boolean isTeamsEnabled() {
        return super.getBooleanProperty("is_teams_enabled");
    }

    /** True when the profile settings allow selecting items. */
    public boolean canSelectItems() {
        return super.getBooleanProperty("can_select_items");
    }

    /** True when the user may add other users, such as a backup user, to a meet. */
    public boolean isAddUserEnabled() {
        return super.getBooleanProperty("is_add_user_enabled");
    }

    /** True when the user's plan lets them request signatures. */
    public boolean isPlanSupported() {
        return super.getBooleanProperty("is_plan_supported");
    }

    public boolean isOffline() {
        return super.getBooleanProperty("is_offline");
    }

    /** True when the user's new chats are called projects. */
    public boolean isProjectEnabled() {
        return super.getBooleanProperty("is_project_enabled");
    }

    /** Whether the user lets notifications and the chat show message previews. */
    public boolean isAllowed() {
        return !getBooleanProperty("message_preview_disabled");
    }

    /** True when the user holds a role in the org, which lets them act on its forms (type 79). */
    public boolean hasOrgRole() {
        return super.getBooleanProperty("has_org_role");
    }

    /** True when to-dos in progress (step status 10) are read-only for the user. */
    public boolean isTodoReadOnly() {
        return super.getBooleanProperty("is_todo_read_only");
    }

    /** True when the user may merge web links into one page. */
    public boolean canMergeWebLinks() {
        return super.getBooleanProperty("can_merge_web_links");
    }
}
