/*
 * Rolling bar graph of audio levels: updateWithLevel writes into a ring of 40 slots and onDraw
 * reads that ring from the oldest slot to the newest. Both synchronize on the view, so drawing
 * never sees a half-advanced mNext.
 */
package com.synerio.recargasnauta.audio;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.synerio.recargasnauta.R;

/**
 * Draws the last audio levels as bars around the middle line, newest on the right. Levels come
 * from the recording threads (0 when idle, up to about 8); the caller invalidates on the UI thread.
 */
public class WaveformView extends View {
    private static final int MAX_LEVEL = 8;
    private static final int HISTORY = 40;
    private final int[] mLevels = new int[HISTORY];
    private int mNext = 0;
    private Paint mPaint;

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(ContextCompat.getColor(context, R.color.recargadobleacuba));
    }

    /**
     * Safe to call from any thread: it only stores the level.
     */
    public synchronized void updateWithLevel(int level) {
        // Levels are clamped to 0..8 before storing; mNext then points at the oldest slot, which
        // the next level overwrites.
        mLevels[mNext] = Math.max(0, Math.min(MAX_LEVEL, level));
        mNext = (mNext + 1) % HISTORY;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float barWidth = (float) getWidth() / HISTORY;
        float middle = getHeight() / 2f;
        for (int i = 0; i < HISTORY; i++) {
            int level = mLevels[(mNext + i) % HISTORY];
            // Silence still shows a thin line
            float half = Math.max(1f, middle * level / MAX_LEVEL);
            // E.g. width 400 gives slots of 10, each bar from left + 2 to left + 8; height 100
            // gives middle 50, and level 4 gives half 50 * 4 / 8 = 25, a bar from 25 to 75.
            float left = i * barWidth;
            canvas.drawRect(left + barWidth * 0.2f, middle - half, left + barWidth * 0.8f, middle + half, mPaint);
        }
    }
}
