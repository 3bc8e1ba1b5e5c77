/*
 * Stand-in for the Google Play services availability check, which no registry here serves: the
 * services are not on this device, so the check answers 1 (service missing).
 */
package e4;

import android.content.Context;

public final class i_2 {

    private static final i_2 INSTANCE = new i_2();

    private i_2() {
    }

    public static i_2 q() {
        return INSTANCE;
    }

    /** The services' status on the device: 1, missing. */
    public int i(Context context) {
        return 1;
    }
}
