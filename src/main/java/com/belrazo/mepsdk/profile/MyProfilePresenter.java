/*
 * Runs the signed-in user's own profile screen. The constructor and initialize() register
 * listeners on shared singletons, attachView() draws the profile, QR cover and presence, and
 * start() loads quick links and starts two sub-presenters whose counts come back through onCount
 * and onInboxCount. Results from every listener and request go to the single view field. Logout
 * branches on AccountHelper.isLoggedIn(): if true, any live meeting is left or ended and then the
 * current account is removed through AccountManager; if false, AppContext.logout() is called. Any
 * change to the flow tag collection redraws the QR cover from the full collection.
 */
package com.belrazo.mepsdk.profile;

import app.actionitems.AppItem;
import app.media2.ActionQueue;
import app.media2.PendingAction;
import pending.AccountHelper;
import app.util.FileUtils;
import app.home.MyProfileContract;
import app.home.MyProfileView;
import app.home.UserPresencePresenter;
import app.inbox.CountCallback;
import app.inbox.InboxEntryPresenter;
import app.interactor.BoardFlowService;
import app.interactor.MxTag;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.PresenceInteractor;
import app.interactor.ResultCallback;
import app.binder2.AclManager;
import app.binder2.CollectionListener;
import app.binder2.MepCoreManager;
import app.binder2.PresenceManager;
import app.binder2.SubscriptionManager;
import app.model2.AccountEntity;
import app.model2.Board;
import app.model2.Feed;
import app.model2.CurrentUser;
import app.model2.UserBinder;
import modules.ModuleManager;
import qrcode.QrCodeModule;
import app.util.QuickLinkUtils;
import app.interactor.AppContext;
import app.res.FeatureFlags;
import app.thumbnail.ThumbnailProvider;
import app.ui.CountListener;
import app.ui.PendingInvitesPresenter;
import app.callback.BooleanCallback;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Presenter for the signed-in user's own profile screen. detachView() sets the view to null while
 * listeners stay registered until cleanup(), so every callback checks the view before rendering.
 */
class MyProfilePresenter implements MyProfileContract, BoardFlowService.FlowListener, CountCallback, CountListener {

    private static final String TAG = "MyProfile";

    /**
     * The MyProfileInteractorImpl singleton, which supplies the current user and sends the
     * flow-state events handled by sessionListener.
     */
    private final BoardFlowService sessionManager;

    private final CurrentUser currentUser;

    private final UserPresencePresenter interactor;

    /**
     * Holds null before attachView() and after detachView(). It is read again when each
     * asynchronous result arrives, not captured at request time.
     */
    private MyProfileView view;

    /**
     * Bound to the main looper so that both meeting callbacks in logout() hand doLogout() to the
     * main thread's queue instead of calling it directly.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Started in start() with this presenter as its count callback and a null view of its own.
     */
    private final InboxEntryPresenter feedPresenter;

    private final PendingInvitesPresenter infoPresenter;

    /**
     * Loaded, updated and org-up-to-date (onFlowCanceled) events re-render the same currentUser
     * captured in the constructor. All other flow events are ignored.
     */
    private final BoardFlowService.FlowStateListener sessionListener = new BoardFlowService.FlowStateListener() {
        @Override
        public void onFlowLoaded() {
            if (view != null) {
                view.showProfile(currentUser);
            }
        }

        @Override
        public void onStepsChanged() {

        }

        @Override
        public void onFlowDeleted() {

        }

        @Override
        public void onFlowUpdated() {
            if (view != null) {
                view.showProfile(currentUser);
            }
        }

        @Override
        public void onFlowStarted() {

        }

        @Override
        public void onCompleted() {

        }

        @Override
        public void onBoardChanged(Board binder) {

        }

        @Override
        public void onFlowCanceled() {
            if (view != null) {
                view.showProfile(currentUser);
            }
        }

        @Override
        public void onMembersChanged() {

        }
    };

    /**
     * Holds null until initialize() runs. cleanup() passes the field to both removeListener
     * overloads whatever its value.
     */
    private ProfileFeedListener feedListener;

    private ProfileRefreshListener refreshListener;

    /**
     * Taken from MepCoreManager once, at construction, through getPinManager(). Used both for the
     * one-off presence query and for the self-presence listener.
     */
    private final PresenceManager contactManager = MepCoreManager.getInstance().getPinManager();

    /**
     * Registered only in attachView when presence is enabled. cleanup() removes it
     * unconditionally.
     */
    private final PresenceManager.SelfPresenceListener contactListener = new PresenceManager.SelfPresenceListener() {
        @Override
        public void onSelfPresenceUpdated(PresenceInteractor.PresenceData presence) {
            if (view != null) {
                view.showPresence(presence, sessionManager.getCurrentUser());
            }
        }
    };

    /**
     * The flow state listener is registered here, not in initialize(), so cleanup() must run even if
     * initialize() never did. currentUser is read once and never replaced.
     */
    MyProfilePresenter() {
        this.sessionManager = MyProfileInteractorImpl.getInstance();
        // This is a single snapshot that getCurrentUser() and every showProfile call reuse. The
        // self-presence callback reads sessionManager.getCurrentUser() fresh instead.
        this.currentUser = this.sessionManager.getCurrentUser();
        this.interactor = new UserPresencePresenter(currentUser);
        this.sessionManager.addFlowStateListener(sessionListener);
        this.feedPresenter = new InboxEntryPresenter();
        this.infoPresenter = new PendingInvitesPresenter();
    }

    /**
     * The listener instances created here are the ones cleanup() removes. Replacing them elsewhere
     * would leave these registered.
     */
    @Override
    public void initialize(Void aVoid) {
        this.interactor.initialize(aVoid);
        this.feedListener = new ProfileFeedListener();
        // The same object is registered twice, once under each listener interface. The casts pick
        // which addListener overload receives it, and cleanup() repeats the same casts to remove
        // both registrations.
        MepCoreManager.getInstance().getFileManager().addListener((CollectionListener<UserBinder>) feedListener);
        MepCoreManager.getInstance().getFileManager().addListener((SubscriptionManager.FeedListener) feedListener);

        this.refreshListener = new ProfileRefreshListener();
        // When the notification manager reports an ACL change, fetchSubscriptionFeeds() reloads
        // the quick links.
        MepCoreManager.getInstance().getNotificationManager().addUserBoardListener(refreshListener);
    }

    /**
     * Subscription feeds are requested before the sub-presenters start. The sub-presenters get
     * this presenter as their count callback and a null view, so their counts reach the screen
     * only through onCount and onInboxCount.
     */
    @Override
    public void start() {
        // If start() runs before attachView(), the feed request is still sent. Its result is shown
        // only if a view is attached by the time the reply arrives.
        fetchSubscriptionFeeds();
        this.interactor.attachView(view);
        feedPresenter.initialize(this);
        feedPresenter.attachView(null);
        infoPresenter.initialize(this);
        infoPresenter.attachView(null);
    }

    /**
     * Only the INSTALLED state triggers a redraw of the QR cover. Other states are only logged.
     */
    private void onModuleStateUpdated(ModuleManager.ModuleState state) {
        Log.i(TAG, "onInstallStateUpdated: module={}, state={}", "QRScanner", state);
        if (state == ModuleManager.ModuleState.INSTALLED) {
            updateQrCode();
        }
    }

    private void fetchSubscriptionFeeds() {
        // The local quick links are loaded synchronously with the argument 255. They are shown on
        // their own if the subscription request fails, and appended after the subscribed links if
        // it succeeds.
        List<AppItem> list = QuickLinkUtils.loadQuickLinks(255);
        QuickLinkUtils.fetchSubscribedQuickLinks(new ResultCallback<List<AppItem>>() {
            @Override
            public void onSuccess(List<AppItem> feeds) {
                Log.i(TAG, "fetchSubscriptionFeeds: success");
                if (feeds != null) {
                    // Example: subscribed links [A, B] and local links [C] give showItems([A, B,
                    // C]). If the reply is null, showItems receives null and the local links are
                    // not shown.
                    feeds.addAll(list);
                }

                if (view != null) {
                    view.showItems(feeds);
                }
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.e(TAG, "fetchSubscriptionFeeds: errorCode={}, message={}", errorCode, message);
                if (view != null) {
                    view.showItems(list);
                }
            }
        });
    }

    @Override
    public void logout() {
        // Progress is shown before the login check, so it covers every branch below.
        if (view != null) {
            view.showProgress();
        }

        boolean loggedIn = AccountHelper.isLoggedIn();
        if (loggedIn) {
            // Both outcomes of leaving the meeting continue to doLogout(), so logout goes ahead
            // even when ending the meeting fails.
            if (LiveMeetManager.isMeetInProgress()) {
                Log.i(TAG, "logout: exists in-progress meeting, will end it.");
                LiveMeetManager.getInstance().leaveMeetOrEnd(new MeetCallback<Void>() {
                    @Override
                    public void onFailed(MeetError meetError) {
                        handler.post(() -> {
                            doLogout();
                        });
                    }

                    @Override
                    public void onCompleted(Void unused) {
                        handler.post(() -> {
                            doLogout();
                        });
                    }
                });
            } else {
                Log.i(TAG, "logout: log out directly.");
                doLogout();
            }
        } else {
            // When AccountHelper reports no login, AppContext.logout() is used instead of
            // AccountManager. Only its success path resets SSO login.
            AppContext.logout(new BooleanCallback<Void>() {
                @Override
                public void onSuccess(Void param) {
                    if (view != null) {
                        view.resetSsoLogin();
                        view.hideProgress();
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        }
    }

    /**
     * Removes the current account and reacts to each outcome reported by the switch listener. The
     * queued actions run later with whatever Activity the ActionQueue supplies, and they are
     * queued only while a view is attached.
     */
    private void doLogout() {
        Log.d(TAG, "logoutForM0: ");
        AccountManager.getInstance().logoutCurrentAccount(new AccountManager.SwitchListener() {

            @Override
            public void onAccountRemoved(AccountEntity account) {
            }

            @Override
            public void onLastAccountRemoved(AccountEntity account) {
                if (view != null) {
                    view.resetSsoLogin();
                    view.hideProgress();

                    ActionQueue.getInstance().add(new PendingAction() {
                        @Override
                        public void run(Activity activity) {
                            // Once the last account is gone, the supplied Activity's cache
                            // directory is emptied before the message about the removed account is
                            // shown.
                            FileUtils.clearDirectory(activity.getCacheDir());
                            AccountManager.getInstance().showAccountMessage(activity, account);
                        }
                    });
                }
            }

            @Override
            public void onAccountSwitched(AccountEntity oldAccount, AccountEntity newAccount) {
                if (view != null) {
                    view.resetSsoLogin();
                    view.hideProgress();
                    view.showMainWindow();

                    ActionQueue.getInstance().add(new PendingAction() {
                        @Override
                        public void run(Activity activity) {
                            AccountManager.getInstance().showAccountMessage(activity, oldAccount);
                        }
                    });
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    @Override
    public CurrentUser getCurrentUser() {
        return currentUser;
    }

    @Override
    public void onFlowAdded(MxTag tag) {
        updateQrCode();
    }

    @Override
    public void onFlowRemoved(MxTag tag) {
        updateQrCode();
    }

    /**
     * Picks the first tag whose key is "qrcode_url" and renders its value as a thumbnail, passing
     * 600 to createThumbnail. If no such tag exists, the cover is cleared with the flag false.
     */
    private void updateQrCode() {
        MxTag tag = null;
        Collection<MxTag> flows = MyProfileInteractorImpl.getInstance().getFlows();
        for (MxTag e : flows) {
            if ("qrcode_url".equals(e.getKey())) {
                tag = e;
                break;
            }
        }
        if (tag != null) {
            // getModule returns null while the QR module is not present, which sends control to
            // the observe branch below.
            ThumbnailProvider qrCodeCreator = (ThumbnailProvider) ModuleManager.getModule(QrCodeModule.class);
            if (ModuleManager.getInstaller() != null && qrCodeCreator == null) {
                // QR module not installed yet; refresh once installation completes
                ModuleManager.getInstaller().observe("QRScanner", this::onModuleStateUpdated);
            } else if (view != null) {
                // The true flag accompanies a generated cover image, while false accompanies a
                // cleared cover.
                view.showCover(qrCodeCreator.createThumbnail(tag.getValue(), 600), true);
            }
        } else {
            if (view != null) {
                view.showCover(null, false);
            }
        }
    }

    @Override
    public void onFlowChanged(MxTag tag) {
        updateQrCode();
    }

    @Override
    public void onCount(int unreadCount) {
        if (view != null) {
            view.updateCount(unreadCount);
        }
    }

    /**
     * Undoes the registrations from the constructor, initialize() and attachView(), and destroys both
     * sub-presenters.
     */
    @Override
    public void cleanup() {
        // Removes the listener that was added in the constructor, so this must run even when
        // initialize() never did.
        sessionManager.removeFlowStateListener(sessionListener);
        // Removes the tag listener that attachView() adds.
        MyProfileInteractorImpl.getInstance().removeFlowListener(this);
        interactor.cleanup();
        MepCoreManager.getInstance().getFileManager().removeListener((CollectionListener<UserBinder>) feedListener);
        MepCoreManager.getInstance().getFileManager().removeListener((SubscriptionManager.FeedListener) feedListener);
        MepCoreManager.getInstance().getNotificationManager().removeUserBoardListener(refreshListener);
        feedPresenter.cleanup();
        infoPresenter.cleanup();
        contactManager.removeSelfListener(contactListener);
    }

    @Override
    public void detachView() {
        view = null;
        interactor.detachView();
        feedPresenter.detachView();
        infoPresenter.detachView();
    }

    @Override
    public void attachView(MyProfileView view) {
        // The parameter is dereferenced at once, so it must not be null.
        this.view = view;
        this.view.showProfile(currentUser);
        updateQrCode();
        // From here on, changes to the tag collection reach onFlowAdded, onFlowRemoved and
        // onFlowChanged.
        MyProfileInteractorImpl.getInstance().addFlowListener(this);

        if (FeatureFlags.isPresenceEnabled()) {
            // A one-off query gives the first presence value. The self listener added below then
            // delivers later changes.
            contactManager.queryPresence(currentUser, new ResultCallback<PresenceInteractor.PresenceData>() {
                @Override
                public void onSuccess(PresenceInteractor.PresenceData presence) {
                    // Reads the field, not the shadowing parameter, so a detachView() before the result
                    // arrives suppresses rendering.
                    if (MyProfilePresenter.this.view != null) {
                        MyProfilePresenter.this.view.showPresence(presence, currentUser);
                    }
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e(TAG, "query errorCode={}, message={}", errorCode, message);
                }
            });

            contactManager.addSelfListener(contactListener);
        }
    }

    @Override
    public void onInboxCount(int unreadCount) {
        if (view != null) {
            view.updateUnreadCount(unreadCount);
        }
    }

    /**
     * A single object receives both binder-collection events and subscription-feed events from the
     * file manager.
     */
    private class ProfileFeedListener implements CollectionListener<UserBinder>, SubscriptionManager.FeedListener {
        @Override
        public void onCreated(Collection<UserBinder> c) {
            // One quick-link request is sent per created binder, and each result goes to showApps
            // on its own, in the order the replies arrive. A null collection sends nothing.
            if (c != null) {
                Iterator<UserBinder> iterator = c.iterator();
                while (iterator.hasNext()) {
                    UserBinder ub = iterator.next();
                    QuickLinkUtils.fetchQuickLinks(ub, new ResultCallback<List<AppItem>>() {
                        @Override
                        public void onSuccess(List<AppItem> appItems) {
                            if (view != null) {
                                view.showApps(appItems);
                            }
                        }

                        @Override
                        public void onError2(int errorCode, String message) {
                            Log.e(TAG, "fetchSubscriptionFeeds errorCode={}, message={}", errorCode, message);
                        }
                    });
                }
            }
        }

        @Override
        public void onUpdated(Collection<UserBinder> c) {

        }

        @Override
        public void onFeedsAdded(List<Feed> feeds) {
            if (view != null) {
                view.showFeeds(feeds);
            }
        }

        @Override
        public void onFeedsUpdated(List<Feed> feeds) {
            // Flattens the quick links of every updated feed into one list, filtering each feed's
            // links for the platform before the empty check. Example: F1 gives [a, b] and F2 gives
            // none, so showApps([a, b]) is called. A null list shows nothing.
            if (feeds != null) {
                List<AppItem> items = new ArrayList<>();
                Iterator<Feed> iterator = feeds.iterator();
                while (iterator.hasNext()) {
                    Feed feed = iterator.next();
                    List<AppItem> appItems = QuickLinkUtils.feedToQuickLinks(feed);
                    QuickLinkUtils.filterForPlatform(appItems);
                    if (appItems != null && !appItems.isEmpty()) {
                        items.addAll(appItems);
                    }
                }
                if (view != null) {
                    view.showApps(items);
                }
            }
        }

        @Override
        public void onFeedsRemoved(List<Feed> feeds) {
            // Builds the list the same way as onFeedsUpdated but skips the platform filter, and
            // sends the result to showReplies instead of showApps.
            if (feeds != null) {
                List<AppItem> items = new ArrayList<>();
                Iterator<Feed> iterator = feeds.iterator();
                while (iterator.hasNext()) {
                    Feed feed = iterator.next();
                    List<AppItem> appItems = QuickLinkUtils.feedToQuickLinks(feed);
                    if (appItems != null && !appItems.isEmpty()) {
                        items.addAll(appItems);
                    }
                }
                if (view != null) {
                    view.showReplies(items);
                }
            }
        }

        @Override
        public void onDeleted(Collection<UserBinder> c) {
            // The deleted binders themselves are passed to showUserBinders.
            if (view != null) {
                view.showUserBinders(c);
            }
        }
    }

    /**
     * Reacts to ACL changes from the notification manager by reloading the subscription quick
     * links.
     */
    private class ProfileRefreshListener implements AclManager.Listener {

        @Override
        public void onChanged() {
            fetchSubscriptionFeeds();
        }
    }
}
