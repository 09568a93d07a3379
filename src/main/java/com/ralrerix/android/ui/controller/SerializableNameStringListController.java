package com.ralrerix.android.ui.controller;

/**
 * Controller for String items in a dynamic list.
 */
public class SerializableNameStringListController extends DynamicListChildDataController<String> {

    @Override
    protected String getObjectName(String object) {
        // A string item is its own display name.
        return object;
    }

}
