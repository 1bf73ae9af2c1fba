/*
 * Keeps app-wide state for a generated app: layout flags, demo or release mode, the backend
 * server, the app id and the whole app JSON, much of it saved in one SharedPreferences file so it
 * survives restarts. init reads the launch intent and string resources, chooses a mode and reports
 * it through a callback. Static fields hold the shared Volley image queue and loader, the app JSON
 * and the app id, so static helpers can use them without an instance. The mailing-list,
 * promo-popup, auth-check and beacon flows end by passing SUCCESS to a completion listener, and UI
 * work is posted to the main thread. The Facebook login stores the activity and listener in fields
 * that the session callback reads later, so facebookLoginClicked must run before any session state
 * change is handled.
 */
package com.braremex;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.braremex.Other.MessageBar;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.gms.location.LocationClient;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.validator.routines.EmailValidator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This Class extends {@link Application} and provides some useful methods for calling the backend API.
 * It's not necessary to instantiate it.
 *
 */
public class AppsBuilderApplication extends Application implements Session.StatusCallback {
	
	/**
	 * Tag 
	 */
	private static final String TAG = "AppsBuilderApplication";
	
	/**
	 * If <i>true</i> the app has two columns layout
	 */
	private boolean isLayoutTab;	
	
	/**
	 * Set to false by init on a normal launch; only the setter and isAppLayoutFixedMenu touch it
	 * here.
	 */
	private boolean isLayoutFixedMenu;	
	
	/**
	 * If <i>true</i> the app has Tab + Slide menu
	 */
	private boolean isLayoutTabSlide;		
	
	/**
	 * 4 * 1024 * 1024 = 4,194,304, passed to BitmapLruImageCache as its size when getImageLoader
	 * first builds the loader.
	 */
	private static final int MEMORY_CACHE = 1024 * 1024 * 4; //4 MB
	
	/**
	 * Created once by getRequestImgQueue and then shared. Because it is static it outlives the
	 * activity that created it.
	 */
	private static RequestQueue requestImgQueue;
	
	/**
	 * Built together with mImageCache on the first getImageLoader call, so every caller shares one
	 * loader, cache and queue.
	 */
	private static ImageLoader mImageLoader;
	
	/**
	 * getGoogleServicesLocationClient calls setUserLocationRetrieve while this is null and returns
	 * whatever the field holds afterwards, which can still be null.
	 */
	public static LocationClient mLocationClient;
	
	private static ImageLoader.ImageCache mImageCache;
	
	public static final String AB_SERVER_SERVICES = "com.appsbuilder.intent.action.background_services";
	public static final String AB_SERVICES = "com.braremex.intent.action.services";
	public static final String AB_BROADCAST = "com.braremex.intent.action.broadcast";
	/**
	 * Intent extra key. init treats any non-null string under this key as a launch from a push
	 * notification.
	 */
	public static final String AB_NOTIFICATION_PUSH_INTENT = "com.braremex.PUSH_INTENT";
	
	public static final String AB_BEACONS_SERVICES = "com.braremex.intent.action.beacons_services";

	/**
	 * Integer codes that tell the two notification kinds apart.
	 */
	public static final int AB_NOTIFICATION_AUDIO = 0;
	public static final int AB_NOTIFICATION_PUSH = 1;

	/**
	 * Two adjacent ids just below 0x01000000, one for the logout menu item and one for the profile
	 * menu item.
	 */
	public static final int MENU_LOGOUT = 0x0100_0000 - 15; //16_777_216 - 15
	public static final int MENU_PROFILE = 0x0100_0000 - 14; //16_777_216 - 14
	
	/**
	 * Static so isDemoApp can be called without an instance. It stays false until init takes the
	 * non-push branch.
	 */
	private static boolean demo;
	private boolean gpsEnabled;
	
	private boolean noLandscape;
	
	/**
	 * Backend server
	 */
	private String server;
	
	/**
	 * Stored by facebookLoginClicked and called with SUCCESS from facebookView once the session is
	 * open.
	 */
	private OnABAuthListener authCallback;
	
	/**
	 * Holds the last result of getFeed and is overwritten on each call.
	 */
	private JSONObject feeds;
	
	/**
	 * Created lazily by getMediaPlayer, then reused for the life of the application object.
	 */
	private MediaPlayer player;
	
	/**
	 * Name of used shared preferences
	 */
	public static final String AB_SHARED_PREFERENCES = "com.braremex.AB_SHARED_PREFERENCES";
	
	/**
	 * Set by facebookLoginClicked. facebookView uses it to reach the Application from its worker
	 * thread.
	 */
	private Activity activity;
	
	/**
	 * The app ID on the server
	 */
	private static int APP_ID;
	
	/**
	 * All the json data in one place
	 */
	private static JSONObject jsonApp;
	
	/**
	 * Facebook session started
	 */
	public boolean facebookSessionStarted = false;
	
	/**
	 * Used for advertising
	 */
	private static WebView advWebView;	

	/**
	 * PUSH when the launch intent carries the push extra. Otherwise DEMO or RELEASE, taken from
	 * the demo string resource.
	 */
	public enum ABMode {
		DEMO, RELEASE, PUSH
	}
	
	/**
	 * Result type used by the auth, integrity and job-complete callbacks.
	 */
	public enum ABResult {
		SUCCESS, FAILED
	}

	
	/**
	 * On the push path the callback runs at once and nothing below happens, so layout flags,
	 * server, GPS flag and app id keep whatever values they had.
	 */
	public void init(Activity activity, AppsBuilderMain.OnABModeListener callback) {
		if(activity.getIntent().getStringExtra(AB_NOTIFICATION_PUSH_INTENT) != null) {
			callback.callback(ABMode.PUSH);
		}
		else {
			setAppLayoutTab(false);
			setAppLayoutFixedMenu(false);
			setAppLayoutTabSlide(false);
			setNoLandscape(false);
			
			// Only the exact resource value "1" selects demo mode; any other value means release.
			setAppDemo(getString(R.string.demo).equals("1"));
			// Passing null makes setServer use the baseurl resource and save it under "server".
			setServer(activity, null);
			setGpsEnabled(getString(R.string.gps).equals("1"));
			AppsBuilderExtra extra = new AppsBuilderExtra();
	    	extra.initUserLocationRetrieve(activity, AppsBuilderApplication.this);

	    	// Runs in both demo and release mode, before the mode callback.
	    	Utilities.registerDevice(activity);
			if(isDemoApp()) {
	    		callback.callback(ABMode.DEMO);
	    	}
	    	else {
	    		// APP_ID is set only in release mode. Integer.parseInt throws
	    		// NumberFormatException if the app_id resource is not a decimal integer.
	    		setAppId(activity, Integer.parseInt(getString(R.string.app_id)));
	    		callback.callback(ABMode.RELEASE);
	    	}
		}
	}
	
	/**
	 * Returns true only when the app JSON has a "beacons" key holding an array with at least one
	 * element. An empty array gives false.
	 */
	public static boolean hasBeacons(Activity activity) {
    	boolean beacons = false;
    	if(getJsonApp(activity).has("beacons")) {
    		JSONArray b = getJsonApp(activity).optJSONArray("beacons");
    		if(b.length() > 0) {
    			beacons = true;
    		}
    	}
    	return beacons;
	}
	
	/**
	 * @return ABMessageBar
	 */
	public MessageBar getAbMessageBar(Activity activity, boolean alert) {
		return new MessageBar(activity, alert);
	}
	
	/**
	 * Return location client
	 * @return LocationClient
	 */
	public static LocationClient getGoogleServicesLocationClient(Context context) {
	    // Lazily starts location retrieval on first use instead of creating the client here.
	    if (mLocationClient == null) {
	    	AppsBuilderExtra extra = new AppsBuilderExtra();
	    	extra.setUserLocationRetrieve(context);
	    }
	    return mLocationClient;
	}
	
	
	/**
	 * Used to set the demo app mode.
	 * @param appDemo
	 */
	private void setAppDemo(boolean appDemo) {
		demo = appDemo;
	}		
	
	/**
	 * Check if the app is in development or release mode 
	 * @return boolean 
	 */
	public static boolean isDemoApp() {
		return demo;
	}

	/**
	 * Request queue for images
	 * @param activity
	 * @return RequestQueue
	 */
	public static RequestQueue getRequestImgQueue(Activity activity) {
	    // The disk cache folder is the path_cache resource formatted with the app_id resource,
	    // with "/images" appended. Only the first caller's activity is used to build it.
	    if (requestImgQueue == null) {
	    	requestImgQueue = Volley.newRequestQueue(activity, 
	    			String.format(activity.getString(R.string.path_cache), activity.getString(R.string.app_id))+"/images");
	    }
	    return requestImgQueue;
	}

	/**
	 * Add request to the image request queue
	 */
	public static void addImageRequest(Activity activity, ImageRequest imageRequest) {
		// Image requests always go through the shared queue, which is created if needed.
		getRequestImgQueue(activity).add(imageRequest);
	}

	
	/**
	 * Image loader
	 * @param activity
	 * @return ImageLoader
	 */
	public static ImageLoader getImageLoader(Activity activity) {
	    // The cache is made only together with the loader, so mImageCache is non-null exactly when
	    // mImageLoader is.
	    if (mImageLoader == null) {
	    	mImageCache = new BitmapLruImageCache(MEMORY_CACHE);
	    	mImageLoader = new ImageLoader(getRequestImgQueue(activity), mImageCache);
	    }
	    return mImageLoader;
	}

	/**
	 * If <i>true</i> there's no landscape orientation
	 */
	public boolean noLandscape() {
		return noLandscape;
	}		
	
	/**
	 * @param landscape
	 */
	public void setNoLandscape(boolean landscape) {
		noLandscape = landscape;
	}
		
	
	/**
	 * @param enabled
	 */
	private void setGpsEnabled(Boolean enabled) {
		// Unboxing the Boolean parameter throws NullPointerException if null is passed.
		gpsEnabled = enabled;
	}	
	
	/**
	 * Check if the gps is enabled
	 */
	public boolean getGpsEnabled() {
		return gpsEnabled;
	}
	
	/**
	 * Writes two flags to the shared preferences file: whether the logout menu button is shown and
	 * whether it is the home-screen variant. The two getters below return false until this has
	 * been called.
	 */
	public void setButtonLogout(Context context, boolean enabled, boolean homeLogout) {
    	SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();        
        editor.putBoolean("auth_buttonMenuLogout", enabled).commit();
        editor.putBoolean("auth_buttonMenuLogoutHome", homeLogout).commit();
    }
	
	public boolean getButtonLogoutEnabled(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getBoolean("auth_buttonMenuLogout", false);
	}
	
	public boolean isButtonMenuLogoutHome(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getBoolean("auth_buttonMenuLogoutHome", false);
	}
	
	public boolean isAppLayoutTab() {
		return isLayoutTab;
	}	
	
	/**
	 * @param layoutFixedMenu
	 */	
	public void setAppLayoutFixedMenu(Boolean layoutFixedMenu) {
		isLayoutFixedMenu = layoutFixedMenu;
	}		
	
	public boolean isAppLayoutFixedMenu() {
		return isLayoutFixedMenu;
	}
	
	/**
	 * Used when the application uses two columns (menu on the left side and content on the right side)
	 * @param layoutTab
	 */	
	public void setAppLayoutTab(Boolean layoutTab) {
		isLayoutTab = layoutTab;
	}
	
	/**
	 * @return Boolean
	 */
	public boolean isAppLayoutTabSlide() {
		return isLayoutTabSlide;
	}			
	
	/**
	 * @param layoutTabSlide
	 */
	public void setAppLayoutTabSlide(Boolean layoutTabSlide) {
		isLayoutTabSlide = layoutTabSlide;
	}	
	
	/**
	 * Saves the current time in epoch milliseconds. getTimeoutAuthentication returns -1 when
	 * nothing was saved, so callers can tell "never authenticated" apart from a real time.
	 */
	public void setTimeoutAuthentication(Context context) {
    	SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();        
        editor.putLong("auth_timeout", new Date().getTime()).commit();
    }
	
	/**
	 * @param context
	 * @return long
	 */
	public long getTimeoutAuthentication(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return settings.getLong("auth_timeout", -1);
    } 	
	
	/**
	 * The first call after install, or after app data is cleared, returns true and saves false.
	 * Every later call returns false.
	 */
	public boolean isFirstStart(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		Boolean firstStart = settings.getBoolean("first_start", true);
		if(firstStart) {
			settings.edit().putBoolean("first_start", false).commit();
		}
        return firstStart;
	}
	
	
	/**
	 * @param context
	 * @param abId
	 */
	public static void setAppsBuilderId(Context context, String abId) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE); 		
        settings.edit().putString("appsbuilderid", abId).commit();
    } 
	
	/**
	 * @param context
	 * @return String
	 */
	public static String getAppsBuilderId(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE); 
        // Returns an empty string until setAppsBuilderId has stored an id.
        return settings.getString("appsbuilderid", "");
    }
	
	/**
	 * @param appId
	 */
	public void setAppId(Activity activity, int appId) {
		// The activity parameter is ignored. APP_ID is static and stays 0 until this runs.
		APP_ID = appId;
	}
	
	
	public void setServer(Activity activity, String server) {
		
		// TextUtils.isEmpty already covers null, so a null or zero-length server falls back to the
		// baseurl resource.
		if(server == null || TextUtils.isEmpty(server)) {
			this.server = activity.getString(R.string.baseurl);
		}
		else {
			this.server = server;
		}
		
		// Uses the application's own preferences. The file name matches the one the activity-based
		// methods use, so both read the same store.
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
        
        editor.putString("server", this.server).commit();
	}
	
	public String getServer() {
		// In release mode the baseurl resource always wins and overwrites any value given to
		// setServer. In demo mode the in-memory value is used first, then the saved "server"
		// entry, then baseurl.
		if(!AppsBuilderApplication.isDemoApp()) {
			this.server = getString(R.string.baseurl);
		}
		else {
			if(this.server == null) {
				SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
				this.server = settings.getString("server", getString(R.string.baseurl));				
			}
		}

		return this.server;
	}
	
	/**
	 * @return int
	 * Returns the current app id
	 */
	public static int getAppId() {
		return APP_ID;
	}	
	
	/**
	 * @param activity
	 * @param feeds
	 * @return String
	 * It's used when the app has dynamic feeds to display
	 * used to pass json data in sharedpreferences
	 */
	public String setNextFeed(Activity activity, JSONObject feeds) {
		// The key is the current time in milliseconds as a string. Two calls in the same
		// millisecond get the same key, and the second value replaces the first.
		String key = String.valueOf(System.currentTimeMillis());
		try {
			activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().putString(key, feeds.toString()).commit();		
		}
		catch(Exception e) {
			e.printStackTrace();
		}
        // The key is returned even when the write threw, in which case getFeed finds nothing under
        // it.
        return key;
	}
	
	/**
	 * @param activity
	 * @param key
	 * @return JSONObject
	 * Dynamic feeds
	 */
	public JSONObject getFeed(Activity activity, String key) {
	    // the stored feed is removed once it has been read
		String sFeeds = activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getString(key, "");
		// The entry is removed before parsing, so each key can be read only once.
		activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().remove(key).commit();	
		try {
			// If parsing fails, for example because the key was already read and the default ""
			// came back, the caller gets null.
			feeds = new JSONObject(sFeeds);
		} catch (JSONException e) {
			e.printStackTrace();
			feeds = null;
		}
        return feeds;
	}
		
	/**
	 * @param infos
	 * Set the app json
	 */
	public void setJsonApp(JSONObject infos) {
		// Updates the static copy and saves the JSON text under "json", so getJsonApp can rebuild
		// it after the process restarts. infos must be non-null.
		jsonApp = infos;
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();        
        editor.putString("json", infos.toString()).commit();
	}
	
	/**
	 * If json is <b>null</b> it gets the json from <i>shared preference</i>
	 * @return JSONObject 
	 */
	public static JSONObject getJsonApp(Context context) {
		
		// The saved copy is read only while the static field is null. If the saved text is missing
		// or does not parse, the field stays null, null is returned, and the next call tries
		// again.
		if(jsonApp == null) {
			SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
	        String sInfos = settings.getString("json", new String());
			try {
				jsonApp = new JSONObject(sInfos);
			} catch (JSONException e) {
				e.printStackTrace();
			}		
		}		
		return jsonApp;
	}
	
	/**
	 * @param authentication
	 */
	public void setFacebookPreferences(boolean authentication) {
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);		
		settings.edit().putBoolean("facebookAuth", authentication).commit();
	}		
	
	/**
	 * @return boolean
	 */
	public boolean getFacebookAuthenticate() {
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return settings.getBoolean("facebookAuth", false);
    }	
	
	/**
	 * @return WebView
	 */
	public WebView getAdvWebView() {
		// The ad WebView is held in a static field, so it is shared by every caller and outlives
		// the activity that set it.
		return advWebView;
	}		
	
	/**
	 * @param webView
	 */
	public void setAdvWebView(WebView webView) {
		advWebView = webView;
	}	
	
	/**
	 * @param registered
	 */
	public void setMailingListRegistered(boolean registered) {
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);		
		settings.edit().putBoolean("mailing_list", registered).commit();
	}		
	
	/**
	 * @return boolean
	 */
	public boolean getMailingListRegistered() {
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return settings.getBoolean("mailing_list", false);
    }		
	
	/**
	 * return mediaplayer
	 */
	public MediaPlayer getMediaPlayer() {
		// One player is created on first request and reused afterwards.
		if(player == null) {
			player = new MediaPlayer();
		}
        return player;
    }		
	
	/**
	 * @param activity
	 * @param jsonApp
	 * @return ABResult 
	 */
	public ABResult checkForIntegrity(Activity activity, JSONObject jsonApp) {
		// TODO Needs to check for deep integrity
		if(jsonApp == null) {
			return ABResult.FAILED;
		}
		else if(jsonApp.has("categories") && jsonApp.optJSONArray("categories").length() > 0) {
    		return ABResult.SUCCESS;
    	}
		
    	else {
    		return ABResult.FAILED;
    	}
	}		
		
	public void logout(Activity activity, OnAsyncDownloadCompleteListener callback) {
		// Logout work and the completion callback are handled by Utilities.logout.
		Utilities.logout(activity, callback);
    }
	
	
	/**
	 * Runs the authentication check if the page has auth enabled,
	 * otherwise reports success right away
	 */
	
	public void checkAuthApp(final Activity activity, final View view, JSONObject json, final OnABAuthListener listener, final boolean isHome) {
		// Reads json.pageoption.auth. When the auth object exists but has no "enable" key, auth is
		// treated as enabled.
		JSONObject auth = null;
		boolean enable = false;

		try {
			if(json !=null && json.has("pageoption"))
				auth = json.optJSONObject("pageoption").optJSONObject("auth");
			if(auth != null)
				enable = auth.optBoolean("enable", true);
		} catch(NullPointerException npe) {
			npe.printStackTrace();
		}
		
		// With auth enabled, the check is posted to the UI thread and Utilities reports to the
		// listener. Otherwise SUCCESS is delivered at once on the calling thread.
		if(auth != null && enable) {
			prepareRunnableMainThread(activity, new Runnable() {
				@Override
				public void run() {
					Utilities.checkForAppAuth(activity, view, listener, isHome);
				}
			});
		}
		else {			
			listener.onAuthListener(ABResult.SUCCESS);
		}
	}	
	
	public static void prepareRunnableMainThread(Activity parent, Runnable runnable) {
		// With a null activity the runnable is dropped silently, so any callback it would fire
		// never runs.
		if(parent != null) {
			parent.runOnUiThread(runnable);
		}
	}
	
	/**
	 * If the app has no auth option, disable the logout button
	 * @param activity
	 */
	
	public void checkForAuth(final Activity activity) {		
		JSONObject jsonApp = AppsBuilderApplication.getJsonApp(activity);
		try {
			JSONObject pageoption = jsonApp.optJSONObject("pageoption");
			// The logout button is disabled only when pageoption exists without an "auth" key. A
			// missing pageoption leaves the preference unchanged.
			if(pageoption != null && !pageoption.has("auth")) {
				setButtonLogout(activity, false, false);
			}			
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * @param activity
	 * @param callback
	 * Show mailing list popup 
	 */
	public void mailingList(final Activity activity, final OnJobCompleteListener callback) {
    	
		JSONObject mailingList = Utilities.getMailingListEnabled(activity);		
		// The popup appears only when the server config enables it and the user has not already
		// registered or declined. Otherwise the callback fires right away.
		if(mailingList != null && mailingList.optBoolean("enable", false) && !getMailingListRegistered()) {
			final String mailingListMessageThanks = mailingList.optString("message_thx", "");
			final String mailingListMessage = mailingList.optString("message", "");
								
			final Runnable yesClick = new Runnable() {
				@Override
				public void run() {
					Utilities.hideSoftwareKeyboard(activity);
					boolean cancel = false;
					// The email field is looked up through the activity, so the dialog view must
					// already be attached to the activity's view tree when Yes is tapped.
					EditText emailView = (EditText) activity.findViewById(R.id.username);
					String emailSet = emailView.getText().toString();
					
					//Validation for blank field or invalid email
				    if (TextUtils.isEmpty(emailSet) || !EmailValidator.getInstance().isValid(emailSet)) {
				        cancel = true;
				    }	
				    
				    MessageBar mMessageBar = getAbMessageBar(activity, false);
				    
				    // On invalid input only a retry message appears. The callback is not called,
				    // so the flow waits for another attempt.
				    if (cancel) {
				    	mMessageBar.show("Please insert a valid email.", "RETRY", -1, new MessageBar.OnMessageClickListener() {
				    		@Override
				    		public void onMessageClick() {}
				    	});
				
				    }
				    else {
				    	// The user is marked registered before the request is sent. The request
				    	// passes no listener, so a failed request does not undo the flag.
				    	AppsBuilderApplication.this.setMailingListRegistered(true);
				    	activity.findViewById(R.id.login).setVisibility(View.GONE);
				    	HashMap<String, String> data = new HashMap<String, String>();
				    	String sUrl = AppsBuilderApplication.this.getServer() + activity.getString(R.string.mailing_list_register);
				    	data.put("email", emailSet);
				    	Utilities.getRemoteFile(activity, sUrl, data, null, false);
				    	mMessageBar.show(mailingListMessageThanks, "OK", -1, new MessageBar.OnMessageClickListener() {
				    		@Override
				    		public void onMessageClick() {
				    			// For a valid email, the flow ends only when the user taps OK on
				    			// the thank-you message.
				    			callback.callback(ABResult.SUCCESS);
				    		}
				    	});			    	
				    }
				}
			};
			
			final Runnable noClick = new Runnable() {
				@Override
				public void run() {
					// Declining also sets the registered flag, so the popup is not shown again.
					AppsBuilderApplication.this.setMailingListRegistered(true);
					callback.callback(ABResult.SUCCESS);
				}
			};	
		
			// show the dialog on the UI thread
			prepareRunnableMainThread(activity, new Runnable() {
				@Override
				public void run() {
					
			    	View view = Utilities.inflateLoginView(activity);
					Utilities.prepareDialogStyle(activity, view);
					
					TextView messageView = (TextView) view.findViewById(R.id.message);
					EditText emailView = (EditText) view.findViewById(R.id.username);
					messageView.setText(mailingListMessage);
					emailView.setHint("email@");
					emailView.setText("");
					// Applies the email-address input variation to the field.
					emailView.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
					emailView.setVisibility(View.VISIBLE);
				
				    Utilities.prepareRunnableAuth(activity, view, yesClick, noClick, false);
				}
			});
		}
		else {
			callback.callback(ABResult.SUCCESS);
		}
	}			
	

	/**
	 * @param activity
	 * @param listener
	 * Show promo popup
	 */
	
	public void promoPopup(final Activity activity, final OnJobCompleteListener listener) {
    	Utilities.hideSoftwareKeyboard(activity);
    	AppsBuilderApplication app = (AppsBuilderApplication)activity.getApplication();
    	// The URL is the server plus the get_promo_popup resource formatted with the current app
    	// id.
    	String url = app.getServer() + String.format(activity.getString(R.string.get_promo_popup), AppsBuilderApplication.getAppId());

    	Utilities.getRemoteFile(activity, url, null, new OnAsyncDownloadCompleteListener() {

			@Override
			public void onAsyncDownloadComplete(DownloadData response) {
				try {
					// The popup is driven by the "message" field of the JSON response. A missing
					// or empty message ends the flow with SUCCESS and shows nothing.
					final String content = new JSONObject(response._result).optString("message");
					
					if(TextUtils.isEmpty(content)) {
						listener.callback(ABResult.SUCCESS);
					}
					else {
						final ViewGroup container = (ViewGroup)activity.findViewById(android.R.id.content);
						// The download callback may not run on the UI thread, so inflation and
						// WebView work are posted to the content view.
						container.post(new Runnable() {
							@Override
							public void run() {
								AppsBuilderApplication app = (AppsBuilderApplication)activity.getApplication();								
								// Inflating into android.R.id.content adds the popup on top of the
								// activity's current layout.
								final View mContainer = activity.getLayoutInflater().inflate(R.layout.promopopup, container).findViewById(R.id.promopopupContainer);
								mContainer.setVisibility(View.VISIBLE);
								WebView mWebView = (WebView) mContainer.findViewById(R.id.content);
								TextView mButton = (TextView) mContainer.findViewById(R.id.mbButton);
								mButton.setText("OK");
								
								mButton.setOnClickListener(new View.OnClickListener() {
					                @Override
					                public void onClick(View v) {
					                	// The popup is hidden rather than removed, and only then
					                	// is the listener told to continue.
					                	mContainer.setVisibility(View.INVISIBLE);
					                	listener.callback(ABResult.SUCCESS);
					                }
					            });
								
								// Using the server as the base URL makes relative links and images
								// in the promo HTML resolve against the backend.
								mWebView.loadDataWithBaseURL(app.getServer(), content, "text/html", "utf-8", null);
							}
						});
					}
				}
				catch(Exception e) {
					e.printStackTrace();
					// Any failure, such as an unparsable response, still reports SUCCESS so the
					// startup flow continues.
					listener.callback(ABResult.SUCCESS);
				}
			}
    	}, false);
	}			
	
	/**
	 * @param activity
	 * @param position
	 * @param childCategories
	 * register sub categories to parent category
	 */
	public void addContentToTree(Activity activity, ArrayList<Integer> position, JSONArray childCategories) {
		// position lists the index at each depth. For [2, 0] the loop enters categories[2].child,
		// then sets child[0].child to childCategories.
		if(position == null || position.size() == 0)
			return;
		
		try {
			JSONArray categories = AppsBuilderApplication.getJsonApp(activity).getJSONArray("categories");
			int i;
			for(i = 0; i < position.size()-1; i++) {
				categories = categories.getJSONObject(position.get(i)).getJSONArray("child");
			}
			// Changes only the in-memory app JSON. It is not saved, because setJsonApp is not
			// called.
			categories.getJSONObject(position.get(i)).put("child", childCategories);
		} catch (JSONException e) {
			e.printStackTrace();
		}	
	}	
	
	/**
	 * @param activity
	 * @param positions <b>ArrayList</b>
	 * @return JSONObject
	 * Returns json object by position on tree object
	 */
	
	public static JSONObject getABCategory(Activity activity, ArrayList<Integer> positions) {			
		JSONObject json = getJsonApp(activity);		
		// A null or empty path returns the whole app JSON instead of a category.
		if(positions == null || positions.size() == 0)
			return json;
					
		try {
			try {
				JSONArray categories = json.getJSONArray("categories");
				
				int i;
				// The same walk as addContentToTree. For [1, 3] the result is
				// categories[1].child[3]. An index out of range or a missing "child" array throws
				// JSONException and the method returns null.
				for(i = 0; i < positions.size()-1; i++) {
					categories = categories.getJSONObject(positions.get(i)).getJSONArray("child");
				}
				
				json = categories.getJSONObject(positions.get(i));
			} catch (NullPointerException e) {
				e.printStackTrace();
				json = null;
			}		
		} catch (JSONException e) {
			e.printStackTrace();
			json = null;
		}	
		
		return json;
	}	

	
    /**
	 * @param activity
	 * @param facebookId
	 * @param savedInstanceState
	 * @param callback
	 * This fires when facebook login button is pressed
	 */
	
	public void facebookLoginClicked(Activity activity, String facebookId, Bundle savedInstanceState, OnABAuthListener callback) {
    	//start Facebook Login  	
		this.activity = activity;
		// These fields must be set before any session callback arrives, because facebookView reads
		// both.
		this.authCallback = callback;
		
		Session session = null;
		if (session == null) {
            // A saved session is restored when one exists. Otherwise a new session is built with
            // the given Facebook app id and made the active session.
            if (savedInstanceState != null) {
                session = Session.restoreSession(activity, null, this, savedInstanceState);
            }
            if (session == null) {
                session = new Session.Builder(activity).setApplicationId(facebookId).build();
            }
            Session.setActiveSession(session);
            // When a cached token was loaded, the session opens without UI and reports through
            // call().
            if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
                session.openForRead(new Session.OpenRequest(activity).setCallback(this));
            }
        }
		
        // Login is started only from the created, failed or closed states. A session that is
        // opening or already open is left as it is.
        if (session.getState().equals(SessionState.CREATED) || 
        		session.getState().equals(SessionState.CLOSED_LOGIN_FAILED) || 
        			session.getState().equals(SessionState.CLOSED)) {
        	
        	if(Utilities.isNetworkAvailable(activity)) {
	            // A session that is neither opened nor closed opens in place. A closed one is
	            // replaced by openActiveSession, which may show the login UI.
	            if (!session.isOpened() && !session.isClosed()) {
	            	facebookSessionStarted = true;
	                session.openForRead(new Session.OpenRequest(activity).setCallback(this));
	            } else {
	                Session.openActiveSession(activity, true, this);
	                facebookSessionStarted = true;
	            }
        	}
        	else {
        		((AppsBuilderApplication)activity.getApplication())
	        		.getAbMessageBar(activity, true).show("Check your internet connection", "OK", -1, null);
        	}
        } 
    }    
	
	/**
	 * Facebook login callback
	 */
	@Override
	public void call(Session session, SessionState state, Exception exception) {
		// Every session state change goes to facebookView.
		facebookView(session);
	}	

	private void facebookView(final Session session) {
		// States other than opened change nothing.
		if (session.isOpened()) {
			this.setFacebookPreferences(true);
			// Sends the access token to the facebook_register endpoint on a worker thread and
			// saves the "user_profile" value from the reply.
			new Thread(new Runnable() {
	            public void run() {	            	
		            final AppsBuilderApplication app = (AppsBuilderApplication)activity.getApplication();
		    		HashMap<String, String> data = new HashMap<String, String>();
		    		String url = app.getServer() + String.format(AppsBuilderApplication.this.getString(R.string.facebook_register), AppsBuilderApplication.getAppId());
		    		data.put("token", session.getAccessToken());
		    		Utilities.getRemoteFile(AppsBuilderApplication.this.getApplicationContext(), url, data, new OnAsyncDownloadCompleteListener() {
						@Override
						public void onAsyncDownloadComplete(DownloadData response) {
							String sResponse = response._result;
							try {
								JSONObject jResponse = new JSONObject(sResponse);	
								// If the reply has no "user_profile", opt returns null and
								// toString throws. The empty catch then leaves the saved profile
								// unchanged.
								app.setUserProfile(AppsBuilderApplication.this.getApplicationContext(), jResponse.opt("user_profile").toString());
							}
							catch(Exception e) {}
						}
		    		}, false);

	            }
	        }).start();
			// Success is reported as soon as the session is open, without waiting for the server
			// registration to finish.
			authCallback.onAuthListener(ABResult.SUCCESS);
		}
		else {
			if(facebookSessionStarted && session.isClosed()) {
			}
		}
	}
	
	/**
	 * Closes the active Facebook session
	 * @param activity
	 */
	public void onClickLogout(Activity activity) {
		AppsBuilderApplication app = (AppsBuilderApplication)activity.getApplication();
        Session session = Session.getActiveSession();
        // Clears the token and the saved facebookAuth flag only when the active session is not
        // already closed.
        if (!session.isClosed()) {
            session.closeAndClearTokenInformation();
            app.setFacebookPreferences(false);
        }
    }
	
	/**
	 * Stores the app's beacons in the local database
	 * @param activity
	 * @param callback
	 */
	public void beacons(Activity activity, final OnJobCompleteListener callback) {
		// Without beacons the job finishes at once. Otherwise the callback waits for the Bluetooth
		// check at the end.
		if(!hasBeacons(activity)) {
			callback.callback(ABResult.SUCCESS);
		}
		else {
			
			JSONObject json = AppsBuilderApplication.getJsonApp(getApplicationContext());
			JSONArray ibeacons = json.optJSONArray("beacons");
			
			
			if(ibeacons != null && ibeacons.length() > 0) {
				Log.i("XXX", "beacon");
				//populate db with beacons
				List<Integer> ids = new ArrayList<Integer>();
				DBBeaconsAdapter dbHelper = new DBBeaconsAdapter(this);
				dbHelper.open();
				// Every stored beacon is disabled first. The loop below then updates or re-adds
				// only the ids in the JSON, so rows missing from it are not touched again.
				dbHelper.disableAllBeacons();
		
				Cursor c = dbHelper.getAllBeacons();
				// Collects existing row ids so each JSON beacon can be sent to update or insert.
				while(c.moveToNext()) {
					ids.add(c.getInt(c.getColumnIndex("_id")));
				}
				c.close();
				
				for(int x = 0; x < ibeacons.length(); x++) {
					JSONObject ibeacon = ibeacons.optJSONObject(x);
					
					// A beacon without an "id" gets optInt's default of 0 and is matched against
					// row 0.
					if(ids.contains(ibeacon.optInt("id"))) {
						dbHelper.updateBeacon(
							ibeacon.optInt("id"), 
							ibeacon.optBoolean("enabled"), 
							ibeacon.optString("uuid"), 
							ibeacon.optInt("major"), 
							ibeacon.optInt("minor"), 
							ibeacon.optDouble("longitude"), 
							ibeacon.optDouble("latitude"), 
							ibeacon.optString("message"), 
							ibeacon.optString("redirect_url"), 
							ibeacon.optString("distance"),
							ibeacon.optInt("timeout")
						);
					}
					else {
						dbHelper.addBeacon(
							ibeacon.optInt("id"), 
							ibeacon.optBoolean("enabled"), 
							ibeacon.optString("uuid"), 
							ibeacon.optInt("major"), 
							ibeacon.optInt("minor"), 
							ibeacon.optDouble("longitude"), 
							ibeacon.optDouble("latitude"), 
							ibeacon.optString("message"), 
							ibeacon.optString("redirect_url"), 
							ibeacon.optString("distance"),
							ibeacon.optInt("timeout")
						);
					}
				}
				
				dbHelper.close();
				//verify bluetooth before completing
				Utilities.verifyBluetooth(activity, new OnSuccessListener() {
					public void callback(boolean success) {
						callback.callback(ABResult.SUCCESS);
					}					
				});
			}
		}
		
	}
	
	public void setUserProfile(Context context, String profile) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		// Holds the profile text that facebookView saves from the server reply.
		settings.edit().putString("user_profile", profile).commit();
	}
	
	public String getUserProfile(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getString("user_profile", "");
	}
	
	public boolean enabledUserProfile(Context context) {
		String profile = getUserProfile(context);
		// A stored profile counts as present only when it is longer than three characters. For
		// example, "" or "{}" gives false and {"a":1} gives true.
		return (profile.length() > 3);
	}
		
	/**
	 * Carries the request arguments and the raw response text to OnAsyncDownloadCompleteListener.
	 */
	static final class DownloadData {
		public Bundle _args;
		public String _result;
	}
	
	/**
	 * Called once a queue of file requests has finished.
	 */
	public interface	OnAsyncDownloadQueueCompleteListener {
		public void onAsyncDownloadComplete (final Utilities.FileRequestQueue reqsQueue);
	}
	
	/**
	 * Called with an already parsed JSON response.
	 */
	public interface	OnAsyncJSONDownloadCompleteListener {
		public void onAsyncDownloadComplete(final JSONObject resultObject);
	}

	/**
	 * Called with the raw response of a single download, read as DownloadData._result.
	 */
	public interface	OnAsyncDownloadCompleteListener {
		public void onAsyncDownloadComplete (final DownloadData response);
	}	
	
	/**
	 * Used by the Bluetooth check in beacons. The success value is passed along but not acted on
	 * there.
	 */
	public interface OnSuccessListener {
		public void callback(boolean success);
	}
		
	/**
	 * Callback interface used after an online auth call
	 */
	public interface OnABAuthListener {
		/**
		 * Receives the outcome of checkAuthApp or the Facebook login.
		 */
		public void onAuthListener(ABResult result);
	}
	
	public interface OnJobCompleteListener {
		/**
		 * Completion hook for the mailing list, promo popup and beacon jobs, which each pass
		 * SUCCESS.
		 */
		public void callback(ABResult result);
	}	

	public interface ABSwipeToRefreshListener {
		/**
		 * Called when the user requests a refresh by swiping.
		 */
		public void onRefresh();
	}
}
