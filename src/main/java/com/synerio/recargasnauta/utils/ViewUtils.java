/*
 * Alpha fades through View.animate(); fadeIn and fadeOut drive the same animator of a view, so a
 * new fade replaces one still running.
 */
package com.synerio.recargasnauta.utils;

import android.graphics.drawable.Drawable;
import android.view.View;

public class ViewUtils {

    /**
     * Makes the view VISIBLE at once and animates its alpha up to 1. A hidden view starts from
     * alpha 0.
     */
    public static void fadeIn(View v, long durationMs) {
        // An already visible view keeps its current alpha and animates from there, e.g. from 0.4
        // partway through a fadeOut.
        if (v.getVisibility() != View.VISIBLE) {
            v.setAlpha(0f);
            v.setVisibility(View.VISIBLE);
        }
        v.animate().alpha(1f).setDuration(durationMs).start();
    }

    /**
     * Animates the alpha down to 0, then makes the view INVISIBLE and gives back alpha 1, so a later
     * setVisibility(VISIBLE) shows it again. A fadeIn before the end cancels the hiding.
     */
    public static void fadeOut(final View v, long durationMs) {
        v.animate().alpha(0f).setDuration(durationMs).withEndAction(new Runnable() {
            @Override
            public void run() {
                // Restoring alpha 1 after hiding means the next fadeIn sees a view that is not
                // VISIBLE and starts again from 0.
                v.setVisibility(View.INVISIBLE);
                v.setAlpha(1f);
            }
        }).start();
    }

    public static void setBackground(View v, Drawable d) {
        v.setBackground(d);
    }
}
