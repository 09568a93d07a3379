/*
 * Shows one rating star as an image chosen from its style and starred flag, and refreshes it
 * whenever either one is set. STAR switches between a selected and an unselected star, while DOT
 * shows a dot when not starred. The XML constructor also applies layout params read from the
 * attributes.
 */
package com.ralrerix.android.ui.view.transaction;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralrerix.android.websdk.R;

public class StarView extends ImageView {

    public enum StarStyle {
        STAR {
            @Override
            public int getImageResource(boolean starred) {
                return starred ? R.drawable.mstr_txn_selected_star : R.drawable.mstr_txn_unselected_star;
            }
        },
        DOT {
            @Override
            public int getImageResource(boolean starred) {
                return starred ? R.drawable.mstr_txn_selected_star : R.drawable.mstr_txn_star_dot;
            }
        };

        public abstract int getImageResource(boolean starred);
    }

    private StarStyle mStyle = StarStyle.STAR;
    /**
     * The image is not set until setStyle or setStarred is called.
     */
    private boolean mStarred;

    public StarView(Context context) {
        super(context);
    }

    public StarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // LinearLayout params read from the XML attributes
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(context, attrs);
        // Inflating with a null parent drops the layout attributes, so setting them here keeps the
        // XML size when the star is added to a LinearLayout.
        setLayoutParams(lp);
    }

    public static StarView fromXML(Context context) {
        return (StarView) LayoutInflater.from(context).inflate(R.layout.star_view, null);
    }

    public void setStyle(StarStyle style) {
        mStyle = style;
        updateUI();
    }

    public void setStarred(boolean starred) {
        mStarred = starred;
        updateUI();
    }

    private void updateUI() {
        int imgRes = mStyle.getImageResource(mStarred);
        setImageResource(imgRes);
    }
}
