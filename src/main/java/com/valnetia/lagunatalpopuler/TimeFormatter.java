package com.valnetia.lagunatalpopuler;

import java.util.Locale;

/** Formats a time in milliseconds as minutes and seconds, "m:ss". */
final class TimeFormatter {

	private TimeFormatter() {
	}

	static String format(int millis) {
		int seconds = Math.max(millis, 0) / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
