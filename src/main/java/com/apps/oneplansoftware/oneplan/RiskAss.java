/*
 * Opens the selected risk assessment as a server page whose address is built from the stored
 * company number, user id and region, plus element [1] of the chosen risk row. A first row whose
 * element [0] is "No Risk Ass" means there are no assessments, and the list is left without an
 * adapter. Leaving the screen finishes it.
 */
package com.apps.oneplansoftware.oneplan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * Lists the risk assessments of one RotaEntry. Tapping a row opens it in
 * RiskAssWebViewActivity.
 */
public class RiskAss extends Activity {
	
	private Context context = this;
	private OnePlanStorage storage;
	private RotaEntry service;
	private ListView riskList = null;
	private RiskListAdapter adapter;

	public void setupListClick() {
		riskList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes straight into getRisks(), which lines up because the adapter
				// was built from the same list in the same order.
				String url = OnePlan.server + "/members/riskassingle.php?company="+storage.getCompanyNumber()+"&staff="+storage.getUserId()+"&ref="+storage.getRegion()+"&risk="+service.getRisks().get(position)[1];
				Intent intent = new Intent(context, RiskAssWebViewActivity.class);
				Bundle b = new Bundle();
				b.putString("url", url);
				intent.putExtras(b);
				startActivity(intent);
			}
		});
	 }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.risk_ass);
		
		storage = new OnePlanStorage(context);
		Intent intent = getIntent();
		service = (RotaEntry) intent.getExtras().getSerializable("data");
		riskList = (ListView) findViewById(R.id.riskList);
		riskList.setBackgroundColor(Color.WHITE);
		// If the name is not found, getIdentifier returns 0 and
		// setBackgroundResource(0) then clears the background, including the white set above.
		int resID = getResources().getIdentifier("subtle_white_gradient" , "drawable", getPackageName());
		riskList.setBackgroundResource(resID);
		
		// getRisks() must hold at least one row; an empty list throws here.
		String[] risk = service.getRisks().get(0);
		
		if(!risk[0].equals("No Risk Ass")) {
			adapter = new RiskListAdapter(context, service.getRisks());
			riskList.setAdapter(adapter);
		}
		setupListClick();
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		context = null;
		finish();
	}
	
	@Override
	public void onPause(){
		super.onPause();
		// Because the activity finishes in onPause, opening the web view also closes this list, so
		// going back from the web view does not return here.
		context = null;
		finish();
	}

	


}
