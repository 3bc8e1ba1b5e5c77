/*
 * Defines the view callbacks and presenter interface for loading a list of binder entities, plus a
 * shared comparator that sorts those entities by sequence.
 */
package app.chat.ui;

import app.page.Presenter;
import app.page.BaseView;

import java.util.Comparator;
import java.util.List;

import app.model2.BinderEntity;
import app.file.FileInfo;

/**
 * Item list contract between View and Presenter
 */

public interface ItemListContract {
    /**
     * Interface fields are implicitly public static final, so every implementer and caller shares
     * this one sequence ordering.
     */
    Comparator<BinderEntity> comparator = ItemComparators::compareItems;

    interface ItemListListener extends BaseView {

        void onItemsLoaded(List<BinderEntity> itemList);

        void onLoading();

        void onError(int code, String message);

        void onCancel();

        void onStart();

        void onDone();
    }

    interface ItemPickerCallback extends Presenter<ItemListListener, Void> {

        void onFileSelected(BinderEntity entity, String fileName, String filePath, List<FileInfo> fileList);
    }

}
