/*
 * Lays out a row of StarView children, where the rating is the number of leading stars that are
 * starred. Tapping a star, or dragging across the stars, sets the rating to that star's index plus
 * one and notifies the listener. The constructor adds no stars; setStarCount must run before
 * setRating, setStarStyle or scaleStars have anything to act on.
 */
package com.ralrerix.android.ui.view.transaction;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ralrerix.android.websdk.R;

public class StarRatingBar extends LinearLayout {

    private int mStarCount = 5;
    private StarView.StarStyle mStyle = StarView.StarStyle.STAR;

    public StarRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static StarRatingBar fromXML(Context context) {
        return (StarRatingBar) LayoutInflater.from(context).inflate(R.layout.star_rating_bar, null);
    }

    public int getStarCount() {
        return mStarCount;
    }

    public void setStarCount(int count) {
        // Old stars are discarded, so any previous rating and style on them is lost.
        removeAllViews();
        mStarCount = count;

        for (int i = 0; i < mStarCount; i++) {
            // New stars keep the style they are inflated with; setStarStyle applies mStyle only to
            // existing children, so call it after this.
            final View view = newStarView();
            addView(view);

            // click on child star view to set rating bar
            view.setOnClickListener(mChildClicked);
        }
        requestLayout();
    }

    public StarView.StarStyle getStarStyle() {
        return mStyle;
    }

    public void setStarStyle(StarView.StarStyle style) {
        mStyle = style;
        for (int i = 0; i < getChildCount(); i++) {
            ((StarView) getChildAt(i)).setStyle(mStyle);
        }
    }

    private View newStarView() {
        return StarView.fromXML(getContext());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Intercepting lets the bar follow a drag across its children; each move event is handled
        // on its own.
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            final float x = event.getX(), y = event.getY();
            onUserSliding(x, y);
        }
        return super.onTouchEvent(event);
    }

    /**
     * Reused for every move event instead of being allocated again.
     */
    private Rect mRect = new Rect();

    private void onUserSliding(float x, float y) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.getHitRect(mRect);
            // Hit rects are in this layout's coordinates, the same as the intercepted event; a
            // pointer over the third star calls setRating(3, true), and this repeats on every move
            // inside a star even when the rating is unchanged.
            if (mRect.contains((int) x, (int) y)) {
                int pos = i + 1;
                setRating(pos, true);
            }
        }
    }

    /**
     * position must be between 0 and the child count; 0 unstars every star.
     */
    public void setRating(int position, boolean notify) {
        for (int i = 0; i < position; i++) {
            ((StarView) getChildAt(i)).setStarred(true);
        }
        for (int i = position; i < getChildCount(); i++) {
            ((StarView) getChildAt(i)).setStarred(false);
        }
        if (notify) {
            notifyRatingChanged(position);
        }
    }

    private void notifyRatingChanged(int position) {
        if (mRatingChangedListener != null) {
            mRatingChangedListener.onRatingChanged(position);
        }
    }

    private OnClickListener mChildClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // indexOfChild is zero-based, so adding 1 turns it into the rating.
            int pos = indexOfChild(v);
            pos += 1;
            setRating(pos, true);
        }
    };

    public interface OnRatingChangedListener {
        void onRatingChanged(int position);
    }

    private OnRatingChangedListener mRatingChangedListener;

    public void setOnRatingChangedListener(OnRatingChangedListener listener) {
        mRatingChangedListener = listener;
    }

    /**
     * Scales from the star's current drawn size, so it needs a completed layout; a width of 40
     * with ratio 1.5 becomes 60, and repeated calls compound.
     */
    public void scaleStars(float needScaleRatio) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof StarView) {
                StarView starChild = (StarView) child;
                int newWidth = Math.round(starChild.getWidth() * needScaleRatio), newHeight = Math.round(starChild.getHeight() * needScaleRatio);
                ViewGroup.LayoutParams starParams = starChild.getLayoutParams();
                // The layout is updated only when the size actually changes.
                if (starParams.width != newWidth || starParams.height != newHeight) {
                    starParams.width = newWidth;
                    starParams.height = newHeight;
                    updateViewLayout(starChild, starParams);
                }
            }
        }
    }
}
