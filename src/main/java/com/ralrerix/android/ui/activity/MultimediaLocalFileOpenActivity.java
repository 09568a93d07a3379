/*
 * Opens a local file described by intent extras, playing audio and video in a VideoView with a
 * media controller and showing other files in a WebView inside a loading view. onCreate reads the
 * extras, builds the views that match the open type, then setupContent loads the file and picks
 * the content view. The action bar is shown on resume and on taps and hidden three seconds later
 * by a runnable posted to one shared Handler, whose pending posts are cleared when leaving or when
 * a menu opens. Playback position is saved on pause and restored on resume, and the options menu
 * shares the file through an ACTION_SEND intent typed from its suffix.
 */
package com.ralrerix.android.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ShareActionProvider;
import android.widget.VideoView;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.ui.view.widget.MultimediaMediaController;
import com.ralrerix.android.ui.view.widget.MultimediaWidgetDownloadHandler;
import com.ralrerix.android.ui.view.widget.MultimediaWidgetLoadingView;
import com.ralrerix.android.websdk.R;

/**
 * MultimediaLocalFileOpenActivity is used to open local multimedia files. Open type 1 is displayed full screen
 * with a webview; open types 2 and 3 are displayed with a videoview.
 */
public class MultimediaLocalFileOpenActivity extends MSTRNonStartupBaseActivity {

    private MultimediaWidgetLoadingView mParentView;
    protected WebView mWebview;
    private RelativeLayout mVideoParentView;

    protected VideoView mVideoView;
    protected MultimediaMediaController mc;
    protected ShareActionProvider mShareActionProvider;
    protected String openLocalPath;
    protected String openSuffix;
    protected int openType;
    protected String openName;
    private Handler actionbarHandler = new Handler();
    /**
     * Posted by both show methods with a 3000 ms delay; pending posts are dropped through
     * actionbarHandler.removeCallbacksAndMessages.
     */
    private Runnable hideBarRun = new Runnable() {
        @Override
        public void run() {
            getActionBar().hide();
        }
    };

    /**
     * Playback position in milliseconds saved by onPause; it starts at zero, so the first onResume
     * seeks to the start.
     */
    private int stopPosition;

    /**
     * A missing "opentype" extra falls back to the web view type; the string extras stay null when
     * absent, and later code calls methods on openSuffix and parses openLocalPath.
     */
    protected void readIntentInfo() {
        Intent intent = getIntent();
        openType = intent.getIntExtra("opentype", MultimediaWidgetDownloadHandler.FILEOPENTYPEWEBVIEW);
        openLocalPath = intent.getStringExtra("openlocalpath");
        openSuffix = intent.getStringExtra("opensuffix");
        openName = intent.getStringExtra("openname");
    }

    /**
     * Only the video type gets a RelativeLayout parent that centres the view and sits below the
     * action bar; for audio the bare VideoView becomes the content view in setupContent.
     */
    protected void createVideoView() {
        mVideoView = new VideoView(this);
        if (openType == MultimediaWidgetDownloadHandler.FILEOPENTYPEVIDEO) {
            mVideoParentView = new RelativeLayout(this);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
            // Offsets the content by the action bar's height as measured when onCreate runs.
            params.topMargin = this.getActionBar().getHeight();
            mVideoParentView.setLayoutParams(params);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            mVideoView.setLayoutParams(lp);
            mVideoParentView.addView(mVideoView);
        }

        mc = new MultimediaMediaController(this);
        mc.setAnchorView(mVideoView);
        mc.setKeepScreenOn(true);
        mVideoView.requestFocus();
        // Playback starts only once the media is prepared, and the controller is shown with a
        // timeout argument of 0.
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mVideoView.start();
                mc.show(0);
            }
        });
        mVideoView.setMediaController(mc);
        if (openType == MultimediaWidgetDownloadHandler.FILEOPENTYPEAUDIO) {
            mVideoView.setBackgroundColor(Color.WHITE);
        }
    }

    /**
     * Like the video parent, the loading view is pushed down by the action bar's height before the
     * web view is added to it.
     */
    protected void createWebView() {
        mParentView = new MultimediaWidgetLoadingView(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        params.topMargin = this.getActionBar().getHeight();
        mParentView.setLayoutParams(params);
        mWebview = MstrApplication.getInstance().getWebViewManager().createWebViewWithContext(this);
        mWebview.getSettings().setJavaScriptEnabled(true);
        // File access lets the web view load openLocalPath when it is a local file path.
        mWebview.getSettings().setAllowFileAccess(true);
        // Together with the wide view port this scales the page to fit the screen width.
        mWebview.getSettings().setLoadWithOverviewMode(true);
        mWebview.getSettings().setUseWideViewPort(true);
        mParentView.addView(mWebview);
    }

    /**
     * Needs the views from createVideoView or createWebView first; the else branch uses mWebview
     * and mParentView for every type that is neither audio nor video.
     */
    protected void setupContent() {
        if (openType == MultimediaWidgetDownloadHandler.FILEOPENTYPEAUDIO || openType == MultimediaWidgetDownloadHandler.FILEOPENTYPEVIDEO) {
            mVideoView.setVisibility(View.VISIBLE);
            Uri uri = Uri.parse(openLocalPath);
            mVideoView.setVideoURI(uri);
            // For audio the video view becomes the content view directly. Video is centred inside
            // the margined RelativeLayout.
            if (openType == MultimediaWidgetDownloadHandler.FILEOPENTYPEAUDIO) {
                setContentView(mVideoView);
            } else {
                setContentView(mVideoParentView);
            }
            // Returning true consumes the touch, so the VideoView's own touch handling does not
            // run and a tap only brings back the action bar.
            mVideoView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    showActionbarIfHidden();
                    return true;
                }
            });
        } else {
            // A .bmp file is wrapped in an img tag with its path HTML-escaped, so "a&b.bmp"
            // becomes "a&amp;b.bmp" in the markup; other suffixes are loaded directly as a URL.
            if (openSuffix.equals(".bmp")) {
                String html = "<html><head></head><body><img src=\"" + TextUtils.htmlEncode(openLocalPath)
                        + "\"></body></html>";
                mWebview.loadDataWithBaseURL("", html, "text/html", "utf-8", "");
            } else {
                mWebview.loadUrl(openLocalPath);
            }
            mWebview.setVisibility(View.VISIBLE);
            setContentView(mParentView);
            mParentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showActionbarIfHidden();
                }
            });
        }
    }

    /**
     * readIntentInfo must run first because the title, view choice and later sharing all read the
     * fields it sets.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readIntentInfo();
        setTheme(R.style.MultimediaFileOpenTheme);
        this.setTitle(openName);
        // Volume keys then adjust the music stream that the player uses.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // getActionBar exists only from Honeycomb on, yet the other methods here call it without
        // this check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this.getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        if (openType == MultimediaWidgetDownloadHandler.FILEOPENTYPEAUDIO || openType == MultimediaWidgetDownloadHandler.FILEOPENTYPEVIDEO) {
            createVideoView();
        } else if (openType == MultimediaWidgetDownloadHandler.FILEOPENTYPEWEBVIEW) {
            createWebView();
        }
        setupContent();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume shows the bar and schedules its hide three seconds later.
        hideActionbarWithDelay();
        if (mVideoView != null) {
            mVideoView.seekTo(stopPosition);
            mVideoView.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mVideoView != null) {
            // The position is read before pausing so onResume can seek back to it.
            stopPosition = mVideoView.getCurrentPosition();
            mVideoView.pause();
        }
    }

    /**
     * Schedules a hide only when the bar was hidden, so taps while it is visible add no further
     * posts; a tap at 0 ms shows it and it hides at 3000 ms.
     */
    private void showActionbarIfHidden() {
        if (!getActionBar().isShowing()) {
            getActionBar().show();
            actionbarHandler.postDelayed(hideBarRun, 3000L);
        }
    }

    /**
     * Shows the bar unconditionally, unlike showActionbarIfHidden, and schedules the same delayed
     * hide.
     */
    private void hideActionbarWithDelay() {
        getActionBar().show();
        actionbarHandler.postDelayed(hideBarRun, 3000L);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The home button follows the same steps as onBackPressed: clear pending hides, go
            // back, slide out to the right.
            case android.R.id.home:
                onViewFinished();
                super.onBackPressed();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        onViewFinished();
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    protected void onViewFinished() {
        // A null token removes every pending callback and message on this handler, including
        // hideBarRun.
        actionbarHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected boolean shouldShowOfflineIndicator() {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.multimedia_action_menu, menu);
        MenuItem shareItem = menu.findItem(R.id.menu_item_share);
        // The share provider comes from the inflated menu item, so setDefaultShareIntent must run
        // after this assignment.
        mShareActionProvider = (ShareActionProvider) shareItem.getActionProvider();
        setDefaultShareIntent();
        MenuItem dummyMenu = menu.findItem(R.id.menu_item_dummy);
        // The dummy item stays in the menu but cannot be selected.
        dummyMenu.setEnabled(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // Cancelling the pending hide keeps the bar visible while the menu is open; onPanelClosed
        // schedules it again.
        actionbarHandler.removeCallbacksAndMessages(null);
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        hideActionbarWithDelay();
        super.onPanelClosed(featureId, menu);
    }

    /**
     * Set the share intent on the share menu item, using the local file and the MIME type of its suffix.
     */
    protected void setDefaultShareIntent() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // Drops the leading dot, so ".mp4" gives "mp4"; MimeTypeMap returns null for an extension
        // it does not know, leaving the intent without a type.
        String extension = openSuffix.substring(1);
        String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        intent.setType(mimetype);
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(openLocalPath));
        mShareActionProvider.setShareIntent(intent);

    }
}
