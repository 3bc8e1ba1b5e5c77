package timeline;

import android.view.View;
import android.widget.TextView;

import app.res.R;

/**
 * The title row of a block of search results.
 */
public class HeaderItem extends SingleRowAdapter {

    private final int title;

    public HeaderItem(int title) {
        super(R.layout.timeline_header_item);
        this.title = title;
    }

    @Override
    protected void bind(View row) {
        ((TextView) row.findViewById(R.id.timeline_item_title)).setText(title);
    }
}
