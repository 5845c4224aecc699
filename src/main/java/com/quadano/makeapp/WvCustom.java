/*
 * Turns a WebView into a JavaScript-to-native bridge for one form page. The page is loaded from
 * bundled assets with the form's identifiers in the query string. Calls made with prompt() arrive
 * in BridgeWCClient.onJsPrompt as JSON messages, and their "method" field sends them either to the
 * database handlers through execMethod and ParTB, or to the device and app actions in
 * runFixedFunc. Results go back in one of three ways: directly through JsPromptResult.confirm,
 * later through the stored jPrompt, or by scripts run in the page through pageHolder.runScript.
 * The hosting Context must be a PageHolder, which holds the state shared between views: variables,
 * clip values, the progress bar and the list of open forms.
 */
package com.quadano.makeapp;

import Data.ParTB;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WvCustom extends WebView {

	/**
	 * Set by casting the constructor's Context, so creating this view from any other Context type
	 * fails with ClassCastException.
	 */
	public PageHolder pageHolder;
	/**
	 * Identifies the form that opened this one; closecallingform, runscripttocalling and
	 * reloadcaller act on it.
	 */
	public String callingFormGuid = "";
	private String DispType;

	/**
	 * Stays false until runSelect sees a postExecute containing "processSection"; until then
	 * onMeasure does not report height changes to the holder.
	 */
	private Boolean LoadComplete = false;
	
	RelativeLayout.LayoutParams layout;
	/**
	 * Last height measure spec seen; starting at 0 means the first non-zero spec counts as a
	 * change.
	 */
	private int curSpec = 0;
	/**
	 * When true the view is hidden, the progress bar is not shown for HTTP calls, HTTP results go
	 * to pendingCallBack instead of the prompt, and closeform is ignored.
	 */
	public Boolean isBGProcess=  false;
	
	public String ParName, FormID, RecID, FormGuid, DesignSection;
	/**
	 * Prompt left open when runFixedFunc answers "waitforresult"; RunHTTPPost confirms it later.
	 * It holds one pending prompt at a time, so a later waiting call replaces it.
	 */
	public JsPromptResult jPrompt;
	public HTTPHandler httpHandler;
	/**
	 * Self reference so the inner AsyncTask can pass this view to runScript.
	 */
	public WvCustom thisWv;
	
	/**
	 * Posts one bridge message over HTTP on an AsyncTask worker thread and hands the response back
	 * either to the page or to the waiting prompt.
	 */
	private class RunHTTPPost extends AsyncTask<Integer, Integer, String> {
		
		protected String message;
	    @Override
	    protected String doInBackground(Integer... params) {
	    	// Blocks the worker thread until HTTPPostNow returns the response body.
	    	String retValue = pageHolder.mutl.HTTPPostNow(this.message);
	        
	        if (isBGProcess) {
	        	pageHolder.mutl.pLog("bgproc");
		        // JSONObject.quote wraps the response as a JavaScript string literal, so
		        // JSON.parse gets it intact; for example {"a":1} is sent as "{\"a\":1}".
		        pageHolder.runScript("javascript:pendingCallBack(JSON.parse(" + JSONObject.quote(retValue) + "))", thisWv);
	        } else {
	        	pageHolder.mutl.pLog("not bgproc");
	        	// Completes the prompt that httpget or httpexport left open with "waitforresult"
	        	// in a foreground view.
	        	jPrompt.confirm(retValue);
	        }
	    	
	    	// Runs after either branch, so the bar shown by httpGet or httpExport is hidden once
	    	// the response arrives.
	    	pageHolder.hidePB();

	        return null;
	    }
	}


	@SuppressLint("NewApi") 
	public WvCustom(Context context, String parName, String formID, String recID, String formGUID, String designSection, String callingFGuid,
                    String displayType, String takeShot, String layOutMode, Boolean isBGProc) {
		super(context);
		// Background views run their page without being seen.
		if (isBGProc){
			this.setVisibility(WebView.INVISIBLE);
		}
		
		httpHandler = new HTTPHandler(this);
		thisWv = this;
		isBGProcess = isBGProc;
		layout = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		callingFormGuid = callingFGuid;
		ParName = parName;
		FormID = formID;
		RecID = recID;
		FormGuid = formGUID;
		DesignSection = designSection;
		pageHolder = (PageHolder) context;
		DispType = displayType;
		this.setLayoutParams(layout);
		this.setBackgroundColor(Color.TRANSPARENT);
		
		// designSection is added only when it is non-empty. For example, parName "a", formID
		// "1002", recID "1", formGuid "g" and an empty section give
		// "?parName=a&formID=1002&recID=1&formGuid=g&displayType=...".
		String designSectionStr = "";
		if (designSection.length() > 0) designSectionStr = "&designSection="+designSection;
		String params = "?parName="+parName + "&formID="+formID+"&recID="+recID + "&formGuid="+formGUID + designSectionStr +
                "&displayType="+displayType +
                "&takeShot="+takeShot + "&layoutMode="+layOutMode + "&isBGProcess=" + isBGProcess.toString() ;
		this.loadUrl("file:///android_asset/www/pageholder.html" + params);
		
		WebSettings wvSettings = this.getSettings();
		// JavaScript is required because the page reaches native code only through prompt().
		wvSettings.setJavaScriptEnabled(true);
		wvSettings.setAllowFileAccess(true);
		wvSettings.setGeolocationEnabled(true);
		// Remote debugging of page contents is switched on for API 19 and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) setWebContentsDebuggingEnabled(true);
		// File pages may read files but cannot make cross-origin or file-to-file script requests.
		wvSettings.setAllowUniversalAccessFromFileURLs(false);
		this.getSettings().setAllowFileAccessFromFileURLs(false);
		
		// This client intercepts prompt() calls and console output; without it the bridge has no
		// entry point.
		setWebChromeClient(new BridgeWCClient());
		
		this.setLayerType(WvCustom.LAYER_TYPE_SOFTWARE, null);

	}
	
	/**
	 * Reports the view's height to the holder in density-independent pixels. For example, a height
	 * of 1920 px at density 3.0 gives 640.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if(curSpec != heightMeasureSpec){ // react only when the height spec changes
			// curSpec is updated even before LoadComplete is set, so a change that happens before
			// loading is not reported later unless the spec changes again.
			this.curSpec=heightMeasureSpec;
			
			if (this.LoadComplete) {
				DisplayMetrics dm = pageHolder.getResources().getDisplayMetrics();
				Float densityR = dm.density;
				Float h = MeasureSpec.getSize(heightMeasureSpec)  / densityR;
				int heightSize = Math.round(h);  
				pageHolder.setBodyHeight(this, heightSize);
			}
			
		} 
	}

	/**
	 * Runs execMethod off the UI thread and discards its return value; a select run here reaches
	 * the page only through the script that runSelect posts.
	 */
	private class AsyncExec extends AsyncTask<Integer, Integer, String> {
		protected String message;
		@Override
		protected String doInBackground(Integer... params) {
			execMethod(message);
			return null;
		}
	}    
	
	/**
	 * Routes prompt() messages from the page and forwards console messages to the app log.
	 */
	private class BridgeWCClient extends WebChromeClient {
		
		@Override
		public boolean onJsPrompt(WebView view, String url, String title, String message, JsPromptResult result) {
			
			// The "method" field of the message decides the route.
			String method = pageHolder.mutl.getJsonFieldString("bridge", message, "method");
			String sqlString = "-select-insert-delete-update";
			String retValue = "";

			// A method counts as a database call when it is a substring of sqlString; "select"
			// matches and "showlog" does not. An empty method also matches, because indexOf("") is
			// 0.
			if (sqlString.indexOf(method) < 0) {
				
				retValue = runFixedFunc(message);

				// "waitforresult" leaves the prompt unanswered and keeps it so that a later result
				// can confirm it.
				if (retValue.equals("waitforresult")) {
					jPrompt = result;
				} else {
					result.confirm(retValue);
				}
				
			} else {
				
				String resultCatcher = pageHolder.mutl.getJsonFieldString("bridge", message, "resultCatcher");
				
				// A non-empty resultCatcher means the page expects the rows through the posted
				// script, so the query runs in the background and the prompt is answered at once
				// with "{}".
				if (resultCatcher.length() > 0) {
					
					AsyncExec asyncExec = new AsyncExec();
			        asyncExec.message = message;
			        asyncExec.execute();
				} else {
					retValue = execMethod(message);
				}
				// delete, update, init and background calls return "", so the page receives "{}"
				// instead.
				if (retValue.length() == 0) retValue = "{}";
				result.confirm(retValue);
				
			}
			
			// Returning true marks the prompt as handled, so WebView shows no dialog of its own.
			return true;
		}
		
		@Override
		public boolean onConsoleMessage(ConsoleMessage cm) {
			String msg = String.format("%s @ %d: %s", cm.message(), cm.lineNumber(), cm.sourceId().replace("file:///android_asset/www/", ""));
			pageHolder.mutl.pLog("console: " + msg);
			return true;
		}
		
        
	}
	
	/**
	 * whereStatement holds a complete SQL statement, which rawSql runs on the table. The data
	 * hooks of execBPData then run for that table. Any error is logged and swallowed, so the page
	 * gets no failure signal.
	 */
	private void runDelete(String message) {
		
		try {
			JSONObject json = new JSONObject(message);
			String tableID = json.getString("tableID");
			String sql = json.getString("whereStatement");
			
			ParTB dbParams = new ParTB(pageHolder, ParName, FormID);
			dbParams.getFromData = true;
			// For this one table, refreshBP runs before the statement. runUpdate and runInsert do
			// the same.
			if (tableID.equals("DT_1035")) dbParams.refreshBP(null);
			dbParams.rawSql(tableID, sql, false);
			
			pageHolder.mutl.pLog("delete:" + tableID + ":" + sql);
			
			
			dbParams.openByWhere(tableID, "", "", "");
			dbParams.DBClose();
			dbParams.bpE.execBPData(ParName, tableID);
			
		} catch (Exception e) {
			pageHolder.mutl.pLog("Error runDelete:"+e.getMessage()+":"+message);
		}
	}

	/**
	 * whereStatement is a JSON array of SQL statements, run in order. The refreshBP check and
	 * execBPData run around each statement. A failure stops the loop, and statements already run
	 * stay applied.
	 */
	private void runUpdate(String message) {
		
		try {
			JSONObject json = new JSONObject(message);
			String tableID = json.getString("tableID");
			JSONArray jsonArr = new JSONArray(json.getString("whereStatement"));

			ParTB dbParams = new ParTB(pageHolder, ParName, FormID);
			dbParams.getFromData = true;
			
			for (int i=0; i<jsonArr.length();i++) {
				
				String sql = jsonArr.getString(i);
				
				if (tableID.equals("DT_1035")) dbParams.refreshBP(null);

				dbParams.rawSql(tableID,sql, false);
				
				dbParams.bpE.execBPData(ParName, tableID);
			}
		} catch (Exception e) {
			pageHolder.mutl.pLog("Error runUpdate Invalid:"+e.getMessage()+":"+message);
		}
	}

	/**
	 * Upserts one record. It picks rec_id as the record count plus one, or as subSelect when that
	 * is non-empty and not "0". If a row with that rec_id already exists, it updates the row
	 * instead of inserting. It returns the rec_id, or "" on any error.
	 */
	public String runInsert(String message) {
		
		String retValue = "";
		
		try {
			JSONObject json = new JSONObject(message);
			String tableID = json.getString("tableID");
			JSONObject jsonFields = json.getJSONObject("whereStatement");
			String subSelect = json.getString("subSelect");
			
			ParTB dbParams = new ParTB(pageHolder, ParName, FormID);
			dbParams.getFromData = true;
			
			// For example, 4 records give rec_id 5; a subSelect of "7" gives 7. A non-numeric
			// subSelect makes Integer.valueOf throw, and the call returns "".
			Integer recCount = dbParams.getRecCount(tableID) + 1;
			if (subSelect.length()>0 && !subSelect.equals("0")) {
				recCount = Integer.valueOf(subSelect);	
			}
			
			String fields = "rec_id";
			String values = recCount.toString();
			Iterator<String> iter = jsonFields.keys();
			String updSql = "";
			
			// Builds the insert lists and the update SET list together from the same keys. For
			// {F_1:"a"} and rec_id 5 this gives "insert into T (rec_id,F_1) values(5,<Q of a>)".
			while (iter.hasNext()) {
				String key = iter.next();
				fields += "," + key;
				values += "," + pageHolder.mutl.Q(jsonFields.getString(key));
				updSql += "," + key + "=" + pageHolder.mutl.Q(jsonFields.getString(key));
			}
			
			String sql = "insert into " + tableID + " (" + fields + ") values(" + values + ")";
			
			dbParams.openByWhere(tableID, "rec_id=" + recCount.toString(), "", "");
			
			// If the cursor is not past the end after opening by rec_id, a row with that id
			// exists, so the statement switches to an update.
			if (!dbParams.db_rs.isAfterLast()) {
				// substring(1) drops the leading comma. With an empty field object it throws, so
				// the call logs the error and returns "".
				sql = "update " + tableID + " set " + updSql.substring(1) + " where rec_id=" + recCount.toString();
			}
			dbParams.DBClose();
			
			if (tableID.equals("DT_1035")) dbParams.refreshBP(null);
			
			dbParams.rawSql(tableID,sql, false);
			
			dbParams.bpE.execBPData(ParName, tableID);
			
			retValue = recCount.toString();
			
		} catch (Exception e) {
			pageHolder.mutl.pLog("Error runInsert Invalid:"+e.getMessage()+":"+message);
		}
		
		return retValue;
	}

	/**
	 * Every listed key is read with getString or getBoolean, so a missing key throws, gets logged,
	 * and makes the call return "". Rows come back as a JSON array of objects that map each column
	 * name to its string value.
	 */
	public String runSelect(String message) {
		
		String retValue = "";
		
		try {
			JSONObject json = new JSONObject(message);
			String tableID = json.getString("tableID");
			String whereStatement = json.getString("whereStatement");
			String subSelect = json.getString("subSelect");
			String order = json.getString("order");
			String resultCatcher = json.getString("resultCatcher");
			String postExecute = json.getString("postExecute");

            // The first query whose post-script runs processSection marks the page loaded, which
            // turns on height reporting in onMeasure.
            if (postExecute.contains("processSection")) {
                LoadComplete = true;
            }

			json.getBoolean("addFields");
			
			ParTB dbParams = new ParTB(pageHolder, ParName, FormID);
			dbParams.getFromData = json.getBoolean("getFromData");

			JSONArray result = new JSONArray();
			JSONObject jsonRow;


			if (whereStatement.trim().length() > 10) { // long enough to possibly be a full SELECT statement
				// The test runs on the untrimmed text. Text starting with "SELECT " in any case
				// goes to openDB as a full query, while a clause such as "F_1='abc'" is opened as
				// a where filter.
				if (whereStatement.toUpperCase().substring(0, 7).equals("SELECT ")) {
					dbParams.openDB(tableID, whereStatement, false);
				} else {
					dbParams.openByWhere(tableID, whereStatement, subSelect, order);
				}
			} else {
				dbParams.openByWhere(tableID, whereStatement, subSelect, order);
			}

			// For this table with no filter, a placeholder row with rec_id 0 is put in front of
			// the real rows.
			if (tableID.equals("DT_1001") && whereStatement.trim().length() == 0) {
				
				jsonRow = new JSONObject("{rec_id:0,F_1:'none',F2:'none'}");
				result.put(jsonRow);
				
			}
			
			// Every column is converted through retValueString, so all values reach the page as
			// strings.
			dbParams.db_rs.moveToFirst();
			while (dbParams.db_rs.isAfterLast() == false) {
				jsonRow = new JSONObject();
				for (int i = 0; i < dbParams.db_rs.getColumnCount(); i++) {
					String FName = dbParams.db_rs.getColumnName(i);
					String value = dbParams.retValueString(FName);
					jsonRow.put(FName, value);	
				}
				
				result.put(jsonRow);
				dbParams.db_rs.moveToNext();
			}
			dbParams.DBClose();
			
			String postScript = "";
			
			// For example, resultCatcher "rows" and postExecute "processSection()" produce
			// "javascript:(function(){rows=[...]; processSection(); }()) ".
			if (resultCatcher.length() > 0)
				postScript += resultCatcher + "=" + result.toString() + "; ";
			
			if (postExecute.length() > 0)
				postScript += postExecute + "; ";
			
			postScript = "javascript:(function(){" + postScript + "}()) ";
			
			pageHolder.runScript(postScript, this);
			
			retValue = result.toString();
			
		} catch (Exception e) {
			pageHolder.mutl.pLog("Error runSelect Invalid:"+e.getMessage()+":"+message);
		}
		
		return retValue;
	}    

	/**
	 * Passes the message's form identifiers to the page's setForm function, quoted in single
	 * quotes.
	 */
	public void setInit(String message) {
		try {
			JSONObject json = new JSONObject(message);
			String formGuid = json.getString("formGuid");
			String formID = json.getString("formID");
			String recID = json.getString("recID");
			
			String url = "javascript:setForm('" + formGuid + "','" + formID + "','" + recID + "')";
			pageHolder.runScript(url, this);
			
		} catch (Exception e) {
			pageHolder.mutl.pLog("Error Init :"+e.getMessage()+": " + message );
		}
		
	}

	/**
	 * Dispatches the database methods. If the message does not parse, method stays "" and no
	 * branch matches, so it returns "". Only select and insert produce a value.
	 */
	public String execMethod(String message) {
		String method = "", retValue = "";

		try {
			JSONObject json = new JSONObject(message);
			method = json.getString("method");
		} catch (Exception e) {
			pageHolder.mutl.pLog("Error Invalid message:"+e.getMessage()+": " + message );
		}

		if (method.equals("init")) {
			// nothing to do for init
		} 
		else if (method.equals("select")) {
			retValue = runSelect(message);
		} 
		else if (method.equals("insert")) {
			retValue = runInsert(message);
		} 
		else if (method.equals("delete")) {
			runDelete(message);
		} 
		else if (method.equals("update")) {
			runUpdate(message);
		}
		
		return retValue;
	}

	/**
	 * Opens a new form through pageHolder.newForm, after filling in defaults for the package path,
	 * form ID and record ID.
	 */
	private void runform(String message) {
		try {
			JSONObject json = new JSONObject(message);
			
			String parName = json.getString("parName");
			String formID = json.getString("formID");
			String recID = json.getString("recID");
			String displayType = json.getString("DisplayType");
			String layoutMode = json.getString("layoutMode");
			Boolean isbg = false;
			
			if (json.has("isbgproc")) isbg =  (json.getString("isbgproc").equals("true")); 
			
			// The template check tests this view's own FormID, not the formID requested in the
			// message.
			if ((parName.equals("Templates")) && (FormID.equals("1031")) ) pageHolder.wvTemplateCaller = this;
			
			// A bare name becomes a path under parPath; for example, "Sales" becomes parPath +
			// "Sales.makeapp". A value that contains "/" is used as given.
			if (!(parName.contains("/"))) parName = pageHolder.mutl.parPath + parName + ".makeapp"; 

			String designSection = "";
			
			if (formID.equals("1022")) {
				ParTB dbParams = new ParTB(pageHolder, parName, "1022");
				dbParams.getSysParams();
				dbParams.DBClose();
			}
			
			// An empty formID or "1002" makes sure the package exists and is registered in
			// dbConnDict. When no form was requested, the sys params supply one.
			if ((formID.length() == 0) || formID.equals("1002")) {
				
				pageHolder.createIfNone(parName);
				pageHolder.dbConnDict.addToDict(parName, "");

				ParTB dbParams = new ParTB(pageHolder, parName, "1001");

				String f = dbParams.getSysParams();

				if (formID.length() == 0) formID = f;

				dbParams.DBClose();
			}

			// The fallback covers the case where getSysParams also returned an empty form ID.
			if (formID.length() == 0 ) formID = "1002";
			if (recID.length() == 0 ) recID = "1";

			if (json.has("designSection")) {
				designSection = json.getString("designSection");
			}
			
			String takeShot = "";
			
			// Any takeShot key sets "ok", whatever its value.
			if (json.has("takeShot")) {
				takeShot = "ok";
			}
			
			pageHolder.newForm(parName,formID, recID, designSection, FormGuid, displayType, takeShot, layoutMode, isbg);
			
			
		} catch (Exception e) {
			pageHolder.mutl.pLog("Error runform:"+e.getMessage());
		}
	}    

	/**
	 * With getVar "true", it returns all shared variables as a JSON object. Otherwise it stores
	 * value under VariableName with single quotes removed and returns the stored value; for
	 * example, "it's" is stored as "its".
	 */
	private String setVariable(String message) {
		String retValue = "";
		
		try {
			JSONObject json = new JSONObject(message);
			
			if (json.getString("getVar").equals("true")) {
				JSONObject varColl = new JSONObject(pageHolder.varCollections);
				retValue =  varColl.toString();
			} else {
				String value = json.getString("value");
				String VariableName = json.getString("VariableName");
				
				value = value.replace("'", "");
				
				pageHolder.varCollections.put(VariableName, value);
				retValue =  value;
			}
			
		} catch (Exception e) {
			pageHolder.mutl.pLog("Error runform:"+e.getMessage());
		}
		
		return retValue;
	}

	/**
	 * If parsing fails, requestCode stays 0 and the default image picker opens. The pickers return
	 * "waitforresult", so the prompt stays open; case 105 saves the data at once and answers "ok".
	 */
	private String uploadFile(String message) {
		
		int requestCode = 0;
		String data = "";
		String fileName = "";
		String retValue = "waitforresult";
		
		try {
			JSONObject json = new JSONObject(message);
			requestCode = json.getInt("requestCode");
			if (json.has("data")) data =json.getString("data");
			if (json.has("filename")) fileName =json.getString("filename");
		} 
		catch (Exception e) {}
		
		Intent intent = new Intent();
		
		switch (requestCode) {
		
		case 104:
			intent.setType("file/*"); 
			intent.setAction(Intent.ACTION_GET_CONTENT);
			pageHolder.startActivityForResult(intent, requestCode);
		break;
		
		case 105:
			previewFile2(fileName, data);
			retValue = "ok";
		break;
		
		default:
			pageHolder.mutl.pLog("default");
			intent.setType("image/*"); 
			intent.setAction(Intent.ACTION_PICK);
			pageHolder.startActivityForResult(intent, requestCode);
		break; 
		}

		return retValue;
	}

	/**
	 * Writes Base64 data to a file under tempPath, then shows its path in an alert. Names that
	 * resolve outside tempPath are logged and ignored. Decoding sits outside the try, so malformed
	 * Base64 throws out of this method.
	 */
	private void previewFile2(String filename, String data) {
		
		String fName = pageHolder.mutl.tempPath + filename;
		if (!isInsideFolder(pageHolder.mutl.tempPath, fName)) {
			pageHolder.mutl.pLog("preview file error: invalid file name:" + filename);
			return;
		}
		byte[] decodedBytes = Base64.decode(data, Base64.DEFAULT);

			try {
				BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(fName));
				bos.write(decodedBytes);
				bos.flush();
				bos.close();
				pageHolder.showDalert("File Saved to:", fName, false);
			} catch (Exception e) {
				pageHolder.mutl.pLog("preview file error:"+e.getMessage());
			}

	}

	/**
	 * Canonicalizes both paths and requires the target to start with the base plus a separator.
	 * For example, with base /data/tmp, "a.txt" passes and "../x" (which resolves to /data/x)
	 * fails. The added separator stops /data/tmpfoo from matching, and the base folder itself does
	 * not count as inside. An empty base means the current directory.
	 */
	private static boolean isInsideFolder(String base, String path) {
		try {
			String b = new File(base.length() == 0 ? "." : base).getCanonicalPath();
			String p = new File(path).getCanonicalPath();
			return p.startsWith(b.endsWith(File.separator) ? b : b + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Parsing here only checks that the message is valid JSON; if it is not, the request is not
	 * sent and the error is logged.
	 */
	private void httpGet(String message) {
		
		try {
			new JSONObject(message);
			
			if (isBGProcess== false) pageHolder.pbar.setVisibility(View.VISIBLE);
			
			httpExec(message);
			
		} catch (Exception e) {
			pageHolder.mutl.pLog("http get error: " + e.getMessage());
		}

		
	}

	/**
	 * Marks unsynced rows as synced by setting the SyncStat field to 'true'. For an empty Filter
	 * and SyncStat "S", the where clause is " ((F_S <>'true' and F_S <>'1') or F_S is null)".
	 */
	private void httpExportUpdate(String message) {
		
		try {
			JSONObject json = new JSONObject(message).getJSONObject("params");
			
			String tableID = json.getString("TargetTable");
			String filter = json.getString("Filter");

			String StatusField = json.getString("SyncStat");
			
			ParTB dbParams = new ParTB(pageHolder, ParName, FormID);
			
			if (filter.trim().length() > 0) filter += " and "; 
			filter += filter + " ((F_" + StatusField + " <>'true' and F_" + StatusField + " <>'1') or F_" + StatusField + " is null)";
			
			pageHolder.mutl.pLog(filter);
			
			String sql = "update DT_" + tableID + " set F_" + StatusField.trim() + " = 'true' where " + filter;
			dbParams.rawSql(tableID, sql, false);
			
		} catch (Exception e) {
			pageHolder.mutl.pLog("http get error: " + e.getMessage());
		}

		
	}

	/**
	 * Collects unsynced rows from DT_<TargetTable> into params.payload as
	 * [{Key:"Records",Value:[...]},{Key:"table",Value:APITable}] and posts the whole message. It
	 * returns true once the post is queued, and false after any error.
	 */
	private boolean httpExport(String message) {
		
		try {
			JSONObject jsonMSG = new JSONObject(message);
			JSONObject json = jsonMSG.getJSONObject("params");

			
			if (isBGProcess== false) pageHolder.pbar.setVisibility(View.VISIBLE);
			
			JSONArray payload = new JSONArray();
			
			String tableID = json.getString("TargetTable");
			String filter = json.getString("Filter");

			String StatusField = json.getString("SyncStat");
			String APITable = json.getString("APITable");
			
			JSONArray fieldsC = json.getJSONArray("Fields");
			
			ParTB dbParams = new ParTB(pageHolder, ParName, FormID);
			
			// The unsynced condition is added only when SyncStat is non-empty; otherwise all rows
			// matching Filter are exported.
			if (StatusField.trim().length() > 0) {
				if (filter.trim().length() > 0) filter += " and "; 
				filter += filter + " ((F_" + StatusField + " <>'true' and F_" + StatusField + " <>'1') or F_" + StatusField + " is null)";
			}
			
			pageHolder.mutl.pLog(tableID+":"+filter);
			dbParams.openByWhere("DT_" + tableID, filter, "", "");
				
				JSONObject jpK;
				JSONObject jpK1;
				dbParams.db_rs.moveToFirst();
				while (dbParams.db_rs.isAfterLast() == false) {
				JSONObject recJ = new JSONObject();
				recJ.put("makeapp_rec_id", dbParams.RecID());				
				// Each Fields entry maps column "F_"+Field to the output key Value. For example,
				// {"Field":"3","Value":"name"} puts the trimmed F_3 value under "name", next to
				// makeapp_rec_id.
				for(int f=0; f<fieldsC.length(); f++){
					JSONObject FJ = fieldsC.getJSONObject(f);
					String FV = FJ.getString("Value");					
					String FN = "F_" + FJ.getString("Field");
					
					String value = dbParams.retValueString(FN).trim();
						
					if (pageHolder.mutl.isValidDate(value)) {
						pageHolder.mutl.pLog("Before:"+value);
						pageHolder.mutl.pLog("After:"+value);
					}
					
					recJ.put(FV, value);
				}
						
				payload.put(recJ);
				dbParams.db_rs.moveToNext();
			}
			dbParams.DBClose();
				
				
			JSONArray jpA = new JSONArray();
			jpK = new JSONObject();
			jpK.put("Key", "Records");
			jpK.put("Value", payload);
			jpA.put(jpK);
			
			jpK1 = new JSONObject();
			jpK1.put("Key", "table");
			jpK1.put("Value", APITable);
			
			jpA.put(jpK1);
			
			json.put("payload", jpA);
				
			
			jsonMSG.put("params", json);	
			httpExec(jsonMSG.toString());
			return true;
			
		} catch (Exception e) {
			pageHolder.mutl.pLog("http Export error: " + e.getMessage());
			// Hides the bar shown above, since no HTTP task will run to hide it.
			if (isBGProcess== false) pageHolder.pbar.setVisibility(View.GONE);
			return false;
		}
		
	}

	/**
	 * An AsyncTask instance can be executed only once, so each request gets its own RunHTTPPost.
	 */
	public void httpExec(String content) {

		RunHTTPPost rPost = new RunHTTPPost();
        rPost.message = content;
        rPost.execute();
		
	}

	/**
	 * Creates an empty timestamped .jpg under imgPath and asks the camera app to write into it.
	 * The path is stored in imageFileReciever and the activity is started with request code 103.
	 * If the file cannot be created, the error is logged and the camera is still launched.
	 */
	private void takeapicture(String message) {
		
		String ImageFileName = pageHolder.mutl.imgPath + pageHolder.mutl.DateTimeNow("yyyy-MM-dd-HH-mm-ss") + ".jpg"; 
		
		pageHolder.mutl.pLog("Pic Output:" + ImageFileName);
		
		File imageFile = new File(ImageFileName);

	    try {
	    	imageFile.createNewFile();
	    } catch (IOException e) {
			pageHolder.mutl.pLog("Take a Pic Error:"+ e.getMessage());
			pageHolder.mutl.pLog("Take a Pic Error File:" + ImageFileName + "'");
	    }

	    Uri outputFileUri = Uri.fromFile(imageFile);
	    Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
	    cameraIntent.putExtra( android.provider.MediaStore.EXTRA_OUTPUT,outputFileUri);
	    cameraIntent.putExtra("camerasensortype", 2);
	    cameraIntent.putExtra("autofocus", true);
	    cameraIntent.putExtra("fullScreen", true);
	    cameraIntent.putExtra("showActionIcons", true);
	    pageHolder.mutl.pLog("pic here");
		pageHolder.imageFileReciever = ImageFileName;
	    pageHolder.startActivityForResult(cameraIntent, 103);
		
	}

	/**
	 * The timesnap bridge method goes to the holder's runTimeSnap, not to timesnap2.
	 */
	private void timesnap(String message) {

		pageHolder.runTimeSnap(message);


	}

	/**
	 * Adds output and timing extras to the holder activity's own intent and starts it for result
	 * with code 103.
	 */
	private void timesnap2(String message) {
		
		String ImageFileName = pageHolder.mutl.imgPath + pageHolder.mutl.DateTimeNow("yyyy-MM-dd-HH-mm-ss") + ".jpg"; 
		File imageFile = new File(ImageFileName);

		String shotDelay = "";
		String Rotation = "";
		String CustomSize = "";
		
		try {
			JSONObject json = new JSONObject(message);
			shotDelay = json.getString("Timer");
			Rotation = json.getString("Rotation");		
			CustomSize = json.getString("CustomSize");		
		}
		catch (Exception e){
		}
		
		try {
			imageFile.createNewFile();	  
		} catch (IOException e) {
		}

	    Uri outputFileUri = Uri.fromFile(imageFile);
	    Intent cameraIntent = pageHolder.getIntent();
	    cameraIntent.putExtra( android.provider.MediaStore.EXTRA_OUTPUT,outputFileUri);
	    
		// Defaults and adjustment: Timer "3" gives shotDelay 2, "0" stays 0, and an empty Timer
		// becomes "1" and then 0. Non-numeric text makes Integer.valueOf throw.
		if (Rotation.length() == 0) Rotation = "0";
		if (shotDelay.length() == 0) shotDelay = "1";
		
		Integer timer = Integer.valueOf(shotDelay);
		if (timer > 0) timer = timer - 1;  
		
	    cameraIntent.putExtra("outputFile", ImageFileName);
	    cameraIntent.putExtra("shotDelay", timer);
	    cameraIntent.putExtra("Rotation", Integer.valueOf(Rotation));
	    cameraIntent.putExtra("CustomSize", CustomSize);
	    
	    pageHolder.imageFileReciever = ImageFileName;
	    pageHolder.mutl.pLog("Log 2:" + pageHolder.imageFileReciever);
	    pageHolder.startActivityForResult(cameraIntent, 103);

	}
	
	/**
	 * Returns "true" for a plain alert and "waitforresult" when a yes/no answer is needed. If
	 * parsing fails first, no alert is shown and "true" is returned.
	 */
	private String displayAlert(String message){
		String retValue = "true";
		try {
			JSONObject json = new JSONObject(message);
			String title = json.getString("title");
			String msg = json.getString("msg");
			Boolean withYesNo = json.getBoolean("withyesno");
			if (withYesNo) { retValue  = "waitforresult"; }
			pageHolder.showDalert(title, msg, withYesNo);
		} catch (Exception e) {
		}
		
		return retValue;
	}

	/**
	 * Dispatches the non-database bridge methods. An unknown method, or one that has no answer,
	 * returns "" and confirms the prompt at once. "waitforresult" keeps the prompt open for a
	 * later answer.
	 */
	private String runFixedFunc(String message) {
		String method = pageHolder.mutl.getJsonFieldString("bridge", message, "method");
		
		String retValue = "";
		
		if (this.FormID.equals("3040")) {
			pageHolder.mutl.pLog("Back PRocess:"+method);
		}
		
		if (method.equals("showlog")) {
			pageHolder.showLog();
		} else if (method.equals("reg")) {
			retValue = pageHolder.serverConnector.manageReg(message, this);
		} else if (method.equals("showpbar")) {
			
			if (isBGProcess== false) pageHolder.pbar.setVisibility(View.VISIBLE);
			
		} else if (method.equals("hidepbar")) {
			pageHolder.pbar.setVisibility(View.GONE);
		} else if (method.equals("animatenow")) {
			pageHolder.animate(this, DispType);
		} else if (method.equals("checkguide")) {
			retValue = pageHolder.goGuideMarker(message);
		} else if (method.equals("appendtogrid")) {
			appendToGrid(message);
		} else if (method.equals("templates")) {
			MATemplates templates = new MATemplates(this);
			retValue = templates.translateTemplates(message);
			return retValue;
		} else if (method.equals("summation")) {
			retValue = summation(message);
		} else if (method.equals("zoomimage")) {
			pageHolder.mutl.zoomImage(message);
		} else if (method.equals("randomrecord")) {
			retValue = randomRecord(message);
		} else if (method.equals("tableimport")) {
			tableImport(message);
		} else if (method.equals("closeform")) {
			
			// A background view does not close itself; the request is only logged.
			if (isBGProcess) {
				pageHolder.mutl.pLog("Close halt");
			}
			else {
				pageHolder.closeForm(FormGuid);
			}
			
		} else if (method.equals("runactionpage")) {
			pageHolder.mutl.pLog(message);
			pageHolder.BPE.manualExec(message, ParName);
		} else if (method.equals("biometrics")) {
			retValue = pageHolder.controlBio(message, this);
		} else if (method.equals("reloadapp")) {
			pageHolder.reloadapp(ParName);
		} else if (method.equals("closecallingform")) {
			pageHolder.closeForm(callingFormGuid);
		} else if (method.equals("runscripttocalling")) {
			pageHolder.runScriptToCallingForm(callingFormGuid, message);
		} else if (method.equals("killapp")) {
			pageHolder.killapp(ParName);
		} else if (method.equals("requestbuild")) {
			requestBuild();
		} else if (method.equals("shareapp")) {
			shareApp();
		} else if (method.equals("runform")) {
			runform(message);
		} else if (method.equals("setvariable")) {
			retValue = setVariable(message);
		} else if (method.equals("uploadfile")) {
			retValue = uploadFile(message);
		} else if (method.equals("takeapicture")) {
			takeapicture(message);
			retValue = "waitforresult";
		} else if (method.equals("timesnap")) {
			timesnap(message);
			retValue = "waitforresult";
		} else if (method.equals("reloadcaller")) {
			pageHolder.reloadCaller(callingFormGuid, this);
		} else if (method.equals("reloadmyviews")) {
			pageHolder.reloadByForm("1002");
		} else if (method.equals("httpreq")) {
			httpHandler.translatehttp(message);
		} else if (method.equals("httpget")) {
			httpGet(message);
			// Background views get their response through pendingCallBack, so their prompt is
			// answered at once with "".
			if (isBGProcess == false) retValue = "waitforresult";
		} else if (method.equals("httpexport")) {
			// If the export fails before posting, "" is returned and the prompt does not wait.
			if (httpExport(message) && isBGProcess == false) retValue = "waitforresult";
		} else if (method.equals("httpexportupdate")) {
			httpExportUpdate(message);
			retValue = "done";
		} else if (method.equals("sendsms")) {
			retValue = pageHolder.sendSMSNow(message);
		} else if (method.equals("screenshot")) {
			pageHolder.takeScreenshot(ParName, FormID);
		} else if (method.equals("exporttocsv")) {
			retValue = exportToCSV(message);
		} else if (method.equals("geolocation")) {
			retValue = getGeoLocation(message);
		} else if (method.equals("clips")) {
			retValue = clips(message);
		} else if (method.equals("callalert")) {
			retValue = displayAlert(message);
		} else if (method.equals("eventSetSound")) {
			pageHolder.eventSetSound(message);
		} else if (method.equals("runurl")){
			retValue = "Ok";
			runUrl(message);
		}
		
		return retValue;
	}

	/**
	 * Opens WvActivity with the message's url as the "Url" extra; a missing or unparsable url is
	 * passed as "".
	 */
	private void runUrl (String message){
		pageHolder.mutl.pLog("here");
		String url = "";
		try {
			JSONObject json = new JSONObject(message);
			if (json.has("url")) {				
				url = json.getString("url");
			}
			
		} catch (JSONException e){
			pageHolder.mutl.pLog(e.getMessage());
		}
		
		pageHolder.mutl.pLog("here 1:"+url);

		
		
		Intent intent = new Intent(pageHolder, WvActivity.class);
		intent.putExtra("Url", url);
		pageHolder.startActivity(intent); 
		
	}
	
	/**
	 * Copies rows between tables with a single INSERT ... SELECT. For example, table "5", source
	 * "7", fields [{field:"F_1",value:"F_2"}] and maxRecords "10" give "INSERT INTO DT_5 (F_1)
	 * SELECT F_2 FROM DT_7 LIMIT 10".
	 */
	private void tableImport(String message) {
		ParTB dbParams;
		String source = "",
				table = "",
				filter = "",
				maxRecords = "",
				sql = "",
				fs = "";
		boolean randomize = false;
		JSONArray fields = null;
		try {
			JSONObject json = new JSONObject(message);
			if (json.has("source")) {
				source = json.getString("source");
			}
			
			if (json.has("table")) {
				table = json.getString("table");
			}
			
			if (json.has("fields")) {
				fields = json.getJSONArray("fields");
			}
			
			if (json.has("filter")) {
				filter = json.getString("filter");
			}
			
			if (json.has("randomize")) {
				randomize = json.getBoolean("randomize");
			}
			
			if (json.has("maxRecords")) {
				maxRecords = json.getString("maxRecords");
			}

			
		} catch (JSONException e) {
		}
		
		String fullSql = "INSERT INTO DT_" + table + " (";
		try {
			sql = "SELECT ";
			// Without a fields array, fields is null and the loop throws, so the import is logged
			// and dropped before any SQL runs.
			for(int f=0; f<fields.length();f++) {
				
				String fieldName = fields.getJSONObject(f).getString("field").trim();
				String fieldValue = fields.getJSONObject(f).getString("value").trim();

				if (f == fields.length() - 1) {
					sql += fieldValue;
					fs += fieldName;
				} else {
					sql += fieldValue + ",";
					fs += fieldName + ",";
				}
			}
			
			sql += " FROM DT_" + source;
		} catch (Exception e) {
			pageHolder.mutl.pLog("Error tableimport:" + e.getMessage() + ":" + message);
			return;
		}
		
		if(filter.length() > 0) {
			sql += " WHERE " + filter;
		}
		
		if(randomize) {
			sql += " ORDER BY RANDOM()";
		}
		
		if (maxRecords.length() > 0) {
			sql += " LIMIT " + maxRecords;
		}
		
		dbParams = new ParTB(pageHolder, ParName, FormID);
		
		fullSql += fs + ") " + sql;

		pageHolder.mutl.pLog("SQL:" + fullSql);
		dbParams.rawSql(table, fullSql, false);
		
		dbParams.bpE.execBPData(ParName, table);
		
		// Imported rows get no rec_id unless the field list supplies one, so a second statement
		// gives each such row its rowid.
		fullSql = "UPDATE DT_" + table + " SET rec_id=rowid WHERE rec_id IS null";
		dbParams.rawSql(table, fullSql, false);
		
		dbParams.bpE.execBPData(ParName, table);
		
	}
	
	/**
	 * Returns the matching row with the lowest rec_id as [{"value":"..."}], or "[]" when no row
	 * matches.
	 */
	private String randomRecord(String message) {
		
		String table = "";
		String filter = "";
		
		try {
			JSONObject json = new JSONObject(message);
			if (json.has("table")) {
				table = json.getString("table");
			}
			
			if (json.has("filter")) {
				filter = json.getString("filter");
			}
		} catch (JSONException e) {
		}
		
		JSONObject jsonRow;
		JSONArray result = new JSONArray();
		ParTB dbParams = new ParTB(pageHolder, ParName, FormID);
		String sql = "SELECT rec_id as value FROM DT_" + table;

		if(filter.length() > 0) {
			sql += " WHERE " + filter;
		}
		sql += " ORDER BY REC_ID LIMIT 1 ";
		
		dbParams.openDB(table, sql, false);
		
		
		dbParams.db_rs.moveToFirst();
		while (dbParams.db_rs.isAfterLast() == false) {
			jsonRow = new JSONObject();
			for (int i = 0; i < dbParams.db_rs.getColumnCount(); i++) {
				String FName = dbParams.db_rs.getColumnName(i);
				String value = dbParams.retValueString(FName);
				try {
					jsonRow.put(FName, value);
				} catch (JSONException e) {
				}	
			}
			
			result.put(jsonRow);
			dbParams.db_rs.moveToNext();
		}
		dbParams.DBClose();
		
		return result.toString();
	}
	
	/**
	 * Runs an aggregate over F_<field>, selected by a numeric code from 13 to 17. For example,
	 * type "13", field "4" and table "9" give "SELECT SUM(F_4) as value FROM DT_9". A type that is
	 * not a number returns "".
	 */
	private String summation(String message) {
		
		String table = "";
		String field = "";
		String typeCatch = "";
		String type = "";
		String filter = "";
		
		try {
			JSONObject json = new JSONObject(message);
			if (json.has("table")) {
				table = json.getString("table");
			}
			
			if (json.has("field")) {
				field = json.getString("field");
			}
			
			if (json.has("type")) {
				typeCatch = json.getString("type");
			}
			
			if (json.has("filter")) {
				filter = json.getString("filter");
			}
		} catch (JSONException e) {
		}
		
		int typeNo;
		try {
			typeNo = Integer.parseInt(typeCatch);
		} catch (NumberFormatException e) {
			pageHolder.mutl.pLog("Error summation type:" + message);
			return "";
		}
		switch(typeNo) {
		case 13:
			type="SUM";
			break;
		case 14:
			type="AVG";
			break;
		case 15:
			type="MAX";
			break;
		case 16:
			type="MIN";
			break;
		case 17:
			type="COUNT";
			break;
		}
		
		JSONObject jsonRow;
		JSONArray result = new JSONArray();
		ParTB dbParams = new ParTB(pageHolder, ParName, FormID);
		String sql = "SELECT " + type + "(F_" + field +") as value FROM DT_" + table;

		if(filter.length() > 0) {
			sql += " WHERE " + filter;
		}
		
		dbParams.openDB(table, sql, false);
		
		dbParams.db_rs.moveToFirst();
		while (dbParams.db_rs.isAfterLast() == false) {
			jsonRow = new JSONObject();
			for (int i = 0; i < dbParams.db_rs.getColumnCount(); i++) {
				String FName = dbParams.db_rs.getColumnName(i);
				String value = dbParams.retValueString(FName);
				// A blank value, such as SUM over no rows, is reported as "0".
				if(value.trim().length() == 0) {
					value = "0";
				}
				try {
					jsonRow.put(FName, value);
				} catch (JSONException e) {
				}	
			}
			
			result.put(jsonRow);
			dbParams.db_rs.moveToNext();
		}
		dbParams.DBClose();
		
		return result.toString();
		
	}
    
    /**
     * Type 1 asks the open form with the given formID to append to its grid; type 2 does nothing.
     */
    private void appendToGrid(String message) {
    	String gridID = pageHolder.mutl.getJsonFieldString("appendtogrid", message, "gridID");
    	Integer type = pageHolder.mutl.getJsonFieldInteger("appendtogrid", message, "type");
    	
    	switch (type) {
    	case 1 :
    		String fID = pageHolder.mutl.getJsonFieldString("appendtogrid", message, "formID");
    		findAndAppendToGrid(fID, gridID);
    		break;
    	case 2 :
    		break;
    	}
    }
    
    /**
     * Only the first open form with a matching FormID is told to append. gridID is placed in the
     * script unquoted, so the page evaluates it as a JavaScript expression.
     */
    private void findAndAppendToGrid(String fID, String gridID) {
    	for (int i=0; i< pageHolder.guidCollections.size(); i++) {
    		if (pageHolder.guidCollections.get(i).FormID.compareTo(fID) == 0) {
    			pageHolder.runScript("javascript:appendGridNow(" + gridID +") ", pageHolder.guidCollections.get(i));
    			break;
    		}
    	}
    	
    }
    
    /**
     * Clip values are kept on the holder, so one view can set them and another can read them:
     * cliptype 0 and 2 store clipObject and clipEvent, 1 and 3 read them back. Any other type
     * returns "".
     */
    private String clips(String message) {
    	String retValue = "";
    	int cType = pageHolder.mutl.getJsonFieldInteger("bridge", message, "cliptype");
    	switch(cType) {
    	case 0:
    		pageHolder.clipObject = pageHolder.mutl.getJsonFieldString("bridge", message, "clipvalue");
    		break;
    	case 1:
    		retValue = pageHolder.clipObject;
    		break;
    	case 2:
    		pageHolder.clipEvent = pageHolder.mutl.getJsonFieldString("bridge", message, "clipvalue");
    		break;
    	case 3:
    		retValue = pageHolder.clipEvent;
    		break;
    	}
    	
    	return retValue;
    }
	
	/**
	 * Uses the last fix from the network provider. With no fix, loc is null and the catch keeps
	 * "{lat:0,lng:0}". The result is a JavaScript object literal with unquoted keys, not strict
	 * JSON.
	 */
	private String getGeoLocation(String message) {
		LocationManager locm = (LocationManager) pageHolder.getSystemService(Context.LOCATION_SERVICE);
		Location loc = locm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		String retValue = "{lat:0,lng:0}";

		try {
			retValue = "{lat:" + loc.getLatitude() + ",lng:" + loc.getLongitude() + "}"; 
		}
		catch (Exception e) {
		}
		
		return retValue;
	}
	
	private void requestBuild() {
		String sendTo = "builds@service.example";
		
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
        String Body = "Requesting Build ";
        emailIntent.setType("vnd.android.cursor.dir/email");
        
		String to[] = {sendTo};
        emailIntent.putExtra(Intent.EXTRA_EMAIL, to); 
        emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+ ParName));

        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Build Request");
        emailIntent.putExtra(Intent.EXTRA_TEXT, Body);
        
        pageHolder.startActivity(Intent.createChooser(emailIntent, "Send email..."));  		

	}

	/**
	 * Shares the package file by email with no recipient. The body is the package path without
	 * parPath; for example, parPath "/x/" and ParName "/x/Sales.makeapp" give "Sales.makeapp".
	 */
	private void shareApp() {
		String sendTo = "";
		
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
        String Body = ParName.replace(pageHolder.mutl.parPath, "");
        emailIntent.setType("vnd.android.cursor.dir/email");
        
		String to[] = {sendTo};
        emailIntent.putExtra(Intent.EXTRA_EMAIL, to); 
        emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+ ParName));

        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Share App");
        emailIntent.putExtra(Intent.EXTRA_TEXT, Body);
        
        pageHolder.startActivity(Intent.createChooser(emailIntent, "Send email..."));  
		
	}
    
    /**
     * Writes Content to a file under exportPath, then opens an email chooser with that file
     * attached and the given recipient, CC and BCC. It returns the full file path, or "" when any
     * key is missing or the write fails.
     */
    private String exportToCSV(String message) {
    	String retValue = "";
		String content = "";
		String fileName = "";
		String Body = "";
		String sendTo = "";
		String Subject = "";
        String CC[] = new String[1];
        String BCC[] = new String[1];
		
    	try {
    		JSONObject json = new JSONObject(message);
			content = json.getString("Content");
			fileName = pageHolder.mutl.exportPath + json.getString("FileName"); 
			// Throwing here reuses the shared catch, so a name that resolves outside exportPath
			// returns "" and nothing is written.
			if (!isInsideFolder(pageHolder.mutl.exportPath, fileName)) {
				throw new IOException("invalid file name: " + json.getString("FileName"));
			}
			sendTo = json.getString("Email");
			Subject = json.getString("Subject");
			CC[0] = json.getString("CC");
			BCC[0] = json.getString("BCC");
			Body = json.getString("Body");
				
	        File f = new File(fileName);
	        FileWriter writer = new FileWriter(f);
	        writer.append(content);
	        writer.flush();
	        writer.close();
	        
	        Intent emailIntent = new Intent(Intent.ACTION_SEND);
	        emailIntent.setType("vnd.android.cursor.dir/email");
	        
			String to[] = {sendTo};
	        emailIntent.putExtra(Intent.EXTRA_EMAIL, to); 
	        emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+ fileName));
	
	        emailIntent.putExtra(Intent.EXTRA_SUBJECT, Subject);
	        emailIntent.putExtra(Intent.EXTRA_TEXT, Body);
	        emailIntent.putExtra(Intent.EXTRA_CC, CC);
	        emailIntent.putExtra(Intent.EXTRA_BCC, BCC);
	        
	        pageHolder.startActivity(Intent.createChooser(emailIntent, "Send email..."));
	        
	        retValue = fileName;
    	} catch (Exception e) {
    		pageHolder.mutl.pLog("Error runform:" + e.getMessage());
    	}
    	
    	return retValue;
    }

}
