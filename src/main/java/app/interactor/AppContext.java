package app.interactor;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;

import app.media2.ActivityStack;
import app.network.SdkClient;
import app.res.R;
import app.workflow.ServiceLocator;
import client.ClientContext;
import client.MEPClientListener;

/**
 * The app-wide context: the Application's Context and its resources (strings, formatted strings,
 * plurals, colours, dimensions, drawables, directories), the activity in front, the client
 * delegate the app registered and the signed-in state. The Application calls init at start.
 */
public final class AppContext {
    private static Application application;
    private static WeakReference<Activity> currentActivity = new WeakReference<>(null);

    private static final AppContext INSTANCE = new AppContext();

    private AppContext() {
    }

    /** The one AppContext, for the app-wide state that screens share (see the members below). */
    public static AppContext getInstance() {
        return INSTANCE;
    }

    private final app.core.ICalFactory iCalFactory = new app.core.ICalFactory();

    /** The calendar helpers (repeat rules) of the meet screens. */
    public app.core.ICalFactory getICalFactory() {
        return iCalFactory;
    }

    /** The same as getICalFactory. */
    public app.core.ICalFactory getRepository() {
        return getICalFactory();
    }

    private document.SvgDocument currentDocument;

    /** The document that the page editor has open; null when none is. */
    public document.SvgDocument getCurrentDocument() {
        return currentDocument;
    }

    public void setCurrentDocument(document.SvgDocument document) {
        currentDocument = document;
    }

    /** The same object as getInstance(): its office status is read through getOfficeStatus(). */
    public static AppContext getOfficeManager() {
        return INSTANCE;
    }

    /**
     * Keeps the Application and follows the activity in front: set when one resumes, cleared
     * when it pauses. Each activity is on ActivityStack from its creation to its destruction.
     */
    public static void init(@NonNull Application app) {
        application = app;
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
                ActivityStack.getInstance().push(activity);
            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                setCurrentActivity(activity);
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
                if (getCurrentActivity() == activity) {
                    setCurrentActivity(null);
                }
            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
                ActivityStack.getInstance().removeActivity(activity);
                // The progress dialog holds its activity, which its map would keep for good.
                com.belrazo.binder.ui.common.ProgressUtils.dismiss(activity);
            }
        });
    }

    /** True while a meet is in progress. */
    public static boolean hasMeetSession() {
        return com.belrazo.binder.ui.meet.LiveMeetManager.isMeetInProgress();
    }

    /** True once the Application has called init. */
    public static boolean isInitialized() {
        return application != null;
    }

    public static Application getApplication() {
        return application;
    }

    public static Context getAppContext() {
        return application;
    }

    /** The e-sign session's state: the stored signature and initials, the anonymous signer. */
    public static app.sign.SignatureContext getSession() {
        return app.sign.SignatureContext.getInstance();
    }

    /** The activity in front, or null when none is resumed. */
    @Nullable
    public static Activity getCurrentActivity() {
        return currentActivity.get();
    }

    public static void setCurrentActivity(@Nullable Activity activity) {
        currentActivity = new WeakReference<>(activity);
    }

    public static String getResourceString(int resId) {
        return application.getString(resId);
    }

    /** The string of resId, or the fallback when that string is left empty. */
    public static String getStringWithDefault(int resId, String fallback) {
        String value = getResourceString(resId);
        return value == null || value.isEmpty() ? fallback : value;
    }

    /** As getStringWithDefault. */
    public static String getStringOr(int resId, String fallback) {
        return getStringWithDefault(resId, fallback);
    }

    public static String getFormattedString(int resId, Object... formatArgs) {
        return application.getString(resId, formatArgs);
    }

    public static String getQuantityString(int resId, int quantity, Object... formatArgs) {
        return application.getResources().getQuantityString(resId, quantity, formatArgs);
    }

    public static int getColor(int resId) {
        return ContextCompat.getColor(application, resId);
    }

    public static int getDimensionPixelSize(int resId) {
        return application.getResources().getDimensionPixelSize(resId);
    }

    public static float getDensity() {
        return application.getResources().getDisplayMetrics().density;
    }

    public static Drawable getDrawable(int resId) {
        return ContextCompat.getDrawable(application, resId);
    }

    /** The app's cache directory, for temporary and cached files. */
    public static String getCacheDirPath() {
        return application.getCacheDir().getAbsolutePath();
    }

    /** The app's private files directory, for files that are kept. */
    public static String getDataDirPath() {
        return application.getFilesDir().getAbsolutePath();
    }

    /** The unread feeds of all the user's chats, which the navigation badge shows. */
    public static int getUnreadCount() {
        int count = 0;
        for (com.belrazo.mepsdk.timeline.ChatWrapper chat : com.belrazo.mepsdk.timeline.UserBinderManager.getChatWrappers()) {
            count += chat.getBinder().getFeedUnreadCount();
        }
        return count;
    }

    /** The client delegate the Application registered with ClientContext. */
    public static MEPClientListener getMepClientDelegate() {
        return ClientContext.getInstance();
    }

    /** A user is signed in from the first sync state other than NONE until logout reports NONE. */
    public static boolean isLoggedIn() {
        return ServiceLocator.getSdkClient().getSyncState() != SdkClient.SyncState.NONE;
    }

    public static boolean isInternalUser() {
        return MyProfileInteractorImpl.getInstance().getCurrentUser().isInternalUser();
    }

    private static final AppStatus appStatus = new AppStatus();

    /** The app's run-time state that screens set around their own launches. */
    public static AppStatus getAppStatus() {
        return appStatus;
    }

    /** The session's run-time state: the same object as getAppStatus. */
    public static AppStatus getSessionState() {
        return appStatus;
    }

    /** Run-time state of the app: whether it has just sent the user to another app (a camera ...). */
    public static final class AppStatus {
        private volatile boolean launchingExternalApp;

        public void setLaunchingExternalApp(boolean launchingExternalApp) {
            this.launchingExternalApp = launchingExternalApp;
        }

        /** True when the build restricts the session to its own portals (isDomainRestricted). */
        public boolean isRestricted() {
            return isDomainRestricted();
        }
    }

    /** The app's id: its package name. */
    public static String getAppId() {
        return getAppContext().getPackageName();
    }

    /** Whether the app runs without its unlocking (welcome) page, from the build's standalone_mode flag. */
    public static boolean isStandaloneMode() {
        return getAppContext().getResources().getBoolean(R.bool.standalone_mode);
    }

    /** True when the build names the portals the app may sign in to (R.array.allowed_domains). */
    public static boolean isDomainRestricted() {
        return getAppContext().getResources().getStringArray(R.array.allowed_domains).length > 0;
    }

    /** This device's id (Settings.Secure.ANDROID_ID). */
    public static String getDeviceId() {
        return android.provider.Settings.Secure.getString(getAppContext().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
    }

    /** The terms of service page (R.string.terms_url), or null when none is set or it is malformed. */
    public static java.net.URL getTermsUrl() {
        String url = getResourceString(R.string.terms_url);
        if (android.text.TextUtils.isEmpty(url)) {
            return null;
        }
        try {
            return new java.net.URL(url);
        } catch (java.net.MalformedURLException e) {
            return null;
        }
    }

    /** Signs in to the session with an access token. */
    public static void loginWithToken(String token, final app.callback.BooleanCallback<Void> callback) {
        app.core.InteractorFactory.getInstance().getContactInteractor().loginWithAccessToken2(token, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                callback.onSuccess(null);
            }

            @Override
            public void onError2(int errorCode, String message) {
                callback.onError(errorCode, message);
            }
        });
    }

    /** Logs the current account out; the callback hears when it is done. */
    public static void logout(final app.callback.BooleanCallback<Void> callback) {
        com.belrazo.mepsdk.account.AccountManager.getInstance().logoutCurrentAccount(new com.belrazo.mepsdk.account.AccountManager.SwitchListener() {
            @Override
            public void onLastAccountRemoved(app.model2.AccountEntity account) {
                callback.onSuccess(null);
            }

            @Override
            public void onAccountSwitched(app.model2.AccountEntity fromAccount, app.model2.AccountEntity toAccount) {
                callback.onSuccess(null);
            }

            @Override
            public void onAccountRemoved(app.model2.AccountEntity account) {
                callback.onSuccess(null);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                callback.onError(errorCode, errorMessage);
            }
        });
    }

    /**
     * Points the next sign-in of this app (appId) at the domain: it becomes the app's base domain,
     * as after an account switch.
     */
    public static void onboardByDomain(String domain, String appId) {
        app.media2.PreferenceStore.put(getAppContext(), "key_pref_app_base_domain", domain);
    }

    /** Refreshes the session status of the current account; the callback hears when it is done. */
    public static void refreshAccount(final app.callback.BooleanCallback<Void> callback) {
        app.model2.AccountEntity account = com.belrazo.mepsdk.account.AccountManager.getInstance().getCurrentAccount();
        if (account == null) {
            callback.onError(404, "no current account");
            return;
        }
        account.queryStatus(new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                callback.onSuccess(null);
            }

            @Override
            public void onError2(int errorCode, String message) {
                callback.onError(errorCode, message);
            }
        });
    }

    /** Opens the chat of the binder, as ChatLauncher.openChat does. */
    public static void openBinder(String binderId, long feedSequence, app.callback.BooleanCallback<Void> callback) {
        res.ChatLauncher.openChat(binderId, feedSequence, callback);
    }

    // ---- App-wide state that screens share, through getInstance() ----

    private final OfficeStatus officeStatus = new OfficeStatus();
    private final java.util.Map<String, Object> cachedItems = new java.util.concurrent.ConcurrentHashMap<>();
    private final java.util.Map<String, app.model2.SignatureElement> knownElements = new java.util.concurrent.ConcurrentHashMap<>();
    private final java.util.Set<String> locallySignedIds = java.util.Collections.newSetFromMap(new java.util.concurrent.ConcurrentHashMap<String, Boolean>());
    private volatile app.model2.UserBinder userBinder;
    private volatile app.model2.UserBinder openInBinder;
    private volatile java.util.List<android.net.Uri> openInFiles;
    private volatile com.belrazo.binder.ui.common.BinderDetail binderDetail;
    private volatile boolean elementsChanged;
    private volatile boolean audioPlaying;
    private volatile boolean recording;
    private volatile boolean annotationEnabled;
    private volatile boolean autoMarkRead;
    private volatile float scale = 1f;

    /**
     * The e-sign action the page view is in: the signing session's state (0 idle, 1 placing and
     * assigning elements, 2 and 4 signing, 3 rearranging the sign file's pages).
     */
    public int getSignatureAction() {
        return signing.SignSession.getInstance().getState();
    }

    /** The signee whose elements are being placed (the e-sign session's current signee). */
    public app.model2.Submission getAssignee() {
        return getSession().currentSignee();
    }

    /** Set when signature elements were created, assigned, updated or deleted. */
    public void setElementsChanged(boolean changed) {
        elementsChanged = changed;
    }

    /** The signature element already known under this id, or null. */
    public app.model2.SignatureElement findElement(String elementId) {
        return elementId == null ? null : knownElements.get(elementId);
    }

    /** Whether the element under this id was signed on this device and not yet on the server. */
    public boolean isLocallySigned(String elementId) {
        return elementId != null && locallySignedIds.contains(elementId);
    }

    /** The binder whose screen is started, or null when none is (BinderFragment sets it). */
    public void setUserBinder(app.model2.UserBinder binder) {
        userBinder = binder;
    }

    public app.model2.UserBinder getUserBinder() {
        return userBinder;
    }

    /** The binder that files shared into the app were opened for. */
    public app.model2.UserBinder getOpenInBinder() {
        return openInBinder;
    }

    /** The files shared into the app that wait to be uploaded; null once handled. */
    public java.util.List<android.net.Uri> getOpenInFiles() {
        return openInFiles;
    }

    public void setOpenInFiles(java.util.List<android.net.Uri> files) {
        openInFiles = files;
    }

    /** True while an audio message plays. */
    public void setAudioPlaying(boolean playing) {
        audioPlaying = playing;
    }

    /** True while a voice message is being recorded. */
    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    /** True while the page view's annotation toolbar is on. */
    public void setAnnotationEnabled(boolean enabled) {
        annotationEnabled = enabled;
    }

    /** Whether a chat marks the feeds it shows as read. */
    public boolean isAutoMarkRead() {
        return autoMarkRead;
    }

    /** The scale of the page being shown (1 when unscaled). */
    public float getScale() {
        return scale;
    }

    /** The folder the page view records video notes in. */
    public java.io.File getRecordingDirectory() {
        return application.getCacheDir();
    }

    /** The browsed folder's file and folder caches, or null when no binder's files are browsed. */
    public com.belrazo.binder.ui.common.BinderDetail getBinderDetail() {
        return binderDetail;
    }

    /** The items cached app-wide while a transaction step is worked on; cleared on a step change. */
    public java.util.Map<String, Object> getCachedItems() {
        return cachedItems;
    }

    /** The same cache as getCachedItems. */
    public java.util.Map<String, Object> getCache() {
        return cachedItems;
    }

    /** The preference the call-now page keeps its join switch under. */
    public String getPreferenceKey() {
        return "key_pref_call_now_join";
    }

    /** A menu action that no branch handles: only logged. */
    public void onUnhandledAction() {
        android.util.Log.w("AppContext", "onUnhandledAction");
    }

    /** True while a meet is in progress (hasMeetSession). */
    public boolean isInMeet() {
        return hasMeetSession();
    }

    /** The signed-in user. */
    public app.model2.CurrentUser getUser() {
        return MyProfileInteractorImpl.getInstance().getCurrentUser();
    }

    /** The signed-in user (the same as getUser). */
    public app.model2.CurrentUser getGroupMember() {
        return getUser();
    }

    /** The signed-in user's id. */
    public String getUserId() {
        return getUser().getId();
    }

    /** The signed-in user's time zone. */
    public String getTimeZoneId() {
        return getUser().getTimezone();
    }

    /** The app's context, as the callers that read the server's base url name it. */
    public static AppContext getServerConfig() {
        return getInstance();
    }

    /**
     * The address of the server the session is on, which the links to it start with (AppSettings'
     * getServerUrl is the org's watermark image).
     */
    public String getBaseUrl() {
        return app.session.UserSession.getInstance().getDomain();
    }

    /** The client's feature switches (MepCoreManager's config); static, as some callers name it so. */
    public static app.binder2.MepCoreManager.Config getConfig() {
        return app.binder2.MepCoreManager.getInstance().getConfig();
    }

    /** The org's sign-in and invite settings (the session manager's settings). */
    public app.model2.SsoOption getSettings() {
        return app.binder2.MepCoreManager.getInstance().getSessionManager().getSettings();
    }

    /** The office status of live chats (60 when the office is closed), observable. */
    public OfficeStatus getOfficeStatus() {
        return officeStatus;
    }

    /** The office status, to which listeners are added. */
    public OfficeStatus getOfficeStatusManager() {
        return officeStatus;
    }

    /** The office status, from which listeners are unregistered. */
    public OfficeStatus getDispatcher() {
        return officeStatus;
    }

    /** The office status, which the chat status banner's office-hour poll sets. */
    public OfficeStatus getUnreadCounter() {
        return officeStatus;
    }

    /**
     * The office-hour status of live chats (60 when the office is closed, 0 before the first
     * read); its callbacks hear each change.
     */
    public static final class OfficeStatus extends androidx.databinding.BaseObservable {
        private volatile Integer value = 0;

        public Integer getValue() {
            return value;
        }

        /**
         * Keeps the office-hour status just read and tells the listeners when it changed; the office
         * is online (MEPClient.isOfficeHourOnline) while the status read is not closed.
         */
        public void setCount(Integer status) {
            app.res.MEPClient.setOfficeHourOnline(status != null && status != 60);
            if (status != null && !status.equals(value)) {
                value = status;
                notifyChange();
            }
        }

        public void addListener(androidx.databinding.Observable.OnPropertyChangedCallback callback) {
            addOnPropertyChangedCallback(callback);
        }

        public void unregister(androidx.databinding.Observable.OnPropertyChangedCallback callback) {
            removeOnPropertyChangedCallback(callback);
        }
    }

    /**
     * The data of a tapped push notification: the key-value pairs its intent carries (chat_id,
     * feed_sequence, meet_id ...), as text. An intent without data is an error.
     */
    public static void parseRemoteNotification(android.content.Intent intent,
                                               app.callback.BooleanCallback<java.util.Map<String, String>> callback) {
        android.os.Bundle extras = intent == null ? null : intent.getExtras();
        if (extras == null || extras.isEmpty()) {
            callback.onError(-1, "No notification data");
            return;
        }
        java.util.Map<String, String> result = new java.util.HashMap<>();
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value != null) {
                result.put(key, String.valueOf(value));
            }
        }
        callback.onSuccess(result);
    }

    /**
     * Deletes the local file that a link (a path or a file: url) names; the callback hears whether
     * it was there and is gone. The flags are not used.
     */
    public static void deleteLink(String url, int flags, app.callback.BooleanCallback<Void> callback) {
        String path = url.startsWith("file:") ? android.net.Uri.parse(url).getPath() : url;
        java.io.File file = path == null ? null : new java.io.File(path);
        if (file != null && file.isFile() && file.delete()) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else if (callback != null) {
            callback.onError(404, "no file at " + url);
        }
    }
}
