/*
 * Shows the patient's medication history in a list, or an empty-state text when there is none, and
 * lets a tap on a row show or hide that row's toolbar.
 */
package com.apps.oneplansoftware.oneplan;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * Page listing the patient's past medication, read from the RotaEntry stored under "data" in
 * the hosting activity's intent extras.
 */
public class MedicationHistoryFragment extends Fragment {
	OnePlanStorage prefs;
	ListView medList;
    RotaEntry patientData;
    TextView emptyText;

    /**
     * Each tap flips the tapped row's htoolbar between visible and gone.
     */
    private void setRowToggleListener(final View view) {
        medList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, int pos, long l) {
                View toolbar = v.findViewById(R.id.htoolbar);
                if (toolbar.getVisibility() == View.VISIBLE) {
                    toolbar.setVisibility(View.GONE);
                } else {
                    toolbar.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.medication_history, container, false);
        emptyText = (TextView)rootView.findViewById(R.id.nohistory);
        medList = (ListView)rootView.findViewById(R.id.medHist);
        medList.setBackgroundColor(Color.WHITE);
        // Throws if the activity's intent has no extras; a RotaEntry must be stored under "data".
        patientData = (RotaEntry) getActivity().getIntent().getExtras().getSerializable("data");
        prefs = new OnePlanStorage(rootView.getContext());
        // The list shows only when history is non-empty and its first row's field 0 is not "No
        // History"; a single ["No History"] row gives the empty text instead.
        if (patientData.getMedicationHistory().size() > 0 && !patientData.getMedicationHistory().get(0)[0].equals("No History")) {
            MedicationHistoryAdapter adapter = new MedicationHistoryAdapter(rootView.getContext(), patientData.getMedicationHistory(), Typeface.createFromAsset(getActivity().getAssets(), "font/Helvetica-Bold.ttf"), prefs.getStaffName());
            medList.setAdapter(adapter);
        } else {
            medList.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
        }
        // The listener is attached in both branches; when the list is hidden it is never fired.
        setRowToggleListener(rootView);
        return rootView;
    }

}
