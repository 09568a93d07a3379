package com.ralrerix.android.model.expression;

/**
 * A value node holding a big decimal value.
 */
@SuppressWarnings("UnusedDeclaration")
public class BigDecimalNodeImpl extends ValueNodeImpl implements BigDecimalNode {

    /**
     * Initialize a new BigDecimalNode.
     *
     * @param expression the expression tree that contains this node
     */
    public BigDecimalNodeImpl(Expression expression) {
        super(expression);
        // Assigned after super(), so the node type ends as NodeTypeBigDecimal whatever the parent
        // constructor set.
        this.nodeType = EnumExpressionNodeType.NodeTypeBigDecimal;
    }

    /**
     * Left empty, so this node keeps whatever value type it already has.
     */
    @Override
    public void setValueType() {

    }
}
