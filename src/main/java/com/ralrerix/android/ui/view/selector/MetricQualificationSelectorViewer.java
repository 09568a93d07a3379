/*
 * Shows a metric qualification control: a dropdown of comparison functions plus one or two value
 * fields. It sends the chosen function and values as one selection string through the inherited
 * handleSelection. newContentView builds the option tables, picks the function type and starting
 * option from the selector, fills saved values and lays out the fields. Spinner item clicks and
 * the keyboard's Done action both go through processEditorActionWhenDone, which checks the input
 * with regular expressions before manipulation encodes and submits it. currentFunctionSelection is
 * the shared state: it indexes both the option labels and the parallel enum tables, and
 * getFunctionEnumValue reads it to drive layout, validation and encoding.
 */
package com.ralrerix.android.ui.view.selector;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrerix.android.model.EnumDSSXMLFunction;
import com.ralrerix.android.model.EnumWebFunctionType;
import com.ralrerix.android.model.EnumWebMRPFunction;
import com.ralrerix.android.ui.adapter.BaseElementAdapter;
import com.ralrerix.android.ui.controller.SelectorViewerController;
import com.ralrerix.android.utils.FormatUtils;
import com.ralrerix.android.websdk.R;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MetricQualificationSelectorViewer extends SelectorViewer implements TextView.OnEditorActionListener, View.OnFocusChangeListener, DropDownSpinner.onItemClickListener {
	/**
	 * Dropdown index used when the selector has no function (a negative value); position 3 is the
	 * fourth label, the one from OPERATOR_GREATER_EQUAL in getFunctionOptions.
	 */
	private static int defaultFunctionIndex = 3;
	
	private DropDownSpinner functionSpinner;
	private EditText conditionOne;
	private EditText conditionTwo;
	private View emptySpinner;
	
	/**
	 * Set from getFunctionType; it picks the option list, the validation patterns and which
	 * between-style functions need a second value.
	 */
	private int functionType;
	/**
	 * Position in the dropdown; it indexes both the label array and one of the parallel enum
	 * tables, so it must stay below that table's length (12 generic, 10 rank or percent).
	 */
	private int currentFunctionSelection;

	public ListPopupWindow popUpWindow;
	
	/**
	 * Static and rebuilt by each newContentView, so all instances share them. Each holds, at the
	 * same index as a dropdown label, the function enum value sent for that label.
	 */
	private static int[] genericFunctionEnumValues;
	private static int[] rankAndPercentHighestFunctionEnumValues;
	private static int[] rankAndPercentLowestFunctionEnumValues;
	
	private BaseElementAdapter funsAdapter;
	
	private boolean functionSelectionChanged = true;
	
	/**
	 * Set when the first value field gains focus and cleared after a valid submit, so
	 * updateQualificationLayout can give focus back to that field after the layout changes.
	 */
	private boolean focusBefore = false;
	
	/**
	 * Condition count (0, 1 or 2) from the last layout pass; updateQualificationLayout compares
	 * against it to clear the second field only when that field newly appears.
	 */
	private int lastConditions = 1;
	
	public MetricQualificationSelectorViewer(Context context,
			SelectorViewerController selectorViewerController) {
		super(context, selectorViewerController);
		this.lastConditions = this.getConditionNumber();
	}

	// maps the index of each function option to its function enum value
	private void buildIndexToEnumFunctionMapRelation() {
		// The generic table has 12 entries, one per label; the two rank/percent tables have 10,
		// matching the list without the two null tests.
		genericFunctionEnumValues = new int[] {
				6, 7, 8, 10, 9, 11, 17, 44, 22, 57, 54, 55};
		
		rankAndPercentHighestFunctionEnumValues = new int[] {
				15, 16, 4, 18, 20, 1, 13, 14, 22, 24
		};
		
		rankAndPercentLowestFunctionEnumValues = new int[] {
				7, 8, 5, 17, 19, 2, 3, 6, 21, 23
		};
	}
	
	/**
	 * Uses the selector's own type when positive. Otherwise condition type 0 gives generic, 1 and
	 * 2 give rank, 3 and 4 give percent. Anything else gives 0, for which getFunctionOptions
	 * returns null.
	 */
	private int getFunctionType() {
		int type = 0;
		
		if (selector.getFunctionType() > 0) {
			type = selector.getFunctionType();
		} else {
			switch (selector.getMetricConditionType()) {
			case 0:
				type = EnumWebFunctionType.WebFunctionTypeGeneric;
				break;
				
			case 1:
			case 2:
				type = EnumWebFunctionType.WebFunctionTypeRankQual;
				break;
				
			case 3:
			case 4:
				type = EnumWebFunctionType.WebFunctionTypePercentQual;
				break;
			default:
					
				break;
			}
		}
		
		return type;
	}
	
	/**
	 * Reverse of the tables: turns an enum value into a dropdown index. Under the rank type, enum
	 * 14 gives 7 from the highest table, and enum 3 (not in it) gives 6 from the lowest table. An
	 * unknown value gives 0.
	 */
	private int getFunctionDropdownIndex(int whichFunction) {
		int result = 0;
		
		
		// No function is set yet, so start on the default option.
		if (whichFunction < 0) {
			result = MetricQualificationSelectorViewer.defaultFunctionIndex;
		} else {
			switch (functionType) {
			case EnumWebFunctionType.WebFunctionTypeGeneric:
				for (int i = 0; i < genericFunctionEnumValues.length; i++) {
					if (whichFunction == genericFunctionEnumValues[i]) {
						result = i;
						return result;
					}
				}
				
				break;
			// The highest table is searched first, then the lowest; the index is the same position
			// in either table.
			case EnumWebFunctionType.WebFunctionTypeRankQual:
			case EnumWebFunctionType.WebFunctionTypePercentQual:
				for (int i = 0; i < rankAndPercentHighestFunctionEnumValues.length; i++) {
					if (whichFunction == rankAndPercentHighestFunctionEnumValues[i]) {
						result = i;
						return result;
					}
				}
				
				for (int i = 0; i < rankAndPercentLowestFunctionEnumValues.length; i++) {
					if (whichFunction == rankAndPercentLowestFunctionEnumValues[i]) {
						result = i;
						return result;
					}
				}
				
			default:
				
				break;
			}
		}
		
		return result;
	}
	
	@Override
	protected View newContentView() {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout view = (LinearLayout) inflater.inflate(R.layout.metric_condition_selector_body, this, false);
		functionSpinner = (DropDownSpinner) view.findViewById(R.id.functionSelection);
		
		// Must come before getFunctionDropdownIndex below, which scans these tables.
		buildIndexToEnumFunctionMapRelation();

		TextWatcher textWatcher = new TextWatcher() {
			public void afterTextChanged(Editable s) {
				// Null when neither field has focus, in which case checkValidationWhileInputing
				// changes nothing.
				EditText editText = whichOneIsInputing();

				checkValidationWhileInputing(editText);
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}
		};
		conditionOne = (EditText) view.findViewById(R.id.condition);
		conditionOne.setOnEditorActionListener(this);
		conditionOne.setOnFocusChangeListener(this);
			// One watcher serves both fields; as text changes it checks whichever field has focus
			// and shows or clears the error icon.
			conditionOne.addTextChangedListener(textWatcher);
		
		conditionTwo = (EditText) view.findViewById(R.id.condition2);
		conditionTwo.setOnEditorActionListener(this);
			conditionTwo.addTextChangedListener(textWatcher);
		    
		emptySpinner = view.findViewById(R.id.emptySpinner);
		
		// functionType must be set before the index lookup and setupSpinner, which both switch on
		// it.
		functionType = getFunctionType();
		currentFunctionSelection = getFunctionDropdownIndex(selector.getFunction());
		hasTwoConditions(currentFunctionSelection);
		// Recomputed now that currentFunctionSelection is known, for updateQualificationLayout's
		// comparison.
		lastConditions = getConditionNumber();
		
        // updateQualificationLayout below resets field one to plain text input whenever that field
        // is shown.
        conditionOne.setInputType( InputType.TYPE_NUMBER_FLAG_DECIMAL);
		
		setupSpinner();
		updateQualificationLayout();
    	
		// Saved values are filled in only when a function is set and it takes values.
		if ( !(selector.getFunction() < 0) && !hasNullCondition()) {
			boolean[] isIntOrDouble = new boolean[1];
			// getRangesForMetricSelector fills isIntOrDouble[0]; when it is true the values are
			// cast to int, so 3.0 shows as "3" and 2.7 as "2".
			double[] initConditionValues = getRangesForMetricSelector(isIntOrDouble);
			if (initConditionValues != null) {
				// Apply the values to the controls
				int size = initConditionValues.length;
				if (size >= 1) {
					if ( isIntOrDouble[0]) {
						conditionOne.setText("" + ((int) initConditionValues[0]));
					} else {
						conditionOne.setText("" + initConditionValues[0]);
					}
				}
				// A second value is shown only if the saved range has two entries.
				if (size >= 2) {
					if ( isIntOrDouble[0]) {
						conditionTwo.setText("" + ((int) initConditionValues[1]));
					} else {
						conditionTwo.setText("" + initConditionValues[1]);
					}
				}
			}
    	}
		return view;
	}
	
	/**
	 * Needs a generic, rank or percent functionType, since other types have no option list to
	 * index.
	 */
	private void setupSpinner()
	{
		functionSpinner.setSelectorViewerInfo(this.getSelectorViewerController());
		functionSpinner.setSelectorDef(selectorDef);
		functionSpinner.setCurrentSelection(currentFunctionSelection);
		functionSpinner.setOnItemClickListener(this);
		// The stored index picks the visible label before the full option list is given to the
		// spinner.
		String text = getFunctionOptions(functionType)[currentFunctionSelection];
		functionSpinner.setText(text);
		FormatUtils.applyTextFormatInSelector(selectorViewerController, selectorDef.getFormat(), functionSpinner);
		functionSpinner.setSingleLine(true);
		functionSpinner.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
		functionSpinner.setPadding((int)getResources().getDimension(R.dimen.dropdown_selector_body_left_padding), 0, 0, 0);
		functionSpinner.setGravity(Gravity.CENTER_VERTICAL);
		functionSpinner.setOptions(getFunctionOptions(functionType));

		// Empty format won't set the fill color
		if (selectorDef.getFormat().hasProperty("FillColor") && selectorDef.getFormat().getLongProperty("FillColor") > 0) {
			int bgColor = FormatUtils.getColorProperty(context, selectorDef.getFormat(), "FillColor");
			functionSpinner.setSpinnerTextBackgroundColor(bgColor);

			//inner border line in dropdown selector
			int innerBorderColor = (0x00FFFFFF & bgColor) | getResources().getColor(R.color.dropdown_selector_fill_color_Alpha_mask);
			
			functionSpinner.setInnerStrokeColor(innerBorderColor);
		}
		if (selectorDef.getFormat().hasProperty("color")) {
			int fontColor = FormatUtils.getColorProperty(context, selectorDef.getFormat(), "color");
			functionSpinner.setSpinnerArrowColor(fontColor);
		}

		
		emptySpinner.setVisibility(View.INVISIBLE);
	}
	
	private void manipulation(boolean fromWhere) {
		boolean sendRequest = false;
		boolean closeSoftKeyBoard = true;
		String currentSelection = "";
		currentSelection += this.functionType;
		currentSelection += ";";
		int whichFunction = this.getFunctionEnumValue();
		currentSelection += whichFunction;
		currentSelection += ";";

		boolean notShowConditions = this.hasNullCondition();
		if (notShowConditions) {
			currentSelection += "\u001e";
			sendRequest = true;
		} else {
			String condtionOneString = conditionOne.getText().toString();
			if (condtionOneString == null || condtionOneString.equals("")) {
				closeSoftKeyBoard = true;
			} else {
				// Values are split on commas without trimming. Under the percent type each gets a
				// "%" unless it already holds one.
				String[] selectedValues = condtionOneString.split(",");
				for (int i = 0, length = selectedValues.length; i < length; i++) {
					if (this.functionType == EnumWebFunctionType.WebFunctionTypePercentQual && !selectedValues[i].contains("%")) {
						selectedValues[i] = selectedValues[i] + "%";
					}
					
					currentSelection += selectedValues[i];
					currentSelection += "\u001e";
				}
				// Takes the enum value, not the dropdown index.
				boolean isTwoConditions = this.hasTwoConditions(whichFunction);
				if (isTwoConditions) {
					String conditionTwoString = conditionTwo.getText().toString();
					if (conditionTwoString == null || conditionTwoString.equals("")) {
						closeSoftKeyBoard = true;
					} else {
						sendRequest = true;
						
						if (this.functionType == EnumWebFunctionType.WebFunctionTypePercentQual && !conditionTwoString.contains("%")) {
							conditionTwoString = conditionTwoString + "%";
						}
						
						currentSelection += conditionTwoString;
					}
				} else {
					sendRequest = true;
				}
			}
		}

		// closeSoftKeyBoard stays true on every path, so only fromWhere decides; a dropdown click
		// passes true and keeps the keyboard.
		if (!fromWhere && closeSoftKeyBoard) {
			// hide the keyboard
			this.closeSoftKeyBoard();
		}

		if (sendRequest) {
			super.handleSelection(selectorDef, currentSelection, null);	
		}
	}
	
	/**
	 * Casts context to Activity, so it needs an Activity context. After hiding the keyboard it
	 * also clears focus from both fields.
	 */
	private void closeSoftKeyBoard() {
		// hide the keyboard
		Window myActivity = ((Activity) context).getWindow();
		InputMethodManager imm = (InputMethodManager) ((Activity) context).getSystemService(Context.INPUT_METHOD_SERVICE);
		View currentFocus = myActivity.getCurrentFocus();
		if (currentFocus != null) {
			imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
		}
		
		conditionOne.clearFocus();
		conditionTwo.clearFocus();
	}
	
	/**
	 * Chooses the table from the metric condition type: 0 uses generic, 1 and 3 the highest table,
	 * 2 and 4 the lowest, and anything else gives -2. For example, condition type 0 at index 3
	 * gives generic[3] = 10.
	 */
	private int getFunctionEnumValue() {
		int functionEnum = -2;
		switch (this.selector.getMetricConditionType()) {
		case 0:
			functionEnum = genericFunctionEnumValues[currentFunctionSelection];
			break;

		case 1:
		case 3:
			functionEnum = rankAndPercentHighestFunctionEnumValues[currentFunctionSelection];
			break;
			
		case 2:
		case 4:
			functionEnum = rankAndPercentLowestFunctionEnumValues[currentFunctionSelection];
		default:
			
			break;
		}
		
		return functionEnum;
	}
	
	/**
	 * Takes a function enum value and tells whether it needs a second field. Generic types match
	 * their between-style values, rank and percent match the four between variants, and any other
	 * type gives false.
	 */
	private boolean hasTwoConditions(int function)
	{
		boolean result = false;

		switch (functionType) {
		case EnumWebFunctionType.WebFunctionTypeGeneric:
			switch (function) {
			case EnumDSSXMLFunction.DssXmlFunctionBetween:
			case 19:
			case 20:
			case EnumDSSXMLFunction.DssXmlFunctionBetweenEnhanced:
			case EnumDSSXMLFunction.DssXmlFunctionNotBetween:
				result = true;
			}
			break;

		case EnumWebFunctionType.WebFunctionTypeRankQual:
		case EnumWebFunctionType.WebFunctionTypePercentQual:
			switch (function) {
			case EnumWebMRPFunction.WebMRPFunctionBetween:
			case EnumWebMRPFunction.WebMRPFunctionNotBetween:
			case EnumWebMRPFunction.WebMRPFunctionBetweenDescending:
			case EnumWebMRPFunction.WebMRPFunctionNotBetweenDescending:
				result = true;
			}
			break;

		default:
			break;
		}

		return result;
	}
	
	/**
	 * Gives 0 for null tests, 2 for functions hasTwoConditions accepts, otherwise 1; layout and
	 * validation both use this count.
	 */
	private int getConditionNumber() {
		int conditionNumber = 1;
		
		int functionEnumValue = getFunctionEnumValue();

		if (hasNullCondition()) {
			conditionNumber = 0;
		} else if (hasTwoConditions(functionEnumValue)) {
			conditionNumber = 2;
		} else {
			conditionNumber = 1;
		}
		
		return conditionNumber;
	}
	
	/**
	 * Only the generic type has null tests: IsNull and IsNotNull, the last two generic options.
	 */
	private boolean hasNullCondition() {
		boolean result = false;
		
		if (this.functionType == EnumWebFunctionType.WebFunctionTypeGeneric) {
			int functionEnumValue = getFunctionEnumValue();

			if (functionEnumValue == EnumDSSXMLFunction.DssXmlFunctionIsNull || functionEnumValue == EnumDSSXMLFunction.DssXmlFunctionIsNotNull) {
				result = true;
			}
		}
		
		return result;
	}
	
	private void updateQualificationLayout() {
		conditionOne.setVisibility(View.VISIBLE);
		conditionTwo.setVisibility(View.VISIBLE);
		// Null tests take no value: field one is removed from the layout, while field two keeps
		// its space but is invisible.
		if (hasNullCondition()) {
			conditionOne.setVisibility(View.GONE);
			conditionTwo.setVisibility(View.INVISIBLE);
		} else {
			int function = getFunctionEnumValue();
			boolean isTwoConditions = this.hasTwoConditions(function);
			if (!isTwoConditions) {
		        conditionOne.setInputType(InputType.TYPE_NULL);
		        // IME action Done for one value and Next for two, so Next in
		        // onEditorAction moves to the second field.
		        conditionOne.setImeOptions(EditorInfo.IME_ACTION_DONE);
		        conditionOne.setInputType(InputType.TYPE_CLASS_TEXT);
				conditionTwo.setVisibility(View.INVISIBLE);
			} else {
				// When field two reappears after a layout with fewer than two conditions, it
				// starts empty and without the error icon from earlier text.
				if (this.lastConditions != 2) {
					conditionTwo.setText(null);
					conditionTwo.setCompoundDrawables(null, null, null, null);
				}
		        conditionOne.setInputType(InputType.TYPE_NULL);
		        conditionOne.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		        conditionOne.setInputType(InputType.TYPE_CLASS_TEXT);
			}
			
			// Gives focus back to field one if it had focus before the function change.
			if (this.focusBefore) {
				this.conditionOne.requestFocus();
			}
		}
		
		// Stored for the next call's comparison.
		this.lastConditions = this.getConditionNumber();
	}
	
	/**
	 * Order must match the enum tables index for index. Rank and percent drop the two null tests,
	 * percent adds "(%)" to each label, and other types give null.
	 */
	private String[] getFunctionOptions(final int funType) {
		String[] options = { context.getString(R.string.OPERATOR_EQUALS), context.getString(R.string.OPERATOR_NOT_EQUAL),
				context.getString(R.string.OPERATOR_GREATER), context.getString(R.string.OPERATOR_GREATER_EQUAL), context.getString(R.string.OPERATOR_LESS), context.getString(R.string.OPERATOR_LESS_EQUAL),
				context.getString(R.string.OPERATOR_BETWEEN), context.getString(R.string.OPERATOR_NOT_BETWEEN), context.getString(R.string.OPERATOR_IN), context.getString(R.string.OPERATOR_NOT_IN),
				context.getString(R.string.OPERATOR_IS_NULL), context.getString(R.string.OPERATOR_IS_NOT_NULL) };
		
		switch (funType) {
		case EnumWebFunctionType.WebFunctionTypeGeneric:
			break;

		case EnumWebFunctionType.WebFunctionTypeRankQual:
		case EnumWebFunctionType.WebFunctionTypePercentQual:
			// Drops the last two labels, so 12 become 10, matching the rank and percent tables.
			String[] rankAndPerOptions = new String[options.length - 2];
			
			for (int i = 0, length = options.length - 2; i < length; i++) {
				rankAndPerOptions[i] = options[i];
				
				if (funType == EnumWebFunctionType.WebFunctionTypePercentQual) {
					rankAndPerOptions[i] = rankAndPerOptions[i] + "(%)";
				}
			}
			
			options = rankAndPerOptions;
			break;
		default:
			options = null;
			break;
		}
		return options;
	}

	@Override
	public void handleEvent(HashMap<String, Object> eventInfo) {
		// Both only request a redraw; the content is not rebuilt.
		this.invalidate();
	}

	@Override
	public void adjustFormatAfterRotate() {
		this.invalidate();
	}
	
	/**
	 * validateInputString applies these with matches(), so the whole string must fit.
	 * STRICT_INTEGER takes "0", "42" and "-7" but not "007" or "+3". DOUBLE adds decimals such as
	 * "-0.5" or "3.25" but not ".5" or "3.". PERCENT takes 0 to 99 with optional decimals, or
	 * exactly 100, each with an optional trailing %: "99.9%" and "100" pass, while "100.5" and
	 * "101" fail.
	 */
	static String STRICT_INTEGER = "((-?[1-9][0-9]*)|0)";
	static String DOUBLE = "((" + STRICT_INTEGER + ")|(-?(0|[1-9][0-9]*)\\.[0-9]+))";
	static String PERCENT = "(((0|([1-9][0-9]{0,1}))(\\.[0-9]+){0,1})|100)%?";
	
	/**
	 * Lists are comma separated with no spaces: "1,2,3" passes and "1, 2" fails.
	 */
	static String INTEGER_LIST = STRICT_INTEGER + "(," + STRICT_INTEGER + ")*";
	static String DOUBLE_LIST = DOUBLE + "(," + DOUBLE + ")*";
	static String PERCENT_LIST = PERCENT + "(," + PERCENT + ")*";

	/**
	 * Picks a pattern from functionType and the current function. In and Not In variants take
	 * lists, null tests pass anything, and other functions take one value; rank wants integers,
	 * percent wants percents and generic wants decimals. An empty string matches no pattern, and
	 * an unknown type gives false.
	 */
	boolean validateInputString(String input) {
		int whichFunction = getFunctionEnumValue();
		
		boolean result = false;
		Pattern pattern = null;
		switch (functionType) {
		case EnumWebFunctionType.WebFunctionTypeGeneric:
			if (whichFunction == EnumDSSXMLFunction.DssXmlFunctionIn || whichFunction == EnumDSSXMLFunction.DssXmlFunctionNotIn) {
				pattern = Pattern.compile(DOUBLE_LIST);
			} else if (whichFunction == EnumDSSXMLFunction.DssXmlFunctionIsNull || whichFunction == EnumDSSXMLFunction.DssXmlFunctionIsNotNull) {
				return true;
			} else {
				pattern = Pattern.compile(DOUBLE);
			}
			break;

		case EnumWebFunctionType.WebFunctionTypeRankQual:
			if (whichFunction == EnumWebMRPFunction.WebMRPFunctionInDescending || whichFunction == EnumWebMRPFunction.WebMRPFunctionNotInDescending || whichFunction == EnumWebMRPFunction.WebMRPFunctionInAscending || whichFunction == EnumWebMRPFunction.WebMRPFunctionNotInAscending) {
				pattern = Pattern.compile(INTEGER_LIST);
			} else {
				pattern = Pattern.compile(STRICT_INTEGER);
			}		
			break;

		case EnumWebFunctionType.WebFunctionTypePercentQual:
			if (whichFunction == EnumWebMRPFunction.WebMRPFunctionInDescending || whichFunction == EnumWebMRPFunction.WebMRPFunctionNotInDescending || whichFunction == EnumWebMRPFunction.WebMRPFunctionInAscending || whichFunction == EnumWebMRPFunction.WebMRPFunctionNotInAscending) {
				pattern = Pattern.compile(PERCENT_LIST);
			} else {
				pattern = Pattern.compile(PERCENT);
			}
			break;

		default:
			break;
		}

		if (pattern == null) {
			return result;
		}
		
		Matcher matcher = pattern.matcher(input);

		if (matcher.matches()) {
			result = true;
		} else {
			result = false;
		}

		return result;
	}
	
	private EditText whichOneIsInputing() {
		EditText editText = null;

		if (conditionOne.isFocused()) {
			editText = conditionOne;
		} else if (conditionTwo.isFocused()) {
			editText = conditionTwo;
		}
		
		return editText;
	}
	
	/**
	 * Shows the error icon at the right end only for non-empty invalid text, and empty text clears
	 * it. Returns true when no field is focused.
	 */
	private boolean checkValidationWhileInputing(EditText editText) {
		boolean inputIsValidate = true;

		if (editText != null) {
			inputIsValidate = validateInputString(editText.getText().toString());
			if (!inputIsValidate && !editText.getText().toString().equals("")) {
				Drawable image = getResources().getDrawable(R.drawable.mstr_multimedia_error_icon);
				editText.setCompoundDrawablesWithIntrinsicBounds(null, null, image, null);
			} else {
				editText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			}
		}

		return inputIsValidate;
	}

	/**
	 * Checks as many fields as getConditionNumber gives (none for null tests) and submits through
	 * manipulation only if all pass, returning true in that case. On failure the keyboard closes,
	 * and the toast appears only when a failing field is non-empty, so "abc" warns but an empty
	 * field fails silently.
	 */
	private boolean processEditorActionWhenDone(boolean fromWhere) {
		boolean process = false;

		boolean inputIsValidate = false;
		boolean conditionOneValidation = true;
		boolean conditionOneIsInValidateBecauseOfEmpty = false;
		boolean conditionTwoValidation = true;
		boolean conditionTwoIsInValidateBecauseOfEmpty = false;
		int conditions = this.getConditionNumber();
		if (conditions == 1) {
			inputIsValidate = validateInputString(conditionOne.getText().toString());
			if (conditionOne.getText().toString().equals("")) {
				conditionOneIsInValidateBecauseOfEmpty = true;
			}
			conditionOneValidation = inputIsValidate;
		} else if (conditions == 2) {
			conditionOneValidation = validateInputString(conditionOne.getText().toString());
			conditionTwoValidation = validateInputString(conditionTwo.getText().toString());
			if (conditionOne.getText().toString().equals("")) {
				conditionOneIsInValidateBecauseOfEmpty = true;
			}
			if (conditionTwo.getText().toString().equals("")) {
				conditionTwoIsInValidateBecauseOfEmpty = true;
			}

			if (conditionOneValidation && conditionTwoValidation) {
				inputIsValidate = true;
			} else {
				inputIsValidate = false;
			}
		} else if (conditions == 0) {
			inputIsValidate = true;
		}

		if (inputIsValidate) {
			this.focusBefore = false;
			this.manipulation(fromWhere);
			process = true;
		} else {
			this.closeSoftKeyBoard();
			if ((conditionOneValidation == false && !conditionOneIsInValidateBecauseOfEmpty) || (conditionTwoValidation == false && !conditionTwoIsInValidateBecauseOfEmpty)) {
				Toast toast = Toast.makeText(context, R.string.QUALIFICATION_INVALID, Toast.LENGTH_SHORT);
				int pixelAboveBottomScreen = (int)getResources().getDimension(R.dimen.metric_qualification_selector_distance_for_error_input_toast_above_bottom);
				toast.setGravity(Gravity.BOTTOM, 0, pixelAboveBottomScreen);
				toast.show();
			}
		}
		return process;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean process = false;

		switch (actionId) {
		case EditorInfo.IME_ACTION_DONE: {// keyboard "Done" button
			boolean fromWhere = false;// triggered from the virtual keyboard
			process = this.processEditorActionWhenDone(fromWhere);
			break;
		}
		case EditorInfo.IME_ACTION_NEXT:{// keyboard "Next" button
			String condtionOneString = conditionOne.getText().toString();
			if (condtionOneString == null || condtionOneString.equals("")) {
				this.closeSoftKeyBoard();
			} else {
				String conditionTwoString = conditionTwo.getText().toString();
				int length = conditionTwoString.length();
				conditionTwo.requestFocus();
				conditionTwo.setSelection(length);
			}
			process = true;
			break;
		}
		default:
			break;
		}

		return process;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Only field one registers this listener, and the tag comes from the layout. It sets
		// focusBefore but never clears it.
		String tag = (String) v.getTag();
		if (tag != null && tag.equals("condition_one")) {
			if (hasFocus) {
				this.focusBefore = hasFocus;
			}
		}
	}

	@Override
	public void processItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Clicking the current option again does nothing. Otherwise the label, adapter highlight
		// and layout are updated, then a submit is tried with fromWhere true: a null test submits
		// at once, and other functions submit only if the fields already hold valid values.
		if (this.currentFunctionSelection != position && functionSelectionChanged) {
			this.currentFunctionSelection =  position;
			
			if (this.funsAdapter == null) {
				// Fetched from the spinner on the first change.
				funsAdapter = functionSpinner.getAdaper();
			}
			String text = getFunctionOptions(functionType)[currentFunctionSelection];
			functionSpinner.setText(text);
			funsAdapter.setCurrentSelection(currentFunctionSelection);
			funsAdapter.notifyDataSetChanged();
			updateQualificationLayout();
			processEditorActionWhenDone(true);
		}
	}
}
