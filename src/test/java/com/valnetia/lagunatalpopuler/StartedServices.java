package com.valnetia.lagunatalpopuler;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Runs the services that the code under test starts with startService, as Android does: one
 * instance a class, created on its first start, each start delivered to onStartCommand.
 */
final class StartedServices {

	private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
	private int startId;

	/** Starts every service asked for so far. */
	void startPending() {
		Application application = RuntimeEnvironment.getApplication();
		for(Intent intent; (intent = shadowOf(application).getNextStartedService()) != null; ) {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> controller = running.get(name);
			if(controller == null) {
				controller = Robolectric.buildService(serviceClass(name), intent).create();
				running.put(name, controller);
			}
			controller.withIntent(intent).startCommand(0, ++startId);
		}
	}

	/** Destroys the services it started. */
	void destroy() {
		for(ServiceController<? extends Service> controller : running.values()) {
			controller.destroy();
		}
	}

	/** Starts what is asked for and runs the main looper until the condition holds. */
	void runUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while(System.currentTimeMillis() < end) {
			startPending();
			shadowOf(Looper.getMainLooper()).idle();
			if(condition.getAsBoolean()) {
				return;
			}
			sleep();
		}
		fail("timed out");
	}

	static void sleep() {
		try {
			Thread.sleep(10);
		}
		catch(InterruptedException exception) {
			throw new AssertionError(exception);
		}
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Service> serviceClass(String name) {
		try {
			return (Class<? extends Service>)Class.forName(name);
		}
		catch(ClassNotFoundException exception) {
			throw new AssertionError(exception);
		}
	}
}
