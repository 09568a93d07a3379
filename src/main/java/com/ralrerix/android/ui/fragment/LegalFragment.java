package com.ralrerix.android.ui.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrerix.android.websdk.R;

import java.util.Calendar;

/**
 * Fragment for showing the section Legal in Setting menu
 */

public class LegalFragment extends Fragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The action bar title is fixed English text, not a string resource.
        getActivity().getActionBar().setTitle("Legal");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.legal, container, false);
        // Read when the view is created, so the year shown is the current year on the device.
        String currentYear = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        TextView tv = (TextView) view.findViewById(R.id.copyright);
        tv.setText(getString(R.string.SPLASH_COPYRIGHT).replace("2015", currentYear));
        return view;
    }


}
