/*
 * Lists the PRN charts of the RotaEntry passed in the intent, downloading one image per chart on a
 * background thread before the adapter is built. Tapping a row opens PRNSingleActivity with a
 * ten-element row built from that chart and the service. The activity finishes itself whenever it
 * is paused.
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
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class MarChartPRNActivity extends Activity {

    Context context = this;
    private ListView chartList = null;
    private DataLoader dbHelper;

    private MarChartAdapter adapter;

    private RotaEntry serviceDetails;
    private String givenText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.prn);

        // Each time this screen is created, the shared static list is replaced with a new empty
        // one.
        MainLoginActivity.cachedRows = new ArrayList<>();

        final Bundle extras = getIntent().getExtras();
        dbHelper = new DataLoader(context);
        // Opened here and closed in onDestroy.
        dbHelper.open();

        //----------Extras-----------------------------------------
        serviceDetails = (RotaEntry) extras.getSerializable("service");
        givenText = extras.getString("given");

       //----Initiating the ListView
        chartList = (ListView) findViewById(R.id.chartList);
        chartList.setBackgroundColor(Color.WHITE);
        // The drawable is looked up by name at run time and replaces the white colour set just
        // before.
        int id = getResources().getIdentifier("subtle_white_gradient", "drawable", getPackageName());
        chartList.setBackgroundResource(id);

        //---------------set up medication list---------------------------------------------------------------
        loadAdapter();
        setupItemClick();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        dbHelper.close();
        finish();
    }

    @Override
    public void onPause(){
        super.onPause();

        // Finishing on pause closes this screen whenever it leaves the foreground, including when
        // it opens PRNSingleActivity.
        finish();
    }

    //--------------PRN MEDICATION LIST------------------------------------------

    private void loadAdapter() {
        // Runs off the main thread because collectBitmaps downloads over the network; the adapter
        // is then attached on the UI thread.
        new Thread() {
            public void run() {
                try {
                    adapter = new MarChartAdapter(context,
                            serviceDetails.getPrnCharts(),
                            Typeface.createFromAsset(getAssets(), "font/Helvetica-Bold.ttf"),
                            collectBitmaps(),
                            serviceDetails.getClientName(),
                            serviceDetails.getClientName(),
                            serviceDetails.getAdminTypes(),
                            serviceDetails
                    );

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            chartList.setAdapter(adapter);
                        }
                    });

                }catch(Exception e){
                    e.printStackTrace();
                }

            }
        }.start();
    }

    private void setupItemClick() {
        chartList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String[] prnRow = (String[]) parent.getItemAtPosition(position);
                String[] medRow = new String[10];
                // Fields 0 to 6 are copied from the chart row; fields 7 and 8 both get the client
                // name, and field 9 gets the service name.
                medRow[0] = prnRow[0];
                medRow[1] = prnRow[1];
                medRow[2] = prnRow[2];
                medRow[3] = prnRow[3];
                medRow[4] = prnRow[4];
                medRow[5] = prnRow[5];
                medRow[6] = prnRow[6];
                medRow[7] = serviceDetails.getClientName();
                medRow[8] = serviceDetails.getClientName();
                medRow[9] = serviceDetails.getServiceName();


                Intent intent = new Intent(context, PRNSingleActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("given", givenText);
                bundle.putSerializable("med", medRow);
                bundle.putSerializable("service", serviceDetails);

                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }

    /**
     * Returns the decoded image for a 200 reply, and null for any other status or failure.
     */
    private Bitmap downloadBitmap(String url) {

        HttpURLConnection urlConnection = null;
        try {
            URL uri = new URL(url);
            urlConnection = (HttpURLConnection) uri.openConnection();

            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = urlConnection.getInputStream();

                if (inputStream != null)
                    return BitmapFactory.decodeStream(inputStream);
            }
        } catch (Exception e) {
            Log.d("URLCONNECTIONERROR", e.toString());
            if (urlConnection != null)
                urlConnection.disconnect();
            Log.w("ImageDownloader", "Error downloading image from " + url);
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }
        return null;
    }

    private ArrayList<Bitmap> collectBitmaps() {
        ArrayList<Bitmap> bitmaps = new ArrayList<>();

        // Element 3 of each chart row is the image address. A failed download adds null, so the
        // list stays index-aligned with the charts.
        for(int x = 0; x < serviceDetails.getPrnCharts().size();x++){
            String uri = serviceDetails.getPrnCharts().get(x)[3];

            bitmaps.add(downloadBitmap(uri));
        }

        return bitmaps;
    }
}
