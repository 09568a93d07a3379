package com.ralrerix.android.model.expression;

import com.ralrerix.android.model.EnumWebFunctionType;
import com.ralrerix.android.utils.xml.XMLBuilder;

import java.util.HashMap;
import java.util.Map;

public class OperatorNodeImpl extends ExpressionNodeImpl
        implements OperatorNode {

    protected Map<String,String> properties;
    protected int function;
    protected int functionType;
    /**
     * Used in place of function when functionType is not generic. Only setMappedFunction sets it,
     * and only for the rank and percent qualification types.
     */
    protected int mrpFunction;

    public OperatorNodeImpl(Expression expr) {
        super(expr);

        // operator node, basic function type
        nodeType = EnumExpressionNodeType.NodeTypeOperator;
        functionType = EnumWebFunctionType.WebFunctionTypeGeneric;
    }

    public void setProperties(Map<String,String> iProperties) {
        this.properties = iProperties;
    }

    public Map<String,String> getProperties() {
        return this.properties;
    }

    public void setFunction(int iFunction) {
        this.function = iFunction;
    }

    public int getFunction() {
        return this.function;
    }

    public void setFunctionType(int ifunctionType) {
        this.functionType = ifunctionType;
    }

    public int getFunctionType() {
        return this.functionType;
    }

    @Override
    public void buildTypeSpecificXml(XMLBuilder builder) {
        try {
            builder.addChild("op");

            // Writes an op element with the function code, then a prs list with one pr per
            // property. No prs is written when properties is null.
            builder.addAttribute("fnt", this.function);

            builder.closeElement();

            if (this.properties != null) {
                builder.addChild("prs");

                // Entries are written in the map's iteration order, with the key as ix and the
                // value as v.
                for (String p : this.properties.keySet()) {
                    builder.addChild("pr");

                    builder.addAttribute("ix", p);
                    builder.addAttribute("v",  this.properties.get(p));

                    builder.closeElement();
                }

                builder.closeElement();
            }
        }
        catch (Exception e) {
        }
    }

    @Override
    public int getMappedFunction() {
        // Example: with function 3 and mrpFunction 7, the rank qualification type returns 7 and
        // the generic type returns 3.
        return (this.functionType != EnumWebFunctionType.WebFunctionTypeGeneric) ? this.mrpFunction : this.function;
    }

    @Override
    public void setMappedFunction(int function, int functionType) {
        setMappedFunction(function, functionType, false);

    }

    @Override
    public void setMappedFunction(int function, int functionType, boolean isSortRank) {

        // mapping is allowed for the same type or between two non-basic types
        if (this.functionType == functionType
                || ((this.functionType != EnumWebFunctionType.WebFunctionTypeGeneric)
                    && (functionType != EnumWebFunctionType.WebFunctionTypeGeneric))) {

            // runtime placeholder function types: rank and percent qualification
            if (functionType == EnumWebFunctionType.WebFunctionTypeRankQual
                    || functionType == EnumWebFunctionType.WebFunctionTypePercentQual) {

                // Placeholder types leave function untouched and record the mapping separately, so
                // getMappedFunction reports it.
                this.mrpFunction = function;

                if (this.getChildCount() > 0) {
                    ExpressionNode childNode = this.childNodes.get(0);

                    // Only the first child is updated, and only when that child is itself an
                    // operator.
                    if (childNode instanceof OperatorNode) {
                        OperatorNode innerOpNode = (OperatorNode) childNode;

                        ExpressionHelper.updateNodeWithMRPFunction(this.mrpFunction, this, innerOpNode, isSortRank);

                    }
                }

                // Property 5 records which placeholder type was chosen: 0 for rank qualification
                // and -1 for percent qualification.
                if (this.properties == null) {
                    this.properties = new HashMap<String,String>();
                }
                if (functionType == EnumWebFunctionType.WebFunctionTypeRankQual) {
                    this.properties.put("5", "0");
                } else {
                    this.properties.put("5", "-1");
                }
            } else {
                // Other types overwrite function directly. functionType itself is never changed by
                // this method.
                this.function = function;
            }
        }
    }
}
