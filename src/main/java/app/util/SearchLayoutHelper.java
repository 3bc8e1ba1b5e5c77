package app.util;

import android.view.View;

import app.res.R;

/**
 * Marks a search bar out from the list around it.
 */
public class SearchLayoutHelper {

    /** Gives the search bar the highlight background. */
    public void highlight(View layout) {
        layout.setBackgroundResource(R.color.search_highlight);
    }
}
