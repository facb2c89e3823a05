/*
 * Creates, binds and releases GifView instances for GIF assets in a NativeViewFactory, in the same
 * way as the image builder but clearing the view with setGif(null).
 */
package com.inmobi.ads;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

/**
 * GifViewBuilder inherits the basic behavior of ViewBuilder and provides a GifView
 * for gif assets.
 */
final class GifViewBuilder extends NativeViewFactory.ViewBuilder {

    GifViewBuilder(NativeViewFactory nativeViewFactory) {
        nativeViewFactory.super();
    }

    @Override
    protected final View createView(@NonNull Context context) {
        // The view is built from the application context, not from the context passed in.
        return new GifView(context.getApplicationContext());
    }

    @Override
    protected final void bindView(@NonNull View view, @NonNull NativeAsset nativeAsset,
                                  @NonNull ViewBinding viewBinding) {
        super.bindView(view, nativeAsset, viewBinding);
        NativeViewFactory.bindGif((GifView) view, nativeAsset);
    }

    @Override
    public final boolean releaseView(@NonNull View view) {
        // A non-GifView returns false, so only GifViews have their GIF cleared and reach the base
        // release.
        if (!(view instanceof GifView)) return false;
        ((GifView) view).setGif(null);
        return super.releaseView(view);
    }
}
