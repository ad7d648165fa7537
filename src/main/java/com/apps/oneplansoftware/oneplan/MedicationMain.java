/*
 * Builds a four-tab medication screen (Meds, PRN, History, Info) over a CustomViewPager fed by
 * FourPageAdapter, and keeps the selected tab and the shown page in step through two listeners.
 */
package com.apps.oneplansoftware.oneplan;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.tabs.TabLayout;

public class MedicationMain extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.medication_main);
		final TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
		TabLayout.Tab tab = tabLayout.newTab();
		tab.setText("Meds");
		tabLayout.addTab(tab);
		
		tab = tabLayout.newTab();
		tab.setText("PRN");
		tabLayout.addTab(tab);
		
		tab = tabLayout.newTab();
		tab.setText("History");
		tabLayout.addTab(tab);

		tab = tabLayout.newTab();
		tab.setText("Info");
		tabLayout.addTab(tab);

		tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
		final CustomViewPager pager = (CustomViewPager) findViewById(R.id.pager);
		// The adapter takes its page count from the tab count, 4 here, so adding a tab above also
		// changes the number of pages.
		final FourPageAdapter adapter = new FourPageAdapter(getSupportFragmentManager(),
		                               tabLayout.getTabCount(), pager);
		pager.setAdapter(adapter);
		// Swiping to a page moves the tab indicator; the tab listener below does the reverse and
		// moves the pager when a tab is tapped.
		pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
		
		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabUnselected(TabLayout.Tab tab) {	
			}
			
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				pager.setCurrentItem(tab.getPosition());			
			}
			
			@Override
			public void onTabReselected(TabLayout.Tab tab) {
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The settings item is consumed by returning true but triggers no action.
		if (id == R.id.action_settings) {
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
}
