/*
 * Declares the operator node contract: a property map, a function code with its function type, and
 * a mapped function used in place of the code for non-generic types.
 */
package com.ralrerix.android.model.expression;

import java.util.Map;

public interface OperatorNode extends ExpressionNode {

    Map<String, String> getProperties();

    void setProperties(Map<String, String> properties);

    int getFunction();

    void setFunction(int function);

    int getFunctionType();

    void setFunctionType(int functionType);

    int getMappedFunction();

    /**
     * Same as the three-argument form with isSortRank false.
     */
    void setMappedFunction(int function, int functionType);

    void setMappedFunction(int function, int functionType, boolean isSortRank);
}
