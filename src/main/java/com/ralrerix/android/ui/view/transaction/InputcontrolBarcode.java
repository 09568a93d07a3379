/*
 * Shows a barcode value as text. Tapping the text opens the barcode scanner activity and writes
 * the scanned result back through the delegate. setInitValue must run through initializeControl
 * before any other method, because it sets mDelegate. When value matching is on, it also loads
 * three parallel arrays from the delegate's dataset. handleResult receives the scan through the
 * DocumentViewerActivity result handler. It either writes back the raw code or turns a matched
 * code into its display text and write-back value.
 */
package com.ralrerix.android.ui.view.transaction;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.ui.PerformanceDiagnosis;
import com.ralrerix.android.ui.activity.BarcodeCaptureActivity;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.utils.MSTRFeature;
import com.ralrerix.android.websdk.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InputcontrolBarcode extends InputControlBase implements
		View.OnClickListener, IResultHandleDelegate {
	private TextView mBarcodeText;
	private IInputControlBarcodeDelegate mDelegate;
	/**
	 * When true, raw scans are never written back directly. Only a code listed in the match
	 * dataset changes the value.
	 */
	private boolean mIsMatchValueEnabled;

	/* Match type */
	private String mMatchKey;
	/**
	 * These three arrays are parallel: index i holds the match code, display text and write-back
	 * value of the same dataset entry.
	 */
	private JSONArray mMatchElements;
	private JSONArray mDisplayElements;
	private JSONArray mWritebackElements;
	private boolean mIsMultiSelectEnabled = false;

	public InputcontrolBarcode(Context context,
			IInputControlBaseDelegate delegate) {
		super(context, delegate);
	}

	@Override
	public void initializeControl() {
		if (mBarcodeText == null) {
			mBarcodeText = new TextView(getContext());
			addView(mBarcodeText);
			mBarcodeText.setOnClickListener(this);
		}

		setInitValue();
	}

	@Override
	public void setViewLayout(Rect frame, float scaleRatio) {
		ViewGroup.LayoutParams textLayoutParams = mBarcodeText
				.getLayoutParams();

		textLayoutParams = (null == textLayoutParams ? new RelativeLayout.LayoutParams(1, 1)
				: textLayoutParams);
		textLayoutParams.width = frame.width();
		textLayoutParams.height = frame.height();

		updateViewLayout(mBarcodeText, textLayoutParams);

		mBarcodeText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				mDelegate.getFontSize());

		if (mFlagView != null) {
			ViewGroup.LayoutParams flagViewLayoutParams = mFlagView
					.getLayoutParams();
			flagViewLayoutParams = (null == flagViewLayoutParams ? new RelativeLayout.LayoutParams(
					1, 1) : flagViewLayoutParams);
			flagViewLayoutParams.width = frame.width();
			flagViewLayoutParams.height = frame.height();
			updateViewLayout(mFlagView, flagViewLayoutParams);
			mFlagView.setScaleRatio(scaleRatio);
		}

		ViewGroup.LayoutParams params = getLayoutParams();
		params.width = frame.width();
		params.height = frame.height();

		ViewGroup parentViewGroup = (ViewGroup) this.getParent();
		parentViewGroup.updateViewLayout(InputcontrolBarcode.this, params);
	}

	private void setInitValue() {
		mDelegate = (IInputControlBarcodeDelegate) getDelegate();
		mIsMatchValueEnabled = mDelegate.isMatchValueEnabled();

		if (mIsMatchValueEnabled) {
			mMatchKey = mDelegate.getMatchKey();
			mMatchElements = new JSONArray();
			mDisplayElements = new JSONArray();
			mWritebackElements = new JSONArray();

			JSONArray matchElements = mDelegate.getDataset(mMatchKey);
			JSONObject tempObject;
			String tempMatchString;
			String tempDisplayString;
			String tempWritebackString;
			// Each entry needs the keys m, v and k. The puts come after all three reads, so an
			// entry missing any key is skipped whole and the arrays stay aligned.
			for (int i = 0; i < matchElements.length(); i++) {
				try {
					tempObject = matchElements.getJSONObject(i);
					tempMatchString = tempObject.getString("m");
					tempDisplayString = tempObject
							.getString("v");
					tempWritebackString = tempObject
							.getString("k");
					mMatchElements.put(tempMatchString);
					mDisplayElements.put(tempDisplayString);
					mWritebackElements.put(tempWritebackString);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		// The original value is shown as text only. Nothing is written back until a scan succeeds.
		String initString = mDelegate.getOriginalValue();
		float fontSize = mDelegate.getFontSize();
		mBarcodeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
		mBarcodeText.setText(initString);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The text fills the control rectangle, while the flag view uses its measured size from
		// onMeasure.
		Rect rect = mDelegate.rectOfControl();
		mBarcodeText.layout(0, 0, rect.width(), rect.height());
		if (mFlagView != null)
			mFlagView.layout(0, 0, mFlagView.getMeasuredWidth(),
					mFlagView.getMeasuredHeight());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Rect rect = mDelegate.rectOfControl();
		setMeasuredDimension(rect.width(), rect.height());
		// The text may be smaller than the rectangle (AT_MOST), but the flag view is forced to
		// exactly its size.
		int textWidthMeasureSpec = MeasureSpec.makeMeasureSpec(rect.width(),
				MeasureSpec.AT_MOST);
		int textHeightMeasureSpec = MeasureSpec.makeMeasureSpec(rect.height(),
				MeasureSpec.AT_MOST);
		mBarcodeText.measure(textWidthMeasureSpec, textHeightMeasureSpec);
		if (mFlagView != null) {
			int flagViewWidthMeasureSpec = MeasureSpec.makeMeasureSpec(
					rect.width(), MeasureSpec.EXACTLY);
			int flagViewHeightMeasureSpec = MeasureSpec.makeMeasureSpec(
					rect.height(), MeasureSpec.EXACTLY);
			mFlagView.measure(flagViewWidthMeasureSpec,
					flagViewHeightMeasureSpec);
		}
	}

	@Override
	public void onDocumentDidZoom(float oldScaleRatio, float newScaleRatio) {
		if (oldScaleRatio != 0) {
			// Text size scales by the zoom ratio. For example, 12px zoomed from 1.0 to 2.0 becomes
			// 24px.
			float needScaleFactor = newScaleRatio / oldScaleRatio;
			mBarcodeText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					mBarcodeText.getTextSize() * needScaleFactor);
		}

	}

	@Override
	public void onClick(View v) {
		// Only clicks on the text view open the scanner.
		if (v.getId() == mBarcodeText.getId()) {
			/* Show camera to scan barcode */
			if (!MstrApplication.getInstance().getSecurityHandler()
					.isFeatureAvailable(MSTRFeature.CameraAccess)) {
				// Without camera access the user sees a short message and no scanner starts.
				Toast.makeText(getContext(), R.string.CAMERA_ACCESS_DENIED_MSG,
						Toast.LENGTH_SHORT).show();
			} else {
				PerformanceDiagnosis.getInstance().start();
				// The context must be a DocumentViewerActivity. It is registered as result handler
				// here, and the scan result comes back through handleResult.
				Intent intent = new Intent(getContext(),
						BarcodeCaptureActivity.class);
				// With matching on, the scanner receives the match codes as a JSON array string.
				if (mIsMatchValueEnabled) {
					intent.putExtra("willmatch", true);
					intent.putExtra("transMatchElements",
							mMatchElements.toString());
				}
				if (mIsMultiSelectEnabled) { // enable multi-select
					intent.putExtra("continuousscan", true);
				}
				((DocumentViewerActivity) getContext())
						.setResultHandleDelegate(this);
				((Activity) getContext()).startActivityForResult(intent, DocumentViewerActivity.BARCODE_SCANNER_REQUEST);
			}

		}

	}

	@Override
	public void handleResult(Intent data) {
		// The scanned code is read from the "res" extra.
		String res = data.getExtras().getString("res");
		if (!mIsMatchValueEnabled) {
			mBarcodeText.setText(res);
			mDelegate.onValueChanged(res, res);
		} else {
			// The first equal match code wins. If no code matches, neither the text nor the value
			// changes.
			for (int i = 0; i < mMatchElements.length(); i++) {
				try {
					if (mMatchElements.getString(i).equals(res)) {
						mBarcodeText.setText(mDisplayElements.getString(i));
						/* enter the write-back information on mDelegate */
						String writeBackString = mWritebackElements.getString(i);
						mDelegate.onValueChanged(writeBackString,
								writeBackString);
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

	}

}
