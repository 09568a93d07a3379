package com.ralrerix.android.model.prompt;

import java.util.Date;

/**
 * Date prompt
 *
 *
 */
public interface DateTimePrompt extends ValuePrompt<Date> {
    /**
     * Set date answer
     *
     * @param dateAnswer
     */
    void setAnswer(Date dateAnswer);

    /**
     * Get date min value
     *
     * @return Date min value
     */
    Date getMinValue();

    /**
     * Get date max value
     *
     * @return Date max value
     */
    Date getMaxValue();
}
