package com.taldabex.pth;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ContactProfileTest extends AppHarness {

	/**
	 * These are Bruno Keller's numbers in the sample data: two mobiles, one home and one work.
	 */
	static final String M1 = "+41 79 555 01 01", M2 = "+41 79 555 01 02", HOME = "+41 44 555 02 00", WORK = "+41 58 555 03 00";

	ContactProfileActivity profile;

	/** Bruno Keller's row in the provider, or null when he is gone. */
	static Cursor bruno() {
		Cursor c = query(RawContacts.CONTENT_URI, "display_name = ?", "Bruno Keller");
		// The cursor is returned open and already on its first row. It is null when no row
		// matches.
		return c.moveToFirst() ? c : null;
	}

	static int starred() {
		Cursor row = bruno();
		// This throws when the contact is gone, because bruno() then returns null.
		return row.getInt(row.getColumnIndex(RawContacts.STARRED));
	}

	/** Starts the app, then his profile as the contacts tab starts it. */
	void open() {
		start();
		Cursor row = bruno();
		long id = row.getLong(row.getColumnIndex(RawContacts._ID));
		// The raw contact id is passed under "contactID", the same extra the contacts tab puts in
		// (see ContactsTest.rowOpensProfile).
		profile = Robolectric.buildActivity(ContactProfileActivity.class,
				new Intent(main, ContactProfileActivity.class).putExtra("contactID", id)).setup().get();
	}

	String text(int id) {
		return ((TextView) profile.findViewById(id)).getText().toString();
	}

	int shown(int id) {
		return profile.findViewById(id).getVisibility();
	}

	// Job 8: each number fills its row, the first two mobiles in order; rows without a number are hidden.
	@Test
	public void showsNumbersAndEmail() {
		open();
		assertEquals("Bruno Keller", text(R.id.name_contactprofile));
		assertEquals(M1, text(R.id.mobile_contactprofile));
		assertEquals(M2, text(R.id.mobile_contactprofile2));
		assertEquals(HOME, text(R.id.home_contactprofile));
		assertEquals(WORK, text(R.id.work_contactprofile));
		assertEquals("bruno.keller@example.com", text(R.id.email_contactprofile));
		assertEquals(View.VISIBLE, shown(R.id.mobilelayout_contactprofile2));
		// The sample data has no values for these rows, so each must be GONE rather than shown
		// empty.
		for (int id : new int[]{R.id.homelayout_contactprofile2, R.id.worklayout_contactprofile2, R.id.mainNumlayout_contactprofile,
				R.id.mainNumlayout_contactprofile2, R.id.mobilelayout_otherprofile, R.id.mobilelayoutother_contactprofile2})
			assertEquals(View.GONE, shown(id));
	}

	// Job 8: the call and message buttons of each row and the email icon start the action on that row's value.
	@Test
	public void rowButtonsStartActions() {
		open();
		Object[][] cases = {{R.id.call_mobile, Intent.ACTION_CALL, "tel:" + M1}, {R.id.sms_mobile, Intent.ACTION_SENDTO, "smsto:" + M1},
				{R.id.call_mobile2, Intent.ACTION_CALL, "tel:" + M2}, {R.id.sms_mobile2, Intent.ACTION_SENDTO, "smsto:" + M2},
				{R.id.call_home, Intent.ACTION_CALL, "tel:" + HOME}, {R.id.sms_home, Intent.ACTION_SENDTO, "smsto:" + HOME},
				{R.id.call_work, Intent.ACTION_CALL, "tel:" + WORK}, {R.id.sms_work, Intent.ACTION_SENDTO, "smsto:" + WORK},
				{R.id.email_conatctprofile_icon, Intent.ACTION_SENDTO, "mailto:bruno.keller@example.com"}};
		for (Object[] c : cases) {
			tap(profile.findViewById((Integer) c[0]));
			// Each started intent is taken right after its own tap, so every button is checked
			// against its own action.
			Intent started = shadowOf(profile).getNextStartedActivity();
			assertEquals(c[1], started.getAction());
			assertEquals(c[2], started.getData().toString());
		}
	}

	// Job 8: the star toggles the contact's favourite state in the provider and its own image.
	@Test
	public void starTogglesFavourite() {
		open();
		ImageView star = (ImageView) profile.findViewById(R.id.star_profilecontact);
		// He is starred in the sample data, so the star starts selected. Each tap writes the
		// provider and swaps the drawable.
		assertEquals(R.drawable.favourite_selected, shadowOf(star.getDrawable()).getCreatedFromResId());
		tap(star);
		assertEquals(0, starred());
		assertEquals(R.drawable.favourite_unselected, shadowOf(star.getDrawable()).getCreatedFromResId());
		tap(star);
		assertEquals(1, starred());
		assertEquals(R.drawable.favourite_selected, shadowOf(star.getDrawable()).getCreatedFromResId());
	}

	// Job 8: share sends the name and the first mobile, home and work numbers as text through a chooser.
	@Test
	public void sharesDetails() {
		open();
		tap(profile.findViewById(R.id.share_profilecontact));
		Intent chooser = shadowOf(profile).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// Only the first mobile is shared; M2 is left out. Every line, the last included, ends in
		// \n.
		assertEquals("Bruno Keller\nMobile:" + M1 + "\nHome:" + HOME + "\nWork:" + WORK + "\n", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	// Job 8: delete asks in the profile's overlay; "Yes" removes the contact and closes the profile.
	@Test
	public void deleteRemovesContact() {
		open();
		tap(profile.findViewById(R.id.delete_profilecontact));
		View overlay = profile.findViewById(R.id.backgroundLayout);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		withText(overlay, "Delete Bruno Keller from contacts?");
		tap(withText(overlay, "Yes"));
		assertNull(bruno());
		// His phone data goes with him, so no row keeps M1.
		assertEquals(0, query(Phone.CONTENT_URI, "data1 = ?", M1).getCount());
		assertTrue(profile.isFinishing());
	}
}
