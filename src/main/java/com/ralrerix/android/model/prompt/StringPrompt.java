package com.ralrerix.android.model.prompt;

/**
 * String prompt
 *
 *
 */
public interface StringPrompt extends ValuePrompt<String> {
    /**
     * Set string answer
     *
     * @param strAnswer string answer
     */
    void setAnswer(String strAnswer);

    /**
     * Get string min value
     * @return string min value
     */
    String getMinValue();

    /**
     * Get string max value
     * @return string max value
     */
    String getMaxValue();
}
