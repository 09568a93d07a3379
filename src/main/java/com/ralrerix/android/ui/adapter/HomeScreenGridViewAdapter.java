/*
 * Supplies the home screen's button cells, each inflated as either a list row or a grid tile
 * depending on the useListItem flag. On first inflation, unless the format's "btn.stl" setting is
 * 1, it builds a rounded, bordered background from the format's fill and border colors, which
 * turns blue while pressed. The view is then tagged with its mode, so a recycled view is reused
 * only in the same mode. Every call fills in the caption, the font color and the icon: either a
 * default drawable chosen from the action's supporting object type, or an image loaded from a URL
 * when the icon type is 2. getColor turns the stored integer color, with red in the low byte and
 * blue in the high byte, into an Android color.
 */
package com.ralrerix.android.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralrerix.android.model.EnumDSSObjectType;
import com.ralrerix.android.model.config.HomeScreenButtonSettings;
import com.ralrerix.android.model.config.HomeScreenFormatSettings;
import com.ralrerix.android.model.config.HomeScreenSupportObject;
import com.ralrerix.android.model.config.Setting;
import com.ralrerix.android.ui.view.LoaderImageView;
import com.ralrerix.android.websdk.R;

import java.util.ArrayList;

public class HomeScreenGridViewAdapter extends BaseAdapter {

	private Context mContext;
	private ArrayList<HomeScreenButtonSettings> mData;
	/**
	 * Format settings shared by every cell, read by key for the button style, fill, border and
	 * font colors.
	 */
	HomeScreenFormatSettings mFormat;
    /**
     * Decides which layout new cells use; after it changes, previously built views no longer match
     * their tag and are inflated again rather than reused.
     */
    private boolean     useListItem;

	public HomeScreenGridViewAdapter(Context context, ArrayList<HomeScreenButtonSettings> data, HomeScreenFormatSettings format) {
		mContext = context;
		mData = data;
		mFormat = format;
	}

    public void setUseListItem(boolean useListItem) {
        this.useListItem = useListItem;
    }


	@Override
	public int getCount() {
		return mData.size();
	}
	
	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        View        gridItem = null;
        if (convertView != null) {
			// The tag is the useListItem value stored when this view was inflated, so a view built
			// for the other mode is dropped and a fresh one is created.
			Boolean rvtype = (Boolean)convertView.getTag();
            if (rvtype.equals(useListItem)) {
                gridItem = convertView;
            }
		}
		if(gridItem == null) {
            if (useListItem) {
                gridItem = LayoutInflater.from(mContext).inflate(R.layout.homescreen_list_item,(ViewGroup) null);
            }
            else {
                gridItem = LayoutInflater.from(mContext).inflate(R.layout.homescreen_grid_item,(ViewGroup) null);
            }

            // Style 1 keeps the background defined in the layout; any other value replaces it with
            // the drawable built below.
            int     buttonStyle = mFormat.getIntegerSetting("btn.stl").getValue();
            boolean doButtonStyleCustomization = buttonStyle != 1;

            if (doButtonStyleCustomization) {
                View backgroundHolder = null;

                // Get HomeScreen button color settings

                int fillTopColor    = mFormat.getIntegerSetting("btn.fll.clr").getValue();
                // Top and bottom colors are equal, so the top-to-bottom gradient renders as a flat
                // fill.
                int fillBottomColor = fillTopColor;
                int borderColor     = mFormat.getIntegerSetting("btn.brd").getValue();

                // GradientDrawable takes these as raw pixels, so they are not scaled by screen
                // density.
                int borderRadius    = 10;
                int borderWidth     = 3;

                // Find background holder

                if (useListItem) {
                    // List rows color their whole container, while grid tiles color only the image
                    // container.
                    backgroundHolder = gridItem.findViewById(R.id.HomeScreenItemContainer);
                }
                else {
                    backgroundHolder = gridItem.findViewById(R.id.HomeScreenItemImageContainer);
                }

                // Create new background drawable

                GradientDrawable gradientStateNormal =
                        new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {getColor(fillTopColor), getColor(fillBottomColor)});

                gradientStateNormal.setStroke(borderWidth, getColor(borderColor));
                gradientStateNormal.setCornerRadius(borderRadius);

                GradientDrawable gradientStatePressed =
                          new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {Color.BLUE, Color.BLUE});

                gradientStatePressed.setStroke(borderWidth, getColor(borderColor));
                gradientStatePressed.setCornerRadius(borderRadius);

                // Create stateful background drawable

                StateListDrawable states = new StateListDrawable();
                // StateListDrawable uses the first state that matches, so the pressed entry must
                // come before the wildcard, which matches every state.
                states.addState(new int[] {android.R.attr.state_pressed},
                        gradientStatePressed);
                states.addState(StateSet.WILD_CARD, gradientStateNormal);

                // Apply drawable to button

                backgroundHolder.setBackgroundDrawable(states);
            }
            // The background is applied only on inflation; a reused view keeps the drawable it was
            // given then.
            gridItem.setTag(useListItem);
        }
        HomeScreenButtonSettings item = (HomeScreenButtonSettings)getItem(position);
        
        String name = item.getStringSetting("cap").getValue();
         
        TextView itemText = (TextView)gridItem.findViewById(R.id.HomeScreenItemText);
        itemText.setText(name);
        
        
        int fontColor = mFormat.getIntegerSetting("btn.fnt").getValue();
        itemText.setTextColor(getColor(fontColor));

        LoaderImageView imageView = (LoaderImageView) gridItem.findViewById(R.id.HomeScreenItemImage);
        
        Setting<Integer> iconType = item.getIconType();
        // If reading the icon type throws, for example because the setting or its value is null,
        // type stays 1 and the default icon path is used.
        int type = 1;
        try {
        	type = iconType.getValue();
        } catch(Exception e) {
        	e.printStackTrace();
        }
        
        
        imageView.getImageView().setBackgroundColor(0x00000000);
        // The default drawable is set before the type check, so both branches start from the icon
        // for this item's action.
        imageView.getImageView().setImageResource(getDefaultImageForButton(item));
        // Icon type 2 is a custom image loaded from a URL
        if(type != 2) {
            imageView.setImageDrawable("", 0);
            
            imageView.setDefaultImageResource(getDefaultImageForButton(item));
        } else {
            Setting<String> iconUrl = item.getIconUrl();
            imageView.setImageDrawable(iconUrl.getValue(), 0);
        }

		return gridItem;
	}
	
	
	
	/**
	 * Maps the action's supporting object type to a drawable id; for a result set the object
	 * info's "t" setting picks the document icon or, for reports and any other type, the report
	 * icon. Unknown types return 0.
	 */
	public static int getDefaultImageForButton(HomeScreenButtonSettings item) {
		
        int type = item.getAction().getSupportingObjectType().getValue();

        int d = 0;
        
        switch(type) {
        case HomeScreenSupportObject.SUPPORT_OBJECT_TYPE_SHARED_LIBRARY: d = R.drawable.mstr_shared_library;break;
        case HomeScreenSupportObject.SUPPORT_OBJECT_TYPE_FOLDER: d = R.drawable.mstr_fb_folder; break; 
        case HomeScreenSupportObject.SUPPORT_OBJECT_TYPE_REPORTS: d = R.drawable.mstr_subscriptions;break;
        case HomeScreenSupportObject.SUPPORT_OBJECT_TYPE_RESULT_SET: {
	        int obj_type = item.getAction().getReultSetObject().getResultSetObjectInfo().getIntegerSetting("t").getValue();
	        switch (obj_type) {
	            case EnumDSSObjectType.DSSObjectTypeDocumentDefinition:d = R.drawable.mstr_fb_document;break; 
	            case EnumDSSObjectType.DSSObjectTypeReportDefinition:d = R.drawable.mstr_fb_report;break; 
	            default: d = R.drawable.mstr_fb_report;break; 	
	        }
        } break;
        case HomeScreenSupportObject.SUPPORT_OBJECT_TYPE_SETTINGS: d = R.drawable.mstr_settings;break;
        case HomeScreenSupportObject.SUPPORT_OBJECT_TYPE_HELP: d = R.drawable.mstr_help;break;
        default: d = 0;break;

        }
        
        return d;
	}

    /**
     * Values above 0x1000000 become transparent; otherwise the value is read as blue*0x10000 +
     * green*0x100 + red. For example, 0x0000FF gives red 255, green 0, blue 0, which is pure red,
     * and 0xFF0000 gives pure blue.
     */
    public static int getColor(int color) {
        if (color > 0x1000000) {
            return Color.TRANSPARENT;
        }
        int blue_multiplier = 0x10000;
        int green_multiplier = 0x100;

        // blue
        int blue = color / blue_multiplier;
        // Integer division removes the top byte; for 0x123456, blue is 0x12 and tmp becomes
        // 0x3456, then green is 0x34 and red 0x56.
        int tmp = color - (blue * blue_multiplier);

        //green
        int green = tmp / green_multiplier;
        tmp = tmp - (green * green_multiplier);

        // red
        int red = tmp;

        return Color.rgb(red, green, blue);
    }
}
