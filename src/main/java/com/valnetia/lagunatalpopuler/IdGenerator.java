package com.valnetia.lagunatalpopuler;

import java.util.concurrent.atomic.AtomicInteger;

/** Ids unique within the process, such as PendingIntent request codes. */
final class IdGenerator {

	private static final AtomicInteger next = new AtomicInteger(1);

	private IdGenerator() {
	}

	static int nextId() {
		return next.getAndIncrement();
	}
}
