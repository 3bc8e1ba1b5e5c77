package app.model2;

public class Category extends Entity {
    public String getName() {
        return super.getString("name");
    }

    public long getSequence() {
        return super.getLong("sequence");
    }

    public boolean isPersonal() {
        // A category_type of 0 means personal. Any other value does not.
        return super.getInt("category_type") == 0;
    }
}
