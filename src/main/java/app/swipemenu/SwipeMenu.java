package app.swipemenu;

import java.util.ArrayList;
import java.util.List;

/** The items shown behind a row while it is swiped, in order from the row's edge outwards. */
public class SwipeMenu {
    private final List<SwipeMenuItem> items = new ArrayList<>();

    public void addMenuItem(SwipeMenuItem item) {
        items.add(item);
    }

    public List<SwipeMenuItem> getMenuItems() {
        return items;
    }
}
