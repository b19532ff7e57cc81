// Stand-in for Facebook's Android SDK Session: no Facebook here, the sign-in service is not rebuilt.
// Opening a session goes to OPENING and then, on the main looper, to CLOSED_LOGIN_FAILED, calling the
// callback; unless a test has called setNextOpenResult(token): then that open ends OPENED with that token.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class Session {
	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private static Session activeSession;
	private static String nextOpenToken;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private SessionState state = SessionState.CREATED;
	private String accessToken;
	private StatusCallback callback;

	Session() {
	}

	/**
	 * Test hook: the next open of a session succeeds (OPENED) with this access token.
	 * Used once; null goes back to failing opens.
	 */
	public static synchronized void setNextOpenResult(String token) {
		nextOpenToken = token;
	}

	/** No session is ever saved in a bundle here, so there is none to restore. */
	public static Session restoreSession(Context context, Object cachingStrategy, StatusCallback callback, Bundle bundle) {
		return null;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session();
		setActiveSession(session);
		session.open(callback);
		return session;
	}

	public void openForRead(OpenRequest request) {
		open(request.callback);
	}

	private void open(StatusCallback cb) {
		callback = cb;
		state = SessionState.OPENING;
		final String token;
		synchronized (Session.class) {
			token = nextOpenToken;
			nextOpenToken = null;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (token != null) {
					accessToken = token;
					changeState(SessionState.OPENED, null);
				} else {
					changeState(SessionState.CLOSED_LOGIN_FAILED, new Exception("Facebook sign-in is not available on this device"));
				}
			}
		});
	}

	public void closeAndClearTokenInformation() {
		accessToken = null;
		state = SessionState.CLOSED;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (callback != null)
					callback.call(Session.this, SessionState.CLOSED, null);
			}
		});
	}

	private void changeState(SessionState newState, Exception exception) {
		state = newState;
		if (callback != null)
			callback.call(this, state, exception);
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public boolean isClosed() {
		return state.isClosed();
	}

	public String getAccessToken() {
		return accessToken;
	}

	public static class Builder {
		public Builder(Context context) {
		}

		public Builder setApplicationId(String applicationId) {
			return this;
		}

		public Session build() {
			return new Session();
		}
	}

	public static class OpenRequest {
		StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}
}
