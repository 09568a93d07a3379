/*
 * Works out the on-screen size of a GridCell's content — text laid out with StaticLayout, a
 * bitmap, a fixed HTML placeholder or a mark-row size — plus padding, borders and optional icons,
 * and loads image cells asynchronously. measureSize measures at the current pinch-zoom factor, but
 * when zoomed in, a single-column cell instead gets an unzoomed width scaled up.
 * measureHeightwithWidth gives the wrapped height for a fixed width. setFrame stores the cell
 * frame, swapping width and height for rotated text. Images come from an SDK bundle drawable, a
 * RequestServiceManager request or an ImageService, and every result reaches the controller
 * through onCellImageReturn.
 */
package com.ralrerix.android.ui.view.grid;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;

import com.ralrerix.android.infrastructure.DataRequest;
import com.ralrerix.android.infrastructure.DataService;
import com.ralrerix.android.infrastructure.ImageRequest;
import com.ralrerix.android.infrastructure.ImageService;
import com.ralrerix.android.infrastructure.RequestServiceManager;
import com.ralrerix.android.model.transaction.control.ControlProperty;
import com.ralrerix.android.model.transaction.control.ControlPropertyTextArea;
import com.ralrerix.android.model.transaction.control.EnumControlType;
import com.ralrerix.android.ui.BorderDrawable;
import com.ralrerix.android.ui.controller.GridViewerController;
import com.ralrerix.android.utils.FileUtils;
import com.ralrerix.android.websdk.R;

public class GridCellMeasurer implements DataService.DataServiceCallback {
    
    /**
     * Overwritten by every text measurement and by updateTextLayout, so it holds the layout for
     * the width used most recently.
     */
    public Layout mTextLayout;
    public Bitmap mBitmap;
    /**
     * Bundle bitmaps are marked true so cancelImageService does not recycle them.
     */
    public boolean isBitmapFromSDK = false;
    public GridCell mGridCell;
    public GridCellView mParentView;
    /**
     * GridCellViewPool reads this to decide whether a view can be reused; markAllCellsOutofScreen
     * resets it to false.
     */
    public boolean mIsInCurrentScreen;
    private GridViewerController mGridViewerController;
    private ControlProperty mControlProperty; 
    /**
     * Set only for text-area controls in setControlProperty; it stays false for every other cell.
     */
    private boolean isShowCollapsedIcon;
    //preview length for text-area collapse control.
    private int previewLength;
    //display preview or not 
    private boolean needShowPreview;
    /**
     * Set from getMeasuredText before each layout; getTextLayoutForWidth lays out whatever it
     * holds.
     */
    private String textToBeMeasured;
    // frame of the attached grid cell
    private Rect mFrame;

    private ImageRequest mImageRequest;
    private ImageService mImageService;
    /**
     * Guards mImageService and mImageRequest across start, cancel and completion.
     */
    private Object mImageServiceLock = new Object();

    
    //the default size of the image if cannot be fetched from the server
    static final int sDefaultImageWidth = 20;
    static final int sDefaultImageHeight = 20;
    
    //the size of iframe that come from html/htmlcontrol
    //the unscaled size: Just make sure it could be seen.
    static final int sDefaultHtmlWidth = 20;
    static final int sDefaultHtmlHeight = 20;

    public GridCellMeasurer(GridCell iGridCell,GridViewerController iGridViewerController) {
        mGridCell = iGridCell;
        mGridViewerController = iGridViewerController;
        hInit();
    }
    
    public GridViewerController getmGridViewerController() {
        return mGridViewerController;
    }    

    public boolean isInScreen() {
        return mIsInCurrentScreen;
    }

    private void hInit() {
        mParentView = null;
        mIsInCurrentScreen = false;
        mBitmap = null;
        mImageService = null;
        mImageRequest = null;
    }

    private String getMeasuredText() {

        // Example: with the collapse icon, preview on, previewLength 10 and a 25-character value,
        // only the first 10 characters are measured; with preview off the text is empty, so only
        // the icon counts toward the size.
        if (isShowCollapsedIcon) {
            return needShowPreview ? (mGridCell.mStringValue.length() > previewLength ? mGridCell.mStringValue
                    .substring(0, previewLength) : mGridCell.mStringValue)
                    : "";
        } else {
            return mGridCell.mStringValue;
        }
    }
    
    /**
     * Callers must set textToBeMeasured first; the new layout is also stored in mTextLayout.
     */
    private Layout getTextLayoutForWidth(final int iWidth) {
        Layout.Alignment lAlignment = Layout.Alignment.ALIGN_NORMAL;
        if (mGridCell.mCellFormats.mHorizontalAlignment == GridCellFormats.CHA_CENTER) {
            lAlignment = Layout.Alignment.ALIGN_CENTER;
        } else if (mGridCell.mCellFormats.mHorizontalAlignment == GridCellFormats.CHA_RIGHT) {
            lAlignment = Layout.Alignment.ALIGN_OPPOSITE;
        }

        mTextLayout = new StaticLayout(textToBeMeasured,
                mGridCell.mTextPaint, iWidth, lAlignment, 1.0F, 0.0F, true);
        
        return mTextLayout;
    }

    public void updateTextLayout() {
        // The frame must be set before this is called; the controller is told the size changed
        // after the layout is rebuilt.
        int lWidth = getFrame().width();

        Layout.Alignment lAlignment = Layout.Alignment.ALIGN_NORMAL;
        if (mGridCell.mCellFormats.mHorizontalAlignment == GridCellFormats.CHA_CENTER) {
            lAlignment = Layout.Alignment.ALIGN_CENTER;
        } else if (mGridCell.mCellFormats.mHorizontalAlignment == GridCellFormats.CHA_RIGHT) {
            lAlignment = Layout.Alignment.ALIGN_OPPOSITE;
        }
        textToBeMeasured = getMeasuredText();
        mTextLayout = new StaticLayout(textToBeMeasured,
                mGridCell.mTextPaint, lWidth, lAlignment, 1.0F, 0.0F, true);
        
        mGridViewerController.onCellSizeChanged(this);
    }

    public Point measureSize() {
    	// Example: at zoom 2 with a cached unzoomed width of 50, a single-column cell gets x = 100
    	// whatever the zoomed text measured, while y keeps the zoomed height. Multi-column cells,
    	// and any zoom of 1 or below, keep the direct measurement.
    	float lPZFactor = mGridViewerController.getTemplateViewerController().getPinchZoomFactor();
    	
    	Point lPoint;
    	lPoint = measureSize(lPZFactor);
    	
    	if (lPZFactor > 1f && mGridCell.colSpan == 1) {
	    	float lNoPZWidth = mGridViewerController.getNoPinchZoomColWidth(mGridCell.col);
	    	// A width of 1 is measured afresh when the controller asks for a reset or has no
	    	// usable cached width.
	    	if (mGridViewerController.needResetNoPinchzoomColWidth() || lNoPZWidth <= 0) {
	    		Point s = measureSize(1f);
	    		lNoPZWidth = s.x;
	    	}
	    	
	    	lPoint.x = Math.round(mGridViewerController.getTemplateViewerController().getPinchZoomFactor() * lNoPZWidth);
    	}
    	
    	return lPoint;
    }
    
    
    private Point measureSize(float desiredPZFactor) {
        Point lPoint = new Point(0, 0);

        float originalPZFactor = mGridViewerController
                .getTemplateViewerController().getPinchZoomFactor();
        // The paint's current text size is assumed to match the current zoom factor. Example: size
        // 24 at factor 2 measured at factor 1 becomes 12, and the original size is restored before
        // returning.
        float originalTextSize = mGridCell.mTextPaint.getTextSize();

        // rescale the TextSize from the current pinch zoom factor
        // to the desired one before measuring
        mGridCell.mTextPaint.setTextSize(originalTextSize / originalPZFactor
                * desiredPZFactor);

        if (mGridCell.mCellDisplayType == GridCell.CellDisplayTypeText) {
            textToBeMeasured = getMeasuredText();
            float lWidth = Layout.getDesiredWidth(textToBeMeasured,
                    mGridCell.mTextPaint);
            // The desired width is the unwrapped width of the widest line, rounded up so the
            // layout does not wrap it.
            Layout lTextLayout = getTextLayoutForWidth((int) Math.ceil(lWidth));
            lPoint.x = lTextLayout.getWidth();
            lPoint.y = lTextLayout.getHeight();
        } else if (mGridCell.isCellShowAsImage()) {

            if (mBitmap == null) {
                lPoint.x = sDefaultImageWidth;
                lPoint.y = sDefaultImageHeight;
            } else {

                lPoint.x = mBitmap.getWidth();
                lPoint.y = mBitmap.getHeight();
            }
        } else if (mGridCell.mCellDisplayType == GridCell.CellDisplayTypeHTMLLink) {
            
            // the HTML content has to be loaded in WebView. 
            // we use default iFrame size for now
            lPoint.x = sDefaultHtmlWidth;
            lPoint.y = sDefaultHtmlHeight;

        } else if (mGridCell.mCellDisplayType == GridCell.CellDisplayTypeMarkRow) {

            Point defaultSizeForMarkRow = mGridViewerController
                    .getDefaultSizeForMarkRow();
            lPoint.set(defaultSizeForMarkRow.x, defaultSizeForMarkRow.y);
        }

        // Padding and borders are in current-zoom pixels and are rescaled like the text. Example:
        // padding 4+4 and borders 1+1 at factor 2, measured at factor 1, add 5; the int cast
        // truncates.
        lPoint.x = (int)(lPoint.x + (getScaledPadding(0)+getScaledPadding(2) + getBorderLineWidth(0) + getBorderLineWidth(2))/originalPZFactor*desiredPZFactor);
        lPoint.y = (int)(lPoint.y + (getScaledPadding(1)+getScaledPadding(3) + getBorderLineWidth(1) + getBorderLineWidth(3))/originalPZFactor*desiredPZFactor);

        mGridCell.mTextPaint.setTextSize(originalTextSize);

        // Icons are added after padding and borders, and are not zoom-rescaled.
        return adjustSize(lPoint);
    }

    public int measureHeightwithWidth(int iWidth) {

        int lHeight = 0;
    	// The transaction indicator's width is taken from the available width, matching what
    	// adjustSize adds to the measured size.
    	if (mGridViewerController.hasTransactionInfo(mGridCell)) {
	    	int transaction_indicator_size = mGridViewerController.getCommander().getDocumentViewerActivity().getResources().getDimensionPixelSize(R.dimen.txn_indicator_size);
	    	iWidth -= transaction_indicator_size;
        }
    	
        if (mGridCell.mCellDisplayType == GridCell.CellDisplayTypeText) {
            // For rotated text, the measured x from measureSize is used as the height, because the
            // text runs vertically.
            if (mGridCell.mCellFormats.mTextDirection == GridCellFormats.TD_0) {
                int lWidth = iWidth
                        - (getScaledPadding(0) + getScaledPadding(2)
                                + getBorderLineWidth(0) + getBorderLineWidth(2));
                // When padding and borders exceed the width, the text is laid out at width 0
                // instead of a negative width.
                if (lWidth < 0) {
                    lWidth = 0;
                }
                textToBeMeasured = getMeasuredText();
                Layout lTextLayout = getTextLayoutForWidth(lWidth);
                lHeight = lTextLayout.getHeight();
            } else {
                Point lPoint = measureSize();
                lHeight = lPoint.x;
            }
        } else if (mGridCell.isCellShowAsImage()) {

            if (mBitmap == null) {
                lHeight = sDefaultImageHeight;
            } else {
                lHeight = mBitmap.getHeight();
            }
        } else if (mGridCell.mCellDisplayType == GridCell.CellDisplayTypeHTMLLink) {
            lHeight = sDefaultHtmlHeight;
        } else if (mGridCell.mCellDisplayType == GridCell.CellDisplayTypeMarkRow) {
            lHeight = mGridViewerController.getDefaultSizeForMarkRow().y;
        }

        // Only vertical padding and borders (indices 1 and 3) are added here, with no zoom
        // rescaling.
        lHeight += getScaledPadding(1) + getScaledPadding(3)
                + getBorderLineWidth(1) + getBorderLineWidth(3);

        return lHeight;
    }

    public int getBorderLineWidth(int iIndex) {
        assert(iIndex > -1 && iIndex < 4);
        // Converts the side's border style to a line width through BorderDrawable and applies the
        // controller's scale ratio; the assert is checked only when assertions are enabled.
        return Math.round(BorderDrawable.getBorderWidthFromOutside(mGridCell.mCellFormats.mBorderStyle[iIndex])*mGridViewerController.getTemplateViewerController().getScaleRatio());
    }

    public int getScaledPadding(int iIndex) {
        // Returns the stored padding unchanged; no scale factor is applied here.
        return mGridCell.mCellFormats.mPadding[iIndex];
    }

    public Rect getFrame() {

        return mFrame;
    }

    public void setFrame(Rect iFrame) {

        // Rotated text keeps the same center with width and height swapped. Example: (0,0,100,40)
        // has center (50,20) and becomes (30,-30,70,70).
        if (mGridCell.mCellFormats.mTextDirection == GridCellFormats.TD_0) {
            mFrame = new Rect(iFrame);
        } else {
            mFrame = new Rect(iFrame.centerX() - iFrame.height() / 2,
                    iFrame.centerY() - iFrame.width() / 2, iFrame.centerX()
                            + iFrame.height() / 2, iFrame.centerY() + iFrame.width()
                            / 2);
        }
        // The parent view's border bounds follow the new frame.
        if (mParentView != null) {
            mParentView.updateBorderDrawerBounds();
        }
    }

    public void setFrame(int l, int t, int r, int b) {

        if (mGridCell.mCellFormats.mTextDirection == GridCellFormats.TD_0) {

            mFrame = new Rect(l, t, r, b);
        } else {

            // Same swap as above with integer halves, so odd sizes lose a pixel: a width of 101
            // becomes a height of 100.
            int lCenterX = (l + r) / 2;
            int lCenterY = (t + b) / 2;
            int lHalfWidth = (r - l) / 2;
            int lHalfHeight = (b - t) / 2;

            mFrame = new Rect(lCenterX - lHalfHeight, lCenterY - lHalfWidth,
                    lCenterX + lHalfHeight, lCenterY + lHalfWidth);
        }
        if (mParentView != null) {
            mParentView.updateBorderDrawerBounds();
        }
    }

    public ControlProperty getControlProperty() {
        return mControlProperty;
    }

    public void setControlProperty(ControlProperty controlProperty) {
        this.mControlProperty = controlProperty;
        //further initial operations have to be put behind. 
        if (mControlProperty.getControlType() == EnumControlType.CT_TEXTAREA) {

            ControlPropertyTextArea controlPropertyTextArea = (ControlPropertyTextArea) mControlProperty;
            isShowCollapsedIcon = controlPropertyTextArea.isShowCollapsedIcon();
            if((needShowPreview = controlPropertyTextArea.isShowPreview())) {
                previewLength =controlPropertyTextArea.getPreviewLength();
            }
        }
    }

    public GridViewerController getGridViewerController() {
        return mGridViewerController;
    }

    public void setGridViewerController(GridViewerController gridViewerController) {
        this.mGridViewerController = gridViewerController;
    }

    // - for async image loading

    @Override
    public void onServiceSuccess(DataRequest urlRequest, byte[] data) {
        // A decode failure is routed to onServiceFailure, so the controller is notified either
        // way.
        final Bitmap lBitmap = ImageService.decodeBitmap(data, null);
        if (lBitmap == null) {
            onServiceFailure(urlRequest, null);
        } else {
            onBitmapReady(lBitmap, false);
        }
    }

    public void onBitmapReady(final Bitmap bitmap, final boolean isFromSDK) {
        mBitmap = bitmap;
        isBitmapFromSDK = isFromSDK;
        mGridViewerController.onCellImageReturn(this);
        synchronized (mImageServiceLock) {
            // Clearing these lets the next startImageService build a new ImageService.
            mImageService = null;
            mImageRequest = null;
        }
    }

    @Override
    public void onServiceFailure(DataRequest urlRequest, String errormessage) {
        // here we set the image to NULL, only sets the relative position of
        // image if image==NULL,
        // otherwise, loads the bitmap at the image area.
        mBitmap = null;

        mGridViewerController.onCellImageReturn(this);
    }

    public void startImageService() {
         
        // Only image cells load, and among rows that span several rows only the piece passing
        // isValidMeasurer does.
        if( mGridCell.isCellShowAsImage()) {
            if (isValidMeasurer()) {
                //Only cells that can actually show up on screen need to start image request 
                synchronized( mImageServiceLock ) {
                    
                    // - get image from sdk
                    Drawable drawable = FileUtils.getSDKBundleImage( mGridCell.getImageURL() );
                    if( drawable != null ) {
                        onBitmapReady( ((BitmapDrawable) drawable).getBitmap(), true );
                    } else if( RequestServiceManager.ENABLE ) {
                        mImageRequest = new ImageRequest( mGridCell.getImageURL(), null );
                        RequestServiceManager.getInstance().startRequest( mImageRequest, this );
                    } else {
                        // An existing ImageService is reused by pointing it at the current URL and
                        // delegate before starting again.
                        if( mImageService == null ) {
                            mImageService = new ImageService( mGridCell.getImageURL(), this );
                        } else {
                            mImageService.setUrl(mGridCell.getImageURL());
                            mImageService.setDelegate(this);
                        }
                        mImageService.start();
                    }
                }
            }
      }
    }

    private boolean isValidMeasurer() {
        //excluding these measurers which cross the screen boundaries
        return mGridCell.rowSpan <= 1 || mGridCell.rowOffset == 0;
    }

    public void cancelImageService() {
        synchronized( mImageServiceLock ) {
            // The same ENABLE flag that chose the path in startImageService decides what gets
            // cancelled.
            if( RequestServiceManager.ENABLE ) {
                if( mImageRequest != null ) {
                    RequestServiceManager.getInstance().cancelRequest( mImageRequest, this );
                }
            } else {
                if( mImageService != null ) {
                    mImageService.cancel();
                }
            }
        }
        
        if(mParentView != null)
        {
        	mParentView.cancelImageServices();
        }
        
        // Only bitmaps that did not come from the bundle are recycled and cleared.
        if( mBitmap != null && isBitmapFromSDK == false ) {
            mBitmap.recycle();
            mBitmap = null;
        }
    }

    public final Bitmap getBitmap() {
        return mBitmap;
    }
    
    private Point adjustSize(Point measuredSize)
    {
        // Example: a measured 80x20 with a 24x24 icon becomes 104x24; an empty value uses the
        // empty icon, any other value the ellipsis icon.
        if (isShowCollapsedIcon) {
            Drawable d;
            if (mGridCell.mStringValue.isEmpty()) {
                d = mGridViewerController.getCommander().getDocumentViewerActivity().getResources().getDrawable(
                   R.drawable.mstr_txn_text_area_empty_icon);
            } else {
                d = mGridViewerController.getCommander().getDocumentViewerActivity().getResources().getDrawable(
                    R.drawable.mstr_txn_text_area_ellipsis_icon);
            }
            
            int width = d.getIntrinsicWidth();
            int height = d.getIntrinsicHeight();            
            measuredSize.x += width;
            measuredSize.y = Math.max(measuredSize.y, height);
        } 
        if (getGridViewerController().hasTransactionInfo(mGridCell)) { 
        	// The indicator is treated as a square of this size, added to the width and used as a
        	// minimum height.
        	int transaction_indicator_size = mGridViewerController.getCommander().getDocumentViewerActivity().getResources().getDimensionPixelSize(R.dimen.txn_indicator_size);
	    	measuredSize.x += transaction_indicator_size;
	    	measuredSize.y = Math.max(measuredSize.y, transaction_indicator_size);
        }
        return measuredSize;            
    }
}
