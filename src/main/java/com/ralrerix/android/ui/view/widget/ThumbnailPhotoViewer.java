/*
 * Shows the rows of a grid model as a swipeable pager of captioned thumbnails, and a tap opens a
 * full photo viewer. The constructor sizes the widget to the controller's frame and sets its
 * background. populateWidgetContent inflates the pager and attaches a page indicator, and
 * onGridModelChanged replaces the adapter. The adapter copies image paths and descriptions from
 * header columns 0 and 1 of every row when it is built, so model changes appear only through a new
 * adapter. Each page takes its image from bundled resources first and otherwise loads it through
 * the request manager or a standalone image service.
 */
package com.ralrerix.android.ui.view.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrerix.android.infrastructure.ImageRequest;
import com.ralrerix.android.infrastructure.ImageService;
import com.ralrerix.android.infrastructure.RequestServiceManager;
import com.ralrerix.android.model.Element;
import com.ralrerix.android.model.RWGridHeader;
import com.ralrerix.android.model.RWGridImpl;
import com.ralrerix.android.model.RWGridTitle;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.activity.PhotoViewerActivity;
import com.ralrerix.android.ui.controller.WidgetViewerController;
import com.ralrerix.android.ui.view.CirclePageIndicator;
import com.ralrerix.android.utils.FileUtils;
import com.ralrerix.android.websdk.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class ThumbnailPhotoViewer extends WidgetViewer {
	/**
	 * The property holds the colour as hex digits without the leading '#'.
	 */
	private final static String NAME_BACKGROUND_COLOR = "bgc";
	private ViewPager viewPager;
	
	public ThumbnailPhotoViewer(Context context, final WidgetViewerController widgetViewerController) {
		super(context, widgetViewerController);
		
		mActualFrame = mWidgetViewerController.getActualFrame();
		
		// Frame width and height are truncated to whole pixels.
		android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams((int)mActualFrame.width(), (int)mActualFrame.height());
		setLayoutParams(params);
		
		// the background color is read from the "bgc" visualization property
		JSONObject visProperties = getModel().getVisualizationProperties();
		if ( visProperties != null ) {
			String backgroundColor = visProperties.optString(NAME_BACKGROUND_COLOR);
			// optString returns an empty string for a missing key, so a missing or blank value
			// keeps the default background. Otherwise "ff0000" becomes "#ff0000", and an
			// unparseable value makes Color.parseColor throw.
			if ( backgroundColor.trim().length() > 0 ) {
			    setBackgroundColor(Color.parseColor("#"+backgroundColor));
			}
		}
		else {
		    // TBD this default color should be aligned with thumbnail image background color 
		    setBackgroundColor(context.getResources().getColor(android.R.color.darker_gray));
		}
	}

	@Override
	public void populateWidgetContent() {
	    LayoutInflater inflater = LayoutInflater.from(mContext);
        final View contentView = inflater.inflate(R.layout.photo_viewer, null);
        
        // This field is set only here, so onGridModelChanged must not run before
        // populateWidgetContent.
        viewPager = (ViewPager)contentView.findViewById(R.id.pager);
        
        ThumbnailPhotoViewerPagerAdapter pagerAdapter = new ThumbnailPhotoViewerPagerAdapter();
        viewPager.setAdapter(pagerAdapter);        
        
        CirclePageIndicator indicator = (CirclePageIndicator)contentView.findViewById(R.id.indicator);
        indicator.setViewPager(viewPager);
        
        addView(contentView);	    
	}

    public void onGridModelChanged() {
        // A fresh adapter is needed because the current one holds lists copied from the old model.
        ThumbnailPhotoViewerPagerAdapter pagerAdapter = new ThumbnailPhotoViewerPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
    }
	
	
	private RWGridImpl getModel() {
		// The controller's node is cast, so it must be an RWGridImpl or a ClassCastException
		// follows.
		return (RWGridImpl)mWidgetViewerController.getRwNode();
	}
	
	private DocumentViewerActivity getActivity() {
        return mWidgetViewerController.getCommander().getDocumentViewerActivity();
    }
	
	
	////////////////// Thumbnail Photo Viewer Pager Adapter ////////////////////
	
	private class ThumbnailPhotoViewerPagerAdapter extends PagerAdapter {
	    
	    /**
	     * These are parallel lists, and entry i of each comes from row i of the model.
	     */
	    private ArrayList<String> imagePaths;
	    private ArrayList<String> imageDescriptions;
	    /**
	     * The target size for decoding downloaded thumbnails.
	     */
	    private static final int IMAGE_WIDTH = 300;
	    private static final int IMAGE_HEIGHT = 300;
	    
	    public ThumbnailPhotoViewerPagerAdapter() {
	        imagePaths = new ArrayList<String>();
	        imageDescriptions = new ArrayList<String>();
	        
	        RWGridImpl model = getModel();
            int rowCount = model.getRowHeaderCount();
            for (int i=0;i<rowCount;i++) {
                // getValue returns an empty string instead of skipping, so both lists get one
                // entry per row and getCount equals the row count.
                String imagePath = this.getValue(model, i, 0); // 0 is the index of the column where the image path attribute is put
                imagePaths.add(imagePath);
                String imageDesc = this.getValue(model, i, 1); // 1 is the index of the column where the image description attribute is put
                imageDescriptions.add(imageDesc);
            }
	    }
	    
	    private String getValue(RWGridImpl model, int i, int j)
        {
            String strValue = "";
            // A row or column index out of range yields the empty string.
            if(i < model.getRowHeaderCount() && j < model.getRowTitleCount())
            {
                RWGridHeader header = model.getAllRowHeaders().getRow(i).get(j);
                // An element index of -1 leaves the value empty.
                if(header.getElementIndex() != -1)
                {
                    // The header's title index picks the title, and its element index picks the
                    // element whose name becomes the value.
                    RWGridTitle title = model.getRowTitle(header.getTitleIndex());
                    Element element = title.getElement(header.getElementIndex());
                    String attributeValue = element.getName();
                    strValue = attributeValue;
                }
            }
            return strValue;
        }

        @Override
        public int getCount() {
            return imagePaths.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View contentView = inflater.inflate(R.layout.photo_viewer_thumbnail_item, null);

            ImageView thumbnailImage = (ImageView)contentView.findViewById(R.id.image);
            TextView thumbnailDesc = (TextView)contentView.findViewById(R.id.desc);
            if (position<imageDescriptions.size()) {
                thumbnailDesc.setText(imageDescriptions.get(position));
            }
            
            // The listener keeps this page's position so the viewer opens on the tapped image.
            thumbnailImage.setOnClickListener(new OnThumbnailImageClickListener(position));
            
            // Per the PagerAdapter contract, the page is added to the container here and the same
            // view is returned as its key; isViewFromObject matches it by identity.
            container.addView(contentView);
            
            // Each page gets its own getter with this page's image view and progress bar.
            PhotoViewerImageGetter thumbnailImageGetter = new PhotoViewerImageGetter(thumbnailImage, getActivity(), IMAGE_WIDTH, IMAGE_HEIGHT);
            thumbnailImageGetter.setProgressBar((ProgressBar)contentView.findViewById(R.id.progress_bar));
            
            // The bundled image is tried first, and the cast requires it to be a BitmapDrawable.
            Drawable drawable = FileUtils.getSDKBundleImage(imagePaths.get(position));
            if (drawable!=null) {
                Bitmap bitmap  = ((BitmapDrawable)drawable).getBitmap();
                // A bundled bitmap is shown as is, without the 300 by 300 decode applied to
                // downloads.
                thumbnailImageGetter.setImageBitmap(bitmap);
            }
            else {
                // The static flag chooses the shared request manager or a separate ImageService
                // per page; both report back to thumbnailImageGetter.
                if(RequestServiceManager.ENABLE){
                    ImageRequest request = new ImageRequest(imagePaths.get(position), null);
                    RequestServiceManager.getInstance().startRequest(request, thumbnailImageGetter);
                }
                else {
                    ImageService service1 = new ImageService(imagePaths.get(position), thumbnailImageGetter);
                    service1.start();
                }
                
            }
            
            return contentView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // object is the view returned by instantiateItem.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
        
        ////////////////// Thumbnail Image Click Listener ////////////////////
        
        private class OnThumbnailImageClickListener implements View.OnClickListener {
            
            /**
             * The index of this page in imagePaths and imageDescriptions.
             */
            private int position;
            
            public OnThumbnailImageClickListener(int position) {
                this.position = position;
            }
            
            @Override
            public void onClick(View v) {
                
                Intent intent = new Intent(getActivity(), PhotoViewerActivity.class);
                // The full lists are passed so the viewer can page through every image; the
                // position picks the one shown first. The result returns to the document viewer
                // activity.
                intent.putStringArrayListExtra("com.ralrerix.android.webapp.ImagePath", imagePaths);
                intent.putStringArrayListExtra("com.ralrerix.android.webapp.ImageDesc", imageDescriptions);
                intent.putExtra("com.ralrerix.android.webapp.SelectedPosition", position);
                // The request code lets the document viewer activity recognize the photo viewer's
                // result.
                getActivity().startActivityForResult(intent, DocumentViewerActivity.PHOTO_VIEWER_REQUEST);
            }
            
        }
	}
	
}
