/*
 * Adds Play Core split-install support to the application class. SplitCompat is installed for the
 * app context and, on request, for activities. installModule stores the caller's callback by
 * module name and delegates to the base class. requestModuleInstall starts an install session
 * whose id is then mapped to the module, and the registered state listener turns INSTALLED and
 * FAILED updates for that session into callback calls. The manager, the listener and the FCM
 * config provider are set up in onCreate only when isSecondaryProcess() is false.
 */
package com.belrazo.mepwl.bundle;

import modules.ModuleManager;

import app.res.MEPClient;

import application.WLApplication;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import com.belrazo.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.play.core.splitcompat.SplitCompat;

import java.util.HashMap;
import java.util.Map;

import com.google.android.play.core.splitinstall.SplitInstallManager;
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory;
import com.google.android.play.core.splitinstall.SplitInstallRequest;
import com.google.android.play.core.splitinstall.SplitInstallSessionState;
import com.google.android.play.core.splitinstall.SplitInstallStateUpdatedListener;
import com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus;

public class SplitWLApp extends WLApplication {

    /**
     * Created in onCreate only when isSecondaryProcess() is false; isModuleInstalled and
     * requestModuleInstall use it directly.
     */
    private SplitInstallManager splitInstallManager;
    private SplitInstallStateUpdatedListener stateListener = new SplitInstallStateUpdatedListener() {
        @Override
        public void onStateUpdate(SplitInstallSessionState state) {
            Log.i("SplitWLApp", "onStateUpdate: state={}, mInstallSessionId={}", state);
            // The listener hears every session of this manager. A session id with no entry in
            // sessionModules yields null, which TextUtils.isEmpty treats as empty, so such updates
            // are ignored.
            String moduleName = sessionModules.get(state.sessionId());
            if (!TextUtils.isEmpty(moduleName)) {
                ModuleManager.InstallCallback callback = moduleCallbacks.get(moduleName);
                switch (state.status()) {
                    // Only INSTALLED and FAILED reach the callback.
                    // Every other status is only logged.
                    case SplitInstallSessionStatus.INSTALLED:
                        if (callback != null) {
                            callback.onStateChanged(ModuleManager.ModuleState.INSTALLED);
                        }
                        break;
                    case SplitInstallSessionStatus.FAILED:
                        if (callback != null) {
                            callback.onStateChanged(ModuleManager.ModuleState.FAILED);
                        }
                        break;
                    default:
                        Log.i("SplitWLApp", "onStateUpdate: status={}", state.status());
                        break;
                }
            }
        }
    };
    /**
     * Maps session id to module name and is filled when startInstall succeeds. No code here
     * removes entries, so it grows by one per started session.
     */
    private SparseArray<String> sessionModules = new SparseArray(5);
    /**
     * Holds the latest callback for each module; a second installModule for the same module
     * replaces the earlier callback, which then receives no further state changes from this class.
     */
    private Map<String, ModuleManager.InstallCallback> moduleCallbacks = new HashMap<>(5);

    /**
     * For example, a success result of 7 for module "chat" stores 7 -> "chat", so later updates
     * with sessionId 7 reach the chat callback.
     */
    private void onInstallSessionCreated(String moduleName, Integer result) {
        Log.i("SplitWLApp", "onSuccess: result={}", result);
        sessionModules.put(result, moduleName);
    }

    private static void logInstallError(Exception e) {
        Log.w("SplitWLApp", "", e);
    }

    @Override
    protected boolean isModuleInstalled(String moduleName) {
        return splitInstallManager.getInstalledModules().contains(moduleName);
    }

    @Override
    public void installSplitCompat(Context base) {
        // Activity-level counterpart of the install in attachBaseContext, letting an activity load
        // code and resources from installed splits.
        SplitCompat.installActivity(base);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // super must run first so the base context exists. SplitCompat.install(this) then makes
        // the code and resources of installed splits available to the application.
        super.attachBaseContext(base);
        SplitCompat.install(this);
    }

    @Override
    public void installModule(String moduleName, ModuleManager.InstallCallback callback) {
        Log.i("SplitWLApp", "install: moduleName={}", moduleName);
        // The callback is stored before delegating, so both the failure listener and the state
        // listener can find it whenever they fire.
        moduleCallbacks.put(moduleName, callback);
        super.installModule(moduleName, callback);
    }

    @Override
    protected void requestModuleInstall(String moduleName) {
        SplitInstallRequest request = SplitInstallRequest
                .newBuilder()
                .addModule(moduleName)
                .build();
        // On failure no session id is ever mapped, so the state listener can never report this
        // module; the callback is told FAILED directly instead.
        splitInstallManager
                .startInstall(request)
                .addOnSuccessListener(sessionId -> onInstallSessionCreated(moduleName, sessionId))
                .addOnFailureListener(e -> {
                    logInstallError(e);
                    ModuleManager.InstallCallback callback = moduleCallbacks.get(moduleName);
                    if (callback != null) {
                        callback.onStateChanged(ModuleManager.ModuleState.FAILED);
                    }
                });
    }

    @Override
    public void onCreate() {
        if (!super.isSecondaryProcess()) {
            splitInstallManager = SplitInstallManagerFactory.create(this);
            splitInstallManager.registerListener(stateListener);
            Log.i("SplitWLApp", "installed modules: {}", splitInstallManager.getInstalledModules());

            // SUCCESS and SERVICE_UPDATING count as usable. Any other code leaves MEPClient without an
            // FcmRegistrar config provider, so push registration does not start.
            int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
            if (code == ConnectionResult.SUCCESS
                    || code == ConnectionResult.SERVICE_UPDATING) {
                MEPClient.setConfigProvider(new com.belrazo.mepwl.fcm.FcmRegistrar());
            } else {
                Log.i("SplitWLApp", "Google service is unavailable({}) right now.", code);
            }
        }
        // Called last and in every process, so when the FCM provider is set it is already in place
        // before WLApplication.onCreate runs.
        super.onCreate();
    }
}
