package com.quavebex.bagai;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import androidx.test.platform.app.InstrumentationRegistry;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Does the Android host's part that Robolectric leaves out, for the start and the tests: creates
 * the services the app binds and hands their binders to bindService, creates the services it
 * starts and hands them their intents, lets IntentServices work on their own threads and ends
 * them when done, and tells MediaPlayer what a source holds (local sources are the 3 s tones;
 * an http source is probed: no answer fails, no length is a live stream).
 */
public final class Host {
	private static Application app;
	private static final Map<String, Service> services = new HashMap<>();
	private static final Map<Service, Integer> lastStartIds = new HashMap<>();
	private static final List<Intent.FilterComparison> binds = new ArrayList<>();
	private static int startId;

	private Host() {
	}

	/** Launches the app's launcher activity as the system would, and runs the host until quiet. */
	@SuppressWarnings("unchecked")
	public static <T extends android.app.Activity> ActivityController<T> launch(Intent intent) {
		attach();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		if (intent != null) {
			launch.putExtras(intent);
		}
		try {
			Class<T> cls = (Class<T>)Class.forName(launch.getComponent().getClassName());
			ActivityController<T> controller = Robolectric.buildActivity(cls, launch).setup();
			step();
			return controller;
		}
		catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs the host until the condition holds; fails after 10 s. */
	public static void until(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			step();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("host: condition not met within 10 s");
			try {
				Thread.sleep(5);
			}
			catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Lets the given time pass on the main looper's clock, serving the services as it goes. */
	public static void run(long millis) {
		for (long done = 0; done < millis; done += 100) {
			step();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, millis - done)));
		}
		step();
	}

	/** The live instance of a service, or null. */
	@SuppressWarnings("unchecked")
	public static <T extends Service> T service(Class<T> cls) {
		attach();
		return (T)services.get(cls.getName());
	}

	/** Delivers started services' intents and main-looper work until nothing new is started. */
	static void step() {
		attach();
		ShadowApplication shadowApp = shadowOf(app);
		for (int round = 0; round < 50; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowApp.getNextStartedService();
			if (intent == null) break;
			// A bind is recorded as a start too; the system would only bind.
			if (binds.remove(new Intent.FilterComparison(intent))) continue;
			Service service = services.get(intent.getComponent().getClassName());
			if (service == null) service = create(intent.getComponent().getClassName());
			lastStartIds.put(service, ++startId);
			service.onStartCommand(intent, 0, startId);
		}
		// An IntentService that has stopped itself after its last intent is destroyed.
		for (Service service : services.values().toArray(new Service[0])) {
			if (service instanceof IntentService && shadowOf(service).getStopSelfId() == lastStartIds.get(service)) {
				services.remove(service.getClass().getName());
				lastStartIds.remove(service);
				service.onDestroy();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Service create(String className) {
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Service> cls = (Class<? extends Service>)Class.forName(className);
			Service service = Robolectric.buildService(cls).create().get();
			services.put(className, service);
			lastStartIds.put(service, 0);
			return service;
		}
		catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** On a new application: creates the bindable services (those that are not IntentServices). */
	private static void attach() {
		if (app == RuntimeEnvironment.getApplication()) return;
		app = RuntimeEnvironment.getApplication();
		services.clear();
		lastStartIds.clear();
		binds.clear();
		ShadowMediaPlayer.setMediaInfoProvider(source -> mediaInfo(ReflectionHelpers.getField(source, "dataSource")));
		try {
			// Robolectric matches a bind by the whole intent; the system matches it by component.
			Object instrumentation = Shadow.extract(InstrumentationRegistry.getInstrumentation());
			Field field = instrumentation.getClass().getDeclaredField("serviceConnectionDataForIntent");
			field.setAccessible(true);
			field.set(instrumentation, new HashMap<Intent.FilterComparison, Object>() {
				@Override public Object getOrDefault(Object key, Object fallback) {
					binds.add((Intent.FilterComparison)key);
					ComponentName component = ((Intent.FilterComparison)key).getIntent().getComponent();
					return super.getOrDefault(new Intent.FilterComparison(new Intent().setComponent(component)), fallback);
				}
			});
			PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES);
			for (ServiceInfo serviceInfo : info.services) {
				if (!IntentService.class.isAssignableFrom(Class.forName(serviceInfo.name))) {
					Service service = create(serviceInfo.name);
					ComponentName component = new ComponentName(app, serviceInfo.name);
					Intent intent = new Intent().setComponent(component);
					shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, service.onBind(intent));
				}
			}
		}
		catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The activity's managed dialogs as the platform has them (robolectric.properties): Robolectric's own prepares a dialog only
	 * when it creates it, leaves a removed one showing and saves none when the device turns.
	 */
	@Implements(Activity.class)
	public static class ManagedDialogs extends ShadowActivity {
		@Implementation protected boolean showDialog(int id, Bundle args) {
			return reflector(Real.class, realActivity).showDialog(id, args);
		}

		@Implementation protected void dismissDialog(int id) {
			reflector(Real.class, realActivity).dismissDialog(id);
		}

		@Implementation protected void removeDialog(int id) {
			reflector(Real.class, realActivity).removeDialog(id);
		}

		@ForType(Activity.class) interface Real {
			@Direct boolean showDialog(int id, Bundle args);

			@Direct void dismissDialog(int id);

			@Direct void removeDialog(int id);
		}
	}

	/**
	 * The test application (robolectric.properties): each test's application starts with the
	 * app's process-wide state new, as a new process would, so no screen of an earlier test hears
	 * its broadcasts.
	 */
	public static class App extends Application {
		@Override public void onCreate() {
			super.onCreate();
			ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
			ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMapsByName", null);
			Audio542902_PlaylistManager.setCurrentPlaylist(null);
		}
	}

	private static ShadowMediaPlayer.MediaInfo mediaInfo(String source) {
		if (!source.startsWith("http")) return new ShadowMediaPlayer.MediaInfo(3000, 0);
		try {
			HttpURLConnection connection = (HttpURLConnection)new URL(source).openConnection();
			connection.setConnectTimeout(1000);
			connection.setReadTimeout(1000);
			connection.getResponseCode();
			long length = connection.getContentLengthLong();
			connection.disconnect();
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(length < 0 ? -1 : 3000, 0);
			// A live stream does not end.
			if (length < 0) info.scheduleEventAtOffset(Integer.MAX_VALUE, (player, shadow) -> {});
			return info;
		}
		catch (Exception e) {
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(-1, 0);
			info.scheduleErrorAtOffset(1, 1, -1004);
			return info;
		}
	}
}
