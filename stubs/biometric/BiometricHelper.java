/*
 * Stand-in for the device's biometric sign-in (a fingerprint or face sensor and its prompt): this
 * machine has no such device, so no biometric is available and no prompt is shown. The login
 * pages then offer only their other ways to sign in.
 */
package biometric;

import android.app.Activity;
import android.content.Context;

public class BiometricHelper {

    /** Whether a biometric is enrolled on the device: never here. */
    public boolean isAvailable() {
        return false;
    }

    /** Whether the user turned biometric sign-in on for the domain: never here. */
    public boolean isBiometricDomain(String domain) {
        return false;
    }

    /** Would show the prompt that unlocks the domain's saved sign-in; there is no device to ask. */
    public void authenticate(Context context, String domain, PromptOptions options) {
    }

    /** Would show the prompt that enables biometric sign-in; there is no device to ask. */
    public void showPrompt(Activity activity, String title, PromptOptions options) {
    }

    /** Would close a prompt that is showing; none is ever shown here. */
    public void cancel() {
    }
}
