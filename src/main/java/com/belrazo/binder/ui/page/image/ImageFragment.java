package com.belrazo.binder.ui.page.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.model2.BinderPage;
import app.model2.Entity;
import com.belrazo.binder.ui.annotation.pageview.layer.SignatureLayer;
import com.belrazo.binder.ui.page.PageContainerFragment;
import com.belrazo.util.Log;

/**
 * The content of an image page in the page view: the page of the parent PageContainerFragment,
 * its background image fetched and shown in an ImagePageView, and the view of the page's
 * ImageElementPresenter, which tells it the page's position comments.
 */
public class ImageFragment extends Fragment implements ImageElementView {
    private static final String TAG = "ImageFragment";
    private ImagePageView pageView;
    private SignatureLayer.Callback commentDragListener;
    private ElementPresenter elementPresenter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pageView = new ImagePageView(inflater.getContext());
        pageView.setCommentListener(commentDragListener);
        return pageView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Fragment parent = getParentFragment();
        Entity entity = parent instanceof PageContainerFragment ? ((PageContainerFragment) parent).getEntity() : null;
        if (entity instanceof BinderPage) {
            loadPage((BinderPage) entity);
            elementPresenter = new ImageElementPresenter();
            elementPresenter.setContext(getContext());
            elementPresenter.setPage((BinderPage) entity);
            elementPresenter.attachView(this);
        }
    }

    /** A page image already on this device is shown at once; otherwise it is fetched first. */
    private void loadPage(BinderPage page) {
        String local = page.getBackgroundPath();
        if (local != null && new java.io.File(local).isFile()) {
            showImage(local);
            return;
        }
        page.setBackgroundPath(new Entity.Callback() {
            @Override
            public void onSuccess(String key, String path) {
                showImage(path);
            }

            @Override
            public void onProgress(String key, long total, long received) {
            }

            @Override
            public void onError(String key, int code, String message) {
                Log.w(TAG, "loadPage: code={}, message={}", code, message);
            }
        });
    }

    private void showImage(String path) {
        Bitmap bitmap = path != null ? BitmapFactory.decodeFile(path) : null;
        if (pageView != null && bitmap != null) {
            pageView.post(() -> {
                if (pageView != null) {
                    pageView.setPageImage(bitmap);
                }
            });
        }
    }

    /** The listener hears where a comment being positioned is dragged to; null stops it. */
    public void setPositionCommentDragListener(SignatureLayer.Callback listener) {
        this.commentDragListener = listener;
        if (pageView != null) {
            pageView.setCommentListener(listener);
        }
    }

    @Override
    public void onDestroyView() {
        if (elementPresenter != null) {
            elementPresenter.detachView();
            elementPresenter.destroy();
            elementPresenter = null;
        }
        pageView = null;
        super.onDestroyView();
    }

    @Override
    public void showPositionComments(java.util.List<app.model2.CommentPositionBinder> comments) {
        if (pageView != null) {
            pageView.setPositionComments(comments);
        }
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    // The image is shown by loadPage; the page's elements and downloads have no view here yet.

    @Override
    public void showImage(String path, int rotation, boolean gif, boolean original, String mimeType) {
    }

    @Override
    public void showNoImage() {
    }

    @Override
    public void showDownloadConfirm(boolean wifi) {
    }

    @Override
    public void showProgress() {
    }

    @Override
    public void hideProgress() {
    }

    @Override
    public void showElements(java.util.List<app.model2.SignatureElement> elements) {
    }

    @Override
    public void addElements(java.util.List<app.model2.SignatureElement> elements) {
    }

    @Override
    public void updateElements(java.util.List<app.model2.SignatureElement> elements) {
    }

    @Override
    public void removeElements(java.util.List<app.model2.SignatureElement> elements) {
    }

    @Override
    public void onElementCreated(String id, String elementId) {
    }

    @Override
    public void onElementSigned(String elementId) {
    }

    @Override
    public void onSignatureElementChanged(app.model2.SignatureElement element) {
    }

    @Override
    public void showNotEditableError() {
    }

    @Override
    public void showError() {
    }
}
