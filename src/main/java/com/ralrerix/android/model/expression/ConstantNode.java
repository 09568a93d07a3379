/*
 * Marker interface for constant value nodes, adding nothing beyond ValueNode.
 */
package com.ralrerix.android.model.expression;

@SuppressWarnings("UnusedDeclaration")
interface ConstantNode extends ValueNode {
}
