/*
 * Drives AudioCacheService with intents inside a Robolectric test and collects its broadcasts. run
 * splits the action list into steps, and step turns each one into a started intent.
 * runStartedServices then executes every service that chain starts, drains queued async work and
 * the main looper, and returns only the AudioCache broadcasts that appeared. The tests reuse step
 * and runStartedServices directly.
 */
package com.lanvirel.batringtones.sounds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/*
 * The start: sends the comma-separated steps of -Dactions to one AudioCacheService
 * as a screen would, runs the services it starts as Android would, and prints the
 * AudioCache broadcasts, one line each. Robolectric is the Android host here.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheExample {
	@Test
	public void main() throws Exception {
		// Without the actions property, the single step START runs.
		run(Robolectric.setupService(AudioCacheService.class), System.getProperty("actions", "START"), System.out);
	}

	static void run(AudioCacheService service, String actions, PrintStream out) throws Exception {
		// Prints the last dot-separated part of each action, so a broadcast ending in
		// .broadcast.SAVED prints as SAVED, followed by its extras.
		for (String step : actions.split(","))
			for (Intent broadcast : step(service, step.trim()))
				out.println(broadcast.getAction().substring(broadcast.getAction().lastIndexOf('.') + 1) + " " + broadcast.getExtras());
	}

	static List<Intent> step(AudioCacheService service, String step) throws Exception {
		String[] words = step.split(" ", 2);
		Intent intent = new Intent(service, AudioCacheService.class);
		intent.setAction("com.lanvirel.batringtones.sounds.AudioCache.action." + words[0]);
		// Steps arrive trimmed, so "DOWNLOAD " sends no extra. Steps ending in CACHE carry a file
		// name, and all others carry a source URL.
		if (words.length > 1)
			intent.putExtra(words[0].endsWith("CACHE") ? "com.lanvirel.batringtones.sounds.extra.FILENAME" : "com.lanvirel.batringtones.sounds.extra.FROM_URI", words[1]);
		// In Robolectric this only records the intent. Nothing runs until runStartedServices.
		service.startService(intent);
		return runStartedServices(service);
	}

	/* Runs what has been started, lets the main looper deliver, and gives the AudioCache broadcasts sent meanwhile. */
	static List<Intent> runStartedServices(AudioCacheService service) throws Exception {
		Application application = RuntimeEnvironment.getApplication();
		// Remembers the broadcast count so only broadcasts sent during this call are returned.
		int before = shadowOf(application).getBroadcastIntents().size();
		PausedExecutorService asyncTasks = new PausedExecutorService();
		// Background AsyncTask work waits in a paused executor and runs on this thread only when
		// runAll is called.
		ShadowPausedAsyncTask.overrideExecutor(asyncTasks);
		do {
			for (Intent started; (started = shadowOf(application).getNextStartedService()) != null; ) {
				Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
				// The service under test is called directly so its state persists. Every other
				// service is built fresh, run and destroyed for each intent.
				if (type == AudioCacheService.class) {
					service.onStartCommand(started, 0, 1);
				} else {
					ServiceController<? extends Service> controller = Robolectric.buildService(type, started).create().startCommand(0, 1);
					// IntentService works on its own looper. Idling that looper, read by
					// reflection from mServiceLooper, runs onHandleIntent before destroy.
					shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
					// Destroying only after the work has run means FileDownloader's cancelled flag
					// is set once the download is already over.
					controller.destroy();
				}
			}
			asyncTasks.runAll();
			// Idling the main looper runs posted callbacks and delivers broadcasts, which may
			// start more services, hence the loop.
			shadowOf(Looper.getMainLooper()).idle();
		} while (shadowOf(application).peekNextStartedService() != null);
		List<Intent> sent = shadowOf(application).getBroadcastIntents();
		List<Intent> broadcasts = new ArrayList<Intent>();
		// Keeps only AudioCache broadcasts, dropping those of the helper services such as
		// FileDownloader and the cache loader and saver.
		for (Intent intent : sent.subList(before, sent.size()))
			if (intent.getAction().startsWith("com.lanvirel.batringtones.sounds.AudioCache.broadcast."))
				broadcasts.add(intent);
		return broadcasts;
	}
}
