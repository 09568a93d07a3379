/*
 * Marker type for expression nodes of an unrecognised kind.
 */
package com.ralrerix.android.model.expression;

interface UnsupportedExpressionNode extends ExpressionNode {
}
