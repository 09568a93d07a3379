/*
 * Builds one selectable list row with a title on the left. When the row is selected, a blue check
 * image sits at the right edge and the title turns blue to match. The selected flag is fixed at
 * construction and decides whether the image exists and how measurement shares out the width.
 */
package com.ralrerix.android.ui.view.grid;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff.Mode;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrerix.android.websdk.R;

public class GridMagnifyGlassListRowView extends GridMagnifyGlassListRowBaseView {
    private TextView mTitleView;
    private ImageView mImageView;
    /**
     * This also guards every use of mImageView, which exists only when the flag is true.
     */
    private boolean mIsSelected;

    public GridMagnifyGlassListRowView(Context iContext, String iTitle, boolean iSelected) {
        super(iContext);

        mIsSelected = iSelected;

        mTitleView = new TextView(iContext);
        mTitleView.setText(iTitle);
        mTitleView.setTextColor(Color.rgb(51, 51, 51));
        mTitleView.setTextSize(mFontSize);
        mTitleView.setGravity(Gravity.CENTER_VERTICAL);
        addView(mTitleView);

        if (iSelected) {
            mTitleView.setTextColor(Color.rgb(43, 172, 254));

            mImageView = new ImageView(iContext);
            mImageView.setImageResource(R.drawable.mstr_filter_panel_check);
            // SRC_ATOP tints the check's drawn pixels blue and leaves its transparent areas clear.
            mImageView.setColorFilter(Color.rgb(43, 172, 254), Mode.SRC_ATOP);
            addView(mImageView);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        mTitleView.layout(mPadding, 0, mPadding + mTitleView.getMeasuredWidth(), mTitleView.getMeasuredHeight());

        if (mIsSelected) {
            mImageView.layout(r - mPadding - mImageView.getMeasuredWidth(), 0, r - mPadding, mImageView.getMeasuredHeight());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int lWidth = MeasureSpec.getSize(widthMeasureSpec);
        int lHeight = mRowHeight;
        // Height is always the base row height, whatever the parent asks.
        setMeasuredDimension(lWidth, lHeight);

        if (!mIsSelected) {
            // Without the image, the title takes the full width minus the left and right padding.
            int lTitleWidth = lWidth - 2 * mPadding;
            mTitleView.measure(MeasureSpec.makeMeasureSpec(lTitleWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(lHeight, MeasureSpec.EXACTLY));
        }
        else {
            // For example, width 300, padding 16 and a 24-pixel image leave 300 − 48 − 24 = 228
            // for the title.
            int lTitleWidth = lWidth - 3 * mPadding;

            // The image keeps its natural width at full row height, and that width comes out of
            // the title's share.
            mImageView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(lHeight, MeasureSpec.EXACTLY));
            lTitleWidth -= mImageView.getMeasuredWidth();

            mTitleView.measure(MeasureSpec.makeMeasureSpec(lTitleWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(lHeight, MeasureSpec.EXACTLY));
        }
    }
}
