/*
 * Collects a free-text incident for one visit and posts it as a form body to the office server on
 * a background task. The click handler checks and cleans the text, stamps the current device time,
 * and builds the body from the stored company number and user id plus the visit's rota id.
 * SendIncidentTask posts the body and then, on the main thread, reports the outcome. When the
 * reply is not exactly "success" it queues the body for a later resend, and it closes the screen
 * either way.
 */
package com.apps.oneplansoftware.oneplan;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Reports an incident on the visit in the "data" extra to the office. A reply other than
 * "success" queues the report in pendingIncidents.txt for OfflineSyncScheduler to resend.
 */
public class IncidentActivity extends AppCompatActivity {

    /**
     * Set to true when a send attempt ends, just before the screen closes. Nothing in this class
     * clears it.
     */
    public static boolean finishRequested = false;

    private Context context = this;
    private OnePlanStorage store;
    private RotaEntry data;
    private EditText incidentText;
    private Button sendButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.incident);

        store = new OnePlanStorage(context);
        data = (RotaEntry) getIntent().getExtras().getSerializable("data");
        incidentText = (EditText) findViewById(R.id.incidentText);
        sendButton = (Button) findViewById(R.id.incidentSend);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A bare "&" becomes "and"; "&amp;" is kept. The text is URL-encoded in the form body.
                String text = incidentText.getText().toString().replaceAll("&(?!amp;)", "and");

                // Example: "A&B" has already become "AandB", since no spaces are added. A blank or
                // whitespace-only description is refused before any request is made.
                if (text.trim().isEmpty()) {
                    Toast.makeText(context, "Please describe the incident", Toast.LENGTH_LONG).show();
                    return;
                }

                // Device local time on a 24-hour clock, to the second.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String datetime = sdf.format(Calendar.getInstance().getTime());

                String body = "cnumber=" + store.getCompanyNumber() + "&iduser=" + store.getUserId() + "&idrota=" + data.getRotaId() + "&datetime=" + datetime + "&incident=" + Uri.encode(text);

                // THREAD_POOL_EXECUTOR lets this post run alongside other AsyncTasks instead of
                // waiting behind them on the default serial executor.
                new SendIncidentTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, body);
            }
        });
    }

    private class SendIncidentTask extends AsyncTask<String, Void, String> {

        /**
         * Kept so onPostExecute can queue exactly the body that was sent.
         */
        private String body;

        @Override
        protected String doInBackground(String... params) {
            body = params[0];
            String result = "";

            try {
                URL url = new URL(OnePlan.server + "/ob/app/receiveIncident.php");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                // Connect timeout is 3 s and read timeout is 5 s. Going past either throws into
                // the catch, which sets the result to "false".
                conn.setConnectTimeout(3000);
                conn.setReadTimeout(5000);
                conn.connect();

                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                wr.writeBytes(body);

                // Any status other than 200 leaves result empty, which also counts as a failure
                // and gets queued.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String line;
                    while ((line = br.readLine()) != null) {
                        // Lines are joined with no separator, so a reply of "success" followed by
                        // a newline still matches exactly.
                        result += line;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                result = "false";
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            if (result.equals("success")) {
                Toast.makeText(context, "Incident sent to the office", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, "Incident saved but unable to send to office due to poor signal, device will try again soon", Toast.LENGTH_LONG).show();
                // Each queued record ends with "|".
                store.writeFile(body + "|", "pendingIncidents.txt");
                // The application context is passed because this activity finishes right after.
                new OfflineSyncScheduler(getApplicationContext()).scheduleIncident("pendingIncidents.txt");
            }

            finishRequested = true;
            finish();
        }
    }
}
