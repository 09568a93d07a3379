/*
 * Feeds list rows from a DynamicListChildDataController in one of two modes. In search mode the
 * rows are the controller's searchable data, read through getTotalSize and get. Otherwise the rows
 * are the controller's current selections. getItem asks the controller to load any position that
 * is still null, so rows can fill in lazily. getView turns each item into a label and a selected
 * state through updateElementView. performSearch hands the query to the controller and then
 * notifies the list, so counts and rows are read again.
 */
package com.ralrerix.android.ui.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import com.ralrerix.android.ui.controller.DynamicListChildDataController;
import com.ralrerix.android.websdk.R;

public class DynamicListChildAdapter extends BaseAdapter
{

    /**
     * Outcomes reported by performSearch; this class itself returns only SEARCH_NOT_PERFORMED,
     * when there is no controller, and otherwise passes on what the controller returns.
     */
    public enum EnumSearchType
    {
        SEARCH_TEXT, SEARCH_GEO, SEARCH_NOT_PERFORMED
    };

    private Activity activity;
    /**
     * Starts true, so a new adapter lists the controller's data until setSearchMode(false)
     * switches it to the current selections.
     */
    private boolean searchMode = true;

    /**
     * Typed with Object through the unchecked cast in the constructor, so items from get can be
     * passed back to isSelected and getDisplayText without knowing their real type.
     */
    private DynamicListChildDataController<Object> childDataController;

    @SuppressWarnings("unchecked")
    public DynamicListChildAdapter(final Activity activity, final DynamicListChildDataController<?> childDataController)
    {
        super();
        this.activity = activity;
        this.childDataController = (DynamicListChildDataController<Object>) childDataController;
    }

    public boolean getIsSearchMode()
    {
        return this.searchMode;
    }

    public void setSearchMode(final boolean shouldBeSearchMode)
    {
        this.searchMode = shouldBeSearchMode;
    }

    public DynamicListChildDataController<?> getChildDataController()
    {
        return this.childDataController;
    }

    @Override
    public int getCount()
    {
        // Gives 0 with no controller. In search mode, isSearchRequired true with isShowElements
        // false gives 0 rows, and any other combination gives getTotalSize. Outside search mode it
        // is the selection count, or 0 when the selections are null.
        int count = 0;
        if (this.childDataController != null)
        {
            if (this.searchMode)
            {
                if (!this.childDataController.isSearchRequired() || this.childDataController.isShowElements())
                {
                    count = this.childDataController.getTotalSize();
                }
            }
            else
            {
                if (this.childDataController.getCurrentSelections() != null)
                {
                    count = this.childDataController.getCurrentSelections().size();
                }
            }
        }
        return count;
    }

    @Override
    public Object getItem(final int position)
    {
        if (this.childDataController == null)
        {
            return null;
        }

        Object item = null;

        // Reads from the same source that getCount counted, so positions line up with the current
        // mode.
        if (this.searchMode)
        {
            item = this.childDataController.get(position);
        }
        else
        {
            item = this.childDataController.getCurrentSelections().get(position);
        }

        // The null is still returned, so getView renders this row with no label and as unselected
        // on this pass.
        if (item == null)
        {
            // Item not available yet; ask the controller to load it.
            this.childDataController.load(this.activity, position);
        }

        return item;
    }

    @Override
    public long getItemId(final int position)
    {
        // The id is just the position, so ids follow positions and not the items.
        return position;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent)
    {
        View viewLocal = convertView;
        if (viewLocal == null)
        {
            // Inflates only when there is no recycled row, and passes attachToRoot false so the
            // list adds the row itself.
            viewLocal = this.activity.getLayoutInflater().inflate(R.layout.dynamic_element_list_item, parent, false);
        }

        // Update divider for last element
        final boolean isLastView = (position == this.getCount() - 1);
        final View divider = viewLocal.findViewById(R.id.dynamic_element_list_divider);
        // Set on every bind because a recycled row may have been the last row before and carry the
        // other divider.
        divider.setBackgroundResource(isLastView ? R.drawable.mstr_dynamic_list_divider
                : R.drawable.mstr_dynamic_element_list_divider);

        // Update data view
        final Object obj = this.getItem(position);
        // A null item still gets updateElementView, which clears the label and check state a
        // recycled row may hold.
        if (obj != null)
        {
            boolean isSelected = false;
            if (this.childDataController != null)
            {
                isSelected = this.childDataController.isSelected(obj);
            }
            final String formatName = this.childDataController.getDisplayText(obj, activity);
            this.updateElementView(viewLocal, formatName, isSelected);
        }
        else
        {
            this.updateElementView(viewLocal, null, false);
        }

        return viewLocal;
    }

    protected void updateElementView(final View viewLocal, final String labelText, final boolean isSelected)
    {
        // One colour is used for both the label and the check-mark tint, chosen by the selected
        // state.
        final int textColor = isSelected ? Color.rgb(43, 172, 254) : Color.rgb(51, 51, 51);
        final CheckedTextView tv = (CheckedTextView) viewLocal.findViewById(R.id.dynamic_element_name);
        tv.setText(labelText);
        tv.setTextColor(textColor);
        tv.setChecked(isSelected);

        final ImageView marker = (ImageView) viewLocal.findViewById(R.id.dynamic_element_check_mark);
        marker.setColorFilter(textColor);
        // INVISIBLE rather than GONE keeps the marker's space in the layout in both states.
        marker.setVisibility(isSelected ? View.VISIBLE : View.INVISIBLE);
    }

    public EnumSearchType performSearch(final String searchContent)
    {
        if (this.childDataController == null)
        {
            return EnumSearchType.SEARCH_NOT_PERFORMED;
        }

        final EnumSearchType st = this.childDataController.performSearch(this.activity, searchContent);

        // Makes the list call getCount and getView again so the new search state shows.
        this.notifyDataSetChanged();

        return st;
    }
}
