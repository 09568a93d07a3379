/*
 * Holds the node-type and section-type enums returned by node definitions, plus integer codes for
 * the four analysis section kinds.
 */
package com.ralrerix.android.model.rw;

public interface  RWEnums {
    /**
     * Reserved and LastOne bracket the real node types, so any code that counts or ranges over
     * them by ordinal relies on this order.
     */
    public enum EnumRWNodeType {
        DssRWNodeReserved,                 //invalid RWNode type
        DssRWNodeSection,                 //section in the document model
        DssRWNodeElement,
        DssRWNodeTemplate,
        DssRWNodeFieldGroup,              //field group
        DssRWNodeDocument,
        DssRWNodeControl,
        DssRWNodeLastOne
    }


    /**
     * Keep this declaration order, because reordering changes each constant's ordinal and its
     * compareTo result.
     */
    public enum EnumRWSectionType {
        DssRWSectionTypeReserved,
        DssRWSectionContent,
        DssRWSectionReportHeader,
        DssRWSectionReportFooter,
        DssRWSectionPageHeader,
        DssRWSectionPageFooter,
        DssRWSectionGroupBySection,
        DssRWSectionGroupByHeader,
        DssRWSectionGroupByFooter,
        DssRWSectionBody,
        DssRWSectionBodyHeader,
        DssRWSectionDetails,
        DssRWSectionBodyFooter,
        DssRWSectionSubSection,
        DssRWSectionGeneric,
        DssRWSectionControlGroupBySection,
        DssRWSectionContainer,			//custom html container
        DssRWSectionPanel,
        DssRWSectionUnitCondition,
        DssRWSectionLastOne
    }

    /**
     * Numbered 1 to 4, with no zero value defined here.
     */
    static final int VI_ANALYSIS_SECTION_FILTER = 1;
    static final int VI_ANALYSIS_SECTION_CONTENT_CONTAINER = 2;
    static final int VI_ANALYSIS_SECTION_PAGEBY = 3;
    static final int VI_ANALYSIS_SECTION_CONTENT = 4;
}
