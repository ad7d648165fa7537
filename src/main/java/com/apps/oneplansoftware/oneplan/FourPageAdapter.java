/*
 * Supplies the pages of a ViewPager: each index maps to a newly built fragment, and the page count
 * comes from the constructor.
 */
package com.apps.oneplansoftware.oneplan;

import androidx.fragment.app.Fragment;

public class FourPageAdapter extends androidx.fragment.app.FragmentPagerAdapter {
    // Specify the number of page
    int pageCount;
    CustomViewPager viewPager;
    public FourPageAdapter(androidx.fragment.app.FragmentManager fm, int pageCount, CustomViewPager viewPager) {
        super(fm);
        this.pageCount = pageCount;
        this.viewPager = viewPager;
    }

    @Override
    public Fragment getItem(int i) {
        switch (i) {
            case 0: return FirstPageFragment.newInstance(viewPager);

            case 1: return new PrnChartFragment();

            case 2: return new MedicationHistoryFragment();

            case 3: return new MedicationInfoFragment();
        }
        return null;
    }

    @Override
    public int getCount() {
        return pageCount;
    }
}
