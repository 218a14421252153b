/*
 * Supplies a fixed list of fragments to a ViewPager through FragmentPagerAdapter, and tracks which
 * fragment is live at each position and which one is primary. instantiateItem records each
 * fragment in a sparse array and destroyItem removes it, so getRegisteredFragment returns only
 * fragments that are currently attached. After each update pass, finishUpdate fires a one-shot
 * ready callback once the fragment at position 0 has been added.
 */
package com.galrelia.smarthome.ui.dashboard;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.galrelia.smarthome.base.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public class ScreenPagerAdapter extends FragmentPagerAdapter {
  private Fragment mCurrentFragment;
  private List<Fragment> mFragments;

  private SparseArray<Fragment> registeredFragments;
  private OnFragmentReady listener;

  /**
   * Copies the given fragments into a new list, so adding to or removing from the caller's list
   * later does not change the pages; a null or empty list yields zero pages.
   */
  public ScreenPagerAdapter(FragmentManager fragmentManager, List<BaseFragment> datas) {
    super(fragmentManager);
    registeredFragments = new SparseArray<>();
    mFragments = new ArrayList<>();
    if (datas != null && !datas.isEmpty()) {
      mFragments.addAll(datas);
    }
  }

  @Override
  public Fragment getItem(int position) {
    if (mFragments != null && mFragments.size() > position) {
      return mFragments.get(position);
    }
    // A position past the end gets a fresh empty Fragment instead of throwing; with three pages,
    // position 3 lands here.
    return new Fragment();
  }

  @Override
  public int getCount() {
    return mFragments == null ? 0 : mFragments.size();
  }

  public Fragment getCurrentFragment() {
    return mCurrentFragment;
  }

  @NonNull
  @Override
  public Object instantiateItem(@NonNull ViewGroup container, int position) {
    Fragment fragment = (Fragment) super.instantiateItem(container, position);
    // Records the instance the superclass returns, which can be a fragment the FragmentManager
    // already holds rather than the getItem result, so lookups by position see the live one.
    registeredFragments.put(position, fragment);
    return fragment;
  }

  @Override
  public void finishUpdate(@NonNull ViewGroup container) {
    super.finishUpdate(container);
    // The listener is cleared after it fires, so onReady runs at most once per setListener call,
    // and only once page 0 is attached.
    if (registeredFragments.size() > 0 && registeredFragments.get(0) != null
        && registeredFragments.get(0).isAdded()) {
      if (listener != null) {
        listener.onReady();
        listener = null;
      }
    }
  }

  @Override
  public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
    if (getCurrentFragment() != object) {
      mCurrentFragment = (Fragment) object;
    }
    super.setPrimaryItem(container, position, object);
  }

  @Override
  public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
    registeredFragments.remove(position);
    super.destroyItem(container, position, object);
  }

  public Fragment getRegisteredFragment(int position) {
    return registeredFragments.get(position);
  }

  public void setListener(OnFragmentReady listener) {
    this.listener = listener;
  }

  public interface OnFragmentReady {
    void onReady();
  }
}
