/*
 * Drives the launch. `app.init` reports a mode: in push mode only the pushed text from the
 * launching intent is shown. Otherwise the app JSON is fetched on a background thread and `start`
 * runs on the UI thread. `start` checks and stores the JSON, then chains beacons, mailing list and
 * promo popup through callbacks, so each step begins only after the previous one answers. `home`
 * then asks for the page login. The `json` field set in `start` is what `home` reads later.
 */
package com.braremex;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.braremex.AppsBuilderApplication.ABMode;
import com.braremex.AppsBuilderApplication.ABResult;

import org.json.JSONObject;

/**
 * The launcher: starts the app, runs the startup sequence on the app's JSON, then shows the home.
 */
public class AppsBuilderMain extends Activity {

	public interface OnABModeListener {
		public void callback(ABMode mode);
	}

	private AppsBuilderApplication app;

	private JSONObject json;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (AppsBuilderApplication) getApplication();
		app.init(this, mode -> {
			if(mode == ABMode.PUSH) {
				app.getAbMessageBar(this, false).show(getIntent().getStringExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT), "OK", -1, null);
			}
			else {
				String url = app.getServer() + String.format(getString(R.string.get_app), AppsBuilderApplication.getAppId());
				// The fetch callback runs on the download thread, so the work hops to the UI
				// thread before `start` touches views; a failed fetch parses to null.
				Utilities.getRemoteFile(this, url, null, response -> runOnUiThread(() -> start(Utilities.parse(response))), false);
			}
		});
	}

	private void start(JSONObject fetched) {
		// without the backend, the JSON kept at the last start
		json = fetched != null ? fetched : AppsBuilderApplication.getJsonApp(this);
		// On failure the chain stops here, so no beacons, popups or login follow.
		if(app.checkForIntegrity(this, json) == ABResult.FAILED) {
			app.getAbMessageBar(this, true).show("The app could not be loaded.", "OK", -1, null);
			return;
		}
		app.setJsonApp(json);
		app.checkForAuth(this);
		app.beacons(this, beacons -> app.mailingList(this, mailingList -> app.promoPopup(this, promo -> runOnUiThread(this::home))));
	}

	private void home() {
		app.checkAuthApp(this, findViewById(android.R.id.content), json, result -> {
			if(result == ABResult.SUCCESS) {
				setTitle(json.optString("name"));
			}
			else {
				// Refusing or cancelling the login closes the launcher.
				finish();
			}
		}, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Prepare runs each time the menu opens, so clearing first keeps Logout from being added
		// twice.
		menu.clear();
		if(app.getButtonLogoutEnabled(this) && app.isButtonMenuLogoutHome(this)) {
			menu.add(0, AppsBuilderApplication.MENU_LOGOUT, 0, "Logout");
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == AppsBuilderApplication.MENU_LOGOUT) {
			// the home asks for the login again
			app.logout(this, response -> runOnUiThread(this::home));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
