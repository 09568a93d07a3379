/*
 * Measures and lays out children without RelativeLayout's rule solving whenever every size
 * involved is a fixed pixel value or match_parent. onMeasure asks canMeasureBeSimplified whether
 * that holds. If it does, onMeasure gives each child exact specs and sets mIsSimplified; otherwise
 * it defers to RelativeLayout. onLayout reads that flag, so it relies on the measure pass that
 * came just before it. In the simplified case each child is pinned at its top-left padding plus
 * margins. Its own size is taken from layout params rather than from the measure specs the parent
 * passes in.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;

public class SimpleRelativeLayout extends RelativeLayout {
    /**
     * Written by every onMeasure call and read by the following onLayout, so both passes take the
     * same path.
     */
    private boolean mIsSimplified = false;
    /**
     * When set, canMeasureBeSimplified returns false at once, so RelativeLayout handles measuring
     * even if the layout qualifies.
     */
    private boolean mDisableSimplified = false;

    public SimpleRelativeLayout(Context context) {
        super(context);
    }
    
    public SimpleRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        boolean isSimple = canMeasureBeSimplified();
        int count = getChildCount();
        if (isSimple) {
            // if there is no RELATIVE_TO parameter in the view containers,
            // use much simple way to measure the view
            int[] dimension = new int[2];
            // Fills dimension with this layout's own width and height, taking the parent's
            // layout-param value on any match_parent axis.
            getUsedDimension(dimension);

            for (int i = 0; i < count; i++) {
                View child = getChildAt(i);
                // A child with a fixed size is measured at exactly that pixel value; the
                // match_parent checks below replace the spec built from the -1 constant.
                RelativeLayout.LayoutParams childlayoutParams = (LayoutParams) child.getLayoutParams();
                // initialize the height and width measure specs as EXACTLY
                int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(childlayoutParams.width, MeasureSpec.EXACTLY);
                int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(childlayoutParams.height, MeasureSpec.EXACTLY);

                if (isMatchParent(childlayoutParams.width)) {
                    // Match_parent children get the layout's size minus padding and margins; for
                    // example, width 600, padding 10+10 and margins 5+5 give an exact width of
                    // 570.
                    childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(dimension[0] - getPaddingLeft() - getPaddingRight() - childlayoutParams.leftMargin - childlayoutParams.rightMargin, MeasureSpec.EXACTLY);
                }
                if (isMatchParent(childlayoutParams.height)) {
                    childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(dimension[1] - getPaddingTop() - getPaddingBottom() - childlayoutParams.topMargin - childlayoutParams.bottomMargin, MeasureSpec.EXACTLY);
                }
                child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
            }
                
            //finally set dimension to new view
            setMeasuredDimension(dimension[0], dimension[1]);
            // This pass also measures GONE children and ignores the incoming specs.
            mIsSimplified = true;
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            mIsSimplified = false;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Only valid because onMeasure chose the simplified path in the same layout cycle; rules
        // were already ruled out, so each position depends only on padding, margins and size.
        if (mIsSimplified) {
            final int count = getChildCount();
            int[] dimension = new int[2];
            getUsedDimension(dimension);
            for (int i = 0; i < count; i++) {
                View child = getChildAt(i);
                if (child.getVisibility() != GONE) {
                    RelativeLayout.LayoutParams st =
                            (RelativeLayout.LayoutParams) child.getLayoutParams();

                    int lLeft = st.leftMargin + getPaddingLeft();
                    int lTop = st.topMargin + getPaddingTop();
                    int lRight = st.width + lLeft;
                    int lBottom = st.height + lTop;

                    // Match_parent stretches the child from its leading padding+margin to the far
                    // edge minus padding and margin, the same extent onMeasure gave it.
                    if (isMatchParent(st.width)) {
                        lLeft = getPaddingLeft() + st.leftMargin;
                        lRight = dimension[0] - getPaddingRight() - st.rightMargin;
                    }

                    if (isMatchParent(st.height)) {
                        lTop = getPaddingTop() + st.topMargin;
                        lBottom = dimension[1] -getPaddingBottom() - st.bottomMargin;
                    }

                    // A negative extent means the margins and padding exceed the available size;
                    // it is only logged, and the child is still laid out with those coordinates.
                    if (lRight < lLeft || lBottom < lTop) {
                        Log.v("View", "May be invalid layout parameter in SimpleRelativeLayout");
                    }

                    child.layout(lLeft, lTop, lRight, lBottom);
                }
            }
        } else {
            super.onLayout(changed, l, t, r, b);
        }
    }
    
    /**
     * judge whether the view measurement can be simplified or not;
     * 
     * @return true if the measurement can be simplified
     */
    private boolean canMeasureBeSimplified() {
        if (mDisableSimplified) {
            return false;
        }
        boolean isSimple = true;
        boolean isParentKnownDimen = false;
        boolean isSelfKnownDimen = false;
        
        boolean isSelfWidthKnown = false;
        boolean isSelfHeightKnown = false;
        boolean isSelfWidthMatchParent = false;
        boolean isSelfHeightMatchParent = false;
        int count = getChildCount();

        //first, check parent dimension
        ViewParent lParent = getParent();
        // The parent counts as known only when both of its layout-param dimensions are explicit
        // pixel values.
        if (lParent instanceof ViewGroup) {
            ViewGroup parentViewGroup = (ViewGroup) lParent;
            ViewGroup.LayoutParams parentLayoutParams = parentViewGroup.getLayoutParams();
            isSelfWidthKnown = isKnownLength(parentLayoutParams.width);
            isSelfHeightKnown = isKnownLength(parentLayoutParams.height);
            if (isSelfWidthKnown && isSelfHeightKnown) {
                // parent has both known width and height
                // check self dimension
                isParentKnownDimen = true;
            } else {
                isParentKnownDimen = false;
            }
        }

        //second, check self dimension
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        // Both of its own dimensions being fixed is enough on its own, whatever the parent
        // declares.
        if (isKnownLength(layoutParams.width) && isKnownLength(layoutParams.height)) {
            isSelfKnownDimen = true;
        } else {
           isSelfWidthMatchParent = isMatchParent(layoutParams.width);
           isSelfHeightMatchParent = isMatchParent(layoutParams.height);
        }
        
        //first and second, check parent and self
        if (!isSelfKnownDimen && !(
                isParentKnownDimen
                //handle parent and self can both known and match_parent
                && (isKnownLength(layoutParams.width) || isSelfWidthMatchParent) 
                && (isKnownLength(layoutParams.height) || isSelfHeightMatchParent))) {
            // Otherwise simplification needs a known parent, and each of its own axes must be
            // fixed or match_parent. With wrap_content on either axis, or a parent that is not a
            // ViewGroup, the layout falls back.
            isSimple = false;
        }

        //third, check child parameter
        if (isSimple) {
            View child;
            RelativeLayout.LayoutParams childlayoutParams;
            int[] rules;
            for (int i = 0; i < count; i++) {
                child = getChildAt(i);
                childlayoutParams = (LayoutParams) child.getLayoutParams();
                rules = childlayoutParams.getRules();
                // Any rule whose value is RelativeLayout.TRUE, such as a parent-alignment or
                // centering verb, sends the whole layout down the regular RelativeLayout path.
                if (rules != null && rules.length > 0) {
                    for (int j = 0; j < rules.length; j++) {
                        if (rules[j] == RelativeLayout.TRUE) {
                            isSimple = false;
                            break;
                        }
                    }
                    if (isSimple == false) {
                        break;
                    }
                }
                
                // Together the four cases accept a child exactly when neither axis is
                // wrap_content, for example 100x match_parent or match_parent x match_parent.
                if ((isMatchParent(childlayoutParams.width) && isKnownLength(childlayoutParams.height))
                  ||(isMatchParent(childlayoutParams.height) && isKnownLength(childlayoutParams.width))
                  ||(isMatchParent(childlayoutParams.width) && isMatchParent(childlayoutParams.height))
                  ||(isKnownLength(childlayoutParams.width) && isKnownLength(childlayoutParams.height))) {
                    continue;  //check next child
                } else {
                    isSimple = false;
                    break;
                }
            }
        }
        return isSimple;
    }

    private boolean isKnownLength(int length) {
        // Treats any value other than the MATCH_PARENT and WRAP_CONTENT constants, including 0, as
        // an explicit pixel size.
        return (length != LayoutParams.MATCH_PARENT ) && (length != LayoutParams.WRAP_CONTENT);
    }
    
    private boolean isMatchParent(int length) {
        return length == LayoutParams.MATCH_PARENT;
    }
    
    /**
     * get the view's used dimension in side current viewGroup
     * if width of height set as match_parent, convert it to parent
     * in this function only when in simple viewGroup can get self and parent layout param dimension properly
     * 
     * @param dimension store the return value 
     */
    private void getUsedDimension(int[] dimension) {
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        ViewGroup.LayoutParams parentLayoutParams = null;
        ViewParent lParent = getParent();
        if (lParent instanceof ViewGroup) {
            ViewGroup parentViewGroup = (ViewGroup) lParent;
            parentLayoutParams = parentViewGroup.getLayoutParams();
        }
        
        // Only meaningful after canMeasureBeSimplified returned true, which guarantees the
        // parent's layout params exist and are fixed on any match_parent axis.
        dimension[0] = layoutParams.width;
        dimension[1] = layoutParams.height;
        
        if (isMatchParent(dimension[0])) {
            dimension[0] = parentLayoutParams.width;
        }
        if (isMatchParent(dimension[1])) {
            dimension[1] = parentLayoutParams.height;
        }
    }

    /**
     * Changing this does not request a new layout; it takes effect on the next measure pass.
     */
    public void setDisableSimplified(boolean isDisabled) {
        mDisableSimplified = isDisabled;
    }
    
    /**
     * Reports which path the most recent measure pass took.
     */
    public boolean isSimplified() {
        return mIsSimplified;
    }
}
