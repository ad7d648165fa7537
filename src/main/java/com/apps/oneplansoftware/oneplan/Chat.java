/*
 * Downloads the company's chat messages in the background and lists them. MessageLoadTask posts
 * the company number and user id from OnePlanStorage to chat.php. It turns each entry of the
 * reply's "allRows" array into a three-string row in the shared messages list. onPostExecute then
 * hands that list to MessageAdapter together with the staff name. The activity finishes itself
 * whenever it is paused, so each return to the chat screen builds a new instance that downloads
 * again.
 */
package com.apps.oneplansoftware.oneplan;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class Chat extends Activity {

    private Context context=this;
    private DataLoader dbHelper;
    private ListView chatList;
    /**
     * Filled only by doInBackground; the UI thread reads it only after onPostExecute, so the two
     * threads never touch it at the same time.
     */
    private ArrayList <String[]> messages=new ArrayList<String[]>();
    private MessageAdapter adapter;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.chat);
        dbHelper=new DataLoader(context);
        dbHelper.open();

        chatList=(ListView)findViewById(R.id.chatList);
        chatList.setBackgroundColor(Color.WHITE);

        // The drawable is looked up by name at run time; setting it replaces the white colour set
        // just above, and an id of 0 (name not found) clears the background entirely.
        int resID = getResources().getIdentifier("subtle_white_gradient", "drawable",  getPackageName());
        chatList.setBackgroundResource(resID);

        MessageLoadTask task=new MessageLoadTask(context);
        // The argument is ignored by doInBackground.
        task.execute("");


    }



    private class MessageLoadTask extends AsyncTask <String, Void, String> {

        private OnePlanStorage session;

        public MessageLoadTask(Context context){this.session=new OnePlanStorage(context);}

        protected void onPreExecute() {

        }


        @Override
        protected String doInBackground(String... strings) {
            try{

                Calendar calendar=Calendar.getInstance();
                SimpleDateFormat mdformat=new SimpleDateFormat("HH:mm");


                HttpURLConnection con=(HttpURLConnection)(new URL(OnePlan.server + "/ob/app/chat.php").openConnection());
                con.setRequestMethod("POST");
                con.setDoOutput(true);
                // Hitting either timeout (3 s connect, 5 s read) throws, which lands in the catch
                // and yields "false".
                con.setConnectTimeout(3000);
                con.setReadTimeout(5000);
                con.connect();

                DataOutputStream os=new DataOutputStream(con.getOutputStream());
                String data="cnumber="+session.getCompanyNumber()+"&iduser="+session.getUserId();
                os.writeBytes(data);


                // Asking for the response code sends the written body and waits for the reply.
                if(con.getResponseCode()==HttpURLConnection.HTTP_OK){
                    String outPut="";

                    BufferedReader r=new BufferedReader(new InputStreamReader(con.getInputStream()));
                    String line;
                    while((line=r.readLine())!=null) outPut+=line;

                    // The reply must be a JSON array whose first object holds "allRows"; any other
                    // shape throws and ends in "false".
                    JSONArray mainArray=new JSONArray(outPut);

                    JSONObject outObj=(JSONObject)mainArray.get(0);

                    JSONArray allRows=outObj.getJSONArray("allRows");

                    for(int i=0; i<allRows.length(); ++i){

                        JSONObject msgObject=(JSONObject)allRows.get(i);
                        Iterator <String> it=msgObject.keys();

                        // [0] created time, [1] sender name, [2] message text
                        String [] currentRows=new String[3];

                        // Keys arrive in any order and unknown keys are ignored; forename and
                        // surname build slot [1], for example "Ann" gives "Ann " and then "Lee"
                        // gives "Ann Lee". A key missing from the object leaves its slot null.
                        while(it.hasNext()){
                            String key=it.next();
                            if(key.equals("companyMessageDesc"))currentRows[2]=(String)msgObject.get(key);

                            if(key.equals("userForename"))currentRows[1]=(String)msgObject.get(key)+" ";

                            if(key.equals("userSurname"))currentRows[1]=currentRows[1]+(String)msgObject.get(key);

                            if(key.equals("companyMessageCreated"))currentRows[0]=(String)msgObject.get(key);
                        }

                        messages.add(currentRows);
                    }

                    // onPostExecute tests for this exact string; both "" (non-200 reply) and
                    // "false" (exception) fall through to the toast.
                    return "success";
                }
                else return "";

            }
            catch(Exception e){
                e.printStackTrace();
                return "false";
            }
        }

        protected void onPostExecute(String result){

            if(result.equals("success")){

                    adapter=new MessageAdapter(messages, session.getStaffName());
                    if(chatList!=null)chatList.setAdapter(adapter);
            }


            else{
                Toast.makeText(context, "Cannot download messages due to poor connection", Toast.LENGTH_SHORT).show();
            }

        }

    }



    public void onDestroy(){

        super.onDestroy();
        dbHelper.close();
        finish();
    }

    /**
     * Finishing on every pause means the screen never survives being backgrounded; onDestroy then
     * closes the DataLoader.
     */
    public void onPause(){
        super.onPause();
        finish();
    }



}
