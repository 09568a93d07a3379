/*
 * Describes one link from a document: its target, its parameters and the prompt answers to pass
 * along. It is filled either from the link JSON, which sets the target map and a list of prompt
 * answers, or from a link URL, which is split into plain and special query parameters. Target
 * lookups read the target map first and then the URL parameters. The static builders turn the
 * prompt answers into an answer XML stored in linkAnswers, and toHashMap flattens everything into
 * a parameter map. isOfflineEnable combines the prompt flag with a cache lookup.
 */
package com.ralrerix.android.model;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.infrastructure.RequestHelper;
import com.ralrerix.android.model.prompt.EnumWebPromptType;
import com.ralrerix.android.model.rw.RWDocModel;
import com.ralrerix.android.utils.xml.XMLBuilder;
import com.ralrerix.android.utils.xml.XMLBuilderException;

import java.io.Serializable;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class RWLinkParameter implements Serializable {
	
	/**
	 * Parameter names whose presence in the URL means the link carries prompt answers;
	 * hasPromptAnswers checks each of them.
	 */
	private static String[] promptsParamsName = {"promptsAnswerXML","elementsPromptAnswers","valuePromptAnswers","objectsPromptAnswers"};
	private Map<String,String>  linkParams = null;
	/**
	 * Holds objectID, documentID and linkAnswers from the URL, kept apart so toHashMap adds them
	 * only when asked.
	 */
	private Map<String,String> specialLinkParams = null;
	private Map<String,String> target = null;
	private String name = null;
	private int targetType;
	private ArrayList<RWLinkPromptAnswer> answers = null;
	private String linkAnswers = null;
	private String srcAnswerXML = null;

	private int daMode;
	private String linkURL;
	private String so = null;
	
	private String messageID;
	private boolean promptsRequireServerApplication = false;

	/**
	 * populate info from json
	 */
	public void populate(JSONObject json) {
		
		if(json != null)
		{
			this.daMode = json.optInt("daMode");
			this.name = json.optString("n");
			this.targetType = json.optInt("t");
			this.so = json.optString("so");
			
			// After a JSON populate this always holds the keys n, did, subtype and type, even when
			// "target" is absent, so getLinkParamEntry takes these four from here, possibly empty,
			// rather than from linkParams.
			this.target = new HashMap<String,String>();
			
			JSONObject targetObject = json.optJSONObject("target");
			if(targetObject == null)
			{
				targetObject = new JSONObject();
			}
			this.target.put("n", targetObject.optString("n"));  // this is the name field
			this.target.put("did", targetObject.optString("did")); // this GUID identifies any kind of document
			this.target.put("subtype", targetObject.optString("st"));  // this is the subtype
			this.target.put("type", targetObject.optString("t")); // this is the type field
			
			
			JSONArray answerArray = json.optJSONArray("ans");
			// A missing "ans" leaves answers null, which linkdrillAnswerBuilder treats as nothing
			// to answer; an empty array gives an empty list.
			if(answerArray == null)
			{
				this.answers = null;
			}
			else 
			{
				this.answers = new ArrayList<RWLinkPromptAnswer>();
				int answerSize = answerArray.length();
				for(int i=0;i<answerSize;i++)
				{
					JSONObject oneAnswerObject = answerArray.optJSONObject(i);
					RWLinkPromptAnswer answer = new RWLinkPromptAnswer();
					answer.populate(oneAnswerObject);
					RWLinkPromptAnswer.AnswerModes answerModes = answer.answerMode;
					// One answer in any of these modes is enough; this method only sets the flag
					// and never clears it.
					if(answerModes == RWLinkPromptAnswer.AnswerModes.EnumAnswerModeSamePrompt || answerModes == RWLinkPromptAnswer.AnswerModes.EnumAnswerModeClose || answerModes == RWLinkPromptAnswer.AnswerModes.EnumAnswerModeDoNotAnswer)
					{
						promptsRequireServerApplication = true;
					}
					this.answers.add(answer);
					
				}
			}
					
		}
		
	}

	/**
	 * Get the information from linkURL
	 * @param linkUrl   a string for link.
	 * @note All parameters in the link string are split into parts which are saved in linkParams,
	 *       and the decoded linkAnswers parameter is stored in linkAnswers.
	 */
	public void populate(String linkUrl) 
	{
		if(linkUrl != null) 
		{
			// Stored before parsing because parseTargetObjectID and getParamFromLinkUrl read
			// linkURL.
			linkURL = linkUrl;
			try 
			{
				parseParams(linkUrl);
			} 
			catch (Exception e) 
			{
				// On a parse failure the URL stays stored, but the prompt flag and linkAnswers are
				// not updated.
				return;
			}
	
			if(linkParams != null)
			{
				String valuePromptAnswer = linkParams.get("valuePromptAnswers");
				String objectPromptAnswer = linkParams.get("objectsPromptAnswers");
				String elementPromptAnswer = linkParams.get("elementsPromptAnswers");
				// Recomputed from scratch, so a value left by an earlier JSON populate is
				// overwritten; the answer mode below can only turn it on.
				this.promptsRequireServerApplication = ((valuePromptAnswer != null) || (objectPromptAnswer != null) || (elementPromptAnswer != null)) ? true : false;
				String answerModeStr = linkParams.get("promptAnswerMode");
				RWLinkPromptAnswer.AnswerModes answerModes = RWLinkPromptAnswer.parseAnswerModes(answerModeStr);
				if(answerModes == RWLinkPromptAnswer.AnswerModes.EnumAnswerModeSamePrompt || answerModes == RWLinkPromptAnswer.AnswerModes.EnumAnswerModeClose || answerModes == RWLinkPromptAnswer.AnswerModes.EnumAnswerModeDoNotAnswer)
				{
					this.promptsRequireServerApplication = true;
				}

			}
	
			// Read from the raw URL text rather than from linkParams, then decoded once.
			String linkAnswer_encode = getParamFromLinkUrl("linkAnswers=");
			if(linkAnswer_encode!=null && !linkAnswer_encode.equals(""))
			{
				linkAnswers = URLDecoder.decode(linkAnswer_encode);
				// Every "&" becomes "&amp;", e.g. "a&b" gives "a&amp;b". Text that is already
				// escaped would be escaped twice.
				linkAnswers = linkAnswers.replace("&", "&amp;");	
			}
		}
	}
	
	private void parseParams(String linkUrl)
	{
		
		// Without "?" the index is -1, so the whole string is split. Only the text between the
		// first and second "=" is kept, e.g. "a=b=c" stores "b"; a bare "a" stores an empty value,
		// and a repeated name keeps its last value.
		String[] paramsArray = linkUrl.substring(linkUrl.indexOf("?")+1).split("&");
		linkParams = new HashMap<String, String>();
		specialLinkParams = new HashMap<String, String>();
		for(int i = 0; i < paramsArray.length; ++i) {
			String[] nameAndValue = paramsArray[i].split("=");
			if(nameAndValue.length > 0) {
				if(nameAndValue[0].equals("objectID") || nameAndValue[0].equals("documentID") || nameAndValue[0].equals("linkAnswers")) {
					specialLinkParams.put(nameAndValue[0], nameAndValue.length > 1 ? URLDecoder.decode(nameAndValue[1]) : "");
				} else {
					linkParams.put(nameAndValue[0], nameAndValue.length > 1 ? URLDecoder.decode(nameAndValue[1]) : "");
				}
			}
		}
		
		// setup our "did" entry as we don't know if we parsed a documentID or objectID
		linkParams.put("did", parseTargetObjectID());
	}	
	
	/**
	 * Falls through objectID, documentID and reportID in that order and returns "" when none is
	 * present; the value is not URL-decoded.
	 */
	private String parseTargetObjectID()
	{
		String result = getParamFromLinkUrl("objectID=");
		if(result.equals("")) 
		{
			result = getParamFromLinkUrl("documentID=");
		}
		if(result.equals("")) 
		{
			result = getParamFromLinkUrl("reportID=");
		}
		return result;
	}
	
	public String getName() {
		return name;
	}
	
	public Map<String, String> getLinkParams() {
		return linkParams;
	}
	
	public String getTargetID() {
		String result = getLinkParamEntry("did");
		return result;
	}
	
	public String getTargetSubtype() {
		return getLinkParamEntry("subtype");
	}
	
	public String getEventType() {
		return getLinkParamEntry("evt");
	}
	
	public String getProjectID() {
		return getLinkParamEntry("projectID");
	}	
	
	public String getLinkAnswers() {
		return linkAnswers;
	}
	
	public String getMessageID() {
		return messageID;
	}
	
	public void setMessageID(String messageID) {
		this.messageID = messageID;
	}
	
	public boolean promptsRequireServerApplication() {
		return promptsRequireServerApplication;
	}

	/**
	 * The target map wins whenever it has the key. The result is "" when neither map has it, so
	 * callers compare with equals without a null check.
	 */
	private String getLinkParamEntry(String componentName) 
	{
		String result = "";
		if(target != null && target.containsKey(componentName)) 
		{
			result = target.get(componentName);
		} 
		else if(linkParams != null && linkParams.containsKey(componentName)) 
		{
			result = linkParams.get(componentName);
		}
		return result;
	} 
	
	
	/**
	 * Finds the first occurrence of paramName anywhere in the URL, which also matches inside a
	 * longer name, and returns the text up to the next "&", e.g. "?x=1&objectID=AB&y=2" gives
	 * "AB"; returns "" when absent.
	 */
	private String getParamFromLinkUrl(String paramName)
	{
		String result = "";
		
		if ( paramName != null && linkURL != null )
		{		
			int startIdx =  linkURL.indexOf(paramName);
			if(startIdx != -1)
			{
				int endIdx= linkURL.indexOf("&",startIdx);
				if( endIdx== -1)
				{
					result = linkURL.substring(paramName.length() + startIdx);					
				}
				else	
				{
					result = linkURL.substring(paramName.length() + startIdx,endIdx);
				}
			}		
		}
		return result;
	}
	
	/**
	 * The checks run in order and the first match decides, so the event type is consulted before
	 * the subtype; anything unmatched gives false.
	 */
	public boolean isReport()
	{
		boolean result = false;
		if(getEventType().equals("2048001"))
		{
			result = false;
		}
		else if(getEventType().equals("4001"))
		{
			result = true;
		}
		else if(getTargetSubtype().equals("768"))
		{
			result = true;
		}
		else if(getTargetSubtype().equals("769"))
		{
			result = true;
		}
		else if(getTargetSubtype().equals("14081"))
		{
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Returns the type of the target of this link, taken from the event type
	 * or, when that is empty, from the target subtype.
	 */
	public int getTargetType() throws Exception {
		
		// The local shadows the targetType field read from JSON "t", which this method does not
		// read. A non-numeric event type or subtype throws NumberFormatException.
		int targetType;
		if(getEventType().equals(""))
		{
			if(getTargetSubtype().equals(""))
			{
				throw new Exception("Invalid document type");
			}
			else
			{
				targetType = Integer.parseInt(getTargetSubtype());
			}
		}
		else
		{
			targetType = Integer.parseInt(getEventType());
		}
		
		return targetType;
	}

	public void toHashMap(HashMap<String, Object> container) {
		toHashMap(container, false);
	}

	public void toHashMap(HashMap<String, Object> container, boolean includeSpecialParams) 
	{
		container.put("promptsRequireServerApplication",promptsRequireServerApplication); 
		// srcMsgId accompanies answers that contain a prompt list, such as those the static
		// builders produce when answers exist.
		if(linkAnswers != null) {
			container.put("linkAnswers", linkAnswers);
			if(linkAnswers.contains("<prms>")) 
			{
				container.put("srcMsgId", getMessageID());
			}
		}
		if(includeSpecialParams && specialLinkParams != null) 
		{
			container.putAll(specialLinkParams);
		}
		if(so != null && !so.isEmpty()) {
			container.put("so", so);
		}
		
		// URL parameters go in last, so they overwrite same-named entries put above, including
		// special parameters and "so".
		if(linkParams != null) 
		{
			Set<String> keyset = linkParams.keySet();
			for(Iterator<String> it = keyset.iterator(); it.hasNext(); ) 
			{
				String key = it.next();
				container.put(key, linkParams.get(key));
			}
		}
	}

	/**
	 * @return String      The String of linkURL 
	 */
	public String getLinkURL() 
	{
		return linkURL;
	}

	/**
	 * @return String    The prompt answer XML of the source document
	 */
	public String getSrcAnswerXML() {
		return srcAnswerXML;
	}

	/**
	 * Store the original prompts' answers of source document.
	 * @param docModel    Document that prompt is on.
	 */
	public void setSrcAnswerXML(RWDocModel docModel) {
		// Without prompts the previously stored XML is kept.
		if (docModel != null && docModel.getPrompts() != null){
			srcAnswerXML = docModel.getPrompts().getAnswerXML();
		}		
	}

	public static void linkDrillHelper(RWLinkParameter param, String elementID, String stringValue, String messageID){
		String seq ="";
		if(param!= null){
			if(elementID != null){
				// seq is the text after the last ":", e.g. "a:b:3" gives "3"; an id without ":" is
				// used whole.
				seq = elementID.substring(elementID.lastIndexOf(":")+1);
			}
			String answerUrl = "<hl ";
			
			answerUrl = answerUrl.concat("mid=");
			// A null messageID is written as "null" by concatenation, as String.valueOf does for
			// null values in escapeAttribute.
			answerUrl = answerUrl.concat("\"" + messageID + "\" ");
			
			answerUrl = answerUrl.concat("srct=");
			answerUrl = answerUrl.concat("\"" + "2" + "\" ");
			
			answerUrl = answerUrl.concat("aopam=");
			answerUrl = answerUrl.concat("\"" + param.daMode + "\">");
			
			if(param.answers != null){
				answerUrl = answerUrl.concat("<prms>");
				for(int i=0; i < param.answers.size(); i++){
					RWLinkPromptAnswer prompt = param.answers.get(i);
					answerUrl = answerUrl.concat("<prm ");
					
					answerUrl = answerUrl.concat("id=");
					answerUrl = answerUrl.concat("\"" + prompt.id + "\" ");
					
					answerUrl = answerUrl.concat("am=");
					answerUrl = answerUrl.concat("\"" + prompt.am + "\" ");
					
					answerUrl = answerUrl.concat("pt=");
					answerUrl = answerUrl.concat("\"" + prompt.pt + "\" ");
					
					if(prompt.poId != null){
						answerUrl = answerUrl.concat("orid=");
						answerUrl = answerUrl.concat("\"" + prompt.poId + "\" ");
					}
					if(prompt.poType != null){
						answerUrl = answerUrl.concat("ortp=");
						answerUrl = answerUrl.concat("\"" + prompt.poType + "\" ");
					}
					
					answerUrl = answerUrl.concat(">");
					if(prompt.dunits != null || prompt.elements != null){
						answerUrl = answerUrl.concat("<pa ia=\"1\">");
						
						answerUrl = answerUrl.concat("<es dispForms=\"\">");
						if(prompt.dunits!=null){
							for(int j=0; j <prompt.dunits.size(); j++){
								answerUrl = answerUrl.concat("<e ");
								answerUrl = answerUrl.concat("ei=");
								// Each unit gives an id of the form h<seq>;<unit>;<value>, e.g.
								// seq "3", unit "U" and value "v" give "h3;U;v".
								answerUrl = answerUrl.concat("\"" + "h" + seq + ";" + escapeAttribute(prompt.dunits.get(j)) + ";" + escapeAttribute(stringValue) + "\" emt=\"1\"/>");
							}
						}
						if(prompt.elements != null){
							for(int j=0; j <prompt.elements.size(); j++){
								answerUrl = answerUrl.concat("<e ");
								answerUrl = answerUrl.concat("ei=");
								answerUrl = answerUrl.concat("\"" + escapeAttribute(prompt.elements.get(j).first) + "\" disp_n=\"" + escapeAttribute(prompt.elements.get(j).second) + "\" emt=\"1\"/>");
							}
						}
						answerUrl = answerUrl.concat("</es>");
						answerUrl = answerUrl.concat("</pa>");
					}
					answerUrl = answerUrl.concat("</prm>");
				}
				answerUrl = answerUrl.concat("</prms>");
			}
			answerUrl = answerUrl.concat("</hl>");
			// Values already escaped by escapeAttribute pass through the final replace too, e.g.
			// "a&b" ends as "a&amp;amp;b".
			param.linkAnswers = answerUrl;
			
			// The whole string is &-escaped once more after it is built.
			param.linkAnswers= param.linkAnswers.replace("&", "&amp;");	
			
		}
	}

	private static String escapeAttribute(String text) {
		return String.valueOf(text).replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}
	
	public static void linkdrillAnswerBuilder(RWLinkParameter param, Map<String, String> iElementMap,
			String messageID) throws XMLBuilderException {
		if (param != null) {
			// With an empty list and any other daMode, an <hl> with an empty <prms> is still
			// built.
			if (param.answers == null || (param.answers.size() == 0 && param.daMode == 2)) {
				// nothing to answer: clear the link answers
				param.linkAnswers = null;
				return;
			}
			XMLBuilder builder = new XMLBuilder();
			builder.addChild("hl");

			builder.addAttribute("mid", messageID);
			builder.addAttribute("srct", "2");
			builder.addAttribute("aopam", param.daMode);

			if (param.answers != null) {
				builder.addChild("prms");
				for (int i = 0; i < param.answers.size(); i++) {
					RWLinkPromptAnswer prompt = param.answers.get(i);
					// Each answer appends its own <prm> element to the shared builder, drawing on
					// iElementMap.
					prompt.buildLinkdrillAnswer(builder, iElementMap);

				}
				// The two closeElement calls close prms and then hl, matching the two addChild
				// calls.
				builder.closeElement();
			}
			builder.closeElement();
			param.linkAnswers = builder.getBuffer().toString();
		}
	}

	/**
	 * Any of the four prompt parameter names in the URL counts; otherwise the result depends only
	 * on whether linkAnswers is set.
	 */
	public boolean hasPromptAnswers() {
		boolean result = true;
		if(linkParams != null)
		{
			for(int i=0;i<promptsParamsName.length;i++)
			{
				if(linkParams.containsKey(promptsParamsName[i]))
				{
					return result;
				}
			}		
		}
		if(linkAnswers == null) 
		{
			result = false;
		}
		return result;
	}

	public static boolean isDocumentCached(RWLinkParameter parameter, MstrApplication app) {
		boolean result = false;
		if (parameter == null || app == null) {
			return result;
		}
		
		// The current project must exist; its id scopes both cache lookups.
		String projectID = app.getCurrentProject().getID();
		String targetID = parameter.getTargetID();
		// The cache is queried with the report grid subtype when isReport(), else the document
		// subtype. A hit in either the document or the subscription cache counts.
		int targetType = EnumDSSObjectSubType.DSSObjectSubTypeReportWritingDocument;
		if (parameter.isReport()) {
			// Document or Report
			targetType = EnumDSSObjectSubType.DSSObjectSubTypeReportGrid;
		}
		
		result = RequestHelper.isDocumentCached(projectID, targetID, targetType, true) 
				|| RequestHelper.isSubscriptionCached(projectID, targetID, targetType, true);
		return result;
	}

	public boolean isOfflineEnable(MstrApplication app) {
		// Offline use needs both conditions: no answers that require the server, and a cached
		// target.
		boolean result = !promptsRequireServerApplication() && isDocumentCached(this, app);
		return result;
	}

	/**
	 * Check whether this contains any value prompt.
	 * @return true if it has at least one value prompt; false
	 * otherwise.
	 */
	public boolean containsAnyValuePromptInLink() {
		if (this.answers != null && this.answers.size() > 0) {
			for (RWLinkPromptAnswer answer : this.answers) {
				// the constant prompt type is a value prompt
				if (answer.pt == EnumWebPromptType.WebPromptTypeConstant) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Get base form id of the first value prompt in this link if any. Return null
	 * if it does not contain value prompts.
	 */
	public String getBaseFormID() {
		// Returns the base form id of the first constant-type answer, which may itself be null.
		if (this.answers != null && this.answers.size() > 0) {
			for (RWLinkPromptAnswer answer : this.answers) {
				if (answer.pt == EnumWebPromptType.WebPromptTypeConstant) {
					return answer.baseFormId;
				}
			}
		}
		return null;
	}
}
