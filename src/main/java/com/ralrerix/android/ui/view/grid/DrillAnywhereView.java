/*
 * Shows a header (an image if one was set, otherwise text), a bar that names the expanded group,
 * and an expandable tree of drill paths, all inflated from one layout. Callers store data through
 * the setters and then call populateView. That call builds a DrillTreeController and
 * DrillTreeAdapter from the stored values and wires this view in as the list's click handler.
 * Group clicks keep at most one drill-set group expanded at a time and animate the view's change
 * in size. Child clicks map the chosen RWDrillPath back to its position in the stored list and
 * report that position to OnDrillClickListener.
 */
package com.ralrerix.android.ui.view.grid;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrerix.android.model.RWDrillPath;
import com.ralrerix.android.ui.adapter.DrillTreeAdapter;
import com.ralrerix.android.ui.controller.DrillTreeController;
import com.ralrerix.android.websdk.R;

import java.util.ArrayList;
import java.util.List;

public class DrillAnywhereView extends LinearLayout implements ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener{

	/**
	 * The index passed to onDrillClick is the path's position in the list given to setDrillPaths,
	 * not its group or child position in the adapter.
	 */
	public interface OnDrillClickListener {
		void onDrillClick(int index);
	}
	
	private TextView 			headerInfoText;
	private ImageView 			headerInfoImage;
	private ExpandableListView 	listView;
	private DrillTreeAdapter	adapter;	
	
	private ViewGroup			drillItem;
	private TextView			drillItemText;
	
	private String				strHeaderInfo;
	private Bitmap				headerBitmap;
	private List<RWDrillPath>	drillPaths;
	private boolean 			onlyDrillWithin = false;
	
	/**
	 * Group position of the drill-set group that onGroupClick last expanded, or -1 when none is
	 * open; it lets a new tap collapse the previous group first.
	 */
	private int expandGroupPosition = -1;
	
	/**
	 * Copied into every adapter that populateView creates.
	 */
	private boolean online = true;//Default is online
	
	private OnDrillClickListener onDrillClickListener;

    /**
     * Length in milliseconds of the top and bottom animations started by playSizeChangeAnimation.
     */
    private static int ANIMATION_DURATION = 150;

	public DrillAnywhereView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);	
		initView();
	}
	
	public DrillAnywhereView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public DrillAnywhereView(Context context) {					
		super(context);
		initView();
	}
									
	private void initView()
	{
		setOrientation(LinearLayout.VERTICAL);
        // Inflating with attachToRoot true makes the layout's views children of this LinearLayout,
        // which the findViewById calls below rely on.
        LayoutInflater.from(getContext()).inflate(R.layout.drill_anywhere_view, this, true);
        
        headerInfoText = (TextView) findViewById(R.id.drill_anywhere_header_info_text);        
        headerInfoImage = (ImageView) findViewById(R.id.drill_anywhere_header_info_image);
        
        drillItem = (ViewGroup) findViewById(R.id.drill_anywhere_path_item);
        drillItemText = (TextView) findViewById(R.id.drill_anywhere_path_item_text);
        
        listView = (ExpandableListView) findViewById(R.id.drill_anywhere_expandable_list_view);
	}
	
	public void setHeaderInfoText(String strHeaderInfo)
	{
		this.strHeaderInfo = strHeaderInfo;
	}
	
	public void setHeaderInfoImage(Bitmap bitmap)
	{
		headerBitmap = bitmap;
	}
	
	/**
	 * Both values are only stored here; they take effect when populateView next builds a
	 * controller from them.
	 */
	public void setDrillPaths(List<RWDrillPath> drillPaths,  boolean onlyDrillWithin)
	{
		this.drillPaths = drillPaths;
		this.onlyDrillWithin = onlyDrillWithin;
	}
	
	public void setOnline(boolean online) {
		this.online = online;
	}
	
	public void setOnDrillClickListener(OnDrillClickListener onDrillClickListener) 
	{
		this.onDrillClickListener = onDrillClickListener;
	}
	
	public void handleNetworkChange(boolean online) 
	{
		// Does nothing before populateView has created an adapter, and refreshes the list only
		// when the online state actually changes.
		if(adapter != null && adapter.getOnline() != online)
		{
			adapter.setOnline(online);
			adapter.notifyDataSetChanged();
		}
	}

	public void populateView()
	{
		// An image takes precedence: when a bitmap is set, the text is hidden even if header text
		// was also given.
		if (headerInfoImage != null && headerBitmap != null)
		{
			headerInfoImage.setImageBitmap(headerBitmap);
			headerInfoImage.setVisibility(View.VISIBLE);
			headerInfoText.setVisibility(View.GONE);
		} 
		else if (headerInfoText != null)
		{
			headerInfoText.setText(strHeaderInfo);
			headerInfoText.setVisibility(View.VISIBLE);
			headerInfoImage.setVisibility(View.GONE);
		}
		
		if (listView != null)
		{		
			// Each call replaces the adapter and its controller, so the expanded-group state held
			// by the list starts fresh.
			DrillTreeController controller = new DrillTreeController(drillPaths, onlyDrillWithin);
			adapter = new DrillTreeAdapter(controller);
			adapter.setOnline(this.online);
			listView.setAdapter(adapter);
			listView.setOnGroupClickListener(this);
			listView.setOnChildClickListener(this);
			
			// The expansion is posted to run on a later pass of the UI thread's queue. It opens
			// every group that is not a drill-set group and leaves drill-set groups closed for
			// onGroupClick to handle.
			listView.post(new Runnable() {
				@Override
				public void run() {
					for(int i = 0; i < adapter.getGroupCount(); i++)
					{
						if(!adapter.isDrillSetGroup(i))
							listView.expandGroup(i);
					}
				}
			});
		}	
	}

	/**
	 * Returns true, consuming the click and bypassing the list's default toggle, in every case
	 * except when there is no adapter. For example, with group 2 expanded, a tap on group 4
	 * collapses 2, shows group 4's name in the bar, expands and selects 4, and sets
	 * expandGroupPosition to 4.
	 */
	@Override
	public boolean onGroupClick(ExpandableListView parent, View v,
			int groupPosition, long id) {
		if(adapter == null)
			return false;
		
		// Taps on groups that are not drill-set groups are consumed with no effect, so those
		// groups stay expanded.
		if(!adapter.isDrillSetGroup(groupPosition))
			return true;

        // Registered before the collapse or expand changes the view's size, so that the next
        // layout pass animates from the old bounds to the new ones.
        playSizeChangeAnimation();

		// A second tap on the open group closes it, hides the bar and clears the tracked position.
		if(expandGroupPosition == groupPosition)//Collapse
		{
			adapter.setCollapseAnimationGroup(groupPosition);
			parent.collapseGroup(groupPosition);
			updateDrillItemVisibilityAndText(false, null);
			expandGroupPosition = -1;
		}
		else
		{
			if(expandGroupPosition != -1)//Other
			{				
				adapter.setCollapseAnimationGroup(expandGroupPosition);
				parent.collapseGroup(expandGroupPosition);				
				updateDrillItemVisibilityAndText(true, adapter.getGroupName(groupPosition,parent.getContext()));
			}
			else //No item expanded
			{			
				updateDrillItemVisibilityAndText(true, adapter.getGroupName(groupPosition,parent.getContext()));				
			}
			
			adapter.setExpandAnimationGroup(groupPosition);
			parent.expandGroup(groupPosition, true);
			parent.setSelectedGroup(groupPosition);
			expandGroupPosition = groupPosition;
			
		}
		
		return true;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View view,
			int groupPosition, int childPosition, long id) {

		// The click is consumed even when the child is not selectable or maps to no path.
		if(adapter == null)
			return false;
		
		if(adapter.isChildSelectable(groupPosition, childPosition))
		{
			RWDrillPath path = adapter.getDrillPath(groupPosition, childPosition);
			if(path != null)
				notifyOnDrillClickListener(path);
		}		
		
		return true;
	}
	
	private void notifyOnDrillClickListener(RWDrillPath path)
	{
		// indexOf compares with equals. If the list holds duplicates, the first match's index is
		// reported, and a path not found in the list triggers no callback.
		if(onDrillClickListener != null && path != null)
		{
			int index = drillPaths != null ? drillPaths.indexOf(path) : -1;
			if(index != -1)
				onDrillClickListener.onDrillClick(index);
		}
	}
	
	private void updateDrillItemVisibilityAndText(boolean visible, String text)
	{
		if(drillItem != null && drillItemText != null)
		{
	    	// INVISIBLE rather than GONE keeps the bar's space in the layout, so hiding it does
	    	// not shift the list. Passing null text clears the label.
	    	drillItem.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	    	drillItemText.setText(text);
		}
	}

    /**
     * The listener removes itself after the first layout change, whether or not that change moved
     * the edges. It animates the "top" and "bottom" properties from their old to their new values;
     * for example, a bottom moving from 600 to 900 grows over 150 ms.
     */
    private void playSizeChangeAnimation() {
        addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if(bottom != oldBottom || top != oldTop) {
                    List<Animator> animators = new ArrayList<Animator>();
                    if(top != oldTop) {
                        animators.add(ObjectAnimator.ofInt(DrillAnywhereView.this, "top", oldTop, top));
                    }

                    if(bottom != oldBottom) {
                        animators.add(ObjectAnimator.ofInt(DrillAnywhereView.this, "bottom", oldBottom, bottom));
                    }

                    AnimatorSet animatorSet = new AnimatorSet();
                    animatorSet.playTogether(animators);
                    animatorSet.setDuration(ANIMATION_DURATION);
                    animatorSet.start();
                }
                removeOnLayoutChangeListener(this);
            }
        });
    }
}
