/*
 * Screen contract that receives folder lists by category: the user's own folders, shared folders,
 * templates and archived folders.
 */
package app.actionitems;

import app.model2.BinderEntity;
import app.page.BaseView;

import java.util.List;

public interface FolderView extends BaseView {
    void showFolders(List<BinderEntity> list);

    void showSharedFolders(List<BinderEntity> list);

    void showTemplates(List<BinderEntity> list);

    void showArchived(List<BinderEntity> list);
}
