package com.lorvivex.whistlesoundsoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.HashMap;
import java.util.Map;

/**
 * The device's part under Robolectric, for the tests and the start example: every sound has a
 * length, started services run, a bound playback service hands its binder to the page, and
 * started activities are brought up. The app's own code does the rest.
 */
final class Device {
	final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private int startId;

	Device() {
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		// The pages bind the soundboard service; the system hands them its binder.
		SoundboardService playback = service(SoundboardService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SoundboardService.class),
				playback.onBind(new Intent()));
	}

	/** The running service of this class, created on first use. */
	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type) {
		ServiceController<? extends Service> controller = services.get(type.getName());
		if (controller == null) {
			controller = Robolectric.buildService(type).create();
			services.put(type.getName(), controller);
		}
		return (T) controller.get();
	}

	/** Runs the main looper and every started service until nothing is left to do. */
	void settle() {
		for (int round = 0; round < 50; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent started = shadowOf(app).getNextStartedService();
			if (started == null) {
				return;
			}
			try {
				service(Class.forName(started.getComponent().getClassName()).asSubclass(Service.class))
						.onStartCommand(started, 0, ++startId);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Brings up an activity for this intent, as the system does for startActivity. */
	Activity open(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
		settle();
		return controller.get();
	}

	/** Starts the launcher, taps the page at this position and returns the page. */
	Activity openPage(int position) throws ClassNotFoundException {
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(launcher.getListView()).performItemClick(position);
		return open(shadowOf(launcher).getNextStartedActivity());
	}
}
