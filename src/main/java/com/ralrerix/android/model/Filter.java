package com.ralrerix.android.model;

import com.ralrerix.android.model.expression.Expression;

/**
 * A DSS object whose condition is held as an Expression. ElementsPromptImpl adds nodes to the
 * expression from getExpression and then reads getXml.
 */
public interface Filter extends DSSObjectInfo {
    /**
     * Gets the expression nodes associated with this filter
     *
     * @return expression
     */
    public Expression getExpression();

    /**
     * Sets the expression nodes associated with this filter
     *
     * @param expression The expression to change this filter to
     */
    public void setExpression(Expression expression);
}
