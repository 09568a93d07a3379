/*
 * Thin holder for SAX attributes that exposes only value lookup by namespace URI and local name.
 */
package com.ralrerix.android.ui.view.grid.html;

import org.xml.sax.Attributes;

public class AttributesWrapper {
    
    Attributes  mAttributes;
    public AttributesWrapper(Attributes a) {
        mAttributes = a;
    }

    public String getValue (String uri, String localName) {
        return mAttributes.getValue(uri,localName);
    }
    
}
