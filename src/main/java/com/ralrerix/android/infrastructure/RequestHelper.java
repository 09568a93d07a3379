/*
 * Builds parameter maps for named server tasks and sends them asynchronously through the
 * application's binary transport; a few methods instead call that transport's WebDAV and cache
 * functions directly. Most helpers fill a map with a taskId and task-specific keys and then call
 * sendRequest. sendRequest adds the current document pointer, reuses or generates a request ID,
 * and either gets a session state from SessionManager first or goes straight to postGetSession.
 * postGetSession completes host, server and project routing, nests the map under a params key and
 * hands it to the transport with a RequestResponse. That RequestResponse passes the reply to the
 * caller's callback or, on certain session errors of login requests, drops the local session and
 * resends the same map, while synchronousServerRequest wraps the whole asynchronous path in a
 * blocking wait.
 */
package com.ralrerix.android.infrastructure;

import android.content.res.Resources;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.model.CacheInfo;
import com.ralrerix.android.model.EnumDSSObjectSubType;
import com.ralrerix.android.model.EnumDSSObjectType;
import com.ralrerix.android.model.RWDrillPath;
import com.ralrerix.android.model.RWLinkParameter;
import com.ralrerix.android.model.config.MobileConfig;
import com.ralrerix.android.model.config.MobileHomeScreenSettings;
import com.ralrerix.android.model.config.MobileProjectSettings;
import com.ralrerix.android.model.config.MobileServerSettings;
import com.ralrerix.android.model.prompt.Prompts;
import com.ralrerix.android.model.rw.EnumRWControlStyle;
import com.ralrerix.android.model.rw.RWDocModel;
import com.ralrerix.android.model.rw.RWLayoutDef;
import com.ralrerix.android.model.rw.RWPanelStackDef;
import com.ralrerix.android.model.rw.RWSelectorDef;
import com.ralrerix.android.model.rw.RWTemplateDef;
import com.ralrerix.android.network.HttpBinaryRequestTransport;
import com.ralrerix.android.network.RequestTransport;
import com.ralrerix.android.ui.Utils;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.controller.ElementSearchController;
import com.ralrerix.android.ui.controller.IViewerController;
import com.ralrerix.android.ui.controller.TemplateViewerController;
import com.ralrerix.android.utils.SynchronousRequestUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper methods to execute all kinds of server requests.
 */
public class RequestHelper {

	/**
	 * Map keys under which the native document pointers travel; the document-info helpers and
	 * several request builders write the same literal strings rather than these constants.
	 */
	public static final String CURRENT_DOCUMENT = "currentDocument";
	public static final String PENDING_DOCUMENT = "pendingDocument";

	private static final boolean DEBUG = false;
	/**
	 * Counter appended to generated request IDs. It is read and changed only through the two
	 * synchronized static methods at the end of the class, so every update holds the class lock.
	 */
	private static int requestCount = 0;
	
	
	/**
	 * status complete returned from pollResult
	 */
	public static final int STATUS_COMPLETE = 1;
	/**
	 * status prompt returned from pollResult
	 */
	public static final int STATUS_PROMPT = 2;
	/**
	 * status error returned from pollResult
	 */
	public static final int STATUS_ERROR = 3;
	/**
	 * status poll returned from pollResult
	 */
	public static final int STATUS_POLL = 4;

	/**
	 * Sends errorMessage to the callback as a failed reply of the form {"message":...}.
	 * JSONObject.quote escapes quotes and control characters, so the reply is valid JSON.
	 * String.valueOf turns a null message into the text null. With a null callback nothing
	 * happens.
	 */
	private static void reportError(RequestTransport.Callback callback,
			String errorMessage) {
		String message = "{\"message\":" + JSONObject.quote(String.valueOf(errorMessage)) + "}";
		if (callback != null) {
			callback.returnResponse(message, false);
		}
	}

    /**
     * Last step of every asynchronous request: it completes routing data, records the request ID
     * and gives the JSON to the transport. The params map is changed in place and is the same
     * object the RequestWrapper holds, so a later resend from RequestResponse sees requestID,
     * hostUrl and sessionState exactly as they were set here. Without a transport the callback
     * gets an error reply and nothing is sent.
     */
    private static void postGetSession(MstrApplication myApp, String reqId,
			String taskId, Map<String, Object> params,
			MobileProjectSettings loginUsedProject, boolean needLogin,
			RequestTransport.Callback callback) throws JSONException {

		JSONObject paramJsons = new JSONObject();
        // The same first argument is given to the transport for every request sent from this
        // method.
        String id = "NativeMain";
		
		// Login tasks skip the hostUrl fill-in. For any other task, a missing or empty hostUrl is
		// taken first from the project's server settings, then from the application's server URL;
		// if neither is available, hostUrl is left as it was.
		if (!SessionService.isLoginTask(taskId)) {
			String lHostUrl = (String) params.get("hostUrl");
			if (lHostUrl == null || lHostUrl.isEmpty()) {
				if (loginUsedProject != null
						&& loginUsedProject.getServerSettings() != null) {
					params.put("hostUrl", loginUsedProject.getServerSettings()
							.getServerUrl(false));
				} else if (myApp.getServerUrl() != null
						&& !myApp.getServerUrl().isEmpty()) {
					params.put("hostUrl", myApp.getServerUrl());
				}
			}
		}

		// server and projectID are copied from the project only when the caller has not set them,
		// so values already in the map, such as those from executeDocument's subscription branch,
		// are kept.
		if (loginUsedProject != null) {
			if (!params.containsKey("server")) {
				params.put("server", loginUsedProject.getServerName());
			}
			if (!params.containsKey("projectID")) {
				params.put("projectID", loginUsedProject.getID());
			}
		}
		
		// Storing the ID in the map lets a later resend through sendRequest keep the same request
		// ID, because sendRequest takes an existing requestID from the map before it generates a
		// new one.
		params.put("requestID", reqId);
		// The transport receives all parameters nested under a single params key.
		paramJsons.put("params", new JSONObject(params));

		if (myApp.getBinaryTransport() != null) {
			// RequestWrapper keeps the task, this same params map, the callback, the login flag
			// and the project, which RequestResponse needs to repeat the request after a session
			// loss.
			RequestWrapper request = new RequestWrapper(taskId, params,
					callback);
			request.setNeedLogin(needLogin);
			request.setProject(loginUsedProject);

			// A surface entry selects the transport overload that also takes the rendering target.
			// Among the helpers in this class, only renderGraphDataBySlice puts one in the map.
			Object surface = params.get("surface");
			if (surface != null) {
				myApp
						.getBinaryTransport().serverRequest(
								id, reqId, paramJsons.toString(), "", "",
								new RequestResponse(myApp, request), surface);
			} else {
				myApp
						.getBinaryTransport().serverRequest(
								id, reqId, paramJsons.toString(), "", "",
								new RequestResponse(myApp, request));
			}
		} else if (callback != null) {
			String message = "{'message':'cannot find transport for network'}";
			callback.returnResponse(message, false);
		}
	}
	
	/**
	 * Adds both document pointers from DocumentManager unless the caller already supplied either
	 * key. A pending pointer equal to the current one is sent as 0: pending 5 and current 5 give
	 * pendingDocument 0 and currentDocument 5, while pending 7 and current 5 are sent unchanged.
	 * getPrompts and answerPrompts call this before sendRequest.
	 */
	private static void addDocumentInfoIntoRequestParameters(Map<String, Object> params) {
        if (!params.containsKey("pendingDocument") && !params.containsKey("currentDocument")) {
            int pending = DocumentManager.getPendingDocument();
            int current = DocumentManager.getCurrentDocument();
            if (current == pending) {
                pending = 0;
            }

            params.put("pendingDocument", pending);
            params.put("currentDocument", current);
        }
    }
    
    /**
     * Adds only currentDocument, and only when neither document key is present. sendRequest calls
     * this for every request, so helpers that set currentDocument themselves, such as
     * getExecuteResult or getDocumentJSON, keep their own value.
     */
    private static void addCurrentDocumentInfoIntoRequestParameters(Map<String, Object> params) {
        if (!params.containsKey("pendingDocument") && !params.containsKey("currentDocument")) {
            int current = DocumentManager.getCurrentDocument();
            
            params.put("currentDocument", current);
        }
    }
	
	/**
	 * Default send request method, most requests should use this method.
	 * 
	 * @param myApp
	 *            myApp in current context.
	 * @param taskID
	 *            task id.
	 * @param params
	 *            parameters in mapValue.
	 * @param project
	 *            MobileProjectSettings instance used for server request.
	 * @param needLogin
	 *            if need to login before this request.
	 * @param callback
	 *            Callback object used to report progress and results from
	 *            request.
	 * @return request ID for this request.
	 * @throws JSONException
	 *             if params cannot be serialized into json.
	 */
	public static String sendRequest(MstrApplication myApp, String taskID,
			Map<String, Object> params, MobileProjectSettings project,
			boolean needLogin, RequestTransport.Callback callback)
	                						throws JSONException {
		// A session is requested exactly when a project is given. Helpers that pass null go
		// straight to postGetSession, and no sessionState is added at this step.
		return sendRequest(myApp, taskID, params, project, needLogin,
				project != null, callback);
	}

	/**
	 * Default send request method, most requests should use this method.
	 * 
	 * @param myApp
	 *            myApp in current context.
	 * @param taskID
	 *            task id.
	 * @param params
	 *            parameters in mapValue.
	 * @param project
	 *            MobileProjectSettings instance used for server request.
	 * @param needLogin
	 *            if need to login before this request.
	 * @param requestNeedSession
	 *            if a session has to be obtained before this request.
	 * @param callback
	 *            Callback object used to report progress and results from
	 *            request.
	 * @return request ID for this request.
	 * @throws JSONException
	 *             if params cannot be serialized into json.
	 */
	public static String sendRequest(final MstrApplication myApp,
			final String taskID, final Map<String, Object> params,
			final MobileProjectSettings project, final boolean needLogin,
			final boolean requestNeedSession,
			final RequestTransport.Callback callback) throws JSONException {
	    
	    // Runs before the ID is chosen and before any session step, so offline and session-less
	    // requests also carry currentDocument.
	    addCurrentDocumentInfoIntoRequestParameters(params);
	    
        final String requestID;
        // A requestID already in the map, as left there by postGetSession on an earlier attempt,
        // is reused. Otherwise the ID joins the current time in milliseconds, the task ID and the
        // counter value before incrementing: time 123456, task pollStatus and counter 3 give
        // 123456pollStatus3.
        if (params.get("requestID") != null) {
            requestID = (String)params.get("requestID");
        } else {
            requestID = System.currentTimeMillis() + taskID + increaseRequestCount();
        }

	    // The session path runs only when a session is wanted and the application reports itself
	    // online. In every other case the request is posted at once.
	    if (requestNeedSession && myApp.isAppOnline()) {
			final HttpBinaryRequestTransport transport = myApp
					.getBinaryTransport();
			// Because && binds tighter than ||, this branch is taken when there is no transport,
			// or when neither the argument nor the application supplies a project. The error goes
			// to the callback, and the ID is still returned below.
			if (project == null && myApp.getCurrentProject() == null
					|| transport == null) {
				if (callback != null)
					reportError(callback, "Cannot find specified project.");
			} else {
				// The callback is registered under the request ID before the session is requested,
				// so the session reply below can look it up again to see whether the request is
				// still registered.
				transport.addCallback(requestID, callback);

				SessionManager
						.getInstance()
						.getSession(
								project == null ? myApp
										.getCurrentProject() : project,
								null,
								new SessionManager.GetSessionInfoCallback() {
									@Override
									public void returnResponse(
											Map sessionInfo) {
										String sessionState = (String) sessionInfo
												.get("sessionState");
										final String errMessage = (String) sessionInfo
												.get("errorMessage");

										final RequestTransport.Callback curCallback = transport
												.getCallback(requestID);
										// If the caller gave a callback but the transport no
										// longer holds one for this ID, the session result is
										// dropped and nothing is sent. With a null callback this
										// check is skipped and the request goes ahead.
										if (callback != null
												&& curCallback == null) {
											return;
										}

										// A non-empty sessionState is put into params, replacing
										// any earlier one, and the request is posted with the same
										// project fallback as above. A missing or empty state
										// reports the session's errorMessage instead. On that path
										// and on a JSON failure, when a callback was given, it is
										// also removed from the transport.
										if (sessionState != null
												&& sessionState.length() > 0) {
											try {
												params.put("sessionState",
														sessionState);
												postGetSession(
														myApp,
														requestID,
														taskID,
														params,
														project == null ? myApp
																.getCurrentProject()
																: project,
														needLogin, callback);
											} catch (JSONException e) {
												e.printStackTrace();
												if (callback != null) {
													reportError(callback,
															e.getMessage());

													transport
															.removeCallback(requestID);
												}
											}
										} else {
											if (callback != null) {
												reportError(callback,
														errMessage);

												transport
														.removeCallback(requestID);
											}
										}
									}
								}, false);
			}
		} else {
			// Offline requests and requests without a session step are posted directly, with
			// whatever project was passed, including null.
			postGetSession(myApp, requestID, taskID, params, project, needLogin,
					callback);
		}

		// The ID is returned before any network reply arrives; callers match later callback
		// results against it.
		return requestID;
	}
	
	/**
	 * Lists subscriptions. With a null project and needLogin false, the request skips the session
	 * step and is routed only by the application's server URL in postGetSession.
	 */
	public static String subsriptionBrowse(MstrApplication myApp,
			RequestTransport.Callback callback) throws JSONException {
		String taskID = "getSubscriptions";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("taskId", taskID);
		return sendRequest(myApp, taskID, params, null, false, callback);
	}
	
	
	/**
	 * Browses one folder of the current project, which must be set, because it is read for server
	 * and projectID on both paths. For the root folder did is the project ID; otherwise did,
	 * folderID, n and acg come from folderJson through optString, so a missing key is sent as an
	 * empty string. Any failure, including a JSONException from sendRequest, is rethrown as
	 * MSTRException carrying only the message.
	 */
	public static String folderBrowse(MstrApplication myApp,
			JSONObject folderJson, boolean isRootFolder, boolean forceRefresh, RequestTransport.Callback callback)
			throws MSTRException {
		try {
			String taskID = "folderBrowse";
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("taskId", taskID);

			params.put("styleName", "MojoFolderStyle");
			params.put("includeObjectDesc", true);
			params.put("objectType", "8,3,55");
			params.put("useEncoding", true);
			params.put("dereferenceShortcuts", false);
			params.put("st", EnumDSSObjectSubType.DSSObjectSubTypeFolder);

			if (isRootFolder) {

				params.put("did", myApp.getCurrentProject().getID());
				params.put("desc", myApp.getCurrentProject().getServerName());
				params.put("systemFolder", 7);
			} else {
				params.put("folderID", folderJson.optString("did"));
				params.put("did", folderJson.optString("did"));
				params.put("n", folderJson.optString("n"));
				params.put("acg", folderJson.optString("acg"));
			}
			params.put("server", myApp
					.getCurrentProject().getServerName());
			params.put("projectID", myApp
					.getCurrentProject().getID());
			// forceRefresh is passed through unchanged under the key refresh.
			params.put("refresh", forceRefresh);

			params.put("includeObjectDesc", true);
			params.put("useEncoding", true);
			params.put("t", EnumDSSObjectType.DSSObjectTypeFolder);

			return sendRequest(myApp, taskID, params, myApp.getCurrentProject(),
					true, callback);

		} catch (Exception exception) {
			throw new MSTRException(exception.getMessage());
		}
	}
	
	/**
	 * Argument bundle for the executeDocument overload below; every field is public, with null,
	 * false or 0 as its default. project must be set unless docSubscriptionInfo is given, because
	 * only the subscription branch avoids reading it.
	 */
	public static class ExecuteDocumentParameters {
		public MobileProjectSettings project = null;
		public RWDocModel docModel = null;
		public JSONObject docSubscriptionInfo = null;
		public RWLinkParameter linkParameter = null;
		public RequestTransport.Callback callback = null;
		public String documentID = null;
		public String selectorKeys = null;
		
		public boolean isReport = false;
		public boolean isLinkDrill = false;
		public boolean checkSubscriptionCache = false;
		/**
		 * Sent as currentDocument, which also stops sendRequest from adding the DocumentManager
		 * value.
		 */
		public int currentDocumentPointerId = 0;
	};
	
	/**
	 * Chooses reportExecute for reports and RWExecute otherwise, then fills the map in a fixed
	 * order: object IDs, link parameter entries, prompt answers, routing, drill selector keys,
	 * cache flag and document pointer. Later puts replace earlier ones, and
	 * linkParameter.toHashMap writes into the same map, so keys set after that call win over
	 * anything it adds.
	 */
	public static String executeDocument(ExecuteDocumentParameters executeDocumentParameters) throws MSTRException {
		try {
			String taskID;
			MstrApplication myApp = MstrApplication.getInstance();

			if (executeDocumentParameters.isReport == true) {
				taskID = "reportExecute";
			} else {
				taskID = "RWExecute";
			}

			HashMap<String, Object> params = new HashMap<String, Object>();

			params.put("dssId",
					executeDocumentParameters.documentID);
			params.put("ttl", "n");
			// A link parameter with a non-empty target subtype decides st; otherwise st follows
			// isReport.
			if (executeDocumentParameters.linkParameter != null
					&& !executeDocumentParameters.linkParameter
							.getTargetSubtype().equals("")) {
				params.put("st",
						executeDocumentParameters.linkParameter
								.getTargetSubtype());
			} else {
				params.put("st",
						executeDocumentParameters.isReport ? EnumDSSObjectSubType.DSSObjectSubTypeReportGrid : EnumDSSObjectSubType.DSSObjectSubTypeReportWritingDocument);
			}
			params.put("isLinkDrill",
					executeDocumentParameters.isLinkDrill);

			params.put("did",
					executeDocumentParameters.documentID);
			params.put("taskId", taskID);
			if (executeDocumentParameters.isReport) {
				params.put("reportID",
						executeDocumentParameters.documentID);
				params.put("styleName",
						"AndroidTabletMessageResultStyle");
			} else {
				params.put("objectID",
						executeDocumentParameters.documentID);
			}

			if (executeDocumentParameters.linkParameter != null
					&& executeDocumentParameters.linkParameter
							.getSrcAnswerXML() != null) {
				params.put("srcAnswerXML",
						executeDocumentParameters.linkParameter
								.getSrcAnswerXML());
			}

			if (executeDocumentParameters.linkParameter != null) {
				executeDocumentParameters.linkParameter.toHashMap(params);
			}
			// When required prompt answers exist, their XML is sent as promptsAnswerXML, and any
			// linkAnswers entry already in the map is removed.
			if (executeDocumentParameters.docModel != null
					&& executeDocumentParameters.docModel.getPrompts() != null
					&& executeDocumentParameters.docModel.getPrompts()
							.hasRequiredAnswers()) {
				params.put("promptsAnswerXML", executeDocumentParameters.docModel
						.getPrompts().getAnswerXML());
				params.remove("linkAnswers");
			}

			// for subscription
			if (executeDocumentParameters.docSubscriptionInfo != null) {
				// Subscription values are read with optString, so absent keys become empty
				// strings. The server name is looked up in the configuration by the subscription's
				// projectID instead of being taken from project.
				params
						.put(
								"sub_id",
								executeDocumentParameters.docSubscriptionInfo
										.optString("sub_id"));
				params
						.put(
								"unread",
								executeDocumentParameters.docSubscriptionInfo
										.optString("unread"));
				params
						.put(
								"n",
								executeDocumentParameters.docSubscriptionInfo
										.optString("n"));
				params
						.put(
								"t",
								executeDocumentParameters.docSubscriptionInfo
										.optString("t"));
				String projectID = executeDocumentParameters.docSubscriptionInfo
						.optString("projectID");
				params.put("projectID",
						projectID);
				params.put("server", myApp
						.getConfigObject().getProject(projectID)
						.getServerName());
			} else {
				// Without subscription info, routing comes from project, so it must be non-null
				// here.
				params
						.put(
								"projectID",
								executeDocumentParameters.project
										.getID());
				params.put("server",
						executeDocumentParameters.project.getServerName());
			}

			// selectorKeys are sent only for link drills.
			if (executeDocumentParameters.isLinkDrill == true
					&& executeDocumentParameters.selectorKeys != null) {
				params.put(
						"selectorKeys",
						executeDocumentParameters.selectorKeys);
			}

			params.put("csp",
					executeDocumentParameters.checkSubscriptionCache);
			params.put("currentDocument",
					executeDocumentParameters.currentDocumentPointerId);

			// needLogin is true, so a session-loss reply to this request can make RequestResponse
			// resend it.
			return sendRequest(myApp, taskID, params,
					executeDocumentParameters.project, true,
					executeDocumentParameters.callback);

		} catch (Exception exception) {
			throw new MSTRException(exception.getMessage());
		}
	}

	/**
	 * Two-stage refresh. docRefresh is sent with a wrapping callback. When that reply succeeds and
	 * has downloadBinary true, its id becomes the messageID of getExecuteResult, called with the
	 * activity's orientation, the device size and pending pointer 0. The caller's callback then
	 * receives the second request's result, which carries a different ID from the one returned
	 * here. Progress from the first stage is not passed on.
	 */
	public static String refreshDocument(final DocumentViewerActivity docActivity, RWDocModel doc,
			final MobileProjectSettings project, final MstrApplication myApp,
			boolean fresh, final int currentDocumentId, final RequestTransport.Callback callback)
					throws MSTRException {
		try {
			String taskID = "docRefresh";
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("fresh", fresh);
			params.put("taskId", taskID);

			if (doc != null && doc.getPrompts() != null
					&& doc.getPrompts().hasRequiredAnswers()) {
				params.put("promptsAnswerXML", doc
						.getPrompts().getAnswerXML());
			}

			return sendRequest(myApp, taskID, params, project, true,
					new RequestTransport.Callback() {

				@Override
				public void returnResponse(String inResult, boolean inSuccess) {
					try {
						// The reply is parsed even when the request failed. A reply that is not
						// JSON throws and is reported through reportError.
						JSONObject json = new JSONObject(inResult);

						boolean lNeedDownloadBinary = json.optBoolean("downloadBinary", false);
						if (inSuccess && lNeedDownloadBinary) {

							String lMessageID = json.optString("id");

							getExecuteResult(project, myApp,
									docActivity.getCurrentDocOrientation().getValue(),								
									Utils.getDeviceWidth(docActivity),
									Utils.getDeviceHeight(docActivity),
									lMessageID, false, currentDocumentId, 0,
									callback);

						} else {
							// Any other reply reaches the caller as the empty object {} with the
							// original success flag, so the reply's own content is not passed on
							// in this case.
							if (callback != null) {
								String message = new JSONObject().toString();
								callback.returnResponse(message, inSuccess);
							}
						}


					} catch (Exception e) {
						String message = e.toString();

						if (callback != null) {
							reportError(callback, message);
						}
					}
				}

				@Override
				public void reportProgress(int progress) {
				}
			});
		} catch (Exception exception) {
			throw new MSTRException(exception.getMessage());
		}
	}

	/**
	 * A report definition objectType selects the report task; any other value is executed as a
	 * document. A null project falls back to the current one.
	 */
	public static String executeDocument(MobileProjectSettings project,
			String objectID, int objectType, boolean forcedac, RWDocModel doc,
			boolean shouldPassPromptParameters, RequestTransport.Callback callback)
					throws MSTRException {
		try {
			MstrApplication myApp = MstrApplication.getInstance();
			String taskID;
			// The task is chosen first, and the same report test is repeated below to decide
			// between reportID with a style name and objectID.
			if (objectType == EnumDSSObjectType.DSSObjectTypeReportDefinition) {
				taskID = "reportExecute"; // report
			} else {
				taskID = "RWExecute";
			}

			if (project == null) {
				project = myApp.getCurrentProject();
			}

			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("taskId", taskID);

			if (objectType == EnumDSSObjectType.DSSObjectTypeReportDefinition) {
				params.put("reportID", objectID);
				params.put("styleName",
						"AndroidTabletMessageResultStyle");
			} else {
				params.put("objectID", objectID);
			}

			params.put("dssId", objectID);
			params.put("did", objectID);
			params.put("objType", objectType);
			params.put("forceExec",
					forcedac);
			// forcedac adds doNotUpdateCaches and freshExec next to forceExec; when it is false,
			// only forceExec false is sent.
			if (forcedac) {
				params
						.put(
								"doNotUpdateCaches",
								true);
				params.put("freshExec",
						true);
			}

			// With prompt passing on, linkAnswers is always sent as an empty string, and
			// promptsAnswerXML is added only when the model has required answers.
			if (shouldPassPromptParameters) {
				params.put("linkAnswers",
						"");
				if (doc != null && doc.getPrompts() != null
						&& doc.getPrompts().hasRequiredAnswers()) {
					params.put("promptsAnswerXML", doc
							.getPrompts().getAnswerXML());
				}
			}

			// project is null here only if both the argument and the current project were null;
			// the resulting exception is rethrown as MSTRException.
			params.put("projectID",
					project.getID());
			params.put("server",
					project.getServerName());

			return sendRequest(myApp, taskID, params, project, true, callback);
		} catch (Exception exception) {
			throw new MSTRException(exception.getMessage());
		}
	}

	/**
	 * Fetches execution output for messageID in the mobile document style, sized by the given
	 * orientation, width and height. Both document pointers are set explicitly, so the
	 * DocumentManager helper in sendRequest leaves them alone; refreshDocument calls this with
	 * pendingDocumentPointerId 0. A null project falls back to the current project.
	 */
	public static String getExecuteResult(MobileProjectSettings project, MstrApplication myApp,
			int docOrientation, int deviceWidth, int deviceHeight, String messageID,
			boolean checkSubscriptionCache, int currentDocumentId,
			int pendingDocumentPointerId, RequestTransport.Callback callback) throws MSTRException {
		try {
			if (project == null) {
				project = myApp.getCurrentProject();
			}
			String taskID = "androidRWExecute";
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("messageID", messageID);
			params.put("executionOrientation",
					docOrientation);
			params.put("availableHeight",
					deviceHeight);
			params.put("availableWidth",
					deviceWidth);
			params.put("useTerseElementId", 1);
			params.put("taskId", taskID);
			params.put("isIncludeData", false);
			params.put("styleName",
					"RWDocumentMobileStyle");
			params.put("projectID",
					project.getID());
			params
			.put("server",
					project.getServerName());

			params
			.put("enableIncremental", true);
			params
			.put("pendingDocument",
					pendingDocumentPointerId);
			params
			.put("currentDocument",
					currentDocumentId);
			params.put("csp",
					checkSubscriptionCache);

			return sendRequest(myApp, taskID, params, project, true, callback);

		} catch (Exception exception) {
			throw new MSTRException(exception.getMessage());
		}
	}
	
	/**
	 * Node data requests skip the session step. Only a JSONException is caught and wrapped here;
	 * runtime exceptions reach the caller unchanged.
	 */
	public static String getNodeData(MstrApplication myApp, String nodeKey, int sliceID, RequestTransport.Callback callback) throws MSTRException {
		try {
			String taskID = "getNodeData";
			HashMap<String, Object> params = new HashMap<String, Object>();
			
			params.put("taskId", taskID);
			params.put("nodeKey", nodeKey);
			params.put("sliceId", sliceID);
			
			return sendRequest(myApp, taskID, params, null, false, callback);
		} catch (JSONException exception) {
			throw new MSTRException(exception.getMessage());
		}
	}

	/**
	 * objectType follows isReport. Document pointers are added here from DocumentManager, so when
	 * sendRequest runs its own current-document step it finds the keys present and adds nothing.
	 */
	public static String getPrompts(MstrApplication myApp, MobileProjectSettings project,
			String promptsMessageID, RequestTransport.Callback callback, boolean isReport,
			boolean includeFormats, int showPrompts, boolean promptsRequireServerApplication)
					throws MSTRException {
		try {
			String taskID = "getPrompts";
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("msgID",
					promptsMessageID);
			params.put("objectType",
					isReport ? EnumDSSObjectType.DSSObjectTypeReportDefinition : EnumDSSObjectType.DSSObjectTypeDocumentDefinition);
			params.put("taskId", taskID);
			params.put("includeFormats",
					includeFormats);
			params.put("showPrompts",
					showPrompts);
			params.put("promptsRequireServerApplication",
					promptsRequireServerApplication);
            
            addDocumentInfoIntoRequestParameters(params);

			return sendRequest(myApp, taskID, params, project, true, callback);
		} catch (Exception exception) {
			throw new MSTRException(exception.getMessage());
		}
	}
	
    /**
     * Every nullable string in searchCriteria is sent as an empty string when null, so all keys
     * are always present. The search form ID travels under the key searchForms. blockBegin,
     * blockCount and the boolean flags are passed through as given, and browseFlags is fixed at 1.
     */
    public static String browseElements(MstrApplication myApp, MobileProjectSettings project,
            ElementSearchController.ElementSearchCriteria searchCriteria,
            int blockBegin, int blockCount, RequestTransport.Callback callback)
                    throws MSTRException {
        try {

            String taskID = "browseElements";
            HashMap<String, Object> params = new HashMap<String, Object>();

            params.put("taskId", taskID);
            params.put("attributeID", searchCriteria.attributeID != null ? searchCriteria.attributeID : "");
            params.put("blockBegin", blockBegin);
            params.put("blockCount", blockCount);
            params.put("filterXML", searchCriteria.filterXML != null ? searchCriteria.filterXML : "");
            params.put("shortFilterXML", searchCriteria.shortFilterXML != null ? searchCriteria.shortFilterXML : "");
            params.put("matchCase", searchCriteria.matchCase);
            params.put("dataSourcesXML", searchCriteria.dataSourcesXML != null ? searchCriteria.dataSourcesXML : "");
            params.put("targetAttributeID", searchCriteria.targetAttributeID != null ? searchCriteria.targetAttributeID : "");
            params.put("searchPattern", searchCriteria.searchPattern != null ? searchCriteria.searchPattern : "");
            params.put("searchForms", searchCriteria.searchFormID != null ? searchCriteria.searchFormID : "");
            params.put("requestFromSearchBoxSelector", searchCriteria.requestFromSearchBoxSelector);

            params.put("datasetID", searchCriteria.dataSetID != null ? searchCriteria.dataSetID : "");
            params.put("messageID", searchCriteria.messageID != null ? searchCriteria.messageID : "");
            params.put("browseFlags", 1);
            params.put("ctlKey", searchCriteria.controlKey != null ? searchCriteria.controlKey : "");
            params.put("styleName",
                    "MojoAttributeStyle");

            return sendRequest(myApp, taskID, params, project, true, callback);

        } catch (Exception exception) {
            throw new MSTRException(exception.getMessage());
        }
    }

	/**
	 * The answer XML may not be ready at once. If beforeBuildAnswerXML returns true, the XML is
	 * read now and the request is sent, and its ID is returned. Otherwise the listener later sends
	 * the request or reports a failed reply, and this method returns a new ID in the same format
	 * that is not tied to the later request; sendRequest generates that request's ID when it runs.
	 */
	public static String answerPrompts(final MstrApplication myApp,
			final MobileProjectSettings project, final String promptsMessageID,
			final Prompts prompts, boolean isPartialPrompt,
			final RequestTransport.Callback callback) throws MSTRException {
		try {
			final HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("messageID",
					promptsMessageID);
			params.put("objectType", EnumDSSObjectType.DSSObjectTypeDocumentDefinition);
			params.put("taskId",
					"answerPrompts");
			params.put("isPartialUpdate",
					isPartialPrompt);
            
            // Document pointers are added before the listener is created, so the immediate send
            // and the deferred send both carry them.
            addDocumentInfoIntoRequestParameters(params);

			Prompts.BeforeBuildAnswerXMLListener listener = new Prompts.BeforeBuildAnswerXMLListener() {
				@Override
				public void readyToBuildAnswerXML() {
					try {
						params
						.put(
								"promptAnswerXML",
								prompts.getAnswerXML());
						// In the deferred path, a JSONException while sending is only printed, and
						// the callback is not told.
						RequestHelper
						.sendRequest(
								myApp,
								"answerPrompts",
								params, project, true, callback);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void failedToBuildAnswerXML(String errorMsg) {
					// Reported as a failed reply, in the shape a server error takes.
					HashMap<String, Object> error = new HashMap<String, Object>();
					error.put("message", errorMsg);
					callback.returnResponse(new JSONObject(error).toString(), false);
				}
			};
			if (prompts.beforeBuildAnswerXML(listener)) {
				params.put("promptAnswerXML",
						prompts.getAnswerXML());
				return sendRequest(myApp,
						"answerPrompts",
						params, project, true, callback);
			} else {
				return System.currentTimeMillis() + "answerPrompts"
						+ increaseRequestCount();
			}
		} catch (Exception exception) {
			throw new MSTRException(exception.getMessage());
		}
	}

	/**
	 * Asks the server for the state of messageID; resolveStatus maps a status number onto the
	 * STATUS constants. With a project and needLogin true, a session-loss reply can cause a
	 * resend.
	 */
	public static String pollResult(MstrApplication myApp, String messageID, MobileProjectSettings project, RequestTransport.Callback callback)
			throws MSTRException {
		try {
			String taskID = "pollStatus";
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("messageID", messageID);
			params.put("taskId", taskID);

			return sendRequest(myApp, taskID, params, project, true, callback);
		} catch (Exception exception) {
			throw new MSTRException(exception.getMessage());
		}
	}
	
    /**
     * tripleIds is sent as a JSON array, with its size as selectedNum; an empty list gives
     * selectedNum 0.
     */
    public static String getGraphTooltipRemainedAfterRotation(MstrApplication myApp,
            RWTemplateDef grid, int sliceID, ArrayList<JSONObject> tripleIds, RequestTransport.Callback callback) throws MSTRException {
        try {
            String taskID = "updateTooltipAfterRotation";
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("taskId", taskID);
            params.put("nodekey", grid.getNodeKey());
            params.put("sliceID", sliceID);
            params.put("tripleIds", new JSONArray(tripleIds));
            params.put("selectedNum", tripleIds.size());
            return sendRequest(myApp, taskID, params, null, false, callback);
        } catch (Exception exception) {
            throw new MSTRException(exception.getMessage());
        }
    }
	
	/**
	 * getGraphTooltip and getSelectHighLightArea differ only in the selectable flag they pass to
	 * handleUserSingleTap.
	 */
	public static String getGraphTooltip(MstrApplication myApp, RWTemplateDef grid,
			int sliceID, int x, int y, RequestTransport.Callback callback) throws MSTRException {
		return handleUserSingleTap(myApp, grid, sliceID, x, y, false, callback);
	}
	
	public static String getSelectHighLightArea(MstrApplication myApp, RWTemplateDef grid,
			int sliceID, int x, int y, RequestTransport.Callback callback) throws MSTRException {
		return handleUserSingleTap(myApp, grid, sliceID, x, y, true, callback);
	}
	
	/**
	 * Row and column names are flattened into numbered keys: rowNum 2 with names A and B gives
	 * rowNameWithDepth0 A and rowNameWithDepth1 B. The lists must hold at least rowNum and colNum
	 * entries, or get throws and the error is rethrown as MSTRException.
	 */
	public static String getGraphElementCenter(MstrApplication myApp, RWTemplateDef grid,
			int sliceID, int rowNum, ArrayList<String> rowNames, int colNum, ArrayList<String> colNames, RequestTransport.Callback callback)
					throws MSTRException {
		try {
			String taskID = "getGraphElementPosition";
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("taskId", taskID);
			params.put("taskEnv", "xhr");
			params.put("nodekey", grid.getNodeKey());
			params.put("sliceID", sliceID);
			params.put("rowDepth", rowNum);
			for (int i=0;i<rowNum;i++) {
				String rowNameKey = "rowNameWithDepth";
				rowNameKey += String.valueOf(i);
				params.put(rowNameKey, rowNames.get(i));
			}
			params.put("colDepth", colNum);
			for (int i=0;i<colNum;i++) {
				String colNameKey = "colNameWithDepth";
				colNameKey += String.valueOf(i);
				params.put(colNameKey, colNames.get(i));
			}

			return sendRequest(myApp, taskID, params, null, false, callback);
		} catch (Exception exception) {
			throw new MSTRException(exception.getMessage());
		}
	}
	
	
	/**
	 * Sends the tap position for one slice of the grid node. With null project and needLogin
	 * false, it skips both the session step and any resend.
	 */
	public static String handleUserSingleTap(MstrApplication myApp, RWTemplateDef grid,
			int sliceID, int x, int y, boolean selectable, RequestTransport.Callback callback) throws MSTRException {
		try {
			String taskID = "handleUserSingleTap";
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("taskId", taskID);
			params.put("taskEnv", "xhr");
			params.put("nodekey", grid.getNodeKey());
			params.put("sliceID", sliceID);
			params.put("x", x);
			params.put("y", y);
			params.put("selectable", selectable);
			return sendRequest(myApp, taskID, params, null, false, callback);
		} catch (Exception exception) {
			throw new MSTRException(exception.getMessage());
		}
	}
	
    /**
     * Builds a sortList holding one entry with id, fid and asc; the caller chooses sortType.
     */
    public static String sortViz(MstrApplication myApp, 
            String key, 
            int sortType, 
            String id, 
            String fid, 
            boolean asc, 
            RequestTransport.Callback callback) throws MSTRException {
        try {
            String taskId = "applySorts";
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("taskId", taskId);
            params.put("taskEnv", "xhr");
            params.put("key", key);
            params.put("sortType", sortType);

            ArrayList<JSONObject> sortList = new ArrayList<JSONObject>(1);
            JSONObject sortObject = new JSONObject();
            
            sortObject.put("id", id);
            sortObject.put("fid", fid);
            sortObject.put("asc", asc);
            sortList.add(sortObject);
            params.put("sortList", new JSONArray(sortList));

            return sendRequest(myApp, taskId, params, null, false, callback);
        } catch (Exception exception) {
            throw new MSTRException(exception.getMessage());
        }
    }
	
	/**
	 * Same task as sortViz, but sortType is fixed at 1 and the sort entry also carries axis,
	 * ordinal and unitindex.
	 */
	public static String sortGrid(MstrApplication myApp, String key, String id, String fid, int axis, int ordinal, int unitindex, boolean asc, RequestTransport.Callback callback) throws MSTRException {
		try {
			String taskId = "applySorts";
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("taskId", taskId);
			params.put("taskEnv", "xhr");
			params.put("key", key);
			params.put("sortType", 1);

	        ArrayList<JSONObject> sortList = new ArrayList<JSONObject>(1);
	        JSONObject sortObject = new JSONObject();
	        
	        sortObject.put("id", id);
	        sortObject.put("fid", fid);
	        sortObject.put("asc", asc);
	        sortObject.put("axis", axis);
	        sortObject.put("ordinal", ordinal);
	        sortObject.put("unitindex", unitindex);
	        sortList.add(sortObject);

	        params.put("sortList", new JSONArray(sortList));

			return sendRequest(myApp, taskId, params, null, false, callback);
		} catch (Exception exception) {
			throw new MSTRException(exception.getMessage());
		}
	}
	
	/**
	 * Sends applySorts with clearSort true and no sortList.
	 */
	public static String clearGridSort(MstrApplication myApp, String key, RequestTransport.Callback callback) throws MSTRException {
		try {
			String taskId = "applySorts";
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("taskId", taskId);
			params.put("taskEnv", "xhr");
			params.put("key", key);
			params.put("sortType", 1);
			params.put("clearSort", true);

			return sendRequest(myApp, taskId, params, null, false, callback);
		} catch (Exception exception) {
			throw new MSTRException(exception.getMessage());
		}
	}
	
	/**
	 * controller must be a TemplateViewerController. Width and height come from the grid frame cut
	 * down to int, so 320.7 by 480.2 becomes 320 by 480. Another controller type throws
	 * ClassCastException, which is rethrown as MSTRException.
	 */
	public static String getGridDataBySlice(MstrApplication myApp, String messageID, RWTemplateDef grid, int sliceID, 
			int rowPosition, int maxRows, IViewerController controller,
			RequestTransport.Callback callback) throws MSTRException {
		try {
			String taskID = "DocXtabIncrementalFetch";
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("messageID",
					messageID);
			params.put("taskId", taskID);
			params.put("taskEnv", "xhr");
			params.put("imgType", 4);
			params.put("nodeKey",
					grid.getNodeKey());
			params.put("sliceID", sliceID);
			RectF frame = ((TemplateViewerController) controller)
					.getGridGraphViewerController().getGridFrame();
			params.put("width",
					(int) frame.width());
			params.put("height",
					(int) frame.height());
			params.put("rowPosition", rowPosition);
			params.put("maxRows", maxRows);
			
			return sendRequest(myApp, taskID, params, null, false, callback);
		} catch (Exception exception) {
			throw new MSTRException(exception.getMessage());
		}
	}
	
	/**
	 * Same task and keys as getGridDataBySlice; only the frame source differs, here the widget
	 * viewer's actual frame.
	 */
	public static String getWidgetDataBySlice(MstrApplication myApp, String messageID,
			RWTemplateDef grid, int sliceID, int rowPosition,
			int maxRows, IViewerController controller, RequestTransport.Callback callback) throws MSTRException {
		try {
			String taskID = "DocXtabIncrementalFetch";
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("messageID",
					messageID);
			params.put("taskId", taskID);
			params.put("taskEnv", "xhr");
			params.put("imgType", 4);
			params.put("nodeKey",
					grid.getNodeKey());
			params.put("sliceID", sliceID);
			RectF frame = ((TemplateViewerController) controller)
					.getWidgetViewerController().getActualFrame();
			params.put("width",
					(int) frame.width());
			params.put("height",
					(int) frame.height());
			params.put("rowPosition", rowPosition);
			params.put("maxRows", maxRows);
			
			return sendRequest(myApp, taskID, params, null, false, callback);
		} catch (Exception exception) {
			throw new MSTRException(exception.getMessage());
		}
	}

	/**
	 * Stops graph rendering for one slice. Like the other graph helpers it goes out without a
	 * project, so it has no session step and no resend.
	 */
	public static String stopGraphRendering(MstrApplication myApp, RWTemplateDef grid,
			int sliceID, RequestTransport.Callback callback) throws MSTRException {
		try {
			String taskID = "stopGraphRendering";
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("taskId", taskID);
			params.put("taskEnv", "xhr");
			params.put("nodekey", grid.getNodeKey());
			params.put("sliceID", sliceID);

			return sendRequest(myApp, taskID, params, null, false, callback);

		} catch (Exception exception) {
			throw new MSTRException(exception.getMessage());
		}
	}
	
	/**
	 * Reports use the renderReportData task and send their size as availableWidth and
	 * availableHeight; documents use renderGraphData with width and height. The SurfaceTexture is
	 * wrapped in a new Surface and stored in params, which makes postGetSession use the transport
	 * overload that receives the surface.
	 */
	public static String renderGraphDataBySlice(DocumentViewerActivity docActivity,
			MstrApplication myApp, String messageID, RWTemplateDef grid,
			int sliceID, boolean isReport, IViewerController controller,
			boolean enableAnimation, boolean dataChanged,
			SurfaceTexture surfaceTexture, 
			RequestTransport.Callback callback) throws MSTRException {
		try {
			String taskID = "renderGraphData";
			if (isReport) {
				taskID = "renderReportData";
			}
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("messageID",
					messageID);
			params.put("taskId", taskID);
			params.put("taskEnv", "xhr");
			params.put("imgType", 4);
			params.put("nodeKey",
					grid.getNodeKey());
			params.put("sliceID",
					sliceID);
			params.put("isAnimationEnable",
					enableAnimation);
			params.put("isDataChanged",
					dataChanged);

			RectF graphFrame = ((TemplateViewerController) controller)
					.getGridGraphViewerController().getGraphViewerController().getActualFrame();
			if (isReport) {
				params.put(
						"availableHeight",
						(int) graphFrame.height());
				params.put("availableWidth",
						(int) graphFrame.width());

			} else {
				params
				.put(
						"width",
						(int) graphFrame.width());
				params.put("height",
						(int) graphFrame.height());
			}
			
			Surface surface = new Surface(surfaceTexture);
			params.put("surface", surface);

			return sendRequest(myApp, taskID, params, null, false, callback);
		} catch (Exception exception) {
			throw new MSTRException(exception.getMessage());
		}
	}
	
	/**
	 * Uses the same task split and frame rules as renderGraphDataBySlice but sends no surface. DPI
	 * comes from the activity's display metrics, or from the system metrics when docActivity is
	 * null.
	 */
	public static String getGraphDataReady(DocumentViewerActivity docActivity,
			MstrApplication myApp, String messageID, RWTemplateDef grid,
			int sliceID, boolean isReport, IViewerController controller,
			boolean enableAnimation, boolean dataChanged,
			RequestTransport.Callback callback) throws MSTRException {
		try {
			String taskID = "getRWGraphCreated";
			if (isReport) {
				taskID = "getReportCreated";
			}

			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("messageID",
					messageID);
			params.put("taskId", taskID);
			params.put("taskEnv", "xhr");
			params.put("imgType", 4);
			params.put("nodeKey",
					grid.getNodeKey());
			params.put("sliceID", sliceID);
			params.put("isAnimationEnable",
					enableAnimation);
			params.put("isDataChanged",
					dataChanged);
			RectF graphFrame = ((TemplateViewerController) controller)
					.getGridGraphViewerController().getGraphViewerController().getActualFrame();
			if (isReport) {
				params.put(
						"availableHeight",
						(int) graphFrame.height());
				params.put("availableWidth",
						(int) graphFrame.width());
			} else {
				params
				.put(
						"width",
						(int) graphFrame.width());
				params.put("height",
						(int) graphFrame.height());
			}
			DisplayMetrics metrics = null;
			if (docActivity == null){
				metrics = Resources.getSystem().getDisplayMetrics();
			}
			else {
				metrics = docActivity.getResources().getDisplayMetrics();
			}
			params.put("DPI", 
					metrics.densityDpi);
			
			return sendRequest(myApp, taskID, params, null, false, callback);
		} catch (Exception exception) {
			throw new MSTRException(exception.getMessage());
		}
	}
	
	/**
	 * Only the task name changes with isReport; no size or DPI is sent.
	 */
	public static String checkGraphBackgroundTransparent(DocumentViewerActivity docActivity,
			MstrApplication myApp, String messageID, RWTemplateDef grid, int sliceID,
			boolean isReport, RequestTransport.Callback callback) throws MSTRException {
		try {
			String taskID = "checkRWGraphBackgroundTransparent";
			if (isReport) {
				taskID = "checkReportBackgroundTransparent";
			}
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("messageID",
					messageID);
			params.put("taskId", taskID);
			params.put("taskEnv", "xhr");
			params.put("imgType", 4);
			params.put("nodeKey",
					grid.getNodeKey());
			params.put("sliceID", sliceID);

			return sendRequest(myApp, taskID, params, null, false, callback);
		} catch (Exception exception) {
			throw new MSTRException(exception.getMessage());
		}
	}
	
	/**
	 * Unlike the other graph helpers, report size comes from the document's available area through
	 * Utils, and the document case uses the graph frame instead of the graph viewer's actual
	 * frame.
	 */
	public static String getGraphDataBySlice(DocumentViewerActivity docActivity,
			MstrApplication myApp, String messageID, RWTemplateDef grid,
			int sliceID, boolean isReport, IViewerController controller,
			boolean enableAnimation, boolean dataChanged,
			RequestTransport.Callback callback) throws MSTRException {
		try {
			String taskID = "getRWGraphImage";
			if (isReport) {
				taskID = "getReportGraphImage";
			}
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("messageID",
					messageID);
			params.put("taskId", taskID);
			params.put("taskEnv", "xhr");
			params.put("imgType", 4);
			params.put("nodeKey",
					grid.getNodeKey());
			params.put("sliceID", sliceID);
			params.put("isAnimationEnable",
					enableAnimation);
			params.put("isDataChanged",
					dataChanged);

			if (isReport) {
				params.put(
						"availableHeight",
						Utils.getDocumentAvailableHeight(docActivity));
				params.put("availableWidth",
						Utils.getDocumentAvailableWidth(docActivity));
			} else {
				RectF graphFrame = ((TemplateViewerController) controller)
						.getGridGraphViewerController().getGraphFrame();
				params
						.put(
								"width",
								(int) graphFrame.width());
				params.put("height",
						(int) graphFrame.height());
			}
			DisplayMetrics metrics = null;
			if (docActivity == null){
				metrics = Resources.getSystem().getDisplayMetrics();
			}
			else {
				metrics = docActivity.getResources().getDisplayMetrics();
			}
			params.put("DPI", 
					metrics.densityDpi);
			return sendRequest(myApp, taskID, params, null, false, callback);
		} catch (Exception exception) {
			throw new MSTRException(exception.getMessage());
		}
	}

	
	/**
	 * needLogin is true but project is null, so the first send skips the session step. If the
	 * reply reports a lost session, RequestResponse resends with requestNeedSession true, which,
	 * while online, gets a session for the current project.
	 */
	public static String applyGraphSelectorAction(MstrApplication myApp,
			String selectorKeyContext, String controlKey, int sliceID, int x, int y,
			RequestTransport.Callback callback) throws MSTRException {
		try {
			String taskID = "applyGraphSelectorAction"; 
			HashMap<String, Object> params = new HashMap<String, Object>();

			params.put("taskId", taskID);
			params.put("selectorKeyContext",
					selectorKeyContext);
			params.put("ctrlKeys",
					controlKey);
			params.put("sliceID", sliceID);
			params.put("x", x);
			params.put("y", y);
			return sendRequest(myApp, taskID, params, null, true, callback);
		} catch (Exception exception) {
			throw new MSTRException(exception.getMessage());
		}
	}
	
	/**
	 * 
	 * @param myApp
	 * @param selectorKeyContext
	 * @param targetKeys
	 * @param controlKey
	 * @param selectedElements
	 * @param callback
	 * @return request ID for this request.
	 * @throws MSTRException
	 */
	public static String applyGridSelectorAction(MstrApplication myApp,
			String selectorKeyContext, String targetKeys, String controlKey,
			String selectedElements, RequestTransport.Callback callback)
					throws MSTRException {
		try {
			// Shares its task with setDocSelectorElements, but sends the target keys as tks and
			// the element list without include or search-box flags.
			String taskID = "androidSetDocSelectorElements";
			HashMap<String, Object> params = new HashMap<String, Object>();

			params.put("taskId", taskID);
			params.put("selectorKeyContext",
					selectorKeyContext);
			params.put("tks", targetKeys);
			params.put("ctlKey",
					controlKey);
			params.put("elemList",
					selectedElements);

			return sendRequest(myApp, taskID, params, null, true, callback);
		} catch (Exception exception) {
			throw new MSTRException(exception.getMessage());
		}
	}

	/**
	 * selectorObjectsJSONArray must parse as a JSON array. A parse failure becomes an
	 * MSTRException before anything is sent.
	 */
	public static String applyMultiDocSelection(MstrApplication myApp,
			boolean multiSelection, String selectorObjectsJSONArray,
			RequestTransport.Callback callback) throws MSTRException {
		try {
			String taskID = "setMultiDocSelectorElements";
			HashMap<String, Object> params = new HashMap<String, Object>();

			params.put("taskId", taskID);
			params.put(
					"multiSelect",
					multiSelection);
			params.put("selectorObjects",
					new JSONArray(selectorObjectsJSONArray));

			return sendRequest(myApp, taskID, params, null, true, callback);
		} catch (Exception exception) {
			throw new MSTRException(exception.getMessage());
		}
	}

	/**
	 * Set the expression for the control key
	 * @param myApp
	 *            myApp in current context.
	 * @param metricConditionalSelector: the selector control
	 * @param expressionParas: the parameters for the expression
	 * @param callback
	 *            Callback object used to report progress and results from
	 *            request.
	 * @return request ID for this request.
	 * @throws MSTRException
	 * 
	 */
	public static String setDocSelectorExpression(MstrApplication myApp,
			RWSelectorDef metricConditionalSelector,
			String expressionParas,RequestTransport.Callback callback)
					throws MSTRException {
		// Checked before the try block, so this MSTRException reaches the caller directly with its
		// own message.
		if (!metricConditionalSelector.isMetricConditionSelector()) {
			throw new MSTRException(
					"This request is for metric conditional selector only!");
		}
		try {
			String taskId = "setDocSelectorExpression";
			HashMap<String, Object> params = new HashMap<String, Object>();
			params
			.put("taskId", taskId);
			params.put(
					"selectorKeyContext",
					metricConditionalSelector.getControlKeyContext());
			params
			.put("ctlKey",
					metricConditionalSelector.getNodeKey());
			// expressionParas is split on semicolons and read as three parts: 1;2;abc gives
			// expFunctionType 1, expFunction 2 and expConstants abc. Fewer than three parts, or a
			// first or second part that is not an integer, throws, and the error is rethrown as
			// MSTRException.
			String[] expressionsParasList = expressionParas.split(";");
			params.put("expFunctionType",
					Integer.valueOf(expressionsParasList[0]));
			params.put("expFunction",
					Integer.valueOf(expressionsParasList[1]));
			params.put("expConstants", 
					expressionsParasList[2]);
			
			return sendRequest(myApp, taskId, params, null, true, callback);
		} catch (Exception exception) {
			throw new MSTRException(exception.getMessage());
		}
	}

	/**
	 * Set the selected elements for selectors.
	 * 
	 * @param selectedValues
	 *            : encoded selected elements
	 * @throws MSTRException
	 */
	public static String setDocSelectorElements(MstrApplication myApp,
			RWSelectorDef selector, String selectedValues, RequestTransport.Callback callback)
					throws MSTRException {
		try {
			String taskId = "androidSetDocSelectorElements";
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("taskId", taskId);
			params.put(
					"selectorKeyContext",
					selector.getControlKeyContext());
			params
			.put("ctlKey",
					selector.getNodeKey());
			params.put("include",
					selector.isInclude());
			params.put("elemList",
					selectedValues);
			// Only the SEARCH_BOX control style sets isSearchBoxSelector to true; every other
			// style sends false.
			if (selector.getControlStyle() == EnumRWControlStyle.SEARCH_BOX) {
				params
				.put("isSearchBoxSelector",
						true);
			} else {
				params.put(
						"isSearchBoxSelector",
						false);
			}
			params.put("searchOnServer",
					selector.isSearchOnServer());
			return sendRequest(myApp, taskId, params, null, true, callback);
		} catch (Exception exception) {
			throw new MSTRException(exception.getMessage());
		}
	}

	/**
	 * loaded picks setCurrentPanel, otherwise requestNewPanel. The first control target key names
	 * the panel stack, so the selector needs at least one target key. selectedValues is sent both
	 * as directKeys and as key.
	 */
	public static String setPanelSelectorElements(MstrApplication myApp,
			RWSelectorDef selector, String selectedValues, RequestTransport.Callback callback, boolean loaded)
					throws MSTRException {
		try {
			String taskName;
			if (loaded == true) {
				taskName = "setCurrentPanel";
			} else {
			    taskName = "requestNewPanel";
			}

			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("taskId", taskName);
			params
			.put("panelStackKey",
					selector.getControlTargetKeys().get(0));
			params.put("directKeys",
					selectedValues);
			params.put("selectorKeyContext",
					selector.getControlKeyContext());
			params.put("key", selectedValues);
			params.put("isIncludeData",
					false);
			return sendRequest(myApp, taskName, params, null, false, callback);
		} catch (Exception exception) {
			throw new MSTRException(exception.getMessage());
		}
	}

	/**
	 * Same request as setPanelSelectorElements, but the panel stack's own node key serves as both
	 * panelStackKey and selectorKeyContext.
	 */
	public static String setPanelStackElements(MstrApplication myApp, RWPanelStackDef panelStack,
			String selectedValues, RequestTransport.Callback callback, boolean loaded) throws MSTRException {
		try {
			String taskName = "";
			taskName = loaded == true ? "setCurrentPanel" : "requestNewPanel";

			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("taskId", taskName);
			params.put("panelStackKey", panelStack
					.getNodeKey());
			params.put("directKeys", selectedValues);
			params.put("selectorKeyContext",
					panelStack.getNodeKey());
			params.put("key", selectedValues);
			params.put("isIncludeData", false);

			return sendRequest(myApp, taskName, params, null, false, callback);
		} catch (Exception e) {
			throw new MSTRException(e.getMessage());
		}
	}

	/**
	 * Asks for the page-by tree of the document's current message; it needs only the messageID.
	 */
	public static String setPageByTree(MstrApplication myApp, RWDocModel docModel,
			RequestTransport.Callback callback) throws MSTRException {
		try {
			String taskID = "getPageByTree";
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("taskId", taskID);

			params.put("messageID", docModel
					.getMessageID());

			return sendRequest(myApp, taskID, params, null, false, callback);
		} catch (Exception exception) {
			throw new MSTRException(exception.getMessage());
		}
	}

	/**
	 * @param isCurrentLayout   whether group by elements on selected layout
	 */
	public static String setGroupByElements(DocumentViewerActivity docActivity, final MstrApplication myApp,
	        RWDocModel documentModel, String groupByUnitsSubString,	RequestTransport.Callback callback, boolean isCurrentLayout)
	                throws MSTRException {
		try {
			String taskID = "changeDocGroupBy";
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("taskId", taskID);

			params.put("messageID", documentModel
					.getMessageID());
			// isCurrentLayout sends the string as gbUnits, otherwise as gbNodes, so only one of
			// the two keys is ever present.
			if (isCurrentLayout) {
				params.put("gbUnits", 
						groupByUnitsSubString);
			} else {	    	
				params.put("gbNodes", 
						groupByUnitsSubString);
			}
			params.put("isIncludeData", false);

			params
			.put("enableIncremental", true);

			return sendRequest(myApp, taskID, params, null, false, callback);
		} catch (Exception exception) {
			throw new MSTRException(exception.getMessage());
		}
	}
	
	/**
	 * Sends the tapped group-by units and the changed unit for the document's message; the caller
	 * decides whether incremental fetch is enabled.
	 */
	public static String getGroupByElementsWhenElementIsTapped(MstrApplication myApp,
			RWDocModel docModel, String userSelectUnits, String scrolledUnitID, 
			boolean enableIncrementalFetch, RequestTransport.Callback callback) throws MSTRException {
		try {
			String taskID = "groupbyElements";
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("taskId", taskID);

			params.put("messageID", docModel
					.getMessageID());
			params.put("gbUnits", 
					userSelectUnits);
			
			params.put("changedUnit", 
					scrolledUnitID);
			
			params.put("enableIncremental", enableIncrementalFetch);
            
			return sendRequest(myApp, taskID, params, null, false, callback);
		} catch (Exception exception) {
			throw new MSTRException(exception.getMessage());
		}
	}
	
	/**
	 * When user scrolled and stayed at the last element of one unit in grouped view, this request will be used to fetch next block
	 */
	public static String getGroupByElementsInTheSameLevel(MstrApplication myApp,
			RWDocModel docModel, String nodeKey, int startIndex, int endIndex, String userSelectUnits, String scrolledUnitID,
			RequestTransport.Callback callback) throws MSTRException {
		try {
			String taskID = "groupbyIncrementalFetch";
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("taskId", taskID);

			params.put("messageID", docModel
					.getMessageID());
			params.put("nodeKey", nodeKey);
			// startIndex and endIndex are sent as given, and incremental fetch is always enabled
			// for this task.
			params.put("startIndex", startIndex);
			params.put("endIndex", endIndex);
			
			params.put("gbUnits", 
					userSelectUnits);
			
			params.put("changedUnit", 
					scrolledUnitID);
			
			params.put("enableIncremental", true);
	        
			return sendRequest(myApp, taskID, params, null, false, callback);
		} catch (Exception exception) {
			throw new MSTRException(exception.getMessage());
		}
	}
    
    /**
     * Queued through CurrentViewRequestQueue instead of sent directly, so no request ID is known
     * and an empty string is returned. closed is sent only when a list is given; restored and
     * layoutKey only when documentToRestore is not 0.
     */
    public static String setCurrentView(MstrApplication myApp, ArrayList<Integer> documentsToClose, int documentToRestore, String layoutKey, MobileProjectSettings project, RequestTransport.Callback callback)
            throws MSTRException {
        try {
            String taskID = "setCurrentView";
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("taskId", taskID);

            if (documentsToClose != null) {
                params.put("closed", new JSONArray(documentsToClose));
            }
            
            if (documentToRestore != 0) {
                params.put("restored"
                        , documentToRestore);
                params.put("layoutKey"
                        , layoutKey);
            }

            CurrentViewRequestQueue.getInstance().enqueue(myApp, taskID, params, project, true, callback);
        } catch (Exception exception) {
            throw new MSTRException(exception.getMessage());
        }
        return "";
    }

	/**
	 * Task choice: a loaded layout with applyChangesAndPrompts uses loadDocLayout and, below,
	 * reload true; a loaded layout without it uses setDocLayout; a layout not yet loaded uses
	 * loadDocLayout.
	 */
	public static String setLayoutElements(DocumentViewerActivity docActivity, MstrApplication myApp, RWLayoutDef layoutDef, String layout,
			RequestTransport.Callback callback, boolean loaded, boolean applyChangesAndPrompts, String groupbyUnitIDEncoded, MobileProjectSettings project) throws MSTRException {
		try {
			String taskID = "";
			if (loaded == true) {
				if (applyChangesAndPrompts)
					taskID = "loadDocLayout";
				else
					taskID = "setDocLayout";
			} else {
				taskID = "loadDocLayout";
			}

			HashMap<String, Object> params = new HashMap<String, Object>();

			params.put("taskId", taskID);
			params.put("layoutKey", layout);
			params.put(
					"executionOrientation",
					docActivity.getCurrentDocOrientation().getValue());

			// A non-empty group-by string replaces the map's taskId with loadDocLayout, adds
			// desiredElements and skips reload. The taskID passed to sendRequest is still the one
			// chosen above.
			if (groupbyUnitIDEncoded != null && groupbyUnitIDEncoded.length() > 0) {
				params.put("taskId", "loadDocLayout");
				params
				.put(
						"desiredElements",
						groupbyUnitIDEncoded);
			} else if (loaded == true && applyChangesAndPrompts)
				params.put("reload",
						true);
			params.put("availableWidth",
					Utils.getDeviceWidth(docActivity));
			params.put("availableHeight", Utils
					.getDeviceHeight(docActivity));
			params.put("isIncludeData",false);

			return sendRequest(myApp, taskID, params, project, true, callback);
		} catch (Exception exception) {
			throw new MSTRException(exception.getMessage());
		}
	}
	
    /**
     * Marks one row of the node: the row ordinal, action and selected values are passed through
     * unchanged for the given slice.
     */
    public static String applyTransactionMarkRow(MstrApplication myApp,
            String nodeKey, int clickedRowOrdinal, int actionID,
            String selectedValReprs, int sliceId, 
            RequestTransport.Callback callback) throws MSTRException {
        try {
            String taskID =
                    "markRow";
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("taskId", taskID);

            params.put("nodeKey", nodeKey);
            params.put("rowOrdinal",
                    clickedRowOrdinal);
            params.put("actionType", actionID);
            params.put("updateChanges",
                    selectedValReprs);
            params.put("sliceID", sliceId);
            return sendRequest(myApp, taskID, params, null, false, callback);
        } catch (Exception exception) {
            throw new MSTRException(exception.getMessage());
        }
    }

	public static String applyTransactionDataChange(MstrApplication myApp,
			String nodeKey, ArrayList<JSONObject> cells, boolean autoRefresh, String updateChanges, int sliceId, RequestTransport.Callback callback)
					throws MSTRException {
		try {
			String taskID = "changeData";
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("taskId", taskID);

			params.put("nodeKey", nodeKey);
			params.put("cells",
					new JSONArray(cells));
			params.put("autoRefresh",
					autoRefresh);
			params.put("updateChanges", updateChanges);
			// sliceId -1 leaves sliceID out of the request.
			if (sliceId != -1) {
				params.put("sliceID", sliceId);
			}
			return sendRequest(myApp, taskID, params, null, false, callback);
		} catch (Exception exception) {
			throw new MSTRException(exception.getMessage());
		}
	}

	public static String applyTransactionAction(String messageID, String timestamp,
			MstrApplication myApp, String nodeKey, int actionID, MobileProjectSettings proj, RequestTransport.Callback callback)
					throws MSTRException {
		try {
			String taskID = "DocTransaction";
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("taskId", taskID);

			params.put("messageID", messageID);
			params.put("keyContext", nodeKey);
			params.put("actions",
					actionID);
			params.put("enableIncremental", true);
			// The timestamp is included only while the application is offline.
			if (!myApp.isAppOnline()) {
			    params.put("timestamp", timestamp);
			}

			return sendRequest(myApp, taskID, params, proj, true, callback);
		} catch (Exception exception) {
			throw new MSTRException(exception.getMessage());
		}
	}
	
	/**
	 * Only a JSONException is caught and wrapped here; other exceptions reach the caller
	 * unchanged.
	 */
	public static String getOfflineTransaction(MstrApplication myApp,
			RequestTransport.Callback callback) throws MSTRException {
		try {
			String taskID = "getOfflineTransaction";
			HashMap<String, Object> params = new HashMap<String, Object>();
			params
			.put("taskId", taskID);

			return sendRequest(myApp, taskID, params, null, false, callback);
		} catch (JSONException exception) {
			throw new MSTRException(exception.getMessage());
		}
	}
	
	/**
	 * Looks up the project in the application's configuration by projectID and sets hostUrl from
	 * its server, so postGetSession keeps that value. This map uses the key projectId, and
	 * postGetSession still adds projectID from the project because that key is absent. Only a
	 * JSONException is wrapped as MSTRException.
	 */
	public static String submitOfflineTransaction(MstrApplication myApp, String projectID,
			RequestTransport.Callback callback) throws MSTRException {
		try {
			String taskID = "submitOfflineTransaction";
			HashMap<String, Object> params = new HashMap<String, Object>();
			params
			.put("taskId", taskID);
			MobileProjectSettings project = MstrApplication.getInstance().getConfigObject().getProject(projectID);

			params.put("hostUrl", project.getServerSettings().getServerUrl(false));
			params.put("projectId", project.getID());

			return sendRequest(myApp, taskID, params, project, true, callback);
		} catch (JSONException exception) {
			throw new MSTRException(exception.getMessage());
		}
	}
	
	/**
	 * Like submitOfflineTransaction, hostUrl comes from the configured project's server. The
	 * remaining arguments, including the available size, are passed through unchanged, with
	 * incremental fetch enabled.
	 */
	public static String editOfflineTransaction(MstrApplication myApp, String projectID, String documentID,
			Boolean isPending, String timestamp, int availableWidth, int availableHeight,
			RequestTransport.Callback callback) throws MSTRException {
		try {
			String taskID = "editOfflineTransaction";
			HashMap<String, Object> params = new HashMap<String, Object>();
			params
			.put("taskId", taskID);
			MobileProjectSettings project = MstrApplication.getInstance().getConfigObject().getProject(projectID);

			params.put("hostUrl", project.getServerSettings().getServerUrl(false)); 
			params.put("projectId", projectID);
			params.put("documentId", documentID);
			params.put("isPending", isPending);
			params.put("timeStamp", timestamp);
			params.put("availableWidth",
					availableWidth);
			params.put("availableHeight", 
					availableHeight);
			params.put("enableIncremental", true);

			return sendRequest(myApp, taskID, params, project, true, callback);
		} catch (JSONException exception) {
			throw new MSTRException(exception.getMessage());
		}
	}
	/**
	 * Unlike the edit request, no hostUrl is set here, so postGetSession fills it from the
	 * project's server settings or, failing that, from the application's server URL.
	 */
	public static String deleteOfflineTransaction(MstrApplication myApp, String projectID, String documentID,
			String isPending, String timestamp, int availableWidth, int availableHeight, RequestTransport.Callback callback)
					throws MSTRException {
		try {
			String taskID = "deleteOfflineTransaction";
			HashMap<String, Object> params = new HashMap<String, Object>();
			params
			.put("taskId", taskID);

			params.put("projectId", projectID);
			params.put("documentId", documentID);
			params.put("isPendings", isPending);
			params.put("timeStamp", timestamp);
			
			params.put(
					"availableWidth",
					availableWidth);
			params.put("availableHeight",	availableHeight);
			
            MobileProjectSettings project = MstrApplication.getInstance().getConfigObject().getProject(projectID);

			return sendRequest(myApp, taskID, params, project, true, callback);

		} catch (JSONException exception) {
			throw new MSTRException(exception.getMessage());
		}
	}
	
	/**
	 * Validates the transaction data of one node without a project, session step or resend.
	 */
	public static String validateTransaction(MstrApplication myApp, String nodeKey, RequestTransport.Callback callback) 
			throws MSTRException {
		try {
			String taskID = "validateTransaction";
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("taskId", taskID);

			params.put("nodeKey", nodeKey);
			
			return sendRequest(myApp, taskID, params, null, false, callback);
		} catch (Exception exception) {
			throw new MSTRException(exception.getMessage());
		}	
	}
	
	
	/***
	 * Resolve server returned status into one of following:
	 * <ul>
	 *    <li>Complete</li>
	 *    <li>Prompt</li>
	 *    <li>Error</li>
	 *    <li>Poll</li>
	 * </ul>
	 * @param status Server returned status.
	 * @return See resolve status
	 */
	public static int resolveStatus(int status) {
		// 0 and 1 both map to STATUS_COMPLETE, 2 to STATUS_PROMPT and 3 to STATUS_ERROR; any other
		// value, such as 4 or -1, falls through to STATUS_POLL.
		switch(status) {
		case 1 :
		case 0 :
			return STATUS_COMPLETE;
		case 2:
			return STATUS_PROMPT;
		case 3:
			return STATUS_ERROR;
		}
		return STATUS_POLL;
	}

	/**
	 * check cache info
	 * @param cacheInfo
	 * @param project: 
	 * @param callback
	 * @return request ID for this request.
	 * @throws MSTRException
	 */
    public static String checkCache(MstrApplication myApp, CacheInfo cacheInfo,
            MobileProjectSettings project, boolean disableForNoCacheDoc, RequestTransport.Callback callback) throws MSTRException {
        // Sends the cache entry's ID, utm and type under the short keys cid, utm and tp, plus the
        // caller's disableForNoCacheDoc flag.
        try {
            String taskID = "checkCache";
            HashMap<String, Object> params = new HashMap<String, Object>();

            params.put("taskId", taskID);

            params.put("cid",
                    cacheInfo.getCacheId());
            params.put("utm",
                    cacheInfo.getUtm());
            params.put("tp",
                    cacheInfo.getType());

            params.put("disableForNoCacheDoc",
                    disableForNoCacheDoc);
            return sendRequest(myApp, taskID, params, project, true, callback);
        } catch (JSONException exception) {
            throw new MSTRException(exception.getMessage());
        }

    }
 
	/**
	 * To check if web dav cache content is available or need to be updated based on current timestamp
	 * 
	 * @param myApp curernt app
	 * @param storeViewUrl Unique key for cache
	 * @param updateTimeStamp  Current Docmodel updated time
	 * @return result from the transport, or an empty string when there is no transport
	 * @throws MSTRException
	 */
	public static String checkWebDavCache(MstrApplication myApp, String storeViewUrl, String updateTimeStamp)
			throws MSTRException {
		String result = "";
		try {
			// Goes to the transport directly, outside the request pipeline, so no request ID,
			// session or callback is involved.
			if (myApp.getBinaryTransport() != null) {
				result = myApp.getBinaryTransport().checkWebDavCache(storeViewUrl, updateTimeStamp);
			}
		} catch (Exception exception) {
			throw new MSTRException(exception.getMessage());
		}
		return result;
	}
	/**
	 * To clear web dav table
	 * @param myApp current app
	 * @throws MSTRException Exception
	 */
	public static void clearWebDavCache(MstrApplication myApp) throws MSTRException {
		try {
			// Does nothing when there is no transport; transport errors are rethrown as
			// MSTRException.
			if (myApp.getBinaryTransport() != null) {
				myApp.getBinaryTransport().clearWebDavCache();
			}
		} catch (Exception exception) {
			throw new MSTRException(exception.getMessage());
		}
	}
	
	/**
	 * Each value is wrapped as a one-element JSON array. projectID falls back to the current
	 * project when proj is null. The callback object itself is also put into params, besides being
	 * passed to sendRequest.
	 */
	public static String downloadWebDavContent(MstrApplication myApp, String storeViewUrl, String timeStamp,
			String DBRoleID, MobileProjectSettings proj, RequestTransport.Callback callback) throws MSTRException {
		try {

			HashMap<String, Object> params = new HashMap<String, Object>();

			JSONArray urls = new JSONArray();
			urls.put(storeViewUrl);

			JSONArray DBRoles = new JSONArray();
			DBRoles.put(DBRoleID);

			JSONArray timeStamps = new JSONArray();
			timeStamps.put(timeStamp);

			params.put("taskId", "wcDataService");
			params.put("contentUrls", urls);
			params.put("DBRoleIDs", DBRoles);
			params.put("timeStamps", timeStamps);
            String projectID = proj != null ? proj.getID() : myApp.getCurrentProject().getID();
			params.put("projectID", projectID);
			params.put("callback", callback);
			
			return sendRequest(myApp, "wcDataService" , params, proj, true, callback);

		} catch (Exception exception) {
			throw new MSTRException(exception.getMessage());
		}
	}

    public static String getWebDavCachedContent(MstrApplication myApp,
			String storeViewUrl) throws MSTRException {
		// Returns an empty string when there is no transport.
		String result = "";
		try {
			if (myApp.getBinaryTransport() != null) {
				result = myApp.getBinaryTransport().getWebDavCachedContent(
						storeViewUrl);
			}
		} catch (Exception exception) {
			throw new MSTRException(exception.getMessage());
		}
		return result;
	}
	
	public static boolean doneViewingContentForURL(MstrApplication myApp,
			String storeViewUrl) throws MSTRException {
		// Returns false when there is no transport; otherwise it returns the transport's answer.
		boolean result = false;
		try {
			if (myApp.getBinaryTransport() != null) {
				result = myApp.getBinaryTransport().doneViewingContentForURL(storeViewUrl);
			}
		} catch (Exception exception) {
			throw new MSTRException(exception.getMessage());
		}
		return result;
	}
	
	public static boolean cancelWebDavService(MstrApplication myApp,
			String reqId) throws MSTRException {
		// Cancels by request ID through the transport, and returns false when there is no
		// transport.
		boolean result = false;
		try {
			if (myApp.getBinaryTransport() != null) {
				result = myApp.getBinaryTransport().cancelRequest(reqId);
			}
		} catch (Exception exception) {
			throw new MSTRException(exception.getMessage());
		}
		return result;
	}
	
	
	/**
	 * Direct transport call; it returns false without a transport.
	 */
	public static boolean setVisistedForCacheItemWithURL(MstrApplication myApp, String url) throws MSTRException {
		boolean result = false;
		try {
			if (myApp.getBinaryTransport() != null) {
				result = myApp.getBinaryTransport().setVisistedForCacheItemWithURL(url);
			}
		} catch (Exception exception) {
			throw new MSTRException(exception.getMessage());
		}
		return result;
	}
	
	/**
	 * Direct transport call; it returns false without a transport.
	 */
	public static boolean setNewRibbonTimeForCacheWithURL(MstrApplication myApp, String url) throws MSTRException {
		boolean result = false;
		try {
			if (myApp.getBinaryTransport() != null) {
				result = myApp.getBinaryTransport().setNewRibbonTimeForCacheWithURL(url);
			}
		} catch (Exception exception) {
			throw new MSTRException(exception.getMessage());
		}
		return result;
	}
	
	/**
	 * Direct transport call that compares against newRibbonTime; it returns false without a
	 * transport.
	 */
	public static boolean isCacheItemNewWithURL(MstrApplication myApp, String url, String newRibbonTime)
			throws MSTRException {
		boolean result = false;
		try {
			if (myApp.getBinaryTransport() != null) {
				result = myApp.getBinaryTransport().isCacheItemNewWithURL(url, newRibbonTime);
			}
		} catch (Exception exception) {
			throw new MSTRException(exception.getMessage());
		}
		return result;
	}
	
	
	
	/**
     * Fetches document JSON representation from the server
     * @param docActivity
     * @param myApp
     * @param documentInfoID - ID of the document in the native document pool
     * @param proj
     * @param callback
     * @throws MSTRException
     */
    public static String getDocumentJSON(DocumentViewerActivity docActivity,
            MstrApplication myApp, int documentInfoID, MobileProjectSettings proj, RequestTransport.Callback callback)
            throws MSTRException {
        // currentDocument is set from documentInfoID, so the DocumentManager value is not used.
        // The orientation and device size are taken from docActivity, which must therefore be
        // non-null.
        try {
            String taskID = "getDocumentJSON";

            HashMap<String, Object> params = new HashMap<String, Object>();

            params
                    .put("currentDocument", documentInfoID);
            params
                    .put("executionOrientation",
                            docActivity.getCurrentDocOrientation().getValue());
            params
                    .put("availableHeight", Utils
                            .getDeviceHeight(docActivity));
            params.put("availableWidth",
                    Utils.getDeviceWidth(docActivity));
            params.put("useTerseElementId", 1);
            params.put("taskId", taskID);
            params.put("isIncludeData", false);
            params.put("styleName",
                    "RWDocumentMobileStyle");

            return sendRequest(myApp, taskID, params, proj, true, callback);
        } catch (Exception exception) {
            throw new MSTRException(exception.getMessage());
        }
    }
	
	/**
     * Grid drill down request
     * 
     * @param drillPath
     * @param messageID
     * @param drillDownElementID
     * @param project
     * @param callback
     * @return request ID for this request.
     * @throws MSTRException
     */
    public static String gridDrillDown(MstrApplication myApp,
            RWDrillPath drillPath, String messageID,
            List<String> drillDownElementID, MobileProjectSettings project,
            RequestTransport.Callback callback) throws MSTRException {
        // DrillWithin is chosen when the drill path is within; otherwise GridDrill. Both names
        // make RequestResponse skip the resend on INBOX_MSG_NOT_FOUND.
        try {
            String taskID;
            if (drillPath.isIsWithin()) {
                taskID = "DrillWithin";
            } else {
                taskID = "GridDrill";
            }
            HashMap<String, Object> params = new HashMap<String, Object>();

            params.put("taskId", taskID);
            params.put("messageID",
                    messageID);
            params.put("drillPathKey",
                    drillPath.getDrillPathKey());
            params
                    .put("drillPathIndex",
                            drillPath.getDrillPathIndex());
            params.put("elementList",
                    new JSONArray(drillDownElementID));

            return sendRequest(myApp, taskID, params, project, true, callback);
        } catch (Exception exception) {
            throw new MSTRException(exception.getMessage());
        }
    }
    
	/**
	 * Always uses DrillWithin and adds the grid's node key, unlike gridDrillDown.
	 */
	public static String docDrillWithin(MstrApplication myApp, RWDrillPath drillPath, String messageID,
			List<String> drillDownElemID, String gridNodeKey, MobileProjectSettings project,
			RequestTransport.Callback callback) throws MSTRException {
		try {
			String taskID = "DrillWithin";

			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("taskId", taskID);
			params.put("messageID", messageID);
			params.put("drillPathKey", drillPath.getDrillPathKey());
			params.put("drillPathIndex", drillPath.getDrillPathIndex());
			params.put("elementList",
					new JSONArray(drillDownElemID));
			params.put("nodeKey", gridNodeKey);

			return sendRequest(myApp, taskID, params, project, true, callback);
		} catch (Exception exception) {
			throw new MSTRException(exception.getMessage());
		}
	}
	
    public static String rwGridDrillToReport(MstrApplication myApp,
            RWDrillPath drillPath, String messageID,
            List<String> drillDownElemID, String gridNodeKey,
            String groubyElementsString, MobileProjectSettings project,
            RequestTransport.Callback callback) throws MSTRException {
        try {
            // Besides the drill fields, it sends the group-by elements and fixed displayMode,
            // retainParent and retainThreshold values.
            String taskID = "RWGridDrillToReport";

            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("taskId", taskID);
            params.put("messageID",
                    messageID);
            params.put("drillPathKey",
                    drillPath.getDrillPathKey());
            params
                    .put("drillPathIndex",
                            drillPath.getDrillPathIndex());
            params.put("elementList",
                    new JSONArray(drillDownElemID));
            params.put("nodeKey",
                    gridNodeKey);
            params
                    .put(
                            "rwGroupByElements",
                            groubyElementsString);
            params
                    .put(
                            "displayMode",
                            -1);
            params
                    .put(
                            "retainParent",
                            3);
            params
                    .put(
                            "retainThreshold",
                            3);

            return sendRequest(myApp, taskID, params, project, true, callback);
        } catch (Exception exception) {
            throw new MSTRException(exception.getMessage());
        }
    }
	
	/**
	 * hostUrl is set from the project's own server, so postGetSession keeps it; needDetail is sent
	 * as checkCache.
	 */
	public static String getProjectSettings(MstrApplication myApp, MobileProjectSettings projectSettins, boolean needDetail,
			RequestTransport.Callback callback) throws MSTRException {
		try {
			String taskID = "getProjectSettings";

			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("taskId", taskID);

			params.put("hostUrl", projectSettins
					.getServerSettings().getServerUrl(false));
			params.put("projectID", projectSettins
					.getID());
			params.put("checkCache", needDetail);

			return sendRequest(myApp, taskID, params, projectSettins, true,
					callback);
		} catch (JSONException exception) {
			throw new MSTRException(exception.getMessage());
		}
	}
	
    /**
     * Returns false both when there is no transport and when the transport call throws; the
     * exception is printed, not rethrown.
     */
    public static boolean isDocumentCached(String projectId, String did,
            int extType, boolean noCache) {
        try {
            MstrApplication myApp = MstrApplication.getInstance();
            if (myApp.getBinaryTransport() != null) {
            	boolean isDocumentCached = myApp.getBinaryTransport().isDocumentCached(projectId,
                        did, extType, noCache);
            	return isDocumentCached;
            }
        }catch(Exception ex) {
        	ex.printStackTrace();
        }
        return false;      
    }
    
    /**
     * Same fallback as isDocumentCached: false without a transport or on any exception.
     */
    public static boolean isSubscriptionCached(String projectId, String did,
            int extType, boolean noCache) {
        try {
            MstrApplication myApp = MstrApplication.getInstance();
            if (myApp.getBinaryTransport() != null) {
            	boolean isSubscriptionCached = myApp.getBinaryTransport().isSubscriptionCached(projectId,
                        did, extType, noCache);
            	return isSubscriptionCached;
            }
        }catch(Exception ex) {
        	ex.printStackTrace();
        }
        return false;      
    }
	
	/**
	 * Blocks the calling thread until the asynchronous request answers or the deadline passes, and
	 * returns the Result that the callback filled. The lock on res is taken before sending and
	 * released only inside wait, so a notify from the callback cannot fall between the flag check
	 * and the wait. A JSONException while sending returns the Result untouched, and a timeout
	 * returns it unchanged if no reply came.
	 */
	public static RequestTransport.Result synchronousServerRequest(final MstrApplication myApp,
			String taskID, final Map<String, Object> params, final MobileProjectSettings project, final boolean needLogin)
					throws InterruptedException  {
		final RequestTransport.Result res = new RequestTransport.Result();
		// A one-element array, so the anonymous callback can set a flag that the waiting code
		// reads.
		final boolean[] receivedResponce = new boolean[1];
		RequestTransport.Callback callback = new RequestTransport.Callback() {
			@Override
			public void returnResponse(String response, boolean success) {
				// These writes happen before the callback takes the lock, and the waiter reads
				// them only after reacquiring it, so it sees them once the flag is set.
				res.success = success;
				res.response = response;
				synchronized (res) {
					receivedResponce[0] = true;
					res.notify();
				}
			}
			
			@Override
			public void reportProgress(int progress) {
				
			}

		};
		synchronized(res) {
			try {
				sendRequest(myApp, taskID, params, project, needLogin, callback);
			} catch (JSONException e) {
				return res;
			}
			// Checked under the lock so that a response that arrived during sendRequest is not
			// waited for. If responses are delivered later on the calling thread itself, they
			// cannot run during the wait, and the call returns only at the timeout.
			// 1000 * 60 * 10 = 600000 milliseconds.
			long deadline = System.currentTimeMillis() + 1000 * 60 * 10; // to specify a timeout of 10 minutes
			// The loop also covers wakeups without a reply, working out the remaining time again
			// on each round.
			while(!receivedResponce[0]) {
				long remaining = deadline - System.currentTimeMillis();
				if (remaining <= 0) {
					break;
				}
				res.wait(remaining);
			}
			return res;
		}
	}
	
	
	/**
	 * Judges the server connection from stored credentials. Credentials are read from lo, ps and
	 * am, with am defaulting to 1, and are replaced by the configured defaults when the server
	 * uses them. am equal to 1 returns true; otherwise an empty lo or ps returns false, and when
	 * both are present the result depends on the home screen check below.
	 */
	public static boolean canConnectToWebServer(MstrApplication myApp, MobileServerSettings server) throws JSONException
	{
		boolean result = true;
		JSONObject wsc = server.getServerCredsObj();
		String wsuid = wsc.optString("lo", "");
		String wspwd = wsc.optString("ps", "");
		String wsam = wsc.optString("am", "1");
		
		MobileConfig cfg = myApp.getConfigObject();
		if (server.usesDefaultServerCreds())
		{
			JSONObject wsdc = cfg.getConnectivitySettingsObj().getDefaultServerCredsObj();
			wsam = wsdc.optString("am", "1");
			wsuid = wsdc.optString("lo", "");
			wspwd = wsdc.optString("ps", "");
		}
		
		if ("1".equals(wsam))
		{
			// stays true
		}
		else if ((wsuid.length() == 0) || (wspwd.length() == 0))
		{
			result = false;
		}
		else
		{
			//test whether a home screen context can be established
			MobileHomeScreenSettings hsc = cfg.getHomescreenSettings();
			int hsType = hsc.getType();
			// The HTTP context is checked only for result-set and folder home screens, and only
			// when the home screen project belongs to this server. In every other case the result
			// stays true.
			if (hsType == MobileHomeScreenSettings.HOMESCREEN_TYPE_RESULTSET || hsType == MobileHomeScreenSettings.HOMESCREEN_TYPE_FOLDER)
			{
				String hsPid = hsc.getHomeScreenProjectId();
				MobileProjectSettings proj = server.findProjectById(hsPid);
				if (proj != null)
				{
					try {
						// The server URL must parse as a URI. A parse failure or any error while
						// getting the context is logged and leaves result true; otherwise result
						// is true only when the context has the MSTR_CONNECTED attribute.
						String serverUrl = server.getServerUrl(false);
						URI uri = new URI(serverUrl);
						
						HttpContext httpContext = SynchronousRequestUtils.getHttpContext(uri);
						
						Object o = httpContext.getAttribute(WEBSERVER_STATUS_ATTRIB);
						result = o != null;
					}
					catch (Exception ex)
					{
						Log.e(TAG, "Exeception checking home screen context", ex);
					}
				}
			}
		}
		
		return result;
	}

	/**
	 * Declared after use; static final fields with constant values can be used anywhere in the
	 * class.
	 */
	private static final String TAG = "RequestHelper";
	private static final String WEBSERVER_STATUS_ATTRIB = "MSTR_CONNECTED";

	/**
	 * Transport callback that postGetSession creates for each request. It passes replies and
	 * progress to the caller's callback. The exception is a failed reply to a login request
	 * carrying one of three session error codes: then the local session is dropped and the request
	 * is resent through sendRequest. isResendingRequest reports whether the latest reply started
	 * such a resend.
	 */
	public static class RequestResponse implements RequestTransport.Callback {
		private MstrApplication myApp;
		private RequestWrapper request;
		private boolean reSendingRequest = false;

		RequestResponse(MstrApplication app, RequestWrapper request) {
			this.myApp = app;
			this.request = request;
		}

		@Override
		public void returnResponse(String response, boolean success) {
			try {
				// Reset on every reply, so the flag describes only the latest one.
				reSendingRequest = false;

				// Only failed, non-empty replies of requests with needLogin are parsed; a body
				// that is not JSON throws and is reported through reportError.
				boolean tryToReLogin = false;
				// extract error from server response
				if (!success && request.isNeedLogin() && response != null
						&& !response.isEmpty()) {
					JSONObject data = new JSONObject(response);
					int errorCode = data.optInt("code");
					if (errorCode == EnumErrorCodes.INBOX_MSG_NOT_FOUND
							|| errorCode == EnumErrorCodes.ERROR_SESSION_LOST
							|| errorCode == EnumErrorCodes.ERROR_SESSION_DISCONNECTED) {
						tryToReLogin = true;

						// Drill tasks that get INBOX_MSG_NOT_FOUND are not resent; the error goes
						// to the caller instead.
						if (needRefreshView(request.taskId)
								&& errorCode == EnumErrorCodes.INBOX_MSG_NOT_FOUND) {
							tryToReLogin = false;
						}

					}
				}

				if (tryToReLogin) {
					reSendingRequest = true;
					// The session that produced the failure is removed locally before the resend.
					// The resend uses the same params map, so its requestID entry makes
					// sendRequest keep this request's ID, and needLogin and requestNeedSession are
					// both true.
					String sessionState = (String) request.params
							.get("sessionState");
					MobileProjectSettings project = request.getProject();
					SessionManager.getInstance().removeLocalSession(project,
							sessionState);
					RequestHelper.sendRequest(myApp, request.taskId,
							request.params, request.project, true, true,
							request.callback);
				} else {
					if (request.getCallback() != null) {
						request.getCallback().returnResponse(response, success);
					}
				}
			} catch (Exception ex) {
				// Exceptions, including JSON parse errors, reach the caller as a failed message
				// reply; reportError ignores a null callback.
				reportError(request.getCallback(), ex.getMessage());
			}
		}

		@Override
		public void reportProgress(int progress) {
			// Progress is forwarded only when the caller gave a callback.
			if (request.getCallback() != null) {
				request.getCallback().reportProgress(progress);
			}
		}

		/**
		 * GridDrill and DrillWithin match regardless of case; RWGridDrillToReport must match
		 * exactly.
		 */
		private boolean needRefreshView(String taskID) {
			boolean result = "GridDrill"
					.equalsIgnoreCase(taskID)
					|| "DrillWithin"
							.equalsIgnoreCase(taskID)
					|| "RWGridDrillToReport".equals(taskID);
			return result;

		}

		public boolean isResendingRequest() {
			return reSendingRequest;
		}
	};

	/**
	 * Holds what RequestResponse needs to repeat a request. params is the caller's map object
	 * itself, to which postGetSession has already added requestID and possibly hostUrl, server,
	 * projectID and sessionState.
	 */
	private static class RequestWrapper {
		private String taskId;
		private Map<String, Object> params;
		private RequestTransport.Callback callback;
		private boolean needLogin;
		private MobileProjectSettings project;

		public RequestWrapper(String taskID, Map<String, Object> params,
				RequestTransport.Callback callback) {
			this.taskId = taskID;
			this.params = params;
			this.callback = callback;
		}

		public String getTaskId() {
			return taskId;
		}

		public Map<String, Object> getParams() {
			return params;
		}

		public RequestTransport.Callback getCallback() {
			return callback;
		}

		public boolean isNeedLogin() {
			return needLogin;
		}

		public void setNeedLogin(boolean value) {
			needLogin = value;
		}

		public void setProject(MobileProjectSettings project) {
			this.project = project;
		}
		
		public MobileProjectSettings getProject() {
			return this.project;
		}
	};

	/**
	 * Returns the value before incrementing: right after resetRequestCount the next call yields 0,
	 * then 1.
	 */
	public synchronized static int increaseRequestCount() {
		return requestCount++;
	}

	/**
	 * Sets the counter back to 0. Generated IDs also contain the time in milliseconds, so a
	 * repeated counter value gives a different ID whenever that time differs.
	 */
	public synchronized static void resetRequestCount() {
		requestCount = 0;
	}
}
