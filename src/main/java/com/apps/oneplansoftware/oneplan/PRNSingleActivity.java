/*
 * Shows a single medication passed in as a String[] extra, collects a drawn signature, an
 * administration type and an optional note, and posts them to receiveMed.php with type 2. The
 * medication payload is a JSON array built in the sign handler and kept in sendData, which
 * savePendingChart reuses. After the send the rota is marked signed locally whatever the result.
 * When the reply is not exactly "success", the form is written to pendingMarCharts.txt and an
 * OfflineSyncScheduler retry is scheduled, and then the activity finishes.
 */
package com.apps.oneplansoftware.oneplan;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;

public class PRNSingleActivity extends Activity {
    OnePlanStorage storage;
    Context context = this;
    private DataLoader dbHelper;

    SignatureView signatureView;
    /**
     * date and time are filled in by SendPrnChartTask before the request, and savePendingChart
     * reads them afterwards.
     */
    String signatureData, signatureImage, date, time, givenBy;
    RotaEntry service;
    TextView medNameView, dosageView, amountView, clientNameView, dobView, descView;
    EditText notesField;
    Button signButton;
    Spinner adminSpinner;
    String[] meds;
    String sendData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.prn_chart);

        dbHelper = new DataLoader(context);
        dbHelper.open();

        adminSpinner = (Spinner) findViewById(R.id.admin_type2);

        Bundle data = getIntent().getExtras();
        service = (RotaEntry) data.getSerializable("service");
        givenBy = data.getString("given");
        // The array must hold at least seven entries: 0, 1 and 2 fill the name, dosage and amount
        // views, 5 is sent in the meds JSON, and 6 is the description.
        meds = (String[]) data.getSerializable("med");

        medNameView = (TextView) findViewById(R.id.mc_name);
        dosageView = (TextView) findViewById(R.id.mc_dosage);
        amountView = (TextView) findViewById(R.id.mc_amount);
        clientNameView = (TextView) findViewById(R.id.mc_client_name);
        dobView = (TextView) findViewById(R.id.mc_dob);
        descView = (TextView) findViewById(R.id.mc_desc);

        medNameView.setText(meds[0]);
        dosageView.setText(meds[1]);
        amountView.setText(meds[2]);
        clientNameView.setText(service.getClientName());
        dobView.setText("dob: " + service.getDob());

        // The description is compared with the text "null", which is shown as "None"; a null
        // element in the array would throw here instead.
        if (meds[6].equals("null")) {
            descView.setText("None");
        } else {
            descView.setText(meds[6]);
        }

        // No initial selection is set, so the first admin type is preselected.
        ArrayList<String[]> list = service.getAdminTypes();
        String[] adminTypeNames = new String[list.size()];

        for (int i = 0; i < list.size(); i++) {
            adminTypeNames[i] = list.get(i)[1];
        }

        ArrayAdapter dataAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, adminTypeNames);
        adminSpinner.setAdapter(dataAdapter);

        storage = new OnePlanStorage(context);

        signatureView = new SignatureView(this, null);
        notesField = (EditText) findViewById(R.id.mar_notes);
        LinearLayout signatureLayout = (LinearLayout) findViewById(R.id.signature_view);
        signButton = (Button) findViewById(R.id.sign);
        signatureLayout.addView(signatureView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        setupSignButton();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        dbHelper.close();
        finish();
    }

    private void setupSignButton() {
        signButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (signatureView.getHasChanged()) {
                	// The payload holds one inner array per medication; for example, meds[5] of
                	// "17" with spinner position 2 gives sendData [["17","2"]].
                	org.json.JSONArray med = new org.json.JSONArray();
                	org.json.JSONArray send = new org.json.JSONArray();
                	med.put(meds[5]);
                	med.put(Integer.toString(adminSpinner.getSelectedItemPosition()));

                	send.put(med);

                	sendData = send.toString();

                    signatureData = signatureView.getEncodedHtml();
                    signatureImage = signatureView.getBase64();

                    // The note is not checked here: an empty note is sent, and only a missing
                    // signature blocks sending.
                    String notes = notesField.getText().toString().replaceAll("&(?!amp;)", "and");

                    new SendPrnChartTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, notes, sendData);
                    // Disabling the button stops a second tap from posting twice; the activity
                    // finishes when the task completes.
                    signButton.setEnabled(false);
                } else {
                    Toast.makeText(context, "Please add a signature", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private class SendPrnChartTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            try {

                Calendar c = Calendar.getInstance();
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

                date = dateFormat.format(c.getTime());
                time = timeFormat.format(c.getTime());

                URL url = new URL(OnePlan.server + "/ob/app/receiveMed.php");
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

				urlConnection.setRequestMethod("POST");
				urlConnection.setDoOutput(true);
                // If connecting takes over 3 seconds or reading over 5, the call throws, the task
                // returns "false" and the chart takes the offline path.
                urlConnection.setConnectTimeout(3000);
                urlConnection.setReadTimeout(5000);

				urlConnection.connect();

				DataOutputStream ds  = new DataOutputStream(urlConnection.getOutputStream());
                // type is fixed at 2. The spinner position travels inside the meds JSON, not as an
                // adminType field. The note is URL-encoded; the signature comes encoded.
                ds.writeBytes("cnumber=" + storage.getCompanyNumber() + "&idstaff=" + storage.getUserId() + "&idrota=" + service.getRotaId() + "&date=" + date + "&time=" + time + "&meds=" + params[1]  + "&sig=" + signatureData + "&note=" + Uri.encode(params[0]) + "&given=" + givenBy + "&type=2");

				// Only HTTP 200 reads the body, joined line by line without separators; any other
				// status returns an empty string.
				if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {

					String response = "";
					String line = "";
					BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

					while ((line = br.readLine()) != null) {
						response += line;
					}
					return response;
				}

			} catch (Exception e) {
                return "false";
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            // This runs before the result is checked, so the rota file records the signature even
            // when the send failed and the chart is only pending.
            storage.setSigned(service.getRotaId(), "rota" + service.getRotaFileId() + ".txt", "true");

            // The comparison is exact and case-sensitive; any other reply, including the empty and
            // "false" results above, counts as not sent.
            if (result.equals("success")) {
                Toast.makeText(context, "Signed successfully", Toast.LENGTH_LONG).show();

            } else {
                Toast.makeText(context, "Signed successfully but unable to send to office due to poor signal", Toast.LENGTH_LONG).show();

                // The note is read from the field again and filtered as in the click handler, so
                // the stored text is what the field holds at this point.
                savePendingChart(notesField.getText().toString().replaceAll("&(?!amp;)", "and"));
                new OfflineSyncScheduler(context).scheduleMar("pendingMarCharts.txt");
            }

            finish();
        }
    }

    // Keeps the chart locally so it can be sent later
    public void savePendingChart(String note) {

        // Holds the same fields as the POST body with a "|" delimiter appended. sendData is
        // written just as it was sent, and the file is shared with the other chart screen.
        String data = "cnumber=" + storage.getCompanyNumber() + "&idstaff=" + storage.getUserId() + "&idrota=" + service.getRotaId() + "&date=" + date + "&time=" + time + "&meds=" + sendData  + "&sig=" + signatureData + "&note=" + Uri.encode(note) + "&given=" + givenBy + "&type=2|";

        storage.writeFile(data, "pendingMarCharts.txt");
    }
}
