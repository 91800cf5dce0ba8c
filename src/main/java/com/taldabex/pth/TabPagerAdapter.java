package com.taldabex.pth;

import android.support.v4.b.l;
import android.support.v4.b.q;
import android.support.v4.b.u;

import java.util.ArrayList;

/**
 * Pager adapter that keeps fragments and titles in parallel lists, in the order they were added.
 */
public class TabPagerAdapter extends u {

	  private ArrayList<l> fragments = new ArrayList<l>();
	  private ArrayList<String> titles = new ArrayList<String>();

	  public TabPagerAdapter(q fm) {
	    super(fm);
	  }

	  @Override
	  public l a(int position) {
	    return fragments.get(position);
	  }

	  @Override
	  public int b() {
	    return fragments.size();
	    }

	  public void addFragment(l fragment, String title) {
	    fragments.add(fragment);
	    titles.add(title);
	  }

	  @Override
	  public CharSequence c(int position) {
	    // Always returns null, so the stored titles are never shown by this method.
	    return null;
	  }

}
