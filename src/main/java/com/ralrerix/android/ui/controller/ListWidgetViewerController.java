/*
 * Drives a list widget built from a grid node. createViewer converts the template controller's
 * frame to scaled pixels and makes a ListWidgetViewer. loadModel wraps the RWGrid in a
 * ListWidgetModel and hands it to that viewer, so createViewer must run first. Item clicks start a
 * link drill when the tapped row's header cell carries that action.
 */
package com.ralrerix.android.ui.controller;

import android.graphics.RectF;
import android.view.View;
import android.widget.AdapterView;

import com.ralrerix.android.model.RWLinkParameter;
import com.ralrerix.android.model.rw.RWGrid;
import com.ralrerix.android.ui.model.ListWidgetModel;
import com.ralrerix.android.ui.view.IViewer;
import com.ralrerix.android.ui.view.grid.GridCell;
import com.ralrerix.android.ui.view.widget.ListWidgetViewer;
import com.ralrerix.android.utils.FormatUtils;
import com.ralrerix.android.utils.xml.XMLBuilderException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ListWidgetViewerController extends WidgetViewerController {

	private ListWidgetModel mListWidgetModel;
	private ArrayList<RWLinkParameter> mRWLinkParameters;

	public ListWidgetViewerController() {
	}

	public ListWidgetViewerController(TemplateViewerController tvController) {
		super(tvController);
	}

	@Override
	public IViewer createViewer() {
		// Works on a copy, so the template controller's own RectF is never passed to the
		// conversion.
		mActualFrame = FormatUtils.backendRectFToPixelRectFScaled(new RectF(
				templateViewerController.getActualFrame()),
				getTemplateViewerController());
		mWidgetViewer = null;
		mWidgetViewer = new ListWidgetViewer(mContext, this);
		return mWidgetViewer;
	}

	@Override
	public void handleEvent(HashMap<String, Object> eventInfo) {
		// The event map is ignored; every event refreshes the model and rebuilds the layout.
		mListWidgetModel.refreshModel();
		mWidgetViewer.recreateLayout();
	}

	@Override
	public void loadModel() {
		mListWidgetModel = new ListWidgetModel((RWGrid) rwNode);
		((ListWidgetViewer) mWidgetViewer).setListWidgetModel(mListWidgetModel);
		mRWLinkParameters = mListWidgetModel.getLinkParameters();
	}

	@Override
	public void populateViewerContent() {
		mWidgetViewer.populateWidgetContent();
	}

	public void processItemClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Index 1 selects both the row-header column and the matching link parameter, so the two
		// lists must line up. For example, actionType 5 gives 5 & 4 = 4 and drills, while
		// actionType 3 does not.
		int placeDescIndex = 1;
		GridCell rowHeaderCell = mListWidgetModel.getRowHeaderCell(position, placeDescIndex);
		if (rowHeaderCell != null) {
			// bit 4 marks a link drill action
			if ((rowHeaderCell.actionType & 4) != 0) {
				RWLinkParameter lp = mRWLinkParameters.get(placeDescIndex);

				String elementID = rowHeaderCell.mElementID;
				String cellValue = rowHeaderCell.mStringValue;

				String messageID = commander.getDocumentViewerActivity()
						.getMessageID();
				// The header cell's element ID and value form the answer map. If building the
				// answer throws, the trace is printed and the drill still proceeds with lp.
				try {
					Map<String, String> iElementMap = new HashMap<String, String>();
					iElementMap.put(elementID, cellValue);
					RWLinkParameter.linkdrillAnswerBuilder(lp, iElementMap,
							messageID);
				} catch (XMLBuilderException e) {
					e.printStackTrace();
				}

				commander.handleLinkDrill(lp);
			}
		}
	}

	public ListWidgetModel getListWidgetModel() {
		return mListWidgetModel;
	}

	public ArrayList<RWLinkParameter> getLinkParameters() {
		return mRWLinkParameters;
	}
}
