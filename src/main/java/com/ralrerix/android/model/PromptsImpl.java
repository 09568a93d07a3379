/*
 * Holds the prompts parsed from JSON, builds their combined answer XML and, when opened through a
 * link, works out which prompts the link source already answered so that a list view can show only
 * the rest. populate creates every prompt and counts all of them as unanswered. setLinkParams,
 * which needs populate to have run because findPrompt searches the prompts list, fills
 * srcPassedPrompts from one of three link sources and then rebuilds unAnsweredPrompts from it.
 * getItemCount and getDataItem read from either the full list or the unanswered list, as selected
 * by showAllPrompts.
 */
package com.ralrerix.android.model;

import android.util.Xml;

import com.ralrerix.android.model.RWLinkPromptAnswer.AnswerModes;
import com.ralrerix.android.model.config.MobileProjectSettings;
import com.ralrerix.android.model.prompt.ElementsPrompt;
import com.ralrerix.android.model.prompt.Prompt;
import com.ralrerix.android.model.prompt.Prompts;
import com.ralrerix.android.model.prompt.ValuePromptBase;
import com.ralrerix.android.ui.model.DynamicListDataItem;
import com.ralrerix.android.ui.model.DynamicListDataIterator;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class PromptsImpl implements Prompts, DynamicListDataIterator {
	
	List<Prompt> prompts;
	int locale;
	/**
	 * Number of entries in the JSON prompts array, including entries that PromptImpl.newPrompt
	 * turned into null, so it can exceed getCount.
	 */
	int realCount;
	MobileProjectSettings project;
	/**
	 * Prompts the link source passed in, at most one entry per target prompt because of
	 * PassedPromptParam.equals; entries build up across setLinkParams calls and are never removed.
	 */
	ArrayList<PassedPromptParam> srcPassedPrompts;
	/**
	 * Subset of prompts shown when showAllPrompts is false; after populate it holds every prompt.
	 */
	ArrayList<Prompt> unAnsweredPrompts;
	boolean showAllPrompts;
	
	/*class to store link report parameters*/
	class PassedPromptParam{
		public  String locID = null; 
		public  String originID = null;
		public AnswerModes answerMode;
		public Prompt	targetPrompt;
		
		/**
		 * Two params are equal only when they point at the same Prompt instance, so each contains
		 * check blocks a second entry for that prompt and the first answer mode added is the one
		 * kept.
		 */
		public boolean equals(Object anotherParam){
			
			return (anotherParam != null) && (anotherParam instanceof PassedPromptParam) 
			&&
				(((PassedPromptParam)anotherParam).targetPrompt == this.targetPrompt);
		}
		
	}
	
	PromptsImpl(){
		prompts = new ArrayList<Prompt>();
		srcPassedPrompts = new ArrayList<PassedPromptParam>(1);
		unAnsweredPrompts = new ArrayList<Prompt>(1);
		showAllPrompts = true;
	}
	
	void populate(JSONObject promptsJson) {
		if (promptsJson != null) {
			// optInt yields 0 when "lcl" is absent, and that 0 then goes into every prompt and
			// into the answer XML.
			locale = promptsJson.optInt("lcl");
			
			if (promptsJson.has("prompts")) {
				JSONArray promptArray = promptsJson.optJSONArray("prompts");
				realCount = promptArray.length();
				for (int i = 0; i < promptArray.length(); i++) {
					PromptImpl prompt = PromptImpl.newPrompt(promptArray.optJSONObject(i));
					
					if (prompt != null) {
						// Gives each prompt a back reference to this collection and the shared
						// locale before it is stored.
						prompt.promptParent = this;
						prompt.setLocale(locale);
						prompts.add(prompt);
					}
				}
				
				// Every parsed prompt starts out unanswered; only setLinkParams can shrink this
				// list.
				unAnsweredPrompts.addAll(prompts);
			}
		}
	}

	@Override
	public int getCount() {
		return prompts.size();
	}

	@Override
	public List<Prompt> getPrompts() {
		return prompts;
	}

	@Override
	public boolean beforeBuildAnswerXML(final BeforeBuildAnswerXMLListener listener) {
		boolean readyToBuildAnswerXML = true;
		
		for (Prompt p : prompts) {		
			Prompt.BeforeBuildAnswerXMLListener promptListener = new Prompt.BeforeBuildAnswerXMLListener() {				
				@Override
				public void readyToBuildAnswerXML() {
					boolean isReadyForAnswering = true;
					
					for (Prompt p : prompts) {
						if (!p.isReadyForAnswering()) {
							isReadyForAnswering = false;
							break;
						}
					}
					
					if (isReadyForAnswering) {
						listener.readyToBuildAnswerXML();
					}
				}

				@Override
				public void failedToBuildAnswerXML(String errorMsg) {
					listener.failedToBuildAnswerXML(errorMsg);
				}
			};
			
			if (!p.beforeBuildAnswerXML(promptListener)) {
				readyToBuildAnswerXML = false;
			}
		}
		
		return readyToBuildAnswerXML;
	}

	@Override
	public String getAnswerXML() {
		// An empty collection gives an empty string, not an empty rsl element.
		if (getCount() <= 0) {
			return "";  // for no prompt
		}
		
		StringBuilder sb = new StringBuilder();
		// For locale 1033 and two prompts the result is <rsl lcl="1033"> followed by each prompt's
		// fragment in list order, then </rsl>.
		sb.append("<rsl lcl=\"").append(locale).append("\">");
		
		for (Prompt p : prompts) {
			sb.append(p.getAnswerXML());
		}
		
		sb.append("</rsl>");
		
		return sb.toString();
	}

	@Override
	public int getLocale() {
		return locale;
	}
	
	public boolean hasRequiredAnswers() {
		// A null or empty list counts as fully answered; otherwise the first required prompt with
		// no answer gives false.
		if (prompts == null || prompts.size() == 0) {
			return true;
		} else {
			for (Prompt p: prompts) {
				if (p.isRequired() && !p.hasAnswer()) {
					return false;
				}
			}
			
			return true;
		}		
	}

	public int getRealCount(){
		return realCount;
	}
	
	@Override
	public int getItemCount() {
		// Counts whichever list getDataItem reads, so indexes stay consistent between the two
		// calls.
		if (showAllPrompts) {
			if (prompts != null) {
				return prompts.size();
			}
		} else {
			if (unAnsweredPrompts!=null) {
				return unAnsweredPrompts.size();
			}
		}
		return 0;
	}

	@Override
	public DynamicListDataItem getDataItem(int index) {
		// The cast relies on each stored Prompt also implementing DynamicListDataItem; an index
		// outside the chosen list returns null instead of throwing.
		List<Prompt> itemArray = showAllPrompts?prompts:unAnsweredPrompts;
		
		if(itemArray != null && 
		   index >= 0 && 
		   index < itemArray.size()){
			
			return (DynamicListDataItem) itemArray.get(index);
		}
		else{
			return null;
		}
	}

	@Override
	public void setShowAllPrompts(boolean showAll) {		
		this.showAllPrompts = showAll;
	}
	
	@Override
	public void synchronizeModelToController() {
		if (prompts != null) {
			for (int i = 0; i < prompts.size(); i++){
				prompts.get(i).synchronizeAnswerToController();
			}
		}
	}

	public MobileProjectSettings getProject() {
		return project;
	}

	public void setProject(MobileProjectSettings project) {
		this.project = project;
	}

	@Override
	public void setLinkParams(RWLinkParameter linkParams) {
		if(linkParams != null){
			String linkAnswer = linkParams.getLinkAnswers();
			
			if(linkAnswer != null && !linkAnswer.isEmpty()){
				setSrcLinkAnswers(linkAnswer);
			}
			else {
				String linkURL = linkParams.getLinkURL();
				
				if (linkURL != null && !linkURL.isEmpty()) {
					setSrcLinkURL(linkParams);
				} else {
					if (linkParams.getSrcAnswerXML() != null) {
						setAnswerModeBySrcXML(linkParams.getSrcAnswerXML());
					}
				}
			}
			
			setUpUnansweredPrompts();
		}
	}
	
	/*
	 * Set up link report parameters provided by the source link answers XML
	 */
	private void setSrcLinkAnswers(String linkAnswerXML){
		
		// Reads each prm element's id, orid and am attributes; a prm that matches no prompt is
		// skipped. A parse error stops the loop and is only printed, and entries added before the
		// error remain.
		if(linkAnswerXML != null && !linkAnswerXML.isEmpty()){
			ByteArrayInputStream inputStream;
			XmlPullParser parser;
			
			try {	
				inputStream = new ByteArrayInputStream (linkAnswerXML.getBytes());	
				parser = Xml.newPullParser();	
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false); 
				parser.setInput(inputStream, null);  

				int eventType = parser.getEventType();

				while (eventType != XmlPullParser.END_DOCUMENT) {		
					if (eventType == XmlPullParser.START_TAG) {		
						if (parser.getName().equals("prm")) {
							String locID  = parser.getAttributeValue(null, "id");
							String originID = parser.getAttributeValue(null, "orid"); 
							AnswerModes answerMode = RWLinkPromptAnswer.parseAnswerModes(parser.getAttributeValue(null, "am")); 
							// A non-empty id takes precedence, so orid is used for matching only
							// when id is missing or empty.
							Prompt targetPrompt = findPrompt(locID, originID);
							
							if(targetPrompt != null){
								PassedPromptParam param = new PassedPromptParam();
								param.locID = locID; 
								param.originID = originID;
								param.answerMode = answerMode;
								param.targetPrompt = targetPrompt;
								
								if(srcPassedPrompts.contains(param) == false){
									srcPassedPrompts.add(param);
								}
								
							}
						}						
					}
					eventType = parser.next();			
				}
			} catch (XmlPullParserException e) {	
				e.printStackTrace();	
			} catch (IOException e) {	
				e.printStackTrace();	
			}			
		}
	}
	
	private void setSrcLinkURL(RWLinkParameter linkParam){
		// Pulls the value and elements answer strings out of the URL separately; either can be
		// missing without affecting the other.
		String linkURL = linkParam == null?null:linkParam.getLinkURL();
		
		if(linkURL != null && !linkURL.isEmpty()){
			String elementAnswerPrefix = "elementsPromptAnswers";    
			String valueAnswerPrefix = "valuePromptAnswers";  
			
			//value prompt answer
			String valueAnswer = getAnswerContent(linkURL, valueAnswerPrefix);
			if(valueAnswer != null && !valueAnswer.isEmpty()){
				setValuePromptAnswerMode(valueAnswer);
			}
						
			//element prompt answer
			String elementAnswer = getAnswerContent(linkURL, elementAnswerPrefix);
			if(elementAnswer != null && !elementAnswer.isEmpty()){
				setElementsPromptAnswerMode(elementAnswer);
			}
			
		}
	}
	
	private String getAnswerContent(String linkURL, String answerPrefix){
		String answerContent = null;
		
		if(linkURL != null && !linkURL.isEmpty() && 
		   answerPrefix != null	&& !answerPrefix.isEmpty()){
			
			// Only the first occurrence of the prefix counts, and a position of 0 is treated as
			// not found.
			int answerPostion = linkURL.indexOf(answerPrefix);
			
			// Skips the prefix plus one character, taken to be the '=', and keeps the text up to
			// the next '&'. For ...?x=1&valuePromptAnswers=5^abc&y=2 the result is 5^abc. The
			// length check requires at least one character after that '=', otherwise the method
			// returns null, and the value is not URL-decoded.
			if(answerPostion > 0 && (linkURL.length() > answerPostion + 1 + answerPrefix.length())){
				answerContent = linkURL.substring(answerPostion + 1 + answerPrefix.length());
				
				int nextParamIndx = answerContent.indexOf('&');
				
				if(nextParamIndx >= 0)
				{
					answerContent = answerContent.substring(0, nextParamIndx);
				}
			}
		}
		
		return answerContent;
	}
	
	/*
	 * Mark the elements prompts whose origin IDs appear in the link URL answer
	 * (each comma-separated part starts with "originID;") as statically answered
	 */
	private void setElementsPromptAnswerMode(String elementsAnswer){
		
		if(elementsAnswer != null && !elementsAnswer.isEmpty()){
			// For "A1;x;y,B2;z" the parts are "A1;x;y" and "B2;z", which give origin IDs A1 and
			// B2.
			String[] eleAnswersFor1Prompt = elementsAnswer.split(",");
			
			if(eleAnswersFor1Prompt != null){
				for(int i =0; i < eleAnswersFor1Prompt.length; i++){
					String answer = eleAnswersFor1Prompt[i];
					int separatorIndex = answer.indexOf(';');
					
					// Parts with no ';' or with ';' as the first character have no origin ID and
					// are skipped.
					if(separatorIndex > 0){
						String originID = answer.substring(0, separatorIndex);
						Prompt targetPrompt = findPrompt(null, originID); 
						
						if(targetPrompt != null){
							PassedPromptParam param = new PassedPromptParam();
							param.answerMode = AnswerModes.EnumAnswerModeStatic;
							param.targetPrompt = targetPrompt;
							param.originID = originID;
							
							if(srcPassedPrompts.contains(param) == false){
								srcPassedPrompts.add(param);
							}							
						}	
					}
				}
			}
		}
	}
	
	private void setValuePromptAnswerMode(String valueAnswer){
		
		if(valueAnswer != null && !valueAnswer.isEmpty()){
			// The answers are matched to prompts by position, not by ID. "5^abc" splits into 2
			// answers, so the first two ValuePromptBase prompts in list order are marked static;
			// String.split drops trailing empty parts, so "5^^" counts as 1.
			String[] valueAnswersFor1Prompt = valueAnswer.split("\\^");
			int countValuePromptAnswer = valueAnswersFor1Prompt == null ? 0 : valueAnswersFor1Prompt.length;
			
			if(countValuePromptAnswer > 0){
				int foundValuePromptCount = 0;
				
				for(int i = 0; i < prompts.size(); i++){
					Prompt prompt = prompts.get(i);
					
					if(prompt instanceof ValuePromptBase){
						PassedPromptParam param = new PassedPromptParam();
						param.answerMode = AnswerModes.EnumAnswerModeStatic;
						param.targetPrompt = prompt;
						
						if(srcPassedPrompts.contains(param) == false){
							srcPassedPrompts.add(param);
						}	

						foundValuePromptCount++;
					}
					
					// Stops once as many value prompts have been marked as there are answers; if
					// the list has fewer value prompts, all of them are marked.
					if(foundValuePromptCount == countValuePromptAnswer){
						break;
					}
				}
			}
		}
	}
	
	/*
	 * Set up link report parameters provided by source rw srcAnsweXML 
	 */
	private void setAnswerModeBySrcXML(String srcAnswerXML){
		
		// Each pa element's did attribute is matched against prompt location IDs, and every match
		// is marked static. As in setSrcLinkAnswers, a parse error is printed and ends the scan.
		if(srcAnswerXML != null && !srcAnswerXML.isEmpty()){
			ByteArrayInputStream inputStream;
			XmlPullParser parser;
			
			try {	
				inputStream = new ByteArrayInputStream (srcAnswerXML.getBytes());	
				parser = Xml.newPullParser();	
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false); 
				parser.setInput(inputStream, null);

				int eventType = parser.getEventType();

				while (eventType != XmlPullParser.END_DOCUMENT) {		
					if (eventType == XmlPullParser.START_TAG) {		
						if (parser.getName().equals("pa")) {
							String locID  = parser.getAttributeValue(null, "did");

							Prompt targetPrompt = findPrompt(locID, null);
							
							if(targetPrompt != null){
								PassedPromptParam param = new PassedPromptParam();
								param.locID = locID; 
								param.answerMode = AnswerModes.EnumAnswerModeStatic;
								param.targetPrompt = targetPrompt;
								
								if(srcPassedPrompts.contains(param) == false){
									srcPassedPrompts.add(param);
								}
								
							}
						}						
					}
					eventType = parser.next();			
				}
			} catch (XmlPullParserException e) {	
				e.printStackTrace();
			} catch (IOException e) {	
				e.printStackTrace();	
			}
		}
	}
	
	/**
	 * A non-empty locID matches on location ID only, and originID is ignored. Otherwise only
	 * ElementsPrompt instances are compared by origin ID. The first match in list order is
	 * returned, or null when nothing matches.
	 */
	private Prompt findPrompt(String locID, String originID){
		 Prompt found = null;
		 
		 for(int i = 0; i < prompts.size(); i++){
			 Prompt prompt = prompts.get(i);
			 
			 if(locID != null && !locID.isEmpty()){
				 if(locID.equals(prompt.getLocationID())){
					 found = prompt;
					 break;
				 }
			 }
			 else{
				 if(originID != null && prompt instanceof ElementsPrompt){
					 if(originID.equals(((ElementsPrompt)prompt).getOriginID())){
						 found = prompt;
						 break;
					 }
				 }
			 }
		 }
		 
		return found;
	}
	
	private void setUpUnansweredPrompts(){
		if(srcPassedPrompts != null && srcPassedPrompts.size() > 0){
			// Rebuilt from a fresh copy of the full list each time, so the result depends only on
			// the current srcPassedPrompts and not on earlier filtering.
			unAnsweredPrompts = new ArrayList<Prompt>(prompts);
			
			for(int i = 0; i < srcPassedPrompts.size(); i++){
				PassedPromptParam promptParam = srcPassedPrompts.get(i);
				
				// only prompts answered by the source with a valid answer count as answered
				if(promptParam.answerMode != AnswerModes.EnumAnswerModeDoNotAnswer && 
						promptParam.targetPrompt.isAnswerValid()){
					unAnsweredPrompts.remove(promptParam.targetPrompt);
				}
			}
		}
	}
}
