/*
 * Checks that SideBar maps a vertical touch position to a letter, and how that changes
 * ContactsFragment's static index bubble, with the bar laid out at a fixed 40 by 540 px.
 */
package com.taldabex.pth;

import static org.junit.Assert.*;

import android.view.MotionEvent;
import android.view.View;

import com.taldabex.pth.fragments.ContactsFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SideBarTest extends AppHarness {

	// Rule: a touch reports the letter of its band once, nothing above or below the bar; lifting hides the bubble
	@Test
	public void touchToLetter() {
		start();
		showTab(2);
		SideBar bar = (SideBar) main.findViewById(R.id.sideIndex);
		// Measuring and laying the bar out by hand gives it a known 540 px height, so each touch y
		// falls in a fixed band.
		bar.measure(View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(540, View.MeasureSpec.EXACTLY));
		bar.layout(0, 0, 40, 540);
		List<String> letters = new ArrayList<>();
		bar.setOnTouchingLetterChangedListener(letters::add);
		// The expected letters fit 27 bands of 20 px, # first, then A to Z: y 110 gives 110/20 =
		// 5, which is E, and 115 is the same band, so nothing new is reported. Touches at -5 and
		// 545 lie off the bar and report nothing. 539 gives band 26 (Z) and 0 gives band 0 (#).
		int[][] touches = {{MotionEvent.ACTION_DOWN, 110}, {MotionEvent.ACTION_MOVE, 115}, {MotionEvent.ACTION_MOVE, -5},
				{MotionEvent.ACTION_MOVE, 545}, {MotionEvent.ACTION_MOVE, 539}, {MotionEvent.ACTION_MOVE, 0}};
		for (int[] t : touches) bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, t[0], 20, t[1], 0));
		assertEquals(List.of("E", "Z", "#"), letters);
		assertEquals("#", ContactsFragment.sideIndexTextView.getText().toString());
		assertEquals(View.VISIBLE, ContactsFragment.alphabetSideIndexLayout.getVisibility());
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 20, 0, 0));
		assertEquals(View.INVISIBLE, ContactsFragment.alphabetSideIndexLayout.getVisibility());
		assertEquals(View.INVISIBLE, ContactsFragment.sideIndexTextView.getVisibility());
	}
}
