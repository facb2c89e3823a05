/*
 * Creates, binds and releases ImageView instances for image assets in a NativeViewFactory;
 * bindView runs the base binding before loading the image, and releaseView clears the image before
 * handing off to the base release.
 */
package com.inmobi.ads;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;

/**
 * ImageViewBuilder inherits the basic behavior of ViewBuilder and provides an ImageView
 * for image assets.
 */
final class ImageViewBuilder extends NativeViewFactory.ViewBuilder {

    ImageViewBuilder(NativeViewFactory nativeViewFactory){
        // ViewBuilder is an inner class, so this qualified super call ties the builder to the
        // given factory instance.
        nativeViewFactory.super();
    }

    @Override
    protected final View createView(@NonNull Context context) {
        Context applicationContext = context.getApplicationContext();
        return new ImageView(applicationContext);
    }

    @Override
    protected final void bindView(@NonNull View view, @NonNull NativeAsset nativeAsset,
                                  @NonNull ViewBinding viewBinding) {
        super.bindView(view, nativeAsset, viewBinding);
        NativeViewFactory.bindImage((ImageView) view, nativeAsset);
    }

    @Override
    public final boolean releaseView(@NonNull View view) {
        // A view of any other type returns false without reaching the base release.
        if (!(view instanceof ImageView)) return false;

        ((ImageView) view).setImageDrawable(null);
        return super.releaseView(view);
    }
}
