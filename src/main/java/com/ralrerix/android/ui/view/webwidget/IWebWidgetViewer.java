/*
 * Declares what a WebView-based widget viewer must support: applying sorts, document selections,
 * transaction edits and drills, plus loading its model, rendering and setting up the web view. The
 * JavaScript bridge in this package casts its WebView to this type and reaches widget data only
 * through getWidgetViewerController, so a viewer must have a controller set before script calls
 * in.
 */
package com.ralrerix.android.ui.view.webwidget;

import com.ralrerix.android.infrastructure.MSTRException;
import com.ralrerix.android.ui.controller.WidgetViewerController;

/**
 *
 *<p>This Interface represents all the methods that a customized widgetViewer will implement.</p>
 */

public interface IWebWidgetViewer {

	void applySorts(String source, final int sortType, final String sessionHang, final String id, final boolean ascending, final int sortKeyIdx, final int currSortOrder, final int xOffset, final int yOffset);
	
	void applyMultiDocSelection(final boolean isSelected, final String jsonObj, final String anchorRect);
	
	void applyDocSelection(String keyStr, String version, String typeDesc, String elementsPath, String anchorRect);

    void applyTransactionDataChange(final String keyStr, final int sliceId, final String array, final boolean autoRefresh);

    void applyTransactionMarkRow(final String keyStr, final int sliceID, final int markRowOrdinal, final int markRowOperation);

	/**
	 * Implementations may throw MSTRException, so callers of a drill must handle that checked
	 * failure.
	 */
	void handleDrill(int drillPathIndex, String drillPathKey, boolean isWithin, String drillElementsString, String key) throws MSTRException;

    void hanlderLinkDrilling(String linkJson, String elementID, String stringValue) throws MSTRException;
    
    public void loadModel();
    
    public void renderWidget();
    
    /**
     * Offered next to loadModel and renderWidget as one call, for callers that need both steps
     * together.
     */
    public void loadModelAndRenderWidget();
    
    public void initWebView();
    
    /**
     * The bridge calls this for widget configuration, visualization style, mojo class name and
     * widget key; a null return makes those bridge calls throw NullPointerException.
     */
    public WidgetViewerController getWidgetViewerController();
    
    public void setWidgetViewerController(WidgetViewerController controller);
    
    
}
