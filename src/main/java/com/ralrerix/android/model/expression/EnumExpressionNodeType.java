package com.ralrerix.android.model.expression;

/**
 * Expression Tree Node Types
 */
public interface EnumExpressionNodeType {

    /**
     * Form shortcut type.
     */
    public static final int NodeTypeFormShortcut = 1;

    /**
     * Element type.
     */
    public static final int NodeTypeElements = 2;

    /**
     * Constant type.
     */
    public static final int NodeTypeConstant = 3;

    /**
     * Operator type.
     */
    public static final int NodeTypeOperator = 4;

    /**
     * Shortcut type.
     */
    public static final int NodeTypeShortcut = 5;

    /**
     * Time type.
     */
    public static final int NodeTypeTime = 6;

    /**
     * Relationship type.
     */
    public static final int NodeTypeRelationship = 7;

    /**
     * Residue type.
     */
    public static final int NodeTypeResidue = 8;

    /**
     * Me node type.
     */
    public static final int NodeTypeMe = 9;

    /**
     * Decimal node type.
     */
    public static final int NodeTypeBigDecimal = 10;

    /**
     * Group node type.
     */
    public static final int NodeTypeGroup = 11;

    /**
     * Reference node type
     */
    public static final int NodeTypeRef = 12;
}
