/*
 * Reads a category's name, sequence and type; a category_type of 0 counts as personal.
 */
package app.model2;

public class Category extends Entity {
    public String getName() {
        return super.getStringProperty("name");
    }

    public long getSequence() {
        return super.getLongProperty("sequence");
    }

    public boolean isPersonal() {
        return super.getIntProperty("category_type") == 0;
    }
}
