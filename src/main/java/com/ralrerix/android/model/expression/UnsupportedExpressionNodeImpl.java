/*
 * Keeps the XML of a node of unknown kind and copies it verbatim into the builder when the tree is
 * serialised.
 */
package com.ralrerix.android.model.expression;

import com.ralrerix.android.utils.xml.XMLBuilder;
import com.ralrerix.android.utils.xml.XMLBuilderException;

/**
 * Expression tree item for unknown type
 *
 */
public class UnsupportedExpressionNodeImpl extends ExpressionNodeImpl
        implements UnsupportedExpressionNode {

    protected XMLBuilder currentBuilder;
    protected String xml;

    /**
     * Unlike its sibling node classes, assigns no nodeType here.
     */
    public UnsupportedExpressionNodeImpl(Expression expr) {
        super(expr);
    }

    /**
     * Call this before building XML, because the stored string is inserted raw.
     */
    public void setXML(String iXML) {
        this.xml = iXML;
    }

    @Override
    public void buildTypeSpecificXml(XMLBuilder builder) {
        try {
            builder.addRawXML(this.xml);
        }
        catch (XMLBuilderException e) {
            e.printStackTrace();
        }
    }
}
