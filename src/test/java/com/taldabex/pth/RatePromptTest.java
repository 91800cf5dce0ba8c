package com.taldabex.pth;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;

import com.taldabex.pth.preferences.PrefKeys;

import org.junit.Test;

public class RatePromptTest extends AppHarness {

	private static final int[] TABS = {R.id.tab_favourite, R.id.tab_contacts};
	private int next;

	/** Switches tabs by their labels, n times (each switch is one view). */
	private void views(int n) {
		// Tabs alternate, so every tap lands on the other tab.
		for (int i = 0; i < n; i++) tap(main.findViewById(TABS[next++ % 2]));
	}

	private boolean cardShown() {
		return PrefKeys.emptyView.getVisibility() == View.VISIBLE && find(popup(), "Rate our app") != null;
	}

	// Job 10: the card shows at the 10th tab view (start counts), again 10 views after "Remind me later", never after rating.
	@Test
	public void rateCardAfterTenViews() {
		start();
		// start() counts as the first view, so 8 switches make 9 views and the next one is the
		// 10th.
		views(8);
		assertFalse(cardShown());
		views(1);
		assertTrue(cardShown());
		tap(withText(popup(), "Remind me later"));
		assertEquals(View.GONE, PrefKeys.emptyView.getVisibility());
		// After "Remind me later" the count starts again: 9 views do not show the card, and the
		// 10th does.
		views(9);
		assertFalse(cardShown());
		views(1);
		assertTrue(cardShown());
		tap(withText(popup(), "Rate five stars"));
		Intent market = nextStarted();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market", market.getData().getScheme());
		assertEquals(View.GONE, PrefKeys.emptyView.getVisibility());
		// Twelve views, past another ten, still show nothing once the app is rated.
		views(12);
		assertFalse(cardShown());
	}
}
