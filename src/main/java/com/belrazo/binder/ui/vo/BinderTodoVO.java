package com.belrazo.binder.ui.vo;

import org.parceler.Parcel;

import app.model2.Entity;
import app.model2.Todo;

/** The ids of a Todo, to rebuild it on the other side of an intent. */
@Parcel
public class BinderTodoVO extends EntityVO {

    public void copyFrom(Entity entity) {
        setObjectId(entity.getObjectId());
        setItemId(entity.getId());
    }

    public Todo toBinderTodo() {
        Todo entity = new Todo();
        entity.setObjectId(getObjectId());
        entity.setId(getItemId());
        return entity;
    }
}
