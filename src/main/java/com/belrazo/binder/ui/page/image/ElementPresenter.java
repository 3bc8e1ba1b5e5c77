package com.belrazo.binder.ui.page.image;

import android.content.Context;

import java.util.List;

import app.interactor.ResultCallback;
import app.model2.BinderPage;

/**
 * Presenter of a page's image and the elements drawn on it (ImageElementPresenter): the page it
 * shows, the element edits the view asks for, and the image downloads.
 */
public interface ElementPresenter {

    void attachView(ImageElementView view);

    void detachView();

    void onResume();

    void onPause();

    void destroy();

    void setPage(BinderPage page);

    void setContext(Context context);

    void downloadImage();

    void downloadOriginalImage(boolean refreshUICtrl);

    void refreshImage();

    void createElement(String id, String svgTag, int svgType, List<String> names, List<String> paths, ResultCallback<Void> callback);

    void updateElement(String id, String svgTag, int svgType, List<String> names, List<String> paths, ResultCallback<Void> callback);

    void deleteElement(String id, int svgType, ResultCallback<Void> callback);

    boolean canEditElement(String elementID);

    void fetchResourcePath(String id, String name, ResultCallback<String> callback);
}
