/*
 * Wraps one UserBinder, set once at construction.
 */
package app.model;

import app.model2.UserBinder;

public class ItemHolder {
    private UserBinder item;

    public UserBinder getItem() {
        return this.item;
    }

    public ItemHolder(UserBinder binder) {
        this.item = binder;
    }
}
