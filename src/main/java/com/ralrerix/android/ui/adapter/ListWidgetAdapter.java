/*
 * Renders a list of places, each given as a map of string fields, into rows that hold a picture,
 * description, address, visit and like counts, gender, relationship and age figures, a logo and an
 * embedded rating page. getView inflates a row once and caches its child views in a ViewHolder
 * stored as the row's tag. setDataIntoView then copies the map values for the position into those
 * views. Picture and rating URLs first pass through URLDecoder, which only turns the entities
 * &lt;, &gt; and &amp; back into characters. refreshData swaps in a whole new list and notifies
 * the attached view.
 */
package com.ralrerix.android.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrerix.android.ui.view.LoaderImageView;
import com.ralrerix.android.ui.view.LoaderRatingPage;
import com.ralrerix.android.websdk.R;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class ListWidgetAdapter extends BaseAdapter {

    private Context 						mContext;
    private LayoutInflater 					mInflater;
    /**
     * The initial empty list is replaced by whatever the constructor is given.
     */
    private List<Map<String, String>>		mItemListData = new ArrayList<Map<String, String>>();

    private static String DEFAULT_PLACE_PICTURE_PATH = "file:///android_asset/wisdom_default_place_picture.png";
    private static String DEFAULT_RATING_PAGE_PATH = "file:///android_asset/wisdom_default_rating_page.html";
    
    
    public ListWidgetAdapter(Context context, List<Map<String, String>> itemListData) {
    	mContext = context;
    	mItemListData = itemListData;
        mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Keeps a reference to the given list rather than copying it, then asks the attached view to
     * redraw every row.
     */
    public void refreshData(List<Map<String, String>> itemListData) {
    	mItemListData = itemListData;
    	notifyDataSetChanged();
    }

    @Override
    public int getCount() {        
        return mItemListData.size();
    }

    @Override
    public Object getItem(int position) {
        return mItemListData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

    	ViewHolder holder;

    	// A recycled row already carries its ViewHolder as its tag, so only new rows pay for the
    	// view lookups.
    	if (convertView == null) {

    		convertView = mInflater.inflate(R.layout.list_widget_item, parent, false);
    		holder = getViewHolder(convertView);
    		convertView.setTag(holder);

    	} else {

            holder = (ViewHolder) convertView.getTag();

    	}
    	
    	setDataIntoView(mItemListData, holder, position);

        return convertView;
    }
    
    /**
     * Looks up each child view once per inflated row, so later binding skips repeated findViewById
     * calls.
     */
    private ViewHolder getViewHolder(View convertView) {
    	
		ViewHolder vh = new ViewHolder();
		vh.wvPlacePicture		 = (LoaderImageView)convertView.findViewById(R.id.place_picture);		
		vh.tvIndexOfPlace        = (TextView)convertView.findViewById(R.id.index_of_place);
		vh.tvPlaceDesc           = (TextView)convertView.findViewById(R.id.place_desc);
		vh.tvPlaceAddress        = (TextView)convertView.findViewById(R.id.place_address);
		vh.tvPlaceWereHere       = (TextView)convertView.findViewById(R.id.place_were_here);
		vh.tvPlaceLikes          = (TextView)convertView.findViewById(R.id.place_likes);
		vh.ivImageGender         = (ImageView)convertView.findViewById(R.id.image_gender);
		vh.tvGenderPercent       = (TextView)convertView.findViewById(R.id.gender_percent);
		vh.tvGenderType          = (TextView)convertView.findViewById(R.id.gender_type);
		vh.ivImageRelationship   = (ImageView)convertView.findViewById(R.id.image_relationship);
		vh.tvRelationshipPercent = (TextView)convertView.findViewById(R.id.relationship_percent);
		vh.tvRelationshipType    = (TextView)convertView.findViewById(R.id.relationship_type);
		vh.ivImageAverageAge     = (ImageView)convertView.findViewById(R.id.image_average_age);
		vh.tvAverageAge			 = (TextView)convertView.findViewById(R.id.average_age);
		vh.tvAverageAgeName      = (TextView)convertView.findViewById(R.id.average_age_name);
		vh.ivYelpLogo            = (ImageView)convertView.findViewById(R.id.image_yelp_logo);
		vh.lrpRatingPage		 = (LoaderRatingPage)convertView.findViewById(R.id.loader_rating_page);		

		return vh;
    }

    private void setDataIntoView(List<Map<String, String>> itemListData, ViewHolder vh, int position) {
    	
    	// Values are read by fixed keys; string concatenation below turns a missing "were_here" or
    	// "likes" value into the text "null".
    	Map<String, String> itemData = itemListData.get(position);

    	// set place picture

    	String placePicUrl = itemData.get("place_picture_url");
    	String decodedPlacePicUrl = URLDecoder.decode(placePicUrl);
        vh.wvPlacePicture.setDefaultImageResource(R.drawable.mstr_wisdom_default_place_picture);//set it before the real image returned
        vh.wvPlacePicture.setImageDrawable(decodedPlacePicUrl, 0);

    	// set the index of place
    	vh.tvIndexOfPlace.setText(itemData.get("index_of_place"));
    	
    	// set place desc
    	vh.tvPlaceDesc.setText(itemData.get("place_desc"));

    	// set place address
    	vh.tvPlaceAddress.setText(itemData.get("place_address"));

    	// set place were here and likes
        vh.tvPlaceWereHere.setText(itemData.get("were_here") + " were here" + " \u00b7 ");
        vh.tvPlaceLikes.setText(itemData.get("likes") + " likes");
        
    	// set gender image
    	try {
    		// The map holds a drawable resource id as a decimal string; a missing or non-numeric
    		// value makes parseInt throw, which is caught and logged, and the row keeps whatever
    		// image it had before.
    		vh.ivImageGender.setImageResource(Integer.parseInt(itemData.get("image_gender")));
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	
    	// set gender percent
    	vh.tvGenderPercent.setText(itemData.get("gender_percent"));
    	
    	
    	// set gender type
    	vh.tvGenderType.setText(itemData.get("gender_type"));

    	// set relationship image
    	try {
    		// Parsed the same way as the gender image, with the same fallback when the value is
    		// missing or not a number.
    		vh.ivImageRelationship.setImageResource(Integer.parseInt(itemData.get("image_relationship")));
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	
    	// set relationship percent
    	vh.tvRelationshipPercent.setText(itemData.get("relationship_percent"));	    	
    	
    	// set relationship type
    	vh.tvRelationshipType.setText(itemData.get("relationship_type"));	    	

    	// set average age image
    	try {
    		vh.ivImageAverageAge.setImageResource(R.drawable.mstr_icon_age);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	
    	// set average age
    	vh.tvAverageAge.setText(itemData.get("average_age"));	    	
    	// The label is fixed text, not taken from the item data.
    	vh.tvAverageAgeName.setText("AVG AGE");	    	

    	// set yelp logo image
    	try {
    		vh.ivYelpLogo.setImageResource(R.drawable.mstr_yelp_logo);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}

    	// set rating page

    	String ratingUrl = itemData.get("rating_url");
    	String decodedRatingUrl = URLDecoder.decode(ratingUrl);
    	vh.lrpRatingPage.setHtmlUrl(decodedRatingUrl, 0);

    }
    

    /**
     * Despite its name, this only unescapes the HTML entities &lt;, &gt; and &amp;. Percent
     * escapes are left as they are.
     */
    public static class URLDecoder {
    	/**
    	 * Keys are passed to replaceAll as regular expressions and values as replacement strings;
    	 * none of them contains a character with special meaning in either, so they match and
    	 * insert literally.
    	 */
    	static Hashtable<String, String> html_specialchars_table;
    			static { html_specialchars_table = new Hashtable<String, String>();
    			        html_specialchars_table.put("&lt;", "<");
    			        html_specialchars_table.put("&gt;", ">");
    			        html_specialchars_table.put("&amp;", "&");
    			}
    			
    			/**
    			 * Each entry is applied to the whole string in turn; for example "a&lt;b&amp;c"
    			 * becomes "a<b&c".
    			 */
    			static String decode (String s) {
    			        // Hashtable key order is unspecified. So a double-escaped entity such as
    			        // &amp;lt; may come out as either < or &lt;.
    			        Enumeration<String> en = html_specialchars_table.keys();
    			        while (en.hasMoreElements()) {
    			                String key = en.nextElement();
    			                String val = html_specialchars_table.get(key);
    			                s = s.replaceAll(key, val);
    			        }
    			        return s;
    			}
    }

    
    /**
     * Child views of one row, filled once by getViewHolder and reused every time that row is
     * rebound.
     */
    public static class ViewHolder {
    	public LoaderImageView wvPlacePicture;    	
    	public TextView tvIndexOfPlace;
    	public TextView tvPlaceDesc;
    	public TextView tvPlaceAddress;
    	public TextView tvPlaceWereHere;
    	public TextView tvPlaceLikes;
    	public ImageView ivImageGender;
    	public TextView tvGenderPercent;
    	public TextView tvGenderType;
    	public ImageView ivImageRelationship;
    	public TextView tvRelationshipPercent;
    	public TextView tvRelationshipType;
    	public ImageView ivImageAverageAge;
    	public TextView tvAverageAge;
    	public TextView tvAverageAgeName;
    	public ImageView ivYelpLogo;
    	public LoaderRatingPage lrpRatingPage;
    }

}
