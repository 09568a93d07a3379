/*
 * Integer codes for control types, kept as interface constants so any implementing class can use
 * them without qualification.
 */
package com.ralrerix.android.model.rw;

public interface EnumDSSXMLRWControlType {

    /**
     * Zero is the reserved code, and the usable codes run from 1 to 4.
     */
    public static final int DssXmlRWControlTypeReserved                  = 0;
    public static final int DssXmlRWControlTypeElementList               = 1;
    public static final int DssXmlRWControlTypeMetricList                = 2;
    public static final int DssXmlRWControlTypePanelStack                = 3;
    public static final int DssXmlRWControlTypeTransactionAction         = 4;
}
