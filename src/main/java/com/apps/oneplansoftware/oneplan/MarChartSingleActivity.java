/*
 * Shows one medication entry for a client, collects a drawn signature, an administration type and
 * a required note, and posts them as a form body to the server's receiveMed.php. onCreate reads
 * the rota entry and medication details from the launching intent's extras and fills the views,
 * and the sign button starts SendMarChartTask. The task stamps the date and time, posts, and
 * returns the response text; onPostExecute treats only the exact text "success" as sent. Any other
 * result, including a timeout, stores the same fields in pendingMarCharts.txt and schedules an
 * OfflineSyncScheduler retry.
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

public class MarChartSingleActivity extends Activity {

    OnePlanStorage storage;
    Context context = this;
    private DataLoader dbHelper;

    SignatureView signatureView;
    /**
     * date and time are written by SendMarChartTask in the background and read later by
     * savePendingChart, so they are only set once a send has been attempted.
     */
    String signatureData, medicationIndex, type, givenBy, signatureImage, date, time, meds;
    RotaEntry service;
    TextView clientNameView, dobView, amountView, medNameView, dosageView;
    Button signButton;
    EditText notesField;
    Spinner adminSpinner;
    private String[] adminTypeNames;
    int adminType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mar_chart);

        dbHelper = new DataLoader(context);
        dbHelper.open();

        Bundle data = getIntent().getExtras();
        service = (RotaEntry) data.getSerializable("service");
        givenBy = data.getString("given");
        medicationIndex = data.getString("index");
        type = data.getString("type");
        meds = data.getString("meds");
        // adminType must be a whole-number string: a missing or non-numeric extra makes parseInt
        // throw and onCreate fails. It becomes the initial spinner position, so it must also be
        // below the number of admin types.
        adminType = Integer.parseInt(data.getString("adminType"));

        clientNameView = (TextView) findViewById(R.id.mc_client_name);
        dobView = (TextView) findViewById(R.id.mc_dob);
        amountView = (TextView) findViewById(R.id.mc_amount);
        dosageView = (TextView) findViewById(R.id.mc_dosage);
        medNameView = (TextView) findViewById(R.id.mc_med_name);

        clientNameView.setText(service.getClientName());
        dobView.setText("dob: " + service.getDob());

        ArrayList<String[]> list = service.getAdminTypes();
        adminTypeNames = new String[list.size()];

        // Spinner entry i is element [1] of admin-type row i, so the selected position is an index
        // into getAdminTypes().
        for (int i = 0; i < list.size(); i++) {
            adminTypeNames[i] = list.get(i)[1];
        }

        amountView.setText(data.getString("medAmount"));
        dosageView.setText(data.getString("medDosage"));
        medNameView.setText(data.getString("medName"));

        adminSpinner = (Spinner) findViewById(R.id.admin_type);

        ArrayAdapter dataAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, adminTypeNames);
        adminSpinner.setAdapter(dataAdapter);
        adminSpinner.setSelection(adminType);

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
                // A signature and a non-empty note are both required; when either is missing the
                // handler only shows a toast and sends nothing.
                if (signatureView.getHasChanged()) {

                    signatureData = signatureView.getEncodedHtml();
                    signatureImage = signatureView.getBase64();

                    // A bare "&" becomes "and": "tea & toast" becomes "tea and toast". The text
                    // "&amp;" is kept. The note is URL-encoded in the form body.
                    String notes = notesField.getText().toString().replaceAll("&(?!amp;)", "and");

                    if (!notes.isEmpty()) {
                        // The note and the spinner position are passed as text, so position 2
                        // becomes "2". The button is disabled right after the task starts so a
                        // second tap cannot post the chart twice; it is not re-enabled because the
                        // activity finishes when the task completes.
                        new SendMarChartTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, notes, Integer.toString(adminSpinner.getSelectedItemPosition()));
                        signButton.setEnabled(false);
                    } else {
                        Toast.makeText(context, "Please add a note", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(context, "Please add a signature", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    // Keeps the chart locally so it can be sent later
    public void savePendingChart(String note) {

        // Builds the same fields as the POST body, followed by a "|" delimiter. date and time come
        // from the failed send, so the record keeps the time of that attempt rather than the time
        // it is saved.
        String data = "cnumber=" + storage.getCompanyNumber() + "&idstaff=" + storage.getUserId() + "&idrota=" + service.getRotaId() + "&date=" + date + "&time=" + time + "&meds=" + Uri.encode(meds)  + "&sig=" + signatureData + "&note=" + Uri.encode(note) + "&given=" + givenBy + "&type=" + type + "&adminType=" + Integer.toString(adminSpinner.getSelectedItemPosition()) + "|";

        storage.writeFile(data, "pendingMarCharts.txt");
    }

    private class SendMarChartTask extends AsyncTask<String, Void, String> {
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
                // Connecting may take up to 3 seconds and reading up to 5; going over either limit
                // throws, the task returns "false" and the chart takes the offline path.
                urlConnection.setConnectTimeout(3000);
                urlConnection.setReadTimeout(5000);

				urlConnection.connect();

				DataOutputStream ds  = new DataOutputStream(urlConnection.getOutputStream());
                // params[0] is the filtered note and params[1] the spinner position. The note and
                // the meds JSON are URL-encoded; the signature comes encoded.
                ds.writeBytes("cnumber=" + storage.getCompanyNumber() + "&idstaff=" + storage.getUserId() + "&idrota=" + service.getRotaId() + "&date=" + date + "&time=" + time + "&meds=" + Uri.encode(meds)  + "&sig=" + signatureData + "&note=" + Uri.encode(params[0]) + "&given=" + givenBy + "&type=" + type + "&adminType=" + params[1]);

				// Only HTTP 200 reads the body. Its lines are joined with no separator, so a
				// one-line reply of "success" matches in onPostExecute; any other status falls
				// through to the empty-string return.
				if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {

					String response = "";
					String line = "";
					BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

					while ((line = br.readLine()) != null) {
						response += line;
					}
					return response;
				}

			} catch (Exception ignored){
                return "false";
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            // The match is exact and case-sensitive; a reply such as "Success", or one with extra
            // text, is handled as a failed send.
            if (result.equals("success")) {
                Toast.makeText(context, "Signed successfully", Toast.LENGTH_LONG).show();

                // Type "1" charts also mark medication row medicationIndex signed in this rota's file.
                // medicationIndex must parse as an int.
                if (type.equals("1")) {
                    storage.setMedicationSigned(service.getRotaId(), "rota" + service.getRotaFileId() + ".txt", "1", Integer.parseInt(medicationIndex));
                }

            } else {
                Toast.makeText(context, "Signed successfully but unable to send to office due to poor signal", Toast.LENGTH_LONG).show();

                // The note is read from the field again and filtered the same way as before
                // sending, so edits made while the task ran are what gets stored.
                savePendingChart(notesField.getText().toString().replaceAll("&(?!amp;)", "and"));
                new OfflineSyncScheduler(context).scheduleMar("pendingMarCharts.txt");
            }

            // This runs on both paths, so MainLoginActivity refreshes and this screen closes
            // whether or not the chart reached the server.
            MainLoginActivity.forceUpdate = true;
            finish();
        }
    }

}
