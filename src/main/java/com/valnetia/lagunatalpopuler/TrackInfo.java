package com.valnetia.lagunatalpopuler;

/** The status of a live stream's server: whether it is on the air, its listeners and bitrate, the song. */
public class TrackInfo {

	private static final TrackInfo EMPTY = new TrackInfo();

	public int online;
	public int currentListeners;
	public int totalListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	private String streamTitle = "";

	/** The one "no status" value, recognised by identity. */
	public static TrackInfo empty() {
		return EMPTY;
	}

	/**
	 * Reads a SHOUTcast status line, "current,status,peak,max,unique,bitrate,song title"; null when
	 * the text is not one.
	 */
	static TrackInfo parse(String text) {
		String[] fields = text.trim().split(",", 7);
		if(fields.length < 7) {
			return null;
		}
		TrackInfo info = new TrackInfo();
		try {
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.online = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.totalListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
		}
		catch(NumberFormatException exception) {
			return null;
		}
		info.streamTitle = fields[6].trim();
		return info;
	}

	public String getStreamTitle() {
		return streamTitle;
	}
}
