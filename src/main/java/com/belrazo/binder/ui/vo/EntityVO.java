package com.belrazo.binder.ui.vo;

/**
 * Base of the value objects that screens pass to each other in intents and arguments: the object
 * id and the item id of an entity, from which the receiver rebuilds it.
 */
public class EntityVO {
    String objectId;
    String itemId;

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }
}
