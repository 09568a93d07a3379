/*
 * Base row view for a dynamic list. It inflates its content from the overridable inflateView in
 * the constructor, holds a DynamicListDataItem, and fills a header with title, summary and error
 * text. layoutViews first validates the item's answer, which sets errorMessageInView and notifies
 * any validation listener. It then lays out the header, which reads that message back through
 * getErrorMessageString. Subclasses change the layout, the summary text and touch feedback, and
 * can widen a child's touch area with extendTouchArea.
 */
package com.ralrerix.android.ui.view.dynamiclist;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrerix.android.model.prompt.ElementsPrompt;
import com.ralrerix.android.model.prompt.Prompt;
import com.ralrerix.android.model.prompt.ValuePromptBase;
import com.ralrerix.android.ui.model.DynamicListDataItem;
import com.ralrerix.android.websdk.R;

public abstract class DynamicListItemView extends LinearLayout {

    private DynamicListDataItem dataItem;
    protected String errorMessageInView;
    protected Prompt.SinglePromptValidationListener promptValidationListener;

    public DynamicListItemView(Context context) {
        super(context);

        // inflateView is overridable and runs here, before any subclass field initializers.
        // Overrides therefore must not depend on subclass state set in declarations or
        // constructors.
        View view = inflateView();
        addView(view);
    }

    public DynamicListDataItem getDataItem() {
        return dataItem;
    }

    public void setDataItem(DynamicListDataItem dataItem) {
        this.dataItem = dataItem;
    }

    public void layoutViews() {
        validateModelAnswer();
        layoutHeaderViews();
    }

    protected View inflateView() {
        return ((Activity) getContext()).getLayoutInflater().inflate(getHeaderLayoutResource(), this, false);
    }

    protected int getHeaderLayoutResource() {
        return R.layout.dynamic_list_item_header;
    }

    protected void layoutHeaderViews() {
        View headerView = findViewById(R.id.dynamic_list_item_header);
        if (headerView != null) {
            String summaryString = getSummaryString();
            // The error comes from the last validateModelAnswer call, which layoutViews makes just
            // before this. setDataItem must have been called, since the title is read from the
            // item.
            String errorMessageString = getErrorMessageString();

            TextView titleView = (TextView) headerView.findViewById(R.id.dynamic_list_item_name);
            if (titleView != null) {
                titleView.setText(dataItem.getTitle());
            }
            TextView summaryView = (TextView) headerView.findViewById(R.id.dynamic_list_item_summary);
            if (summaryView != null) {
                if (this.isEmpty(summaryString)) {
                    // An empty summary is removed from layout with GONE. An empty error below uses
                    // INVISIBLE and keeps its space, so the row does not grow when an error
                    // appears.
                    summaryView.setVisibility(View.GONE);
                } else {
                    summaryView.setVisibility(View.VISIBLE);
                    summaryView.setText(summaryString);
                }
            }

            TextView errorMessageView = (TextView) headerView.findViewById(R.id.dynamic_list_item_error_message);
            if (errorMessageView != null) {
                if (this.isEmpty(errorMessageString)) {
                    errorMessageView.setVisibility(View.INVISIBLE);
                } else {
                    errorMessageView.setVisibility(View.VISIBLE);
                    errorMessageView.setText(errorMessageString);
                }
            }
        }
    }

    private boolean isEmpty(String string) {
        return string == null || string.length() == 0;
    }

    private boolean isEmpty(TextView textView) {
        return textView == null || textView.getText() == null || textView.getText().length() == 0;
    }

    protected String getSummaryString() {
        return null;
    }

    protected String getErrorMessageString() {
        return errorMessageInView;
    }

    public boolean needFullTouchFeedBack() {
        return true;
    }

    public void setPromptValidationListener(Prompt.SinglePromptValidationListener listener) {
        promptValidationListener = listener;
    }

    /**
     * Returns true when there is no item, or when the item is neither a ValuePromptBase nor an
     * ElementsPrompt. The error text is cleared first, so a previously shown message disappears
     * once the answer is valid.
     */
    public boolean validateModelAnswer() {
        boolean validateResult = true;
        errorMessageInView = null;
        Context context = getContext();
        if (dataItem != null) {

            Resources resources = context.getResources();

            if (dataItem instanceof ValuePromptBase) {// for value prompt
                ValuePromptBase valuePrompt = (ValuePromptBase) dataItem;
                Prompt.ValuePromptValidateResult validateResultObject = valuePrompt.validateInput(valuePrompt.getAnswer());
                validateResult = validateResultObject.valid;
                if (!validateResult) {
                    // Each listed invalid reason maps to a message. Reasons not listed return
                    // false with no message, so the header shows no error.
                    switch (validateResultObject.invalidateReason) {
                        case EnumNoAnswerInRequired:
                            errorMessageInView = resources.getString(R.string.ANSWER_REQUIRED);
                            break;
                        case EnumLessThanDataTypeMinValue:
                        case EnumLessThanDefinedMinValue:
                            errorMessageInView = resources.getString(R.string.VALUE_TOO_SMALL);
                            break;
                        case EnumGreaterThanDataTypeMaxValue:
                        case EnumGreaterThanDefinedMaxValue:
                            errorMessageInView = resources.getString(R.string.VALUE_TOO_BIG);
                            break;
                        default:
                            errorMessageInView = null;
                            break;
                    }
                }

            } else if (dataItem instanceof ElementsPrompt) {// elements prompt
                ElementsPrompt elementsPrompt = ((ElementsPrompt) dataItem);
                Prompt.ElementsPromptValidateResult validateResultObject = elementsPrompt.validateAnswer(elementsPrompt
                        .getAnswer());
                validateResult = validateResultObject.valid;
                if (!validateResult) {
                    switch (validateResultObject.invalidReason) {
                        case EnumNoAnswerInRequired:
                            errorMessageInView = resources.getString(R.string.ANSWER_REQUIRED);
                            break;
                        case EnumAnswerTooMany:
                            // The limit from the result object fills the resource's format
                            // argument. For example, a maxAnswerCount of 3 is put into the
                            // CAN_ADD_SOME_AT_MOST text.
                            errorMessageInView = resources.getString(R.string.CAN_ADD_SOME_AT_MOST,
                                    validateResultObject.maxAnswerCount);
                            break;
                        case EnumAnswerTooFew:
                            errorMessageInView = resources.getString(R.string.SELECT_SOME_AT_LEAST,
                                    validateResultObject.minAnswerCount);
                            break;
                        default:
                            errorMessageInView = null;
                            break;
                    }
                }
            }
        }

        // The listener hears every validation, valid or not, including items of types that were
        // not checked.
        if (promptValidationListener != null) {
            promptValidationListener.onPromptValidated(this, validateResult);
        }
        return validateResult;
    }

    // set the touch area by set touch delegate.
    // you must pass a view which is a child of one view group.
    // touchWidth is the touch area you want to touch when touch the view
    // forceToTouchWidth decides whether to force the touch area to equal touchWidth.
    protected void extendTouchArea(final View view, final int touchWidth, final boolean forceToTouchWidth) {
        final ViewParent viewParent = view == null ? null : view.getParent();
        if (viewParent != null && viewParent instanceof ViewGroup) {
            final ViewGroup parentView = (ViewGroup) viewParent;
            // Posted to the parent so the hit rect is measured after layout. Called before layout,
            // the rect would still be empty.
            parentView.post(new Runnable() {
                @Override
                public void run() {
                    Rect rect = new Rect();
                    view.getHitRect(rect);

                    int increaseLeft = 0;
                    int increaseRight = 0;
                    if (rect.width() < touchWidth) {
                        // Any shortfall is split evenly between both sides, and integer division
                        // drops an odd pixel. For example, a 40px view with touchWidth 100 gets
                        // 30px on each side.
                        increaseLeft = increaseRight = (touchWidth - rect.width()) / 2;
                        // When forced, growth blocked by one parent edge is moved to the other
                        // side, within the parent. Example: left 10, right 50, parent width 300,
                        // touchWidth 100. Left growth is capped at 10, and right becomes min(250,
                        // 100 - 10 - 40) = 50, giving a span of 0 to 100.
                        if (forceToTouchWidth) {
                            if (rect.left - increaseLeft < 0) {
                                increaseLeft = rect.left;
                                increaseRight = Math.max(
                                        0,
                                        Math.min(parentView.getWidth() - rect.right, touchWidth - increaseLeft
                                                - rect.width()));
                            }
                            if (rect.right + increaseRight > parentView.getWidth()) {
                                increaseRight = parentView.getWidth() - rect.right;
                                increaseLeft = Math.max(0,
                                        Math.min(rect.left, touchWidth - increaseRight - rect.width()));
                            }
                        }
                    }
                    // Vertically the area always spans the parent's full height, even when the
                    // width needs no change.
                    rect.top = 0;
                    rect.left -= increaseLeft;
                    rect.bottom = parentView.getHeight();
                    rect.right += increaseRight;
                    // A ViewGroup holds a single TouchDelegate, so this replaces any earlier one
                    // on the same parent. Only one child per parent can be extended this way.
                    parentView.setTouchDelegate(new TouchDelegate(rect, view));
                }
            });
        }
    }
}
