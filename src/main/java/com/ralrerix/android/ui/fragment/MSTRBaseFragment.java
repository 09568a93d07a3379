/*
 * Base fragment that fetches the application's MobileConfig in onCreate and lets subclasses check
 * whether it is missing before using it. Subclasses must call super.onCreate before using
 * mobileConfig.
 */
package com.ralrerix.android.ui.fragment;

import android.app.Fragment;
import android.os.Bundle;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.model.config.MobileConfig;

public class MSTRBaseFragment extends Fragment {

    protected MobileConfig mobileConfig;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mobileConfig = ((MstrApplication) getActivity().getApplication()).getConfigObject();
    }

    protected boolean isAppInAbnormalState() {
        return mobileConfig == null;
    }
}
