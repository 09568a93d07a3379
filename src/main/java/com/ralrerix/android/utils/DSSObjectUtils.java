package com.ralrerix.android.utils;

import com.ralrerix.android.model.DSSObjectInfo;
import com.ralrerix.android.model.Element;
import com.ralrerix.android.utils.xml.XMLBuilder;
import com.ralrerix.android.utils.xml.XMLBuilderException;

import java.util.List;

public class DSSObjectUtils {
	
	/**           
	 * Adds an "mi" element containing an "es" element with the attribute
	 * followed by each of the given elements.
	 * 
	 * @param builder
	 * @param elements
	 * @param attribute
	 */
	public static void buildElementsXml(XMLBuilder builder,List<Element> elements, DSSObjectInfo attribute)
	{
		int iCnt = elements.size();
		try
		{
			// The two opened children are matched by the two closeElement calls. If an exception
			// is thrown part way, those elements stay open and the error is only printed.
			builder.addChild("mi");
			builder.addChild("es");
			attribute.buildXml(builder);
			
			for(int i=0; i<iCnt; i++ )
			{
				Element element = elements.get(i);
				element.buildXml(builder);
			}
			builder.closeElement();
			builder.closeElement();
			
		}
		catch(XMLBuilderException e)
		{
			e.printStackTrace();
		}
	}

}
