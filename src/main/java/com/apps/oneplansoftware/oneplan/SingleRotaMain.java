/*
 * Shows one rota entry in two tabs, "Rota Details" and "Notes", and handles tag scans from NFC or
 * from a barcode scanner. Each scanned value is posted to the server by ScanTagTask and, unless
 * the entry's status is "Completed", passed to VisitClockManager.handleClockTap. NFC tech
 * discoveries are throttled by the static VisitClockManager.clockEnabled flag, which
 * scanCooldownReset sets back to true after 10 seconds. onResume reloads the entry from storage
 * and finishes the screen when MainLoginActivity.closeVisitScreens has been raised.
 */
package com.apps.oneplansoftware.oneplan;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

public class SingleRotaMain extends androidx.appcompat.app.AppCompatActivity {
    VisitClockManager clockingManager;
    RotaEntry rota;
    Context context = this;
    OnePlanStorage dataStore;
    private Handler mainHandler = new Handler();
    /**
     * resetHandler is used only to post and clear scanCooldownReset.
     */
    private Handler resetHandler = new Handler();
    String scannedTag;

    /**
     * Only NDEF and tech discoveries are handled, and other actions are ignored. Both paths read
     * the tag on the thread pool through NfcReadTask.
     */
    public void handleNfcIntent(Intent intent) {
        String action = intent.getAction();

        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            String type = intent.getType();
            // Only this MIME type is read, and this path does not check or start the scan
            // cooldown.
            if ("application/vnd.apps.oneplan".equals(type)) {
                Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                new NfcReadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, tag);
            } else {
                Log.d("NFC", "Wrong mime type: " + type);
            }
        } else if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            String[] techList = tag.getTechList();
            String searchedTech = Ndef.class.getName();

            // The loop stops at the first Ndef entry. A scan turns clockEnabled off for 10
            // seconds, so a second tap at 4 seconds shows "Cannot scan yet".
            for (String tech : techList) {
                if (searchedTech.equals(tech)) {
                    if (VisitClockManager.clockEnabled) {
                        VisitClockManager.clockEnabled = false;
                        resetHandler.postDelayed(scanCooldownReset, 10000);
                        new NfcReadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, tag);
                    } else {
                        Toast.makeText(context, "Cannot scan yet", Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // parseActivityResult returns null when the result is not from the scanner, which shows
        // "Tag is empty". A cancelled scan has null contents and does nothing.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);

        if (result != null) {
            if (result.getContents() != null) {
                scannedTag = result.getContents();

                new ScanTagTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, scannedTag);
                // The scanned value is always reported to the server. Only the clock handling is
                // skipped for a completed service.
                if (!rota.getStatus().equals("Completed")) {
                    clockingManager.handleClockTap(scannedTag, rota.getClientName(), rota.getRotaFileId(), rota);
                } else {
                    Toast.makeText(context, "This Service is complete", Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            Toast.makeText(context, "Tag is empty", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns the text of the tag's first MIME-media record. It returns null when the tag is not
     * Ndef, has no cached message or has no such record.
     */
    private class NfcReadTask extends AsyncTask<Tag, Void, String>
    {
        @Override
        protected String doInBackground(Tag... params)
        {
            Tag tag = params[0];
            Ndef ndef = Ndef.get(tag);

            if (ndef == null) {
                return null;
            }

            // The cached message is the one read when the tag was discovered, so no further I/O
            // with the tag happens here.
            NdefMessage ndefMessage = ndef.getCachedNdefMessage();
            // An empty tag has no message.
            if (ndefMessage == null) {
                return null;
            }
            NdefRecord[] records = ndefMessage.getRecords();

            for (NdefRecord ndefRecord : records)
            {
                if (ndefRecord.getTnf() == NdefRecord.TNF_MIME_MEDIA) {
                    try {
                        return readNdefText(ndefRecord);
                    } catch (UnsupportedEncodingException e) {
                        Log.e("NFC", "Unsupported Encoding", e);
                    }
                }
            }
            return null;
        }

        private String readNdefText(NdefRecord record) throws UnsupportedEncodingException
        {
            byte[] payload = record.getPayload();
            // Bit 7 of the first byte selects the charset: 0x02 gives UTF-8 and 0x82 gives UTF-16.
            // The whole payload from offset 0 is decoded, so the first byte is part of the
            // returned string.
            String textEncoding = ((payload[0] & 128) == 0) ? "UTF-8" : "UTF-16";

            return new String(payload, 0, payload.length, textEncoding);
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null) {
                new ScanTagTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, result);
                if (!rota.getStatus().equals("Completed")) {
                    clockingManager.handleClockTap(result, rota.getClientName(), rota.getRotaFileId(), rota);
                } else {
                    Toast.makeText(context, "This Service is complete", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Runs 10 seconds after an NFC tech scan, turning scanning back on and dropping any other
     * pending posts on resetHandler.
     */
    private Runnable scanCooldownReset = new Runnable()
    {
        public void run()
        {
            VisitClockManager.clockEnabled = true;
            resetHandler.removeCallbacksAndMessages(null);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_rota_main);
        Bundle extras = getIntent().getExtras();
        // Without the "data" entry the screen shows a toast and sets up nothing else. dataStore
        // and clockingManager stay null.
        rota = (RotaEntry)extras.getSerializable("data");
        if (rota == null)
        {
            Toast.makeText(context, "System Error! restart app", Toast.LENGTH_LONG).show();
        }
        else
        {
            dataStore = new OnePlanStorage(context);
            clockingManager = new VisitClockManager(context, rota.getRotaId(), rota.getVisitCode(), rota.getStatus(), rota, SingleRotaMain.this);
            TabLayout tabLayout = (TabLayout) findViewById(R.id.stab_layout);
            TabLayout.Tab tab_1 = tabLayout.newTab();
            tab_1.setText("Rota Details");
            tabLayout.addTab(tab_1);

            TabLayout.Tab tab_2 = tabLayout.newTab();
            tab_2.setText("Notes");
            tabLayout.addTab(tab_2);

            tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
            final ViewPager pager = (ViewPager) findViewById(R.id.pager2);
            // The adapter gets one page per tab. The two listeners keep the pager and tabs in step
            // both ways.
            final TwoPageAdapter adapter = new TwoPageAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
            pager.setAdapter(adapter);
            pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener(){

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    pager.setCurrentItem(tab.getPosition());
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }
            });

            // Handles an NFC intent that launched this screen, after clockingManager exists, which
            // the scan path needs.
            handleNfcIntent(getIntent());
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // NFC intents delivered to an already running instance arrive here instead of in onCreate.
        handleNfcIntent(intent);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The flag is cleared before finishing, so it closes only one visit screen per clock-out.
        if (MainLoginActivity.closeVisitScreens)
        {
            MainLoginActivity.closeVisitScreens = false;
            finish();
        }
        // Without rota data onCreate set nothing up, so there is nothing to reload.
        if (rota != null)
            rota = dataStore.findItem(rota.getRotaId(), "rota" + rota.getRotaFileId() + ".txt");
    }

    /**
     * Posts the scanned value, URI-encoded, with the company, user and rota ids. It returns the
     * response body on HTTP 200, and "false" on another status or an exception.
     */
    private class ScanTagTask extends AsyncTask<String, Void, String>
    {
        @Override
        protected String doInBackground(String... params) {
            String finalResult = "false";
            // Send data
            try {

                // Define URL  where to send data
                URL url = new URL(OnePlan.server + "/ob/app/scanNFC.php");

                // Send POST data request
                String data = "cnumber=" + dataStore.getCompanyNumber()
                        + "&iduser=" + dataStore.getUserId()
                        + "&idrota=" + rota.getRotaId()
                        + "&tag=" + Uri.encode(params[0]);

                // There is no explicit connect call; getOutputStream opens the connection itself.
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setConnectTimeout(4000);
                conn.setReadTimeout(10000);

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
    }
}
