package modules;

import android.app.Application;

import app.res.MEPClient;

/**
 * Finds the optional feature modules (such as the QR code module) and the installer that can fetch
 * a module that is not there yet.
 */
public final class ModuleManager {

    public enum ModuleState {
        INSTALLED,
        FAILED
    }

    public interface InstallCallback {
        void onStateChanged(ModuleState state);
    }

    /**
     * Installs a module by name and reports the outcome to the callback.
     */
    public interface Installer {
        void install(String moduleName, InstallCallback callback);

        /** Installs the module when it is missing; the callback hears the outcome (install). */
        default void observe(String moduleName, InstallCallback callback) {
            install(moduleName, callback);
        }
    }

    private ModuleManager() {
    }

    /**
     * The module's entry point, or null when the module's classes are not in the app.
     */
    public static Object getModule(Class<?> moduleClass) {
        try {
            return moduleClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | LinkageError e) {
            return null;
        }
    }

    /**
     * The application when it can install modules on demand, else null.
     */
    public static Installer getInstaller() {
        Application app = MEPClient.getApplication();
        return app instanceof Installer ? (Installer) app : null;
    }
}
