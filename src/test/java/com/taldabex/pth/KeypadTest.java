/*
 * Drives the keypad tab with simulated key presses. It checks the dialed text, the contact match
 * shown under it, the call intent the call button starts, and the toast refusing an empty number.
 */
package com.taldabex.pth;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class KeypadTest extends AppHarness {

	/**
	 * Maps each character to its key. '*', '#' and '0' have their own buttons, and the other
	 * digits index an array whose slot 0 is never used. Example: '5' - '0' = 5 gives button5.
	 */
	private void type(String keys) {
		for (char c : keys.toCharArray()) {
			// '+' comes from a long press on zero.
			if (c == '+') main.findViewById(R.id.button_zero).performLongClick();
			else tap(main.findViewById(c == '*' ? R.id.button_star : c == '#' ? R.id.button_hash
					: c == '0' ? R.id.button_zero : new int[]{0, R.id.button1, R.id.button2, R.id.button3, R.id.button4,
					R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9}[c - '0']));
		}
	}

	private String dialed() {
		return ((TextView) main.findViewById(R.id.dialedET)).getText().toString();
	}

	// Job 5: typing a known number (long-press 0 for "+") shows its contact and calls it; delete drops a digit; keys vibrate
	@Test
	public void dialsAKnownContact() {
		start();
		showTab(3);
		type("+79165551234");
		assertEquals("+79165551234", dialed());
		assertEquals(View.VISIBLE, main.findViewById(R.id.dialer_searchview_layout).getVisibility());
		assertEquals("Dmitri Volkov", ((TextView) main.findViewById(R.id.dialer_name)).getText().toString());
		// The vibrator last ran for 100 ms, which shows the key presses vibrate.
		assertEquals(100, shadowOf((Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		tap(main.findViewById(R.id.button_call));
		Intent call = nextStarted();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The '+' stays as it is in the tel URI.
		assertEquals("tel:+79165551234", call.getDataString());
		tap(main.findViewById(R.id.button_delete_number));
		assertEquals("+7916555123", dialed());
		// With one digit gone the number no longer matches a contact, so the match panel hides.
		assertEquals(View.GONE, main.findViewById(R.id.dialer_searchview_layout).getVisibility());
	}

	// Rules: each key types its own sign; an empty number is refused with a toast; a *…# code keeps its # as %23
	@Test
	public void keysCodesAndEmptyNumber() {
		start();
		showTab(3);
		tap(main.findViewById(R.id.button_call));
		assertEquals(main.getString(R.string.enterSomeDigit), ShadowToast.getTextOfLatestToast());
		// No activity is started for an empty number.
		assertNull(nextStarted());
		type("*1234567890#");
		assertEquals("*1234567890#", dialed());
		tap(main.findViewById(R.id.button_call));
		// '#' is encoded as %23 while '*' stays literal.
		assertEquals("tel:*1234567890%23", nextStarted().getDataString());
	}
}
