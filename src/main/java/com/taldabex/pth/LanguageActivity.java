/*
 * Shows the language names from a string array as a list. Tapping an entry stores the code and
 * name at the same position of the matching arrays, recreates the main screen so it reloads under
 * the new locale, and closes this screen.
 */
package com.taldabex.pth;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.taldabex.pth.preferences.PrefKeys;

/**
 * Lists the languages; a choice is stored, shown on the settings tab and applied to the main
 * screen.
 */
public class LanguageActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_language);

		final String[] names = getResources().getStringArray(R.array.language_names);
		// Names and codes are paired by index, so both arrays must list the languages in the same
		// order and have the same length.
		final String[] codes = getResources().getStringArray(R.array.language_codes);

		ListView languageList = (ListView) findViewById(R.id.language_list);
		languageList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		languageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// commit() writes at once, before the main screen is recreated and reads the code
				// again in applyLanguage.
				MainActivity.preferences.edit()
						.putString(PrefKeys.keyLanguageCode, codes[position])
						.putString(PrefKeys.keySelectedLanguageName, names[position])
						.commit();
				MainActivity.activity.recreate();
				finish();
			}
		});
	}
}
