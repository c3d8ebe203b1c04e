package com.valnetia.lagunatalpopuler;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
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
	// Robolectric lists a bindService among the started services; these are not started
	private final List<Intent> bindIntents = new ArrayList<>();
	private int startId;

	private ServiceController<? extends Service> controller(String name, Intent intent) {
		ServiceController<? extends Service> controller = running.get(name);
		if(controller == null) {
			controller = Robolectric.buildService(serviceClass(name), intent).create();
			running.put(name, controller);
		}
		return controller;
	}

	/** Creates the service, so that a bindService with this action connects to it. */
	<T extends Service> T bindable(Class<T> serviceClass, String action) {
		Application application = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(action, null, application, serviceClass);
		Service service = controller(serviceClass.getName(), intent).get();
		bindIntents.add(intent);
		shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
		return serviceClass.cast(service);
	}

	/**
	 * Starts every service asked for so far. A start runs the main looper, where more may be asked
	 * for: those wait for the next call, so that a wait sees the state its looper run reached.
	 */
	void startPending() {
		Application application = RuntimeEnvironment.getApplication();
		List<Intent> pending = new ArrayList<>();
		for(Intent intent; (intent = shadowOf(application).getNextStartedService()) != null; ) {
			pending.add(intent);
		}
		for(Intent intent : pending) {
			if(!isBind(intent)) {
				controller(intent.getComponent().getClassName(), intent).withIntent(intent).startCommand(0, ++startId);
			}
		}
	}

	private boolean isBind(Intent intent) {
		for(Intent bind : bindIntents) {
			if(bind.filterEquals(intent)) {
				return true;
			}
		}
		return false;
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
