package com.ralrerix.android.model.prompt;

/**
 * The sub type of DssXmlPromptElements.
 *
 */
public interface EnumWebPromptType {
    /** WebPromptTypeUnsupported */
    public static final int WebPromptTypeUnsupported = 0;
    /** WebPromptTypeConstant */
    public static final int WebPromptTypeConstant = 1;
    /** WebPromptTypeElements */
    public static final int WebPromptTypeElements = 2;
    /** WebPromptTypeExpression */
    public static final int WebPromptTypeExpression = 3;
    /** WebPromptTypeObjects */
    public static final int WebPromptTypeObjects = 4;
    /** WebPromptTypeDimty */
    public static final int WebPromptTypeDimty = 5;

}
