/*
 * Presenter contract for a file view, initialized with a FileItem.
 */
package app.pager;

import app.model2.FileItem;
import app.page.Presenter;

public interface FileViewPresenter extends Presenter<FileView, FileItem> {

}
