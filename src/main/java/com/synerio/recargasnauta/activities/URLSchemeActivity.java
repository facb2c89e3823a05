/*
 * Starts InitializerActivity and finishes at once, so launching this activity always lands on the
 * initializer and leaves nothing of itself on the back stack.
 */
package com.synerio.recargasnauta.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.synerio.recargasnauta.utils.Constants;

public class URLSchemeActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(Constants.LOG_TAG, "*********** WEBHOOK!!!");
        Intent i = new Intent(this, InitializerActivity.class);
        this.startActivity(i);
        this.finish();
    }
}
