/*
 * Drives MainActivity's settings tab under Robolectric through the helpers it inherits from
 * AppHarness. Each test calls start(), moves the pager with showTab, taps a setting row, then taps
 * an entry that withText finds by its text in popup(). Each pick is checked in three ways: the
 * status label, the value held in storedPrefs(), and PrefKeys.emptyView being hidden again. Index
 * 4 is the settings tab and 3 the keypad, as the pager checks in StartTest show.
 */
package com.taldabex.pth;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Vibrator;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taldabex.pth.preferences.PrefKeys;

import org.junit.Test;

import java.util.Arrays;

public class SettingsTest extends AppHarness {

	/**
	 * Looks the id up in main on each call, so after main is reassigned it reads the current
	 * activity.
	 */
	private String label(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	// Job 6: each option row's popup stores the pick and shows it; the keypad then follows the vibration choice;
	// rate us on a phone without a store app does nothing
	@Test
	public void optionPopupsStoreAndShowThePick() {
		start();
		showTab(4);
		int[] rows = {R.id.vibration_setting, R.id.click_sound_setting, R.id.animationSettingLay, R.id.fav_cont_setting, R.id.fav_cont_anim_setting};
		int[] labels = {R.id.vibrationStatus, R.id.soundEffectStatusTv, R.id.animationStatusTv, R.id.favIconStatus, R.id.animationStatus};
		String[] keys = {PrefKeys.keyVibrationStatus, PrefKeys.keySoundStatus, PrefKeys.keyAnimationStatus, PrefKeys.keyFavIconStyle, PrefKeys.keyFavAnimation};
		String[] picks = {"Vibration off", "Sound on", "Animation off", "Rounded", "Animation on"};
		// Each index lines up across rows, labels, keys and picks: the on/off rows store booleans
		// and the icon style row stores the lower-case style name; picks[i] is passed as the
		// assertion message so a failure names its row.
		Object[] stored = {false, true, false, "rounded", true};
		for (int i = 0; i < rows.length; i++) {
			tap(main.findViewById(rows[i]));
			tap(withText(popup(), picks[i]));
			// Closing the popup must hide the shared PrefKeys.emptyView again; StartTest shows it
			// appearing while a popup is open.
			assertEquals(View.GONE, PrefKeys.emptyView.getVisibility());
			assertEquals(picks[i], label(labels[i]));
			assertEquals(picks[i], stored[i], storedPrefs().getAll().get(keys[i]));
		}
		// With checkActivities(true), Robolectric throws when no activity matches an intent, so
		// the rate-us tap passes only if the app copes with that and nothing is recorded as
		// started.
		shadowOf(main.getApplication()).checkActivities(true);
		tap(main.findViewById(R.id.rateus_setting));
		assertNull(nextStarted());
		showTab(3);
		tap(main.findViewById(R.id.button5));
		assertEquals("5", label(R.id.dialedET));
		// Vibration was switched off in the loop, so a keypad press must leave the vibrator at 0
		// ms.
		assertEquals(0, shadowOf((Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}

	// Job 6: the default tab and the theme colour popups store the pick and show it
	@Test
	public void defaultTabAndThemeColour() {
		start();
		showTab(4);
		tap(main.findViewById(R.id.default_tab_setting));
		tap(withText(popup(), "Contacts"));
		// The default tab is stored as its pager index: 2 for the contacts tab.
		assertEquals(2, storedPrefs().getInt(PrefKeys.keyDefaultTab, -1));
		assertEquals("Contacts", label(R.id.defaultTabTv));
		tap(main.findViewById(R.id.themecolor_setting));
		// The swatch is the second child of the popup's fourth row, and its ColorDrawable gives
		// the colour the pick should store.
		View swatch = ((ViewGroup) ((ViewGroup) popup()).getChildAt(3)).getChildAt(1);
		int colour = ((ColorDrawable) swatch.getBackground()).getColor();
		tap(swatch);
		// After the colour pick, main is fetched again from the static MainActivity.activity
		// before any further lookup.
		main = (MainActivity) MainActivity.activity;
		assertEquals(colour, Color.parseColor(storedPrefs().getString("themeColor", "#1E88E5")));
		// The swatch must differ from the "#1E88E5" fallback, so the stored-value check above
		// cannot pass on the default alone.
		assertNotEquals(Color.parseColor("#1E88E5"), colour);
		assertEquals(4, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
		View tile = ((ViewGroup) ((ViewGroup) ((ViewGroup) main.findViewById(R.id.base_layout)).getChildAt(0)).getChildAt(0)).getChildAt(0);
		assertEquals(colour, ((ShapeDrawable) tile.getBackground()).getPaint().getColor());
		assertEquals(colour, ((ColorDrawable) main.findViewById(R.id.colorpicked_settings).getBackground()).getColor());
		assertEquals(View.GONE, PrefKeys.emptyView.getVisibility());
	}

	// Job 6: contacts to display lists the accounts; a pick stores it, shows it and reloads the contacts of that account only
	@Test
	public void contactsToDisplay() {
		start();
		showTab(4);
		tap(main.findViewById(R.id.display_cont_setting));
		// The entry count is taken before a pick; the same count after reopening shows the account
		// list is not added twice.
		int rows = ((ViewGroup) popup()).getChildCount();
		withText(popup(), "All contacts");
		withText(popup(), "alice@gmail.com");
		tap(withText(popup(), "WhatsApp"));
		// A WhatsApp pick stores the account type as the list type and the shown name as the item
		// value.
		assertEquals("com.whatsapp", storedPrefs().getString(PrefKeys.keySelectedListType, null));
		assertEquals("WhatsApp", storedPrefs().getString(PrefKeys.keyItemValue, null));
		assertEquals("WhatsApp contacts", label(R.id.displayContStatus));
		// After the reload, only these three contacts are listed, in this order and spelled as
		// stored.
		assertEquals(Arrays.asList("carla Duarte", "Dmitri Volkov", "Hugo Petit"), ContactsTest.names(main));
		tap(main.findViewById(R.id.display_cont_setting));
		assertEquals(rows, ((ViewGroup) popup()).getChildCount());
	}
}
