// Stand-in for Firebase Authentication's user (com.google.firebase.auth.FirebaseUser).
package com.google.firebase.auth;

public class FirebaseUser {

    private final String mPhoneNumber;

    FirebaseUser(String phoneNumber) {
        mPhoneNumber = phoneNumber;
    }

    /**
     * As typed; Firebase returns E.164.
     */
    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    @Override
    public String toString() {
        return "FirebaseUser{phoneNumber=" + mPhoneNumber + "}";
    }
}
