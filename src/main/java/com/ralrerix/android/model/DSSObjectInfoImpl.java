/*
 * Describes a metadata object (ID, name, type, subtype, access and view-media values) filled from
 * JSON, either a parsed JSONObject or a streaming JsonReader, and written back out as one XML
 * element. buildXml picks a tag from the object type and passes it to buildXml(builder, tagName),
 * which writes the attributes and then calls the buildTypeSpecificXml hook before closing the
 * element, so subclasses add nested content inside it. getXml runs the same path on a fresh
 * XMLBuilder and returns its text.
 */
package com.ralrerix.android.model;

import android.util.JsonReader;

import com.ralrerix.android.utils.xml.XMLBuilder;
import com.ralrerix.android.utils.xml.XMLBuilderException;

import java.io.IOException;

import org.json.JSONObject;

class DSSObjectInfoImpl implements DSSObjectInfo
{
	private static final long serialVersionUID = 939241572679418657L;
	
	private String objectID;
	private String objectDateFormID;
	private int objectType;
	private int objectSubType;
	private String objectName;
	private String objectDisplayName;
	/**
	 * Neither populate method reads access, owner or view media, so the XML carries 255, a null
	 * owner and -1 unless these are changed elsewhere.
	 */
	private int accessGranted = 255;
	private String owner;
	private int viewMedia = -1;
	
	/**
	 * Constructs a new instance of DSSObjectInfoImpl whose sub type is derived from the object type.
	 * 
	 * @param objectType the object type
	 */
	DSSObjectInfoImpl(int objectType) 
	{
	    this(objectType, subTypeFromType(objectType));
	}
	
	/**
	 * Constructs a new instance of DSSObjectInfoImpl.
	 * 
	 * @param objectType the object type
	 * @param objectSubType the object sub type
	 */
	DSSObjectInfoImpl(int objectType, int objectSubType) 
	{
	    this.objectType = objectType;
	    this.objectSubType = objectSubType;
	}
	
	/**
	 * A helper function to get subtype from type.
	 * For the known types the subtype is the type shifted left by 8 bits, otherwise 0.
	 * 
	 * @param type - the given type.
	 * @return the subtype for the type.
	 */
	static int subTypeFromType(int type)
	{
        int subType;
        switch(type)
        {
        case EnumDSSObjectType.DSSObjectTypeFilter:
            subType = EnumDSSObjectSubType.DSSObjectSubTypeFilter;
            break;
        case EnumDSSObjectType.DSSObjectTypeMetric:
            subType = EnumDSSObjectSubType.DSSObjectSubTypeMetric;
            break;
        case EnumDSSObjectType.DSSObjectTypeFolder:
            subType = EnumDSSObjectSubType.DSSObjectSubTypeFolder;
            break;
        case EnumDSSObjectType.DSSObjectTypeAttribute:
            subType = EnumDSSObjectSubType.DSSObjectSubTypeAttribute;
            break;
        case EnumDSSObjectType.DSSObjectTypeAttributeForm:
            subType = EnumDSSObjectSubType.DSSObjectSubTypeAttributeForm;
            break;
        default:
            subType = 0;
        }
        
        return subType;
	}
	
	/**
	 * Constructs a new instance of DSSObjectInfoImpl.
	 * 
	 */
	DSSObjectInfoImpl() 
	{
		
	}
		
	/**
	 * Missing keys become empty strings and 0 through optString and optInt, overwriting earlier
	 * values, unlike the JsonReader variant.
	 */
	void populate( JSONObject json )
	{
		this.objectID = json.optString( "did" );
		this.objectDateFormID = json.optString( "dateFormID" );
		this.objectType = json.optInt( "t" );
		this.objectSubType = json.optInt( "st" );
		this.objectName = json.optString( "n" );
		this.objectDisplayName = json.optString( "disp_n" );
	}
	
	/**
	 * The reader must be positioned at the start of an object; the whole object is consumed,
	 * fields for absent keys are left unchanged, and unknown keys are skipped so the stream stays
	 * aligned.
	 */
	void populate( JsonReader reader ) throws IOException
	{
		reader.beginObject();

		while ( reader.hasNext() )
		{
			final String n = reader.nextName();
			if ( "did".equals( n ) )
			{
				this.objectID = reader.nextString();
			}
			else if ( "dateFormID".equals( n ) )
			{
				this.objectDateFormID = reader.nextString();
			}
			else if ( "n".equals( n ) )
			{
				this.objectName = reader.nextString();
			}
			else if ( "t".equals( n ) )
			{
				this.objectType = reader.nextInt();
			}
			else if ( "st".equals( n ) )
			{
				this.objectSubType = reader.nextInt();
			}
			else if ( "disp_n".equals( n ) )
			{
				this.objectDisplayName = reader.nextString();
			}
			else
			{
				// skipValue also skips a nested array or object held under an unknown key.
				reader.skipValue();
			}
		}

		reader.endObject();
	}
	
	/* (non-Javadoc)
	 * @see com.ralrerix.android.model.DSSObjectInfo#buildXml(com.ralrerix.android.utils.xml.XMLBuilder)
	 */
	@Override
	public void buildXml(XMLBuilder builder) 
	{
	    String tagName;
		// Only filter, metric, attribute and attribute form get their own tags; folder and every
		// other type fall to the generic tag "oi".
		switch (objectType) 
		{
		case EnumDSSObjectType.DSSObjectTypeFilter: 
		      tagName = "f";
		      break;
		case EnumDSSObjectType.DSSObjectTypeMetric:
		      tagName = "mt";
		      break;
		case EnumDSSObjectType.DSSObjectTypeAttribute:
		      tagName = "at";
		      break;
		case EnumDSSObjectType.DSSObjectTypeAttributeForm:
		      tagName = "fm";
		      break;
		default: tagName = "oi";
		      break;
		}

		buildXml(builder, tagName);
	}
	
	void buildXml(XMLBuilder builder, String tagName)
	{
		try
		{
			// addChild opens the element, so all attributes must be added before
			// buildTypeSpecificXml writes children and before closeElement ends it.
			builder.addChild(tagName);
			builder.addAttribute( "did", objectID);
			builder.addAttribute( "n", objectName);
			builder.addAttribute( "disp_n", objectDisplayName);
			// Numeric fields are written as decimal text, so an access value of 255 becomes "255".
			builder.addAttribute( "tp", String.valueOf(objectType));
			builder.addAttribute( "stp", String.valueOf(objectSubType));
			builder.addAttribute( "acg", String.valueOf(accessGranted));
			builder.addAttribute( "dvm", String.valueOf(viewMedia));
			builder.addAttribute( "own", owner);
			
			buildTypeSpecificXml(builder);
			
			builder.closeElement();
		} catch (XMLBuilderException e) 
		{
			// Builder errors are printed and swallowed, so callers get no signal of failure.
			e.printStackTrace();
		}
	}
	
	/**
	 * Sub classes can override this method to add object type specific XML. 
	 */
	void buildTypeSpecificXml(XMLBuilder builder) {}
	
	/* (non-Javadoc)
	 * @see com.ralrerix.android.model.DSSObjectInfo#setObjectID(java.lang.String)
	 */
	@Override
	public void setObjectID(String objectID)
	{
		this.objectID = objectID;
	}
	
	/* (non-Javadoc)
	 * @see com.ralrerix.android.model.DSSObjectInfo#getObjectID()
	 */
	@Override
	public String getObjectID()
	{
		return this.objectID;
	}	
	
	/* (non-Javadoc)
	 * @see com.ralrerix.android.model.DSSObjectInfo#getObjectDateFormID()
	 */
	@Override
	public String getObjectDateFormID()
	{
		return this.objectDateFormID;
	}	
	
	/* (non-Javadoc)
	 * @see com.ralrerix.android.model.DSSObjectInfo#getObjectType()
	 */
	@Override
	public int getObjectType()
	{
		return this.objectType;
	}
	
	/* (non-Javadoc)
	 * @see com.ralrerix.android.model.DSSObjectInfo#getObjectSubType()
	 */
	@Override
	public int getObjectSubType() 
	{
		return objectSubType;
	}
	
	/* (non-Javadoc)
	 * @see com.ralrerix.android.model.DSSObjectInfo#getObjectName()
	 */
	@Override
	public String getObjectName()
	{
		return objectName;
	}
	
	/* (non-Javadoc)
	 * @see com.ralrerix.android.model.DSSObjectInfo#getXml()
	 */
	@Override
	public String getXml() 
	{
	    // Each call builds from scratch, so the text reflects the fields at call time; null is
	    // returned if the buffer cannot be read.
	    XMLBuilder builder = new XMLBuilder();
	    buildXml(builder);
	    
	    try 
	    {
	        return builder.getBuffer().toString();
	    } catch (XMLBuilderException e) 
	    {
	        e.printStackTrace();
	        return null;
	    }
	}
}
