/*
 * Stand-in for the device's biometric sign-in: the options of a prompt, as the login pages pass
 * them (see BiometricHelper).
 */
package biometric;

public class PromptOptions {

    private final boolean login;
    private final boolean enable;
    private final Object pendingTask;

    public PromptOptions(boolean login, boolean enable, Object pendingTask) {
        this.login = login;
        this.enable = enable;
        this.pendingTask = pendingTask;
    }

    public boolean isLogin() {
        return login;
    }

    public boolean isEnable() {
        return enable;
    }

    public Object getPendingTask() {
        return pendingTask;
    }
}
