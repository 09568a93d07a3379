package com.ralrerix.android.model.prompt;

import android.content.Context;

import com.ralrerix.android.model.DSSObjectInfo;
import com.ralrerix.android.model.Element;
import com.ralrerix.android.ui.controller.ElementListController;

import java.util.List;

/**
 * Element prompt
 *
 */
public interface ElementsPrompt extends Prompt {
    /**
     * Get the origin object info
     * @return origin object info
     */
    DSSObjectInfo getOrigin();

    /**
     * Get the origin object id
     * @return origin object id
     */
    String getOriginID();

    /**
     * Get the min accepted answers length
     * @return min answer length
     */
    int getMinAnswerCount();

    /**
     * Get the max accepted answers length
     * @return max answer length
     */
    int getMaxAnswerCount();

    /**
     * Get the answer
     * @return the answer, a list of Element object.
     */
    List<Element> getAnswer();

    /**
     * Set the answer
     * @param answer the new answer
     */
    void setAnswer(List<Element> answer);

    /**
     * Validate the answer
     * @param eleAnswer the answer to validated
     * @return an ElementsPromptValidateResult object
     */
    public  Prompt.ElementsPromptValidateResult validateAnswer(List<?> eleAnswer);



    /**
     * Get the invalid message
     * @param context
     * @param eleAnswer
     * @return
     */
    public String getAnswerInvalidMessage(Context context, List<?> eleAnswer);

    /**
     * Get element list controller
     * @return
     */
    ElementListController getElementListController();
}
