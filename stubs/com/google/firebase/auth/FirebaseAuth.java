// Stand-in for Firebase Authentication (com.google.firebase.auth.FirebaseAuth): keeps the signed-in
// user in memory for the running process.
package com.google.firebase.auth;

public class FirebaseAuth {

    private static final FirebaseAuth sInstance = new FirebaseAuth();

    private FirebaseUser mCurrentUser;

    public static FirebaseAuth getInstance() {
        return sInstance;
    }

    /**
     * Lost on process restart; Firebase Authentication persists it on the device.
     */
    public FirebaseUser getCurrentUser() {
        return mCurrentUser;
    }

    /** Makes a user with this phone number the current one (the sign-in screen calls it; a test may too). */
    public void signInWithPhoneNumber(String phoneNumber) {
        mCurrentUser = new FirebaseUser(phoneNumber);
    }

    public void signOut() {
        mCurrentUser = null;
    }
}
