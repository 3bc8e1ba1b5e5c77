/*
 * Returns Arrays.asList of the array: a fixed-size list backed by it.
 */
package util.list;

import java.util.Arrays;
import java.util.List;

class ListUtils {
    ListUtils() {
    }

    static <T> List<T> asList(T[] array) {
        return Arrays.asList(array);
    }
}
