/*
 * Lets the folder picker presenter push folder lists, the current selection and its changes, and
 * newly created folders to the screen.
 */
package selectfolder;

import app.model2.FolderItem;
import app.model2.FileItem;
import app.page.BaseView;

import java.util.List;

public interface SelectFolderView extends BaseView {

    void showFolders(List<FolderItem> folders);

    void showFolderContents(List<FolderItem> folders, List<FileItem> files);

    void showSelectedFolder(FolderItem folder);

    void onSelectedFolderChanged(FolderItem prev, FolderItem cur);

    void onFolderCreated(FolderItem folder);

}
