// Stand-in for FirebaseUI Auth (com.firebase.ui.auth.AuthUI): the sign-in intent opens
// PhoneSignInActivity, which signs in with the phone number typed there. Only phone sign-in exists.
package com.firebase.ui.auth;

import android.content.Context;
import android.content.Intent;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;

import java.util.List;

public class AuthUI {

    public static final String PHONE_VERIFICATION_PROVIDER = "phone";

    private static final AuthUI sInstance = new AuthUI();

    public static AuthUI getInstance() {
        return sInstance;
    }

    /**
     * Signs out at once and returns nothing, unlike FirebaseUI, whose signOut returns a Task.
     */
    public void signOut(Context context) {
        FirebaseAuth.getInstance().signOut();
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    public static class SignInIntentBuilder {

        /**
         * Ignores the list; FirebaseUI offers each listed provider.
         */
        public SignInIntentBuilder setProviders(List<IdpConfig> providers) {
            return this;
        }

        public SignInIntentBuilder setIsSmartLockEnabled(boolean enabled) {
            return this;
        }

        public Intent build() {
            return new Intent(FirebaseApp.getInstance().getApplicationContext(), PhoneSignInActivity.class);
        }
    }

    public static class IdpConfig {

        private IdpConfig() {
        }

        public static class Builder {

            public Builder(String providerId) {
            }

            public IdpConfig build() {
                return new IdpConfig();
            }
        }
    }
}
