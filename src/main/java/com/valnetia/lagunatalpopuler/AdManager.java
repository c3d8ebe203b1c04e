package com.valnetia.lagunatalpopuler;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not part of this build: it shows no ad, and the ad space
 * stays hidden.
 */
final class AdManager {

	private AdManager() {
	}

	static void load(Activity activity, LinearLayout adLayout) {
		if(adLayout != null) {
			adLayout.setVisibility(View.GONE);
		}
	}

	static void resume() {
	}
}
