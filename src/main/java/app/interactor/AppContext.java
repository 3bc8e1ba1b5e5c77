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

    private AppContext() {
    }

    /**
     * Keeps the Application and follows the activity in front: set when one resumes, cleared
     * when it pauses.
     */
    public static void init(@NonNull Application app) {
        application = app;
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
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

    /** Run-time state of the app: whether it has just sent the user to another app (a camera ...). */
    public static final class AppStatus {
        private volatile boolean launchingExternalApp;

        public void setLaunchingExternalApp(boolean launchingExternalApp) {
            this.launchingExternalApp = launchingExternalApp;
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
}
