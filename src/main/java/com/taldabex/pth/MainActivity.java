/*
 * Builds the main screen. It publishes the activity and its preference store through static fields
 * that other screens use, and applies the stored language before inflating. It also wires five tab
 * labels to a pager, but the pager's fragments are created only in showTabs. showTabs runs
 * straight away when every listed permission is granted or the activity is being restored, and
 * otherwise after the permission dialog is answered. It records two permission results, builds the
 * adapter and opens the stored default tab. onResume turns the edit screens' change flags into one
 * reload flag for the contacts tab.
 */
package com.taldabex.pth;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taldabex.pth.fragments.ContactsFragment;
import com.taldabex.pth.fragments.DialerFragment;
import com.taldabex.pth.fragments.FavouritesFragment;
import com.taldabex.pth.fragments.RecentsFragment;
import com.taldabex.pth.fragments.SettingsFragment;
import com.taldabex.pth.model.CallRecord;
import com.taldabex.pth.preferences.AppSettings;
import com.taldabex.pth.preferences.PrefKeys;

import java.util.Locale;

/**
 * The main screen: five tabs in a pager (favourites, recents, contacts, keypad, settings) under a
 * row of tab labels, and the overlay that popups are shown in.
 */
public class MainActivity extends FragmentActivity {

	/**
	 * Static, so other classes reach the store without a Context. It is set in onCreate and stays
	 * null until the first main screen is created.
	 */
	public static SharedPreferences preferences;
	/**
	 * The same object as preferences, under a second name.
	 */
	public static SharedPreferences prefs;
	public static Context appContext;
	public static Activity activity;
	/**
	 * Reassigned in onResume, so it follows whichever instance last came to the front, while
	 * activity changes only in onCreate.
	 */
	public static Activity currentActivity;
	public static CallRecord selectedRecord;

	/**
	 * All six are asked for in one dialog. showTabs later records only the READ_CONTACTS and
	 * READ_PHONE_STATE results.
	 */
	static final String[] PERMISSIONS = {
			Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
			Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG,
			Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE };

	/**
	 * The index here is the pager position: label i opens page i and is coloured when page i is
	 * shown. The order must match the order of the addFragment calls in showTabs.
	 */
	static final int[] TAB_LABELS = { R.id.tab_favourite, R.id.tab_history, R.id.tab_contacts,
			R.id.tab_dialer, R.id.tab_settings };

	ViewPager pager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run before applyLanguage, which reads the stored language code through this field.
		preferences = getSharedPreferences("com.taldabex.pth", Context.MODE_PRIVATE);
		prefs = preferences;
		appContext = this;
		activity = this;
		currentActivity = this;
		// Applied before super.onCreate and setContentView so the layout and its strings are
		// inflated in the chosen locale.
		applyLanguage(getResources());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Kept in PrefKeys so DialerActions can fill and show it; a tap anywhere on the overlay
		// hides it again.
		PrefKeys.emptyView = (RelativeLayout) findViewById(R.id.popup_overlay);
		PrefKeys.emptyView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PrefKeys.emptyView.setVisibility(View.GONE);
			}
		});

		pager = (ViewPager) findViewById(R.id.pager);
		for (int i = 0; i < TAB_LABELS.length; i++) {
			// Copied into a final local so each listener keeps its own page index.
			final int tab = i;
			findViewById(TAB_LABELS[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// false jumps straight to the page, without the scroll animation.
					pager.setCurrentItem(tab, false);
				}
			});
		}
		// Keeps the label colours in step with swipes as well as with label taps.
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				highlightTab(position);
			}
		});

		// &= keeps false once any permission is missing; for example, five granted and CALL_PHONE
		// denied gives false.
		boolean allGranted = true;
		for (String permission : PERMISSIONS) {
			allGranted &= ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
		}
		// After a recreate the tabs are built directly, without asking again.
		if (allGranted || savedInstanceState != null) {
			showTabs();
		} else {
			// The result arrives in onRequestPermissionsResult, which does not look at the request
			// code.
			requestPermissions(PERMISSIONS, 1);
		}
	}

	/** The tabs are built once the user has answered, so they load with what was granted. */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// A null adapter means showTabs has not run yet, so a late callback cannot build a second
		// adapter.
		if (pager.getAdapter() == null) {
			showTabs();
		}
	}

	void showTabs() {
		// Saved synchronously so that DialerActions can check keyPermissionGiven before it starts
		// contact or favourites loads.
		preferences.edit()
				.putBoolean(PrefKeys.keyPermissionGiven, ContextCompat.checkSelfPermission(this,
						Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
				.putBoolean(PrefKeys.keyReadPhoneStatus, ContextCompat.checkSelfPermission(this,
						Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
				.commit();

		// The order of the addFragment calls fixes pages 0 to 4 and must match TAB_LABELS.
		TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
		adapter.addFragment(FavouritesFragment.newInstance("favourites"), getString(R.string.favourite));
		adapter.addFragment(RecentsFragment.newInstance("recents"), getString(R.string.history));
		adapter.addFragment(ContactsFragment.newInstance("contacts"), getString(R.string.contacts));
		adapter.addFragment(DialerFragment.newInstance("dialer"), getString(R.string.dialer));
		adapter.addFragment(SettingsFragment.newInstance("settings"), getString(R.string.settings));
		// All five tabs stay alive, so the fragments' static views always belong to this screen.
		pager.setOffscreenPageLimit(TAB_LABELS.length - 1);
		pager.setAdapter(adapter);
		// The default of 1 opens the recents tab until a default is picked; defaultTabPopup stores
		// values 0 to 4.
		int tab = preferences.getInt(PrefKeys.keyDefaultTab, 1);
		pager.setCurrentItem(tab, false);
		highlightTab(tab);
	}

	void highlightTab(int position) {
		// Read on every call, so after themeColorPicker stores a colour and recreates the screen,
		// the new colour is used. Color.parseColor throws on a malformed string.
		int themeColor = Color.parseColor(preferences.getString("themeColor", AppSettings.defaultThemeColor));
		for (int i = 0; i < TAB_LABELS.length; i++) {
			((TextView) findViewById(TAB_LABELS[i])).setTextColor(i == position ? themeColor : Color.WHITE);
		}
	}

	/** Applies the language chosen in LanguageActivity, when there is one, to the given resources. */
	public static void applyLanguage(Resources resources) {
		String code = preferences.getString(PrefKeys.keyLanguageCode, null);
		if (code != null) {
			Configuration configuration = resources.getConfiguration();
			// new Locale(code) treats the stored code as a language only, with no country part.
			configuration.setLocale(new Locale(code));
			resources.updateConfiguration(configuration, resources.getDisplayMetrics());
		}
	}

	@Override
	protected void onResume() {
		// The add and edit screens only say that the contacts changed; the contacts tab reloads
		// on contactsReloadRequired when it resumes.
		if (AppSettings.contactsChanged || AppSettings.contactListChanged || AppSettings.contactEdited) {
			// Cleared here so one change requests exactly one reload.
			AppSettings.contactsChanged = false;
			AppSettings.contactListChanged = false;
			AppSettings.contactEdited = false;
			AppSettings.contactsReloadRequired = true;
		}
		super.onResume();
		// Set on every resume so the returning main screen is current again after another activity
		// was in front.
		currentActivity = this;
	}
}
