/*
 * Contract for an expression tree. Implementations build each kind of node, attach nodes through
 * setRootNode or addNode, and write the tree out with buildXml or getXml. The factory methods
 * return typed nodes, from and/or operators to constants, shortcuts and sub-expressions for
 * attribute and metric qualifications. newNode and handleXml take SAX attributes and support, so
 * they serve the path that rebuilds a tree from XML.
 */
package com.ralrerix.android.model.expression;

import com.ralrerix.android.model.DSSObjectInfo;
import com.ralrerix.android.model.Element;
import com.ralrerix.android.utils.xml.SAXSupport;
import com.ralrerix.android.utils.xml.XMLBuilder;

import java.util.List;

import org.xml.sax.Attributes;

/**
 * A tree of nodes, representing a logical expression.
 */
public interface Expression {

    public void consolidateTree();

    public int getRootChildrenNumber();

    public void clear();

    public boolean isEmpty();

    public void buildXml(XMLBuilder xmlBuilder);

    public String getXml();

    public String getComplexDisplayName();

    public ExpressionNode getRootNode();

    /**
     * The boolean reports whether the node was accepted; the acceptance rule belongs to the
     * implementation.
     */
    public boolean setRootNode(ExpressionNode node);

    public boolean addNode(ExpressionNode node);

    public OperatorNode newAndNode();

    public OperatorNode newOrNode();

    public TimeNode newTimeNode(String exp);

    public ConstantNode newConstantNode(String value, int dataType);

    public ShortcutNode newShortcutNode(DSSObjectInfo shortcut);

    public OperatorNode newOperatorNode(int expressionType, int function);

    public FormShortcutNode newFormShortcutNode(DSSObjectInfo attribute, DSSObjectInfo form);

    /**
     * Returns a general ValueNode built from a saved value and a data type hint, not a
     * ConstantNode.
     */
    public ValueNode newValueNode(String savedValueForExpression, int sentenceDataTypeHint);

    public BigDecimalNode newBigDecimalNode(String value);

    public OperatorNode newAQSubExpression(DSSObjectInfo subAttribute, DSSObjectInfo subForm,
                                           int subFunctionHint, int subDataTypeHint, String subOperand1, String subOperand2);

    /**
     * Same as the six-argument form, but without a second operand.
     */
    public OperatorNode newAQSubExpression(DSSObjectInfo subAttribute, DSSObjectInfo subForm,
                                           int subFunctionHint, int subDataTypeHint, String subOperand1);

    public OperatorNode newMetricRankOperatorNode(DSSObjectInfo subMetric, int subFunctionHint);

    /**
     * Adds an explicit rank direction that the two-argument form does not take.
     */
    public OperatorNode newMetricRankOperatorNode(DSSObjectInfo subMetric, int subFunctionHint,
                                                  boolean isAscendingRank);

    public OperatorNode newMetricPercentOperatorNode(DSSObjectInfo subMetric, int subFunctionHint);

    public OperatorNode newMetricPercentOperatorNode(DSSObjectInfo subMetric, int subFunctionHint,
                                                     boolean isAscendingRank);

    public OperatorNode newMQSubExpression(DSSObjectInfo subMetric, int subFunctionHint,
                                           int subDataTypeHint, String subOperand);

    /**
     * Builds a node from the SAX attributes of the element being parsed.
     */
    public ExpressionNode newNode(Attributes atts, SAXSupport sax);

    public ElementsObjectNode newElementsObjectNode(List<Element> elements, DSSObjectInfo attribute);

    public void handleXml(String xml, Attributes atts, SAXSupport sax);
}
