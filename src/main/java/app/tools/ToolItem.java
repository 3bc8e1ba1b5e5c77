package app.tools;

/**
 * One annotation tool of the toolbar: its type (0..11, the toolbar maps each type to its button),
 * whether it is shown, and the id of the button the toolbar assigned to it.
 */
public class ToolItem {
    private final int type;
    private final boolean visible;
    private int viewId = -1;

    public ToolItem(int type, boolean visible) {
        this.type = type;
        this.visible = visible;
    }

    public int getType() {
        return type;
    }

    public boolean isVisible() {
        return visible;
    }

    public int getViewId() {
        return viewId;
    }

    public void setViewId(int viewId) {
        this.viewId = viewId;
    }
}
