/*
 * Shows a photo tile in a document that, when tapped, opens an upload activity and then displays
 * the returned photo. populateWidgetContent either shows a message for the controller's error code
 * or requests session state asynchronously to build a JSON parameter string and adds the preview,
 * an add-photo icon and, in multiple mode, a count badge. A tap checks mPhotoCount against the
 * controller's maximum, then starts PhotoUploadingActivity for a result with this viewer
 * registered as the delegate. onActivityDidReturn updates the count, the preview and the badge,
 * and passes the stored path to the controller.
 */
package com.ralrerix.android.ui.view.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.infrastructure.SessionManager;
import com.ralrerix.android.model.config.MobileProjectSettings;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.activity.PhotoUploadingActivity;
import com.ralrerix.android.ui.controller.PhotoUploaderController;
import com.ralrerix.android.utils.FormatUtils;
import com.ralrerix.android.utils.MSTRFeature;
import com.ralrerix.android.websdk.R;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * PhotoUploader class.
 */
public class PhotoUploaderViewer extends WidgetViewer implements DocumentViewerActivity.ActivityEntryDelegate{
	private ImageView mPhotoView;
	private ImageView mAddPhoto;
	private Button mBadgeView;
	private TextView mEmptyView;
	/**
	 * Number of photos taken so far; it also sets the controller row written by applyDataChange.
	 */
	private int mPhotoCount = 0;
	/**
	 * Stays empty until the session callback builds the JSON parameters.
	 */
	private String mParams =""; 
	/**
	 * Set in dip here and converted to pixels in the constructor, for example 60 px at scale 2.
	 */
	private int mBadgeSize = 30;
	private int mWidth = 45;
	private int mHeight = 45; 
	
	private View.OnClickListener mPhotoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	int tnum = ((PhotoUploaderController) mWidgetViewerController).getMaxRowNumber();
        	 
        	// Below the maximum the uploader opens; otherwise a toast reports the limit.
        	if (mPhotoCount < tnum) {
        		startUploader();
        	} else {
        		Toast.makeText(mContext, 
      			      String.format(mContext.getString(R.string.PHOTO_UPLOAD_LIMIT_X), tnum), Toast.LENGTH_SHORT).show();
        	}
        }
    }; 
 
	public PhotoUploaderViewer(Context context, PhotoUploaderController mwController) {
			super(context, mwController);
			setOrUpdateFrame();
			float scale = FormatUtils.dpsToPixels(1.0f, mContext);
			mBadgeSize = (int)(30.0f*scale);
			// Sizes are in pixels and come from setOrUpdateFrame, at least 45 each.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(mWidth, mHeight);
			setLayoutParams(params);
	}
		
	private void setOrUpdateFrame() {
		mActualFrame = mWidgetViewerController.getActualFrame();
		if (mActualFrame != null) {
			mHeight = (int) (mActualFrame.bottom - mActualFrame.top);
			mWidth = (int) (mActualFrame.right - mActualFrame.left);
		} 
		
		if (mHeight < 45) {
			mHeight = 45;
		}

		if (mWidth < 45) {
			mWidth = 45;
		}  
	}
	
	private void constructParams(String sessionState) {
		MstrApplication app = (MstrApplication) mWidgetViewerController.getCommander().getDocumentViewerActivity()
				.getApplication(); 
		
		JSONObject allParams = new JSONObject();
		try {
			allParams.put("serverUrl", app.getServerUrl());
			allParams.put("sessionState", sessionState);
			allParams.put("theme", 0);
			int tHeight  = 0;
			
			// The top padding is the action bar height in pixels, or 0 when there is no action
			// bar.
			if (mWidgetViewerController.getCommander().getDocumentViewerActivity().getActionBar()!= null) {	
				tHeight = mWidgetViewerController.getCommander().getDocumentViewerActivity().getActionBar().getHeight();
			}
			
			allParams.put("imgtoppadding", tHeight);
			allParams.put("allowchoose", ((PhotoUploaderController) mWidgetViewerController).getAllowChooseImg()); 
			allParams.put("defaultcamera", ((PhotoUploaderController) mWidgetViewerController).getCameraType()); 
			allParams.put("imgsize", ((PhotoUploaderController) mWidgetViewerController).getImageSize());
			allParams.put("imgquality", ((PhotoUploaderController) mWidgetViewerController).getImageQuality());

		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// If a put fails, the keys added before the failure are still serialized.
		mParams = allParams.toString();
	}
	
	private void startUploader() {	
	    // When the feature is not available only a toast is shown and nothing is launched.
	    if(!MstrApplication.getInstance().getSecurityHandler().isFeatureAvailable(MSTRFeature.DisablePreventDataLeakage)){	
	        Toast.makeText(this.mContext, R.string.FEATURE_NOT_AVAILABLE_MSG, Toast.LENGTH_SHORT).show();	
	    }else{	
    	         Intent i = new Intent(mContext, PhotoUploadingActivity.class);
               if (mParams != null) {
                 i.putExtra("params", mParams);
               }
               // Registers this viewer under the request code before launching, so the returned
               // result can reach onActivityDidReturn.
               mWidgetViewerController.getCommander().getDocumentViewerActivity().addActivityEntry(String.valueOf(DocumentViewerActivity.UPLOAD_PHOTOS_REQUEST), this);
               ((Activity) mContext).startActivityForResult(i, DocumentViewerActivity.UPLOAD_PHOTOS_REQUEST);	
	    }
	}
	
	private void updateImage(String imgurl) {
		Uri imageUri = Uri.parse(imgurl);
		mPhotoView.setImageURI(imageUri);
		mPhotoView.invalidate();	 
		
		if (((PhotoUploaderController) mWidgetViewerController).getAllowMultiple()) {
			// The badge exists only in multiple mode, the same condition as createBadgeView.
			mBadgeView.setText(String.valueOf(mPhotoCount));
			mBadgeView.setVisibility(View.VISIBLE);
		} 
		
		mAddPhoto.setVisibility(View.INVISIBLE);
	}
	
	private void applyDataChange(String imgurl, String imgdesc) {
    	((PhotoUploaderController) mWidgetViewerController).applyDataChange(mPhotoCount-1, imgurl, imgdesc);
  	}


	@Override
	public void onActivityDidReturn(String response) {
		 if (((PhotoUploaderController) mWidgetViewerController).getAllowMultiple()) {
			 	// The count changes before the response is parsed.
			 	mPhotoCount++;
		 	} else { // only showing one photo
		 		mPhotoCount = 1;
		 	}
		 	
		 	try {
				JSONObject result = new JSONObject(response);
				// optString yields an empty string when a key is absent.
				String imgurl = result.optString("imgurl");
				String imgdesc = result.optString("imgdesc");
				// The preview uses the plain path, while the controller receives it with the
				// marker prefix.
				String newImgurl = "##mstr_signature_image_path##" + imgurl;
				updateImage(imgurl);
				applyDataChange(newImgurl, imgdesc);
		 	} catch (JSONException e) {
				e.printStackTrace();
			}
	}

    public void invalidateImage(Bitmap bm) {
		mPhotoView.setImageBitmap(bm);
		mPhotoView.invalidate();
	}
  
	private void createErrorMessage(int errType)
	{
		if (errType != 0) {
			mEmptyView = new TextView(mContext);
			// Codes 1 to 4 pick a message; any other nonzero code shows an empty text view.
			if (errType == 1) {
				mEmptyView.setText("Incorrect grid template structure!");
			} else if (errType == 2) {
				mEmptyView.setText("At least 1 row required!");
			} else if (errType == 3) {
				mEmptyView.setText("Template is empty!");
			} else if (errType == 4) {
				mEmptyView.setText(((PhotoUploaderController) mWidgetViewerController).getInvalidMsg());
			}  

			final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			mEmptyView.setLayoutParams(lp);		
			this.addView(mEmptyView);
		}
	}
	
	private void createAddPhoto()
	{
		if (mAddPhoto == null)
		{
			mAddPhoto = new ImageView(mContext);
			final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			mAddPhoto.setLayoutParams(lp);
			mAddPhoto.setBackgroundResource(R.drawable.mstr_photo_uploader_add_photo);
			this.addView(mAddPhoto);
		}
	}
	
	private void createPhotoPreview()
	{
        if (mPhotoView == null) {
			mPhotoView = new ImageView(mContext);
			mPhotoView.setBackgroundResource(R.drawable.mstr_photouploader_round_corner);
			mPhotoView.setOnClickListener(mPhotoClickListener); 
			mPhotoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			this.addView(mPhotoView); 
		}
       // The preview is inset by a third of the badge on the top and left and shrinks by two
       // thirds; for example a 60 px badge and a 200 px width give 160 px with 20 px margins,
       // leaving the top-right corner for the badge.
       final RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(mWidth-mBadgeSize/3*2, mHeight-mBadgeSize/3*2);
	   lp2.leftMargin = mBadgeSize/3;
       lp2.topMargin = mBadgeSize/3;
       mPhotoView.setLayoutParams(lp2);
	}
	
	private void createBadgeView()
	{
        if (((PhotoUploaderController) mWidgetViewerController).getAllowMultiple() && mBadgeView == null) {
			mBadgeView = new Button(mContext);
			final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(mBadgeSize,
					mBadgeSize);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			mBadgeView.setLayoutParams(lp);
			mBadgeView.setPadding(0, 0, 0, 0);
			mBadgeView.setBackgroundResource(R.drawable.mstr_photouploader_badge_shape);
			mBadgeView.setTextSize(20);
			mBadgeView.setTextColor(Color.WHITE);
			mBadgeView.setText("0");
			// Hidden until the first photo comes back.
			mBadgeView.setVisibility(View.INVISIBLE);	
			this.addView(mBadgeView);
		}
	}
	
	@Override
	public void populateWidgetContent() {
		int et = ((PhotoUploaderController) mWidgetViewerController).getErrorHandlingResult();
		// Error code 0 means the template is usable.
		if (et == 0) {
			MstrApplication app = MstrApplication.getInstance();
			MobileProjectSettings project = app.getCurrentProject();
			app.getCurrentServer();
			SessionManager sessionManager = SessionManager.getInstance();
			// The callback may arrive later, and the views below are created without waiting for
			// it, so mParams can still be empty if the tile is tapped first.
			sessionManager.getSession(project, null, new SessionManager.GetSessionInfoCallback() {
				
				@Override
				public void returnResponse(Map sessionMap) {
					
					String sessionState = (String) sessionMap.get("sessionState");
					if (sessionState != null) {
						constructParams(sessionState);
					}
				}
			}, false);
			
			createPhotoPreview();
			createAddPhoto();
			createBadgeView();
		} else
			createErrorMessage(et);
	}
	
	@Override
	public void updateFrame() {
		setOrUpdateFrame();
		// The create methods only build missing views, but the preview always gets new layout
		// params from the updated size.
		createPhotoPreview();
		createAddPhoto();
		createBadgeView();
	}
	
	@Override
	public void recreateLayout() {
		// Resetting the count restarts the badge and the controller row index at zero.
		mPhotoCount = 0;
		setOrUpdateFrame();
		cleanViews();
		populateWidgetContent();		
	}
	
	@Override
	public void cleanViews() {
		if(mPhotoView != null) {
			this.removeView(mPhotoView);
			mPhotoView = null;
		}

		if(mBadgeView != null) {
			this.removeView(mBadgeView);
			mBadgeView = null;
		}

		if(mAddPhoto != null) {
			this.removeView(mAddPhoto);
			mAddPhoto = null;
		}

		if(mEmptyView != null) {
			this.removeView(mEmptyView);
			mEmptyView = null;
		}
	}
	
	@Override
	public void destroyViewer(){
	}
}
