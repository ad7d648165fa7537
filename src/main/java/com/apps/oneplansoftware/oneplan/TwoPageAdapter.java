package com.apps.oneplansoftware.oneplan;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class TwoPageAdapter extends FragmentPagerAdapter {
    // Specify the number of page
    int pageCount;

    public TwoPageAdapter(FragmentManager fm, int pageCount) {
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
