package app.page;

import android.content.Context;

/**
 * A page (PageFragment) under the names the invite page calls: setContentView fills the page's
 * frame with a layout, getActivityContext is the activity the page is attached to.
 */
public abstract class BaseFolderModel extends PageFragment {

    /** setContentLayout. */
    public void setContentView(int layoutId) {
        setContentLayout(layoutId);
    }

    /** The host activity, or null while the page is not attached. */
    public Context getActivityContext() {
        return getHostActivity();
    }
}
