/*
 * Draws a TextView as a dropdown box, with a fill colour, a triangular arrow in the lower-right
 * corner and an optional inner border, and opens a ListPopupWindow of options when it is touched.
 * Every constructor calls init, which loads dimensions and colours, registers the view as its own
 * touch listener and builds the popup, so the popup exists before setOptions or
 * setCurrentSelection run. Options arrive through setOptions or setSelectorViewerInfo, which
 * create the ElementAdapter on first use. A tapped row updates currentSelection, is passed to the
 * registered onItemClickListener and then closes the popup. ElementAdapter reads currentSelection
 * from the enclosing spinner to decide which row is checked.
 */
package com.ralrerix.android.ui.view.selector;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.model.rw.RWSelectorDef;
import com.ralrerix.android.ui.adapter.BaseElementAdapter;
import com.ralrerix.android.ui.controller.SelectorViewerController;
import com.ralrerix.android.utils.FormatUtils;
import com.ralrerix.android.websdk.R;

public class DropDownSpinner extends TextView implements View.OnTouchListener {
	Path arrowPath;
	Paint paint;
	int paddingToTheEdgeForArrow;
	int arrowHeight;
	int arrowWidth;
	Context context;
	RWSelectorDef selectorDef;
	protected BaseElementAdapter listUpPopWindowAdapter;
	onItemClickListener itemClickListener;
	/**
	 * Index of the chosen option: the popup scrolls to it when shown and ElementAdapter checks the
	 * row at this position.
	 */
	protected int currentSelection;
	public ListPopupWindow popUpWindow;
	int strokeWidth;
	int bodyHeight;
	/**
	 * These literal colours are replaced by initDefaultColors during construction, so the resource
	 * colours are the ones the view starts with.
	 */
	int innerStrokeColor = 0xCCCDCDCD;
	int spinnerArrowColor = 0x99333333;
	int fillColor = 0xCCE3E3E3;
	Drawable drawable;
	SelectorViewerController selectorViewerController;

	public DropDownSpinner(Context context) {
		super(context);
		init(context);
	}

	public DropDownSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public DropDownSpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void initDefaultDimens() {
		paddingToTheEdgeForArrow = (int) getResources().getDimension(R.dimen.dropdown_selector_triangle_padding_to_edge);
		arrowHeight = (int) getResources().getDimension(R.dimen.dropdown_selector_triangle_length_of_side);
		arrowWidth = (int) getResources().getDimension(R.dimen.dropdown_selector_triangle_length_of_side);
		strokeWidth = (int) getResources().getDimension(R.dimen.dropdown_selector_body_inner_stroke_width);
		bodyHeight = (int) getResources().getDimension(R.dimen.dropdown_selector_body_height);
	}

	private void initDefaultColors() {
		innerStrokeColor = getResources().getColor(R.color.dropdown_selector_body_inner_stroke_default_color);
		spinnerArrowColor = getResources().getColor(R.color.dropdown_selector_body_triangle_default_color);
		fillColor = getResources().getColor(R.color.dropdown_selector_body_default_fill_color);
	}

	/**
	 * Stores the index so the next popup show and the adapter's checked row use it, and moves the
	 * popup's list selection right away.
	 */
	public void setCurrentSelection(int current) {
		currentSelection = current;
		if (popUpWindow != null) {
			popUpWindow.setSelection(currentSelection);
		}
	}

	/**
	 * The adapter is created and attached to the popup only on the first call, and later calls
	 * just swap its data; both paths end with setData and a refresh. Attaching relies on
	 * popUpWindow, which init creates in every constructor.
	 */
	public void setOptions(String[] options) {
		if (listUpPopWindowAdapter == null) {
			listUpPopWindowAdapter = new ElementAdapter(context,
					R.layout.dropdown_selector_option, options);
			popUpWindow.setAdapter(listUpPopWindowAdapter);
		}
		listUpPopWindowAdapter.setData(options);
		listUpPopWindowAdapter.notifyDataSetChanged();
	}

	/**
	 * Returns null until setOptions has run at least once.
	 */
	public BaseElementAdapter getAdaper() {
		return listUpPopWindowAdapter;
	}

	public void setOnItemClickListener(onItemClickListener listener) {
		itemClickListener = listener;
	}

	public ListPopupWindow getListPopupWindow() {
		return popUpWindow;
	}

	public void setSelectorDef(RWSelectorDef selectorDef) {
		this.selectorDef = selectorDef;
	}

	/**
	 * Anchored to this view, so the popup opens relative to the spinner; the horizontal offset and
	 * width are set later in onTouch, just before each show.
	 */
	void initPopUpWindow() {
		popUpWindow = new ListPopupWindow(context);
		popUpWindow.setAnchorView(this);
		popUpWindow.setModal(true);
		popUpWindow.setPromptPosition(ListPopupWindow.POSITION_PROMPT_ABOVE);
		popUpWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				playSoundEffect(SoundEffectConstants.CLICK);
				if (view != null) {
					view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED);
				}
				// Set before the listener runs, so if the listener refreshes the adapter, getView
				// already checks the newly chosen row.
				currentSelection = position;
				if (itemClickListener != null) {
					itemClickListener.processItemClick(parent, view, position, id);
				}
				// The listener may already have dismissed the popup (DropdownSelectorViewer does),
				// so this dismisses only if it is still showing.
				if(popUpWindow.isShowing())
	             popUpWindow.dismiss();
			}
		});
	}

	/**
	 * The controller's selection index is stored before setOptions runs, so the adapter refresh
	 * inside setOptions checks the right row.
	 */
	public void setSelectorViewerInfo(SelectorViewerController selectorViewerController){
		this.selectorViewerController = selectorViewerController;
		this.currentSelection = this.selectorViewerController.getSingleSelectionIndex();
		setOptions(this.selectorViewerController.getOptions());
	}
    
	/**
	 * Callback through which a chosen row is reported to the owner of the spinner.
	 */
	public interface onItemClickListener {
		public void processItemClick(AdapterView<?> parent, View view, int position, long id);
	}

	public void setSpinnerArrowColor(int color){
		spinnerArrowColor = color;
		this.invalidate();
	}

	public void setInnerStrokeColor(int color){
		innerStrokeColor = color;
		this.invalidate();
	}

	/**
	 * The arrow path is rebuilt on every draw because it depends on the current width and height.
	 * The arrow is filled white first and then in spinnerArrowColor, so a translucent arrow colour
	 * blends over white instead of the background. The inner stroke is drawn last, on top of the
	 * text.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		createArrowPath();
		paint.reset();
		paint.setStyle(Style.FILL);
		paint.setAntiAlias(true);
		paint.setColor(Color.WHITE);
		canvas.drawPath(arrowPath, paint);
		paint.setColor(spinnerArrowColor);
		canvas.drawPath(arrowPath, paint);
		drawInnerStroke(canvas);
	}

	/**
	 * Also sets the view background, so the fill shows behind the text; a colour of 0 leaves the
	 * background transparent.
	 */
	public void setSpinnerTextBackgroundColor(int color) {
		fillColor = color;
		this.setBackgroundColor(color);
		this.invalidate();
	}

	/**
	 * Checked, pressed and selected rows use the selected-text resource colour, and all other rows
	 * use the theme's textColorPrimary, which falls back to black. The empty state set matches
	 * every state, so it must stay last, because ColorStateList uses the first entry that matches.
	 */
	private ColorStateList getSelectionColorStateList() {
		int selectedColor = getResources().getColor(R.color.dropdown_selector_listpopupwindow_item_selected_text_color);
		int[] attrs = { android.R.attr.textColorPrimary };
		TypedArray ta = context.obtainStyledAttributes(attrs);
		int textColor = ta.getColor(0, Color.BLACK);
		ta.recycle();
		int[] colors = { selectedColor, selectedColor, selectedColor, textColor };
		int[][] states = { new int[] { android.R.attr.state_checked }, new int[] { android.R.attr.state_pressed }, new int[] { android.R.attr.state_selected },
				new int[] {} };
		ColorStateList csl = new ColorStateList(states, colors);
		return csl;
	}

	/**
	 * The strokeWidth loaded by initDefaultDimens is overwritten here with 1 dp, and the
	 * background takes the resource fill colour that initDefaultColors just loaded.
	 */
	private void init(Context context) {
		this.context = context;
		initDefaultDimens();
		initDefaultColors();
		strokeWidth = FormatUtils.dpsToPixelsInt(1, context);
		paint = new Paint();
		this.setOnTouchListener(this);
		initPopUpWindow();
		setBackgroundColor(fillColor);
	}

	/**
	 * Draws a stroked rectangle inset by strokeWidth - 1 at the top and left and by 1 at the right
	 * and bottom. For example, with a stroke of 2 px on a 200 x 40 view the rectangle is (1, 1,
	 * 199, 39).
	 */
	private void drawRect(Canvas canvas, int color){
		paint.reset();
		paint.setColor(color);
		paint.setStyle(Style.STROKE);
		paint.setStrokeWidth(strokeWidth);
	    Rect rect = new Rect(strokeWidth - 1, strokeWidth - 1, getWidth() - 1, getHeight() - 1);
		canvas.drawRect(rect, paint);
	}
	
	/**
	 * An innerStrokeColor of 0 turns the border off. DropdownSelectorViewer sets 0 when there is
	 * no fill. As with the arrow, white goes under the colour so translucent strokes sit over
	 * white.
	 */
	private void drawInnerStroke(Canvas canvas){
		if(innerStrokeColor != 0){
			drawRect(canvas, Color.WHITE);
			drawRect(canvas, innerStrokeColor);
		}
	}

	/**
	 * Builds a right triangle with the right angle at the bottom-right, inset
	 * paddingToTheEdgeForArrow from the right and bottom edges. For example, on a 200 x 40 view
	 * with sides of 10 and padding of 4, the points are (186, 36), (196, 26) and (196, 36).
	 */
	private void createArrowPath() {
		arrowPath = new Path();
		int arrowLeftDownX = getWidth() - arrowWidth - paddingToTheEdgeForArrow;
		int arrowLeftDownY = getHeight() - paddingToTheEdgeForArrow;
		arrowPath.moveTo(arrowLeftDownX, arrowLeftDownY);
		arrowPath.lineTo(arrowWidth + arrowLeftDownX, arrowLeftDownY - arrowHeight);
		arrowPath.lineTo(arrowWidth + arrowLeftDownX, arrowLeftDownY);
		arrowPath.close();
	}

	/**
	 * Width comes from normal TextView measurement, but height is always bodyHeight, whatever the
	 * measure spec or the text size.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(this.getMeasuredWidth(), bodyHeight);
	}

	/**
	 * Only ACTION_DOWN opens the popup, and returning true consumes every touch event. The popup's
	 * background padding (top plus bottom) shifts the popup left by half that amount and is added
	 * to its width. The width is clamped between 150 dp and 312 dp on phones or 600 dp on tablets.
	 * For example, at density 2 a 700 px spinner on a phone gives 624 px plus padding. The
	 * selection is set after show so the opened list lands on the current item.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		final int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			if (!popUpWindow.isShowing()) {
				drawable = popUpWindow.getBackground();
				Rect tempRect = new Rect();
				drawable.getPadding(tempRect);
				int totalPadding = tempRect.top + tempRect.bottom;
				popUpWindow.setHorizontalOffset((int) (-totalPadding * 0.5));
				int spinnerTextWidth = getWidth();
				int minWidth = FormatUtils.dpsToPixelsInt(150, context);
				int maxWidth;
				boolean isTablet = MstrApplication.getInstance().isTablet();
				if(isTablet){
					maxWidth = FormatUtils.dpsToPixelsInt(600, context);
				}else{
					maxWidth = FormatUtils.dpsToPixelsInt(312, context);
				}
				if (spinnerTextWidth < minWidth) {
					popUpWindow.setWidth(minWidth + totalPadding);
				} else if (spinnerTextWidth > maxWidth) {
					popUpWindow.setWidth(maxWidth + totalPadding);
				} else {
					popUpWindow.setWidth(spinnerTextWidth + totalPadding);
				}
				popUpWindow.show();
				popUpWindow.setSelection(currentSelection);
			}
			break;
		}
		return true;
	}
	
	/**
	 * Row adapter for the popup. The cast in getView requires each row built from
	 * dropdown_selector_option to be a CheckedTextView. Rows get the same 150 dp minimum and the
	 * 312 or 600 dp maximum width that onTouch uses for the popup, and a new ColorStateList is
	 * built for each row.
	 */
	protected class ElementAdapter extends BaseElementAdapter {


		public ElementAdapter(Context context, int textViewResourceId, String[] objects) {
			super(context, textViewResourceId, objects);
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CheckedTextView result = (CheckedTextView) super.getView(position, convertView, parent);
			boolean isSelected = false;
			if (DropDownSpinner.this.currentSelection == position) {
				isSelected = true;
			}
			result.setChecked(isSelected);
			result.setTextColor(getSelectionColorStateList());
			boolean isTablet = MstrApplication.getInstance().isTablet();
			if(isTablet){
				result.setMaxWidth(FormatUtils.dpsToPixelsInt(600, DropDownSpinner.this.context));
			}else{
				result.setMaxWidth(FormatUtils.dpsToPixelsInt(312, DropDownSpinner.this.context));
			}
			result.setMinWidth(FormatUtils.dpsToPixelsInt(150, DropDownSpinner.this.context));
			return result;
		}

	}
}
