/*
 * Spinner adapter that shows an icon for each entry instead of text. The constructor copies the
 * drawable ids from a typed-array resource into regionIconIds. Both the closed spinner and its
 * dropdown rows go through getCustomView. That method inflates spinnerRowLayoutId, whose root is
 * used as the ImageView, and sets the icon for the position. The string array given to super sets
 * the item count.
 */
package com.ralrerix.android.ui.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

public class GMapSpinnerImageAdapter extends ArrayAdapter<String>
{

    LayoutInflater inflater;

    /**
     * Shared field, reassigned on every getCustomView call to the holder of the row being bound.
     */
    ImageListHolder holder;

    /** ids of drawables */
    int[] regionIconIds;

    /** layout for spinner */
    int spinnerRowLayoutId;

    public GMapSpinnerImageAdapter(final Context context, final int textViewResourceId, final String[] objects,
            final int iconsResId, final int spinnerRowId)
    {
        super(context, textViewResourceId, objects);
        this.spinnerRowLayoutId = spinnerRowId;

        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final TypedArray iconIds = context.getResources().obtainTypedArray(iconsResId);

        // getCustomView indexes this by position, so the typed array needs at least as many
        // entries as the string array.
        this.regionIconIds = new int[iconIds.length()];
        for (int iIconId = 0; iIconId < regionIconIds.length; iIconId++)
        {
            // An entry that is not a resource reference yields 0 here.
            this.regionIconIds[iIconId] = iconIds.getResourceId(iIconId, 0);
        }

        // Recycled only after all ids are copied, since the TypedArray must not be read after
        // recycle.
        iconIds.recycle();
    }

    @Override
    public View getDropDownView(final int position, final View convertView, final ViewGroup parent)
    {
        return this.getCustomView(position, convertView, parent);
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent)
    {
        return this.getCustomView(position, convertView, parent);
    }

    public View getCustomView(final int position, final View convertView, final ViewGroup parent)
    {
        View row = convertView;
        if (row == null)
        {
            row = this.inflater.inflate(this.spinnerRowLayoutId, parent, false);
            holder = new ImageListHolder();
            // The inflated root itself is cast, so the row layout's root must be an ImageView.
            holder.icon = (ImageView) row;
            holder.icon.setVisibility(View.VISIBLE);
            // The tag keeps the holder with the row so a recycled row skips the cast.
            row.setTag(holder);
        }
        else
        {
            holder = (ImageListHolder) row.getTag();
        }
        holder.icon.setImageResource(this.regionIconIds[position]);
        return row;
    }

    static class ImageListHolder
    {
        ImageView icon;
    }
}
