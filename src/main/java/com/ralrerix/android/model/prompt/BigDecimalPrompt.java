package com.ralrerix.android.model.prompt;

import java.math.BigDecimal;

/**
 * Big decimal value prompt.
 *
 */
public interface BigDecimalPrompt extends ValuePrompt<BigDecimal> {
    /**
     * Set answer
     * @param val answer
     */
    void setAnswer(BigDecimal val);

    /**
     * Get min value
     * @return min value
     */
    BigDecimal getMinValue();

    /**
     * Get max value
     * @return max value
     */
    BigDecimal getMaxValue();

}
