package com.valnetia.lagunatalpopuler;

/** Attribute arrays that the app's custom views read, as aapt generates them. */
final class AttrResources {

	static final class Styleable {
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
