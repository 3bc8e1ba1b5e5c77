package events;

import app.model2.UserBinder;

/** Posted on the event bus to have the chat screen show another binder: the target. */
public class BinderEvent {

    private final UserBinder target;

    public BinderEvent(UserBinder target) {
        this.target = target;
    }

    public UserBinder getTarget() {
        return target;
    }
}
