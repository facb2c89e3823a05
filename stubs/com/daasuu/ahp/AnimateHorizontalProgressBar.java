// Stand-in for the animated horizontal progress bar (com.daasuu.ahp.AnimateHorizontalProgressBar): a
// horizontal ProgressBar whose setProgressWithAnim animates to the new value. No custom XML attributes.
package com.daasuu.ahp;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class AnimateHorizontalProgressBar extends ProgressBar {

    public AnimateHorizontalProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }

    public void setProgressWithAnim(int progress) {
        setProgress(progress, true);
    }
}
