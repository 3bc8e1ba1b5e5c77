/*
 * Wraps a model category as a category contract, copying its sequence, name and personal flag into
 * fields once at construction.
 */
package app.chat3;

import app.entity.CategoryContract;

public class Category implements CategoryContract {

    private final app.model2.Category source;
    private final String categoryId;
    private final String categoryName;
    private final boolean isDefault;

    public Category(app.model2.Category category) {
        source = category;
        // The numeric sequence becomes the id as text, e.g. sequence 7 gives "7"; the personal
        // flag is what toString reports as the default flag.
        categoryId = String.valueOf(category.getSequence());
        categoryName = category.getName();
        isDefault = category.isPersonal();
    }

    @Override
    public String toString() {
        return "Category{" +
                "mId='" + categoryId + '\'' +
                ", mName='" + categoryName + '\'' +
                ", mIsDefault'" + isDefault + '\'' +
                '}';
    }
}
