/*
 * Static helpers shared by the app's screens: they fetch text over HTTP with retries and timeouts,
 * cache downloads on disk under an MD5 of the URL, build fragments and start intents from the
 * app's configuration JSON, and apply colors, fonts, backgrounds, banners and ads from that JSON's
 * style section. Downloads go through getRemoteFile, which runs getHTTPConnectionInputStream on a
 * worker thread and blocks its caller for up to 20 seconds, so most callers here start their own
 * thread first. Styling methods read the shared app JSON through getJsonApp and turn style entries
 * into colors through getFlatColor, getGenericColor and getDrawableColor. View changes are handed
 * to the UI thread through View.post, runOnUiThread or a Handler, while network work runs on plain
 * threads or single-thread executors.
 */
package com.torbevio;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.LayoutTransition;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable.ShaderFactory;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;
import android.support.v4.view.PagerTabStrip;
import android.support.v7.app.ActionBarActivity;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.facebook.Session;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.inmobi.monetization.IMBanner;
import com.radiusnetworks.ibeacon.IBeaconManager;
import com.torbevio.AppsBuilderApplication.ABResult;
import com.torbevio.AppsBuilderApplication.DownloadData;
import com.torbevio.AppsBuilderApplication.OnABAuthListener;
import com.torbevio.AppsBuilderApplication.OnAsyncDownloadCompleteListener;
import com.torbevio.AppsBuilderApplication.OnAsyncDownloadQueueCompleteListener;
import com.torbevio.AppsBuilderApplication.OnAsyncJSONDownloadCompleteListener;
import com.torbevio.AppsBuilderApplication.OnJobCompleteListener;
import com.torbevio.AppsBuilderApplication.OnSuccessListener;
import com.torbevio.Other.HtmlVideoParser;
import com.torbevio.Other.MessageBar;
import com.torbevio.Other.MessageBar.OnMessageClickListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshAttacher;

public class Utilities {
	
	/**
	 * Next id that generateViewId hands out; it starts at 1 and is advanced only by
	 * compare-and-set, so concurrent callers never receive the same value.
	 */
	private static AtomicInteger sNextGeneratedId = new AtomicInteger(1);	
	/**
	 * Charset used by encodeParameters for both keys and values of the form body.
	 */
	private static final String DEFAULT_PARAMS_ENCODING = "UTF-8";
	
	/**
	 * Delivers the response text of sUrl to listener exactly once: the body on success, or an
	 * empty _result when offline, on HTTP failure or on timeout. The calling thread blocks until
	 * the download ends or 20 seconds pass, so it must not be the UI thread. appIdNative picks
	 * which app id header getGenericAppsBuilderHeaders sends.
	 */
	public static void getRemoteFile(final Context c, final String sUrl, final HashMap<String, String> datas, final OnAsyncDownloadCompleteListener listener, final boolean appIdNative)
	{										
		// Reused only for the timeout or exception path; a successful download builds its own
		// DownloadData inside getHTTPConnectionInputStream.
		final DownloadData result = new DownloadData();		
		final AtomicBoolean answered = new AtomicBoolean();
		// the download and the timeout below may both end: the listener hears only the first
		final OnAsyncDownloadCompleteListener once = new OnAsyncDownloadCompleteListener() {
			@Override
			public void onAsyncDownloadComplete(DownloadData data) {
				if(listener != null && !answered.getAndSet(true))
					listener.onAsyncDownloadComplete(data);
			}
		};
		
		// Offline is decided before any thread starts; in that case the listener is called
		// directly on the caller's thread.
		if(isNetworkAvailable(c))
		{
			// A fresh single-thread pool per call, so a slow request never queues behind another
			// caller's request.
			ExecutorService executor = Executors.newFixedThreadPool(1);	
			
			Future<?> task = executor.submit(new Runnable() {		
				@Override
				public void run() {
					try {
						// Headers and body are built on the worker thread, which includes the
						// location lookup in getGenericAppsBuilderHeaders.
						getHTTPConnectionInputStream(sUrl, encodeParameters(datas, DEFAULT_PARAMS_ENCODING), getGenericAppsBuilderHeaders(c, appIdNative), once);
					} 					
					catch (Exception e) {						
						// Wrapping in RuntimeException makes task.get below throw
						// ExecutionException, which the catch turns into a failed result.
						throw new RuntimeException(e);
					}
				}				
		    });
			// shutdown only stops new submissions; the running download continues and the pool's
			// thread ends once it finishes.
			executor.shutdown();
			
			try {
				// Waits at most 20 seconds; getHTTPConnectionInputStream can take longer across
				// its three attempts, and then this wait ends first.
				task.get(20, TimeUnit.SECONDS);				
			}
			catch(Exception e){
				
				// cancel(true) interrupts the worker, but a blocked socket read may still finish
				// later; its late result is swallowed by the once wrapper.
				task.cancel(true);				
				result._result = "";
				result._args = new Bundle();
				// The "failed" flag marks a timeout or worker exception, which getData uses to
				// tell a slow connection apart from an empty reply.
				result._args.putBoolean("failed", true);				
				once.onAsyncDownloadComplete(result);
			}
		}
		else if(listener != null)
		{			
			// No "failed" flag here, so getData falls back to its cache without showing the
			// slow-connection message.
			result._result = "";
			listener.onAsyncDownloadComplete(result);
		}
	}
	
	/**
	 * Builds the custom request headers every server call carries: demo flag, device id, tablet
	 * flag, stored server-issued id, app id, app version and, when known, the device location.
	 * Entries with empty values are later skipped by getHTTPConnectionInputStream, so for example
	 * an id not yet stored is simply not sent. The same map also serves as extra headers for web
	 * banners.
	 */
	public static HashMap<String, String> getGenericAppsBuilderHeaders(Context c, boolean appIdNative)
	{
		HashMap<String, String> datas = new HashMap<String, String>();
		
        datas.put("X-APPSBUILDER-DEMO", c.getResources().getString(R.string.demo));
        // ANDROID_ID from Settings.Secure identifies the device to the server.
        datas.put("X-APPSBUILDER-DEVICE-ID", Settings.Secure.getString(c.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID));
        // Sent as "1" or "0" following isTablet, not the physical screen.
        datas.put("X-APPSBUILDER-TABLET", isTablet(c) ? String.valueOf(1) : String.valueOf(0));
        datas.put("X-APPSBUILDER-ID", AppsBuilderApplication.getAppsBuilderId(c));        
        
        // true takes the app id compiled into resources; false takes the runtime id from
        // AppsBuilderApplication.getAppId.
        if(appIdNative)
        	datas.put("X-APPSBUILDER-APP-ID", c.getString(R.string.app_id));
        else
        	datas.put("X-APPSBUILDER-APP-ID", String.valueOf(AppsBuilderApplication.getAppId()));
        
        // Adds latitude, longitude and altitude to this same map when a location is available, and
        // returns it.
        datas = getHashMapLocation(c, datas);
        
        try {
            // The version name of the installed package; if the package lookup fails, an empty
            // value is stored, which the header filter then drops.
            PackageInfo pInfo = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            datas.put("X-APPSBUILDER-VERSION", pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            datas.put("X-APPSBUILDER-VERSION", "");
        }
        
        return datas;
	}
	
	/**
	 * Performs up to three attempts (0, 1, 2) of a GET, or a POST when postData is non-empty, and
	 * calls listener once with the concatenated body on the first 2xx reply. Only a
	 * SocketTimeoutException waits before the next attempt; an HTTP error status, an IOException
	 * or any other status goes straight to the next attempt.
	 */
	private static void getHTTPConnectionInputStream(String sUrl, String postData, HashMap<String, String> headers, OnAsyncDownloadCompleteListener listener)
	{		
		URL url = null;
		
		try{ 
			url = new URL(sUrl);
		}
		catch (MalformedURLException e) {			
			e.printStackTrace();
		}
		
		// Three attempts in total; the loop is left early only by the return on success or the
		// break after a third timeout.
		for(int attempt = 0; attempt <= 2; attempt++)
		{    
			try
			{			
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				connection.setDoInput(true);
	
				// Header keys or values that are null or empty are skipped rather than sent as
				// blank headers.
				for (Map.Entry<String, String> entry : headers.entrySet()) {
					if(!TextUtils.isEmpty(entry.getKey()) && !TextUtils.isEmpty(entry.getValue()))
						connection.setRequestProperty(entry.getKey(), entry.getValue());
				}
				
				// A null or empty body (encodeParameters returns null for a null map and "" when
				// every entry is empty) leaves the default GET method.
				if(postData != null && postData != null && postData.length() > 0)
				{
					connection.setRequestMethod("POST");
					connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					connection.setDoOutput(true);
					// Accept-Language is sent only with POST requests and carries just the
					// language code of the default locale, for example "it".
					connection.addRequestProperty("Accept-Language", Locale.getDefault().getLanguage());
					
					// Writing the body happens before connect(); closing the writer flushes it
					// into the connection.
					OutputStream out = new BufferedOutputStream(connection.getOutputStream(), 8192);
					BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"), 8192);
					writer.write(postData);
					writer.close();					
				}
				
				// Connect timeout 10 s and read timeout 20 s per attempt.
				connection.setConnectTimeout(10000);
			    connection.setReadTimeout(20000);			    
			    connection.connect();

				// getResponseCode sends the request if needed and waits for the status line.
				int nHTTPResultCode = connection.getResponseCode();                
		        
				// Check to see if something went wrong
				if (nHTTPResultCode >= 400) {		            
					Log.e("AppsBuilderHTTPConnection", "response: " + nHTTPResultCode);
		            // The error stream is closed and the connection dropped before the loop tries
		            // again.
		            final InputStream errStream = connection.getErrorStream();
		            if (errStream != null) errStream.close();
		            connection.disconnect();
		        }
		        else {
		            InputStream is = connection.getInputStream();
		            // Statuses from 300 to 399 fall through without reading a body or notifying,
		            // so they also lead to the next attempt.
		            if(nHTTPResultCode / 100 == 2) {
						StringBuffer strBuffer = new StringBuffer(8192);
						if (is != null) {				
							BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
							String data = null;
						    // readLine strips line terminators, so a multi-line body arrives
						    // joined: "a\nb" becomes "ab".
						    while ((data = reader.readLine()) != null){
						        strBuffer.append(data);
						    }	
						}
						
						connection.disconnect();
						
						if(listener != null)
						{
							DownloadData data = new DownloadData();					
							data._result = strBuffer.toString();
							listener.onAsyncDownloadComplete(data);
						}
						// Returning here keeps the empty fallback result below from reaching the
						// listener a second time.
						return;
					}
				}
	        }
			catch (NullPointerException e) {
				e.printStackTrace();
			}
			catch (SocketTimeoutException e) {
                // The third timeout ends the retries and falls through to the empty result.
                if (attempt == 2) {					
		            break;
                }
                
                // Attesa crescente prima del nuovo tentativo
                try {						
    				// Waits attempt × 250 ms: 0 ms after the first timeout, 250 ms after the
    				// second.
    				Thread.sleep(attempt * 250);				
    			} 
    			catch (InterruptedException e1) {						
    				// Restores the interrupt flag so a cancel from getRemoteFile stays visible to
    				// the code that follows.
    				Thread.currentThread().interrupt();
    			}
            }			
			catch (IOException e) {
				e.printStackTrace();
			}
	    }
		
		// error status, bad url, IO errors or timeouts: the listener still hears that nothing came
		if(listener != null)
		{
			DownloadData data = new DownloadData();
			data._result = "";
			listener.onAsyncDownloadComplete(data);
		}
	}
	
	/**
	 * Turns params into an application/x-www-form-urlencoded body, skipping entries whose key or
	 * value is null or empty. Each pair ends with '&', so {"a":"1 2"} gives "a=1+2&" (URLEncoder
	 * writes a space as '+'). A null map returns null, which makes the request a GET.
	 */
	private static String encodeParameters(Map<String, String> params, String paramsEncoding) {
		if(params == null)
			return null;
		
        StringBuilder encodedParams = new StringBuilder();
        
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
            	if(!TextUtils.isEmpty(entry.getKey()) && !TextUtils.isEmpty(entry.getValue())){
	                encodedParams.append(URLEncoder.encode(entry.getKey(), paramsEncoding));
	                encodedParams.append('=');
	                encodedParams.append(URLEncoder.encode(entry.getValue(), paramsEncoding));
	                encodedParams.append('&');
            	}
            }
            return encodedParams.toString();
        } catch (UnsupportedEncodingException uee) {
            // Only reachable with an unknown charset name; DEFAULT_PARAMS_ENCODING is UTF-8, which
            // the platform always supports.
            throw new RuntimeException("Encoding not supported: " + paramsEncoding, uee);
        }
    }
	
	/**
	 * Styles text from a given style object: color from its "text" entries (the key argument only
	 * decides the font), Roboto-Light for keys ending in "title" and Roboto-Thin otherwise, and a
	 * fixed size of 27 on tablets or 21 on phones. Any failure, such as a missing font asset, is
	 * logged and leaves the view partly styled.
	 */
	public static void setFont(Activity a, TextView text, JSONObject textColor, String key){
		try{
			text.setTextColor(getGenericColor(a, textColor, "text"));
			
			Typeface tf = null;
			
			if(key.endsWith("title"))
				tf = Typeface.createFromAsset(a.getAssets(), "Roboto-Light.ttf");
			else
				tf = Typeface.createFromAsset(a.getAssets(), "Roboto-Thin.ttf");
			
			text.setTypeface(tf);
			
			if(isTablet(a))
				text.setTextSize(27);
			else
				text.setTextSize(21);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads the size from the style entry key + "_font_android", a space-separated string whose
	 * third token is a pixel size. For "italic normal 16px Roboto-Light" the token "16px" becomes
	 * 16.0. Returns 10 when the entry is missing or too short or the size does not parse.
	 */
	public static float getFontSize(Activity a, String key){
		JSONObject infos = AppsBuilderApplication.getJsonApp(a);
    	float fontSize = 10f;
    	
    	try {
    		JSONObject style = infos.getJSONObject("style");
    		
    		String font = style.optString(key + "_font_android", null);
    		
        	if(font != null){	        		
        		String[] fonts = font.split(" ");	        		
        		String s = fonts[2].replace("px", new String());
        		fontSize = Float.parseFloat(s);
        	}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	
    	return fontSize;
	}
	
	/**
	 * Applies color, typeface and size for a style key from the app JSON. Tablets use fixed fonts:
	 * Roboto-Thin 26 for action-bar text, or Roboto-Medium 15 or 13 with a near-black color for
	 * other text. Phones parse key + "_font_android" (style, weight, size in px, family) and map
	 * it to a bundled Roboto asset. Any exception is logged, leaving whatever was already applied.
	 */
	public static void setFont(Activity a, TextView text, String key, boolean actionbar, boolean forceBlackFont){
		
		JSONObject jsonApp = AppsBuilderApplication.getJsonApp(a);
    	
    	
    	try{
    		JSONObject style = jsonApp.getJSONObject("style");
    		
    		// The color is computed before the tablet branch, which may replace it again for
    		// non-action-bar text.
    		int color = getGenericColor(a, style, key);	    		
	    	
	    	if(forceBlackFont)
	    		text.setTextColor(Color.BLACK);
	    	else
	    		text.setTextColor(color);
	    	
	    	if(isTablet(a)){
	    		
	    		 if (actionbar)
		         {
		         	Typeface tf = Typeface.createFromAsset(a.getAssets(), "Roboto-Thin.ttf");	 
		         	text.setTypeface(tf);
		         	text.setTextSize(26);	         	
		         }	    		 
		        else
		        {
		        	Typeface tf = Typeface.createFromAsset(a.getAssets(), "Roboto-Medium.ttf");	 
		         	text.setTypeface(tf);
		         	if(key.endsWith("title"))
		         		text.setTextSize(15);
	         		else       		
	         			text.setTextSize(13);
		         	// This replaces the color set above on tablet content text, including the
		         	// forced black.
		         	text.setTextColor(getFlatColor("#0d0d0d", 1));
		        }	  		
	    	}
	    	else
	    	{
	    		String font = style.optString(key + "_font_android", null);
	    		
	        	Typeface tf;
	        	
	        	// Without a font entry on a phone only the typeface changes; the size stays as it
	        	// was.
	        	if(font != null){	        		
	        		String[] fonts = font.split(" ");	        		
	        		// A family already naming a Roboto asset is loaded by name, with "Italic"
	        		// appended for italic style: "italic bold 14px Roboto-Bold" loads
	        		// Roboto-BoldItalic.ttf. Fewer than four tokens throws, and the outer catch
	        		// leaves only the color applied.
	        		if(fonts[3].startsWith("Roboto")){
	        			if(fonts[0].equalsIgnoreCase("italic"))
	        				fonts[3] = fonts[3].concat("Italic");
	        			tf = Typeface.createFromAsset(a.getAssets(), fonts[3] + ".ttf");
	        			text.setTypeface(tf);
	        		}
	        		else if(!fonts[0].equals("normal") && !fonts[1].equals("normal")){
	        			fonts[3] = "Roboto-BoldItalic";
	        			tf = Typeface.createFromAsset(a.getAssets(), fonts[3] + ".ttf");
	        			text.setTypeface(tf);	        		
	        		}else if(!fonts[0].equals("normal")){
	        			fonts[3] = "Roboto-LightItalic";
	        			tf = Typeface.createFromAsset(a.getAssets(), fonts[3] + ".ttf");
	        			text.setTypeface(tf);	        		
	        		}else if(!fonts[1].equals("normal")){
	        			fonts[3] = "Roboto-Bold";
	        			tf = Typeface.createFromAsset(a.getAssets(), fonts[3] + ".ttf");
	        			text.setTypeface(tf);	        			
	        		}else
	        		{
	        			fonts[3] = "Roboto-Light";
	        			tf = Typeface.createFromAsset(a.getAssets(), fonts[3] + ".ttf");
	        			text.setTypeface(tf);	        			
	        		}
	        			     		
	        		// "px" is dropped and the number is used as sp by setTextSize.
	        		String s = fonts[2].replace("px", new String());
	        		float f = Float.parseFloat(s);
	        		text.setTextSize(f);
	        	}
	        	else
	        	{
		        	// Same fallback as the three-argument setFont: Light for title keys, Thin
		        	// otherwise.
		        	if(key.endsWith("title"))
			        	tf = Typeface.createFromAsset(a.getAssets(), "Roboto-Light.ttf");
		        	else 
		        		tf = Typeface.createFromAsset(a.getAssets(), "Roboto-Thin.ttf");
		        	
		        	text.setTypeface(tf);
	        	}	    		          	
	    	}    	
    	}
    	catch(Exception e){
    		e.printStackTrace();
    	}
	}
	
	
	/**
	 * Ritorna il primo colore definito in JSON
	 * @param style oggetto json da cui visualizzare i colori di sfondo
	 * @param colorKey key da utilizzare nella lettura del JSON
	 */
	public static int getFirstColorOfDrawable(JSONObject style, String colorKey){

		// 0 (fully transparent) remains the answer when the gradient entry exists but is not a
		// JSON object.
		int bgcolor = 0;

        // A gradient takes precedence over a flat color, and only its first stop is used, fully
        // opaque.
        if(style.has(colorKey + "_bgcolor_gradient"))
		{
			JSONObject gradientJson = style.optJSONObject(colorKey + "_bgcolor_gradient");	    				
			if(gradientJson != null)
				bgcolor =  getFirstColorOfGradient(gradientJson);				
		}	    			
		else
		{
			// Unlike getDrawableColor this reads only _alpha and _bgcolor, with defaults 1 and
			// white.
			double alpha = style.optDouble(colorKey + "_alpha", 1);
			String sbgcolor = style.optString(colorKey + "_bgcolor", "#FFFFFF");
			bgcolor = getFlatColor(sbgcolor, alpha);
		}
        
        return bgcolor;
	}
	
	/**
	 * Ritorna il Drawable dei colori
	 * @param style oggetto json da cui visualizzare i colori di sfondo
	 * @param colorKey key da utilizzare nella lettura del JSON
	 */
	public static Drawable getDrawableColor(JSONObject style, String colorKey){
		
		// The three outcomes are a gradient PaintDrawable, transparent when the gradient entry is
		// not an object, or a flat ColorDrawable.
		Drawable paintDrawable = null;
				
		if(style.has(colorKey + "_bgcolor_gradient"))
		{
			JSONObject gradientJson = style.optJSONObject(colorKey + "_bgcolor_gradient");	    				
			if(gradientJson != null)
				paintDrawable = getGradientDrawable(gradientJson);			
			else
				paintDrawable = new ColorDrawable(Color.TRANSPARENT);				
		}	    			
		else
		{
			double alpha = 1; 
			
			// For flat colors the _bg* entries win over the plain ones: _bgalpha over _alpha,
			// _bgcolor over _color, with defaults 1 and "#FFFFFF".
			if(style.has(colorKey + "_bgalpha"))
				alpha = style.optDouble(colorKey + "_bgalpha", 1);
			else
				alpha = style.optDouble(colorKey + "_alpha", 1);
				
			String sbgcolor;
			
			if(style.has(colorKey + "_bgcolor"))
				sbgcolor = style.optString(colorKey + "_bgcolor", "#FFFFFF");
			else
				sbgcolor = style.optString(colorKey + "_color", "#FFFFFF");
			
			paintDrawable = new ColorDrawable(getFlatColor(sbgcolor, alpha));
		}
        
        return paintDrawable;
	}
	
	/**
	 * Combines a hex color of six digits with a 0–1 opacity into an ARGB int. "#369AFA" at 0.7
	 * gives alpha (255 × 70) / 100 = 178 = b2, parsed from "#b2369AFA". Any other length,
	 * including a color that already has an alpha byte, makes Color.parseColor throw, and the
	 * result is 0.
	 */
	public static int getFlatColor(String hexString, double transparency) {
		try{
            
            // Clear Hash if it exists
            final String cleanString = hexString.replace("#", "");
           
            if (TextUtils.isEmpty(cleanString)) {
                return 0;
            }
            
            // Calc Alpha
            int alpha = getHexIntAlpha(transparency);
            // One-digit results such as 0x5 (from opacities below about 0.03) need a leading zero
            // to keep the string at eight hex digits.
            String sAlpha = Integer.toHexString(alpha);
            
            if (sAlpha.length() == 1) {
            	sAlpha = "0" + sAlpha;
            }

            String flatColor = "#" + sAlpha + cleanString;
	            
            return Color.parseColor(flatColor);
		}
		catch(Exception e){}
        
        // 0 means fully transparent black, the fallback for empty or unparsable input.
        return 0;
    }
	
	/**
	 * Resolves a text-style color for key. A null style falls back to the app JSON's "style"
	 * object. Note the opposite precedence to getDrawableColor: _alpha wins over _bgalpha and
	 * _color over _bgcolor. Opaque white is returned when no style exists or anything throws.
	 */
	public static int getGenericColor(Activity a, JSONObject style, String key){
		try{				
			double alpha = 1; 
			String sColor = "#FFFFFF";
		
			if(style == null){
				JSONObject infos = AppsBuilderApplication.getJsonApp(a);
				style = infos.optJSONObject("style");
			}
			
			if(style != null){
				if(style.has(key + "_alpha"))
					alpha = style.optDouble(key + "_alpha", 1);
				else
					alpha = style.optDouble(key + "_bgalpha", 1);
					
				if(style.has(key + "_color"))
					sColor = style.optString(key + "_color", "#FFFFFF");
				else
					sColor = style.optString(key + "_bgcolor", "#FFFFFF");
					
				return getFlatColor(sColor, alpha);
			}
		}catch(Exception e){
			
		}
		
		return Color.WHITE;			
	}
	
	/**
	 * Maps an opacity in 0–1 to a 0–255 alpha, truncated to whole percent first: 0.5 gives 50 and
	 * then 127, and 0.555 gives 55 and then 140. Values above 1 exceed 255 and give three hex
	 * digits, which getFlatColor then cannot parse.
	 */
	private static int getHexIntAlpha(double alpha) {
        	
        // Calculate percentage of the hex code
        int t = (int)(100 * alpha);

        return (255*t)/100;
    }
	/**
	 * Each of these version checks compares the running SDK level with a platform constant;
	 * callers use them to choose between newer APIs such as View.setBackground or View.animate and
	 * their older fallbacks.
	 */
	public static final boolean hasHoneycombMR() 
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
	}
	
	public static final boolean hasHoneycomb() 
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}
	
	public static final boolean hasJellyBean() 
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}
	
	public static final boolean hasFroyo() 
    {
       return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    }
	
	public static final boolean hasIceCream(){
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}
	
	public static final boolean hasKitKat(){
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}	
	
	/**
	 * Downloads every URL in urlsRequested on its own thread, caching each reply on disk, then
	 * calls listener once with a map from each requested URL string to its content. Each request
	 * sends the MD5 of the cached copy, and a reply of two characters or fewer keeps the cached
	 * copy. The calling thread blocks for up to 90 seconds while waiting; on timeout a message bar
	 * offers to finish the activity.
	 */
	public static void getData(final Activity a, final String sRealUrl, final String[] urlsRequested, final HashMap<String, String> datas, final String directory, final OnAsyncDownloadQueueCompleteListener listener){

		final AppsBuilderApplication app = (AppsBuilderApplication) a.getApplication();
		final FileRequestQueue requestQueue = new FileRequestQueue();
		// The pending count is set before any thread starts, so the waiter cannot see zero early;
		// an empty array calls listener at once with an empty map.
		requestQueue.request = urlsRequested.length;

		for(String url : urlsRequested)
		{				
			// The map key is the URL exactly as requested, before a server prefix is added.
			final String tag = url;
			
			final String u;
			
			// A leading "/" marks a path on the app's own server.
			if(url.startsWith("/"))
				u = app.getServer() + url;
			else
				u = url;
			
			final String realUrl;
			
			// With sRealUrl set, every request goes to that one endpoint and the actual URL
			// travels in the "url" parameter.
			if(sRealUrl != null)
				realUrl = sRealUrl;
			else 
				realUrl = u;
			
			
			new Thread(new Runnable() {
				
				@Override
				public void run() {			
					
					String md5 = null;
					// Each thread works on its own copy, since it adds its own url and md5
					// entries.
					HashMap<String, String> post = datas != null ? new HashMap<String, String>(datas) : null;
					
					// The cache file name comes from the full URL, so "/feed" and the
					// server-prefixed form share one file.
					final File file = getPathFile(a, directory, u);
					final String cache = readFromCacheFile(file);
					
					if(cache != null){										
						// The MD5 of the cached text is sent so the server can compare it with the
						// current content.
						md5 = hash(cache);						
					}
					
					if(post == null)
						post = new HashMap<String, String>();
					
					// Uri.encode is applied here and URLEncoder again in encodeParameters, so the
					// value is encoded twice on the wire.
					post.put("url", Uri.encode(u));
					
					if(md5 != null)
						post.put("md5", md5);
					
					
					
					// Blocks this worker thread, not the caller, for up to 20 seconds; the
					// listener below runs on the download's worker thread or, on timeout, on this
					// one.
					getRemoteFile(a, realUrl, post, new OnAsyncDownloadCompleteListener() {
						
						@Override
						public void onAsyncDownloadComplete(DownloadData result) {			
							
							String response = result._result;
							
							// Replies longer than two characters count as new content and
							// overwrite the cache file.
							if(response != null && response.length() > 2)
							{								
								writeToFile(response, file);
							}
							else
							{					
								if(cache != null)
								{		
									// An empty or short reply falls back to the cache when one
									// exists; without a cache the short reply itself is stored.
									response = cache;
									
									// The slow-connection notice appears only when getRemoteFile
									// timed out and a cached copy could be shown instead.
									if(result._args != null && result._args.getBoolean("failed", false))
									{
										AppsBuilderApplication application = (AppsBuilderApplication)a.getApplication();
										MessageBar mMessageBar = application.getAbMessageBar(a, true);	
										mMessageBar.show("Your internet connection is slow.", "OK", -1);
									}
								}					
							}
							
							QueueData q = new QueueData(response);					
							
							// The map is a plain HashMap, so both the put and the counter update
							// happen under its lock, which is also the monitor the waiter sleeps
							// on.
							synchronized (requestQueue.queue) {
								requestQueue.queue.put(tag, q);
								requestQueue.request--;
								// Wakes the waiter, which rechecks the counter and sleeps again
								// until it reaches zero.
								requestQueue.queue.notify();
							}
						}
					}, false);
				}
			}).start();
		}
		
		ExecutorService executor = Executors.newFixedThreadPool(1);		
		Future<?> future = executor.submit(new Callable<Integer>() {

			@Override
			public Integer call() throws Exception {
				synchronized (requestQueue.queue) {
					// The loop guards against wakeups from earlier completions and spurious
					// wakeups.
					while(requestQueue.request > 0)
					{
						try {
							requestQueue.queue.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					
					// The listener runs on the executor's thread while the queue lock is still
					// held.
					listener.onAsyncDownloadComplete(requestQueue);
				}
				return 1;
			}
        });
		executor.shutdown();
		
		try {
			// An interruption or an exception in the waiter is ignored: no callback and no
			// message.
			future.get(90, TimeUnit.SECONDS);
		} catch (InterruptedException e) {			
		} catch (ExecutionException e) {			
		} 
		catch(TimeoutException e){
			// Interrupting the waiter does not stop the download threads; their later results land
			// in a map nobody reads.
			future.cancel(true);
			
			AppsBuilderApplication application = (AppsBuilderApplication)a.getApplication();
			MessageBar mMessageBar = application.getAbMessageBar(a, true);						
			mMessageBar.show("Ops!! Something is technically wrong. We are going to fix it up and have things back to normal soon.", "OK", -1, new OnMessageClickListener() {
				
				@Override
				public void onMessageClick() {							
					a.finish();							
				}
			});
		}		
	}
	
	/**
	 * Maps a name to a cache file: under external storage, in a folder built from the path_cache
	 * resource, the app id and directory, when storage is mounted; otherwise directly in the app's
	 * internal cache, where directory is not used. The file name is the 32-digit MD5 of name, so
	 * any URL gives a safe file name. Missing folders are created; the file itself is not.
	 */
	public static File getPathFile(Activity a, String directory, String name){
		
		File file = null;
		
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			
			File sdDir = Environment.getExternalStorageDirectory();				
			String id = a.getString(R.string.app_id);
			file = new File(sdDir, String.format(a.getString(R.string.path_cache), id) + "/" + directory);
		}
		else{
			file = a.getCacheDir(); 							
		}
		
		if(!file.exists()) {        
			file.mkdirs();
	    }
		
		return new File(file.getAbsolutePath() + "/" + hash(name));
	}
		
	/**
	 * Chooses and configures the fragment for one menu element. A disabled element returns null.
	 * Elements with children, or plain feed sources, open a category fragment. Otherwise
	 * option.type picks web, external action, map, form, contact, gallery, audio or feed
	 * fragments. Returns null when no option or type applies, or for a "special" element whose
	 * subtype is not "contact". Every non-null fragment receives args, which always carry treeCat.
	 */
	public static Fragment getFragment(Activity a, JSONObject elem, ArrayList<Integer> treeCat){
		
		Bundle args = new Bundle();

		args.putIntegerArrayList("treeCategory", treeCat);
		
		// Verifica l'abilitazione dell'elemento
		JSONObject pageoption = elem.optJSONObject("pageoption");

		// When "disabled" is present and true the element is hidden by returning null, before any
		// page registration happens.
		if(pageoption != null && pageoption.has("disabled")){
			Boolean disabled = false;
			try{
				disabled = pageoption.optBoolean("disabled", false);
			}
			catch(Exception e){
				disabled = true;
			}
			
			if(disabled)
				return null;			
		}

		Fragment newFragment = null;
		JSONObject option = elem.optJSONObject("option");
		JSONArray childs = elem.optJSONArray("child");	
		String layout = elem.optString("layout", "");
		
		if(layout.equals("tabslide")){
			args.putBoolean("tabslide", true);
		}
		
		String type = null;
		boolean isFeeds = false;
		
		if(option != null){
			
			type = option.optString("type", null);
			
			// An xml source of urltype "feeds" without a form ("-1" is the default meaning absent)
			// becomes a category fragment.
			if(type != null && (type.equals("xml") && option.optString("urltype").equals("feeds")))
			{
				if(option.optString("form", "-1").equals("-1"))				
					isFeeds = true;								
			}
			
			String pid = null;
			
			// page_id on the element wins over option.pid.
			if(elem.has("page_id"))
				pid = elem.optString("page_id");
			else
				pid = option.optString("pid");
			
			if(!TextUtils.isEmpty(pid))
			{
				// Registration is sent on a background thread and does not affect which fragment
				// is returned.
				registerPid(a, pid);
			}
		}
		
		// Children or a feed source win over any type, including text, site and form.
		if(isFeeds || (childs != null && childs.length() > 0))			
		{
			newFragment = Fragment.instantiate(a, AppsBuilderFragmentCategory.class.getName());
			newFragment.setArguments(args);
		}					
		else if(type != null){
			
			if(type.equals("text") || type.equals("site"))							
			{
				if(type.equals("site")){
					String open = option.optString("open", "inside");
					
					// "outside" sites open through an action fragment with the URL in "uri" and,
					// for itype "sms", the message text in "sms_body".
					if(open.equals("outside")){
						newFragment = Fragment.instantiate(a, AppsBuilderFragmentActionView.class.getName());
						args.putString("uri", option.optString("url", ""));
						String itype = option.optString("itype", null);
						
						if(itype != null){
							args.putString("itype", option.optString("itype", itype));
							if(itype.equalsIgnoreCase("sms"))
								args.putString("sms_body", option.optString("msg"));
						}
						
						newFragment.setArguments(args);
						return newFragment;
					}
				}
				
				// "text" and inside "site" pages both use the web view fragment; tablets also get
				// "tabletContent".
				newFragment = Fragment.instantiate(a, AppsBuilderFragmentWebView.class.getName());
				
				args.putBoolean("webview", true);
				
				if(isTablet(a))
					args.putBoolean("tabletContent", true);
				String itype = option.optString("itype", null);
				
				// A map page opens natively only when the native_maps_enabled resource is "1"; it
				// receives the same args as the web view.
				if(itype != null && itype.equalsIgnoreCase("map") && a.getString(R.string.native_maps_enabled).equals("1")){
					newFragment = Fragment.instantiate(a, AppsBuilderFragmentMap.class.getName());
				}
				
				newFragment.setArguments(args);
				return newFragment;
			}			
			else if(type.equals("form") || (type.equals("xml") && !option.optString("form", "-1").equals("-1")))								
			{
				String addForm = option.optString("addform", "-1");
				
				// An xml source with an addform id other than "-1" also sets "addform".
				if(type.equals("xml") && !addForm.equals("-1"))
					args.putBoolean("addform", true);
				
				newFragment = Fragment.instantiate(a, AppsBuilderFragmentForm.class.getName());
				
				if(isTablet(a))
					args.putBoolean("tabletContent", true);
				
				// xml-backed forms act as feed filters and honor the "slider" layout.
				if(type.equals("xml")){
					args.putBoolean("feedFilter", true);
					
					if(elem.optString("layout").equalsIgnoreCase("slider"))
						args.putBoolean("slider", true);
				}
				
				newFragment.setArguments(args);
				return newFragment;
			}			
			else if(type.equals("special")){
				String subtype = option.optString("subtype", "");	
								
				if(subtype.equals("contact"))
				{
					newFragment = Fragment.instantiate(a, AppsBuilderFragmentContact.class.getName());
					newFragment.setArguments(args);
					return newFragment;
				}
			}
			else												
			{
				String urltype = option.optString("urltype", "");
				String itype = option.optString("itype", "");
				
				// Remaining types dispatch on urltype: image opens a gallery (flagged "pdf" when
				// itype is pdf), audio opens the audio player, anything else a feed.
				if(urltype.equals("image"))							
				{	
					newFragment = Fragment.instantiate(a, AppsBuilderFragmentGallery.class.getName());
					
					if(itype.equals("pdf"))
						args.putString("itype", "pdf");					
				}	
				else if(urltype.equals("audio"))
				{					
					newFragment = Fragment.instantiate(a, AppsBuilderFragmentAudio.class.getName());
				}				
				else{																				
					newFragment = Fragment.instantiate(a, AppsBuilderFragmentFeed.class.getName());
					
					if(type.equals("empty"))
						args.putBoolean("empty", true);						
					
					String addForm = option.optString("addform", "-1");
					
					if(type.equals("xml") && !addForm.equals("-1"))
						args.putBoolean("addform", true);
				}									
				
				if(newFragment != null){
					if(elem.optString("layout").equalsIgnoreCase("slider"))
						args.putBoolean("slider", true);
					
					newFragment.setArguments(args);
					return newFragment;
				}				
			}
		}
		
		return newFragment;
	}
	
	/**
	 * Registers this device with the server on a background thread, sending device id, model, OS
	 * release and app version to the register_device URL under baseurl. A non-empty reply is read
	 * as JSON and its "appsbuilderid" is stored through setAppsBuilderId.
	 */
	public static void registerDevice(final Context context){
		Thread threadRegisterDevice = new Thread(new Runnable() {

			@Override
			public void run() {

				final HashMap<String, String> data = new HashMap<String, String>();
				String sUrl = context.getString(R.string.baseurl) + String.format(context.getString(R.string.register_device), context.getString(R.string.app_id));
				
				data.put("deviceid", Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID));
				data.put("devicemodel", android.os.Build.DEVICE);
				data.put("deviceversion", Build.VERSION.RELEASE);
				
				try {
			        PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			        data.put("version", pInfo.versionName);
			    } catch (PackageManager.NameNotFoundException e) {
			        e.printStackTrace();
			        data.put("version", "");
			    }				
								
				// true selects the resource app id header; getRemoteFile blocks this background
				// thread, not the caller.
				getRemoteFile(context, sUrl, data, new OnAsyncDownloadCompleteListener() {

					@Override
					public void onAsyncDownloadComplete(
							DownloadData result) {

						String response = result._result;

						// An empty reply (offline or failed) keeps the stored id unchanged.
						if (!TextUtils.isEmpty(response)) {
							String appsbuilderId = new String();

							try{
								JSONObject infos = new JSONObject(response);

								appsbuilderId = infos.optString("appsbuilderid");
							}
							catch(Exception e){
								e.printStackTrace();
							}
							finally{
								// finally runs after a parse failure too, so a non-JSON reply
								// stores the empty string from above, and a JSON reply without the
								// key stores "" from optString.
								AppsBuilderApplication.setAppsBuilderId(context, appsbuilderId);									    							
							}
						}

					}

				}, true);
			}
		});
		
		threadRegisterDevice.start();
	}
	
	/**
	 * Tells the server that a page id was opened, on a background thread; the reply is ignored.
	 * Called from getFragment whenever an element has a pid.
	 */
	public static void registerPid(final Activity a, final String pid){

		if(a != null)
		{
			try {
				final AppsBuilderApplication app = (AppsBuilderApplication) a.getApplication();			
				
				Thread threadRegisterPid = new Thread(new Runnable() {			
					
					@Override
					public void run() {			
												
						final HashMap<String, String> data = new HashMap<String, String>();
						String sUrl = app.getServer() + String.format(a.getString(R.string.register_pid), a.getString(R.string.app_id));
										
						data.put("pid", pid);						
						
						getRemoteFile(a, sUrl, data, new OnAsyncDownloadCompleteListener() {
							
							@Override
							public void onAsyncDownloadComplete(DownloadData response) {
								
							}
						}, false);
					}
				});				
				threadRegisterPid.start();
			} 
			catch(Exception e){
				e.printStackTrace();
			}
		}		
	}

	/**
	 * Reads a whole cache file as UTF-8 text, one char at a time through a buffered reader.
	 * Returns null when the file is missing or reading fails, and "" for an empty file, which
	 * getData still hashes and sends as an md5.
	 */
	public static String readFromCacheFile(File file){

		String result = new String();

		if(file.exists()){
			try {
				StringBuffer strContent = new StringBuffer();
				BufferedReader fin;
				fin = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
				int ch;
				while( (ch = fin.read()) != -1){
					strContent.append((char)ch);    
			    } 
			    fin.close();  
			    
			    return strContent.toString();			    
				
			} catch (Exception e) {
				e.printStackTrace();
				result = null;
			}			
		}
		else
		{
			result = null;
		}

		return result;
	}

	/**
	 * Shared state between getData's download threads and its waiter. request counts replies still
	 * outstanding and queue maps each requested URL string to its content; both are guarded by
	 * queue's monitor.
	 */
	public static class FileRequestQueue{		
		private int request;
		private HashMap<String, QueueData> queue = new HashMap<String, QueueData>();

		/**
		 * Handed to the listener once every download has reported.
		 */
		public HashMap<String, QueueData> getQueue(){		
			return queue;
		}
	}

	/**
	 * One result of getData: downloaded text, the cached copy, or the short or empty reply when
	 * neither gave content.
	 */
	public static class QueueData {
		private String content;

		public QueueData(String c){
			content =  c;
		}

		public String getContent(){
			return content;
		}
	}

	/**
	 * Returns the MD5 of s as 32 lowercase hex digits. The bytes come from String.getBytes, so the
	 * platform default charset applies. BigInteger drops leading zero digits, so a digest starting
	 * with 0x0f first gives 31 digits and the loop pads it back to 32. Returns null only if the
	 * MD5 algorithm is unavailable.
	 */
	public static String hash(String s) {
		MessageDigest m;
		String result = null;

		try {	    
			m = MessageDigest.getInstance("MD5");
			m.update(s.getBytes());
			result = new BigInteger(1, m.digest()).toString(16);

			while(result.length() < 32){
				result = "0" + result;
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Replaces the file's content with data in UTF-8, creating the file if needed; the parent
	 * folder must already exist. Returns false and logs on any failure, leaving the file possibly
	 * truncated.
	 */
	public static boolean writeToFile(String data, File file) {

		boolean written = true;

		try {
			if(!file.exists()){
				file.createNewFile();
			}

			OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
			try {
				// FileOutputStream without append truncates any older content first.
				out.write(data);
			} finally {
				out.close();
			}
		}	
		catch (Exception e) {
			e.printStackTrace();
			written = false;
		}

		return written;
	}
	
	/**
	 * true as soon as any network interface reports CONNECTED; this does not prove the server is
	 * reachable, which is why downloads still time out.
	 */
	public static boolean isNetworkAvailable(Context context) {
	    ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    if ( connectivity != null ){
	        NetworkInfo[] info = connectivity.getAllNetworkInfo();
	        if (info != null )
	            for ( int i = 0; i < info.length; i++ )
	                if ( info[i].getState() == NetworkInfo.State.CONNECTED) {
	                    return true;     
	            }
	    }
	    
	    return false;                  
	}
	
	/**
	 * Runs the app-level login gate and reports the result to callback, and the result may come
	 * asynchronously after user input. Without an auth section, or without services, access is
	 * granted at once. For an internal login a check request first asks the server whether the
	 * session is still valid, and only a negative answer shows the login form. Success hides the
	 * form and enables the logout button; failure shows the form again.
	 */
	public static void checkForAppAuth(final Activity a, final View mainView, final OnABAuthListener callback, final boolean isHome){
		
		final HashMap<String, String> data = new HashMap<String, String>();				
		final AppsBuilderApplication app = (AppsBuilderApplication) a.getApplication();
		
		// Assumes the app JSON has a "pageoption" object; only "auth" inside it is optional.
		JSONObject pageoption = AppsBuilderApplication.getJsonApp(a).optJSONObject("pageoption");
		
		final JSONObject auth = pageoption.optJSONObject("auth");
		
		if(auth == null)
		{
			callback.onAuthListener(ABResult.SUCCESS);
		}
		else			
		{			
			// The configured timeout is in seconds; this converts it to milliseconds, so 3600
			// becomes 3,600,000.
			final int timeout = auth.optInt("timeout", 0) * 1000;
			JSONObject services = auth.optJSONObject("services");
			
			// An auth section without "timeout" is treated as internal login only, and its
			// services are ignored.
			if(auth != null && !auth.has("timeout"))
			{
				try {
					services = new JSONObject("{\"internal\":{}}");
				} catch (JSONException e1) {					
					e1.printStackTrace();
				}
			}
			
			if(services == null)
			{
				callback.onAuthListener(ABResult.SUCCESS);
			}
			else
			{
				final boolean facebookLogin = services.has("facebook");
				final boolean urlLogin = services.has("internal");			
				
				// When the application is already signed in through Facebook, no form is shown:
				// success needs a facebook service with an "id", which becomes the active Session.
				if(app.getFacebookAuthenticate())
				{
					if(facebookLogin && services.optJSONObject("facebook").has("id"))
					{
						String id = services.optJSONObject("facebook").optString("id");
						
						Session.setActiveSession(new Session.Builder(a).setApplicationId(id).build());
						
						app.setButtonLogout(a, true, isHome);					
						
						callback.onAuthListener(ABResult.SUCCESS);
					}
					else
					{
						callback.onAuthListener(ABResult.FAILED);
					}
				}
				else
				{
					// The auth view is inflated once and reused, and stays hidden until the check
					// request decides whether the form is needed.
					final View view = prepareDialogAuth(a, mainView);
					
					view.findViewById(R.id.authView).bringToFront();
					view.findViewById(R.id.authView).setVisibility(View.GONE);
					
					if(isHome)
					{
						// On the home screen the view is pushed 48 dp down.
						view.findViewById(R.id.authView).setPadding(0, getPixelsFromDips(a, 48), 0, 0);
					}						
					
					// Wraps callback so view changes happen before the caller hears the result;
					// SUCCESS hides the form, while FAILED or null (cancel) brings the form back.
					final OnABAuthListener authResult = new OnABAuthListener() {
						
						@Override
						public void onAuthListener(ABResult result) {
							
							if(ABResult.SUCCESS.equals(result))
							{			
								// The logout button is added only if not already present, and the
								// options menu is rebuilt to show it.
								if(!app.getButtonLogoutEnabled(a)){
									app.setButtonLogout(a, true, isHome);
								}
								
								if(a instanceof FragmentActivity)
									((FragmentActivity)a).supportInvalidateOptionsMenu();
								
								view.findViewById(R.id.authView).setVisibility(View.GONE);								
							}
							else
							{							
								Runnable showContent = new Runnable() {
									@Override
									public void run() {										
										showContentAnimation(a, view.findViewById(R.id.frameAuth), view.findViewById(R.id.frameLoader));
									}
								};

								// The 300 ms delay lets the loader and form swap happen after the
								// tap's own fade has started.
								new Handler().postDelayed(showContent, 300);								
							}
							
							callback.onAuthListener(result);
						}							
					};			
					
					String message = auth.optString("message");
									
					if(!TextUtils.isEmpty(message))
					{
						view.findViewById(R.id.message).setVisibility(View.VISIBLE);
						((TextView)view.findViewById(R.id.message)).setText(message);						
					}
					
					// The Facebook button appears whenever the service is configured, alongside
					// the internal form if both exist.
					if(facebookLogin)
					{
						Button facebookButton = (Button) view.findViewById(R.id.authFacebookButton);
						
						final String id = services.optJSONObject("facebook").optString("id");
						
						facebookButton.setVisibility(View.VISIBLE);
						
						facebookButton.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								// Facebook login reports back through authResult, like the
								// internal login.
								app.facebookLoginClicked(a, id, null, authResult);								
							}
						});
					}
					
					// Without internal login the ok and cancel buttons are wired with no actions.
					if(!urlLogin)
					{
						prepareRunnableAuth(a, view, null, null, false);						
					}
					else
					{
						// "userpwd" shows username and password fields, "code" a single code
						// field; the comparison ignores case.
						final String type = auth.optString("type", "none");
						String sregisterurl = auth.optString("registerurl", "");
						
						// A relative register URL is made absolute with the app server.
						if(sregisterurl.startsWith("/"))
							sregisterurl = app.getServer() + sregisterurl;
							
						final String registerurl = sregisterurl;							
						final String url = app.getServer() + String.format(a.getString(R.string.auth_open_check), AppsBuilderApplication.getAppId());	
						
						// Runs on the UI thread 800 ms after OK is tapped, reads the fields there,
						// and sends the credentials from a new thread.
						Runnable login = new Runnable() {
							
							@Override
							public void run() {		
								
								String user = null;
								String pwd = null;
								String code = null;
								EditText userEntry = (EditText) view.findViewById(R.id.username);
								EditText pwdEntry = (EditText) view.findViewById(R.id.password);
								EditText codeEntry = (EditText) view.findViewById(R.id.code);							
								
								if(type.equalsIgnoreCase("userpwd"))
								{
									user = userEntry.getText().toString();
									pwd = pwdEntry.getText().toString();				
								}
								else if (type.equalsIgnoreCase("code"))
								{
									code = codeEntry.getText().toString();
								}
								
								final String url = app.getServer() + String.format(a.getString(R.string.auth_open_login), AppsBuilderApplication.getAppId());
								// Fields unused by the chosen type stay null and are dropped by
								// encodeParameters, so only the relevant fields reach the server.
								data.put("username", user);
								data.put("password", pwd);
								data.put("code", code);							
								
								// A separate thread is needed because getRemoteFile blocks for up
								// to 20 seconds.
								new Thread(new Runnable() {
									@Override
									public void run() {
										getRemoteFile(a, url, data, new OnAsyncDownloadCompleteListener() {
									
											@Override
											public void onAsyncDownloadComplete(
													final DownloadData response) {
										
												// The reply is handled on the UI thread because it
												// updates views and menus.
												a.runOnUiThread(new Runnable() {										
											
													@Override
													public void run() {								
														String result = response._result;
												
														// "0" means rejected (the stored profile is cleared)
														// and "1" means accepted (the login time is stored
														// for the session timeout check).
														if(result.equalsIgnoreCase("0")){
															app.setUserProfile(a, "");
															authResult.onAuthListener(ABResult.FAILED);											
														}else if(result.equalsIgnoreCase("1")){
															app.setTimeoutAuthentication(a);												
															authResult.onAuthListener(ABResult.SUCCESS);
														}
														else{
													
															boolean logged = false;
													
															try{														
																// Any other reply must be JSON with "logged_in"; a
																// parse failure leaves logged false, so finally
																// reports FAILED.
																JSONObject resultProfile = new JSONObject(result);
														
																if(resultProfile.has("logged_in")){																							
															
																	logged = resultProfile.optBoolean("logged_in", false);																	
															
																	if(resultProfile.has("user_profile")){
																		app.setUserProfile(a, resultProfile.optJSONObject("user_profile").toString());																		
																	}														
																}																					
															}
															catch (Exception e) {
															} finally {
																if(logged)
																{															
																	// Recording the login time starts the window the
																	// check request compares against.
																	app.setTimeoutAuthentication(a);
																	authResult.onAuthListener(ABResult.SUCCESS);
																}
																else
																{															
																	authResult.onAuthListener(ABResult.FAILED);
																}														
															}
														}											
													}
												});									
											}
										}, false);
									}
								}).start();
							}
						};
						
						Runnable cancel = new Runnable() {
							
							@Override
							public void run() {
								// A null result counts as failure in authResult, so the form
								// reappears and callback receives null.
								authResult.onAuthListener(null);														
							}
						};
						
						
						// The check request runs first, with the still-empty data map.
						new Thread(new Runnable() {
							@Override
							public void run() {
								getRemoteFile(a, url, data, new OnAsyncDownloadCompleteListener() {
							
									@Override
									public void onAsyncDownloadComplete(final DownloadData response) {	
								
										a.runOnUiThread(new Runnable() {
									
											@Override
											public void run() {
												String result = response._result;	
										
												// An empty reply, which includes offline or
												// timed-out checks, grants access while the stored
												// login time plus timeout is still ahead of now.
												if(TextUtils.isEmpty(result))
												{
													if(timeout == -1)
													{
														authResult.onAuthListener(ABResult.SUCCESS);
														return;
													}
											
													long authTime = app.getTimeoutAuthentication(a);			
											
													// With timeout 3,600,000 ms and a login at time T,
													// access is granted until T + 1 hour; after that the
													// form is shown.
													if((timeout + authTime) >= (new Date().getTime()))
													{
														authResult.onAuthListener(ABResult.SUCCESS);
														return;
													}
											
												}
												else
												{
													// "1" grants access and clears the stored profile.
													if(result.equalsIgnoreCase("1")){
														app.setUserProfile(a, "");
														authResult.onAuthListener(ABResult.SUCCESS);
														return;
													}
													else
													{
														try{
															JSONObject resultProfile = new JSONObject(result);
													
															// A JSON reply with logged_in true grants access;
															// the profile is stored whenever present, even when
															// not logged in.
															if(resultProfile.has("logged_in")){																							
																			
																boolean logged = resultProfile.optBoolean("logged_in", false);
														
																if(resultProfile.has("user_profile")){
																	app.setUserProfile(a, resultProfile.optJSONObject("user_profile").toString());
																}
														
																if(logged)
																{															
																	authResult.onAuthListener(ABResult.SUCCESS);
																	return;
																}														
															}																					
														}
														catch (Exception e) {
													
														}
													}																							
												}
										
												// Reaching here means no rule granted access, so the
												// login form is set up and shown.
												EditText userEntry = (EditText) view.findViewById(R.id.username);
												EditText pwdEntry = (EditText) view.findViewById(R.id.password);
												EditText codeEntry = (EditText) view.findViewById(R.id.code);
												TextView register = (TextView) view.findViewById(R.id.register);
										
												if(type.equalsIgnoreCase("userpwd"))
												{
													userEntry.setHint("Username");
													userEntry.setText("");
													userEntry.setVisibility(View.VISIBLE);							
													// The username field uses an email-style keyboard.
													userEntry.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);								
													pwdEntry.setHint("Password");
													pwdEntry.setText("");
													pwdEntry.setVisibility(View.VISIBLE);																						
												}	
												else if (type.equalsIgnoreCase("Code"))
												{
													codeEntry.setHint("Insert Code");
													codeEntry.setVisibility(View.VISIBLE);
												}											
										
												// The register link appears only when a register URL
												// is configured and opens it in an external viewer.
												if(!TextUtils.isEmpty(registerurl))
												{
													register.setVisibility(View.VISIBLE);
													register.setOnClickListener(new OnClickListener() {									
														@Override
														public void onClick(View view) {									
															Uri uri = Uri.parse(registerurl);		
													        Intent intent = new Intent(Intent.ACTION_VIEW, uri);									        
													        startActivity(a, intent, false, false);									        									
														}
													});																					
												}
										
												// Wires OK to the login runnable and cancel to the
												// null result, and starts the fade-in.
												prepareRunnableAuth(a, view, login, cancel, false);	
												view.findViewById(R.id.auth_internal).setVisibility(View.VISIBLE);										
												view.findViewById(R.id.authView).setVisibility(View.VISIBLE);
											}
										});															
									}
								}, false);		
							}
						}).start();
					}																									
				}			
			}		
		}
	}
	
	/**
	 * Returns the app JSON's "mailing_list" object, or null when it is missing or not an object
	 * (getJSONObject throws and the exception is logged).
	 */
	public static JSONObject getMailingListEnabled(Activity a){		
		JSONObject jsonApp = AppsBuilderApplication.getJsonApp(a);
		JSONObject mailingList = null;
		
		try{		
			mailingList = jsonApp.getJSONObject("mailing_list");			
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		return mailingList;
	}
	
		
	/**
	 * Ritorna l'intent
	 */
	public static Intent getFirstIntentApp(Activity a){
		
		JSONObject json = AppsBuilderApplication.getJsonApp(a);
		
		try{
			JSONObject layoutOption = json.optJSONObject("layoutoption");
			// Only rotate false sets the no-landscape flag; true leaves the flag unchanged, and a
			// missing layoutoption clears it through the NullPointerException handler.
			boolean rotate = layoutOption.optBoolean("rotate", true);
			if(!rotate)
				((AppsBuilderApplication)a.getApplication()).setNoLandscape(true);
		} 
		catch(NullPointerException e){
			((AppsBuilderApplication)a.getApplication()).setNoLandscape(false);
			e.printStackTrace();
		}	
		
		
		
		String layout = "";
		
    	Intent i = null;

    	if(isTablet(a)){
    		
    		layout = getTabletLayout(a, true);
    		 
    		// startsWith accepts any "fixedmenu" variant.
    		if(layout.startsWith("fixedmenu")){
    			((AppsBuilderApplication)a.getApplication()).setAppLayoutFixedMenu(true);
    			i = new Intent(a, AppsBuilderFragmentActivityFixed.class);
    			// The fixed-menu activity starts with "home" false; every other choice passes
    			// true.
    			i.putExtra("home", false);
    		}
    		else
    		{
    			i = new Intent(a, AppsBuilderFragmentActivityCategory.class);
    			i.putExtra("home", true);
    		}    		
    	}
    	else{
    		layout = json.optString("layout", "");

        	if(layout.equals("lowpanel")){        		
        		((AppsBuilderApplication)a.getApplication()).setAppLayoutTab(true);
        		i = new Intent(a, AppsBuilderFragmentActivityTab.class);
        		i.putExtra("home", true);
        	}	
        	else if(layout.equals("tabslide")){
        		i = new Intent(a, AppsBuilderFragmentActivityCategory.class);
        		i.putExtra("home", true);
        	}       	
        	else if(layout.startsWith("fixedmenu")){       		
        		((AppsBuilderApplication)a.getApplication()).setAppLayoutFixedMenu(true);
        		i = new Intent(a, AppsBuilderFragmentActivityFixed.class);  
        		i.putExtra("home", false);
        	}
        	else
        	{
        		i = new Intent(a, AppsBuilderFragmentActivityCategory.class);
	    		i.putExtra("home", true);
	    	}    			
    	}	    	

    	i.putExtra("firstActivity", true);
    	i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);	

		return i;
	}
	
	public static int getScreenOrientation(Activity a) {    
	    return a.getResources().getConfiguration().orientation;
	}
	
	/**
	 * First stop of the gradient's "colors", made fully opaque; a missing array or entry is logged
	 * and gives 0.
	 */
	private static int getFirstColorOfGradient(JSONObject gradientJson)
    {
        int i = 0;
		
        JSONArray array = gradientJson.optJSONArray("colors");
        
        try {
			i = getFlatColor(array.getString(0), 1);
		} catch (Exception e) {
			e.printStackTrace();
		}		
		
		return i;
    }
	
	/**
	 * Builds a rectangle drawable whose shader is rebuilt for every size the drawable gets.
	 * "direction" names where the gradient ends, so "bottom" runs from (0, 0) to (0, height) and
	 * "left bottom" from (width, 0) to (0, height). Stops come from "colors" (made opaque) and
	 * "positions". Missing arrays are logged and the drawable is returned without a shader.
	 */
	private static Drawable getGradientDrawable(JSONObject gradientJson)
    {		
		PaintDrawable gradientDrawable = new PaintDrawable();
		
		try
        {			
            final String gradientType = gradientJson.optString("type"); // linear or radial
                               		
			JSONArray gradientColors = gradientJson.optJSONArray("colors");
           
            JSONArray gradientPosition = gradientJson.optJSONArray("positions");
            
			final String gradientDirection = gradientJson.optString("direction");// top right, top left, etc.			
			
            // A color entry that fails to parse stays 0, fully transparent.
            final int[] colorsList = new int[gradientColors.length()];
            
            for (int i = 0; i < gradientColors.length(); i++) {
            	
            	try {
					colorsList[i] = getFlatColor(gradientColors.getString(i), 1);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
            
            // Positions should match the colors in count; a mismatch makes the gradient
            // constructor throw, and the catch below substitutes a plain Shader.
            final float[] colorsPosition = new float[gradientPosition.length()];
            
            for (int i = 0; i < gradientPosition.length(); i++) {
            	try {
					colorsPosition[i] = (float)gradientPosition.getDouble(i);
				} catch (JSONException e) {
					e.printStackTrace();
				}
            }

			
			ShaderFactory sf = new ShaderFactory() {
				
				@Override
				public Shader resize(int width, int height) {
					
					int startX = 0;
					int startY = 0;
					int stopX = 0;
					int stopY = 0;
					
					if(gradientDirection.equals("left bottom") || gradientDirection.equals("bottom left"))
					{
						startX = width;
				        startY = 0;
				        stopX = 0;
				        stopY = height;
					}
					else if(gradientDirection.equals("bottom"))
					{
						startX = 0;
				        startY = 0;
				        stopX = 0;
				        stopY = height;
					}
					else if(gradientDirection.equals("right bottom") || gradientDirection.equals("bottom right"))
					{
						startX = 0;
				        startY = 0;
				        stopX = width;
				        stopY = height;
					}
					else if(gradientDirection.equals("left"))
					{
						startX = width;
				        startY = 0;
				        stopX = 0;
				        stopY = 0;
					}
					else if(gradientDirection.equals("right"))
					{
						startX = 0;
				        startY = 0;
				        stopX = width;
				        stopY = 0;
					}
					else if(gradientDirection.equals("left top") || gradientDirection.equals("top left"))
					{
						startX = width;
				        startY = height;
				        stopX = 0;
				        stopY = 0;
					}
					else if(gradientDirection.equals("top"))
					{
						startX = 0;
				        startY = height;
				        stopX = 0;
				        stopY = 0;
					}
					else if(gradientDirection.equals("right top") || gradientDirection.equals("top right"))
					{
						startX = 0;
				        startY = height;
				        stopX = width;
				        stopY = 0;
					}
					
					Shader gradient = null;
					
					try{
						if(gradientType.equals("linear"))
						{
							gradient = new LinearGradient(startX, startY, stopX, stopY, colorsList, colorsPosition, Shader.TileMode.CLAMP);
						}
						else if(gradientType.equals("radial"))
						{
							// Radial gradients are centred on the top-left corner with a radius
							// equal to the width, whatever direction says.
							gradient = new RadialGradient(0, 0, width, colorsList, colorsPosition, Shader.TileMode.CLAMP);
						}
					}
					catch(Exception e){
						e.printStackTrace();
						gradient = new Shader();
					}
					
					return gradient;
				}
				
			};	        

			gradientDrawable.setShape(new RectShape());
			gradientDrawable.setShaderFactory(sf);			
		}
        catch (Exception e) {
			e.printStackTrace();
		}        
                 
        return gradientDrawable;
    }
	
	/**
	 * Prepara il background del container passato
	 */
	public static void prepareContainerBackground(final Activity a, final View view, final int containerId, JSONObject style, final OnJobCompleteListener onJobCompleteListener, final boolean noImage){
		
		if(a != null)
		{
			if(style == null)
			{
				JSONObject infos = AppsBuilderApplication.getJsonApp(a);			
				style = infos.optJSONObject("style");
			}
			
			final JSONObject jStyle = style;
			
			view.post(new Runnable() {
				
				@Override
				public void run() {
					// Width -1 means the downloaded image is used at its own size.
					prepareBackground(view, a, -1, jStyle, containerId, "bg", "", onJobCompleteListener, noImage);
				}
			});
		}				
	}
	
	/**
	 * Finds the child id inside view and gives it either the image at imgOrientationKey +
	 * "_bgimg", downloaded through the app's Volley queue and scaled to width when width is
	 * positive, or the color drawable for mainBgKey. onJobCompleteListener is called only after a
	 * background has been set on the UI thread. A missing child or a null style leaves everything
	 * unchanged.
	 */
	private static void prepareBackground(final View view, final Activity a, final int width, final JSONObject style, final int id, String mainBgKey, String imgOrientationKey, final OnJobCompleteListener onJobCompleteListener, boolean noImage){
		
		try{
			
			
			final View v = view.findViewById(id);
			
			if(v != null)
			{
				final String img = style.optString(imgOrientationKey + "_bgimg", null);			
				
				if(img != null && !noImage){
					// The two zeros ask Volley for the image at full size, and the nulls accept
					// its default config with no error listener.
					ImageRequest imageRequest = new ImageRequest(img, new Response.Listener<Bitmap>() {
						@Override
						public void onResponse(final Bitmap b) {							
							
							// resizeBitmap keeps the aspect ratio: a 720 × 480 image at width 1080
							// becomes 1080 × 720.
							final Bitmap bitmapResize = width > 0 ? resizeBitmap(b, width) : b;			
							
							final BitmapDrawable bmd = new BitmapDrawable(a.getResources(), bitmapResize);							
							
							// The response may arrive on the UI thread already, but posting keeps
							// the background change ordered after any pending layout of v.
							v.post(new Runnable() {
								
								@Override
								public void run() {

									// setBackground exists from Jelly Bean; older versions use the
									// deprecated setBackgroundDrawable.
									if(hasJellyBean())
										v.setBackground(bmd);						
									else
										v.setBackgroundDrawable(bmd);

									if(onJobCompleteListener != null)
										onJobCompleteListener.callback(ABResult.SUCCESS);
								}
							});							
						}
					}, 0, 0, null, null);					
					
					AppsBuilderApplication.addImageRequest(a, imageRequest);										
				}
				else
				{						
					final Drawable drawableBgColor = getDrawableColor(style, mainBgKey);
					v.post(new Runnable() {
						
						@Override
						public void run() {
							if(hasJellyBean())
								v.setBackground(drawableBgColor);
							else
								v.setBackgroundDrawable(drawableBgColor);

							if(onJobCompleteListener != null)
								onJobCompleteListener.callback(ABResult.SUCCESS);
						}
					});					
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Fits img to width, then shrinks it further if it is still taller than height, keeping the
	 * aspect ratio both times. 1000 × 2000 into 500 × 600: width first gives 500 × 1000, then a
	 * height factor of 0.6 gives 300 × 600.
	 */
	public static Bitmap resizeBitmap(Bitmap img, int width, int height) {
		
		if(img == null)
			return null;
		
		Bitmap b = resizeBitmap(img, width);
		
		if(b.getHeight() > height)
			b = resizeBitmapHeight(b, height);
		
		return b;
	}
	
	/**
	 * Scales img uniformly so its height becomes height: 400 × 200 to height 48 gives factor 0.24
	 * and 96 × 48. The input bitmap is recycled whenever the result is a different object,
	 * including the null result after an IllegalArgumentException, so callers must not draw img
	 * afterwards.
	 */
	public static Bitmap resizeBitmapHeight(Bitmap img, int height) {
		
		if(img == null)
			return null;
		
		Bitmap resizedBitmap = null;
		try{
			int w = img.getWidth();
		    int h = img.getHeight();
		    float factor = height / (float) h;
		    
		    Matrix matrix = new Matrix();
		    matrix.postScale(factor, factor);
		    
		    // Filtering (the last argument) smooths the scaled pixels.
		    resizedBitmap = Bitmap.createBitmap(img, 0, 0, w, h, matrix, true);		    			
		}catch (IllegalArgumentException e) {
			e.printStackTrace();
		}finally{
			// L'originale non serve più se è stata creata una nuova bitmap
			if(img != resizedBitmap){
				img.recycle();
			}			
		}
		
		return resizedBitmap;		
	}
	
	/**
	 * Scales img so its width becomes width, with height h × width / w truncated: 720 × 480 to
	 * 1080 gives 1080 × 720. The input is not recycled. A width of 0 or less makes
	 * createScaledBitmap throw, and null is returned.
	 */
	public static Bitmap resizeBitmap(Bitmap img, int width) {		
		
		if(img == null)
			return null;
		
		Bitmap resizeBitmap = null;
		try{
			int w = img.getWidth();
		    int h = img.getHeight();
		    float factor = width / (float) w;
		    int newHeight = (int) (h * factor);
		    
			resizeBitmap = Bitmap.createScaledBitmap(img, width, newHeight, true);		
		}catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		
		return resizeBitmap;
	}
	
	/**
	 * Returns the last known location without requesting a fresh fix. When Google Play services is
	 * available its location client answers; otherwise the last network and GPS fixes from enabled
	 * providers are compared by getLocation(Location, Location). Any exception, such as a missing
	 * permission, gives null.
	 */
	public static Location getLocation(Context c){
		Location loc = null;
		
		try{
			if(servicesConnected(c))
			{								    
			    loc = AppsBuilderApplication.getGoogleServicesLocationClient(c).getLastLocation();
			}
			else
			{
				Location gps=null,network=null;
			    LocationManager locationManager = (LocationManager)c.getSystemService(Context.LOCATION_SERVICE);
			    List<String> lista = locationManager.getProviders(true);
			    
			    if (lista.contains(LocationManager.NETWORK_PROVIDER))
			    	network = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			    if (lista.contains(LocationManager.GPS_PROVIDER))
			    	gps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			    
			    loc = getLocation(network, gps);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return loc;
	}
	
	/**
	 * Adds latitude, longitude and altitude headers to result when a location is known; a null map
	 * is replaced by a new one, which is returned.
	 */
	public static HashMap<String, String> getHashMapLocation(Context c, HashMap<String, String> result){
		
		if(result == null)
			result = new HashMap<String, String>();
		
		Location loc = getLocation(c);
		
		if(loc != null)
		{
			result.put("X-APPSBUILDER-LATITUDE", String.valueOf(loc.getLatitude()));
			result.put("X-APPSBUILDER-LONGITUDE", String.valueOf(loc.getLongitude()));
			result.put("X-APPSBUILDER-ALTITUDE", String.valueOf(loc.getAltitude()));
		}   	   	
	    
		return result;
	}
	
	/**
	 * Picks between two last-known fixes. Fixes with a reported accuracy worse than 1000 m are
	 * dropped. A GPS fix wins while its time, shifted by AppsBuilderExtra.gpsTimeDifference, lies
	 * in the past and less than 5 minutes back; otherwise the network fix is returned, which may
	 * be null. A GPS fix 2 minutes old wins; one 10 minutes old loses even when the network fix is
	 * missing.
	 */
	public static Location getLocation(Location network, Location gps){
				
		if(network != null && network.hasAccuracy() && network.getAccuracy() > 1000)
			network = null;
		
		if(gps != null && gps.hasAccuracy() && gps.getAccuracy() > 1000)
			gps = null;
		
		if(gps == null && network == null)
			return null;
		
		// Il GPS ha la precedenza se la posizione è recente
		if(gps != null && (gps.getTime() - AppsBuilderExtra.gpsTimeDifference) < System.currentTimeMillis())
		{
			if((System.currentTimeMillis() - (gps.getTime() - AppsBuilderExtra.gpsTimeDifference)) < 5 * 60 * 1000)
			{
				return gps;
			}
		}
		
		return network;
	}
	
	/**
	 * true only when isGooglePlayServicesAvailable reports SUCCESS; an update-required or missing
	 * state, or any exception, counts as unavailable.
	 */
	public static boolean servicesConnected(Context c)
    {
		try{
	        // Check that Google Play services is available
	        int resultCode =
	                GooglePlayServicesUtil.
	                        isGooglePlayServicesAvailable(c);
	        // If Google Play services is available
	        return (ConnectionResult.SUCCESS == resultCode);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		return false;
    }
	
	/**
	 * True when a touch lies more than the window touch slop outside the decor view. With slop 16
	 * px and a 720 px wide window, x = 740 is outside because 740 > 736, while x = -10 is still
	 * inside.
	 */
	public static boolean isPopupTouchOutOfBounds(Activity a, MotionEvent event) {
	    final int x = (int) event.getX();
	    final int y = (int) event.getY();
	    final int slop = ViewConfiguration.get(a).getScaledWindowTouchSlop();
	    final View decorView = a.getWindow().getDecorView();
	    return (x < -slop) || (y < -slop) || (x > (decorView.getWidth()+slop)) || (y > (decorView.getHeight()+slop));
	}
	
	/**
	 * Swaps hideView for showView on the UI thread; either may be null. Before Honeycomb the swap
	 * is immediate; later versions cross-fade over config_longAnimTime.
	 */
	public static void showContentAnimation(final Activity a, final View showView, final View hideView){

		if(a != null)
		{
			a.runOnUiThread(new Runnable() {					
				
				@Override
				public void run() {
					if (!hasHoneycomb()) {
			            if(hideView != null)
			            	hideView.setVisibility(View.GONE);
			            
			            if(showView != null)
			            	showView.setVisibility(View.VISIBLE);
			        } else {
				        int animationDuration = a.getResources().getInteger(android.R.integer.config_longAnimTime);
	
				        if(showView != null){
				        	showView.setAlpha(0f);
					        showView.setVisibility(View.VISIBLE);
					        showView.animate()
					                .alpha(1f)
					                .setDuration(animationDuration)
					                .setListener(null); 
				        }
				        
				        if(hideView != null){			        	
					        hideView.animate()
					        .alpha(0f)
					        .setDuration(animationDuration)
					        .setListener(new AnimatorListenerAdapter() {
					            @Override
					            public void onAnimationEnd(Animator animation) {					            			            	
					                // After the fade the view is hidden and its alpha reset to 1,
					                // so a later plain setVisibility shows it fully opaque.
					                hideView.setVisibility(View.INVISIBLE);
					                hideView.setAlpha(1f);
					            }
					        });
				        }
			        }
				}
			});			
	    }		
	}
	
	/**
	 * Configures a WebView for app pages: JavaScript, zoom without on-screen controls from
	 * Honeycomb on, file access, DOM storage, databases, app cache, geolocation and saved form
	 * data, plus the app's web and chrome clients bound to callback. Its touch listener keeps form
	 * fields in the page able to take focus.
	 */
	public static void setWebViewOptions(Activity a, Activity chromeClientActivity, WebView mWebView, Fragment callback, JSONObject option){
		mWebView.setFocusable(true);        
      	mWebView.getSettings().setJavaScriptEnabled(true);
      	mWebView.getSettings().setLoadsImagesAutomatically(true);
      	mWebView.getSettings().setBuiltInZoomControls(true);    
      	mWebView.getSettings().setLightTouchEnabled(true);    
      	mWebView.getSettings().setSupportZoom(true);
      	mWebView.getSettings().setAllowFileAccess(true);
      	
      	try {
			// "autoscaling" true turns the wide viewport off; a null option throws here, is
			// logged, and leaves the viewport at its default.
			boolean forceAutoscaling = option.optBoolean("autoscaling");
			if (forceAutoscaling)
			{
				mWebView.getSettings().setUseWideViewPort(false);		            	
			}
			else
			{
				mWebView.getSettings().setUseWideViewPort(true);
			}		            
		} catch (Exception e) {
			e.printStackTrace();
		}      
      	
      	if(Utilities.hasHoneycomb())
      		mWebView.getSettings().setDisplayZoomControls(false);	
      	
      	// PluginState replaced setPluginsEnabled from Froyo on.
      	if(Utilities.hasFroyo())
      		mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);          		
      	else 
      		mWebView.getSettings().setPluginsEnabled(true); 
      	
      	mWebView.getSettings().setDomStorageEnabled(true);
      	mWebView.getSettings().setDatabaseEnabled(true);
      	mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
      	mWebView.getSettings().setSaveFormData(true);
      	mWebView.getSettings().setSavePassword(true);
      	mWebView.getSettings().setAppCacheEnabled(true);
      	mWebView.getSettings().setGeolocationEnabled(true);
      	mWebView.getSettings().setLoadWithOverviewMode(true);
      	
      	mWebView.requestFocus(View.FOCUS_DOWN);
      	mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);       	      	
      	mWebView.setWebViewClient(new AppsBuilderWebClient(a, callback));   	
          
      	mWebView.setWebChromeClient(new AppsBuilderWebChromeClient(chromeClientActivity, callback));	                
         
      	mWebView.setOnTouchListener(new OnTouchListener() {
      		@Override
      		public boolean onTouch(View v, MotionEvent event) {
      			switch (event.getAction()) {
      			case MotionEvent.ACTION_DOWN:
      			case MotionEvent.ACTION_UP:
      				// Requesting focus on touch lets inputs inside the page open the keyboard;
      				// returning false lets the WebView still handle the event.
      				if (!v.hasFocus()) {
      					v.requestFocus();
      				}
      				break;
      			}
      			return false;
      		}
      	});
	}
	
	/**
	 * Adds a push-message banner on top of the activity's content root and fades it in. Background
	 * and text use header colors forced opaque. OK opens the main activity and clears history;
	 * cancel fades the banner out and finishes the activity.
	 */
	public static View prepareDialogPush(final Activity a, String push_message){		
			
		ViewGroup container = (ViewGroup) a.findViewById(android.R.id.content);
		final View view = LayoutInflater.from(a).inflate(R.layout.push, container, false);
		container.addView(view);
		
		// ORing with 0xFF000000 sets the alpha byte to ff: 0x80369AFA becomes 0xFF369AFA, so
		// translucent header colors become opaque here.
		int backgroundColor = setOrGetLayoutHeaderColor(a, null, true) | 0xFF000000;
		int textColor = getGenericColor(a, null, "header2_title") | 0xFF000000;
		
		view.findViewById(R.id.push).setBackgroundColor(backgroundColor);		  
		
		TextView message = (TextView) view.findViewById(R.id.message);
		TextView cancel = (TextView) view.findViewById(R.id.cancel);
		TextView ok = (TextView) view.findViewById(R.id.ok);
		
		Typeface tf = Typeface.createFromAsset(a.getAssets(), "Roboto-Light.ttf");
		message.setTypeface(tf);
		message.setText(push_message);
		
		message.setTextColor(textColor);
		cancel.setTextColor(textColor);
		ok.setTextColor(textColor);
		
		
		final AlphaAnimation mFadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
		mFadeInAnimation.setDuration(a.getResources().getInteger(android.R.integer.config_mediumAnimTime));
		mFadeInAnimation.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {				
				// Visibility is set at the start of the fade-in, so the inflated view may begin
				// hidden.
				view.setVisibility(View.VISIBLE);				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				
			}
		});
				
		final AlphaAnimation mFadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
		mFadeOutAnimation.setDuration(a.getResources().getInteger(android.R.integer.config_mediumAnimTime));
		mFadeOutAnimation.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				view.setVisibility(View.GONE);
				
			}
		});
		
		view.findViewById(R.id.ok).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent i = new Intent(a, AppsBuilderMain.class);		
	    		// noHistory true with forceFinish false finishes this activity unless the app uses
	    		// a fixed-menu or tab layout.
	    		startActivity(a, i, true, false);
			}
		});
		
		view.findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				view.startAnimation(mFadeOutAnimation);
				a.finish();
			}
		});
		
		view.startAnimation(mFadeInAnimation);
		
		return view;		
	}
	
	/**
	 * Rewrites the app JSON's categories so they fit a tab bar of at most five entries. With more
	 * than five, the first four are kept and a "more" entry is appended whose children are the
	 * rest; 7 categories become 4 plus "more" holding 3. The shared JSON is changed in place, and
	 * a second call leaves the five entries as they are.
	 */
	public static void prepareCategoriesToTab(Activity a){
		JSONObject infos = AppsBuilderApplication.getJsonApp(a);
		
		JSONArray tabcategories = new JSONArray();
		
		try {
			JSONArray categories = infos.getJSONArray("categories");			
			JSONObject style = infos.getJSONObject("style");
			
			// The "more" tab's icon comes from the style's "moreimg", empty when not set.
			String optionimg = style.optString("moreimg", "");
			
			if(categories.length() > 5){
				
				for (int i=0; i<categories.length() && i<4; i++) {
					
					tabcategories.put(categories.get(i));
				}
				
				JSONArray morechilds = new JSONArray();
				
				for (int i=4; i<categories.length(); i++) {
					
					morechilds.put(categories.get(i));
				}	
				
				JSONObject more = new JSONObject();
				more.put("nome", "more");
				more.put("descrizione", "");
				more.put("img", optionimg);
				more.put("imgsize", "60");
				more.put("layout", "list");
				more.put("option", new JSONObject());
				more.put("layoutoption", new JSONObject());
				more.put("pageoption", new JSONObject());
				more.put("child", morechilds);
				
				tabcategories.put(more);				
			}
			else
			{
				for (int i=0; i<categories.length(); i++) {					
					tabcategories.put(categories.get(i));
				}
			}
			
			AppsBuilderApplication.getJsonApp(a).put("categories", tabcategories);			
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	
	/**
	 * Styles the standard dialog with the header color, where white is replaced by the default
	 * blue, and the general text color.
	 */
	public static void prepareDialogStyle(Activity a, View view){				
		
		int bgColor = setOrGetLayoutHeaderColor(a, null, true);
		int textColor = getGenericColor(a, null, "text");
		
		prepareDialogStyle(a, view, bgColor, textColor);				
	}
	
	/**
	 * Styles a preview dialog and then calls listener. When the app id resource is 1, fixed blue
	 * and white are used at once; otherwise the preview style JSON is fetched and its preview_bg
	 * and preview_text colors applied on the UI thread. The app id resource must be numeric, since
	 * Integer.parseInt throws otherwise.
	 */
	public static void prepareDialogPreview(final Activity a, final View view, final OnJobCompleteListener listener){				
		
		if(Integer.parseInt(a.getString(R.string.app_id)) == 1){
			
			int bgColor = getFlatColor("#369AFA", 1);
			int textColor = getFlatColor("#FFFFFF", 1);
			prepareDialogStyle(a, view, bgColor, textColor);
			listener.callback(ABResult.SUCCESS);
			return;			
		}
		
		getDrawableColorPreview(a, new OnAsyncJSONDownloadCompleteListener() {
			
			@Override
			public void onAsyncDownloadComplete(JSONObject infos) {				
				final JSONObject style = infos.optJSONObject("style");
				final int bgColor = getFirstColorOfDrawable(style, "preview_bg");					
				final int textColor = getGenericColor(a, style, "preview_text");

				a.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						prepareDialogStyle(a, view, bgColor, textColor);
						listener.callback(ABResult.SUCCESS);
					}
				});
			}
		});
						
	}
	
	/**
	 * Applies bgColor and textColor to a dialog on the UI thread. It hides the username, password,
	 * register, code and clear-cache views, and tints the "rounded_item" layer of the dialog, ok
	 * and cancel backgrounds. The layout must provide all these ids and layer-list backgrounds
	 * with a GradientDrawable layer, since they are used without checks.
	 */
	public static void prepareDialogStyle(final Activity a, final View view, final int bgColor, final int textColor){
		a.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				TextView message = (TextView) view.findViewById(R.id.message);
				EditText user = (EditText) view.findViewById(R.id.username);
				EditText pwd = (EditText) view.findViewById(R.id.password);
				TextView register = (TextView) view.findViewById(R.id.register);
				EditText code = (EditText) view.findViewById(R.id.code);
				TextView clearCache = (TextView) view.findViewById(R.id.clear_cache);
				
				user.setVisibility(View.GONE);
				pwd.setVisibility(View.GONE);
				register.setVisibility(View.GONE);
				code.setVisibility(View.GONE);
				clearCache.setVisibility(View.GONE);
				
				GradientDrawable gd = (GradientDrawable)((LayerDrawable) view.getBackground()).findDrawableByLayerId(R.id.rounded_item);
				gd.setColor(bgColor);
				
				GradientDrawable shape = (GradientDrawable)((LayerDrawable) view.findViewById(R.id.ok).getBackground()).findDrawableByLayerId(R.id.rounded_item);
				shape.setColor(bgColor);
				
				shape = (GradientDrawable) ((LayerDrawable) view.findViewById(R.id.cancel).getBackground()).findDrawableByLayerId(R.id.rounded_item);
				shape.setColor(bgColor);
				
		
				((TextView) view.findViewById(R.id.ok)).setTextColor(textColor);
				((TextView) view.findViewById(R.id.cancel)).setTextColor(textColor);
				message.setTextColor(textColor);
				register.setTextColor(textColor);
				
				Typeface tf = Typeface.createFromAsset(a.getAssets(), "Roboto-Light.ttf");					
				message.setTypeface(tf);
				user.setTypeface(tf);
				pwd.setTypeface(tf);
				register.setTypeface(tf);
				code.setTypeface(tf);
			}
		});		
	}
	
	private static void getDrawableColorPreview(Activity a, OnAsyncJSONDownloadCompleteListener callback){						
		
		JSONManager.getStyleAppPreviewJSON(a, callback);								
	}
	
	/**
	 * Returns the login view inside the activity's content frame, or the content root when there
	 * is none, inflating it only if not already present, so repeated calls never stack duplicates.
	 * With a content frame the activity must be an ActionBarActivity, since its logo is replaced
	 * by a placeholder.
	 */
	public static View inflateLoginView(final Activity a){
		final ViewGroup container;
		
		if(a.findViewById(R.id.content_frame) != null)
		{
			container = (ViewGroup) a.findViewById(R.id.content_frame);
			((ActionBarActivity)a).getSupportActionBar().setLogo(R.drawable.icn_dummy);
		}
		else
		{
			container = (ViewGroup) a.findViewById(android.R.id.content);
		}
		
		final View view;
		
		if(container.findViewById(R.id.login) == null)
		{		
			view = LayoutInflater.from(a).inflate(R.layout.dialog_login, container, false);		
			container.addView(view);
		}
		else
		{
			view = container.findViewById(R.id.login);
		}
		
		return view;
	}
	
	/**
	 * Returns the auth view inside view (when the activity has a content frame) or the content
	 * root, inflating it only once, and restyles it on every call. It gets the auth_bg background,
	 * the auth_header_img header image and a login button tinted with the first auth_login_btn_bg
	 * color. All input fields start hidden; checkForAppAuth reveals the ones the login type needs.
	 */
	public static View prepareDialogAuth(final Activity a, View view){
		
		final ViewGroup container;		
		
		if(a.findViewById(R.id.content_frame) != null)
		{
			container = (ViewGroup) view;
			((ActionBarActivity)a).getSupportActionBar().setLogo(R.drawable.icn_dummy);
		}
		else
		{
			container = (ViewGroup) a.findViewById(android.R.id.content);
		}

		final View authView;
		
		if(container.findViewById(R.id.auth) == null)
		{			
			LayoutInflater inflater = LayoutInflater.from(a);
			authView = inflater.inflate(R.layout.dialog_auth, container, false);			
			container.addView(authView);
		}else
		{
			authView = container.findViewById(R.id.auth);
		}
		
		JSONObject infos = AppsBuilderApplication.getJsonApp(a);
		JSONObject style = infos.optJSONObject("style");		
		Drawable bgColor = getDrawableColor(style, "auth_bg");
		
		
		if(hasJellyBean())
			authView.setBackground(bgColor);		
		else
			authView.setBackgroundDrawable(bgColor);
		
		EditText user = (EditText) authView.findViewById(R.id.username);
		EditText pwd = (EditText) authView.findViewById(R.id.password);
		EditText code = (EditText) authView.findViewById(R.id.code);
		TextView register = (TextView) authView.findViewById(R.id.register);
		TextView message = (TextView) authView.findViewById(R.id.message);
		NetworkImageView image = (NetworkImageView) authView.findViewById(R.id.thumb);				
										
		// setFont below then restyles message and register from the auth_text entries, which can
		// replace this typeface.
		Typeface tf = Typeface.createFromAsset(a.getAssets(), "Roboto-Bold.ttf");					
		user.setTypeface(tf);
		pwd.setTypeface(tf);
		code.setTypeface(tf);
		register.setTypeface(tf);						
		message.setTypeface(tf);
		
		setFont(a, message, "auth_text", false, false);
		setFont(a, register, "auth_text", false, false);
	
		user.setVisibility(View.GONE);
		pwd.setVisibility(View.GONE);
		code.setVisibility(View.GONE);
		register.setVisibility(View.GONE);
		
		user.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				
				// The hint disappears while the field has focus and returns when it loses it.
				if (hasFocus) {
				    ((EditText)v).setHint("");
				}
				else{
					((EditText)v).setHint("Username");
				}
			}
		});
		
		pwd.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				
				if (hasFocus) {
				    ((EditText)v).setHint("");
				}
				else{
					((EditText)v).setHint("Password");
				}
			}
		});
		
		String imageUrl = style.optString("auth_header_img");
		setImageView(a, image, imageUrl);
		
		int loginBtnColor = getFirstColorOfDrawable(style, "auth_login_btn_bg");

		if(hasJellyBean())
			authView.setBackground(bgColor);		
		else
			authView.setBackgroundDrawable(bgColor);		
		
		// PorterDuff SRC draws the filter color in place of the button drawable's own pixels.
		authView.findViewById(R.id.ok).getBackground().setColorFilter(loginBtnColor, PorterDuff.Mode.SRC);
		
		setFont(a, (TextView) authView.findViewById(R.id.ok), "auth_login_btn", false, false);
		
		return authView;
	}
	
	/**
	 * Fades view in and wires its ok and cancel buttons. OK either fades the view out
	 * (autoDismiss) or swaps the auth frame for the loader; cancel always fades out. Either
	 * runnable then runs 800 ms after the tap on a Handler of the clicking thread. The fade-out
	 * ends by setting the view GONE.
	 */
	public static View prepareRunnableAuth(final Activity a, final View view, final Runnable okRunnable, final Runnable noRunnable, final boolean autoDismiss) {
		
		final AlphaAnimation mFadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
		mFadeInAnimation.setDuration(a.getResources().getInteger(android.R.integer.config_mediumAnimTime));
		mFadeInAnimation.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {				
				view.setVisibility(View.VISIBLE);				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				
			}
		});
				
		final AlphaAnimation mFadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
		mFadeOutAnimation.setDuration(a.getResources().getInteger(android.R.integer.config_mediumAnimTime));
		mFadeOutAnimation.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				view.setVisibility(View.GONE);
				
			}
		});
		
		if(view.findViewById(R.id.ok) != null)
		{
			view.findViewById(R.id.ok).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					if(autoDismiss)
					{
						view.startAnimation(mFadeOutAnimation);
					}
					else
					{
						// Without autoDismiss the view stays and shows a loader while okRunnable
						// works.
						if(view.findViewById(R.id.frameLoader) != null)
						{
							Utilities.showContentAnimation(a, view.findViewById(R.id.frameLoader), view.findViewById(R.id.frameAuth));	
						}						
					}				
					
					Handler handler = new Handler();
					handler.postDelayed(okRunnable, 800);	
				}
			});
		}
		
		if(view.findViewById(R.id.cancel) != null)
		{
			view.findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					view.startAnimation(mFadeOutAnimation);
					
					Handler handler = new Handler();
					handler.postDelayed(noRunnable, 800);	
				}
			});
		}		
		
		view.startAnimation(mFadeInAnimation);	
		
		return view;
	}
	
	/**
	 * Reads the category scroll direction: "horizontal" is kept only when the configured row count
	 * is positive; anything else becomes "vertical". Horizontal with 0 rows gives "vertical".
	 */
	public static String getScrollWithSanityCheck(final Activity a, final JSONObject layoutOption) {
		String scroll = layoutOption.optString(a.getString(R.string.CATEGORIES_LAYOUTOPTION_SCROLL_KEY),
											   a.getString(R.string.CATEGORIES_LAYOUTOPTION_SCROLL_DEFAULT));
		int nRows = layoutOption.optInt(a.getString(R.string.CATEGORIES_LAYOUTOPTION_ROWS_NUMBER_KEY), 0);
		boolean nRowsCondition = (nRows > 0);
		return (scroll.equalsIgnoreCase("horizontal") && nRowsCondition) ? "horizontal" : "vertical";
	}
	
	/**
	 * Loads sUrl into a NetworkImageView through the app's image loader, prefixing relative paths
	 * with the server; a null URL leaves the view as it was.
	 */
	public static void setImageView(Activity a, NetworkImageView imageView, String sUrl){
		if(sUrl != null)
		{
			AppsBuilderApplication app = (AppsBuilderApplication) a.getApplication();
			imageView.setImageUrl(sUrl.startsWith("/") ? app.getServer() + sUrl : sUrl, AppsBuilderApplication.getImageLoader(a));
		}
	}
	
	/**
	 * Sends the logout request as a GET (no body) to the auth_open_logout URL and passes the reply
	 * to listener. It blocks the calling thread for up to 20 seconds through getRemoteFile.
	 */
	public static void logout(Activity a, OnAsyncDownloadCompleteListener listener){
		AppsBuilderApplication app = (AppsBuilderApplication) a.getApplication();
		
		JSONObject jsonApp = AppsBuilderApplication.getJsonApp(a);
		
		try {
			jsonApp.optJSONObject("pageoption").getJSONObject("auth");
		} catch (NullPointerException e1) {
			e1.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}					
		
		String url = app.getServer() + String.format(a.getString(R.string.auth_open_logout), AppsBuilderApplication.getAppId());						
		getRemoteFile(a, url, null, listener, false);		
	}
	
	/**
	 * Intent for the main activity carrying the push text under a package-qualified extra key.
	 */
	public static Intent getPushIntent(Context c, String message){
		Intent intent = new Intent(c, AppsBuilderMain.class);
		intent.putExtra("com.torbevio.PUSH_INTENT", message);
		return intent;
	}
	
	/**
	 * True only when the tablet resource parses as true (Boolean.valueOf ignores case) and the
	 * screen_type resource is anything other than "phone". A resource lookup failure is logged and
	 * gives false.
	 */
	public static boolean isTablet(Context c){
		
		try{
			boolean tabletEnabled = Boolean.valueOf(c.getResources().getString(R.string.tablet));
			String device = c.getResources().getString(R.string.screen_type);
			
			if(tabletEnabled && !device.equalsIgnoreCase("phone"))
			{
				if(device.equalsIgnoreCase("7-inch-tablet") || device.equalsIgnoreCase("10-inch-tablet"))
					return true;
				else
					return true;
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Like isTablet but ignores the tablet resource, so it reflects only the screen_type resource.
	 */
	public static boolean isReallyTablet(Context c){
		
		try{			
			String device = c.getResources().getString(R.string.screen_type);
													
			if(!device.equalsIgnoreCase("phone"))
			{
				if(device.equalsIgnoreCase("7-inch-tablet") || device.equalsIgnoreCase("10-inch-tablet"))
					return true;
				else
					return true;
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Converts dp to pixels with the display density, rounded: 48 dp at density 1.5 gives 72 px.
	 */
	public static int getPixelsFromDips(Activity a, float dips){
		final float scale = a.getResources().getDisplayMetrics().density;
		return Math.round(dips * scale);
	}
	
	/**
	 * Shows the progress_layout inside view and restores full opacity after any earlier fade; a
	 * missing layout is ignored.
	 */
	public static void showFragmentContentAnimation(View view){

		try{			
			if(view.findViewById(R.id.progress_layout) != null)
        	{
				view.findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);

	        	if(hasHoneycomb())
	        		view.findViewById(R.id.progress_layout).setAlpha(1f);
        	}
		}
		catch(Exception e){
			e.printStackTrace();			
		}			
	}
	
	/**
	 * Same as showFragmentContentAnimation for progress_layout_fragment.
	 */
	public static void showFragmentLoadingAnimation(View v){

		try{			 						
			if(v.findViewById(R.id.progress_layout_fragment) != null)
        	{
				v.findViewById(R.id.progress_layout_fragment).setVisibility(View.VISIBLE);

	        	if(hasHoneycomb())
	        		v.findViewById(R.id.progress_layout_fragment).setAlpha(1f);
        	}
		}
		catch(Exception e){
			e.printStackTrace();			
		}			
	}
	
	/**
	 * Chooses the background style keys for the current device, screen size and orientation, sets
	 * up phone banners, and applies the background to child id through prepareBackground. Tablets
	 * use the tablet home or page key plus "_landscape" or "_portrait". Phones add
	 * "_menu_landscape" or "_menu_portrait" and a "2" suffix on larger screens, so a 720 × 1280
	 * portrait phone reads "…_menu_portrait2".
	 */
	public static void setBackgrounds(Activity a, View view, int id, boolean home, JSONObject layoutoption, OnJobCompleteListener onJobCompleteListener, boolean noImage, Fragment f){		
		
		JSONObject infos = AppsBuilderApplication.getJsonApp(a);		
		
		int screenOrientation = getScreenOrientation(a);
		
		DisplayMetrics displayMetrics = new DisplayMetrics();
	    a.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
	    int widthPixels = displayMetrics.widthPixels;
	    int heightPixels = displayMetrics.heightPixels;
	    
	    String mainBgKey;
	    String imgBgKey;
	    String imgOrientationKey;
	    
	    if(isTablet(a))
	    {
	    	if(home)
	    		mainBgKey = a.getString(R.string.TABLET_HOME_BACKGROUNDS_KEY);
	    	else
	    		mainBgKey = a.getString(R.string.TABLET_PAGE_BACKGROUNDS_KEY);
	    	
	    	if(screenOrientation == Configuration.ORIENTATION_LANDSCAPE){
				imgOrientationKey = mainBgKey + "_landscape";					
			}
			else
			{
				imgOrientationKey = mainBgKey + "_portrait";					
			}
	    } 
	    else
	    {
	    	if(home)
	    		mainBgKey = a.getString(R.string.HOME_BACKGROUNDS_KEY);
	    	else
	    		mainBgKey = a.getString(R.string.PAGE_BACKGROUNDS_KEY);
	    	
	    	if(screenOrientation == Configuration.ORIENTATION_LANDSCAPE){
	    		// In landscape the image suffix depends on width: 480 px or less keeps the plain
	    		// key, wider screens use "2".
	    		if(widthPixels <= 480){
					imgBgKey = "";
				}
	    		else{
					imgBgKey = "2";					
				}
	    		
				imgOrientationKey = mainBgKey + "_menu_landscape" + imgBgKey;					
			}
			else
			{
				// In portrait the suffix depends on height: 800 px or less keeps the plain key.
				if(heightPixels <= 800){
					imgBgKey = "";
				}
				else
				{
					imgBgKey = "2";
				}
				
				imgOrientationKey = mainBgKey + "_menu_portrait" + imgBgKey;					
			}	    	
	    }			
						
		try{			
			
			JSONObject style = infos.optJSONObject("style");			
			
			if(!isTablet(a))
			{
				// Phones show banners only when the layout has a banner container and layout
				// options exist.
				RelativeLayout bannerLayout = (RelativeLayout) view.findViewById(R.id.banner);
				
				if(bannerLayout != null && layoutoption != null){					
					setBanners(a, view, layoutoption, f);								
				}
			} 
			else
			{
				// Tablets have no banners here, so the fragment is told straight away that banner
				// loading is done.
				if(f != null)
					((AppsBuilderFragment) f).setBannerLoad();
			}			
			
			if(view != null)
				prepareBackground(view, a, widthPixels, style, id, mainBgKey, imgOrientationKey, onJobCompleteListener, noImage);
		}
		catch(Exception e){
			e.printStackTrace();
		}			
	}
	
	/**
	 * Setta i Banner presenti nell'applicazione.
	 * 
	 * @param a
	 * 			L'Activity che richiama il servizio
	 * @param view
	 * 			La vista da utilizzare con i banner
	 * @param layoutoption
	 * 			Oggetto JSON contenente la configurazione dei banners
	 * @param fragment
	 * 			Il Fragment dal quale viene richiamato il metodo
	 */
	public static void setBanners(final Activity a, final View view, final JSONObject layoutoption, final Fragment fragment){
		try {
			final JSONObject banners = layoutoption.optJSONObject("banners");			
			
			// All view work is posted to view's queue, so it runs on the UI thread after view has
			// been laid out, which the web banner height needs.
			view.post(new Runnable() {
				
				@Override
				public void run() {
					JSONArray bannerItems = null;
					boolean shadow = false;
					
					// "banners" holds separate portrait and landscape lists; the older single
					// "banner" object is wrapped into a one-item list.
					if(banners != null)
					{
						shadow = banners.optBoolean("shadow", false);
						
						int orientation = a.getResources().getConfiguration().orientation;								
					
						if(orientation == Configuration.ORIENTATION_PORTRAIT ) //Verticale
							bannerItems = banners.optJSONArray("portrait");
						else if (orientation == Configuration.ORIENTATION_LANDSCAPE) //Orizontale
							bannerItems = banners.optJSONArray("landscape");
					}
					else if(layoutoption.optJSONObject("banner") != null)
					{
						bannerItems = new JSONArray();
						bannerItems.put(layoutoption.optJSONObject("banner"));						
					}				
					
					if(bannerItems != null)
					{
						// The layout must contain this scroll view, which is cast without checks.
						final ViewPagerCompatHorizontalScrollView s = (ViewPagerCompatHorizontalScrollView) view.findViewById(R.id.banner_scroll);					
						
						s.setBanner(true);
						
						final Timer scrollTimer = new Timer();
						// Every 5 seconds, after a first 3-second delay, the scroll view advances
						// through its animation on the UI thread.
						TimerTask scrollTask = new TimerTask() {
							@Override
							public void run() {
								// the banners are gone with their window: so is the timer
								if(s.getWindowToken() == null)
								{
									scrollTimer.cancel();
									return;
								}
								view.post(new Runnable() {
									
									@Override
									public void run() {
										s.animation();										
									}
								});								
							}
						};
						
						scrollTimer.schedule(scrollTask, 3000, 5000);

						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						        ViewGroup.LayoutParams.MATCH_PARENT,
						        ViewGroup.LayoutParams.WRAP_CONTENT);
						params.addRule(RelativeLayout.ALIGN_PARENT_TOP);					

						s.setLayoutParams(params);
						
						final LinearLayout l = new LinearLayout(a);
						l.setOrientation(LinearLayout.HORIZONTAL);						
						l.setLayoutParams(new ViewGroup.LayoutParams(
		                        ViewGroup.LayoutParams.MATCH_PARENT,
		                        ViewGroup.LayoutParams.WRAP_CONTENT));						

						s.addView(l);
						
						final LinearLayout bannerIndicator = (LinearLayout) view.findViewById(R.id.banner_indicator);
						
						// The page indicator gets one dot per banner item.
						s.setPageIndicator(bannerIndicator, bannerItems.length());
						
						if(Utilities.hasHoneycomb())
						{
							// A LayoutTransition animates items as they are added; the CHANGING
							// type is enabled from Jelly Bean.
							LayoutTransition lt = new LayoutTransition();
							lt.setDuration(a.getResources().getInteger(android.R.integer.config_shortAnimTime));										
							
							if (Utilities.hasJellyBean())
					    		lt.enableTransitionType(LayoutTransition.CHANGING);	
							
				    		l.setLayoutTransition(lt);
						}																					
						
						// An empty list only signals the fragment that banner loading is finished.
						if(bannerItems.length() == 0 && fragment != null)
						{
							((AppsBuilderFragment) fragment).setBannerLoad();							
						}
						else
						{
							for (int x=0; x<bannerItems.length(); x++) {
						
								LayoutInflater inflater = a.getLayoutInflater();
								View item = inflater.inflate(R.layout.banneritem, l, false);									
								l.addView(item);							    
								
								item.setClickable(true);									
								
								JSONObject bannerItem = null;
								
								try{
									// Entries that are not JSON objects are logged and leave an
									// empty inflated item.
									bannerItem = (JSONObject) bannerItems.get(x);
								}
								catch(Exception e){
									e.printStackTrace();
								}
								
								if(bannerItem != null)
								{
									String type = bannerItem.optString("type", "image");
									
									// Items default to type "image"; any other type is shown in a
									// WebView.
									if(type.equalsIgnoreCase("image"))
									{								
										final ImageView image = (ImageView) item.findViewById(R.id.bannerImage);
										image.setVisibility(View.VISIBLE);
										
										if(shadow){
											item.findViewById(R.id.bannerShadow).setVisibility(View.VISIBLE);
										}
										
										String url = bannerItem.optString("url", null);
										
										if(url != null){
											// Image banners are fetched through the app's image
											// loader, which may answer from its cache.
											AppsBuilderApplication.getImageLoader(a).get(url, new ImageListener() {							
							
												@Override
												public void onErrorResponse(VolleyError error) {
													
												}
											
												@Override
												public void onResponse(ImageContainer response, boolean isImmediate) {									
													if (response.getBitmap() != null) {
														
														Bitmap b = response.getBitmap();										
														
														Display display = ((WindowManager)a.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();										
														
														DisplayMetrics displayMetrics = new DisplayMetrics();
														display.getMetrics(displayMetrics);
														 
														a.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
														int width = displayMetrics.widthPixels;
														
														// Each image is scaled to the full screen width,
														// keeping its aspect ratio.
														Bitmap b2 = resizeBitmap(b, width);
														
														final BitmapDrawable bmd = new BitmapDrawable(a.getResources(), b2);
														
														image.post(new Runnable() {
															
															@Override
															public void run() {
																if(hasJellyBean()){
																	image.setBackground(bmd);
																	showContentAnimation(a, image, null);
																}
																else
																	image.setBackgroundDrawable(bmd);
																
																if(fragment != null && fragment instanceof AppsBuilderFragment)														
																	((AppsBuilderFragment) fragment).setBannerLoad();																																					
															}
														});												
													}
												}
											});
										}
									}
									else
									{
										AppsBuilderApplication app = (AppsBuilderApplication)a.getApplication();
										
										WebView mWebView = (WebView) item.findViewById(R.id.bannerWebView);
										mWebView.setVisibility(View.VISIBLE);
										
										// "height" is a percentage of the host view height, 20 by
										// default: a 1000 px tall view gives a 200 px banner, as
										// wide as the view.
										int height = (bannerItem.optInt("height", 20) * view.getHeight()) / 100;
										
										item.setLayoutParams(new LinearLayout.LayoutParams(view.getWidth(), height));
										
										if(type.equalsIgnoreCase("text"))
										{
											final String content = bannerItem.optString("txt");
											// "text" banners carry base64 HTML, shown with the app
											// server as base URL so relative links resolve against
											// it.
											final String html = new String(Base64.decode(content, Base64.DEFAULT));
											mWebView.loadDataWithBaseURL(app.getServer(), html, "text/html", "utf-8", null);
										}
										else if(type.equalsIgnoreCase("web")){											
											
											String realUrl = bannerItem.optString("url");
											
											// A leading "/" means a path on the app server.
											if(realUrl.startsWith("/"))
												realUrl = app.getServer() + "/" + realUrl;
											
											// A URL without a scheme, such as "example.com/x", is
											// treated as http.
											if(Uri.parse(realUrl).isRelative())
												realUrl = "http://" + realUrl;
											
											// Web banners are loaded with the same custom headers
											// the app sends to its server.
											mWebView.loadUrl(realUrl, getGenericAppsBuilderHeaders(a, false));
										}
										
										if(fragment != null)
											((AppsBuilderFragment) fragment).setBannerLoad();
									}									
								}						
							}
						}					
					}
					else if(fragment != null){
						((AppsBuilderFragment) fragment).setBannerLoad();
					}
				}
			});					
		} 
		catch (Exception e) {
			e.printStackTrace();
		}	
	}
	
	
		
	
	/**
	 * Sets the action bar logo and then the title. The icon key depends on context: popup
	 * activities use " ", fixed-menu apps "header_menu_img", other non-home pages
	 * "header2_back_img", each with "tablet_" first on tablets. With no icon the home button is
	 * disabled; with native buttons built-in icons are used; otherwise the icon is downloaded and
	 * scaled to the action bar height.
	 */
	public static void setIconTitleActionBar(final Activity a, final boolean isHome, final JSONObject json){
			
		try {
			final AppsBuilderApplication app = (AppsBuilderApplication) a.getApplication();
			String sIconKey = "";
			JSONObject style = AppsBuilderApplication.getJsonApp(a).optJSONObject("style");
			boolean useNativeButtons = false;

			if(style.has("native_buttons"))
			{
				JSONObject nativeButtons = style.optJSONObject("native_buttons");
				if(nativeButtons != null)
					useNativeButtons = nativeButtons.optBoolean("android", false);					
			}
			
			if (isPopupActivity(a)) {
				// " " is the key for popup activities, so normally no icon is found and only the
				// title is set.
				sIconKey = " ";
			}
			else {
				if (isTablet(a))
					sIconKey = "tablet_";

				if (app.isAppLayoutFixedMenu()) {
					sIconKey += "header_menu_img";
				}
				else {
					((ActionBarActivity)a).getSupportActionBar().setLogo(R.drawable.icn_dummy);

					// Only non-home pages get the back icon key; on home without a fixed menu the
					// key stays "" or "tablet_".
					if (!isHome && !(app.isAppLayoutTab() && isHome)) {
						sIconKey += "header2_back_img";
					}
				}
			}

			String menuIcon = style.optString(sIconKey, null);

			if (menuIcon == null)
			{
				((ActionBarActivity) a).getSupportActionBar().setHomeButtonEnabled(false);
				setTitleActionBar(a, json);
			}
			else {

				((ActionBarActivity) a).getSupportActionBar().setHomeButtonEnabled(true);		
				
				// Native buttons use the built-in menu or back icon according to the key chosen
				// above.
				if(useNativeButtons)
				{
					if(sIconKey.contains("header_menu_img"))
						((ActionBarActivity)a).getSupportActionBar().setLogo(R.drawable.icn_default_menu);										
					else if(sIconKey.contains("header2_back_img"))
						((ActionBarActivity)a).getSupportActionBar().setLogo(R.drawable.icn_default_back);										
					
					setTitleActionBar(a, json);					
				}
				else
				{
					ImageRequest imageRequest = new ImageRequest(menuIcon,
							new Response.Listener<Bitmap>() {
						@Override
						public void onResponse(Bitmap b) {												
							// The downloaded bitmap is scaled through resizeBitmapHeight, which
							// recycles it when a new one is made.
							BitmapDrawable bmd = getMenuIconDrawableForActionBar(a, b);										
							((ActionBarActivity) a).getSupportActionBar().setLogo(bmd);

							setTitleActionBar(a, json);
						}
					}, 0, 0, null, null);

					AppsBuilderApplication.addImageRequest(a, imageRequest);									
				}
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Scales b to the screen width, keeping its aspect ratio; b itself is not recycled.
	 */
	public static BitmapDrawable getIconDrawableForActionBar(Activity a, Bitmap b){
		
		Display display = ((WindowManager)a.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();										
		
		DisplayMetrics displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);
		 
		int width = displayMetrics.widthPixels;
		Bitmap b2 = resizeBitmap(b, width);
		
		return new BitmapDrawable(a.getResources(), b2);
	}
	
	/**
	 * Scales b to the action bar height; b is recycled whenever a new bitmap is created, so it
	 * must not be used afterwards.
	 */
	public static BitmapDrawable getMenuIconDrawableForActionBar(Activity a,
			Bitmap b) {
		int actionBarHeight = getActionBarHeight(a);
		Bitmap b2 = resizeBitmapHeight(b, actionBarHeight);
		return new BitmapDrawable(a.getResources(), b2);
	}
	
	/**
	 * A tablet page opened as a popup is recognised by the "tabletContent" boolean extra on its
	 * intent.
	 */
	public static boolean isPopupActivity(Activity a){
		return a.getIntent().getBooleanExtra("tabletContent", false);
	}
	
	/**
	 * Picks the header style key for tablet or phone and home or page, then the header image
	 * variant from the screen: landscape width up to 640 px gives "_480", up to 840 "_768" and
	 * wider "_1024"; portrait uses "_768" on a real tablet wider than 480 px and "_320" otherwise.
	 * A landscape width of 800 px therefore reads "…_768".
	 */
	public static void setBackgroundActionBar(Activity a, boolean isHome, OnJobCompleteListener listener){
		
		JSONObject infos = AppsBuilderApplication.getJsonApp(a);
		
		int screenOrientation = getScreenOrientation(a);
		
		DisplayMetrics displayMetrics = new DisplayMetrics();
	    a.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
	    int widthPixels = displayMetrics.widthPixels;
	    
	    String mainHeaderKey;
	    
	    if(isTablet(a))
	    {
	    	if(isHome)
	    		mainHeaderKey = a.getResources().getString(R.string.TABLET_HOME_HEADER_KEY);
	    	else
	    		mainHeaderKey = a.getResources().getString(R.string.TABLET_PAGE_HEADER_KEY);
	    }
	    else
	    {
	    	if(isHome)
	    		mainHeaderKey = a.getResources().getString(R.string.HOME_HEADER_KEY);
	    	else
	    		mainHeaderKey = a.getResources().getString(R.string.PAGE_HEADER_KEY);
	    }
	    
	    String imgHeaderKey;
	    
	    if(screenOrientation == Configuration.ORIENTATION_LANDSCAPE)
	    {
	    	if(widthPixels <= 640)
	    		imgHeaderKey = mainHeaderKey + "_480";
	    	else if(widthPixels <= 840)
	    		imgHeaderKey = mainHeaderKey + "_768";
	    	else
	    		imgHeaderKey = mainHeaderKey + "_1024";
	    }
	    else if(widthPixels > 480 && isReallyTablet(a))
	    {
	    	imgHeaderKey = mainHeaderKey + "_768";
	    }
	    else
	    {
	    	imgHeaderKey = mainHeaderKey + "_320";
	    }
	    
	    try{
	    	JSONObject style = infos.optJSONObject("style");
	    	prepareBackgroundActionBar(a, widthPixels, style, isHome, imgHeaderKey, listener);
	    }
	    catch(Exception e){
	    	e.printStackTrace();
	    }
	}
	
	/**
	 * Sets the action bar to the header color or gradient at once, then, when imgHeaderKey +
	 * "_bgimg" exists, replaces it with the downloaded image scaled to the action bar height.
	 * listener fires after the color alone when there is no image, otherwise after the image is
	 * applied.
	 */
	private static void prepareBackgroundActionBar(final Activity a, final int widthPixels, final JSONObject style, final boolean isHome, final String imgHeaderKey, final OnJobCompleteListener listener){
		
		String mainHeaderKey;
		
		
		if(isTablet(a))
	    {
	    	if(isHome)
	    		mainHeaderKey = a.getResources().getString(R.string.TABLET_HOME_HEADER_KEY);
	    	else
	    		mainHeaderKey = a.getResources().getString(R.string.TABLET_PAGE_HEADER_KEY);
	    }
	    else
	    {
	    	if(isHome)
	    		mainHeaderKey = a.getResources().getString(R.string.HOME_HEADER_KEY);
	    	else
	    		mainHeaderKey = a.getResources().getString(R.string.PAGE_HEADER_KEY);
	    }
		
		final String background = style.optString(imgHeaderKey + "_bgimg", null);		
				
		// The color is set first so the bar is styled while the image downloads, and stays if the
		// download fails.
		Drawable bgcolor = getDrawableColor(style, mainHeaderKey);
		
		((ActionBarActivity)a).getSupportActionBar().setBackgroundDrawable(bgcolor);
				
		if(background == null){
			if(listener != null)
				listener.callback(ABResult.SUCCESS);
		}
		else
		{			
			ImageRequest imageRequest = new ImageRequest(background,
					new Response.Listener<Bitmap>() {
				@Override
				public void onResponse(Bitmap b) {

					BitmapDrawable bmd = getMenuIconDrawableForActionBar(a, b);
										
					((ActionBarActivity) a).getSupportActionBar().setDisplayShowTitleEnabled(true);
					((ActionBarActivity)a).getSupportActionBar().setBackgroundDrawable(bmd);
					((ActionBarActivity) a).getSupportActionBar().setDisplayShowTitleEnabled(false);
					
					if(listener != null)
						listener.callback(ABResult.SUCCESS);
				}
			}, 0, 0, null, null);

			AppsBuilderApplication.addImageRequest(a, imageRequest);
		}						
	}
	
	/**
	 * Prepares a fragment's layout: inflates the activity's loading stub, shows the loading
	 * overlay when the fragment's menu is visible, shows the content progress layout, applies
	 * backgrounds and banners from json's layoutoption, and adds the ad.
	 */
	public static void prepareBackgroundLayout(final View view, final Activity a, final JSONObject json, boolean home, final OnJobCompleteListener onJobCompleteListener, boolean noImage, Fragment f){
		
		try {
			final ViewStub loadingView = (ViewStub)a.findViewById(R.id.loading);
			
			if(loadingView != null)
			{
				// An inflated ViewStub is removed from the hierarchy, so later calls no longer
				// find it and skip this step.
				loadingView.inflate();
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try{
			// f must be an AppsBuilderFragment; a null or other fragment throws here, and the
			// exception is logged, which skips both loading steps.
			if(((AppsBuilderFragment)f).isMenuVisible()){
				setLayoutLoading(a, a.findViewById(android.R.id.content), R.id.progress_layout_fragment, R.id.progress_fragment);
				showFragmentLoadingAnimation(a.findViewById(android.R.id.content));
			}
			showFragmentContentAnimation(view);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		if(json != null)
		{
			final JSONObject layoutoption = json.optJSONObject("layoutoption");		
			setBackgrounds(a, view, R.id.bg, home, layoutoption, onJobCompleteListener, noImage, f);	
		}								
		setAdv(a, view);		
	}
	
	/**
	 * Adds the configured ad into the view's header or bottom ad container on the UI thread. Ads
	 * are shown unless the app JSON's "adv" is something other than "true", and only when
	 * advoption.native.android exists. Its "type" picks an AdMob banner (default), an InMobi
	 * banner, or any other value as a 48 dp WebView loading "id" as a URL.
	 */
	public static void setAdv(final Activity a, final View view){
										
		if(view != null)
		{
			a.runOnUiThread(new Runnable() {					
						
				@Override
				public void run() {	
					
					try{
						
						JSONObject infos = AppsBuilderApplication.getJsonApp(a);
						
						String adv = infos.optString("adv", "true");					
						
						if(adv.equalsIgnoreCase("true")){
							
							JSONObject advoption = infos.optJSONObject("advoption");
							JSONObject android = null;
							
							if(advoption != null)
							{
								JSONObject nativ = advoption.optJSONObject("native");
								android = nativ.optJSONObject("android");
							}																	
							
							if(android != null)
							{										
								String type = android.optString("type", "admob");				
								String id = android.optString("id");
								String position = advoption.optString("position", "top");																			
								
								LinearLayout l;
								
								// The "position" value "top" selects the header container; any
								// other value selects the bottom one.
								if(position.equalsIgnoreCase("top"))
									l = (LinearLayout) view.findViewById(R.id.adv_header_container);
								else
									l = (LinearLayout) view.findViewById(R.id.adv_bottom_container);
								
								if(l != null)
								{
									if(type.equalsIgnoreCase("admob"))
									{									
										AdView adView = new AdView(a);
								        adView.setAdUnitId(id);
								        adView.setAdSize(AdSize.BANNER);
								        
								        // The last known location, possibly null, is passed to the
								        // ad request for targeting.
								        AdRequest request = new AdRequest.Builder()
								        .setLocation(getLocation(a))
								        .build();
								        
								        adView.loadAd(request);											
										l.addView(adView);										
									}									
									else if (type.equalsIgnoreCase("inmobi"))
									{
										IMBanner inmobi = new IMBanner(a, id, getOptimalInmobiSlotSize(a));
								        inmobi.loadBanner();											
										l.addView(inmobi);									
									}
									else
									{
										WebView mWebView = new WebView(a);
										
										mWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT , getPixelsFromDips(a, 48)));
										mWebView.setFocusable(true);        
								      	mWebView.getSettings().setJavaScriptEnabled(true);
								      	mWebView.getSettings().setLoadsImagesAutomatically(true);
								      	mWebView.getSettings().setBuiltInZoomControls(false);       
								      	mWebView.getSettings().setLightTouchEnabled(false);           
								      	mWebView.getSettings().setSupportZoom(false);
								      	// The web ad is never served from the WebView cache, so
								      	// each load fetches it again.
								      	mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
								      	mWebView.setEnabled(true);
								      	mWebView.setWebViewClient(new AppsBuilderWebClientAdv(a));   	
								         								      	
								        mWebView.loadUrl(id);
								        								        
								        l.addView(mWebView);
								        
								        // Only the web ad makes its container visible here; the
								        // other ad types rely on the layout's own visibility.
								        l.setVisibility(View.VISIBLE);
									}
								}																	
							}
						}
					} 
					catch(Exception e) 
					{
						e.printStackTrace();
					}
										
				}								
			});
		}		
	}
	
	/**
	 * Chooses the largest InMobi banner slot that fits the screen, comparing each slot's size in
	 * dp times the density against the screen in pixels. Slots are tried from largest to smallest,
	 * and 15 is returned when none fits. At density 2 on 1080 px width, 728 × 2 = 1456 does not
	 * fit while 468 × 2 = 936 does, giving 12.
	 */
	public static Integer getOptimalInmobiSlotSize (Activity a){
		
		final double IN_PORTRAIT_LARGEBANNER_SIZE_X = 728;
		final double IN_PORTRAIT_LARGEBANNER_SIZE_Y = 90;
		
		final double IN_PORTRAIT_MEDIUMBANNER_SIZE_X = 468;
		final double IN_PORTRAIT_MEDIUMBANNER_SIZE_Y = 60;
		
		Display display = ((WindowManager)a.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		DisplayMetrics metrics = new DisplayMetrics();				
		display.getMetrics(metrics);
		
		double density = metrics.density;
		double width = metrics.widthPixels;
		double height = metrics.heightPixels;
		
		// { id unità InMobi, larghezza, altezza }
		final int[][] maparray = new int[][] { 
	            new int[] { 11 , (int) IN_PORTRAIT_LARGEBANNER_SIZE_X, (int) IN_PORTRAIT_LARGEBANNER_SIZE_Y},
	            new int[] { 12 , (int) IN_PORTRAIT_MEDIUMBANNER_SIZE_X, (int) IN_PORTRAIT_MEDIUMBANNER_SIZE_Y},	        		
	            new int[] { 15 , 320, 50}		
	       };
		
		for(int i = 0; i < maparray.length; i++){
			if(((maparray[i][1] * density) <= width) && ((maparray[i][2] * density) <= height)){
				return  maparray[i][0];					
			}
		}
		
		return  15;
	}
	
	/**
	 * Returns the file where the image queue's disk cache keeps url, with relative URLs prefixed
	 * by the server. The key joins the GET method constant, ":" and the absolute URL;
	 * DiskBasedCache.getFileForKey only computes the path, so the file exists only if the image
	 * was cached under that key.
	 */
	public static File retrieveBitmapPath(Activity a, String url){
		
		AppsBuilderApplication app = (AppsBuilderApplication) a.getApplication();
		DiskBasedCache cacheDir = (DiskBasedCache) AppsBuilderApplication.getRequestImgQueue(a).getCache();
	
		return cacheDir.getFileForKey(Request.Method.GET + ":" + (url.startsWith("/") ? app.getServer() + url : url));
	}
	/**
	 * Registers the cached copy of url in the media gallery with the current time, orientation 0
	 * and no location.
	 */
	public static Uri retrieveBitmapPathAndCreateMediaInGallery(Activity a, String title, String desc, String url){
		Date date = new Date();
		File cacheFile = retrieveBitmapPath(a, url);
		return exportMediaInGallery(a, cacheFile, title, desc, date.getTime(), 0, null);
	}
	
	/**
	 * Inserts a MediaStore image row pointing at file through the "_data" column, so the gallery
	 * refers to the existing file instead of copying it. The bucket id is the hash of the
	 * lower-cased parent path and the bucket name is the parent folder's name in lower case.
	 * Latitude and longitude are added only when loc is given. Returns the new row's Uri, or null
	 * if the insert is refused.
	 */
	public static Uri exportMediaInGallery(Context context, File file, String title, String description, long dateTaken, int orientation, Location loc)
    {
		ContentValues cv = new ContentValues();
        
		cv.put(Images.Media.TITLE, title);
		cv.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, title);
		cv.put(Images.Media.DESCRIPTION, description);
		cv.put(Images.Media.DATE_ADDED, dateTaken);
		cv.put(Images.Media.DATE_TAKEN, dateTaken);
		cv.put(Images.Media.DATE_MODIFIED, dateTaken);
		cv.put(Images.Media.MIME_TYPE, "image/*");
		cv.put(Images.Media.ORIENTATION, orientation);		
		
		File f = new File(file.getAbsolutePath());
		
		File parent = f.getParentFile();
		
		String path = parent.toString().toLowerCase();
		String name = parent.getName().toLowerCase();
		
		cv.put(Images.ImageColumns.BUCKET_ID, path.hashCode());
		cv.put(Images.ImageColumns.BUCKET_DISPLAY_NAME, name);
		cv.put(Images.Media.SIZE, f.length());
				
		if(loc != null)
		{
			cv.put(Images.Media.LATITUDE, loc.getLatitude());
			cv.put(Images.Media.LONGITUDE, loc.getLongitude());
		}
		
		cv.put("_data", file.getAbsolutePath());   

		ContentResolver c = context.getContentResolver();
		
		return c.insert(Images.Media.EXTERNAL_CONTENT_URI, cv);
    }
	
	/**
	 * Returns the first non-null video URL HtmlVideoParser finds in sHtml, or "" when there is
	 * none.
	 */
	public static String getVideoUrl(String sHtml){
		
		HtmlVideoParser parser = new HtmlVideoParser(sHtml);
		
		String[] urls = parser.getVideoUrls();
		int index = -1;
		for (int i = 0; i < urls.length; i++) {
			if (urls[i] != null && (urls.length > 0)) {
				index = i;
				break;
			}
		}
		return index != -1 ? urls[index] : "";
	}
	
	/**
	 * Sets a menu item's icon. With native buttons the built-in icon for credits/info, update,
	 * search, share or save is used, and other keys are left untouched. Otherwise the footer image
	 * key is read, falling back to the header key (for "share" on a tablet:
	 * "tablet_footer_share_img", then "tablet_header_share_img"), and an empty result hides and
	 * disables the item.
	 */
	public static void setIconMenu(final Activity a, String imgKey, final MenuItem menuItem){
		
		String tabletPrefix = "";
		
		if(isTablet(a))
			tabletPrefix = "tablet_";
		
		try{
		
			JSONObject style = AppsBuilderApplication.getJsonApp(a).getJSONObject("style");
			boolean useNativeButtons = false;
	
			if(style.has("native_buttons"))
			{
				JSONObject nativeButtons = style.optJSONObject("native_buttons");
				if(nativeButtons != null)
					useNativeButtons = nativeButtons.optBoolean("android", false);					
			}
			
			if(useNativeButtons)
			{
				if(imgKey.equalsIgnoreCase("credits") || imgKey.equalsIgnoreCase("info"))
					menuItem.setIcon(a.getResources().getDrawable(R.drawable.icn_default_info));		
				else if(imgKey.equalsIgnoreCase("update"))
					menuItem.setIcon(a.getResources().getDrawable(R.drawable.icn_default_refresh));	
				else if(imgKey.equalsIgnoreCase("search"))
					menuItem.setIcon(a.getResources().getDrawable(R.drawable.icn_default_search));	
				else if(imgKey.equalsIgnoreCase("share"))
					menuItem.setIcon(a.getResources().getDrawable(R.drawable.icn_default_share));		
				else if(imgKey.equalsIgnoreCase("save"))
					menuItem.setIcon(a.getResources().getDrawable(R.drawable.icn_default_save));		
			}
			else
			{			
				String menuIcon = style.optString(tabletPrefix + "footer_" + imgKey + "_img", style.optString(tabletPrefix + "header_" + imgKey + "_img"));
				
				if(menuIcon == null || TextUtils.isEmpty(menuIcon))
				{				
					menuItem.setEnabled(false);
					menuItem.setVisible(false);
				}
				else
				{							
					ImageRequest imageRequest = new ImageRequest(menuIcon,
							new Response.Listener<Bitmap>() {
						@Override
						public void onResponse(Bitmap b) {												
							final BitmapDrawable bmd = getMenuIconDrawableForActionBar(a, b);
							
							// Volley delivers the bitmap on the main thread, but the icon change
							// is still queued through runOnUiThread.
							a.runOnUiThread(new Runnable() {																			
								@Override
								public void run() {											
									menuItem.setIcon(bmd);									
								}
							});																					
						}
					}, 0, 0, null, null);										
					
					AppsBuilderApplication.addImageRequest(a, imageRequest);					
				}			
			}
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Colors a pull-to-refresh header: the page header background (white allowed), the header
	 * title color forced opaque for its text, and the same color on its progress bar.
	 */
	public static void setLayoutPtrHeaderColor(final FragmentActivity a, View view){
		try {
			setOrGetLayoutHeaderColor(a, view, false);
			
			JSONObject style = AppsBuilderApplication.getJsonApp(a).optJSONObject("style");
			
			int textColor = getGenericColor(a, style, "header2_title") | 0xFF000000;
			((TextView)view.findViewById(R.id.ptr_text)).setTextColor(textColor);
			
			setProgressHeaderColor(a, view, R.id.ptr_progress);	
		
		} catch (Exception e) {
			e.printStackTrace();
		}				
	}
	
	/**
	 * From Honeycomb on, gives the progress bar progressFragment a tinted copy of the holo medium
	 * progress drawable: both layers are multiplied by the header title color. Older versions keep
	 * the default spinner.
	 */
	public static void setProgressBarColor(final Activity a, View view, int progressFragment){

		if(Utilities.hasHoneycomb()) {
			try{
				JSONObject style = AppsBuilderApplication.getJsonApp(a).optJSONObject("style");
				
				int outerColor = getGenericColor(a, style, "header2_title") | 0xFF000000;
				
				LayerDrawable ld = (LayerDrawable) a.getResources().getDrawable(R.drawable.progress_medium_holo);
		        Drawable inner = ld.findDrawableByLayerId(R.id.inner);
		        Drawable outer = ld.findDrawableByLayerId(R.id.outer);
		        
		        outer.setColorFilter(outerColor, PorterDuff.Mode.MULTIPLY);
		        
		        int innerColor = outerColor | 0x88000000;		        
		        
		        inner.setColorFilter(innerColor, PorterDuff.Mode.MULTIPLY);

		        ld.setDrawableByLayerId(R.id.inner, inner);
		        ld.setDrawableByLayerId(R.id.outer, outer);
		        
		        ((ProgressBar)view.findViewById(progressFragment)).setIndeterminateDrawable(ld);	
			}
			catch(Exception e){
				e.printStackTrace();
			}			
		}		
	}
	
	/**
	 * Tints the progress bar's determinate and indeterminate drawables with the header title
	 * color, forced opaque. SRC_ATOP keeps each drawable's shape and replaces its color.
	 */
	public static void setProgressHeaderColor(final Activity a, View view, int resource){
		try {
			JSONObject style = AppsBuilderApplication.getJsonApp(a).optJSONObject("style");
			
			int textColor = getGenericColor(a, style, "header2_title") | 0xFF000000;
			if(((ProgressBar)view.findViewById(resource)).getProgressDrawable() != null)
				((ProgressBar)view.findViewById(resource)).getProgressDrawable().setColorFilter(textColor, android.graphics.PorterDuff.Mode.SRC_ATOP);
			if(((ProgressBar)view.findViewById(resource)).getIndeterminateDrawable() != null)
				((ProgressBar)view.findViewById(resource)).getIndeterminateDrawable().setColorFilter(textColor, android.graphics.PorterDuff.Mode.SRC_ATOP);} 
		catch (Exception e) {
			e.printStackTrace();
		}				
	}
	
	/**
	 * Setta il colore di sfondo dell'header sulla view passata come parametro e lo ritorna.
	 * Se la view è null il colore viene solo calcolato.
	 * 
	 * @param a
	 * 			L'activity che richiama il colore
	 * @param view
	 * 			La view di cui impostare lo sfondo
	 * @param noWhite
	 * 			Specifica se sostituire il bianco con il colore di default (noWhite = true)		
	 */
	public static int setOrGetLayoutHeaderColor(Activity a, View view, boolean noWhite){
		int color = 0xff369afa;
		
		try {			
			
			JSONObject infos = AppsBuilderApplication.getJsonApp(a);
			
			if(infos != null)
			{
				JSONObject style = infos.optJSONObject("style");					
				
				if(isTablet(a))
				{					
					color = getFirstColorOfDrawable(style, "tablet_page_header"); 
					
					// On tablets only an exactly opaque white is replaced; a translucent white is
					// kept.
					if(noWhite && color == Color.WHITE)
							color = 0xff369afa;
				}
				else{
					String mainHeaderKey = a.getResources().getString(R.string.PAGE_HEADER_KEY);
					
					double alpha = style.optDouble(mainHeaderKey + "_alpha", 1);
					String sbgcolor = style.optString(mainHeaderKey + "_bgcolor", "#FFFFFF");
					
					// The phone check compares the color string before alpha is applied, so white
					// at any alpha is replaced, in either letter case.
					if(noWhite && sbgcolor.equalsIgnoreCase("#FFFFFF"))
						sbgcolor = "#369AFA";
					
					color = getFlatColor(sbgcolor, alpha);
				}
				
				if(view != null)
					view.setBackgroundColor(color);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return color;
	}
	
	/**
	 * Colors and shows the loading layout inside loadingView; a layoutProgress of 0 skips tinting
	 * the progress bar.
	 */
	public static void setLayoutLoading(Activity a, View loadingView, int layout, int layoutProgress){
		setOrGetLayoutHeaderColor(a, loadingView.findViewById(layout), false);
		if(layoutProgress != 0)
			setProgressBarColor(a, loadingView, layoutProgress);
		loadingView.findViewById(layout).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Attaches pull-to-refresh to the activity and colors its header; the activity must be a
	 * FragmentActivity.
	 */
	public static PullToRefreshAttacher setLayoutPtrHeader(Activity a){
		PullToRefreshAttacher pullToRefreshAttacher = PullToRefreshAttacher.get(a);
		
		setLayoutPtrHeaderColor((FragmentActivity)a, pullToRefreshAttacher.getHeaderView());
			
		return pullToRefreshAttacher;
	}
	
	public static void setTitleActionBar(Activity a, JSONObject json){
		setTitleActionBar(a, json, null);
	}
	
	/**
	 * Shows a title in the custom action-bar TextView title_action_bar 250 ms later on the main
	 * thread, hiding the built-in title. s_title wins over json's "nome". Nothing happens when
	 * both are null, and errors, such as a missing title view, are logged.
	 */
	public static void setTitleActionBar(final Activity a, final JSONObject json, final String s_title){
		if(json != null || s_title != null)
		{

			Runnable showTitle = new Runnable() {
		    	@Override
		    	public void run() {
		    		try {
		    			((ActionBarActivity)a).getSupportActionBar().setDisplayShowTitleEnabled(false);

						TextView title = (TextView) a.findViewById(R.id.title_action_bar);
						if(s_title != null)
						{
							title.setText(s_title);
						}
						else						
						{
							title.setText(json.optString("nome"));
						}

						Utilities.setFont(a, title, "header2_title", true, false);
					} catch (Exception e) {
						e.printStackTrace();
					}
		    	}
		    };

		    new Handler(a.getMainLooper()).postDelayed(showTitle, 250);			
		}		
	}
	
	/**
	 * Clears the custom action-bar title on the UI thread; the activity must contain
	 * title_action_bar.
	 */
	public static void resetTextActionBar(final Activity a){
		a.runOnUiThread(new Runnable() {					
			@Override
			public void run() {
				TextView tv = (TextView) a.findViewById(R.id.title_action_bar);
				tv.setText(new String());
			}
		});
	}
	
	/**
	 * Resolves the theme's actionBarSize into pixels, such as 56 dp at density 2 becoming 112;
	 * when the theme lacks it the fallback is 48, used directly as pixels.
	 */
	public static int getActionBarHeight(Activity a){
		// Calculate ActionBar height
		int actionBarHeight;
		TypedValue tv = new TypedValue();

		if (a.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) 
		{
			actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,a.getResources().getDisplayMetrics());
		}
		else	
			actionBarHeight = 48;		

		return actionBarHeight;
	}
	
	/**
	 * Switches the action bar to the custom view from custom_actionbar with the home button
	 * enabled and the built-in title hidden, then applies the header background without a
	 * completion listener.
	 */
	public static void setLayoutActionBar(ActionBarActivity a, boolean isHome){		
			
		a.getSupportActionBar().setDisplayShowTitleEnabled(false);    		
		a.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		a.getSupportActionBar().setHomeButtonEnabled(true);		
		a.getSupportActionBar().setDisplayShowCustomEnabled(true);

		View customTitle = a.getLayoutInflater().inflate(R.layout.custom_actionbar,  null);	
		a.getSupportActionBar().setCustomView(customTitle);
		
		try {			
			if(a.getSupportActionBar() != null)		
			{		
				setBackgroundActionBar(a, isHome, null);				
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}	
	}
	
	/**
	 * Styles a tab strip from json's layoutoption.tabslide: "bg" for the background, "selected"
	 * for the full-width underline color and "text" for the tab text. A missing section is
	 * ignored, and errors are logged.
	 */
	public static void setBackgroundsTabSlide(Activity a, View view, JSONObject json){
				
		try {
			PagerTabStrip titleStrip = (PagerTabStrip) view.findViewById(R.id.pager_title_strip);
			JSONObject tabStyle = json.optJSONObject("layoutoption").optJSONObject("tabslide");
			
			if(tabStyle != null)
			{
				Drawable bgColor = Utilities.getDrawableColor(tabStyle, "bg");
				
				if(hasJellyBean())
					titleStrip.setBackground(bgColor);
				else
					titleStrip.setBackgroundDrawable(bgColor);
				
				int borderColor = getGenericColor(a, tabStyle, "selected");
				
				titleStrip.setDrawFullUnderline(true);
				titleStrip.setTabIndicatorColor(borderColor);
				
				int textColor = getGenericColor(a, tabStyle, "text");
				
				titleStrip.setTextColor(textColor);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Builds a tab background whose states are matched in the order added, the first match
	 * winning. A pressed tab is transparent even when selected, a selected tab shows onSelected
	 * and any other tab offSelected.
	 */
	public static void setTabbarColor(Activity a, View view, ColorDrawable offSelected, ColorDrawable onSelected){

		StateListDrawable drawables = new StateListDrawable();

		int stateSelected = android.R.attr.state_selected;
		int statePressed = android.R.attr.state_pressed;		

		Resources resource = a.getResources();
		Drawable pressDrawable = resource.getDrawable(android.R.color.transparent);			
		Drawable stateDrawable = resource.getDrawable(android.R.drawable.list_selector_background);

		drawables.addState(new int[] {statePressed}, pressDrawable);
		drawables.addState(new int[] {stateSelected}, onSelected);
		drawables.addState(new int[] {-stateSelected}, offSelected);		
		drawables.addState(new int[] {}, stateDrawable);
		
		if(view != null){
			if (hasJellyBean()) {
				view.setBackground(drawables);
			}
			else 
			{
				view.setBackgroundDrawable(drawables);
			}
		}
	}
	
	/**
	 * Returns the tablet home or page layout name from the style; "" when the key is absent, and
	 * "standard" when the style itself is missing.
	 */
	public static String getTabletLayout(final Activity a, boolean home){
		JSONObject jsonApp = AppsBuilderApplication.getJsonApp(a);
		String sLayout;
		
		try {
			JSONObject style = jsonApp.getJSONObject("style");
			
			if(home)
				sLayout = style.optString("tablet_home_layout");				
			else
				sLayout = style.optString("tablet_page_layout");
									
		} catch (Exception e) {
			e.printStackTrace();
			sLayout = "standard";
		}
		
		return sLayout;
	}
	
	@SuppressWarnings({ "deprecation"}) 
	public static Drawable getDrawableSelector(final Activity a){
		StateListDrawable drawables = new StateListDrawable();
		JSONObject infos = AppsBuilderApplication.getJsonApp(a);
		
		if(infos != null){
			JSONObject style = infos.optJSONObject("style");
			
			String mainHeaderKey;
			
			if(isTablet(a))
			{
				mainHeaderKey = a.getResources().getString(R.string.TABLET_PAGE_HEADER_KEY);				
			}
			else
			{
				mainHeaderKey = a.getResources().getString(R.string.PAGE_HEADER_KEY);
			}
			
			String sbgcolor = style.optString(mainHeaderKey + "_bgcolor", "#FFFFFF");
			
			int stateChecked = android.R.attr.state_checked;
			int stateFocused = android.R.attr.state_focused;
			int statePressed = android.R.attr.state_pressed;			
			int stateWindowFocused = android.R.attr.state_window_focused;			

			Resources resource = a.getResources();
			Drawable offDrawable = resource.getDrawable(android.R.color.transparent);			
			Drawable onDrawable = new ColorDrawable(getFlatColor(sbgcolor, 0.7f));
			Drawable defaultDrawable = resource.getDrawable(android.R.drawable.list_selector_background);
			
			drawables.addState(new int[] {stateChecked, - stateWindowFocused}, offDrawable);
			drawables.addState(new int[] {-stateChecked, - stateWindowFocused}, offDrawable);	
			
			drawables.addState(new int[] {stateChecked, statePressed}, onDrawable);			
			drawables.addState(new int[] {-stateChecked, statePressed}, onDrawable);
			drawables.addState(new int[] {stateChecked, stateFocused}, onDrawable);
			drawables.addState(new int[] {-stateChecked, stateFocused}, offDrawable);
			drawables.addState(new int[] { stateChecked }, onDrawable);		
			drawables.addState(new int[] { -stateChecked }, offDrawable);					
			drawables.addState(new int[] {}, defaultDrawable);		
		}
		
		return drawables;
	}
	
	/**
	 * First color of the tablet page background style, or 0 (transparent) on any error.
	 */
	public static int getTabletFeedBackground(Activity a){	
		int color = 0;
		
		try {
			JSONObject style = AppsBuilderApplication.getJsonApp(a).getJSONObject("style");
			color = getFirstColorOfDrawable(style, a.getResources().getString(R.string.TABLET_PAGE_BACKGROUNDS_KEY));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return color;
	}
	
	/**
	 * Ritorna il colore del titolo della cella tablet
	 * 
	 * @param a
	 * 			Activity di riferimento
	 * @param isHome
	 * 			Se la cella appartiene alla home
	 * @param cell
	 * 			Oggetto JSON della cella, può sovrascrivere lo stile generale
	 */
	public static int getTabletTitleColor(final Activity a, final boolean isHome, JSONObject cell){
		String title_color = "#000000";
		double title_alpha = 1;
		
		try{
			JSONObject style = AppsBuilderApplication.getJsonApp(a).optJSONObject("style");
			
			String s;
			
			if(isHome)
				s = "home";
			else
				s = "page";			
			
			title_color = style.optString("tablet_" + s + "_cell_title_color", "#000000");
				
			title_alpha = style.optDouble("tablet_" + s + "_cell_title_alpha", 1);
			
			if(cell != null){
				// The length check ignores empty or placeholder values such as "" or "#0".
				if (TextUtils.getTrimmedLength(cell.optString("tablet_title_color")) > 2)
				{
					title_color = cell.optString("tablet_title_color", "#000000");
					title_alpha = cell.optDouble("tablet_title_alpha", 1);
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		return getFlatColor(title_color, title_alpha);
	}
	
	/**
	 * Ritorna lo sfondo della cella tablet
	 * 
	 * @param a
	 * 			Activity di riferimento
	 * @param isHome
	 * 			Se la cella appartiene alla home
	 * @param cell
	 * 			Oggetto JSON della cella, può sovrascrivere lo stile generale
	 */
	public static Drawable getTabletCellBgColor(final Activity a, final boolean isHome, JSONObject cell){
		Drawable cellBgColor;
		
		try{
			JSONObject infos = AppsBuilderApplication.getJsonApp(a);			
			JSONObject style = infos.optJSONObject("style");
						
			cellBgColor = getDrawableColor(style, "tablet_" + (isHome ? "home" : "page") + "_cell");
						
			if(cell != null)
			{
				if (TextUtils.getTrimmedLength(cell.optString("tablet_bg_bgcolor")) > 2){
					cellBgColor = getDrawableColor(cell, "tablet_bg");
				} 				
			}				
		}
		catch(Exception e){
			e.printStackTrace();
			cellBgColor = new ColorDrawable(Color.TRANSPARENT);
		}
		
		return cellBgColor;
	}	
	
	/**
	 * Creates a web view fragment for one URL by passing a minimal element JSON
	 * {"option":{"type":"site","url":…}} as the "json" string argument.
	 */
	public static Fragment prepareWebViewFragmentUrl(Context c, String sUrl){
		JSONObject option = new JSONObject();
		JSONObject json = new JSONObject();
		
		try {
			option.put("type", "site");
			option.put("url", sUrl);
			json.put("option", option);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Fragment fragment = Fragment.instantiate(c, AppsBuilderFragmentWebView.class.getName());
		
		Bundle args = new Bundle();
		args.putBoolean("webview", true);
		args.putString("json", json.toString());
		
		fragment.setArguments(args);
		
		return fragment;
	}
	
	/**
	 * Creates a web view fragment that shows sContent as HTML: the text travels base64-encoded as
	 * UTF-8 in option.txt, with "autoscaling" true, the key setWebViewOptions reads to turn off
	 * the wide viewport.
	 */
	public static Fragment prepareWebViewFragmentContent(Activity a, String sContent){
		JSONObject option = new JSONObject();
		JSONObject json = new JSONObject();
		
		try {
			option.put("txt", Base64.encodeToString(sContent.getBytes("UTF-8"), Base64.DEFAULT));
			option.put("autoscaling", true);
			json.put("option", option);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Fragment fragment = Fragment.instantiate(a, AppsBuilderFragmentWebView.class.getName());
		
		Bundle args = new Bundle();
		args.putBoolean("webview", true);
		args.putString("json", json.toString());
		
		fragment.setArguments(args);
		
		return fragment;
	}	
	
	/**
	 * Hides the soft keyboard only when the window has a focused view, whose token identifies the
	 * window.
	 */
	public static void hideSoftwareKeyboard(Activity a){
		try {
			InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);

			if(a.getWindow().getCurrentFocus() != null)
				imm.hideSoftInputFromWindow(a.getWindow().getCurrentFocus().getWindowToken(), 0);

		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	
	/**
	 * Hands out view ids without locks: read the current value, compute the next one, and retry if
	 * another thread changed it first. After 0x00FFFFFF is returned, the stored value wraps to 1.
	 */
	public static int generateViewId() {
		for (;;) {
			final int result = sNextGeneratedId.get();
			// I valori sopra 0x00FFFFFF sono riservati agli id generati da aapt
			int newValue = result + 1;
			if (newValue > 0x00FFFFFF)
				newValue = 1;
			if (sNextGeneratedId.compareAndSet(result, newValue)) {
				return result;
			}
		}
	}
	
	/**
	 * Extracts a zip from the app's assets into the cache folder named from the path_cache
	 * resource and the app id on external storage, or into internal cache when storage is not
	 * mounted. A missing asset returns silently. Existing files are overwritten, and any other
	 * error stops extraction, leaving the entries already written.
	 */
	public static void unzipAssetFile(Activity a, String zipFile){
		String directory = String.format(a.getString(R.string.path_cache), a.getString(R.string.app_id));
		String sdState = Environment.getExternalStorageState();
		File cacheDir;
		
		if(sdState.equals(Environment.MEDIA_MOUNTED)){
			File sdDir = Environment.getExternalStorageDirectory();
			cacheDir = new File(sdDir, directory);
		}
		else{
			cacheDir = a.getCacheDir();
		}
		
		if(!cacheDir.exists()){
			cacheDir.mkdirs();
		}
		
		try{
			InputStream is;
			
			try{
				is = a.getAssets().open(zipFile);
			}
			catch(FileNotFoundException e){
				e.printStackTrace();
				return;
			}
			
			ZipInputStream zin = new ZipInputStream(is);
			ZipEntry ze;
			
			while((ze = zin.getNextEntry()) != null){
				
				if(ze.isDirectory()){
					// Directory entries create their folders here; file entries rely on those
					// entries for their parent folders.
					_dirChecker(cacheDir, ze.getName());
				}
				else{
					// A fresh buffer per entry is fine because ZipInputStream reports end of
					// stream at the end of each entry.
					BufferedInputStream in = new BufferedInputStream(zin, 8192);
					byte[] data = new byte[8192];
					
					File destFile = new File(cacheDir, ze.getName());
					FileOutputStream fos = new FileOutputStream(destFile);
					BufferedOutputStream dest = new BufferedOutputStream(fos, 8192);
					
					int n;
					while((n = in.read(data)) != -1){
						dest.write(data, 0, n);
					}
					
					dest.close();
					zin.closeEntry();
				}
			}
			
			zin.close();
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Creates location/dir and any missing parents unless it already exists as a directory.
	 */
	private static void _dirChecker(File location, String dir){
		File f = new File(location, dir);
		
		if(!f.isDirectory()){
			f.mkdirs();
		}
	}
	
	/**
	 * True when the device's last known location lies less than range kilometres from the given
	 * point; false when no location is known. Two points 0.01° of latitude apart are about
	 * 0.000175 rad × 6371 ≈ 1.11 km apart, inside a range of 2.
	 */
	public static boolean inArea(Context c, double latitude, double longitude, double range){
		Location loc = getLocation(c);
		
		boolean result = false;
		
		if(loc != null)
		{
			// Distanza approssimata (equirettangolare) in km
			double val = Math.sqrt(Math.pow(Math.toRadians(loc.getLatitude())-Math.toRadians(latitude),2) + Math.pow((Math.toRadians(loc.getLongitude())-Math.toRadians(longitude))*Math.cos((Math.toRadians(loc.getLatitude())+Math.toRadians(latitude))/2),2))*6371;
			result = val < range;
		}
		
		return result;
	}
	
	/**
	 * Asks the beacon library's IBeaconManager whether Bluetooth LE can be used; that check can
	 * throw, which verifyBluetooth handles.
	 */
	public static boolean isBluetoothAvailable(Context c){
		return IBeaconManager.getInstanceForApplication(c).checkAvailability();
	}
	
	/**
	 * Reports Bluetooth availability to callback; a RuntimeException from the check is reported as
	 * false.
	 */
	public static void verifyBluetooth(final Activity a, final OnSuccessListener callback){
		
		try {
			callback.callback(isBluetoothAvailable(a));
		} catch (RuntimeException e) {
			callback.callback(false);
		} 
	}
	
	/**
	 * Posts a notification asking the user to turn Bluetooth on; tapping it starts the beacons
	 * service by its intent action. The request code comes from the low 28 bits of the current
	 * time, so each call creates a distinct PendingIntent. Notification id 1 is shared with
	 * generateIbeaconsNotification, so each new notification replaces the previous one.
	 */
	public static void generateIbeaconsAreaNotification(Context c){
		int iUniqueId = (int) (System.currentTimeMillis() & 0xfffffff);
		
		Intent bindIntent = new Intent("com.torbevio.intent.action.beacons_services");
		PendingIntent pIntent = PendingIntent.getService(c, iUniqueId, bindIntent, 0);
		
		NotificationManager notificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
		
		NotificationCompat.Builder pushNotification = new NotificationCompat.Builder(c);
		
		pushNotification.setContentTitle(c.getString(R.string.app_name)).setContentIntent(pIntent)
		.setContentText("Bluetooth disabled, please enable to enjoy the full app").setSmallIcon(R.drawable.icon)
		.setAutoCancel(true).setLargeIcon(BitmapFactory.decodeResource(c.getResources(), R.drawable.icon));
		
		pushNotification.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
		pushNotification.setLights(Color.GREEN, 300, 1000);
		
		Notification notification = pushNotification.build();
		// FLAG_NO_CLEAR keeps it out of "clear all", FLAG_AUTO_CANCEL removes it when tapped, and
		// the green light blinks 300 ms on, 1000 ms off.
		notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
		
		notificationManager.notify(1, notification);
	}
	
	/**
	 * Posts a beacon notification with message; tapping it opens BeaconsDisplay with datas as
	 * extras. NEW_TASK is needed because c may not be an activity. Shares id 1 and the flag setup
	 * with the Bluetooth notification.
	 */
	public static void generateIbeaconsNotification(Context c, String message, Bundle datas){
		int iUniqueId = (int) (System.currentTimeMillis() & 0xfffffff);
		
		Intent bindIntent = new Intent(c, BeaconsDisplay.class);
		bindIntent.putExtras(datas);
		bindIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pIntent = PendingIntent.getActivity(c, iUniqueId, bindIntent, 0);
		
		NotificationManager notificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
		
		NotificationCompat.Builder pushNotification = new NotificationCompat.Builder(c);
		
		pushNotification.setContentTitle(c.getString(R.string.app_name)).setContentIntent(pIntent)
		.setContentText(message).setSmallIcon(R.drawable.icon).setAutoCancel(true)
		.setLargeIcon(BitmapFactory.decodeResource(c.getResources(), R.drawable.icon));
		
		pushNotification.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
		pushNotification.setLights(Color.GREEN, 300, 1000);
		
		Notification notification = pushNotification.build();
		notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
		
		notificationManager.notify(1, notification);
	}

	/**
	 * Opens a chooser for an image file, also offering the camera, which saves its photo to
	 * images/s_file_path under a folder named after the app on external storage. The result
	 * returns to the callback fragment with REQUEST_IMAGE. When no app can handle the chooser, a
	 * message bar asks for a file manager.
	 */
	public static void showFileChooser(final Activity a, final Fragment callback, String s_file_path) {
						
		String mediaStorageDir = Environment.getExternalStorageDirectory() + "/" + a.getString(R.string.app_name) + "/";
				
		List<Intent> cameraIntents = new ArrayList<Intent>();

		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);		
		String descrizione = "Choose a file to upload";
		intent.setType("image/*");
		
		File path = new File(mediaStorageDir + "images");

		if (!path.exists()) {
			path.mkdirs();
		}

		File file = new File(path, s_file_path);

		Uri mediaUri = Uri.fromFile(file);

		final Intent captureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

		captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mediaUri);

		cameraIntents.add(captureIntent);		

		try {

			Intent chooserIntent = Intent.createChooser(intent,	descrizione);
			
			// EXTRA_INITIAL_INTENTS adds the camera capture next to the apps that handle the image
			// picker.
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[]{}));          
			
			callback.startActivityForResult(chooserIntent, AppsBuilderFragmentForm.REQUEST_IMAGE);
		} 
		catch (ActivityNotFoundException e) {
			
			AppsBuilderApplication application = (AppsBuilderApplication)a.getApplication();
			final MessageBar mMessageBar = application.getAbMessageBar(a, true);
			mMessageBar.show("File manager not found. Please Install a file manager and try again", "OK", -1, null);
		}		
	}
	
	/**
	 * Logs the user out: the loading overlay is shown on the main thread, then a background thread
	 * sets the activity result with "homeLogout", removes the logout button and signs out.
	 * Facebook sessions close locally and the activity finishes. Internal logins call the server,
	 * and the activity finishes only when the reply is "1"; other replies leave it open with the
	 * loader showing.
	 */
	public static void confirmLogout(final Activity a){
		
		final AppsBuilderApplication app = (AppsBuilderApplication) a.getApplication();
		
		Runnable r = new Runnable() {
			
			@Override
			public void run() {
				
				showFragmentLoadingAnimation(a.findViewById(android.R.id.content));
				
			}
		};
		
		AppsBuilderApplication.prepareRunnableMainThread(a, r);		
		
		new Thread(new Runnable() {

	        @Override
	        public void run() {
	
	        	Intent returnIntent = new Intent();
	        	returnIntent.putExtra("homeLogout", app.isButtonMenuLogoutHome(a));
	        	// The result is set before finishing, so the previous activity learns whether
	        	// logout started from the home menu.
	        	a.setResult(Activity.RESULT_OK,returnIntent);			
	        	
	        	app.setButtonLogout(a, false, false);			

	    		if(app.getFacebookAuthenticate()){	    						
	    			app.onClickLogout(a);							
	    			if(app.isButtonMenuLogoutHome(a)){
	    				a.finish();
	    			}
	    			else
	    				a.finish();
	    		}
	    		else
	    		{	    			
	    			app.logout(a, new OnAsyncDownloadCompleteListener() {
	
	    				@Override
	    				public void onAsyncDownloadComplete(final DownloadData response) {												
	    					
	    					if(response._result.equalsIgnoreCase("1"))
	    					{
	    						if(app.isButtonMenuLogoutHome(a))
	    						{
	    							a.finish();
	    						}
	    						else
	    							a.finish();
	    					}
	    				}
	    			});						
	    		}
	        }
	    }).start();
	}

	/**
	 * Reorders a feed's "items" by distance from the device when infos.order is "geo" (in any
	 * letter case), and returns the same object, changed in place. Items with "coords" get a
	 * "distance" in metres when a location is known. Items without one sort last, and items that
	 * are not JSON objects are dropped. Collections.sort is stable, so equal distances keep their
	 * feed order.
	 */
	public static JSONObject orderItemFeed(Activity a, JSONObject feeds) {
		
		if(feeds.has("infos")){
			
			JSONObject infos = feeds.optJSONObject("infos");
			
			if(infos != null){
				String order = infos.optString("order");
				if(!TextUtils.isEmpty(order)){
					if(order.equalsIgnoreCase("geo")){
						
						Location myLocation = Utilities.getLocation(a);		

						JSONArray items = feeds.optJSONArray("items");
						
						List<JSONObject> jItems = new ArrayList<JSONObject>();
						
						if(items != null){						

							for (int x=0; x<items.length(); x++) {						

								JSONObject item = items.optJSONObject(x);

								if(item != null){
									JSONObject coords = item.optJSONObject("coords");			    		
									
									// Without a location nothing gets a distance, so every item
									// keeps its original order.
									if(coords == null || myLocation == null){
										jItems.add(item);
										continue;
									}

									double longitude = coords.optDouble("long");
									double latitude = coords.optDouble("lat");

									Location itemLocation = new Location("");
									itemLocation.setLatitude(latitude);
									itemLocation.setLongitude(longitude);				

									// Location.distanceTo gives the distance in metres along the
									// earth's surface.
									float itemDistance = itemLocation.distanceTo(myLocation);

									try {
										item.put("distance", itemDistance);
									} catch (JSONException e) {
										e.printStackTrace();
									}									

									jItems.add(item);
								}
							}
														
							Collections.sort(jItems, new Comparator<JSONObject>() {

								@Override
								public int compare(JSONObject a, JSONObject b) {			
									
									// Items without a distance compare as Double.MAX_VALUE, which
									// puts them at the end.
									double distA = a.optDouble("distance", Double.MAX_VALUE);
									double distB = b.optDouble("distance", Double.MAX_VALUE);								

									// Return 0 for a match, -1 for less than and +1 for greater than
									return distA < distB ? -1 : distA > distB ? +1 : 0;
								}

							});	
							
							JSONArray itemOrdered = new JSONArray();

							for (JSONObject o : jItems) {			
								itemOrdered.put(o);
							}

							try {
								feeds.put("items", itemOrdered);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}		
					}
				}
			}
		}		
		
		return feeds;
	}
	
	/**
	 * Formats metres, truncating rather than rounding: 999.9 gives "999 m" and 1999 gives "1 km".
	 */
	public static String getDistanceString(double distance){
		String sDistance;
		
		if(distance < 1000)
			sDistance = (int)distance + " m";
		else
			sDistance = (int)(distance / 1000) + " km";
		
		return sDistance;
	}	
	
	/**
	 * Starts with explicit animations and an optional request code, using the push animations as
	 * defaults.
	 */
	public static void startActivity(Activity a, Intent i, boolean noHistory, boolean forceFinish, int animIn, int animOut, int requestCode){		
		startActivity(a, i, noHistory, forceFinish, true, animIn, animOut, requestCode);
	}
	
	/**
	 * Plain start with the default push animations and no request code.
	 */
	public static void startActivity(Activity a, Intent i, boolean noHistory, boolean forceFinish){
		startActivity(a, i, noHistory, forceFinish, true, 0, 0, 0);
	}
	
	/**
	 * Start the current activity with animation open
	 */
	public static void startActivity(Activity a, Intent i, boolean noHistory, boolean forceFinish, boolean openAnimation, int animIn, int animOut, int requestCode){
		
		i.putExtra("animationOut", animOut != 0 ? animOut : openAnimation ? R.anim.push_right_out: R.anim.fade_out);
		i.putExtra("animationIn", animIn != 0 ? animIn : openAnimation ? R.anim.push_right_in: R.anim.fade_in);
		
		if(requestCode != 0)
		{
			// A non-zero requestCode starts for a result and never clears history, since this
			// activity must stay to receive it.
			a.startActivityForResult(i, requestCode);
			
			if(animIn == 0)
				animIn = openAnimation ? R.anim.push_left_in : R.anim.fade_in;			
			if(animOut == 0)
				animOut = openAnimation ? R.anim.push_left_out : R.anim.fade_out;
			
			a.overridePendingTransition(animIn, animOut);
		}
		else
		{
			a.startActivity(i);			
			if(animIn == 0)
				animIn = openAnimation ? R.anim.push_left_in : R.anim.fade_in;
			if(animOut == 0)
				animOut = openAnimation ? R.anim.push_left_out : R.anim.fade_out;			
			
			a.overridePendingTransition(animIn, animOut);
			
			if(noHistory)
	        	clearHistory(a, forceFinish);
		}
	}
	
	/**
	 * Finishes a when forceFinish is set, or when the app uses neither a fixed-menu nor a tab
	 * layout, whose main activity must remain.
	 */
	public static void clearHistory(final Activity a, boolean forceFinish){
    	AppsBuilderApplication app = (AppsBuilderApplication)a.getApplication();
    	        	
    	if(forceFinish || (!app.isAppLayoutFixedMenu() && !app.isAppLayoutTab())){
    		a.finish();    		
        }    	
    }
	
	/**
	 * Goes through onBackPressed so the activity's own back handling runs instead of a bare
	 * finish.
	 */
	public static void finishActivity(Activity a){
		a.onBackPressed();	
	}
}
