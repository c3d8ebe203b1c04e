package com.valnetia.lagunatalpopuler;

/** How the screens play their tracks. */
public enum PlayerType {
	STREAM
}
