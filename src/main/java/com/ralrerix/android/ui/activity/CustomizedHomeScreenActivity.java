/*
 * Builds a configurable home screen as a grid of buttons read from the app's custom home screen
 * settings. Each tap is routed to a folder browser, document viewer, settings, help or
 * subscription screen. render filters the buttons, sets the title and background, attaches the
 * adapter and then sizes the grid for the current orientation; a configuration change repeats that
 * sizing. A background image comes from the bundled images or is fetched remotely, and this
 * activity receives the service callbacks that apply it. When the activity is launched with the
 * subscription extra, it acts on the first reports button right away.
 */
package com.ralrerix.android.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;

import com.ralrerix.android.infrastructure.DataRequest;
import com.ralrerix.android.infrastructure.DataService;
import com.ralrerix.android.infrastructure.ImageRequest;
import com.ralrerix.android.infrastructure.ImageService;
import com.ralrerix.android.infrastructure.RequestServiceManager;
import com.ralrerix.android.model.EnumDSSObjectType;
import com.ralrerix.android.model.config.CustomHomeScreenSettings;
import com.ralrerix.android.model.config.HomeScreenButtonSettings;
import com.ralrerix.android.model.config.HomeScreenFolderObject;
import com.ralrerix.android.model.config.HomeScreenFormatSettings;
import com.ralrerix.android.model.config.HomeScreenResultSetObject;
import com.ralrerix.android.model.config.HomeScreenSupportObject;
import com.ralrerix.android.model.config.ObjectInfoSettings;
import com.ralrerix.android.ui.PerformanceDiagnosis;
import com.ralrerix.android.ui.adapter.HomeScreenGridViewAdapter;
import com.ralrerix.android.utils.FileUtils;
import com.ralrerix.android.websdk.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomizedHomeScreenActivity extends MSTRNonStartupBaseActivity implements DataService.DataServiceCallback {
    private GridView gridView;
    /**
     * Read from the launching intent before render runs, and passed on to each folder screen
     * opened from here.
     */
    private boolean shouldShowSettings;
	protected ImageService imageService;
	/**
	 * These hold the pending background image fetch so that a later render can cancel it; both are
	 * reset to null once a result arrives.
	 */
	protected ImageRequest imageRequest;
	/**
	 * Buttons in display order; grid positions are used directly as indexes into this list.
	 */
	ArrayList<HomeScreenButtonSettings> buttonList;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The home screen is only built once the base class reports that it is initialized.
        if (isInitialized()) {
            Bundle extras = getIntent().getExtras();        	
            // getExtras returns null when the intent carries no extras, so the launching intent
            // must supply a bundle; shouldShowSettings has to be set here before render filters
            // the buttons.
            shouldShowSettings = extras.getBoolean("show_settings", false);
            render();
        }
    }
    /**
     * The column count follows the button count in portrait: 3 buttons give 1 column, 5 give 2 and
     * 7 give 3. Landscape always uses 4.
     */
    private int getColumnCount(int orientation) {
    	int count = 1;
    	
    	if (orientation == Configuration.ORIENTATION_PORTRAIT) {
    		if (buttonList.size() <= 4) count = 1;
    		else if (buttonList.size() <= 6) count = 2;
    		else count = 3;
    	} else {
    		count = 4;
    	}

    	return count;
    }
    
    private void setupGridViewLayout(int orientation) {
    	int numColumns = getColumnCount(orientation);
    	
    	// Spacing and padding are recomputed only when the column count changes, so a change that
    	// keeps the same count leaves them as they were.
    	if (numColumns != gridView.getNumColumns()) {
            gridView.setNumColumns(numColumns);
            
            // appropriately setting vertical spacing
            DisplayMetrics displaymetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            // The usable height excludes the status and navigation bars; each helper returns 0
            // when the platform dimension is not found.
            int screenHeight = displaymetrics.heightPixels - getStatusBarHeight() - getNavBarHeight();
            float gridViewItemHeight; 
            float gridViewPadding = 0;
            int verticalSpacing = 0;
            int gridLabelHeight = 0;
            
            if(orientation == Configuration.ORIENTATION_PORTRAIT) {
                if(numColumns == 1) {
                	gridViewItemHeight = dipToPixels(this, 70);	// list item height
                	// The height left after four list rows is split into six gaps. For example,
                	// 1700 px with 70 dp rows at density 3 (210 px) gives (1700 - 840) / 6 = 143
                	// px spacing, and 214 px padding at top and bottom.
                	verticalSpacing = (screenHeight - (int)gridViewItemHeight * 4)/6;
                	gridLabelHeight = (int)(verticalSpacing * 1.5);
                } else {
                	gridViewItemHeight = dipToPixels(this, 110);	// grid item height
                	// Portrait grids budget three rows of 110 dp items and five gaps; landscape
                	// below budgets two rows and four gaps.
                	verticalSpacing = (screenHeight - (int)gridViewItemHeight * 3)/5;
                    gridViewPadding = dipToPixels(this, 12);
                	gridLabelHeight = (int)(verticalSpacing * 1.5);
                }
            } else {
            	gridViewItemHeight = dipToPixels(this, 110);	// grid item height
            	verticalSpacing = (screenHeight - (int)gridViewItemHeight * 2)/4;
                gridViewPadding = dipToPixels(this, 12);
            	gridLabelHeight = (int)(verticalSpacing * 1.5);
            }
            
            gridView.setVerticalSpacing(verticalSpacing);
            gridView.setPadding((int)gridViewPadding, gridLabelHeight, (int)gridViewPadding, gridLabelHeight);

    	}
        HomeScreenGridViewAdapter adapter = (HomeScreenGridViewAdapter)gridView.getAdapter();
        boolean useListItem = false;
        // Portrait with four or fewer buttons is exactly the one-column case, which the adapter
        // draws as list rows rather than grid tiles.
        if (orientation == Configuration.ORIENTATION_PORTRAIT && buttonList.size() <= 4) useListItem = true;
        
        adapter.setUseListItem(useListItem);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
    	// The grid is resized for the new orientation before the superclass handles the change.
    	setupGridViewLayout(newConfig.orientation);
    	super.onConfigurationChanged(newConfig);
    }
    
    private void render() {
    	refreshButtonListSettings();
    	CustomHomeScreenSettings customSettings = getCustomSettings();
    			
    	// set action bar title
    	HomeScreenFormatSettings formatSettings = customSettings.getFormatSettings();

        // The app name is the fallback title; any exception while reading ttl.cap keeps it.
        String ttlCap = getString(R.string.APP_NAME);
        try {
    		ttlCap = formatSettings.getStringSetting("ttl.cap").getValue();
        } catch(Exception e){
        }
        setActionBarTitle(ttlCap);
    	getActionBar().setDisplayHomeAsUpEnabled(false);
    	getActionBar().setHomeButtonEnabled(false);
    		
    	// setup grid view 	
        setContentView(R.layout.homescreen_gridview);
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
	    int rc = display.getRotation();
	    // Rotation 90 or 270 counts as landscape and anything else as portrait; this value feeds
	    // the first setupGridViewLayout call below.
	    int orientation = (rc == Surface.ROTATION_90 || rc == Surface.ROTATION_270) ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
        gridView = (GridView) findViewById(R.id.homescreen_grid); 
        
        // get background setting
        int bkgTp = 1;
        // bkg.tp selects the background: 2 is an image and 1 is a fill color. A lookup that throws
        // NullPointerException keeps the default of 1, and other values leave the layout's own
        // background.
        try {
        	bkgTp = formatSettings.getIntegerSetting("bkg.tp").getValue();	
        } catch (NullPointerException e) {
        }
	    try {
	    	// A missing setting in either branch throws a NullPointerException, which is swallowed
	    	// and leaves the background unchanged.
	    	if (bkgTp == 2) {
	    		// image background by url
	    		String imageURL = formatSettings.getStringSetting("bkg.img").getValue();
	    		// A bundled image is applied without any fetch; the image is requested remotely
	    		// only when no bundled image is found.
	    		final Drawable drawable = FileUtils.getSDKBundleImage(imageURL);
	    		if (drawable != null){
		        	runOnUiThread(new Runnable() {
		        	    public void run() {
		        	    	imageService = null;
		        	    	imageRequest = null;
							try {
			        	    	gridView.setBackgroundDrawable(drawable);
							} catch (Exception e) {
								e.printStackTrace();
							}		        	    	
		        	    	gridView.requestLayout();

		        	    }
		        	});	    		
	    		} else {
	    			// RequestServiceManager.ENABLE chooses between the shared request manager and
	    			// a standalone ImageService; either way, the result comes back through
	    			// onServiceSuccess or onServiceFailure.
	    			if (RequestServiceManager.ENABLE){
	    				// A request still pending from an earlier render is cancelled before a new
	    				// one starts.
	    				if(imageRequest != null)
	    				{
	    					RequestServiceManager.getInstance().cancelRequest(imageRequest, this);
	    				}
	    				imageRequest = new ImageRequest(imageURL, "00000000000000000000000000000000");
	    				RequestServiceManager.getInstance().startRequest(imageRequest, this);
	    			} else {
	    				if(imageService != null)
	    				{
	    					imageService.cancel();
	    				}
	    				imageService = new ImageService(imageURL, this);
	                    imageService.setProjectID("00000000000000000000000000000000");
	                    imageService.start();
	    			}
	    		}
	    	} else if (bkgTp == 1) {
	    		// The stored integer is turned into a color value by the adapter's getColor before
	    		// it is applied.
	    		int clr = formatSettings.getIntegerSetting("bkg.fll.clr").getValue();
	    		int colorValue = HomeScreenGridViewAdapter.getColor(clr);
				gridView.setBackgroundColor(colorValue);
		    }
	    } catch(NullPointerException e)
	    {
	    }
        
        // set adapter and item click listener
        HomeScreenGridViewAdapter adapter = new HomeScreenGridViewAdapter(this, buttonList, formatSettings);
        gridView.setAdapter(adapter);
        // Item clicks go through getButtonAtIndex, so grid positions are taken as indexes into
        // buttonList.
        gridView.setOnItemClickListener(new ItemClickListener());
        // Sizing must come after setAdapter, because setupGridViewLayout casts the attached
        // adapter and updates it.
        setupGridViewLayout(orientation);

        Bundle extras = getIntent().getExtras();
        // if this request of the Activity is to jump to the 'subscriptionReport' part.
        if(extras.getBoolean("subscription", false))
        {
        	// find which one is the subscriptionReports
        	int count = buttonList.size();
        	int subscriptionIndex = -1;
        	boolean hasSubscriptionType = false;
        	int type;
        	// Only the first reports button is used; for example, with buttons folder, reports,
        	// reports the loop stops at index 1.
        	for (int i = 0; i < count; i++) {
        		type = buttonList.get(i).getAction().getSupportingObjectType().getValue();
        		if (type == HomeScreenSupportObject.SUPPORT_OBJECT_TYPE_REPORTS) {
        			subscriptionIndex = i;
        			hasSubscriptionType = true;
        			break;
        		}
        	}
        	
        	// hasSubscriptionType and subscriptionIndex are set together, so either check alone
        	// decides; with no reports button, nothing is opened.
        	if(hasSubscriptionType){
        		if(subscriptionIndex != -1) {
        			handleAction(this.buttonList.get(subscriptionIndex));
        		}
        	}
			
        }
    	
    }
    
    /**
     * Converts density-independent pixels using the display density; for example, 110 dp at
     * density 2.0 gives 220 px.
     */
    public float dipToPixels(Context context, float dipValue) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
    }

    private int getStatusBarHeight() { 
        int result = 0;
        // getIdentifier returns 0 when the platform has no such dimension, and the height is then
        // 0; the navigation bar helper below works the same way.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        } 
        return result;
    } 
    private int getNavBarHeight() { 
        int result = 0;
        int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        } 
        return result;
    }
    
    protected CustomHomeScreenSettings getCustomSettings() {
    	return myApp.getConfigObject().getHomescreenSettings().getCustomSettings();
    }

    protected void refreshButtonListSettings()
    {
    	// Buttons are appended to any already in buttonList. A settings button is kept only when
    	// shouldShowSettings is true, and every other type is always kept.
    	if (buttonList == null) buttonList = new ArrayList<HomeScreenButtonSettings>();
    	List<HomeScreenButtonSettings> buttons = getCustomSettings().getButtons();
        for (HomeScreenButtonSettings button : buttons) {
        	int type = button.getAction().getSupportingObjectType().getValue();
        	// the settings button is shown only when requested
        	boolean shouldShow = type != HomeScreenSupportObject.SUPPORT_OBJECT_TYPE_SETTINGS;
	        if (shouldShowSettings || shouldShow) {
        		buttonList.add(button);
	        }
        }
    }
    
    protected int getButtonCount() {
    	// Fills the list on first use if render has not done so yet.
    	if (buttonList == null) refreshButtonListSettings();
    	return buttonList.size();
    }
    
    protected HomeScreenButtonSettings getButtonAtIndex(int buttonIndex) {
    	// An index at or past the count gives null.
    	return buttonIndex < getButtonCount() ? buttonList.get(buttonIndex) : null;
    }
    
    protected void handleAction(HomeScreenButtonSettings button) {
    	HomeScreenSupportObject action = button.getAction();
    	int type = action.getSupportingObjectType().getValue();
    	
        // Each supported type opens one screen. Personal cloud and async entries do nothing, and
        // unknown types open the folder browser with no folder or title.
        switch (type) {
	    	case HomeScreenSupportObject.SUPPORT_OBJECT_TYPE_FOLDER:
	    	    HomeScreenFolderObject folderSettings = action.getFolderObject();
	    	    startFolderActivity(folderSettings, null);
	    	    break;
	    	    
	    	case HomeScreenSupportObject.SUPPORT_OBJECT_TYPE_RESULT_SET:
	    	    HomeScreenResultSetObject resultSet = action.getReultSetObject();
	    	    ObjectInfoSettings objectInfo = resultSet.getResultSetObjectInfo();
	    	    startDocumentActivity(objectInfo);
	    	    break;
	    	    
	    	case HomeScreenSupportObject.SUPPORT_OBJECT_TYPE_REPORTS:
	    		// The button's cap setting becomes the title of the subscription screen.
	    		showSubscriptionReports(button.getStringSetting("cap").getValue());	    		
	    		break;
	    	    
	    	case HomeScreenSupportObject.SUPPORT_OBJECT_TYPE_SETTINGS:
	    		startSettingActivity();
	    		break;
	    		
	    	case HomeScreenSupportObject.SUPPORT_OBJECT_TYPE_SHARED_LIBRARY:
	    		// Shared library opens the folder browser with no folder and uses the button's
	    		// caption as its title.
	    		startFolderActivity(null, button.getStringSetting("cap").getValue());
	    		break;
	    		
            case HomeScreenSupportObject.SUPPORT_OBJECT_TYPE_HELP:
                startHelpActivity();
                break;

            case HomeScreenSupportObject.SUPPORT_OBJECT_TYPE_CLOUD_PERSONAL:
            case HomeScreenSupportObject.SUPPORT_OBJECT_TYPE_ASYNCH:
	            break;
	    	    
	    	default:
	    		startFolderActivity(null, null);
	    }
    }
    
    private void showSubscriptionReports(String aSpecifiedTitle){
		Intent intent = new Intent(this, FolderBrowseActivity.class);
	    intent.putExtra("subscription", true);
	    intent.putExtra("folder_type", FolderBrowseActivity.FolderTypeOnlySubscription);
	    // The title extra is added only when a title is given.
	    if (aSpecifiedTitle != null) {
    	    intent.putExtra("specified_title", aSpecifiedTitle);
	    }
	    // Forwarding the flag keeps the settings button visible on the next screen whenever it was
	    // visible here.
	    intent.putExtra("show_settings", shouldShowSettings);
	    startActivity(intent);
    }
    
    private void startFolderActivity(HomeScreenFolderObject folderSettings, String aSpecifiedTitle){
	    Intent intent = new Intent(this, FolderBrowseActivity.class);
	    // When there are no folder settings, no specified_folder extra is sent; this is how the
	    // default and shared library cases start.
	    if (folderSettings != null) {
    	    ObjectInfoSettings folderInfo = folderSettings.getFolderObjectInfo();
    	    String pid = folderInfo.getStringSetting("pid").getValue();
    	    String did = folderInfo.getStringSetting("did").getValue();
    	    String n = folderInfo.getStringSetting("n").getValue();
    	    String pt = folderInfo.getStringSetting("pt").getValue();
    	    String fid = folderInfo.getStringSetting("fid").getValue();
    	    int t = folderInfo.getIntegerSetting("t").getValue();
    	    int st = folderInfo.getIntegerSetting("st").getValue();
    	    
    	    // The seven folder fields are packed into one JSON string extra. If a put fails, the
    	    // exception is only logged and the partly filled object is still sent.
    	    JSONObject jsonObj = new JSONObject();
			try {
				jsonObj.put("pid", pid);
				jsonObj.put("did", did);
				jsonObj.put("n", n);
				jsonObj.put("pt", pt);
				jsonObj.put("fid", fid);
				jsonObj.put("t", t);
				jsonObj.put("st", st);
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	    String folderJson = jsonObj.toString();
    	    intent.putExtra("specified_folder", folderJson);
	    }
	    if (aSpecifiedTitle != null) {
    	    intent.putExtra("specified_title", aSpecifiedTitle);
	    }
	    // Subscription is set to false here, which is the opposite of showSubscriptionReports.
	    intent.putExtra("subscription", false);
	    intent.putExtra("folder_type", FolderBrowseActivity.FolderTypeNoSubscription);
	    intent.putExtra("show_settings", shouldShowSettings);
	    startActivity(intent);    	
    }

    private void startDocumentActivity(ObjectInfoSettings objInfo) {
	    // A null object info opens no screen.
	    if(objInfo != null)
        {
	    	String projectID = objInfo.getStringSetting("pid").getValue();
    	    String documentID = objInfo.getStringSetting("did").getValue();
    	    String documentName = objInfo.getStringSetting("n").getValue();
    	    int type = objInfo.getIntegerSetting("t").getValue();

    	    Intent intent = new Intent(this, DocumentViewerActivity.class);
        	intent.putExtra("projectID", projectID);
        	intent.putExtra("documentID", documentID);
        	intent.putExtra("documentName", documentName);
        	intent.putExtra("checkSubscriptionCache", true);
            // isReport is true only when t equals the report definition object type.
            intent.putExtra("isReport", type == EnumDSSObjectType.DSSObjectTypeReportDefinition ? true : false);

            // The diagnosis run and its REQUEST event begin just before the viewer is started.
            PerformanceDiagnosis pd = PerformanceDiagnosis.getInstance();
	    	pd.start();
	        pd.performanceEventBegins(PerformanceDiagnosis.PerformanceType.REQUEST, null);
	        startActivity(intent);
        }
    }
    
    private void startSettingActivity() {
    	Intent intent = new Intent(this, SettingActivity.class); 
        startActivity(intent);
    }
    
    private void startHelpActivity() {
        Intent intent = new Intent(this, HelpActivity.class); 
        startActivity(intent);    
    }

    class ItemClickListener implements GridView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			int index = position;
			HomeScreenButtonSettings button = getButtonAtIndex(index);
			handleAction(button);
		}
    }
	@Override
	public void onServiceSuccess(DataRequest req, byte[] data) {
		// Decoding happens in the callback itself, and only the view update is posted to the UI
		// thread.
		Bitmap bgeBitmap = ImageService.decodeBitmap(data, null) ;
		final BitmapDrawable drawable = new BitmapDrawable(bgeBitmap);
    	runOnUiThread(new Runnable() {
    	    public void run() {
    	    	// Clearing both handles leaves a later render with nothing pending to cancel.
    	    	imageService = null;
    	    	imageRequest = null;
				try {
					gridView.setBackgroundDrawable(drawable);
				} catch (Exception e) {
					e.printStackTrace();
				}		        	    	
    	    	gridView.requestLayout();

    	    }
    	});
	}
	
	@Override
	public void onServiceFailure(DataRequest req, String errorMessage) {
    	runOnUiThread(new Runnable() {
    	    public void run() {
    	    	// A failed download falls back to a black background rather than the layout's own.
    	    	gridView.setBackgroundColor(Color.BLACK);
    	    	imageService = null;
    	    	imageRequest = null;
    	    }
    	});
	}
}
