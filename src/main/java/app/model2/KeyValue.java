/*
 * Reads an entity's key and value as strings, and its int_value as a long.
 */
package app.model2;

public class KeyValue extends Entity {

    public KeyValue() {}
    public String getKey() {
        return getStringProperty("key");
    }

    public String getValue() {
        return getStringProperty("value");
    }

    public long getIntValue() {
        return getLongProperty("int_value");
    }
}
