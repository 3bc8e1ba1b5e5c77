package app.annotation;

import app.model2.BinderPage;

/**
 * Previews of a file's pages. The screens that show them take taps through OnPreviewClickListener.
 */
public final class AnnotationPreviewView {

    private AnnotationPreviewView() {
    }

    /** Taps on a page preview: a plain tap opens the page; onPreviewClick reports the preview itself. */
    public interface OnPreviewClickListener {

        void onPreviewClick(BinderPage page, boolean longClick);

        void onPageClicked(BinderPage page);
    }
}
