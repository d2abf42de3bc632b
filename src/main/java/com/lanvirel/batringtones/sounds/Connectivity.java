/*
 * Reports whether an active network is connected. The static context must be assigned before
 * isAvailable is called, or the call throws.
 */
package com.lanvirel.batringtones.sounds;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Connectivity {
	static Context context;

	public static boolean isAvailable() {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();
		return network != null && network.isConnected();
	}
}
