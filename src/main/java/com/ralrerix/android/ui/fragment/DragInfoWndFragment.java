package com.ralrerix.android.ui.fragment;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.ralrerix.android.websdk.R;

/**
 * One page of the map's draggable info window. The head shows a progress wheel (info_progress)
 * until the controller moves the element's header into it; the body scrolls the element's details.
 * Pages only differ by the content the controller moves in, so the position is not kept.
 */
public class DragInfoWndFragment extends Fragment {
    private ViewGroup infoContentHead;
    private ViewGroup infoContentBody;

    public static DragInfoWndFragment newInstance(int position) {
        return new DragInfoWndFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout page = new LinearLayout(context);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(Color.WHITE);

        infoContentHead = new RelativeLayout(context);
        ProgressBar progress = new ProgressBar(context);
        progress.setId(R.id.info_progress);
        RelativeLayout.LayoutParams centered = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        centered.addRule(RelativeLayout.CENTER_IN_PARENT);
        infoContentHead.addView(progress, centered);
        page.addView(infoContentHead, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        infoContentBody = new ScrollView(context);
        page.addView(infoContentBody, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        return page;
    }

    public View getInfoContentHead() {
        return infoContentHead;
    }

    public View getInfoContentBody() {
        return infoContentBody;
    }
}
