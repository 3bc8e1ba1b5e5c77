/*
 * Carries a Category's object id and item id as a parcelable value and rebuilds a Category from
 * them.
 */
package com.belrazo.binder.ui.vo;

import app.model2.Category;

import org.parceler.Parcel;

@Parcel
public class UserCategoryVO extends EntityVO {
    public static final String NAME = "UserCategoryVO";

    public void copyFrom(Category userCategoryObj) {
        setObjectId(userCategoryObj.getObjectId());
        setItemId(userCategoryObj.getId());
    }

    public Category toUserCategory() {
        // Each call returns a new Category with only its object id and id set here.
        Category category = new Category();
        category.setObjectId(getObjectId());
        category.setId(getItemId());
        return category;
    }
}
