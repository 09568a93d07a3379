package com.ralrerix.android.model.expression;

import com.ralrerix.android.utils.xml.XMLBuilder;

/**
 * A node that represents a constant value.
 * <p/>
 * < cst ddt="8">Female</cst>
 */
@SuppressWarnings("UnusedDeclaration")
public class ConstantNodeImpl extends ValueNodeImpl implements ConstantNode {

    /**
     * Initialize a new ConstantNode.
     *
     * @param expression the expression tree that contains this node
     */
    public ConstantNodeImpl(Expression expression) {
        super(expression);
        // Set after super(), so NodeTypeConstant wins over any type the parent constructor
        // assigned.
        this.nodeType = EnumExpressionNodeType.NodeTypeConstant;
    }

    @Override
    public void buildTypeSpecificXml(XMLBuilder xmlBuilder) {
        // Any exception here is swallowed, so the later calls are skipped and closeElement may not
        // run.
        try {

            xmlBuilder.addChild("cst");
            xmlBuilder.addAttribute("ddt", this.valueDataType);
            xmlBuilder.addText(this.value);
            // Closes cst so that sibling elements written next are not nested inside it.
            xmlBuilder.closeElement();

        } catch (Exception e) {
            // Errors while building the XML are ignored.
        }
    }
}
