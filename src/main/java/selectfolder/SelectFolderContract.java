package selectfolder;

import android.os.Bundle;

import app.model2.Board;
import app.model2.FolderItem;
import app.model2.UserBinder;
import app.page.Presenter;

/**
 * What the folder chooser asks of its presenter: load a board, browse and create its folders, and
 * post the chosen destination.
 */
public interface SelectFolderContract extends Presenter<SelectFolderView, Board> {

    void loadBoard(Board board);

    void selectFolder(FolderItem folder);

    void createFolder(String folderName);

    void postSelectionAction(UserBinder binder, Bundle args);
}
