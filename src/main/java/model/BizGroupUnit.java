package model;

import app.model2.Entity;

/**
 * A unit of a business group (an org's department or similar), as found by a contact search: its
 * name and the search score.
 */
public class BizGroupUnit extends Entity {

    public BizGroupUnit() {
    }

    public BizGroupUnit(String objectId, String itemId) {
        super(objectId, itemId);
    }

    public String getName() {
        return getStringProperty("name");
    }

    /** The search score; Float.MAX_VALUE (unset) when the unit carries none. */
    public float getScore() {
        return getFloatProperty("score", Float.MAX_VALUE);
    }
}
