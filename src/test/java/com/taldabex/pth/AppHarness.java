package com.taldabex.pth;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taldabex.pth.preferences.AppSettings;
import com.taldabex.pth.preferences.PrefKeys;
import com.taldabex.pth.stubs.Host;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as the host does, on the sample phone data, and reaches its views as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

	protected MainActivity main;
	protected ActivityController<MainActivity> controller;

	@Before
	public void resetFlags() {
		// These flags are static, so values left by one test would change how the next test
		// starts. Every flag is cleared before each test.
		AppSettings.contactsChanged = AppSettings.contactListChanged = AppSettings.contactEdited = false;
		AppSettings.refreshProfile = AppSettings.contactsReloadRequired = AppSettings.reloadCallLog = false;
	}

	/** The app's preferences file, for setting choices before a start. */
	protected static android.content.SharedPreferences storedPrefs() {
		// Mode 0 is Context.MODE_PRIVATE.
		return RuntimeEnvironment.getApplication().getSharedPreferences("com.taldabex.pth", 0);
	}

	protected MainActivity start() {
		return start(Host.PERMISSIONS);
	}

	/**
	 * Host.start runs before the activity is built, so what it sets up for the granted permissions
	 * is there from the first lifecycle step.
	 */
	protected MainActivity start(String... granted) {
		Host.start(null, granted);
		// setup() takes the activity through create, start and resume, so its views exist when the
		// loads below are finished.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		Host.finishLoads();
		return main;
	}

	protected void showTab(int tab) {
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(tab, false);
		Host.finishLoads();
	}

	/** Clicks the view and lets what it starts finish. */
	protected static void tap(View view) {
		view.performClick();
		Host.finishLoads();
	}

	/** The first shown TextView under root whose text is the given one. */
	protected static TextView withText(View root, String text) {
		TextView found = find(root, text);
		assertNotNull("no view shows " + text, found);
		return found;
	}

	static TextView find(View view, String text) {
		// A view that is not VISIBLE is skipped together with everything under it. Text in a
		// hidden overlay is therefore never found.
		if (view.getVisibility() != View.VISIBLE) return null;
		// The search is depth-first in child order. The first match wins, so duplicate texts
		// resolve to the earliest one in the tree.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return (TextView) view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** The popup shown in the main screen's overlay. */
	protected static View popup() {
		// This relies on the overlay's first child holding the popup as its own first child. Any
		// other nesting breaks the lookup.
		return ((ViewGroup) PrefKeys.emptyView.getChildAt(0)).getChildAt(0);
	}

	protected Intent nextStarted() {
		return shadowOf(main).getNextStartedActivity();
	}

	protected static Cursor query(Uri uri, String selection, String... args) {
		return RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, selection, args, null);
	}
}
