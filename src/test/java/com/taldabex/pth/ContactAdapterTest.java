package com.taldabex.pth;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.TextView;

import com.taldabex.pth.model.ContactItem;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class ContactAdapterTest extends AppHarness {

	/** An adapter over contacts given as "name:section". */
	private static ContactAdapter adapter(String... contacts) {
		ArrayList<ContactItem> items = new ArrayList<>();
		for (String c : contacts) {
			ContactItem item = new ContactItem();
			item.setName(c.split(":")[0]);
			item.setSection(c.split(":")[1]);
			items.add(item);
		}
		return new ContactAdapter(items, RuntimeEnvironment.getApplication());
	}

	private static String names(ContactAdapter adapter) {
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) names.append(((ContactItem) adapter.getItem(i)).getName()).append(',');
		return names.toString();
	}

	// Rule: the side index letter finds the first contact of its section ("#" and "#000000" for non-letters), -1 if none
	@Test
	public void positionForSection() {
		ContactAdapter all = adapter("Alice:A", "anna:A", "Bruno:B", "24h Taxi:#000000");
		// Sections match exactly, whatever the name's case, so "anna" counts under A.
		assertEquals(0, all.getPositionForSection('A'));
		assertEquals(2, all.getPositionForSection('B'));
		// '#' finds a "#000000" section here and a "#" section below, so both spellings count as
		// non-letters.
		assertEquals(3, all.getPositionForSection('#'));
		assertEquals(-1, all.getPositionForSection('Z'));
		assertEquals(1, adapter("Carla:C", "0800:#").getPositionForSection('#'));
	}

	// Rule: a recycled row shows the contact it was bound to last, even when an earlier bind's photo load ends later
	@Test
	public void recycledRowKeepsLastBind() {
		// The executor is overridden only after start(), so the app's own start-up loads run
		// normally. Only the adapter's loads are captured.
		start();
		List<Runnable> loads = new ArrayList<>();
		// AsyncTask work is queued into loads instead of being run. The test then chooses the
		// order in which the two photo loads finish.
		ShadowPausedAsyncTask.overrideExecutor(loads::add);
		ContactAdapter adapter = adapter("Alice:A", "Bruno:B");
		View row = adapter.getView(0, null, null);
		adapter.getView(1, row, null);
		// The second bind's load finishes first and the first bind's finishes last. The row must
		// still show the second contact.
		loads.get(1).run();
		loads.get(0).run();
		// Results are posted to the main looper, so it is idled before the row is read.
		ShadowLooper.idleMainLooper();
		assertEquals("B", ((TextView) row.findViewById(R.id.alphabet)).getText().toString());
	}

	// Rule: the search narrows by case-insensitive substring, always from the full list; "" restores all
	@Test
	public void filter() {
		ContactAdapter adapter = adapter("Alice:A", "anna:A", "Bruno:B", "24h Taxi:#000000");
		// "N" matches anna and Bruno without regard to case.
		adapter.filter("N");
		assertEquals("anna,Bruno,", names(adapter));
		// "a" now finds Alice, whom "N" had dropped. This proves each filter starts again from the
		// full list.
		adapter.filter("a");
		assertEquals("Alice,anna,24h Taxi,", names(adapter));
		adapter.filter("xyz");
		assertEquals("", names(adapter));
		adapter.filter("");
		assertEquals("Alice,anna,Bruno,24h Taxi,", names(adapter));
	}
}
