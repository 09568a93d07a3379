package com.ralrerix.android.model.expression;

import com.ralrerix.android.model.DSSObjectInfo;

/**
 * Object information reference node declare.
 *
 */
interface ShortcutNode extends ExpressionNode {
    /**
     * Set object information reference target
     *
     * @param target the target to set
     */
    void setTarget(DSSObjectInfo target);

    /**
     * Get object information reference target
     *
     * @return the DSSObjectInfo target if target is an object otherwise null
     */
    DSSObjectInfo getTarget();
}
