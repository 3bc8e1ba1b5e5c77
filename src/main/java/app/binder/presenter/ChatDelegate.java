package app.binder.presenter;

import app.model2.Board;
import app.model2.TaskEntity;
import app.model2.UserBinder;

/**
 * The screen that holds a binder's chat: the chat hands it the items to open, the binder a copy
 * went to, and the board whose members changed.
 */
public interface ChatDelegate {

    void handleItemOpen(TaskEntity item, boolean forceOpen);

    void openTargetBinderAfterCopied(UserBinder binder);

    void onBoardUpdated(Board board);
}
