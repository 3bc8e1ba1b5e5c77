package app.datepicker;

import app.action2.FeedView;
import app.model2.Folder;
import app.model2.Todo;

import java.util.List;

public interface TodoDetailView extends FeedView {
    void showAttachments(List<Folder> folderList);

    void showCopyOrMove(boolean isMove);

    void showDueDate(long timeInMillis);

    void refreshAttachments();

    void refreshTodo();

    void onRegularObjectEdited();

    void onFlowStepEdited();

    void setCompleted(boolean isCompleted);

    void onFlowStepAdded();

    void showAssignee();

    void onTodoMoved();

    void onTodoCopied();

    void showTodo(Todo baseObject);
}
