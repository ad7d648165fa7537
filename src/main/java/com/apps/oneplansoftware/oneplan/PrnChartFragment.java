package com.apps.oneplansoftware.oneplan;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * PRN chart page. The adapter is built off the UI thread because it downloads each medication
 * image first.
 */
public class PrnChartFragment extends Fragment {
    private ListView chartList = null;

    private ScreenStateMonitor screenMonitor;

    private RotaEntry chartData;
	private MarChartAdapter chartAdapter;
    OnePlanStorage prefs;

    private void setChartRowToggleListener(final View view) {
        chartList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, int pos, long l) {
                View toolbar = v.findViewById(R.id.toolbarp);
                if (toolbar.getVisibility() == View.VISIBLE) {
                    toolbar.setVisibility(View.GONE);
                } else {
                    toolbar.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    //downloads bitmap from specified URL string
    private Bitmap downloadBitmap(String url) {
        HttpURLConnection urlConnection = null;
        try {
            URL imageUrl = new URL(url);
            urlConnection = (HttpURLConnection) imageUrl.openConnection();
            int statusCode = urlConnection.getResponseCode();
            if (statusCode != HttpURLConnection.HTTP_OK) {
                return null;
            }

            Bitmap bitmap = null;
            InputStream inputStream = urlConnection.getInputStream();
            if (inputStream != null) {
                bitmap = BitmapFactory.decodeStream(inputStream);
            }
            return bitmap;
        } catch (Exception e) {
            Log.d("URLCONNECTIONERROR", e.toString());
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            Log.w("ImageDownloader", "Error downloading image from " + url);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return null;
    }

    //downloads the images whose urls are in the chart data and returns them as a list of bitmaps
    private ArrayList<android.graphics.Bitmap> loadChartImages() {
        ArrayList<android.graphics.Bitmap> out = new ArrayList<>();
        android.graphics.Bitmap img;
        for (int i = 0; i < chartData.getPrnCharts().size(); i++) {
            String url = chartData.getPrnCharts().get(i)[3];
            img = downloadBitmap(url);
            out.add(img);
        }
        return out;
    }

    //loads the images and creates the adapter on a background thread, then sets it on the UI thread
    private void loadAdapterInBackground(final View view) {
        // Network calls can't run on the main thread. The adapter is built here, then attached to
        // the list through runOnUiThread.
        Thread chartLoader = new Thread() {
            public void run() {
                try {
                    chartAdapter = new MarChartAdapter(view.getContext(), chartData.getPrnCharts(), Typeface.createFromAsset(getActivity().getAssets(), "font/Helvetica-Bold.ttf"), loadChartImages(), chartData.getRotaFileId(), chartData.getClientName(), chartData.getAdminTypes(), chartData);
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            chartList.setAdapter(chartAdapter);
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        chartLoader.start();
    }

    //setup chart data, set background, create ListView and screenMonitor
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.medication_prn, container, false);
        // A fresh cache list for each created view; it is set back to null in onDestroy.
        MainLoginActivity.cachedRows = new ArrayList<>();
        final Bundle extras = getActivity().getIntent().getExtras();

        // Registered here and unregistered in onDestroy, so the two calls stay paired.
        screenMonitor = new ScreenStateMonitor(rootView.getContext());
        screenMonitor.register();
        chartData = (RotaEntry) extras.getSerializable("data");
        int background = getResources().getIdentifier("subtle_white_gradient", "drawable", getActivity().getPackageName());
        chartList = (ListView) rootView.findViewById(R.id.prnchartList);
        chartList.setBackgroundColor(Color.WHITE);
        chartList.setBackgroundResource(background);
        prefs = new OnePlanStorage(rootView.getContext());

        // Expects at least one chart row. A first field of "No Charts" means there is nothing to
        // show, so no adapter is built.
        if (!chartData.getPrnCharts().get(0)[0].equals("No Charts")) {
            loadAdapterInBackground(rootView);
        }
        setChartRowToggleListener(rootView);
        return rootView;
    }

    //releases the cached rows and unregisters the screenMonitor
    @Override
    public void onDestroy() {
        super.onDestroy();
        MainLoginActivity.cachedRows = null;
        screenMonitor.unregister();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the record by its rota id from the day's file, e.g. "rota2024-05-01.txt".
        // It needs chartData to be non-null for its ids.
        chartData = prefs.findItem(chartData.getRotaId(), "rota" + chartData.getRotaFileId() + ".txt");
    }

}
