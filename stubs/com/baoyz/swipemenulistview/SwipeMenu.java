// Stand-in for the swipe-menu list library's row menu (com.baoyz.swipemenulistview.SwipeMenu): the items
// shown, left to right, when a row is swiped.
package com.baoyz.swipemenulistview;

import java.util.ArrayList;
import java.util.List;

public class SwipeMenu {

    private final List<SwipeMenuItem> mItems = new ArrayList<SwipeMenuItem>();

    /**
     * The library's SwipeMenu takes a Context and carries a view type, while this one holds only
     * the items.
     */
    SwipeMenu() {
    }

    public void addMenuItem(SwipeMenuItem item) {
        mItems.add(item);
    }

    List<SwipeMenuItem> getMenuItems() {
        return mItems;
    }
}
