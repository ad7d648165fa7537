/*
 * Shows the medication chart for one rota visit and opens the signing screen. onCreate reads the
 * visit's RotaEntry from the intent and fills the static MainLoginActivity.cachedRows with one
 * six-field row per medication. It then builds the list adapter on a background thread, because
 * that step downloads one image per medication, and wires the sign button to pass cachedRows as
 * JSON to MarChartSingleActivity. A screen-off receiver stays registered from onCreate to
 * onDestroy, and the activity finishes itself whenever it pauses.
 */
package com.apps.oneplansoftware.oneplan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;

public class MarChartListActivity extends Activity {
    private MedicationChartAdapter adapter;
    private ScreenStateMonitor screenMonitor;
    private RotaEntry data;
    private String givenBy;
    private Button signButton;
    Context context = this;
    private ListView chartList = null;


    /**
     * Runs off the main thread because loadImages makes blocking HTTP requests; only setAdapter is
     * posted back to the UI thread, since views may be touched only there. Any exception, such as
     * a missing font asset, is printed and leaves the list without an adapter.
     */
    private void loadAdapter() {

        new Thread() {

            @Override
            public void run() {

                try {

                    adapter =  new MedicationChartAdapter(
                            context,
                            data.getMedications(),
                            Typeface.createFromAsset(getAssets(), "font/Helvetica-Bold.ttf"),
                            loadImages(),
                            data.getRotaId(),
                            data.getClientName(),
                            data.getAdminTypes(),
                            data);

                    runOnUiThread(new Runnable() {

                        public void run() {

                            chartList.setAdapter(adapter);

                        }

                    });

                }

                catch (Exception e) {

                    e.printStackTrace();

                }

            }

        }.start();

    }

    /**
     * On click, each cached row becomes one inner JSON array of six strings, kept in row order.
     * Fields 1 to 4 of the first row are also passed separately with index "0", so the next screen
     * opens on the first medication.
     */
    private void setupSignButton() {

        signButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                JSONArray meds = new JSONArray();
                JSONArray timeTaken = new JSONArray();

                for (int i = 0; i < MainLoginActivity.cachedRows.size(); i++) {

                    timeTaken.put(MainLoginActivity.cachedRows.get(i)[0]);
                    timeTaken.put(MainLoginActivity.cachedRows.get(i)[1]);
                    timeTaken.put(MainLoginActivity.cachedRows.get(i)[2]);
                    timeTaken.put(MainLoginActivity.cachedRows.get(i)[3]);
                    timeTaken.put(MainLoginActivity.cachedRows.get(i)[4]);
                    timeTaken.put(MainLoginActivity.cachedRows.get(i)[5]);

                    meds.put(timeTaken);

                    // Starts a new inner array for the next row; putting the same object again
                    // would make every entry hold the values of all rows.
                    timeTaken = new JSONArray();
                }

                String medications = meds.toString();

                Intent intent = new Intent(context, MarChartSingleActivity.class);
                Bundle extras = new Bundle();
                extras.putString("meds", medications);
                extras.putString("type", "1");
                extras.putString("index", "0");
                // Reading row 0 requires at least one medication; with an empty list this throws
                // IndexOutOfBoundsException when the button is clicked.
                extras.putString("adminType", MainLoginActivity.cachedRows.get(0)[1]);
                extras.putString("medName", MainLoginActivity.cachedRows.get(0)[2]);
                extras.putString("medDosage", MainLoginActivity.cachedRows.get(0)[3]);
                extras.putString("medAmount", MainLoginActivity.cachedRows.get(0)[4]);
                extras.putString("given", givenBy);
                extras.putSerializable("service", data);
                intent.putExtras(extras);
                startActivity(intent);

            }

        });

    }

    /****************************************
     *  Network Operations		    *
     ******************************************/

    // Download a picture from the server
    private Bitmap downloadBitmap(String url) {

        // Returns null for any non-200 status, a null stream, an exception, or data that
        // BitmapFactory cannot decode.
        HttpURLConnection urlConnection = null;

        try {

            URL uri = new URL(url);
            urlConnection = (HttpURLConnection) uri.openConnection();

            int statusCode = urlConnection.getResponseCode();

            if (statusCode != HttpURLConnection.HTTP_OK) {

                return null;
            }

            InputStream inputStream = urlConnection.getInputStream();

            Bitmap bitmap;

            if (inputStream != null) {

                bitmap = BitmapFactory.decodeStream(inputStream);
                return bitmap;

            }

        }

        catch (Exception e) {

            Log.d("URLCONNECTIONERROR", e.toString());

            if (urlConnection != null) {

                urlConnection.disconnect();

            }

            Log.w("ImageDownloader", "Error downloading image from " + url);

        }

        finally {

            // Runs on every exit, including the successful return inside the try, so the
            // connection is always released.
            if (urlConnection != null) {

                urlConnection.disconnect();

            }

        }

        return null;


    }

    /**
     * Downloads one image at a time, taking each URL from element 3 of the medication. A failed
     * download adds null, so image i still belongs to medication i.
     */
    private ArrayList<Bitmap> loadImages() {

        ArrayList<Bitmap> medicineImages = new ArrayList<Bitmap>();;

        for (int i = 0; i < data.getMedications().size(); i++) {

            Bitmap bit = downloadBitmap(data.getMedications().get(i)[3]);
            medicineImages.add(bit);

        }

        return medicineImages;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.marchart);

        // cachedRows is static and shared: it is reset here and set to null in onDestroy, so it
        // always belongs to the chart created most recently.
        MainLoginActivity.cachedRows = new ArrayList<String[]>();

        Bundle extras = getIntent().getExtras();
        screenMonitor = new ScreenStateMonitor(context);
        screenMonitor.register();
        // The intent must carry a Serializable RotaEntry under "data"; with no extras or no entry,
        // the loop below throws NullPointerException.
        data = (RotaEntry)extras.getSerializable("data");

        for (int i = 0; i < data.getMedications().size(); i++) {

            // Each row reorders the medication's fields: element 5 first, "0" in slot 1, then
            // elements 0 to 3. The sign button later reads slot 1 as the admin type and slots 2 to
            // 4 as the name, dosage and amount.
            String[] rowArray = new String[6];
            rowArray[0] = data.getMedications().get(i)[5];
            rowArray[1] = "0";
            rowArray[2] = data.getMedications().get(i)[0];
            rowArray[3] = data.getMedications().get(i)[1];
            rowArray[4] = data.getMedications().get(i)[2];
            rowArray[5] = data.getMedications().get(i)[3];
            MainLoginActivity.cachedRows.add(rowArray);


        }

        givenBy = extras.getString("given");
        signButton = (Button) findViewById(R.id.signformed);

        chartList = (ListView)findViewById(R.id.chartList);
        chartList.setBackgroundColor(Color.WHITE);	// Set plain white background
        // getIdentifier returns 0 when no drawable has this name, and setBackgroundResource(0)
        // then removes the background, including the white colour set just above.
        int backgroundId = this.getResources().getIdentifier("subtle_white_gradient", "drawable", getPackageName());
        chartList.setBackgroundResource(backgroundId);

        loadAdapter();
        setupSignButton();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // From here on, any code that reads cachedRows sees null until another chart is created.
        MainLoginActivity.cachedRows = null;
        screenMonitor.unregister();
        finish();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Finishing on every pause means that leaving this screen, including turning the display
        // off, closes the chart instead of keeping it in the back stack.
        finish();

    }

}
