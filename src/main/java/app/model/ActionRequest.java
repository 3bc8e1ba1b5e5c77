/*
 * Describes one action the user asked for. The kind, key and target binder are fixed at
 * construction, while the title, label and callback item stay null until they are set.
 */
package app.model;

import app.model2.FolderItem;
import app.model2.UserBinder;

public class ActionRequest {
    private String title;
    private ActionKind kind;
    private String key;
    private UserBinder target;
    private String label;
    private FolderItem callback;

    public ActionRequest(ActionKind kind, String key, UserBinder target) {
        this.kind = kind;
        this.key = key;
        this.target = target;
    }

    public UserBinder getTarget() {
        return this.target;
    }

    public FolderItem getCallback() {
        return this.callback;
    }

    public String getTitle() {
        return this.title;
    }

    public String getLabel() {
        return this.label;
    }

    public String getKey() {
        return this.key;
    }

    public ActionKind getKind() {
        return this.kind;
    }

    public void setCallback(FolderItem callback) {
        this.callback = callback;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * The kinds of action a request can carry, such as starting a voice or video meet, scheduling
     * one, or creating a folder, whiteboard or action object.
     */
    public enum ActionKind {
        FEED_CREATED,
        VOICE_MEET_NOW,
        VIDEO_MEET_NOW,
        MEET_SCHEDULED,
        CREATE_FOLDER,
        CREATE_WHITEBOARD,
        CREATE_ACTION_OBJ,
        NAVIGATE_TO_CALL_NOW
    }
}
