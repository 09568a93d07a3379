/*
 * Adapts scanned barcode strings into list rows for BarcodeCaptureActivity, each row having a text
 * view and a delete button. When showingElements is set, each string is parsed as JSON into an
 * Element and the row shows its name. The delete button asks the activity to remove that value and
 * then refreshes the list.
 */
package com.ralrerix.android.ui.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrerix.android.model.Element;
import com.ralrerix.android.model.ModelFactory;
import com.ralrerix.android.websdk.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

class ScannedListArrayAdapter extends ArrayAdapter<String> {

    private BarcodeCaptureActivity activity;
    private boolean showingElements = false;

    public ScannedListArrayAdapter(Context context, ArrayList<String> valueList) {
        super(context, R.layout.barcode_listview_item, valueList);
        // The context must be a BarcodeCaptureActivity, or this cast throws ClassCastException.
        this.activity = (BarcodeCaptureActivity)context;
    }

    public void setShowingElements(boolean showingElements) {
        this.showingElements = showingElements;
    }

    public boolean isShowingElements() {
        return showingElements;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A recycled view is reused only if its class is exactly LinearLayout. Any other view,
        // including a subclass, is inflated afresh.
        if (convertView == null || convertView.getClass() != LinearLayout.class) {
            convertView = inflater.inflate(R.layout.barcode_listview_item, parent, false);
        }
        TextView textView = (TextView)convertView.findViewById(R.id.textView);
        ImageButton deleteBtn = (ImageButton)convertView.findViewById(R.id.delete);
        // The position is stored on the views and read back when clicked, so a recycled row always
        // deletes its current item.
        deleteBtn.setTag(position);
        textView.setTag(position);
        String textString = getItem(position);
        if (isShowingElements()) {
            try {
                Element element = ModelFactory.getInstance().newElement(new JSONObject(textString));
                textString = element.getName();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        textView.setText(textString);
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (Integer) v.getTag();
                // The activity performs the removal from the data, and notifyDataSetChanged then
                // redraws the rows.
                activity.removeScannedBarcode(getItem(position));
                notifyDataSetChanged();
            }
        });
        return convertView;
    }
}
