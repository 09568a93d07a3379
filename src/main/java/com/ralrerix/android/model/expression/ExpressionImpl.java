/*
 * Builds a tree of expression nodes, simplifies it and writes it as XML. The factory methods here
 * create each node with this expression as its owner, and setRootNode, addNode and the node insert
 * methods refuse nodes that another expression owns. addNode joins conditions under one AND root.
 * The newAQSubExpression and newMQSubExpression methods build an operator over a shortcut and
 * value nodes. consolidateTree removes empty or single-child branch operators and double
 * negations. newNode picks a node class from parsed XML attributes, and buildXml wraps the root's
 * node XML in an exp element.
 */
package com.ralrerix.android.model.expression;

import com.ralrerix.android.model.DSSObjectInfo;
import com.ralrerix.android.model.Element;
import com.ralrerix.android.model.EnumDSSXMLFunction;
import com.ralrerix.android.model.EnumWebFunctionType;
import com.ralrerix.android.model.transaction.control.EnumDataType;
import com.ralrerix.android.utils.xml.SAXSupport;
import com.ralrerix.android.utils.xml.SAXSupportException;
import com.ralrerix.android.utils.xml.XMLBuilder;

import java.util.List;

import org.xml.sax.Attributes;

public class ExpressionImpl implements Expression{

	/**
	 * Null means there is no tree; setRootNode, addNode, consolidateTree and clear change it.
	 */
	ExpressionNode rootNode;
	String complexDisplayName;
	
	public ExpressionNode getRootNode(){
		return rootNode;
	}
	public String getComplexDisplayName(){
		return complexDisplayName;
	}
	/**
	 * If the root's first child is an operator, the root is treated as a combining operator and
	 * its child count is returned; otherwise the whole root counts as one condition. For example,
	 * an AND root over two operators gives 2, and an operator root over a shortcut and a constant
	 * gives 1.
	 */
	public int getRootChildrenNumber(){
		if(rootNode == null || rootNode.getChildCount() == 0)
			return 0;
		if(rootNode.getChildAtIndex(0) instanceof OperatorNode)
			return rootNode.getChildCount();
		else
			return 1;
	}
	/**
	 * The "nt" attribute selects the node class. If the attribute cannot be read, the type stays
	 * 0, and it, like any unlisted value (NodeTypeRelationship, NodeTypeResidue, NodeTypeMe and
	 * others), yields an UnsupportedExpressionNodeImpl.
	 */
	public ExpressionNode newNode(Attributes attributes, SAXSupport iSAXSupport) {
		// Create the requested type of node
		int lNodeType = 0;
		try {
			lNodeType = SAXSupport.getIntAttribute(null, attributes, "nt");
		}
		catch (SAXSupportException sse) {
			sse.printStackTrace();
		}
		// Only the node class is chosen here; none of the node's own properties are read from the
		// attributes.
		ExpressionNode m = null;
		switch (lNodeType) { 
		case EnumExpressionNodeType.NodeTypeFormShortcut: {
				m = new FormShortcutNodeImpl(this);
				break;
			}
		case EnumExpressionNodeType.NodeTypeElements: {
				m = new ElementsObjectNodeImpl(this);
				break;
			}
		case EnumExpressionNodeType.NodeTypeConstant: {
				m = new ConstantNodeImpl(this);
				break;
			}
		case EnumExpressionNodeType.NodeTypeOperator: {
				m = new OperatorNodeImpl(this);
				break;
			}
		case EnumExpressionNodeType.NodeTypeShortcut: {
				m = new ShortcutNodeImpl(this);
				break;
			}
		case EnumExpressionNodeType.NodeTypeTime: {
				m = new TimeNodeImpl(this);
				break;
			}
		case EnumExpressionNodeType.NodeTypeBigDecimal: {
				m = new BigDecimalNodeImpl(this);
				break;
			}
		default: {
				m = new UnsupportedExpressionNodeImpl(this);
				break;
			}
		}

		return m;
	}
	
	/**
	 * This is also true when a root exists but has no children, so a lone leaf root counts as
	 * empty.
	 */
	public boolean isEmpty(){
		return rootNode == null || rootNode.getChildCount() <= 0;
	}
	/**
	 * Only the reference is dropped; the nodes themselves are not cleared.
	 */
	public void clear(){
		rootNode = null;
	}
	
	public void handleXml(String elementName, Attributes attributes, SAXSupport saxSupport) {		
		complexDisplayName = SAXSupport.getStrAttribute(attributes, "n", null);
	}
	/**
	 * buildXml catches its own exceptions, so xml stays null only when creating the builder or
	 * reading its buffer throws.
	 */
	public String getXml(){
		String xml = null;
		try {
			XMLBuilder xmlBuilder = new XMLBuilder();
			buildXml(xmlBuilder);
			xml = xmlBuilder.getBuffer().toString();
		} catch (Exception e) {
		}
		return xml;
	}
	/**
	 * With no root, an empty exp element is still written.
	 */
	public void buildXml(XMLBuilder xmlBuilder){
		try {
			// Add the expression element
			xmlBuilder.addChild("exp");
			
			// Add the node tree
			if (rootNode != null)
				rootNode.buildXml(xmlBuilder);

			// Close the expression element
			xmlBuilder.closeElement();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Ownership is checked by identity. The new root's parent link is left as it is.
	 */
	public boolean setRootNode(ExpressionNode newRoot){
		if(newRoot.getOwnerExpression() != this)
			return false;
		rootNode = newRoot;
		return true;
	}
	
	/**
	 * Returns false only for a node that another expression owns. For example, with root A (not an
	 * AND), adding B gives AND(A, B), and adding C after that gives AND(A, B, C).
	 */
	public boolean addNode(ExpressionNode newNode){
		if(newNode.getOwnerExpression() != this)
			return false;
		
		if(rootNode == null){
			setRootNode(newNode);
		}
		else if(ExpressionHelper.isAndNode(rootNode)){
			rootNode.addChild(newNode);			
		}
		else {
			// The new AND becomes the root before the children attach, so the step in insertChild
			// that detaches the incoming node from the root's child list runs against the new,
			// still empty AND.
			ExpressionNode oldRoot = rootNode;
			ExpressionNode newRoot = newAndNode();
			setRootNode(newRoot);	
			newRoot.addChild(oldRoot);
			newRoot.addChild(newNode);
		}		
		return true;	
	}
	/**
	 * Takes the expression type first and the function code second.
	 */
	public OperatorNode newOperatorNode(int expressionType, int function)
	{
		OperatorNode opNode = new OperatorNodeImpl(this);
		opNode.setFunction(function);
		opNode.setExpressionType(expressionType);
		return opNode;
	}
	/**
	 * The AND and OR function values used here are the ones the consolidation code switches
	 * between.
	 */
	public OperatorNode newAndNode() {
		return this.newOperatorNode(EnumExpressionType.ExpressionTypeBranchQual, EnumDSSXMLFunction.DssXmlFunctionAnd);
	}
	public OperatorNode newOrNode() {
		return this.newOperatorNode(EnumExpressionType.ExpressionTypeBranchQual, EnumDSSXMLFunction.DssXmlFunctionOr);
	}
	/**
	 * Only the date data type gives a time node, which keeps the value but not the data type code;
	 * every other data type gives a constant node.
	 */
	public ValueNode newValueNode(String value, int dataType){
		if (dataType == EnumDataType.DssDataTypeDate)
			return newTimeNode(value);
		else
			return newConstantNode(value, dataType);
	}
	/**
	 * The same code goes into both the value data type and the node data type, so the ddt
	 * attribute that buildXml writes matches the value's type.
	 */
	public ConstantNode newConstantNode(String value, int dataType){
		ConstantNode constNode = new ConstantNodeImpl(this);
		constNode.setValue(value);
		constNode.setValueDataType(dataType);
		constNode.setDataType(dataType);
		return constNode;		
	}
	public TimeNode newTimeNode(String value) {
		TimeNode timeNode = new TimeNodeImpl(this);
		timeNode.setValue(value);
		return timeNode;
	}
	public BigDecimalNode newBigDecimalNode(String value){
		BigDecimalNode bdNode = new BigDecimalNodeImpl(this);
		bdNode.setValue(value);
		return bdNode;
	}
	public ShortcutNode newShortcutNode(DSSObjectInfo object){
		ShortcutNode shortcutNode = new ShortcutNodeImpl(this);
		shortcutNode.setTarget(object);
		return shortcutNode;
	}
	public FormShortcutNode newFormShortcutNode(DSSObjectInfo attributeInfo, DSSObjectInfo formInfo){
		FormShortcutNode formShortcutNode = new FormShortcutNodeImpl(this);
		formShortcutNode.setAttribute(attributeInfo);
		formShortcutNode.setForm(formInfo);
		return formShortcutNode;
	}
	/**
	 * The two-argument form always uses ascending false.
	 */
	public OperatorNode newMetricRankOperatorNode(DSSObjectInfo metricInfo, int mrpOperator){
		return newMetricRankOperatorNode(metricInfo, mrpOperator, false);		
	}
	/**
	 * Builds outer operator → inner operator (rank function) → shortcut to the metric. The rank
	 * variant passes WebFunctionTypeRankQual to setMappedFunction, and the percent variant
	 * passes WebFunctionTypePercentQual.
	 */
	public OperatorNode newMetricRankOperatorNode(DSSObjectInfo metricInfo, int mrpOperator, boolean ascending){
		OperatorNode outerOpNode = new OperatorNodeImpl(this);
		OperatorNode innerOpNode = new OperatorNodeImpl(this);
		ShortcutNode scNode = new ShortcutNodeImpl(this);
		scNode.setTarget(metricInfo);
		innerOpNode.setFunction(EnumDSSXMLFunction.DssXmlFunctionRank);
		outerOpNode.addChild(innerOpNode);
		innerOpNode.addChild(scNode);
		outerOpNode.setMappedFunction(mrpOperator, EnumWebFunctionType.WebFunctionTypeRankQual, ascending);
		return outerOpNode;		
	}
	/**
	 * The two-argument form always uses ascending false.
	 */
	public OperatorNode newMetricPercentOperatorNode(DSSObjectInfo metricInfo, int mrpOperator){
		return newMetricPercentOperatorNode(metricInfo, mrpOperator, false);		
	}
	/**
	 * The inner node uses the rank function here as well; only the function type passed to
	 * setMappedFunction differs.
	 */
	public OperatorNode newMetricPercentOperatorNode(DSSObjectInfo metricInfo, int mrpOperator, boolean ascending){
		OperatorNode outerOpNode = new OperatorNodeImpl(this);
		OperatorNode innerOpNode = new OperatorNodeImpl(this);
		ShortcutNode scNode = new ShortcutNodeImpl(this);
		scNode.setTarget(metricInfo);
		innerOpNode.setFunction(EnumDSSXMLFunction.DssXmlFunctionRank);
		outerOpNode.addChild(innerOpNode);
		innerOpNode.addChild(scNode);
		outerOpNode.setMappedFunction(mrpOperator, EnumWebFunctionType.WebFunctionTypePercentQual, ascending);
		return outerOpNode;		
	}
	public ElementsObjectNode newElementsObjectNode(List<Element> elements, DSSObjectInfo attribue){
		ElementsObjectNode node = new ElementsObjectNodeImpl(this);
		node.setElements(elements);
		node.setAttribute(attribue);
		return node;
	}
	/**
	 * A negative function code falls back to Equals, so -1 yields an Equals operator over the form
	 * shortcut and the value.
	 */
	public OperatorNode newAQSubExpression(DSSObjectInfo attributeInfo, DSSObjectInfo form, int function, int dataType, String value){
		// The children are ordered form shortcut first, then value.
		OperatorNode subExpr = newOperatorNode(EnumExpressionType.ExpressionTypeSingleBaseFormQual, function < 0 ? EnumDSSXMLFunction.DssXmlFunctionEquals : function);
		FormShortcutNode formNode = newFormShortcutNode(attributeInfo, form);
		ValueNode valueNode = newValueNode(value, dataType);
		subExpr.addChild(formNode);
		subExpr.addChild(valueNode);
		return subExpr;
	}
	/**
	 * Builds the one-value operator and then appends the second value as a third child, giving
	 * form shortcut, first value, second value. Both values use the same data type.
	 */
	public OperatorNode newAQSubExpression(DSSObjectInfo attributeInfo, DSSObjectInfo form, int function, int dataType, String firstValue, String secondValue){
		OperatorNode subExpr = newAQSubExpression(attributeInfo, form, function, dataType, firstValue);
		ValueNode valueNode = newValueNode(secondValue, dataType);
		subExpr.addChild(valueNode);
		return subExpr;
	}
	/**
	 * As in newAQSubExpression, a negative function code becomes Equals.
	 */
	public OperatorNode newMQSubExpression(DSSObjectInfo metricInfo, int function, int dataType, String value){
		// The children are ordered metric shortcut first, then value.
		OperatorNode operNode = this.newOperatorNode(EnumExpressionType.ExpressionTypeSingleMetricQual,
				function < 0 ? EnumDSSXMLFunction.DssXmlFunctionEquals : function);
		ShortcutNode metricNode = this.newShortcutNode(metricInfo);
		ValueNode valueNode = this.newValueNode(value, dataType);
		operNode.addChild(metricNode);
		operNode.addChild(valueNode);
		return operNode;
	}
	/**
	 * consolidateOperator only acts on nodes that have a parent, so the root is handled here after
	 * the subtree pass. A branch root with no children left empties the expression, and an AND or
	 * OR root with one child is replaced by that child; for example, AND(OR(a)) becomes AND(a) in
	 * the subtree pass and then a. A NOT root with one child is kept.
	 */
	public void consolidateTree() {
		if (rootNode != null) {
			consolidateSubtree(rootNode);
			if (ExpressionHelper.isBranchQual(rootNode)) {
				if (rootNode.getChildCount() == 0) {
					rootNode = null;
				} else if ((ExpressionHelper.isAndNode(rootNode)
						|| ExpressionHelper.isOrNode(rootNode))
						&& rootNode.getChildCount() == 1) {
					setRootNode(rootNode.getFirstChild());
				}
			}
		}
	}
	/**
	 * Only branch-qualification nodes are visited; other nodes and their subtrees are left alone.
	 * Children go from last to first, so removing child i shifts only indices already visited, and
	 * each child is consolidated before its parent.
	 */
	private void consolidateSubtree(ExpressionNode node) {
		if (ExpressionHelper.isBranchQual(node)) {
			for (int i = node.getChildCount() - 1; i >= 0; i--) {
				ExpressionNode child = node.getChildAtIndex(i);
				consolidateSubtree(child);
			}
			// Passing false keeps this step local; the parent gets its own turn when the recursion
			// returns to it.
			consolidateOperator((OperatorNode) node, false);
		}
	}
	
	/**
	 * Nodes without a parent are skipped. A true result from either helper means the parent's
	 * child list changed, and with propagate set the check then runs again on the parent.
	 */
	private void consolidateOperator(OperatorNode opNode, boolean propagate) {
		ExpressionNode parentNode = opNode.getParentNode();
		if (parentNode != null) {
			int functionType = opNode.getFunctionType();
			boolean consolidateParent = false;
			if (functionType == 21)
				consolidateParent = consolidateNotNode(opNode);
			else
				consolidateParent = consolidateAndOrNode(opNode);
			if (propagate && consolidateParent)
				consolidateOperator((OperatorNode) parentNode, propagate);
		}
	}
	
	/**
	 * Returns true when the parent's child list changed. An empty NOT is removed. NOT(NOT(x)) is
	 * replaced in the parent by x, or removed when the inner NOT has no child. Any other NOT stays
	 * as it is.
	 */
	private boolean consolidateNotNode(OperatorNode opNode) {
		boolean consolidateParent = false;
		ExpressionNode parentNode = opNode.getParentNode();
		int childNum = opNode.getChildCount();
		if (childNum == 0) {
			parentNode.removeChild(opNode);
			consolidateParent = true;
		} else if (childNum == 1) {
			ExpressionNode childNode = opNode.getFirstChild();
			if (ExpressionHelper.isNotNode(childNode)) {
				ExpressionNode grandchildNode = childNode.getFirstChild();
				if (grandchildNode != null)
					parentNode.replaceChild(opNode, grandchildNode);
				else
					parentNode.removeChild(opNode);
				consolidateParent = true;
			}
		}
		return consolidateParent;
	}
	
	/**
	 * Handles every operator reached whose function type is not NOT, which here means AND and OR.
	 * Returns true when the parent's child list changed. With no children the operator is removed,
	 * and with one child that child takes its place, so AND(x) under another node becomes x.
	 */
	private boolean consolidateAndOrNode(OperatorNode opNode) {
		boolean consolidateParent = false;
		ExpressionNode parentNode = opNode.getParentNode();
		int childNum = opNode.getChildCount();
		if (childNum == 0) {
			parentNode.removeChild(opNode);
			consolidateParent = true;
		} else if (childNum == 1) {
			ExpressionNode childNode = opNode.getFirstChild();
			parentNode.replaceChild(opNode, childNode);
			consolidateParent = true;
		} else {
			ExpressionNode firstNode = opNode.getFirstChild();
			if (ExpressionHelper.isNotNode(firstNode)) {
				ExpressionNode nonNotNode = null;
				// Index 0 is already known to be a NOT, so the scan starts at 1 and stops at the
				// first child that is not a NOT.
				for (int i = 1; i < childNum; i++) {
					ExpressionNode child = opNode.getChildAtIndex(i);
					if (!ExpressionHelper.isNotNode(child)) {
						nonNotNode = child;
						break;
					}
				}
				
				// Move a non-NOT child to the front if there is one
				if (nonNotNode != null)
					swap(opNode.getFirstChild(), nonNotNode);
				else {
					// All children are NOT nodes: rewrite as NOT of the opposite operator over their operands
					ExpressionNode newOpNode = null;
					// DssXmlFunctionNot (21) is the value consolidateOperator treats as NOT. For
					// example, NOT a AND NOT b becomes NOT (a OR b).
					ExpressionNode notNode = newOperatorNode(EnumExpressionType.ExpressionTypeBranchQual, EnumDSSXMLFunction.DssXmlFunctionNot);
					// The NOT takes opNode's place in the parent before the operands move. opNode
					// is no longer in the parent's list but keeps its own child list, which the
					// loop below still reads.
					opNode.getParentNode().replaceChild(opNode, notNode);
					// Any function other than AND, including OR, gets an AND.
					if (opNode.getFunction() == EnumDSSXMLFunction.DssXmlFunctionAnd) {
						newOpNode = newOperatorNode(EnumExpressionType.ExpressionTypeBranchQual, EnumDSSXMLFunction.DssXmlFunctionOr);
					} else {
						newOpNode = newOperatorNode(EnumExpressionType.ExpressionTypeBranchQual, EnumDSSXMLFunction.DssXmlFunctionAnd);
					}
					notNode.addChild(newOpNode);
					// Each child is a NOT, and its first child, the negated operand, moves under
					// the new operator, so all childNum operands land there in their original
					// order.
					for (int j = 0; j < childNum; j++)
						newOpNode.addChild(opNode.getChildAtIndex(j).getFirstChild());
					consolidateParent = true;
				}
			}
		}
		return consolidateParent;
	}
	
	/**
	 * Both next siblings are read before any insertion, so each node goes before the other's
	 * original next sibling, and a null sibling (the last child) means appending at the end.
	 * Nothing happens if either node or either parent is null.
	 */
	private void swap(ExpressionNode firstNode, ExpressionNode secondNode) {
		if (firstNode != null && secondNode != null) {
			ExpressionNode firstParent = firstNode.getParentNode();
			ExpressionNode secondParent = secondNode.getParentNode();
			if (firstParent != null && secondParent != null) {
				ExpressionNode nextToFirst = firstNode.getNextSibling();
				ExpressionNode nextToSecond = secondNode.getNextSibling();
				firstParent.insertChild(secondNode, nextToFirst);
				secondParent.insertChild(firstNode, nextToSecond);
			}
		}
	}  
	
}
