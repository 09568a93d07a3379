/*
 * Integer codes 0 to 3 for page-by display styles, with 0 reserved.
 */
package com.ralrerix.android.model.rw;

public interface EnumDSSXMLRWPageByStyle {





    
    public static final int DssXmlRWPageByStyleReserved = 0;




    
    public static final int DssXmlRWPageByStyleIndividual = 1;




    
    public static final int DssXmlRWPageByStyleAll = 2;




    
    public static final int DssXmlRWPageByStyleBoth = 3;
}
