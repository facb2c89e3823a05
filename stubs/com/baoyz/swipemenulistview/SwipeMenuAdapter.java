// Stand-in for the swipe-menu list library's adapter wrapper (com.baoyz.swipemenulistview.SwipeMenuAdapter):
// what SwipeMenuListView.getAdapter() returns; it wraps each row of the app's adapter in a
// SwipeMenuLayout (the row's view, then its menu).
package com.baoyz.swipemenulistview;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

public class SwipeMenuAdapter implements WrapperListAdapter {

    private final SwipeMenuListView mListView;
    private final ListAdapter mAdapter;

    SwipeMenuAdapter(SwipeMenuListView listView, ListAdapter adapter) {
        mListView = listView;
        mAdapter = adapter;
    }

    @Override
    public ListAdapter getWrappedAdapter() {
        return mAdapter;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SwipeMenuLayout row;
        if (convertView instanceof SwipeMenuLayout) {
            row = (SwipeMenuLayout) convertView;
            row.setContentView(mAdapter.getView(position, row.getContentView(), parent));
        } else {
            // The library tags each new menu with the row's view type before calling the creator.
            // Here the menu has no view type, so a creator cannot give different menus to
            // different row types.
            SwipeMenu menu = new SwipeMenu();
            if (mListView.getMenuCreator() != null) {
                mListView.getMenuCreator().create(menu);
            }
            row = new SwipeMenuLayout(parent.getContext(), mListView, menu);
            row.setContentView(mAdapter.getView(position, null, parent));
        }
        row.setPosition(position);
        row.close();
        return row;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return mAdapter.areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(int position) {
        return mAdapter.isEnabled(position);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        mAdapter.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        mAdapter.unregisterDataSetObserver(observer);
    }

    @Override
    public int getCount() {
        return mAdapter.getCount();
    }

    @Override
    public Object getItem(int position) {
        return mAdapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return mAdapter.getItemId(position);
    }

    @Override
    public boolean hasStableIds() {
        return mAdapter.hasStableIds();
    }

    @Override
    public int getItemViewType(int position) {
        return mAdapter.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        return mAdapter.getViewTypeCount();
    }

    @Override
    public boolean isEmpty() {
        return mAdapter.isEmpty();
    }
}
