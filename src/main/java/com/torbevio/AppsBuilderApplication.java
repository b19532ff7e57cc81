package com.torbevio;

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
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.gms.location.LocationClient;
import com.torbevio.Other.MessageBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The application object keeps process-wide state in static fields and persists settings in
 * AB_SHARED_PREFERENCES. It also receives Facebook session state changes through call().
 */
public class AppsBuilderApplication extends Application implements Session.StatusCallback {
	
	/**
	 * Manages different application versions, if set in true the application acts as a demo.
	 */
	private static boolean demo;
	
	/**
	 * The name of the application's shared preferences.
	 */
	public static final String AB_SHARED_PREFERENCES = "com.torbevio.AB_SHARED_PREFERENCES";
	
	/**
	 * The services intent action.
	 */
	public static final String AB_SERVICES = "com.torbevio.intent.action.services";
	
	/**
	 * The background services intent action.
	 */
	public static final String AB_SERVER_SERVICES = "com.appsbuilder.intent.action.background_services";
	
	/**
	 * The application's istance id.
	 */
	private static int APP_ID;
	
	/**
	 * The request queue.
	 */
	private static RequestQueue requestImgQueue;
	
	private static ImageLoader.ImageCache mImageCache;
	private static ImageLoader mImageLoader;
	
	/**
	 * The advertisement web view object.
	 */
	private static WebView advWebView;
	
	/**
	 * The logcat TAG.
	 */
	private static final String TAG = AppsBuilderApplication.class.getSimpleName();
	
	/**
	 * 1024 * 1024 * 4 = 4,194,304.
	 */
	private static final int MEMORY_CACHE = 1024 * 1024 * 4;	// 4Mb
	
	/**
	 * The Google Location Client instance
	 */
	public static LocationClient mLocationClient;
	
	/**
	 * The information of the application.
	 */
	private static JSONObject jsonApp;
	
	private String server;
	
	private MediaPlayer player;
	
	public enum ABResult {
		SUCCESS, FAILED;
	}
	
	private JSONObject feeds;
	
	private boolean noLandscape;
	
	private boolean isLayoutTab;
	
	private boolean isLayoutTabSlide;
	
	private boolean isLayoutFixedMenu;
	
	private boolean gpsEnabled;

	private boolean buttonMenuLogout;
	
	private boolean buttonMenuLogoutHome;
	
	public interface OnABAuthListener {
		void onAuthListener(ABResult result);
	}
	
	public interface ABSwipeToRefreshListener {
		void onRefresh();
	}
	
	public interface OnJobCompleteListener {
		void callback(ABResult result);
	}
	
	/**
     * Interface definition for a callback to be invoked when an asynchronous download is 
     * completed.
     */
	public interface OnAsyncDownloadCompleteListener {
		/**
		 * Called when the download has been completed.
		 * 
		 * @param response the result container
		 */
	    void onAsyncDownloadComplete(DownloadData response);
	}

	/**
	 * 
	 * A variant of <pre>OnAsyncDownloadCompleteListener</pre> to handle JSON data.
	 *
	 */
	public interface OnAsyncJSONDownloadCompleteListener {
		
		/**
		 * Callback.
		 * 
		 * @param json the JSON result container
		 */
		void onAsyncDownloadComplete(JSONObject json);
		
	}
	
	public interface OnAsyncDownloadQueueCompleteListener {
		
		void onAsyncDownloadComplete(Utilities.FileRequestQueue queue);
		
	}
	
	/**
	 * Container for responses of a remote download.
	 * 
	 */
	static final class DownloadData {
		
		/**
		 * Response data.
		 */
		public String _result;
		
		/**
		 * Extra parameters.
		 */
		public Bundle _args;
		
	}
	
	public boolean facebookSessionStarted = false;
	
	/**
	 * The notification mode intent filter field.
	 */
	public static final String AB_NOTIFICATION_PUSH_INTENT = "com.torbevio.PUSH_INTENT";
	
	/**
	 * Notification Audio mode value.
	 */
	public static final int AB_NOTIFICATION_AUDIO = 0;
	
	/**
	 * Notification Push mode value.
	 */
	public static final int AB_NOTIFICATION_PUSH = 1;
	
	public static final int MENU_LOGOUT = 0x00FFFFF1;
	
	public static final int MENU_PROFILE = 0x00FFFFF2;
	
	/**
	 * The broadcast intent action.
	 */
	public static final String AB_BROADCAST = "com.torbevio.intent.action.broadcast";
	
	/**
	 * The beacons services intent action.
	 */
	public static final String AB_BEACONS_SERVICES = "com.torbevio.intent.action.beacons_services";

	private OnABAuthListener authCallback;

	private Activity activity;
	
	public enum ABMode {
		
		DEMO, RELEASE, PUSH
		
	}
	
	/**
	 * Initializes basic beahaviour of the application.
	 * 
	 * @param activity
	 * @param listener
	 */
	public void init(final Activity activity, final AppsBuilderMain.OnABModeListener listener) {
		
		// if it's a notification push package
		if (activity.getIntent().getStringExtra(AB_NOTIFICATION_PUSH_INTENT) != null)
			listener.callback(ABMode.PUSH);
		else {
			// Layout and orientation flags are reset on every init. The demo flag is set here,
			// before isDemoApp is checked below.
			setAppLayoutTab(false);
			setAppLayoutFixedMenu(false);
			setAppLayoutTabSlide(false);
			setNoLandscape(false);
			setAppDemo(getString(R.string.demo).equals("1"));
			setServer(activity, null);
			setGpsEnabled(getString(R.string.gps).equals("1"));
			AppsBuilderExtra ab = new AppsBuilderExtra();
			// init the GPS user location retrieve method
			ab.initUserLocationRetrieve(activity, AppsBuilderApplication.this);
			// register the device
			Utilities.registerDevice(activity);
			
			if (isDemoApp()) {
				listener.callback(ABMode.DEMO);
			} else {
				// The app id is parsed only in release mode, so it stays 0 in demo mode. A value
				// of R.string.app_id that is not an integer throws NumberFormatException.
				setAppId(activity, Integer.parseInt(getString(R.string.app_id)));
			    listener.callback(ABMode.RELEASE);
			}
		}
	}
	
	/**
	 * Returns whether the application defines any beacons.
	 * 
	 * @param activity
	 * @return
	 */
	public static boolean hasBeacons(Activity activity) {
		boolean result = false;

		if (AppsBuilderApplication.getJsonApp(activity).has("beacons")) {
			JSONArray b = AppsBuilderApplication.getJsonApp(activity).optJSONArray("beacons");
			if (b.length() > 0) {
				result = true;
			}
		}
		
		return result;
	}
	
	public MessageBar getAbMessageBar(Activity ctx, boolean parent) {
		return new MessageBar(ctx, parent);
	}
	
	/**
	 * Returns a google service location client.
	 * 
	 * @param context
	 * @return
	 */
	public static LocationClient getGoogleServicesLocationClient(Context context) {
		// The location client is created only on first use. This returns whatever mLocationClient
		// holds after setUserLocationRetrieve.
		if (mLocationClient == null) {
			AppsBuilderExtra ab = new AppsBuilderExtra();
			ab.setUserLocationRetrieve(context);
		}
		
		return mLocationClient;
	}
	
	/**
	 * Sets if the application is a demo.
	 * 
	 * @param value
	 */
	private void setAppDemo(boolean value) {
		demo = value;
	}
	
	/**
	 * Returns if the application is a demo.
	 * 
	 * @return
	 */
	public static boolean isDemoApp() {
		return demo;
	}
	
	/**
	 * Returns the request queue instance.
	 * 
	 * @return
	 */
	public static RequestQueue getRequestImgQueue(Activity ctx) {
		
		if (requestImgQueue == null) {
			// A single queue is created for the whole process. Its disk cache goes in an "images"
			// folder under the formatted cache path inside the first caller's cache directory. The
			// queue is started right away.
			requestImgQueue = new RequestQueue(new DiskBasedCache(new File(ctx.getCacheDir(), String.format(ctx.getString(R.string.path_cache), ctx.getString(R.string.app_id)) + "/" + "images")), new BasicNetwork(new HurlStack()));
			requestImgQueue.start();
		}
        return requestImgQueue;
    }

	/**
	 * Add an image request to the queue.
	 *
	 * @param imageRequest
	 */
    public static void addImageRequest(Activity ctx, ImageRequest imageRequest) {
    	getRequestImgQueue(ctx).add(imageRequest);
    }

    /**
     * Get the image loader.
     *
     * @return
     */
    public static ImageLoader getImageLoader(Activity ctx) {
        // The loader and its memory cache are created once and share the image request queue.
        if (mImageLoader == null) {
        	mImageCache = new BitmapLruImageCache(MEMORY_CACHE);
        	mImageLoader = new ImageLoader(getRequestImgQueue(ctx), mImageCache);
        }
        
        return mImageLoader;
    }
    
	/**
	 * Checks an orientation policy for the entire application.
	 * 
	 * @return 
	 */
	public boolean noLandscape() {
		return noLandscape;
	}
	
	/**
	 * Sets landscape orientation policy. The entire application can be forced to keep a landscape
	 * policy or not.
	 * 
	 * @param enabled
	 */
	public void setNoLandscape(boolean enabled) {
		noLandscape = enabled;
	}
	
	/**
	 * Set/Disable GPS if present.
	 * 
	 * @param enabled
	 */
	private void setGpsEnabled(Boolean enabled) {
		gpsEnabled = enabled;
	}
	
	/**
	 * Returns if the GPS is enabled for the application.
	 * 
	 * @return 
	 * 		TRUE if it's using GPS, otherwise FALSE.
	 */
	public boolean getGpsEnabled() {
		return gpsEnabled;
	}
	
	/**
	 * Sets the Button Logout logic. With this option, the default Logout
	 * button can be turned off.
	 * 
	 * @param ctx
	 * @param enabled
	 * @param isHome
	 * 		True if it's on HOME page
	 */
	public void setButtonLogout(Context ctx, boolean enabled, boolean isHome) {
		SharedPreferences settings = ctx.getSharedPreferences(
    			AppsBuilderApplication.AB_SHARED_PREFERENCES,
    			MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
    	// The two flags are committed separately, so they are written one after the other.
    	editor.putBoolean("auth_buttonMenuLogout", enabled).commit();
    	
    	editor.putBoolean("auth_buttonMenuLogoutHome", isHome).commit();
	}
	
	/**
	 * Returns if the Logout button in menu is visibile or not. By default false.
	 * 
	 * @param ctx
	 * @return
	 */
	public boolean getButtonLogoutEnabled(Context ctx) {
		SharedPreferences settings = ctx.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, MODE_PRIVATE);
		return settings.getBoolean("auth_buttonMenuLogout", false);
	}
	
	/**
	 * Returns if it is on a home page.
	 * 
	 * @param ctx
	 * @return
	 */
	public boolean isButtonMenuLogoutHome(Context ctx) {
		SharedPreferences settings = ctx.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, MODE_PRIVATE);
		return settings.getBoolean("auth_buttonMenuLogoutHome", false);
	}
	
	/**
	 * Checks if the app layout is set to a tab-like layout.
	 * 
	 * @return
	 * 		TRUE if the layout is set to a Tab-like, otherwise FALSE.
	 */
	public boolean isAppLayoutTab() {
		return isLayoutTab;
	}
	
	/**
	 * Defines if the layout will work using a layout like a Fixed Menu
	 * Layout.
	 * 
	 * @param enabled
	 * 		TRUE if is enabled, otherwise FALSE.
	 */
	public void setAppLayoutFixedMenu(Boolean enabled) {
		isLayoutFixedMenu = enabled;
	}
	
	/**
	 * Checks if the app layout is set to a fixed menu layout.
	 * 
	 * @return
	 */
	public boolean isAppLayoutFixedMenu() {
		return isLayoutFixedMenu;
	}
	
	/**
	 * Defines if the layout will work using a layout like a Tab-based
	 * layout.
	 * 
	 * @param enabled
	 * 		TRUE if is enabled, otherwise FALSE.
	 */
	public void setAppLayoutTab(Boolean enabled) {
		isLayoutTab = enabled;
	}
	
	/**
	 * Checks if the app layout is set to a tab-slide layout.
	 * 
	 * @return
	 * 		TRUE if the layout is set to a Tab-like, otherwise FALSE.
	 */
	public boolean isAppLayoutTabSlide() {
		return isLayoutTabSlide;
	}
	
	public void setAppLayoutTabSlide(Boolean enabled) {
		isLayoutTabSlide = enabled;
	}
	
	/**
	 * Stores the current time as the authentication timestamp.
	 * 
	 * @param ctx
	 */
	public void setTimeoutAuthentication(Context ctx) {
		SharedPreferences settings = ctx.getSharedPreferences(
				AppsBuilderApplication.AB_SHARED_PREFERENCES,
    			MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
    	editor.putLong("auth_timeout", (new Date()).getTime()).commit();
	}
	
	/**
	 * Checks the timeout for authentication.
	 * 
	 * @param ctx
	 * @return
	 */
	public long getTimeoutAuthentication(Context ctx) {
		SharedPreferences settings = ctx.getSharedPreferences(
				AppsBuilderApplication.AB_SHARED_PREFERENCES, 
				MODE_PRIVATE);
		// The stored value is milliseconds since the epoch. It is -1 when setTimeoutAuthentication
		// has never been called.
		return settings.getLong("auth_timeout", -1);
	}
	
	/**
	 * Is it the first application's start?
	 * 
	 * @param ctx
	 * @return
	 */
	public boolean isFirstStart(Context ctx) {
		// This returns true only once. The first read also writes false, so a second call during
		// the same start already returns false.
		SharedPreferences settings = ctx.getSharedPreferences(
        		AppsBuilderApplication.AB_SHARED_PREFERENCES, 
        		MODE_PRIVATE);
        Boolean firstStart = settings.getBoolean("first_start", true);
        if(firstStart) {
            settings.edit().putBoolean("first_start", false).commit();
        }
        return firstStart;
	}

	/**
	 * Sets the appsbuilder id.
	 * 
	 * @param ctx
	 * @param id
	 */
	public static void setAppsBuilderId(Context ctx, String id) {
		SharedPreferences settings = ctx.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, MODE_PRIVATE);
		settings.edit().putString("appsbuilderid", id).commit();
	}
	
	/**
	 * Returns the appsbuilder id.
	 * 
	 * @param ctx
	 * @return
	 * 		String if present, otherwise an empty String
	 */
	public static String getAppsBuilderId(Context ctx) {
		SharedPreferences settings = ctx.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, MODE_PRIVATE);
		// This returns an empty string when no id has been stored.
		return settings.getString("appsbuilderid", "");
	}
	
	/**
	 * Sets the application id.
	 * 
	 * @param id
	 */
	public void setAppId(Activity activity, int id) {
		APP_ID = id;
	}
	
	/**
	 * A null or empty server falls back to the built-in base URL. The value is persisted so that
	 * getServer can restore it in demo mode after the field has been lost.
	 */
	public void setServer(Activity activity, String server) {
		if (server != null && !(TextUtils.isEmpty(server)))
			this.server = server;
		else
			this.server = activity.getString(R.string.baseurl);
		SharedPreferences settings = this.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
    	editor.putString("server", this.server).commit();
	}
	
	/**
	 * Outside demo mode this always returns the built-in base URL and ignores any value passed to
	 * setServer. In demo mode it uses the cached field first, then the persisted "server" value,
	 * and finally the base URL.
	 */
	public String getServer() {
		if (!isDemoApp())
			this.server = this.getString(R.string.baseurl);
		else if (this.server == null) {
			SharedPreferences settings = this.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, MODE_PRIVATE);
			this.server = settings.getString("server", this.getString(R.string.baseurl));
		}
		return this.server;
	}
	
	/**
	 * Returns the app id.
	 * 
	 * @return
	 */
	public static int getAppId() {
		return APP_ID;
	}
	
	/**
	 * Sets the next feed into the shared preferences json object.
	 * 
	 * @param feeds
	 * 		The json object.
	 */
	public String setNextFeed(Activity activity, JSONObject feeds) {
		// The tag is the current time in milliseconds, for example "1700000000123". Two calls in
		// the same millisecond get the same key, and the later feed replaces the earlier one.
		String tag = String.valueOf(System.currentTimeMillis());
		try {
			SharedPreferences settings = activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, MODE_PRIVATE);
	        SharedPreferences.Editor editor = settings.edit();
	        editor.putString(tag, feeds.toString()).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return tag;
	}
	
	/**
	 * Reading a feed also removes it, so each tag can be read only once. If the stored text is
	 * missing or does not parse, this returns whatever feed this instance last parsed, or null if
	 * it has parsed none.
	 */
	public JSONObject getFeed(Activity activity, String tag) {
		String sFeeds = activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, MODE_PRIVATE).getString(tag, "");
		activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, MODE_PRIVATE).edit().remove(tag).commit();
		try {
			feeds = new JSONObject(sFeeds);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return feeds;
	}
	
	/**
	 * Sets the application's information.
	 * 
	 * @param infos The information of the application.
	 */
	public void setJsonApp(JSONObject infos) {
			jsonApp = infos;
			SharedPreferences settings = this.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, MODE_PRIVATE);
	        SharedPreferences.Editor editor = settings.edit();
	    	editor.putString("json", infos.toString()).commit();
	}
	
	/**
	 * Returns the application's information.
	 * 
	 * @return
	 */
	public static JSONObject getJsonApp(Context ctx) {
		// The app JSON is loaded lazily from preferences and then cached in a static field. When
		// nothing is stored, the empty string fails to parse and null is returned. The load is
		// retried on the next call.
		if (jsonApp == null) {
			SharedPreferences settings = ctx.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, MODE_PRIVATE);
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
	 * Stores if the user is authenticated via Facebook.
	 * 
	 * @param authentication
	 */
	public void setFacebookPreferences(boolean authentication) {
		SharedPreferences settings = this.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, MODE_PRIVATE);
		settings.edit().putBoolean("facebookAuth", authentication).commit();
	}
	
	/**
	 * Returns if the user is authenticate via Facebook.
	 */
	public boolean getFacebookAuthenticate() {
		SharedPreferences settings = this.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, MODE_PRIVATE);
		return settings.getBoolean("facebookAuth", false);
	}
	
	/**
	 * Returns the advertisement WebView.
	 * @return
	 */
	public WebView getAdvWebView() {
		return advWebView;
	}
	
	/**
	 * Sets the advertisement WebView.
	 * 
	 * @param webView
	 */
	public void setAdvWebView(WebView webView) {
		advWebView = webView;
	}
	
	/**
	 * Set mailing list registered.
	 * 
	 * @param authentication.
	 */
	public void setMailingListRegistered(boolean authentication) {
		SharedPreferences settings = this.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, MODE_PRIVATE);
		settings.edit().putBoolean("mailing_list", authentication).commit();
	}
	
	/**
	 * Returns if the user is registered to the mailing list
	 */
	public boolean getMailingListRegistered() {
		SharedPreferences settings = this.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, MODE_PRIVATE);
		return settings.getBoolean("mailing_list", false);
	}
	
	/**
	 * Returns the shared media player, creating it when needed.
	 * 
	 * @return
	 */
	public MediaPlayer getMediaPlayer() {
		// There is one player per application instance, created lazily.
		if (player == null) {
			player = new MediaPlayer();
		}
		
		return player;
	}
	
	/**
	 * Checks if there are malformation data in the JSON.
	 * 
	 * @param activity
	 * @param jsonApp
	 * @return
	 */
	public ABResult checkForIntegrity(Activity activity, JSONObject jsonApp) {
		if (jsonApp != null) {
			// The JSON passes only when it has a non-empty "categories" array.
			if (jsonApp.has("categories") && jsonApp.optJSONArray("categories").length() > 0) {
				return ABResult.SUCCESS;
			}
		}
		return ABResult.FAILED;
	}
	
	/**
	 * Execute the logout session.
	 * 
	 * @param activity
	 * @param listener
	 */
	public void logout(Activity activity, final OnAsyncDownloadCompleteListener listener) {
		Utilities.logout(activity, listener);
	}

	/**
	 * Checks if the menu requires a credentials input.
	 * 
	 * @param activity
	 * @param json
	 * @param listener
	 */
	public void checkAuthApp(final Activity activity, final View view, JSONObject json, final OnABAuthListener listener, final boolean isHome) {
		// When "enable" is absent, authentication counts as enabled. A "pageoption" that is not an
		// object leads to the caught NullPointerException, and auth stays null.
		JSONObject auth = null;
		boolean enable = false;
		
		try {
			if (json != null) {
				if (json.has("pageoption")) {
					auth = json.optJSONObject("pageoption").optJSONObject("auth");
				}
			}
			
			if (auth != null)
				enable = auth.optBoolean("enable", true);
			
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		
		// The credentials check runs on the UI thread. The plain SUCCESS path calls the listener
		// on the current thread.
		if (auth != null && enable) {
			AppsBuilderApplication.prepareRunnableMainThread(activity, new Runnable() {
				@Override
				public void run() {
					Utilities.checkForAppAuth(activity, view, listener, isHome);
				}
			});
		} else {
			listener.onAuthListener(ABResult.SUCCESS);
		}
	}
	
	/**
	 * Runs a prepared runnable task in the context of the UI thread.
	 * 
	 * @param activity
	 * 		The activity which has a running UI thread.
	 * @param runnable
	 * 		The runnable to be run on UI thread.
	 */
	public static void prepareRunnableMainThread(Activity activity, Runnable runnable) {
		// With a null activity the runnable is dropped without running.
		if (activity != null)
			activity.runOnUiThread(runnable);
	}
	
	/**
	 * Disables the logout button when the page options define no authentication.
	 * 
	 * @param ctx
	 */
	public void checkForAuth(Activity ctx) {
		JSONObject json;
		JSONObject jsonPageOption;
		json = AppsBuilderApplication.getJsonApp(ctx);
		
		try {
			// The logout button is disabled only when "pageoption" exists and has no "auth". A
			// missing "pageoption" leaves the stored setting as it is.
			jsonPageOption = json.optJSONObject("pageoption");
			if (jsonPageOption != null) {
				if (!jsonPageOption.has("auth")) {
					setButtonLogout(ctx, false, false);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void mailingList(final Activity activity, final OnJobCompleteListener callback) {
		JSONObject mailingList = Utilities.getMailingListEnabled(activity);
		// The prompt is skipped when the mailing list is missing, disabled, or already handled.
		// The registered flag is set on both "yes" and "no", so the user is asked only once.
		if (mailingList == null || !mailingList.optBoolean("enable", false) || getMailingListRegistered()) {
			callback.callback(ABResult.SUCCESS);
			return;
		}
		
		final String mailingListMessageThanks = mailingList.optString("message_thx", "");
		
		final String mailingListMessage = mailingList.optString("message", "");
		
		final Runnable yesClick = new Runnable() {
			@Override
			public void run() {
				Utilities.hideSoftwareKeyboard(activity);
				boolean cancel = false;
				EditText emailView = ((EditText)activity.findViewById(R.id.username));
				final String emailSet = emailView.getText().toString();
				
				// An empty address or one that fails this pattern is rejected. The callback is not
				// called, so the user can correct the address and try again.
				if (TextUtils.isEmpty(emailSet) || !emailSet.matches("[a-zA-Z0-9._-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]+")) {
					cancel = true;
				}
				
				final MessageBar mMessageBar = getAbMessageBar(activity, false);
				if (cancel) {
					mMessageBar.show("Please insert a valid email.", "RETRY", -1, new MessageBar.OnMessageClickListener() {
						@Override
						public void onMessageClick() {
							return;
						}
					});
				} else {
					// The flag is stored before the request is sent. The request result is not
					// awaited.
					AppsBuilderApplication.this.setMailingListRegistered(true);
					activity.findViewById(R.id.login).setVisibility(View.GONE);
					final HashMap<String, String> data = new HashMap<String, String>();
					final String sUrl = AppsBuilderApplication.this.getServer() + activity.getString(R.string.mailing_list_register);
					data.put("email", emailSet);
					Utilities.getRemoteFile(activity, sUrl, data, null, false);
					mMessageBar.show(mailingListMessageThanks, "OK", -1, new MessageBar.OnMessageClickListener() {
						@Override
						public void onMessageClick() {
							callback.callback(ABResult.SUCCESS);
						}
					});
				}
			}
		};
		
		final Runnable noClick = new Runnable() {
			@Override
			public void run() {
				AppsBuilderApplication.this.setMailingListRegistered(true);
				callback.callback(ABResult.SUCCESS);
			}
		};
		
		AppsBuilderApplication.prepareRunnableMainThread(activity, new Runnable() {
			@Override
			public void run() {
				View view = Utilities.inflateLoginView(activity);
				Utilities.prepareDialogStyle(activity, view);
				TextView messageView = (TextView) view.findViewById(R.id.message);
				EditText emailView = ((EditText)view.findViewById(R.id.username));
				messageView.setText(mailingListMessage);
				emailView.setHint("email@");
				emailView.setText("");
				emailView.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				emailView.setVisibility(View.VISIBLE);
				Utilities.prepareRunnableAuth(activity, view, yesClick, noClick, false);
			}
		});
	}
	
	/**
	 * Do a Promotional Popup.
	 * 
	 * @param activity
	 */
	public void promoPopup(final Activity activity, final OnJobCompleteListener listener) {
		Utilities.hideSoftwareKeyboard(activity);
		final AppsBuilderApplication app = (AppsBuilderApplication)activity.getApplication();
		String url = app.getServer() + String.format(activity.getString(R.string.get_promo_popup), getAppId());
		// Any failure, including a download or parse error, still reports SUCCESS so the caller
		// can continue. An empty "message" shows no popup.
		Utilities.getRemoteFile(activity, url, null, new OnAsyncDownloadCompleteListener() {
			@Override
			public void onAsyncDownloadComplete(DownloadData response) {
				try {
					final String content = new JSONObject(response._result).optString("message");
					if (TextUtils.isEmpty(content)) {
						listener.callback(ABResult.SUCCESS);
					} else {
						final ViewGroup container = (ViewGroup)activity.findViewById(android.R.id.content);
						container.post(new Runnable() {
							@Override
							public void run() {
								final View mContainer = activity.getLayoutInflater().inflate(R.layout.promopopup, container)
										.findViewById(R.id.promopopupContainer);
								mContainer.setVisibility(View.VISIBLE);
								final WebView mWebView = (WebView)mContainer.findViewById(R.id.content);
								TextView mButton = (TextView)mContainer.findViewById(R.id.mbButton);
								mButton.setText("OK");
								mButton.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										mContainer.setVisibility(View.INVISIBLE);
										listener.callback(ABResult.SUCCESS);
										
									}
								});
								// The server URL is the base, so relative links in the HTML
								// resolve against it.
								mWebView.loadDataWithBaseURL(app.getServer(), content, "text/html", "utf-8", null);
							}
						});
					}
				} catch(Exception e) {
					e.printStackTrace();
					listener.callback(ABResult.SUCCESS);
				}
				
			}
		}, false);
	}

	/**
	 * After retrieved a post, this method will add any found item in this post to the categories
	 * tree.
	 * 
	 * @param activity
	 * @param position
	 * @param childCategories
	 */
	public void addContentToTree(Activity activity, ArrayList<Integer> position, JSONArray childCategories) {
		// Every index in position except the last steps into a "child" array, and the last index
		// picks the node whose "child" is replaced. For example, [2, 0, 5] sets
		// categories[2].child[0].child[5].child. Only the in-memory app JSON changes; the stored
		// preference copy is not rewritten.
		JSONArray categories;
		if (position != null && position.size() != 0) {
			try {
				categories = AppsBuilderApplication.getJsonApp(activity).getJSONArray("categories");
				int i = 0;
				for (i = 0; i < (position.size() - 1); i++) {
					categories = categories.getJSONObject(position.get(i)).getJSONArray("child");
				}
				categories.getJSONObject(position.get(i)).put("child", childCategories);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
	}
	
	/**
	 * Returns a specified AB Category.
	 * 
	 * @param activity
	 * @param position
	 * @return
	 */
	public static JSONObject getABCategory(Activity activity, ArrayList<Integer> position) {
		// This uses the same index path as addContentToTree. A null or empty path returns the
		// whole app JSON. A missing step, or app JSON that is null, returns null.
		JSONObject json = AppsBuilderApplication.getJsonApp(activity);
		JSONArray categories;
		if (position != null && position.size() != 0) {
			try {
				try {
					categories = json.getJSONArray("categories");
					int i = 0;
					for (i = 0; i < (position.size() - 1); i++) {
						categories = categories.getJSONObject(position.get(i)).getJSONArray("child");
					}
					json = categories.getJSONObject(position.get(i));
				} catch (NullPointerException e) {
					e.printStackTrace();
					json = null;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				json = null;
			}
		}
		return json;
	}
	
	public void facebookLoginClicked(Activity activity, String appId, Bundle savedInstanceState, OnABAuthListener listener) {
		// The activity and the listener are kept for the later call() callback, which reads them
		// from facebookView.
		this.activity = activity;
		authCallback = listener;
		Session session = null;
		
		// session is always null at this point, so this block always runs. It restores a session
		// from the saved state first and only builds a new one when none is restored. A session
		// holding a cached token is opened immediately.
		if (session == null) {
			if (savedInstanceState != null)
				session = Session.restoreSession(activity, null, this, savedInstanceState);
			if (session == null)
				session = new Session.Builder(activity).setApplicationId(appId).build();
			Session.setActiveSession(session);
			if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED))
				session.openForRead(new Session.OpenRequest(activity).setCallback(this));
		}
		
		// A login is started only from the CREATED, CLOSED_LOGIN_FAILED or CLOSED states. Any
		// other state leaves the session untouched.
		if (session.getState().equals(SessionState.CREATED) || session.getState().equals(SessionState.CLOSED_LOGIN_FAILED)  || session.getState().equals(SessionState.CLOSED)) {  // nullSession available
			if (Utilities.isNetworkAvailable(activity)) {  				// network available
				if (!session.isOpened() && !session.isClosed()) {
        			facebookSessionStarted = true;
				    session.openForRead(new Session.OpenRequest(activity).setCallback(this));
				} else {
					Session.openActiveSession(activity, true, this);
					facebookSessionStarted = true;
				}
			} else {													// network not available
				AppsBuilderApplication application = (AppsBuilderApplication)activity.getApplication();
    			application.getAbMessageBar(activity, true).show("Check your internet connection", "OK", -1, null);
			}
		}
	}
	
	@Override
	public void call(Session session, SessionState state, Exception exception) {
		facebookView(session);
	}
	
	private void facebookView(final Session session) {
		if (session.isOpened()) {
			setFacebookPreferences(true);
			
			// Registration with the server runs on a separate thread. Success is reported to
			// authCallback right away, without waiting for the response. Any error while storing
			// the returned profile is ignored.
			new Thread(new Runnable() {
				@Override
				public void run() {
					final AppsBuilderApplication app = (AppsBuilderApplication)activity.getApplication();
					HashMap<String, String> data = new HashMap<String, String>();
					final String sUrl = app.getServer() + String.format(AppsBuilderApplication.this.getString(R.string.facebook_register), getAppId());
					data.put("token", session.getAccessToken());
					Utilities.getRemoteFile(getApplicationContext(), sUrl, data, new OnAsyncDownloadCompleteListener() {
						@Override
						public void onAsyncDownloadComplete(DownloadData response) {
							String sResponse = response._result;
							try {
								JSONObject jResponse = new JSONObject(sResponse);
								app.setUserProfile(getApplicationContext(), jResponse.opt("user_profile").toString());
							} catch (Exception e) {
							}
							
						}						
					}, false);
				}
			}).start();
			
			authCallback.onAuthListener(ABResult.SUCCESS);
		} else if (facebookSessionStarted && session.isClosed()) {

		}
    }
	
	public void onClickLogout(Activity activity) {
	    AppsBuilderApplication app = (AppsBuilderApplication)activity.getApplication();
    	
	    Session session = Session.getActiveSession();
	    
	    // When the active session is already closed, the stored Facebook flag is left unchanged.
	    if (session == null || !session.isClosed()) {
	    	if (session != null)
	    		session.closeAndClearTokenInformation();
	    	app.setFacebookPreferences(false);
	    }
	}
	
	/**
	 * Executes the beacons' setup.
	 * 
	 * @param activity
	 * @param callback
	 */
	public void beacons(final Activity activity, final OnJobCompleteListener callback) {
		// check if there are iBeacons
		if (!AppsBuilderApplication.hasBeacons(activity)) {
			callback.callback(ABResult.SUCCESS);
		} else {
			JSONObject json = AppsBuilderApplication.getJsonApp(this.getApplicationContext());
			JSONArray ibeacons = json.optJSONArray("beacons");
			if (ibeacons != null) {
				if (ibeacons.length() > 0) {
					Log.i("XXX", "beacon");
					List<Integer> ids = new ArrayList<Integer>();
					JSONObject ibeacon = null;

					// Every stored beacon is disabled first. Then each beacon in the JSON is
					// updated when its id already exists, or added otherwise. Beacons that are no
					// longer in the JSON therefore stay disabled.
					DBAdapter dbHelper =  new DBAdapter(this);
					dbHelper.open(); 
					dbHelper.disableAllBeacons();
					Cursor c = dbHelper.getAllBeacons();
					while (c.moveToNext()) {
						ids.add(c.getInt(c.getColumnIndex("_id")));
					}
					c.close();
					for (int x = 0; x < ibeacons.length(); x++) {
						ibeacon = ibeacons.optJSONObject(x);
						if (ids.contains(ibeacon.optInt("id"))) {
							dbHelper.updateBeacon(ibeacon.optInt("id"), ibeacon.optBoolean("enabled"), ibeacon.optString("uuid"), 
									ibeacon.optInt("major"), ibeacon.optInt("minor"), ibeacon.optDouble("longitude"), 
									ibeacon.optDouble("latitude"), 
									ibeacon.optString("message"),
									ibeacon.optString("redirect_url"), ibeacon.optString("distance"), ibeacon.optInt("timeout"));
						} else {
							dbHelper.addBeacon(ibeacon.optInt("id"), ibeacon.optBoolean("enabled"), ibeacon.optString("uuid"), 
									ibeacon.optInt("major"), ibeacon.optInt("minor"), ibeacon.optDouble("longitude"), 
									ibeacon.optDouble("latitude"), 
									ibeacon.optString("message"),
									ibeacon.optString("redirect_url"), ibeacon.optString("distance"), ibeacon.optInt("timeout"));
						}
						
					}

					dbHelper.close();

					// The job is reported complete only after the Bluetooth check calls back.
					Utilities.verifyBluetooth(activity, new OnSuccessListener() {
						@Override
						public void callback(boolean response) {
							callback.callback(ABResult.SUCCESS);
						}
					});
					
				}
			}
		}
	}
	
	/**
	 * This method sets the profile information of the user as received by
	 * the AppsBuilder server.
	 * 
	 * @param context
	 * @param profile
	 */
	public void setUserProfile(Context context, String profile) {
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		settings.edit().putString("user_profile", profile).commit();
	}
	
	/**
	 * This method returns the profile information of the user.
	 * 
	 * @param context
	 * @return
	 */
	public String getUserProfile(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getString("user_profile", "");
	}
	
	/**
	 * Returns if a user profile is stored.
	 * 
	 * @param context
	 * @return
	 */
	public boolean enabledUserProfile(Context context) {
		// The profile counts as present only when it is longer than 3 characters. An empty string
		// or "{}" counts as no profile.
		String profile = getUserProfile(context);
		return (profile.length() > 3);
	}

	public interface OnSuccessListener {
		void callback(boolean response);
	}
}
