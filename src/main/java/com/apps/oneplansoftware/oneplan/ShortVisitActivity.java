/*
 * Ends a visit early. The staff member types a reason and signs, and the sign button then saves
 * the note locally, uploads it, marks the rota entry complete, resets the stored clock state and
 * sends a clock-out request. NoteUploadTask and ClockOutTask post to the server on the thread
 * pool. When the reply is not "success" they write pipe-terminated records to pending files, and a
 * failed clock-out also schedules offline sync. The click handler fills the shared noteFields and
 * signature fields, and the tasks read them later. After clock-out the activity finishes and sets
 * MainLoginActivity.closeVisitScreens so the rota screen closes when it resumes.
 */
package com.apps.oneplansoftware.oneplan;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ShortVisitActivity extends Activity {
    RotaEntry service;
    SignatureView signatureView;
    /**
     * signature holds the HTML encoding from SignatureView, taken at tap time. NoteUploadTask and
     * savePendingNote send it as the sig parameter.
     */
    String signature, clientName;
    Button signButton;
    EditText notesField;
    OnePlanStorage dataStore;
    TextView clientNameView;
    Context context = this;
    public ProgressDialog progressDialog;
    private ScreenStateMonitor screenMonitor;
    /**
     * clockTime starts as the "rt" extra and is stored as the local clock-out time. ClockOutTask
     * then overwrites it with the current HH:mm, and that new value is what a pending clock-out
     * record saves.
     */
    String serviceId, clockTime;
    private String clockOutRotaId;
    private String action;

    /**
     * Must run after onCreate has assigned the views, service and dataStore, because the listener
     * reads all of them when tapped.
     */
    private void setupSignButton()
    {
        signButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A reason is required. With an empty field nothing is saved or sent, and only the
                // toast below appears.
                if (!notesField.getText().toString().isEmpty()) {
                    signature = signatureView.getEncodedHtml();

                    Calendar cal = Calendar.getInstance();

                    // The note carries a full date and time with seconds, while the clock requests
                    // below send only HH:mm.
                    String noteTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(cal.getTime());
                    // Slots of noteFields: 0 is the rota id, 1 the timestamp, 2 the staff name, 3
                    // the note text, 4 the type code "5", and 5 a query suffix appended after the
                    // encoded note.
                    noteFields[0] = service.getRotaId();
                    noteFields[1] = noteTime;
                    noteFields[2] = dataStore.getStaffName();
                    // The lookahead replaces only an ampersand not followed by "amp;". So "tea &
                    // toast" becomes "tea and toast", while "&amp;" is left as it is.
                    noteFields[3] = "Short Visit Note: " + notesField.getText().toString().replaceAll("&(?!amp;)", "and"); //Swaps & for and
                    noteFields[4] = "5";
                    // This suffix begins with "&" and is appended unencoded after the note, so it
                    // adds notify and idclient parameters to the request body.
                    noteFields[5] = "&notify=1&idclient=" + service.getClientId(); // <<--- NOTE FLAG

                    if (notesField.getText().toString().isEmpty())
                    {
                        noteFields[3] = noteFields[3] + "No note entered";
                    }
                    // The note goes both into the in-memory entry and into the rota file named
                    // from the file id; for example, file id 3 gives rota3.txt.
                    service.addNote(dataStore.getStaffName(), noteFields[3], noteFields[1], "5");
                    dataStore.addNote(service.getRotaId(), "rota" + service.getRotaFileId() + ".txt", dataStore.getStaffName(), noteFields[3], noteFields[1], "5");
                    Toast.makeText(context, "Note Added", Toast.LENGTH_LONG).show();
                    // Running on THREAD_POOL_EXECUTOR lets the upload run alongside ClockOutTask
                    // instead of waiting behind it on AsyncTask's serial executor.
                    new NoteUploadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, noteFields);

                    androidx.appcompat.app.AlertDialog.Builder alertDialog = new androidx.appcompat.app.AlertDialog.Builder(context);
                    alertDialog.setMessage("You have been clocked out");
                    alertDialog.setTitle(clientName);

                    alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alertDialog.setCancelable(true);
                    androidx.appcompat.app.AlertDialog alertDialog2 = alertDialog.create();
                    alertDialog2.show();
                    // Completion is recorded locally before the server is contacted, so the visit
                    // reads complete even if the clock-out request fails. clockTime here is still
                    // the "rt" extra, because ClockOutTask has not started yet.
                    dataStore.setStatus(serviceId, "rota" + service.getRotaFileId() + ".txt", "Complete");
                    dataStore.setClockOutTime(serviceId, "rota" + service.getRotaFileId() + ".txt", clockTime);
                    // Resets the saved clock state to its not-clocked-in, not-signed values.
                    dataStore.saveClockState("Not Clocked In", "Not Clocked In", "Not Clocked In", "Not Clocked In", "Not Clocked In", "Not Clocked In", "Not Signed", "Not Done", "false");

                    new ClockOutTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "ClockOut", "");
                    // Disabling the button stops a second tap from adding a duplicate note and a
                    // second clock-out.
                    signButton.setEnabled(false);

                } else {
                    Toast.makeText(context, "Please add a reason for leaving early", Toast.LENGTH_LONG).show();
                }
            }
        });
    }
    /**
     * Writes one record with the same fields as the clock-out request body, ending in "|" so that
     * records can be split apart.
     */
    public void savePendingClockout(String clientNumber, String staffId, String sid, String clockTime)
    {
        String dataLine = ""
                + "cnumber=" + clientNumber
                + "&iduser=" + staffId
                + "&idrota=" + sid
                + "&time=" + clockTime
                + "|";
        dataStore.writeFile(dataLine,"pendingClockout.txt");
    }
    /**
     * Reads noteFields and signature as they are when called and builds the same body
     * NoteUploadTask sends, ending in "|".
     */
    public void savePendingNote()
    {
        String dataLine = ""
                + "cnumber=" + dataStore.getCompanyNumber()
                + "&idstaff=" + dataStore.getUserId()
                + "&idrota=" + noteFields[0]
                + "&datetime=" + noteFields[1]
                + "&note=" + Uri.encode(noteFields[3]) + noteFields[5]
                + "&sig=" + signature
                + "|";
        dataStore.writeFile(dataLine,"pendingNotes.txt");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.short_visit);
        screenMonitor = new ScreenStateMonitor(context);
        screenMonitor.register();
        Bundle extras = getIntent().getExtras();
        service = (RotaEntry)extras.getSerializable("service");
        serviceId = extras.getString("sid");
        clockTime = extras.getString("rt");
        clientName = extras.getString("un");
        clientNameView = (TextView)findViewById(R.id.sv_client_name);
        clientNameView.setText(service.getClientName());
        progressDialog = new ProgressDialog(context);
        dataStore = new OnePlanStorage(context);
        signatureView = new SignatureView(this, null);
        notesField = (EditText)findViewById(R.id.sv_notes);

        LinearLayout mContent = (LinearLayout) findViewById(R.id.sv_signature_view);
        signButton = (Button) findViewById(R.id.sv_sign);

        mContent.addView(signatureView, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        setupSignButton();
    }

    /**
     * Dismissing a dialog that is still showing keeps it from staying attached to the destroyed
     * window. The monitor registered in onCreate is unregistered here.
     */
    public void onDestroy()
    {
        super.onDestroy();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        screenMonitor.unregister();
        finish();
    }

    /* Start of Data Send Tasks*/
    private String[] noteFields = new String[6];
    /**
     * Returns the response body on HTTP 200, an empty string on any other status and "false" on an
     * exception. onPostExecute treats anything other than "success" as a failure and queues the
     * note in pendingNotes.txt.
     */
    private class NoteUploadTask extends AsyncTask<String, Void, String>
    {
        @Override
        protected String doInBackground(String... params) {
            String finalResult = "";
            // Send data
            try {

                Calendar cal = Calendar.getInstance(); // creates calendar
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                String noteTime = sdf.format(cal.getTime());

                String ref = "";
                // A null suffix adds nothing to the body instead of the text "null".
                if (noteFields[5] != null)
                {
                    ref = noteFields[5];
                }


                // Defined URL  where to send data
                URL url = new URL(OnePlan.server + "/ob/app/receivenote.php");

                // Send POST data request
                String data = "cnumber=" + dataStore.getCompanyNumber()
                        + "&idstaff=" + dataStore.getUserId()
                        + "&idrota=" + noteFields[0]
                        + "&datetime=" + noteFields[1]
                        + "&note=" + Uri.encode(noteFields[3]) + ref
                        + "&sig=" + signature;

                // Send POST data request
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                // Each phase waits at most 5 seconds, so a dead connection ends in the catch and
                // the note is queued.
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.connect();
                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                wr.writeBytes(data);

                int responseCode = conn.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder response = new StringBuilder();
                    String line;

                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }

                    finalResult = response.toString();
                }
            } catch (Exception e) {
                finalResult = "false";
                e.printStackTrace();
            }

            return finalResult;
        }

        protected void onPreExecute(){

        }

        @Override
        protected void onPostExecute(String result) {
            if (!result.equals("success")) {
                //save to file as pending
                savePendingNote();

            }
        }
    }

    /**
     * params[0] picks the endpoint: "ClockOut", "ClockIn" or "ClockOutAuto". params[1] is sent
     * only for ClockOutAuto. In the shown code this task is only started with "ClockOut" and an
     * empty string.
     */
    private class ClockOutTask extends AsyncTask<String, Void, String>
    {
        @Override
        protected String doInBackground(String... params) {
            String finalResult = "false";
            // Send data
            try {
                Calendar cal = Calendar.getInstance(); // creates calendar
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                // Overwrites the shared clockTime field, so a pending record written in
                // onPostExecute holds the time the request was attempted.
                clockTime = sdf.format(cal.getTime());

                action = params[0];
                clockOutRotaId = params[1];


                // Define URL  where to send data
                URL url;

                String data = "";

                if (params[0].equals("ClockOutAuto")) {
                    url = new URL(OnePlan.server + "/ob/app/clockinoutauto.php");
                    // Send POST data request
                    data += "cnumber=" + dataStore.getCompanyNumber()
                            + "&iduser=" + dataStore.getUserId()
                            + "&idrota=" + serviceId
                            + "&time=" + clockTime
                            + "&clockoutrotaid=" + params[1];

                }
                else if (params[0].equals("ClockIn")) {
                    url = new URL(OnePlan.server + "/ob/app/clockin.php");
                    // Send POST data request
                    data += "cnumber=" + dataStore.getCompanyNumber()
                            + "&iduser=" + dataStore.getUserId()
                            + "&idrota=" + serviceId
                            + "&time=" + clockTime;
                }
                else if (params[0].equals("ClockOut")){
                    url = new URL(OnePlan.server + "/ob/app/clockout.php");
                    // Send POST data request
                    data += "cnumber=" + dataStore.getCompanyNumber()
                            + "&iduser=" + dataStore.getUserId()
                            + "&idrota=" + serviceId
                            + "&time=" + clockTime;

                }
                else {
                    // Any other action leaves url null. The exception from openConnection is then
                    // caught below and the task returns "false".
                    url = null;
                }

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                // Connecting may take up to 3 seconds and reading up to 6, after which the
                // clock-out falls back to the pending file.
                conn.setConnectTimeout(3000);
                conn.setReadTimeout(6000);
                conn.connect();
                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                wr.writeBytes(data);

                int responseCode = conn.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder response = new StringBuilder();
                    String line;

                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }

                    finalResult = response.toString();
                }
            } catch (Exception e) {
                finalResult = "false";
            }

            return finalResult;
        }

        /**
         * The dialog cannot be cancelled, so the user waits for the result; onPostExecute
         * dismisses it.
         */
        protected void onPreExecute(){
            progressDialog.setTitle("Loading");
            progressDialog.setMessage("Do Not Scan while loading...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(String result) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // The location is requested whatever the clock-out result, and is sent only once a
            // usable fix comes back.
            LocationHelper.requestLocation(context, new LocationHelper.LocationCallback() {
                @Override
                public void onLocationFound(LocationHelper.LocationFix fix) {
                    // Both coordinates must be nonzero. For example, latitude 0 with longitude
                    // -1.5 is treated as no fix and nothing is sent.
                    boolean validFix = (fix.latitude != 0) & (fix.longitude != 0);
                    if (validFix)
                    {
                        String data = "cnumber=" + dataStore.getCompanyNumber() + "&idstaff=" + dataStore.getUserId() +
                                "&long=" + fix.longitude +
                                "&lat=" + fix.latitude +
                                "&idrota=" + service.getRotaId();
                        new MainRota.SendLocationTask().execute(data);
                    }
                }
            });

            if (result.equals("success"))
            {
                Toast.makeText(context, "Successfully clocked out",Toast.LENGTH_LONG).show();
            }
            else
            {
                // The clock-out is kept in pendingClockout.txt with the time from doInBackground,
                // and a sync is scheduled to send it later.
                OfflineSyncScheduler syncScheduler = new OfflineSyncScheduler(context);
                savePendingClockout(dataStore.getCompanyNumber(), dataStore.getUserId(), serviceId, clockTime);
                syncScheduler.schedulePendingClocks();
                Toast.makeText(context, "Successfully clocked out, unable to send clock out to office due to poor signal",Toast.LENGTH_LONG).show();
            }
            ((Activity)context).finish();
            MainLoginActivity.closeVisitScreens = true;
        }
    }
    /* End of Data Send Tasks*/
}
