/*
 * Holds a list of attribute elements and the attribute they belong to, and passes both to
 * DSSObjectUtils when the node is written as XML. The setter and the parsing callback copy the
 * incoming list, so later changes to the caller's list do not reach the node. The getter returns
 * the node's own list, so changes made through it do.
 */
package com.ralrerix.android.model.expression;

import com.ralrerix.android.model.DSSObjectInfo;
import com.ralrerix.android.model.Element;
import com.ralrerix.android.utils.DSSObjectUtils;
import com.ralrerix.android.utils.xml.XMLBuilder;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("UnusedDeclaration")
public class ElementsObjectNodeImpl extends ExpressionNodeImpl implements ElementsObjectNode {

    /**
     * Null until setElements or completedParsingElements runs.
     */
    protected List<Element> elements;
    protected DSSObjectInfo attribute;

    /**
     * Initialize a new ElementsObjectNode.
     *
     * @param expression the expression tree that contains this node
     */
    public ElementsObjectNodeImpl(Expression expression) {
        super(expression);
        // Set after super so this node reports NodeTypeElements.
        this.nodeType = EnumExpressionNodeType.NodeTypeElements;
    }

    @Override
    public void buildTypeSpecificXml(XMLBuilder xmlBuilder) {
        DSSObjectUtils.buildElementsXml(xmlBuilder, this.elements, this.attribute);
    }

    /**
     * A null list throws NullPointerException from the ArrayList copy.
     */
    public void completedParsingElements(ArrayList<Element> elements) {
        this.elements = new ArrayList<Element>(elements);
    }

    @Override
    public List<Element> getElements() {
        return this.elements;
    }

    @Override
    public void setElements(List<Element> elements) {
        this.elements = new ArrayList<Element>(elements);
    }

    @Override
    public DSSObjectInfo getAttribute() {
        return this.attribute;
    }

    @Override
    public void setAttribute(DSSObjectInfo attribute) {
        this.attribute = attribute;
    }
}
