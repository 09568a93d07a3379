/*
 * A horizontal row of radio buttons for a Likert scale, where each button is an inflated layout
 * holding a text label and a radio image. setRadioBtns builds one button per (label, value) pair,
 * all sharing the width equally, and checks the one matching the initial value. Clicks go to
 * checkAtIndex, which swaps the selected images and reports the pair's first string to the
 * listener. It stays silent until the user first moves away from the initial choice. scaleButtons
 * resizes labels and radio images on zoom.
 */
package com.ralrerix.android.ui.view.transaction;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrerix.android.websdk.R;

import java.util.ArrayList;

public class LikertScaleBar extends LinearLayout {
  /**
   * Index of the button matching the initial value, or -1 if none matched.
   */
  private int mInitRadioIndex;
  /**
   * -1 means no button is checked.
   */
  private int mCurrentCheckIndex = -1;
  /**
   * Stays false until the user picks a button other than the initial one, and is reset by
   * setRadioBtns.
   */
  private boolean mIsModified; /* is modified by user */
  private int mRadioCnt;
  private ArrayList<Pair<String, String>> mValueList;
  public float mFontSize;
  /* all radiobuttons (including label) should have the same width and height */
  private int mRadioButtonWidth;
  /**
   * Intrinsic size of the first radio image. It is the size used for scaling when the images have
   * not been laid out yet.
   */
  private int mRadioButtonHeight;

  /*
   * Since the scale bar allows the users to view all the options, only need to
   * monitor onChecked.
   */
  public interface OnCheckChangedListener {
    void onCheckChanged(String value);
  }

  /**
   * Must be set before any click that reports a change, since it is called without a null check.
   */
  public OnCheckChangedListener mOnCheckChangedListener;

  public LikertScaleBar(Context context) {
    super(context, null);
  }

  public LikertScaleBar(Context context, AttributeSet attrs) {
    super(context, attrs);
    setOrientation(HORIZONTAL);
  }

  /**
   * The root of the inflated layout must itself be a LikertScaleBar.
   */
  public static LikertScaleBar fromXML(Context paramContext) {
    return (LikertScaleBar) LayoutInflater.from(paramContext).inflate(R.layout.likert_scale_bar, null);
  }

  public int getRadioCnt() {
    return mRadioCnt;
  }

  /**
   * Child positions equal button indices, so this relies on setRadioBtns having added only the
   * buttons. Tapping the already-checked button changes nothing.
   */
  private void checkAtIndex(int index) {
    if (index != mCurrentCheckIndex) {
      // cancel previous checked button
      if (mCurrentCheckIndex != -1) {        
        LinearLayout l = (LinearLayout) getChildAt(mCurrentCheckIndex);
        ImageView radioImage = (ImageView) l.findViewById(R.id.radioImage);
        radioImage.setImageResource(R.drawable.mstr_selector_radiobutton_unselected);
      }
      // check the current button
      LinearLayout l = (LinearLayout) getChildAt(index);
      ImageView radioImage = (ImageView) l.findViewById(R.id.radioImage);
      radioImage.setImageResource(R.drawable.mstr_selector_radiobutton_selected);
      // invoke the change event
      String newValue = mValueList.get(index).first;
      // With initial index 2, a first tap on index 2 is ignored, while a tap on index 3 reports
      // and sets mIsModified. From then on every change reports, including a return to index 2.
      if (mIsModified) {
        mOnCheckChangedListener.onCheckChanged(newValue);
      }
      else if (!mIsModified && index != mInitRadioIndex) {
        mIsModified = true;
        mOnCheckChangedListener.onCheckChanged(newValue);
      }

      mCurrentCheckIndex = index;
    }

    invalidate();

    return;
  }

  public void setOnCheckChangedListener(OnCheckChangedListener listener) {
    mOnCheckChangedListener = listener;
  }
  
  /**
   * Clears the old buttons and every selection state before rebuilding, so this can be called
   * again with a new list.
   */
  public void setRadioBtns(ArrayList<Pair<String, String>> valueList, String initValue, float fontSize) {
    removeAllViews();
    mCurrentCheckIndex = -1;
    mInitRadioIndex = -1;
    mRadioCnt = valueList.size();
    mIsModified = false;
    mValueList = valueList;
    mFontSize = fontSize;

    for (int i = 0; i < mRadioCnt; i++) {
      String desc = valueList.get(i).first;
      LinearLayout radioBtnLayout = newRadioBtn();
      TextView textlabel = (TextView) radioBtnLayout.findViewById(R.id.textLabel);
      ImageView radioImage = (ImageView) radioBtnLayout.findViewById(R.id.radioImage);
      textlabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFontSize);
      textlabel.setText(desc);
      
      radioBtnLayout.setTag(i);
      
      // Zero width with weight 1 gives every button an equal share of the row.
      LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
      lParams.weight = 1;
      addView(radioBtnLayout, lParams);
      
      // Labels are compared with the initial value after removing every character except digits,
      // '.', ',' and '-'. For example, "Score 4" matches the label "4".
      if (desc.equals(initValue.replaceAll("[^0-9.,-]+", ""))) {
        mInitRadioIndex = i;
        mCurrentCheckIndex = i;
        radioImage.setImageResource(R.drawable.mstr_selector_radiobutton_selected);
      }
      radioBtnLayout.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          checkAtIndex((Integer)v.getTag());
        }
      });
      
      // The first button's image size is recorded as the scaling size for scaleButtons.
      if (i == 0) {
        Drawable imageDrawable = radioImage.getDrawable();
        mRadioButtonWidth = imageDrawable.getIntrinsicWidth();
        mRadioButtonHeight = imageDrawable.getIntrinsicHeight();
      }
    }
  }
    
  /**
   * A factor of exactly 1 or below zero changes nothing. The font size is set as given, not
   * multiplied.
   */
  public void scaleButtons(float needScaleFactor, float fontSize) {
    if (needScaleFactor == 1.0f || needScaleFactor < 0) {
      return;
    }
    
    for (int i = 0; i < mRadioCnt; i++) {
      View child = getChildAt(i);
      if (child instanceof LinearLayout) {
        LinearLayout radioBtnLayout = (LinearLayout)child;
        TextView textlabel = (TextView) radioBtnLayout.findViewById(R.id.textLabel);
        if (textlabel != null) {
          textlabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        }
        
        ImageView radioImage = (ImageView) radioBtnLayout.findViewById(R.id.radioImage);
        if (radioImage != null) {
          LayoutParams radioParams = (LayoutParams) radioImage.getLayoutParams();
          radioParams = (null == radioParams ? new LayoutParams(1, 1) : radioParams);

          // Laid-out images scale from their current size. Images not laid out yet scale from the
          // stored size.
          int radioWidth = radioImage.getWidth();
          int radioHeight = radioImage.getHeight();
          if (radioWidth > 0 && radioHeight > 0) {
            radioParams.width = Math.round(radioWidth * needScaleFactor);
            radioParams.height = Math.round(radioHeight * needScaleFactor);
          }
          else {
            radioParams.width = Math.round(mRadioButtonWidth * needScaleFactor);
            radioParams.height = Math.round(mRadioButtonHeight * needScaleFactor); 
          }
          
          radioBtnLayout.updateViewLayout(radioImage, radioParams);
        }
      }
    }
    
    // Adding 1 before truncating rounds the stored size up. For example, 32 × 1.5 gives 49.
    mRadioButtonWidth = (int)(mRadioButtonWidth * needScaleFactor + 1);
    mRadioButtonHeight = (int)(mRadioButtonHeight * needScaleFactor + 1);
    mFontSize = fontSize;
  }

  public LinearLayout newRadioBtn() {
    return (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.likert_radio_view, null);
  }
}
