/*
 * Entity built from a key and value, adding no members of its own.
 */
package app.model2;

public class ReadOnlyEntity extends Entity {

    public ReadOnlyEntity(String key, String value) {
        super(key, value);
    }

}
