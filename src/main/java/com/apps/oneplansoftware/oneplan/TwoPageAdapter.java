package com.apps.oneplansoftware.oneplan;

import androidx.fragment.app.Fragment;

public class TwoPageAdapter extends androidx.fragment.app.n {
    // Specify the number of page
    int pageCount;

    public TwoPageAdapter(androidx.fragment.app.i fm, int pageCount) {
        super(fm);
        this.pageCount = pageCount;
    }

    /**
     * Index 0 gives MedicationListFragment and 1 gives NotesFragment. Any other index returns
     * null, so pageCount must not exceed 2.
     */
    @Override
    public Fragment p(int i) {
        switch (i) {
            case 0: return new MedicationListFragment();

            case 1: return new NotesFragment();
        }
        return null;
    }

    @Override
    public int c() {
        return pageCount;
    }
}
