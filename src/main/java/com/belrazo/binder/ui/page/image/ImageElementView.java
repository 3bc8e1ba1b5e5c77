/*
 * Callbacks that an image page's presenter makes on its view: showing the image or its download
 * state, keeping the page's elements and position comments current, and reporting changes and
 * errors.
 */
package com.belrazo.binder.ui.page.image;

import java.util.List;

import app.model2.CommentPositionBinder;
import app.model2.SignatureElement;

/** The image page that ImageElementPresenter drives: the image, its elements and comments. */
public interface ImageElementView {

    /**
     * ImageFragment answers true only while its parent page is in annotation mode.
     */
    boolean isEditable();

    void showImage(String path, int rotation, boolean gif, boolean original, String mimeType);

    void showNoImage();

    void showDownloadConfirm(boolean wifi);

    void showProgress();

    void hideProgress();

    void showElements(List<SignatureElement> elements);

    void addElements(List<SignatureElement> elements);

    void updateElements(List<SignatureElement> elements);

    void removeElements(List<SignatureElement> elements);

    void showPositionComments(List<CommentPositionBinder> comments);

    /**
     * ImageFragment passes only elementId on to its parent, as the saved stroke's element.
     */
    void onElementCreated(String id, String elementId);

    void onElementSigned(String elementId);

    void onSignatureElementChanged(SignatureElement element);

    void showNotEditableError();

    void showError();
}
