package com.ralrerix.android.model.prompt;

import android.content.Context;

import com.ralrerix.android.model.config.MobileProjectSettings;

/**
 * Basic prompt
 *
 *
 */
public interface Prompt {
    /**
     * Get prompt type
     * @return prompt type
     */
    int getPromptType();

    /**
     * Get DSSXMLPrompt type
     * @return one of {@link EnumDSSXMLPromptType}
     */
    int getDssPromptType();


    /**
     * Get the data source XML.
     * @return
     */
    String getDataSourceXML();

    /**
     * Get the prompt properties.
     *
     * @return
     */
    String getPromptProperties();

    /**
     * Get the property value for input property name.
     *
     * @param strName property name
     *
     * @return property value
     */
    String getPromptPropertyValue(String strName);

    /**
     * Get title, e.g. Enter a value for Acount
     *
     * @return prompt title
     */
    String getPromptTitle();

    /**
     * Get prompt meaning, e.g. Account
     *
     * @return prompt meaning
     */
    String getPromptMeaning();

    /**
     * Check is prompt required
     * @return true if required, false  otherwise
     */
    boolean isRequired();

    /**
     * Check if the prompt has answer
     * @return true if has answer, false otherwise.
     */
    boolean hasAnswer();

    /**
     * Get the answer in XML format.
     * @return
     */
    String getAnswerXML();

    /**
     * Synchronize answer to controller
     */
    void synchronizeAnswerToController();

    /**
     * Synchronize answer to controller. Need check if it is necessary to do the synchronization first.
     * @param checkFlag 0:immediately after init    1:before switch next view
     */
    void synchronizeAnswerToController(int checkFlag);

    /**
     * Listener interface
     */
    interface SinglePromptValidationListener {
        /**
         * controller is passed as Object. isAnswerOK is the outcome of validating this one prompt.
         */
        void onPromptValidated(Object controller, boolean isAnswerOK);
    }

    /**
     * Before build answer xml listener interface
     */
    interface BeforeBuildAnswerXMLListener {
        /**
         * Called once the prompt is ready for its answer XML to be built. It is a separate type
         * from Prompts.BeforeBuildAnswerXMLListener, so the two are not interchangeable even
         * though their methods match.
         */
        void readyToBuildAnswerXML();

        /**
         * Called instead when the prompt cannot get ready, with the reason.
         */
        void failedToBuildAnswerXML(String errorMsg);
    }
    /**
     * Invalid reason enum declare.
     *
     */
    static enum EnumValuePromptInvalidReason {
        /** Unknown */
        EnumUnknown,
        /** Less than define min value */
        EnumLessThanDefinedMinValue,
        /** Greater than defined max value */
        EnumGreaterThanDefinedMaxValue,
        /** Less than data type min value */
        EnumLessThanDataTypeMinValue,
        /** Greater than data type max value */
        EnumGreaterThanDataTypeMaxValue,
        /** Invalid number */
        EnumInvalidNumber,
        /** Decimal in integer */
        EnumDecimalInInteger,
        /** Invalid DateTime */
        EnumInvalidDateTime,
        /** No answer in required */
        EnumNoAnswerInRequired,
        /** Exception */
        EnumException
    }

    /**
     * Reasons an elements prompt answer can be rejected: too few, too many, or none when one is
     * required.
     */
    static enum EnumElementsPromptInvalidReason {
        /** Unknown */
        EnumUnknown,
        /** Answer too few */
        EnumAnswerTooFew,
        /** Answers too many */
        EnumAnswerTooMany,
        /** No answer in required */
        EnumNoAnswerInRequired
    }

    /**
     * Value prompt validate result data model
     */
    static class ValuePromptValidateResult {
        /**
         * A result starts out valid. The constructor leaves invalidateReason, exceptionString and
         * dataTypeString null, so readers must check valid before using them.
         */
        public boolean valid = true;
        /** minimum value in string format. if minimum value in numberic, it will be converted to string*/
        public String minValueStr;
        /** maximum value in string format. If maximum value in numberic, it will be converted to string */
        public String maxValueStr;
        public String exceptionString;
        public String dataTypeString;
        public EnumValuePromptInvalidReason invalidateReason;
        /**
         * False unless the value being validated is character-typed.
         */
        public boolean isChar = false;

        public ValuePromptValidateResult(String minStr, String maxStr) {
            // Repeats the field initializer so every new result is valid until a check marks it
            // otherwise.
            valid = true;
            minValueStr = minStr;
            // The bounds are already strings here, so numeric limits arrive formatted and can be
            // quoted directly in a message.
            maxValueStr = maxStr;
        }
    }

    /**
     * Elements prompt validate result data model
     */
    static class ElementsPromptValidateResult {
        /**
         * A result starts out valid. invalidReason stays null until a failing check sets it.
         */
        public boolean valid = true;
        public boolean required = false;
        public int minAnswerCount;
        public int maxAnswerCount;
        public EnumElementsPromptInvalidReason invalidReason;

        /**
         * Stores whether an answer is required and the allowed answer counts alongside the
         * outcome. This lets a message cite the limits that were applied.
         */
        public ElementsPromptValidateResult(boolean isRequired, int minAnswer, int maxAnswer) {
            valid = true;
            required = isRequired;
            minAnswerCount = minAnswer;
            maxAnswerCount = maxAnswer;
        }
    }

    /**
     * Get the answer invalid message.
     *
     * @param context application context
     *
     * @return invalid message
     */
    String getAnswerInvalidMessage(Context context);

    /**
     * Check if the answer is valid.
     *
     * @return true if answer is valid, otherwise false.
     */
    boolean isAnswerValid();

    /**
     * Check if anything is ready for prompt answer.
     *
     * @return ture if ready, otherwise false.
     */
    boolean isReadyForAnswering();

    /**
     * Before build answer XML.
     *
     * @param listener before build answer XML listener.
     *
     * @return ture if invoke prompt method success, otherwise false.
     */
    boolean beforeBuildAnswerXML(BeforeBuildAnswerXMLListener listener);

    /**
     * Get the PIN of the prompt.
     *
     * @return the prompt PIN.
     */
    int getPIN();

    /**
     * Get the locale of the prompt project.
     *
     * @return the locale code.
     */
    int getLocale();

    /**
     * Get the prompt location id.
     *
     * @return locationId prompt location id if exist, otherwise null.
     */
    String getLocationID();

    /**
     * Get the project that prompt is in
     *
     * @return the MobileProjectSettings object
     */
    MobileProjectSettings getProject();
}
