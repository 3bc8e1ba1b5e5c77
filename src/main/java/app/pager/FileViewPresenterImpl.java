/*
 * Stores the FileItem passed to initialize and, on attachView, sends its pages to the view. If
 * initialize has not run, nothing is sent. cleanup does nothing.
 */
package app.pager;

import java.util.List;

import app.model2.BinderPage;
import app.model2.FileItem;

public class FileViewPresenterImpl implements FileViewPresenter {
    private FileView view;
    private FileItem model;

    @Override
    public void cleanup() {

    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void initialize(FileItem arg) {
        model = arg;
    }

    @Override
    public void attachView(FileView view) {
        this.view = view;

        if (model != null) {
            List<BinderPage> pages = model.getPages();
            this.view.setListItems(pages);
        }
    }
}
