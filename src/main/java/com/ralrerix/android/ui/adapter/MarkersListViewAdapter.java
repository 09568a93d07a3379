/*
 * Lists map markers by name, with the value of one metric under each name when the helper has any
 * metrics. Which metric is shown is fixed in the constructor from sortColumn. Each row's wrapper
 * is tagged with the marker index taken from the viewer's position-to-marker list, and a click
 * passes the wrapper back to the viewer.
 */
package com.ralrerix.android.ui.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrerix.android.ui.view.helper.MapWidgetHelper;
import com.ralrerix.android.ui.view.helper.MarkerListItem;
import com.ralrerix.android.ui.view.widget.GMapWidgetViewer;
import com.ralrerix.android.websdk.R;

import java.util.List;

/**
 * Adapter for the Map List View in Map Viewer
 *
 */
public class MarkersListViewAdapter extends ArrayAdapter<MarkerListItem> {
	int i = 0;
	Context mContext;
	List<MarkerListItem> objects;
	MapWidgetHelper mHelper;
	String metricName;
	int sortColumn;

	LayoutInflater inflater;

	GMapWidgetViewer mGMapWidgetViewer;

	static class ListViewHolder {
		LinearLayout wrapper;
		TextView text;
		TextView info;
	}

	public MarkersListViewAdapter(Context context, int textViewResourceId, List<MarkerListItem> objects, int sortColumn, MapWidgetHelper helper,
			GMapWidgetViewer gMapWidgetViewer) {
		super(context, textViewResourceId, objects);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mContext = context;
		this.mHelper = helper;
		this.mGMapWidgetViewer = gMapWidgetViewer;
		this.objects = objects;
		this.sortColumn = sortColumn;
		// Sort column 0 shows the helper's selected metric; otherwise columns come in pairs per
		// metric, so 1 and 2 give col 1 and metric 0, while 3 and 4 give col 2 and metric 1.
		int col = (this.sortColumn + 1) / 2;
		if (this.sortColumn == 0) {
			metricName = mHelper.getMetricName(helper.getSelectedMetric());
		}else{
			metricName = mHelper.getMetricName(col - 1);
		}
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ListViewHolder holder;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_row, parent, false);
			holder = new ListViewHolder();
			holder.wrapper = (LinearLayout) convertView.findViewById(R.id.ListViewWrapper);
			 holder.text = (TextView) convertView.findViewById(R.id.ListViewText);
			 holder.info = (TextView) convertView.findViewById(R.id.ListViewInfo);

			convertView.setTag(holder);
		} else {
			holder = (ListViewHolder) convertView.getTag();
		}
		// Names are parsed as HTML, so markup renders and entities are decoded rather than shown
		// literally.
		holder.text.setText(Html.fromHtml(objects.get(position).getName()));
		holder.text.setVisibility(View.VISIBLE);

		// The metric line is filled only when the helper reports at least one metric.
		if(mHelper.getMetricCount()>0){
			holder.info.setText(Html.fromHtml("<b>"+ metricName+"</b>: "+objects.get(position).getMetricVal()));
			holder.info.setVisibility(View.VISIBLE);
		}
		// The tag carries the marker index, so the click handler can find the marker from the view
		// alone; this requires list positions to line up with the viewer's index list.
		holder.wrapper.setTag(mGMapWidgetViewer.getPosToMarkerIndexList().get(position));
		// A new listener is attached on every bind, replacing the one left on a recycled row.
		holder.wrapper.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mGMapWidgetViewer.onMarkerListItemClick(v);
			}
		});
		return convertView;
	}

}
