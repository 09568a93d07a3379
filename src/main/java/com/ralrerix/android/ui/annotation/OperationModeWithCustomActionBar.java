/*
 * createActionbar replaces the bar's custom view with a newly inflated
 * annotation_custom_action_bar, with the mode's button placed first. It then invalidates the
 * options menu so that the mode's onPrepareOptionsMenu runs. Unlike the base mode, it does not set
 * the document title.
 */
package com.ralrerix.android.ui.annotation;

import android.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrerix.android.websdk.R;

/**
 * A mode whose action bar holds a button that returns to the initial mode (Done unless the mode
 * gives another layout) and a title (none when the mode gives 0).
 */
public abstract class OperationModeWithCustomActionBar extends OperationMode {

    public OperationModeWithCustomActionBar(AnnotationFragment fragment) {
        super(fragment);
    }

    public abstract int getActionBarTitleResId();

    public int getDoneButtonLayoutResource() {
        return R.layout.annotation_custom_action_bar_done;
    }

    @Override
    public void createActionbar() {
        ActionBar bar = activity.getActionBar();
        if (bar != null) {
            // Inflates with the bar's themed context so the views take the action bar's theme.
            LayoutInflater inflater = LayoutInflater.from(bar.getThemedContext());
            ViewGroup customView = (ViewGroup) inflater.inflate(R.layout.annotation_custom_action_bar, null);
            // A title of 0 leaves the layout's own title text as it is.
            int titleResId = getActionBarTitleResId();
            if (titleResId != 0) {
                ((TextView) customView.findViewById(R.id.actionbar_title)).setText(titleResId);
            }
            View doneButton = inflater.inflate(getDoneButtonLayoutResource(), customView, false);
            doneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    enterInitialMode();
                }
            });
            // Index 0 puts the button before the title and the layout's other children.
            customView.addView(doneButton, 0);
            bar.setCustomView(customView, new ActionBar.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Without this the bar would not show the custom view.
            bar.setDisplayShowCustomEnabled(true);
        }
        activity.invalidateOptionsMenu();
    }
}
