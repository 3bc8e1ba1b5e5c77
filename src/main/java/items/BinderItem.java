package items;

import app.model2.UserBinder;

/** A row of a list that stands for a binder (a meet, a workspace or a chat). */
public interface BinderItem {
    UserBinder getBinder();
}
