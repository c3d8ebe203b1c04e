package com.valnetia.lagunatalpopuler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its server's status page, /7.html at the stream's address.
 * A stream that gives no status reaches onTrackPathChanged with its URL, then onTrackReady with
 * TrackInfo.empty().
 */
public class MetadataTask extends TrackInfoTask<String, TrackInfo> {

	static final int CODE_UNREADABLE = -1;
	static final int CODE_NOT_STATUS = -3;

	private final TrackLoader.TrackLoadCallback callback;
	private String url;
	private int code;

	public MetadataTask(TrackLoader.TrackLoadCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... urls) {
		url = urls[0];
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection)new URL(new URL(url), "/7.html").openConnection();
			// the server answers a browser with the page, anything else with the stream
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			if(connection.getResponseCode() >= 400) {
				code = CODE_UNREADABLE;
				return null;
			}
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			try(InputStream in = connection.getInputStream()) {
				byte[] buffer = new byte[4096];
				for(int count; (count = in.read(buffer)) >= 0; ) {
					page.write(buffer, 0, count);
				}
			}
			TrackInfo info = TrackInfo.parse(page.toString("UTF-8").replaceAll("<[^>]*>", ""));
			code = CODE_NOT_STATUS;
			return info;
		}
		catch(IOException exception) {
			code = CODE_UNREADABLE;
			return null;
		}
		finally {
			if(connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		if(info == null) {
			callback.onTrackPathChanged(url, code);
			info = TrackInfo.empty();
		}
		callback.onTrackReady(info);
	}
}
