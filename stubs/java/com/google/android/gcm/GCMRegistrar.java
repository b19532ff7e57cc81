// Stand-in for the GCM client library's GCMRegistrar: no push platform here. The registration id and
// the registered-on-server flag are kept in preferences; register() makes an id and delivers it to the
// app's GCMIntentService as the push platform would (unregister() delivers "unregistered" the same way).
package com.google.android.gcm;

import java.util.UUID;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class GCMRegistrar {
	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";
	private static final String PROPERTY_ON_SERVER = "onServer";

	/** Nothing to check: this device takes the registrar's intents. */
	public static void checkDevice(Context context) {
	}

	/** Nothing to check: the app's manifest declares its GCMIntentService. */
	public static void checkManifest(Context context) {
	}

	public static String getRegistrationId(Context context) {
		return prefs(context).getString(PROPERTY_REG_ID, "");
	}

	public static void register(Context context, String... senderIds) {
		String id = "gcm-" + UUID.randomUUID().toString();
		prefs(context).edit().putString(PROPERTY_REG_ID, id).commit();
		context.startService(serviceIntent(context).putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, id));
	}

	public static void unregister(Context context) {
		String id = getRegistrationId(context);
		prefs(context).edit().remove(PROPERTY_REG_ID).commit();
		context.startService(serviceIntent(context).putExtra(GCMBaseIntentService.EXTRA_UNREGISTERED, id));
	}

	public static boolean isRegisteredOnServer(Context context) {
		return prefs(context).getBoolean(PROPERTY_ON_SERVER, false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		prefs(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
	}

	private static Intent serviceIntent(Context context) {
		return new Intent(GCMBaseIntentService.INTENT_REGISTRATION).setClassName(context.getPackageName(),
				context.getPackageName() + ".GCMIntentService");
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
