/*
 * Checks how MainActivity starts. First it starts with every permission granted and a saved
 * default tab. Then it starts with only READ_CONTACTS granted: the pager has no adapter until
 * onRequestPermissionsResult arrives and Host.finishLoads runs the queued background loads.
 */
package com.taldabex.pth;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.taldabex.pth.preferences.AppSettings;
import com.taldabex.pth.preferences.PrefKeys;
import com.taldabex.pth.stubs.Host;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends AppHarness {

	// Job 1: the saved default tab opens first, the tab labels switch tabs, a tap beside a popup closes it.
	@Test
	public void opensOnSavedTabAndSwitchesTabs() {
		// The tab is saved before start() so the activity can read it as it starts; commit()
		// writes it at once.
		storedPrefs().edit().putInt(PrefKeys.keyDefaultTab, 3).commit();
		start();
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		assertEquals(3, pager.getCurrentItem());
		assertEquals(5, pager.getAdapter().getCount());
		tap(main.findViewById(R.id.tab_settings));
		assertEquals(4, pager.getCurrentItem());
		// The selected tab label takes the default theme colour and the other labels turn white.
		assertEquals(Color.parseColor(AppSettings.defaultThemeColor), ((TextView) main.findViewById(R.id.tab_settings)).getCurrentTextColor());
		assertEquals(Color.WHITE, ((TextView) main.findViewById(R.id.tab_dialer)).getCurrentTextColor());
		tap(main.findViewById(R.id.vibration_setting));
		assertEquals(View.VISIBLE, PrefKeys.emptyView.getVisibility());
		tap(PrefKeys.emptyView);
		assertEquals(View.GONE, PrefKeys.emptyView.getVisibility());
	}

	// Job 1: the tabs wait for the user's answer, and the permission flags follow what was granted.
	@Test
	public void permissionFlagsFollowGrants() {
		start(Manifest.permission.READ_CONTACTS);
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		assertNull(pager.getAdapter());
		String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
		// new int[n] is all zeros, which is PERMISSION_GRANTED for every asked permission. Yet the
		// checks below expect READ_PHONE_STATE to count as not given, since only READ_CONTACTS was
		// granted to the app before start.
		main.onRequestPermissionsResult(1, asked, new int[asked.length]);
		Host.finishLoads();
		assertTrue(storedPrefs().getBoolean(PrefKeys.keyPermissionGiven, false));
		assertFalse(storedPrefs().getBoolean(PrefKeys.keyReadPhoneStatus, true));
		assertEquals(main.getString(R.string.permNotGiven), ShadowToast.getTextOfLatestToast());
		// The contacts tab still fills, with seven rows, on READ_CONTACTS alone.
		assertEquals(7, ((ListView) main.findViewById(R.id.view_contacts).findViewById(R.id.contacts_list)).getCount());
	}
}
