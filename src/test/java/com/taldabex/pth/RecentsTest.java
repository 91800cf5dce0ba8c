/*
 * Checks the recents list shown on the start tab against the sample call log. It covers row order
 * and texts, repeated and interrupted reloads, and the popup that a row tap opens. From that
 * popup, a call can be deleted from the log or its row handed to the add-contact screen, with the
 * name the load looked up.
 */
package com.taldabex.pth;

import static org.junit.Assert.*;

import android.content.Intent;
import android.database.Cursor;
import android.provider.CallLog.Calls;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.taldabex.pth.fragments.RecentsFragment;
import com.taldabex.pth.preferences.PrefKeys;
import com.taldabex.pth.stubs.Host;

import org.junit.Test;

public class RecentsTest extends AppHarness {

	/**
	 * The contacts tab's list has the same id, so this finds the first one in the view tree; the
	 * adapter check in the first test shows that it is the recents list.
	 */
	private ListView list() {
		return (ListView) main.findViewById(R.id.contacts_list);
	}

	/**
	 * getChildAt only covers rows that are laid out; any other position is bound fresh from the
	 * adapter with no view to reuse.
	 */
	private View row(int i) {
		View row = list().getChildAt(i);
		return row != null ? row : list().getAdapter().getView(i, null, list());
	}

	private String text(int i, int id) {
		return ((TextView) row(i).findViewById(id)).getText().toString();
	}

	private void assertRow(int i, String number, String label, String date, String duration) {
		assertEquals(number, text(i, R.id.name));
		assertEquals(label, text(i, R.id.number_type));
		assertEquals(date, text(i, R.id.time_call_log));
		assertEquals(duration, text(i, R.id.callType_call_log));
	}

	private void tapRow(int i) {
		// Passes the position as both the position and the id.
		list().performItemClick(row(i), i, i);
		assertEquals(View.VISIBLE, PrefKeys.emptyView.getVisibility());
	}

	// Job 3: calls listed newest first with type, date and duration, once each after two loads at a time, and
	// again on return when leaving the screen cut a load short.
	@Test
	public void callsListedNewestFirst() {
		start();
		assertTrue(list().getAdapter() instanceof CallLogAdapter);
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_layout_recent).getVisibility());
		// The sample log holds nine calls.
		assertEquals(9, list().getAdapter().getCount());
		assertRow(0, "+41795550101", "Incoming", "03/14/2025 11:42:00", "1 hour 2 min 5 sec ");
		assertRow(1, "+33612345678", "Outgoing", "03/14/2025 09:15:00", "3 min 5 sec ");
		assertRow(2, "+12025550143", "Missed", "03/13/2025 18:05:00", "0 sec ");
		assertRow(8, "+12025550143", "Incoming", "03/09/2025 16:00:00", "12 sec ");
		// Two reloads asked for before either finishes still leave nine rows, not eighteen.
		RecentsFragment.reloadCalls();
		RecentsFragment.reloadCalls();
		Host.finishLoads();
		assertEquals(9, list().getAdapter().getCount());
		// A reload cut short by pause() must run again after resume() to restore the list.
		RecentsFragment.reloadCalls();
		controller.pause();
		Host.finishLoads();
		controller.resume();
		Host.finishLoads();
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_layout_recent).getVisibility());
		assertEquals(9, list().getAdapter().getCount());
	}

	// Job 3: "Delete from history" removes the tapped call from the call log and the list.
	@Test
	public void deleteFromHistoryRemovesRow() {
		start();
		tapRow(0);
		tap(withText(popup(), "Delete from history"));
		assertEquals(View.GONE, PrefKeys.emptyView.getVisibility());
		// A null selection with no arguments counts every call left in the log.
		try (Cursor c = query(Calls.CONTENT_URI, null)) {
			assertEquals(8, c.getCount());
		}
		try (Cursor c = query(Calls.CONTENT_URI, Calls.NUMBER + " = ?", "+41795550101")) {
			assertEquals(0, c.getCount());
		}
		assertEquals(8, list().getAdapter().getCount());
		// The next newest call moves up to row 0.
		assertEquals("+33612345678", text(0, R.id.name));
	}

	// Job 3: the load names unnamed calls from the contacts; "Save to contacts" hands over that row.
	@Test
	public void saveToContactsWithLookedUpName() {
		start();
		assertEquals("Bruno Keller", cachedName("+41795550101"));
		assertEquals("24h Taxi", cachedName("0800555247"));
		// A number that matches no contact keeps a null cached name.
		assertNull(cachedName("+12025550143"));
		tapRow(0);
		withText(popup(), "Bruno Keller");
		tap(withText(popup(), "Save to contacts"));
		Intent add = nextStarted();
		assertEquals(AddContactActivity.class.getName(), add.getComponent().getClassName());
		// The extras carry the row's looked-up name and its number.
		assertEquals("Bruno Keller", add.getStringExtra("name"));
		assertEquals("+41795550101", add.getStringExtra("number"));
	}

	private static String cachedName(String number) {
		try (Cursor c = query(Calls.CONTENT_URI, Calls.NUMBER + " = ?", number)) {
			assertTrue(c.moveToFirst());
			return c.getString(c.getColumnIndexOrThrow(Calls.CACHED_NAME));
		}
	}
}
