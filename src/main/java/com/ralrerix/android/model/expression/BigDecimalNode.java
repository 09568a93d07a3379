/*
 * Marker interface for big-decimal value nodes, adding nothing beyond ValueNode.
 */
package com.ralrerix.android.model.expression;

@SuppressWarnings("UnusedDeclaration")
interface BigDecimalNode extends ValueNode {
}
