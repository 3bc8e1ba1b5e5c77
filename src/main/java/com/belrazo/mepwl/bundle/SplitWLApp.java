package com.belrazo.mepwl.bundle;

import modules.ModuleManager;

import app.res.MEPClient;

import application.WLApplication;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import com.belrazo.util.Log;

import e4.i_2;

import java.util.HashMap;
import java.util.Map;

import n5.b_2;
import n5.c_2;
import n5.d_2;
import n5.e_2;
import n5.f_2;

/**
 * Application that installs modules on demand and reports the result to the ModuleManager callback
 * registered for each module name.
 */
public class SplitWLApp extends WLApplication {

    private b_2 splitInstallManager;
    private f_2 stateListener = new f_2() {
        @Override
        public void a(e_2 state) {
            Log.i("SplitWLApp", "onStateUpdate: state={}, mInstallSessionId={}", state);
            // The key is the id stored by onInstallSessionCreated. Updates whose id was never
            // stored have no module name and are ignored.
            String moduleName = sessionModules.get(state.h());
            if (!TextUtils.isEmpty(moduleName)) {
                ModuleManager.InstallCallback callback = moduleCallbacks.get(moduleName);
                switch (state.i()) {
                    // Only status 5 and status 6 reach the callback, as INSTALLED and FAILED.
                    // Every other status is only logged.
                    case 5: // installed
                        if (callback != null) {
                            callback.onStateChanged(ModuleManager.ModuleState.INSTALLED);
                        }
                        break;
                    case 6: // failed
                        if (callback != null) {
                            callback.onStateChanged(ModuleManager.ModuleState.FAILED);
                        }
                        break;
                    default:
                        Log.i("SplitWLApp", "onStateUpdate: status={}", state.i());
                        break;
                }
            }
        }
    };
    /**
     * Entries are never removed from either map. A later installModule for the same name replaces
     * the callback.
     */
    private SparseArray<String> sessionModules = new SparseArray(5);
    private Map<String, ModuleManager.InstallCallback> moduleCallbacks = new HashMap<>(5);

    private void onInstallSessionCreated(String moduleName, Integer result) {
        Log.i("SplitWLApp", "onSuccess: result={}", result);
        sessionModules.put(result, moduleName);
    }

    private static void logInstallError(Exception e) {
        Log.w("SplitWLApp", "", e);
    }

    @Override
    protected boolean isModuleInstalled(String moduleName) {
        return splitInstallManager.c().contains(moduleName);
    }

    @Override
    public void installSplitCompat(Context base) {
        m5.b_2.b(base);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        m5.b_2.a(this);
    }

    @Override
    public void installModule(String moduleName, ModuleManager.InstallCallback callback) {
        Log.i("SplitWLApp", "install: moduleName={}", moduleName);
        // Stored before the request goes out, so the state listener can find the callback for this
        // module.
        moduleCallbacks.put(moduleName, callback);
        super.installModule(moduleName, callback);
    }

    @Override
    protected void requestModuleInstall(String moduleName) {
        d_2 request = d_2
                .c()
                .a(moduleName)
                .b();
        splitInstallManager
                .a(request)
                .g(sessionId -> onInstallSessionCreated(moduleName, sessionId))
                .e(e -> {
                    logInstallError(e);
                    ModuleManager.InstallCallback callback = moduleCallbacks.get(moduleName);
                    if (callback != null) {
                        callback.onStateChanged(ModuleManager.ModuleState.FAILED);
                    }
                });
    }

    @Override
    public void onCreate() {
        // In a secondary process splitInstallManager stays null. isModuleInstalled and
        // requestModuleInstall must therefore run only in the main process.
        if (!super.isSecondaryProcess()) {
            splitInstallManager = c_2.a(this);
            splitInstallManager.b(stateListener);
            Log.i("SplitWLApp", "installed modules: {}", splitInstallManager.c());

            // Codes 0 and 18 count as usable. Any other code leaves MEPClient without an
            // FcmRegistrar config provider, so push registration does not start.
            int code = i_2.q().i(this);
            // 0: available, 18: being updated
            if (code == 0
                    || code == 18) {
                MEPClient.setConfigProvider(new com.belrazo.mepwl.fcm.FcmRegistrar());
            } else {
                Log.i("SplitWLApp", "Google service is unavailable({}) right now.", code);
            }
        }
        // Runs last, after the listener and config provider are in place.
        super.onCreate();
    }
}
