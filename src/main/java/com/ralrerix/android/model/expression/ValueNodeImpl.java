package com.ralrerix.android.model.expression;

/**
 * Value node implement
 *
 */
class ValueNodeImpl extends ExpressionNodeImpl implements ValueNode {
    /** Value data type */
    protected int valueDataType;

    /**
     * Value
     * the content and format depends on the value data type
     */
    protected String value;

    /**
     * Sets no nodeType itself. TimeNodeImpl sets its own after calling this constructor.
     */
    public ValueNodeImpl(Expression expr) {
        super(expr);
    }

    @Override
    public void setValue(String iValue) {
        this.value = iValue;
    }

    @Override
    public String getValue() {
        return this.value;
    }

    @Override
    public void setValueDataType(int iValueDataType) {
        // This type is not checked against value; the two are set independently.
        this.valueDataType = iValueDataType;
    }

    @Override
    public int getValueDataType() {
        return this.valueDataType;
    }

    /** Hook for subclasses that fix their value type; this node keeps its own. */
    public void setValueType() {
    }

}
