/*
 * Downloads a zipped HTML game described by the JSON in the intent's "data" extra, unpacks it into
 * app-private storage and runs its index.html in a WebView. The page calls native code by
 * navigating to a URL containing "gateway?". Its action and data pairs drive sounds, exit, sharing
 * through a Facebook dialog or an interstitial ad, or a POST to the server whose reply returns
 * through the page's gateway_receive function. Download, unzip and load run strictly in that
 * order, each started from the previous AsyncTask's onPostExecute. Share completions wait in
 * mInitializeAction until the game's "init" action is answered.
 */
package com.synerio.recargasnauta.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyZone;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.synerio.recargasnauta.R;
import com.synerio.recargasnauta.RecargaNautaApp;
import com.synerio.recargasnauta.utils.ClientUtils;
import com.synerio.recargasnauta.utils.Constants;
import com.synerio.recargasnauta.utils.DigestUtils;
import com.synerio.recargasnauta.utils.GsonServerDateAdapter;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

public class GameActivity extends Activity {
	private WebView mWebView;
	private View mStatusView;

	private View mStatusActivityIndicatorView;
	private TextView mStatusMessageView;
	/**
	 * Parsed once in onCreate. "name" picks both the zip file and the extraction folder, "url" is
	 * the download source, and "icon" and "description" feed the share preview, each with a
	 * fallback when null.
	 */
	private Map<String, String> mGameDescription;
	/**
	 * Players still running, keyed by the sound path relative to the game folder. A player removes
	 * and releases itself on completion, so only unfinished ones remain here.
	 */
	private Map<String, MediaPlayer> mSounds;
	/**
	 * Created in setupActivity. Every request is tagged with the class name so onStop can cancel
	 * pending ones, and onDestroy stops the queue.
	 */
	private RequestQueue requestQueue;
	private ShareDialog mShareDialog;
	private CallbackManager mCallbackManager;
	/**
	 * Null until the ad listener's onRequestFilled sets it, and set back to null by
	 * requestNewInterstitial. shareAd refuses to go on while it is null.
	 */
	private AdColonyInterstitial mInterstitial;
	private AdColonyInterstitialListener mListener;
	/**
	 * mIntertitialVisited is set when the shown ad is clicked, and mProcessIntertitial when it
	 * opens. Both are mirrored under "game." keys in the ClientUtils store and read back in
	 * onResume, because they change while the ad is on screen.
	 */
	private Boolean mIntertitialVisited = Boolean.FALSE;
	private Boolean mProcessIntertitial = Boolean.FALSE;
	/**
	 * Becomes true once any action reply has been parsed, even one reporting an error. Until then
	 * share completions are deferred instead of sent.
	 */
	private Boolean mInitialized = Boolean.FALSE;
	/**
	 * Holds "fb" or "ad" when a share finished before the game was initialized. The reply to the
	 * "init" action consumes it, and onSaveInstanceState keeps it across recreation.
	 */
	private String mInitializeAction = null;
	
	@Override
	public void onSaveInstanceState(Bundle outState){
		// App-wide user settings are saved here too so onRestoreInstanceState can put them back
		// into the application object. Null strings are skipped, and a missing key on restore
		// means nothing is restored for it.
		super.onSaveInstanceState(outState);
		Log.d(Constants.LOG_TAG, "onSaveInstanceState: "+getClass().getName());
		RecargaNautaApp app = (RecargaNautaApp) getApplication();
		
		// save things
		if(app.getSendBalanceCountry()!=null)
			outState.putString(Constants.kBALANCE, app.getSendBalanceCountry());
	
		if(app.getMyMobile()!=null)
			outState.putString(Constants.kMOBILE, app.getMyMobile());
		
		if(app.getMyName()!=null)
			outState.putString(Constants.kNAME, app.getMyName());

		outState.putInt(Constants.kSALDO, app.getMySMS());
		outState.putBoolean(Constants.kLIKE_REQUIRED, app.getLikeRequired());
		
		// Keeps a deferred share across recreation. mInitialized is not saved, so a recreated
		// activity waits for "init" again before sending the share.
		if(mInitializeAction!=null){
			outState.putString("mInitializeAction", mInitializeAction);
		}
	}
	
	@Override
	public void onRestoreInstanceState(Bundle inState){
		super.onRestoreInstanceState(inState);
		Log.d(Constants.LOG_TAG, "onRestoreInstanceState: "+getClass().getName());
		RecargaNautaApp app = (RecargaNautaApp) getApplication();
		
		// restore savedInstanceState
		if(inState.getString(Constants.kNAME)!=null)
			app.setMyName(inState.getString(Constants.kNAME));
			
	
		if(inState.getString(Constants.kBALANCE)!=null)
			app.setSendBalanceCountry(inState.getString(Constants.kBALANCE));
		
		if(inState.getString(Constants.kMOBILE)!=null)
			app.setMyMobile(inState.getString(Constants.kMOBILE));
		// getInt and getBoolean return 0 and false for absent keys, so these two always overwrite
		// the application values.
		app.setMySMS(inState.getInt(Constants.kSALDO));
		app.setLikeRequired(inState.getBoolean(Constants.kLIKE_REQUIRED));
		
		Log.d(Constants.LOG_TAG, "Restored settings: "+app);
		// Null when nothing was deferred, which matches the field's default.
		mInitializeAction = inState.getString("mInitializeAction");	
	}
	
	@Override
	protected void onPause() {
		super.onPause();

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		ClientUtils.resume(this);
		// The flags are read from the store rather than trusted in memory, because the ad listener
		// wrote them through ClientUtils.store while the ad was showing.
		mIntertitialVisited = ClientUtils.storeBoolean("game.mIntertitialVisited");
		mProcessIntertitial = ClientUtils.storeBoolean("game.mProcessIntertitial");
		
		
		Log.d(Constants.LOG_TAG, "Restoring process ad: "+mProcessIntertitial+", Visited: "+mIntertitialVisited);
		Log.d(Constants.LOG_TAG, "Game initialized? "+mInitialized);
		if(mProcessIntertitial){
			// Both keys are cleared first so the same ad view is reported only once, even if
			// onResume runs again.
			ClientUtils.removeStore("game.mIntertitialVisited");
			ClientUtils.removeStore("game.mProcessIntertitial");
			
			// shareAdCompleted must run before requestNewInterstitial, which resets
			// mIntertitialVisited to false. If the game has not answered "init" yet, the report
			// waits in mInitializeAction as "ad".
			if(mInitialized){
				shareAdCompleted();
				requestNewInterstitial();
			}else{
				mInitializeAction = "ad";
			}
		}

	}
	
	@Override
	protected void onDestroy() {
		Log.d(Constants.LOG_TAG, "Destroying activity "+getClass().getName());
		super.onDestroy();

		// Players that finished already removed and released themselves through their completion
		// listener. So each player left in the map is stopped and released exactly once here.
		for(MediaPlayer m : mSounds.values()){
			m.stop();
			m.release();
		}
		mSounds.clear();
		requestQueue.stop();
		
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game);
		
		// setupActivity must come first. It initializes ClientUtils and creates the request queue
		// and status views that setupAds, setupFacebook and downloadGame rely on.
		setupActivity();
		setupAds();
		setupFacebook();
		
		// Created before the page can send any gateway call, so playSound always finds the map.
		mSounds = new HashMap<String, MediaPlayer>();
		
		Log.d(Constants.LOG_TAG, "Creating activity "+getClass().getName());
		String gameDescription = getIntent().getStringExtra("data");
		Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new GsonServerDateAdapter()).create();
		// The extra is read as a flat map of strings. The code below looks up only name, url, icon
		// and description.
		mGameDescription = (HashMap<String, String>) gson.fromJson(gameDescription, new TypeToken<HashMap<String, String>>(){}.getType());
		Log.d(Constants.LOG_TAG, "Game description: "+mGameDescription);
		
		mWebView = (WebView) findViewById(R.id.web_view);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setAllowFileAccess(true);
		mWebView.getSettings().setDomStorageEnabled(true);
			
		
		mWebView.setWebChromeClient(new WebChromeClient(){
			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				// Only the first ten characters of each console line are logged. Returning false
				// leaves the default console handling in place.
				Log.d(Constants.LOG_TAG, "Console Message: "+(consoleMessage.message().length()>10 ? consoleMessage.message().substring(0, 10) : consoleMessage.message()));
				return false;
			}
		});
		
		mWebView.setWebViewClient(new WebViewClient(){

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) { 
				Log.d(Constants.LOG_TAG, "WebView pageStarted page: "+url);
			}
			
			@Override
			public void onPageFinished(WebView view, String url) { 
				Log.d(Constants.LOG_TAG, "WebViewClient.WebView finished: "+url);
				// After every page load the whole markup is written to the console behind a
				// 'MAGIC' prefix. The truncation in onConsoleMessage keeps only the marker and a
				// few characters in the log.
				view.loadUrl("javascript:console.log('MAGIC'+document.getElementsByTagName('html')[0].innerHTML);");
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) { 
				Log.d(Constants.LOG_TAG, "WebView shouldOverrideUrlLoading: "+url);
				// Any navigation containing "gateway?" is a call from the game to native code and
				// is consumed by returning true. Every other URL loads normally.
				if(url.indexOf("gateway?")!=-1) {
					Log.d(Constants.LOG_TAG, "Processing action: "+url);
					
					String action = null;
					// 8 is the length of "gateway?", so data starts right after the question mark.
					// For a URL ending in gateway?action=nop, data is "action=nop".
					String data = url.substring(url.indexOf("gateway?")+8);
					try {
						// The whole query is decoded before it is split, so a %26 or %3D inside a
						// value becomes a separator. If decoding fails, the raw text is used.
						data = URLDecoder.decode(data, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						Log.e(Constants.LOG_TAG, e.getMessage(), e);
					}
					
					Map<String, String> dataMap = new HashMap<String, String>();
					// Every server call also carries the game name and the screen size in pixels.
					// These are put first, so values from the page's data object with the same
					// keys replace them.
					dataMap.put("game", mGameDescription.get("name"));

					WindowManager wm = getWindowManager();
					Display defaultDisplay = wm.getDefaultDisplay();
					DisplayMetrics metrics = new DisplayMetrics();
					defaultDisplay.getMetrics(metrics);
					dataMap.put("w", ""+metrics.widthPixels);
					dataMap.put("h", ""+metrics.heightPixels);
					
					Boolean mSound = Boolean.FALSE;
					
					StringTokenizer pairs = new StringTokenizer(data, "&");
					String pair;
					while(pairs.hasMoreTokens()) {
						pair = pairs.nextToken();
						StringTokenizer keyValue = new StringTokenizer(pair, "=");
						// Only pairs that split into exactly two tokens are used, so "flag" and
						// "a=b=c" are ignored. StringTokenizer skips empty tokens, so "a==b" is
						// taken as a=b and "a=" is dropped.
						if(keyValue.countTokens()==2) {
							String key = keyValue.nextToken();
							String value = keyValue.nextToken();
							// The action is kept both locally for dispatch and in dataMap, so the
							// server receives it as a POST parameter.
							if("action".equals(key)) {
								action = value;
								dataMap.put(key, value);
							} else if("data".equals(key)) {
								Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new GsonServerDateAdapter()).create();
								try{
									// The data value is a JSON object of strings merged into
									// dataMap. A parse failure is logged and processing goes on
									// with what the map already holds.
									Map<String, String> actionData = (Map<String, String>) gson.fromJson(value, new TypeToken<HashMap<String, String>>() {}.getType());
									dataMap.putAll(actionData);
								}catch(Exception e){
									Log.e(Constants.LOG_TAG, "Error parsing "+value, e);
								}
								// Checked on the merged map after each data pair, so a "sound" key
								// in any data object turns playback on.
								if(dataMap.containsKey("sound")){
									mSound = Boolean.TRUE;
								}
							} 
						}
					}
					
					Log.d(Constants.LOG_TAG, "Data: "+data);
					// Sound plays before dispatch. processAction then stops at the "sound" action,
					// so a pure sound call never reaches the server.
					if(mSound){
						playSound(dataMap);
					}
					processAction(action, dataMap);
					
					
					return true;
				}
				
				return false;
			}
			
			
		});
		// A blank page with a fixed, non-scalable viewport is shown while the game downloads;
		// loadGame replaces it.
		mWebView.loadData("<html><head><meta name='viewport' content='width=device-width, user-scalable=no, initial-scale=1.0, minimum-scale=1.0, maximum-scale=1.0' /></head><body bgcolor='#6598E4'></body></html>", "text/html", "UTF-8");
	
		 
		// Starts the chain of download, unzip and loadGame. Nothing reaches the WebView until all
		// three succeed.
		downloadGame();
		
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Cancelling by the tag set on each request drops responses that arrive after the activity
		// stopped, so they never touch its views.
		if(requestQueue!=null)
			requestQueue.cancelAll(getClass().getName());
	}

	@Override
	public void onBackPressed() {
	   // Leaving always reports RESULT_OK, the same as the game's "exit" action, and slides the
	   // screen down.
	   setResult(Activity.RESULT_OK);
	   finish();
	   overridePendingTransition (R.anim.no_anim, R.anim.slide_out_down);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		Log.d(Constants.LOG_TAG, "GameActivity.onActivityResult requestCode: "+requestCode+", resultCode: "+resultCode);
		Log.d(Constants.LOG_TAG, "data: "+data+", "+(data!=null ? data.getExtras() : "no data"));
		if(data!=null && data.getExtras()!=null){
			for(String key: data.getExtras().keySet()){
				Object o = data.getExtras().get(key);
				Log.d(Constants.LOG_TAG, String.format("%s %s (%s)", key, o.toString(),  o.getClass().getName()));
			}
		}
		
		// The Facebook result bundle, when present, is logged entry by entry.
		if(data!=null && data.getExtras()!=null && data.getExtras().get("com.facebook.platform.protocol.RESULT_ARGS")!=null){
			Bundle b = (Bundle) data.getExtras().get("com.facebook.platform.protocol.RESULT_ARGS");
			for(String key: b.keySet()){
				Object o = b.get(key);
				Log.d(Constants.LOG_TAG, String.format("Result: %s %s (%s)", key, o.toString(),  o.getClass().getName()));
			}
		}
		// Forwarding to the callback manager delivers the share outcome to the callback registered
		// in setupFacebook. Without it, onSuccess would not run.
		mCallbackManager.onActivityResult(requestCode, resultCode, data);
	}
	
	private void setupFacebook() {
		mCallbackManager = CallbackManager.Factory.create();
		mShareDialog = new ShareDialog(this);
		// On success the share is reported to the server only if the game is initialized;
		// otherwise it waits as "fb" until the "init" reply. Cancel and error are only logged.
		mShareDialog.registerCallback(mCallbackManager, new FacebookCallback<Sharer.Result>() {
		    @Override
		    public void onSuccess(Sharer.Result result) {
		    	Log.d(Constants.LOG_TAG, "Game initialized? "+mInitialized);
		        Log.d(Constants.LOG_TAG, "Shared FB OK: "+result.getPostId());
		        if(mInitialized){
		        	shareFacebookCompleted();
		        }else{
		        	mInitializeAction = "fb";
		        }
		    }

		    @Override
		    public void onCancel() {
		        Log.d(Constants.LOG_TAG, "Share FB Cancel");
		    }

		    @Override
		    public void onError(FacebookException error) {
		    	Log.e(Constants.LOG_TAG, "Share FB Error: "+error.getMessage(), error);
		    }
		});
	}


	private void setupAds() {
		Log.i(Constants.LOG_TAG, "setupAds");
		// Kept in a field because every requestNewInterstitial call reuses the same listener.
		mListener = new AdColonyInterstitialListener() {
            @Override
            public void onRequestFilled( AdColonyInterstitial ad ) {
                // The filled ad becomes the one shareAd checks and shareAd_call shows. The two
                // stored values read here are only logged.
                mInterstitial = ad;
                Boolean mIntertitialVisited = ClientUtils.storeBoolean("game.mIntertitialVisited");
                Boolean mProcessIntertitial = ClientUtils.storeBoolean("game.mProcessIntertitial");
                Log.d(Constants.LOG_TAG, "********** New Ad loaded. process="+mProcessIntertitial+",visited="+mIntertitialVisited);
            }
            
            @Override
            public void onRequestNotFilled( AdColonyZone zone ) {
            	Log.e(Constants.LOG_TAG, "Failed to load ad!");
            }
            
            @Override
            public void onOpened( AdColonyInterstitial ad ) {
            	Log.d(Constants.LOG_TAG, "********** Ad shown");
            	// Opening the ad marks it for processing. The flag is also stored so onResume can
            	// read it back and report the view.
            	mProcessIntertitial = Boolean.TRUE;
            	ClientUtils.store("game.mProcessIntertitial", "true");
            }
            
            @Override
            public void onClosed( AdColonyInterstitial ad ) {
            	Boolean mIntertitialVisited = ClientUtils.storeBoolean("game.mIntertitialVisited");
            	Log.d(Constants.LOG_TAG, "********** Ad dismissed. Visited="+mIntertitialVisited);
            }

            @Override
            public void onLeftApplication( AdColonyInterstitial ad ) {
               Log.i(Constants.LOG_TAG, "********** Ad left application");
            }

            @Override
            public void onClicked( AdColonyInterstitial ad ) {
               Log.d(Constants.LOG_TAG, "********** Ad clicked");
               // A click is recorded in memory and in the store. shareAdCompleted sends it as
               // visited=1.
               mIntertitialVisited = Boolean.TRUE;
               ClientUtils.store("game.mIntertitialVisited", "true");
            }
      };
      requestNewInterstitial();
	}

	/**
	 * Destroys any previous ad and clears both flags before asking for a new one, so each new ad
	 * starts unclicked and unprocessed. mInterstitial stays null until onRequestFilled.
	 */
	private void requestNewInterstitial() {
		Log.i(Constants.LOG_TAG, "Requesting Ad...");
		if(mInterstitial!=null)
			mInterstitial.destroy();
		mInterstitial = null;
		mIntertitialVisited = Boolean.FALSE;
		mProcessIntertitial = Boolean.FALSE;
		AdColony.requestInterstitial( "YOUR_ADCOLONY_ZONE_ID", mListener );
	}
	
	private void setupActivity() {
		// ClientUtils is initialized here, before onResume and the request headers use it.
		ClientUtils.init(this);
		
		requestQueue = Volley.newRequestQueue(this);
		
		setupStatusElements();
		
		if(findViewById(R.id.root_node)!=null){
			Log.d(Constants.LOG_TAG, "[ROOT FOUND]");
			findViewById(R.id.root_node).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Log.d(Constants.LOG_TAG, "[ROOT CLICK]");
				}
			});
		}
	}
	
	private void setupStatusElements() {
		// Set up the status overlay; it swallows touches while visible.
		mStatusView = findViewById(R.id.status_view);
		
		// Returning true consumes every touch, so the game underneath gets no input while the
		// overlay is shown.
		mStatusView.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		mStatusMessageView = (TextView) findViewById(R.id.status_message);
		mStatusActivityIndicatorView = findViewById(R.id.status_progress_bar);
		
	}

	/**
	 * Both overloads show the spinner with a message and fade the overlay in. During download they
	 * are called again on every progress update to refresh the percentage.
	 */
	private void prepareToSend(String message) {
		mStatusMessageView.setText(message);
		mStatusActivityIndicatorView.setVisibility(View.VISIBLE);
		showProgress(true);
	}
	
	private void prepareToSend(int stringID) {
		mStatusMessageView.setText(stringID);
		mStatusActivityIndicatorView.setVisibility(View.VISIBLE);
		showProgress(true);
	}
	
	/**
	 * Shows the message without the spinner, then fades the overlay out.
	 */
	private void receivedError(int stringID) {
		mStatusActivityIndicatorView.setVisibility(View.GONE);
		mStatusMessageView.setText(stringID);
		showProgress(false);
	}
	
	private void receivedMessage(int stringID) {
		mStatusActivityIndicatorView.setVisibility(View.GONE);
		mStatusMessageView.setText(stringID);
		showProgress(false);
	}
	
	/**
	 * Only fades the overlay out. The last message text stays set but hidden.
	 */
	private void receivedOk() {
		showProgress(false);
	}
	
	
	/**
	 * Hides the soft keyboard only when a view has focus, then moves focus to root_node when the
	 * layout has one.
	 */
	private void hideKeyboard(){
		View v = getWindow().getCurrentFocus();
		if (v != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			getWindow().getDecorView().clearFocus();
		}

		if(findViewById(R.id.root_node)!=null){
			findViewById(R.id.root_node).requestFocus();
		}
	}
	
	
	/**
	 * Shows or hides the progress overlay.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showProgress(final boolean show) {
		// The keyboard is hidden and the overlay raised above the WebView before the fade, so the
		// overlay covers the game.
		hideKeyboard();
		
		mStatusView.bringToFront(); 
		
		// On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
		// for very easy animations. If available, use these APIs to fade-in
		// the progress spinner.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

			// The view is made visible first so a fade-out can be seen. The end listener then sets
			// the final state, GONE when hiding.
			mStatusView.setVisibility(View.VISIBLE);
			mStatusView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					mStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
				}
			});

		} else {
			// The ViewPropertyAnimator APIs are not available, so simply show
			// and hide the relevant UI components.
			mStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}
	
	
	private RequestQueue getRequestQueue(){
		return requestQueue;
	}

	private View getStatusView(){
		return mStatusView;
	}

	
	private void downloadGame() {
		Log.d(Constants.LOG_TAG, "Downloading game...");
		// Creates files/download if needed. The zip is named after the game, so a game named demo
		// is stored as download/demo.zip and later unpacked into files/demo.
		getFilesDir().mkdirs();
		String dirPath = getFilesDir().getAbsolutePath() + File.separator + "download";
		File d = new File(dirPath);
		d.mkdirs();
		
		String fileName = mGameDescription.get("name")+".zip";
		prepareToSend("Cargando juego...");
		// DownloadFileAsync reads its arguments by position: source URL, target folder, file name.
		new DownloadFileAsync().execute(mGameDescription.get("url"), dirPath, fileName);
	}


	/**
	 * Called from onProgressUpdate on the UI thread; a value of 25 shows "Cargando juego... 25%".
	 */
	private void downloadProgress(Integer integer) {
		prepareToSend("Cargando juego... "+integer+"%");
	}
	
	private void downloadError() {
		Log.d(Constants.LOG_TAG, "Error downloading");
		// Hides the overlay before the dialog. The background task posts this call to the UI
		// thread.
		receivedOk();
		new AlertDialog.Builder(GameActivity.this)
		.setTitle("Error")
		.setMessage("Se ha producido un error y no se pudo descargar el juego. Inténtelo de nuevo más tarde.")
		.setNeutralButton("Aceptar", null)
		.setIcon(android.R.drawable.ic_dialog_info)
		.show();
	}

	private void unzipGame() {
		Log.d(Constants.LOG_TAG, "Unzipping game...");
		String dirPath = getFilesDir().getAbsolutePath() + File.separator + "download";
		String fileName = mGameDescription.get("name")+".zip";
		File f = new File(dirPath+File.separator+fileName);
		if(!f.exists()){
			new AlertDialog.Builder(GameActivity.this)
			.setTitle("Error")
			.setMessage("Se ha producido un error y no se pudo descargar el juego. Inténtelo de nuevo más tarde.")
			.setNeutralButton("Aceptar", null)
			.setIcon(android.R.drawable.ic_dialog_info)
			.show();
		}else{
			// The game is unpacked into a folder named after it directly under files, the same
			// folder loadGame and playSound read from.
			String dirOutput = getFilesDir().getAbsolutePath() + File.separator + mGameDescription.get("name");
			File d = new File(dirOutput);
			if(d.exists()){
				d.delete();
			}
			// Extraction runs on a background thread, and loadGame follows only if it returned no
			// error.
			new UnzipFileAsync().execute(f.getAbsolutePath(), dirOutput);
			
		}
	}
	
	private void unzipProgress(Integer integer) {
		Log.d(Constants.LOG_TAG, "Unzip Progress: "+integer);
	}

	private void unzipError() {
		Log.d(Constants.LOG_TAG, "Error unzipping");
		receivedOk();
		new AlertDialog.Builder(GameActivity.this)
		.setTitle("Error")
		.setMessage("Se ha producido un error y no se pudo descargar el juego. Inténtelo de nuevo más tarde.")
		.setNeutralButton("Aceptar", null)
		.setIcon(android.R.drawable.ic_dialog_info)
		.show();
	}
	
	private void loadGame() {
		// The trailing separator makes the base URL name the folder itself, so relative paths in
		// index.html resolve inside the game folder.
		String dirPath = getFilesDir().getAbsolutePath() + File.separator + mGameDescription.get("name")+File.separator;
		String filePath = dirPath+"index.html";
		File f = new File(filePath);
		String s = "";
		FileInputStream fis = null;
		// A missing or unreadable index.html leaves s empty, and an empty page is loaded.
		if(f.exists()){
		  try {
		    fis = new FileInputStream(f);
		    // The file is read whole into one array sized from its length.
		    byte[] bytes = new byte[(int) f.length()];
		    new DataInputStream(fis).readFully(bytes);
		    s = new String(bytes, "UTF-8");
		  } catch(Exception e) {
		      Log.d(Constants.LOG_TAG, e.toString());
		  } finally {
		    if(fis != null) {
		      try {
		        fis.close();
		      } catch (IOException ex) {
		      }
		    }
		  }
		}
		Log.d(Constants.LOG_TAG, "Base URL file://" + dirPath);
		Log.d(Constants.LOG_TAG, "Loading game from " + filePath);
		// The base URL gives relative references in the markup the game folder as their root. File
		// access enabled in onCreate lets them load.
		mWebView.loadDataWithBaseURL("file://" + dirPath, s, "text/html", "UTF-8", "");
	}
	
	/**
	 * A known sound given with a volume only has its volume changed, without restarting. Any other
	 * call creates and starts a new player and replaces the map entry for that name. Any failure,
	 * including an unparsable volume, is logged by the catch at the end.
	 */
	private void playSound(Map<String, String> dataMap) {
		try{
			final String s = dataMap.get("sound");
			if(mSounds.containsKey(s) && dataMap.containsKey("volume") ){
				MediaPlayer m = mSounds.get(s);
				// The same value goes to both channels. MediaPlayer volumes are scalars from 0.0
				// to 1.0.
				m.setVolume(Float.parseFloat(dataMap.get("volume")), Float.parseFloat(dataMap.get("volume")));
			}else{
				MediaPlayer m = new MediaPlayer();
				mSounds.put(s, m);
				String dirPath = getFilesDir().getAbsolutePath() + File.separator + mGameDescription.get("name")+File.separator;
				// The sound name is a path relative to the game folder, so "sfx/jump.mp3" plays
				// files/demo/sfx/jump.mp3 for a game named demo.
				String filePath = dirPath+s;
				Log.d(Constants.LOG_TAG, "Playing sound: "+filePath);
				m.setDataSource(filePath);
				if(dataMap.containsKey("volume")){
					m.setVolume(Float.parseFloat(dataMap.get("volume")), Float.parseFloat(dataMap.get("volume")));
				}
				// A finished player removes itself, so a later call with the same name creates a
				// fresh player and onDestroy does not release it again.
				m.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					
					@Override
					public void onCompletion(MediaPlayer mp) {
						Log.d(Constants.LOG_TAG, "Finished sound: "+s);
						mSounds.remove(s);
						mp.release();
					}
				});
				// prepare must complete before start; it loads the file synchronously.
				m.prepare();
				m.start();	
			}
			
		}catch(Exception e){
			Log.e(Constants.LOG_TAG, e.getMessage(), e);
		}
	}

	/**
	 * "sound" and "nop" end here, "exit" closes the screen, and "share" picks the channel from p.
	 * Every other action, including an unknown one, is posted to the server by action. A share
	 * whose p is neither fb nor ad does nothing.
	 */
	private void processAction(String action, Map<String, String> dataMap) {
		Log.d(Constants.LOG_TAG, "Processing action: "+action);
		if("sound".equals(action)){
			return;
		}
		
		if("nop".equals(action)){
			return;
		}
		
		if("exit".equals(action)){
			   setResult(Activity.RESULT_OK);
			   finish();
			   overridePendingTransition (R.anim.no_anim, R.anim.slide_out_down);
		}else if("share".equals(action)){
			if("fb".equals(dataMap.get("p"))){
				shareFacebook();
			}else if("ad".equals(dataMap.get("p"))){
				shareAd();
			}
		}else{
			action(dataMap);
		}
	}

	private void action(final Map<String, String> dataMap) {
		Log.d(Constants.LOG_TAG, "Action params: "+dataMap);
		// skip_hud=1 posts silently without the overlay, and hud_msg replaces the default overlay
		// text.
		final Boolean useHud = !"1".equals(dataMap.get("skip_hud"));
		if(useHud){
			prepareToSend(dataMap.get("hud_msg")!=null ? dataMap.get("hud_msg") : "Enviando datos...");
		}

		final String action = dataMap.get("action");
		// The endpoint is derived from the action: action "score" posts to Constants.kRDC_S
		// followed by "game_score.php".
		String url = Constants.kRDC_S+"game_"+action+".php";
		
		StringRequest myReq = new StringRequest(Request.Method.POST,
				url, 
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						if(useHud){
							receivedOk();
						}
						
						Log.d(Constants.LOG_TAG, "Response: "+response);
						try{
							Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new GsonServerDateAdapter()).create();
							Map<String, Object> responseData = (Map<String, Object>) gson.fromJson(response, new TypeToken<HashMap<String, Object>>(){}.getType());
							
							// An error in the reply is shown to the user. The page still gets a
							// gateway_receive call with {"error":1}, so it is never left waiting.
							if(responseData.get("error")!=null){
								new AlertDialog.Builder(GameActivity.this)
								.setTitle("Error")
								.setMessage(responseData.get("error")+"")
								.setNeutralButton("Aceptar", null)
								.setIcon(android.R.drawable.ic_dialog_info)
								.show();
								
								mWebView.loadUrl("javascript:gateway_receive('"+dataMap.get("action")+"','{\"error\":1}')");
							}else {
								if(responseData.get("msg")!=null){
								new AlertDialog.Builder(GameActivity.this)
								.setTitle(responseData.get("title")!=null ? responseData.get("title")+"" : "¡Oooo yeah!")
								.setMessage(responseData.get("msg")+"")
								.setNeutralButton("Aceptar", null)
								.setIcon(android.R.drawable.ic_dialog_info)
								.show();
								}
								// The reply is parsed again with org.json so the nested js object
								// can be forwarded as JSON text. Without a js member the page
								// receives {}.
								JSONObject responseObject = new JSONObject(response);
								String responseJS = "{}";
								if(responseObject.has("js")){
									responseObject = responseObject.getJSONObject("js");
									Log.d(Constants.LOG_TAG, "JS="+responseObject);
									
									responseJS = "" + responseObject;
								}
								// Backslashes are doubled before quotes are escaped, so the text
								// stays valid inside a single-quoted JavaScript string. Escaping
								// quotes first would double their new backslashes. {"t":"it's"}
								// becomes {"t":"it\'s"}.
								mWebView.loadUrl("javascript:gateway_receive('"+dataMap.get("action")+"','"+responseJS.replace("\\", "\\\\").replace("'", "\\'")+"')");
							}
							
							// Set after any parsed reply, including an error reply, but not after
							// a network failure or an exception.
							mInitialized = Boolean.TRUE;
							
							// Only the reply to init releases a deferred share. The ad branch
							// reports before requesting a new ad because requestNewInterstitial
							// clears the visited flag.
							if("init".equals(action)){
								Log.d(Constants.LOG_TAG, "Additional init: "+mInitializeAction);
								if("fb".equals(mInitializeAction)){
									mInitializeAction = null;
									shareFacebookCompleted();
								}else if("ad".equals(mInitializeAction)){
									mInitializeAction = null;
									shareAdCompleted();
						            requestNewInterstitial();
								}
							}
							
						}catch(Exception e){
							// A reply that is not JSON, or whose js member is not an object, lands
							// here. The page is still answered with {"error":1}.
							Log.e(Constants.LOG_TAG, e.getLocalizedMessage(), e);
							new AlertDialog.Builder(GameActivity.this)
							.setTitle("Error")
							.setMessage("En estos momentos no podemos atender tu petición. Inténtelo de nuevo más tarde.")
							.setNeutralButton("Aceptar", null)
							.setIcon(android.R.drawable.ic_dialog_info)
							.show();
							mWebView.loadUrl("javascript:gateway_receive('"+dataMap.get("action")+"','{\"error\":1}')");
						}
					}

				}, new Response.ErrorListener() { 

                    @Override 
                    public void onErrorResponse(VolleyError e) {
                    	// A network failure hides the overlay, shows a dialog and still answers
                    	// the page with {"error":1}.
                    	receivedOk();
                    	Log.d(Constants.LOG_TAG, "Error: "+e);	
        				new AlertDialog.Builder(GameActivity.this)
        				.setTitle("Error")
        				.setMessage("En estos momentos no podemos atender tu petición. Inténtelo de nuevo más tarde.")
						.setNeutralButton("Aceptar", null)
						.setIcon(android.R.drawable.ic_dialog_info)
        				.show();
        				
        				mWebView.loadUrl("javascript:gateway_receive('"+dataMap.get("action")+"','{\"error\":1}')");
                    } 
                })
				{
					@Override 
					public Map<String, String> getHeaders() throws AuthFailureError {
						// Headers come from ClientUtils on every request. The body is the whole
						// dataMap, including game, w, h and action.
						Map<String, String> params = ClientUtils.clientHeaders();
						Log.d(Constants.LOG_TAG, "Header: "+params);
						return params;
					}
					
					@Override
		            protected Map<String, String> getParams() 
		            {  
		            	Map<String, String> params = new HashMap<String, String>();
		            	params.putAll(dataMap);
		            	return params; 
		            } 
				};
				
				// The tag lets onStop cancel this request. The retry policy uses Volley's default
				// retry count and backoff multiplier with an initial timeout of 0.
				myReq.setTag(getClass().getName());
				myReq.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
				getRequestQueue().add(myReq);

	}
	

	private void shareFacebook() {
		// Without a usable share dialog, the user is told to set up an account and nothing is
		// sent.
		if(!ShareDialog.canShow(ShareLinkContent.class)){
			new AlertDialog.Builder(GameActivity.this)
			.setTitle("Error")
			.setMessage("Es necesario que configures una cuenta de Facebook en tu celular.")
			.setNeutralButton("Aceptar", null)
			.setIcon(android.R.drawable.ic_dialog_info)
			.show();
			return;
		}
		
		
		prepareToSend("Espera...");

		// The server is asked first. Its reply decides between showing an error, asking for
		// confirmation with msg, or going straight to the share dialog.
		String url = Constants.kRDC_S+"game_share_request.php";
		
		StringRequest myReq = new StringRequest(Request.Method.POST,
				url, 
				new Response.Listener<String>() {
					@SuppressWarnings("unchecked")
					@Override
					public void onResponse(String response) {
						receivedOk();
						
						Log.d(Constants.LOG_TAG, "Response: "+response);
						try{
							Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new GsonServerDateAdapter()).create();
							Map<String, String> responseData = (Map<String, String>) gson.fromJson(response, new TypeToken<HashMap<String, String>>(){}.getType());
							
							String url = responseData.get("url");
							if(responseData.get("error")!=null){
								new AlertDialog.Builder(GameActivity.this)
								.setTitle("Error")
								.setMessage(responseData.get("error"))
								.setNeutralButton("Aceptar", null)
								.setIcon(android.R.drawable.ic_dialog_info)
								.show();
							}else if(responseData.get("msg")!=null){
								new AlertDialog.Builder(GameActivity.this)
								.setTitle("Atención")
								.setMessage(responseData.get("msg"))
								.setPositiveButton("Ok, ¡DALE!", new DialogInterface.OnClickListener(){
				                    @Override
				                    public void onClick( DialogInterface dialog, int which)
				                    {
				                    	shareFacebook_call();
				                    }
								})
								.setNegativeButton("Cancelar", null)
								.setIcon(android.R.drawable.ic_dialog_info)
								.show();
							}else{
								shareFacebook_call();
							}
							
						}catch(Exception e){
							Log.e(Constants.LOG_TAG, e.getLocalizedMessage(), e);
							new AlertDialog.Builder(GameActivity.this)
							.setTitle("Error")
							.setMessage("En estos momentos no podemos atender tu petición. Inténtelo de nuevo más tarde.")
							.setNeutralButton("Aceptar", null)
							.setIcon(android.R.drawable.ic_dialog_info)
							.show();
						}
					}

				}, new Response.ErrorListener() { 

                    @Override 
                    public void onErrorResponse(VolleyError e) {
                    	receivedOk();
                    	Log.d(Constants.LOG_TAG, "Error: "+e);	
        				new AlertDialog.Builder(GameActivity.this)
        				.setTitle("Error")
        				.setMessage("En estos momentos no podemos atender tu petición. Inténtelo de nuevo más tarde.")
						.setNeutralButton("Aceptar", null)
						.setIcon(android.R.drawable.ic_dialog_info)
        				.show();
                    } 
                })
				{
					@Override 
					public Map<String, String> getHeaders() throws AuthFailureError {
						Map<String, String> params = ClientUtils.clientHeaders();
						Log.d(Constants.LOG_TAG, "Header: "+params);
						return params;
					}
					
					@Override
		            protected Map<String, String> getParams() 
		            {  
		            	// The link sent to the server carries the MD5 of the client's
		            	// identifier_for_vendor value. Type fb tells this request apart from the
		            	// ad one.
		            	String url = "https://www.appserver.example/app.php?p=fb&c="+DigestUtils.md5(ClientUtils.clientInfo().get("identifier_for_vendor"));
		            	
		            	Map<String, String> params = new HashMap<String, String>();
		            	params.put("type", "fb");
		            	params.put("url", url);
		            	params.put("game", mGameDescription.get("name"));
		            	return params; 
		            } 
				};
				
				myReq.setTag(getClass().getName());
				myReq.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
				getRequestQueue().add(myReq);
	}


	private void shareFacebook_call() {
		// Icon and description fall back to fixed values when the game description lacks them. The
		// dialog's outcome arrives through the callback set in setupFacebook.
		ShareLinkContent content = new ShareLinkContent.Builder()
		.setContentUrl(Uri.parse("http://goo.gl/vwVHNY"))
		.setImageUrl(Uri.parse(mGameDescription.get("icon")!=null ? mGameDescription.get("icon") : "http://www.apphome.example/icono_app.png"))
		.setContentTitle("Sólo en www.apphome.example")
		.setContentDescription(mGameDescription.get("description")==null ? "Recargas Nauta. Una gran aplicación para enviar SMS y hacer RECARGAS a Cuba" : mGameDescription.get("description"))
		.build();
		ShareDialog.show(this, content);
		
	}
	
	/**
	 * Sent through the normal action path as share with type fb, so the server reply also reaches
	 * the page through gateway_receive.
	 */
	private void shareFacebookCompleted() {
		String action = "share";
		String type = "fb";
		Map<String, String> data = new HashMap<String, String>();
		data.put("action", action);
		data.put("type", type);
		data.put("game", mGameDescription.get("name"));
		action(data);
	}


	private void shareAd() {
		// Without a loaded ad, the user is told no video is available and the server is not
		// contacted.
		if(mInterstitial==null){
			new AlertDialog.Builder(GameActivity.this)
			.setTitle("Atención")
			.setMessage("En estos momentos no disponemos de ningún video para mostrarte. Inténtalo de nuevo más tarde.")
			.setNeutralButton("Aceptar", null)
			.setIcon(android.R.drawable.ic_dialog_info)
			.show();
			return;
		}
		
		
		prepareToSend("Espera...");

		// Same endpoint as shareFacebook. The type ad parameter and the confirmation dialog lead
		// to the ad instead of the share dialog.
		String url = Constants.kRDC_S+"game_share_request.php";
		
		StringRequest myReq = new StringRequest(Request.Method.POST,
				url, 
				new Response.Listener<String>() {
					@SuppressWarnings("unchecked")
					@Override
					public void onResponse(String response) {
						receivedOk();
						
						Log.d(Constants.LOG_TAG, "Response: "+response);
						try{
							Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new GsonServerDateAdapter()).create();
							Map<String, String> responseData = (Map<String, String>) gson.fromJson(response, new TypeToken<HashMap<String, String>>(){}.getType());
							
							String url = responseData.get("url");
							if(responseData.get("error")!=null){
								new AlertDialog.Builder(GameActivity.this)
								.setTitle("Error")
								.setMessage(responseData.get("error"))
								.setNeutralButton("Aceptar", null)
								.setIcon(android.R.drawable.ic_dialog_info)
								.show();
							}else if(responseData.get("msg")!=null){
								new AlertDialog.Builder(GameActivity.this)
								.setTitle("Ok, ¡DALE!")
								.setMessage(responseData.get("msg"))
								.setPositiveButton("Aceptar", new DialogInterface.OnClickListener(){
				                    @Override
				                    public void onClick( DialogInterface dialog, int which)
				                    {
				                    	shareAd_call();
				                    }
								})
								.setNegativeButton("Cancelar", null)
								.setIcon(android.R.drawable.ic_dialog_info)
								.show();
							}else{
								shareAd_call();
							}
							
						}catch(Exception e){
							Log.e(Constants.LOG_TAG, e.getLocalizedMessage(), e);
							new AlertDialog.Builder(GameActivity.this)
							.setTitle("Error")
							.setMessage("En estos momentos no podemos atender tu petición. Inténtelo de nuevo más tarde.")
							.setNeutralButton("Aceptar", null)
							.setIcon(android.R.drawable.ic_dialog_info)
							.show();
						}
					}

				}, new Response.ErrorListener() { 

                    @Override 
                    public void onErrorResponse(VolleyError e) {
                    	receivedOk();
                    	Log.d(Constants.LOG_TAG, "Error: "+e);	
        				new AlertDialog.Builder(GameActivity.this)
        				.setTitle("Error")
        				.setMessage("En estos momentos no podemos atender tu petición. Inténtelo de nuevo más tarde.")
						.setNeutralButton("Aceptar", null)
						.setIcon(android.R.drawable.ic_dialog_info)
        				.show();
                    } 
                })
				{
					@Override 
					public Map<String, String> getHeaders() throws AuthFailureError {
						Map<String, String> params = ClientUtils.clientHeaders();
						Log.d(Constants.LOG_TAG, "Header: "+params);
						return params;
					}
					
					@Override
		            protected Map<String, String> getParams() 
		            {  
		            	String url = "https://www.appserver.example/app.php?p=ad&c="+DigestUtils.md5(ClientUtils.clientInfo().get("identifier_for_vendor"));
		            	
		            	Map<String, String> params = new HashMap<String, String>();
		            	params.put("type", "ad");
		            	params.put("url", url);
		            	params.put("game", mGameDescription.get("name"));
		            	return params; 
		            } 
				};
				
				myReq.setTag(getClass().getName());
				myReq.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
				getRequestQueue().add(myReq);
	
	}
	
	private void shareAd_call() {
		// Reached only from shareAd's reply, after mInterstitial was checked. Once the ad opens,
		// the listener marks it for processing in onResume.
		mInterstitial.show();
	}

	private void shareAdCompleted() {
		String action = "share";
		String type = "ad";
		// visited is 1 when the ad was clicked, as recorded by onClicked and reloaded in onResume.
		String visited = mIntertitialVisited ? "1" : "0";
		Map<String, String> data = new HashMap<String, String>();
		data.put("action", action);
		data.put("type", type);
		data.put("visited", visited);
		data.put("game", mGameDescription.get("name"));
		action(data);
	}

	
	/**
	 * Arguments by position: URL, target folder, file name. doInBackground returns "error" after
	 * posting the dialog, or null on success, which onPostExecute uses to start unzipping.
	 */
	class DownloadFileAsync extends AsyncTask<String, String, String> {
		 
	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	    }
	 
	    @Override
	    protected String doInBackground(String... aurl) {
	        int count;
	 
	        try {
	            URL url = new URL(aurl[0]);
	            URLConnection conexion = url.openConnection();
	            conexion.connect();
	 
	            // getContentLength returns -1 when the length is unknown. Progress is then never
	            // published, but the download continues.
	            int lenghtOfFile = conexion.getContentLength();
	            Log.d(Constants.LOG_TAG, "Lenght of file: " + lenghtOfFile);
	 
	            InputStream input = new BufferedInputStream(url.openStream());
	            
	            String outputDir = aurl[1];
	            String outputName = aurl[2];
	            File d = new File(outputDir);
	            d.mkdirs();
	            File f = new File(d.getAbsolutePath()+File.separator+outputName);
	            Log.d(Constants.LOG_TAG, "Game to "+f.getAbsolutePath());
	            // An older copy of the zip is removed before the new one is written.
	            if(f.exists()){
	            	Log.d(Constants.LOG_TAG, "Deleting existing!");
	            	f.delete();
	            }
	            OutputStream output = new FileOutputStream(f.getAbsolutePath());
	 
	            byte data[] = new byte[1024];
	            long total = 0;
	 
	            while ((count = input.read(data)) != -1) {
	                total += count;
	                if(lenghtOfFile>0)
	                	publishProgress(""+(int)((total*100)/lenghtOfFile));
	                output.write(data, 0, count);
	            }
	 
	            output.flush();
	            output.close();
	            input.close();
	 
	        } catch (Exception e) {
				Log.e(Constants.LOG_TAG, "Error: "+e.getMessage(), e);
				// dialogs and views must be touched on the UI thread
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						downloadError();
					}
				});
				return "error";
	        }
	        return null;
	    }
	 
	    protected void onProgressUpdate(String... progress) {
	         // Runs on the UI thread, so the overlay text can be updated directly.
	         downloadProgress(Integer.parseInt(progress[0]));
	    }
	 
	    @Override
	    protected void onPostExecute(String error) {
	    	// a failed download has shown its error; there is nothing to unzip
	    	if(error==null)
	    		unzipGame();
	    }
	}
	
	/**
	 * Arguments by position: zip path, output folder. Like DownloadFileAsync, it returns "error"
	 * or null, so onPostExecute loads the game only after a clean extraction.
	 */
	class UnzipFileAsync extends AsyncTask<String, String, String> {
		 
	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	    }
	 
	    @Override
	    protected String doInBackground(String... aurl) {
	        String inputFile = aurl[0];
	        
	        File inputZipFile = new File(inputFile);
	        
	        String outputDir = aurl[1];
	        File outputDirFile = new File(outputDir);
	        Log.d(Constants.LOG_TAG, "Unzipping file "+inputZipFile.getAbsolutePath() + " to "+outputDirFile.getAbsolutePath());
	      
	        ZipInputStream zipInputStream = null;
	        try {
	            zipInputStream =  new ZipInputStream(new BufferedInputStream(new FileInputStream(inputZipFile)));
	            // Canonical paths resolve ".." and links, so each entry can be checked against the
	            // real output root.
	            String outputRoot = outputDirFile.getCanonicalPath();
	            ZipEntry zipEntry = null;
	            int len;

	            byte buffer[] = new byte[8192];
	            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
	                File outFile = new File(outputDirFile, zipEntry.getName());
	                String outPath = outFile.getCanonicalPath();
	                // An entry must resolve to the root or inside it. The separator suffix stops a
	                // sibling such as files/demo2 from passing as inside files/demo.
	                if (!outPath.equals(outputRoot) && !outPath.startsWith(outputRoot + File.separator))
	                    throw new IOException("Entry outside target directory: " + zipEntry.getName());
	                // A directory entry creates itself, and a file entry creates its parent
	                // folder, since a zip may list files without their folders.
	                File dir = zipEntry.isDirectory() ? outFile : outFile.getParentFile();
	                if (!dir.isDirectory() && !dir.mkdirs())
	                    throw new FileNotFoundException("Failed to ensure directory: " + dir.getAbsolutePath());
	                if (zipEntry.isDirectory())
	                    continue;
	                FileOutputStream out = new FileOutputStream(outFile);
	                try {
	                    // read returns -1 at the end of the current entry, not of the whole
	                    // archive, so each file gets only its own bytes.
	                    while ((len = zipInputStream.read(buffer)) != -1)
	                        out.write(buffer, 0, len);
	        
	                } finally {
	                    out.close();
	                }
	            }
	        }catch (Exception e) {
				Log.e(Constants.LOG_TAG, "Error: "+e.getMessage(), e);
				// dialogs and views must be touched on the UI thread
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						unzipError();
					}
				});
				return "error";
	        }
	        finally {
	            // The archive stream is closed on every path; a failure to close is only logged.
	            if (zipInputStream != null)
	            	try {
	            		zipInputStream.close();
	            	}catch (IOException e) {
						Log.e(Constants.LOG_TAG, "Error: "+e.getMessage(), e);
			        }
	        }
		return null;
	    }
	 
	    protected void onProgressUpdate(String... progress) {
	         Log.d(Constants.LOG_TAG,progress[0]);
	         unzipProgress(Integer.parseInt(progress[0]));
	    }
	 
	    @Override
	    protected void onPostExecute(String error) {
	    	// loadGame runs only after extraction returned null.
	    	if(error==null)
	    		loadGame();
	    }
	 
	}
}
