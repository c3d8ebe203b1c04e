package com.valnetia.lagunatalpopuler;

import android.os.AsyncTask;

/** A fetch of track info in the background; its result reaches its callback on the main thread. */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

	/** Receives the outcome of a fetch of track info. */
	public interface Callback {
		void onComplete(TrackInfo info);

		void onError(int statusLine, String html);

		void onContinue(String response);
	}
}
