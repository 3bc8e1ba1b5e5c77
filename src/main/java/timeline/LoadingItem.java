package timeline;

import app.res.R;

/**
 * The row shown at the end of the chat list while the next page loads.
 */
public class LoadingItem extends SingleRowAdapter {

    public LoadingItem() {
        super(R.layout.timeline_loading_item);
    }
}
