/*
 * Serves a fixed list of fragments to a ViewPager by position. Pages that implement
 * UpdatableFragment refresh themselves whenever the pager rechecks positions.
 */
package com.seldalio.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

public class SeldalioSharedViewStatePagerAdapter extends FragmentStatePagerAdapter {

    public interface UpdatableFragment {
        void update();
    }

    private final ArrayList<Fragment> fragments;

    public SeldalioSharedViewStatePagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
        super(fm);
        // The list is kept by reference, so its order and size are what the pager sees.
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // The pager asks this for each live page after notifyDataSetChanged, so the update hook
        // runs then. The inherited answer keeps every page in place, so no page is rebuilt.
        if (object instanceof UpdatableFragment) {
            ((UpdatableFragment) object).update();
        }
        return super.getItemPosition(object);
    }
}
