package com.ralrerix.android.model.prompt;

import com.ralrerix.android.model.RWLinkParameter;
import com.ralrerix.android.model.config.MobileProjectSettings;

import java.util.List;

/**
 * A set of prompts handled together. It builds one answer XML, checks required answers and shares
 * a single project setting.
 */
public interface Prompts {

    /**
     * Get the list of prompts.
     *
     * @return The list of Prompts.
     */
    List<Prompt> getPrompts();

    /**
     * Get the count of prompts on current page.
     *
     * @return the count of prompts.
     */
    int getCount();

    /**
     * Get the count of real prompts on current page.
     *
     * @return the count of prompts.
     */
    int getRealCount();

    /**
     * Get answer XML
     *
     * @return the answer XML
     */
    String getAnswerXML();

    /**
     * Get the list prompt validation listener interface
     */
    public interface ListPromptValidationListener {
        /**
         * promptIndex is the prompt's position in the list returned by getPrompts, and isAnswerOK
         * is that prompt's validation outcome.
         */
        void onListPromptValidated(int promptIndex, boolean isAnswerOK);
    }

    /**
     * Check if there is required prompt, and it has answer
     *
     */
    boolean hasRequiredAnswers();

    /**
     * Synchronize model to controller
     */
    void synchronizeModelToController();

    /**
     * Before build answer xml listener interface
     */
    interface BeforeBuildAnswerXMLListener {
        /**
         * Distinct from Prompt.BeforeBuildAnswerXMLListener. An instance of one cannot be passed
         * where the other is expected, even though both declare the same methods.
         */
        void readyToBuildAnswerXML();

        /**
         * Called instead when a prompt cannot get ready, with the reason.
         */
        void failedToBuildAnswerXML(String errorMsg);
    }

    /**
     * Check whether everything is ready to start building answer xml, if not, what needed to do
     * before that
     *
     * @param listener The listener interface
     *
     * @return true if everything is ready
     */
    boolean beforeBuildAnswerXML(BeforeBuildAnswerXMLListener listener);

    /**
     * Set the prompt's project setting.
     *
     * @param project the project setting
     */
    void setProject(MobileProjectSettings project);

    /**
     * Set the RWLinkParameter. if there is a link with prompts then after navigate to next view with
     * new prompts added then the new prompt need get the value from the parent page
     *
     * @param linkParams
     */
    void setLinkParams(RWLinkParameter linkParams);

    /**
     * Get the first prompt's locale
     *
     * @return the locale id.
     */
    int getLocale();

    /**
     * Get the prompt's MobileProjectSetting
     * @return the project setting of the prompt, null if there is no prompt in the prompts
     */
    MobileProjectSettings getProject();
}
