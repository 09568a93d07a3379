package com.ralrerix.android.utils;

import com.ralrerix.android.model.rw.RWDocModel;
import com.ralrerix.android.model.rw.RWLayout;
import com.ralrerix.android.model.rw.RWLayoutDef;
import com.ralrerix.android.model.rw.RWNode;
import com.ralrerix.android.model.rw.RWPanelStack;
import com.ralrerix.android.model.rw.RWSection;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helper class for managing RWDoc model.
 *
 */
public class ModelManager {

	/**
	 * May be null, in which case every method does nothing.
	 */
	private RWDocModel mDocModel;
	
	public ModelManager(RWDocModel iDocModel) {
		mDocModel = iDocModel;
	}
	
	/**
	 * Clear the models of the given panel of the panel stack on the given slide in the given layout.
	 * @param iLayoutKey
	 */
	public void clearPanelModel(String iLayoutKey, String iPanelStackKey, String iPanelKey, int iSlideId) {
		
		// A missing model, data or layout leaves everything untouched.
		RWLayout lLayout = mDocModel != null && mDocModel.getData() != null ? 
				mDocModel.getData().getLayout(iLayoutKey) : null;
		
		if (lLayout != null) {
			
			RWPanelStack lPanelStack = lLayout.getPanelStack(iPanelStackKey, iSlideId);

			if (lPanelStack != null) {
				RWNode lNode = lPanelStack.getChild(iPanelKey);
				// Only section children hold models to clean; other node types are skipped.
				if (lNode != null && lNode instanceof RWSection) {
					RWSection lSection = (RWSection)lNode;
					lSection.cleanChildrenModel();
				}
			}
		}
	}
	
	/**
	 * Clear the models of not current panels in all panels stacks within given layout.
	 * @param iLayoutKey
	 */
	public void clearNonCurrentPanelModels(String iLayoutKey) {
		
		RWLayout lLayout = mDocModel != null && mDocModel.getData() != null ? 
				mDocModel.getData().getLayout(iLayoutKey) : null;
		
		clearNonCurrentPanelModels(lLayout);
	}
	
	/**
	 * Clear the models of not current panels in all panels stacks within given layout.
	 * @param iLayout
	 */
	public void clearNonCurrentPanelModels(RWLayout iLayout) {
		
		// Keeps the current panel of each stack and cleans every other section panel.
		if (iLayout != null && iLayout.getPanelStacks() != null) {
			
			HashMap<String, RWPanelStack> lPanelStacks = iLayout.getPanelStacks();

			for (Map.Entry<String, RWPanelStack> entry : lPanelStacks.entrySet()) {
				RWPanelStack lPanelStack = entry.getValue();
				String lCurrentPanelKey = lPanelStack.getCurrentPanelKey();
				List<RWNode> lChildren = lPanelStack.getChildren();
				for (int i = 0; lChildren != null && i < lChildren.size(); i++) {
					RWNode lChild = lChildren.get(i);
					// Child keys must be non-null. If a stack has no current panel key, all of its
					// section panels are cleaned.
					if (!lChild.getKey().equals(lCurrentPanelKey) && lChild instanceof RWSection) {
						RWSection lSection = (RWSection)lChild;
						lSection.cleanChildrenModel();
					}
				}
			}
		}
	}
	
	/**
	 * Clear the panel models of all not current panels in all layouts within the document.
	 */
	public void clearAllNonCurrentPanelModels() {
		
		List<RWLayout> lLayouts = mDocModel != null && mDocModel.getData() != null ?
				mDocModel.getData().getLayouts() : null;

		for (int i = 0; lLayouts != null && i < lLayouts.size(); i++) {
			RWLayout lLayout = lLayouts.get(i);
			clearNonCurrentPanelModels(lLayout);
		}
	}
	
	/**
	 * Clears every layout except the current one and info-window layouts. Each layout's node
	 * definition must be an RWLayoutDef.
	 */
	public void clearAllNonCurrentLayoutModels() {
	    
		if (mDocModel != null) {
			
			List<RWLayout> lLayouts = mDocModel.getData() != null ? mDocModel.getData().getLayouts() : null;
			String lCurrentLayoutKey = mDocModel.getCurrentLayoutKey();
			
			for (int i = 0; lLayouts != null && i < lLayouts.size(); i++) {
				RWLayout lLayout = lLayouts.get(i);
				RWLayoutDef lLayoutDef = (RWLayoutDef)lLayout.getNodeDef();
				if (!lLayout.getKey().equals(lCurrentLayoutKey) && !lLayoutDef.isInfoWindow()) {
					lLayout.clearLayoutModel();
				}
			}
		}
	}
}
