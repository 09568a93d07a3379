package com.ralrerix.android.ui.controller;

import com.ralrerix.android.model.rw.BaseRWSection;
import com.ralrerix.android.model.rw.RWNode;

import java.util.ArrayList;

/**
 * Callbacks used while a document is iterated: which children of a section to visit, whether
 * rendering was cancelled, and one call per node kind with the current step state.
 */
public interface IDocumentIteratorDelegate {

    /**
     * Returns the children of the section to render.
     *
     * @param section
     * @return list of children to render
     */
    ArrayList<RWNode> getChildrenListToRender(BaseRWSection section);

    /**
     * Iterator asks about rendering process status.
     */
    boolean isRenderingCancelled();

    /**
     * Section interface
     * @param layoutDef - section definition
     * @param iStep
     */
    void onSection(RWNode layoutDef, DocumentIterator.CurrentStepState iStep);

    /**
     * FieldGroup interface
     * @param layoutDef - field group definition
     * @param iStep
     */
    void onFieldGroup(RWNode layoutDef, DocumentIterator.CurrentStepState iStep);

    /**
     * Control interface
     * @param layoutDef - control definition
     * @param iStep
     */
    void onControl(RWNode layoutDef, DocumentIterator.CurrentStepState iStep);

    /**
     * Template interface
     * @param layoutDef - template definition
     * @param iStep
     */
    void onTemplate(RWNode layoutDef, DocumentIterator.CurrentStepState iStep);
}
