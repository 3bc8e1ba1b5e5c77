package D0;

import C0.s_2;
import C0.x_2;
import C0.y_2;

import Y0.t_2;

import android.net.Uri;

import java.util.Map;

/**
 * a, b and c pass this instance to static helpers on x_2; d returns b_2.b().
 */
public final class a_2 implements y_2 {

    @Override
    public y_2 a(t_2.a_2 factory) {
        return x_2.c(this, factory);
    }

    @Override
    public y_2 b(boolean flag) {
        return x_2.b(this, flag);
    }

    @Override
    public s_2[] c(Uri uri, Map headers) {
        return x_2.a(this, uri, headers);
    }

    @Override
    public final s_2[] d() {
        return b_2.b();
    }
}
