/*
 * Plays the system's part for services in Robolectric tests. install resets the local broadcast
 * singleton, clears the service cache and registers a binder for each bind intent. settle then
 * delivers queued started-service intents to the same cached instances and runs the main looper.
 * Both paths go through service(), so each service class has at most one instance per test,
 * created on first use. install must run before a screen binds, or bindService gets no binder from
 * these instances.
 */
package com.ralvitro.india;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The system's part that Robolectric leaves undone: each started service's intent goes to the real
 * service (created once, as the system does), and bindService is answered with the real service's
 * own onBind binder. It replaces none of the app's classes.
 */
final class Host {

	/**
	 * Holds one instance per service class, shared by bind and settle. install clears it so a test
	 * never reaches a service left by the one before.
	 */
	private static final Map<Class<?>, Service> services = new HashMap<>();
	/**
	 * Incremented on each delivered start, so every onStartCommand call gets a new start id.
	 * Nothing here resets it between tests.
	 */
	private static int startId;

	private Host() {
	}

	/**
	 * Answers the screens' bindService calls with the real services. The support library's
	 * LocalBroadcastManager outlives a test in this JVM, so each test starts with a new one.
	 */
	static void install() {
		try {
			// Nulling the private static singleton field makes the next getInstance build a new
			// manager, so receivers registered in earlier tests are dropped.
			Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		// The cache is cleared before binding, so the binders handed out below come from fresh
		// instances.
		services.clear();
		// Both audio actions map to the same cached AudioService, so either bind reaches one
		// object.
		bind(new Intent("com.ralvitro.india.audio.action.START"), AudioService.class);
		bind(new Intent("com.ralvitro.india.audio.action.PLAY"), AudioService.class);
		bind(new Intent("com.ralvitro.india.AudioCache.action.START"), AudioCacheService.class);
	}

	private static void bind(Intent intent, Class<? extends Service> serviceClass) {
		Application app = RuntimeEnvironment.getApplication();
		// The registered intent gets its component set to the service class. It is paired with the
		// binder returned by onBind on the cached instance, and onBind runs here once per
		// registered intent.
		intent.setClass(app, serviceClass);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, serviceClass), service(serviceClass).onBind(intent));
	}

	/** The running instance of a service, created on first use. */
	static <T extends Service> T service(Class<T> serviceClass) {
		// Robolectric's service controller is taken only through create, so onCreate has run.
		// onBind and onStartCommand come later from bind and settle.
		Service service = services.get(serviceClass);
		if (service == null) {
			service = Robolectric.buildService(serviceClass).create().get();
			services.put(serviceClass, service);
		}
		return serviceClass.cast(service);
	}

	/** Runs started services and the main looper until all is quiet. */
	static void settle() {
		settle(null);
	}

	/**
	 * Runs started services and the main looper until the condition holds (or, without one, until
	 * nothing has happened for a while); services and tasks on worker threads go on meanwhile.
	 */
	static void settle(BooleanSupplier condition) {
		// Each pass delivers every queued start, runs the main looper if it has work, tests
		// whether to stop, then sleeps 20 ms so worker threads can post results. Both forms give
		// up at a 15-second deadline.
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		long deadline = System.currentTimeMillis() + 15000;
		int quiet = 0;
		while (System.currentTimeMillis() < deadline) {
			boolean busy = false;
			Intent intent;
			// Starts queued while a start is being handled are drained by this same inner loop.
			while ((intent = app.getNextStartedService()) != null) {
				busy = true;
				try {
					// Starts are routed by their component's class name. A start for a class that
					// no bind created makes its instance here.
					Class<? extends Service> serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
					service(serviceClass).onStartCommand(intent, 0, ++startId);
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
			}
			if (!shadowOf(Looper.getMainLooper()).isIdle()) {
				busy = true;
				shadowOf(Looper.getMainLooper()).idle();
			}
			// Because of the short-circuit, quiet only grows on passes that found no work.
			// Example: with no condition, fifteen idle passes in a row, about 300 ms, end the
			// wait. With a condition, the wait ends on the first pass after which it holds.
			if (condition != null ? condition.getAsBoolean() : (!busy && (++quiet >= 15))) {
				return;
			}
			if (busy) {
				quiet = 0;
			}
			// On interrupt the flag is restored and the wait ends early with no timeout error,
			// even when a condition was given.
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
		// Only a conditioned wait fails on timeout. An unconditioned one just returns at the
		// deadline, even with work still pending.
		if (condition != null) {
			throw new AssertionError("timed out");
		}
	}
}
