package com.android.volley.toolbox;

import android.content.Context;

import com.android.volley.RequestQueue;

import java.io.File;

/**
 * Stand-in for Volley's factory in the form the app calls: a started request queue whose disk
 * cache is the given folder inside the app's cache folder. The rest is the Volley library's.
 */
public class Volley {

	/**
	 * Volley itself has no overload that takes a folder name.
	 */
	public static RequestQueue newRequestQueue(Context context, String cachePath) {
		RequestQueue queue = new RequestQueue(new DiskBasedCache(new File(context.getCacheDir(), cachePath)), new BasicNetwork(new HurlStack()));
		queue.start();
		return queue;
	}
}
