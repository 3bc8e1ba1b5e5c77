package app.chat3;

import android.os.Parcel;
import android.os.Parcelable;

import com.belrazo.util.Log;

import java.util.Objects;

import app.core.UserModel;
import app.model2.FeedEntry;
import app.model2.Todo;
import app.model2.TaskEntity;

import app.entity.TodoContract;

import app.user.ChatFileContract;

public class TodoImpl implements TodoContract {

    private final TaskEntity todoData;

    public static final Parcelable.Creator<TodoImpl> CREATOR = new Parcelable.Creator<TodoImpl>() {
        @Override
        public TodoImpl createFromParcel(Parcel in) {
            // Reads kind, id and object id, the same order that writeToParcel writes them.
            int todoType = in.readInt();
            String todoId = in.readString();
            String chatId = in.readString();
            // 0 rebuilds a Todo; any other value, not just 1, rebuilds a
            // FeedEntry.
            TaskEntity item = (todoType == 0)? new Todo() : new FeedEntry();
            item.setId(todoId);
            item.setObjectId(chatId);
            return new TodoImpl(item);
        }

        @Override
        public TodoImpl[] newArray(int size) {
            return new TodoImpl[size];
        }
    };
    private final ChatFileContract creator;
    private final ChatFileContract assignee;
    private final String title;
    private final long dueDate;
    private final long createDate;
    private final boolean flag;
    private final boolean completed;

    public TodoImpl(TaskEntity todo) {
        this.todoData = todo;
        // Creator and assignee stay null when the entity has none; otherwise each is wrapped in a
        // new UserModel.
        this.creator = (todo.getCreator() != null) ? new UserModel(todo.getCreator()): null;
        this.assignee = (todo.getAssignee() != null) ? new UserModel(todo.getAssignee()) : null;
        this.title = todo.getName();
        this.dueDate = todo.getDueTime();
        this.createDate = todo.getCreatedTime();
        this.flag = todo.isMarked();
        Log.d("Todo", "TodoImpl: mFlag={}", flag);
        this.completed = todo.isCompleted();
    }

    public TaskEntity getTodoData(){
        return todoData;
    }

    /** The same as getTodoData. */
    public TaskEntity getTodo() {
        return todoData;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Only the wrapped entities are compared; the copied fields are ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TodoImpl todo = (TodoImpl) o;
        return todoData.equals(todo.todoData);
    }

    @Override
    public int hashCode() {
        return Objects.hash(todoData);
    }

    @Override
    public String toString() {
        return "Todo{" +
                "mCreator=" + creator +
                ", mAssignee=" + assignee +
                ", mTitle='" + title + '\'' +
                ", mDueDate=" + dueDate +
                ", mCreateDate=" + createDate +
                ", mChat=" + todoData.getStatus() +
                ", mFlag=" + flag +
                ", mCompleted=" + completed +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (todoData instanceof Todo) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
        }
        dest.writeString(todoData.getId());
        dest.writeString(todoData.getObjectId());
    }
}
