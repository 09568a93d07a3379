/*
 * Shows a rating as a star image plus a viewer-count line taken from a fetched HTML page. The
 * constructor builds a centered row holding the image and the text, and stacks a spinner above it.
 * setHtmlUrl cancels any pending fetch and starts a new one, either through the shared
 * RequestServiceManager or through a standalone HtmlService, depending on
 * RequestServiceManager.ENABLE. Both paths post their results to the handler, so view changes run
 * on the thread that built the view. On success setContent pulls the star image name and the span
 * text out of the body. On failure the image is hidden and a fixed message is shown, and in both
 * cases hideLoading swaps the spinner for the row.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrerix.android.infrastructure.DataRequest;
import com.ralrerix.android.infrastructure.DataService;
import com.ralrerix.android.infrastructure.HtmlRequest;
import com.ralrerix.android.infrastructure.HtmlService;
import com.ralrerix.android.infrastructure.RequestServiceManager;

import java.io.UnsupportedEncodingException;

public class LoaderRatingPage extends RelativeLayout  {

	protected Context context;
	protected ProgressBar spinner;
	protected LinearLayout ratingPage;
	protected ImageView imageView;
	protected TextView viewerCount;
	protected LayoutInflater layoutInflater;
	private DataService htmlService;
	private HtmlRequest htmlRequest;
	private DataService.DataServiceCallback htmlCallback;
	private Handler handler;
	/**
	 * This is the text shown in viewerCount whenever a fetch fails.
	 */
	private static String RATING_NOT_AVAILABLE = "Ratings not available";
	
    public LoaderRatingPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The Handler binds to the constructing thread's looper, and every callback result is
        // posted to it.
        handler = new Handler();
        instantiate(context, null);
    }
    
    // instantiate all inner views of LoaderRatingPage.
    private void instantiate(Context _context, String _imageUrl) {
        
        // set gravity to center so inner views will display center
        this.setGravity(Gravity.CENTER);
        context = _context;
        
        //rating page holds the rating image and the viewer count
        ratingPage = new LinearLayout(_context);
        RelativeLayout.LayoutParams rpParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        ratingPage.setLayoutParams(rpParams);
        ratingPage.setGravity(Gravity.CENTER);
        
        imageView = new ImageView(_context);
        imageView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
        // The 10-pixel right padding separates the star image from the count text.
        imageView.setPadding(0, 0, 10, 0);
        
        viewerCount = new TextView(_context);
        viewerCount.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
        viewerCount.setTextSize(14);
        viewerCount.setSingleLine(true);
        // A long count is kept to one line and cut with an ellipsis.
        viewerCount.setEllipsize(TextUtils.TruncateAt.END);
        
        ratingPage.addView(imageView);
        ratingPage.addView(viewerCount);
        
        spinner = new ProgressBar(context);
        
        //set width, height to FILL_PARENT to fill the size of the RelativeLayout.
        //In addRule, center it in the parent.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        spinner.setLayoutParams(params);
        spinner.setIndeterminate(true);
        
        // Both children start visible, and hideLoading later hides the spinner so only the row
        // remains.
        addView(ratingPage);
        addView(spinner);
        
        // The constructor passes null here, so no fetch starts until setHtmlUrl is called.
        if(_imageUrl != null){
            setHtmlUrl(_imageUrl, 0);
        }
    }
	    
    //loads the rating html from the given url
    public void setHtmlUrl(String imageUrl, int roundPx) {
    	if (RequestServiceManager.ENABLE) {
			// The callback is created once and reused, so cancelRequest receives the same callback
			// instance that started the previous request.
			if (htmlCallback == null) {
				htmlCallback = new DataService.DataServiceCallback() {
					@Override
					public void onServiceSuccess(DataRequest service, final byte[] data) {
						handler.post(new Runnable(){
							@Override
							public void run(){
				    			// parse the html into rating image and viewer count
				    			if (data != null) {
				    				// A null body skips parsing but still hides the spinner, which
				    				// leaves the row's earlier contents in place.
				    				try {
				    					setContent(new String(data, "UTF-8"));
				    				} catch (UnsupportedEncodingException e) {
				    					e.printStackTrace();
				    				}
				    			}
				    			hideLoading();			
							}
						});
					}
					
					@Override
			    	public void onServiceFailure(DataRequest service, String errorMessage) {
						handler.post(new Runnable(){
							@Override
							public void run(){
								// On failure the star image is hidden and the count text is
								// replaced by the fallback message.
								imageView.setVisibility( View.GONE);
								viewerCount.setText(RATING_NOT_AVAILABLE);
								hideLoading();
							}
						});
					}
				};
			}
			if (htmlRequest != null) {
				RequestServiceManager.getInstance().cancelRequest(htmlRequest, this.htmlCallback);
			}
			htmlRequest = new HtmlRequest(imageUrl, null);
			RequestServiceManager.getInstance().startRequest(htmlRequest, this.htmlCallback);
		} else {
			// The earlier service is cancelled before its replacement starts. This path builds a
			// new callback for every call.
			if (htmlService != null) {
				htmlService.cancel();
			}
			htmlService = new HtmlService(imageUrl,new DataService.DataServiceCallback() {

				@Override
				public void onServiceSuccess(DataRequest service, final byte[] data) {
					handler.post(new Runnable(){
						@Override
						public void run(){
			    			// parse the html into rating image and viewer count
			    			if (data != null) {
			    				try {
			    					setContent(new String(data, "UTF-8"));
			    				} catch (UnsupportedEncodingException e) {
			    					e.printStackTrace();
			    				}
			    			}
			    			hideLoading();			
						}
					});
				}
				
				@Override
		    	public void onServiceFailure(DataRequest service, String errorMessage) {
					handler.post(new Runnable(){
						@Override
						public void run(){
							imageView.setVisibility( View.GONE);
							viewerCount.setText(RATING_NOT_AVAILABLE);
							hideLoading();
						}
					});
				}
			});
			htmlService.start();
		}
    }
        
    /**
     * getIdentifier returns 0 when no resource matches, and -1 is returned if the lookup throws.
     * The caller treats both as missing through its imgId > 0 test.
     */
    private int getResourceId(String pVariableName, String pResourcename, String pPackageName) {
        try {
            return this.getResources().getIdentifier(pVariableName, pResourcename, pPackageName);
        } catch (Exception e){
            e.printStackTrace();
            return -1;
        }
    }
    
    /**
     * Parsing happens only when both "<body" and "</body>" occur. An empty string or a page
     * without them leaves the views unchanged.
     */
    private void setContent(String htmlStream) {
    	int startBody, endBody;
    	
    	if (!htmlStream.isEmpty()){
    		startBody = htmlStream.indexOf("<body");
    		endBody   = htmlStream.indexOf("</body>");
    		if ((startBody >= 0) && (endBody >= 0)){
    			/*
    			 * extract image
    			 */
    			String img;
    			int imgStart, imgEnd, spanStart, spanEnd;
    			// The name runs from the first "stars" after the body to the next ".png"; for
    			// example, src="stars4.png" yields the drawable name "stars4".
    			imgStart = htmlStream.indexOf("stars", startBody);
    			// The search for ".png" starts at imgStart so it finds the extension that ends
    			// this image name. When imgStart is -1, the check below rejects the match.
    			imgEnd   = htmlStream.indexOf(".png", imgStart);
    			
    			if ( (imgStart >=0) && (imgEnd >= 0)){
        			img = htmlStream.substring(imgStart, imgEnd);
        			// look up the drawable named after the rating image
        			int imgId = getResourceId(img,"drawable",context.getPackageName());
        			// A name with no matching drawable hides the image rather than showing an old
        			// one.
        			if (imgId > 0) {
						imageView.setImageResource(imgId);
						imageView.setVisibility(View.VISIBLE);
					}
        			else{
            			imageView.setVisibility( View.GONE);
        			}
    			}
    			else{
        			imageView.setVisibility( View.GONE);
    			}
    			
    			// extract viewer count
    			spanStart = htmlStream.indexOf("<span>", startBody);
    			spanEnd   = htmlStream.indexOf("</span>", startBody);
    			if ( (spanStart >=0) && (spanEnd >= 0)){
    				String viewerCnt = htmlStream.substring(spanStart+6, spanEnd);
    				viewerCount.setText(viewerCnt);
    			}
    		}
    				
    	}
    	
    }
    
    /**
     * This shows the spinner in place of the rating row while a fetch is pending.
     */
    protected void showLoading(){
    	spinner.setVisibility(View.VISIBLE);
    	ratingPage.setVisibility(View.GONE);
    }
    
    protected void hideLoading(){
    	ratingPage.setVisibility(View.VISIBLE);
    	spinner.setVisibility(View.GONE);
    }
    
}
