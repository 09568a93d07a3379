/*
 * Adds a container type code to the value-object definition for HTML containers.
 */
package com.ralrerix.android.model.rw;

import com.ralrerix.android.model.RWValueObjectDef;

public interface RWHTMLContainerDef extends RWValueObjectDef {
    int getContainerType();
}
