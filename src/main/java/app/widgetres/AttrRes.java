package app.widgetres;

import app.res.R;

/**
 * Resources of the library widgets that the screens reach under their own names.
 */
public final class AttrRes {

    private AttrRes() {
    }

    /** The search view's plate, the background of its text field. */
    public static final int search_background = R.id.search_plate;
}
