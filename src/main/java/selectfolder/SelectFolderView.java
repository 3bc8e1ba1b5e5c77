package selectfolder;

import app.model2.BinderFolder;
import app.model2.FileItem;
import app.page.BaseView;

import java.util.List;

public interface SelectFolderView extends BaseView {

    void showFolders(List<BinderFolder> folders);

    /**
     * Either list may be null when its fetch has not delivered a result.
     */
    void showFolderContents(List<BinderFolder> folders, List<FileItem> files);

    void showSelectedFolder(BinderFolder folder);

    void onSelectedFolderChanged(BinderFolder prev, BinderFolder cur);

    void onFolderCreated(BinderFolder folder);

}
