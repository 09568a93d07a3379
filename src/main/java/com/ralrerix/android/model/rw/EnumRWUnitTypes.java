/*
 * Integer codes for the kinds of units a document can hold, split into separate numeric bands
 * rather than one running sequence.
 */
package com.ralrerix.android.model.rw;

public interface EnumRWUnitTypes {
    /**
     * Section-like units take the low band, 1 to 9.
     */
    static final int RWUNIT_GROUPBY = 1;
    static final int RWUNIT_HEADER = 2;
    static final int RWUNIT_FOOTER = 3;
    static final int RWUNIT_SUBSECTION = 4;
    static final int RWUNIT_DETAILS = 5;
    static final int RWUNIT_PAGE_HEADER = 6;
    static final int RWUNIT_PAGE_FOOTER = 7;
    static final int RWUNIT_PANEL_STACK = 8;
    static final int RWUNIT_PANEL = 9;

    /**
     * This band has gaps (103, 104 and 108 to 110 are unused), so these codes cannot serve as
     * array indices or loop bounds.
     */
    static final int RWUNIT_SHAPE = 101;
    static final int RWUNIT_IMAGE = 102;
    static final int RWUNIT_LINE = 105;
    static final int RWUNIT_TEXT = 106;
    static final int RWUNIT_HTML = 107;

    static final int RWUNIT_CONTROL = 111;
    static final int RWUNIT_SHAPE_ROUND = 112;
    static final int RWUNIT_WIDGET = 113;
    static final int RWUNIT_CUSTOMVISUALIZATION = 114;
    static final int RWUNIT_MOJOVISUALIZATION = 115;

    static final int RWUNIT_FIELDGROUP = 51;

    /**
     * Grid 521, graph 522 and grid-graph 527 sit apart from the other codes, so any range test on
     * unit types must account for each band.
     */
    static final int RWUNIT_GRID = 521;
    static final int RWUNIT_GRAPH = 522;
    static final int RWUNIT_GRIDGRAPH = 527;

    static final int RWUNIT_LAYOUT = 1000;
}
