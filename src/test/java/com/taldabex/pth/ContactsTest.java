package com.taldabex.pth;

import static org.junit.Assert.*;

import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.provider.ContactsContract.RawContacts;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.taldabex.pth.model.ContactItem;
import com.taldabex.pth.preferences.AppSettings;
import com.taldabex.pth.stubs.Host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ContactsTest extends AppHarness {

	/**
	 * The order ignores case, so "carla" sits between Bruno and Dmitri. "24h Taxi" comes before
	 * every letter.
	 */
	static final List<String> ALL = Arrays.asList("24h Taxi", "Alice Moreau", "Bruno Keller", "carla Duarte",
			"Dmitri Volkov", "Emma Lindqvist", "Hugo Petit");

	/** The contacts tab's list (the recents tab's list has the same id). */
	ListView list() {
		// The lookup is scoped to view_contacts because R.id.contacts_list also names the recents
		// list.
		return (ListView) main.findViewById(R.id.view_contacts).findViewById(R.id.contacts_list);
	}

	/** The names the contacts tab's list holds, in order. */
	static List<String> names(MainActivity main) {
		ListView list = (ListView) main.findViewById(R.id.view_contacts).findViewById(R.id.contacts_list);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(((ContactItem) list.getAdapter().getItem(i)).getName());
		return names;
	}

	// Job 4: the list shows every contact once, sorted case-insensitively; search narrows and clearing restores it;
	// a reload cut short by leaving the screen runs again on return.
	@Test
	public void listsSearchesAndClears() {
		start();
		showTab(2);
		assertEquals(ALL, names(main));
		assertEquals(View.VISIBLE, main.findViewById(R.id.view_contacts).getVisibility());
		TextView search = (TextView) main.findViewById(R.id.searchEditText);
		View clear = main.findViewById(R.id.clearSV);
		search.setText("KEL");
		assertEquals(Arrays.asList("Bruno Keller"), names(main));
		assertEquals(View.VISIBLE, clear.getVisibility());
		tap(clear);
		assertEquals("", search.getText().toString());
		assertEquals(ALL, names(main));
		assertEquals(View.GONE, clear.getVisibility());
		AppSettings.contactsReloadRequired = true;
		// Pause, resume, pause leaves the screen while the required reload is under way. The loads
		// then finish while paused, and the list must still be full after the next resume.
		controller.pause().resume().pause();
		Host.finishLoads();
		controller.resume();
		Host.finishLoads();
		assertEquals(View.VISIBLE, main.findViewById(R.id.view_contacts).getVisibility());
		assertEquals(ALL, names(main));
	}

	// Job 4: touching a letter of the side bar moves the list to its first contact; '#' finds names not starting with a letter.
	@Test
	public void sideBarJumpsToLetter() {
		start();
		showTab(2);
		View bar = main.findViewById(R.id.sideIndex);
		// Slot 0 is '#' and slot 4 is D, so this lands on Dmitri.
		touch(bar, MotionEvent.ACTION_DOWN, 4);
		assertEquals("Dmitri Volkov", names(main).get(list().getSelectedItemPosition()));
		touch(bar, MotionEvent.ACTION_MOVE, 0);
		assertEquals("24h Taxi", names(main).get(list().getSelectedItemPosition()));
	}

	static void touch(View bar, int action, int letter) {
		long now = SystemClock.uptimeMillis();
		// The bar is split into 27 equal slots, '#' then A to Z, and y is the middle of the slot.
		// Example: slot 4 of a 270 px bar gives (4 + 0.5) * 270 / 27 = 45.
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 5, (letter + 0.5f) * bar.getHeight() / 27, 0));
	}

	// Job 4: tapping a row (here in a searched list) opens that contact's profile.
	@Test
	public void rowOpensProfile() {
		start();
		showTab(2);
		((TextView) main.findViewById(R.id.searchEditText)).setText("kel");
		// Position 0 is in the searched list, not the full list, so the intent must carry Bruno
		// Keller's id.
		list().performItemClick(null, 0, 0);
		Intent intent = nextStarted();
		assertEquals(ContactProfileActivity.class.getName(), intent.getComponent().getClassName());
		Cursor c = query(RawContacts.CONTENT_URI, "display_name = ?", "Bruno Keller");
		assertTrue(c.moveToFirst());
		assertEquals(c.getLong(c.getColumnIndex(RawContacts._ID)), intent.getLongExtra("contactID", -1));
	}
}
