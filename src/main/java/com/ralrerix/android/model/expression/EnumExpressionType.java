package com.ralrerix.android.model.expression;

/**
 * Expression Type
 * A type of the Qualification
 */
public interface EnumExpressionType {

    /**
     * reserved type
     */
    public static final int ExpressionTypeReserved = 0;

    /**
     * generic type
     */
    public static final int ExpressionTypeGeneric = 1;

    /**
     * Single Base Form Qual type
     */
    public static final int ExpressionTypeSingleBaseFormQual = 2;

    /**
     * Multi Base Form Qual type
     */
    public static final int ExpressionTypeMultiBaseFormQual = 3;

    /**
     * Joint Form Qual type
     */
    public static final int ExpressionTypeJointFormQual = 4;

    /**
     * List Qual type
     */
    public static final int ExpressionTypeListQual = 5;

    /**
     * List Form type
     */
    public static final int ExpressionTypeListFormQual = 6;

    /**
     * Joint List type
     */
    public static final int ExpressionTypeJointListQual = 7;

    /**
     * Joint List Form type
     */
    public static final int ExpressionTypeJointListFormQual = 8;

    /**
     * Single Base Form Expression type
     */
    public static final int ExpressionTypeSingleBaseFormExpression = 9;

    /**
     * Single Metric Qual type
     */
    public static final int ExpressionTypeSingleMetricQual = 10;

    /**
     * Multi Metric Qual type
     */
    public static final int ExpressionTypeMultiMetricQual = 11;

    /**
     * Metric Expression type
     */
    public static final int ExpressionTypeMetricExpression = 12;

    /**
     * Embed Qual type
     */
    public static final int ExpressionTypeEmbedQual = 13;

    /**
     * Branch Qual type
     */
    public static final int ExpressionTypeBranchQual = 14;

    /**
     * Relationship Qual type
     */
    public static final int ExpressionTypeRelationshipQual = 15;

    /**
     * All Attribute Qual type
     */
    public static final int ExpressionTypeAllAttributeQual = 16;

    /**
     * Attribute ID Qual type
     */
    public static final int ExpressionTypeAttributeIDQual = 17;

    /**
     * Attribute DESC Qual type
     */
    public static final int ExpressionTypeAttributeDESCQual = 18;

    /**
     * Aggregation Metric type
     */
    public static final int ExpressionTypeAggMetric = 19;

    /**
     * Banding type
     */
    public static final int ExpressionTypeBanding = 20;

    /**
     * Report Qual type
     */
    public static final int ExpressionTypeReportQual = 21;

    /**
     * MDX/SAP Variable type
     */
    public static final int ExpressionTypeMDXSAPVariable = 22;

    /**
     * SQL Query type
     */
    public static final int ExpressionTypeSQLQueryQual = 23;

    /**
     * Cancelled Prompt type
     */
    public static final int ExpressionTypeCancelledPrompt = 24;

    /**
     * Element List Qual type
     */
    public static final int ExpressionTypeElementList = 25;

    /**
     * Element Single type
     */
    public static final int ExpressionTypeElementSingle = 26;
}
