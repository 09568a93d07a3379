/*
 * A numeric stepper: a text field between a decrement and an increment button, which moves a
 * double value by a fixed interval within a minimum and maximum. A tap steps once through onClick.
 * Holding a button starts a single-thread scheduler that posts a message every 200 ms to a
 * handler, which does the step. The touch listener, the click listener and the handler share
 * mUpdater and mTouchHappend to decide whether a release reports the value or a click still steps.
 * Every change redraws the text, shortened with an ellipsis to fit, and toggles the buttons at the
 * bounds.
 */
package com.ralrerix.android.ui.view.transaction;

import android.content.Context;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrerix.android.websdk.R;

import java.text.DecimalFormat;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class StepperViewBar extends LinearLayout implements View.OnClickListener, View.OnTouchListener {
	
	/**
	 * Receives the new value as the same string in both arguments, once per tap or once at the end
	 * of a held repeat.
	 */
	public IInputControlStepperDelegate mDelegate;
	
	public double mMinValue;
	public double mMaxValue;
	
	/**
	 * Its decimal places, as written by String.valueOf, also set how many fraction digits the text
	 * shows.
	 */
	public double mInterval;   //Step interval
	
	public double mCurValue;
	
	private TextView mTextView;
	
	private ImageButton mLeftBtn;
	private ImageButton mRightBtn;
	
	private int mImageDrawableWidth;
	private int mImageDrawableHeight;
	
	/**
	 * Alpha on the 0–255 scale of setAlpha(int); 76 is about 30 % opacity.
	 */
	public static int DISABLED_BTN_OPAQUE = 76; 
	
	/**
	 * Pixel width the shown text must fit; starts from a dimension resource and grows in
	 * scaleTextView.
	 */
	private int mTextAreaWidth;
	
	private static final int MSG_INC = 0;
	private static final int MSG_DEC = 1;
	
	/**
	 * Non-null only while a button is held and repeating; the click and the message handler both
	 * treat non-null as a repeat in progress.
	 */
	private ScheduledExecutorService mUpdater;
	
	private Handler mHandler;
	
	/**
	 * Set once the repeat has applied a step, so the release reports the value and the click after
	 * it does not step again.
	 */
	private boolean mTouchHappend = false;
	
	public StepperViewBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mTextAreaWidth = context.getResources().getDimensionPixelOffset(R.dimen.stepper_textarea_width);
		// The no-argument Handler binds to the constructing thread's looper, so steps and view
		// updates run there, not on the scheduler thread.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (mUpdater == null) {
					return;
				}
				mTouchHappend = true;
				switch (msg.what) {
				case MSG_INC:
				{
					StepperViewBar.this.incrCurValue();
					break;
				}
				case MSG_DEC:
				{
					StepperViewBar.this.decrCurValue();
					break;
				}
				}
				
				super.handleMessage(msg);
			}
		};
	}
	
	public static StepperViewBar fromXML(Context context) {
		// Inflated without a parent; setInitValue must run before other methods, since it looks up
		// the buttons and text view.
		return (StepperViewBar)LayoutInflater.from(context).inflate(R.layout.stepper_view_bar, null);
	}
	
	/**
	 * fontSize is in pixels. curValue is not clamped; setBtnState only disables a button whose
	 * bound it has reached or passed.
	 */
	public void setInitValue(double minValue, double maxValue, double interval, double curValue, float fontSize, IInputControlStepperDelegate delegate) {
		this.mLeftBtn = (ImageButton)findViewById(R.id.stepper_view_left_btn);
		this.mRightBtn = (ImageButton)findViewById(R.id.stepper_view_right_btn);
		this.mTextView = (TextView)findViewById(R.id.text_area);
		
		this.mImageDrawableWidth = this.mLeftBtn.getDrawable().getIntrinsicWidth();
		this.mImageDrawableHeight = this.mLeftBtn.getDrawable().getIntrinsicHeight();
		
		this.mMinValue = minValue;
		this.mMaxValue = maxValue;
		this.mInterval = interval;
		this.mCurValue = curValue;
		this.mDelegate = delegate;
		
		this.mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
		this.mTextView.setText(txtToDisplay(this.mTextView.getPaint()));
		
		setBtnState();
		this.mLeftBtn.setOnClickListener(this);
		this.mRightBtn.setOnClickListener(this);
		
		this.mLeftBtn.setOnTouchListener(this);
		this.mRightBtn.setOnTouchListener(this);
		
	}
	
	private void setBtnState() {
		if (this.mCurValue >= this.mMaxValue) {
			this.mRightBtn.setEnabled(false);
			this.mRightBtn.setAlpha(DISABLED_BTN_OPAQUE);
		} else {
			this.mRightBtn.setEnabled(true);
			this.mRightBtn.setAlpha(255);
		}
		
		if (this.mCurValue <= this.mMinValue) {
			this.mLeftBtn.setEnabled(false);
			this.mLeftBtn.setAlpha(DISABLED_BTN_OPAQUE);
		} else {
			this.mLeftBtn.setEnabled(true);
			this.mLeftBtn.setAlpha(255);
		}
	}
	
	public void refreshState() {
		setBtnState();
		invalidate();
	}
	
	private String getStringText() {
		// Interval 0.25 gives "0.25", so two fraction digits; interval 1.0 gives "1.0", so at most
		// one, and with minimum zero 5.0 shows as "5".
		int fractionDigits = getFractionDigitsWithString(String.valueOf(mInterval));
		
		DecimalFormat format = new DecimalFormat();
		format.setMaximumFractionDigits(fractionDigits);
		format.setMinimumFractionDigits(0);
		
		return format.format(this.mCurValue);
	}
	
	private int getFractionDigitsWithString(String str) {
		String[] strings = str.split("\\.");
		
		if (strings.length <= 1) {
			return  0;
		}
		
		return strings[1].length();
	}
	
	private String txtToDisplay(Paint paint) {
		String dotString = "...";
		String valueString = getStringText();
		
		int dotWidth = (int)paint.measureText(dotString);
		int oldStrWidth = (int)paint.measureText(valueString);
		
		// Binary search for the longest prefix that fits with the ellipsis: left is the longest
		// length known narrower than leftWidth, right the shortest known wider. With 10 px per
		// character, a 100 px area and a 12 px ellipsis, leftWidth is 88; "12345.678" tests
		// prefixes 4, 6, 7, 8, all narrower, and shows "12345.67...".
		if (oldStrWidth > this.mTextAreaWidth) {
			//Need to change a shorter string
			int leftWidth = this.mTextAreaWidth - dotWidth;
			
			int len = valueString.length();
			
			int left = -1;
			int right = len;
			int mid;
			int tempLen;
			
			while(left + 1 != right) {
				mid = left + ((right - left) / 2);
				
				String tempString = valueString.substring(0, mid);
				
				tempLen = (int)paint.measureText(tempString);
				
				if (tempLen < leftWidth) {
					left = mid;
				} else if (tempLen > leftWidth) {
					right = mid;
				} else {
					//Find it
					valueString = tempString + dotString;
					return valueString;
				}
				
			}
			
			valueString = valueString.substring(0, left) + dotString;
		}
		
		return valueString;
	}

	@Override
	public void onClick(View v) {
		
		// The touch listener runs before the button's own click handling, so on release
		// stopUpdating has already cleared mUpdater.
		if (mUpdater == null) {
		
			// Released before the first tick, nothing has stepped, so the click steps once and
			// reports; after a held repeat the flag is only cleared.
			if (!mTouchHappend) {
				if (v == mLeftBtn) {
					decrCurValue();
				} else if (v == mRightBtn) {
					incrCurValue();
				}
				
				String value = String.valueOf(mCurValue);
				
				mDelegate.onValueChanged(value, value);
			} else {
				mTouchHappend = false;
			}
		}
		
	}
	
	public void scaleInnerViews(float needScaleFactor, float textSize) {
		if (needScaleFactor <= 0f || needScaleFactor == 1f) {
			return;
		}
		this.scaleAnImageButton(this.mLeftBtn, needScaleFactor);
		this.scaleAnImageButton(this.mRightBtn, needScaleFactor);
		this.scaleTextView(needScaleFactor, textSize);
		
		// Keeps the cached size in step for a later call before layout: 33 × 1.5 = 49.5, plus 1 is
		// 50.5, truncated to 50.
		this.mImageDrawableWidth = (int) (this.mImageDrawableWidth * needScaleFactor + 1f);
		this.mImageDrawableHeight = (int) (this.mImageDrawableHeight * needScaleFactor + 1f);
	}
	
	private void scaleAnImageButton(ImageButton imageButton, float needScaleFactor) {
		ViewGroup.LayoutParams layoutParams = imageButton.getLayoutParams();
        
        int width = imageButton.getWidth();
        int height = imageButton.getHeight();
        
        // Before the first layout the button has no size, so the cached drawable size is used.
        if (width <= 0 || height <= 0) {
        	width = this.mImageDrawableWidth;
        	height = this.mImageDrawableHeight;
        }
        
        layoutParams.width = Math.round(width * needScaleFactor);
        layoutParams.height = Math.round(height * needScaleFactor);
        
        this.updateViewLayout(imageButton, layoutParams);
        imageButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
	}
	
	private void scaleTextView(float needScaleFactor, float textSize) {
		ViewGroup.LayoutParams textParams = this.mTextView.getLayoutParams();
        
        if (this.mTextView.getWidth() <= 0 || this.mTextView.getHeight() <= 0) {
        	textParams.width = Math.round(this.mTextAreaWidth * needScaleFactor);
            textParams.height = LayoutParams.WRAP_CONTENT;
        } else {
        
        	textParams.width = Math.round(this.mTextView.getWidth() * needScaleFactor);
        	textParams.height = Math.round(this.mTextView.getHeight() * needScaleFactor);
        }
        
        this.updateViewLayout(mTextView, textParams);
        
        this.mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        // Keeps txtToDisplay truncating against the scaled width.
        this.mTextAreaWidth = (int) (this.mTextAreaWidth * needScaleFactor + 1f);
	}
	
	private void startUpdating(boolean inc){
		// A second press while one scheduler runs keeps the running one.
		if (mUpdater != null){
			Log.e(this.getClass().getSimpleName(), "Another executor is still active");
			return;
		}

		mUpdater = Executors.newSingleThreadScheduledExecutor();
		mTouchHappend = false;
		// First step after 200 ms, then every 200 ms, so a shorter press never steps here.
		mUpdater.scheduleAtFixedRate(new UpdateValueTask(inc),200L,200L,TimeUnit.MILLISECONDS);
	}
	
	private void stopUpdating(){
		if (mUpdater == null || mUpdater.isShutdown())
			return;
		
		mUpdater.shutdown();
		mUpdater = null;
		// Drops steps already posted but not yet handled.
		mHandler.removeMessages(MSG_INC);
		mHandler.removeMessages(MSG_DEC);
		
		// Reports only if the repeat applied a step; a short press leaves that to onClick.
		if (mTouchHappend) {
			String value = String.valueOf(mCurValue);
			mDelegate.onValueChanged(value, value);
		}
	}
	
	/**
	 * Adds even at the top bound, then clamps into [min, max]. Reaching max disables the right
	 * button and ends any repeat; stopUpdating returns at once when none runs.
	 */
	protected void incrCurValue() {
		mCurValue += mInterval;
		if(mCurValue > mMaxValue) {
			mCurValue = mMaxValue;
		} else if (mCurValue < mMinValue) {
			mCurValue = mMinValue;
		}
		
		if (mCurValue == mMaxValue) {
			mRightBtn.setEnabled(false);
			mRightBtn.setAlpha(DISABLED_BTN_OPAQUE);
			stopUpdating();
		}
		
		if (mCurValue > mMinValue) {
			mLeftBtn.setEnabled(true);
			mLeftBtn.setAlpha(255);
		}
		
		mTextView.setText(txtToDisplay(mTextView.getPaint()));
	}
	
	/**
	 * Unlike incrCurValue, does nothing at or below the minimum.
	 */
	protected void decrCurValue() {
		if (mCurValue > mMinValue) {
			mCurValue -= mInterval;
			if (mCurValue < mMinValue) {
				mCurValue = mMinValue;
			} else if (mCurValue > mMaxValue) {
				mCurValue = mMaxValue;
			}
			
			if (mCurValue == mMinValue) {
				mLeftBtn.setEnabled(false);
				mLeftBtn.setAlpha(DISABLED_BTN_OPAQUE);
				stopUpdating();
			}
			
			if (mCurValue < mMaxValue) {
				mRightBtn.setEnabled(true);
				mRightBtn.setAlpha(255);
			}
			
			mTextView.setText(txtToDisplay(mTextView.getPaint()));
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		// ACTION_CANCEL counts as a release, so a gesture taken over by a parent still stops the
		// repeat.
		boolean isReleased = (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL);
		boolean isPressed = (event.getAction() == MotionEvent.ACTION_DOWN);
		
		
		if (v == mLeftBtn) {
			if (isPressed && mCurValue > mMinValue){
				this.startUpdating(false);
            }
            else if (isReleased || mCurValue <= mMinValue) {
                this.stopUpdating();
            }
		} else if (v == mRightBtn) {
			if (isPressed && mCurValue < mMaxValue) {
				this.startUpdating(true);
			} else if (isReleased || mCurValue >= mMaxValue) {
				this.stopUpdating();
			}
		}
		
		// Returning false lets the button handle the event too, so its pressed state and click
		// still happen.
		return false;
		
	}
	
	/**
	 * Runs on the executor thread. It only posts a message; the flag and the step itself are set
	 * on the handler's thread.
	 */
	private class UpdateValueTask implements Runnable {

        private boolean mInc;
        
        public UpdateValueTask(boolean inc){
            mInc = inc;
        }
        
        @Override
        public void run() {
            
            if (mInc){
                mHandler.sendEmptyMessage(MSG_INC);
            } else {
                mHandler.sendEmptyMessage(MSG_DEC);
            }
        }
    }

}
