package com.ralrerix.android.model.expression;

import com.ralrerix.android.model.DSSObjectInfo;
import com.ralrerix.android.model.Element;

import java.util.List;

/**
 * Elements object node represents a list of elements of an attribute.
 */
@SuppressWarnings("UnusedDeclaration")
interface ElementsObjectNode extends ExpressionNode {

    /**
     * The element list that belongs to the attribute returned by getAttribute().
     */
    public List<Element> getElements();

    public void setElements(List<Element> elements);

    public DSSObjectInfo getAttribute();

    public void setAttribute(DSSObjectInfo attribute);
}
