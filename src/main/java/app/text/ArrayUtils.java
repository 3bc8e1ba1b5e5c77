/*
 * Helpers that tolerate null, for copying an array and finding an element's index, with -1 meaning
 * not found.
 */
package app.text;

@Deprecated
public class ArrayUtils {

    /**
     * A shallow copy: the new array holds the same element references, and null input gives null.
     */
    public static <T> T[] cloneArray(final T[] array) {

        if (array == null) {
            return null;
        }
        return array.clone();
    }

    public static int indexOf(final Object[] array, final Object objectToFind) {
        return indexOfFrom(array, objectToFind, 0);
    }

    /**
     * A negative start is treated as 0, and a start at or past the length finds nothing. Null is
     * matched by identity and other values by equals, and only when the value is an instance of
     * the array's element type, so looking for an Integer in a String[] returns -1 at once.
     */
    public static int indexOfFrom(final Object[] array, final Object objectToFind, int startIndex) {

        if (array == null) {
            return -1;

        }

        if (startIndex < 0) {
            startIndex = 0;
        }

        if (objectToFind == null) {
            for (int i = startIndex; i < array.length; i++) {
                if (array[i] == null) {
                    return i;
                }
            }
        } else if (array.getClass().getComponentType().isInstance(objectToFind)) {
            for (int i = startIndex; i < array.length; i++) {
                if (objectToFind.equals(array[i])) {
                    return i;
                }
            }
        }
        return -1;
    }
}
