/*
 * Declares the basic controller lifecycle of loading a model, populating viewer content,
 * measuring, aligning, handling event maps and destruction, with a nested default class whose
 * every method does nothing.
 */
package com.ralrerix.android.ui.controller;

import java.util.HashMap;

public interface IBasicViewerController {
    void loadModel();

    void populateViewerContent();

    void measure();

    void align();

    // Handle events triggered some where
    void handleEvent(HashMap<String, Object> info);

    // Destroy this controller.
    void destroyController();

    /**
     * Empty implementation for callers that need an instance without any behavior.
     */
    class DefaultBasicViewerController implements IBasicViewerController {

        @Override
        public void loadModel() {}

        @Override
        public void populateViewerContent() {}

        @Override
        public void measure() {}

        @Override
        public void align() {}

        @Override
        public void handleEvent(HashMap<String, Object> info) {}

        @Override
        public void destroyController() {}

    }
}
