/*
 * Stand-in for the phone that runs the app: under Robolectric it registers the contacts and
 * call-log providers filled from a data file, grants the app's permissions as a user tapping
 * Allow would, gives the dial tone to the media player, and runs the app's background loads.
 */
package com.taldabex.pth.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.taldabex.pth.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

public class Host {

	public static final String[] PERMISSIONS = {
			Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
			Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG,
			Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.VIBRATE };

	static PausedExecutorService background;

	/** Sets up the phone with the given data file (null: the sample) and every permission granted. */
	public static void start(String dataFile) {
		start(dataFile, PERMISSIONS);
	}

	public static void start(String dataFile, String... granted) {
		background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		PhoneData.install(dataFile);
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(granted);
		ShadowMediaPlayer.addMediaInfo(
				DataSource.toDataSource("android.resource://com.taldabex.pth/" + R.raw.dial_tone),
				new ShadowMediaPlayer.MediaInfo(150, 0));
	}

	/** Runs the background work the app has started, and what it starts in turn, to the end. */
	public static void finishLoads() {
		do {
			background.runAll();
			ShadowLooper.idleMainLooper();
		} while (background.hasQueuedTasks());
	}
}
