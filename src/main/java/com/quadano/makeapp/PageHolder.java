/*
 * Hosts a stack of WvCustom web views in one activity: each opened form gets its own view, tracked
 * in open order in guidCollections. forClosing holds views waiting to be detached and destroyed by
 * clearForClosing. newForm builds views on the UI thread. closeForm, reloadCaller, reloadByForm,
 * killapp and reloadapp remove or rebuild views, and runScript pushes JavaScript into a given
 * view. A single pending prompt on the current form is answered through placePending, which is
 * called by the alert buttons, the back key and onActivityResult. Device helpers (camera, pickers,
 * SMS, sound, screenshot, fingerprint capture and matching) and an AsyncTask downloader hang off
 * the same shared state.
 */
package com.quadano.makeapp;

import Data.ParTB;

import Mappers.TableSMap;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.biomini.BioMiniAdnroid;
import com.android.biomini.IBioMiniCallback;
import com.dictionaries.DBConnDict;
import com.quadano.shsworldreligions.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance owns the view stack and registers itself with MyUtils, the MakeApp application's
 * bpE and serverConnector in onCreate, so those objects reach back into it through these public
 * fields.
 */
public class PageHolder extends Activity {
	/**
	 * Bound to the UI thread; onCreate posts runnable through it with a 500 ms delay.
	 */
	Handler handler = new Handler();
	Button btnGotIt;
	public BackProcess BPE;
	public DBConnDict dbConnDict;
	String screen_size, screen_scale;

    /**
     * Dialog id passed to showDialog and dismissDialog by DownloadFileFromURL and matched in
     * onCreateDialog.
     */
    public static final int progress_bar_type = 0;
    private ProgressDialog pDialog;
    
    FrameLayout dAlert;
	TextView msgText, msgTitle;
	public TextView logTxt;
	LinearLayout divYesNo;
	private RelativeLayout mainLayout;
	public ProgressBar pbar;

	/**
	 * True only while extractPageTemplate runs; newForm then skips clearForClosing, so views
	 * queued during template import are not destroyed partway through it.
	 */
	private Boolean runningTemplate = false;
	
	/**
	 * Hides the logo image; onCreate posts it 500 ms after the first form is requested.
	 */
	Runnable runnable = new Runnable() {
		   public void run() {
		   ImageView imgLogo = findViewById(R.id.imgLogo);
		   imgLogo.setVisibility(View.GONE);
		  }
		};
		
	/**
	 * Its pageHolder is set to this activity in onCreate; DownloadFileFromURL passes
	 * serverConnector.pageHolder as the ParTB context.
	 */
	public ServerConnector serverConnector = new ServerConnector();

	//BIOMINI
	public String lastFingerImage = "";
	/**
	 * Static, so the handle outlives this activity instance and checkDevice constructs it only on
	 * first use in the process.
	 */
	private static BioMiniAdnroid mBioMiniHandle;
	/**
	 * Per instance while the handle is static, so each new PageHolder runs UFA_Init once more on
	 * the shared handle.
	 */
	public Boolean bioInitialize = false;
	//END BIOMINI
	
	private String parName = "";
	/**
	 * Set true whenever a form is being built (newForm's UI runnable, reloadCaller, reloadByForm)
	 * and reset by clearForClosing; closeForm reads it to choose how a closed view is removed.
	 */
	private Boolean loadingForm = false;
	/**
	 * Views scheduled for removal from mainLayout and destroy() by clearForClosing; null entries
	 * may be queued by extractPageTemplate and are skipped there.
	 */
	private ArrayList<WvCustom> forClosing = new ArrayList<WvCustom>();

	/**
	 * Every live form in creation order; getCurrentForm treats the newest non-background, non-GONE
	 * entry as the current form.
	 */
	public ArrayList<WvCustom> guidCollections = new ArrayList<WvCustom>();
	public String regServer = "http://203.0.113.10/backend/";
	public String appcode = "1234567890";
	/**
	 * Path of the photo that runTimeSnap asks CustomCamera to write; onActivityResult reads it for
	 * request 103 and then deletes the file.
	 */
	public String imageFileReciever = "";

	public MyUtils mutl = new MyUtils();
	public HashMap<String,String> varCollections = new HashMap<String,String>();
	public HashMap<String,String> parSettings = new HashMap<String,String>();
	public HashMap<String,TableSMap> tableSettings = new HashMap<String,TableSMap>();
	
	public String IMEI = "";
	
	public String clipObject = "";
	public String clipEvent = "";

	/**
	 * Receives the addFromTemplate scripts during extractPageTemplate and is then queued for
	 * closing and hidden.
	 */
	public WvCustom wvTemplateCaller = null;
	
	/**
	 * Deletes reg.makeapp under parPath, then stores the three values under reg-user, reg-pwd and
	 * reg-id. commit writes synchronously, so a getRegID call right after sees the new id.
	 */
	public void setPrefs(String regusr, String regpwd, String regID)
	{
		mutl.delFile(mutl.parPath + "reg.makeapp");

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("reg-user", regusr);
		editor.putString("reg-pwd", regpwd);
		editor.putString("reg-id", regID);
		mutl.pLog("regID:" + regID);
		
		editor.commit();
	}
	
	/**
	 * Reads guideid and clear from the JSON message and looks the guide id up in preferences.
	 * Whatever they hold, the method returns the string "false".
	 */
	public String goGuideMarker(String message)
	{
		String guideID = mutl.getJsonFieldString("goGuideMarker", message, "guideid");
		mutl.getJsonFieldString("goGuideMarker", message, "clear");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.getString(guideID, "");
		return "false";
		
	}

	/**
	 * Returns "" until setPrefs has stored an id.
	 */
	public String getRegID()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		return prefs.getString("reg-id", "");
	}
	
	/**
	 * Uses TelephonyManager's device id and falls back to Settings.Secure.ANDROID_ID when there is
	 * no TelephonyManager or the id is null or empty. The result goes into the IMEI field, not a
	 * return value.
	 */
	public void getIMEI()
	{
		String identifier = null; 
		TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE); 
		if (tm != null) 
		    identifier = tm.getDeviceId();
		if (identifier == null || identifier .length() == 0) 
		    identifier = Settings.Secure.getString(this.getContentResolver(),
		                          Settings.Secure.ANDROID_ID);
		IMEI = identifier;
	}
	
	/**
	 * Reads Timer, Rotation and CustomSize from the JSON message and starts CustomCamera with
	 * request code 103. The output path is kept in imageFileReciever for onActivityResult. Keys
	 * are read in order and getString throws on the first missing one, so later keys stay "": with
	 * only Timer present, Rotation becomes "0" and CustomSize stays "".
	 */
	public void runTimeSnap(String message)
	{
		// The name is stamped to the second, so two snaps within the same second get the same
		// path.
		String ImageFileName = mutl.imgPath + mutl.DateTimeNow("yyyy-MM-dd-HH-mm-ss") + ".jpg";
		File imageFile = new File(ImageFileName);
		String shotDelay = "";
		String rotation = "";
		String customSize = "";

		try
		{
			JSONObject json = new JSONObject(message);
			shotDelay = json.getString("Timer");
			rotation = json.getString("Rotation");
			customSize = json.getString("CustomSize");
			
		}catch(Exception e){
			mutl.pLog("Time Snap Error(1):" + e.getMessage());
		}
		
		try
		{
			// Creates the empty target file up front; a failure is only logged and the camera is
			// still launched.
			imageFile.createNewFile();
		}catch(IOException ex){
			mutl.pLog("Time Snap Error(2):" + ex.getMessage());
		}

		Uri outputFileUri = Uri.fromFile(imageFile);
		Intent cameraIntent = new Intent(getApplication(), CustomCamera.class);
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
		
		if (rotation.length() == 0)
			rotation = "0";
		if (shotDelay.length() == 0)
			shotDelay = "1";
		
		// The delay is passed as one less than given: Timer "3" becomes 2, the default "1" becomes
		// 0, and "0" stays 0. A non-numeric Timer or Rotation makes valueOf throw here, since no
		// catch surrounds these lines.
		Integer timer = Integer.valueOf(shotDelay);
		if (timer > 0)
			timer = timer - 1;
		
		cameraIntent.putExtra("outputFile", ImageFileName);
		cameraIntent.putExtra("shotDelay",timer);
		cameraIntent.putExtra("Rotation",Integer.valueOf(rotation));
		cameraIntent.putExtra("CustomSize",customSize);
		imageFileReciever = ImageFileName;
		mutl.pLog("Log 2:" + imageFileReciever);
		startActivityForResult(cameraIntent, 103);

	}
	
	
	/**
	 * Wires the activity to the shared application objects and chooses the app file and starting
	 * form. It binds the alert views and buttons, then opens the first form. The app file comes
	 * from the parName extra, or MyApps.makeapp under parPath when that extra is absent. The form
	 * id comes from ParTB's sys params unless a formID extra overrides it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.activity_page_holder);

		mutl.pHolder = this;
		mutl.thisActivity = this;
		getIMEI();
		mutl.pLog("start me");
		Intent pageIntent = getIntent();
		Bundle extras = pageIntent.getExtras(); 
		// Stays "1" on both branches below; the first form always opens record "1".
		String recID = "1";
		
		// The application object holds the shared dbConnDict and bpE; bpE.pageHolder is pointed at
		// this instance, so bpE calls go to the most recently created holder.
		MakeApp mApp = (MakeApp)getApplicationContext();
		this.dbConnDict = mApp.dbConnDict;
		
		mApp.bpE.pageHolder = this;
		this.BPE = mApp.bpE;
		//SET ServerConnector container
		serverConnector.pageHolder = this;
		
		
		if (extras.getString("parName") == null)
		{
			parName = mutl.parPath + "MyApps.makeapp";
			recID = "1";
		}
		else
		{
			parName = extras.getString("parName");
		}
		// Turns an URL-encoded space back into a real one so the same path works for dbConnDict,
		// ParTB and createIfNone.
		parName = parName.replace("%20", " ");
		// Registers the file with dbConnDict before ParTB is built on it, the same order newForm
		// keeps for every view.
		dbConnDict.addToDict(parName, "");
		ParTB dbParams =  new ParTB(this,parName,"1001");
		String formID = dbParams.getSysParams();
		if (extras.containsKey("formID"))
		{
			formID = extras.getString("formID");
		}
		
		setScreenScale();
		
		
		Button btnYes = findViewById(R.id.btnYes);
		Button btnNo = findViewById(R.id.btnNo);
		btnGotIt = findViewById(R.id.btnGotIt);
		
		// Yes answers the pending prompt with "true"; No and Got it share bFalse and answer
		// "false".
		btnYes.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				placePending("true");
				
			}
		});
		OnClickListener bFalse = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				placePending("false");
				
			}
		}; 
		
		btnNo.setOnClickListener(bFalse);
		btnGotIt.setOnClickListener(bFalse);
	    // Creates the static fingerprint handle if needed and logs the device lookup.
	    checkDevice();
	    // These lookups must run before newForm below. onCreate is already on the UI thread, so
	    // newForm's runOnUiThread body runs at once and adds the view to mainLayout immediately.
	    // With guidCollections still empty, the load blacker is not shown for this first form.
	    dAlert = findViewById(R.id.dAlert);
	    msgText = findViewById(R.id.msgText);
	    msgTitle = findViewById(R.id.msgTitle);
	    mainLayout = findViewById(R.id.mainLayout);
	    divYesNo = findViewById(R.id.divYesNo);
	    pbar = findViewById(R.id.progressBar1);
	    logTxt = findViewById(R.id.logTxt);
		
		newForm(parName, formID, recID, "","","","","",false);

		
		
		//IMAGE EFFECT
		handler.postDelayed(runnable, 500);
		
	}
	
	

	/**
	 * Posted to the UI thread because WebView must be driven there; nHeight 480 produces the
	 * script javascript:setBodyHeight(480);.
	 */
	public void setBodyHeight(final WvCustom wv, final int nHeight)
	{

		this.runOnUiThread(new Runnable() {
		       public void run() {
		    	   final String scr = "javascript:setBodyHeight(" + nHeight + ");";

		    	   wv.loadUrl(scr);
		       }
		});		
		
	}
	
	/**
	 * Callable from any thread; the visibility change is posted to the UI thread.
	 */
	public void showHidePbar(final Boolean show)
	{
		this.runOnUiThread(new Runnable() {
		       public void run() {
		    	   if (show)
		    		   pbar.setVisibility(View.VISIBLE);
		    	   else
		    		   pbar.setVisibility(View.GONE);

		       }
		});
		
		
	}

	/**
	 * With showYesNo, shows the in-layout dAlert overlay with Yes/No visible and Got it hidden,
	 * and the answer later arrives through placePending. Otherwise it shows a short toast built
	 * from custom_toast and nothing is answered. The overlay branch touches views directly, so it
	 * must be called on the UI thread.
	 */
	public void showDalert(String title, String message, Boolean showYesNo)
	{

		if (showYesNo)
		{
			msgTitle.setText(title);
			msgText.setText(message);
			dAlert.setVisibility(View.VISIBLE);
			divYesNo.setVisibility(View.VISIBLE);
			btnGotIt.setVisibility(View.GONE);
		}else{
			LayoutInflater inflater = getLayoutInflater();
			View layout = inflater.inflate(R.layout.custom_toast, findViewById(R.id.toast_layout_root));
			TextView text = layout.findViewById(R.id.msgText);
			text.setText(message);
			TextView textT = layout.findViewById(R.id.msgTitle);
			textT.setText(title);
			Toast toast = new Toast(getApplicationContext());
			
			toast.setGravity(Gravity.FILL_HORIZONTAL|Gravity.BOTTOM, 0, 0);
			toast.setDuration(Toast.LENGTH_SHORT);
			toast.setView(layout);
			toast.show();
		}
	}
	/**
	 * Hides the overlay, then passes value to the current form's pending jPrompt. Clearing jPrompt
	 * afterwards means a prompt is answered at most once; later calls only hide the overlay.
	 */
	public void placePending(String value)
	{

		dAlert.setVisibility(View.GONE);
		WvCustom wv = getCurrentForm();
		if (wv.jPrompt != null)
			wv.jPrompt.confirm(value);
		
		wv.jPrompt = null;
	
	}
	
	/**
	 * Linear scan by FormGuid; returns the first match or null.
	 */
	public WvCustom findByGuid(String formGuid)
	{
		WvCustom retValue = null;
		for (int i = 0; i < guidCollections.size(); i++)
		{
			if(guidCollections.get(i).FormGuid.compareTo(formGuid)==0){
				retValue = guidCollections.get(i);
				break;
			}
		}
		return retValue;
	}
	
	/**
	 * Only the first form of pName whose FormID is "1002" is reloaded. It is sent a closeform call
	 * through sendToServer, and a fresh form with the same app, form, record and calling guid is
	 * opened. If no such form exists, nothing happens.
	 */
	public void reloadPage(String pName, String fID)
	{
		WvCustom wv = null;
		for (int i = 0; i < guidCollections.size(); i++)
		{
			if(guidCollections.get(i).ParName.compareTo(pName)==0 && guidCollections.get(i).FormID.compareTo("1002")==0){
				wv = guidCollections.get(i);
				break;
			}
		}	
		if (wv != null)
		{
			String postScript = "sendToServer({method:'closeform'})";
			postScript = "javascript:(function(){" + postScript + "}()) ";
			
			runScript(postScript, wv);
			newForm(wv.ParName, wv.FormID, wv.RecID, "", wv.callingFormGuid, "", "", "", false);
		}
	}
	
	/**
	 * Queues creation of a WvCustom for the given app, form and record. When other forms already
	 * exist, it shows loadBlacker, which animate's listener hides once the new view's animation
	 * ends. Unless the call is for a background form or a template import is running,
	 * clearForClosing first destroys queued views on the calling thread. The view itself is built
	 * in the UI runnable, which marks loadingForm, picks a guid, ensures the app file exists,
	 * registers it with dbConnDict and adds the view to both guidCollections and mainLayout.
	 */
	public void newForm(final String parName, final String formID, final String recID, final String designSection,final String callingFGuid, final String displayType, final String takeShot, final String layOutMode, final Boolean isBGProc)
	{
		//load blacker activator
		if (guidCollections.size() > 0)
			this.runOnUiThread(new Runnable() {

		    	@Override
				public void run(){
				RelativeLayout RootView=findViewById(R.id.loadBlacker);
				RootView.setVisibility(View.VISIBLE);
		    }
		});

		
				
		if (isBGProc == false && runningTemplate == false)
			clearForClosing();

		final PageHolder holder = this;
	    runOnUiThread(new Runnable() {

			@Override
			public void run() {
				loadingForm = true;

				// Regenerates the UUID until no open form already uses it, so FormGuid lookups
				// stay unambiguous.
				String guid = UUID.randomUUID().toString();
				WvCustom wvRet = findByGuid(guid);
				while (wvRet != null)
				{
					guid = UUID.randomUUID().toString();
					wvRet = findByGuid(guid);
				}
				createIfNone(parName);
				dbConnDict.addToDict(parName, "");
				
				WvCustom wv = new WvCustom(holder, parName, formID, recID, guid, designSection, callingFGuid, displayType, takeShot, layOutMode,isBGProc);
				guidCollections.add(wv);
				mainLayout.addView(wv);
			}
		});
		
			

	}
	
	/**
	 * If the app file is missing, copies the bundled New.makeapp asset to that name under parPath.
	 * For example, parPath + "Shop.makeapp" becomes the relative name "Shop.makeapp". A path
	 * outside parPath is passed through whole.
	 */
	public void createIfNone(String maFile)
	{
		File file = new File(maFile);
		if (!file.exists())
		{
			String s = maFile.replace(mutl.parPath, "");
			mutl.copyAssets("New.makeapp", s, mutl.parPath);
		}
	}
	
	/**
	 * Keeps the raw density as screen_size and a damped percentage as screen_scale: any density
	 * above 1.5 loses 30% of the excess. Density 3.0 gives 3.0 - 0.45 = 2.55, so "255". Density
	 * 2.0 gives 1.85, so "185". Density 1.0 stays "100".
	 */
	private void setScreenScale()
	{
		
		float scale = getResources().getDisplayMetrics().density;
		String scaleStr = String.valueOf(scale);
		Float dif1 = (float) (scale - 1.5);
		if (dif1 > 0)
		{
			scale = (float) (scale - (dif1 * 0.3));
		}
		
		Integer scalePercent = Math.round(100 * scale);
		screen_size = scaleStr;
		screen_scale = scalePercent.toString();
			
		
	}
	
	/**
	 * Runs on the UI thread and does nothing for a null view. Each line feed becomes "&#13" and
	 * each carriage return "&#8" before loadUrl, so "a\nb" is loaded as "a&#13b".
	 */
	public void runScript(final String script, final WvCustom wv)
	{
		this.runOnUiThread(new Runnable() {
		       public void run() {
		    		
		    	   
		    	   String scr = script.replace("\n", "&#13").replace("\r", "&#8");
		    	   if (wv != null)
		    		   wv.loadUrl(scr);
		    	  
		       }
		});

		   
	}
	
		
	/**
	 * Never calls super, so the back key does not finish the activity directly. clearForClosing
	 * can still finish it when only a background form remains. The key then hides the log if
	 * shown, otherwise answers an open dialog with "false", otherwise just calls getCurrentForm.
	 */
	@Override
	public void onBackPressed() {
		
		clearForClosing();
		if (logTxt.getVisibility() != View.GONE)
		{
			logTxt.setVisibility(View.GONE);
		}else{
			
			
			if (dAlert.getVisibility() != View.GONE)
			{
				placePending("false");
			}else{
				getCurrentForm();
			}
		}
	}
	
	/**
	 * Walks from the newest entry backwards, skipping background forms and views that are GONE.
	 * INVISIBLE views still count as current. Returns null when every entry is skipped or the list
	 * is empty.
	 */
	public WvCustom getCurrentForm()
	{
		WvCustom ret = null;
		for (int i = guidCollections.size(); i > 0; i--)
		{
			WvCustom wv = guidCollections.get(i-1);
			if (wv.isBGProcess == false)
			{
				if (wv.getVisibility() != View.GONE)
				{
					ret = wv;
					break;
				}
			}
		}
		return ret;
	}

	
	/**
	 * Queues the matching view for destruction and hides it. While a form is loading, the view is
	 * dropped from guidCollections and left in mainLayout for clearForClosing. Otherwise it is
	 * removed from mainLayout but kept in guidCollections. The activity then finishes if no
	 * non-GONE forms remain, or if exactly one remains and the first entry is a background or GONE
	 * view. For example, three forms with two GONE and a background first entry finish.
	 */
	public void closeForm(String formGuid)
	{
		Integer gCount = guidCollections.size();

		for (int i = 0; i <= guidCollections.size()-1; i++)
		{
			final WvCustom wv = guidCollections.get(i);
			if(guidCollections.get(i).FormGuid.compareTo(formGuid)==0){

			   
				forClosing.add(wv);
				if (loadingForm)
				{
					wv.setVisibility(View.GONE);
					guidCollections.remove(i);
					break;
				}else{
					wv.setVisibility(View.GONE);
					mainLayout.removeView(wv);
					if (gCount == 0)
					{
						finish();
					}
				}
				break;
			}
		}
		gCount = guidCollections.size();
		for (int i = 0; i <= guidCollections.size()-1; i++)
		{
			WvCustom wv = guidCollections.get(i);
			if (wv.getVisibility() == View.GONE)
			{
				gCount--;
			}
		}
        
		if(gCount == 1)
		{
			if (guidCollections.get(0).isBGProcess || guidCollections.get(0).getVisibility() == View.GONE)
			{
				finish();
			}
		}
		
		if (gCount == 0)
		{
			finish();
		}
	}
	
	/**
	 * Pulls "script" from the JSON message, or uses "" when the JSON is invalid or lacks it. The
	 * script is run in the form whose guid matches, wrapped in eventRunJS('...'). Backslashes are
	 * doubled before single quotes are escaped, so it's becomes it\'s, and the backslash added for
	 * the quote is not doubled again.
	 */
	public void runScriptToCallingForm(String formGuid, String message)
	{
		Integer gCount = guidCollections.size();
		String scr = "";
		try
		{
			JSONObject json = new JSONObject(message);
						
			if (json.has("script"))
			{
				scr = json.getString("script");
			}
		   
		}catch(JSONException e){}
		
		for (int i = 0; i <= guidCollections.size()-1; i++)
		{
			final WvCustom wv = guidCollections.get(i);
			if(guidCollections.get(i).FormGuid.compareTo(formGuid)==0){
				runScript("javascript:eventRunJS('" + scr.replace("\\", "\\\\").replace("'", "\\'") + "');",wv);
				if (gCount == 0)
				{
					finish();
				}
				break;
			}
		}
	}
	
	/**
	 * Removing while indexing forward skips the entry after each removal, so the outer loop
	 * repeats until a full pass removes nothing. finish is requested as soon as the list becomes
	 * empty, but the loop still completes.
	 */
	public void killapp(String AppName)
	{
		Boolean again = true;
		while (again)
		{
			again = false;
			for (int i = 0; i <= guidCollections.size()-1; i++)
			{
				if(guidCollections.get(i).ParName.compareTo(AppName)==0){
					mainLayout.removeView(guidCollections.get(i));
					guidCollections.remove(i);
					if (guidCollections.size() == 0)
		    		{
		    			finish();
		    		}
					again = true;
				}
		
			}
		}
	}
	
	/**
	 * Removes every form of the app the same way as killapp, without finishing, then reopens the
	 * app at its sys-params form with record "1".
	 */
	public void reloadapp(String AppName)
	{
		Boolean again = true;
		while (again)
		{
			again = false;
			for (int i = 0; i <= guidCollections.size()-1; i++)
			{
				if(guidCollections.get(i).ParName.compareTo(AppName)==0){
					mainLayout.removeView(guidCollections.get(i));
					guidCollections.remove(i);
					again = true;
				}
		
			}
		}
		ParTB dbParams =  new ParTB(this,AppName,"1001");
		String formID = dbParams.getSysParams();
		newForm(AppName, formID, "1", "", "", "", "","",false);			
	}
	
	/**
	 * Replaces the caller form with a fresh copy. The caller is queued before newForm, so
	 * newForm's clearForClosing detaches and destroys it at once unless a template import is
	 * running. On the UI thread the new view is added before the old one is removed; removal is by
	 * object, so the shifted index does not matter.
	 */
	public void reloadCaller(String callerGuid, WvCustom wv)
	{
		loadingForm = true;
		for (int i = 0; i <= guidCollections.size()-1; i++)
		{
			if(guidCollections.get(i).FormGuid.compareTo(callerGuid)==0){
				forClosing.add(guidCollections.get(i));
				WvCustom callerWV = guidCollections.get(i);
				newForm(callerWV.ParName, callerWV.FormID, callerWV.RecID, "", callerWV.callingFormGuid, "", "","",false);
				guidCollections.remove(callerWV);
				break;
			}
	
		}
		
				
	}	
	
	/**
	 * Rebuilds only the first visible form with this form id, using the same queue, recreate and
	 * remove order as reloadCaller.
	 */
	public void reloadByForm(String form_id)
	{
		loadingForm = true;
		for (int i = 0; i <= guidCollections.size()-1; i++)
		{
			
			WvCustom callerWV = guidCollections.get(i);
			if(callerWV.FormID.compareTo(form_id)==0 && callerWV.getVisibility() != View.GONE){
				forClosing.add(guidCollections.get(i));
				newForm(callerWV.ParName, callerWV.FormID, callerWV.RecID, "", callerWV.callingFormGuid, "", "","",false);
				guidCollections.remove(callerWV);
				
				break;
			}
	
		}
						
	}
	
	 /**
	  * Rotates by the EXIF orientation for 90, 180 and 270. NORMAL and every other value fall
	  * through to the default and return the bitmap unchanged. Any exception, such as an
	  * unreadable file, is logged and the input bitmap is returned.
	  */
	 public Bitmap picRotator(String photoPath, Bitmap bitmap)
	 {
		 
		 try
		 {
			 ExifInterface ei = new ExifInterface(photoPath);
			 int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

			 switch(orientation) {
			     case ExifInterface.ORIENTATION_ROTATE_90:
			    	 bitmap = rotateImage(bitmap, 90);
			    	 break;

			     case ExifInterface.ORIENTATION_ROTATE_180:
			    	 bitmap = rotateImage(bitmap, 180);
			    	 break;

			     case ExifInterface.ORIENTATION_ROTATE_270:
			    	 bitmap = rotateImage(bitmap, 270);
			    	 break;

			     case ExifInterface.ORIENTATION_NORMAL:

			     default:
			    	 mutl.pLog("no rotate");
			 }		 
		 }catch(Exception ex){
			 mutl.pLog("rotating error:");
		 }
		 return bitmap;
	 }
	 
	  /**
	   * Returns a new filtered bitmap; for 90 and 270 its width and height are swapped relative to
	   * the source.
	   */
	  public Bitmap rotateImage(Bitmap source, float angle) {
		 Matrix matrix = new Matrix();
		 matrix.postRotate(angle);
		 Bitmap retVal = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
		 return retVal;
	 }
	 
	 /**
	  * Any result other than RESULT_OK answers the pending prompt with "", so callers see an empty
	  * string on cancel. Codes 101 and 102 base64-encode a picked image, using 150 and 500 as
	  * getBase64's size argument. Code 103 encodes the CustomCamera photo from runTimeSnap and
	  * deletes it. Code 104 returns a picked file as filename plus data JSON.
	  */
	 @Override
	 public void onActivityResult(int requestCode, int resultCode, Intent data) 
	 {
	     super.onActivityResult(requestCode, resultCode, data);
	     mutl.pLog("back me");
	     if(resultCode != Activity.RESULT_OK)
	     {
	    	 placePending("");
	     }else{
	    	 switch(requestCode) { 
	    	 case 101 :
	    		 
	                    
	    	 	    String filePath = getPathFromUri(data);
	                String b64 = mutl.getBase64(filePath, 150,false);
	                placePending(b64);
		    	 
	    	 	break;
		    	 
	    	 case 102:

	                String filePath2 = getPathFromUri(data);
	                mutl.pLog("upload 1");
	                String b642 = mutl.getBase64(filePath2, 500,false);
	                mutl.pLog("upload 2");
	                placePending(b642);
	                
	    	 	break;
		    	 
	    	 case 103:

	    		 String b643 = mutl.getBase64(imageFileReciever, 500,true);
	    		 placePending(b643);
	    		 mutl.delFile(imageFileReciever);	    		 
	    		 
	    		 
	    		 
	    	 	break;
		    case 104:
		    	String filePath3 = data.getData().getPath();
                Uri uri = data.getData();
                
                File myFile = new File(filePath3);
                // Size is in whole KB, and the limit is 10240 KB. A file of 10,485,761 bytes
                // rounds down to 10240 and is accepted; one of 10,486,784 bytes is 10241 and
                // rejected. A rejected file still answers with its filename and empty data.
                long fileSize = myFile.length() / 1024;
                
                
                String b644 = "";
                if (fileSize > 10240)
                {
                	showDalert("File Error","Maximum of 10MB per file",false);
                }else{
                	b644 = mutl.fileTo64(filePath3, uri);
                }
                // The template string uses unquoted keys, which JSONObject accepts. If building
                // the JSON fails, this literal with empty values is what gets returned.
                String fData = "{filename:'',data:''}";
                String filename = uri.getLastPathSegment();
                
                try
                 {
                	JSONObject j = new JSONObject(fData);
                	j.put("filename", filename);
                	j.put("data", b644);
                	fData = j.toString();
                
	             }catch(Exception e){
	            	mutl.pLog("File Upload Error:" + e.getMessage());
	             }
                
               placePending(fData);
	    		 
	    		 
	    		 
	    	 	break;
	    	 }
	    	 
	     }
	    
	    
	 }
	 
	 /**
	  * Resolves the picked content URI to a file path by querying the MediaStore DATA column and
	  * reading the first row.
	  */
	 private String getPathFromUri(Intent data)
	 {
	                // Let's read picked image data - its URI
	                Uri pickedImage = data.getData();
	                // Let's read picked image path using content resolver
	                String[] filePath = { MediaStore.Images.Media.DATA };
	                Cursor cursor = getContentResolver().query(pickedImage, filePath, null, null, null);
	                cursor.moveToFirst();
	                int columnIndex = cursor.getColumnIndex(filePath[0]);
	                String imagePath = cursor.getString(columnIndex);
	                cursor.close();
	                return imagePath;	 
	 }
	
	 /**
	  * Posts to the UI thread, so it may be called from background code.
	  */
	 public void hidePB()
	 {
		 this.runOnUiThread(new Runnable() {
		       public void run() {
		    	   
		    	   pbar.setVisibility(View.GONE);
		    	   
		    	   
		       }
		});			 
	 }

	 /**
	  * Touches the view directly and so must run on the UI thread.
	  */
	 public void showLog()
	 {
		 logTxt.setVisibility(View.VISIBLE);
	 }
	 
	/**
	 * Expects JSON with phone and msg. "ok" means sendTextMessage returned without throwing, not
	 * that the message was delivered. Bad JSON, a missing key or a send exception returns "error"
	 * and shows a toast.
	 */
	public String sendSMSNow(String message)
	{
		String retValue = "ok";
		try{
			JSONObject json = new JSONObject(message);
			SmsManager smsManager = SmsManager.getDefault();
			smsManager.sendTextMessage(json.getString("phone"), null, json.getString("msg"), null, null);
		}catch(Exception e){
			retValue = "error";
			showDalert("Message Error","Message Not Sent",false);
			mutl.pLog("Error");
		}
		
		return retValue;
		
	}
	 
	 /**
	  * The message's type must parse as an integer or the call returns after logging. 18, 19 and
	  * 20 map to the raw resources click, ding and error2. Any other number keeps its digits as
	  * the resource name, so "7" looks up a raw resource named 7. The player releases itself when
	  * playback completes.
	  */
	 public void eventSetSound(String SoundType)
	 {
		 String typeSound = "";
		 try {
		    JSONObject json = new JSONObject(SoundType);
		    if(json.has("type"))
		    {
		    	typeSound = json.getString("type");
		    }
		 }catch (JSONException e) {}
		 int type;
		 try {
			 type = Integer.parseInt(typeSound);
		 } catch (NumberFormatException e) {
			 mutl.pLog("Sound type error:" + SoundType);
			 return;
		 }
		 
		 switch (type) {

     case 18:
    	 typeSound = "click";
          break;
     case 19:
     	typeSound = "ding";
           break;
         case 20:
        	typeSound = "error2";
              break;

         default: break;
     }
		 
		 
		 
		 // look up the raw sound resource by name
		 int rawId = this.getResources().getIdentifier(typeSound, "raw", this.getPackageName());

		 MediaPlayer mp = MediaPlayer.create(this, rawId);

		 mp.setOnCompletionListener(new OnCompletionListener() {
		     public void onCompletion(MediaPlayer mp) {
		         mp.release(); 
		     }
		 });

		 mp.start();
		 
		 
		 
	 }

	/**
	 * Captures the whole window, writes it as a quality-50 JPEG to screenshot.jpg on external
	 * storage and reads it back as base64 with 100 as the size argument. It deletes the file and
	 * stores the text in DT_1003.F_103 for record fID of the app pName. Any failure, including
	 * database errors, is only logged.
	 */
	public void takeScreenshot(String pName, String fID)
	{
	    try {
	        // image naming and path  to include sd card  appending name you choose for file
	        String mPath = Environment.getExternalStorageDirectory().toString() + "/screenshot.jpg";
	        mutl.delFile(mPath);
	 
	        // create bitmap screen capture
	        View v1 = getWindow().getDecorView().getRootView();
	        v1.setDrawingCacheEnabled(true);
	        // createBitmap copies the cache, so the image survives the drawing cache being turned
	        // off on the next line.
	        Bitmap bitmap = Bitmap.createBitmap(v1.getDrawingCache());
	        v1.setDrawingCacheEnabled(false);
	        
	        File imageFile = new File(mPath);
	 
	        FileOutputStream outputStream = new FileOutputStream(imageFile);
	        int quality = 50;
	        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
	        outputStream.flush();
	        outputStream.close();

	        String b64 = mutl.getBase64(mPath, 100,false);
	        mutl.delFile(mPath);
	        String sql = "Update DT_1003 set F_103='" + b64 + "'where rec_id=" + mutl.Q(fID);
	        ParTB dbParams =  new ParTB(this,pName,"3003");
	        dbParams.getFromData = true;
	        dbParams.rawSql("DT_1003", sql,false);
	        
	    } catch (Throwable e) {
	        // Several errors may come out of file handling or the database
	    	mutl.pLog(e.getMessage());
	    }
	}

	/**
	 * An empty DispType means 0; non-numeric text throws. 2 slides in from the left, 3 uses
	 * righttoleft, 4 topdrawer, 5 bottomdrawer and 6 fades in. Every other value, including 0 and
	 * 1, uses bottomdrawer. The listener hides loadBlacker when the animation ends, undoing what
	 * newForm showed.
	 */
	public void animate(WebView view, String DispType)
	{
		int dType = Integer.valueOf(DispType.length() == 0 ? "0" : DispType);
		
		Animation.AnimationListener aL = new Animation.AnimationListener() {
	
		@Override
		public void onAnimationEnd(Animation arg0) {
			if (guidCollections.size() > 0)
			{
				RelativeLayout RootView=findViewById(R.id.loadBlacker);
				RootView.setVisibility(View.GONE);
			}
			
		}
	
		@Override
		public void onAnimationRepeat(Animation arg0) {
			mutl.pLog("Repeat Anim");
			
		}
	
		@Override
		public void onAnimationStart(Animation arg0) {
			
		}
		};
		switch (dType) {
		case 2: Animation animation = AnimationUtils.loadAnimation(getBaseContext(), android.R.anim.slide_in_left);
				animation.setAnimationListener(aL); 
				view.startAnimation(animation);
				break;
		case 3: Animation animation3 = AnimationUtils.loadAnimation(getBaseContext(), R.animator.righttoleft);
				animation3.setAnimationListener(aL); 
		 		view.startAnimation(animation3);
		 		break;
		case 4: Animation animation4 = AnimationUtils.loadAnimation(getBaseContext(), R.animator.topdrawer);
				animation4.setAnimationListener(aL); 
				view.startAnimation(animation4);
				break;
		case 5: Animation animation5 = AnimationUtils.loadAnimation(getBaseContext(), R.animator.bottomdrawer);
				animation5.setAnimationListener(aL); 
				view.startAnimation(animation5);
				break;	
		case 6: Animation animation6 = AnimationUtils.loadAnimation(getBaseContext(), android.R.anim.fade_in);
				animation6.setAnimationListener(aL); 
				view.startAnimation(animation6);
				break;
		default: Animation animationd = AnimationUtils.loadAnimation(getBaseContext(), R.animator.bottomdrawer);
				 animationd.setAnimationListener(aL); 
				 view.startAnimation(animationd);
				 break;
		}
	}

	

	/**
	 * Resets loadingForm, detaches and destroys every queued view, then empties the queue. If a
	 * single form is left and it is a background process, the activity finishes.
	 */
	private void clearForClosing()
	{
		loadingForm = false;

		for (int i = 0; i < forClosing.size(); i++)
		{
			
			WvCustom wv = forClosing.get(i);
			if (wv != null)
			{
				mainLayout.removeView(wv);
				wv.destroy();
			}
		}
		forClosing.clear();
		
		
		if (guidCollections.size() == 1 && guidCollections.get(0).isBGProcess)
		{
			mutl.pLog("finish called");
			finish();
		}
	}
	
    /**
     * Creates the static handle on first call. The UFA_FindDevice outcome is only logged and does
     * not change the returned value.
     */
    public Boolean checkDevice()
    {
	    if(mBioMiniHandle == null)
	    {
	    	mBioMiniHandle  = new BioMiniAdnroid(this);
	    }
    	
    	if (mBioMiniHandle == null)
    		mutl.pLog("No Bioemetrics Device Present");
    	else{
    		int ufa_res = mBioMiniHandle.UFA_FindDevice();
    		String errmsg = mBioMiniHandle.UFA_GetErrorString(ufa_res);
    		
    		mutl.pLog("checkDevice: " + errmsg);
    	}
    	return mBioMiniHandle != null;
    }
    
    /**
     * Runs UFA_Init once per PageHolder instance; its result is only logged.
     */
    private void initDevice()
    {
    	if (bioInitialize == false)
    	{
    		int ufa_res = mBioMiniHandle.UFA_Init();
    		String Serial = null;
    		String errmsg = mBioMiniHandle.UFA_GetErrorString(ufa_res);
    		
    		mutl.pLog("InitDevice: " + errmsg + " Serial: "  + Serial);
    		bioInitialize = true;
    	}
    }

	/**
	 * Turns an 8-bit grayscale capture into an ARGB_8888 bitmap, JPEG-encodes it at quality 100
	 * and stores the base64 in lastFingerImage. The work runs through runOnUiThread, so a capture
	 * made on the UI thread updates lastFingerImage before captureFinger returns. From another
	 * thread it is posted, and the older value may be returned.
	 */
	private final IBioMiniCallback mBioMiniCallbackHandler = new IBioMiniCallback()
	{
		 public void onCaptureCallback(final byte[] capturedimage, int width,int height, int resolution, boolean bfingeron)
		 {
			 mutl.pLog("onCaptureCallback called! width:" + width + " height:" + height + " fingerOn:"  + bfingeron);
			 runOnUiThread(new Runnable()
			 {
				 public void run()
				 {
			         // Four bytes per pixel in R, G, B, A order, as copyPixelsFromBuffer expects
			         // for ARGB_8888. A 2x1 image needs 8 bytes, and gray 0x40 becomes 40 40 40
			         // FF.
			         byte[] Bits = new byte[width * height * 4];
			         for (int i = 0; i < width * height; i++)
			         {
			             Bits[i * 4 + 2] = Bits[i * 4 + 1] = Bits[i * 4] = capturedimage[i]; // copy the gray value into each colour channel
			             Bits[i * 4 + 3] = -1;// 0xff, that's the alpha.
			         }

			         Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			         bm.copyPixelsFromBuffer(ByteBuffer.wrap(Bits));
			         ByteArrayOutputStream baos = new ByteArrayOutputStream();
				         
			         bm.compress(Bitmap.CompressFormat.JPEG,100, baos);
			         bm.recycle();
					 
			         String b64 = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
			         lastFingerImage = b64;
				 }
			 }
		);
	  }

	  public void onErrorOccurred(String str) {} // not used
	};
	
	    
	/**
	 * Captures one frame into a buffer sized width times height of the slim sensor. On success,
	 * the callback encodes it and updates lastFingerImage. On failure, the error is logged and
	 * whatever lastFingerImage already held is returned, possibly "" or an earlier capture.
	 */
	private String captureFinger()
	{
    	byte[] pImage = new byte[mBioMiniHandle.BIOMINI_SLIM_WIDTH*mBioMiniHandle.BIOMINI_SLIM_HEIGHT];
        int ufa_res = mBioMiniHandle.UFA_CaptureSingle(pImage);
        if( ufa_res == mBioMiniHandle.UFA_OK )
        {
        	mBioMiniCallbackHandler.onCaptureCallback(pImage, mBioMiniHandle.BIOMINI_SLIM_WIDTH, mBioMiniHandle.BIOMINI_SLIM_HEIGHT, 500,true);
        	 
        }
        else{
        	String errmsg = mBioMiniHandle.UFA_GetErrorString(ufa_res);
        	mutl.pLog("error:" + errmsg);
        }
	
		
		return lastFingerImage;
	
	}
	
	/**
	 * Extracts a template from the device's last capture and compares it against each row of
	 * DT_<tableID> matching filter. Each fieldID value is expected to be JSON with size and base64
	 * value, as setBioEnrollee builds. The first match returns a one-element JSON array holding
	 * all of that row's columns as strings. No match returns "[]" and a failed extraction returns
	 * "". Empty fields and rows with bad JSON are skipped.
	 */
	public String validateFinger(String tableID, String ParName, String fieldID, String filter)
	{
		String retValue = "[]";
    	mutl.pLog(tableID);

		byte[] targetTemplate = new byte[mBioMiniHandle.MAX_TEMPLATE_SIZE];
		// Single-value out parameters; only index 0 is read after each call.
		int[] targetTemplateSize = new int[4];
		int[] nVerificationResult = new int[4];
		int[] nquality = new int[4];
		int ufa_res = mBioMiniHandle.UFA_ExtractTemplate(targetTemplate, targetTemplateSize, nquality, mBioMiniHandle.MAX_TEMPLATE_SIZE);
		
		if( ufa_res != mBioMiniHandle.UFA_OK )
		{
			String errmsg = mBioMiniHandle.UFA_GetErrorString(ufa_res);
			mutl.pLog("ControlBio Error: " + errmsg);
			return "";
	    }
		
		ParTB dbParams =  new ParTB(this,ParName,"3001");
    	dbParams.getFromData = true;
    	dbParams.openByWhere("DT_" + tableID, filter, "", "");
    	dbParams.db_rs.moveToFirst();
		while (dbParams.db_rs.isAfterLast() == false)
		{
			String fStr = dbParams.retValueString(fieldID);
			
			if (fStr != null)
				if (fStr.length() > 0)
				{
					try {
						JSONObject jnBio = new JSONObject(fStr);
						int enSize = jnBio.getInt("size");
						String s = jnBio.getString("value");
						byte[] b = Base64.decode(s, Base64.DEFAULT);
						mBioMiniHandle.UFA_Verify(b, enSize,targetTemplate,targetTemplateSize[0],nVerificationResult);
						if (nVerificationResult[0] == 1)
						{
							JSONObject jsonRow = new JSONObject();
							for (int i = 0; i < dbParams.db_rs.getColumnCount(); i++){
							    String FName = dbParams.db_rs.getColumnName(i);
							    String value = dbParams.retValueString(FName);
							    jsonRow.put(FName, value);
							}
							JSONArray result = new JSONArray();
							result.put(jsonRow);		
							dbParams.DBClose();
							return result.toString();
						}
							
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
			dbParams.db_rs.moveToNext();
		}		
		dbParams.DBClose();
		
		return retValue;
	}

	/**
	 * Initialises the device once and always captures a finger first. With action "validate", the
	 * capture is matched against the table and field named in the message, within wv's app. Any
	 * other action enrolls it: if capture produced no image the result is "{}"; otherwise the
	 * extracted template is returned as value, size and src. On an extraction error the result is
	 * also "{}".
	 */
	public String controlBio(String message, WvCustom wv)
	{
		String retValue = "{}";
		initDevice();
		JSONObject json = new JSONObject();

		String action = mutl.getJsonFieldString("controlbio", message, "action");
		final int ItemCount = 50;
		byte[][] enrollee = new byte[ItemCount][mBioMiniHandle.MAX_TEMPLATE_SIZE];
		int[][] enrolleeSize = new int[ItemCount][4];
		int[] nquality = new int[4];
		
		String src = captureFinger();
		
		if (action.equals("validate"))
		{
			String tableID = mutl.getJsonFieldString("controlbio", message, "TargetTable");
			String fID = mutl.getJsonFieldString("controlbio", message, "fingerPrintField");
			String filter = mutl.getJsonFieldString("controlbio", message, "filter");
			retValue = validateFinger(tableID, wv.ParName, fID, filter);
		}else{
			
			if (src.length() == 0)
			{
				mutl.pLog("No Image Captured");
			}else{
				int ufa_res = mBioMiniHandle.UFA_ExtractTemplate(enrollee[0], enrolleeSize[0], nquality, mBioMiniHandle.MAX_TEMPLATE_SIZE);
		    	if( ufa_res != mBioMiniHandle.UFA_OK )
		    	{//error!
		    		String errmsg = mBioMiniHandle.UFA_GetErrorString(ufa_res);
		    		mutl.pLog("ControlBio Error: " + errmsg);
		    		
		    	}else{
		    		JSONObject jEN = setBioEnrollee(enrollee[0], enrolleeSize[0][0]);
		    		try {
		    			jEN.put("src",src);
		    			
					} catch (JSONException e) {
						e.printStackTrace();
					}

		    		retValue = jEN.toString();
		    	}
				
			}
		}
		
		return retValue;
	}
	
	/**
	 * Encodes the whole template buffer with Base64.DEFAULT, the same flag validateFinger decodes
	 * with. The real length is stored as size so UFA_Verify reads only that many bytes.
	 */
	private JSONObject setBioEnrollee(byte[] en, int enSize)
	{
		String b64En = Base64.encodeToString(en, Base64.DEFAULT);
		JSONObject jnBio = new JSONObject();
		try {
			jnBio.put("value", b64En);
			jnBio.put("size", enSize);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jnBio;
	}
	

	
	/**
	 * Arguments are passed to the task by position: url, destination path, title, and a download
	 * type that must parse as an integer.
	 */
	public void downloadFileNow(String url, String dest, String ParTitle, String downloadType)
	{


	
	        new DownloadFileFromURL().execute(url,dest,ParTitle,downloadType);
	
	}
	
    /**
     * Builds the horizontal 0 to 100 progress dialog for id 0 and shows it; other ids get no
     * dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case progress_bar_type: // we set this to 0
            pDialog = new ProgressDialog(this);
            pDialog.setMessage("Downloading file. Please wait...");
            pDialog.setIndeterminate(false);
            pDialog.setMax(100);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.setCancelable(true);
            pDialog.show();
            return pDialog;
        default:
            return null;
        }
    }    		
	
	/**
	 * Shows the progress dialog, downloads to the destination path in the background, then acts on
	 * the download type. Type 1 registers a title in MyApps.makeapp and reloads that app. Type 2
	 * imports form templates from the downloaded database into wvTemplateCaller. UI work is posted
	 * back with runOnUiThread.
	 */
	public class DownloadFileFromURL extends AsyncTask<String, String, String> {
		
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showDialog(progress_bar_type);
        }

        
        @Override
        protected String doInBackground(String... param) {
            int count;
            try {
                URL url = new URL(param[0]);
                String dest = param[1];
                String ParTitle = param[2];
                Integer downloadType = Integer.valueOf(param[3]);
                URLConnection conection = url.openConnection();
                conection.connect();
                // getting file length
                int lenghtOfFile = conection.getContentLength();

                // input stream to read file - with 8k buffer
                InputStream input = new BufferedInputStream(url.openStream(), 8192);

                // Output stream to write file
                OutputStream output = new FileOutputStream(dest);

                byte data[] = new byte[1024];

                long total = 0;

                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    // After this onProgressUpdate will be called
                    if (lenghtOfFile > 0) publishProgress(""+(int)((total*100)/lenghtOfFile));

                    // writing data to file
                    output.write(data, 0, count);
                }

                // flushing output
                output.flush();

                // closing streams
                output.close();
                input.close();
                switch(downloadType)
                {
	                case 1:
	                	ParTB dbParams =  new ParTB(serverConnector.pageHolder,mutl.parPath + "MyApps.makeapp","3001");
	                	// The new rec_id is the current row count plus one: four rows give 5. The
	                	// title is quoted through mutl.Q, and the other three fields are empty.
	                	Integer appCount = dbParams.getRecCount("DT_3002") + 1;
	                	String sql = "Insert into DT_3002 (rec_id,F_3002,F_3003,F_3004,F_3005) values(" + appCount + "," + mutl.Q(ParTitle) + ",'','','')";	
	                	
	                	dbParams.rawSql("DT_3002", sql,false);
	                	
	                	runOnUiThread(new Runnable(){
		                	@Override
		                	public void run(){
		                	
                		reloadapp(mutl.parPath + "MyApps.makeapp");
		                	
		                	}
	                	});
	                	
	                	
	                	break;
	                	
	                case 2:
		            	
		            	runOnUiThread(new Runnable(){
		            		@Override
		            		public void run(){
		            			extractPageTemplate(dest);
		            		}
		            	});
		    			break;
                }
                

            } catch (Exception e) {
                Log.e("Error: ", "" + e.getMessage());
            }

            return null;
        }
        
        /**
         * Runs on the UI thread with runningTemplate set, so the newForm triggered by reloadByForm
         * does not clear the queue mid-import. For every DT_1003 row in the downloaded database,
         * it gathers that form's row, its DT_1004 sections and the DT_1005 objects in those
         * sections. The bundle goes to addFromTemplate in wvTemplateCaller. Afterwards it closes
         * and deletes the file, rebuilds the visible form "1002" and retires the caller view.
         */
        private void extractPageTemplate(String dest)
        {
        	runningTemplate = true;
        	dbConnDict.addToDict(dest, "");
        	

        	// A second ParTB on the same file lets getTbF open and close its own cursors without
        	// moving the outer DT_1003 cursor.
        	ParTB dbParams2 =  new ParTB(serverConnector.pageHolder,dest,"3001");
        	dbParams2.getFromData = true;
        	ParTB dbParams =  new ParTB(serverConnector.pageHolder,dest,"3001");
        	dbParams.getFromData = true;
        	dbParams.openByWhere("DT_1003", "", "", "");
        	dbParams.db_rs.moveToFirst();
        	while (dbParams.db_rs.isAfterLast() == false)
        	{
        		String fID = dbParams.RecID().toString();
        		// Selects objects whose F_19 points at a section belonging to this form.
        		String objCond = " F_19 in (SELECT rec_id FROM DT_1004 where F_14='" + fID + "')";
        		JSONArray tpForms = getTbF(dbParams2, "DT_1003", "rec_id=" + fID);
        		JSONArray tpSections = getTbF(dbParams2, "DT_1004", "F_14="  + fID);
        		JSONArray tpObjects = getTbF(dbParams2, "DT_1005", objCond);
        		
        		JSONObject tps = new JSONObject();
        		try {
        			tps.put("tpForms", tpForms);
        			tps.put("tpSections", tpSections);
        			tps.put("tpObjects", tpObjects);
                    
                  } catch (Exception e) {}   
        		
        		// The JSONObject's text form is spliced in directly as a JavaScript object literal
        		// argument.
        		runScript("javascript:addFromTemplate(" + tps + ");", wvTemplateCaller);
        		
        		dbParams.db_rs.moveToNext();
        	}
        	dbConnDict.closeConnection(dest);
        	mutl.delFile(dest);
        	reloadByForm("1002");
        	forClosing.add(wvTemplateCaller);
        	guidCollections.remove(wvTemplateCaller);
			
			if (wvTemplateCaller == null)
			{
				mutl.pLog("Stage null:");
			}else{
				mutl.pLog("try TemplateCaller:" + wvTemplateCaller.FormID);
				wvTemplateCaller.setVisibility(View.INVISIBLE);
			}
        	
        	
        			
        	
        	runningTemplate = false;
        	
        	
        }
        
        /**
         * Reopens the given table with cond and turns each row into an object of column name to
         * string value, then closes. On error it logs and returns the rows gathered so far.
         */
        private JSONArray getTbF(ParTB dbParams, String tbID,String cond)
    	{
    		dbParams.openByWhere(tbID, cond, "", "");
    		
    		JSONArray result = new JSONArray();
    		
    	    try {
    	        for(dbParams.db_rs.moveToFirst(); !dbParams.db_rs.isAfterLast(); dbParams.db_rs.moveToNext()) {
    	            JSONObject jsonRow = new JSONObject();
    	            for (int i = 0; i < dbParams.db_rs.getColumnCount(); i++){
    	                String FName = dbParams.db_rs.getColumnName(i);
    	                String value = dbParams.retValueString(FName);
    	                jsonRow.put(FName, value);
    	                
    	            }
    	            result.put(jsonRow);
    	        }
    	        dbParams.DBClose();
    	    } catch (Exception e) {
    	              mutl.pLog("Error gettbf:" + e.getMessage());
    	    }   		
    		
    		return result;
    	}

        /**
         * Updating progress bar
         * */
        protected void onProgressUpdate(String... progress) {
            // setting progress percentage
            pDialog.setProgress(Integer.parseInt(progress[0]));

       }

        
        /**
         * Runs whether or not the download succeeded, because doInBackground always returns null,
         * so the dialog is always dismissed.
         */
        @Override
        protected void onPostExecute(String file_url) {
            // dismiss the dialog after the file was downloaded
            dismissDialog(progress_bar_type);
       }

    }
	
}
