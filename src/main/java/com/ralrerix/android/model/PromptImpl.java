/*
 * The base prompt model, filled from JSON and also usable as a dynamic list item. newPrompt reads
 * "ptp", creates the matching subclass, and has it populate the shared fields. The list-item
 * methods map title and error message onto the prompt's own title and validation message.
 * getAnswerXML runs buildAnswerXML on every call, and the base answer hooks accept everything and
 * build nothing.
 */
package com.ralrerix.android.model;

import android.content.Context;

import com.ralrerix.android.model.config.MobileProjectSettings;
import com.ralrerix.android.model.prompt.EnumWebPromptType;
import com.ralrerix.android.model.prompt.Prompt;
import com.ralrerix.android.ui.controller.DynamicListChildDataController;
import com.ralrerix.android.ui.model.DynamicListDataItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @exclude from jamdoc
 */
class PromptImpl implements Prompt, DynamicListDataItem {
    /**
     * Supplies the project for getProject; when it is null, getProject returns null.
     */
    PromptsImpl promptParent;
    /**
     * Holds the JSON array text of objects with "n" and "v" keys, which getPromptPropertyValue
     * parses.
     */
    String promptProperties;
    String promptTitle;
    String promptMeaning;
    String dataSrcXml;
    int promptType;
    int dssPromptType;
    int pin;
    boolean hasAnswer;
    String answerXml;
    boolean isRequired;
    PromptLocation location;
    int locale;
    /**
     * Set by isAnswerValid and reported by hasCheckedAnswer.
     */
    boolean hasCheckedAnswer = false;

    @Override
    public String getLocationID() {
        // Null when the JSON had no "loc" key.
        return location != null ? location.did : null;
    }

    class PromptLocation {
        String did;
        int type;
        int pin;

        PromptLocation (JSONObject obj) {
            // A null object leaves did as null and both type and pin as 0.
            if (obj != null) {
                did = obj.optString("did");
                type = obj.optInt("t");
                pin = obj.optInt("pin");
            }
        }

    }

    PromptImpl() {

    }

    void populate(JSONObject json) {
        if (json != null) {
            promptType = json.optInt("ptp");
            dssPromptType = json.optInt("dptp");
            promptTitle = json.optString("ttl");
            promptMeaning = json.optString("mn");
            pin = json.optInt("pin");
            promptProperties = json.optString("prs");
            hasAnswer = json.optBoolean("hasAns");
            dataSrcXml = json.optString("dsrcs");
            // If "loc" is present but is not an object, the location is created with default
            // fields.
            if (json.has("loc")) {
                location = new PromptLocation(json.optJSONObject("loc"));
            }

            // Missing keys fall back to the opt defaults: 0, the empty string, or false.
            isRequired = json.optBoolean("reqd", false);
        }
    }
    
    @Override
    public int getPromptType() {
        return promptType;
    }

    @Override
    public int getDssPromptType() {
        return dssPromptType;
    }

    @Override
    public String getPromptTitle() {
        return promptTitle;
    }

    @Override
    public int getPIN() {
        return pin;
    }

    @Override
    public String getPromptMeaning() {
        return promptMeaning;
    }

    @Override
    public String getPromptProperties() {
        return promptProperties;
    }

    @Override
    public String getAnswerXML() {
        // answerXml keeps whatever value it had unless a subclass's buildAnswerXML sets it.
        buildAnswerXML();
        return answerXml;
    }

    @Override
    public boolean hasAnswer() {
        return hasAnswer;
    }

    @Override
    public String getDataSourceXML() {
        return dataSrcXml;
    }

    @Override
    public boolean beforeBuildAnswerXML(BeforeBuildAnswerXMLListener listener) {
        return true;
    }

    @Override
    public boolean isReadyForAnswering(){
        return true;
    }

    void buildAnswerXML() {
        // default behavior, does nothing
    }

    // only value prompts (1) and element prompts (2) are created; other types yield null
    static PromptImpl newPrompt(JSONObject json) {
        PromptImpl result = null;

        if (json == null) {
            return result;
        }

        // populate runs on the subclass instance, so a subclass override of populate would take
        // effect.
        int pt = json.optInt("ptp");
        switch (pt) {
        case EnumWebPromptType.WebPromptTypeConstant:
            result = new ValuePromptImpl();
            result.populate(json);
            break;
        case EnumWebPromptType.WebPromptTypeElements:
            result = new ElementsPromptImpl();
            result.populate(json);
            break;
        default:
            break;
        }
        return result;
    }

    void setLocale(int _locale) {
        locale = _locale;
    }

    @Override
    public int getLocale() {
        return locale;
    }

    @Override
    public boolean isRequired() {
        return isRequired;
    }

    @Override
    public boolean isAnswerValid(){
       // Records that a check ran even though the base accepts every answer.
       hasCheckedAnswer = true;
       return true;
    }

    @Override
    public String getAnswerInvalidMessage(Context context){
        // default returns null.
        return null;
    }

    @Override
    public MobileProjectSettings getProject(){
        if (promptParent != null) {
            return promptParent.project;
        } else {
            return null;
        }
    }
    
    @Override
    public String getPromptPropertyValue(String propertyName) {
        if (propertyName != null) {
            try {
                // The property text is parsed on every call, and the first entry whose "n" matches
                // wins. Malformed text is printed and returns null, as does a name that is not
                // found.
                JSONArray jsonArray = new JSONArray(promptProperties);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject propertyObject = jsonArray.optJSONObject(i);
                    if (propertyName.equals(propertyObject.optString("n")))
                        return propertyObject.optString("v");
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }
    
    // Do not process this item
    @Override
    public DisplayStyle getStyle() {
        return DynamicListDataItem.DisplayStyle.Unsupported;
    }

    // Use prompt text as the DataItem title
    @Override
    public String getTitle() {
        return getPromptTitle();
    }

    // return the invalid answer message
    @Override
    public String getErrorMessage(Context context) {
        // Returns null unless a subclass overrides getAnswerInvalidMessage.
        return getAnswerInvalidMessage(context);
    }

    // whether isAnswerValid() has been called
    @Override
    public boolean hasCheckedAnswer() {
        return hasCheckedAnswer;
    }

    @Override
    public DynamicListChildDataController<?> getChildDataController() {
        // never have a dataController
        return null;
    }

    @Override
    public void synchronizeAnswerToController() {
        // answer not transfered for this item type
    }

    @Override
    public void synchronizeAnswerToController(int showType) {
        // answer not transfered for this item type
    }

}
