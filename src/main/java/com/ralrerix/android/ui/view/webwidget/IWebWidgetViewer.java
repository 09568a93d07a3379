package com.ralrerix.android.ui.view.webwidget;

import com.ralrerix.android.infrastructure.MSTRException;
import com.ralrerix.android.ui.controller.WidgetViewerController;

/**
 *
 *<p>This Interface represents all the methods that a customized widgetViewer will implement.</p>
 */

public interface IWebWidgetViewer {

	void applySorts(String key, final int iPody, final String unitKey, final String dir, final boolean absolute, final int idx, final int col, final int height, final int width);
	
	void applyMultiDocSelection(final boolean isMultiSelection, final String keys, final String name);
	
	void applyDocSelection(String selectionName, String elements, String displayElements, String key, String gridSection);

    void applyTransactionDataChange(final String propertyName, final int rowIndex, final String propertyValue, final boolean isCurrentSelected);

    void applyTransactionMarkRow(final String currentMarkedRowIds, final int mark, final int pageSize, final int offset);

	void handleDrill(int actionId, String colOrElemKeys, boolean removeShortcuts, String depts, String undoString) throws MSTRException;

    void hanlderLinkDrilling(String colOrElemKeys, String schemaObj, String undoString) throws MSTRException;
    
    public void loadModel();
    
    public void renderWidget();
    
    public void loadModelAndRenderWidget();
    
    public void initWebView();
    
    public WidgetViewerController getWidgetViewerController();
    
    public void setWidgetViewerController(WidgetViewerController controller);
    
    
}
