/*
 * A fixed-height list row for a multimedia widget, with three parts: a left column holding the
 * type, "new" and error icons; a middle text block where a progress bar and an error line share
 * one spot; and a right column with download and cancel icons. setDataToView binds one map row,
 * loads the type icon from the bundle or an asynchronous image request, and installs touch
 * listeners. Those listeners either queue the row's download handler with the controller or open
 * the file already stored locally. The handler is built with this view as its sync delegate, and
 * the delegate methods below switch which subviews are visible for the normal, downloading, error
 * and finished states. initSubviews must run before binding, and setDataToView must run before any
 * state method or tap, because they read the bound row.
 */
package com.ralrerix.android.ui.view.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.infrastructure.DataRequest;
import com.ralrerix.android.infrastructure.DataService;
import com.ralrerix.android.infrastructure.ImageRequest;
import com.ralrerix.android.infrastructure.ImageService;
import com.ralrerix.android.infrastructure.MSTRException;
import com.ralrerix.android.infrastructure.RequestHelper;
import com.ralrerix.android.infrastructure.RequestServiceManager;
import com.ralrerix.android.ui.controller.MultimediaWidgetViewerController;
import com.ralrerix.android.utils.FileUtils;
import com.ralrerix.android.utils.FormatUtils;
import com.ralrerix.android.websdk.R;

import java.util.Hashtable;
import java.util.Map;

public class MultimediaWidgetItemView extends LinearLayout implements MultimediaWidgetSyncDelegate {
    private ImageView mMediaType;
    private TextView mMediaTitle;
    private TextView mMediaDetails;
    private ImageView mMediaDL;
    private ImageView mMediaCancel;
    private ImageView mMediaNew;

    private ProgressBar mMediaProgress;
    private ImageView mMediaError;
    private TextView mDLErrorText;
    /**
     * The row last passed to setDataToView; the touch listeners and state methods read media_url,
     * media_ts and media_details from it, so they need a bind first.
     */
    private Map<String, String> mDataRow;
    private int mWidth;
    private int mHeight;
    /**
     * Value from FormatUtils.dpsToPixels for 1 dp, used as a multiplier for every dp size here; at
     * 2.0 the 100 dp row height becomes 200 px.
     */
    private float mScale;

    /**
     * Overwritten on every ACTION_MOVE, so the slop test compares each move with the previous
     * event, not with the down point; many small moves each under the slop never mark the touch as
     * moved.
     */
    private float mLastMotionY;
    private float mLastMotionX;


    private LinearLayout mFirstArea;
    private RelativeLayout mFLeftArea;
    private RelativeLayout mFMiddleArea;
    private RelativeLayout mRightArea;
    /**
     * Set only by applyOfflineMode for rows without a local file; while true, taps on the row,
     * download icon and cancel icon do nothing.
     */
    private boolean mOffline = false;
    private boolean mIsFileNew = false;
    private LinearLayout mTextArea;
    /**
     * Scaled platform touch slop in pixels, the distance a finger may move between events before
     * the row treats the gesture as a drag rather than a tap.
     */
    private int mTouchSlop;

    /**
     * Shared by all three touch listeners; only the row listener sets it to true, and every
     * ACTION_DOWN and ACTION_UP clears it.
     */
    private boolean mTouchMoved = false;
    /**
     * Set by showDownloadingState when a two-line title with no details was collapsed to one line;
     * the error, finish and normal states check it to restore two lines.
     */
    private boolean mChangeToOneLine = false;
    /**
     * True only when the bound row has a non-empty media_details value; recomputed on each bind so
     * a reused view does not keep the previous row's value.
     */
    private boolean mHasDetails = false;
    private MultimediaWidgetViewerController mController;
    private MultimediaWidgetDownloadHandler mDLHandler;

    /**
     * Builds the subviews before the download handler, which receives this view as its delegate
     * along with the controller and list position; the row is 100 dp high and the width the caller
     * gives.
     */
    public MultimediaWidgetItemView(Context context, MstrApplication app, MultimediaWidgetViewerController controller, int width, int position) {
        super(context);
        mWidth = width;
        mScale = FormatUtils.dpsToPixels(1.0f, context);
        mHeight = (int) (100 * mScale);
        mController = controller;
        setOrientation(HORIZONTAL);
        setLayoutParams(new AbsListView.LayoutParams(mWidth, mHeight));

        initSubviews(context);
        if(mDLHandler == null){
            mDLHandler = new MultimediaWidgetDownloadHandler(app, context, this, controller, position);
        }
        setFocusable(false);
        setClickable(true);

        final ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();

    }

    /**
     * Changes only the width; the 100 dp height is kept. New AbsListView params are set because
     * the row lives in a list.
     */
    public void updateViewFrame(int width) {
        mWidth = width;
        setLayoutParams(new AbsListView.LayoutParams(mWidth, mHeight));
    }

    /**
     * Builds the whole tree once. A weight-1, zero-width first area takes all width left after the
     * 45 dp right column. Sizes are in dp times mScale, and the RelativeLayout children overlap by
     * margins.
     */
    private void initSubviews(Context context) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // Weight 1 with width 0 makes the first area fill what remains after mRightArea's fixed 45
        // dp.
        params.weight = 1.0f;
        // leftArea
        mFirstArea = new LinearLayout(context);
        mFirstArea.setOrientation(HORIZONTAL);
        mFirstArea.setLayoutParams(params);
        addView(mFirstArea);

        mFLeftArea = new RelativeLayout(context);
        mFLeftArea.setLayoutParams(new RelativeLayout.LayoutParams(
                (int) (77 * mScale),
                ViewGroup.LayoutParams.MATCH_PARENT));
        // 77 dp wide minus 12 dp right padding leaves 65 dp, exactly the type icon's 15 dp left
        // margin plus its 50 dp width.
        mFLeftArea.setPadding(0,0,(int)(12 * mScale),0);
        mFirstArea.addView(mFLeftArea);
        // media New
        mMediaNew = new ImageView(context);
        mMediaNew.setLayoutParams(new RelativeLayout.LayoutParams(
                (int) (25 * mScale),
                (int) (25 * mScale)));
        // The "new" badge has no margins, so it sits in the top-left corner over the type icon's
        // area.
        mFLeftArea.addView(mMediaNew);
        // mediaType
        mMediaType = new ImageView(context);
        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
                (int) (50 * mScale),
                (int) (50 * mScale));
        lp2.leftMargin = (int) (15 * mScale);
        // A 25 dp top margin centers the 50 dp icon in the 100 dp row: (100 - 50) / 2 = 25.
        lp2.topMargin = (int) (25 * mScale);
        mFLeftArea.addView(mMediaType, lp2);
        // mediaError
        mMediaError = new ImageView(context);
        RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(
                (int) (22 * mScale),
                (int) (22 * mScale));
        lp3.leftMargin = (int) (5 * mScale);
        // The error icon sits at 60 dp, below and overlapping the lower part of the type icon, and
        // stays hidden until showErrorState.
        lp3.topMargin = (int) (60 * mScale);
        mMediaError.setLayoutParams(lp3);
        mFLeftArea.addView(mMediaError);

        // mFMiddleArea
        mFMiddleArea = new RelativeLayout(context);
        mFMiddleArea.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mFirstArea.addView(mFMiddleArea);

        // textArea
        mTextArea = new LinearLayout(context);
        mTextArea.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams lp7 = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The text block is vertically centered by default; the state methods later swap this rule
        // for a fixed top margin.
        lp7.addRule(RelativeLayout.CENTER_VERTICAL);
        mTextArea.setLayoutParams(lp7);
        mFMiddleArea.addView(mTextArea);

        // mediaTitle
        mMediaTitle = new TextView(context);
        mMediaTitle.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        mMediaTitle.setMaxLines(2);
        mMediaTitle.setTextSize(14);
        mMediaTitle.setEllipsize(TextUtils.TruncateAt.END);
        // Theme value 1 selects the lighter text colors; any other value selects the darker ones.
        // The same choice repeats for the details and error text.
        if(mController.getTheme()==1){
            mMediaTitle.setTextColor(0xffe0e0e0);
        } else{
            mMediaTitle.setTextColor(0xff2c2c2c);
        }
        // Loaded through the Typefaces cache below, so each row after the first reuses the same
        // asset typeface.
        Typeface myTypeface = Typefaces.get(context, "Roboto-Medium.ttf");
        mMediaTitle.setTypeface(myTypeface);
        mTextArea.addView(mMediaTitle);

        // mediaDetails
        mMediaDetails = new TextView(context);
        LinearLayout.LayoutParams lpd = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lpd.topMargin = (int) (7 * mScale);
        mMediaDetails.setLayoutParams(lpd);
        mMediaDetails.setSingleLine(true);
        mMediaDetails.setTextSize(12);
        mMediaDetails.setEllipsize(TextUtils.TruncateAt.END);
        if(mController.getTheme()==1){
            mMediaDetails.setTextColor(0xff878787);
        } else{
            mMediaDetails.setTextColor(0xff8c8c8c);
        }
        mMediaDetails.setTypeface(Typeface.create("roboto", Typeface.NORMAL));
        mTextArea.addView(mMediaDetails);

        // DLErrorText
        mDLErrorText = new TextView(context);
        RelativeLayout.LayoutParams lp12 = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // This LayoutParams object is shared with the progress bar below, so both sit 65 dp from
        // the middle area's top; the state methods show only one of them at a time.
        lp12.topMargin = (int) (65 * mScale);
        mDLErrorText.setLayoutParams(lp12);
        mDLErrorText.setSingleLine(true);
        mDLErrorText.setTextSize(12);
        if(mController.getTheme()==1){
            mDLErrorText.setTextColor(0xff878787);
        }else {
            mDLErrorText.setTextColor(0xff8c8c8c);
        }
        mDLErrorText.setTypeface(Typeface.create("roboto", Typeface.NORMAL));
        mDLErrorText.setEllipsize(TextUtils.TruncateAt.END);
        mFMiddleArea.addView(mDLErrorText);

        // mediaProgress
        mMediaProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        mMediaProgress.setLayoutParams(lp12);
        mMediaProgress.setMax(100);
        mMediaProgress.setProgress(0);
        // Determinate with max 100, so showDownloadProgress values are read as percentages.
        mMediaProgress.setIndeterminate(false);
        mFMiddleArea.addView(mMediaProgress);

        // RightArea
        mRightArea = new RelativeLayout(context);
        mRightArea.setLayoutParams(new LinearLayout.LayoutParams(
                (int) (45 * mScale),
                ViewGroup.LayoutParams.MATCH_PARENT));
        // A 45 dp column minus 10 dp padding on each side leaves exactly 25 dp for the download
        // and cancel icons.
        mRightArea.setPadding((int) (10 * mScale),0, (int) (10 * mScale),0);
        addView(mRightArea);
        // mediaDL
        mMediaDL = new ImageView(context);
        RelativeLayout.LayoutParams lp5 = new RelativeLayout.LayoutParams(
                (int) (25 * mScale),
                (int) (25 * mScale));
        lp5.addRule(RelativeLayout.CENTER_VERTICAL);
        mMediaDL.setLayoutParams(lp5);
        mRightArea.addView(mMediaDL);
        // mediaCancel
        mMediaCancel = new ImageView(context);
        RelativeLayout.LayoutParams lp6 = new RelativeLayout.LayoutParams(
                (int) (25 * mScale),
                (int) (25 * mScale));
        // The cancel icon sits at 60 dp, level with the progress bar's row, and appears only while
        // downloading.
        lp6.topMargin = (int) (60 * mScale);
        mMediaCancel.setLayoutParams(lp6);
        mRightArea.addView(mMediaCancel);

    }

    /**
     * Matches the lowercase suffix with its leading dot exactly and case-sensitively, so ".JPG" or
     * "jpg" falls through to the unknown-format icon; type must not be null. The icon is set as a
     * background, which a loaded image later clears.
     */
    public void setupMediaTypeIcon(String type) {
        if (type.equals(".txt") || type.equals(".csv") || type.equals(".xml") || type.equals(".doc") || type.equals(".docx")) {
            mMediaType.setBackgroundResource(R.drawable.mstr_multimedia_doc);
        } else if (type.equals(".htm") || type.equals(".html") || type.equals(".php")) {
            mMediaType.setBackgroundResource(R.drawable.mstr_multimedia_html);
        } else if (type.equals(".png") || type.equals(".gif") || type.equals(".bmp") || type.equals(".jpeg") || type.equals(".jpg")) {
            mMediaType.setBackgroundResource(R.drawable.mstr_multimedia_image);
        } else if (type.equals(".mp3") || type.equals(".wav") || type.equals(".ogg") || type.equals(".mid") || type.equals(".midi") || type.equals(".amr")) {
            mMediaType.setBackgroundResource(R.drawable.mstr_multimedia_audio);
        } else if (type.equals(".m4a") || type.equals(".3gp") || type.equals(".mp4") || type.equals(".mov") || type.equals(".m2v") || type.equals(".m4v")) {
            mMediaType.setBackgroundResource(R.drawable.mstr_multimedia_video);
        } else if (type.equals(".xls") || type.equals(".xlsx")) {
            mMediaType.setBackgroundResource(R.drawable.mstr_multimedia_excel);
        } else if (type.equals(".pdf")) {
            mMediaType.setBackgroundResource(R.drawable.mstr_multimedia_pdf);
        } else if (type.equals(".ppt") || type.equals(".pptx") || type.equals(".key")) {
            mMediaType.setBackgroundResource(R.drawable.mstr_multimedia_ppt);
        } else if (type.equals(".epub") || type.equals(".ibooks")) {
            mMediaType.setBackgroundResource(R.drawable.mstr_multimedia_ebook);
        } else {
            mMediaType.setBackgroundResource(R.drawable.mstr_multimedia_unknown_format);
        }
    }

    /**
     * Rebinds a possibly reused row: it resets every transient indicator to invisible so the row
     * starts in its normal state, and it replaces all three touch listeners so they read the new
     * mDataRow.
     */
    public void setDataToView(final Map<String, String> itemData) {
        mDataRow = itemData;
        // the media icon
        if (itemData.containsKey("media_suffix")) {
            setupMediaTypeIcon(itemData.get("media_suffix"));
        }
        // A bundled image is tried first and shown on the UI thread; otherwise the icon is fetched
        // asynchronously. Either way the bitmap replaces the suffix-based background icon.
        if (itemData.containsKey("media_icon_url")) {
            Drawable app_icon = FileUtils.getSDKBundleImage(itemData.get("media_icon_url"));
            if (app_icon != null) {
                // Casts to BitmapDrawable, so a bundled image must be a bitmap drawable.
                Bitmap bm = ((BitmapDrawable) app_icon).getBitmap();
                if(mController != null){
                    mController.getCommander().getDocumentViewerActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mMediaType.setImageBitmap(bm);
                            mMediaType.setBackgroundResource(0);
                        }
                    });
                }
            } else {
                // The static switch picks between the shared request manager and a standalone
                // ImageService; both report back through the same DownloadImageTask callback.
                if (RequestServiceManager.ENABLE) {
                    ImageRequest request = new ImageRequest(itemData.get("media_icon_url"), null);
                    RequestServiceManager.getInstance().startRequest(request, new DownloadImageTask(mMediaType,itemData.get("media_suffix")));
                } else {
                    ImageService service = new ImageService(itemData.get("media_icon_url"),new DownloadImageTask(mMediaType,itemData.get("media_suffix")));
                    service.start();
                }
            }
        }
        if (itemData.containsKey("media_title")) {
            mMediaTitle.setText(itemData.get("media_title"));
        }
        mHasDetails = false;
        if (itemData.containsKey("media_details")) {
            // An empty details string is treated as absent: the details line is hidden and
            // mHasDetails stays false.
            if (!itemData.get("media_details").isEmpty()) {
                mHasDetails = true;
                mMediaDetails.setVisibility(VISIBLE);
                mMediaDetails.setText(itemData.get("media_details"));
            }else {
                mMediaDetails.setVisibility(GONE);
            }
        }else {
            mMediaDetails.setVisibility(GONE);
        }
        if (itemData.containsKey("media_url") && itemData.containsKey("media_ts")) {
            // An empty local path means the file is not downloaded yet, so the download icon is
            // shown. If either key is missing, the icon keeps whatever visibility the previous
            // bind left.
            if (!mDLHandler.getLocalEncryptedFilePath(itemData.get("media_url"), itemData.get("media_ts")).isEmpty()) {
                mMediaDL.setVisibility(GONE);
            } else {
                mMediaDL.setVisibility(VISIBLE);
                mMediaDL.setBackgroundResource(R.drawable.mstr_multimedia_download_icon);
            }
        }
        mMediaNew.setBackgroundResource(R.drawable.mstr_multimedia_new_icon);
        // The "new" badge visibility follows the handler's answer for this row; setFileVisited
        // clears it later.
        mIsFileNew = mDLHandler.isFileNew(itemData);
        if (mIsFileNew) {
            mMediaNew.setVisibility(VISIBLE);
        } else {
            mMediaNew.setVisibility(INVISIBLE);
        }
        mMediaError.setBackgroundResource(R.drawable.mstr_multimedia_error_icon);
        mMediaError.setVisibility(INVISIBLE);
        mDLErrorText.setText("Download failed. Tap to try again.");
        mDLErrorText.setVisibility(INVISIBLE);
        mMediaCancel.setBackgroundResource(R.drawable.mstr_multimedia_cancel_icon);
        mMediaCancel.setVisibility(INVISIBLE);
        mMediaProgress.setVisibility(INVISIBLE);

        // ACTION_MOVE is ignored here and every event is consumed, so a tap on the icon while
        // online switches to the downloading state before the handler is queued on the controller.
        mMediaDL.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mTouchMoved = false;
                } else if (MotionEvent.ACTION_MOVE == event.getAction()) {

                } else if (MotionEvent.ACTION_UP == event.getAction()) {
                    if (!mTouchMoved) {
                        if (!mOffline) {
                            showDownloadingState();
                            mController.addDownloadTask(mDLHandler);
                        }
                    }
                    mTouchMoved = false;
                }
                return true;
            }
        });
        mMediaDL.setFocusable(false);
        mMediaDL.setClickable(true);
        mFirstArea.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // While the progress bar is visible, every touch on the row is consumed and
                // ignored, so tapping a downloading row neither restarts nor opens it.
                if(mMediaProgress.getVisibility() == VISIBLE) {
                    return true;
                }

                float y = event.getY();
                float x = event.getX();

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mTouchMoved = false;
                    mLastMotionY = y;
                    mLastMotionX = x;
                } else if (MotionEvent.ACTION_MOVE == event.getAction()) {
                    int yDiff = (int) Math.abs(y - mLastMotionY);
                    int xDiff = (int) Math.abs(x - mLastMotionX);
                    mLastMotionX = x;
                    mLastMotionY = y;
                    // Once a single step exceeds the slop, the gesture is marked as moved and this
                    // listener returns false, leaving the event unconsumed; the later ACTION_UP
                    // then does nothing.
                    if (yDiff > mTouchSlop || xDiff > mTouchSlop) {
                        mTouchMoved = true;
                        return false;
                    }

                } else if (MotionEvent.ACTION_UP == event.getAction()) {
                    Log.v("MultimediaWidget", "ontouchup");
                    if (!mTouchMoved) {
                        Log.v("MultimediaWidget", "ontouchupsucceed");
                        if (!mOffline) {
                            // The same local-path test as binding chooses the action: no local
                            // file queues a download, and an existing file is opened and marked
                            // visited.
                            if (mDLHandler.getLocalEncryptedFilePath(mDataRow.get("media_url"), mDataRow.get("media_ts")).isEmpty()) {
                                showDownloadingState();
                                mController.addDownloadTask(mDLHandler);
                            } else {
                                mDLHandler.openLocalFile(mDataRow);
                                setFileVisited();
                            }
                        }
                    }
                    mTouchMoved = false;
                }
                return true;
            }
        });
        mFirstArea.setFocusable(false);
        mFirstArea.setClickable(true);

        // A tap on cancel first returns the row to its normal look, then removes the handler's
        // task from the controller.
        mMediaCancel.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mTouchMoved = false;
                } else if (MotionEvent.ACTION_MOVE == event.getAction()) {

                } else if (MotionEvent.ACTION_UP == event.getAction()) {
                    if (!mTouchMoved) {
                        if (!mOffline) {
                            showNormalState();
                            mController.cancelDownloadTask(mDLHandler);
                        }
                    }
                    mTouchMoved = false;
                }
                return true;
            }
        });

        mMediaCancel.setFocusable(false);
        mMediaCancel.setClickable(true);


    }

    /**
     * Only rows without a local file are disabled and dimmed to 40% opacity; downloaded rows stay
     * fully opaque and can still be opened.
     */
    public void applyOfflineMode() {
        if (mDLHandler.getLocalEncryptedFilePath(mDataRow.get("media_url"), mDataRow.get("media_ts")).isEmpty()) {
            mOffline = true;
            mMediaDL.setVisibility(INVISIBLE);
            this.setAlpha(0.4f);
        }
    }

    /**
     * Clears the offline flag on every row but restores the icon and opacity only for rows without
     * a local file, the only ones applyOfflineMode changed.
     */
    public void applyOnlineMode() {
        mOffline = false;
        if (mDLHandler.getLocalEncryptedFilePath(mDataRow.get("media_url"), mDataRow.get("media_ts")).isEmpty()) {
            mMediaDL.setVisibility(VISIBLE);
            this.setAlpha(1f);
            invalidate();
        }
    }

    public boolean getIsOffline(){
        return mOffline;
    }

    /**
     * Hides a non-empty details line so the progress bar at 65 dp does not overlap it.
     * getLineCount reflects the title's last layout.
     */
    @Override
    public void showDownloadingState() {
        if(mDataRow.containsKey("media_details") && !mDataRow.get("media_details").isEmpty()){
            mMediaDetails.setVisibility(INVISIBLE);
        }

        // A two-line title with no details would collide with the progress bar, so it is collapsed
        // to one line and mChangeToOneLine stays set for the later states.
        if (mMediaTitle.getLineCount() == 2 && !mHasDetails) {
            mChangeToOneLine = true;
        }
        if(mChangeToOneLine) {
            mMediaTitle.setSingleLine();
            RelativeLayout.LayoutParams lp7 = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            // The text block loses its centering and gets a fixed top margin; at mScale 2.0 this
            // is round(65.0) = 65 px.
            lp7.topMargin = Math.round(32.5f * mScale);
            mTextArea.setLayoutParams(lp7);
            mMediaTitle.invalidate();
        }

        mMediaError.setVisibility(INVISIBLE);
        mDLErrorText.setVisibility(INVISIBLE);
        mMediaDL.setVisibility(INVISIBLE);
        mMediaProgress.setVisibility(VISIBLE);
        // Progress restarts at 0 of 100 each time a download begins, including retries after an
        // error.
        mMediaProgress.setProgress(0);
        mMediaProgress.setMax(100);
        mMediaCancel.setVisibility(VISIBLE);

        mMediaProgress.invalidate();
    }

    @Override
    public void showNormalState() {
        if(mDataRow.containsKey("media_details") && !mDataRow.get("media_details").isEmpty()){
            mMediaDetails.setVisibility(VISIBLE);
        }
        if(mChangeToOneLine){
            mMediaTitle.setSingleLine(false);
            mMediaTitle.setMaxLines(2);
            RelativeLayout.LayoutParams lp7 = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp7.topMargin = Math.round(32.5f * mScale);
            mTextArea.setLayoutParams(lp7);
            mMediaTitle.invalidate();
        }
        mMediaDL.setVisibility(VISIBLE);

        mMediaProgress.setVisibility(INVISIBLE);
        mMediaCancel.setVisibility(INVISIBLE);
        invalidate();
    }

    @Override
    public void showDescription() {
        if (mDataRow.containsKey("media_details") && !mDataRow.get("media_details").isEmpty()) {
            mMediaDetails.setVisibility(VISIBLE);
        }
    }

    @Override
    public void showErrorState() {
        mMediaDL.setVisibility(VISIBLE);
        // The error line's vertical position in dp: 65 by default; with details, 56 under a
        // one-line title and 64 under two lines; without details but with a collapsed title, 72.
        int yDis = 65;
        int lineCount = mMediaTitle.getLineCount();
        if(mDataRow.containsKey("media_details") && !mDataRow.get("media_details").isEmpty()){
            mMediaDetails.setVisibility(INVISIBLE);
            //depend on titlecount to adjust yDis
            if (lineCount == 1) {
                yDis = 56;
            } else {
                yDis = 64;
            }
        }else{
            if(mChangeToOneLine){
                yDis = 72;
            }
        }

        // setY places the view visually through translation, overriding the shared 65 dp margin
        // for this view only; for example 56 dp at mScale 1.5 gives 84 px.
        mDLErrorText.setY(yDis * mScale);
        mDLErrorText.setVisibility(VISIBLE);
        mMediaError.setVisibility(VISIBLE);
        mMediaProgress.setVisibility(INVISIBLE);
        mMediaCancel.setVisibility(INVISIBLE);
        if(mChangeToOneLine) {
            mMediaTitle.setSingleLine(false);
            mMediaTitle.setMaxLines(2);
            RelativeLayout.LayoutParams lp7 = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp7.topMargin = Math.round(32.5f * mScale);
            mTextArea.setLayoutParams(lp7);
            mMediaTitle.invalidate();
        }
    }

    @Override
    public void showFinishState() {
        if(mChangeToOneLine){
            mMediaTitle.setSingleLine(false);
            mMediaTitle.setMaxLines(2);
            RelativeLayout.LayoutParams lp7 = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp7.topMargin = Math.round(32.5f * mScale);
            mTextArea.setLayoutParams(lp7);
            mMediaTitle.invalidate();
        }
        mMediaProgress.setVisibility(INVISIBLE);
        mMediaCancel.setVisibility(INVISIBLE);
        invalidate();
    }

    @Override
    public void showDownloadProgress(int progress) {
        mMediaProgress.setProgress(progress);
    }

    @Override
    public void setFileVisited() {
        if (mDataRow.containsKey("media_url")) {
            try {
                RequestHelper.setVisistedForCacheItemWithURL((MstrApplication) mController.getCommander().getDocumentViewerActivity().getApplication(), mDataRow.get("media_url"));
            } catch (MSTRException e) {
                Log.v("MultimediaWidget", "setVisistedForCacheItemWithURL failed");
            }
        }
        if (mIsFileNew) {
            mIsFileNew = false;
            mMediaNew.setVisibility(INVISIBLE);
        }
    }

    public MultimediaWidgetDownloadHandler getDLHandler(){
        // Exposes this row's handler, the same object the listeners hand to the controller's add
        // and cancel calls.
        return mDLHandler;
    }

    /**
     * Callback for the asynchronous icon fetch; it decodes into a 50 dp square target, the size of
     * the type icon.
     */
    private class DownloadImageTask implements DataService.DataServiceCallback {
        ImageView bmImage;
        String type;

        public DownloadImageTask(ImageView bmImage,String mType) {
            this.bmImage = bmImage;
            this.type = mType;
        }

        @Override
        public void onServiceSuccess(DataRequest request, byte[] image) {
            final Bitmap bm;
            bm = ImageService.decodeBitmap(image,(int) (50 * mScale), (int) (50 * mScale));
            // A failed decode is routed to onServiceFailure, which only logs, so the suffix-based
            // icon stays in place.
            if (bm == null) {
                onServiceFailure(request, null);
                return;
            }
            if(mController != null) {
                // The bitmap is applied on the UI thread because the callback may arrive on a
                // service thread; with no controller the result is dropped.
                mController.getCommander().getDocumentViewerActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bmImage.setImageBitmap(bm);
                        bmImage.setBackgroundResource(0);
                    }
                });
            }
        }

        @Override
        public void onServiceFailure(DataRequest request, String errormessage) {
            Log.e("MultimediaWidget", String.valueOf(errormessage));
        }
    }

    /**
     * A process-wide cache of asset typefaces keyed by file name. It is static, so it outlives any
     * single row or context.
     */
    public static class Typefaces {
        private static final Hashtable<String, Typeface> cache = new Hashtable<String, Typeface>();

        public static Typeface get(Context c, String name) {
            // Locking the whole check-then-create step means concurrent first calls for one name
            // create and store a single typeface.
            synchronized (cache) {
                if (!cache.containsKey(name)) {
                    Typeface t = Typeface.createFromAsset(c.getAssets(), name);
                    cache.put(name, t);
                }
                return cache.get(name);
            }
        }
    }
}
