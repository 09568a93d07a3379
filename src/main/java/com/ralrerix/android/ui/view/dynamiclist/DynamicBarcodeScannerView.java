/*
 * Shows a text-box list item with a scan button that opens a barcode capture screen and writes the
 * scanned value back into the item. The click registers this view as the result delegate of the
 * hosting activity and starts the capture for a result. The activity later calls handleResult,
 * which passes the "res" string on through notifyChange. updateView copies the controller's value
 * into the edit text.
 */
package com.ralrerix.android.ui.view.dynamiclist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.ui.activity.BarcodeCaptureActivity;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.activity.PromptsActivity;
import com.ralrerix.android.ui.controller.ValueInputController;
import com.ralrerix.android.ui.view.transaction.IResultHandleDelegate;
import com.ralrerix.android.utils.MSTRFeature;
import com.ralrerix.android.websdk.R;

public class DynamicBarcodeScannerView extends DynamicTextBoxView implements IResultHandleDelegate {
    private View mBaseView;
    private String mBarcode;

    public DynamicBarcodeScannerView(Context context) {
        super(context);
    }

    @Override
    protected View inflateView() {
        // The inflated layout is kept, so repeated calls return the same view instead of inflating
        // again.
        if (mBaseView == null) {
            mBaseView = ((Activity) getContext()).getLayoutInflater().inflate(
                    R.layout.dynamic_list_item_barcodescanner, this, false);
        }
        return mBaseView;
    }

    @Override
    public void layoutViews() {
        super.layoutViews();

        ImageView lScanButton = (ImageView) findViewById(R.id.scanner_btn);
        if (lScanButton != null) {
            lScanButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without camera access the user gets a short toast and nothing is launched.
                    if (!MstrApplication.getInstance().getSecurityHandler()
                            .isFeatureAvailable(MSTRFeature.CameraAccess)) {
                        Toast.makeText(getContext(), R.string.CAMERA_ACCESS_DENIED_MSG, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Intent intent = new Intent(getContext(), BarcodeCaptureActivity.class);
                    // The item title goes to the capture screen under the key "tittle", which must
                    // match exactly what that screen reads.
                    intent.putExtra("tittle", getDataItem().getTitle());

                    Context ctx = getContext();
                    // Only these two host types get the delegate, and the same
                    // DocumentViewerActivity.BARCODE_SCANNER_REQUEST code is used for either. The
                    // cast below requires the context to be an Activity.
                    if (ctx instanceof DocumentViewerActivity) {
                        ((DocumentViewerActivity) ctx).setResultHandleDelegate(DynamicBarcodeScannerView.this);
                    } else if (ctx instanceof PromptsActivity) {
                        ((PromptsActivity) ctx).setResultHandleDelegate(DynamicBarcodeScannerView.this);
                    }
                    ((Activity) ctx).startActivityForResult(intent, DocumentViewerActivity.BARCODE_SCANNER_REQUEST);
                }
            });

            int touchWidth = getResources().getDimensionPixelSize(R.dimen.prompt_icon_touch_width);
            // Widens the small scan icon's touch area to the dimension's width, forced as
            // described in extendTouchArea.
            this.extendTouchArea(lScanButton, touchWidth, /* force to touch width */true);
        }
    }

    @Override
    public void handleResult(Intent data) {
        // The scanned value is applied only when the item has a child data controller; otherwise
        // the result is dropped. data must carry extras, or getExtras() returns null and the
        // lookup fails.
        if (getDataItem().getChildDataController() != null) {
            mBarcode = data.getExtras().getString("res");
            notifyChange(mBarcode);
        }
    }

    @Override
    public void updateView(boolean showKeyBoard, Activity iActivity) {
        super.updateView(showKeyBoard, iActivity);

        if (mEditText != null) {
            // The controller is cast to ValueInputController, so this item's controller must be of
            // that type.
            ValueInputController lDataController = (ValueInputController) getDataItem().getChildDataController();
            if (lDataController != null) {
                mEditText.setText(lDataController.getValue());
            }
        }
    }
}
