/*
 * Prompt whose answer and bounds are plain strings, stored in fields inherited from
 * ValuePromptBaseImpl.
 */
package com.ralrerix.android.model;

import com.ralrerix.android.model.prompt.ValuePrompt;

public class ValuePromptImpl extends ValuePromptBaseImpl implements ValuePrompt<String> {
    @Override
    public void setAnswer(String answer) {
        this.userAnswer = answer;
    }

    @Override
    public String getMinValue() {
        return this.minStr;
    }

    @Override
    public String getMaxValue() {
        return this.maxStr;
    }
}
