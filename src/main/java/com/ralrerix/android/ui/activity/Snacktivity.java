/*
 * Shows a short snackbar-style message in a small transparent window near the bottom of the
 * screen. The window is not touch-modal, so touches outside it go to the windows behind. If button
 * text is given, pressing the button sends the action string as a local broadcast and closes the
 * window. The window also closes on back, or 3 seconds after each start, with an optional exit
 * animation.
 */
package com.ralrerix.android.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.ralrerix.android.websdk.R;

public class Snacktivity extends MSTRNonStartupBaseActivity {

    public static final String EXTRA_NAME_SNACKBAR_ACTION = "action";

    public static final String EXTRA_NAME_SNACKBAR_MESSAGE = "message";

    public static final String EXTRA_NAME_SNACKBAR_BUTTON = "button";

    public static final String EXTRA_NAME_SNACKBAR_EXIT_ANIMATION = "exit_animation";

    private int mExitAnimation;

    private Handler mHideHandler;

    /**
     * Display time in milliseconds.
     */
    private static final long SHOWTIME = 3000;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launching intent must carry extras, since getExtras returns null without them.
        Bundle extras = this.getIntent().getExtras();
        final String action = extras.getString(EXTRA_NAME_SNACKBAR_ACTION);
        String message = extras.getString(EXTRA_NAME_SNACKBAR_MESSAGE, "Message needs to be set");
        String button = extras.getString(EXTRA_NAME_SNACKBAR_BUTTON, "");
        // -1 means no custom exit animation is applied.
        mExitAnimation = extras.getInt(EXTRA_NAME_SNACKBAR_EXIT_ANIMATION, -1);


        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.flags = lp.flags | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        // Keeps a gap of 10% of the screen height between the window and the bottom edge.
        lp.verticalMargin = 0.1f;
        getWindow().setAttributes(lp);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        setContentView(R.layout.snackbar);

        mHideHandler = new Handler();


        TextView messageView = (TextView) findViewById(R.id.mstr_snackbar_message_view);
        messageView.setText(message);

        Button buttonView = (Button) findViewById(R.id.mstr_snackbar_button_view);
        // Empty or missing button text hides the button, so no broadcast can be sent.
        if (!TextUtils.isEmpty(button)) {
            buttonView.setText(button);
            buttonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LocalBroadcastManager.getInstance(Snacktivity.this).sendBroadcast(new Intent(action));
                    hideSelf();
                }
            });
        } else {
            buttonView.setVisibility(View.GONE);
        }



    }

    @Override
    protected boolean shouldShowOfflineIndicator() {
        return false;
    }

    @Override
    public void onBackPressed() {
        hideSelf();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Clearing pending callbacks means every start restarts the full 3 second timer. For
        // example, if the activity stops and starts again after 2 seconds, it stays another 3.
        mHideHandler.removeCallbacksAndMessages(null);
        mHideHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideSelf();
            }
        }, SHOWTIME);
    }

    private void hideSelf(){
        finish();
        // The exit animation is applied right after finish, so it affects this closing transition.
        if (mExitAnimation != -1) {
            overridePendingTransition(R.anim.hold,mExitAnimation);
        }
    }


}
