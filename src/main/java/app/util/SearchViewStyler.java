package app.util;

import android.graphics.Color;
import android.view.View;

import androidx.appcompat.widget.SearchView;

import app.res.R;

/**
 * Styles a search field that sits on its own filled background: the underline of the query plate
 * is dropped.
 */
public class SearchViewStyler {

    public void apply(SearchView searchView) {
        View plate = searchView.findViewById(R.id.search_plate);
        if (plate != null) {
            plate.setBackgroundColor(Color.TRANSPARENT);
        }
    }
}
