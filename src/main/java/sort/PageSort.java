package sort;

/**
 * The sort that the page viewer opens with: the navigator sends a sort type's value as
 * "sortType" (-1 when there is none) and an ordering's value as "sortOrdering" (0 by default).
 */
public class PageSort {

    public static final class SortType {
        private final int value;

        public SortType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public static final class SortOrdering {
        private final int value;

        public SortOrdering(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
