/*
 * Feeds a fixed list of fragments to a pager by position, with optional page titles resolved
 * through DzResource.getString.
 */
package com.syrovia.view;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

public class DzFragmentPagerAdapter extends FragmentPagerAdapter {

	/**
	 * Both lists are kept as passed, so later changes to the caller's lists show through getItem,
	 * getCount and getPageTitle.
	 */
	public final List<Fragment> mFragments;
	public final List<Object> mTitles;

	public DzFragmentPagerAdapter(FragmentManager fm, List<Fragment> mFragments) {
		this(fm, mFragments, null);
	}

	public DzFragmentPagerAdapter(FragmentManager fm, List<Fragment> mFragments, List<Object> mTitles) {
		super(fm);
		this.mFragments = mFragments;
		this.mTitles = mTitles;
	}

	public DzFragmentPagerAdapter(FragmentActivity fm, List<Fragment> mFragments) {
		this(fm, mFragments, null);
	}

	public DzFragmentPagerAdapter(FragmentActivity fm, List<Fragment> mFragments, List<Object> mTitles) {
		// The FragmentActivity variants use the activity's support fragment manager.
		this(fm.getSupportFragmentManager(), mFragments, mTitles);
	}

	@Override
	public Fragment getItem(int position) {
		return mFragments.get(position);
	}

	@Override
	public int getCount() {
		return mFragments.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// A missing title list, or one shorter than the fragments, gives null: with three
		// fragments and two titles, page 2 has no title.
		if (mTitles != null && position < mTitles.size()) {
			return DzResource.getString(mTitles.get(position));
		}
		return null;
	}
}
