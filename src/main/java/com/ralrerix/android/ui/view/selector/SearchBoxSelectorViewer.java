/*
 * Shows a selector as a tappable text box and opens a search fragment for choosing elements: as a
 * dialog on tablets, or slid into the content container on phones. The viewer keeps the current
 * selection names and IDs, a copy of them taken each time the fragment opens, and the search
 * history the fragment returns when it closes. On the first opening the selection is built from
 * the selector model; after that the fragment's lists are refilled only if it was dismissed last
 * time or the manipulation flag is set. When Done is pressed, or handleEvent sees new selected
 * elements, refreshSelection copies the arrays and rewrites the box text as one name, a selected
 * count, or the search prompt.
 */
package com.ralrerix.android.ui.view.selector;

import android.app.FragmentTransaction;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.model.Element;
import com.ralrerix.android.ui.controller.SelectorViewerController;
import com.ralrerix.android.utils.FormatUtils;
import com.ralrerix.android.websdk.R;

import java.util.ArrayList;
import java.util.HashMap;

public class SearchBoxSelectorViewer extends SelectorViewer {  
    /**
     * Search history handed back by the fragment on dismiss and given to it again whenever it is
     * refilled; an empty array stands for no history.
     */
    String[] historyQuery = {};
    /**
     * Display names of the current selection, index-aligned with selectionsIds; initSelections may
     * set either to null when no selected index is in range.
     */
    String[] selections = {};
    /**
     * Snapshot of selections (and, below, of the IDs) taken on every fragment open by
     * updateLastSelectionInfo; never null after the first snapshot.
     */
    String[] lastSelections = {};
    String [] selectionsIds = {};
    String [] lastSelectionsIds = {};
    /**
     * Read and reset on each fragment open: if either this or dialogIsDismissLastTime is true, the
     * fragment's lists are refilled from this viewer's arrays.
     */
    boolean manipulationFromDialog = false;
    boolean lastQuitIsBymanipulation = false;
    boolean dialogIsDismissLastTime = false;
    SearchViewFragment mSearchViewFragment;
    /**
     * True until the first fragment open ends; only that open loads the selection from the
     * selector model.
     */
    boolean firstOpenSearchFragment = true;
    
    LinearLayout contentView;
    TextView choices;
    ImageView searchIamge;
    
    public final static String ID_AND_NAME_SEPERATOR = "\u001f";
    

    public SearchBoxSelectorViewer(Context context, SelectorViewerController controller) {
        super(context, controller);
        firstOpenSearchFragment = true;
    }

    public void setDialogDismissLastTimeFlag(boolean isDismissLastTime)
    {
    	dialogIsDismissLastTime = isDismissLastTime;
    }
    
    public void setManipulationFromDialogFlag(boolean manipulationFromDialog)
    {
    	this.manipulationFromDialog = manipulationFromDialog;
    }
    
    public boolean getManipulationFromDialogFlag()
    {
    	return this.manipulationFromDialog;
    }
    
    public String[] getLastSelections()
    {
    	return lastSelections;
    }
    
    /**
     * Copies both arrays element by element, so later changes to the caller's arrays do not reach
     * this viewer; null or empty input becomes an empty array. The box text depends only on the
     * name count: one name shows that name, zero shows the search prompt, and three shows the
     * selected-number string formatted with 3. The IDs are copied separately, so their length is
     * not checked against the names. choices must already exist, so newContentView has to run
     * first.
     */
    public void refreshSelection(String[] currentSelections,String[] currentSelectionIds)
    {
    	if(currentSelections!=null&&currentSelections.length>0)
    	{
    		 selections = new String[currentSelections.length];
    		 for(int i=0;i<currentSelections.length;i++)
    		 {
    			 selections[i] = currentSelections[i];
    		 }
    	}else
    	{
    		selections = new String[]{};
    	}
    	
    	
    	if(currentSelectionIds!=null&&currentSelectionIds.length>0)
    	{
    		selectionsIds = new String[currentSelectionIds.length];
   		 for(int i=0;i<currentSelectionIds.length;i++)
   		 {
   			selectionsIds[i] = currentSelectionIds[i];
   		 }
    	}else
    	{
    		selectionsIds = new String[]{};
    	}
    	
    	
		if(selections.length == 1)
		{
			choices.setText(selections[0]);
		}else
		{
			
			String text = null;
			if(selections.length == 0)
			{
				text = context.getString(R.string.SEARCH);
			}else
			{
				text = String.format(context.getString(R.string.SELECTED_NUMBER), selections.length);
			}
			choices.setText(text);
		}

        // Reapplies the selector definition's text format to the box after its text changes.
        FormatUtils.applyTextFormatInSelector(this.selectorViewerController, this.selectorDef.getFormat(), choices);
    }
    
    /**
     * Creates the fragment and registers its two listeners only once; the viewer is reattached on
     * every call, so a reused fragment keeps pointing at this viewer.
     */
    public SearchViewFragment getSearchViewFragment()
    {
    	if(mSearchViewFragment==null)
        {
		    	mSearchViewFragment = new SearchViewFragment();
		    	mSearchViewFragment.setDoneSelectIsPressedListener(new SearchViewFragment.DoneSelectIsPressed() {
					
					@Override
					public void onDoneSelectIsPresssed(String[] currentSelections,String[] currentSelectionIds) {
						// Done adopts the fragment's selections into the box before the fragment
						// is closed.
						refreshSelection(currentSelections,currentSelectionIds);
						/*
						 * dismiss dialog when done is pressed
						 */
						mSearchViewFragment.dismissDialog();						
					}
				});
		    	
		    	mSearchViewFragment.setOnSearchFragmentOpenOrDismissListener(new SearchViewFragment.SearchFragmentOpenOrDismissListener() {
					
					@Override
					public void onSearchFragmentIsOpened() {
				         // If the fragment's search view does not exist yet, only the flags below
				         // are updated.
				         if(mSearchViewFragment.getSearchViewInFragment()!=null){
				             //set fragment for fragment to manipuate the dialog.dismiss easy
				             mSearchViewFragment.getSearchViewInFragment().setContainerFragment(mSearchViewFragment);
				            
				             // Later opens keep whatever refreshSelection last stored instead of
				             // rereading the model.
				             if(firstOpenSearchFragment)
				             {
				             	initSelections();
				             }
				             
				             // Taken on every open before any refill, so getLastSelections reports
				             // the state the user saw when opening.
				             updateLastSelectionInfo();
				             
				             // Without one of these conditions the fragment keeps its own list
				             // state from the previous open.
				             if(firstOpenSearchFragment||dialogIsDismissLastTime||manipulationFromDialog)
				             {
				             	//init the popup data
								 mSearchViewFragment.initHistoryQuery(historyQuery);
								 mSearchViewFragment.initSelectedSelections(selections);
								 mSearchViewFragment.initSelectionIds(selectionsIds);
				             	
				                 // selections is null here when initSelections found no in-range
				                 // index; that case also shows history.
				                 if(selections == null || selections.length==0){
				                     //show search history
				                     mSearchViewFragment.getSearchViewInFragment().setListShowMode(CustSearchView.listShowMode.HISTORY_QUERYS);
				                     mSearchViewFragment.notifyListDataChange(CustSearchView.listShowMode.HISTORY_QUERYS,true);
				                     
				                 } else{
				                     //show selections
				                     mSearchViewFragment.getSearchViewInFragment().setListShowMode(CustSearchView.listShowMode.SELECTED_ITEMS);
				                     // E.g. two selections give the selected-number string
				                     // formatted with 2 as the search hint.
				                     String hint = String.format(context.getString(R.string.SELECTED_NUMBER), selections.length);
				                     mSearchViewFragment.getSearchViewInFragment().setHint(hint);
				                     mSearchViewFragment.notifyListDataChange(CustSearchView.listShowMode.SELECTED_ITEMS,true);
				                     
				                 }
				             }
				         }
				         
			             // These flags are cleared even when the search view was absent, so a
			             // later open refills only if a setter raises a flag again.
			             if(firstOpenSearchFragment)
			             {
			            	 firstOpenSearchFragment = false;
			             }
			             
			             
			             manipulationFromDialog = false;
			             
			             dialogIsDismissLastTime = false;
					}
					
					@Override
					public void onSearchFragmentIsDismiss(String[] historyQuerys) {
						// Copies the returned history; null or empty gives an empty array.
						if(historyQuerys!=null&&historyQuerys.length>0)
						{
							 historyQuery = new String[historyQuerys.length];
				    		 for(int i=0;i<historyQuerys.length;i++)
				    		 {
				    			 historyQuery[i] = historyQuerys[i];
				    		 }
				    		 
						}else
				    	{
						   historyQuery = new String[]{};
				    	}
					}
				});
	    	}
	    	
	    	
    	mSearchViewFragment.setSelectorViewer(this);
    	
    	return mSearchViewFragment;
    }
    
    /**
     * Shows the fragment as a dialog through a new transaction tagged search_dialog.
     */
    private void showDialogInTablet()
    {
    	android.app.FragmentTransaction ft = selectorViewerController.getActivity().getFragmentManager().beginTransaction();
    	
    	getSearchViewFragment().show(ft, "search_dialog");
    }
    
    /**
     * Adds the fragment only when it is not already attached, so repeated taps do not stack
     * copies.
     */
    private void showDialogInPhone()
    {
    	/*
    	 * add the fragment with a slide-in animation
    	 */
    	
    	if(!getSearchViewFragment().isAdded()){
	    	android.app.FragmentTransaction ft = selectorViewerController.getActivity().getFragmentManager().beginTransaction();
	    
	        // Enter animation only; 0 means no exit animation.
	        ft.setCustomAnimations(R.animator.search_box_slider_in,0);
	        // Places the fragment inside the activity's content_container view rather than as a
	        // dialog.
	        ft.add(R.id.content_container,getSearchViewFragment(),"search_dialog");
	        ft.commit();
        }
    }
    
    private void showDialog()
    {
    	/*
    	 * show dialog here!
    	 */
    	boolean isTablet = MstrApplication.getInstance().isTablet();
    	if(isTablet)
    	{
    		showDialogInTablet();
    	}else
    	{
    		showDialogInPhone();
    	}
    }
    
    /**
     * Copies names and IDs into the last-* arrays element by element; null or empty sources give
     * empty arrays.
     */
    private void updateLastSelectionInfo()
    {
        if(selections!=null&&selections.length>0)
        {
        	lastSelections = new String[selections.length];
       		 for(int i=0;i<selections.length;i++)
       		 {
       			lastSelections[i] = selections[i];
       		 }
        	
        }else
        {
        	lastSelections = new String[]{};
        }

        if(selectionsIds!=null&&selectionsIds.length>0)
        {
        	lastSelectionsIds = new String[selectionsIds.length];
       		 for(int i=0;i<selectionsIds.length;i++)
       		 {
       			lastSelectionsIds[i] = selectionsIds[i];
       		 }
        	
        }else
        {
            lastSelectionsIds = new String[]{};
        }

        
        
    }

    /**
     * Without server search, the base class's selected indexes are mapped into the options array
     * for names and into the selector's element list for IDs. With server search, names and IDs
     * come straight from the currently selected elements. In either mode, no selection leaves both
     * fields unchanged.
     */
    private void initSelections(){
    	/*check selections for server search and non-server search*/
    	boolean isSearchOnServer = this.selectorDef.isSearchOnServer();
    	if(isSearchOnServer==false)
    	{
 			if (this.getSelections() != null && this.getSelections().length > 0) {

			    	int selecteds[] =  new int[this.getSelections().length];
			    	for (int i = 0; i < this.getSelections().length; i++) {
			    		selecteds[i] = this.getSelections()[i];
			    	}
			    	
					boolean actualEmpty = true;
					this.selections = new String[this.getSelections().length];
			    	for (int i = 0; i < this.getSelections().length; i++) {
			    		// An index past the end leaves a null slot. E.g. three options and indexes
			    		// {1, 5} give {options[1], null}; only when every index is out of range
			    		// does the whole array become null.
			    		if ((this.getOptions().length>selecteds[i])) {
			    			this.selections[i] = this.getOptions()[selecteds[i]];
			    			actualEmpty = false;
			    		}
			    	}
			    	if (actualEmpty) {
			    		this.selections = null;
			    	}
			    	
			    	actualEmpty = true;
			    	this.selectionsIds = new String[this.getSelections().length];
			    	for (int i = 0; i < this.getSelections().length; i++) {
			    		if ((this.selector.getElements().size()>selecteds[i])) {
			    			this.selectionsIds[i] = this.selector.getElements().get(selecteds[i]).getElementID();
			    			actualEmpty = false;
			    		}
			    	}
			    	if (actualEmpty) {
			    		this.selectionsIds = null;
			    	}    	
			}
 			
    	}else
    	{
	    	// Stays -1 when the current-element list is null or empty, which skips the fill below.
	    	int selectionSize=-1;
	    	
	    	if(this.selector.getCurrentSelectedElements()!=null&&this.selector.getCurrentSelectedElements().size()>0)
	    	{
	    		selectionSize = this.selector.getCurrentSelectedElements().size();
	    	}
	    	
	    	if(selectionSize>0)
	    	{
	    		//will select elements only: the current selections part
	    		this.selections = new String[selectionSize];
	    		for(int i=0;i<selectionSize;i++)
	    		{
	    			this.selections[i] = this.selector.getCurrentSelectedElements().get(i).getName();
	    		}
	    		
	    		this.selectionsIds = new String[selectionSize];
	    		for(int i=0;i<selectionSize;i++)
	    		{
	    			this.selectionsIds[i] = this.selector.getCurrentSelectedElements().get(i).getElementID();
	    		}
	    		
	    	}
        }
    }

    /**
     * Inflates the box layout, routes taps on the text or search icon to showDialog, and sets an
     * initial hint (not text) from the model: a count for several selections, the single name for
     * one, otherwise the search prompt.
     */
    @Override
    protected View newContentView() {
	
        contentView = (LinearLayout) ((LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
            .inflate(R.layout.search_box_selector_document_view, this, false);

        // action items
        choices = (TextView) this.contentView.findViewById(R.id.selector_searh_box_input_text);
        searchIamge = (ImageView)this.contentView.findViewById(R.id.selector_search);
        OnClickListener onClickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both views share one listener; taps from any other view are ignored.
				if(v == searchIamge || v == choices)
				{
					showDialog();
				}
			}
		};
        choices.setOnClickListener(onClickListener);
        searchIamge.setOnClickListener(onClickListener);
        
        // set initial selection
        boolean setDefaultHint = false;
        if (this.selectorDef.isSearchOnServer()) {
        	// Server search takes the hint from the selector's current elements; a null single
        	// element falls back to the prompt.
        	ArrayList<Element> elements = (ArrayList<Element>) this.selector.getCurrentSelectedElements();
        	if (elements != null && elements.size() > 0) {
        		if (elements.size() > 1) {
	                String hint = String.format(this.context.getString(R.string.SELECTED_NUMBER), elements.size());
	                this.choices.setHint(hint);                  	
        		} else if (elements.get(0) != null) { // just one
	        		this.choices.setHint(elements.get(0).getName());
        		} else {
        			setDefaultHint = true;
        		}
        	} else {
        		setDefaultHint = true;
        	}
        } else {
	        // Non-server search takes the hint from the selected indexes. E.g. two options with
	        // selected index 2 fall back to the prompt, as do null options.
	        if ((this.getSelections() != null && this.getSelections().length > 0)) {
	            if (this.getSelections().length > 1) {
	                String hint = String.format(this.context.getString(R.string.SELECTED_NUMBER), this.getSelections().length);
	                this.choices.setHint(hint);
	                
	            } else if (this.getSelections().length == 1) {
	                if (this.getOptions() != null && this.getOptions().length > this.getSelections()[0]) {
		                this.choices.setHint(this.getOptions()[this.getSelections()[0]]);
	                } else {
	                	setDefaultHint = true;
	                }
	            }              
	        } else {
	    	    setDefaultHint = true;
	        }
        }
        if (setDefaultHint) {
            String hint = this.context.getString(R.string.SEARCH);
            this.choices.setHint(hint);
        }
        
        FormatUtils.applyTextFormatInSelector(this.selectorViewerController, this.selectorDef.getFormat(), choices);
        return this.contentView;
    }
    
    public boolean isSearchOnServer()
    {
    	return selectorDef.isSearchOnServer();
    }

    /**
     * Rebuilds name and ID arrays from the selector's currently selected elements, refreshes the
     * box (no elements shows the prompt), then passes the event to the base class.
     */
    @Override
    public void handleEvent(HashMap<String, Object> eventInfo) {
    	
        /*
         * when selections changed the selector should refresh
         */
    	ArrayList<Element> newCurrentSelections = (ArrayList<Element>) this.selector.getCurrentSelectedElements();
    	
    	if(newCurrentSelections!=null&&newCurrentSelections.size()>0)
    	{
    		int length = newCurrentSelections.size();
    		String[] currentSelections = new String[length];
    		String[] currentSelectionIds = new String[length];
    		
    		for(int i=0;i<length;i++)
    		{
    			currentSelections[i] = newCurrentSelections.get(i).getName();
    			currentSelectionIds[i] = newCurrentSelections.get(i).getElementID();
    		}
    		
    		refreshSelection(currentSelections,currentSelectionIds);
    	}else
    	{
    		refreshSelection(null,null);
    	}

        super.handleEvent(eventInfo);
        
        
    }

	/**
	 * Closes and forgets the fragment only when it is visible; a hidden fragment is kept and
	 * reused by getSearchViewFragment.
	 */
	public void destorySearchViewFragment() {
		if (mSearchViewFragment!= null&&mSearchViewFragment.isVisible()) {
			mSearchViewFragment.dismissDialog();
			mSearchViewFragment = null;
		}
	}  
}
