/*
 * Launcher activity. app.init reports a mode through OnABModeListener: PUSH shows the notification
 * carried in the intent, DEMO asks for an app code first, and any other mode loads at once. load
 * downloads the app definition on a worker thread and hands it to start on the UI thread. start
 * checks the definition, offering a retry bar on failure, then stores it and checks auth. It runs
 * mailingList, promoPopup and beacons one after another, each started from the previous one's
 * callback, and finally starts the beacons service, registers for push and opens the first page.
 */
package com.torbevio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.torbevio.AppsBuilderApplication.ABMode;
import com.torbevio.AppsBuilderApplication.ABResult;
import com.torbevio.AppsBuilderApplication.OnAsyncJSONDownloadCompleteListener;
import com.torbevio.AppsBuilderApplication.OnJobCompleteListener;
import com.torbevio.Other.MessageBar;

import java.math.BigInteger;

import org.json.JSONObject;

/**
 * The launcher: loads the application and opens its home.
 */
public class AppsBuilderMain extends Activity {

	/**
	 * Lets app.init report which mode the launch is in.
	 */
	public interface OnABModeListener {
		void callback(ABMode mode);
	}

	private AppsBuilderApplication app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (AppsBuilderApplication) getApplication();

		app.init(this, new OnABModeListener() {
			@Override
			public void callback(ABMode mode) {
				if (ABMode.PUSH.equals(mode))
					Utilities.prepareDialogPush(AppsBuilderMain.this, getIntent().getStringExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT));
				else if (ABMode.DEMO.equals(mode))
					demo();
				else
					load();
			}
		});
	}

	/**
	 * Asks for the code of the application to load.
	 */
	private void demo() {
		final Activity a = this;
		final View view = Utilities.inflateLoginView(a);
		final EditText code = (EditText) view.findViewById(R.id.code);

		// The preview dialog is prepared off the UI thread, and its callback returns to the UI
		// thread to show the code field.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Utilities.prepareDialogPreview(a, view, new OnJobCompleteListener() {
					@Override
					public void callback(ABResult result) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								askCode(view, code);
							}
						});
					}
				});
			}
		}).start();
	}

	private void askCode(final View view, final EditText code) {
		final Activity a = this;
		code.setHint("App code");
		code.setVisibility(View.VISIBLE);
		Utilities.prepareRunnableAuth(a, view, new Runnable() {
			@Override
			public void run() {
				Utilities.hideSoftwareKeyboard(a);
				String sCode = code.getText().toString().trim();

				// Accepts only digits whose value fits 31 bits, so Integer.parseInt cannot
				// overflow: "2147483647" passes, while "2147483648", with bitLength 32, is
				// refused.
				if (TextUtils.isEmpty(sCode) || !TextUtils.isDigitsOnly(sCode) || new BigInteger(sCode).bitLength() > 31) {
					app.getAbMessageBar(a, false).show("Please insert the code of your app.", "OK", -1);
				} else {
					view.setVisibility(View.GONE);
					app.setAppId(a, Integer.parseInt(sCode));
					load();
				}
			}
		}, new Runnable() {
			@Override
			public void run() {
				finish();
			}
		}, false);
	}

	/**
	 * Loads the application's definition, then runs the start jobs and opens the home.
	 */
	private void load() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// getAppJSON blocks until the download ends, hence its own thread; json may be
				// null when nothing could be had.
				JSONManager.getAppJSON(AppsBuilderMain.this, AppsBuilderApplication.getAppId(), new OnAsyncJSONDownloadCompleteListener() {
					@Override
					public void onAsyncDownloadComplete(final JSONObject json) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								start(json);
							}
						});
					}
				});
			}
		}).start();
	}

	private void start(JSONObject json) {
		final Activity a = this;

		// On a FAILED check the definition is not stored, and the bar's RETRY reruns load.
		if (ABResult.FAILED.equals(app.checkForIntegrity(a, json))) {
			app.getAbMessageBar(a, false).show("The app could not be loaded.", "RETRY", -1, new MessageBar.OnMessageClickListener() {
				@Override
				public void onMessageClick() {
					load();
				}
			});
			return;
		}

		app.setJsonApp(json);
		app.checkForAuth(a);

		// Each job's result is ignored: the next one starts in the callback whatever the previous
		// one returned.
		app.mailingList(a, new OnJobCompleteListener() {
			@Override
			public void callback(ABResult result) {
				app.promoPopup(a, new OnJobCompleteListener() {
					@Override
					public void callback(ABResult result) {
						app.beacons(a, new OnJobCompleteListener() {
							@Override
							public void callback(ABResult result) {
								// The final steps touch the activity, so they are posted to the UI
								// thread.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// The beacons service starts only when the app has
										// beacons; setPackage keeps the intent inside this app.
										if (AppsBuilderApplication.hasBeacons(a))
											startService(new Intent(AppsBuilderApplication.AB_BEACONS_SERVICES).setPackage(getPackageName()));
										GCMIntentService.registerGoogleCloudMessaging(a, GCMIntentService.GCM_SENDER_ID);
										Utilities.startActivity(a, Utilities.getFirstIntentApp(a), true, true);
									}
								});
							}
						});
					}
				});
			}
		});
	}
}
