/*
 * Methods the presenter calls to show pages: setListItems and selectPage after a reload, the
 * replace, add and update calls for changes, and the loading pair around refreshes. The presenter
 * often passes null to the change calls; it never calls the nested listener.
 */
package com.belrazo.binder.ui.pager;

import java.util.List;

import app.model2.Entity;
import app.model2.FileItem;

public interface PagerView {
    void onAttached();

    void setListItems(List<Entity> items);

    void selectPage(Entity p);

    <T> void replaceItems(List<T> list);

    <T> void addItems(List<T> list);

    <T> void updateItems(List<T> list);

    void showLoading();

    void hideLoading();

    interface PagerViewListener {
        boolean isActive();

        void onRefresh();

        void onProgress(int progress);

        void onFolderSelected(FileItem folderItem);

        void onPagesLoaded(List<Entity> pages);
    }
}
