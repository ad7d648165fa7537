package com.apps.oneplansoftware.oneplan;

import androidx.fragment.app.Fragment;

public class TwoPageAdapter extends androidx.fragment.app.FragmentPagerAdapter {
    // Specify the number of page
    int pageCount;

    public TwoPageAdapter(androidx.fragment.app.FragmentManager fm, int pageCount) {
        super(fm);
        this.pageCount = pageCount;
    }

    /**
     * Index 0 gives SingleRotaFragment and 1 gives NotesFragment. Any other index returns
     * null, so pageCount must not exceed 2.
     */
    @Override
    public Fragment getItem(int i) {
        switch (i) {
            case 0: return new SingleRotaFragment();

            case 1: return new NotesFragment();
        }
        return null;
    }

    @Override
    public int getCount() {
        return pageCount;
    }
}
