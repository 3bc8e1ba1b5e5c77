/*
 * Represents one organization group held by the SDK client. Its getters read the entity's stored
 * properties and three JSON settings objects parsed from group_tags, group_caps and
 * group_settings, each flag with its own default. A group subscription starts when the first
 * listener is added, or at construction when auto-subscribe is asked for. Its responses reach a
 * callback registered under a random request id, then handleEvents, which reparses the three
 * settings objects and notifies a snapshot of the listeners. release and updateGroupId close the
 * subscription; updateGroupId also clears every cache and reloads settings for the new id before
 * resubscribing.
 */
package app.model2;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.collection.ArraySet;

import com.belrazo.util.Log;

import app.interactor.UserCapInteractorImpl;
import app.network.SdkClient;
import app.util.JsonUtils;
import app.workflow.ServiceLocator;
import protocol.ApiResponse;
import protocol.Request;
import protocol.ResponseData;

import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Group2 extends Entity implements Parcelable {

    /**
     * Tag for every log call here, including those in the static JsonSettings helper.
     */
    private static final String TAG = "GroupObject";
    /**
     * Override for getEffectiveInterval that all instances share, because it is static; any
     * negative value, such as the initial -1, means no override.
     */
    public static long sIntervalOverride = -1L;
    /**
     * An ArraySet, so adding the same listener twice is rejected; callbacks always loop over a
     * copied list, so a listener may add or remove listeners from inside a callback.
     */
    private final Set<GroupListener> listeners = new ArraySet<>();
    /**
     * Parsed from group_tags; its getBoolean reads the strings "1" and "0" rather than JSON
     * booleans.
     */
    final ConfigSettings configSettings = new ConfigSettings();
    /**
     * Parsed from group_caps and read with plain org.json lookups.
     */
    final ClientSettings clientSettings = new ClientSettings();
    /**
     * Parsed from group_settings and read with plain org.json lookups; the editable-interval code
     * also reads its json directly.
     */
    final MeetSettings meetSettings = new MeetSettings();
    /**
     * Request id of the open subscription; it is set in subscribe and cleared in unsubscribe, and
     * subscribe, unsubscribe, release, addListener and updateGroupId all test it for emptiness.
     */
    private String subscriptionId;
    /**
     * Becomes true only when a GROUP_SUBSCRIBED event arrives and false again in unsubscribe;
     * addListener uses it to tell late listeners at once.
     */
    private boolean subscribed;
    /**
     * Boxed so that null can mean "not read yet"; updateGroupId sets it back to null.
     */
    private Long createdTime;
    /**
     * Cache for getOrgDomain; a null or empty value is read again from the property on the next
     * call.
     */
    private AtomicReference<String> orgDomain = new AtomicReference<>(/* initialValue= */ null);
    /**
     * Rebuilds a group from the single string that writeToParcel writes.
     */
    public static final Parcelable.Creator<Group2> CREATOR =
            new Parcelable.Creator<Group2>() {

                @Override
                public Group2 createFromParcel(Parcel in) {
                    return new Group2(in);
                }

                @Override
                public Group2[] newArray(int size) {
                    return new Group2[size];
                }
            };
    /**
     * Kept so that updateGroupId subscribes for the new id even when no subscription was open at
     * the time of the switch.
     */
    private final boolean autoSubscribe;

    /**
     * Null listeners are ignored. A listener added while no subscription id exists starts one
     * through subscribe and hears onSubscribed later from handleEvents. A listener added after
     * GROUP_SUBSCRIBED has already arrived gets onSubscribed at once, since handleEvents will not
     * call it for that listener. Adding a listener that is already present only logs a warning.
     */
    public void addListener(GroupListener listener) {
        if (listener == null) {
            return;
        }
        if (this.listeners.add(listener)) {
            if (TextUtils.isEmpty(subscriptionId)) {
                subscribe();
            } else {
                Log.d(TAG, "subscribe(), count={}", listeners.size());
                if (subscribed) {
                    listener.onSubscribed();
                }
            }
        } else {
            Log.w(TAG, "subscribe failed, add listener error!");
        }
    }

    /**
     * Removes the listener but leaves the subscription open even when the set becomes empty; only
     * release or updateGroupId close it.
     */
    public void removeListener(GroupListener listener) {
        if (listener == null) {
            return;
        }
        this.listeners.remove(listener);
        if (!this.listeners.isEmpty()) {
            Log.d(TAG, "unsubscribe(), count={}", listeners.size());
        }
    }

    /**
     * Drops all listeners first, so the teardown notifies nobody, then sends the unsubscribe
     * request if a subscription is open; a later addListener subscribes again.
     */
    public void release() {
        if (!this.listeners.isEmpty()) {
            this.listeners.clear();
        }
        if (!TextUtils.isEmpty(subscriptionId)) {
            unsubscribe();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public long getCreatedTime() {
        // Read once from created_time and kept; a zero from the property is cached as well, since
        // only null causes a read.
        if (createdTime == null) {
            createdTime = getLongProperty("created_time");
        }
        return createdTime;
    }

    public String getName() {
        return getStringProperty("name");
    }

    public String getOrgDomain() {
        // Reads again while the cache is null or empty, so a domain that shows up after the first
        // call is still picked up; once it is non-empty the value stays until updateGroupId clears
        // it.
        if (TextUtils.isEmpty(orgDomain.get())) {
            orgDomain.set(getStringProperty("org_domain"));
        }
        return orgDomain.get();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the id is parceled; settings, listeners and subscription state are not, and the
        // receiving side rebuilds them from the id.
        dest.writeString(objectId);
    }

    protected Group2(Parcel in) {
        // Delegates to the single-id constructor, so an unparceled group uses the ServiceLocator
        // client and never auto-subscribes.
        this(in.readString());
    }

    public Group2(String groupId) {
        // Uses the SdkClient from ServiceLocator, without auto-subscribe.
        this(ServiceLocator.getSdkClient(), groupId, false);
    }

    public Group2(SdkClient client, String groupId) {
        this(client, groupId, false);
    }

    public Group2(SdkClient client, String groupId, boolean autoSub) {
        // The Entity base is set up first, so the three property reads below are made for this id;
        // settings are parsed before any subscription can deliver events.
        super(client, groupId, null);
        this.autoSubscribe = autoSub;
        configSettings.loadTags(getGroupTags());
        clientSettings.loadTags(getGroupCaps());
        meetSettings.loadTags(getGroupSettings());
        // With autoSub the SUBSCRIBE_GROUP request is sent from the constructor, before any
        // listener exists; events that arrive then still reload settings but notify nobody until
        // listeners are added.
        if (autoSub) subscribe();
    }

    private void notifyError(int code, String message) {
        // Loops over a copy, so a listener that removes itself inside onError does not disturb the
        // iteration over the ArraySet.
        ArrayList<GroupListener> tmp = new ArrayList<GroupListener>(this.listeners);
        for (GroupListener listener : tmp) {
            listener.onError(code, message);
        }
    }

    /**
     * One response can carry several events. All of them are scanned first, the settings are
     * reparsed at most once, and then each listener gets onSubscribed before onGroupUpdated. A
     * response with only a plan-code event or unknown events refreshes user capabilities or logs,
     * and notifies no listener.
     */
    private void handleEvents(ResponseData json) {
        boolean updated = false;
        boolean newSubscription = false;

        // got group event
        for (ResponseData event : json.getList("event")) {
            String name = event.getString("name");
            Log.d(TAG, "handleEvents(), eventName={}", name);
            if ("GROUP_UPDATED".equals(name)) {
                updated = true;
            } else if ("GROUP_SUBSCRIBED".equals(name)) {
                // Sets both the local flag, which drives this pass's onSubscribed calls, and the
                // field, which lets later addListener calls report the subscription at once.
                newSubscription = subscribed = true;
            } else if ("GROUP_PLAN_CODE_UPDATED".equals(name)) {
                // Plan code changed, refresh the user capabilities
                UserCapInteractorImpl.getInstance().fetchUserCap(null);
            } else {
                Log.i(TAG, "handleEvents(), unsupported event={}", name);
            }
        }
        // No event in this response changes the settings or the subscription, so the reparse and
        // notifications are skipped.
        if (!updated && !newSubscription) {
            return;
        }
        /* Reload configSettings and apply. */
        configSettings.loadTags(getGroupTags());
        // Each object keeps its previous content when its property is now empty or not valid JSON,
        // because loadTags replaces json only when parsing succeeds.
        clientSettings.loadTags(getGroupCaps());
        meetSettings.loadTags(getGroupSettings());

        // Snapshot of the listeners, for the same reason as in notifyError.
        ArrayList<GroupListener> tmp = new ArrayList<GroupListener>(this.listeners);
        for (GroupListener listener : tmp) {
            if (newSubscription) {
                listener.onSubscribed();
            }
            if (updated) {
                listener.onGroupUpdated();
            }
        }
    }

    // Retrieves the EditableInterval
    private long getEditableInterval() {
        // When the key exists, a value that is not a number gives -1 rather than the fallback
        // below; when the key is absent, 1800000 is returned.
        if (hasEditableInterval()) {
            return meetSettings.json.optLong("content_editable_interval", -1);
        }

        // If no group setting found, use the default value
        return 1800000;
    }

    // The Group ID is anonymous if it starts with "AN_"
    private boolean isAnonymousGroup() {
        // A null id does not count as anonymous, and only the exact upper-case prefix "AN_"
        // matches.
        return objectId != null && objectId.startsWith("AN_");
    }

    /**
     * Always creates a new request id and overwrites subscriptionId without closing an older
     * subscription, so every caller checks subscriptionId first. The callback is registered before
     * the request goes out, so a quick response already finds its callback. Both callback methods
     * treat a successful response with data as events and an ERROR status as a listener error;
     * other statuses and successes without data are dropped.
     */
    private void subscribe() {
        subscriptionId = UUID.randomUUID().toString();
        ApiClient.registerCallback(subscriptionId, new SdkClient.FailureCallback() {
            @Override
            public void onError(ApiResponse resp, String message) {
                Log.d(TAG, "subscribe(), resp={}", resp);
                if (resp.isSuccess()) {
                    ResponseData jsn = resp.getData();
                    if (jsn != null) {
                        handleEvents(jsn);
                    }
                } else if (resp.getStatus() == ApiResponse.ResponseStatus.ERROR) {
                    notifyError(resp.getErrorCode(), resp.getErrorMessage());
                }
            }

            @Override
            public void onFailure(ApiResponse resp, String message) {
                // Handles the response exactly as onError does, so the result is the same
                // whichever of the two methods ApiClient calls.
                if (resp.isSuccess()) {
                    ResponseData jsn = resp.getData();
                    if (jsn != null) {
                        handleEvents(jsn);
                    }
                } else if (resp.getStatus() == ApiResponse.ResponseStatus.ERROR) {
                    notifyError(resp.getErrorCode(), resp.getErrorMessage());
                }
            }
        });
        Request request = new Request("SUBSCRIBE_GROUP");
        // The request id matches the key the callback above was registered under.
        request.setRequestId(subscriptionId);
        request.setSubscribe(true);
        request.setObjectId(objectId);
        Log.d(TAG, "subscribe(), request={}", request);
        // Sent through ApiClient.subscribe; the unsubscribe request below goes through
        // sendRequest.
        ApiClient.subscribe(request);
    }

    /**
     * Sends UNSUBSCRIBE_GROUP under the same request id, drops the registered callback and clears
     * both fields, so the next addListener or updateGroupId starts a fresh subscription.
     */
    private void unsubscribe() {
        if (!TextUtils.isEmpty(subscriptionId)) {
            Request request = new Request("UNSUBSCRIBE_GROUP");
            request.setRequestId(subscriptionId);
            request.setObjectId(objectId);
            Log.d(TAG, "unsubscribe(), request={}", request);
            // With a null callback, the outcome of the unsubscribe request is not observed.
            ApiClient.sendRequest(request, null);
            ApiClient.unregisterCallback(subscriptionId);
            subscriptionId = null;
            subscribed = false;
        }
    }

    /**
     * onSubscribed comes from handleEvents or straight from addListener, onGroupUpdated only from
     * a GROUP_UPDATED event, and onError only from a response with ERROR status.
     */
    public interface GroupListener {
        void onGroupUpdated();

        void onError(int code, String message);

        void onSubscribed();
    }

    /**
     * Base for the three settings holders; json starts as an empty object, so every getter returns
     * its default until tags are loaded.
     */
    private static class JsonSettings {
        protected JSONObject json = JsonUtils.createJsonObject();

        /**
         * updateGroupId uses this to wipe the previous group's values before loading the new ones.
         */
        final void setJson(JSONObject json_) {
            this.json = json_;
        }

        protected boolean getBoolean(String key, boolean dft) {
            // org.json also accepts the strings "true" and "false" here; any other value gives
            // dft.
            return json.optBoolean(key, dft);
        }

        protected long getLong(String key) {
            // A missing value or one that cannot be read as a number gives 0; numeric strings are
            // converted.
            return json.optLong(key);
        }

        final String getString(String key) {
            // A missing key gives the empty string.
            return json.optString(key);
        }

        final String getStringOr(String key, String dft) {
            // dft is returned only when the key is missing; a present value wins, even an empty
            // one.
            return json.optString(key, dft);
        }

        protected boolean hasKey(String key) {
            // True for any present key, whatever its value; hasGoogleSignIn, hasAppleSignIn and
            // hasMeetAutoRecording depend on this.
            return json.has(key);
        }

        /**
         * An empty or invalid string leaves json unchanged, so the previous settings survive; a
         * valid string replaces the whole object rather than merging into it.
         */
        final void loadTags(String tagsJson) {
            if (TextUtils.isEmpty(tagsJson)) {
                return;
            }
            try {
                json = new JSONObject(tagsJson);
            } catch (Exception e) {
                Log.w(TAG, "Invalid tags[{}]", tagsJson);
            }
        }
    }

    static final class ConfigSettings extends JsonSettings {

        /**
         * Group tags hold flags as strings. Example: "1" and the JSON number 1 give true, "0"
         * gives false, and "true", a JSON boolean true, an empty value or a missing key all give
         * dft, since only the exact strings "1" and "0" are recognised.
         */
        @Override
        protected final boolean getBoolean(String key, boolean dft) {
            String first = getString(key);
            if (TextUtils.isEmpty(first)) {
                return dft;
            }
            if ("1".equals(first)) {
                return true;
            } else if ("0".equals(first)) {
                return false;
            }
            return dft;
        }

    }

    /**
     * No overrides: JSON booleans and the strings "true" and "false" are read as they stand.
     */
    static final class ClientSettings extends JsonSettings {

    }

    static final class MeetSettings extends JsonSettings {

    }

    public final boolean isDeviceTrustEnabled() {
        return clientSettings.getBoolean("enable_2fa_trust_device", true);
    }

    public final boolean isAnyoneStartRecordingEnabled() {
        // Off unless the tag is exactly "1".
        return configSettings.getBoolean("enable_anyone_start_recording", false);
    }

    public final boolean isChatWorkspaceEnabled() {
        return clientSettings.getBoolean("enable_chat_workspace", true);
    }

    public final boolean isConversationEmailForClientEnabled() {
        return configSettings.getBoolean("Enable_Conversation_Email_Address_for_Client", true);
    }

    public String getGroupSettings() {
        return getStringProperty("group_settings");
    }

    public final String getBTermSetWorkspace() {
        return configSettings.getString("B_Term_Set_Workspace");
    }

    public final boolean isPasswordShowButtonEnabled() {
        return configSettings.getBoolean("Enable_Password_Show_Button", true);
    }

    public final boolean isServiceRequestEnabled() {
        return clientSettings.getBoolean("enable_service_request", false);
    }

    public final boolean isCustomizeLinkEnabled() {
        return configSettings.getBoolean("OrgConfig_Enable_Customize_Link", false);
    }

    public final boolean isCbProxyEnabled() {
        return configSettings.getBoolean("enable_cb_proxy", false);
    }

    public final boolean isShareFileWarningEnabled() {
        return configSettings.getBoolean("Enable_Share_File_Warning", false);
    }

    public final long getSessionTimeoutInterval() {
        // Example: a missing tag reads as 0, 900000 stays 900000, and -5, 3000000 or anything
        // larger becomes 0, which isTimeoutEnabled treats as off.
        long first = configSettings.getLong("Session_Timeout_Interval");
        return (first < 0 || first >= 3000000) ? 0 : first;
    }

    /** Whether sessions time out: a session timeout interval is set. */
    public final boolean isTimeoutEnabled() {
        return getSessionTimeoutInterval() > 0;
    }

    public final boolean isPrivateMeetEnabled() {
        return meetSettings.getBoolean("enable_private_meet", false);
    }

    public final boolean isClientSelfSignupEnabled() {
        return meetSettings.getBoolean("enable_client_self_signup", false);
    }

    public final boolean isMeetLinkShown() {
        // Shown by default; only the tag value "0" hides it.
        return configSettings.getBoolean("SHOW_MEET_LINK", true);
    }

    public final boolean isMeetRequestEnabled() {
        return configSettings.getBoolean("Enable_Meet_Request", true);
    }

    public final boolean isBelrazoLogoHidden() {
        return clientSettings.getBoolean("hide_belrazo_logo", false);
    }

    public final boolean isMeetingRecordingMsgShown() {
        return configSettings.getBoolean("Show_Meeting_Recording_Msg", false);
    }

    public final boolean isAccountDeletionEnabled() {
        // Reads enable_client_delete_account from group_caps through isClientDeleteAccountEnabled,
        // so it is false when the key is missing.
        return isClientDeleteAccountEnabled();
    }

    /** Profile editing is locked for everyone in the org. */
    public final boolean isProfileEditLocked() {
        return configSettings.getBoolean("Disable_Profile_Edit", false);
    }

    public final boolean isProfileEditable() {
        return !isProfileEditLocked();
    }

    /** Clients (guests) may not edit their profiles. */
    public final boolean isGuestEditDisabled() {
        return configSettings.getBoolean("Disable_Client_Profile_Edit", false);
    }

    public final boolean isEditClientDisplayIdAllowed() {
        return configSettings.getBoolean("Allow_Edit_Client_Display_ID", false);
    }

    public final boolean isEditInternalDisplayIdAllowed() {
        return configSettings.getBoolean("Allow_Edit_Internal_Display_ID", false);
    }

    public final boolean isDocuSignEnabled() {
        return configSettings.getBoolean("Enable_DocuSign", false);
    }

    public final boolean isInviteInMeetingShown() {
        return configSettings.getBoolean("UI_ShowInviteInMeeting", true);
    }

    public final boolean isAddFileShown() {
        return configSettings.getBoolean("Show_Add_File", true);
    }

    public final boolean isNewCbUsed() {
        return configSettings.getBoolean("Use_New_CB", false);
    }

    public final boolean isPrimarySignUpPhoneNumberEnabled() {
        return clientSettings.getBoolean("primary_sign_up_phone_number", false);
    }

    public final boolean isMeetAutoRecordingEnabled() {
        return meetSettings.getBoolean("enable_meet_auto_recording", false);
    }

    public final boolean isCalendarEnabled() {
        return configSettings.getBoolean("Enable_Calendar", true);
    }

    public final boolean isApiAcdAddFileShown() {
        return configSettings.getBoolean("API_Acd_Show_Add_File", true);
    }

    public final boolean isCallEnabled() {
        return configSettings.getBoolean("Enable_Call", true);
    }

    public final boolean isEmailVerificationIgnored() {
        return clientSettings.getBoolean("ignore_email_verification", false);
    }

    public final boolean isUserBehaviorLoggingEnabled() {
        return configSettings.getBoolean("Enable_User_Behavior_Logging", true);
    }

    public final boolean isTermsPolicyHidden() {
        return configSettings.getBoolean("Hide_Terms_Policy", false);
    }

    /** The conversation email address is offered to clients. */
    public final boolean hasVerifiedEmail() {
        return isConversationEmailForClientEnabled();
    }

    public final boolean isOrgAdmin() {
        // Returns the Enable_Chat_Sharing tag through isChatSharingEnabled, so it is true unless
        // that tag is "0".
        return isChatSharingEnabled();
    }

    public final boolean isChatSharingEnabled() {
        return configSettings.getBoolean("Enable_Chat_Sharing", true);
    }

    /** Whether members of a conversation may act on each other (chat, call, view profile). */
    public final boolean isMemberActionsEnabled() {
        return configSettings.getBoolean("Enable_Member_Actions", true);
    }

    public final boolean isNotificationSettingsChecked() {
        return isClientNotificationSettingsEnabled();
    }

    public final boolean isClientNotificationSettingsEnabled() {
        return configSettings.getBoolean("Enable_Client_Notification_Settings", true);
    }

    public final boolean isDirectInvitationEnabled() {
        return clientSettings.getBoolean("enable_direct_invitation", false);
    }

    public final boolean isVoiceMessageEnabled() {
        return configSettings.getBoolean("Enable_Voice_Message", true);
    }

    public final boolean isClientDashboardHidden() {
        return clientSettings.getBoolean("hide_client_dashboard", false);
    }

    public final boolean isStartWithRecording() {
        return configSettings.getBoolean("START_WITH_RECORDING", false);
    }

    public final boolean isWorkspaceLinkEnabled() {
        return configSettings.getBoolean("Enable_Workspace_Link", true);
    }

    public final boolean isWeblinkUploadEnabled() {
        return configSettings.getBoolean("Enable_Weblink_Upload", true);
    }

    public final boolean isQrCodeEnabled() {
        return configSettings.getBoolean("Enable_QRCode", true);
    }

    public final boolean isAcdEnabled() {
        return clientSettings.getBoolean("enable_acd", false);
    }

    public final boolean isPresenceStatusEnabled() {
        return configSettings.getBoolean("Enable_Presence_Status", true);
    }

    public final boolean isClientDeleteAccountEnabled() {
        return clientSettings.getBoolean("enable_client_delete_account", false);
    }

    /** Whether a meet's host may unmute the other participants. */
    public final boolean isHostUnmuteOthersEnabled() {
        return configSettings.getBoolean("Enable_Host_Unmute_Others", true);
    }

    /** Whether a meet's presenter may unmute the other participants. */
    public final boolean isPresenterUnmuteOthersEnabled() {
        return configSettings.getBoolean("Enable_Presenter_Unmute_Others", false);
    }

    /** Whether a muted attendee may unmute themself. */
    public final boolean isSelfUnmuteEnabled() {
        return configSettings.getBoolean("Enable_Self_Unmute", true);
    }

    /** Whether a meet offers joining its audio by telephone (dial-in). */
    public final boolean isMeetTelephonyShown() {
        return configSettings.getBoolean("Show_Meet_Telephony", false);
    }

    /** Whether attendees of a meet may invite others to it. */
    public final boolean isAttendeeInviteEnabled() {
        return configSettings.getBoolean("Enable_Attendee_Invite", true);
    }

    public final boolean isMeetAudioShown() {
        return configSettings.getBoolean("Show_Meet_Audio", true);
    }

    public final boolean isDeletedUserNameShown() {
        return configSettings.getBoolean("Show_Deleted_User_Name", true);
    }

    public final String getClientPortalCustomization() {
        return configSettings.getStringOr("Client_Portal_Customization", "");
    }

    public final boolean isClientNameEditingDisabled() {
        return configSettings.getBoolean("Disable_Editing_Client_Name", false);
    }

    public final boolean isFileRequestEnabled() {
        return configSettings.getBoolean("Enable_File_Request", true);
    }

    public final boolean isSaveMeetingFilesEnabled() {
        return configSettings.getBoolean("save_meeting_files", true);
    }

    public final boolean isMeetingFilesharingAllowed() {
        return configSettings.getBoolean("allow_meeting_filesharing", true);
    }

    public final boolean isMeetRecordingSharingEnabled() {
        // The setting holds the negative, so a missing key means sharing is enabled.
        boolean disabled = meetSettings.getBoolean("disable_meet_recording_sharing", false);
        return !disabled;
    }

    public String getInvitationToken() {
        return getStringProperty("invitation_token");
    }

    public long getInvitationTokenLastUpdatedTime() {
        return getLongProperty("invitation_token_last_updated_time");
    }

    public final boolean isContactInfoExposedToClients() {
        return meetSettings.getBoolean("expose_contact_info_to_clients", true);
    }

    public final boolean isClientContactInfoExposedToInternals() {
        return meetSettings.getBoolean("expose_client_contact_info_to_internals", true);
    }

    public final boolean isTodoShown() {
        return configSettings.getBoolean("Show_Todo", false);
    }

    public String getClientSupportEmail() {
        return getStringProperty("client_support_email");
    }

    public final boolean isApprovalEnabled() {
        return configSettings.getBoolean("Enable_Approval", true);
    }

    public final boolean isVcfEnabled() {
        return configSettings.getBoolean("Enable_VCF", true);
    }

    public final long getSessionTimeoutClient() {
        // Uses the same clamp as getSessionTimeoutInterval: negative values and 3000000 or more
        // become 0.
        long timeout = configSettings.getLong("Session_Timeout_Client");
        return (timeout < 0 || timeout >= 3000000) ? 0 : timeout;
    }

    public final boolean isAttendeeAnnotateEnabled() {
        return configSettings.getBoolean("Enable_Attendee_Annotate_In_Meet", true);
    }

    public final boolean isOnlineBilling() {
        return clientSettings.getBoolean("is_online_billing", false);
    }

    public final String getWhitePowerbyLogo() {
        return configSettings.getString("White_Logo_Belrazo_Powerby");
    }

    public final boolean isLinkPreviewsShown() {
        return configSettings.getBoolean("Show_Previews_for_Links", true);
    }

    public final boolean isJumioEnabled() {
        return configSettings.getBoolean("Enable_Jumio", false);
    }

    public final boolean isSecureTokenUrlEnabled() {
        return configSettings.getBoolean("Enable_Secure_Token_Url", true);
    }

    public final boolean isFormEnabled() {
        return configSettings.getBoolean("Enable_Form", true);
    }

    public final boolean isIdleAlertEnabled() {
        return configSettings.getBoolean("Enable_Idle_Alert", false);
    }

    public final boolean isOtherIntegrationAppsEnabled() {
        return configSettings.getBoolean("Enable_Other_Integration_Apps", false);
    }

    public final boolean isTransactionShown() {
        return configSettings.getBoolean("Show_Transaction", false);
    }

    public final boolean isEditInternalPersonalInfoAllowed() {
        return configSettings.getBoolean("Allow_Edit_Internal_Personal_Info", true);
    }

    public final boolean isUserCreationDisabled() {
        return clientSettings.getBoolean("disable_user_creation", false);
    }

    public final boolean isWelcomeMessageEnabled() {
        return configSettings.getBoolean("Enable_Welcome_Message", true);
    }

    /** A new client's chat gets the invitation message sent into it: the welcome message setting. */
    public final boolean isAutoSendMessageEnabled() {
        return isWelcomeMessageEnabled();
    }

    /** Invitations by email are offered unless the org signs people up by phone first. */
    public final boolean isEmailInviteEnabled() {
        // Example: primary_sign_up_phone_number set to true in group_caps turns email invitations
        // off; a missing key leaves them on.
        return !isPrimarySignUpPhoneNumberEnabled();
    }

    /** Invitations by SMS are offered when the org signs people up by phone number. */
    public final boolean isPhoneInviteEnabled() {
        return isPhoneNumberSignUpEnabled();
    }

    public final boolean isCopyToEnabled() {
        return configSettings.getBoolean("enable_copy_to", true);
    }

    public final boolean isScheduleMeetingEnabled() {
        return configSettings.getBoolean("UI_Enable_Schedule_Meeting", true);
    }

    public final boolean isContentLibraryEnabled() {
        return meetSettings.getBoolean("enable_content_library", true);
    }

    public final boolean isHostPresenterChatEnabled() {
        return configSettings.getBoolean("Enable_HostPresenterChat_In_Meet", true);
    }

    public final boolean isTeamHiddenInDashboard() {
        return configSettings.getBoolean("hide_team_in_dashboard", false);
    }

    public final boolean isMeetShareScreenShown() {
        return configSettings.getBoolean("Show_Meet_Share_Screen", true);
    }

    public final boolean isAcknowledgementEnabled() {
        return configSettings.getBoolean("Enable_Acknowledgement", true);
    }

    public final String getPromptLeaveMessage() {
        return getStringProperty("prompt_leave_message");
    }

    public boolean isClientGroupEnabled() {
        return meetSettings.getBoolean("enable_client_group", false);
    }

    public final boolean isChannelSubscriptionEnabled() {
        return clientSettings.getBoolean("enable_channel_subscription", false);
    }

    public final boolean isAttendeeChatEnabled() {
        return configSettings.getBoolean("Enable_Attendee_Chat_In_Meet", true);
    }

    public final boolean canSignUpWithPhone() {
        // Both group_caps flags must be true; phone sign-up that is enabled but not primary gives
        // false.
        return isPhoneNumberSignUpEnabled() &&
                isPrimarySignUpPhoneNumberEnabled();
    }

    public final boolean isMeetVideoShown() {
        return configSettings.getBoolean("Show_Meet_Video", true);
    }

    public final long getEffectiveInterval() {
        long editable = getEditableInterval();
        // Example: with no override, the group's interval is used, or 1800000 when none is set.
        // With an override of 600000 and no group setting, 600000 is returned; with a group
        // setting of 1200000, the smaller value, 600000, is returned.
        if (sIntervalOverride < 0) return editable; // Use editable interval.
        if (!hasEditableInterval()) return sIntervalOverride; // No group setting.

        // Choose the smaller value of these two values.
        return Math.min(sIntervalOverride, editable);
    }

    public final boolean hasEditableInterval() {
        // Tests presence only, so a key holding something that is not a number still counts, and
        // getEditableInterval then reads -1.
        return (meetSettings.json.has("content_editable_interval"));
    }

    public final boolean isHelpSupportShown() {
        return configSettings.getBoolean("Show_Help_Support", true);
    }

    public final boolean isCallInClientPortalShown() {
        return configSettings.getBoolean("Show_Call_In_ClientPortal", false);
    }

    public final boolean isBinderEmailAddressShown() {
        return configSettings.getBoolean("Show_Binder_Email_Address", true);
    }

    public boolean hasWechatIntegration() {
        return getBooleanProperty("has_wechat_integration");
    }

    public boolean hasWhatsappIntegration() {
        return getBooleanProperty("has_whatsapp_integration");
    }

    public boolean hasLineIntegration() {
        return getBooleanProperty("has_line_integration");
    }

    /** Social channels are offered when the org has a messaging integration. */
    public boolean isSocialChannelEnabled() {
        return hasAnyMessagingIntegration();
    }

    public final boolean hasAnyMessagingIntegration() {
        // Stops at the first integration property that is true.
        return hasWechatIntegration() || hasWhatsappIntegration() || hasLineIntegration();
    }

    public boolean hasEmailPrivacy() {
        return clientSettings.getBoolean("has_email_privacy", false);
    }

    /** Whether the org hides its users' names from clients (on a call's ring screen). */
    public boolean isNameHidden() {
        return clientSettings.getBoolean("hide_user_name", false);
    }

    /** Whether the org lets clients chat with its users one on one. */
    public boolean isChatAllowed() {
        return clientSettings.getBoolean("client_chat_allowed", false);
    }

    public boolean hasGoogleSignIn() {
        // Tells only whether group_caps mentions Google sign-in; a key holding false makes this
        // true while isGoogleSignInEnabled is false.
        return clientSettings.hasKey("enable_google_sign_in");
    }

    public boolean hasAppleSignIn() {
        // Presence test, paired with isAppleSignInEnabled in the same way as the Google pair.
        return clientSettings.hasKey("enable_apple_sign_in");
    }

    public boolean isGoogleSignInEnabled() {
        return clientSettings.getBoolean("enable_google_sign_in", false);
    }

    public boolean isAppleSignInEnabled() {
        return clientSettings.getBoolean("enable_apple_sign_in", false);
    }

    public final boolean isPhoneNumberSignUpEnabled() {
        return clientSettings.getBoolean("enable_phone_number_sign_up", false);
    }

    public final boolean isCreateCollaboratorConversationDisabled() {
        return configSettings.getBoolean("Disable_Create_Collaborator_Conversation", false);
    }

    @Deprecated
    public final boolean isLegacyEnabled() {
        // Always false, whatever the settings hold.
        return false;
    }

    public final boolean isRecordingMeetingsEnabled() {
        return configSettings.getBoolean("Enable_Recording_Meetings", true);
    }

    public final String getMainColorRectangleLogoLeft() {
        return configSettings.getString("Main_Color_Rectangle_Logo_Left");
    }

    public final String getMainColorSquareLogo() {
        return configSettings.getString("Main_Color_Square_Logo");
    }

    public final String getWhiteRectangleLogo() {
        return configSettings.getString("Main_White_Rectangle_Logo");
    }

    public final String getCustomizeLink() {
        return configSettings.getString("OrgConfig_Customize_Link");
    }

    public final String getCustomizeLinkLabel() {
        return configSettings.getString("OrgConfig_Customize_Link_Label");
    }

    public String getOrgUrl() {
        String domain = getOrgDomain();
        String logo = getMainColorSquareLogo();

        if (!TextUtils.isEmpty(domain) && !TextUtils.isEmpty(logo)) {
            return String.format("https://%s/%s", domain, logo);
        }
        return null;
    }

    public String getSharedContentLibraryGroupId() {
        return getStringProperty("shared_content_library_group_id");
    }

    public final String getOrgBrandName() {
        return configSettings.getString("OrgConfig_BrandName");
    }

    public String getGroupCaps() {
        return getStringProperty("group_caps");
    }

    /**
     * Shared_Templates_IDs, when present, is a JSON array of objects with "version" and "orgID"
     * keys, and the argument is compared with each "version" string. An exact match returns its
     * "orgID"; otherwise the entry with the greatest version below the argument is used. With no
     * such entry, or when the array cannot be parsed, the single Shared_Templates_ID tag is
     * returned. Example: versions "1", "3" and "5" with argument "4" give the orgID of "3". The
     * comparison is lexicographic, so "10" sorts before "9".
     */
    public final String getSharedTemplateId(String orgId) {
        String json = configSettings.getString("Shared_Templates_IDs");
        if (TextUtils.isEmpty(json)) {
            // Without the array tag, the single-id tag is the answer, or the empty string when
            // that is missing as well.
            return configSettings.getString("Shared_Templates_ID");
        }

        String sharedTemplateId = null;
        try {
            JSONArray array = new JSONArray(json);
            JSONObject previous = null;

            int length = array.length();
            for (int i = 0; i < length; i++) {
                JSONObject object = array.optJSONObject(i);
                // Elements that are not objects are skipped.
                if (object == null) {
                    continue;
                }

                String oid = object.optString("version");
                if (oid.compareTo(orgId) == 0) {
                    sharedTemplateId = object.optString("orgID");
                    break;
                } else if (oid.compareTo(orgId) < 0) {
                    // Keep the highest version below the requested one
                    if (previous == null ||
                            oid.compareTo(previous.optString("version")) > 0) {
                        previous = object;
                    }
                }
            }

            // Still null only when no exact match ended the loop.
            if (sharedTemplateId == null) {
                sharedTemplateId = (previous != null)
                        ? previous.optString("orgID")
                        : configSettings.getString("Shared_Templates_ID");
            }
        } catch (JSONException e) {
            sharedTemplateId = configSettings.getString("Shared_Templates_ID");
        }
        return sharedTemplateId;
    }

    public final boolean isMeetPasswordEnabled() {
        return meetSettings.getBoolean("enable_meet_password", false);
    }

    public final String getServiceType() {
        return getSessionServiceType();
    }

    public final String getSessionServiceType() {
        // A missing tag gives "SERVICE_DEFAULT"; a present but empty tag gives "".
        return configSettings.getStringOr("Session_Service_Type", "SERVICE_DEFAULT");
    }

    public final String getTimezone() {
        return getStringProperty("timezone");
    }

    public final String getTimezoneOrDefault() {
        String tz = getStringProperty("timezone");
        // An empty or missing timezone falls back to "America/Los_Angeles"; getTimezone above
        // returns the raw value.
        return TextUtils.isEmpty(tz) ? "America/Los_Angeles" : tz;
    }

    public final String getOfficeHour() {
        return getStringProperty("office_hour");
    }

    public final String getSignDateFormat() {
        // A missing tag gives "".
        return configSettings.getStringOr("Sign_Date_Formator", "");
    }

    public String getGroupTags() {
        return getStringProperty("group_tags");
    }

    public final String getDisplayName() {
        String getBrandName = getOrgBrandName();
        // The brand name tag is used when it is non-empty, otherwise the group's name property.
        return TextUtils.isEmpty(getBrandName) ? getName() : getBrandName;
    }

    public String getSupportEmail() {
        return getStringProperty("support_email");
    }

    public long getOrgDomainIntegrationSequence() {
        return super.getLongProperty("org_domain_integration_sequence");
    }

    public final String getBelrazoLogoUrl() {
        return configSettings.getString("Belrazo_Logo_Url");
    }

    // Switches to another group, resubscribing if needed
    public void updateGroupId(String newGroupId) {
        // Empty ids and the current id are ignored, so the subscription and the caches stay as
        // they are.
        if (TextUtils.isEmpty(newGroupId)) {
            return;
        }
        if (newGroupId.equals(objectId)) {
            return;
        }
        // Read before unsubscribe clears subscriptionId.
        boolean wasSubscribed = !TextUtils.isEmpty(subscriptionId);
        if (wasSubscribed) {
            unsubscribe();
        }
        // Listeners stay registered across the switch and get the new group's events once the
        // subscription is opened again.
        setObjectId(newGroupId);
        createdTime = null;
        orgDomain.set(null);
        // Emptied before reloading because loadTags keeps the old content when the new group's
        // tags are empty or invalid, which would otherwise leave the previous group's flags in
        // place.
        configSettings.setJson(JsonUtils.createJsonObject());
        clientSettings.setJson(JsonUtils.createJsonObject());
        meetSettings.setJson(JsonUtils.createJsonObject());
        configSettings.loadTags(getGroupTags());
        clientSettings.loadTags(getGroupCaps());
        meetSettings.loadTags(getGroupSettings());
        // Resubscribes when the old id had a subscription or when auto-subscribe was asked for at
        // construction.
        if (wasSubscribed || this.autoSubscribe) {
            subscribe();
        }
    }

    public String getWebappId() {
        return getStringProperty("webapp_id");
    }

    public final boolean isActionEntriesHidden() {
        return configSettings.getBoolean("Hide_Action_Entries", false);
    }

    public OrgInfo toOrgInfo() {
        // Built from the domain, the org id (with its "AN_" fallback), the display name and the
        // values of the two sign-in flags rather than their presence.
        OrgInfo orgInfo = new OrgInfo(getOrgDomain(), getOrgId());
        orgInfo.setGoogleSignInEnabled(isGoogleSignInEnabled());
        orgInfo.setAppleSignInEnabled(isAppleSignInEnabled());
        orgInfo.setDisplayName(getDisplayName());
        return orgInfo;
    }

    public boolean isBrowserOpenJwtUsed() {
        return meetSettings.getBoolean("use_browser_open_jwt", false);
    }

    public boolean isAcdLeaveMessageDisabled() {
        return getBooleanProperty("disable_acd_leave_message");
    }

    public final String getClientPortalDirectConversationSectionTitle() {
        String title = configSettings.getString("Client_Portal_Direct_Conversation_Section_title");
        // An empty or missing tag falls back to the string "your_team".
        return TextUtils.isEmpty(title) ? "your_team" : title;
    }

    public boolean isOooBackupUserMandatory() {
        return configSettings.getBoolean("OOO_Mandate_Backup_User", false);
    }

    public boolean canScheduleMeet() {
        return getBooleanProperty("can_schedule_meet");
    }

    public final boolean isESignEnabled() {
        return configSettings.getBoolean("enable_e-sign", true);
    }

    // Anonymous groups without an id use the group id minus its "AN_" prefix
    public String getOrgId() {
        String id = getStringProperty("id");
        // Example: with no id property and object id "AN_abc", this returns "abc"; for a group
        // that is not anonymous, the id property is returned even when it is empty.
        return TextUtils.isEmpty(id) && isAnonymousGroup() ? objectId.substring(3) : id;
    }

    public final boolean hasMeetAutoRecording() {
        // Presence test only, separate from the flag value that isMeetAutoRecordingEnabled reads.
        return meetSettings.hasKey("enable_meet_auto_recording");
    }

    public int getSubscriptionStatus() {
        return getIntProperty("subscription_status");
    }

    public boolean isFlowTemplateLibraryEnabled() {
        return meetSettings.getBoolean("enable_flow_template_library", false);
    }

    /**
     * Parses the guest_role property as a JSON object; if parsing throws, the exception is logged
     * and null is returned, so callers must handle null.
     */
    public UserRole getGuestRole() {
        try {
            String role = getStringProperty("guest_role");
            JSONObject object = new JSONObject(role);
            return UserRole.fromJson(new ResponseData(object), false);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            return null;
        }
    }

    public boolean isMagicCodeLoginEnabled() {
        return configSettings.getBoolean("Enable_Magic_Code_Login", true);
    }

    public final boolean isFileUploadEnabled() {
        return configSettings.getBoolean("enable_file_upload", false);
    }

    /** Whether invitations carry an invitation message; on unless the org switches it off. */
    public final boolean isInvitationMessageEnabled() {
        return configSettings.getBoolean("Enable_Invitation_Message", true);
    }

    /** The org's summary that the login screens take: its domain and id. */
    public OrgConfig createSummary() {
        return new OrgConfig(getOrgDomain(), getOrgId());
    }

    /** True when the org keeps collaborators out of contact lists and searches. */
    public final boolean isCollaboratorDisabled() {
        return configSettings.getBoolean("Disable_Collaborator", false);
    }

    /** isWelcomeMessageEnabled. */
    public final boolean isWelcomeEnabled() {
        return isWelcomeMessageEnabled();
    }

    /** isServiceRequestEnabled under the name the dashboard calls. */
    public final boolean isSrEnabled() {
        return isServiceRequestEnabled();
    }

    /** isScheduleMeetingEnabled under the name the dashboard calls. */
    public final boolean isMeetingEnabled() {
        return isScheduleMeetingEnabled();
    }

    /** The kind of the user's team room ("your_rm" for a relationship manager), from the org's tags. */
    public final String getRoomType() {
        // The empty string when the tag is missing.
        return configSettings.getString("Room_Type");
    }

    /** Whether the org is restricted (no team section on the dashboard), from the org's tags. */
    public final boolean isRestricted() {
        // Reads the hide_team_in_dashboard tag through isTeamHiddenInDashboard, so it is false
        // unless that tag is "1".
        return isTeamHiddenInDashboard();
    }

    /** Whether the org hides inactive binders in lists. */
    public final boolean isInactiveBinderHidden() {
        // False unless the tag is exactly "1", as with the other group_tags flags that default to
        // false.
        return configSettings.getBoolean("Hide_Inactive_Binders", false);
    }
}
