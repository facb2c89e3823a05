// Stand-in for the swipe-menu list view (com.baoyz.swipemenulistview.SwipeMenuListView): a ListView
// whose rows slide left on a horizontal swipe to show the buttons the SwipeMenuCreator added; a tap
// on a button calls the OnMenuItemClickListener, and the row closes unless it returns true.
// No custom XML attributes.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;
import android.widget.ListView;

public class SwipeMenuListView extends ListView {

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    private final int mTouchSlop;
    private SwipeMenuCreator mMenuCreator;
    private OnMenuItemClickListener mOnMenuItemClickListener;
    private SwipeMenuLayout mTouchRow;
    private SwipeMenuLayout mOpenRow;
    private float mDownX;
    private float mDownY;
    private int mDownScroll;
    private boolean mMaybeSwipe;
    private boolean mSwiping;

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(new SwipeMenuAdapter(this, adapter));
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        mMenuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mOnMenuItemClickListener = listener;
    }

    SwipeMenuCreator getMenuCreator() {
        return mMenuCreator;
    }

    void onMenuItemClick(SwipeMenuLayout row, int index) {
        if (mOnMenuItemClickListener == null
                || !mOnMenuItemClickListener.onMenuItemClick(row.getPosition(), row.getMenu(), index)) {
            row.close();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            touchDown(ev);
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && isSwipe(ev)) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            touchDown(ev);
        } else if (action == MotionEvent.ACTION_MOVE && (mSwiping || isSwipe(ev))) {
            if (!mSwiping) {
                // From here the gesture belongs to the row: the list stops scrolling or clicking.
                mSwiping = true;
                MotionEvent cancel = MotionEvent.obtain(ev);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.onTouchEvent(cancel);
                cancel.recycle();
            }
            mTouchRow.swipeTo(mDownScroll + (int) (mDownX - ev.getX()));
            return true;
        } else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mSwiping) {
            mSwiping = false;
            // Only distance counts here; the library also opens the row on a quick fling shorter
            // than half the menu.
            if (mTouchRow.getScrollX() > mTouchRow.getMenuWidth() / 2) {
                mTouchRow.open();
                mOpenRow = mTouchRow;
            } else {
                mTouchRow.close();
            }
            return true;
        }
        return super.onTouchEvent(ev);
    }

    private void touchDown(MotionEvent ev) {
        mDownX = ev.getX();
        mDownY = ev.getY();
        mSwiping = false;
        View child = getChildAt(pointToPosition((int) mDownX, (int) mDownY) - getFirstVisiblePosition());
        if (child instanceof SwipeMenuLayout && ((SwipeMenuLayout) child).getMenuWidth() > 0) {
            mTouchRow = (SwipeMenuLayout) child;
        } else {
            mTouchRow = null;
        }
        mMaybeSwipe = mTouchRow != null;
        mDownScroll = mTouchRow != null ? mTouchRow.getScrollX() : 0;
        // Touching anywhere else closes the row left open.
        if (mOpenRow != null && mOpenRow != mTouchRow) {
            mOpenRow.close();
            mOpenRow = null;
        }
    }

    /** A swipe is a move mostly sideways past the touch slop; a mostly vertical move rules it out for the gesture. */
    private boolean isSwipe(MotionEvent ev) {
        if (!mMaybeSwipe) {
            return false;
        }
        float dx = Math.abs(ev.getX() - mDownX);
        float dy = Math.abs(ev.getY() - mDownY);
        if (dy > mTouchSlop && dy >= dx) {
            mMaybeSwipe = false;
            return false;
        }
        return dx > mTouchSlop && dx > dy;
    }
}
