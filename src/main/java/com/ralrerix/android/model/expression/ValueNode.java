package com.ralrerix.android.model.expression;

/**
 * Value node declare.
 *
 */
interface ValueNode extends ExpressionNode {

    /**
     * Get the data type of the value
     *
     * @return the data type of the value
     */
    int getValueDataType();

    /**
     * Set the data type of the value
     *
     * @param valueDataType the data type of the value
     */
    void setValueDataType(int valueDataType);

    /**
     * Get the value
     *
     * @return the value
     */
    String getValue();

    /**
     * Set the value
     */
    void setValue(String value);
}
