package app.binder2;

import androidx.collection.ArraySet;
import android.content.Context;

import com.belrazo.util.Log;

import app.interactor.BizGroupInteractorImpl;
import app.interactor.BoardFlowService;
import app.interactor.MyProfileInteractorImpl;
import app.network.SdkClient;
import app.network.SdkClient.ConnectionState;
import app.network.SdkClient.SyncState;
import app.workflow.ServiceLocator;

import java.util.ArrayList;
import java.util.List;

/**
 * 核心类，处理初始化逻辑
 */
public final class MepCoreManager {
    private static final String TAG = "MEPCoreManager";

    private Context context;
    private String appId;
    private SdkClient coreClient;
    private SyncState userState;
    private ConnectionState connectionState;
    private PresenceManager teamManager;
    private AclManager pinCache;
    private GroupRepository groupRepository;
    private UserBoardCache userBoardCache;
    private ConversationManager conversationManager;
    private TransactionManager userManager;
    private GroupManager teamRepository;
    private AcdBoardCache boardState;
    private SubscriptionManager subscriptionManager;
    private GeneralSubscriptionManager generalSubscriptionManager;
    private SrBoardSyncer srBoardSyncer;
    private ActionItemCache actionItemCache;
    private TeamManager teamService;
    private UserNotificationManager taskRepository;

    private final ArraySet<ConnectedListener> connectedListeners = new ArraySet<MepCoreManager.ConnectedListener>();
    private final ArraySet<SdkClient.SyncListener> stateListeners = new ArraySet<SdkClient.SyncListener>();

    private MepCoreManager() {
    }

    public interface ConnectedListener {

        /**
         * Networkstate改变后，此函数将触发
         *
         * @param connected boolean True - 网络连接  False - 网络断开
         */
        void onConnectedChanged(boolean connected);
    }

    /**
     * The holder class is loaded only on the first getInstance() call, so the singleton is created
     * lazily, and JVM class initialisation makes that creation thread-safe.
     */
    private static final class InstanceHolder {
        static final MepCoreManager instance = new MepCoreManager();
    }

    /**
     * 获取 MepCoreManager 的唯一实例
     *
     * @return MepCoreManager
     */
    public static MepCoreManager getInstance() {
        return InstanceHolder.instance;
    }

    /** The client's feature switches. */
    public Config getConfig() {
        return Config.INSTANCE;
    }

    /** The settings of the current user's org. */
    public app.model2.Group2 getOrgConfig() {
        return getSessionManager().getCurrentGroup();
    }

    /** The features of the plan the client runs under; the same switches as getConfig. */
    public Config getPlan() {
        return Config.INSTANCE;
    }

    /** Feature switches of the client, read from the boolean resources. */
    public static final class Config {
        static final Config INSTANCE = new Config();

        /** Whether a scheduled meet or a call may ring on this device. */
        public final boolean ringCallEnabled =
                app.config.BooleanResourceCache.getInstance().isEnabled(app.res.R.bool.ring_call_enabled);

        /** The id of the notification channel that pushes are shown in. */
        public String getNotificationChannelId() {
            return app.interactor.AppContext.getAppContext().getString(app.res.R.string.notification_channel_id);
        }

        private Config() {
        }

        /** The build's branding. */
        public Branding getBranding() {
            return new Branding();
        }

        /** Whether a new action is started as an action message rather than a plain action. */
        public boolean isActionMessageEnabled() {
            return app.config.BooleanResourceCache.getInstance().isEnabled(app.res.R.bool.action_message_enabled);
        }

        /** Whether a class meet may mark all students absent at once. */
        public boolean isInteractiveLessonEnabled() {
            return app.config.BooleanResourceCache.getInstance().isEnabled(app.res.R.bool.interactive_lesson_enabled);
        }

        /** The page that lists the dial-in numbers, from the build's dial_in_url setting. */
        public String getDialInUrl() {
            return app.interactor.AppContext.getResourceString(app.res.R.string.dial_in_url);
        }
    }

    /** A build's branding: the name the app carries. */
    public static final class Branding {
        public String getName() {
            return app.res.MEPClient.getAppName();
        }
    }

    public SrBoardSyncer getRecordManager() {
        return srBoardSyncer;
    }

    public SubscriptionManager getFileManager() {
        return subscriptionManager;
    }

    public TeamManager getQueueManager() {
        return teamService;
    }

    public TransactionManager getUserManager() {
        return userManager;
    }

    public UserNotificationManager getTaskManager() {
        return taskRepository;
    }

    /**
     * 初始化
     *
     * @param context 上下文环境
     * @param appId   应用标识符
     */
    public void init(Context context, String appId) {
        // Kept so that reconnect() can run init again with the same context and app id.
        this.context = context;
        this.appId = appId;

        // 注册同步状态回调监听
        coreClient = ServiceLocator.getSdkClient();
        coreClient.addStateListener(syncListener);
        coreClient.setConnectionListener(connectionErrorListener);

        // Managers are built first and then released at once if the client is not connected yet;
        // syncListener builds them again when the sync state moves away from NONE.
        initManagers();

        if (!coreClient.isConnected()) {
            releaseManagers();
            if (userState == null) {
                userState = SyncState.NONE;
            }
        }
    }

    /**
     * 检查SDK是否连接成功
     *
     * @return True false.
     */
    public boolean isConnected() {
        // This is false before the first connection callback and after shutdown(), because
        // connectionState is null then.
        return connectionState == ConnectionState.CONNECTED;
    }

    public void reconnect() {
        releaseManagers();
        init(context, appId);
    }

    /**
     * Add the connected listener
     *
     * @param listener for connection state change
     */
    public void addConnectedListener(ConnectedListener listener) {
        if (listener != null)
            connectedListeners.add(listener);
    }

    /**
     * Remove the connected listener
     *
     * @param listener for connection state change
     */
    public void removeConnectedListener(ConnectedListener listener) {
        if (listener != null)
            connectedListeners.remove(listener);
    }

    /**
     * Callbacks are detached before clearing, so no sync or connection event can rebuild or notify
     * while the session is torn down. Setting both states to null makes the next first callback
     * behave as an initial one.
     */
    public void shutdown() {
        if (coreClient != null) {
            coreClient.setConnectionListener(null);
            coreClient.removeStateListener(syncListener);
        }
        connectedListeners.clear();
        stateListeners.clear();

        connectionState = null;
        userState = null;

        clearSession();
    }

    /**
     * Clears the data for the current user session
     */
    private void clearSession() {
        // teamRepository is released here and in initManagers() before it is replaced, but not in
        // releaseManagers(), so the not-connected path in init keeps it.
        if (teamRepository != null) {
            teamRepository.release();
        }
        releaseManagers();
    }

    /**
     * The order matters: teamRepository must exist before AclManager, the caches and syncer must
     * exist before ConversationManager, and that must exist before GroupRepository. The current
     * user must not be null, because getId() is called on it.
     */
    private void initManagers() {
        BoardFlowService flowService = MyProfileInteractorImpl.getInstance();
        if (teamRepository != null) {
            teamRepository.release();
        }
        teamRepository = new GroupManager(coreClient, appId, flowService.getFlowId());
        userBoardCache = new UserBoardCache(coreClient, flowService.getCurrentUser());
        pinCache = new AclManager(teamRepository, flowService);
        teamManager = new PresenceManager(coreClient, flowService);
        userManager = new TransactionManager(coreClient);
        boardState = new AcdBoardCache(coreClient);
        srBoardSyncer = new SrBoardSyncer(coreClient);
        subscriptionManager = new SubscriptionManager(coreClient);
        generalSubscriptionManager = new GeneralSubscriptionManager(coreClient);
        conversationManager = new ConversationManager(userBoardCache, srBoardSyncer, boardState, context);
        groupRepository = new GroupRepository(coreClient, conversationManager);
        actionItemCache = new ActionItemCache(coreClient);
        teamService = new TeamManager(new BizGroupInteractorImpl());
        taskRepository = new UserNotificationManager(coreClient, flowService.getCurrentUser());
    }

    /**
     * Every field is null-checked, so this can run before initManagers() has ever run.
     */
    private void releaseManagers() {
        if (userManager != null) {
            userManager.reset();
        }

        if (groupRepository != null) {
            groupRepository.clear();
        }

        if (conversationManager != null) {
            conversationManager.release();
        }

        if (teamManager != null) {
            teamManager.release();
        }

        if (pinCache != null) {
            pinCache.unregister();
        }

        if (userBoardCache != null) {
            userBoardCache.clear();
        }

        if (boardState != null) {
            boardState.reset();
        }

        if (srBoardSyncer != null) {
            srBoardSyncer.reset();
        }

        if (subscriptionManager != null) {
            subscriptionManager.reset();
        }

        if (generalSubscriptionManager != null) {
            generalSubscriptionManager.reset();
        }

        if (actionItemCache != null) {
            actionItemCache.reset();
        }

        if (taskRepository != null) {
            taskRepository.release();
        }
    }

    /**
     * This dereferences groupRepository, so it needs initManagers() to have run at least once.
     */
    public RelationManager getStatus() {
        return groupRepository.getGroupRepo();
    }

    public GroupRepository getConnectionManager() {
        return groupRepository;
    }

    public GroupManager getSessionManager() {
        return teamRepository;
    }

    public PresenceManager getPinManager() {
        return teamManager;
    }

    public ActionItemCache getContactManager() {
        return actionItemCache;
    }

    public ConversationManager getMessageManager() {
        return conversationManager;
    }

    public GeneralSubscriptionManager getSyncManager() {
        return generalSubscriptionManager;
    }

    /**
     * 返回通知接口
     */
    public AclManager getNotificationManager() {
        return pinCache;
    }

    /** The role's settings of the signed-in user; the same manager as getNotificationManager. */
    public AclManager getUserSettings() {
        return pinCache;
    }

    /**
     * 返回消息处理接口
     */
    public AcdBoardCache getChatManager() {
        return boardState;
    }

    private void notifyConnection(boolean state) {
        // Copying the list lets a listener add or remove listeners from inside its own callback.
        List<ConnectedListener> connectedListenerList = new ArrayList<>(connectedListeners);

        for (ConnectedListener listener : connectedListenerList) {
            listener.onConnectedChanged(state);
        }
    }

    private void notifySyncStateListeners(SyncState state, int errorCode) {
        // Iterating a snapshot lets listeners unregister during notification.
        List<SdkClient.SyncListener> stateListenerList = new ArrayList<>(stateListeners);

        for (SdkClient.SyncListener listener : stateListenerList) {
            listener.onSyncStateChanged(state, errorCode);
        }
    }

    private final SdkClient.SyncListener syncListener = new SdkClient.SyncListener() {
        @Override
        public void onSyncStateChanged(SyncState newState, int errorCode) {
            Log.d(TAG, "onUserStateChanged: " + newState + ", " + errorCode);
            boolean notificationSync = false;

            // The first callback, when userState is null, only records the state, with no init,
            // clear or notify. A move into NONE clears the session, a move out of NONE rebuilds
            // the managers, and any other change only notifies. A repeated state does nothing.
            if (userState != null && userState != newState) {
                notificationSync = true;
                if (SyncState.NONE == newState) {
                    clearSession();
                    // the next getInstance builds a new profile interactor that subscribes for the next session's user
                    MyProfileInteractorImpl.getInstance().release();
                } else if (SyncState.NONE == userState) {
                    initManagers();
                }
            }

            // Assigned before notifying, so listeners receive the new state.
            userState = newState;

            if (notificationSync) {
                notifySyncStateListeners(userState, errorCode);
            }
        }
    };

    private final SdkClient.ConnectionErrorListener connectionErrorListener = new SdkClient.ConnectionErrorListener() {
        @Override
        public void onConnectionError(ConnectionState newState, SdkClient.ProxyError error, SdkClient.ErrorType errorType) {
            Log.d(TAG, "onConnectionStateChanged: " + newState);

            // Only transitions into or out of CONNECTED are reported
            boolean notify = false;
            // Only a move into or out of CONNECTED notifies. A change between two non-CONNECTED
            // states is silent. A first callback with CONNECTED, while connectionState is still
            // null, notifies true.
            if (connectionState != newState) {
                if (ConnectionState.CONNECTED == newState) {
                    if (teamManager != null) {
                        teamManager.onNetworkStateChanged(true);
                    }
                    notify = true;
                } else if (ConnectionState.CONNECTED == connectionState) {
                    if (teamManager != null) {
                        teamManager.onNetworkStateChanged(false);
                    }
                    notify = true;
                }
            }

            // Updated before notifying, so isConnected() called inside a listener already returns
            // the new value.
            connectionState = newState;

            if (notify) {
                notifyConnection(connectionState == ConnectionState.CONNECTED);
            }
        }
    };

    /** The same as addConnectedListener. */
    public void addConnectionListener(ConnectedListener listener) {
        addConnectedListener(listener);
    }

    /** The same as removeConnectedListener. */
    public void removeConnectionListener(ConnectedListener listener) {
        removeConnectedListener(listener);
    }

    /** The same as getPinManager: the users' presence. */
    public PresenceManager getPresenceManager() {
        return getPinManager();
    }

    // The managers under the names that the dashboard and the flow lists call.

    public ConversationManager getConversationManager() {
        return conversationManager;
    }

    public GroupRepository getGroupRepository() {
        return groupRepository;
    }

    public TransactionManager getTransactionManager() {
        return userManager;
    }

    public AclManager getAclManager() {
        return pinCache;
    }

    /** The session's settings (getSessionManager). */
    public GroupManager getAccountManager() {
        return teamRepository;
    }

    /** The general feeds' binders and feeds. */
    public GeneralSubscriptionManager getFeedManager() {
        return generalSubscriptionManager;
    }

    /** The quick links' binders and feeds. */
    public SubscriptionManager getQuickLinkManager() {
        return subscriptionManager;
    }

    /** The service-request (meet room) boards. */
    public SrBoardSyncer getMeetRoomManager() {
        return srBoardSyncer;
    }

    /** The binders that the action-items list holds (the template binders of the dashboard). */
    public ActionItemCache getTemplateBinderManager() {
        return actionItemCache;
    }
}
