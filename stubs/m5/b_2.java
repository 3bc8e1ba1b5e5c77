/*
 * Stand-in for the app store's split loader (feature delivery), which no registry here serves:
 * no split is ever installed here, so there is no split code to make loadable.
 */
package m5;

import android.app.Application;
import android.content.Context;

public final class b_2 {

    private b_2() {
    }

    /** Makes installed splits loadable for the context: none here. */
    public static boolean b(Context context) {
        return true;
    }

    /** Makes installed splits loadable for the application: none here. */
    public static boolean a(Application application) {
        return true;
    }
}
