/*
 * Shows a prompt summary: the caller sets the prompts, the partial flag and the show type before
 * the view is created. onCreateView passes these, along with the inflated layout and the activity,
 * to a new PromptSummaryHelper; the activity is also passed as the delegate when it implements
 * PromptDelegate. Lifecycle and configuration events are then forwarded to that helper. Each
 * forward is skipped when no helper exists because the prompts were null at view creation.
 */
package com.ralrerix.android.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.model.prompt.Prompts;
import com.ralrerix.android.ui.view.PromptSummaryHelper;
import com.ralrerix.android.websdk.R;

public class PromptsFragment extends Fragment {
    private static String TAG = "PromptsFragment";

    private Prompts prompts;
    private PromptSummaryHelper.PromptDelegate promptDelegate;
    private PromptSummaryHelper promptSummaryHelper;

    private boolean partialPrompt = false;
    private boolean isTablet = false;
    /**
     * The show type is read only by the helper's constructor, so setting it after onCreateView
     * does not affect an existing helper.
     */
    private int showType;

    public void setShowType(int showType) {
        this.showType = showType;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        isTablet = MstrApplication.getInstance().isTablet();
        View view;
        // The layout is chosen from the application-wide tablet flag.
        if (isTablet) {
            view = inflater.inflate(R.layout.fragment_prompts_tablet, container, false);
        } else {
            view = inflater.inflate(R.layout.fragment_prompts, container, false);
        }

        if (prompts != null) {
            Activity lActivity = getActivity();
            // The delegate stays null when the activity does not implement PromptDelegate.
            if (lActivity instanceof PromptSummaryHelper.PromptDelegate) {
                promptDelegate = (PromptSummaryHelper.PromptDelegate) lActivity;
            }

            promptSummaryHelper = new PromptSummaryHelper(getActivity(), prompts, (ViewGroup) view,
                    promptDelegate, showType);
            promptSummaryHelper.setPartialPrompt(partialPrompt);
            // The action bar is updated with true here and with false in onDestroy, bracketing the
            // helper's lifetime.
            promptSummaryHelper.updateActivityActionBar(lActivity, true);
            // The helper gets the current orientation right away, so the first layout matches the
            // device instead of waiting for a configuration change.
            promptSummaryHelper.handleOrientationChange(lActivity.getResources().getConfiguration().orientation, view);
        }

        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(promptSummaryHelper != null) {
            promptSummaryHelper.handleOrientationChange(newConfig.orientation, getView());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(promptSummaryHelper != null) {
            promptSummaryHelper.updateActivityActionBar(getActivity(), false);
            promptSummaryHelper.clearData();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(promptSummaryHelper != null) {
            promptSummaryHelper.validateModelAnswers();
        }
    }

    public void setPrompts(Prompts prompts) {
        this.prompts = prompts;
    }

    /**
     * The flag is stored for a helper built later and also pushed to one that already exists.
     */
    public void setPartialPrompt(boolean partialPrompt) {
        this.partialPrompt = partialPrompt;
        if(promptSummaryHelper != null) {
            promptSummaryHelper.setPartialPrompt(partialPrompt);
        }
    }

    public void onPromptFragmentPopFromBackStack() {
        if(promptSummaryHelper != null) {
            promptSummaryHelper.onPromptFragmentPopFromBackStack();
        }
    }

    /**
     * With no helper there is no nested level, so this reports the root.
     */
    public boolean isAtRootLevel() {
        if(promptSummaryHelper != null) {
            return promptSummaryHelper.isAtRootLevel();
        }
        return true;
    }

}
