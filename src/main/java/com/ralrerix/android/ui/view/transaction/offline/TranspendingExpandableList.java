/*
 * Shows offline transactions grouped by document in an expandable list and adds a multi-select
 * edit mode over them. Groups and children come from the RWOfflineTransactionDef singleton through
 * the inner adapter, which registers itself with that singleton. A long press on a child starts
 * edit mode and selects it. Later taps toggle the selection, and outside edit mode a tap asks the
 * delegate to edit the item. The selection lives in mSelectedMap, keyed by "group child" strings;
 * getChildView reads it to paint backgrounds, deleteSelected hands it to the delegate, and
 * clearSelection empties it. The delegate must also be a TranspendingActivity, because it is cast
 * to one for the document id, the theme and dp conversions.
 */
package com.ralrerix.android.ui.view.transaction.offline;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.model.transaction.offline.RWOfflineTransactionDef;
import com.ralrerix.android.ui.Utils;
import com.ralrerix.android.utils.FormatUtils;
import com.ralrerix.android.websdk.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TreeMap;

/**
 * Expandable list of documents (groups) and their timestamped transactions (children), with
 * selection state kept here rather than in the data source.
 */
public class TranspendingExpandableList extends ExpandableListView {
    /**
     * One selected child, stored as the map value so that deleteSelected can rebuild group and
     * child index arrays without parsing the key string.
     */
    private class SelectedPair {
        int group;
        int child;
    };

    /**
     * Receives edit, delete, edit-mode and close callbacks; every adapter method that needs a
     * Context casts it to TranspendingActivity.
     */
    private TransPendingViewDelegate mDelegate;
    private Boolean isInEditMode = false;
    /**
     * Selection keyed by "group child", for example "3 0"; it stays null until the first long
     * press creates it.
     */
    private TreeMap<String, SelectedPair> mSelectedMap;
    private MyExpandableListAdapter mExpandableListAdapter;
    /**
     * Group whose arrow is animated in getGroupView; it is set by the initial expand and by each
     * group click.
     */
    private int lastIndex;
    /**
     * Created lazily in getGroupView; nothing in the shown code adds entries to it.
     */
    private ArrayList<Integer> expendGroupList;

    /**
     * Leaves the delegate and adapter null, so the selection and update methods need the
     * two-argument constructor.
     */
    public TranspendingExpandableList(Context context) {
        super(context);
    }

    /**
     * The adapter must be set before expandGroup, because the range check calls getGroupCount on
     * it.
     */
    public TranspendingExpandableList(Context context, TransPendingViewDelegate delegate) {
        super(context);
        mDelegate = delegate;
        mExpandableListAdapter = new MyExpandableListAdapter();

        setAdapter(mExpandableListAdapter);
        setGroupIndicator(null);

        RWOfflineTransactionDef def = RWOfflineTransactionDef.getInstance();
        // The delegate has to be a TranspendingActivity here or the cast throws
        // ClassCastException.
        String documentId = ((TranspendingActivity) delegate).getCurrentDocumentId();

        int groupIndex = def.getGroupIndexForDocument(documentId);
        // Expands the current document's group only when the returned index is a valid group, so a
        // negative "not found" value leaves every group collapsed.
        if( groupIndex >= 0 && groupIndex < mExpandableListAdapter.getGroupCount()) {
            this.expandGroup(groupIndex);
            lastIndex = groupIndex;
        }

        setOnGroupClickListener(new OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Records the tapped group so getGroupView rotates only its indicator; returning
                // false keeps the default expand and collapse behaviour.
                lastIndex = groupPosition;

                return false;
            }
        });

        setOnChildClickListener(new OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View view, int groupPosition,
                    int childPosition, long id) {

                // Same key format as the long-press handler, getChildView and removeSelect, so all
                // four stay in step.
                String keyString = groupPosition + " " + childPosition;

                // The null check covers edit mode without a map; when it fails, the tap falls
                // through to onEdit.
                if(isInEditMode && mSelectedMap != null) {
                    if(mSelectedMap.containsKey(keyString)) {
                        mSelectedMap.remove(keyString);
                        // Deselected rows go back to the normal list selector, and selected rows
                        // get the pressed drawable, matching what getChildView draws on rebind.
                        view.setBackgroundDrawable(getResources().getDrawable(R.drawable.mstr_groupby_list_selector));
                    } else {
                        SelectedPair pair = new SelectedPair();
                        pair.group = groupPosition;
                        pair.child = childPosition;
                        mSelectedMap.put(keyString, pair);
                        view.setBackgroundDrawable(getResources().getDrawable(R.drawable.mstr_groupby_list_pressed));
                    }

                    // Lets the delegate refresh its edit panel, for example the selected count
                    // from seletedCount.
                    mDelegate.updateEditMode();
                } else {
                    // Not in edit mode, edit the child
                    mDelegate.onEdit(groupPosition, childPosition);
                }

                return false;
            }
        });

        // Long press is the only way into edit mode; it decodes the id with the packed-position
        // helpers to tell group rows from child rows.
        setOnItemLongClickListener(new OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                int groupPos = -1, childPos = -1;
                int type = getPackedPositionType(id);
                if (type == PACKED_POSITION_TYPE_CHILD) {
                    // Apply selected to underlaying data
                    if(mSelectedMap == null) {
                        mSelectedMap = new TreeMap<String, SelectedPair>();
                    }

                    SelectedPair pair = new SelectedPair();
                    pair.group = groupPos = getPackedPositionGroup(id);
                    pair.child = childPos = getPackedPositionChild(id);

                    String keyString = "" + groupPos + " " + childPos;

                    // Putting an existing key again only replaces the pair, so a repeated long
                    // press never adds a duplicate.
                    mSelectedMap.put(keyString, pair);

                    // Apply selected to view
                    view.setBackgroundDrawable(getResources().getDrawable(R.drawable.mstr_groupby_list_pressed));

                    // The first selection switches edit mode on through the delegate; later long
                    // presses only refresh the panel.
                    if (!isInEditMode) {
                        isInEditMode = true;

                        mDelegate.enableEditMode(isInEditMode);
                    } else {
                        // already in edit mode, update the edit panel
                        mDelegate.updateEditMode();
                    }

                    // Returning true consumes the long press so the child-click listener does not
                    // also fire and toggle the row back off.
                    return true;
                }
                // Group rows are not consumed and do not enter edit mode.
                return false;
            }
        });
    }

    /**
     * Number of selected children; it relies on the map having been created by a long press.
     */
    public int seletedCount() {
        return mSelectedMap.size();
    }

    public Boolean inEditMode() {
        return isInEditMode;
    }

    /*
     * clear selection
     */
    public void clearSelection() {
        // Resets both the selection and edit mode, then redraws the visible rows so getChildView
        // repaints their backgrounds without the pressed state.
        mSelectedMap.clear();
        isInEditMode = false;

        this.invalidateViews();
    }

    public void update() {
        // Rebuilds rows from the singleton's current counts.
        mExpandableListAdapter.notifyDataSetChanged();

        // When no document has transactions left, the delegate is told to close this list.
        if(mExpandableListAdapter.getGroupCount() == 0) {
            // no group available, back to document list view
            mDelegate.onCloseListView();
        }
    }

    /**
     * Copies the selection into parallel arrays in the TreeMap's string key order, not numeric
     * order; for example "10 0" comes before "2 0". The delegate gets groups[i] and childs[i] as
     * one pair.
     */
    public void deleteSelected() {

        int[] groups = new int[mSelectedMap.size()];
        int[] childs = new int[mSelectedMap.size()];

        int i = 0;
        for (SelectedPair pair : mSelectedMap.values()) {
            groups[i] = pair.group;
            childs[i] = pair.child;
            i++;
        }

        mDelegate.onDelete(groups, childs);

        // clean the data
        mSelectedMap.clear();
        isInEditMode = false;
    }

    public void removeSelect(int group, int child) {
        // Builds the same "group child" key, so removeSelect(2, 5) drops "2 5"; an unselected pair
        // leaves the map unchanged.
        mSelectedMap.remove(group + " " + child);
    }


    // private functions

    private class MyExpandableListAdapter extends BaseExpandableListAdapter {

        /**
         * Shared data source for group names, counts, timestamps and pending flags.
         */
        RWOfflineTransactionDef def;

        public MyExpandableListAdapter() {
            def = RWOfflineTransactionDef.getInstance();
            // Registers this adapter with the data source.
            def.setOfflineTransactionListAdapter(this);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {

            // The child item is the display label built from the raw timestamp, not the timestamp
            // itself.
            String timesStampString = def.getTimestamp(groupPosition, childPosition);
            return transformTimeStamp(timesStampString);
        }

        /**
         * Parses "yyyy-MM-dd-HH-mm-ss" and picks a label from the gap to now. If parsing fails,
         * the raw string is returned unchanged and only the message is printed.
         */
        public String transformTimeStamp(String iTimeStamp) {
            String displayString = iTimeStamp;
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss",
                    Locale.getDefault());
            Date date = null;

            try {
                date = formatter.parse(iTimeStamp);
                Date now = new Date();
                // For example, a transaction 30 hours old gives a gap of 1 and is shown as
                // "Yesterday at HH:mm:ss".
                long gap = getGapDays(date, now);

                // Gap values come from getGapDays: 0 is labelled "Today", 1 is labelled
                // "Yesterday", and anything larger gets a full date.
                if (gap < 1) {
                    formatter = new SimpleDateFormat("'Today at' HH:mm:ss",
                            Locale.getDefault());
                    displayString = formatter.format(date);
                } else if (gap < 2) {
                    formatter = new SimpleDateFormat(
                            "'Yesterday at' HH:mm:ss", Locale.getDefault());
                    displayString = formatter.format(date);
                } else {
                    formatter = new SimpleDateFormat(
                            "MMM dd, yyyy 'at' HH:mm:ss", Locale.ENGLISH);
                    displayString = formatter.format(date);
                }
            } catch (Exception ex) {
                System.out.println(ex.getMessage());
            }
            return displayString;

        }

        /**
         * Counts whole 24-hour spans between the two instants, not calendar-day boundaries, and
         * takes the absolute value, so a future timestamp is treated like a past one; 23 hours
         * apart still gives 0.
         */
        public long getGapDays(Date date1, Date date2) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date1);
            long time1 = calendar.getTimeInMillis();
            calendar.setTime(date2);
            long time2 = calendar.getTimeInMillis();
            // 1000 * 3600 * 24 is 86,400,000 ms per day, which still fits in an int before the
            // long division.
            long between_days = (Math.abs(time1 - time2)) / (1000 * 3600 * 24);
            return between_days;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Child ids repeat across groups; the selection is keyed by the position strings
            // instead.
            return childPosition;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return def.getOfflineTransCountForGroup(groupPosition);
        }

        /**
         * Shared base style for group and child labels; callers then override padding, colour and
         * width.
         */
        public TextView getGenericView() {
            TextView textView = new TextView(getContext());
            textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            textView.setTextColor(Color.argb(255, 117, 117, 117));
            textView.setTextSize(18.0f);
            return textView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition,
                boolean isLastChild, View convertView, ViewGroup parent) {

            // A new TextView is built for every bind and convertView is ignored, so selection and
            // icon state always come from the current data.
            AbsListView.LayoutParams textlp = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT);
            TextView textView = getGenericView();
            textView.setLayoutParams(textlp);
            textView.setText(getChild(groupPosition, childPosition).toString());
            textView.setPadding(
                    (int) FormatUtils.dpsToPixels(40f,
                            (TranspendingActivity) mDelegate), (int) FormatUtils
                            .dpsToPixels(13f, (TranspendingActivity) mDelegate),
                    0, (int) FormatUtils.dpsToPixels(13f,
                            (TranspendingActivity) mDelegate));

            String keyString = groupPosition + " " + childPosition;
            // A null map means nothing has been selected yet, so every row gets the plain
            // background.
            if(mSelectedMap == null || !mSelectedMap.containsKey(keyString)) {
                textView.setBackgroundColor(Color.parseColor("#fcfcfc"));
            } else {
                textView.setBackgroundDrawable(getResources().getDrawable(R.drawable.mstr_groupby_list_pressed));
            }

            // Rows the data source reports as not pending get an error icon on the right.
            if(!def.getIsPending(groupPosition, childPosition)) {
                Drawable myIcon = getResources().getDrawable(R.drawable.mstr_prompt_error);
                // Adds the right drawable to the right side
                textView.setCompoundDrawablesWithIntrinsicBounds(null, null, myIcon, null);
            }

            // Shows the pressed drawable on touch down for feedback; returning false lets the
            // click and long-click listeners still run.
            textView.setOnTouchListener(new OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
                        v.setBackgroundDrawable(getResources().getDrawable(R.drawable.mstr_groupby_list_pressed));
                    }

                    return false;
                }
            });
            return textView;
        }

        @Override
        public Object getGroup(int groupPosition) {
            // Group label is the document name from the data source.
            String name = def.getDocumentNameForGroup(groupPosition);
            return name;
        }

        @Override
        public int getGroupCount() {
            // One group per document that has offline transactions.
            return def.getDocumentOfflineTransCount();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        @SuppressLint("UseValueOf")
        public View getGroupView(int groupPosition, boolean isExpanded,
                View convertView, ViewGroup parent) {

            // Group row is a RelativeLayout with three children: the name, the theme's indicator
            // arrow and the count.
            RelativeLayout lp = new RelativeLayout(getContext());
            AbsListView.LayoutParams listlp = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.MATCH_PARENT);
            lp.setLayoutParams(listlp);
            lp.setBackgroundColor(Color.parseColor("#f7f7f7"));

            // Layout parameters for the ExpandableListView
            // First Layer LayoutConfiguration.
            RelativeLayout.LayoutParams textlp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            TextView textView = getGenericView();
            textView.setLayoutParams(textlp);
            // On tablets the name gets a fixed 420 dp width; on phones it gets the device width
            // minus 70 dp. MaxLines and ellipsize then cut long names.
            if (MstrApplication.getInstance().isTablet()) {
                textView.setWidth((int) FormatUtils.dpsToPixels(
                        (420f), (TranspendingActivity) mDelegate));
            } else {
                textView.setWidth(Utils
                        .getDeviceWidth((TranspendingActivity) mDelegate)
                        - (int) FormatUtils.dpsToPixels((70f),
                                (TranspendingActivity) mDelegate));
            }
            textView.setText(getGroup(groupPosition).toString());
            textView.setPadding(
                    (int) FormatUtils.dpsToPixels(26f,
                            (TranspendingActivity) mDelegate),
                    (int) FormatUtils.dpsToPixels(13f,
                            (TranspendingActivity) mDelegate),
                    (int) FormatUtils.dpsToPixels(13f,
                            (TranspendingActivity) mDelegate),
                    (int) FormatUtils.dpsToPixels(13f,
                            (TranspendingActivity) mDelegate));
            textView.setTextColor(Color.parseColor("#333333"));
            textView.setMaxLines(1);
            textView.setEllipsize(TextUtils.TruncateAt.END);

            lp.addView(textView);


            // Layout parameters for the ExpandableListView
            // Second Layer LayoutConfiguration.
            Resources.Theme widgetTheme = ((TranspendingActivity) mDelegate)
                    .getTheme();
            TypedValue widgetIdValue = new TypedValue();

            // Takes the theme's default group indicator, because the list's own indicator is
            // turned off in the constructor and is drawn here instead.
            widgetTheme.resolveAttribute(android.R.attr.expandableListViewStyle,
                    widgetIdValue, true);
            TypedArray list = widgetTheme.obtainStyledAttributes(
                    widgetIdValue.resourceId,
                    new int[] { android.R.attr.groupIndicator });

            StateListDrawable groupIndicator = (StateListDrawable) list.getDrawable(0);
            // The TypedArray is recycled as soon as the drawable has been read.
            list.recycle();
            groupIndicator.setState(null);
            RelativeLayout.LayoutParams imgViewlp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            imgViewlp.addRule(RelativeLayout.CENTER_VERTICAL);
            imgViewlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            imgViewlp.setMargins(0, 0, (int) FormatUtils.dpsToPixels(10f,
                    (TranspendingActivity) mDelegate), 0);
            ImageView imgView = new ImageView(getContext());
            imgView.setLayoutParams(imgViewlp);
            // Shows whichever state image the StateListDrawable has as current, then rotates it to
            // show expansion.
            imgView.setImageDrawable(groupIndicator.getCurrent());
            lp.addView(imgView);

            if (expendGroupList == null) {
                expendGroupList = new ArrayList<Integer>();
            }
            // Only the group last tapped or first expanded gets the 200 ms rotation: 0 to 180
            // degrees when expanding, 180 to 0 when collapsing.
            if (getGroupCount() >= 1 && lastIndex == groupPosition) {
                RotateAnimation rotationAnimation = null;
                if (isExpanded) {
                    rotationAnimation = new RotateAnimation((float) 0.0,
                            (float) 180.0, Animation.RELATIVE_TO_SELF,
                            (float) 0.5, Animation.RELATIVE_TO_SELF, (float) 0.5);
                } else {
                    rotationAnimation = new RotateAnimation((float) 180.0,
                            (float) 0.0, Animation.RELATIVE_TO_SELF,
                            (float) 0.5, Animation.RELATIVE_TO_SELF, (float) 0.5);
                }
                if (rotationAnimation != null) {
                    rotationAnimation.setDuration(200);
                    rotationAnimation.setRepeatCount(0);
                    rotationAnimation.setRepeatMode(Animation.REVERSE);
                    // Keeps the final angle after the animation, so the arrow stays flipped on an
                    // expanded group.
                    rotationAnimation.setFillAfter(true);
                }
                imgView.setAnimation(rotationAnimation);
            }

            RelativeLayout.LayoutParams lpCountLayoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            lpCountLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            // Lines the count up with the right edge; the 50 dp right padding keeps it clear of
            // the arrow.
            lpCountLayoutParams.addRule(RelativeLayout.LEFT_OF, imgView.getId());

            TextView countTextView = new TextView(getContext());
            countTextView.setLayoutParams(lpCountLayoutParams);
            countTextView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            countTextView.setPadding(
                    (int) FormatUtils.dpsToPixels(13f,
                            (TranspendingActivity) mDelegate),
                    (int) FormatUtils.dpsToPixels(13f,
                            (TranspendingActivity) mDelegate),
                    (int) FormatUtils.dpsToPixels(50f,
                            (TranspendingActivity) mDelegate),
                    (int) FormatUtils.dpsToPixels(13f,
                            (TranspendingActivity) mDelegate));
            countTextView.setTextColor(Color.parseColor("#8c8c8c"));
            countTextView.setTextSize(18f);
            int childCount = getChildrenCount(groupPosition);
            // An empty group shows no number instead of "0".
            if(childCount > 0) {
                countTextView.setText("" + childCount);
            }

            lp.addView(countTextView);

            return lp;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Children must be selectable for the child-click listener to fire.
            return true;
        }

        @Override
        public boolean hasStableIds() {
            // Reports stable ids, which are the group position and the child position from
            // getGroupId and getChildId.
            return true;
        }
    }
}
