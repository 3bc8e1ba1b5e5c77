/*
 * Holds a name and a ContactScope for subclasses that act as GroupRepository list callbacks.
 */
package app.contacts2;

import app.binder2.GroupRepository;

public abstract class TeamItemBase implements GroupRepository.ListCallback {

    String name;
    ContactScope listener;

    public TeamItemBase(String name, ContactScope listener) {
        this.name = name;
        this.listener = listener;
    }
}
