/*
 * Backs the document viewer's layout spinner. The closed spinner shows the current document title
 * above the selected layout name, and the dropdown lists the layout names. On phones in landscape,
 * font sizes shrink and font padding is turned off so both lines fit. Items are enabled or
 * disabled together according to whether the activity's action bar is enabled, and disabled items
 * are drawn gray. Each dropdown view also registers the activity's attach listener on the dropdown
 * ListView, so the activity hears when the list is shown or hidden.
 */
package com.ralrerix.android.ui.adapter;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.model.config.MobileConfig;
import com.ralrerix.android.model.rw.RWDocModel;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.websdk.R;

import java.util.List;

public class LayoutSpinnerAdapter extends ArrayAdapter<String> {
	
	protected DocumentViewerActivity context = null;

	/**
	 * Text colors taken from a freshly inflated dropdown item; they are restored on enabled items
	 * because a recycled view may still be gray.
	 */
	private ColorStateList defaultDropDownTextColors = null;
	
	public LayoutSpinnerAdapter(DocumentViewerActivity _context, int resource, List<String> objects) {
		super(_context, resource, objects);
		context = _context;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuse view if already created
		View docViewItem = convertView;

		if(docViewItem == null) {
			// Create view from xml
			LayoutInflater li = context.getLayoutInflater();
			docViewItem = li.inflate(R.layout.layout_spinner_selector, parent, false);
		}
		
		TextView docNameText = (TextView)docViewItem.findViewById(R.id.spinner_doc_name);
		TextView layoutName = (TextView)docViewItem.findViewById(R.id.spinner_layout_name);
				
		docNameText.setText(context.getCurrentTitle());
		layoutName.setText(getItem(position));

		// When no config object is available, the device is treated as a phone.
		boolean isTablet = false;
		MstrApplication mstrApp = (MstrApplication)context.getApplication();
		MobileConfig config = mstrApp.getConfigObject();
		if (config != null) {
			isTablet = config.isTablet();
		}

		// if landscape and phone, reduce font sizes so everything fits in the view
		if ((context.getCurrentDocOrientation() == RWDocModel.EnumRWDocOrientationType.EnumRWDocOrientationTypeLandscape)
				&& !isTablet) {
			docNameText.setIncludeFontPadding(false);
			layoutName.setIncludeFontPadding(false);

			docNameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.spinner_doc_name_landscape_text_size));
			layoutName.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.spinner_layout_name_landscape_text_size));
		}
		else {
			docNameText.setIncludeFontPadding(true);
			layoutName.setIncludeFontPadding(true);

			docNameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.spinner_doc_name_normal_text_size));
			layoutName.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.spinner_layout_name_normal_text_size));
		}
		
		return docViewItem;
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		
		View layoutItem = convertView;
		
		if(layoutItem == null) {
			// Create view from xml
			LayoutInflater li = context.getLayoutInflater();
			layoutItem = li.inflate(R.layout.layout_spinner_item, parent, false);
			// Captured only when a view is inflated, so the value from the most recently inflated
			// item is kept.
			defaultDropDownTextColors = ((TextView)layoutItem.findViewById(R.id.spinner_item)).getTextColors();
		}
		
		TextView layoutNameText = (TextView)layoutItem.findViewById(R.id.spinner_item);
		layoutNameText.setText(getItem(position));

		// Both branches set a color because a recycled view keeps whatever color it had for its
		// previous position.
		if (!isEnabled(position)) {
			layoutNameText.setTextColor(Color.GRAY);
		} else if (defaultDropDownTextColors != null) {
			layoutNameText.setTextColor(defaultDropDownTextColors);
		}

		// Listen to showing and hiding of the dropdown list

		View.OnAttachStateChangeListener onFocusChangeListener = context.getActionBarSpinnerAttachChangeListener();
		if (onFocusChangeListener != null) {
			if (parent != null && parent instanceof ListView) {

				// getDropDownView runs for every item, so the listener is removed before being
				// added to keep a single registration on the list.
				parent.removeOnAttachStateChangeListener(onFocusChangeListener);
				parent.addOnAttachStateChangeListener(onFocusChangeListener);

			}

		}
		
		return layoutNameText;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Both methods return the same activity flag, so all items are enabled or none are.
		return context.isActionBarEnabled();
	}

	@Override
	public boolean isEnabled(int position) {
		return context.isActionBarEnabled();
	}
}
