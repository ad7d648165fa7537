/*
 * Fills one screen of text views from the RotaEntry under "data" in the host activity's intent
 * extras: client name and birth date, doctor, pharmacy, next of kin and allergies. Only the three
 * doctor numbers react to taps, each placing a call through ACTION_CALL; pharmacy and next-of-kin
 * numbers are shown but not tappable. The tap handlers read patientData when tapped, so
 * onCreateView must set it before they are attached.
 */
package com.apps.oneplansoftware.oneplan;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * Shows the client, doctor, pharmacy and next-of-kin details and allergies from the RotaEntry
 * in the intent extras.
 */
public class MedicationInfoFragment extends Fragment {
	TextView clientName, clientDOB, doctorName, tel1, tel2, emergencyTel, docAddress, pName, ptel1, ptel2, pemergencyTel, pAddress, nName, ntel1, ntel2, nRel, nAddress, allergies;
	/**
	 * Set once in onCreateView and read by every call handler at tap time.
	 */
	RotaEntry patientData;

	//sets click listeners that call the telephone numbers unless they are "None"
    private void setCallClickListeners()
    {
        tel1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // The check is an exact, case-sensitive match against "None"; any other text,
                // empty included, goes to startActivity.
                if(!patientData.getDoctorTel1().equals("None"))
                {
                    String phone = patientData.getDoctorTel1();
                    // ACTION_CALL places the call with no confirm step and needs the CALL_PHONE
                    // permission; without it startActivity throws SecurityException, which is
                    // caught, so the tap does nothing.
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(Uri.parse("tel:" + phone));
                    try
                    {
                    startActivity(intent);
                    }catch(SecurityException se){}

                }
            }
        });
        tel2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Same rule as tel1, using the doctor's second number.
                if(!patientData.getDoctorTel2().equals("None"))
                {
                    String phone = patientData.getDoctorTel2();
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(Uri.parse("tel:" + phone));
                    try
                    {
                       startActivity(intent);
                    }catch(SecurityException se){}
                }
            }
        });
        emergencyTel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Same rule again, for the doctor's emergency number.
                if(!patientData.getDoctorEmergencyTel().equals("None"))
                {
                    String phone = patientData.getDoctorEmergencyTel();
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(Uri.parse("tel:" + phone));
                    try{  startActivity(intent);
                    }catch(SecurityException se){}
                }
            }
        });
    }

	@Override
	 public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	 {
		 View rootView = inflater.inflate(R.layout.medication_info, container, false);
		 Bundle extras;
		 // getExtras returns null when the intent carries no extras, and the next line would then
		 // throw.
		 extras = getActivity().getIntent().getExtras();
		 // The extras must hold a RotaEntry under "data"; every field below is read from it.
		 patientData = (RotaEntry) extras.getSerializable("data");
		
		 // Each id must exist in medication_info; a missing one leaves its field null and its
		 // setText below throws.
		 clientName = (TextView)rootView.findViewById(R.id.clientName);
		 clientDOB = (TextView)rootView.findViewById(R.id.clientDOB);
		 doctorName = (TextView)rootView.findViewById(R.id.doctorName);
		 tel1 = (TextView)rootView.findViewById(R.id.tel1);
		 tel2 = (TextView)rootView.findViewById(R.id.tel2);
		 emergencyTel = (TextView)rootView.findViewById(R.id.emergencyTel);
		 docAddress = (TextView)rootView.findViewById(R.id.docAddress);
		 pName = (TextView)rootView.findViewById(R.id.pName);
		 ptel1 = (TextView)rootView.findViewById(R.id.ptel1);
		 ptel2 = (TextView)rootView.findViewById(R.id.ptel2);
		 pemergencyTel = (TextView)rootView.findViewById(R.id.pemergencyTel);
		 pAddress = (TextView)rootView.findViewById(R.id.pAddress);
		 nName = (TextView)rootView.findViewById(R.id.nName);
		 ntel1 = (TextView)rootView.findViewById(R.id.ntel1);
		 ntel2 = (TextView)rootView.findViewById(R.id.ntel2);
		 nRel = (TextView)rootView.findViewById(R.id.nRel);
		 nAddress = (TextView)rootView.findViewById(R.id.nAddress);
		 allergies = (TextView)rootView.findViewById(R.id.allergies);
		
		 clientName.setText(patientData.getClientName());
		 clientDOB.setText(patientData.getDob());
		 doctorName.setText(patientData.getDoctorName());
		 tel1.setText(patientData.getDoctorTel1());
		 tel2.setText(patientData.getDoctorTel2());
		 emergencyTel.setText(patientData.getDoctorEmergencyTel());
		 // Doctor and pharmacy addresses are two lines joined by a newline; the next-of-kin
		 // address is set as a single value.
		 docAddress.setText(patientData.getDoctorAddressLine1() + "\n" + patientData.getDoctorAddressLine2());
		 pName.setText(patientData.getPharmacyName());
		 ptel1.setText(patientData.getPharmacyTel1());
		 ptel2.setText(patientData.getPharmacyTel2());
		 pemergencyTel.setText(patientData.getPharmacyEmergencyTel());
		 pAddress.setText(patientData.getPharmacyAddressLine1() + "\n" + patientData.getPharmacyAddressLine2());
		 nName.setText(patientData.getNextOfKinName());
		 ntel1.setText(patientData.getNextOfKinTel1());
		 ntel2.setText(patientData.getNextOfKinTel2());
		 nRel.setText(patientData.getNextOfKinRelation());
		 nAddress.setText(patientData.getNextOfKinAddress());
		 allergies.setText(patientData.getAllergies());

        // Runs after the views are found and patientData is set, since the handlers use both.
        setCallClickListeners();
		return rootView;
	 }
}
