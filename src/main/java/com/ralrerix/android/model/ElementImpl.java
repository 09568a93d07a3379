/*
 * Element value object filled from JSON, either from a JSONObject with several fallback keys or
 * from a JsonReader that reads only name, ID and type, and written out as an "e" XML element.
 * Arity is recomputed from the element ID whenever the ID is set, and equality and hashing depend
 * on the element ID alone.
 */
package com.ralrerix.android.model;

import android.util.JsonReader;

import com.ralrerix.android.utils.StringUtils;
import com.ralrerix.android.utils.xml.XMLBuilder;
import com.ralrerix.android.utils.xml.XMLBuilderException;

import java.io.IOException;

import org.json.JSONObject;

class ElementImpl implements Element {

    private static final long serialVersionUID = 25239967992885190L;
    private int type;
    private int emt;
    private String name;
    private String icon;
    private String elementID;
    private String oid;
    private String rawValue;
    /**
     * Count of unescaped ':' in elementID, kept in step with it by populate and setElementID;
     * setArt can overwrite it.
     */
    private int art;


    ElementImpl() {}

    void populate( JSONObject json ) {
        // The name comes from "n", else from "en"; if "en" is missing too, optString gives the
        // empty string.
        if ( json.has( "n" ) )
        {
            this.name = json.optString( "n" );
        }
        else
        {
            this.name = json.optString( "en" );
        }
        // ID keys are tried in the order v, ei, id, dssid; if none is present, elementID is left
        // as it was (null on a new object) and art is computed from it, which gives 0 for null.
        if ( json.has( "v" ) ) {
            this.elementID = json.optString( "v" );
        } else if ( json.has( "ei" ) ) {
            this.elementID = json.optString( "ei" );
        } else if ( json.has( "id" ) ) {
            this.elementID = json.optString( "id" );
        } else if ( json.has( "dssid" ) ) {
            this.elementID = json.optString( "dssid" );
        }
        art = getElementArity(this.elementID);
        // "tp" overrides "t" when both are present; with neither, type is 0.
        this.type = json.optInt( "t" );

        if ( json.has( "tp" ) ) {
            this.type = json.optInt( "tp" );
        }

        this.icon = json.optString( "icon" ); // Icon information
        // The element type defaults to 1 when "emt" is absent.
        this.emt = json.optInt( "emt", 1 );

        if ( json.has( "oid" ) ) {
            this.oid = json.optString( "oid" );
        }

        if (json.has("rv")) {
            this.rawValue = json.optString("rv");
        } else {
            // Without "rv", the raw value falls back to the name resolved above.
            this.rawValue = name;
        }
    }

    /**
     * Reads only n, v and t and skips other keys, so on a new object emt stays 0 and icon, oid and
     * raw value stay null.
     */
    void populate( JsonReader reader ) throws IOException {
        reader.beginObject();

        while ( reader.hasNext() ) {
            final String n = reader.nextName();
            if ( "n".equals( n ) ) {
                this.name = reader.nextString();
            } else if ( "v".equals( n ) ) {
                this.elementID = reader.nextString();
                art = getElementArity(this.elementID);
            } else if ( "t".equals( n ) ) {
                this.type = reader.nextInt();
            } else {
                reader.skipValue();
            }
        }

        reader.endObject();
    }

    /**
     * Copies every field into a new ElementImpl without calling Object.clone.
     */
    public ElementImpl clone() {
        ElementImpl _element = new ElementImpl();
        _element.elementID = this.elementID;
        _element.name = this.name;
        _element.type = this.type;
        _element.icon = this.icon;
        _element.oid = this.oid;
        _element.emt = this.emt;
        _element.rawValue = this.rawValue;
        _element.art = this.art;
        return _element;
    }


    public String getName() {
        return this.name;
    }

    public String getElementID() {
        return this.elementID;
    }

    public int getType() {
        return this.type;
    }


    public int getElementType() {
        return this.emt;
    }

    public String getIcon() {
        return this.icon;
    }

    public void setElementType( int type ) {
        this.emt = type;
    }


    public boolean equals( Object e ) {
        boolean equal = false;
        if ( e instanceof Element ) {
            Element elem = (Element) e;
            // Matches any Element, not only ElementImpl, by element ID alone; two null IDs count
            // as equal, which agrees with hashCode returning 0 for null.
            if ( ( this.elementID == null && elem.getElementID() == null )
                    || ( this.elementID != null && this.elementID.equals( elem.getElementID() ) ) )
                equal = true;
        }
        return equal;
    }

    public int hashCode() {
        return this.elementID == null ? 0 : this.elementID.hashCode();
    }

    public void setArt(int art) {
        this.art = art;
    }

    public int getArt() {
        return this.art;
    }

    // Number of unescaped ':' separators in the element ID
    static int getElementArity(String elementID)
    {
        int art = 0;

        if( elementID == null)
            return 0;

        int i = -1;
        int c = 0;
        // i starts at -1 and is bumped once per loop pass, including the final miss, so it ends as
        // the match count; for "a:b*:c:d" the first loop counts 3 ':' and the second counts 1
        // "*:", giving arity 2.
        while(c >= 0) {
            i++;
            c = elementID.indexOf(":",c);
            if(c >=0)
                c++;
        }
        art = i;

        i = -1;
        c = 0;
        while(c >= 0) {
            i++;
            c = elementID.indexOf("*:", c);
            if(c >= 0)
                c++;
        }
        art = art - i;

        return art;

    }

    public String getOid(){
        return this.oid;
    }

    void setElementID(String elementID){
        this.elementID=elementID;
        this.art= getElementArity(elementID);
    }

    void setElementName(String name){
        this.name=name;
    }

    public String getRawValue() {
        return rawValue;
    }

    public void buildXml(XMLBuilder builder) {

        try {
            builder.addChild("e");
            builder.addAttribute("ei", this.elementID);
            if (!StringUtils.isEmpty(this.name)) {
                builder.addAttribute("disp_n", this.name);
            } else if(this.elementID.length()>33){
                // Without a name, an ID longer than 33 characters is shown from index 33 on, which
                // is the part after the ':' that ElementHelper's old short form places at index
                // 32.
                builder.addAttribute("disp_n", this.elementID.substring(33));
            }
            builder.addAttribute("emt", String.valueOf(this.emt));
            if(this.art==-1){

            }
            // art is written as decimal text whatever its value.
            builder.addAttribute("art", String.valueOf(this.art));
            builder.closeElement();
        }
        catch (XMLBuilderException e) {
            e.printStackTrace();
        }
    }
}
