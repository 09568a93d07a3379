package com.ralrerix.android.model.prompt;

/**
 * Numeric prompt, e.g. short, int, long
 *
 */
public interface NumericPrompt extends ValuePrompt<Integer> {
    /**
     * Set answer
     *
     * @param val answer
     */
    void setAnswer(int val);

    /**
     * Get min value
     * @return min value
     */
    Integer getMinValue();

    /**
     * Get max value
     * @return max value
     */
    Integer getMaxValue();
}
