/*
 * Holds one entry of a binder list: the search item it refers to, a display name, its position in
 * the list and a flag. Values are set only through the constructors, and the entity, name and
 * position have getters.
 */
package app.binder.files;

import app.interactor.SearchInteractor;

public class BinderItemRef {
    private String name;
    private SearchInteractor.SearchItem entity;
    private int position;
    private boolean flagged;

    public BinderItemRef(int position, SearchInteractor.SearchItem entity, String name) {
        this.position = position;
        this.entity = entity;
        this.name = name;
    }

    public SearchInteractor.SearchItem getEntity() {
        return entity;
    }

    public String getName() {
        return name;
    }

    public int getPosition() {
        return position;
    }

    /**
     * Same as the three-argument constructor but also sets the flag, which the other constructor
     * leaves false.
     */
    public BinderItemRef(int position, SearchInteractor.SearchItem entity, String name, boolean flagged) {
        this.position = position;
        this.entity = entity;
        this.name = name;
        this.flagged = flagged;
    }
}
