package com.ralrerix.android.model.prompt;

/**
 * Prompt type.
 *
 */
public interface EnumDSSXMLPromptType {
    /** DssXmlPromptDouble, double value prompt */
    public static final int DssXmlPromptDouble = 4;
    /** DssXmlPromptString, string value prompt */
    public static final int DssXmlPromptString = 3;
    /** DssXmlPromptLong, long value prompt */
    public static final int DssXmlPromptLong = 2;
    /** DssXmlPromptBoolean, boolean value prompt */
    public static final int DssXmlPromptBoolean = 1;
    /** DssXmlPromptDate, date value prompt */
    public static final int DssXmlPromptDate = 5;
    /** DssXmlPromptObjects */
    public static final int DssXmlPromptObjects = 6;
    /** DssXmlPromptElements */
    public static final int DssXmlPromptElements = 7;
    /** DssXmlPromptExpression, expression prompt */
    public static final int DssXmlPromptExpression = 8;
    /** DssXmlPromptExpressionDraft, expression draft prompt */
    public static final int DssXmlPromptExpressionDraft = 9;
    /** DssXmlPromptFilterDraft, filter draft prompt */
    public static final int DssXmlPromptFilterDraft = 10;
    /** DssXmlPromptMetricDraft, metric draft prompt */
    public static final int DssXmlPromptMetricDraft = 11;
    /** DssXmlPromptTemplateDraft, template draft prompt */
    public static final int DssXmlPromptTemplateDraft = 12;
    /** DssXmlPromptDimty, area prompt */
    public static final int DssXmlPromptDimty = 13;
    /** DssXmlPromptSort, sort prompt */
    public static final int DssXmlPromptSort = 14;
    /** DssXmlPromptTemplateSubtotal, template subtotal prompt */
    public static final int DssXmlPromptTemplateSubtotal = 15;
    /** DssXmlPromptBigDecimal, big decimal value prompt */
    public static final int DssXmlPromptBigDecimal = 16;

}
