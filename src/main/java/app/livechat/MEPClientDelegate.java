/*
 * Holds the host app's listeners for chat, meet and live-chat events, and reacts to changes in
 * session sync state. Other code reaches it by casting ClientContext.getInstance(), as
 * LiveChatManager does to get the live-chats listener, and reads each listener through a getter,
 * many of which log it and several of which return null. onSyncStateChanged drives the session:
 * moving from a non-NONE state to NONE tears down, and moving into ONLINE from any other state
 * sets up profile data, then starts meet rooms and live chat. The two EventBus subscribers each
 * act on a single event code.
 */
package app.livechat;

import client.ClientContext;
import app.res.MEPClient;
import client.MEPClientListener;

import app.network.SdkClient;

import app.util.AppUtils;
import app.util.TimeZoneUtils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.belrazo.binder.ui.meet.MeetEventBus;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.util.Log;

import app.media2.PreferenceStore;

import locale.LanguageUtils;

import java.util.List;
import java.util.TimeZone;

import app.model2.Board;
import app.model2.User;

import app.interactor.MxTag;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;

import meet.MeetRoomManager;

import app.chat.MessageInterceptor;
import app.base.PendingCall;

import org.greenrobot.eventbus.Subscribe;

import app.model.Payload;

import app.session.BasePlugin;

import app.interactor.AppContext;

import portal.data.DisplayOptions;

import app.entity.ChatMemberContract;
import app.conversation.Conversation;

import feed.FeedContract;

import api.LiveChat;
import api.LiveChatRequest;

import app.workflow.Callback;
import app.callback.ValueCallback;
import callback.ValueProvider;

public class MEPClientDelegate implements MEPClientListener, SdkClient.SyncListener {

    private UserLoggedOutListener logoutListener;
    private Callback<Void> logoutButtonListener;
    private Callback<Void> closeButtonListener;
    private Callback<Void> newChatButtonListener;
    private Callback<Object> endMeetListener;
    private Callback<FeedContract> editMeetListener;
    private Callback<Object> callButtonListener;
    private Callback<FeedContract> joinMeetListener;
    private Callback<FeedContract> viewMeetListener;
    private Callback<String> addChatMemberListener;
    private Callback<ChatMemberContract> removeChatMemberListener;
    private Callback<LiveChatRequest> routingStatusListener;
    /**
     * Read by LiveChatManager at each change; while it is null, live-chat changes are not
     * reported.
     */
    private ValueCallback<List<LiveChat>> liveChatsListener;
    private Callback<FeedContract> createMeetListener;
    private Callback<FeedContract> stopMeetListener;
    private ValueCallback<String> subscribeListener;
    private ValueCallback<Activity> meetLinkListener;

    /**
     * Last sync state seen. It is null before the first call, so a first NONE is not treated as a
     * logout.
     */
    private SdkClient.SyncState userState;

    private BroadcastReceiver unreadCountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.belrazo.ACTION_UNREAD_COUNT_UPDATED".equals(intent.getAction())) {
                getUnreadCountListener();
            }
        }
    };

    private MessageInterceptor geotaggingHandler = (board, conversation, attachment) ->
            onCreateCustomChatContent(board, conversation, attachment);


    public MEPClientDelegate() {
    }

    public static ValueProvider<Object> getChatCallbackListener() {
        MEPClientDelegate delegate = (MEPClientDelegate) ClientContext.getInstance();
        return null;
    }

    public static MessageInterceptor getCustomContentHandler() {
        MEPClientDelegate delegate = (MEPClientDelegate) ClientContext.getInstance();
        return null;
    }

    private void onCreateCustomChatContent(Board board, Conversation conversation, PendingCall attachment) {
        Log.d("Geotagging", "onCreateCustomChatContent: no custom chat content listener");
    }

    private MEPClientListener.UnreadCountListener getUnreadCountListener() {
        return null;
    }

    /**
     * Static, so it casts ClientContext.getInstance() to this class; another client type there
     * throws ClassCastException.
     */
    public static Callback<FeedContract> getCreateMeetListener() {
        MEPClientDelegate delegate = (MEPClientDelegate) ClientContext.getInstance();
        return delegate.createMeetListener;
    }

    /**
     * Same cast as getCreateMeetListener.
     */
    public static Callback<FeedContract> getStopMeetListener() {
        MEPClientDelegate delegate = (MEPClientDelegate) ClientContext.getInstance();
        return delegate.stopMeetListener;
    }

    public Callback<FeedContract> getViewMeetListener() {
        Log.d("MEPClientDelegate", "getViewMeetListener: listener={}", viewMeetListener);
        return viewMeetListener;
    }

    public ValueProvider<String> getSearchListener() {
        return null;
    }

    /**
     * A project screen came to the front: the host app's meet-link listener, when one is set, gets
     * that screen, so that a meet link it detected can open over it.
     */
    public void onProjectShown(Activity project) {
        // With no listener set, the shown screen is ignored.
        if (meetLinkListener != null) {
            meetLinkListener.onValue(project);
        }
    }

    /**
     * Replaces any earlier listener; passing null clears it.
     */
    public void setMeetLinkDetectedListener(ValueCallback<Activity> callback) {
        Log.i("MEPClientDelegate", "setOnMeetLinkDetectedListener: listener={}", callback);
        meetLinkListener = callback;
    }

    @Override
    public void setOnUserLoggedOutListener(UserLoggedOutListener listener) {
        Log.i("MEPClientDelegate", "setOnUserLoggedOutListener: listener={}", listener);
        // Only one logout listener is kept, and it is called from onSyncStateChanged when the
        // session drops to NONE.
        logoutListener = listener;
    }

    @Override
    public void onSyncStateChanged(SdkClient.SyncState state, int reason) {
        // Compares the new state with userState to pick teardown, setup or nothing, then stores
        // the new state.
        Log.d("MEPClientDelegate", "onUserStateChanged(), state={}, detailCode={}, currentState={}", state, reason, userState);

        BasePlugin plugin = MEPClient.getPlugin();

        // Teardown needs a real earlier state. For example, null to NONE does nothing, while
        // ONLINE to NONE runs every step below.
        if (state == SdkClient.SyncState.NONE && userState != null && userState != SdkClient.SyncState.NONE) {
            // The stored register_uri preference is removed before any listener hears of the
            // logout.
            PreferenceStore.remove(AppContext.getAppContext(), "register_uri");
            if (logoutListener != null) {
                logoutListener.onLoggedOut();
            }

            if (MEPClient.getStatusListener() != null) {
                MEPClient.getStatusListener().onStatusChanged(reason);
            }
            // The saved last active time is reset to 0.
            MEPClient.saveLastActiveTime(0);

            MeetRoomManager.getInstance().stop();
            // Live-chat cleanup stops its poll and clears its maps, so the next subscribe at
            // ONLINE can load fresh.
            LiveChatManager.getInstance().cleanup();
        } else if (userState != SdkClient.SyncState.ONLINE && state == SdkClient.SyncState.ONLINE) {
            // Reached on any move into ONLINE from a different state, including from null on the
            // first call; ONLINE to ONLINE skips it. The plugin gets a null message first.
            if (plugin != null) {
                plugin.onMessage(null);
            }

            // set timezone
            TimeZoneUtils.fetchZoneIdAsync(TimeZone.getDefault().getID(), new ResultCallback<String>() {
                @Override
                public void onSuccess(String zoneId) {
                    // A null or empty zone id leaves the profile unchanged.
                    if (!TextUtils.isEmpty(zoneId)) {
                        MyProfileInteractorImpl.getInstance().setFlowName(zoneId, null);
                    }
                }

                @Override
                public void onError2(int errorCode, String errorMessage) {
                    Log.e("MEPClientDelegate", "initAndConvertTimezoneId errorCode={},message={}", errorCode, errorMessage);
                }
            });

            User user = MyProfileInteractorImpl.getInstance().getCurrentUser();
            // Set device language code.
            if (!user.hasLanguage()) {
                // The device language is written only when the user has none and LanguageUtils
                // supports it; otherwise it is only logged.
                String language = LanguageUtils.getCurrentLanguage();
                if (LanguageUtils.isLanguageSupported(language)) {
                    MyProfileInteractorImpl.getInstance().archiveFlow(language, null);
                } else {
                    Log.i("MEPClientDelegate", "Not supported language:{}", language);
                }
            }

            // Mobile client added user tag
            if (user.isInternalUser()) {
                // A missing tag is created with the logged-in-mobile flag set. An existing tag is
                // parsed, with unparsable content replaced by fresh options, and rewritten only
                // when the flag is null or false, so a tag already true is not written again.
                MxTag mxTag = MyProfileInteractorImpl.getInstance().getFlowById("Internal_User_Get_Started");
                if (mxTag == null) {
                    DisplayOptions options = new DisplayOptions();
                    options.setLoggedInMobile(true);
                    Log.d("MEPClientDelegate", "create user tag \"Internal_User_Get_Started\"");
                    MyProfileInteractorImpl.getInstance().moveFlow("Internal_User_Get_Started", options.toJson().toString(), null);
                } else {
                    DisplayOptions options = DisplayOptions.parse(mxTag.getValue());
                    if (options == null) {
                        options = new DisplayOptions();
                    }

                    if (options.getLoggedInMobile() == null || !options.getLoggedInMobile()) {
                        options.setLoggedInMobile(true);
                        Log.d("MEPClientDelegate", "update user tag \"Internal_User_Get_Started\"");
                        MyProfileInteractorImpl.getInstance().moveFlowTo(mxTag, options.toJson().toString(), null);
                    }
                }
            }
            // The account refresh and the calls above are only started here. Meet rooms and live
            // chat start afterwards, after the office-hour flag is reset.
            AccountManager.getInstance().updateCurrentAccount();
            // the new session has not read its org's office hours yet
            MEPClient.setOfficeHourOnline(false);
            MeetRoomManager.getInstance().start();
            LiveChatManager.getInstance().subscribe();
        }

        Log.d("MEPClientDelegate", "onUserStateChanged(), end");

        // Stored on every call whatever branch ran, so the next call compares against this state.
        userState = state;
    }

    public Callback<String> getAddChatMemberListener() {
        Log.d("MEPClientDelegate", "getAddChatMemberListener: listener={}", addChatMemberListener);
        return addChatMemberListener;
    }

    public MEPClientListener.ChatMenuListener getChatMenuListener() {
        return null;
    }

    public Callback<Object> getCallButtonListener() {
        Log.d("MEPClientDelegate", "getCallButtonListener: listener={}", callButtonListener);
        return callButtonListener;
    }

    /** A call from the chat is about to start. */
    public void onPrepareCall() {
        Log.d("MEPClientDelegate", "onPrepareCall");
    }

    /** A call from the chat starts: the host's call button listener hears it. */
    public void onStartCall() {
        if (callButtonListener != null) {
            callButtonListener.onEvent(null, null);
        }
    }

    public MEPClientListener.ChatSettingsListener getChatSettingsListener() {
        return null;
    }

    /** A chat reported an error; no host listener for it is kept. */
    public void handleChatError() {
    }

    /** No chat-settings or delete-chat listener is kept (their getters answer null): nothing to reset. */
    public void resetChatSettingsListener() {
    }

    public void resetDeleteChatListener() {
    }

    public MEPClientListener.ChatOpenListener getChatOpenListener() {
        // Always logs and returns null.
        com.belrazo.util.Log.d("MEPClientDelegate", "getChatOpenListener: listener={}", new Object[]{null});
        return null;
    }

    public Callback<Void> getCloseButtonListener() {
        com.belrazo.util.Log.d("MEPClientDelegate", "getCloseButtonListener: listener={}", closeButtonListener);
        return closeButtonListener;
    }

    public Callback<FeedContract> getEditMeetListener() {
        com.belrazo.util.Log.d("MEPClientDelegate", "getEditMeetListener: listener={}", editMeetListener);
        return editMeetListener;
    }

    public MEPClientListener.MeetingListener getMeetingListener() {
        return null;
    }

    @Subscribe
    public void onLogoutEvent(Payload event) {
        // Only code 170 acts, finishing other activities with a null argument; every other code is
        // ignored.
        if (event.getCode() == 170) {
            AppUtils.finishOtherActivities(null);
        }
    }

    @Subscribe
    public void onSubscribeEvent(MeetEventBus.AudioEvent event) {
        // Only code 257 acts. Its data is cast to String, so other data throws ClassCastException,
        // and with no listener the event is dropped.
        if (event.getCode() == 257) {
            if (subscribeListener != null) {
                subscribeListener.onValue((String) event.getData());
            }
        }
    }

    public Callback<FeedContract> getJoinMeetListener() {
        Log.d("MEPClientDelegate", "getJoinMeetListener: listener={}", joinMeetListener);
        return joinMeetListener;
    }

    public Callback<LiveChatRequest> getRoutingStatusListener() {
        // Returned without logging, unlike most getters here.
        return routingStatusListener;
    }

    public ValueCallback<List<LiveChat>> getLiveChatsListener() {
        // Returned without logging because LiveChatManager calls it on every status or name
        // change.
        return liveChatsListener;
    }

    public ValueCallback<Activity> getMeetLinkDetectedListener() {
        Log.d("MEPClientDelegate", "getMeetLinkDetectedListener: listener={}", meetLinkListener);
        return meetLinkListener;
    }

    public Callback<Void> getNewChatButtonListener() {
        com.belrazo.util.Log.d("MEPClientDelegate", "getNewChatButtonListener: listener={}", newChatButtonListener);
        return newChatButtonListener;
    }

    public Callback<Void> getOnLogoutButtonListener() {
        Log.d("MEPClientDelegate", "getOnLogoutButtonListener: listener={}", logoutButtonListener);
        return logoutButtonListener;
    }

    public Callback<ChatMemberContract> getRemoveChatMemberListener() {
        Log.d("MEPClientDelegate", "getRemoveChatMemberListener: listener={}", removeChatMemberListener);
        return removeChatMemberListener;
    }

    public ResendInvitationListener getResendInvitationListener() {
        Log.i("MEPClientDelegate", "getResendInvitationListener: listener={}", new Object[]{null});
        return null;
    }

    public MEPClientListener.DeleteChatListener getDeleteChatListener() {
        return null;
    }

    public Callback<Object> getEndMeetListener() {
        // Returned without logging.
        return endMeetListener;
    }

    public MEPClientListener.UpgradeRequestListener getUpgradeRequestListener() {
        Log.d("MEPClientDelegate", "getUpgradeRequestListener: listener={}", new Object[]{null});
        return null;
    }

    /** The host's listener for a meet's start and join buttons: the join listener. */
    public Callback<FeedContract> getMeetButtonCallback() {
        return getJoinMeetListener();
    }

    /** The host's listener for a tap on a meet item: the view listener. */
    public Callback<FeedContract> getMeetItemCallback() {
        return getViewMeetListener();
    }
}
