package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.GooglePlayServicesClient;

/**
 * Stand-in for Google Play services' location client, which is not served: connecting always
 * succeeds, and the last location is the device's, from Android's LocationManager.
 */
public class LocationClient {

	private final Context context;
	private boolean connected;

	public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks, GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
		this.context = context;
	}

	/**
	 * Calls no callback; the real client reports onConnected asynchronously.
	 */
	public void connect() {
		connected = true;
	}

	/**
	 * @return the last location that the GPS, network or passive provider knows, in that order, or null before connect
	 */
	public Location getLastLocation() {
		if(!connected) {
			return null;
		}
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		for(String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER}) {
			Location location = manager.getLastKnownLocation(provider);
			if(location != null) {
				return location;
			}
		}
		return null;
	}
}
