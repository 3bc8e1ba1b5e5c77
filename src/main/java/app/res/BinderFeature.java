package app.res;

import app.model2.BinderPage;
import app.model2.Board;

/**
 * What the page viewer may do with one page of a binder.
 */
public final class BinderFeature {

    private BinderFeature() {
    }

    /** Document pages and pages with an original image can be turned; other pages cannot. */
    public static boolean isRotatable(BinderPage page) {
        return page.isDocumentPage() || page.hasOriginalImage();
    }

    /** A page that still exists, in a binder where the current user is not read-only. */
    public static boolean isPageEditable(BinderPage page) {
        if (page.isDeleted()) {
            return false;
        }
        Board binder = page.getBinder();
        return binder == null || !binder.isReadOnly();
    }
}
