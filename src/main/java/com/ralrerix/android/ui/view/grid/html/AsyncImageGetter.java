/*
 * Supplies inline images for parsed HTML. getDrawable returns an empty LevelListDrawable at once
 * and starts loading the source: first from bundled images, otherwise through the shared request
 * manager or a reused ImageService. Fetched bytes are decoded, scaled to the tag's size and shown
 * at level 1; on failure a placeholder is shown instead. Either way the delegate is told to
 * refresh, and the getter registers with it so the host can cancel the load.
 */
package com.ralrerix.android.ui.view.grid.html;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.util.Log;

import com.ralrerix.android.infrastructure.DataRequest;
import com.ralrerix.android.infrastructure.DataService;
import com.ralrerix.android.infrastructure.ImageRequest;
import com.ralrerix.android.infrastructure.ImageService;
import com.ralrerix.android.infrastructure.RequestServiceManager;
import com.ralrerix.android.utils.FileUtils;

public class AsyncImageGetter implements CustHtml.ImageGetter, DataService.DataServiceCallback {

    private IHtmlParserDelegate     mDelegate;
    private ImageService            mImageService;
    private ImageRequest            mImageRequest;

    // image output parameters
    private LevelListDrawable       mDrawable;
    /**
     * A value of -1 means no usable tag value, so onBitmapReady uses the bitmap's own dimension.
     */
    private int                     mDstWidth, mDstHeight;

    public AsyncImageGetter(IHtmlParserDelegate delegate) {
        mDelegate = delegate;
        mDelegate.addGetter(this);

        mImageService = null;
        mImageRequest = null;

        mDstWidth = -1;
        mDstHeight = -1;
    }

    @Override
    public Drawable getDrawable(String source, AttributesWrapper attributesWrapper) {
        // Level 0 holds no drawable, so the span shows nothing until a callback adds level 1 and
        // switches to it; callbacks fill whichever drawable this field holds.
        mDrawable = new LevelListDrawable();
        mDrawable.addLevel(0, 0, null);

        String srcW = attributesWrapper.getValue("", "width"); 
        String srcH = attributesWrapper.getValue("", "height");

        if (srcW != null) {
            // Only leading digits are kept, so "120px" parses as 120; a value starting with a
            // letter becomes "" and parseInt throws, leaving the field unchanged.
            srcW = getNumberString(srcW);
            try {
                mDstWidth = mDelegate.getDipFromPx(Integer.parseInt(srcW));
            } catch (NumberFormatException nfe) {
                Log.e("Wrong image width/height value format","Exception message: " + nfe);
            }
        }
        if (srcH != null) {
            srcH = getNumberString(srcH);
            try {
                mDstHeight = mDelegate.getDipFromPx(Integer.parseInt(srcH));
            } catch (NumberFormatException nfe) {
                Log.e("Wrong image width/height value format","Exception message: " + nfe);
            }

        }    
        
        // For a bundled image this calls onBitmapReady before returning, so the drawable is
        // already at level 1.
        startImageService(source);
        return mDrawable;
    }
    
    /**
     * Returns the longest prefix of ASCII digits: "50%" gives "50", "12.5" gives "12".
     */
    private String getNumberString(String srcNumber) {
        int i;
        for (i = 0; i < srcNumber.length(); i++) {
            char cTmp = srcNumber.charAt(i);
            if ( cTmp >= '0' && cTmp <= '9' ) {
                continue;
            } else {
                break;
            }
        }
        String sRet = srcNumber.substring(0, i);
        return sRet;
    }
     
    @Override
    public void onServiceSuccess(DataRequest request, byte[] data) {
        Bitmap bitmap = ImageService.decodeBitmap(data, null);
        if (bitmap == null) {
            onServiceFailure(request,null);
        } else {
            onBitmapReady(bitmap);
        }
    }
    
    public void onBitmapReady(Bitmap bitmap) {
        int dstWidth, dstHeight;
        // Example: with only a converted tag width of 120, a 300x200 bitmap scales to 120x200;
        // with neither dimension given its size is kept.
        if (mDstWidth == -1) dstWidth = bitmap.getWidth(); else dstWidth = mDstWidth;
        if (mDstHeight == -1) dstHeight = bitmap.getHeight(); else dstHeight = mDstHeight;
        Bitmap scaledBmp = Bitmap.createScaledBitmap(bitmap, dstWidth, dstHeight, false);
        if (scaledBmp != null) {
            BitmapDrawable bd = new BitmapDrawable(mDelegate.getViewResources(), scaledBmp);
            // The span sizes the drawable by its bounds, so these must match the scaled size;
            // setLevel then swaps from the empty level 0.
            mDrawable.addLevel(1, 1, bd);
            mDrawable.setBounds(0, 0, dstWidth, dstHeight);
            mDrawable.setLevel(1);
        
            mDelegate.onImageReturn();
        }
    }

    @Override
    public void onServiceFailure(DataRequest request, String errormessage) {
        Bitmap bitmap = mDelegate.getFailedImagePlaceHolder();        
        BitmapDrawable bd = new BitmapDrawable(mDelegate.getViewResources(), bitmap);
        mDrawable.addLevel(1, 1, bd);
        // The placeholder keeps its own pixel size, ignoring the tag's dimensions.
        mDrawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        mDrawable.setLevel(1);

        mDelegate.onImageReturn();
    }
    
    private void startImageService(String source) {
        Drawable d = FileUtils.getSDKBundleImage(source);
        if (d != null) {
            onBitmapReady(((BitmapDrawable) d).getBitmap());
            return;
        }
        
        // The global flag picks the path: a new ImageRequest through the shared manager, or this
        // getter's own ImageService, created once and retargeted on later calls.
        if (RequestServiceManager.ENABLE) {
            mImageRequest = new ImageRequest(source, null);
            RequestServiceManager.getInstance().startRequest(mImageRequest, this);        
        } else {
            if (mImageService == null) {
                mImageService = new ImageService(source, this);
            } else {
                mImageService.setUrl(source);
                mImageService.setDelegate(this);
            }
            mImageService.start();
        }
    }

    public void cancelImageService() {
        // Cancels only on the path the flag selects; mImageRequest holds only the most recent
        // request.
        if (RequestServiceManager.ENABLE) {
            if (mImageRequest != null) {
                RequestServiceManager.getInstance().cancelRequest(mImageRequest, this);
            }
        } else {
            if (mImageService != null) {
                mImageService.cancel();
            }
        }
    }
}
