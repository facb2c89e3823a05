/*
 * Built in code only, with the page count and page width fixed at construction; super handles
 * dragging and flinging first, and the snap then replaces where a fling would stop.
 */
package com.synerio.recargasnauta.views;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * Horizontal pager of a fixed number of pages of the same width: when the finger is lifted it
 * scrolls to the nearest whole page.
 */
public class CustomHorizontalScrollView extends HorizontalScrollView {

    private int mPages;
    private int mPageWidth;

    public CustomHorizontalScrollView(Context context, int pages, int pageWidth) {
        super(context);
        mPages = pages;
        mPageWidth = pageWidth;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = super.onTouchEvent(ev);
        if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            // Adding half a page rounds to the nearest page: width 300 and scrollX 449 give 599 /
            // 300 = 1, a scroll to 300; scrollX 450 gives page 2, a scroll to 600. pageWidth must
            // not be 0.
            int page = (getScrollX() + mPageWidth / 2) / mPageWidth;
            page = Math.max(0, Math.min(mPages - 1, page));
            smoothScrollTo(page * mPageWidth, 0);
            handled = true;
        }
        return handled;
    }
}
