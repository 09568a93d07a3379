/*
 * Shows a list of prompts in a centred, dialog-sized window and reports to a static listener
 * whether the user applied an answer or backed out. The caller must set the prompts, delegate and
 * listener through the static setters before launch, because onCreate reads them from those
 * fields, and onDestroy clears them again. PromptSummaryHelper builds the prompt UI into the
 * container and calls back onAnswerApply, which marks the result as confirmed. Fragments pushed on
 * the back stack enlarge the window, and popping back to the root restores the root size, the
 * scroll position and the answer validation. finish then calls onDialogConfirm or onDialogCancel
 * depending on isApplied.
 */
package com.ralrerix.android.ui.activity;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralrerix.android.model.prompt.Prompts;
import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.ui.view.PromptSummaryHelper;
import com.ralrerix.android.ui.view.transaction.IResultHandleDelegate;
import com.ralrerix.android.websdk.R;

public class PromptsActivity extends Activity implements PromptSummaryHelper.OnAnswerApplyListener,
        FragmentManager.OnBackStackChangedListener,
        Commander.DisableUserActionDelegate {

    public final static String PROMPT_FRAGMENT = "promptFragment";

    /**
     * Intent extra keys read once in onCreate. A missing extra reads as 0: width 0 keeps the
     * window's current width, maxHeight 0 never raises the height, and statusBarHeight 0 gives no
     * vertical offset.
     */
    public final static String PROMPT_WIDTH = "width";
    public final static String PROMPT_MAX_HEIGHT = "maxHeight";
    public final static String PROMPT_STATUS_BAR_HEIGHT = "statusBarHeight";
    public final static String PROMPT_SHOWING_TYPE = "promptShowingType";

    /**
     * Shared by every instance through static fields. setPrompts and setPromptDelegate must run
     * before the activity starts, and clearData nulls both in onDestroy.
     */
    private static Prompts prompts = null;
    private static PromptSummaryHelper.PromptDelegate promptDelegate = null;

    int width;
    int maxHeight;
    int statusBarHeight;
    int orientation;

    /**
     * When false, dispatchTouchEvent swallows every touch before it reaches any view.
     */
    boolean isTouchEventEnabled = true;

    /**
     * onDialogShowing is called from each onResume, and exactly one of onDialogConfirm or
     * onDialogCancel is called from each finish.
     */
    public interface PromptDialogListener {
        public void onDialogConfirm(Activity activity);

        public void onDialogCancel(Activity activity);

        public void onDialogShowing(Activity activity);
    }

    /**
     * Set true only by onAnswerApply. Back presses reset it to false before finishing, so finish
     * reports a cancel.
     */
    boolean isApplied = false;

    PromptSummaryHelper promptSummaryHelper;

    ScrollView scrollList;

    private static PromptDialogListener dialogListener;

    int showType;
    /**
     * Scroll offset of the list, saved when a fragment is pushed and restored once the back stack
     * is empty again.
     */
    int previousScrollY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, or the window feature cannot be
        // applied.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Touches outside the window do not close the dialog, so only back or an explicit finish
        // ends it.
        setFinishOnTouchOutside(false);

        setContentView(R.layout.activity_prompts_tablet);
        scrollList = (ScrollView) findViewById(R.id.prompt_list);

        width = getIntent().getIntExtra(PROMPT_WIDTH, 0);
        maxHeight = getIntent().getIntExtra(PROMPT_MAX_HEIGHT, 0);
        statusBarHeight = getIntent().getIntExtra(PROMPT_STATUS_BAR_HEIGHT, 0);
        orientation = getResources().getConfiguration().orientation;

        showType = getIntent().getIntExtra(PROMPT_SHOWING_TYPE, 0);

        // The window starts at root size, since the back stack is empty on creation.
        setWindowSize(true);

        // Builds the prompt views from the static prompts and delegate, so these must already be
        // set by the caller.
        promptSummaryHelper = new PromptSummaryHelper(this, prompts, (ViewGroup) findViewById(R.id.prompt_container_tablet), promptDelegate, showType);
        promptSummaryHelper.setOnAnswerApplyListener(this);

        getFragmentManager().addOnBackStackChangedListener(this);
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getFragmentManager();
        int count = fm.getBackStackEntryCount();
        // With a fragment open, back normally pops it. If there is only one prompt, the whole
        // dialog closes instead. For example, with a count of 1 and a detail fragment showing,
        // back finishes the activity and reports a cancel.
        if (count > 0) {
            if( prompts != null && prompts.getCount() == 1) {
                isApplied = false;
                finish();
            } else {
                fm.popBackStackImmediate();
            }
        } else {
            isApplied = false;
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // finish has already notified the listener by this point, so clearing the static listener,
        // prompts and delegate here does not lose that callback.
        clearData();
        if (promptSummaryHelper != null) {
            promptSummaryHelper.clearData();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (promptSummaryHelper != null) {
            // Answers are re-checked every time the activity returns to the foreground.
            promptSummaryHelper.validateModelAnswers();
        }

        if (dialogListener != null) {
            dialogListener.onDialogShowing(this);
        }
    }
    @Override
    public void finish() {
        // notifyDialogListener reads isApplied as it stands at this moment, so any flag change
        // must happen before finish is called.
        super.finish();
        notifyDialogListener();
    }

    public static void setPromptDialogListener(PromptDialogListener listener) {
        PromptsActivity.dialogListener = listener;
    }

    public static void setPromptDelegate(PromptSummaryHelper.PromptDelegate promptDelegate) {
        PromptsActivity.promptDelegate = promptDelegate;
    }

    public static void setPrompts(Prompts iPrompts) {
        PromptsActivity.prompts = iPrompts;
    }

    public static void clearData() {
        PromptsActivity.promptDelegate = null;
        PromptsActivity.prompts = null;
        PromptsActivity.dialogListener = null;
    }

    @Override
    public void onAnswerApply(View v) {
        isApplied = true;
        // Only marks the outcome as confirmed and hands this activity to
        // Commander.disableUserAction. This activity does not finish itself here.
        Commander.disableUserAction(this, null);
    }

    @Override
    public void onBackStackChanged() {
        FragmentManager fm = getFragmentManager();
        int count = fm.getBackStackEntryCount();
        // The scroll offset is saved only while a fragment is on the stack, so returning to the
        // root restores the value captured on the last push.
        if (count > 0) {
            previousScrollY = scrollList.getScrollY();
        }
        // A count of 0 gives root size. Any other count passes false, so the height becomes at
        // least maxHeight.
        setWindowSize(count <= 0);
        if (count == 0) {
            // Posting the scroll delays it until the list has been laid out again at the new
            // window size.
            scrollList.post(new Runnable() {
                @Override
                public void run() {
                    scrollList.scrollTo(scrollList.getScrollX(), previousScrollY);
                }
            });
            if (promptSummaryHelper != null) {
                promptSummaryHelper.validateModelAnswers();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The orientation is only recorded. The window size is not recomputed here.
        if (orientation != newConfig.orientation) {
            orientation = newConfig.orientation;
        }
    }


    /**
     * Receives a single barcode scanner result in onActivityResult.
     */
    IResultHandleDelegate resultHandleDelegate;
    public void setResultHandleDelegate(IResultHandleDelegate delegate) {
        resultHandleDelegate = delegate;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the barcode scanner request reaches the delegate. The delegate is used once and
        // dropped after any result, including a cancel.
        if (requestCode == DocumentViewerActivity.BARCODE_SCANNER_REQUEST) {
            if (resultHandleDelegate != null) {
                if (resultCode == RESULT_OK) {
                    resultHandleDelegate.handleResult(data);
                }
                resultHandleDelegate = null;
            }
        }
    }

    // Commander.DisableUserActionDelegate implementation
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // Returning true reports the event as handled, so no view receives it while touches are
        // disabled.
        if (isTouchEventEnabled) {
            return super.dispatchTouchEvent(ev);
        } else {
            return true;
        }
    }

    public void setTouchEventEnabled(boolean touchEventEnabled) {
        isTouchEventEnabled = touchEventEnabled;
    }

    public boolean isTouchEventEnabled() {
        return isTouchEventEnabled;
    }

    public void enableActionBar() {

    }

    public void disableActionBarExceptUpButton() {

    }

    /**
     * Returns the screen y coordinate of the title bar's lower edge, or 0 if the view is absent.
     * For example, a bar at y=100 with height 48 gives 148.
     */
    public int getTitleBarBottomOnScreen() {
        int bottom = 0;
        View titleBar = findViewById(R.id.prompt_titlebar_tablet);
        if (titleBar != null) {
            int[] location = new int[2];
            titleBar.getLocationOnScreen(location);
            bottom = location[1] + titleBar.getHeight();
        }

        return bottom;
    }

    public void setTitleBarTitle(String title) {
        TextView titleBar = (TextView) findViewById(R.id.prompt_title_tablet);
        if (titleBar != null) {
            titleBar.setText(title);
        }
    }

    /**
     * Returns null when the title view is absent.
     */
    public String getTitleBarTitle() {
        String title = null;
        TextView titleBar = (TextView) findViewById(R.id.prompt_title_tablet);
        if (titleBar != null) {
            title = titleBar.getText().toString();
        }

        return title;
    }

    /**
     * The base height comes from a dimension resource. Non-root screens take the larger of that
     * and maxHeight: with 400 and 600 that gives 600, while the root stays at 400. A height of 0
     * becomes WRAP_CONTENT. The window is centred, shifted down by half the status bar height, and
     * has background dimming removed.
     */
    private void setWindowSize(boolean isRoot) {
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();

        int height = getResources().getDimensionPixelSize(R.dimen.prompt_tablet_height);

        if(!isRoot) {
            height = Math.max(height, maxHeight);
        }
        
        int width = this.width > 0 ? this.width : params.width;
        height = height > 0 ? height : ViewGroup.LayoutParams.WRAP_CONTENT;

        params.width = width;
        params.height = height;
        params.gravity = Gravity.CENTER;
        params.y = this.statusBarHeight / 2;
        params.flags = params.flags & (~WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        window.setAttributes(params);
    }

    /**
     * With no listener set, nothing is reported.
     */
    private void notifyDialogListener() {
        if (dialogListener != null) {
            if (isApplied) {
                dialogListener.onDialogConfirm(PromptsActivity.this);
            }
            else {
                dialogListener.onDialogCancel(PromptsActivity.this);
            }
        }
    }

    private void finishInNewThread() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }
}
