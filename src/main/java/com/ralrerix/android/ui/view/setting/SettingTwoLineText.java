package com.ralrerix.android.ui.view.setting;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrerix.android.websdk.R;

/**
 * SettingTwoLineText is a two line text view.
 * It is written for caption and description of setting cell.
 */
public class SettingTwoLineText extends LinearLayout {
    private TextView titleView;
    private TextView descView;

    /**
     * Chains to the three-argument constructor with no attributes, so caption and description are
     * null and both lines start hidden.
     */
    public SettingTwoLineText(Context context) {
        this(context, null);
    }

    public SettingTwoLineText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SettingTwoLineText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Read caption and description from the styled attributes.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.SettingTwoLineText, 0, 0);

        // getString returns null when the attribute is absent; setTitle and setDescription treat
        // that as hidden.
        String caption = a.getString(R.styleable.SettingTwoLineText_caption);
        String description = a.getString(R.styleable.SettingTwoLineText_description);

        // Runs before recycle, since the strings must be read while the TypedArray is still valid.
        init(context, caption, description);
        a.recycle();
    }

    private void init(Context context, String caption, String description) {
        setOrientation(LinearLayout.VERTICAL);

        // create setting caption view.
        titleView = new TextView(context);
        titleView.setGravity(Gravity.LEFT);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
        // Visibility is decided before the view is added, so a blank caption never takes space.
        setTitle(caption);
        addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // create setting description view.
        descView = new TextView(context);
        descView.setGravity(Gravity.LEFT);
        descView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
        descView.setTextColor(context.getResources().getColor(R.color.setting_item_dark));
        // Long descriptions are cut to two lines; the title has no such limit.
        descView.setMaxLines(2);
        setDescription(description);
        addView(descView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // Get the selectable background drawable and set the background drawable.
        TypedArray attr = context.obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackground});
        setBackgroundDrawable(attr.getDrawable(0));
        attr.recycle();

        // Set padding on the root View, using the padding defined in the dimens.xml files.
        int padding = (int)context.getResources().getDimension(R.dimen.setting_item_padding);
        setPadding(padding, padding, padding, padding);
    }

    /**
     * Change caption of SettingView.
     * @param caption caption
     */
    public void setTitle(String caption) {
        // Whitespace-only captions count as empty and use GONE, so the row collapses to the
        // description alone.
        if (caption == null || caption.trim().length() == 0) {
            titleView.setVisibility(GONE);
        } else {
            titleView.setVisibility(VISIBLE);
            titleView.setText(caption);
        }
    }

    /**
     * Change caption with string id of SettingView.
     * @param resid caption string id
     */
    public void setTitle(int resid) {
        // Resolves the resource and applies the same blank-hides rule; an unknown id throws
        // Resources.NotFoundException.
        setTitle(getResources().getText(resid).toString());
    }

    /**
     * Change description of SettingView.
     * @param details description
     */
    public void setDescription(String details) {
        if (details == null || details.trim().length() == 0) {
            descView.setVisibility(GONE);
        } else {
            descView.setVisibility(VISIBLE);
            descView.setText(details);
        }
    }

    /**
     * Change description with string id of SettingView.
     * @param resid description string id
     */
    public void setDescription(int resid) {
        setDescription(getResources().getText(resid).toString());
    }

    /**
     * set enabled status to setting two line text view.
     * @param enabled true if enabled, false otherwise.
     *
     * If enabled is false, disable this view.
     */
    @Override
    public void setEnabled(boolean enabled) {
        // View.setEnabled does not reach child views, so both lines are set explicitly to follow
        // the row's state.
        super.setEnabled(enabled);
        titleView.setEnabled(enabled);
        descView.setEnabled(enabled);
    }

    /**
     * set the text size of the description text view
     * @param size The scaled pixel size.
     *
     */
    public void setDescriptionTextSize(float size) {
        // The one-argument TextView.setTextSize reads the value as sp, matching the 16sp set in
        // init.
        descView.setTextSize(size);
    }
}
