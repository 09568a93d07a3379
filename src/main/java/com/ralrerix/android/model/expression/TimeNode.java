/*
 * Declares a value node for times that may be dynamic.
 */
package com.ralrerix.android.model.expression;

public interface TimeNode extends ValueNode {
    public boolean isDynamic();
}
