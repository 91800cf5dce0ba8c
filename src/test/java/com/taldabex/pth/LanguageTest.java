/*
 * Picks a language from settings and checks three things. The choice shows at once on the main
 * screen, it is stored, and it is applied again when a new main activity starts after the locale
 * is reset to English.
 */
package com.taldabex.pth;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.taldabex.pth.preferences.PrefKeys;
import com.taldabex.pth.stubs.Host;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class LanguageTest extends AppHarness {

	// Job 7: a chosen language is stored, shown in settings, applied to the main screen at once and on the next start.
	@Test
	public void chosenLanguageIsShownAndKept() {
		start();
		showTab(4);
		tap(main.findViewById(R.id.lang_setting));
		Intent intent = nextStarted();
		assertEquals(LanguageActivity.class.getName(), intent.getComponent().getClassName());
		// Robolectric only records started intents, so the language screen is built from the
		// recorded intent.
		LanguageActivity language = Robolectric.buildActivity(LanguageActivity.class, intent).setup().get();
		ListView list = (ListView) language.findViewById(R.id.language_list);
		// Position 1 is the entry that the French labels are checked against below.
		list.performItemClick(null, 1, 1);
		assertTrue(language.isFinishing());
		Host.finishLoads();
		// The checks use the instance held in MainActivity.activity, not the one start() returned.
		main = (MainActivity) MainActivity.activity;
		assertEquals("Favoris", ((TextView) main.findViewById(R.id.tab_favourite)).getText().toString());
		String name = (String) list.getAdapter().getItem(1);
		assertEquals(name, ((TextView) main.findViewById(R.id.textLanguage)).getText().toString());
		assertEquals("fr", storedPrefs().getString(PrefKeys.keyLanguageCode, null));

		// The locale is set back to English, so the next check shows the stored code brings French
		// back.
		main.getResources().getConfiguration().setLocale(java.util.Locale.ENGLISH);
		ActivityController<MainActivity> next = Robolectric.buildActivity(MainActivity.class).setup();
		Host.finishLoads();
		assertEquals("fr", next.get().getResources().getConfiguration().getLocales().get(0).getLanguage());
		assertEquals(name, ((TextView) next.get().findViewById(R.id.textLanguage)).getText().toString());
	}
}
