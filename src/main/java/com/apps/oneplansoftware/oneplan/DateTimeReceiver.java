/*
 * ACTION_TIME_TICK is sent each minute and reaches only receivers registered at run time with a
 * filter such as actionFilter. Each broadcast received, the tick included, brings
 * MainLoginActivity up in a new task. For a time or timezone change, TimeChangeTask posts the
 * company number and user id to dateTimeChanged.php. session is assigned at the start of onReceive
 * and read later by the task and by queueTimeChange, so both rely on onReceive having run first.
 */
package com.apps.oneplansoftware.oneplan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/*
 Reopens the login screen on clock broadcasts and reports date/time or timezone changes to the server.
 A report that does not succeed is queued in a file instead.
 */

public class DateTimeReceiver  extends BroadcastReceiver{

    /**
     * Rebuilt on each broadcast and shared with the background task.
     */
    private OnePlanStorage session;

    static IntentFilter actionFilter;

    static{

        actionFilter=new IntentFilter();
        actionFilter.addAction(Intent.ACTION_TIME_TICK);
        actionFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        actionFilter.addAction(Intent.ACTION_TIME_CHANGED);
    }




    /**
     * Writes the same body the task would have posted, so it can be sent later; whether earlier
     * queued entries survive depends on OnePlanStorage.writeFile.
     */
    public void queueTimeChange(){
        String data="cnumber="+session.getCompanyNumber()+"&iduser="+session.getUserId();
        session.writeFile(data, "pendingTimeChanged.txt");
    }




    @Override
    public void onReceive(Context context, Intent intent){
        session=new OnePlanStorage(context);
        String action=intent.getAction();

        Intent i=new Intent(context, MainLoginActivity.class);
        // A receiver's context is not an activity, so starting one from here needs the new-task
        // flag.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);

        if(action.equals(Intent.ACTION_TIME_CHANGED)||action.equals(Intent.ACTION_TIMEZONE_CHANGED)){
            TimeChangeTask timeTask=new TimeChangeTask();
            // The thread pool executor lets this run in parallel with other AsyncTasks instead of
            // waiting behind them on the serial executor.
            timeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        }

    }

    private class TimeChangeTask extends AsyncTask <String, Void, String> {

        protected void onPreExecute(){}
        protected String doInBackground(String ... strings){
            String outPut="";
            try{
                URL timeChangeURL=new URL(OnePlan.server + "/ob/app/dateTimeChanged.php");
                HttpURLConnection timeConn=(HttpURLConnection)timeChangeURL.openConnection();
                timeConn.setRequestMethod("POST");
                timeConn.setDoOutput(true);
                timeConn.setConnectTimeout(4000);
                timeConn.setReadTimeout(10000);

                DataOutputStream timeStream = new DataOutputStream(timeConn.getOutputStream());
                String timeParams= "cnumber="+session.getCompanyNumber()+"&iduser="+session.getUserId();
                timeStream.writeBytes(timeParams);

                // Asking for the response code sends the body written above.
                if(timeConn.getResponseCode() == HttpURLConnection.HTTP_OK){
                    BufferedReader br=new BufferedReader(new InputStreamReader(timeConn.getInputStream()));
                    String line;
                    while((line=br.readLine()) != null) outPut+=line;
                    // Lines are joined without separators, so a body of "success" followed by a
                    // newline still reads as "success".
                    return outPut;
                }
                else return "false";
            }catch(Exception e){e.printStackTrace(); return "false"; }
        }

        protected void onPostExecute(String result){
            // Anything but exactly "success", including "false" from an error or a non-200 reply,
            // queues the change.
            if(!result.equals("success")) queueTimeChange();
        }
    }
}
