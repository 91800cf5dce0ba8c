/*
 * Drives the favourites tab of a started app and reads its grid by position. The grid holds rows
 * of up to three cells; each cell holds a tile and a name label, and each tile holds an image and
 * an initial. The tests check tile order and content, the call a tap starts, a long-press popup
 * that unstars on "Yes", and the tile shapes under the rounded icon style.
 */
package com.taldabex.pth;

import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taldabex.pth.fragments.FavouritesFragment;
import com.taldabex.pth.preferences.PrefKeys;
import com.taldabex.pth.stubs.Host;
import com.taldabex.pth.stubs.PhoneData;

import org.junit.Test;

public class FavouritesTest extends AppHarness {

	private LinearLayout grid() {
		return (LinearLayout) main.findViewById(R.id.base_layout);
	}

	/** The tile content (tile, name) of the i-th favourite; three to a row. */
	private LinearLayout cell(int i) {
		// Example: favourite 4 sits in row 4 / 3 = 1, column 4 % 3 = 1.
		return (LinearLayout) ((LinearLayout) grid().getChildAt(i / 3)).getChildAt(i % 3);
	}

	private RelativeLayout tile(int i) {
		return (RelativeLayout) cell(i).getChildAt(0);
	}

	private String name(int i) {
		return ((TextView) cell(i).getChildAt(1)).getText().toString();
	}

	private String initial(int i) {
		return ((TextView) tile(i).getChildAt(1)).getText().toString();
	}

	/**
	 * Sums the cells of every row, so a last row holding fewer than three is counted right.
	 */
	private int tiles() {
		int n = 0;
		for (int r = 0; r < grid().getChildCount(); r++) n += ((LinearLayout) grid().getChildAt(r)).getChildCount();
		return n;
	}

	// Job 2: starred contacts are tiles in name order, photo or initial ("U" without a name); a tap calls that contact.
	@Test
	public void starredContactsAreTilesAndTapCalls() {
		start();
		showTab(0);
		assertEquals(3, tiles());
		assertEquals("Alice Moreau", name(0));
		assertEquals("Bruno Keller", name(1));
		assertEquals("Dmitri Volkov", name(2));
		// A contact with a photo shows the image and an empty initial; one without shows its
		// initial and no drawable.
		assertNotNull(((ImageView) tile(0).getChildAt(0)).getDrawable());
		assertEquals("", initial(0));
		assertEquals("B", initial(1));
		assertNull(((ImageView) tile(1).getChildAt(0)).getDrawable());
		tap(tile(2));
		Intent call = nextStarted();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:+7 916 555-12-34", call.getData().toString());
		ContentResolver resolver = main.getContentResolver();
		ContentValues starred = new ContentValues();
		starred.put(RawContacts.STARRED, 1);
		// A starred raw contact with an empty name and one number, to reach the "U" initial.
		Uri nameless = resolver.insert(RawContacts.CONTENT_URI, starred);
		PhoneData.addData(resolver, nameless, StructuredName.CONTENT_ITEM_TYPE, "", null);
		PhoneData.addData(resolver, nameless, Phone.CONTENT_ITEM_TYPE, "+1 202 555 0100", null);
		// The load task is run here and finished, so the grid is rebuilt from the provider with
		// the new row.
		new FavouritesFragment.FavouritesLoadTask().execute();
		Host.finishLoads();
		assertEquals(4, tiles());
		// The nameless favourite sorts ahead of the named ones.
		assertEquals("U", initial(0));
	}

	// Job 2: long press asks; "No" keeps the favourite, "Yes" unstars it and the grid reloads.
	@Test
	public void longPressYesRemovesFavourite() {
		start();
		showTab(0);
		tile(1).performLongClick();
		// emptyView is the overlay that holds the popup.
		assertEquals(View.VISIBLE, PrefKeys.emptyView.getVisibility());
		withText(popup(), "Remove Bruno Keller from favourites?");
		tap(withText(popup(), "No"));
		assertEquals(View.GONE, PrefKeys.emptyView.getVisibility());
		// "No" changes neither the provider nor the grid.
		assertEquals(1, starred("Bruno Keller"));
		assertEquals(3, tiles());
		tile(1).performLongClick();
		tap(withText(popup(), "Yes"));
		assertEquals(View.GONE, PrefKeys.emptyView.getVisibility());
		assertEquals(0, starred("Bruno Keller"));
		// Only the long-pressed contact loses its star.
		assertEquals(1, starred("Dmitri Volkov"));
		assertEquals(2, tiles());
		assertEquals("Alice Moreau", name(0));
		assertEquals("Dmitri Volkov", name(1));
	}

	/**
	 * Reads STARRED from the first phone row with that display name, and fails if there is none.
	 */
	private static int starred(String name) {
		try (Cursor c = query(Phone.CONTENT_URI, Phone.DISPLAY_NAME + " = ?", name)) {
			assertTrue(c.moveToFirst());
			return c.getInt(c.getColumnIndexOrThrow(Phone.STARRED));
		}
	}

	// Rule: the rounded icon style gives oval tiles, and a photo tile's background is cleared.
	@Test
	public void roundedStyleClearsPhotoTileBackground() {
		// commit() writes before start(), so the style is already stored when the app starts.
		storedPrefs().edit().putString(PrefKeys.keyFavIconStyle, "rounded").commit();
		start();
		showTab(0);
		assertTrue(((ImageView) tile(0).getChildAt(0)).getDrawable() instanceof CircleBitmapDrawable);
		// Color 0 is fully transparent, which clears the photo tile's background.
		assertEquals(0, ((ColorDrawable) tile(0).getBackground()).getColor());
		assertTrue(((ShapeDrawable) tile(1).getBackground()).getShape() instanceof OvalShape);
	}
}
