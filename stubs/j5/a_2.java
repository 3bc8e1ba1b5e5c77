/*
 * Stand-in for the device integrity service's factory (Google Play services), which no registry
 * here serves: the manager it makes answers that the service is not on this device.
 */
package j5;

import android.content.Context;

public final class a_2 {

    private a_2() {
    }

    public static c_2 a(Context context) {
        return new c_2();
    }
}
