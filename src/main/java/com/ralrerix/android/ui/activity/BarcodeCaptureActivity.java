/*
 * Wraps a camera barcode scanner in a screen with a control bar (flashlight, beep, keyboard and
 * keypad entry, scanned-list review, Cancel and Done) and returns what was scanned to the caller.
 * In single-scan mode the first accepted barcode finishes the activity at once, optionally only if
 * it is in a list of allowed strings. In continuous mode each barcode is either stored as is or
 * resolved into elements by a server search whose results are cached per criteria, and Done
 * returns all stored entries as a JSON array. Camera decodes are dropped while any dialog is open
 * or a search is running. Toasts raised while paused are held back and shown again on resume.
 */
package com.ralrerix.android.ui.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnShowListener;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.text.InputType;
import android.view.Display;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.google.zxing.Result;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.client.android.ViewfinderView;
import com.google.zxing.client.android.camera.CameraManager;
import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.infrastructure.MSTRException;
import com.ralrerix.android.infrastructure.RequestHelper;
import com.ralrerix.android.model.Element;
import com.ralrerix.android.model.ModelFactory;
import com.ralrerix.android.model.config.MobileProjectSettings;
import com.ralrerix.android.network.RequestTransport;
import com.ralrerix.android.ui.PerformanceDiagnosis;
import com.ralrerix.android.ui.controller.ElementSearchController.ElementSearchCriteria;
import com.ralrerix.android.ui.view.PromptSummaryHelper;
import com.ralrerix.android.ui.view.transaction.BarcodeNumberView;
import com.ralrerix.android.websdk.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Camera decodes reach handleDecode; manual entry reaches onEditorAction. Both funnel into
 * handleBarcode, which either finishes at once or adds to mReturnDataSet through confirmAddition.
 */
public class BarcodeCaptureActivity extends CaptureActivity implements OnClickListener, OnEditorActionListener
{
    /**
     * Starts off; toggled by the light button and passed to the camera on each toggle.
     */
    private boolean mIsFlashOn = false;
    
    /**
     * Tracks which input source is active; setInputMode uses it to pick the button icons and the
     * scanner tint. Cancelling a manual-entry dialog sets it back to SCAN_MODE.
     */
    public enum InputMode
    {
        SCAN_MODE, KEYBOARD_MODE, KEYPAD_MODE
    };
    
    /**
     * Both match-element extras are JSON array strings. This one holds element JSON objects used
     * by doValidElement after a search, while the transaction list holds plain strings compared by
     * doTransactionMatch in single scan.
     */
    public static final String INTENT_EXTRA_MATCHELEMENTS = "matchelements";
    public static final String INTENT_EXTRA_TRANS_MATCHELEMENTS = "transMatchElements";
    public static final String INTENT_EXTRA_MATCHENABLED = "willmatch";
    public static final String INTENT_EXTRA_CONTINUOUSSCAN = "continuousscan";
    /**
     * A serialized search criteria; its presence alone turns on element search for continuous
     * scans.
     */
    public static final String INTENT_EXTRA_PROMPT_SEARCH_SCRITERIA = "searchcriteria";
    public static final String INTENT_EXTRA_PROMPT_SEARCH_BLOCK_COUNT = "blockcount";
    public static final String INTENT_EXTRA_PROMPT_SEARCH_BLOCK_BEGIN = "blockbegin";
    /**
     * Read with a default of Integer.MAX_VALUE, so an absent extra means no limit; a value of 1
     * makes each new entry replace the previous one.
     */
    public static final String INTENT_EXTRA_PROMPT_MAX_ANSWER_COUNT = "maxAnswerCount";
    public static final String INTENT_EXTRA_TITTLE = "tittle";
    
    /**
     * Compared in onActivityResult; a successful result carrying a "res_barcode" extra ends this
     * activity with that value.
     */
    public static int BARCODE_SCANNEDLIST_CODE = 101;
    
    private InputMode mInputMode = InputMode.SCAN_MODE;
    private ImageButton mLightBtn, mSoundBtn;
    private ImageButton mKeyboardBtn, mKeypadBtn, mScannerBtn;
    private ImageButton mScannedListBtn;
    private TextView mCancel, mDone, mTittle;
    private BarcodeNumberView mNumberView;
    
    private Dialog mKeyboardInputDialog, mKeypadInputDialog;
    private Dialog mListDialog;
    /**
     * Mirrors mReturnDataSet.size() as of the last showScannedBarcodeNumber call; handleDoneView
     * only returns data when it is non-zero.
     */
    private int mBarcodeCnt;
    private ViewfinderView mFinderview;
    private List<Element> mMatchElements;
    private MstrApplication myApp;
    private JSONArray mTransMatchElements;
    private boolean mWillMatch = false, mWillContinuousScan = false;
    /**
     * Template for element searches; getElementSearchCriteria writes each barcode into it before
     * copying it, so it keeps the last searched pattern.
     */
    private ElementSearchCriteria mBaseCriteria;
    private int mBlockBegin = 0, mBlockCount = 0;
    /**
     * Working copy of the accepted entries shown in the list dialog; removals land here and reach
     * mReturnDataSet only when that dialog's Done is pressed.
     */
    private ArrayList<String> mPreviewDataSet = new ArrayList<String>();
    /**
     * Accepted entries that Done returns: raw barcodes when no search criteria is set, element
     * JSON object strings when one is.
     */
    private ArrayList<String> mReturnDataSet = new ArrayList<String>();
    /**
     * Keyed by the search criteria object, so a lookup hits only when ElementSearchCriteria equals
     * and hashCode treat two criteria as the same.
     */
    private Map<ElementSearchCriteria, String> mCachedCriteriaResult = new HashMap<ElementSearchCriteria, String>();
    /**
     * Cleared while an element search is in flight so that further camera decodes are ignored
     * until it finishes or fails.
     */
    protected boolean mEnabledScan = true;
    /**
     * True while the keyboard, keypad or list dialog is up; handleDecode drops camera results
     * during that time.
     */
    private boolean mHasDialogShowing = false;
    /**
     * Set in onPause and cleared in onResume; showToast reads it to decide whether to show a toast
     * now or defer it.
     */
    private Boolean mIsPaused = false;
    private boolean mReplayToast = false;// We need to replay toast when the
    // activity return to front
    private int mMaxAnswerCount = Integer.MAX_VALUE;
    
    /**
     * Order matters: views and listeners are bound before the extras are read, and initDialog runs
     * before any scan can reach showScannedBarcodeNumber, which uses mListDialog.
     */
    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        myApp = MstrApplication.getInstance();
        hideMultiElementSelectionButtons();
        setContentView(R.layout.activity_barcode_capture);
        setControlBarHeight();
        CameraManager.get().setPreviewView(null);
        mLightBtn = (ImageButton)findViewById(R.id.lightBtn);
        mSoundBtn = (ImageButton)findViewById(R.id.soundBtn);
        mKeyboardBtn = (ImageButton)findViewById(R.id.keyboard_btn);
        mScannerBtn = (ImageButton)findViewById(R.id.scanner_btn);
        mKeypadBtn = (ImageButton)findViewById(R.id.keypad_btn);
        mScannedListBtn = (ImageButton)findViewById(R.id.scannedlist_btn);
        mCancel = (TextView)findViewById(R.id.cancel_textView);
        mDone = (TextView)findViewById(R.id.done_textview);
        mTittle = (TextView)findViewById(R.id.title_textView);
        mNumberView = (BarcodeNumberView)findViewById(R.id.number_view);
        // The mode starts as SCAN_MODE, so the scanner button starts tinted with the accent color.
        setScannerBtnColor(mInputMode);
        mFinderview = (ViewfinderView)findViewById(R.id.viewfinder_view);
        setListeners();
        CameraManager.SetOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
        // get the barcode settings in the page
        Bundle bun = getIntent().getExtras();
        // Without extras every flag keeps its default: single scan, no matching, no element search
        // and no answer limit.
        if (bun != null)
        {
            mWillMatch = getIntent().getExtras().getBoolean(INTENT_EXTRA_MATCHENABLED, false);
            mWillContinuousScan = getIntent().getExtras().getBoolean(INTENT_EXTRA_CONTINUOUSSCAN, false);
            mBaseCriteria = (ElementSearchCriteria)bun.getSerializable(INTENT_EXTRA_PROMPT_SEARCH_SCRITERIA);
            mBlockBegin = bun.getInt(INTENT_EXTRA_PROMPT_SEARCH_BLOCK_BEGIN, 0);
            mBlockCount = bun.getInt(INTENT_EXTRA_PROMPT_SEARCH_BLOCK_COUNT, 0);
            mMaxAnswerCount = bun.getInt(INTENT_EXTRA_PROMPT_MAX_ANSWER_COUNT, Integer.MAX_VALUE);
        }
        if (bun != null)
        {
            String tittle = bun.getString(INTENT_EXTRA_TITTLE, null);
            mTittle.setText(tittle);
        }
        // A malformed JSON string is reported and stops parsing, leaving mTransMatchElements unset
        // or mMatchElements holding only the entries read before the bad one.
        if (isMatchElementsEnabled())
        {
            try
            {
                if (getIntent().getExtras().containsKey(INTENT_EXTRA_TRANS_MATCHELEMENTS))
                {
                    String jsonArrString = getIntent().getExtras().getString(INTENT_EXTRA_TRANS_MATCHELEMENTS, "[]");
                    mTransMatchElements = new JSONArray(jsonArrString);
                }
                if (getIntent().getExtras().containsKey(INTENT_EXTRA_MATCHELEMENTS))
                {
                    String jsonArrString = getIntent().getExtras().getString(INTENT_EXTRA_MATCHELEMENTS, "[]");
                    JSONArray jsonArray = new JSONArray(jsonArrString);
                    mMatchElements = new ArrayList<Element>();
                    for (int i = 0; i < jsonArray.length(); i++)
                    {
                        // Each array entry is itself a JSON object string, turned into an Element
                        // through the model factory.
                        String elementString = jsonArray.optString(i);
                        if (elementString != null)
                        {
                            mMatchElements.add(ModelFactory.getInstance().newElement(new JSONObject(elementString)));
                        }
                    }
                }
            }
            catch (JSONException e)
            {
                reportError(e);
            }
        }
        initDialog();
        // Continuous mode reveals Done and the cart; with an empty set the count badge is hidden
        // and the list button is disabled.
        if (needContinuousScan())
        {
            showDoneShoopingCar();
            showScannedBarcodeNumber();
        }
        PerformanceDiagnosis.getInstance().end();
    }
    
    /**
     * Clears any earlier accepted entries and the count, so a continuous session starts from
     * nothing.
     */
    private void showDoneShoopingCar()
    {
        mDone.setVisibility(View.VISIBLE);
        findViewById(R.id.seperator_doneleft).setVisibility(View.VISIBLE);// add
        // a
        // seperator
        findViewById(R.id.shoppingCar).setVisibility(View.VISIBLE);
        mReturnDataSet = new ArrayList<String>();
        mBarcodeCnt = 0;
    }
    
    /**
     * Offsets the camera surface by the inherited top margin plus the control bar's height; before
     * layout the bar's height is 0, so only the inherited margin applies.
     */
    @Override
    public int getSurfaceMarginTop()
    {
        int statusBarHeight = super.getSurfaceMarginTop();
        int actionBarHeight = findViewById(R.id.control_bar).getHeight();
        return statusBarHeight + actionBarHeight;
    }
    
    /**
     * Makes the dialog span the screen width at its content height. Cancelling it (back key or
     * tapping outside) clears the dialog flag and returns to scan mode, so camera decodes are
     * accepted again.
     */
    private void setDialogLayoutAndListener(Dialog alertDialog)
    {
        LayoutParams lp = new LayoutParams();
        Window window = alertDialog.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = LayoutParams.MATCH_PARENT;
        lp.height = LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        alertDialog.setOnCancelListener(new OnCancelListener()
            {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                mHasDialogShowing = false;
                setInputMode(InputMode.SCAN_MODE);
            }
                });
    }
    
    /**
     * Example: three accepted entries show a badge of "3" and enable the list button at full
     * opacity; zero entries hide the badge and dim the button to 0.3. If the list dialog is open,
     * new entries are merged into it.
     */
    private void showScannedBarcodeNumber()
    {
        mBarcodeCnt = mReturnDataSet.size();
        if (mBarcodeCnt > 0)
        {
            mNumberView.setText(String.valueOf(mBarcodeCnt));
            mNumberView.setVisibility(View.VISIBLE);
            mScannedListBtn.setEnabled(true);
            mScannedListBtn.setAlpha(1.f);
            if (mListDialog.isShowing())
            {
                updateListDialogData();
            }
        }
        else
        {
            mNumberView.setVisibility(View.GONE);
            mScannedListBtn.setEnabled(false);
            mScannedListBtn.setAlpha(0.3f);
        }
    }
    
    /**
     * Appends to both the preview list and the adapter each accepted entry not already previewed,
     * so scans arriving while the dialog is open show up without dropping edits.
     */
    private void updateListDialogData()
    {
        ListView listView = (ListView)mListDialog.findViewById(R.id.scanned_list_view);
        ArrayAdapter<String> adapter = (ArrayAdapter<String>)listView.getAdapter();
        for (String itemData : mReturnDataSet)
        {
            if (!mPreviewDataSet.contains(itemData))
            {
                mPreviewDataSet.add(itemData);
                adapter.add(itemData);
            }
        }
    }
    
    // We have two input dialogs: keyboard and keypad and mode switch between
    // them will be performed when switching.
    public void initDialog()
    {
        // Both manual-entry dialogs share one layout and differ only in input type: the keyboard
        // one takes text with capital letters, and the keypad one takes digits. Both send the IME
        // action to onEditorAction.
        mKeyboardInputDialog = new Dialog(this);
        mKeyboardInputDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mKeyboardInputDialog.setContentView(R.layout.barcode_keyboard_content);
        setDialogLayoutAndListener(mKeyboardInputDialog);
        EditText keyboardInput = (EditText)mKeyboardInputDialog.findViewById(R.id.barcode_keyboard_input);
        keyboardInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        
        keyboardInput.setOnEditorActionListener(this);
        keyboardInput.setOnFocusChangeListener(new OnFocusChangeListener()
            {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (hasFocus)
                {
                    // Forces the soft keyboard to show as soon as the field is focused, so the
                    // user can type without tapping the field.
                    mKeyboardInputDialog.getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
                });
        mKeypadInputDialog = new Dialog(this);
        mKeypadInputDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mKeypadInputDialog.setContentView(R.layout.barcode_keyboard_content);
        setDialogLayoutAndListener(mKeypadInputDialog);
        EditText keypadInput = (EditText)mKeypadInputDialog.findViewById(R.id.barcode_keyboard_input);
        keypadInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        keypadInput.setOnEditorActionListener(this);
        keypadInput.setOnFocusChangeListener(new OnFocusChangeListener()
            {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (hasFocus)
                {
                    mKeypadInputDialog.getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
                });
        // Init list dialog
        mListDialog = new Dialog(this);
        // Shows mPreviewDataSet. Done commits the preview into mReturnDataSet, and Cancel discards
        // it, because the preview is refilled from mReturnDataSet each time the list button opens
        // the dialog.
        mListDialog.setContentView(R.layout.dialog_barcode_scannedlist);
        mListDialog.setTitle("Scanned List");
        final TextView doneView = (TextView)mListDialog.findViewById(R.id.done_textview);
        final ListView listView = (ListView)mListDialog.findViewById(R.id.scanned_list_view);
        final TextView cancelView = (TextView)mListDialog.findViewById(R.id.cancel_textview);
        ScannedListArrayAdapter saa = new ScannedListArrayAdapter(BarcodeCaptureActivity.this, mPreviewDataSet);
        // Tells the adapter whether entries are element JSON (search enabled) or plain barcode
        // strings.
        saa.setShowingElements(isSearchElementsEnabled());
        
        listView.setAdapter(saa);
        doneView.setOnClickListener(new OnClickListener()
            {
            @Override
            public void onClick(View v)
            {
                mListDialog.dismiss();
                // Replaces the committed set with the edited preview, then refreshes the badge and
                // the Done count from it.
                mReturnDataSet.clear();
                mReturnDataSet.addAll(mPreviewDataSet);
                showScannedBarcodeNumber();
                mHasDialogShowing = false;
            }
                });
        cancelView.setOnClickListener(new OnClickListener()
            {
            @Override
            public void onClick(View v)
            {
                mListDialog.dismiss();
                // Leaves mReturnDataSet untouched, so removals made in the dialog are lost.
                mHasDialogShowing = false;
            }
                });
        mListDialog.setOnShowListener(new OnShowListener()
            {
            @Override
            public void onShow(DialogInterface dialog)
            {
                // Sized on every show because the screen size can change between showings.
                resizeDialog();
            }
                });
    }
    
    /**
     * Leaves a margin on each side of the screen. Example: on a 1080-pixel-wide screen with a
     * 40-pixel side margin, the dialog is 1080 - 80 = 1000 pixels wide; the height is worked out
     * the same way.
     */
    private void resizeDialog()
    {
        LayoutParams params = mListDialog.getWindow().getAttributes();
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenWidth = size.x;
        int screenHeight = size.y;
        mListDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        params.width = screenWidth - getResources().getDimensionPixelSize(R.dimen.barcode_list_dialog_marginleft) * 2;
        params.height = screenHeight - getResources().getDimensionPixelSize(R.dimen.barcode_list_dialog_margintop) * 2;
        mListDialog.getWindow().setAttributes(params);
    }
    
    /**
     * Dispatches on which control was tapped. Each dialog-opening branch raises the dialog flag
     * and cancels the current toast before showing the dialog.
     */
    @Override
    public void onClick(View v)
    {
        if (v == mLightBtn)
        {
            mIsFlashOn = !mIsFlashOn;
            CameraManager.get().toggleFlashLight(mIsFlashOn);
            if (mIsFlashOn)
            {
                mLightBtn.setImageDrawable(getResources().getDrawable(R.drawable.mstr_barcode_flashlight_on));
            }
            else
            {
                mLightBtn.setImageDrawable(getResources().getDrawable(R.drawable.mstr_barcode_flashlight_off));
            }
        }
        else if (v == mSoundBtn)
        {
            // The beep flag is inherited from the capture base class; onResume reapplies the
            // matching icon.
            playBeep = !playBeep;
            if (playBeep)
            {
                mSoundBtn.setImageDrawable(getResources().getDrawable(R.drawable.mstr_barcode_sound_on));
            }
            else
            {
                mSoundBtn.setImageDrawable(getResources().getDrawable(R.drawable.mstr_barcode_sound_off));
            }
        }
        else if (v == mKeyboardBtn)
        {
            mHasDialogShowing = true;
            cancelCurrentToast();
            setInputMode(InputMode.KEYBOARD_MODE);
            mKeyboardInputDialog.show();
        }
        else if (v == mKeypadBtn)
        {
            mHasDialogShowing = true;
            cancelCurrentToast();
            setInputMode(InputMode.KEYPAD_MODE);
            mKeypadInputDialog.show();
        }
        else if (v == mScannedListBtn)
        {
            // Show scanned data here
            mHasDialogShowing = true;
            cancelCurrentToast();
            setInputMode(InputMode.SCAN_MODE);
            // Refills the preview from the committed set so any uncommitted removals from a
            // previous showing are discarded.
            mPreviewDataSet.clear();
            mPreviewDataSet.addAll(mReturnDataSet);
            mListDialog.show();
        }
        else if (v == mCancel)
        {
            // Ends without calling finishWithSuccess, so no scanned data is handed back from here.
            finish();
        }
        else if (v == mDone)
        {
            handleDoneView();
        }
    }
    
    /**
     * Example: with accepted entries "123" and "456" the caller gets the string ["123","456"];
     * with none the activity just finishes.
     */
    private void handleDoneView()
    {
        if (mBarcodeCnt != 0)
        {
            JSONArray resArray = new JSONArray();
            for (int i = 0; i < mReturnDataSet.size(); i++)
            {
                resArray.put(mReturnDataSet.get(i));
            }
            finishWithSuccess(resArray.toString());
        }
        else
        {
            finish();
        }
    }
    
    private void setListeners()
    {
        mLightBtn.setOnClickListener(this);
        mSoundBtn.setOnClickListener(this);
        mKeyboardBtn.setOnClickListener(this);
        mKeypadBtn.setOnClickListener(this);
        mScannerBtn.setOnClickListener(this);
        mScannedListBtn.setOnClickListener(this);
        mCancel.setOnClickListener(this);
        mDone.setOnClickListener(this);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == BARCODE_SCANNEDLIST_CODE && resultCode == RESULT_OK)
        {
            String res = data.getExtras().getString("res_barcode");
            finishWithSuccess(res);
        }
    }
    
    /**
     * Only scan mode tints the scanner button with the accent color; the other modes clear the
     * tint.
     */
    private void setScannerBtnColor(InputMode im)
    {
        if (im == InputMode.SCAN_MODE)
        {
            mScannerBtn.setColorFilter(getResources().getColor(R.color.barcode_accent_color));
        }
        else
        {
            mScannerBtn.clearColorFilter();
        }
    }
    
    /**
     * Changes only the icons and tint; opening or closing the dialogs is left to the callers.
     */
    private void setInputMode(InputMode mode)
    {
        mInputMode = mode;
        // update the ui
        mKeyboardBtn.setImageDrawable(getResources().getDrawable(
                (mInputMode == InputMode.KEYBOARD_MODE ? R.drawable.mstr_barcode_keyboard_on
                        : R.drawable.mstr_barcode_keyboard_off)));
        mKeypadBtn.setImageDrawable(getResources().getDrawable(
                (mInputMode == InputMode.KEYPAD_MODE ? R.drawable.mstr_barcode_keypad_on
                        : R.drawable.mstr_barcode_keypad_off)));
        setScannerBtnColor(mode);
    }
    
    @Override
    public void onResume()
    {
        // Cleared before super.onResume so that toasts raised during resume show at once instead
        // of being deferred.
        mIsPaused = false;
        super.onResume();
        if (playBeep)
            mSoundBtn.setImageDrawable(getResources().getDrawable(R.drawable.mstr_barcode_sound_on));
        else
            mSoundBtn.setImageDrawable(getResources().getDrawable(R.drawable.mstr_barcode_sound_off));
        mFinderview.invalidate();
        // Shows a toast deferred while paused, once; mReplayToast is cleared so the toast does not
        // show again on later resumes.
        if (mReplayToast && mToast != null)// If no assignment, replay will be
        // triggered when there is toast
        // before onresume
        {
            mReplayToast = false;
            mToast.show();
        }
    }
    
    @Override
    protected void onPause()
    {
        // Marked paused first, so any toast raised from here on is deferred; the sensor listener
        // is unregistered because surfaceCreated registers a new one.
        mIsPaused = true;
        cancelCurrentToast();// No need to show toast if back ground
        releaseSensorListener();
        super.onPause();
    }
    
    /**
     * Sets the camera display orientation and starts orientation-sensor updates each time the
     * preview surface is created.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        super.surfaceCreated(holder);
        CameraManager.setCameraDisplayOrientation(this);
        setSensorListener();
    }
    
    private boolean isMatchElementsEnabled()
    {
        return mWillMatch;
    }
    
    private boolean needContinuousScan()
    {
        return mWillContinuousScan;
    }
    
    /**
     * Returning false without calling super drops the decode, which keeps camera results out while
     * the user is in a dialog or a search is in flight.
     */
    @Override
    public boolean handleDecode(Result rawResult, Bitmap barcode)
    {
        if (mHasDialogShowing || !mEnabledScan)// ignore the barcode if there is
        // any showing
        {
            return false;
        }
        return super.handleDecode(rawResult, barcode);
    }
    
    /**
     * Empty or null input is ignored. In continuous mode (unless finishImmediately) the barcode is
     * searched or added directly and false is returned so scanning goes on. Otherwise it finishes
     * with the barcode when matching is off or the match succeeds. Example: with allowed strings
     * ["A1","B2"], "B2" finishes and "C3" shows a no-match toast and returns false.
     */
    @Override
    protected boolean handleBarcode(String barcode, boolean finishImmediately)
    {
        if (barcode != null && !barcode.equals(""))
        {
            if (needContinuousScan() && !finishImmediately)
            {// for
                // continuous
                // scan
                if (isSearchElementsEnabled())
                {
                    performElementSearch(barcode);
                    return false;
                }
                else
                {
                    confirmAddition(barcode, barcode);
                    return false;
                }
            }
            else
            {// single scan
                if (!isMatchElementsEnabled() || (isMatchElementsEnabled() && doTransactionMatch(barcode)))
                {
                    finishWithSuccess(barcode);
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * check elements in transaction's matchElements array, if barcode exits return true else return false; for use in single
     * scan mode
     */
    protected boolean doTransactionMatch(String barcode)
    {
        if (mTransMatchElements == null || mTransMatchElements.length() == 0)
        {
            showToast(getString(R.string.MATCHING_ELEMENTS_EMPTY));
            return true;
        }
        else
        {
            for (int i = 0; i < mTransMatchElements.length(); i++)
            {
                try
                {
                    if (mTransMatchElements.getString(i).equals(barcode))
                    {
                        return true;
                    }
                }
                catch (JSONException e)
                {
                    reportError(e);// Some problem when reading json array
                    return false;
                }
            }
            showToast(getString(R.string.SEARCH_NO_MATCH));
            return false;
        }
    }
    
    /**
     * check elements in transaction's matchElements array, if element exits return true else return false; for use in multiple
     * scan mode
     */
    protected boolean doValidElement(Element ele)
    {
        if (ele == null)// null object
        {
            return false;
        }
        if (!isMatchElementsEnabled())
        {
            return true;
        }
        if (mMatchElements != null)
        {
            for (Element element : mMatchElements)
            {
                if (element.equals(ele))
                {
                    return true;
                }
            }
            showToast(getString(R.string.SEARCH_NO_MATCH));
            return false;
        }
        showToast(getString(R.string.MATCHING_ELEMENTS_EMPTY));
        return true;
    }
    
    /*
     * @param displayText text shown in the scanned element data the return-data should be saved as another field
     */
    protected void confirmAddition(String displayText, String data)
    {
        String msg;
        if (containsItemInScannedList(data))
        {
            msg = String.format(getString(R.string.BARCODE_ALREADY_EXIST), displayText);
        }
        else
        {
            if (mMaxAnswerCount == 1)
            {// special case
                mReturnDataSet.clear();
            }
            mReturnDataSet.add(data);
            showScannedBarcodeNumber();
            msg = String.format(getString(R.string.BARCODE_ADD_SUCCESS), displayText);
        }
        showToast(msg);
    }
    
    /**
     * Checks the committed set, not the preview, so entries removed in an uncommitted list edit
     * still count as present.
     */
    protected boolean containsItemInScannedList(String itemData)
    {
        return mReturnDataSet.contains(itemData);
    }
    
    /**
     * Affects only the preview; the removal becomes real when the list dialog's Done copies the
     * preview back.
     */
    public void removeScannedBarcode(String _itemData)
    {
        if (mPreviewDataSet.contains(_itemData))
        {
            mPreviewDataSet.remove(_itemData);
        }
    }
    
    private void updateOrientationState()
    {
        CameraManager.setCameraDisplayOrientation(this);
    }
    
    private void setEnabledScan(boolean enabled)
    {
        mEnabledScan = enabled;
    }
    
    // search Elements
    private boolean isSearchElementsEnabled()
    {
        if (mBaseCriteria != null)
            return true;
        else
            return false;
    }
    
    // search element here
    private void performElementSearch(String barcode)
    {
        if (barcode == null || barcode.isEmpty())
        {
            return;
        }
        setEnabledScan(false);
        final ElementSearchCriteria criteria = getElementSearchCriteria(barcode);
        String result = getCachedResponse(criteria);
        if (result != null)
        {
            handleSearchElementSuccess(criteria, result);
        }
        else
        {
            browseElement(criteria, barcode);
        }
    }
    
    /**
     * The barcode is stored in the shared base criteria and then copied, so the returned criteria
     * carries the barcode and works as a cache key.
     */
    private ElementSearchCriteria getElementSearchCriteria(String barcode)
    {
        mBaseCriteria.searchPattern = barcode;
        return new ElementSearchCriteria(mBaseCriteria);
    }
    
    /**
     * Uses the current project when the criteria has no project ID or no config object is loaded;
     * otherwise it looks up the project named by the criteria. An exception while starting the
     * request is reported like a failed search.
     */
    private void browseElement(final ElementSearchCriteria criteria, String barcode)
    {
        try
        {
            MobileProjectSettings project = null;
            if (criteria == null || criteria.projectID == null || myApp.getConfigObject() == null)
            {
                project = myApp.getCurrentProject();
            }
            else
            {
                project = myApp.getConfigObject().getProject(criteria.projectID);
            }
            RequestHelper.browseElements(myApp, project, criteria, mBlockBegin, mBlockCount, new RequestTransport.Callback()
                {
                @Override
                public void returnResponse(String response, boolean success)
                {
                    try
                    {
                        if (success)
                        {
                            // Only successful responses with results are cached. A later scan of
                            // the same barcode is served from the cache and goes straight to
                            // handleSearchElementSuccess.
                            JSONObject jsResult = new JSONObject(response);
                            // A missing or zero totalSize counts as a failure and is not cached,
                            // so an unresolved barcode is queried again on every scan.
                            int totalsize = jsResult.optInt("totalSize", 0);
                            if (totalsize <= 0)
                            {
                                handleSearchElementFailed(getString(R.string.BARCODE_FAILED_RESOLVE));
                            }
                            else
                            {
                                cacheResponse(criteria, response);
                                handleSearchElementSuccess(criteria, response);
                            }
                        }
                        else
                        {
                            // The error body is parsed for its "message"; if it is not JSON the
                            // catch below reports the parse exception's message instead.
                            JSONObject jsError = new JSONObject(response);
                            String errorMsg = jsError.optString("message");
                            handleSearchElementFailed(errorMsg);
                        }
                    }
                    catch (Exception e)
                    {
                        handleSearchElementFailed(e.getMessage());
                    }
                }
                @Override
                public void reportProgress(int progress)
                {
                    // do nothing
                }
                    });
        }
        catch (MSTRException e)
        {
            handleSearchElementFailed(e.getMessage());
        }
    }
    
    /**
     * Re-enables scanning so the user can try again after the error toast.
     */
    private void handleSearchElementFailed(String errorMessage)
    {
        showToast(errorMessage);
        setEnabledScan(true);
    }
    
    /**
     * Adds each returned item in order, using the element's name for the toast and the item's JSON
     * as the stored data. Example: with a limit of 3 and three entries already stored, the limit
     * message is shown and the loop stops. Scanning is re-enabled at the end, even after a JSON
     * error.
     */
    private void handleSearchElementSuccess(ElementSearchCriteria criteria, String response)
    {
        try
        {
            JSONArray elementsJSON = new JSONObject(response).optJSONArray("items");
            if (elementsJSON != null)
            {
                for (int i = 0; i < elementsJSON.length(); i++)
                {
                    // Skipped when the limit is 1, because confirmAddition then replaces the
                    // single entry instead of adding another.
                    if (mMaxAnswerCount != 1 && mReturnDataSet.size() >= mMaxAnswerCount)
                    {
                        PromptSummaryHelper.showExceedMaxCountMessageOnTop(this, findViewById(R.id.content), mToast,
                                mMaxAnswerCount);
                        break;
                    }
                    Element ele = ModelFactory.getInstance().newElement(elementsJSON.optJSONObject(i));
                    if (doValidElement(ele))
                    {
                        confirmAddition(ele.getName(), elementsJSON.optJSONObject(i).toString());
                    }// if matching failed then no need for further processing
                }
            }
        }
        catch (JSONException e)
        {
            handleSearchElementFailed(e.getMessage());
        }
        setEnabledScan(true);
    }
    
    /**
     * Returns null on a cache miss, which sends performElementSearch to the server.
     */
    private String getCachedResponse(ElementSearchCriteria criteria)
    {
        synchronized (mCachedCriteriaResult)
        {
            return mCachedCriteriaResult.containsKey(criteria) ? mCachedCriteriaResult.get(criteria) : null;
        }
    }
    
    private void cacheResponse(ElementSearchCriteria criteria, String response)
    {
        // Null or empty responses are never cached, so a later lookup misses and queries again.
        if (criteria != null && response != null && !response.isEmpty())
        {
            synchronized (mCachedCriteriaResult)
            {
                mCachedCriteriaResult.put(criteria, response);
            }
        }
    }
    
    private Toast mToast;
    
    /**
     * Keeps at most one toast: the previous one is cancelled first. The new toast is stored in
     * mToast either way, so onResume can replay it if it was deferred. Nothing is shown once the
     * activity is finishing.
     */
    private void showToast(String message)
    {
        if (isFinishing())// return if it is finishing
        {
            return;
        }
        cancelCurrentToast();
        mToast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        synchronized (mIsPaused)// defer the toast while paused
        {
            if (!mIsPaused)
            {
                mReplayToast = false;
                mToast.show();
            }
            else
            {
                mReplayToast = true;
            }
        }
    }
    
    /**
     * Nulling the reference also stops onResume from replaying a toast that was cancelled.
     */
    private void cancelCurrentToast()
    {
        if (mToast != null)
        {
            mToast.cancel();
            mToast = null;
        }
    }
    
    /**
     * Only the landscape and portrait orientations have a height; any other orientation leaves the
     * bar's current height.
     */
    private void setControlBarHeight()
    {
        RelativeLayout controlBar = (RelativeLayout)findViewById(R.id.control_bar);
        ViewGroup.LayoutParams params = controlBar.getLayoutParams();
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            params.height = getResources().getDimensionPixelSize(R.dimen.barcode_controlbar_height_landscape);
        }
        else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            params.height = getResources().getDimensionPixelSize(R.dimen.barcode_controlbar_height_portrait);
        }
    }
    
    /**
     * Recomputes the bar height, refits the list dialog to the new screen size, and updates the
     * camera orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        setControlBarHeight();
        if (mListDialog.isShowing())
        {
            resizeDialog();
        }
        resizeDialog();
        // update camera's orientation
        updateOrientationState();
    }
    
    protected SensorManager mSm;
    protected SensorEventListener mSL;
    
    /**
     * Each orientation-sensor event re-applies the camera display orientation at the normal sensor
     * rate; the listener stays registered until onPause.
     */
    protected void setSensorListener()
    {
        mSL = new SensorEventListener()
            {
            
            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy)
            {
            }
            
            @Override
            public void onSensorChanged(SensorEvent event)
            {
                updateOrientationState();
            }
                };
        mSm = (SensorManager)getSystemService(SENSOR_SERVICE);
        mSm.registerListener(mSL, mSm.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_NORMAL);
    }
    
    /**
     * Skips unregistering when no sensor manager was obtained, as when onPause runs before the
     * surface was ever created.
     */
    protected void releaseSensorListener()
    {
        if (mSm != null)
        {
            mSm.unregisterListener(mSL);
        }
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }
    
    @Override
    protected void setResult(String result)
    {
        super.setResult(result);
    }
    
    /**
     * Manual entry calls handleBarcode directly, so it works while a dialog is open, and passes
     * false for finishImmediately. A continuous-mode entry is therefore searched or added, and the
     * field is cleared for the next code. Returning false lets the default IME handling go on.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        if (actionId == EditorInfo.IME_ACTION_DONE)
        {
            if (v.getText().length() != 0)
            {
                boolean result = handleBarcode(v.getText().toString(), false);
                if (!result)// need to clear the text
                {
                    v.setText("");
                }
            }
            return false;
        }
        return false;
    }
}
