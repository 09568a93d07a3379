package com.ralrerix.android.ui.activity;
import android.app.FragmentManager;
import android.content.pm.ActivityInfo;
import android.os.Message;
import com.ralrerix.android.infrastructure.ErrorHandler;
import com.ralrerix.android.infrastructure.MSTRException;
import com.ralrerix.android.infrastructure.RequestHelper;
import com.ralrerix.android.model.Element;
import com.ralrerix.android.model.ModelFactory;
import com.ralrerix.android.model.RWLinkParameter;
import com.ralrerix.android.model.config.MobileProjectSettings;
import com.ralrerix.android.model.prompt.ElementsPrompt;
import com.ralrerix.android.model.prompt.Prompt;
import com.ralrerix.android.model.prompt.Prompts;
import com.ralrerix.android.model.prompt.ValuePrompt;
import com.ralrerix.android.model.rw.RWDocModel;
import com.ralrerix.android.model.rw.RWLayout;
import com.ralrerix.android.model.rw.RWLayoutDef;
import com.ralrerix.android.network.RequestTransport;
import com.ralrerix.android.stability.StabilityGuard;
import com.ralrerix.android.ui.PerformanceDiagnosis;
import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.ui.controller.DocumentRender;
import com.ralrerix.android.ui.controller.InfoWindowViewerController;
import com.ralrerix.android.ui.controller.LayoutContainerViewerController;
import com.ralrerix.android.ui.controller.RootViewerController;
import com.ralrerix.android.ui.fragment.DocumentFragment;
import com.ralrerix.android.ui.fragment.PhoneInfoWindowFragment;
import com.ralrerix.android.ui.view.PromptSummaryHelper;
import com.ralrerix.android.websdk.R;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DocumentViewerActivity extends MSTRNonStartupBaseActivity implements PromptSummaryHelper.PromptDelegate, DocumentFragment.FragmentChangeListener, PhoneInfoWindowFragment.PhoneInfoWindowFragmentStatusListener, StabilityGuard.StabilityDelegate, FragmentManager.OnBackStackChangedListener,
		Commander.DisableUserActionDelegate
{

	private ArrayList<DocumentFragment> documentFragments = new ArrayList<DocumentFragment>(1);
	private DocumentFragment currentFragment;
	private int configOrientation;
	private boolean isInitialRendering = false;
	/**
	 * Starts as the inverse of the renderer's static off-screen setting.
	 */
	private boolean renderOffScreenViewerContentInitially = !DocumentRender.ignoreOffScreenControllersStatic;
	
	public interface ActivityEntryDelegate
	{
		void onActivityDidReturn(String aResult);
	}

	public void onLinkDrill(RWLinkParameter linkParam)
	{
		if (linkParam != null)
		{
			String documentID = linkParam.getTargetID();
			if (!isValidDocumentID(documentID))
			{
				ErrorHandler.showErrorDialogWithOKButton(this, this.getString(R.string.INVALID_OBJECT_ID), null);
			}
			else
			{
				dismissAllInfoWindow();
				atrfStopAutoRefreshInternal();
				linkParam.setMessageID(currentFragment.getMessageID());

				String linkUrl = linkParam.getLinkURL();
				// This link URL asks for the current document to be re-prompted instead of opening
				// a new one.
				if("mstr://pr".equals(linkUrl)){
					rePrompt(isPartialPrompt());
				}
				else
				{
					RWDocModel docModel = currentFragment.getDocModel();

					linkParam.setSrcAnswerXML(docModel);
					linkParam.setMessageID(currentFragment.getMessageID());
			    	
					DocumentFragment docFrag = new DocumentFragment();
			    	docFrag.setDocumentID(documentID);
			    	docFrag.setFromDrill(true);
			    	docFrag.setLinkParameter(linkParam);
                    docFrag.setIsReport(linkParam.isReport());

                    // Stays -1 when the link gives no "showPrompts" value.
                    int promptShowingType = -1;
                    if (linkParam.getLinkParams() != null && linkParam.getLinkParams().containsKey("showPrompts")){

                        promptShowingType = Integer.parseInt((String) linkParam.getLinkParams().get("showPrompts"));
                    }

                    docFrag.setPromptShowingType(promptShowingType);


                    HashMap<String, Object> params = new HashMap<String, Object>();
					linkParam.toHashMap(params);
					// A link that names no known project falls back to the current project.
					MobileProjectSettings project = myApp.getConfigObject().getProject(params);
					if (project == null)
					{
						project = getProject();
					}
					
	// Cross-project drills are tracked as a separate usage event.
	if (project != getProject() && currentFragment != null && currentFragment.getCommander() != null) {
						// report link drill to another project
						currentFragment.getCommander().addTrackEventData(null, null, "URL API/Link Drill", null, 

								"Link Between Projects", 1L, true);
					}
					docFrag.setProject(project);
					// The new fragment becomes current before execution, so getProject and the
					// request callbacks refer to the drill target.
					currentFragment = docFrag;
					addToBackStack(docFrag);

					setCurrentDocOrientation(this.getResources().getConfiguration().orientation);

					PerformanceDiagnosis pd = PerformanceDiagnosis.getInstance();
					pd.start();
	pd.performanceEventBegins(PerformanceDiagnosis.PerformanceType.REQUEST, null);
					isInitialRendering = false;
					// The source document's selector keys are passed along, or null when it has no
					// model.
					executeDocument(currentFragment, true, docModel != null ? docModel.getAllSelectorKeysAsString() : null);
					invalidateOptionsMenu();
				}
			}
		}
	}

	/**
	 * used to test if the given oid is normal oid
	 * 
	 * @param documentID
	 *            : the oid string to be tested
	 * @return true if it is neat oid. false if not.
	 */
	public static boolean isValidDocumentID(String documentID)
	{

		// Valid only for exactly 32 hexadecimal characters, either case; null and any other length
		// return false.
		if (documentID != null && documentID.length() == 32)
		{
			final int length = documentID.length();
			for (int i = 0; i < length; i++)
			{
				final char ch = documentID.charAt(i);
				if (ch <= '9' && ch >= '0' || ch <= 'f' && ch >= 'a' || ch <= 'F' && ch >= 'A')
				{

				}
				else
				{
					return false;
				}
			}
			return true;
		}
		return false;
	}

	public void linkdrillFailed()
	{

		// Acts only when the drill target was never attached. That fragment is popped, its
		// document is reported closed, and the fragment below becomes current again.
		if (currentFragment != null && !currentFragment.isAdded() && !documentFragments.isEmpty())
		{
			ArrayList<Integer> closedDocuments = new ArrayList<Integer>();
			closedDocuments.add(getLastFragment().getDocumentInfoID());

			removeFragment(getLastFragment());
			onFragmentChanged(getLastFragment());
			setCurrentViewWhenLinkdrillFail(closedDocuments);
			Commander.enableUserAction(this);
		}
	}

	/**
	 * Refresh document.
	 */
	public void onRefreshDocument(boolean fresh)
	{
		dismissAllInfoWindow();

		try
		{
			final DocumentFragment df = currentFragment;

			currentRequest = RequestHelper.refreshDocument(this, currentFragment.getDocModel(), getProject(), myApp, fresh, df.getDocumentInfoID(), new RequestTransport.Callback() {

				@Override
				public void returnResponse(String aResponse, boolean aSuccess)
				{
					// A response that arrives after the user has moved to another fragment is
					// dropped, so it never redraws the wrong document.
					if (df != currentFragment)
					{
						currentRequest = null;
						return;
					}

					currentRequest = null;
					try
					{
						JSONObject lJsonObject = new JSONObject(aResponse);
						int lTotalKeys = lJsonObject.length();
						// An empty JSON object means there is nothing to re-render, so only the
						// progress bar is finished and user actions are re-enabled.
						if (lTotalKeys > 0)
						{
							DocumentViewerActivity.this.postDocumentExecute(df, aResponse, aSuccess, null);
						}
						else
						{
							Commander.setProgressOnDisableView(DocumentViewerActivity.this, 100);
							Commander.enableUserAction(DocumentViewerActivity.this, true, false, false);
						}
					}
					catch (JSONException lE)
					{
						DocumentViewerActivity.this.onDocumentExecutionFailed(DocumentViewerActivity.this.getString(R.string.JSON_ERROR), false);
					}

				}

				@Override
				public void reportProgress(int aProgress)
				{
					// Progress is shown only while the activity is alive and the request still
					// belongs to the current fragment.
					if (!isFinishing() && df == currentFragment)
					{
						Commander.setProgressOnDisableView(DocumentViewerActivity.this, aProgress);
					}

				}

			});
		}
		catch (MSTRException iE)
		{
			onDocumentExecutionFailed(iE.getMessage(), false);
		}

		invalidateOptionsMenu();
	}

	private void handleSelfLinkDrillWithPromptsAnswers(Map<String, String> aLinkParams)
	{
		// Elements answers are applied before value answers, and both are applied before the
		// prompts are submitted.
		String elementsPromptAnswers = aLinkParams.get("elementsPromptAnswers");
		updateElementsPromptsAnswer(elementsPromptAnswers);

		String valuePromptAnswers = aLinkParams.get("valuePromptAnswers");
		updateValuePromptsAnswer(valuePromptAnswers);

		answerPrompts(isPartialPrompt());
	}

	private void updateElementsPromptsAnswer(String aAnswerString)
	{
		if (aAnswerString == null)
		{
			return;
		}

		// split all the answers by "," symbol
		String[] answersArray = aAnswerString.split(",");
		// loop all the answers
		for (int i = 0; i < answersArray.length; i++)
		{
			// split each answer by ";" symbol
			// the first element in the split array is the "attribute id"
			// the other elements are the attribute elements.
			String[] attributeAndAnswer = answersArray[i].split(";");
			// get the elements prompt object by using the "attribute id"
			ElementsPrompt prompt = findPromptByAttributeID(attributeAndAnswer[0]);
			// Answers for an attribute with no matching elements prompt are skipped. A match has
			// its whole answer replaced.
			if (prompt != null)
			{
				List<Element> answers = new ArrayList<Element>();
				for (int j = 1; j < attributeAndAnswer.length; j++)
				{
					// each element is consisted of two parts
					// Part 1 : ID; part 2 : Name
					String[] answer = attributeAndAnswer[j].split("\\^");
					// A part made only of "^" splits into an empty array and is skipped. A missing
					// name becomes "". For example "A1;e1^East;e2" answers prompt A1 with e1 named
					// East and e2 with an empty name.
					if (answer.length >= 1)
					{
						String eleId = answer[0];
						String eleName = (answer.length > 1) ? answer[1] : "";
						Element ele = ModelFactory.getInstance().newElement(eleId, eleName, 1);
						answers.add(ele);
					}
				}

				prompt.setAnswer(answers);
			}
		}
	}

	private ElementsPrompt findPromptByAttributeID(String attributeId)
	{
		Prompts prompts = currentFragment.getPrompts();
		if (prompts == null || prompts.getCount() == 0 || attributeId == null)
		{
			return null;
		}

		for (Prompt prompt : prompts.getPrompts())
		{
			// 2: elements prompt
			if (prompt.getPromptType() == 2)
			{
				ElementsPrompt prompt2 = (ElementsPrompt) prompt;
				if (attributeId.equals(prompt2.getOrigin().getObjectID()))
				{
					return prompt2;
				}
			}
		}

		return null;
	}

	private void updateValuePromptsAnswer(String aAnswerString)
	{
		if (aAnswerString == null)
		{
			return;
		}

		Prompts prompts = currentFragment.getPrompts();
		if (prompts == null || prompts.getCount() == 0)
		{
			return;
		}

		// split the answers by "^" symbol
		// each element is one answer
		String[] values = aAnswerString.split("\\^");
		// loop all the value prompts
		int i = 0;
		for (Prompt prompt : prompts.getPrompts())
		{
			// Values are matched to prompts by position across all prompts, not only value
			// prompts, so a non-value prompt still uses up one value. With prompts [elements,
			// value, value] and "10^20^30", the value prompts get 20 and 30 and 10 is dropped.
			if (i < values.length)
			{
				if (prompt instanceof ValuePrompt)
				{
					((ValuePrompt) prompt).setAnswer(values[i]);
				}
				i++;
			}
			else
			{
				break;
			}

		}
	}

	public String getMessageID()
	{
		return currentFragment.getMessageID();
	}

	public String getDocumentID()
	{
		return currentFragment.getDocumentID();
	}
	
	public DocumentFragment getCurrentFragment()
	{
		return currentFragment;
	}
	
	private DocumentFragment getLastFragment()
	{
		// Returns null when the stack is empty.
		return (documentFragments==null || documentFragments.isEmpty())?null:documentFragments.get(documentFragments.size() - 1);
	}
	
	private boolean isShowingInfoWindow()
	{
		return isShowingPhoneInfoWindow() || isShowingTabletInfoWindow();
	}

	private boolean isShowingPhoneInfoWindow()
	{
		RootViewerController controller = getRootViewerController();
		return controller!=null?controller.isShowingPhoneInfoWindow():false;
	}
	
	private boolean isShowingTabletInfoWindow()
	{
		RootViewerController controller = getRootViewerController();
		return controller!=null?controller.isShowingTabletInfoWindow():false;
	}
	
	public boolean isShowingModalTabletInfoWindow()
	{
		RootViewerController lRootViewerController = getRootViewerController();
		
		if (lRootViewerController != null && lRootViewerController.hasVisiableInfoWindow())
		{
			Object infoWindowObject = lRootViewerController.getTopVisableInfoWindow();
			if (infoWindowObject instanceof InfoWindowViewerController)
			{
    			InfoWindowViewerController lInfoWindowViewerController = (InfoWindowViewerController) infoWindowObject;
    			// Only a modal info window that is not shown through a fragment counts.
    			if (!lInfoWindowViewerController.isUsingFragmentToPop() && lInfoWindowViewerController.isModalInEffect())
    				return true;
			}
		}
		return false;
	}
	
	public boolean isFullScreenMode(){
		if (currentFragment!=null) return currentFragment.isFullScreen();
		else return false;
	}

	public RootViewerController getRootViewerController()
	{
		return getRootViewerControllerOfDocumentFragment(currentFragment);
	}
	
	private RootViewerController getRootViewerControllerOfDocumentFragment(DocumentFragment iDocumentFragment)
	{
		Commander commander = iDocumentFragment!=null?iDocumentFragment.getCommander():null;
		RootViewerController lRootViewerController = null;

		if (commander != null && commander.getRootViewerController() != null)
		{
			lRootViewerController = commander.getRootViewerController();
		}
		return lRootViewerController;
	}
	
    private void changeScreenOrientationIfNeed()
    {
    	DocumentFragment fragmentAfterPop = this.currentFragment;
		RWDocModel curModel = fragmentAfterPop == null ? null : fragmentAfterPop.getDocModel();

		if (curModel != null)
		{
			RWLayout currentLayout = LayoutContainerViewerController.getLayoutViaKey(curModel, curModel.getCurrentLayoutKey());
			RWDocModel.EnumRWDocOrientationType layoutOrientation = null;
			if (currentLayout.getNodeDef() != null)
			{
				RWLayoutDef currentLayoutDef = (RWLayoutDef) currentLayout.getNodeDef();
				layoutOrientation = currentLayoutDef.getOrientation();
			}
			
			RWDocModel.EnumRWDocOrientationType docOrientation = fragmentAfterPop==null?null:fragmentAfterPop.getCurrentOrientation();

			// A layout that allows both orientations lets the user rotate freely. If the device
			// orientation differs from the document's, the document adopts the device orientation
			// and rotates its views.
			if (layoutOrientation == RWDocModel.EnumRWDocOrientationType.EnumRWDocOrientationTypeBoth)
			{
				if (this.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_USER) {
					this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
				}
				if (!isConfigOrMatchesDocOr(this.configOrientation, docOrientation))
				{
					this.setCurrentDocOrientation(this.configOrientation);
					this.updateActionBarForLayoutsBasedOnOrientation(fragmentAfterPop);
					RootViewerController lRootViewerController = fragmentAfterPop!=null && fragmentAfterPop.getCommander()!=null && fragmentAfterPop.getCommander().getRootViewerController()!=null?fragmentAfterPop.getCommander().getRootViewerController():null;
					LayoutContainerViewerController lLayoutContainerViewerController = lRootViewerController != null ? lRootViewerController.getLayoutContainerViewerController() : null;
					if (lLayoutContainerViewerController != null)
					{
						lLayoutContainerViewerController.setCurrentOrientation(this.getCurrentDocOrientation());
					}
					final RootViewerController controller = lRootViewerController;
					Runnable lRunnable = new Runnable()
					{
						
						public void run()
						{
							if (controller!=null)
							{
								controller.onDeviceDidRotateDownward(null);
	
							}
	
						}
					};
					this.changeDocumentViewIfNeed(lRunnable);
				}
			}
			else
			{
				if (layoutOrientation != RWDocModel.EnumRWDocOrientationType.EnumRWDocOrientationTypeBoth && !isConfigOrMatchesDocOr(this.configOrientation, layoutOrientation))
				{
					// Otherwise the screen is locked to the layout's own orientation.
					this.setRequestedOrientation((layoutOrientation == RWDocModel.EnumRWDocOrientationType.EnumRWDocOrientationTypeLandscape) ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					setSensorOrientationEnabled(true);
				}
			}
			
			
		}
		
    }

	// --------------------------------------------------------------------------//
	// Implement the changes need to listen for when the currently shown
	// Fragment in the backstack changes.
	// --------------------------------------------------------------------------//
	@Override
	public void onFragmentChanged(DocumentFragment curFrag)
	{
		// Only the fragment on top of the stack may become current; notifications from fragments
		// lower in the stack are ignored.
		if (this.documentFragments==null || this.documentFragments.isEmpty() || curFrag!=this.getLastFragment()) return;
		
		// Auto refresh is stopped before the switch and restarted at the end so that it runs
		// against the new current fragment.
		atrfStopAutoRefreshInternal();

		currentFragment = curFrag;
		updateActionbar(curFrag);
		
		//Update the current document fragment's margin to avoid the title bar be hidden.
		if(curFrag!=null&&curFrag.getCommander()!=null&&curFrag.getCommander().getRootViewerController()!=null&&curFrag.getCommander().getRootViewerController().getRootViewerContainer()!=null){
			updateDocumentContainerTopMargin(!isFullScreenMode());
		}

		if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_USER)
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		}
		atrfStartAutoRefresh();
	}

	// Listen to the InfoWindowFragment events
	// For its being attach, change the action bar content to "Info control panel" related.
	@Override
	public void onPhoneInfoWindowFragmentAttach(InfoWindowViewerController theInfoWindowViewerController)
	{
		updateActionbar(currentFragment);
		invalidateOptionsMenu();
	}

	// For its being detach, change the action bar content to the previous one before the Info window is popup
	@Override
	public void onPhoneInfoWindowFragmentDetach(InfoWindowViewerController theInfoWindowViewerController)
	{
		// Re-applies the current fragment's action bar. Under the top-of-stack rule this has
		// effect only when the current fragment is the last one.
		onFragmentChanged(currentFragment);
	}

	// For its changing its panel, change the action bar content base on its old panel.
	public void onPhoneInfoWindowChangePanel()
	{
		updateActionbar(currentFragment);
	}

	public boolean isRenderOffScreenViewerContentInitially()
	{

		return renderOffScreenViewerContentInitially;
	}

	public void setRenderOffScreenViewerContentInitially(boolean renderOffScreenViewerContentInitially)
	{
		this.renderOffScreenViewerContentInitially = renderOffScreenViewerContentInitially;
	}

	protected boolean isPartialPrompt()
	{
		return false;
	}

	private Map<String,ActivityEntryDelegate> activityEntryMap = new HashMap<String,ActivityEntryDelegate>();
	
	public void addActivityEntry(String aStartCode,ActivityEntryDelegate aDelegate)
	{
		// Each start code keeps one delegate; registering again replaces the earlier one.
		if (activityEntryMap.containsKey(aStartCode))
		{
			activityEntryMap.remove(aStartCode);
		}
		
		activityEntryMap.put(aStartCode, aDelegate);
	}

	private String currentRequest ;
	public void setCurrentRequest(String aCurrentRequest)
	{
		currentRequest = aCurrentRequest;
	}

	public MobileProjectSettings getProject()
	{
		MobileProjectSettings project = null;

		// The fragment's own project wins; the app's current project is the fallback.
		if (this.currentFragment != null)
		{
			project = this.currentFragment.getProject();
		}

		if (project == null)
		{
			project = this.myApp.getCurrentProject();
		}
		return project;
	}

	
	// stack overflow error
	@Override
	public void handleStackOverflowError() {
		// Recovers by leaving the current document as if back were pressed.
		onBackPressed();
	}

	//out of memory error
	@Override
	public void handleOufOfMemoeryError() {
	}


	private void addToBackStack(DocumentFragment fragment)
	{
		documentFragments.add(fragment);
		if(documentFragments.size() >= 3)
		{
			// Keeps at most the two newest fragments with a live viewer and model; once the stack
			// holds three or more, the one two below the new top is torn down but stays in the
			// list. With five fragments, the push of the fifth destroys the third.
			DocumentFragment _fragment = documentFragments.get(documentFragments.size() - 3);
			RootViewerController rootViewer = getRootViewerControllerOfDocumentFragment(_fragment);
			if (rootViewer != null)
			{
				rootViewer.destroyControllerUpward();
			}
			_fragment.destroyViewerAndModel();
		}
	}
	
	private void releaseAllDocumentFragments()
	{
		if (documentFragments != null)
		{
			// Controllers are torn down before each fragment's viewer and model. The fragments
			// stay in the list.
			for (int i = 0; i < documentFragments.size(); i++)
			{
				DocumentFragment _fragment = documentFragments.get(i);
				RootViewerController rootViewer = getRootViewerControllerOfDocumentFragment(_fragment);
				if (rootViewer != null)
				{
					rootViewer.destroyControllerUpward();
				}
				_fragment.destroyViewerAndModel();
			}
		}
	}

	private void setCurrentViewWithReplayManipulation(  ArrayList<Integer> closedDocument)
	{
		// Any in-flight request is cancelled first so its response cannot overwrite the view being
		// restored.
		cancelCurrentRequest();
		try{
			Commander.disableUserAction(this,Commander.EnumDocumentDisableActionType.EnumDisableTypeExecuteManipulation);
			final DocumentFragment df = currentFragment;

			RequestHelper.setCurrentView(myApp,closedDocument, currentFragment.getDocumentInfoID(),  currentFragment.getCurrentLayoutKey() , getProject(), new RequestTransport.Callback()
			{

				@Override
				public void returnResponse(String aResponse, boolean aSuccess)
				{
					if (df != currentFragment)
					{
						return;
					}
					// The document JSON is fetched again only if the fragment that sent the
					// request is still current.
					getDocumentJSON(currentFragment.getDocumentInfoID());
				}

				@Override
				public void reportProgress(int aProgress)
				{

				}

			});

		}
		catch (MSTRException e)
		{

			e.printStackTrace();
		}
	}

	private void setCurrentViewWhenLinkdrillFail(ArrayList<Integer> closedDocuments)
	{
		try
		{
			// Zero restores no document and no callback is given: this only tells the server which
			// documents were closed.
			RequestHelper.setCurrentView(myApp, closedDocuments, 0, currentFragment.getCurrentLayoutKey(), this.getProject(), null);
		}
		catch (MSTRException e)
		{
			e.printStackTrace();
		}
	}



	private void setCurrentViewNormally(  ArrayList<Integer> closedDocument,  int restoredDocument)
	{
		cancelCurrentRequest();
		try
		{	
			// Zero means there is no document to restore: the server is only told which documents
			// were closed, and user actions are re-enabled at once.
			if (restoredDocument == 0)
			{
				RequestHelper.setCurrentView(myApp,closedDocument, 0, "" , getProject(),null);
				Commander.enableUserAction(this);
				return ;
			}
			
			if (currentFragment != null && currentFragment.getCommander() != null)
				currentFragment.getCommander().notifySetCurrentViewRequestStatus(1);
			
			RWDocModel lDocModel = currentFragment.getDocModel();
	

			String docId = null;
			if(lDocModel != null) docId = lDocModel.getDocID();
			
			// User actions stay disabled until the set-current-view callback re-enables them on
			// the UI thread.
			Commander.disableUserAction(this,Commander.EnumDocumentDisableActionType.EnumDisableTypeExecuteManipulation);
			final String theDocId = docId;
			RequestTransport.Callback lCallback  = new RequestTransport.Callback()
			{
				
				@Override
				public void returnResponse(String aResponse, boolean aSuccess)
				{
					try
					{
						runOnUiThread(new Runnable()
						{

							@Override
							public void run()
							{
								// No message is posted once the activity is finishing.
								if(!isFinishing())
								{
									Message msg = handler.obtainMessage();
									// 11: set current view finished
									msg.what = 11;
									msg.obj = theDocId;
									handler.sendMessage(msg);
									
									if(currentFragment.getDocModel()!=null)
										checkCache(currentFragment.getDocModel().getCacheInfo(), true);
									Commander.enableUserAction(DocumentViewerActivity.this);
								}
							}
						});
					}
					catch (Exception e)
					{
					}

				}

				@Override
				public void reportProgress(int aProgress)
				{

				}
				
			};
			if(lDocModel != null)
			RequestHelper.setCurrentView(myApp,closedDocument, restoredDocument , lDocModel.getCurrentLayoutKey(), lDocModel.getProject(),lCallback);
			
		}
		catch (MSTRException e)
		{

			e.printStackTrace();
		}

	}
}
