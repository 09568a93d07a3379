/*
 * Wraps an AlertDialog around a SignatureView inflated from a layout. Done exports the drawing,
 * saves it as a PNG in a private app directory, and passes the dialog, bitmap and file path to the
 * listener. Clear wipes the drawing without closing the dialog, and any dismissal also wipes it.
 * Each time the dialog is shown, it is sized to a fraction of the screen width, with the signature
 * area half as tall as the dialog is wide.
 */
package com.ralrerix.android.ui.view.transaction;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.ralrerix.android.ui.view.SignatureView;
import com.ralrerix.android.websdk.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SignatureDialog implements DialogInterface.OnClickListener {

    private Context mContext;
    private AlertDialog mDialog;
    private SignatureView mSignatureView;
    private boolean mShowGuideLine;

    private static final String SIGNATURE_DIR = "signatures";
    private static final String SIGNATURE_IMAGE_FORMAT = ".png";

    private OnDoneSignatureListener mDoneSignatureListener;

    public SignatureDialog(Context context) {
        mContext = context;
        initDialog();
    }

    private void initDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        View view = LayoutInflater.from(getContext()).inflate(R.layout.signature_dialog, null);
        mSignatureView = (SignatureView) view.findViewById(R.id.signature_view);
        mSignatureView.setShowGuideLine(true);
        builder.setView(view);
        builder.setPositiveButton(R.string.DONE, this);
        // AlertDialog closes on any button click; the negative button is rewired in onShow so
        // Clear keeps the dialog open.
        builder.setNegativeButton(R.string.CLEAR, this);
        builder.setCancelable(true);

        mDialog = builder.create();
        mDialog.setCanceledOnTouchOutside(true);

        mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // set click callback to negative button
                mDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                clearSignature();
                            }
                        });

                // The window exists once shown, so its size can be set here.
                resizeDialog();
            }
        });

        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Clearing on every dismissal means the next show starts blank.
                clearSignature();
            }
        });
    }

    public void resizeDialog() {
        Configuration configuration = getContext().getResources().getConfiguration();

        // Portrait uses 92% of the screen width, landscape 50%; on a 1080-pixel-wide portrait
        // screen, 1080 * 0.92 = 993.6 gives a 993 width and a 496 signature height.
        float widthRatio = 1.0f * 0.92f;
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            widthRatio = 0.5f;
        }

        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        int dialogWidth = (int) (displayMetrics.widthPixels * widthRatio);
        int signatureHeight = dialogWidth / 2;

        // change height of the signature view
        mSignatureView.getLayoutParams().height = signatureHeight;

        // change width of the alert dialog
        WindowManager.LayoutParams lp = mDialog.getWindow().getAttributes();
        lp.width = dialogWidth;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mDialog.getWindow().setAttributes(lp);
    }

    private Context getContext() {
        return mContext;
    }

    private void doneSignature() {
        // If no bitmap is exported, nothing is saved, but the listener is still called with a null
        // bitmap and a null path.
        Bitmap result = mSignatureView.exportSignature();
        String imageFile = null;

        try {
            if (result != null) {
                imageFile = saveToInternalStorage(result);
            }

            if (mDoneSignatureListener != null) {
                mDoneSignatureListener.onDoneSignature(mDialog, result, imageFile);
            }
            // The drawing is cleared only after the listener returns; an IOException while saving
            // skips both the listener and the clear.
            mSignatureView.clear();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("SimpleDateFormat")
	private String saveToInternalStorage(Bitmap bitmapImage) throws IOException {
        long time = System.currentTimeMillis();
        // Digits are not pattern letters, so the millisecond count is copied as-is after the
        // formatted timestamp, giving a distinct name for each millisecond.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_" + time);
        String imageName = dateFormat.format(new Date(time)) + SIGNATURE_IMAGE_FORMAT;;
        // getDir creates the private directory if it does not exist yet.
        File directory = getContext().getDir(SIGNATURE_DIR, Context.MODE_PRIVATE);

        // Create specified file
        File imageFile = new File(directory, imageName);
        FileOutputStream fos = new FileOutputStream(imageFile);
        // PNG is lossless, so the quality value 100 has no effect on the output.
        bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
        fos.close();

        return imageFile.getAbsolutePath();
    }

    public void setShowGuideLine(boolean visiable) {
        mShowGuideLine = visiable;
        mSignatureView.setShowGuideLine(mShowGuideLine);
        // invalidate forces a redraw so the guide-line change shows at once.
        mSignatureView.invalidate();
    }

    public void clearSignature() {
        mSignatureView.clear();
    }

    public void setOnDoneSignatureListener(OnDoneSignatureListener listener) {
        mDoneSignatureListener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case DialogInterface.BUTTON_POSITIVE:
            doneSignature();
            break;
        case DialogInterface.BUTTON_NEUTRAL:
            break;
        case DialogInterface.BUTTON_NEGATIVE:
            clearSignature();
            break;
        default:
            break;
        }
    }

    public void show() {
        mDialog.show();
        // Buttons exist only after show(), so their text colors are set afterwards.
        mDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(
                getContext().getResources().getColor(R.color.accent_text_color));
        mDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(
                getContext().getResources().getColor(R.color.accent_text_color));
    }

    public boolean isShowing() {
        return mDialog.isShowing();
    }

    public interface OnDoneSignatureListener {
        public void onDoneSignature(Dialog dialog, Bitmap signature, String signatureFile);
    }
}
