package app.activitylog;

/**
 * A to-do forwarded from one binder to another, as the activity log records it. Written to JSON by Gson under these field names.
 */
public class TodoForwardLog {

    private String fromName;
    private String toName;
    private String todoName;

    public void setFromName(String fromName) {
        this.fromName = fromName;
    }

    public void setToName(String toName) {
        this.toName = toName;
    }

    public void setTodoName(String todoName) {
        this.todoName = todoName;
    }
}
