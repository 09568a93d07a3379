/*
 * Shows a watermark image over the document. createViewer reads the JSON definition, builds a
 * full-size WaterMarkImageViewer, and gets the bitmap either from the SDK bundle or through a
 * request whose callback posts updateViewer to the UI thread. With no scale, the bitmap is shown
 * fit-centered. With a scale, it is cropped to the document's longest side and resized on a
 * background ScaleWaterMarkAsyncTask. preDstSize and preDstScale keep the size and scale of the
 * last applied result, and handleUpdateViewer compares them with fresh targets to skip redundant
 * rescaling. createViewer must run first, because it fills the fields the other methods read.
 */
package com.ralrerix.android.ui.controller;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ralrerix.android.infrastructure.DataRequest;
import com.ralrerix.android.infrastructure.DataService;
import com.ralrerix.android.infrastructure.ImageRequest;
import com.ralrerix.android.infrastructure.ImageService;
import com.ralrerix.android.infrastructure.RequestServiceManager;
import com.ralrerix.android.ui.Utils;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.view.IViewer;
import com.ralrerix.android.ui.view.WaterMarkImageViewer;
import com.ralrerix.android.utils.FileUtils;
import com.ralrerix.android.utils.FormatUtils;

import org.json.JSONObject;

public class WaterMarkImageController implements DataService.DataServiceCallback
{
    private Commander commander;
    private WaterMarkImageViewer mViewer;
    private JSONObject defJson;
    
    private boolean validModel = false;
    private String srcURL;
    private Bitmap srcBitmap;
    // -1 means no scale is defined for the watermark
    private float waterMarkScale = -1.0F;
    /**
     * Largest document side measured so far; it stays -1 until getDocMaxLen first runs.
     */
    private int mDocMaxLen = -1;
    private boolean isRotated = false;
    /**
     * Holds the expected size while a task runs, then the real size of the last scaled bitmap.
     * Entries of -1 mean nothing valid is applied, which makes isNeedUpdateViewer ask for an
     * update.
     */
    final int[] preDstSize = new int[]{-1, -1};
    private float preDstScale = -1;
    
    public WaterMarkImageController(Commander commander, JSONObject jo) {
        this.commander = commander;
        this.defJson = jo;
    }

    @Override
    public void onServiceSuccess(DataRequest request, byte[] result) {
           // The bitmap is decoded on the callback's thread, and the viewer change is posted to
           // the UI thread.
           srcBitmap = ImageService.decodeBitmap(result, null);
           DocumentViewerActivity thread = commander.getDocumentViewerActivity();
           thread.runOnUiThread(new Runnable() 
           {
               @Override
               public void run() {
                   updateViewer();
               }
           });
    }

    @Override
    public void onServiceFailure(DataRequest request, String errormessage) {}

    /**
     * Only tp 3 definitions are read; any other tp leaves validModel false, and createViewer then
     * returns null. imgScale is a percentage: 50 becomes 0.5, -1 means no scale, and a missing
     * value reads as 0, which marks the model invalid.
     */
    private void populate(JSONObject jo) {
        if (jo.optInt("tp") == 3) {
            this.srcURL = jo.optString("imgSrc");
            int temp = jo.optInt("imgScale");
            this.waterMarkScale = (temp == -1)? -1.0F : temp / 100.0f;
            this.validModel = srcURL != null && waterMarkScale != 0;
        }
    }
    
    public IViewer createViewer() {
        populate(defJson);
        if (validModel) {   
            mViewer = new WaterMarkImageViewer(commander.getDocumentViewerActivity());
            mViewer.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
              RelativeLayout.LayoutParams.MATCH_PARENT));
            
            // A bundled image is used directly. Otherwise the image is fetched with this object as
            // callback, so onServiceSuccess carries on, and a failure leaves the viewer empty.
            Drawable img = FileUtils.getSDKBundleImage(this.srcURL);
            if (img != null) {
                srcBitmap = ((BitmapDrawable) img).getBitmap();
                DocumentViewerActivity thread = commander.getDocumentViewerActivity();
                thread.runOnUiThread(new Runnable() 
                {
                    @Override
                    public void run() {
                        updateViewer();
                    }
                });
            } else {
                   if(RequestServiceManager.ENABLE){                
  // Creating and issuing an image request
                    ImageRequest imgRequest = new ImageRequest(this.srcURL, null);                
                   
                    RequestServiceManager rsManager = RequestServiceManager.getInstance();
                    rsManager.startRequest(imgRequest, this);
               } 
               else{
                   ImageService is = new ImageService(this.srcURL, this);
                   is.start();
               }
             }
        }
        return mViewer;
    }

    public IViewer getViewer() {
        return this.mViewer;
    }

    public void handleUpdateViewer() {
        if (isNeedUpdateViewer())
            updateViewer();
    }

    public boolean isNeedUpdateViewer() {
        if (null == mViewer || waterMarkScale == -1.0F || srcBitmap == null)
            return false;
        // Example: if the last result was 200x100 at the same scale, a new target of 220x100 needs
        // an update, while 180x90 does not. An invalid preDstSize always asks for one.
        float dstScale = getDstScale();
        if (dstScale == -1)
            return false;
        if (preDstScale != dstScale)
            return true;
        if (preDstScale == dstScale && !absolutelyNotSmaller(preDstSize, getDstSize()))
            return true;

        return false;
    }

    private void updateViewer() {
        if (null != mViewer && srcBitmap != null) {
            if (waterMarkScale == -1.0F) {
                if (mViewer.getDrawable() == null) {
                    setBitmapForViewer(srcBitmap);
                }
            } else {
                // Cancelling the running task stops an older result from overwriting a newer one.
                // The cancelled task's onCancelled resets preDstSize.
                if (scaleWaterMarkTask != null)
                    scaleWaterMarkTask.cancel(true);
                scaleWaterMarkTask = new ScaleWaterMarkAsyncTask();
                scaleWaterMarkTask.execute(srcBitmap);
            }            
        }
    }

    private void setBitmapForViewer(Bitmap bitmap) {
        if (bitmap == null || mViewer == null)
            return;
        mViewer.setImageBitmap(bitmap);
        mViewer.animate().alpha(1).setDuration(100);
        
        // FIT_CENTER lets an unscaled image fit the full-size viewer. CENTER shows a prescaled
        // bitmap at its own pixel size.
        ImageView.ScaleType preScaleType = mViewer.getScaleType();
        if (waterMarkScale == -1.0F && preScaleType != ImageView.ScaleType.FIT_CENTER)
            mViewer.setScaleType(ImageView.ScaleType.FIT_CENTER);
        else if (waterMarkScale != -1.0F && preScaleType != ImageView.ScaleType.CENTER)
            mViewer.setScaleType(ImageView.ScaleType.CENTER);
    }

    ScaleWaterMarkAsyncTask scaleWaterMarkTask;

    public class ScaleWaterMarkAsyncTask extends AsyncTask<Bitmap, Void, Bitmap>
    {
        private float taskDstScale;
        private int taskDocMaxLen;

        @Override
        protected void onPreExecute() {
            // The expected size is written first, on the UI thread. onPostExecute then replaces it
            // with the real size.
            int[] dstSize = getDstSize();
            preDstSize[0] = dstSize[0];
            preDstSize[1] = dstSize[1];
            // Scale and document length are captured on the UI thread, so doInBackground works
            // only from these values and the bitmap.
            taskDstScale = getDstScale();
            taskDocMaxLen = getDocMaxLen();
        }

        @Override
        protected Bitmap doInBackground(Bitmap... params) {
            Bitmap ret = null;
            int paramNum = params.length;
            if (!isCancelled() && paramNum >= 1) {
                ret = getScaledBitmap(params[paramNum - 1], taskDstScale, taskDocMaxLen);                       
            }
            return ret;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // A null result, for instance when no crop region could be built, resets the size to
            // -1 so that the next check requests another update.
            if (!isCancelled() && result != null) {
                preDstSize[0] = result.getWidth();
                preDstSize[1] = result.getHeight();
                setBitmapForViewer(result);
            } else {
                preDstSize[0] = -1;
                preDstSize[1] = -1;
            }
            preDstScale = getDstScale();
            
        }

        @Override
        protected void onCancelled(Bitmap result) {
            preDstSize[0] = -1;
            preDstSize[1] = -1;
            preDstScale = getDstScale();
        }
    }
    
    private Bitmap getScaledBitmap(Bitmap src, float scale, int docMaxLen) {
        // The bitmap is cropped to the region of interest first, then resized with rounding up and
        // no filtering.
        if (src == null || scale <= 0 || docMaxLen <= 0)
            return null;
        Bitmap ret = null;
        Rect roiRect = getBitmapROIRect(src.getWidth(), src.getHeight(), scale, docMaxLen);
        if (roiRect != null) {
            Bitmap effectBitmap = Bitmap.createBitmap(src, roiRect.left, roiRect.top, roiRect.width(),
                    roiRect.height());
            int effectW = -1, effectH = -1;
            effectW = effectBitmap != null ? (int) Math.ceil(effectBitmap.getWidth() * scale) : -1;
            effectH = effectBitmap != null ? (int) Math.ceil(effectBitmap.getHeight() * scale) : -1;
            if (effectH > 0 && effectW > 0)
                ret = Bitmap.createScaledBitmap(effectBitmap, effectW, effectH, false);
        }
        return ret;
    }

    // Centered region of the bitmap that stays within the document's longest side once scaled
    private Rect getBitmapROIRect(int bitmapW, int bitmapH, float scale, int docMaxLen) {
        if (bitmapW <= 0 || bitmapH <= 0 || scale <= 0 || docMaxLen <= 0)
            return null;
        Rect ret = null;
        // Example: for a 400x200 bitmap, scale 2 and docMaxLen 600, the width 800 is too large and
        // becomes ceil(600/2)=300, while the height 400 stays 200. The result is the rect
        // (50,0,350,200), which getScaledBitmap turns into 600x400.
        int effectW = bitmapW * scale < docMaxLen ? bitmapW : (int) Math.ceil(docMaxLen / scale);
        int effectH = bitmapH * scale < docMaxLen ? bitmapH : (int) Math.ceil(docMaxLen / scale);

        if (effectW != 0 && effectH != 0) {
            int left = (bitmapW - effectW) / 2;
            int top = (bitmapH - effectH) / 2;
            ret = new Rect(left, top, left + effectW, top + effectH);
        }
        return ret;
    }

    private int getDocMaxLen() {
        // The first measurement stores the larger of height and width. A later different value
        // sets isRotated, mDocMaxLen keeps the larger of the two, and from then on no new
        // measurement is taken.
        if (!isRotated) {
            int availableHeight = Utils.getDocumentAvailableHeight(commander.getDocumentViewerActivity(), true);
            int availableWidth = Utils.getDocumentAvailableWidth(commander.getDocumentViewerActivity());
            int docMaxLen = availableHeight > availableWidth ? availableHeight : availableWidth;
            isRotated = (mDocMaxLen == -1 || mDocMaxLen == docMaxLen) ? false : true;
            mDocMaxLen = (mDocMaxLen >= docMaxLen) ? mDocMaxLen : docMaxLen;
        }
        return mDocMaxLen;
    }

    private float getDstScale() {
        float ret = -1;
        float samplePerDotScale = -1;
        if (srcBitmap == null)
            samplePerDotScale = -1;
        else {
            // The ratio of the converted width to the raw width gives screen pixels per backend
            // pixel, and the watermark percentage multiplies it. It stays -1 when there is no
            // bitmap or no scale.
            samplePerDotScale = FormatUtils.backendPixelsToPixelsScaled(srcBitmap.getWidth(), commander.getRootViewerController())
                    / srcBitmap.getWidth();
        }
        if (srcBitmap != null && waterMarkScale != -1.0F)
            ret = (samplePerDotScale * waterMarkScale);
        return ret;
    }

    private int[] getDstSize() {
        int[] ret = null;
        if (srcBitmap == null)
            ret = null;
        else {
            ret = new int[2];
            float dstScale = getDstScale();
            // This uses the same crop-and-ceil arithmetic as getScaledBitmap, so the expected size
            // matches what a task produces. getDocMaxLen may update mDocMaxLen and isRotated here.
            Rect roiRect = getBitmapROIRect(srcBitmap.getWidth(), srcBitmap.getHeight(), dstScale, getDocMaxLen());
            ret[0] = roiRect != null ? (int) Math.ceil(roiRect.width() * dstScale) : -1;
            ret[1] = roiRect != null ? (int) Math.ceil(roiRect.height() * dstScale) : -1;
        }
        return ret;
    }

    private boolean validSize(int[] size) {
        return (size != null && size.length == 2) && (size[0] > 0 && size[1] > 0);
    }

    /**
     * True when a is a valid size and b is either invalid or no larger than a in both width and
     * height.
     */
    private boolean absolutelyNotSmaller(int[] a, int[] b) {
        return validSize(a) && (!validSize(b) || (a[0] >= b[0] && a[1] >= b[1]));
    }
}
