package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/**
 * Stand-in for the Facebook SDK 3 session (a sign-in service, not rebuilt): opening for read
 * opens the session at once, as a user who accepted would, with an access token for the
 * application, and tells the callback. Nothing is saved, so no session is restored.
 */
public class Session {

	public interface StatusCallback {
		public void call(Session session, SessionState state, Exception exception);
	}

	private static Session activeSession;

	private final String applicationId;
	private SessionState state = SessionState.CREATED;
	private String accessToken;

	private Session(String applicationId) {
		this.applicationId = applicationId;
	}

	/**
	 * Always null here, whereas the SDK rebuilds a session saved in the bundle.
	 */
	public static Session restoreSession(Context context, Object tokenCachingStrategy, StatusCallback callback, Bundle bundle) {
		return null;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	/**
	 * Unlike the SDK, which builds a new session, this reopens the current active one, so none set
	 * throws NullPointerException, and allowLoginUI is ignored.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		activeSession.openForRead(new OpenRequest(activity).setCallback(callback));
		return activeSession;
	}

	public void openForRead(OpenRequest request) {
		state = SessionState.OPENED;
		accessToken = "token-" + applicationId;
		request.callback.call(this, state, null);
	}

	public void closeAndClearTokenInformation() {
		state = SessionState.CLOSED;
		accessToken = null;
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED;
	}

	public boolean isClosed() {
		return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public static class Builder {
		private String applicationId;

		public Builder(Context context) {
		}

		public Builder setApplicationId(String applicationId) {
			this.applicationId = applicationId;
			return this;
		}

		public Session build() {
			return new Session(applicationId);
		}
	}

	public static class OpenRequest {
		private StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}
}
