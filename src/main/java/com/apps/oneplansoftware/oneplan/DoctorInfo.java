/*
 * Shows the doctor details held in the RotaEntry passed as the "data" extra: the client and doctor
 * names, three phone numbers that dial on tap, the address, and medication history when there is
 * any. While the activity is resumed, NFC foreground dispatch routes tags of MIME type
 * application/vnd.apps.oneplan back to it. handleNfcIntent, called from onCreate and onNewIntent,
 * starts NfcReadTask, which decodes the first MIME record off the UI thread. The result goes to
 * VisitClockManager.handleClockTap unless the visit is "Completed". onCreate calls handleNfcIntent
 * before patient and checkIn are assigned; this works because the task's onPostExecute runs on the
 * UI thread only after onCreate returns.
 */
package com.apps.oneplansoftware.oneplan;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;

public class DoctorInfo extends Activity {

    Context context=this;
    RotaEntry patient;
    ListView medHistList;
    OnePlanStorage session;
    private VisitClockManager checkIn;
    /**
     * The phone and address fields hold Buttons; the TextView type is enough because only text,
     * typeface and click listeners are used.
     */
    TextView clientNameView, doctorNameView, tel1Button, tel2Button, emergencyTelButton, docAddressButton;
    private DataLoader dbHelper;


    /**
     * Each listener dials with ACTION_CALL, which places the call directly. "None" marks a missing
     * number, and such a tap does nothing. If the call permission is not granted, the
     * SecurityException is swallowed, so the tap silently does nothing as well.
     */
    private void setupCallButtons(){


        tel1Button.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                if(!patient.getDoctorTel1().equals("None")){
                    Intent callIntent=new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.parse("tel:"+patient.getDoctorTel1()));
                    try{
                        startActivity(callIntent);
                    }catch(SecurityException exc){}
                }
            }
        });

        tel2Button.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                if(!patient.getDoctorTel2().equals("None")){
                    Intent callIntent=new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.parse("tel:"+patient.getDoctorTel2()));
                    try{
                        startActivity(callIntent);
                    }catch(SecurityException exx){}
                }
            }
        });

        emergencyTelButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                if(!patient.getDoctorEmergencyTel().equals("None")){
                    Intent callIntent=new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.parse("tel:"+patient.getDoctorEmergencyTel()));
                    try{
                        startActivity(callIntent);
                    }catch(SecurityException exv){}
                }
            }
        });
    }

    private NfcAdapter nfcAdapter;

    /**
     * The pending intent targets this same activity class with SINGLE_TOP, so a tag read while it
     * is on top is delivered to onNewIntent rather than starting a second instance. The empty tech
     * list leaves the single MIME filter as the only match.
     */
    public static void enableNfcForeground(Activity activity, NfcAdapter adapter) {
        Intent intent = new Intent(activity.getApplicationContext(), activity.getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(activity.getApplicationContext(), 0, intent, 0);
        IntentFilter[] filters = new IntentFilter[1];
        String[][] techList = new String[][]{};

        filters[0] = new IntentFilter();
        filters[0].addAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
        filters[0].addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filters[0].addDataType("application/vnd.apps.oneplan");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            // The MIME string is a constant, so this can only fire if that constant is malformed.
            throw new RuntimeException("Check your mime type.");
        }

        adapter.enableForegroundDispatch(activity, pendingIntent, filters, techList);
    }

    public static void disableNfcForeground(Activity activity, NfcAdapter adapter) {

        adapter.disableForegroundDispatch(activity);
    }

    /**
     * Only two paths start a read: an NDEF discovery whose type is the app's MIME type, or a tech
     * discovery whose tag lists the Ndef technology. Any other action, such as an ordinary launch
     * intent, is ignored.
     */
    public void handleNfcIntent(Intent NfcIntent) {
        String action = NfcIntent.getAction();
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            String type = NfcIntent.getType();

            if ("application/vnd.apps.oneplan".equals(type)) {
                Tag tag = NfcIntent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                new NfcReadTask().execute(tag);

            } else {
                Log.d("NFC", "Wrong mime type: " + type);
            }

        } else if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {

            Tag tag = NfcIntent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            String[] techString = tag.getTechList();
            String searchedTech = Ndef.class.getName();
            for (String maybeTech : techString) {
                if (searchedTech.equals(maybeTech)) {
                    new NfcReadTask().execute(tag);
                    break;
                }
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.doctor_info);

        nfcAdapter=NfcAdapter.getDefaultAdapter(this);
        handleNfcIntent(getIntent());


        dbHelper=new DataLoader(context);
        dbHelper.open();

        medHistList=(ListView)findViewById(R.id.medHist);
        medHistList.setBackgroundColor(Color.WHITE);
        // The extra must hold a RotaEntry written as Serializable; its getters feed every view
        // below.
        patient=(RotaEntry)getIntent().getExtras().getSerializable("data");
        session=new OnePlanStorage(context);

        clientNameView=(TextView)findViewById(R.id.clientName);
        doctorNameView=(TextView)findViewById(R.id.doctorName);
        tel1Button=(Button)findViewById(R.id.tel1);
        tel2Button=(Button)findViewById(R.id.tel2);
        emergencyTelButton=(Button)findViewById(R.id.emergencyTel);
        docAddressButton=(Button)findViewById(R.id.docAddress);

        clientNameView.setText(patient.getClientName());
        doctorNameView.setText(patient.getDoctorName());

        tel1Button.setText(patient.getDoctorTel1());
        tel1Button.setTypeface(Typeface.createFromAsset(getAssets(), "font/Helvetica-Bold.ttf"));

        tel2Button.setText(patient.getDoctorTel2());
        tel2Button.setTypeface(Typeface.createFromAsset(getAssets(), "font/Helvetica-Bold.ttf"));

        emergencyTelButton.setText(patient.getDoctorEmergencyTel());
        emergencyTelButton.setTypeface(Typeface.createFromAsset(getAssets(), "font/Helvetica-Bold.ttf"));

        docAddressButton.setText(patient.getDoctorAddressLine1()+"\n"+patient.getDoctorAddressLine2());

        // Built from the same RotaEntry and used by NfcReadTask to act on a tapped tag.
        checkIn=new VisitClockManager(context, patient.getRotaId(), patient.getVisitCode(), patient.getStatus(), patient, this);

        // With no history the adapter is never set, so the list stays empty.
        if(patient.getMedicationHistory().size()>0){
            MedicationHistoryAdapter medAdapter=new MedicationHistoryAdapter(context, patient.getMedicationHistory(),
                    Typeface.createFromAsset(getAssets(), "font/Helvetica-Bold.ttf"), session.getStaffName());

            medHistList.setAdapter(medAdapter);
        }

        setupCallButtons();
    }



    private class NfcReadTask extends AsyncTask<Tag, Void, String> {

        // Decodes the whole payload of the tag's MIME record, which is the tag id
        private String readNdefText(NdefRecord ndefRecord) throws UnsupportedEncodingException {

            byte[] payload = ndefRecord.getPayload();
            // The test borrows the NDEF text-record rule, where bit 7 of the first byte selects
            // UTF-16. For example, a first byte of 0x41 gives 0x41 & 128 = 0, so the payload is
            // read as UTF-8, that first byte included.
            String textEncoding = ((payload[0] & 128) == 0) ? "UTF-8" : "UTF-16";

            return new String(payload, 0, payload.length, textEncoding);
        }

        protected String doInBackground(Tag... params) {

            // Null when the tag does not support NDEF.
            Ndef ndef = Ndef.get(params[0]);
            if (ndef == null) return null;

            // Reads the message cached when the tag was discovered, so no I/O with the tag happens
            // here.
            NdefMessage ndefMessage = ndef.getCachedNdefMessage();
            // An empty tag has no message.
            if (ndefMessage == null) return null;
            NdefRecord[] records = ndefMessage.getRecords();

            // The first MIME-media record that decodes wins; if decoding throws, the loop moves on
            // to the next record.
            for (NdefRecord record : records) {

                if (record.getTnf() == NdefRecord.TNF_MIME_MEDIA) {

                    try { return readNdefText(record); }
                    catch (UnsupportedEncodingException e) { Log.e("NFC", "Unsupported Encoding", e); }

                }
            }
            return null;
        }

        protected void onPostExecute(String result) {

            // A null result (no NDEF support, an empty tag or no MIME record) is dropped without
            // any message.
            if(result!=null){

                if (!patient.getStatus().equals("Completed")) checkIn.handleClockTap(result, patient.getClientName(), patient.getRotaFileId(), patient);
                else Toast.makeText(context, "This Service is complete", Toast.LENGTH_SHORT).show();
            }
        }
    }






    @Override
    public void onDestroy(){
        super.onDestroy();
        dbHelper.close();
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        handleNfcIntent(intent);

    }

    @Override
    public void onPause() {
        // nfcAdapter is null on a phone without NFC.
        if (nfcAdapter != null) disableNfcForeground(this, nfcAdapter);
        super.onPause();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Re-enabled on each resume to match the disable in onPause.
        if (nfcAdapter != null) enableNfcForeground(this, nfcAdapter);

    }
}
