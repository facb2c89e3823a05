// Stand-in for the AdColony SDK's full-screen ad activity: a plain screen that reports onOpened when
// created, onClicked when the ad text is tapped and onClosed when it finishes (close button or back).
package com.adcolony.sdk;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdColonyAdActivity extends Activity {

    static AdColonyInterstitial sAd;

    private AdColonyInterstitial mAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAd = sAd;
        sAd = null;
        if (mAd == null) {
            finish();
            return;
        }

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        TextView ad = new TextView(this);
        ad.setText("Ad");
        ad.setTextColor(Color.WHITE);
        ad.setTextSize(32);
        ad.setGravity(Gravity.CENTER);
        ad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap reports only onClicked. Nothing here calls onLeftApplication, which the
                // SDK calls when a click takes the user out of the app.
                mAd.mListener.onClicked(mAd);
            }
        });
        root.addView(ad, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        Button close = new Button(this);
        close.setText("X");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        root.addView(close, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));

        setContentView(root);
        mAd.mListener.onOpened(mAd);
    }

    @Override
    public void finish() {
        close();
        super.finish();
    }

    @Override
    protected void onDestroy() {
        close();
        super.onDestroy();
    }

    private void close() {
        if (mAd != null) {
            AdColonyInterstitial ad = mAd;
            mAd = null;
            ad.mListener.onClosed(ad);
        }
    }
}
