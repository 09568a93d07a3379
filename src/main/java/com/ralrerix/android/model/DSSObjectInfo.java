package com.ralrerix.android.model;

import com.ralrerix.android.utils.xml.XMLBuilder;

import java.io.Serializable;

/**
 * Describes one server object by ID, type, subtype and name. It writes itself as XML either into a
 * shared builder through buildXml or as a standalone string through getXml.
 */
public interface DSSObjectInfo extends Serializable {
    /**
     * Build the XML representation of this object.
     *
     * @param builder The XMLBuilder object to use to build XML.
     */
    void buildXml(XMLBuilder builder);

    /**
     * Sets the object ID.
     *
     * @param objectID the object ID to set.
     */
    void setObjectID(String objectID);

    /**
     * Returns the object ID.
     *
     * @return the object ID.
     */
    String getObjectID();

    /**
     * Returns the object date form ID.
     *
     * @return the object date form ID.
     */
    String getObjectDateFormID();

    /**
     * Returns the object type.
     *
     * @return the object type.
     */
    int getObjectType();

    /**
     * Returns the object sub type.
     *
     * @return the object sub type.
     */
    int getObjectSubType();

    /**
     * Returns the object name.
     *
     * @return the object name.
     */
    String getObjectName();

    /**
     * Returns the XML representation of this object.
     *
     * @return the XML representation of this object.
     */
    String getXml();
}
