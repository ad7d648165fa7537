/*
 * Posts an acknowledgement for today's date on a background task and shows the outcome in a toast
 * on the main thread. acknowledge builds the form body from the stored company number and user id
 * plus the date, and AckTask sends it. Any reply other than exactly "success" appends the body to
 * the queue file and asks OfflineSyncScheduler to resend it. That includes a timeout, a thrown
 * error or a non-200 status, each of which yields a non-matching result. The caller only needs to
 * call acknowledge; no other call order is required.
 */
package com.apps.oneplansoftware.oneplan;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Tells the office that the carer has acknowledged today's rota. A reply other than "success"
 * queues the request in pendingAcks.txt for OfflineSyncScheduler to resend.
 */
public class RotaAcknowledger {

    private Context context;
    private OnePlanStorage store;

    public RotaAcknowledger(Context context) {
        this.context = context;
        store = new OnePlanStorage(context);
    }

    public void acknowledge() {
        // Date only, in device local time, so two calls on the same day send the same body.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String date = sdf.format(Calendar.getInstance().getTime());

        String data = "cnumber=" + store.getCompanyNumber() + "&iduser=" + store.getUserId() + "&date=" + date;
        // Runs on the thread pool, so several acknowledgements can be in flight at once.
        new AckTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
    }

    private class AckTask extends AsyncTask<String, Void, String> {

        /**
         * Holds the sent body for onPostExecute, which queues it on failure.
         */
        private String data;

        @Override
        protected String doInBackground(String... params) {
            data = params[0];
            String result = "";

            try {
                URL url = new URL(OnePlan.server + "/ob/app/ackRota.php");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                // 3 s to connect and 5 s to read. Either timeout throws and sets the result to
                // "false".
                conn.setConnectTimeout(3000);
                conn.setReadTimeout(5000);
                conn.connect();

                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                wr.writeBytes(data);

                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String line;
                    while ((line = br.readLine()) != null) {
                        // Lines are joined without separators, so "success" plus a trailing
                        // newline still matches.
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
                Toast.makeText(context, "Rota acknowledged", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, "Rota acknowledged but unable to send to office due to poor signal, device will try again soon", Toast.LENGTH_LONG).show();
                // Each queued record ends with "|".
                store.writeFile(data + "|", "pendingAcks.txt");
                new OfflineSyncScheduler(context.getApplicationContext()).scheduleAck("pendingAcks.txt");
            }
        }
    }
}
