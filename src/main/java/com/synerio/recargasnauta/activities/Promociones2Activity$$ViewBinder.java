/*
 * Wires the back button of a Promociones2Activity to its onButtonBackPressed handler through a
 * debouncing click listener; findRequiredView throws at bind time if the button is absent, and
 * unbind has nothing to release.
 */
package com.synerio.recargasnauta.activities;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.synerio.recargasnauta.R;

public class Promociones2Activity$$ViewBinder<T extends Promociones2Activity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.button_back, "method 'onButtonBackPressed'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clickedView) {
        target.onButtonBackPressed(clickedView);
      }
    });
  }

  @Override public void unbind(T target) {
  }
}
