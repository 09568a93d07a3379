/*
 * Lists the kinds of manipulation; subclasses such as the grid sort and drill down manipulations
 * pass one of these constants to the Manipulation constructor to identify themselves.
 */
package com.ralrerix.android.ui.mainpulation;

public enum EnumManipulationType {
    ManipulationDummyType,
    ManipulationSelectorSelection,
    ManipulationDocumentViewChange,
    ManipulationTransactionAction,
    ManipulationTransactionDataChange,
    ManipulationTransactionMarkRow,
    ManipulationGraphSelection,
    ManipulationGridSort,
    ManipulationGridSelection,
    ManipulationMultiDocSelection,
    ManipulationVizSort,
    ManipulationSwitchPanel,
    ManipulationGroupBySelection,
    ManipulationSwitchLayout,
    ManipulationDrillDown,
}
