/*
 * Robolectric tests of the add and edit contact screen, run on top of the harness's main screen
 * and contact data. Each test opens the screen with extras, types into fields, taps save and reads
 * back the phone and email rows stored under the display name. phones and emails render rows as
 * "type:value" and sort them, so the checks do not depend on provider order. The add test pauses
 * the main screen first and resumes it afterwards, to check that the contacts list changes only
 * after the resume and once pending loads finish.
 */
package com.taldabex.pth;

import static org.junit.Assert.*;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.RawContacts;
import android.widget.TextView;

import com.taldabex.pth.stubs.Host;
import com.taldabex.pth.stubs.PhoneData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AddContactTest extends AppHarness {

	/**
	 * Set by open; each call replaces the previous screen.
	 */
	AddContactActivity screen;

	void open(Intent extras) {
		// setClass fixes the target, so callers build only the extras; setup() takes the activity
		// through create, start and resume.
		screen = Robolectric.buildActivity(AddContactActivity.class, extras.setClass(main, AddContactActivity.class)).setup().get();
	}

	void type(int id, String text) {
		((TextView) screen.findViewById(id)).setText(text);
	}

	/** The contact's phone rows as sorted "type:number". */
	static List<String> phones(String name) {
		Cursor c = query(Phone.CONTENT_URI, "display_name = ?", name);
		List<String> rows = new ArrayList<>();
		while (c.moveToNext())
			rows.add(c.getString(c.getColumnIndex(Phone.TYPE)) + ":" + c.getString(c.getColumnIndex(Phone.NUMBER)));
		c.close();
		Collections.sort(rows);
		return rows;
	}

	/** The contact's email rows as sorted "type:address". */
	static List<String> emails(String name) {
		Cursor c = query(Email.CONTENT_URI, "display_name = ?", name);
		List<String> rows = new ArrayList<>();
		while (c.moveToNext())
			rows.add(c.getString(c.getColumnIndex(Email.TYPE)) + ":" + c.getString(c.getColumnIndex(Email.ADDRESS)));
		c.close();
		Collections.sort(rows);
		return rows;
	}

	// Job 9: a new contact is saved with its name, three numbers and email, and the contacts tab shows it on return;
	// empty fields store no rows.
	@Test
	public void savesNewContactAndListReloads() {
		start();
		// Paused before the add screen opens, so the later resume runs MainActivity.onResume,
		// which turns the change flag into a reload.
		controller.pause();
		open(new Intent().putExtra("number", "+33 6 11 22 33 44").putExtra("name", "Zoe Martin"));
		assertEquals("Zoe Martin", ((TextView) screen.findViewById(R.id.name_add_contact)).getText().toString());
		type(R.id.home_add_contact, "+33 1 11 22 33 44");
		type(R.id.work_add_contact, "+33 1 99 88 77 66");
		type(R.id.email_add_contact, "zoe@example.com");
		tap(screen.findViewById(R.id.save_add_contact));
		// Phone types 1 home, 2 mobile and 3 work. The number extra became the mobile row, and
		// sorting puts the rows in type order.
		assertEquals(Arrays.asList("1:+33 1 11 22 33 44", "2:+33 6 11 22 33 44", "3:+33 1 99 88 77 66"), phones("Zoe Martin"));
		assertEquals(Arrays.asList("2:zoe@example.com"), emails("Zoe Martin"));
		assertTrue(screen.isFinishing());
		// Before the resume, the list does not yet show the new name.
		assertFalse(ContactsTest.names(main).contains("Zoe Martin"));
		controller.resume();
		Host.finishLoads();
		// The new contact is the eighth name and sorts last, at index 7.
		assertEquals(8, ContactsTest.names(main).size());
		assertEquals("Zoe Martin", ContactsTest.names(main).get(7));
		// A second save with only a name and number stores one mobile row and no email, so empty
		// fields add nothing.
		open(new Intent().putExtra("number", "+33 6 99 88 77 66").putExtra("name", "Yann Morel"));
		tap(screen.findViewById(R.id.save_add_contact));
		assertEquals(Arrays.asList("2:+33 6 99 88 77 66"), phones("Yann Morel"));
		assertTrue(emails("Yann Morel").isEmpty());
	}

	/**
	 * Uses the first raw contact with that display name and fails if there is none. The same id
	 * fills both contactID and rowContactId.
	 */
	static String id(String name) {
		Cursor c = query(RawContacts.CONTENT_URI, "display_name = ?", name);
		assertTrue(c.moveToFirst());
		return c.getString(c.getColumnIndex(RawContacts._ID));
	}

	static Intent edit(String name, String mobile, String home, String work, String email) {
		// The "EDIT_CONTACT" value of callFrom puts the screen into edit mode; the other extras
		// prefill the fields.
		return new Intent().putExtra("callFrom", "EDIT_CONTACT").putExtra("name", name).putExtra("mobileNumber", mobile)
				.putExtra("homeNumber", home).putExtra("workNumber", work).putExtra("email", email)
				.putExtra("contactID", id(name)).putExtra("rowContactId", id(name));
	}

	// Job 9: edit mode rewrites the name, numbers and the shown email, keeping its type and other emails; numbers
	// that a contact did not have get new rows, empty fields none.
	@Test
	public void editsContact() {
		start();
		// Adds a second, work-type email before editing, to check that edit mode keeps emails it
		// does not show.
		PhoneData.addData(main.getContentResolver(), ContentUris.withAppendedId(RawContacts.CONTENT_URI, Long.parseLong(id("Bruno Keller"))),
				Email.CONTENT_ITEM_TYPE, "bruno@work.ch", String.valueOf(Email.TYPE_WORK));
		open(edit("Bruno Keller", "+41 79 555 01 01", "+41 44 555 02 00", "+41 58 555 03 00", "bruno.keller@example.com"));
		type(R.id.name_add_contact, "Bruno Roth");
		type(R.id.mobile_add_contact, "+41 79 000 00 01");
		type(R.id.home_add_contact, "+41 44 000 00 02");
		type(R.id.work_add_contact, "+41 58 000 00 03");
		type(R.id.email_add_contact, "bruno@roth.ch");
		tap(screen.findViewById(R.id.save_add_contact));
		// After the rename, no phone rows remain under the old name.
		assertTrue(phones("Bruno Keller").isEmpty());
		List<String> rows = phones("Bruno Roth");
		// containsAll rather than equals, since rows beyond these three may remain; the old mobile
		// number must be gone.
		assertTrue(rows.toString(), rows.containsAll(Arrays.asList("1:+41 44 000 00 02", "2:+41 79 000 00 01", "3:+41 58 000 00 03")));
		assertFalse(rows.contains("2:+41 79 555 01 01"));
		// The rewritten email ends up with no type ("null:"), while the added work email keeps
		// type 2. "2:" sorts before "null:".
		assertEquals(Arrays.asList("2:bruno@work.ch", "null:bruno@roth.ch"), emails("Bruno Roth"));
		// Unlike adding, saving in edit mode leaves the screen open.
		assertFalse(screen.isFinishing());

		// Emma starts with only a home number, so the typed mobile and work numbers must become
		// new rows of types 2 and 3.
		open(edit("Emma Lindqvist", "", "+46 8 555 123 45", "", ""));
		type(R.id.mobile_add_contact, "+46 70 555 00 00");
		type(R.id.work_add_contact, "+46 8 555 999 99");
		tap(screen.findViewById(R.id.save_add_contact));
		assertEquals(Arrays.asList("1:+46 8 555 123 45", "2:+46 70 555 00 00", "3:+46 8 555 999 99"), phones("Emma Lindqvist"));
		assertTrue(emails("Emma Lindqvist").isEmpty());
	}
}
