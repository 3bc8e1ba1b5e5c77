package app.res;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.view.Menu;

import app.interactor.AppContext;
import app.session.BasePlugin;

/**
 * The client's entry for the host app and the screens: the app's context, the plug-in the host
 * registers, its URL handler and status listener, and the last time the user was active.
 */
public final class MEPClient {

    /** Opens a link that the client hands to the host app. */
    public interface UrlHandler {
        void handleUrl(Activity activity, Uri uri);
    }

    /** Told when the client's login status changes, with the reason code. */
    public interface StatusListener {
        void onStatusChanged(int reason);
    }

    private static final String PREFS = "mep_client";
    private static final String KEY_LAST_ACTIVE_TIME = "last_active_time";

    private static BasePlugin configProvider;
    private static UrlHandler urlHandler;
    private static StatusListener statusListener;

    private MEPClient() {
    }

    public static Context getAppContext() {
        return AppContext.getAppContext();
    }

    public static Context getContext() {
        return getAppContext();
    }

    public static Context getApplicationContext() {
        return getAppContext();
    }

    public static Application getApplication() {
        return (Application) getAppContext().getApplicationContext();
    }

    /** The host's plug-in, set at start. */
    public static void setConfigProvider(BasePlugin plugin) {
        configProvider = plugin;
    }

    public static BasePlugin getConfigProvider() {
        return configProvider;
    }

    public static BasePlugin getPlugin() {
        return configProvider;
    }

    public static UrlHandler getUrlHandler() {
        return urlHandler;
    }

    /** The host's handler of the links the client hands on (a scanned QR code's link ...), set at start. */
    public static void setUrlHandler(UrlHandler handler) {
        urlHandler = handler;
    }

    public static StatusListener getStatusListener() {
        return statusListener;
    }

    /** Stores the time the user was last active, 0 once logged out. */
    public static void saveLastActiveTime(long time) {
        getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putLong(KEY_LAST_ACTIVE_TIME, time).apply();
    }

    /** The capability bits the host grants the client, set at start like the plug-in. */
    private static int capabilities;

    public static void setCapabilities(int mask) {
        capabilities = mask;
    }

    public static boolean hasCapability(int capability) {
        return ((capabilities | grantedCapabilities()) & capability) == capability;
    }

    /** The bits the signed-in user's org grants its clients (its client_capabilities); 0 signed out. */
    private static int grantedCapabilities() {
        app.model2.User user = app.interactor.MyProfileInteractorImpl.getInstance().getCurrentUser();
        String orgId = user == null ? null : app.interactor.MyProfileInteractorImpl.getInstance().getFlowId();
        return android.text.TextUtils.isEmpty(orgId) ? 0
                : app.workflow.ServiceLocator.getSdkClient().getConfigInt(orgId, "", "client_capabilities");
    }

    /**
     * Whether a live chat in this routing status keeps its status whatever the office hours are:
     * one connected to an agent (20) or handled by the bot (70).
     */
    public static boolean shouldIgnoreOfficeStatus(int acdSrStatus) {
        return acdSrStatus == 20 || acdSrStatus == 70;
    }

    /** The form the chat presenter and the flow details ask this under. */
    public static boolean isOfficeService(int status) {
        return shouldIgnoreOfficeStatus(status);
    }

    /** Opens a quick link the user tapped; binderId, folder and fragment may be null. */
    public interface QuickLinkHandler {
        void onQuickLinkClick(String binderId, app.model2.FolderItem folder, app.actionitems.AppItem item,
                              androidx.fragment.app.Fragment fragment);
    }

    private static QuickLinkHandler quickLinkHandler;

    /** The handler set for the app, else the SDK's own (QuickLinkClickHandler on the app's context). */
    public static QuickLinkHandler getQuickLinkHandler() {
        return quickLinkHandler != null ? quickLinkHandler : new com.belrazo.mepsdk.quicklink.QuickLinkClickHandler(getAppContext());
    }

    /** The app's name, which is also the scheme of the links it opens (name://host?action=...). */
    /** The language the user's device is set to, as a language tag (en-US). */
    public static String getLanguage() {
        return java.util.Locale.getDefault().toLanguageTag();
    }

    public static String getAppName() {
        return getAppContext().getString(R.string.app_name);
    }

    /** Told which account the user chose to switch to, or that the switch was cancelled. */
    public interface AccountSwitchListener {
        void onAccountSelected(app.model2.AccountEntity account);

        void onCancel();
    }

    /**
     * Switches to the account only when that is safe: with a meeting in progress the user first
     * confirms leaving it; otherwise the account is selected at once.
     */
    public static void safeSwitchAccount(Activity activity, app.model2.AccountEntity account, AccountSwitchListener listener) {
        if (!com.belrazo.binder.ui.meet.LiveMeetManager.isMeetInProgress()) {
            listener.onAccountSelected(account);
            return;
        }
        com.belrazo.binder.ui.util.DialogUtils.showConfirmDialog(activity,
                activity.getString(R.string.switch_account_title),
                activity.getString(R.string.switch_account_leave_meet),
                R.string.switch_account_confirm, (dialog, which) -> listener.onAccountSelected(account),
                android.R.string.cancel, (dialog, which) -> listener.onCancel());
    }

    /** Whether the notification's "user_id" is the user of the current account. */
    public static boolean isIntentForCurrentUser(android.content.Intent intent) {
        app.model2.AccountEntity account = com.belrazo.mepsdk.account.AccountManager.getInstance().getCurrentAccount();
        return account != null && android.text.TextUtils.equals(account.getUserId(), intent.getStringExtra("user_id"));
    }

    /** Whether the notification is for the current account and that account's session timed out. */
    public static boolean isCurrentSessionTimeout(android.content.Intent intent) {
        app.model2.AccountEntity account = com.belrazo.mepsdk.account.AccountManager.getInstance().getCurrentAccount();
        return isIntentForCurrentUser(intent)
                && com.belrazo.mepsdk.account.AccountManager.isSessionTimedOut(account.getDomain());
    }

    /**
     * The host's error code for one of ErrorMapper's codes: no permission (3) is the permission
     * error, an invalid resource (7) the not-found one, a host that left (11) the ended meet and a
     * wrong password (12) the password error; no error (0) stays 0 and the rest are unknown.
     */
    public static int mapErrorCode(int errorCode) {
        switch (errorCode) {
            case 0:
                return 0;
            case 3:
                return MEPError.MEPPermissionError.getCode();
            case 7:
                return MEPError.MEPObjectNotFoundError.getCode();
            case 11:
                return MEPError.MEPMeetEndedError.getCode();
            case 12:
                return MEPError.MEPIncorrectMeetPasswordError.getCode();
            default:
                return MEPError.MEPUnknownError.getCode();
        }
    }

    /**
     * Starts a login or a link from no session: drops the SDK's session when no user is signed in
     * (a signed-in user's session stays).
     */
    public static void resetSession() {
        if (!app.interactor.AppContext.isLoggedIn()) {
            app.workflow.ServiceLocator.getSdkClient().clearSession();
        }
    }

    /**
     * The scheme of the app's own links ("<app name>://", the scheme the link handler takes),
     * which bring sign-in back to the app.
     */
    public static String getAppScheme() {
        return getAppName().toLowerCase(java.util.Locale.ROOT) + "://";
    }

    /**
     * Opens the chat of the binder chatId, at the feed of feedSequence when it is above 0; the
     * options (such as the object to open in it) go with the chat's arguments. The callback hears
     * once the chat is started, or the error of the binder's lookup.
     */
    public static void openChat(String chatId, long feedSequence, android.os.Bundle options,
                                app.callback.BooleanCallback<Void> callback) {
        app.core.InteractorFactory.getInstance().createBinderInteractor().queryUserBinders(chatId,
                new app.interactor.ResultCallback<app.model2.UserBinder>() {
                    @Override
                    public void onSuccess(app.model2.UserBinder binder) {
                        if (binder == null) {
                            if (callback != null) {
                                callback.onError(MEPError.MEPObjectNotFoundError.getCode(), "No such chat: " + chatId);
                            }
                            return;
                        }
                        getAppContext().startActivity(com.belrazo.mepsdk.domain.OpenChat.ChatActivity.startIntentWithFeed(
                                getAppContext(), binder, feedSequence > 0 ? String.valueOf(feedSequence) : null, options));
                        if (callback != null) {
                            callback.onSuccess(null);
                        }
                    }

                    @Override
                    public void onError2(int errorCode, String message) {
                        if (callback != null) {
                            callback.onError(errorCode, message);
                        }
                    }
                });
    }

    /**
     * Shows the home screen, the one sign-in lands on, over the screens above it; its page is shown
     * anew, as the screen may still show the lists of a user signed out since.
     */
    public static void showMainWindow(Context context) {
        showMainWindowWithRefresh(context, true);
    }

    /**
     * Shows the home screen; with refresh, its page is shown anew and loads its data again. A
     * client of the org lands on the client dashboard (DashboardActivity) unless the org hides it
     * (hide_client_dashboard); others on the timeline (MainActivity). While the server upgrades the
     * user's data, the data-upgrading screen shows instead: it waits for the upgrade and then shows
     * this one. The screens are named, not linked, so the client builds before the home part does.
     */
    public static void showMainWindowWithRefresh(Context context, boolean refresh) {
        boolean upgrading = app.interactor.MyProfileInteractorImpl.getInstance().getUpgradeState()
                == app.interactor.BoardFlowService.FlowUpgradeState.UPGRADING;
        boolean clientDashboard = app.interactor.MyProfileInteractorImpl.getInstance().getCurrentUser().isClientUser()
                && !app.binder2.MepCoreManager.getInstance().getSessionManager().getGroupConfig().isClientDashboardHidden();
        android.content.Intent intent = new android.content.Intent().setClassName(context, upgrading
                ? "com.belrazo.mepsdk.common.DataUpgradingActivity" : clientDashboard
                ? "com.belrazo.mepsdk.internal.dashboard.DashboardActivity" : "com.belrazo.mepsdk.internal.landing.MainActivity");
        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP | android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (!(context instanceof Activity)) {
            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("refresh", refresh);
        context.startActivity(intent);
    }

    /**
     * The invitation message: the value of the first profile tag keyed "invitation_message", or
     * the default text when it is missing or empty.
     */
    public static String getInvitationMessage() {
        String message = null;
        java.util.List<app.interactor.MxTag> tags = app.interactor.MyProfileInteractorImpl.getInstance().getFlows();
        if (tags != null) {
            for (app.interactor.MxTag tag : tags) {
                if (android.text.TextUtils.equals("invitation_message", tag.getKey())) {
                    message = tag.getValue();
                    break;
                }
            }
        }
        if (android.text.TextUtils.isEmpty(message)) {
            message = AppContext.getResourceString(R.string.default_invitation_message);
        }
        return message;
    }

    /** Whether the client lets the user create chats. */
    public static boolean canCreateChat() {
        return app.config.BooleanResourceCache.getInstance().isEnabled(R.bool.create_chat_enabled);
    }

    /** Whether a new chat may start an instant meet. */
    public static boolean isInstantMeetEnabled() {
        return app.config.BooleanResourceCache.getInstance().isEnabled(R.bool.instant_meet_enabled);
    }

    /** Whether internal users may be invited (by SMS) from the contacts. */
    public static boolean isUnlinkedCustomer() {
        return app.config.BooleanResourceCache.getInstance().isEnabled(R.bool.unlinked_customer);
    }

    /** Whether clients may be invited (by email) from the contacts. */
    public static boolean isTimeoutCheckNeeded() {
        return app.config.BooleanResourceCache.getInstance().isEnabled(R.bool.timeout_check_needed);
    }

    /**
     * The contacts' add menu at the anchor: an internal invite where isUnlinkedCustomer allows it,
     * a client invite where isTimeoutCheckNeeded does; createChat opens the new client's chat
     * instead of the profile.
     */
    public static void showAddMenu(Activity activity, android.view.View anchor, boolean createChat) {
        android.widget.PopupMenu popup = new android.widget.PopupMenu(activity,
                anchor != null ? anchor : activity.getWindow().getDecorView());
        if (isUnlinkedCustomer()) {
            popup.getMenu().add(Menu.NONE, 1, Menu.NONE, R.string.Invite_Internal);
        }
        if (isTimeoutCheckNeeded()) {
            popup.getMenu().add(Menu.NONE, 2, Menu.NONE, R.string.Invite_external_user);
        }
        popup.setOnMenuItemClickListener(item -> {
            activity.startActivity(item.getItemId() == 1
                    ? com.belrazo.mepsdk.provision.SendInvitationActivity.createIntent(activity)
                    : com.belrazo.mepsdk.provision.SendInvitationActivity.createRelationIntent(activity, createChat));
            return true;
        });
        popup.show();
    }

    /** Whether live sessions (direct and group chats with meets) are enabled, set at start like the capabilities. */
    private static boolean liveSessionEnabled;

    public static void setLiveSessionEnabled(boolean enabled) {
        liveSessionEnabled = enabled;
    }

    public static boolean isMeetEnabled() {
        return isLiveSessionEnabled();
    }

    public static boolean isLiveSessionEnabled() {
        return liveSessionEnabled;
    }

    /**
     * Whether the office (live chat) of the user's org is online, as its last office-hour read
     * said (AppContext.OfficeStatus); the client project screen then stands for the others. A new
     * session starts offline until the office hours are read.
     */
    private static boolean officeHourOnline;

    public static void setOfficeHourOnline(boolean online) {
        officeHourOnline = online;
    }

    public static boolean isOfficeHourOnline() {
        return officeHourOnline;
    }

    /**
     * Where a flow conversation is made: with the org's flow template library on, the library
     * (MitaLioActivity), whose templates lead to CreateFlowConversationActivity; else the new-chat
     * screen with the contacts invited (null: none). The new-chat screen is named, not linked, as
     * the home screen is.
     */
    public static void createFlowConversation(Context context, java.util.ArrayList<? extends android.os.Parcelable> contacts) {
        if (app.binder2.MepCoreManager.getInstance().getSessionManager().getCurrentGroup().isFlowTemplateLibraryEnabled()) {
            context.startActivity(com.belrazo.binder.ui.mitalio.MitaLioActivity.getStartIntent(context, null, null));
            return;
        }
        android.content.Intent intent = new android.content.Intent()
                .setClassName(context, "com.belrazo.mepsdk.internal.landing.CreateChatActivity");
        if (!(context instanceof Activity)) {
            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (contacts != null) {
            intent.putParcelableArrayListExtra("extra_arg_invited_members", contacts);
        }
        context.startActivity(intent);
    }

    /**
     * The domain of the server the session is on (the form pages' host, the login page's org
     * address when none is given, an envelope's site_url).
     */
    public static String getCurrentUserId() {
        String domain = app.session.UserSession.getInstance().getDomain();
        // the session's domain may be set as the server's address (app_domain): its host then
        return domain != null && domain.contains("://") ? android.net.Uri.parse(domain).getAuthority() : domain;
    }

    /** The recording status of the user's meeting; the lists that show it redraw on its changes. */
    private static final androidx.databinding.ObservableInt recordingStatus = new androidx.databinding.ObservableInt();

    /** The status of the user's current call (0 without a call), set by the call manager. */
    private static final androidx.databinding.ObservableInt callStatus = new androidx.databinding.ObservableInt();

    public static androidx.databinding.ObservableInt getRecordingStatusLiveData() {
        return recordingStatus;
    }

    public static androidx.databinding.ObservableInt getCallStatusLiveData() {
        return callStatus;
    }

    /**
     * Joins the meet of the id with its password (pass code). The callback hears once the meet is
     * joined, or the error.
     */
    public static void joinMeetWithPassword(String meetId, String password, app.callback.BooleanCallback<Void> callback) {
        com.belrazo.binder.ui.meet.LiveMeetManager.getInstance().joinMeetWithKey(meetId, password,
                joinListener(callback, false), null);
    }

    /**
     * Joins the meet of the session code without an account, under the name and email given
     * (the password may be null); once joined, the meet's screen opens, as a meet link's join opens it
     * (MeetLinkJoinTask). The callback hears once the meet is joined, or the error.
     */
    public static void joinMeetingAnonymously(String sessionCode, String email, String name, String password,
                                              app.callback.BooleanCallback<Void> callback) {
        com.belrazo.binder.ui.meet.LiveMeetManager.getInstance().joinAnonymousMeet(sessionCode, name, email, password,
                joinListener(callback, true));
    }

    /** Hands a meet join's outcome to the callback (none may be given), the meet's screen opened first when asked. */
    private static com.belrazo.binder.ui.meet.LiveMeetManager.MeetJoinListener joinListener(
            app.callback.BooleanCallback<Void> callback, boolean openMeet) {
        return new com.belrazo.binder.ui.meet.LiveMeetManager.MeetJoinListener() {
            @Override
            public void onJoined(String meetId) {
                if (openMeet) {
                    com.belrazo.binder.ui.common.Navigator.navigateToLiveMeet(getAppContext(), null);
                }
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onJoinFailed(int errorCode, String message) {
                if (callback != null) {
                    callback.onError(errorCode, message);
                }
            }

            @Override
            public void onStateChanged(com.belrazo.binder.ui.meet.LiveMeetManager.PersonalRoomState state) {
            }
        };
    }

    private static androidx.lifecycle.MutableLiveData<Boolean> chatStatus;

    /**
     * Whether the client is connected: starts from the core's current state and follows its
     * connection changes.
     */
    public static synchronized androidx.lifecycle.LiveData<Boolean> getChatStatusLiveData() {
        if (chatStatus == null) {
            app.binder2.MepCoreManager core = app.binder2.MepCoreManager.getInstance();
            chatStatus = new androidx.lifecycle.MutableLiveData<>(core.isConnected());
            core.addConnectedListener(connected -> chatStatus.postValue(connected));
        }
        return chatStatus;
    }

    /**
     * The quick links of a binder's chat, one row each; the list fills once the binder's feeds are
     * fetched. An empty id, or a binder the client doesn't hold, gives an empty list.
     */
    public static java.util.ArrayList<app.controller.ChatHelper.MemberItem> getQuickLinks(String boardId) {
        java.util.ArrayList<app.controller.ChatHelper.MemberItem> items = new java.util.ArrayList<>();
        if (boardId == null || boardId.isEmpty()) {
            return items;
        }
        app.binder2.ConversationManager chats = app.binder2.MepCoreManager.getInstance().getMessageManager();
        app.model2.UserBinder binder = chats != null ? chats.getUserBinder(boardId) : null;
        if (binder == null) {
            return items;
        }
        app.util.QuickLinkUtils.fetchQuickLinks(binder, new app.interactor.ResultCallback<java.util.List<app.actionitems.AppItem>>() {
            @Override
            public void onSuccess(java.util.List<app.actionitems.AppItem> links) {
                for (app.actionitems.AppItem link : links) {
                    items.add(new app.controller.ChatHelper.MemberItem(link));
                }
            }

            @Override
            public void onError2(int errorCode, String message) {
            }
        });
        return items;
    }

    /** Whether invitations go out without email: clients may not be invited by email. */
    public static boolean getInviteTarget() {
        return !isTimeoutCheckNeeded();
    }
    /**
     * Signs in to the client's org with the email and password; with signUp the user is registered
     * there first, under the names given. The callback hears once signed in, or the error.
     */
    public static void linkWithEmail(String email, String countryCode, String clientId, String password, boolean signUp,
                                      String firstName, String lastName, app.callback.BooleanCallback<Void> callback) {
        link(email, false, clientId, password, signUp, firstName, lastName, callback);
    }

    /**
     * The same for a phone number; a number without a leading '+' gets the country code in front.
     */
    public static void linkWithPhoneNumber(String phone, String countryCode, String clientId, String password, boolean signUp,
                                            String firstName, String lastName, app.callback.BooleanCallback<Void> callback) {
        String number = phone == null || phone.startsWith("+") || android.text.TextUtils.isEmpty(countryCode)
                ? phone : "+" + countryCode + phone;
        link(number, true, clientId, password, signUp, firstName, lastName, callback);
    }

    private static void link(String emailOrPhone, boolean isPhone, String clientId, String password, boolean signUp,
                             String firstName, String lastName, app.callback.BooleanCallback<Void> callback) {
        app.interactor.LoginInteractor interactor = app.core.InteractorFactory.getInstance().getContactInteractor();
        app.interactor.ResultCallback<Void> loginCallback = new app.interactor.ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onError2(int errorCode, String message) {
                if (callback != null) {
                    callback.onError(errorCode, message);
                }
            }
        };
        Runnable login = () -> interactor.loginWithLocal2(isPhone ? null : emailOrPhone, isPhone ? emailOrPhone : null,
                password, clientId, null, false, null, null, loginCallback);
        if (!signUp) {
            login.run();
            return;
        }
        interactor.registerClientUser(null, emailOrPhone, isPhone, password, null, firstName, lastName, null, null,
                new app.interactor.ResultCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        login.run();
                    }

                    @Override
                    public void onError2(int errorCode, String message) {
                        loginCallback.onError2(errorCode, message);
                    }
                });
    }

    /** Whether an invitation to the meet is taken by joining it at once: not while another meet runs. */
    public static boolean canAcceptMeet(app.model2.UserBinder meet) {
        return !com.belrazo.binder.ui.meet.LiveMeetManager.isMeetInProgress();
    }

    /** Joins the meet of the id (session key), with the default options; the callback hears the outcome. */
    public static void joinMeet(String meetId, app.callback.BooleanCallback<Void> callback) {
        com.belrazo.binder.ui.meet.LiveMeetManager.getInstance().joinMeet(meetId,
                joinListener(callback, false), null);
    }

    /**
     * Registers the device's push token for the account (biz id): the client (SdkClient) takes the
     * token; the channel and action name where a push is shown and the intent it comes in.
     */
    public static void registerNotification(String bizId, String token, String channelId, String action) {
        app.workflow.ServiceLocator.getSdkClient().setDeviceToken(token);
    }

    /** Told by the app's pages when the session has timed out. */
    public interface SessionListener {
        void onSessionTimeout();
    }

    private static SessionListener sessionListener;

    public static SessionListener getSessionListener() {
        return sessionListener;
    }

    public static void setSessionListener(SessionListener listener) {
        sessionListener = listener;
    }
}
