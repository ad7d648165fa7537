/*
 * Asks the device for one location fix and hands it to a callback, or tells the server that
 * location is off. requestLocation tries the network provider with coarse accuracy first. It falls
 * back to GPS with fine accuracy only when the network provider is disabled. When neither is
 * enabled, it shows a toast and starts SendLocationErrorTask with the stored company number and
 * user id, and the callback is not called. Each listener wraps the Location in a LocationFix of
 * two floats and passes it to LocationCallback on the calling thread's looper.
 */
package com.apps.oneplansoftware.oneplan;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class LocationHelper {

    public interface LocationCallback {
        void onLocationFound(LocationFix fix);
    }

    /**
     * Holds coordinates narrowed from double to float, which keeps about seven significant digits;
     * a latitude of 51.5073509, for example, is kept as roughly 51.50735.
     */
    public static class LocationFix {
        public float latitude;
        public float longitude;

        public LocationFix(double lat, double lng){
            // The -1 values are replaced straight away by the given coordinates, so a constructed
            // fix never keeps them.
            this.latitude = -1.0f;
            this.longitude = -1.0f;

            this.longitude = (float) lng;
            this.latitude = (float) lat;
        }
    }

    /**
     * Must run on a thread that has a Looper, because requestSingleUpdate with a null looper
     * delivers to the calling thread. Each listener fires at most once. If location permission is
     * missing, the SecurityException ends the request with no callback and no toast.
     */
    public static void requestLocation(final Context context, final LocationCallback callback){
        final OnePlanStorage prefs = new OnePlanStorage(context);
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // GPS is only considered when the network provider is off, even if both are on.
        boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        try{
            if(networkEnabled){
                Criteria criteria = new Criteria();
                criteria.setAccuracy(Criteria.ACCURACY_COARSE);

                LocationListener listener = new LocationListener(){
                    @Override
                    public void onLocationChanged(Location location){

                        callback.onLocationFound(new LocationFix(location.getLatitude(), location.getLongitude()));
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras){

                    }

                    @Override
                    public void onProviderEnabled(String provider){

                    }

                    @Override
                    public void onProviderDisabled(String provider){

                    }
                };

                // With a null looper, the single update arrives on this thread's looper, and the
                // listener is dropped after that one fix.
                locationManager.requestSingleUpdate(criteria, listener, null);
            }else{
                boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

                if(gpsEnabled){
                    Criteria criteria = new Criteria();
                    criteria.setAccuracy(Criteria.ACCURACY_FINE);

                    LocationListener listener = new LocationListener(){
                        @Override
                        public void onLocationChanged(Location location){
                            callback.onLocationFound(new LocationFix(location.getLatitude(), location.getLongitude()));
                        }

                        @Override
                        public void onStatusChanged(String provider, int status, Bundle extras){

                        }

                        @Override
                        public void onProviderEnabled(String provider){

                        }

                        @Override
                        public void onProviderDisabled(String provider){

                        }
                    };

                    locationManager.requestSingleUpdate(criteria, listener, null);
                }else{
                    Toast.makeText(context, "Location Services are Disabled, sending notificaton to office", Toast.LENGTH_LONG).show();
                    // doInBackground reads the parameters by position: r[0] is the company number
                    // and r[1] is the user id.
                    new SendLocationErrorTask().execute(new String[] {prefs.getCompanyNumber(), prefs.getUserId()});
                    return;
                }
            }

        }catch(SecurityException ex){

        }
    }

    /**
     * Posts the location-error form off the main thread. It returns the response body on HTTP 200,
     * an empty string on any other status, or "false" when opening, writing or reading throws.
     */
    private static class SendLocationErrorTask extends AsyncTask<String, Void, String>{
        protected void onPreExecute(){}

        protected String doInBackground(String... r){
            String response = "";

            try{
                URL url = new URL(OnePlan.server + "/ob/app/locationError.php");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setConnectTimeout(5 * 1000);
                conn.setReadTimeout(5 * 1000);
                conn.connect();

                DataOutputStream os = new DataOutputStream(conn.getOutputStream());
                // Both values go into the form body as they are, without URL encoding.
                os.writeBytes("cnumber=" + r[0] + "&iduser=" + r[1]);

                // getResponseCode sends the written body and waits for the reply, bounded by the
                // 5-second read timeout; a timeout throws and the task returns "false".
                int HttpResult = conn.getResponseCode();
                if(HttpResult == HttpURLConnection.HTTP_OK){
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String line = null;
                    while((line = br.readLine()) != null){
                        response += line;
                    }
                }else{
                    response = "";
                }
                return response;
            }catch(Exception e){
                response = "false";
                e.printStackTrace();
            }

            return response;
        }

        protected void onPostExecute(String result){
            if(result.equals("success")){

            }else{

            }
        }
    }
}
