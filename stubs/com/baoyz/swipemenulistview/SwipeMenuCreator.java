// Stand-in for the swipe-menu list library's menu creator (com.baoyz.swipemenulistview.SwipeMenuCreator):
// called once for each new row to fill its menu.
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {

    void create(SwipeMenu menu);
}
