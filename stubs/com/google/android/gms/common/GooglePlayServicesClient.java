package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' client callback types, which LocationClient takes. The
 * stand-in's client connects at once and never fails, so it calls neither.
 */
public interface GooglePlayServicesClient {

	/**
	 * Empty, unlike the real onConnected and onDisconnected callbacks.
	 */
	public interface ConnectionCallbacks {
	}

	public interface OnConnectionFailedListener {
	}
}
