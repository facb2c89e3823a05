/*
 * Gives fragments their host cast to TabbarActivity, which fails with ClassCastException for any
 * other host, and the host's Application.
 */
package com.synerio.recargasnauta.fragments;

import android.app.Application;

import androidx.fragment.app.Fragment;

import com.synerio.recargasnauta.activities.TabbarActivity;

/**
 * Base of the fragments shown inside a TabbarActivity (Promociones2Activity).
 */
public class BaseFragment extends Fragment {

    /**
     * The hosting activity, or null while the fragment is not attached.
     */
    protected TabbarActivity getTabbarActivity() {
        return (TabbarActivity) getActivity();
    }

    /**
     * Needs the fragment attached: getActivity() is null otherwise and this throws
     * NullPointerException.
     */
    protected Application getBaseApplication() {
        return getActivity().getApplication();
    }
}
