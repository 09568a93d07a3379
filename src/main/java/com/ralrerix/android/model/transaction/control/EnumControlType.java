package com.ralrerix.android.model.transaction.control;

/**
 * Control types
 */
public interface EnumControlType {

	/**
	 * Each code is the previous one plus one unless noted, so inserting a line renumbers every
	 * later type.
	 */
	int CT_NOT_CONTROL = 0;

    // Text box.
	int CT_TEXTBOX = CT_NOT_CONTROL + 1;

    // Switch.
	int CT_SWITCH = CT_TEXTBOX + 1;

    // List.
	int CT_LIST = CT_SWITCH + 1;

    // Slider.
	int CT_SLIDER = CT_LIST + 1;

    // Date picker.
	int CT_DATE_PICKER = CT_SLIDER + 1;

    // Time picker.
	int CT_TIME_PICKER = CT_DATE_PICKER + 1;

    // Toggle.
	int CT_TOGGLE = CT_TIME_PICKER + 1;

    // Text area.
	int CT_TEXTAREA = CT_TOGGLE + 1;

    // Signature
	int CT_SIGNATURE = CT_TEXTAREA + 1;

    // Star rating
	int CT_STARRATING = CT_SIGNATURE + 1;

    // Stepper
	int CT_STEPPER = CT_STARRATING + 2;
	
	/**
	 * CT_STEPPER is 12, skipping 11, so CT_BARCODE is 13.
	 */
	int CT_BARCODE = CT_STEPPER + 1;
	
	int CT_LIKERTSCALE = CT_BARCODE + 1;

    // Error during parsing
    int CT_PARSING_ERROR = CT_LIKERTSCALE + 1;
}
