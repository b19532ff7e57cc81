/*
 * Connects the app to Google Cloud Messaging: it registers the device, reports the registration id
 * to the app's server, and turns incoming pushes into notifications. registerGoogleCloudMessaging
 * is the entry point. When no id is stored, it asks GCMRegistrar to register, and the resulting id
 * arrives in onRegistered, which posts it to the server. When an id is already stored, it posts
 * that id again on a background task and unregisters if the server does not confirm it. Push
 * payloads arrive as a JSON string in the "message" extra.
 */
package com.torbevio;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.torbevio.AppsBuilderApplication.DownloadData;
import com.torbevio.AppsBuilderApplication.OnAsyncDownloadCompleteListener;
import com.torbevio.AppsBuilderApplication.OnSuccessListener;

import java.util.HashMap;

import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService {
	public final static String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
	public GCMIntentService() {
		super(GCM_SENDER_ID);
	}
	@Override
	protected void onError(Context context, String errorId) {
	}
	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		return super.onRecoverableError(context, errorId);
	}
	/**
	 * Only an "open" value of "link" produces a URI, taken from the "url" field. Any other value,
	 * including "url", leaves uri null. A missing extra or malformed JSON throws inside the try,
	 * so the error is printed and no notification is shown.
	 */
	@Override
	protected void onMessage(Context context, Intent intent) {
		Uri uri = null;
		Bundle extras = intent.getExtras();
		String sPush = extras.getString("message");
		try {
			JSONObject push = new JSONObject(sPush);
			String operation = push.optString("open");
			String message = push.optString("message");
			if (operation.equalsIgnoreCase("url")) {
			} else {
				if (operation.equalsIgnoreCase("link")) {
					String sUrl = push.optString("url");
					uri = Uri.parse(sUrl);
				}
			}
			generateNotification(context, message, uri);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void generateNotification(Context context, String message, Uri uri) {
		Intent intent;
		// Keeps the low 28 bits of the clock, so the value lies between 0 and 268435455 and stays
		// a non-negative int. Used as the request code, it keeps each PendingIntent distinct.
		int iUniqueId = (int) (System.currentTimeMillis() & 0xfffffff);
		// Without a URI, a tap opens the intent that Utilities.getPushIntent builds for the
		// message. With a URI, a tap views that URI.
		if (uri == null) {
			intent = Utilities.getPushIntent(context, message);
		} else {
			intent = new Intent(Intent.ACTION_VIEW, uri);
		}
		PendingIntent pIntent = PendingIntent.getActivity(context, iUniqueId, intent, 0);
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder pushNotification = new NotificationCompat.Builder(context);
		pushNotification.setContentTitle(getString(R.string.app_name)).setContentIntent(pIntent).setContentText(message)
				.setSmallIcon(R.drawable.icon).setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon));
		pushNotification.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
		pushNotification.setLights(Color.GREEN, 300, 1000);
		Notification notif = pushNotification.build();
		// FLAG_NO_CLEAR keeps the notification through clear-all, while FLAG_AUTO_CANCEL removes
		// it when tapped.
		notif.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
		// The notification id is always 1, so each new push replaces the one before.
		notificationManager.notify(1, notif);
	}
	@Override
	protected void onRegistered(Context context, String registrationId) {
		// The server's answer is not acted on here.
		registerOnAppsBuilderServer(context, registrationId, new OnSuccessListener() {
			@Override
			public void callback(boolean response) {
			}
		});
	}
	@Override
	protected void onUnregistered(Context context, String registrationId) {
		if (GCMRegistrar.isRegisteredOnServer(context)) {
		}
	}
	public static void registerGoogleCloudMessaging(final Context context, final String sender_id) {
		GCMRegistrar.checkDevice(context);
		GCMRegistrar.checkManifest(context);
		final String regId = GCMRegistrar.getRegistrationId(context);
		// An empty id means the device has no stored GCM registration yet.
		if (regId.equals("")) {
			GCMRegistrar.register(context, sender_id);
		} else {
			// Posts the stored id off the calling thread.
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					registerOnAppsBuilderServer(context, regId, new OnSuccessListener() {
						@Override
						public void callback(boolean response) {
							if (response) {
								
							} else {
								GCMRegistrar.unregister(context);
							}
						}
					});
					return null;
				}
			}.execute();
		}
	}
	/**
	 * Sends the registration id to the server and reports whether it answered "1".
	 */
	public static void registerOnAppsBuilderServer(final Context context, final String registrationId ,
			final OnSuccessListener onSuccessListener) {
		HashMap<String, String> data = new HashMap<String, String>();
		// The URL is baseurl followed by push_register formatted with app_id. The id is sent as
		// the "registrationid" field.
		String url = context.getString(R.string.baseurl) + String.format(context.getString(R.string.push_register),
				context.getString(R.string.app_id));
		data.put("registrationid", registrationId);
		Utilities.getRemoteFile(context, url, data, new OnAsyncDownloadCompleteListener() {
			@Override
			public void onAsyncDownloadComplete(DownloadData data) {
				String response = data._result;
				// Only a response of "1", in any letter case, marks the device as registered on
				// the server. A null or any other response reports false without changing that
				// flag.
				if (response != null && response.equalsIgnoreCase("1")) {
					GCMRegistrar.setRegisteredOnServer(context, true);
					onSuccessListener.callback(true);
				} else {
					onSuccessListener.callback(false);
				}
			}
		}, true);
	}
}
