package com.ralrerix.android.model.prompt;

import android.graphics.Point;

import com.ralrerix.android.ui.controller.ValueInputController;

import java.text.ParsePosition;

/**
 * Untyped base for value prompts. Answers and bounds are exposed as strings, and numbers are
 * converted to and from locale-specific text. ValuePrompt adds the typed setAnswer and min and max
 * accessors on top. validateInput works on the raw input string and reports its outcome through a
 * ValuePromptValidateResult.
 */
public interface ValuePromptBase extends Prompt {
    /**
     * Get value type
     * @return value type
     */
    int getValueType();

    /**
     * Check if the value type is character
     * @return
     */
    boolean isCharType();

    /**
     * Char length limit
     * @return
     */
    Point getCharLengthLimit();

    /**
     * Get minimum string
     * @return min value in string format. if min value is a number, it will be converted to string.
     */
    String getMinString();

    /**
     * Get maximum string
     * @return the max value in string format. if max value is a number, it will be converted to string.
     */
    String getMaxString();

    /**
     * Format the number to a locale specific string
     * @param number a number for format
     * @return formatted number, e.g. 1,000
     */
    String formatToDisplayPattern(Number number);

    /**
     * Format the number for the input string
     * @param number a number for format
     * @return formatted number
     */
    String formatToInputPattern(Number number);

    /**
     * Format the double value to a locale specific string
     * @param dblVal value of double type for format
     * @param pattern format pattern
     * @return formatted number
     */
    String formatDoubleToDisplayPattern(Double dblVal, String pattern);

    /**
     * Parse the input string to a Number
     * @param inputText value for parse
     * @param position start position to read
     * @param parseIntegerOnly
     * @return a Number value parsed
     */
    Number parseNumber(String inputText, ParsePosition position, boolean parseIntegerOnly);

    /**
     * parse the double string
     * @param dblStr String value with double format
     * @return An double instance whose value is the nearest Double to the given String
     */
    Double parseDouble(String dblStr);

    /**
     * Validate the answer
     * @param answer prompt answer
     * @return the result object for ValidateResult
     */
    ValuePromptValidateResult validateInput(String answer);

    /**
     * Get answer
     * @return the answer
     */
    String getAnswer();

    /**
     * Get value input controller
     * @return
     */
    ValueInputController getValueInputController();

}
