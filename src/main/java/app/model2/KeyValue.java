package app.model2;

public class KeyValue extends Entity {

    public KeyValue() {}
    public String getKey() {
        return getString("key");
    }

    public String getValue() {
        return getString("value");
    }

    /**
     * Reads int_value as a long despite the method name.
     */
    public long getIntValue() {
        return getLong("int_value");
    }
}
