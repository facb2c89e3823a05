/*
 * Sets up the process before any activity runs: multidex support is installed first, then the
 * Facebook and Firebase SDKs are initialized, and the object keeps user state shared across
 * screens in memory. Because attachBaseContext runs before onCreate, classes in secondary dex
 * files can already be loaded when the SDKs start. The getters and setters hold the like-required
 * flag, mobile number, SMS count, name and send-balance country for the life of the process only;
 * nothing here saves or restores them.
 */
package com.synerio.recargasnauta;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.synerio.recargasnauta.utils.Constants;
import com.facebook.FacebookSdk;
import com.google.firebase.FirebaseApp;

public class RecargaNautaApp extends MultiDexApplication {

    public Location myLocation;
    /**
     * Starts as true; the other user fields stay null until a screen sets them, so callers must
     * handle null.
     */
    private Boolean mLikeRequired = true;
    private String mMyMobile = null;
    private Integer mMySMS = null;
    private String mMyName = null;
    private String mSendBalanceCountry = null;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(Constants.LOG_TAG, "ReargaNautaApp.onCreate");

        // Facebook is set up before Firebase; both calls happen once per process start.
        setupFacebook();

        // Initializing Firebase SDK
        FirebaseApp.initializeApp(getApplicationContext());
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Must run here rather than in onCreate so that classes outside the main dex can be loaded
        // during SDK setup.
        MultiDex.install(this);
    }


    private void setupFacebook() {
        // Initializing the Facebook SDK
        FacebookSdk.sdkInitialize(this.getApplicationContext());
    }

    public Boolean getLikeRequired() {
        return mLikeRequired;
    }

    public void setLikeRequired(Boolean mLikeRequired) {
        this.mLikeRequired = mLikeRequired;
    }

    public String getMyMobile() {
        return mMyMobile;
    }

    public void setMyMobile(String mMyMobile) {
        this.mMyMobile = mMyMobile;
    }

    public Integer getMySMS() {
        return mMySMS;
    }

    public void setMySMS(Integer mMySMS) {
        this.mMySMS = mMySMS;
    }

    public String getMyName() {
        return mMyName;
    }

    public void setMyName(String mMyName) {
        this.mMyName = mMyName;
    }

    public String getSendBalanceCountry() {
        return mSendBalanceCountry;
    }

    public void setSendBalanceCountry(String mSendBalanceCountry) {
        this.mSendBalanceCountry = mSendBalanceCountry;
    }

    /**
     * Lists only the user fields; myLocation is left out.
     */
    @Override
    public String toString() {
        return "RecargaNautaApp{" +
                "mLikeRequired=" + mLikeRequired +
                ", mMyMobile='" + mMyMobile + '\'' +
                ", mMySMS=" + mMySMS +
                ", mMyName='" + mMyName + '\'' +
                ", mSendBalanceCountry='" + mSendBalanceCountry + '\'' +
                '}';
    }
}
