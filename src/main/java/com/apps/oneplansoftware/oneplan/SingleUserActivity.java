/*
 * Shows one care visit and lets staff act on it. onCreate reads a RotaEntry from the launching
 * intent's "data" extra, fills the views, wires the buttons and builds the notes list. Most
 * buttons open another screen and pass it the same visit. A saved note is added to the visit and
 * to the local rota file, then posted in the background; if the post fails it is queued in
 * pendingNotes.txt. NFC tags and barcode scans both send the tag text to the server and, unless
 * the visit is "Completed", pass it to VisitClockManager.handleClockTap. A static flag on
 * VisitClockManager blocks further tech-discovered tag reads for ten seconds after each one.
 */
package com.apps.oneplansoftware.oneplan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

public class SingleUserActivity extends Activity{

    TextView patientNameTop;
    TextView patientNameBottom;
    TextView serviceStartTime;
    TextView serviceEndTime;
    TextView languageText;
    TextView religionText;
    TextView clientTelText;
    ListView notesList;
    /**
     * Holds the contents of the most recent barcode scan returned in onActivityResult.
     */
    String lastTagValue;
    Button markerButton;
    ImageButton historyButton;
    TextView serviceName;
    EditText messageBox;
    ImageButton scanButton;
    ImageButton incidentButton;
    /**
     * Created in onCreate before anything reads it. It supplies company number, user id, region,
     * staff name and the login token used by the listeners and network tasks.
     */
    OnePlanStorage storage;
    /**
     * Set from the intent in onCreate and replaced in onResume by the copy held in storage.
     * Listeners and tasks read this field when they run, so they always see the latest copy.
     */
    RotaEntry visit;
    private NfcAdapter nfcAdapter;
    /**
     * Shared five-slot buffer for the note being saved: rota id, timestamp, staff name, note text
     * and the type "5". Each save overwrites it.
     */
    String[] noteFields = new String[5];
    /**
     * Rows for the adapter built in onCreate, in the same five-slot layout as noteFields.
     */
    ArrayList<String[]> notes;
    TextView addressLine1;
    /**
     * Built in onCreate with the visit's rota id, visit code and status. Clock taps from both NFC
     * and barcode scans go through it.
     */
    VisitClockManager clockingManager;
    TextView linkupName;
    Button carePlanButton;
    Button riskButton;
    Button tasksButton;
    Button keySafeButton;
    Button saveButton;
    /**
     * Points at this activity. Listeners and tasks use it to build intents, dialogs and toasts,
     * and onDestroy clears it.
     */
    Context context = this;
    ImageView userImage;
    ImageButton marChartButton;
    private ScreenStateMonitor screenMonitor;
    private Handler mainHandler = new Handler();
    /**
     * Only used to schedule resetScanFlag, which is why resetScanFlag can clear all of its pending
     * callbacks without touching other work.
     */
    private Handler scanDelayHandler = new Handler();
    // re-allows tag scanning once the delay after a scan has passed
    private Runnable resetScanFlag = new Runnable() {
        @Override
        public void run() {

            // The flag is static, so it is shared with VisitClockManager and with any other screen
            // that reads it, not just this instance.
            VisitClockManager.clockEnabled = true;
            // Drops any reset still queued, so at most one delayed reset is ever pending on this
            // handler.
            scanDelayHandler.removeCallbacksAndMessages(null);

        }
    };
    /**
     * Needs visit, storage and the views looked up in onCreate (markerButton, historyButton,
     * scanButton, clientTelText, linkupName, incidentButton) to be set first. The remaining
     * buttons are looked up here before their listeners are attached.
     */
    private void setupClickListeners() {
        markerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                try {
                    // The four address lines are joined with spaces to form the geocoder query.
                    // Any failure in this block ends in the toast below, including an address the
                    // geocoder cannot match: a null result fails at getLatitude, and an empty list
                    // fails inside geocodeAddress.
                    Address address = geocodeAddress(visit.getAddressLine1() + " " + visit.getAddressLine2() + " "
                            + visit.getAddressLine3() + " " + visit.getAddressLine4());

                    double lat = address.getLatitude();
                    double lng = address.getLongitude();
                    // Builds a map URL with the coordinates and the client name in brackets as the
                    // pin label. For example, 51.5 and -0.1 for a client named Ann give
                    // "q=51.5,-0.1(Ann)". ACTION_VIEW hands the URL to whatever app handles it.
                    String geoUri = "http://maps.google.com/maps?q=" + lat + ","
                            + lng + "(" + visit.getClientName() + ")&iwloc=A&hl=es";
                    Intent i = new Intent(android.content.Intent.ACTION_VIEW,
                            Uri.parse(geoUri));
                    startActivity(i);
                } catch (Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "unknown address, please contact an administrator", Toast.LENGTH_SHORT).show();
                        }
                    });

                }
            }
        });

        historyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent i = new Intent(context, History.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("data", visit);
                i.putExtras(bundle);
                startActivity(i);
            }
        });
        scanButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Scanning is offered only when the visit's QR scan flag is the string "1". Any
                // other value, an empty string included, shows the toast instead.
                if (visit.getQrScanFlag().equals("1")) {
                    IntentIntegrator scanIntegrator = new IntentIntegrator(SingleUserActivity.this);
                    scanIntegrator.setPrompt("Scan");
                    scanIntegrator.setBeepEnabled(true);
                    // Limits the scanner to one-dimensional barcode formats. The result comes back
                    // through onActivityResult.
                    scanIntegrator.setDesiredBarcodeFormats(IntentIntegrator.ONE_D_CODE_TYPES);
                    // Uses the app's own capture screen with its orientation locked, rather than
                    // the library's default capture screen.
                    scanIntegrator.setCaptureActivity(CaptureActivityAnyOrientation.class);
                    scanIntegrator.setOrientationLocked(true);
                    scanIntegrator.setBarcodeImageEnabled(true);
                    scanIntegrator.initiateScan();
                } else {
                    Toast.makeText(context, "QR Scanning not active for this client", Toast.LENGTH_LONG).show();
                }
            }


        });

        clientTelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_CALL places the call directly, without going through the dialler. Without
                // call permission startActivity throws SecurityException, which is swallowed, so
                // the tap simply does nothing.
                Intent intent = new Intent(Intent.ACTION_CALL);
                intent.setData(Uri.parse("tel:" + visit.getClientTel()));
                try{
                    startActivity(intent);
                }catch (SecurityException e){

                }

            }
        });

        // A listener is attached only for call type "2" with an assigned linkup. This matches
        // onCreate, which greys out the name in every other case.
        if(visit.getCallType().equals("2") && !visit.getLinkupName().equals("Unassigned")){
            linkupName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checks the call type again against the current visit, which onResume may
                    // have replaced since the listener was attached.
                    if(visit.getCallType().equals("2")){
                        Intent intent = new Intent(Intent.ACTION_CALL);
                        intent.setData(Uri.parse("tel:" + visit.getLinkupTel()));
                        try{
                            startActivity(intent);
                        }catch (SecurityException e){

                        }
                    }



                }
            });
        }

        // These buttons are found here rather than in onCreate, so their fields stay null until
        // this method runs.
        tasksButton = (Button) findViewById(R.id.tasks);
        tasksButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent i = new Intent(context, TasksActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("data", visit);
                i.putExtras(bundle);
                startActivity(i);
            }
        });
        riskButton = (Button) findViewById(R.id.riskBut);
        riskButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Builds a query such as "company=12&staff=7&ref=north&c=305" and opens it in
                // CarePlanWebViewActivity. The care plan button below builds the same query for a
                // different page.
                String url = OnePlan.server + "/members/riskassingle.php?"
                        + "company=" + storage.getCompanyNumber() + "&"
                        + "staff=" + storage.getUserId()
                        + "&ref=" + storage.getRegion() + "&c=" + visit.getClientId();
                Intent intentOne = new Intent(context,
                        CarePlanWebViewActivity.class);
                Bundle bundleOne = new Bundle();
                bundleOne.putString("url", url);
                intentOne.putExtras(bundleOne);
                context.startActivity(intentOne);
            }
        });
        carePlanButton = (Button) findViewById(R.id.carePlanBut);
        carePlanButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String url = OnePlan.server + "/members/careplansingle.php?"
                        + "company=" + storage.getCompanyNumber() + "&"
                        + "staff=" + storage.getUserId()
                        + "&ref=" + storage.getRegion() + "&c=" + visit.getClientId();
                Intent intentOne = new Intent(context,
                        CarePlanWebViewActivity.class);
                Bundle bundleOne = new Bundle();
                bundleOne.putString("url", url);
                intentOne.putExtras(bundleOne);
                context.startActivity(intentOne);
            }
        });

        keySafeButton = (Button) findViewById(R.id.keysafe);
        keySafeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Shows a password prompt. The key safe number is revealed only after it is
                // checked.
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setMessage("Please Enter your password");
                alert.setTitle("Requesting keySafe");
                final EditText input = new EditText(context);
                input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                alert.setView(input);
                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The typed text must equal the stored login token exactly. A visit with
                        // an empty key safe value shows "No KeySafe Number" and sends no request.
                        if (input.getText().toString().equals(storage.getLoggedInToken())) {
                            if (!visit.getKeySafe().equals("")) {
                                Toast.makeText(context, "KeySafe Number Is " + visit.getKeySafe(), Toast.LENGTH_LONG).show();
                                // The request carries only company, user and rota id. Its reply
                                // does not change the screen.
                                new SingleUserActivity.RequestKeyTask().execute("");
                            } else {
                                Toast.makeText(context, "No KeySafe Number", Toast.LENGTH_LONG).show();


                            }
                        } else {
                            Toast.makeText(context, "Password Incorrect", Toast.LENGTH_SHORT).show();
                        }

                    }
                });
                alert.setCancelable(true);
                AlertDialog alertdialog = alert.create();
                alertdialog.show();

            }
        });



        incidentButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // This flag is static, so its value lives on across screens. It is set to false
                // before each launch of IncidentActivity.
                IncidentActivity.finishRequested = false;

                Intent intent = new Intent(context, IncidentActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("data", visit);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        marChartButton = (ImageButton) findViewById(R.id.mar_chart);
        marChartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, MedicationMain.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("data", visit);
                // Along with the visit, MedicationMain receives a "given" extra set to "1".
                bundle.putString("given", "1");

                i.putExtras(bundle);
                startActivity(i);



            }
        });

        saveButton = (Button) findViewById(R.id.savebutton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Calendar calendar = Calendar.getInstance();
                // The timestamp uses the device clock and the pattern year-month-day
                // hour:minute:second. It becomes the note's datetime both locally and on the
                // server.
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String formattedDate = df.format(calendar.getTime());

                messageBox = (EditText) findViewById(R.id.servmessage);
                // Fills the buffer in slot order: rota id, timestamp, staff name, text, then the
                // type "5".
                noteFields[0] = visit.getRotaId();
                noteFields[1] = formattedDate;
                noteFields[2] = storage.getStaffName();
                noteFields[3] = messageBox.getText().toString();
                // Replaces every "&" that does not start "&amp;" with "and". For example, "tea &
                // toast" becomes "tea and toast", while "&amp;" is kept as it is.
                noteFields[3] = noteFields[3].replaceAll("&(?!amp;)", "and");
                noteFields[4] = "5";

                // Hides the keyboard and moves focus to a dummy layout, so the cleared message box
                // does not keep focus.
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(messageBox.getWindowToken(), 0);
                LinearLayout ln = (LinearLayout) findViewById(R.id.dummy_id);
                ln.requestFocus();

                messageBox.setText("" );



                // Adds the note to the in-memory visit, so the list below shows it at once, and to
                // the rota file named "rota" plus the file id plus ".txt", so onResume's reload
                // keeps it.
                visit.addNote(storage.getStaffName(), noteFields[3], noteFields[1], "5");
                storage.addNote(visit.getRotaId(), "rota" + visit.getRotaFileId() + ".txt", storage.getStaffName(), noteFields[3], noteFields[1], "5");

                // Rebuilds the rows from the visit's notes in the adapter's layout: rota id, third
                // field, first field, second field, fourth field. Entries whose third field reads
                // "No Notes" are left out.
                ArrayList<String[]> noteList = new ArrayList<>();
                for (int i = 0; i < visit.getNotes().size(); i++){
                    String[] data = {visit.getRotaId(), visit.getNotes().get(i)[2], visit.getNotes().get(i)[0], visit.getNotes().get(i)[1], visit.getNotes().get(i)[3]};
                    if (!data[1].equals("No Notes")){
                        noteList.add(data);
                    }

                }
                // The adapter is replaced only when at least one row exists. With no rows, the
                // list keeps its current adapter.
                if (noteList.size() > 0){
                    NotesListAdapter adapter = new NotesListAdapter(context, noteList, Typeface.createFromAsset(getAssets(), "font/Helvetica-Bold.ttf"), storage.getStaffName());
                    notesList.setAdapter(adapter);

                }

                Toast.makeText(context, "Note Added", Toast.LENGTH_LONG).show();


                // The task gets its own copy of noteFields, which the next save overwrites.
                new SendNoteTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, noteFields.clone());
            }

            // Posts one note to the server off the main thread. The UI has already shown the note
            // before this task starts.
            private class SendNoteTask extends AsyncTask<String, Void, String> {

                private String[] note;

                protected void onPreExecute() {

                }

                @Override
                protected String doInBackground(String... params) {
                    // Keeps the cloned fields so onPostExecute can queue the same note if sending
                    // fails.
                    note = params;
                    try {
                        String result = "";
                        final String server = OnePlan.server + "/ob/app/receivenote.php";

                         Calendar calendar = Calendar.getInstance();
                        SimpleDateFormat dr = new SimpleDateFormat("HH:mm");
                        String date = dr.format(calendar.getTime());

                        URL url = new URL(server);
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setRequestMethod("POST");
                        conn.setDoOutput(true);
                        // Allows five seconds each to connect and to read. A timeout throws and
                        // ends in "false".
                        conn.setConnectTimeout(5000);
                        conn.setReadTimeout(5000);
                        conn.connect();

                        DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                        // Sends a form-style body with company, staff, rota id, the note timestamp
                        // and the URL-encoded note text. For example,
                        // "cnumber=12&idstaff=7&idrota=99&datetime=<timestamp>&note=tea%20and%20toast".
                        wr.writeBytes("cnumber=" + storage.getCompanyNumber() +
                                "&idstaff=" + storage.getUserId() +
                                "&idrota=" + visit.getRotaId() +
                                "&datetime=" + note[1] +
                                "&note=" + Uri.encode(note[3]));
                        // When the status is not 200, the body is not read and the result stays an
                        // empty string.
                        int HttpResult = conn.getResponseCode();
                        if (HttpResult == HttpURLConnection.HTTP_OK) {
                            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                            String line;
                            while ((line = reader.readLine()) != null) {
                                result += (line);

                            }
                        }
                        return result;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return "false";
                    }

                }

                protected void onPostExecute(String result) {

                    // Only the exact reply "success" counts as sent. An empty reply, "false" after
                    // an exception, or any other text queues the note and shows the offline toast.
                    if (result.equals("success")) {

                    } else {

                        savePendingNote(note);

                        Toast.makeText(getApplicationContext(), "No Internet, note will be sent when the connection is restored", Toast.LENGTH_LONG).show();
                    }
                }

            }
        });
    }

    /**
     * Routes NDEF tags with the app's MIME type to this activity while it is in the foreground.
     * The pending intent relaunches the same activity class with SINGLE_TOP, so the running
     * instance receives the tag in onNewIntent instead of a new instance being created.
     */
    public static void enableNfcForeground(Activity activity, NfcAdapter adapter) {
        Intent intent = new Intent(activity.getApplicationContext(), activity.getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Uses request code 0 and no flags.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                activity.getApplicationContext(), 0, intent, 0);

        IntentFilter[] filters = new IntentFilter[1];
        // The tech list is empty, so only the MIME filter above decides which tags are dispatched
        // here.
        String[][] techList = new String[][]{};

        filters[0] = new IntentFilter();
        filters[0].addAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
        filters[0].addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filters[0].addDataType("application/vnd.apps.oneplan");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            // The MIME type is a fixed string, so the checked exception is wrapped in an unchecked
            // one rather than declared.
            throw new RuntimeException("Check your mime type.");
        }

        // The platform accepts this call only from the main thread while the activity is resumed,
        // which is why onResume calls it.
        adapter.enableForegroundDispatch(activity, pendingIntent, filters, techList);
    }

    public static void disableNfcForeground(Activity activity, NfcAdapter adapter) {
        // Must run before the activity finishes pausing, so onPause calls it before super.onPause.
        adapter.disableForegroundDispatch(activity);

    }
    /**
     * Stores a failed note for sending later. The pieces are concatenated into the same body that
     * SendNoteTask posts, field for field.
     */
    public void savePendingNote(String[] note) {
        String[] data = new String[]{
                "cnumber=" + storage.getCompanyNumber(),
                "&idstaff=" + storage.getUserId(),
                "&idrota=" + visit.getRotaId(),
                "&datetime=" + note[1],
                "&note=" + Uri.encode(note[3]),};

        StringBuilder sb = new StringBuilder();
        for (String value : data) {
            sb.append(value);
        }
        // A "|" is written after the body before it is passed to storage.writeFile.
        sb.append("|");
        storage.writeFile(sb.toString(), "pendingNotes.txt");
    }
    /**
     * Geocodes free text and returns the first match. It returns null when the geocoder returns
     * null or throws IOException.
     */
    public Address geocodeAddress(String strAddress) {

        Geocoder coder = new Geocoder(this);

        List<Address> address;
        try {
            // Asks for up to five matches but uses only the first.
            address = coder.getFromLocationName(strAddress, 5);
            if (address == null) {
                return null;
            }
            Address location = address.get(0);
            return location;
        } catch (IOException e) {
            // The geocoder throws IOException when its lookup cannot be completed, for example
            // when the network or service is unavailable.
            return null;
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the receiver registered in onCreate.
        screenMonitor.unregister();
        context = null;
        // Dismisses the clocking dialog if it is still showing, so it does not outlive the
        // activity's window.
        if (clockingManager.progressDialog != null && clockingManager.progressDialog.isShowing()) {
            clockingManager.progressDialog.dismiss();
        }
        finish();
    }
    @Override
    protected void onNewIntent(Intent intent) {

        // Foreground dispatch delivers tags here because of the SINGLE_TOP intent built in
        // enableNfcForeground.
        handleNfcIntent(intent);
    }

    /**
     * Called with the launch intent from onCreate and with each new intent from onNewIntent. An
     * intent with any other action is ignored.
     */
    public void handleNfcIntent(Intent intent) {
        String action = intent.getAction();
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {

            String type = intent.getType();
            if ("application/vnd.apps.oneplan".equals(type)) {

                Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                // The MIME-matched NDEF path starts a read without checking or setting the
                // ten-second scan flag.
                new ReadTagTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, tag);


            } else {
                Log.d("NFC", "Wrong mime type: " + type);
            }


        } else if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {

            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            // Reads the tag only if its tech list includes the Ndef class name.
            String[] techList = tag.getTechList();
            String searchedTech = Ndef.class.getName();

            for (String tech : techList) {
                if (searchedTech.equals(tech)) {

                    // The first tag sets the flag to false and schedules a reset for 10000 ms
                    // later. For example, a second tag two seconds later gets "Cannot scan yet",
                    // while one twelve seconds later is read.
                    if (VisitClockManager.clockEnabled){

                        VisitClockManager.clockEnabled = false;
                        scanDelayHandler.postDelayed(resetScanFlag, 10000);
                        new ReadTagTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, tag);

                    }else{
                        Toast.makeText(context, "Cannot scan yet", Toast.LENGTH_SHORT).show();
                    }


                    // Stops after the first matching tech entry, so one tag never starts more than
                    // one read.
                    break;
                }
            }
        }
    }

    /**
     * Pulls text from a tag off the main thread. The result is null when the tag has no NDEF
     * support, no message, or no usable MIME record.
     */
    private class ReadTagTask extends AsyncTask<Tag, Void, String> {


        @Override
        protected String doInBackground(Tag... params) {
            Tag tag = params[0];

            // Ndef.get returns null for tags that do not support NDEF.
            Ndef ndef = Ndef.get(tag);
            if (ndef == null) {

                return null;
            }

            // Uses the message read when the tag was discovered, so no connection to the tag is
            // opened.
            NdefMessage ndefMessage = ndef.getCachedNdefMessage();
            // An empty tag has no message.
            if (ndefMessage == null) {
                return null;
            }

            NdefRecord[] records = ndefMessage.getRecords();
            for (NdefRecord ndefRecord : records) {
                // Returns the text of the first MIME-media record. Records of other types are
                // skipped.
                if (ndefRecord.getTnf() == NdefRecord.TNF_MIME_MEDIA) {
                    try {
                        return readNdefText(ndefRecord);
                    } catch (UnsupportedEncodingException e) {
                        // After an encoding failure the loop goes on to the next MIME record. Java
                        // platforms support both UTF-8 and UTF-16.
                        Log.e("NFC", "Unsupported Encoding", e);
                    }
                }
            }

            return null;
        }

        /**
         * Chooses the character set from the top bit of the first payload byte.
         */
        private String readNdefText(NdefRecord record) throws UnsupportedEncodingException {
            byte[] payload = record.getPayload();

            // The value is masked with 128. For example, a first byte of 65 gives 65 & 128 = 0, so
            // UTF-8 is used; a first byte of 200 gives 128, so UTF-16 is used.
            String textEncoding = ((payload[0] & 128) == 0) ? "UTF-8" : "UTF-16";

            // Decodes the whole payload from offset 0, so the first byte is part of the returned
            // text.
            return new String(payload, 0, payload.length, textEncoding);
        }

        @Override
        protected void onPostExecute(String result) {

            if (result != null) {

                // The tag text is always reported to the server, even for a completed visit. Only
                // the clock tap is skipped for a completed visit.
                new ScanNfcTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, result);

                if (!visit.getStatus().equals("Completed")) {
                    clockingManager.handleClockTap(result, visit.getClientName(), visit.getRotaFileId(), visit);


                } else {
                    Toast.makeText(context, "This Service is complete", Toast.LENGTH_SHORT).show();
                }
            }
        }

    }

    @Override
    protected void onPause() {
        // nfcAdapter is null on a phone without NFC.
        if (nfcAdapter != null)
            disableNfcForeground(this, nfcAdapter);
        // Foreground dispatch is turned off before the superclass pause runs.
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Returns null for request codes that do not belong to the scanner integration. Those
        // results reach the "Tag is empty" toast.
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

        if (scanningResult != null) {


           // Contents are null when the scan was cancelled. In that case nothing happens and no
           // toast is shown.
           if(scanningResult.getContents() != null) {

               lastTagValue = scanningResult.getContents();

               // Follows the same steps as a tag read in ReadTagTask: report the text to the
               // server, then clock in or out unless the visit is completed.
               new SingleUserActivity.ScanNfcTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, lastTagValue);

               if (!visit.getStatus().equals("Completed")) {
                   clockingManager.handleClockTap(lastTagValue, visit.getClientName(), visit.getRotaFileId(), visit);


               } else {
                   Toast.makeText(context, "This Service is complete", Toast.LENGTH_SHORT).show();
               }

           }

        } else {
            Toast.makeText(this, "Tag is empty", Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
// Reloads the entry from its rota file by rota id, so the listeners and tasks use whatever storage
// now holds. The views filled in onCreate are not refreshed here.
visit = storage.findItem(visit.getRotaId(), "rota" + visit.getRotaFileId() + ".txt");

        if (nfcAdapter != null)
            enableNfcForeground(this, nfcAdapter);
        // The static flag is cleared before finishing, so the request it carries is acted on by
        // this resume only.
        if (MainLoginActivity.closeVisitScreens == true) {
            MainLoginActivity.closeVisitScreens = false;

            this.finish();

        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.single_user);
        // Registered here and unregistered in onDestroy.
        screenMonitor = new ScreenStateMonitor(context);
        screenMonitor.register();
        notes = new ArrayList<String[]>();

        Typeface face = Typeface.createFromAsset(getAssets(),
                "font/Helvetica-Bold.ttf");
        Bundle extras = getIntent().getExtras();

        storage = new OnePlanStorage(context);
        // The launching intent must carry a serialized RotaEntry under "data". Every later step
        // reads it.
        this.visit = (RotaEntry) extras.getSerializable("data");


        // Needs storage-independent visit fields and this activity, so it is created right after
        // the visit is read.
        clockingManager = new VisitClockManager(context, visit.getRotaId(),
                visit.getVisitCode(), visit.getStatus(), visit, this);

        TextView addLabel = (TextView) findViewById(R.id.add_label);

        patientNameTop = (TextView) findViewById(R.id.patent_name2);
        patientNameTop.setText(visit.getClientName());
        patientNameTop.setTypeface(face);

        patientNameBottom = (TextView) findViewById(R.id.patent_name3);
        patientNameBottom.setText(visit.getClientName());
        patientNameBottom.setTypeface(face);

        serviceStartTime = (TextView) findViewById(R.id.serviceStime);
        serviceStartTime.setText(visit.getStartTime());

        serviceEndTime = (TextView) findViewById(R.id.serviceEtime);
        serviceEndTime.setText(visit.getEndTime());

        languageText = (TextView) findViewById(R.id.language);
        languageText.setText(visit.getLanguage());

        religionText = (TextView) findViewById(R.id.religion);
        religionText.setText(visit.getReligion());

        notesList = (ListView) findViewById(R.id.notesList);
        notesList.setBackgroundColor(Color.WHITE);
        noteFields[0] = "No Notes";

        markerButton = (Button) findViewById(R.id.markerBut);
        addressLine1 = (TextView) findViewById(R.id.addressLine1);
        // Displays the four address lines on separate lines. The marker button geocodes the same
        // lines joined with spaces.
        addressLine1.setText(visit.getAddressLine1() + "\n" + visit.getAddressLine2() + "\n" + visit.getAddressLine3() + "\n" + visit.getAddressLine4());

        historyButton = (ImageButton) findViewById(R.id.history);

        scanButton = (ImageButton) findViewById(R.id.scan_button);
        serviceName = (TextView) findViewById(R.id.servicename);
        serviceName.setText(visit.getServiceName());
        messageBox = (EditText) findViewById(R.id.servmessage);
        // Keeps the keyboard closed on entry by hiding it and giving focus to the dummy layout.
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(messageBox.getWindowToken(), 0);
        LinearLayout ln = (LinearLayout) findViewById(R.id.dummy_id);
        ln.requestFocus();
        incidentButton = (ImageButton) findViewById(R.id.incident_button);

        linkupName = (TextView) findViewById(R.id.linkup_name);
        // Call type "2" shows the linkup name, greyed out when it is "Unassigned". Any other type
        // shows "Single Call", also greyed out.
        if (visit.getCallType().equals("2")) {
            linkupName.setText(visit.getLinkupName());
            if (visit.getLinkupName().equals("Unassigned")) {
                linkupName.setTextColor(getResources().getColor(R.color.darkbg));

            }

        } else {
            linkupName.setText("Single Call");
            linkupName.setTextColor(getResources().getColor(R.color.darkbg));
        }

        clientTelText = (TextView) findViewById(R.id.clientTel);
        clientTelText.setText(visit.getClientTel());
        
        userImage = (ImageView) findViewById(R.id.user_img);
        // Any gender value other than "Female" gets the male icon.
        if (visit.getGender().equals("Female")){
            userImage.setImageResource(R.drawable.female_icon);
        } else {
            userImage.setImageResource(R.drawable.male_icon);
        }



        // Runs after the fields it reads have been set above.
        setupClickListeners();


        // Read after the listeners are wired; onResume and onPause check it for null before using
        // it.
        nfcAdapter = NfcAdapter.getDefaultAdapter(getApplicationContext());
        // Handles a tag that launched this screen. For a normal launch the action matches neither
        // NFC branch and nothing happens.
        handleNfcIntent(getIntent());

        // Builds the initial rows in the same layout the save button uses, skipping entries whose
        // first field reads "No Notes".
        for (int i = 0; i < visit.getNotes().size(); i++) {

            if(!visit.getNotes().get(i)[0].equals("No Notes")) {

                String[] data = {visit.getRotaId(), visit.getNotes().get(i)[2], visit.getNotes().get(i)[0], visit.getNotes().get(i)[1], visit.getNotes().get(i)[3]};
                notes.add(data);
            }

        }


        // Sets the adapter even when there are no rows, unlike the save path.
        NotesListAdapter adapter = new NotesListAdapter(context, notes, Typeface.createFromAsset(getAssets(), "font/Helvetica-Bold.ttf"), storage.getStaffName());
        notesList.setAdapter(adapter);


    }



    /**
     * Posts a tag or barcode text for the visit. It returns the reply text, or "false" on a
     * non-200 status or any exception.
     */
    private class ScanNfcTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {

        }
        protected String doInBackground(String... params) {
            try {
                String result = "";
                final String server = OnePlan.server + "/ob/app/scanNFC.php";

                URL url = new URL(server);


                HttpURLConnection conn = (HttpURLConnection) url
                        .openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                // Allows four seconds to connect and ten seconds to read.
                conn.setConnectTimeout(4000);
                conn.setReadTimeout(10000);

                DataOutputStream wr = new DataOutputStream(
                        conn.getOutputStream());
                // Sends company, user, rota id and the URL-encoded tag text. For example,
                // "cnumber=12&iduser=7&idrota=99&tag=ABC".
                wr.writeBytes("cnumber=" + storage.getCompanyNumber()
                        + "&iduser=" + storage.getUserId() + "&idrota="
                        + visit.getRotaId() + "&tag=" + Uri.encode(params[0]));
                int HttpResult = conn.getResponseCode();
                if (HttpResult == HttpURLConnection.HTTP_OK) {

                    BufferedReader reader = new BufferedReader(

                            new InputStreamReader(conn.getInputStream()));

                    String line;
                    while ((line = reader.readLine()) != null) {
                        result += (line);

                    }

                } else {
                    // Unlike SendNoteTask, a non-200 status returns "false" here rather than an
                    // empty string.
                    return "false";
                }
                return result;
            } catch (MalformedURLException e) {
                e.printStackTrace();

                return "false";
            } catch (IOException e) {
                e.printStackTrace();

                return "false";
            }

            catch (Exception e) {
                e.printStackTrace();

                return "false";
            }
        }




        protected void onPostExecute(String result) {

            if (result.equals("success")) {


            } else {


            }
        }

    }

    /**
     * Records a key safe request for this visit after the password check in the key safe dialog.
     */
    private class RequestKeyTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {

        }

        protected String doInBackground(String... params) {
            try {
                String result = "";
                final String server = OnePlan.server + "/ob/app/requestKey.php";
                URL url = new URL(server);
                HttpURLConnection conn = (HttpURLConnection) url
                        .openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.connect();

                DataOutputStream wr = new DataOutputStream(
                        conn.getOutputStream());
                // Sends only company, user and rota id, with no key safe value.
                wr.writeBytes("cnumber=" + storage.getCompanyNumber()
                        + "&iduser=" + storage.getUserId() + "&idrota="
                        + visit.getRotaId());
                int HttpResult = conn.getResponseCode();
                // A non-200 status leaves the result as an empty string. Only an exception yields
                // "false".
                if (HttpResult == HttpURLConnection.HTTP_OK) {

                    BufferedReader reader = new BufferedReader(

                            new InputStreamReader(conn.getInputStream()));

                    String line;
                    while ((line = reader.readLine()) != null) {
                        result += (line);

                    }

                }
                return result;
            } catch (Exception e) {
                e.printStackTrace();
                return "false";
            }

        }

        protected void onPostExecute(String result) {

            if (result.equals("success")) {


            } else {


            }
        }

    }
}
