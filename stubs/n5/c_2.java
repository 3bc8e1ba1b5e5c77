/* Stand-in (feature delivery, not served here): makes the split install manager. */
package n5;

import android.content.Context;

public final class c_2 {
    private c_2() {
    }

    public static b_2 a(Context context) {
        return new b_2();
    }
}
