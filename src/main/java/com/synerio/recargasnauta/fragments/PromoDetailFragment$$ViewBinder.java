/*
 * Binds the promo detail layout's views to a PromoDetailFragment and routes its four clickable
 * views to the fragment's handler methods. bind() fills nine view fields, attaching a click
 * listener to three of them along the way, and wires one click-only view. unbind() clears those
 * nine fields again. The fragment calls bind through ButterKnife.bind in onCreateView.
 */
package com.synerio.recargasnauta.fragments;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.synerio.recargasnauta.R;

/**
 * Binds by view id only, so the layout passed as source must contain every id listed here. Each
 * lookup goes through findRequiredView, which fails with the quoted description when an id is
 * absent.
 */
public class PromoDetailFragment$$ViewBinder<T extends PromoDetailFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    target.mImage = finder.castView((View) finder.findRequiredView(source, R.id.image, "field 'mImage'"), R.id.image, "field 'mImage'");
    target.mDescription = finder.castView((View) finder.findRequiredView(source, R.id.description, "field 'mDescription'"), R.id.description, "field 'mDescription'");
    target.mTitle = finder.castView((View) finder.findRequiredView(source, R.id.title, "field 'mTitle'"), R.id.title, "field 'mTitle'");
    target.mFooter = finder.castView((View) finder.findRequiredView(source, R.id.footer, "field 'mFooter'"), R.id.footer, "field 'mFooter'");
    View view;
    // A single lookup serves both the field and the click handler, which is why the description
    // mentions both.
    view = (View) finder.findRequiredView(source, R.id.button_fb, "field 'mButtonFb' and method 'onFbPressed'");
    target.mButtonFb = finder.castView(view, R.id.button_fb, "field 'mButtonFb'");
    // DebouncingOnClickListener drops a second click that arrives before the first has been
    // handled, so one fast double tap runs onFbPressed once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onFbPressed(v);
      }
    });
    view = (View) finder.findRequiredView(source, R.id.button_action, "field 'mButtonAction' and method 'onActionPressed'");
    target.mButtonAction = finder.castView(view, R.id.button_action, "field 'mButtonAction'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onActionPressed(v);
      }
    });
    view = (View) finder.findRequiredView(source, R.id.button_valorar, "field 'mButtonRate' and method 'onRatePressed'");
    target.mButtonRate = finder.castView(view, R.id.button_valorar, "field 'mButtonRate'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onRatePressed(v);
      }
    });
    target.mActionContainer = finder.castView((View) finder.findRequiredView(source, R.id.action_container, "field 'mActionContainer'"), R.id.action_container, "field 'mActionContainer'");
    target.mRankingContainer = finder.castView((View) finder.findRequiredView(source, R.id.ranking_container, "field 'mRankingContainer'"), R.id.ranking_container, "field 'mRankingContainer'");
    // button_ranking only gets a click handler and no field, so unbind has nothing of it to clear.
    view = (View) finder.findRequiredView(source, R.id.button_ranking, "method 'onRankingPressed'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onRankingPressed(v);
      }
    });
  }

  /**
   * Nulls the nine bound fields so the fragment holds no views after its view is gone. The click
   * listeners stay attached to the views themselves.
   */
  @Override public void unbind(T target) {
    target.mImage = null;
    target.mDescription = null;
    target.mTitle = null;
    target.mFooter = null;
    target.mButtonFb = null;
    target.mButtonAction = null;
    target.mButtonRate = null;
    target.mActionContainer = null;
    target.mRankingContainer = null;
  }
}
