/*
 * Supplies the padding, row height and font size that magnify-glass list rows share, read from
 * resources when each row is built.
 */
package com.ralrerix.android.ui.view.grid;

import android.content.Context;
import android.content.res.Resources;
import android.view.ViewGroup;

import com.ralrerix.android.websdk.R;

public abstract class GridMagnifyGlassListRowBaseView extends ViewGroup {
    protected int mPadding;
    protected int mRowHeight;
    protected int mFontSize;

    /**
     * Empty, to satisfy ViewGroup's abstract layout; each row subclass shown replaces it with its
     * own placement.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {}

    public GridMagnifyGlassListRowBaseView(Context iContext) {
        super(iContext);

        Resources lResource = iContext.getResources();
        mPadding = lResource.getDimensionPixelOffset(R.dimen.grid_action_menu_list_item_width_min_padding);
        // The dividing-line height is taken off the menu row height, so a row plus its divider
        // fills one menu row.
        mRowHeight = lResource.getDimensionPixelOffset(R.dimen.grid_action_menu_row_height) - lResource.getDimensionPixelOffset(R.dimen.grid_action_menu_row_dividing_line_height);
        mFontSize = lResource.getInteger(R.integer.grid_action_menu_tab_font_size);
    }
}
