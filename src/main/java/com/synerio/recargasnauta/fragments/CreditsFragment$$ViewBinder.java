/*
 * Connects CreditsFragment's annotated fields and click handlers to the views of an inflated
 * layout. bind looks up eight required views by id, casts each to its field's type and assigns it
 * to the target, and it attaches click listeners to the progress button and the video card. unbind
 * clears the same eight fields so the fragment no longer holds views after teardown.
 */
package com.synerio.recargasnauta.fragments;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.synerio.recargasnauta.R;

public class CreditsFragment$$ViewBinder<T extends CreditsFragment> implements ButterKnife.ViewBinder<T> {
  /**
   * Each findRequiredView call fails if the id is missing, and the quoted description names the
   * field and method in that error. The button and the card get a DebouncingOnClickListener, which
   * filters rapid repeat taps before forwarding to onCompletedPressed or onVideoPressed.
   */
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.progress_bar_2, "field 'mProgressBar'");
    target.mProgressBar = finder.castView(view, R.id.progress_bar_2, "field 'mProgressBar'");
    view = finder.findRequiredView(source, R.id.progreso, "field 'mProgressTextView'");
    target.mProgressTextView = finder.castView(view, R.id.progreso, "field 'mProgressTextView'");
    view = finder.findRequiredView(source, R.id.progress_desc, "field 'mProgressDesc'");
    target.mProgressDesc = finder.castView(view, R.id.progress_desc, "field 'mProgressDesc'");
    view = finder.findRequiredView(source, R.id.progress_button, "field 'mProgressButton' and method 'onCompletedPressed'");
    target.mProgressButton = finder.castView(view, R.id.progress_button, "field 'mProgressButton'");
    // The listener is attached to the same view object just cast into mProgressBar's sibling
    // field, so reassigning view afterwards does not affect it.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCompletedPressed(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.button_video, "field 'mImageBg' and method 'onVideoPressed'");
    target.mImageBg = finder.castView(view, R.id.button_video, "field 'mImageBg'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onVideoPressed(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.button_video_image, "field 'mImage'");
    target.mImage = finder.castView(view, R.id.button_video_image, "field 'mImage'");
    view = finder.findRequiredView(source, R.id.loading, "field 'mLoading'");
    target.mLoading = finder.castView(view, R.id.loading, "field 'mLoading'");
    view = finder.findRequiredView(source, R.id.loading_ad, "field 'mLoadingAd'");
    target.mLoadingAd = finder.castView(view, R.id.loading_ad, "field 'mLoadingAd'");
  }

  /**
   * Nulls every field that bind set. The click listeners stay on the views, which are discarded
   * with the layout.
   */
  @Override
  public void unbind(T target) {
    target.mProgressBar = null;
    target.mProgressTextView = null;
    target.mProgressDesc = null;
    target.mProgressButton = null;
    target.mImageBg = null;
    target.mImage = null;
    target.mLoading = null;
    target.mLoadingAd = null;
  }
}
