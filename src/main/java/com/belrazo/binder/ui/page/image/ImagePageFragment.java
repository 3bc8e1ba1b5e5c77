package com.belrazo.binder.ui.page.image;

/** An image page that a comment can be positioned on; hiding the comment input ends positioning. */
public class ImagePageFragment extends ImageFragment {

    public void onCommentInputHidden() {
        setPositionCommentDragListener(null);
    }
}
