package com.valnetia.lagunatalpopuler;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/** Colours and themes read from the current theme's attributes. */
final class ThemeUtils {

	private ThemeUtils() {
	}

	/** The resource id that a theme attribute points at, or 0. */
	static int resolveThemeId(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	static Resources.Theme themeFor(Context context, int themeId) {
		Resources.Theme theme = context.getResources().newTheme();
		theme.applyStyle(themeId, true);
		return theme;
	}

	/** The theme's primary text colour. */
	static int colorOf(Resources.Theme theme) {
		TypedArray values = theme.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
		try {
			return values.getColor(0, Color.WHITE);
		}
		finally {
			values.recycle();
		}
	}

	/** The colour dimmed by the theme's disabled alpha, for controls that are off. */
	static int adjustedColor(Resources.Theme theme, int color) {
		TypedArray values = theme.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
		try {
			float alpha = values.getFloat(0, 0.5f);
			return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
		}
		finally {
			values.recycle();
		}
	}

	static int themeColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		context.getTheme().resolveAttribute(attr, value, true);
		return value.data;
	}
}
