/*
 * Shows the model's rows as a scrolling list inside a viewer whose height is fixed. The
 * constructor sizes the viewer from the controller's frame. populateWidgetContent then builds the
 * list, its empty-state label, an adapter filled from the model, and the click and touch handlers.
 * recreateLayout later pushes fresh model rows into that same adapter. The model must be supplied
 * through setListWidgetModel before either method runs, because both read it through getData. Item
 * clicks go to the controller, which must be a ListWidgetViewerController.
 */
package com.ralrerix.android.ui.view.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrerix.android.ui.adapter.ListWidgetAdapter;
import com.ralrerix.android.ui.controller.ListWidgetViewerController;
import com.ralrerix.android.ui.controller.WidgetViewerController;
import com.ralrerix.android.ui.model.ListWidgetModel;
import com.ralrerix.android.websdk.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ListWidgetViewer extends WidgetViewer {

	/**
	 * Fallback size in pixels, used when the controller supplies no frame; mHeight also becomes
	 * the fixed height of the viewer and of its list.
	 */
	private int mHeight = 100;
	private int mWidth = 100;
	
	/**
	 * Created once in populateWidgetContent and reused by recreateLayout, which only swaps its
	 * data, so the list keeps the same adapter instance.
	 */
	private ListWidgetAdapter  mListWidgetAdapter;
	private ListWidgetModel mListWidgetModel;
	private ListView mListView;
	private TextView mEmptyView;

	public ListWidgetViewer(Context ctx, WidgetViewerController wvController){
		super(ctx, wvController);

		//accept actual width and height
		mActualFrame = mWidgetViewerController.getActualFrame();
		if(mActualFrame!=null){
			// Size comes from the frame edges, truncated to int; a frame with top 20 and bottom
			// 320 gives a height of 300.
			mHeight = (int)(mActualFrame.bottom - mActualFrame.top);
			mWidth = (int) (mActualFrame.right - mActualFrame.left);
		}

		// Width follows the parent while height is pinned to the frame height, so the list below
		// gets a bounded area to scroll within.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mHeight);
        this.setLayoutParams(params);    	
	}

	/**define and populate the view*/
	@Override
	public void populateWidgetContent() {		
		// make a text view. 
		mEmptyView = new TextView(mContext);
		// Label the list shows in place of its rows when the adapter holds no items.
		mEmptyView.setText("No Data is Returned!");
		RelativeLayout.LayoutParams tvp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		mEmptyView.setLayoutParams(tvp);
		// make a list view for details
		mListView    = new ListView(mContext);
		// Drawing the selector on top keeps the press highlight visible over row content that
		// paints its own background.
		mListView.setSelector(R.drawable.mstr_list_selector_highlight);
		mListView.setDrawSelectorOnTop(true);
        RelativeLayout.LayoutParams lvp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mHeight);
        mListView.setLayoutParams(lvp);
        // The list must be added before the empty view, because the empty view is attached through
        // the list's parent, which is this viewer only after this call.
        this.addView(mListView);
        mListView.setBackgroundColor(mContext.getResources().getColor(R.color.list_widget_background_color));
        
        // set empty view shown when the list has no data
        mEmptyView.setVisibility(View.GONE);
        ((ViewGroup) mListView.getParent()).addView(mEmptyView);
        // setEmptyView makes the list toggle itself and the label between visible and gone
        // according to whether the adapter is empty; the label starts gone until the list makes
        // that choice.
        mListView.setEmptyView(mEmptyView);

        // remove divider
        mListView.setDividerHeight(0); 

	    // get data from the model
        mListWidgetAdapter = new ListWidgetAdapter(mContext, getData());
	    // The adapter receives the model's rows once here; later updates go through refreshData in
	    // recreateLayout, not through a new adapter.
	    mListView.setAdapter(mListWidgetAdapter);
	     
	    // binding intercept event
	    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			// Forwards each row click unchanged to the controller; the cast requires the
			// controller passed to the constructor to be a ListWidgetViewerController.
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				((ListWidgetViewerController)mWidgetViewerController).processItemClick(parent, view, position, id);
			}
	    	
	    });
	    // Keeps enclosing scrollable views from taking over the gesture, so the list can scroll
	    // even when it sits inside another scrolling container; other actions skip the request and
	    // only reach the list.
	    mListView.setOnTouchListener(new OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Setup onTouchListener
		        int action = event.getAction();
		        switch (action) {
		        case MotionEvent.ACTION_DOWN:
		            // Disallow parent to intercept touch events.
		        	v.getParent().requestDisallowInterceptTouchEvent(true);
		            break;

		        case MotionEvent.ACTION_UP:
		            // Keep disallowing parent to intercept touch events.
		        	v.getParent().requestDisallowInterceptTouchEvent(true);
		            break;
		        }            
		        // Handle ListView touch events.
		        v.onTouchEvent(event);
		        // Returning true marks the event handled, so the framework does not call the
		        // list's onTouchEvent a second time after this listener already did.
		        return true;
			}
	    });
	}
	
	/**
	 * Depends on populateWidgetContent having run first, since that is where the adapter is
	 * created.
	 */
	@Override
	public void recreateLayout() {
	    //get data
		mListWidgetAdapter.refreshData(getData());
	}
	
    /**
     * Returns whatever the model currently holds, so the model must have been set through
     * setListWidgetModel beforehand.
     */
    private List<Map<String, String>> getData(){
    	List<Map<String, String>> list = mListWidgetModel.getDataForListWidget();
    	return list;
    }
    
	/** Sample data showing how items are going to show in the view. */
    private List<Map<String, String>> getDataTest(){
    	// Builds five sample rows that share one key set and differ mainly in the picture link;
    	// the image fields hold drawable resource ids written as base-10 strings, so a reader must
    	// parse them back to ints.
    	List<Map<String, String>> list = new ArrayList<Map<String, String>>();
    	
    	String ratingURL = "http://ratings.example/servlet/taskProc?taskId=rating_data&taskContentType=html&showLoading=True&getdata=true";
    	String imageURL1 = "http://image2.sina.com.cn/ty/o/p/2007-05-23/U1540P6T12D2938692F45DT20070523163340.jpg";
    	String imageURL2 = "http://www.yiyacn.com/uploads/tubiaoimg/icon/Dashcode_003.png";
    	String imageURL3 = "http://www.mofei.com.cn/tubiao/UploadPic/201004/20104133251901.png";
    	String imageURL4 = "http://book.jz123.cn/upload/20091123114824734.jpg";
    	String avgAgeName = "AVG AGE";
        
    	Map<String, String> listItem ;
    	
    	// A new map for each row is needed because the list keeps references to the maps it is
    	// given, so reusing one map would make every row identical.
    	listItem = new HashMap<String, String>();
    	listItem.put("place_picture_url", "https://graph.facebook.com/23052204384/picture?type=square");
    	listItem.put("place_desc", "Hotel");
    	listItem.put("place_address", "Hangzhou, China");
    	listItem.put("place_likes", "1,000 were here, 200 likes");
    	listItem.put("image_gender", Integer.toString(R.drawable.mstr_icon_single,10));
    	listItem.put("gender_percent", "53%");
    	listItem.put("gender_type", "Male");
    	listItem.put("image_relationship", Integer.toString(R.drawable.mstr_icon_single,10));
    	listItem.put("relationship_percent", "40%");
    	listItem.put("relationship_type", "SINGLE");
    	listItem.put("image_average_age", Integer.toString(R.drawable.mstr_icon_single,10));
    	listItem.put("average_age", "25");
    	listItem.put("average_age_name", avgAgeName);
    	listItem.put("rating_url", "https://graph.facebook.com/23052204384/picture?type=square");
    	list.add(listItem);
    	
    	listItem = new HashMap<String, String>();
    	listItem.put("place_picture_url", imageURL1);
    	listItem.put("place_desc", "Hotel");
    	listItem.put("place_address", "Hangzhou, China");
    	listItem.put("place_likes", "1,000 were here, 200 likes");
    	listItem.put("image_gender", Integer.toString(R.drawable.mstr_icon_single,10));
    	listItem.put("gender_percent", "53%");
    	listItem.put("gender_type", "Male");
    	listItem.put("image_relationship", Integer.toString(R.drawable.mstr_icon_single,10));
    	listItem.put("relationship_percent", "40%");
    	listItem.put("relationship_type", "SINGLE");
    	listItem.put("image_average_age", Integer.toString(R.drawable.mstr_icon_single,10));
    	listItem.put("average_age", "25");
    	listItem.put("average_age_name", avgAgeName);
    	listItem.put("rating_url", ratingURL);
    	list.add(listItem);
    	
    	listItem = new HashMap<String, String>();
    	listItem.put("place_picture_url", imageURL2);
    	listItem.put("place_desc", "Hotel");
    	listItem.put("place_address", "Hangzhou, China");
    	listItem.put("place_likes", "1,000 were here, 200 likes");
    	listItem.put("image_gender", Integer.toString(R.drawable.mstr_icon_single,10));
    	listItem.put("gender_percent", "53%");
    	listItem.put("gender_type", "Male");
    	listItem.put("image_relationship", Integer.toString(R.drawable.mstr_icon_single,10));
    	listItem.put("relationship_percent", "40%");
    	listItem.put("relationship_type", "SINGLE");
    	listItem.put("image_average_age", Integer.toString(R.drawable.mstr_icon_single,10));
    	listItem.put("average_age", "25");
    	listItem.put("average_age_name", avgAgeName);
    	listItem.put("rating_url", ratingURL);
    	list.add(listItem);
    	
    	listItem = new HashMap<String, String>();
    	listItem.put("place_picture_url", imageURL3);
    	listItem.put("place_desc", "Hotel");
    	listItem.put("place_address", "Hangzhou, China");
    	listItem.put("place_likes", "1,000 were here, 200 likes");
    	listItem.put("image_gender", Integer.toString(R.drawable.mstr_icon_single,10));
    	listItem.put("gender_percent", "53%");
    	listItem.put("gender_type", "Male");
    	listItem.put("image_relationship", Integer.toString(R.drawable.mstr_icon_single,10));
    	listItem.put("relationship_percent", "40%");
    	listItem.put("relationship_type", "SINGLE");
    	listItem.put("image_average_age", Integer.toString(R.drawable.mstr_icon_single,10));
    	listItem.put("average_age", "25");
    	listItem.put("average_age_name", avgAgeName);
    	listItem.put("rating_url", ratingURL);
    	list.add(listItem);
    	
    	listItem = new HashMap<String, String>();
    	listItem.put("place_picture_url", imageURL4);
    	listItem.put("place_desc", "Hotel");
    	listItem.put("place_address", "Hangzhou, China");
    	listItem.put("place_likes", "1,000 were here, 200 likes");
    	listItem.put("image_gender", Integer.toString(R.drawable.mstr_icon_single,10));
    	listItem.put("gender_percent", "53%");
    	listItem.put("gender_type", "Male");
    	listItem.put("image_relationship", Integer.toString(R.drawable.mstr_icon_single,10));
    	listItem.put("relationship_percent", "40%");
    	listItem.put("relationship_type", "SINGLE");
    	listItem.put("image_average_age", Integer.toString(R.drawable.mstr_icon_single,10));
    	listItem.put("average_age", "25");
    	listItem.put("average_age_name", avgAgeName);
    	listItem.put("rating_url", ratingURL);
    	list.add(listItem);
    	
    	return list;
    }

	/**destroy this view*/
	@Override
	public void destroyViewer() {
	}
	
	/**
	 * Must be called before populateWidgetContent or recreateLayout, both of which read the model
	 * through getData.
	 */
	public void setListWidgetModel(ListWidgetModel listWidgetModel){
		mListWidgetModel = listWidgetModel;
	}

}
