/*
 * Sets up location retrieval: when the application reports GPS on, a fresh client replaces the
 * shared static one and connects.
 */
package com.braremex;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.location.LocationClient;

/**
 * Starts the location client that AppsBuilderApplication hands out.
 */
public class AppsBuilderExtra {

	public void initUserLocationRetrieve(Activity activity, AppsBuilderApplication application) {
		if(application.getGpsEnabled()) {
			setUserLocationRetrieve(activity);
		}
	}

	public void setUserLocationRetrieve(Context context) {
		// Built on the application context, not the activity.
		AppsBuilderApplication.mLocationClient = new LocationClient(context.getApplicationContext(), null, null);
		AppsBuilderApplication.mLocationClient.connect();
	}
}
