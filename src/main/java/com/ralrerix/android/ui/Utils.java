package com.ralrerix.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.activity.PromptsActivity;
import com.ralrerix.android.ui.controller.IViewerContainerController;
import com.ralrerix.android.ui.view.IViewer;

import java.io.File;
import java.io.FileFilter;
import java.lang.reflect.Method;
import java.util.regex.Pattern;

public class Utils {
	public static boolean isMainThread(){
		return Looper.myLooper() == Looper.getMainLooper();
	}
	
	public static void runOnUiThread(final Activity iActivity, final Runnable iRunnable){
		if (iActivity == null || iRunnable == null){
			return;
		}
		// On the main thread the runnable runs at once and before this method returns. Otherwise
		// it is queued and runs later. A null argument means nothing runs.
		if (Utils.isMainThread()){
			iRunnable.run();
		}else{
			iActivity.runOnUiThread(iRunnable);
		}
	}

	public static void runOnUiThread(final View iView, final Runnable iRunnable){
		if (iView == null || iRunnable == null){
			return;
		}
		// View.post would always queue, even from the main thread, so the check keeps calls from
		// the main thread synchronous.
		if (Utils.isMainThread()){
			iRunnable.run();
		}else{
			iView.post(iRunnable);
		}
	}
	
	public static int getTitleBottomOnScreen(Activity iActivity){
		if (iActivity instanceof PromptsActivity){
			return ((PromptsActivity)iActivity).getTitleBarBottomOnScreen();
		}
		// PromptsActivity supplies its own title bar bottom. Other activities use the action bar
		// height plus the status bar height.
		return Utils.getActionBarHeight(iActivity) + Utils.getTopStatusBarHeight(iActivity);
	}

	public static Point getDisplaySize(Activity iActivity) {
		if (iActivity == null)
			return null;
		Point size = new Point();
		WindowManager lWindowManager = iActivity.getWindowManager();
		Display lDisplay = lWindowManager.getDefaultDisplay();

        // The display metrics may exclude the soft-key bar, so they can be smaller than the real size.
        DisplayMetrics outMetrics = new DisplayMetrics();
        lDisplay.getMetrics(outMetrics);
        size.x = outMetrics.widthPixels;
        size.y = outMetrics.heightPixels;
        
        // Before Jelly Bean MR1, the hidden getRawWidth/Height methods give the full size
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Between API 14 and 16 the raw size comes from hidden Display methods by reflection.
            // If the lookup or call fails, the size falls back to the decor view's visible bounds,
            // which are only valid from onResume on.
            try {
                Method mGetRawW = Display.class.getMethod("getRawWidth");
                size.x = (Integer) mGetRawW.invoke(lDisplay);
                Method mGetRawH = Display.class.getMethod("getRawHeight");
                size.y = (Integer) mGetRawH.invoke(lDisplay);
            } catch (Exception e) {
                size.x = Utils.getDeviceWidth(iActivity);
                size.y = Utils.getDeviceHeight(iActivity);
            } catch (Throwable e) {
                size.x = Utils.getDeviceWidth(iActivity);
                size.y = Utils.getDeviceHeight(iActivity);
            }
        }
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // From API 17 the real size includes the system bars and overwrites the metrics or
            // reflection values, so on those versions the result is always the full panel size.
            lDisplay.getRealSize(size);
        }
		
		return size;
	      
	}

	//get the height of the virtual soft button bar, if exist. return -1 if the activity is null. 
	public static int getVirtualButtonHeight(Activity iActivity){
		if (iActivity == null){
			return -1;
		}
		Point lDisplaySize = Utils.getDisplaySize(iActivity);
		// The full display height minus the decor view's visible height, e.g. 1920 - 1794 = 126.
		// This is only meaningful once the decor view has been laid out.
		return lDisplaySize.y - Utils.getDeviceHeight(iActivity);
	}

	/**
	 * make sure this method is called when onResume or later. Otherwise may got unexpected results
	 * @param iActivity
	 * @return width.
	 */
	public static int getDeviceWidth(Activity iActivity) {
		Window lWindow = iActivity.getWindow();
		Rect outerRect = new Rect();    
		lWindow.getDecorView().getGlobalVisibleRect(outerRect);
		return outerRect.width();
	}	    

	/**
	 * make sure this method is called when onResume or later. Otherwise may got unexpected results
	 * @param iActivity
	 * @return height.
	 */
	public static int getDeviceHeight(Activity iActivity) {
		Window lWindow = iActivity.getWindow();
		Rect outerRect = new Rect();        
	    lWindow.getDecorView().getGlobalVisibleRect(outerRect);
	    return outerRect.height();
	}
	
	/**
	 * get the document's available drawing area, which is screen height minus the height of action bar(title). This number is independent of MSTR's Full Screen mode.
	 * @param iActivity
	 * @return the available height
	 */
	public static int getDocumentAvailableHeight(Activity iActivity){
		return getDocumentAvailableHeight(iActivity, false);
	}
	
	/**
	 * get the document's available drawing area, which is screen height minus the height of action bar(title).
	 * @param iActivity
	 * @param iConsiderFullScreenMSTRMode - if false, this number is independent of MSTR's Full Screen mode.
	 * @return the available height
	 */
	public static int getDocumentAvailableHeight(Activity iActivity, boolean iConsiderFullScreenMSTRMode){
		Window lWindow = iActivity.getWindow();
        Rect lUsableRect = new Rect();        
        lWindow.getDecorView().getWindowVisibleDisplayFrame(lUsableRect);
        // In full screen mode the whole visible frame is available. Any other activity, or a
        // viewer that is not in full screen, loses the action bar height.
        if (iConsiderFullScreenMSTRMode && (iActivity instanceof DocumentViewerActivity) && ((DocumentViewerActivity)iActivity).isFullScreenMode()){
	        return lUsableRect.height();
        }else{
        	return lUsableRect.height() - Utils.getActionBarHeight(iActivity);
        }
	}
	
	public static int getActionBarHeight(Activity iActivity){
		// get the action bar height
		int lActionbarHeight = iActivity.getActionBar().getHeight();
		// The action bar reports 0 before layout, so the theme's actionBarSize is used instead. If
		// that lookup throws, the original non-positive height is returned.
		if (lActionbarHeight <= 0){
			try{
				TypedValue tv = new TypedValue();
				iActivity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);
				lActionbarHeight = iActivity.getResources().getDimensionPixelSize(tv.resourceId);
			}catch (Exception ex){
			}
		}
		return lActionbarHeight;
	}
	
	public static int getDocumentAvailableWidth(Activity iActivity){
		return Utils.getDeviceWidth(iActivity);
	}

	public static boolean isDebugMode(Context iContext) {
        boolean debuggable = false;

        try
        {
            PackageInfo pinfo = iContext.getPackageManager().getPackageInfo(iContext.getPackageName(),0);
            int flags = pinfo.applicationInfo.flags;
            // Any failure reading the package info reports the app as not debuggable.
            if ((flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
            {
                debuggable =  true;
            }
        }
        catch(Exception e)
        {
        }

        return debuggable;
    }
	
	public static String getImageNameSuffixForDPI(){
		String lSuffix = "";
		
		MstrApplication lMstrApp = MstrApplication.getInstance();
		if (lMstrApp != null){
			int lDpi = lMstrApp.getContext().getResources().getDisplayMetrics().densityDpi; 
			// Buckets are lower bounds, so 420 dpi maps to "_xhdpi". Without an application
			// instance the suffix stays empty.
			if(lDpi >= DisplayMetrics.DENSITY_XXXHIGH) 
				lSuffix = "_xxxhdpi"; 
			else if(lDpi >= DisplayMetrics.DENSITY_XXHIGH) 
				lSuffix = "_xxhdpi"; 
			else if(lDpi >= DisplayMetrics.DENSITY_XHIGH) 
				lSuffix = "_xhdpi"; 
			else if(lDpi >= DisplayMetrics.DENSITY_HIGH) 
				lSuffix = "_hdpi"; 
			else 
				lSuffix = "_mdpi";
		}
		
		return lSuffix;
	}
	
	/** 
	 * 
	 * this method calls {@link #getLayoutParamsForViewer} to get the new LayoutParams and use it to sync viewer 
	 * view's frame to reach the consist size as the layout params. 
	 * 
	 * @return void
	 */
	public static void syncViewerFrameWithLayoutParams(IViewer iViewer, ViewGroup iViewerContainer, IViewerContainerController iContainerController){
		if (iViewer != null && iViewer instanceof View && iContainerController != null){
			ViewGroup.LayoutParams lLayoutParams = Utils.getLayoutParamsForViewer(iViewer, iViewerContainer, iContainerController);
			if (lLayoutParams != null && ((View)iViewer).getParent() != null){	// if view's parent is null (eg. just remove it from viewer container), skip
				// updateViewLayout only applies to a direct child, so a viewer that has been moved
				// to another parent is left alone.
				if (((View)iViewer).getParent().equals(iViewerContainer)){  
					iViewerContainer.updateViewLayout((View)iViewer, lLayoutParams);
				}
			}
		}
	}
	
	/** 
	 *  This method is a simple wrapper calling the methods in {@link IViewerContainerController} to get
	 *  view's layout params in different layouts.
	 *  for example, if the container is relative layout, call {@link IViewerContainerController#getRelativeLayoutParamsForChildViewer(IViewer)}
	 *  
	 * @return LayoutParams
	 */
	public static ViewGroup.LayoutParams getLayoutParamsForViewer(IViewer iViewer, ViewGroup iViewerContainer, IViewerContainerController iContainerController){
		ViewGroup.LayoutParams lLayoutParams = null;
		if (iContainerController != null){
			// A RelativeLayout container needs RelativeLayout params from the controller. Every
			// other container gets generic params.
			if (iViewerContainer instanceof RelativeLayout){
				lLayoutParams = iContainerController.getRelativeLayoutParamsForChildViewer(iViewer);
			}else{
				lLayoutParams = iContainerController.getLayoutParamsForChildViewer(iViewer);
			}
		}
		
		return lLayoutParams;
	}
	
	public static void addViewerToViewerContainer(IViewer iViewer, ViewGroup iViewerContainer, IViewerContainerController iContainerController){
		ViewGroup.LayoutParams lLayoutParams = Utils.getLayoutParamsForViewer(iViewer, iViewerContainer, iContainerController);
		View lView = null;
		if (iViewer instanceof View){
			lView = (View)iViewer;
		}
		if (lView != null){
			if (lLayoutParams != null){
				iViewerContainer.addView(lView, lLayoutParams);
			}else{
				// Without controller params, the container assigns its own default layout params.
				iViewerContainer.addView(lView);
			}
		}
	}
	
	public static boolean isDeviceInLandscapeOrientation(Context iContext){
		return iContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}
	
	/**
	 * check if iView is the descendant of iViewGroup
	 * @param iViewGroup
	 * @param iView
	 * @return true if iView is the descendant of iViewGroup
	 */
	public static boolean isViewDescendantOfViewGroup(ViewGroup iViewGroup, View iView){
		boolean returnResult = false;
		if (iView != null){
			ViewParent lViewParent = iView.getParent();
			while (lViewParent != null){
				// Parents are compared by identity, starting at the direct parent, so a group is
				// never its own descendant. A null group yields false.
				if (lViewParent == iViewGroup){
					returnResult = true;
					break;
				}else{
					lViewParent = lViewParent.getParent();
				}
			}
		}
		return returnResult;
	}
	
	/**
	 * Get the height of the status bar on the top of the screen.
	 * @param iActivity
	 * @return the height of the top status bar. Note: the statusbar could not exist.
	 */
	public static int getTopStatusBarHeight(Activity iActivity){
		Window lWindow = iActivity.getWindow();
		Rect lOuterRect = new Rect(); 
		Rect lUsableRect = new Rect(); 
		lWindow.getDecorView().getGlobalVisibleRect(lOuterRect);
		lWindow.getDecorView().getWindowVisibleDisplayFrame(lUsableRect);
		// This is the distance from the decor view's top to the top of the visible frame, e.g. 72
		// - 0 = 72. It is 0 when no status bar covers the window.
		int mStatusBarHeight = lUsableRect.top - lOuterRect.top;  
		return mStatusBarHeight;
	}
	
	public static boolean isRectFEqualAsInt(RectF iLeft, RectF iRight){
		if (iLeft == iRight){
			return true;
		}
		if ((iLeft == null && iRight != null) || (iLeft != null && iRight == null)){
			return false;
		}
		if (iLeft.getClass() != iRight.getClass()){
			return false;
		}
		// Each coordinate is truncated toward zero, so 10.2 and 10.9 count as equal, and so do
		// -0.5 and 0.5. RectF subclasses never equal a plain RectF.
		return (int)iLeft.left == (int)iRight.left &&
			   (int)iLeft.top == (int)iRight.top &&
			   (int)iLeft.right == (int)iRight.right &&
			   (int)iLeft.bottom == (int)iRight.bottom;
	}
	
	public static boolean isPointInsideView(float iX, float iY, View iView){
		int []lLoc = new int[2];
		iView.getLocationOnScreen(lLoc);
		int lViewX = lLoc[0];
		int lViewY = lLoc[1];
		// The bounds are strict, so a point exactly on any edge is outside. iX and iY must be
		// screen coordinates to match getLocationOnScreen.
		return (iX > lViewX && iX < (lViewX + iView.getWidth())) && (iY > lViewY && iY < (lViewY + iView.getHeight()));
	}
	
	public static boolean hasImageInPackage(String iIconPath){
		 	boolean lResult = false;
		 	if (iIconPath == null || iIconPath.isEmpty()){
		 		return false;
		 	}
	        String pathWithoutSuf = iIconPath;
	        
	        // Get string before "."
	        int lRight = pathWithoutSuf.lastIndexOf('.');
	        if (lRight >= 0){
	            pathWithoutSuf = pathWithoutSuf.substring(0, lRight);
	        
	            // strip the "@2x" ending from the name, keeping the file extension
	            if (pathWithoutSuf.length() > 3){
	                String name = pathWithoutSuf.substring(pathWithoutSuf.length() - 3);
	                if("@2x".equalsIgnoreCase(name)){
	                    iIconPath = pathWithoutSuf.substring(0, pathWithoutSuf.length() - 3) + iIconPath.substring(lRight);
	                }		            
	            }
	        }
	        
	        MstrApplication lApp = MstrApplication.getInstance();
	        if (lApp != null){
	        	Drawable lDrawable = Utils.getDrawableByName(iIconPath, lApp.getContext());
		        lResult = (lDrawable != null);
	        }
		 
		 return lResult;
	}
	
	public static Drawable getDrawableByName(String iIconPath, Context iContext ){
		Drawable d = null;
        
        int start = 0;
        int end = iIconPath.length();
        
        /* get substring from last '/' */
        String iconName = iIconPath;
        if (iconName.contains("/")){
            start = iconName.lastIndexOf("/") + 1;
        }

        /* get substring before '.'*/
        if (iconName.contains(".")){
            end = iconName.lastIndexOf(".");
        }
        
        /* if the last '.' is before the last '/', keep everything after the '/' */
        if(end > start)
            iconName = iconName.substring(start , end);
        else
            iconName = iconName.substring(start);
        
        if (iconName.contains("@2x")){
        	iconName = iconName.replace("@2x", "");
        }
            
        /* in runtime, map name map to res/drawable/[mapname] */
        
        String pkg =  MstrApplication.getInstance().getContext().getPackageName(); 
        /* .dev .prod .test .ea .uat suffixes are part of the pkg name, while R is defined with the base package name */
        if (pkg.endsWith(".dev") || pkg.endsWith(".prod") ||pkg.endsWith(".test") || pkg.endsWith(".ea")||pkg.endsWith(".uat")) {
            // For example "a.b.dev" becomes "a.b", so resources are looked up under the base
            // package.
            pkg = pkg.substring(0, pkg.lastIndexOf("."));
        }
        
        int resID = MstrApplication.getInstance().getContext().getResources().getIdentifier(iconName, "drawable", pkg);
        // getIdentifier returns 0 when no drawable has that name.
        if (resID <= 0)
            return null;
        
        try{
        	d = MstrApplication.getInstance().getContext().getResources().getDrawable(resID );

        }catch (Exception ex)
        {    
        	ex.printStackTrace();
        }

        /* return null for not have the image resource. */
        return d;

	}
	
	/** 
	 *  Get The number of cores available on the device
	 * @return int
	 */
	public static int getNumCores() {
	    class CpuFilter implements FileFilter {
	        @Override
	        public boolean accept(File pathname) {
	            //Check if filename is "cpu", followed by a number
	            if(Pattern.matches("cpu[0-9]+", pathname.getName())) {
	                return true;
	            }
	            return false;
	        }      
	    }  
	          
	    // listFiles returns null when the directory cannot be read. The resulting exception ends
	    // in the 1-core default. Only names like "cpu0" match, not "cpufreq" or "cpuidle".
	    try {
	        //Get directory containing CPU info
	        File dir = new File("/sys/devices/system/cpu/");
	        //Filter to only list the devices we care about
	        File[] files = dir.listFiles(new CpuFilter());
	        //Return the number of cores (virtual CPU devices)
	        return files.length;
	    } catch(Exception e) {
	        //Default to return 1 core
	        return 1;
	    }
	}
	
	public static boolean hasLollipop(){
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP; 
	}
	
	public static boolean hasKitKat(){
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT; 
	}
	
	public static boolean hasJellyBeanMR1(){
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
	}
	
	// removes the JavaScript interfaces that older WebViews expose by default; not done on Android 4.4 or later
	public static void removeUnsecureInterface(WebView iWebView){
		if (iWebView != null){
			 // On Android 4.4 and later the interfaces are left untouched.
			 if (!Utils.hasKitKat()){
			      iWebView.removeJavascriptInterface("searchBoxJavaBridge_");
			      iWebView.removeJavascriptInterface("accessibility");
			      iWebView.removeJavascriptInterface("accessibilityTraversal");
			 }
		}
	}
	
}
