/*
 * Fills the five view fields of a promo row holder from the row view. image, name, dates and
 * container are found as required views and cast to each field's type, while veiled is stored as a
 * plain View with no cast. unbind clears all five fields to null. The holder's constructor reads
 * these fields right after bind runs, so bind must come first.
 */
package com.synerio.recargasnauta.fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import butterknife.ButterKnife;

import com.synerio.recargasnauta.R;

public class PromosFragment$PromoAdapter$ViewHolderProduct$$ViewBinder<T extends com.synerio.recargasnauta.fragments.PromosFragment.PromoAdapter.ViewHolderProduct> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.image, "field 'mImage'");
    target.mImage = finder.castView(view, R.id.image, "field 'mImage'");
    view = finder.findRequiredView(source, R.id.name, "field 'mTitle'");
    target.mTitle = finder.castView(view, R.id.name, "field 'mTitle'");
    view = finder.findRequiredView(source, R.id.dates, "field 'mDates'");
    target.mDates = finder.castView(view, R.id.dates, "field 'mDates'");
    view = finder.findRequiredView(source, R.id.container, "field 'mBg'");
    target.mBg = finder.castView(view, R.id.container, "field 'mBg'");
    view = finder.findRequiredView(source, R.id.veiled, "field 'mVeiled'");
    target.mVeiled = view;
  }

  @Override public void unbind(T target) {
    target.mImage = null;
    target.mTitle = null;
    target.mDates = null;
    target.mBg = null;
    target.mVeiled = null;
  }
}
