/*
 * Backs an element-selection prompt. populate reads the prompt JSON: the origin attribute,
 * suggested elements, the loaded answer, min/max and display properties. It fills two answer
 * lists: modelAnswer as loaded, and userAnswer as edited through setAnswer. It also configures the
 * list controller and, for calendar date prompts, a name-string controller. Validation counts
 * whichever list the UI edits against required, min and max. Before buildAnswerXML serializes
 * userAnswer, beforeBuildAnswerXML must run so that date name strings are resolved into elements
 * by an asynchronous element search.
 */
package com.ralrerix.android.model;

import android.content.Context;
import android.util.Xml;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.model.expression.Expression;
import com.ralrerix.android.model.expression.ExpressionNode;
import com.ralrerix.android.model.prompt.ElementsPrompt;
import com.ralrerix.android.model.prompt.Prompt;
import com.ralrerix.android.model.transaction.control.EnumDataType;
import com.ralrerix.android.ui.controller.DynamicListChildDataController;
import com.ralrerix.android.ui.controller.ElementListController;
import com.ralrerix.android.ui.controller.ElementSearchController;
import com.ralrerix.android.ui.controller.SerializableNameStringListController;
import com.ralrerix.android.ui.fragment.DocumentFragment;
import com.ralrerix.android.ui.model.DynamicListDataItem;
import com.ralrerix.android.websdk.R;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

class ElementsPromptImpl extends PromptImpl implements ElementsPrompt {
	/**
	 * Created eagerly so populate can configure it without a null check. setElementListController
	 * can replace it, even with null, which is why setLocale and synchronizeAnswerToController
	 * test it first.
	 */
	private ElementListController elementListController = new ElementListController();
	/**
	 * Non-null only when populate finds a calendar date prompt with an "ans" key, or when the
	 * setter supplies one. When present, it takes over validation and getChildDataController, and
	 * its strings are what beforeBuildAnswerXML resolves.
	 */
	private SerializableNameStringListController elementNameStringListController; // used for date selections
	/**
	 * Written by beforeBuildAnswerXML, populateElementsFromStrings and the search callback, so it
	 * can flip to true after beforeBuildAnswerXML has returned false.
	 */
	private boolean isReadyForAnswering = false;
	private List<Element> modelAnswer = new ArrayList<Element>(); // this is the answer loaded with the prompt
	/**
	 * Starts as a copy of modelAnswer's elements. getAnswer hands out this same list, so a caller
	 * that changes it changes the answer.
	 */
	private List<Element> userAnswer = new ArrayList<Element>(); // this is the answer updated by user
	private DSSObjectInfoImpl origin;
	/**
	 * The origin's date form ID. A non-empty value marks the prompt as a date prompt and becomes
	 * the form ID in the element search.
	 */
	private String dateFormID;
	/**
	 * Defaults to 0 and Integer.MAX_VALUE when the JSON lacks "min" or "max", so an unbounded
	 * prompt never fails the range checks.
	 */
	private int min;
	private int max;

	@Override
	void populate(JSONObject json) {
		// Runs first so base fields such as hasAnswer, isRequired and location are set before the
		// rest of this method and the later getters read them.
		super.populate(json);
		boolean isDate = false;
		JSONObject originJson = json.optJSONObject("orgn");
		if (originJson != null) {
			origin = new DSSObjectInfoImpl();
			origin.populate(originJson);
			// set date data type flag
			dateFormID = origin.getObjectDateFormID();
			// isDate only chooses the data type set at the end of this method. An empty form ID
			// counts as not a date here, while isDateSelection tests only for null.
			isDate = false;
			if (dateFormID != null && !dateFormID.isEmpty()) {
				isDate = true;
			}
		}

		// Suggestions are parsed before the answer because isDateSelection, through getStyle,
		// returns Calendar only when there are no predefined elements. A prompt with suggestions
		// therefore never gets a name-string controller.
		if (json.has("suggest")) {
			JSONArray suggestElements = json.optJSONArray("suggest");
			ArrayList<Element> elements = new ArrayList<Element>();
			for (int i = 0; i < suggestElements.length(); i++) {
				JSONObject elemJson = suggestElements.optJSONObject(i);
				// Null entries in the array are skipped. The controller still receives the raw
				// array alongside the parsed list.
				if (elemJson != null) {
					ElementImpl element = new ElementImpl();
					element.populate(elemJson);
					elements.add(element);
				}
			}
			elementListController.updatePredefineElements(elements, suggestElements);
		}

		if (json.has("ans")) {
			JSONObject answerJson = json.optJSONObject("ans");
			if (answerJson.has("elms")) {
				JSONArray elmArray = answerJson.optJSONArray("elms");
				// Elements are appended in JSON order, and userAnswer then receives the same
				// element references.
				for (int i = 0; i < elmArray.length(); i++) {
					ElementImpl element = new ElementImpl();
					element.populate(elmArray.optJSONObject(i));
					modelAnswer.add(element);
				}
				userAnswer.addAll(modelAnswer);
			}
			// Runs even without an "elms" key, in which case the controller receives an empty
			// list.
			elementListController.updateCurrentSelections(modelAnswer);
			
			// set current selection to name string list
			if (isDateSelection()) {
				List<String> names = new ArrayList<String>();
				for (Element element : modelAnswer) {
					names.add(element.getName());
				}
				elementNameStringListController = new SerializableNameStringListController();
				elementNameStringListController.updateCurrentSelections(names);
			}

		}

		// Example: {"min":1} gives min 1 and max Integer.MAX_VALUE.
		min = json.optInt("min", 0);
		max = json.optInt("max", Integer.MAX_VALUE);

		String displaySearchBox = getPromptPropertyValue("DisplaySearchBox");
		String searchRequired = getPromptPropertyValue("SearchRequired");
		String displayStyle = getPromptPropertyValue("DisplayStyle");
		// A barcode style forces displaySearchBox to "-1", which turns the search box on below
		// whatever the server sent.
		if ("Barcode".equals(displayStyle)) {
			elementListController.setBarcodeEnabled(true);
			// Overriding the incoming configuration
			displaySearchBox = "-1";
		} else if ("GeoLocation".equals(displayStyle)) {
			elementListController.setGeoEnabled(true);
		}

		// by default, the hasSearchBox flag will be true.
		elementListController.setHasSearchBox(displaySearchBox == null || displaySearchBox.equals("-1"));
		// isSearchRequired will be set ONLY IF hasSearchBox is also true.
		if ((displaySearchBox == null || displaySearchBox.equals("-1"))
				&& (searchRequired != null && searchRequired.equals("-1"))) {
			elementListController.setIsSearchRequired(true);
		}
		
		// set date data type
		if (isDate) {
			if (elementListController != null) {
				// populateElementsFromStrings uses the same DssDataTypeDate for date selections, so
				// keep the two in step.
				elementListController.setDataType(EnumDataType.DssDataTypeDate);
			}
			if (elementNameStringListController != null) {
				elementNameStringListController.setDataType(EnumDataType.DssDataTypeDate);
			}
		}

	}

	@Override
	public void setAnswer(List<Element> _answer) {
		// Clears first so the new list replaces the old one rather than adding to it. A null
		// argument leaves the answer empty.
		userAnswer.clear();
		if (_answer != null) {
			userAnswer.addAll(_answer);
		}
	}

	@Override
	public boolean hasAnswer() {
		// True if the base flag is set or the user list holds at least one element.
		return hasAnswer || (userAnswer != null && userAnswer.size() > 0);
	}

	@Override
	public List<Element> getAnswer() {
		return userAnswer;
	}

	@Override
	public DSSObjectInfo getOrigin() {
		return origin;
	}

	@Override
	void setLocale(int _locale) {
		// Passes the locale to whichever controllers exist, so list and calendar displays format
		// values the same way.
		super.setLocale(_locale);

		if (elementListController != null) {
			elementListController.setLocale(_locale);
		}
		if (elementNameStringListController != null) {
			elementNameStringListController.setLocale(_locale);
		}
	}

	@Override
	public boolean beforeBuildAnswerXML(Prompt.BeforeBuildAnswerXMLListener listener) {
		// The return value is false while names are still being resolved. The listener is called
		// later, once the search succeeds or fails.
		isReadyForAnswering = false;
		populateElementsFromStrings(listener);
		return isReadyForAnswering;
	}

	@Override
	public boolean isReadyForAnswering() {
		return isReadyForAnswering;
	}

	@Override
	void buildAnswerXML() {
		try {
			// Its length is used to cut the declaration that startDocument writes, so the
			// substring only works if the serializer emits exactly this text.
			String xmlHeader = "<?xml " + "version='1.0' " + "encoding='UTF-8' " + "standalone='yes' ?>";
			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();

			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			// The output has a "pa" element carrying the prompt type and location, then "mi"/"es"
			// holding one "at" for the origin attribute, followed by one "e" per element in
			// userAnswer.
			serializer.startTag("", "pa");
			serializer.attribute("", "pt", dssPromptType + "");
			serializer.attribute("", "did", location.did);
			serializer.attribute("", "tp", location.type + "");
			serializer.attribute("", "pin", location.pin + "");

			serializer.startTag("", "mi");
			serializer.startTag("", "es");
			serializer.startTag("", "at");
			serializer.attribute("", "did", origin.getObjectID());
			serializer.attribute("", "tp", origin.getObjectType() + "");
			serializer.attribute("", "stp", origin.getObjectSubType() + "");
			serializer.attribute("", "n", origin.getObjectName());

			serializer.endTag("", "at");
			// With an empty userAnswer, "es" contains only the "at" element.
			for (Element ele : userAnswer) {
				serializer.startTag("", "e");
				serializer.attribute("", "ei", ele.getElementID());
				serializer.attribute("", "emt", ele.getElementType() + "");
				serializer.attribute("", "art", ele.getArt() + "");
				serializer.attribute("", "disp_n", ele.getName());
				serializer.endTag("", "e");
			}
			serializer.endTag("", "es");
			serializer.endTag("", "mi");
			serializer.endTag("", "pa");
			serializer.endDocument();
			answerXml = writer.toString().substring(xmlHeader.length()); // removes XML header
		} catch (Exception e) {
			// Any failure, including a null origin, is logged, and answerXml is cleared.
			e.printStackTrace();
			answerXml = null;
		}

	}

	@Override
	public int getMaxAnswerCount() {
		return max;
	}

	@Override
	public int getMinAnswerCount() {
		return min;
	}

	@Override
	public boolean isRequired() {
		// A positive min makes the prompt required even when the base says it is not.
		return super.isRequired() || getMinAnswerCount() > 0;
	}

	@Override
	public boolean isAnswerValid() {
		List<?> answer = userAnswer;
		// For date prompts the name strings are what the user edits, so they are counted instead
		// of userAnswer.
		if (elementNameStringListController != null) {
			answer = elementNameStringListController.getCurrentSelections();
		}
		Prompt.ElementsPromptValidateResult result = validateAnswer(answer);
		return result.valid;
	}

	@Override
	public String getAnswerInvalidMessage(Context context) {
		if (elementNameStringListController != null) {
			return getAnswerInvalidMessage(context, elementNameStringListController.getCurrentSelections());
		}
		return getAnswerInvalidMessage(context, userAnswer);
	}

	@Override
	public Prompt.ElementsPromptValidateResult validateAnswer(List<?> answer) {
		// Setting this flag is a side effect of every validation call, including calls from
		// getAnswerInvalidMessage's callers.
		hasCheckedAnswer = true;
		// Uses the isRequired field, not isRequired(). Example: with the field false, min 2 and no
		// answers, the reason is EnumAnswerTooFew, not EnumNoAnswerInRequired.
		Prompt.ElementsPromptValidateResult result = new Prompt.ElementsPromptValidateResult(isRequired, min, max);
		int answerCount = answer == null ? 0 : answer.size();
		if (isRequired && answerCount == 0) {
			result.valid = false;
			result.invalidReason = Prompt.EnumElementsPromptInvalidReason.EnumNoAnswerInRequired;
		} else if (answerCount < min || answerCount > max) {
			result.valid = false;
			result.invalidReason = answerCount < min ? Prompt.EnumElementsPromptInvalidReason.EnumAnswerTooFew : Prompt.EnumElementsPromptInvalidReason.EnumAnswerTooMany;
		}
		return result;
	}

	@Override
	public String getAnswerInvalidMessage(Context context, List<?> answer) {
		// Fails fast, because every message below comes from string resources.
		if (context == null) {
			throw new RuntimeException("Null context when attempting to get invalid answer message");
		}
		String errorMessage = null;
		int answerCount = answer == null ? 0 : answer.size();
		if (isRequired && answerCount == 0) {
			errorMessage = context.getString(R.string.ANSWER_REQUIRED);
		} else if (answerCount < min) {
			if (min == 1) {
				errorMessage = String.format(context.getString(R.string.SELECT_ONE_ELEMENT));
			} else {
				errorMessage = String.format(context.getString(R.string.SELECT_MORE_ELEMENTS), min - answerCount);
			}
		} else if (answerCount > max) {
			// Add error message for too many elements.
			errorMessage = String.format(context.getString(R.string.ELEM_ANSWER_TOO_MANY), max, answerCount);
		}
		return errorMessage;
	}

	@Override
	public ElementListController getElementListController() {
		return elementListController;
	}

	public void setElementListController(ElementListController elementListController) {
		this.elementListController = elementListController;
	}

	public SerializableNameStringListController getElementNameStringListController() {
		return elementNameStringListController;
	}

	public void setElementNameStringListController(SerializableNameStringListController elementNameStringListController) {
		this.elementNameStringListController = elementNameStringListController;
	}

	@Override
	public DynamicListChildDataController<?> getChildDataController() {
		// The name-string controller wins when present, matching the list that validation counts.
		return elementNameStringListController != null ? elementNameStringListController : elementListController;
	}

	@Override
	public DynamicListDataItem.DisplayStyle getStyle() {
		String displayStyle = getPromptPropertyValue("DisplayStyle");

		// A missing DisplayStyle gives Unsupported. "Calendar" with suggestions, or any other
		// value, gives AttributeElement.
		if (displayStyle == null) {
			return DynamicListDataItem.DisplayStyle.Unsupported;
		}
		if (displayStyle.equals("Calendar") && !elementListController.hasPredefineElements()) {
			return DynamicListDataItem.DisplayStyle.Calendar;
		}
		return DynamicListDataItem.DisplayStyle.AttributeElement;
	}

	boolean isDateSelection() {
		// Needs both the Calendar style and a non-null date form ID.
		return getStyle() == DynamicListDataItem.DisplayStyle.Calendar && dateFormID != null;
	}

	@Override
	public void synchronizeAnswerToController() {
		if (elementListController != null) {
			elementListController.updateCurrentSelections(this.modelAnswer);
		}
		if (isDateSelection() && elementNameStringListController != null) {
			List<String> names = new ArrayList<String>();
			if (this.modelAnswer != null) {
				for (Element element : modelAnswer) {
					names.add(element.getName());
				}
			}
			elementNameStringListController.updateCurrentSelections(names);
		}

		this.userAnswer.clear();
		this.userAnswer.addAll(this.modelAnswer);
	}

	@Override
	public void synchronizeAnswerToController(int showType) {
		if(showType == DocumentFragment.ALWAYS_SHOW_DEFAULT_SELECTION) {
			elementListController.updateCurrentSelections(this.modelAnswer);
		}
		else if (showType == DocumentFragment.ALWAYS_SHOW_PREVIOUS_SELECTION) {
			elementListController.updateCurrentSelections(this.userAnswer);
		}
	}
	
	// Resolves the selected name strings into elements through an element search.
	private void populateElementsFromStrings(final Prompt.BeforeBuildAnswerXMLListener listener) {
		// Without name strings there is nothing to resolve, so the current userAnswer is used as
		// it is.
		if (elementNameStringListController == null) {
			isReadyForAnswering = true;
			return;
		}
		List<String> elementStrings = elementNameStringListController.getCurrentSelections();
		// An empty selection clears the answer and needs no search.
		if (elementStrings.size() == 0) {
			setAnswer(null);
			isReadyForAnswering = true;
			return;
		}
		isReadyForAnswering = false;
		// The form ID is only set for date prompts. Otherwise the search runs on a form without an
		// ID and with the Char data type.
		DSSObjectInfo form = new DSSObjectInfoImpl(EnumDSSObjectType.DSSObjectTypeAttributeForm);
		int dataType = EnumDataType.DssDataTypeChar;
		if (isDateSelection()) {
			form.setObjectID(dateFormID);
			dataType = EnumDataType.DssDataTypeDate;
		}
		// The list is non-empty here because of the check above. The first string opens an In
		// subexpression on origin, and each later string becomes a child built by newTimeNode.
		// Example: ["a","b","c"] gives one node with two children.
		String elementStr = elementStrings.get(0);
		
		Filter filter = new FilterImpl();
		Expression expr = filter.getExpression();
		ExpressionNode node = expr.newAQSubExpression(origin, form, EnumDSSXMLFunction.DssXmlFunctionIn, dataType, elementStr);
		int size = elementStrings.size();
		
		for (int i = 1; i < size; i++) {
			elementStr = elementStrings.get(i);
			ExpressionNode valueNode = expr.newTimeNode(elementStr);
			node.addChild(valueNode);
		}
		
		expr.addNode(node);

		ElementSearchController.ElementSearchCriteria criteria = new ElementSearchController.ElementSearchCriteria();
		// A missing project leaves projectID null, while a null origin makes the next line throw.
		criteria.projectID = getProject() != null ? getProject().getID() : null;
		criteria.attributeID = getOrigin().getObjectID();
		criteria.shortFilterXML = filter.getXml();
		ElementSearchController searchController = new ElementSearchController(size, 1);
		searchController.setCriteria(criteria);
		ElementSearchController.Callback callback = new ElementSearchController.Callback() {
			@Override
			public void onElementSearchSucceeded(ElementSearchController searchController) {
				// Page 0 of the results replaces the answer. The flag is set before the listener
				// runs, so the listener sees the prompt as ready.
				ElementsPromptImpl.this.setAnswer(searchController.getElementsByPage(0));
				ElementsPromptImpl.this.isReadyForAnswering = true;
				listener.readyToBuildAnswerXML();
			}

			@Override
			public void onElementSearchFailed(String errorMsg) {
				// The prompt stays not ready, and the listener hears why.
				ElementsPromptImpl.this.isReadyForAnswering = false;
				listener.failedToBuildAnswerXML(errorMsg);
			}
		};
		// beforeBuildAnswerXML returns the flag as it stands when getData returns, and the
		// callback may update it afterwards.
		searchController.getData(MstrApplication.getInstance(), callback);
	}
	@Override
	public String getOriginID() {
		// Returns null when there is no origin, unlike getOrigin().getObjectID(), which would
		// throw.
		if (origin != null)	{
			return origin.getObjectID();
		}
		return null;
	}

}
