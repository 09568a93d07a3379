/*
 * A time value node that writes either raw dynamic-date XML or its plain value as text, depending
 * on whether the dynamic XML string is set.
 */
package com.ralrerix.android.model.expression;

import com.ralrerix.android.utils.xml.XMLBuilder;
import com.ralrerix.android.utils.xml.XMLBuilderException;

public class TimeNodeImpl
        extends ValueNodeImpl implements TimeNode {
    protected String dynamicDateXML;

    public TimeNodeImpl(Expression expr) {
        super(expr);
        // time node
        nodeType = EnumExpressionNodeType.NodeTypeTime;
    }

    /**
     * Overrides the base hook with no effect.
     */
    public void setValueType() {

    }

    @Override
    public void buildTypeSpecificXml(XMLBuilder builder) {
        try {
            if (this.isDynamic()) {
                builder.addRawXML(this.dynamicDateXML);
            }
            else {
                builder.addText(this.value);
            }
        }
        catch (XMLBuilderException e) {
            // Builder errors are printed and swallowed, so callers see no failure and the output
            // may be partial.
            e.printStackTrace();
        }
    }

    public boolean isDynamic() {
        return this.dynamicDateXML != null;
    }
}
