package com.ralrerix.android.model.prompt;

/**
 * Value prompt declare
 *
 *
 */
public interface ValuePrompt <T> extends ValuePromptBase {
    /**
     * Set answer
     *
     * @param pAnswer answer
     */
    void setAnswer(T pAnswer);

    /**
     * Get min value
     * @return min value
     */
    T getMinValue();

    /**
     * Get max value
     * @return max value
     */
    T getMaxValue();
}
