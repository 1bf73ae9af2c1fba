package com.braremex;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.braremex.AppsBuilderApplication.ABResult;
import com.braremex.AppsBuilderApplication.DownloadData;
import com.braremex.AppsBuilderApplication.OnABAuthListener;
import com.braremex.AppsBuilderApplication.OnAsyncDownloadCompleteListener;
import com.braremex.AppsBuilderApplication.OnSuccessListener;
import com.facebook.Session;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Backend calls and the popups' views, shared by the app's screens.
 */
public class Utilities {

	/**
	 * The queue that OnAsyncDownloadQueueCompleteListener reports; nothing queues file requests yet.
	 */
	public static class FileRequestQueue {
	}

	/**
	 * Registers the device with the backend once, and keeps the id that the backend answers.
	 */
	public static void registerDevice(final Activity activity) {
		// A stored, non-empty id means the device is already registered, so no request is sent.
		if(!TextUtils.isEmpty(AppsBuilderApplication.getAppsBuilderId(activity))) {
			return;
		}
		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		HashMap<String, String> data = new HashMap<String, String>();
		// String.valueOf turns a missing ANDROID_ID into the text "null", which URLEncoder can
		// still encode.
		data.put("device", String.valueOf(Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID)));
		String url = app.getServer() + String.format(activity.getString(R.string.register_device), activity.getString(R.string.app_id));
		getRemoteFile(activity, url, data, response -> {
			JSONObject json = parse(response);
			// A failed or non-JSON answer leaves the id unset, so the next call tries to register
			// again.
			if(json != null && json.has("appsbuilderid")) {
				AppsBuilderApplication.setAppsBuilderId(activity, json.optString("appsbuilderid"));
			}
		}, false);
	}

	/**
	 * Fetches url on a thread of its own (a POST of data when it is not null) and hands the answer,
	 * or a null _result when the fetch fails, to the listener on that thread.
	 * The last argument has no effect.
	 */
	public static void getRemoteFile(Context context, final String url, final HashMap<String, String> data, final OnAsyncDownloadCompleteListener listener, boolean unused) {
		new Thread(() -> {
			DownloadData response = new DownloadData();
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
				if(data != null) {
					StringBuilder body = new StringBuilder();
					// Builds a form-encoded body. For example, the entries user="a b&c" and n="1"
					// give "user=a+b%26c&n=1", in HashMap iteration order.
					for(Map.Entry<String, String> entry : data.entrySet()) {
						body.append(body.length() > 0 ? "&" : "").append(URLEncoder.encode(entry.getKey(), "UTF-8"))
								.append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
					}
					// setDoOutput turns the request into a POST, and it must come before
					// getOutputStream.
					connection.setDoOutput(true);
					connection.getOutputStream().write(body.toString().getBytes("UTF-8"));
				}
				// A status of 400 or more makes getInputStream throw, so error answers also leave
				// _result null.
				try (InputStream in = connection.getInputStream()) {
					response._result = new String(in.readAllBytes(), "UTF-8");
				}
			} catch(IOException e) {
				e.printStackTrace();
			}
			if(listener != null) {
				listener.onAsyncDownloadComplete(response);
			}
		}).start();
	}

	/**
	 * @return the answer as JSON, or null when it is missing or not JSON
	 */
	static JSONObject parse(DownloadData response) {
		try {
			// A JSON array or any other top-level value also gives null.
			return response._result == null ? null : new JSONObject(response._result);
		} catch(JSONException e) {
			return null;
		}
	}

	/**
	 * Puts the login view into the activity's content
	 * @return View its root, R.id.login
	 */
	public static View inflateLoginView(Activity activity) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		// Every call adds another login view, and earlier views stay in the content.
		View view = activity.getLayoutInflater().inflate(R.layout.login, content, false);
		content.addView(view);
		return view;
	}

	/**
	 * Shows the view as a dialog: in front of the page, whose touches its dimmed root takes.
	 */
	public static void prepareDialogStyle(Activity activity, View view) {
		view.setClickable(true);
		view.bringToFront();
	}

	/**
	 * Joins the login view's OK to yes and Cancel to no; Cancel also hides the view.
	 */
	public static void prepareRunnableAuth(Activity activity, final View view, final Runnable yes, final Runnable no, boolean password) {
		view.findViewById(R.id.password).setVisibility(password ? View.VISIBLE : View.GONE);
		// OK leaves the view shown; yes decides when to hide it.
		view.findViewById(R.id.ok).setOnClickListener(v -> yes.run());
		view.findViewById(R.id.cancel).setOnClickListener(v -> {
			view.setVisibility(View.GONE);
			no.run();
		});
	}

	public static void hideSoftwareKeyboard(Activity activity) {
		View focus = activity.getCurrentFocus();
		if(focus != null) {
			((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	/**
	 * @return JSONObject the app's mailing list settings, or null
	 */
	public static JSONObject getMailingListEnabled(Activity activity) {
		JSONObject json = AppsBuilderApplication.getJsonApp(activity);
		return json == null ? null : json.optJSONObject("mailing_list");
	}

	/**
	 * Reports SUCCESS when a login is recorded; else asks for one and checks it with the backend.
	 */
	public static void checkForAppAuth(final Activity activity, View view, final OnABAuthListener listener, final boolean isHome) {
		final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		// -1 means no login is recorded. Any other stored timeout counts as logged in, with no
		// expiry check here.
		if(app.getTimeoutAuthentication(activity) != -1) {
			listener.onAuthListener(ABResult.SUCCESS);
			return;
		}
		final View login = inflateLoginView(activity);
		prepareDialogStyle(activity, login);
		((TextView) login.findViewById(R.id.message)).setText("Login");
		final EditText username = (EditText) login.findViewById(R.id.username);
		final EditText password = (EditText) login.findViewById(R.id.password);
		prepareRunnableAuth(activity, login, () -> {
			hideSoftwareKeyboard(activity);
			// Empty fields are refused before any request is sent.
			if(TextUtils.isEmpty(username.getText()) || TextUtils.isEmpty(password.getText())) {
				app.getAbMessageBar(activity, true).show("Please insert username and password.", "RETRY", -1, null);
				return;
			}
			HashMap<String, String> data = new HashMap<String, String>();
			data.put("username", username.getText().toString());
			data.put("password", password.getText().toString());
			String url = app.getServer() + String.format(activity.getString(R.string.login), AppsBuilderApplication.getAppId());
			getRemoteFile(activity, url, data, response -> activity.runOnUiThread(() -> {
				JSONObject json = parse(response);
				// Only "success": true logs the user in. A failed fetch and bad JSON both show the
				// wrong-password message.
				if(json != null && json.optBoolean("success")) {
					// The timeout is stored before the listener runs, so a later check passes at
					// once.
					app.setTimeoutAuthentication(activity);
					app.setButtonLogout(activity, true, isHome);
					login.setVisibility(View.GONE);
					listener.onAuthListener(ABResult.SUCCESS);
				}
				else {
					app.getAbMessageBar(activity, true).show("Wrong username or password.", "RETRY", -1, null);
				}
			}), false);
		}, () -> listener.onAuthListener(ABResult.FAILED), true);
	}

	/**
	 * Forgets the login, the user profile and an open Facebook session, turns the logout button
	 * off, and tells the backend, whose answer goes to the callback.
	 */
	public static void logout(Activity activity, OnAsyncDownloadCompleteListener callback) {
		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		// commit writes synchronously, so the login is forgotten before the backend is told.
		activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().remove("auth_timeout").commit();
		app.setUserProfile(activity, "");
		app.setButtonLogout(activity, false, false);
		// getActiveSession gives null when no Facebook session was ever set.
		if(Session.getActiveSession() != null && Session.getActiveSession().isOpened()) {
			app.onClickLogout(activity);
		}
		// The local logout does not wait for the backend. If the backend cannot be reached, the
		// callback gets a null _result.
		getRemoteFile(activity, app.getServer() + String.format(activity.getString(R.string.logout), AppsBuilderApplication.getAppId()), null, callback, false);
	}

	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// null when no network is active. A network that is still connecting counts as
		// unavailable.
		return info != null && info.isConnected();
	}

	/**
	 * Tells the listener whether Bluetooth is on, and the user when it is not.
	 */
	public static void verifyBluetooth(Activity activity, OnSuccessListener listener) {
		// null on devices without Bluetooth, which counts as off.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		boolean enabled = adapter != null && adapter.isEnabled();
		if(!enabled) {
			((AppsBuilderApplication) activity.getApplication()).getAbMessageBar(activity, true).show("Turn Bluetooth on to find the beacons nearby.", "OK", -1, null);
		}
		// The listener runs on the calling thread, whether or not the bar was shown.
		listener.callback(enabled);
	}
}
