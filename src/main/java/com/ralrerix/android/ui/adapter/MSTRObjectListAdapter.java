/*
 * Base for object lists. Subclasses supply the data through setData and the count and item
 * methods, while getView here only inflates the shared row layout and attaches a ViewHolder to it.
 * updateViewStatus dims the row and shows its spinner only for the position marked by
 * setCurrentSelection. The online flag is read from the application at construction, and changing
 * it through setIsOnline refreshes the list.
 */
package com.ralrerix.android.ui.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.websdk.R;

public abstract class MSTRObjectListAdapter extends BaseAdapter {

	static class ViewHolder {
		ProgressBar progressBar;
		ImageView icon;
		TextView name;
		TextView detail;
		RelativeLayout textContainer;
	}

	protected Activity context;
	protected boolean isOnline;

	/**
	 * -1 marks no row, since list positions start at 0.
	 */
	private int currentSelection = -1;

	public MSTRObjectListAdapter(Activity context) {
		this.context = context;
		isOnline = ((MstrApplication) context.getApplication()).isAppOnline();
	}

	public abstract void setData(Object data);

	public void setCurrentSelection(int sel) {
		currentSelection = sel;
	}
	
	protected void updateViewStatus(ViewHolder viewHolder,int position){
		if(currentSelection == position){
			viewHolder.textContainer.setAlpha(0.5f);
			viewHolder.progressBar.setVisibility(View.VISIBLE);
            viewHolder.progressBar.setContentDescription("FolderLoading");
		}else{
			viewHolder.textContainer.setAlpha(1.0f);
			viewHolder.progressBar.setVisibility(View.GONE);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View item = convertView;
		ViewHolder holder;
		if (item == null) {
			LayoutInflater linflater = context.getLayoutInflater();
			item = linflater.inflate(R.layout.project_list_item, parent, false);

			holder = new ViewHolder();
			holder.textContainer = (RelativeLayout) item.findViewById(R.id.content);
			holder.icon = (ImageView) item.findViewById(R.id.icon);
			holder.name = (TextView) item.findViewById(R.id.item_name);
			holder.detail = (TextView) item.findViewById(R.id.item_detail);
			holder.progressBar = (ProgressBar) item.findViewById(R.id.empty_spinner);

			item.setTag(holder);
		}
		// Name, detail, icon and status are not set here, so a recycled row comes back with the
		// contents of its previous position.
		return item;
	}

	public void setIsOnline(boolean isOnline) {
		// Only a real change triggers notifyDataSetChanged, which avoids redrawing every row for
		// nothing.
		if (this.isOnline != isOnline) {
			this.isOnline = isOnline;
			this.notifyDataSetChanged();
		}
	}
}
