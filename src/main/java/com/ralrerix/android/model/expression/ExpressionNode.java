package com.ralrerix.android.model.expression;

import com.ralrerix.android.utils.xml.SAXSupport;
import com.ralrerix.android.utils.xml.XMLBuilder;

import java.util.ArrayList;

import org.xml.sax.Attributes;

/**
 * A generic expression tree node which exposes the basic
 * tree-related methods and the common node properties.
 */
public interface ExpressionNode {

	
	/**
	 * Expression type of this node; getSubExpressionCount uses 14 and 22.
	 */
	public int getExpressionType();
	public void setExpressionType(int iExpressionType);
	
	public int getNodeType();
	public void setNodeType(int iNodeType);
	
	public int getNodeDimtyType();
	/**
	 * Setter for getNodeDimtyType. The name differs from the getter's.
	 */
	public void setNodeDimtType(int iNodeType);

	public int getDataType();
	public void setDataType(int iDataType);

	public int getKey();
	public void setKey(int iKey);

	public boolean getIndependent();
	public void setIndependent(boolean iIsIndependent);

	public boolean getModified();
	public void setModified(boolean iIsModified);

	public String getDisplayName();
	public void setDisplayName(String iDisplayName);

	public String getEmet();
	public void setEmet(String iEmet);

	public ExpressionNode getParentNode();
	public void setParentNode(ExpressionNode iParentNode);

	/**
	 * Node creation, insertion and replacement only accept nodes whose owner matches.
	 */
	public Expression getOwnerExpression();
	
	/**
	 * Null until the first child is inserted.
	 */
	public ArrayList<ExpressionNode> getChildNodes();

	/**
	 * Add a child node to the end of the existing list of child nodes.
	 * 
	 * @param newNode the new child node to add
	 * @return <code>true</code> if the call succeeded.
	 */
	public boolean addChild(ExpressionNode newNode);
	
	/**
	 * Insert a child node before the given existing child node.
	 * 
	 * @param newNode the new node to insert
	 * @param beforeNode the existing node before which to insert
	 * @return <code>true</code> if the call succeeded.
	 */
	public boolean insertChild(ExpressionNode newNode, ExpressionNode beforeNode);
	
	/**
	 * Replace a child node with the given new node.
	 * 
	 * @param nodeToReplace the existing node to be replaced
	 * @param replacementNode the new node to substitute for the existing node
	 * @return <code>true</code> if the call succeeded.
	 */
	public boolean replaceChild(ExpressionNode nodeToReplace, ExpressionNode replacementNode);
	
	/**
	 * Remove (but does not delete) a child node.
	 * 
	 * @param nodeToRemove the existing node to be removed
	 */
	public void removeChild(ExpressionNode nodeToRemove);
	/**
	 * Remove (but does not delete) a child node.
	 * 
	 * @param nodeToRemove the existing node to be removed
	 */
	public void removeChild(ExpressionNode nodeToRemove,boolean iIsRecursive);
	
	/**
	 * Clears descendants recursively, then empties this node's child list.
	 */
	public void clear();
	
	public boolean containsChild(ExpressionNode child);
	/**
	 * Get the number of child nodes.
	 * 
	 * @return the number of child nodes
	 */
	public int getChildCount();
	/**
	 * Get the index-th child node.
	 * 
	 * @param index the index of the child node in the list of children
	 * @return the child node at the requested index, or <code>null</code>.
	 */
	public ExpressionNode getChildAtIndex(int index);
	/**
	 * Get the first child node.
	 * 
	 * @return the first child node, or <code>null</code>.
	 */
	public ExpressionNode getFirstChild();
	
	/**
	 * Returns null for the last child or a node without a parent.
	 */
	public ExpressionNode getNextSibling();
	
	/**
	 * Counts leaf conditions under logical operators, and 1 for any other node.
	 */
	public int getSubExpressionCount();
	
	public void handleXml(String elementName, Attributes attributes, SAXSupport saxSupport);
	public void handleXmlAttributes(String elementName, Attributes attributes);
	public void buildXml(XMLBuilder xmlBuilder);
	/**
	 * Hook for subclasses to write content after the child nodes.
	 */
	public void buildTypeSpecificXml(XMLBuilder xmlBuilder);
}
