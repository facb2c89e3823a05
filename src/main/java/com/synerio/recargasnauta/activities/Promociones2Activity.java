/*
 * Hosts one fragment slot that starts on PromosFragment and is swapped by replaceFragment, tagging
 * the fragment "content" so back handling can tell which one is showing. Back from CreditsFragment
 * or PromoDetailFragment returns to a new PromosFragment with a leftward slide; back anywhere else
 * asks whether to leave. It also offers Facebook link sharing, routing activity results through
 * one CallbackManager so share callbacks are delivered.
 */
package com.synerio.recargasnauta.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.synerio.recargasnauta.R;
import com.synerio.recargasnauta.fragments.CreditsFragment;
import com.synerio.recargasnauta.fragments.PromoDetailFragment;
import com.synerio.recargasnauta.fragments.PromosFragment;
import com.synerio.recargasnauta.utils.Constants;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

public class Promociones2Activity extends TabbarActivity {
    /**
     * Created in onCreate and used by every share dialog; onActivityResult forwards to it, so it
     * must exist before any result arrives.
     */
    private CallbackManager mCallbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promociones2);
        ButterKnife.bind(this);
        setupActivity();

        setupFacebook();

        // A null goingBack means the first fragment appears without a slide animation. On a
        // recreation the fragment manager has already put back the one that was shown.
        if (savedInstanceState == null) {
            replaceFragment(PromosFragment.newInstance(), null);
        }
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void setupFacebook() {
        mCallbackManager = CallbackManager.Factory.create();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forwarding lets the Facebook SDK finish the share and invoke the callback registered in
        // shareFb. Each extra is then logged as key, value and class name, with empty strings for
        // a null value.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
        Log.d(Constants.LOG_TAG, this.getClass().getName() + ".onActivityResult");
        Log.d(Constants.LOG_TAG, "data: " + data + ", " + (data != null ? data.getExtras() : "no data"));
        if (data != null && data.getExtras() != null) {
            for (String k : data.getExtras().keySet()) {
                Object value = data.getExtras().get(k);
                Log.d(Constants.LOG_TAG, String.format("%s %s (%s)", k, (value != null ? value.toString() : ""), (value != null ? value.getClass().getName() : "")));
            }
        }
    }

    /**
     * Swaps the fragment in R.id.content: goingBack true slides the new one in from the left,
     * false from the right, and null applies no custom animation.
     */
    public void replaceFragment(@NonNull Fragment fragment, Boolean goingBack) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (goingBack != null) {
            if (goingBack)
                fragmentTransaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right, R.anim.no_anim, R.anim.no_anim);
            else
                fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.no_anim, R.anim.no_anim);
        }
        // Nothing goes on the back stack, so the system back key cannot undo this;
        // onButtonBackPressed instead finds the current fragment by this tag.
        fragmentTransaction.replace(R.id.content, fragment, "content");
        // Does not throw if called after the state was saved, but such a change may be lost if the
        // activity is recreated.
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Shows a share dialog for a link with an image, title and description, and reports the
     * outcome to callback through mCallbackManager.
     */
    public void shareFb(String url, String icono, String title, String text, FacebookCallback callback) {
        Log.d(Constants.LOG_TAG, "Title: " + title);
        Log.d(Constants.LOG_TAG, "Url: "  + url);
        Log.d(Constants.LOG_TAG, "Icono: " + icono);
        Log.d(Constants.LOG_TAG, "Text: " + text);

        ShareDialog shareDialog = new ShareDialog(this);
        shareDialog.registerCallback(mCallbackManager, callback);
        shareDialog.show(new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(url))
                .setImageUrl(Uri.parse(icono))
                .setContentTitle(title)
                .setContentDescription(text)
                .build());
    }

    /**
     * INVISIBLE rather than GONE keeps the button's space, so the header layout does not shift.
     */
    public void navigateUp(boolean show) {
        findViewById(R.id.button_back).setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Skips super, so back never finishes the activity directly; it runs the on-screen button's
     * logic with a null view.
     */
    @Override public void onBackPressed() {
        onButtonBackPressed(null);
    }

    @OnClick(R.id.button_back)
    protected void onButtonBackPressed(View view) {
        Log.d(Constants.LOG_TAG, "Back!");
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("content");
        // Only these two fragments count as nested; any other, or none under the tag, falls
        // through to the exit prompt.
        if (fragment instanceof CreditsFragment || fragment instanceof PromoDetailFragment) {
            Log.d(Constants.LOG_TAG, "Going back!");
            replaceFragment(PromosFragment.newInstance(), true);
        } else {
            Log.d(Constants.LOG_TAG, "Nothing to back!");

            new AlertDialog.Builder(this)
                    .setTitle("Atención")
                    .setMessage("¿Deseas salir de la aplicación?")
                    .setPositiveButton("Sí", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    })
                    .setNegativeButton("No", null)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .show();
        }
    }
}
