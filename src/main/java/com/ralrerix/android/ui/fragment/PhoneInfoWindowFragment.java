/*
 * Hosts a view owned by an InfoWindowViewerController and reports its attach and detach to a
 * status listener. The controller must be set before the view is created, because onCreateView
 * returns the controller's container view directly. The orientation is recorded on attach and
 * compared again on configuration change and on resume. This way the controller is told of a
 * rotation once, even if the rotation happened while the fragment was paused. Optional runnables
 * run after the view is destroyed and on resume.
 */
package com.ralrerix.android.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralrerix.android.ui.controller.InfoWindowViewerController;

public class PhoneInfoWindowFragment extends Fragment {
    /**
     * Holds the last orientation seen. It is updated after each detected change so the same
     * rotation is not reported twice.
     */
    private int oldOrientation;
    private InfoWindowViewerController infoWindowViewerController;
    
    private Runnable runWhenDestoryView;
    private Runnable runWhenResume;

    public interface PhoneInfoWindowFragmentStatusListener{
        public void onPhoneInfoWindowFragmentAttach(InfoWindowViewerController infoWindowViewerController);
        public void onPhoneInfoWindowFragmentDetach(InfoWindowViewerController infoWindowViewerController);
    }
    
    private PhoneInfoWindowFragmentStatusListener fragmentStatusListener;
    public PhoneInfoWindowFragment(){

    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if(fragmentStatusListener != null){
            fragmentStatusListener.onPhoneInfoWindowFragmentAttach(infoWindowViewerController);
        }

        oldOrientation = getResources().getConfiguration().orientation;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// No view is inflated here. If the controller is null, this throws NullPointerException.
    	return infoWindowViewerController.getInfoWindowContainerViewer();
    }
    
    @Override
    public void onDestroyView() {
    	super.onDestroyView();
    	if (runWhenDestoryView != null) {
			// The runnable is posted 50 ms later on the activity's content view, so it runs after
			// this teardown rather than during it. The activity is taken from the controller.
			this.getInfoWindowViewerController().getActivity().getWindow()
			.findViewById(android.R.id.content).postDelayed(runWhenDestoryView, 50);
    	}
    }

    
	@Override
	public void onResume() {
		super.onResume();
		
		// Handle a rotation that happened while the fragment was not resumed
		if (getResources().getConfiguration().orientation != oldOrientation) {
			if(infoWindowViewerController != null)
    		{
				infoWindowViewerController.onDeviceRotatationStarts();
			}
			oldOrientation = getResources().getConfiguration().orientation;
		}
		
		// runWhenResume runs only when a status listener is also set.
		if (this.fragmentStatusListener != null)
		if (runWhenResume != null) {
				// onResume runs on the UI thread, so runOnUiThread executes the runnable at once.
				this.getInfoWindowViewerController().getActivity().runOnUiThread(runWhenResume);
		}
	}
    
    @Override
    public void onDetach() {
    	if(fragmentStatusListener != null){    		
    		// The listener hears of the detach before the base class detaches.
    		fragmentStatusListener.onPhoneInfoWindowFragmentDetach(infoWindowViewerController);
    	}
        super.onDetach();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
    	// Because the new orientation is compared with the stored value, a configuration change
    	// that keeps the same orientation triggers no rotation call.
    	if (newConfig.orientation != oldOrientation) {
    		if (infoWindowViewerController != null) {
    			infoWindowViewerController.onDeviceRotatationStarts();
    		}

    		oldOrientation = newConfig.orientation;
    	}
    }

	public InfoWindowViewerController getInfoWindowViewerController() {
		return infoWindowViewerController;
	}

	public void setInfoWindowViewerController(InfoWindowViewerController infoWindowViewerController) {
		this.infoWindowViewerController = infoWindowViewerController;
	}

	public PhoneInfoWindowFragmentStatusListener getFragmentStatusListener() {
		return fragmentStatusListener;
	}

	public void setFragmentStatusListener(PhoneInfoWindowFragmentStatusListener fragmentStatusListener) {
		this.fragmentStatusListener = fragmentStatusListener;
	}

	public void setRunnableWhenResume(Runnable r) {
		runWhenResume = r;
	}

	public void setRunnableWhenDetroyView(Runnable r) {
		this.runWhenDestoryView = r;
	}
}
