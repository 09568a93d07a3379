/*
 * An expression node that points at an object and writes its XML by delegating entirely to that
 * object.
 */
package com.ralrerix.android.model.expression;

import com.ralrerix.android.model.DSSObjectInfo;
import com.ralrerix.android.utils.xml.XMLBuilder;

/**
 * Shortcut node declare
 *
 *
 */
public class ShortcutNodeImpl extends ExpressionNodeImpl implements ShortcutNode {
    protected DSSObjectInfo target;


    public ShortcutNodeImpl(Expression expr) {
        super(expr);

        // shortcut node
        nodeType = EnumExpressionNodeType.NodeTypeShortcut;
    }


    @Override
    public void setTarget(DSSObjectInfo iTarget) {
        this.target = iTarget;
    }

    @Override
    public DSSObjectInfo getTarget() {
        return this.target;
    }

    @Override
    public void buildTypeSpecificXml(XMLBuilder builder) {
        // setTarget must have been called first, since the target alone writes all of this node's
        // type-specific XML.
        this.target.buildXml(builder);
    }
}
