/*
 * Serves fragments to a view pager from a list filled by addFragment, in the order they were
 * added, and counts pages by that list. Titles are stored alongside, but getPageTitle returns
 * null, so no page gets a title from here.
 */
package com.taldabex.pth;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class TabPagerAdapter extends FragmentPagerAdapter {

	  private ArrayList<Fragment> fragments = new ArrayList<Fragment>();
	  private ArrayList<String> titles = new ArrayList<String>();

	  public TabPagerAdapter(FragmentManager fm) {
	    super(fm);
	  }

	  @Override
	  public Fragment getItem(int position) {
	    return fragments.get(position);
	  }

	  @Override
	  public int getCount() {
	    return fragments.size();
	    }

	  public void addFragment(Fragment fragment, String title) {
	    fragments.add(fragment);
	    titles.add(title);
	  }

	  @Override
	  public CharSequence getPageTitle(int position) {
	    return null;
	  }

}
