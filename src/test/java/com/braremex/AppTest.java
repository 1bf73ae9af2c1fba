/*
 * Runs the app under Robolectric against a local stub backend that is restarted for every test,
 * checking the whole launch chain and single features of the application object. Tests drive the
 * screen through visible text: `shown` searches visible views depth first, `click` presses the
 * first match and idles the main looper, and `waitFor` polls until asynchronous work lands. Stub
 * app JSON comes from stubs/backend.json keyed by app id. `push` builds an activity in push mode,
 * so no launch chain runs before a test calls the application directly.
 */
package com.braremex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.braremex.AppsBuilderApplication.ABResult;
import com.braremex.backend.Backend;
import com.facebook.Session;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

	/**
	 * The stub backend; its `mailingLists` map records the addresses each app receives, keyed by
	 * app id.
	 */
	private Backend backend;

	/**
	 * Collects the results that callbacks report, in the order they arrive.
	 */
	private final List<ABResult> results = new ArrayList<ABResult>();

	@Before
	public void setUp() throws Exception {
		// a new start: the app's static fields are lost with the process
		setField(null, "jsonApp", null);
		setField(null, "demo", false);
		// Listening on the port of the configured base URL lets the app's own requests reach the
		// stub unchanged.
		backend = new Backend(new URL(RuntimeEnvironment.getApplication().getString(R.string.baseurl)).getPort());
		// Bluetooth starts on so the beacon step shows no warning bar; the beacon test turns it
		// off.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
	}

	@After
	public void tearDown() {
		// Frees the port for the next test's backend.
		backend.stop();
	}

	@Test
	public void startsInReleaseAndReachesTheHome() throws Exception {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(45.46);
		LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// Only a latitude is set; the same object must come back from the location client.
		shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
		AppsBuilderMain main = Robolectric.buildActivity(AppsBuilderMain.class).setup().get();
		AppsBuilderApplication app = (AppsBuilderApplication) main.getApplication();

		// The fetch and chain run on other threads, so the mailing list popup showing proves
		// integrity passed and the beacon step finished.
		waitFor(() -> shown(main, "Join our mailing list") != null);
		assertEquals(101, AppsBuilderApplication.getAppId());
		assertEquals(location, AppsBuilderApplication.getGoogleServicesLocationClient(main).getLastLocation());
		// Both stub beacons are stored before the mailing list step starts.
		assertEquals(2, beaconRows(main).size());
		// The device registration answer arrives on its own thread and is kept as the id.
		waitFor(() -> AppsBuilderApplication.getAppsBuilderId(main).equals("ab-1"));
		((EditText) main.findViewById(R.id.username)).setText("ann@example.com");
		// The mailing list popup reuses the login layout, so the address goes in the username
		// field.
		click(main, "OK");
		waitFor(() -> shown(main, "Thanks for joining!") != null);
		assertEquals(Arrays.asList("ann@example.com"), backend.mailingLists.get("101"));
		click(main, "OK");

		waitFor(() -> shown(main, "OK") != null);
		// The promo's HTML is loaded into the WebView with id content.
		WebView promo = (WebView) main.findViewById(R.id.content);
		assertTrue(shadowOf(promo).getLastLoadDataWithBaseURL().data.contains("Spring offer"));
		click(main, "OK");

		waitFor(() -> shown(main, "Login") != null);
		// Empty fields are refused locally, with no request sent.
		click(main, "OK");
		assertNotNull(shown(main, "Please insert username and password."));
		login(main, "demo", "wrong");
		waitFor(() -> shown(main, "Wrong username or password.") != null);
		login(main, "demo", "secret");
		// The title is set only when the login succeeds, so it marks the end of the chain.
		waitFor(() -> "Braremex Shop".equals(main.getTitle().toString()));
		System.out.println("Launcher screen: " + main.getTitle() + " " + texts(main.getWindow().getDecorView(), new ArrayList<String>()));
		// With a login recorded, the check answers at once, so the result is in the list right
		// after the call.
		app.checkAuthApp(main, null, AppsBuilderApplication.getJsonApp(main), results::add, true);
		assertEquals(Arrays.asList(ABResult.SUCCESS), results);

		RoboMenu menu = new RoboMenu(main);
		// The Logout item exists because a successful home login turned the logout button on for
		// the home screen.
		main.onPrepareOptionsMenu(menu);
		main.onOptionsItemSelected(menu.findItem(AppsBuilderApplication.MENU_LOGOUT));
		waitFor(() -> shown(main, "Login") != null);
		// Logout removed the stored auth timeout, which reads back as -1.
		assertEquals(-1, app.getTimeoutAuthentication(main));
		assertFalse(app.getButtonLogoutEnabled(main));
	}

	@Test
	public void pushStartShowsThePushedText() {
		AppsBuilderMain main = Robolectric.buildActivity(AppsBuilderMain.class, pushIntent()).setup().get();
		// In push mode nothing is fetched, so the bar is there right after setup.
		assertNotNull(shown(main, "Your order is ready"));
	}

	@Test
	public void startWithoutBackendUsesTheKeptJsonOrFails() throws Exception {
		// With the backend down the fetch result is null, and on a first start no JSON is kept
		// either, so the integrity check fails.
		backend.stop();
		AppsBuilderMain main = Robolectric.buildActivity(AppsBuilderMain.class).setup().get();
		waitFor(() -> shown(main, "The app could not be loaded.") != null);
		AppsBuilderApplication app = (AppsBuilderApplication) main.getApplication();
		// A tree with only an empty category list does not pass.
		assertEquals(ABResult.FAILED, app.checkForIntegrity(main, new JSONObject("{\"categories\": []}")));

		app.setJsonApp(appJson("101"));
		// Clearing the static copy makes the restart fall back to the JSON that `setJsonApp` kept.
		setField(null, "jsonApp", null);
		AppsBuilderMain restarted = Robolectric.buildActivity(AppsBuilderMain.class).setup().get();
		waitFor(() -> shown(restarted, "Join our mailing list") != null);
	}

	@Test
	public void walksAndExtendsTheCategoryTree() throws Exception {
		AppsBuilderMain main = push();
		((AppsBuilderApplication) main.getApplication()).setJsonApp(appJson("101"));
		assertEquals("Offers", AppsBuilderApplication.getABCategory(main, path(1, 0)).getString("title"));
		// `path(1, 0, 0)` reaches one level below `path(1, 0)`; a null path gives the app's root
		// object.
		assertEquals("Today", AppsBuilderApplication.getABCategory(main, path(1, 0, 0)).getString("title"));
		assertEquals("Braremex Shop", AppsBuilderApplication.getABCategory(main, null).getString("name"));
		// The stub's first category has no child until `addContentToTree` appends one at
		// `path(0)`.
		assertNull(AppsBuilderApplication.getABCategory(main, path(0, 0)));
		assertTrue(AppsBuilderApplication.hasBeacons(main));

		((AppsBuilderApplication) main.getApplication()).addContentToTree(main, path(0), new JSONArray("[{\"title\": \"Latest\"}]"));
		assertEquals("Latest", AppsBuilderApplication.getABCategory(main, path(0, 0)).getString("title"));
	}

	@Test
	public void releaseAlwaysUsesBaseurlAndDemoKeepsItsServer() throws Exception {
		AppsBuilderMain main = push();
		AppsBuilderApplication app = (AppsBuilderApplication) main.getApplication();
		app.setServer(main, "http://127.0.0.1:1");
		// Outside demo mode the stored server is ignored and the base URL wins.
		assertEquals(main.getString(R.string.baseurl), app.getServer());

		setField(null, "demo", true);
		app.setServer(main, "http://127.0.0.1:1");
		// With the in-memory field cleared, the value must come from what `setServer` stored in
		// demo mode.
		setField(app, "server", null);
		assertEquals("http://127.0.0.1:1", app.getServer());
	}

	@Test
	public void loadsAnImageFromTheBackendIntoBothCaches() throws Exception {
		AppsBuilderMain main = push();
		String url = main.getString(R.string.baseurl) + "/img/placeholder.png";
		List<Bitmap> bitmaps = new ArrayList<Bitmap>();
		ImageLoader loader = AppsBuilderApplication.getImageLoader(main);
		loader.get(url, new ImageLoader.ImageListener() {
			@Override
			public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
				// `ImageLoader` first answers immediately with a null bitmap when nothing is
				// cached, so only real bitmaps are counted.
				if(response.getBitmap() != null) {
					bitmaps.add(response.getBitmap());
				}
			}

			@Override
			public void onErrorResponse(VolleyError error) {
			}
		});
		waitFor(() -> !bitmaps.isEmpty());
		assertTrue(loader.isCached(url, 0, 0));
		// The disk cache folder is named per app id, 101 here.
		assertTrue(new File(main.getCacheDir(), "braremex/101/images").list().length > 0);
	}

	@Test
	public void aFeedIsReadOnce() throws Exception {
		AppsBuilderMain main = push();
		AppsBuilderApplication app = (AppsBuilderApplication) main.getApplication();
		String key = app.setNextFeed(main, new JSONObject("{\"title\": \"Feed\"}"));
		assertEquals("Feed", app.getFeed(main, key).getString("title"));
		// Reading the feed also removes its key, so a second read finds nothing.
		assertFalse(main.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).contains(key));
	}

	@Test
	public void mailingListRefusesABadEmailAndAsksOnce() throws Exception {
		AppsBuilderMain main = push();
		AppsBuilderApplication app = (AppsBuilderApplication) main.getApplication();
		app.setJsonApp(appJson("101"));
		app.mailingList(main, results::add);
		((EditText) main.findViewById(R.id.username)).setText("ann@");
		click(main, "OK");
		assertNotNull(shown(main, "Please insert a valid email."));
		// A rejected address keeps the popup open and reports nothing.
		assertTrue(results.isEmpty());

		click(main, "Cancel");
		app.mailingList(main, results::add);
		// Cancel reports SUCCESS, and the second call reports SUCCESS without asking again.
		assertEquals(Arrays.asList(ABResult.SUCCESS, ABResult.SUCCESS), results);
		assertNull(shown(main, "Join our mailing list"));
	}

	@Test
	public void promoIsSkippedWhenEmptyOrTheBackendIsDown() throws Exception {
		AppsBuilderMain main = push();
		AppsBuilderApplication app = (AppsBuilderApplication) main.getApplication();
		app.setAppId(main, 102);
		app.promoPopup(main, results::add);
		// App 102's promo from the stub is empty, yet the callback still runs.
		waitFor(() -> results.size() == 1);
		backend.stop();
		app.promoPopup(main, results::add);
		waitFor(() -> results.size() == 2);
		// Neither skipped case leaves a popup container behind.
		assertNull(main.findViewById(R.id.promopopupContainer));
	}

	@Test
	public void pageWithoutAuthPassesAtOnce() throws Exception {
		AppsBuilderMain main = push();
		AppsBuilderApplication app = (AppsBuilderApplication) main.getApplication();
		// With auth disabled the callback runs before the call returns.
		app.checkAuthApp(main, null, new JSONObject("{\"pageoption\": {\"auth\": {\"enable\": false}}}"), results::add, false);
		assertEquals(Arrays.asList(ABResult.SUCCESS), results);

		app.setButtonLogout(main, true, true);
		app.setJsonApp(new JSONObject("{\"pageoption\": {}}"));
		// A page with no auth option turns the logout button off even after it was set on.
		app.checkForAuth(main);
		assertFalse(app.getButtonLogoutEnabled(main));
	}

	@Test
	public void facebookLoginStoresTheProfileAndNeedsTheNetwork() throws Exception {
		AppsBuilderMain main = push();
		AppsBuilderApplication app = (AppsBuilderApplication) main.getApplication();
		app.setAppId(main, 101);
		app.facebookLoginClicked(main, "fb-app", null, results::add);
		// The login reports at once, while the profile is fetched on another thread.
		assertEquals(Arrays.asList(ABResult.SUCCESS), results);
		waitFor(() -> app.enabledUserProfile(main));
		assertEquals(1, new JSONObject(app.getUserProfile(main)).getInt("id"));

		app.logout(main, null);
		// Logout closes the open session through the application.
		assertTrue(Session.getActiveSession().isClosed());
		assertFalse(app.getFacebookAuthenticate());

		ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Without an active network the login shows a message instead of starting.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		app.facebookLoginClicked(main, "fb-app", null, results::add);
		assertNotNull(shown(main, "Check your internet connection"));
	}

	@Test
	public void beaconsAreStoredUpdatedAndDisabled() throws Exception {
		// Bluetooth off shows the warning, but beacons are still stored.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		AppsBuilderMain main = push();
		AppsBuilderApplication app = (AppsBuilderApplication) main.getApplication();
		JSONObject json = appJson("101");
		app.setJsonApp(json);
		app.beacons(main, results::add);
		assertEquals(Arrays.asList("1 Welcome in", "1 Today's offer at the desk"), beaconRows(main));
		assertNotNull(shown(main, "Turn Bluetooth on to find the beacons nearby."));

		JSONArray beacons = json.getJSONArray("beacons");
		beacons.getJSONObject(0).put("message", "Welcome back");
		beacons.remove(1);
		app.beacons(main, results::add);
		// The beacon dropped from the JSON stays in the table with enabled 0, and the kept one is
		// updated in place.
		assertEquals(Arrays.asList("1 Welcome back", "0 Today's offer at the desk"), beaconRows(main));

		app.setJsonApp(appJson("102"));
		app.beacons(main, results::add);
		// Every beacon call reports SUCCESS, app 102 included.
		assertEquals(Arrays.asList(ABResult.SUCCESS, ABResult.SUCCESS, ABResult.SUCCESS), results);
	}

	@Test
	public void firstStartIsTrueOnceAndShortProfilesCountAsNone() {
		AppsBuilderMain main = push();
		AppsBuilderApplication app = (AppsBuilderApplication) main.getApplication();
		assertTrue(app.isFirstStart(main));
		assertFalse(app.isFirstStart(main));
		app.setUserProfile(main, "abc");
		// A profile of three characters counts as no profile.
		assertFalse(app.enabledUserProfile(main));
	}

	private static Intent pushIntent() {
		return new Intent(RuntimeEnvironment.getApplication(), AppsBuilderMain.class).putExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT, "Your order is ready");
	}

	/** A started app to call, its push bar closed */
	private static AppsBuilderMain push() {
		AppsBuilderMain main = Robolectric.buildActivity(AppsBuilderMain.class, pushIntent()).setup().get();
		// Closes the push bar so later lookups by "OK" find other views.
		click(main, "OK");
		return main;
	}

	private static JSONObject appJson(String appId) throws Exception {
		// The path is relative to the working directory; each app id maps to an object whose `app`
		// member is the app JSON.
		return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs", "backend.json")), "UTF-8")).getJSONObject(appId).getJSONObject("app");
	}

	private static ArrayList<Integer> path(Integer... positions) {
		return new ArrayList<Integer>(Arrays.asList(positions));
	}

	private static List<String> beaconRows(Activity activity) {
		DBBeaconsAdapter db = new DBBeaconsAdapter(activity).open();
		List<String> rows = new ArrayList<String>();
		Cursor c = db.getAllBeacons();
		while(c.moveToNext()) {
			// Each row reads as enabled flag and message, for example "1 Welcome in".
			rows.add(c.getInt(c.getColumnIndex("enabled")) + " " + c.getString(c.getColumnIndex("message")));
		}
		c.close();
		db.close();
		return rows;
	}

	private static void setField(Object owner, String name, Object value) throws Exception {
		// The fields belong to `AppsBuilderApplication`; a null owner sets a static field.
		Field field = AppsBuilderApplication.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(owner, value);
	}

	/** Runs the main looper until the condition holds, for 10 s at most */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// 500 rounds of 20 ms give the 10 s. `idleFor` runs tasks posted to the main looper, and
		// the sleep lets download threads progress.
		for(int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
		// On timeout this assertion fails the test.
		assertTrue(condition.getAsBoolean());
	}

	private static void login(Activity activity, String username, String password) {
		// The login form's fields are taken from the parent of its "Login" message, so a mailing
		// list form using the same ids is not hit.
		View form = (View) shown(activity, "Login").getParent();
		((EditText) form.findViewById(R.id.username)).setText(username);
		((EditText) form.findViewById(R.id.password)).setText(password);
		click(activity, "OK");
	}

	private static void click(Activity activity, String text) {
		shown(activity, text).performClick();
		// Runs whatever the click posted to the main looper before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The first view on screen with this text, or null */
	private static TextView shown(Activity activity, String text) {
		return shown(activity.getWindow().getDecorView(), text);
	}

	private static TextView shown(View view, String text) {
		// Hidden subtrees are skipped whole, so dismissed bars and popups never match.
		if(view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if(view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return (TextView) view;
		}
		// The loop body runs only for view groups, visiting children in order, so the first match
		// depth first wins.
		for(int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			TextView found = shown(((ViewGroup) view).getChildAt(i), text);
			if(found != null) {
				return found;
			}
		}
		return null;
	}

	private static List<String> texts(View view, List<String> texts) {
		// `isShown` also needs every ancestor visible, so the printout lists only what is on
		// screen.
		if(view instanceof TextView && view.isShown()) {
			texts.add(((TextView) view).getText().toString());
		}
		for(int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts(((ViewGroup) view).getChildAt(i), texts);
		}
		return texts;
	}
}
