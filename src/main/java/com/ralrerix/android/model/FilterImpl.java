/*
 * A filter model object that holds one expression and writes that expression as its type-specific
 * XML. The base class constructor is given the filter object type and the filter subtype.
 */
package com.ralrerix.android.model;

import com.ralrerix.android.model.expression.Expression;
import com.ralrerix.android.model.expression.ExpressionImpl;
import com.ralrerix.android.utils.xml.XMLBuilder;

/**
 * @exclude from jamdoc
 */
class FilterImpl extends DSSObjectInfoImpl implements Filter {

    private static final long serialVersionUID = 7904280321243557774L;
    private Expression expression;

    public FilterImpl() {
        super(EnumDSSObjectType.DSSObjectTypeFilter, EnumDSSObjectSubType.DSSObjectSubTypeFilter);

        // A new ExpressionImpl is assigned here, so buildTypeSpecificXml has an expression to call
        // even if setExpression is never used.
        expression = new ExpressionImpl();
    }

    @Override
    public void setExpression(Expression expression) {
        this.expression = expression;
    }

    @Override
    public Expression getExpression() {
        return this.expression;
    }

    @Override
    void buildTypeSpecificXml(XMLBuilder builder) {
        expression.buildXml(builder);
    }
}
