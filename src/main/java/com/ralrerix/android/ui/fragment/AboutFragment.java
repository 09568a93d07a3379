/*
 * Shows the app's build number on the About settings page and hands a tap on the Legal row to the
 * host activity, which must implement OnLegalSelectedListener and be a SettingActivity.
 */
package com.ralrerix.android.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrerix.android.ui.activity.SettingActivity;
import com.ralrerix.android.websdk.R;

/**
 * Fragment for the section About in Setting menu: the build number and the way to Legal.
 */
public class AboutFragment extends Fragment {

    public interface OnLegalSelectedListener {
        void onLegalSelected();
    }

    private OnLegalSelectedListener listener;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((SettingActivity) getActivity()).setActionBarTitle(R.string.ABOUT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.about, container, false);
        // Stays empty if the package lookup fails, so the build line is still shown, just without
        // a version.
        String version = "";
        try {
            version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        ((TextView) view.findViewById(R.id.build_number)).setText(getString(R.string.BUILD, version));
        view.findViewById(R.id.legal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // listener is set in onAttach, which runs before onCreateView, so it is in place
                // when the row is tapped.
                listener.onLegalSelected();
            }
        });
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException when the host activity does not implement
        // OnLegalSelectedListener.
        listener = (OnLegalSelectedListener) activity;
    }
}
