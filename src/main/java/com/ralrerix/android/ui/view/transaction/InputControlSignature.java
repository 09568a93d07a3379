/*
 * A signature input control that shows a thumbnail inside the control's rectangle and opens a
 * SignatureDialog when tapped. When the dialog finishes with an image and a file path, the
 * thumbnail shows the bitmap and the delegate receives the path behind a marker prefix. A stored
 * value is decoded again by removing the marker and loading the file only when the path lies under
 * the app data directory; otherwise the default signature icon is shown. The dialog is created
 * once, reused on later taps and resized on configuration changes while it is showing.
 */
package com.ralrerix.android.ui.view.transaction;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralrerix.android.ui.controller.transaction.ISignatureInputControlDelegate;
import com.ralrerix.android.websdk.R;

public class InputControlSignature extends InputControlBase implements View.OnClickListener, SignatureDialog.OnDoneSignatureListener {
    /**
     * Marker placed in front of the signature file path in the value sent to the delegate.
     */
    private static final String FLAG_SIGNATURE_PATH = "##mstr_signature_image_path##";
    private SignatureDialog mDialog;
    ImageView mSignatureThumb;

    public InputControlSignature(Context context, IInputControlBaseDelegate baseDelegate) {
        super(context, baseDelegate);
    }

    @Override
    public void initializeControl() {
        // The first call builds the thumbnail and loads the stored value only if the data delegate
        // reports a modification. Later calls always reload it.
        if(mSignatureThumb == null){
            mSignatureThumb = createThumbView();
            addView(mSignatureThumb);
            mSignatureThumb.setOnClickListener(this);
            mSignatureThumb.setImageResource(R.drawable.mstr_txn_icon_signature);
            if(getDelegate().getDataInputControlDelegate().isModified()){
                setInitValue();
            }
        }else{
            //signature thumb对象没有初始化的情况下不会走到这里
            setInitValue();
        }
    }

    private void setInitValue(){
        String value = getDelegate().getOriginalValue();

        //解读原始值,获取签名图片的路径
        if (value != null && value.startsWith(FLAG_SIGNATURE_PATH)) {
            // replace removes every occurrence of the marker, not only the leading one.
            value = value.replace(FLAG_SIGNATURE_PATH, "");
        }

        // Null values and paths outside the app data directory fall back to the default icon.
        if (value == null || !value.startsWith("/data/data")) {
            mSignatureThumb.setImageResource(R.drawable.mstr_txn_icon_signature);
            return;
        }

        //设置签名图片
        Bitmap bitmap = decodeBitmapFromPath(value);
        mSignatureThumb.setImageBitmap(bitmap);
    }

    private Bitmap decodeBitmapFromPath(String path){
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;

        // decodeFile returns null when the file cannot be decoded, and that null is then set on
        // the thumbnail.
        Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
        return bitmap;
    }

    private ImageView createThumbView(){
        ImageView thumbView = new ImageView(getContext());
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        thumbView.setLayoutParams(params);
        thumbView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        return thumbView;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //设置自身大小.
        Rect rect = getDelegate().rectOfControl();
        // The control ignores the parent's specs and takes exactly the delegate's rectangle, then
        // gives the thumbnail the same exact size.
        setMeasuredDimension(rect.width(), rect.height());

        //设置SignatureThumbView大小.
        int wms = View.MeasureSpec.makeMeasureSpec(rect.width(), View.MeasureSpec.EXACTLY);
        int hms = View.MeasureSpec.makeMeasureSpec(rect.height(), View.MeasureSpec.EXACTLY);
        mSignatureThumb.measure(wms, hms);
    }

    @Override
    public void showEditingView() {
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The thumbnail fills the control starting from its top-left corner.
        mSignatureThumb.layout(0 , 0,mSignatureThumb.getMeasuredWidth(), mSignatureThumb.getMeasuredHeight());
    }

    @Override
    public void onClick(View v) {
        if (mDialog == null) {
            mDialog = createSignatureDialog(getContext());
        }
        // The guide-line setting is read again on every tap, so delegate changes apply to the
        // reused dialog.
        mDialog.setShowGuideLine(getDelegate().isShowGuideLine());
        mDialog.show();
    }

    private SignatureDialog createSignatureDialog(Context context) {
        SignatureDialog builder = new SignatureDialog(context);
        builder.setOnDoneSignatureListener(this);
        return builder;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(mDialog != null && mDialog.isShowing()){
            mDialog.resizeDialog();
        }
    }

    @Override
    public void onDoneSignature(Dialog dialog, Bitmap bitmap, String signatureFilePath) {

        // If either the bitmap or the path is missing, nothing is reported, but the dialog is
        // still dismissed.
        if (bitmap != null && signatureFilePath != null) {
            mSignatureThumb.setImageBitmap(bitmap);
            String value = FLAG_SIGNATURE_PATH + signatureFilePath;
            // The same marked path is passed as both arguments.
            getDelegate().onValueChanged(value, value);
        }
        dialog.dismiss();
    }

    @Override
    public ISignatureInputControlDelegate getDelegate() {
        // This cast requires the base delegate passed to the constructor to implement
        // ISignatureInputControlDelegate.
        return (ISignatureInputControlDelegate)super.getDelegate();
    }
}
