/*
 * Connects PromosFragment's two view fields to views in the fragment's layout: bind looks up
 * table_view and table_view_empty as required views, casts each to its field's type and stores it,
 * and unbind sets both fields back to null so the fragment keeps no view references.
 */
package com.synerio.recargasnauta.fragments;

import android.view.View;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.synerio.recargasnauta.R;

public class PromosFragment$$ViewBinder<T extends com.synerio.recargasnauta.fragments.PromosFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.table_view, "field 'mTableView'");
    target.mTableView = finder.castView(view, R.id.table_view, "field 'mTableView'");
    view = finder.findRequiredView(source, R.id.table_view_empty, "field 'mEmptyView'");
    target.mEmptyView = finder.castView(view, R.id.table_view_empty, "field 'mEmptyView'");
  }

  @Override public void unbind(T target) {
    target.mTableView = null;
    target.mEmptyView = null;
  }
}
