/*
 * Contract for a serializable data element: its identity (element ID, object ID, raw value),
 * display name and icon, type codes, arity, and XML output.
 */
package com.ralrerix.android.model;

import com.ralrerix.android.utils.xml.XMLBuilder;

import java.io.Serializable;

public interface Element extends Serializable {
    int getType();

    int getElementType();

    String getName();

    String getElementID();

    String getIcon();

    void buildXml(XMLBuilder builder);

    void setElementType(int elementType);

    void setArt(int _art);

    int getArt();

    String getOid();

    String getRawValue();
}
