/*
 * Base tree node that holds the properties shared by all expression node kinds, a parent link, the
 * owning expression and an ordered child list. insertChild, addChild and replaceChild accept only
 * nodes with the same owner. They first take the incoming node out of the root's direct child
 * list, then set its parent to this node. handleXmlAttributes reads the common attributes from
 * parsed XML. buildXml writes an nd element with those attributes, then the children's XML in
 * order, then whatever a subclass adds through the buildTypeSpecificXml hook. Only the int and
 * boolean accessors are synchronized.
 */
package com.ralrerix.android.model.expression;

import com.ralrerix.android.model.transaction.control.EnumDataType;
import com.ralrerix.android.utils.xml.SAXSupport;
import com.ralrerix.android.utils.xml.SAXSupportException;
import com.ralrerix.android.utils.xml.XMLBuilder;

import java.util.ArrayList;

import org.xml.sax.Attributes;

/**
 * A generic expression tree node which implements the basic
 * tree-related methods and the common node properties.
 */
public class ExpressionNodeImpl implements ExpressionNode {
	protected int expressionType;
	/**
	 * Subclass constructors set this. handleXmlAttributes does not read it, but buildXml writes it
	 * as nt.
	 */
	protected int nodeType;
	protected int nodeDimtyType;
	protected int dataType;
	/**
	 * Not read from or written to XML here.
	 */
	protected int key;
	protected boolean isIndependent;
	/**
	 * Not read from or written to XML here.
	 */
	protected boolean isModified;
	
	protected String displayName;
	protected String emet;
	
	protected ExpressionNode parentNode;
	protected Expression ownerExpression;
	/**
	 * Null until the first insert; getChildCount, getFirstChild and containsChild treat null as
	 * empty.
	 */
	protected ArrayList<ExpressionNode> childNodes;

	
	
	public synchronized int getExpressionType() {
		return expressionType;
	}
	
	public synchronized void setExpressionType(int iExpressionType) {
		expressionType = iExpressionType;
	}
	
	public synchronized int getNodeType() {
		return nodeType;
	}
	
	public synchronized void setNodeType(int iNodeType) {
		nodeType = iNodeType;
	}
	
	public synchronized int getNodeDimtyType() {
		return nodeDimtyType;
	}
	
	public synchronized void setNodeDimtType(int iNodeDimtyType) {
		nodeDimtyType = iNodeDimtyType;
	}
	
	
	public synchronized int getDataType() {
		return dataType;
	}
	
	public synchronized void setDataType(int iDataType) {
		dataType = iDataType;
	}
	
	public synchronized int getKey() {
		return key;
	}
	
	public synchronized void setKey(int iKey) {
		key = iKey;
	}

	public synchronized boolean getIndependent() {
		return isIndependent;
	}
	
	public synchronized void setIndependent(boolean iIsIndependent) {
		isIndependent = iIsIndependent;
	}
	
	public synchronized boolean getModified() {
		return isModified;
	}
	
	public synchronized void setModified(boolean iIsModified) {
		isModified = iIsModified;
	}

	public String getDisplayName() {
		return displayName;
	}

	
	public void setDisplayName(String iDisplayName) {
		displayName = iDisplayName;
	}

	
	public String getEmet() {
		return emet;
	}

	
	public void setEmet(String iEmet) {
		emet = iEmet;
	}

	
	public ExpressionNode getParentNode() {
		return parentNode;
	}

	
	public void setParentNode(ExpressionNode iParentNode) {
		parentNode = iParentNode;
	}

	
	/**
	 * Returns the field itself rather than a copy, or null before any child has been added.
	 */
	public ArrayList<ExpressionNode> getChildNodes() {
		return childNodes;
	}

	
	public Expression getOwnerExpression() {
		return ownerExpression;
	}

	
	/**
	 * Defaults are nodeDimtyType 1 and an unknown dataType, with no children.
	 */
	public ExpressionNodeImpl(Expression expr) {
	    ownerExpression = expr;
	    nodeDimtyType = 1;
	    dataType = EnumDataType.DssDataTypeUnknown;		
	}

	
	/**
	 * Add a child node to the end of the existing list of child nodes.
	 * 
	 * @param newNode the new child node to add
	 * @return <code>true</code> if the call succeeded.
	 */
	public boolean addChild(ExpressionNode newNode) {
		return insertChild(newNode, null);
	}
	
	/**
	 * Insert a child node before the given existing child node.
	 * 
	 * @param newNode the new node to insert
	 * @param beforeNode the existing node before which to insert
	 * @return <code>true</code> if the call succeeded.
	 */
	public boolean insertChild(ExpressionNode newNode, ExpressionNode beforeNode) {
		// Fails and leaves the tree unchanged for null, for this node itself, for a node with
		// another owner, or when beforeNode is given but is not a child here.
		boolean success = false;
		if (newNode != this && newNode != null
				&& newNode.getOwnerExpression() == ownerExpression) {
			int beforeIdx = -1;
			if (beforeNode != null) {
				beforeIdx = (childNodes == null) ? -1 : childNodes.indexOf(beforeNode);
				if (beforeIdx < 0)
					return success;
			}
			if (childNodes == null)
				childNodes = new ArrayList<ExpressionNode>(0);
			// Before adding, every occurrence of the node is taken out of the root's direct child
			// list, so a node moved from directly under the root is not listed twice. With a null
			// root nothing is removed.
			if (ownerExpression.getRootNode() != null)
				ownerExpression.getRootNode().removeChild(newNode, true);
			// beforeIdx -1 means no beforeNode was given, so the node goes at the end. For
			// example, inserting x before b in [a, b] gives [a, x, b].
			if (beforeIdx >= 0)
				childNodes.add(beforeIdx, newNode);
			else
				childNodes.add(newNode);
			newNode.setParentNode(this);
			success = true;
		}
		return success;
	}
	
	public boolean replaceChild(ExpressionNode nodeToReplace,
			ExpressionNode replacementNode) {
		// Fails for a missing list, null arguments, differing owners, replacing a node with itself
		// or with this node, or a nodeToReplace that is not found here. The replaced node keeps
		// its parent link.
		boolean success = false;
		if (childNodes != null && nodeToReplace != null && replacementNode != null
				&& replacementNode.getOwnerExpression() == nodeToReplace.getOwnerExpression()
				&& replacementNode != nodeToReplace && replacementNode != this) {
			int idx = childNodes.indexOf(nodeToReplace);
			if (idx >= 0) {
				if (ownerExpression.getRootNode() != null)
					ownerExpression.getRootNode().removeChild(replacementNode, true);
				childNodes.set(idx, replacementNode);
				replacementNode.setParentNode(this);
				success = true;
			}
		}
		return success;
	}

	
	public void removeChild(ExpressionNode nodeToRemove) {
		removeChild(nodeToRemove,false);
	}
	
	
	/**
	 * Removes only from this node's own list. Without the flag only the first occurrence goes;
	 * with it every occurrence goes, and i-- re-checks the index that a removal shifted into.
	 * Nothing happens if the node is absent.
	 */
	public void removeChild(ExpressionNode nodeToRemove, boolean iIsRecursive) {
		if(childNodes != null && childNodes.contains(nodeToRemove)){
			if(!iIsRecursive)
				childNodes.remove(nodeToRemove);
			else if(iIsRecursive){
				for(int i = 0; i< childNodes.size(); i++){
					if(childNodes.get(i).equals(nodeToRemove)){
						childNodes.remove(i);
						i--;
					}
				}
			}
		}
	}

	/**
	 * Clears each child's subtree before emptying this list. The removed children keep their
	 * parent links.
	 */
	public void clear() {
		if(getChildCount() != 0){		
			for(int i = 0; i < getChildCount(); i++){
				ExpressionNode child = getChildAtIndex(i);
				child.clear();
			}
			childNodes.clear();
		}
	}
	
	public int getChildCount() {
		return (childNodes == null) ? 0 : childNodes.size();
	}

	
	/**
	 * An index outside the list throws from ArrayList.get; null is returned only when no list
	 * exists yet.
	 */
	public ExpressionNode getChildAtIndex(int iIndex) {
		return (childNodes == null) ? null : childNodes.get(iIndex);
	}

	
	public ExpressionNode getFirstChild() {
		return (childNodes == null || childNodes.isEmpty()) ? null : childNodes.get(0);
	}

	public boolean containsChild(ExpressionNode child){
		if(childNodes != null){
			int index = childNodes.indexOf(child);
			if(index >= 0)
				return true;
		}
		return false;
	}
	/**
	 * Returns null for the last child and for a node without a parent.
	 */
	public ExpressionNode getNextSibling() {
		ExpressionNode nextSibling = null;
		if (parentNode != null) {
			int currentIndex = parentNode.getChildNodes().indexOf(this);
			int nextIndex = currentIndex + 1;
			if(nextIndex != parentNode.getChildCount())
				nextSibling = parentNode.getChildNodes().get(nextIndex);
		}
		return nextSibling;
	}
	
	public int getSubExpressionCount() {
		int count = 0;
		// Only operator nodes with the branch qualification or MDX SAP variable expression type
		// are summed. For example, such a node holding a leaf and another such node with two
		// leaves counts 3.
		if (nodeType == EnumExpressionNodeType.NodeTypeOperator
				&& (expressionType == EnumExpressionType.ExpressionTypeBranchQual
					|| expressionType == EnumExpressionType.ExpressionTypeMDXSAPVariable)) {
			int lim = getChildCount();
			for (int i = 0; i < lim; i++)
				count += getChildAtIndex(i).getSubExpressionCount();
		} else
			count = 1;
		return count;
	}	
	
	public void handleXml(String elementName, Attributes attributes, SAXSupport saxSupport) {
		handleXmlAttributes(elementName, attributes);
	}
	/**
	 * The reads share one try block, in the order et, dmt, ddt, disp_n, emet, is_indp. If one
	 * throws, that field and all later ones keep their prior values. For example, if reading dmt
	 * throws, et is already set, dmt stays at its default 1 and ddt stays unknown.
	 */
	public void handleXmlAttributes(String elementName, Attributes attributes){		
		try{
			expressionType = SAXSupport.getIntAttribute(null, attributes, "et");
			nodeDimtyType = SAXSupport.getIntAttribute(null, attributes, "dmt");
			dataType = SAXSupport.getIntAttribute(null, attributes, "ddt");
			displayName =  SAXSupport.getStrAttribute(attributes, "disp_n", null);
			emet =  SAXSupport.getStrAttribute(attributes, "emet", null);
			isIndependent = SAXSupport.getBoolAttribute(attributes, "is_indp");
		}catch(SAXSupportException e){
			e.printStackTrace();
		}		
	}
	/**
	 * key and isModified are not written.
	 */
	public void buildXml(XMLBuilder xmlBuilder){
		try {
			// Add the node element
			xmlBuilder.addChild("nd");
			
			// Set attributes for the node element
			xmlBuilder.addAttribute("nt", nodeType);
			xmlBuilder.addAttribute("et", expressionType);
			xmlBuilder.addAttribute("dmt", nodeDimtyType);
			xmlBuilder.addAttribute("ddt", dataType);
			xmlBuilder.addAttribute("disp_n", displayName);
			xmlBuilder.addAttribute("emet", emet);
			xmlBuilder.addBoolAttribute("is_indp", isIndependent);
			// Add the child nodes
			int lCount = getChildCount();
			if (lCount > 0){
				for (int i = 0; i < lCount; i++){
					ExpressionNode lEnode = childNodes.get(i);
					lEnode.buildXml(xmlBuilder);
				}
			}

			// Type-specific content follows the child nd elements inside the same element.
			buildTypeSpecificXml(xmlBuilder);
				
			// Close the node element
			xmlBuilder.closeElement();
		} catch (Exception e) {
		}
	}
	/**
	 * Empty here; subclasses override it to append their own content.
	 */
	public void buildTypeSpecificXml(XMLBuilder xmlBuilder) {		
	}
}
