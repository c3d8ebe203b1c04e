package com.valnetia.lagunatalpopuler;

import android.content.Context;

/** The name that a share falls back to: the station, which is the app itself. */
final class StationNames {

	private StationNames() {
	}

	/** The string resource of the default station's name: the app's label. */
	static int defaultId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	static String nameFor(Context context, int stationId) {
		return context.getString(stationId);
	}
}
