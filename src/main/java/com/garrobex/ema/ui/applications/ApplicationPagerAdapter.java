package com.garrobex.ema.ui.applications;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Pager adapter with one ApplicationListFragment page per title. The page count follows the title
 * list.
 */
class ApplicationPagerAdapter extends FragmentPagerAdapter {
    // Fragments currently instantiated, keyed by position
    private final    SparseArray<WeakReference<Fragment>> fragmentRefs = new SparseArray<>();
    private final ArrayList<String> titles;

    ApplicationPagerAdapter(FragmentManager fm, ArrayList<String> titles) {
        super(fm);
        this.titles = titles;
    }

    @Override
    public Fragment getItem(int position) {
        // A new fragment is returned for every position. instantiateItem records whichever
        // fragment super.instantiateItem hands back.
        return ApplicationListFragment.newInstance();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

    @Override
    public int getCount() {
        return titles.size();
    }

    public void updateTitle(int position, String title) {
        // Out-of-range positions are ignored, and notifyDataSetChanged is called only after a title
        // has been set.
        if(position >= 0 && position < this.titles.size()) {
            this.titles.set(position,  title);
            this.notifyDataSetChanged();
        }

    }


    /**
     * Returns the fragment currently instantiated at the given position
     *
     * @param i the page position.
     * @return the fragment at that position, or null if none is held
     */
    Fragment getCachedFragment(int i) {
        // Weak references don't keep fragments alive. This returns null when nothing was recorded,
        // destroyItem removed the entry, or the fragment was collected.
        final Fragment result = (fragmentRefs.get(i) != null) ? fragmentRefs.get(i).get() : null;
        return result;
    }


    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragmentRefs.put(position, new WeakReference<>(fragment));
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The entry is dropped before super runs, so the map never holds a position that is being
        // torn down.
        fragmentRefs.remove(position);
        super.destroyItem(container, position, object);
    }
}
