/*
 * Runs the login screen, picking the full login form or a shorter password-only form from the
 * saved login details, then wiring the password field either to a background server login or to a
 * local comparison with the stored token. A successful login or re-entry opens MainRota, and a
 * version_mismatch reply opens the store listing. Two buttons open password dialogs. One sends a
 * clock-out code to the server and, when the server accepts it, forces the stored clocked-in visit
 * out through a VisitClockManager. The other tries to delete each file in the app's files
 * directory and restarts this activity. NFC tags are read in the background, and their text is
 * left in the static nfcPayload.
 */
package com.apps.oneplansoftware.oneplan;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainLoginActivity extends AppCompatActivity {

    /**
     * The activity itself, used by the listeners and tasks; onDestroy sets it to null.
     */
    Context context = this;
    /**
     * Handed to each LoginTask, which dismisses it if it is showing when the login finishes;
     * onDestroy also dismisses it if it is still showing.
     */
    ProgressDialog progressDialog;

    private Button clockoutOverideButton;
    private Button logoutButton;
    /**
     * Null while the password-only layout is shown; the login listener then falls back to the
     * stored company number and user.
     */
    private EditText clientNumberInput, userNameInput;

    /**
     * Written by ClockOutTask.doInBackground with the server's Result, or "false" on any failure,
     * and read in its onPostExecute: "true" forces the clock out and "password" shows the
     * wrong-password toast.
     */
    private String clockOutCodeResult = "false";

    public static boolean enabled = true;
    public static long timestamp = 0;
    /**
     * Sent unencoded as systemVersion in each login request.
     */
    public static String appVersion = "5.0.4";

    public static boolean closeVisitScreens = false;
    public static boolean unreadMessages = false;
    /**
     * MarChartPRNActivity replaces this with a new empty list each time it is created.
     */
    public static ArrayList<String[]> cachedRows;

    public static boolean rotaAckRequested = false;
    /**
     * Stays "none" until a tag read returns text; after that it holds the text of the most recent
     * successful read.
     */
    public static String nfcPayload = "none";
    private NfcAdapter nfcAdapter;

    private OnePlanStorage onePlanStorage;

    /**
     * Set in onResume before setupListeners runs: true means the password2 field and a local token
     * check, false means the full form and a server login.
     */
    boolean usePassword2 = false;
    public static boolean forceUpdate;

    /**
     * Built when the clock-out dialog opens and used later by ClockOutTask.onPostExecute, so the
     * dialog must exist before the task finishes.
     */
    private VisitClockManager visitClockManager;

    //-----------------------------------------------------------------------------------
    //---------------SETUP BUTTON AND LOGIN LISTENERS------------------------------------
    //-----------------------------------------------------------------------------------
    private void setupListeners(final Activity activity) {
        TextView.OnEditorActionListener listener;
        EditText passwordInput;

        // The field ID must match the layout that onResume just set, so usePassword2 has to be
        // decided before this method is called.
        if (!usePassword2) {
            passwordInput = (EditText) findViewById(R.id.password);
            listener = new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    String clientNumber, userName;

                    // These reads and clears run on every editor action, before the submit check
                    // below, so the form fields are emptied even when nothing is submitted.
                    if (clientNumberInput != null) {
                        clientNumber = clientNumberInput.getText().toString();
                        clientNumberInput.setText("");
                    } else {
                        clientNumber = onePlanStorage.getCompanyNumber();
                    }
                    if (userNameInput != null) {
                        userName = userNameInput.getText().toString();
                        userNameInput.setText("");
                    } else {
                        userName = onePlanStorage.getLoggedInUser();
                    }

                    // Submits on the keyboard's search or done action, or on a hardware Enter
                    // key-down.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                            actionId == EditorInfo.IME_ACTION_DONE ||
                            (event.getAction() == KeyEvent.ACTION_DOWN &&
                                    event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                        final EditText tempPassword = (EditText) findViewById(R.id.password);
                        String passwordText = tempPassword.getText().toString();

                        // Runs on the thread pool executor, so the login does not wait behind
                        // tasks queued on the default serial executor.
                        new LoginTask(context, onePlanStorage, passwordText, clientNumber, userName, progressDialog).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }

                    // Returning false leaves the field's default handling of the action in place.
                    return false;
                }
            };
            passwordInput.setOnEditorActionListener(listener);
        } else {
            passwordInput = (EditText) findViewById(R.id.password2);
            listener = new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Re-entry needs no network: the typed text is compared with the stored token,
                    // and any exception is swallowed, leaving the screen as it is.
                    try{
                        if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                                actionId == EditorInfo.IME_ACTION_DONE ||
                                (event.getAction() == KeyEvent.ACTION_DOWN &&
                                        event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                            EditText tempPassword = (EditText) findViewById(R.id.password2);
                            String passwordText = tempPassword.getText().toString();
                            String loggedInPassword = onePlanStorage.getLoggedInToken();

                            if (loggedInPassword.equals(passwordText)) {
                                Intent intent = new Intent(context, MainRota.class);
                                // CLEAR_TOP brings an existing MainRota to the front and finishes
                                // the activities above it, rather than stacking a second copy.
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                context.startActivity(intent);
                                tempPassword.setText("");
                            } else {
                                Toast.makeText(context, "Password does not match stored password", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }catch(Exception e){

                    }

                    return false;
                }
            };
            passwordInput.setOnEditorActionListener(listener);
        }

        clockoutOverideButton = (Button) findViewById(R.id.clockout_pl);
        clockoutOverideButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The stored service ID holds this sentinel when no visit is clocked in, so the
                // button does nothing.
                if (onePlanStorage.getClockedInServiceId().equals("Not Clocked In")) {
                    return;
                }

                String rotaFileId = onePlanStorage.getClockedInRotaFileId();

                // The rota file name is built from the stored ID; for example, ID 3 gives
                // "rota3.txt".
                RotaEntry service = onePlanStorage.findItem(onePlanStorage.getClockedInServiceId(), "rota" + rotaFileId + ".txt");

                visitClockManager = new VisitClockManager(context, onePlanStorage.getClockedInServiceId(), onePlanStorage.getClockedInTagId(), "old", service, activity);

                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setMessage("Please Enter Clock Out Password");
                alert.setTitle("Perform Manual Clock Out?");
                final EditText input = new EditText(context);
                input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                alert.setView(input);
                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The code is checked on the server, and the clock out itself happens only
                        // in ClockOutTask.onPostExecute.
                        ClockOutTask clocker = new ClockOutTask(context);
                        clocker.execute(input.getText().toString());
                    }
                });

                alert.setCancelable(true);
                alert.create().show();
            }
        });

        logoutButton = (Button) findViewById(R.id.logout_pl);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setMessage("Please Enter Logout password");
                alert.setTitle("Perform Full Logout, Clear Cache and Clockout?");
                final EditText input = new EditText(context);
                input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                alert.setView(input);
                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String enteredPassword = input.getText().toString();
                        // The entered text must equal this constant exactly; anything else only
                        // shows a toast.
                        if (enteredPassword.equals("LOGOUT_PASSWORD_PLACEHOLDER")) {
                            File dir = context.getFilesDir();
                            // listFiles returns null on an I/O error, and the loop is then
                            // skipped; delete leaves a directory in place if it still has
                            // contents.
                            File[] files = dir.listFiles();
                            if (files != null) {
                                for (File f : files) {
                                    f.delete();
                                }
                            }

                            // Starting a new instance and finishing this one makes onResume choose
                            // its layout again from what is left in storage.
                            Intent intent = new Intent(context, MainLoginActivity.class);
                            startActivity(intent);

                            finish();
                        } else {
                            Toast.makeText(context, "Password Incorrect", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                alert.setCancelable(true);
                alert.create().show();
            }
        });
    }

    //-----------------------------------------------------------------------------------------
    //----------------------------------NFC TASK---------------------------------------------
    //-----------------------------------------------------------------------------------------
    //    Starts reading the tag carried by an NFC intent
    private void handleNfcIntent(Intent NfcIntent){

        String action = NfcIntent.getAction();

        // Handles both the launch intent from onCreate and the intents that foreground dispatch
        // delivers through onNewIntent.
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {

            String type = NfcIntent.getType();
            // Only tags whose NDEF data carries the app's MIME type are read; all others are just
            // logged.
            if ("application/vnd.apps.oneplan".equals(type)) {

                Tag tag = NfcIntent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                new NfcTagReadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, tag);
            } else {
                Log.d("NFC", "Wrong mime type: " + type);
            }
        } else if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {

            // This path makes no MIME check: any tag that lists the Ndef technology is read, and
            // it runs on the default serial executor.
            Tag tag = NfcIntent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            String[] techList = tag.getTechList();
            String searchedTech = Ndef.class.getName();

            for (String tech : techList) {
                if (searchedTech.equals(tech)) {
                    new NfcTagReadTask().execute(tag);
                    break;
                }
            }
        }
    }

    /**
     * While this activity is in the foreground it receives NDEF tags of the app's MIME type ahead
     * of other apps. Because the PendingIntent reopens the same class with SINGLE_TOP, a tag
     * arrives in onNewIntent instead of creating a new instance. Call it from onResume and pair it
     * with disableNfcForeground in onPause.
     */
    public static void enableNfcForeground(Activity activity, NfcAdapter nfcAdapter) {
        Intent intent = new Intent(activity.getApplicationContext(), activity.getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(activity.getApplicationContext(), 0, intent, 0);
        String[][] techList = new String[][]{};
        IntentFilter[] intentFiltersArray = new IntentFilter[] {new IntentFilter()};
        intentFiltersArray[0].addAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
        intentFiltersArray[0].addCategory(Intent.CATEGORY_DEFAULT);
        try {
            intentFiltersArray[0].addDataType("application/vnd.apps.oneplan");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            // An invalid MIME string is turned into an unchecked exception, so the failure shows
            // up at the first resume.
            throw new RuntimeException("Check your mime type.");
        }
        nfcAdapter.enableForegroundDispatch(activity, pendingIntent, intentFiltersArray, techList);
    }

    //Disable the NFC listening when leaving the Activity
    public static void disableNfcForeground(Activity activity, NfcAdapter nfcAdapter) {
        // Called from onPause, which undoes the dispatch that onResume enabled.
        nfcAdapter.disableForegroundDispatch(activity);
    }

    //URL-encodes a request parameter value
    private static String encodeParam(String value) throws UnsupportedEncodingException {
        // String.valueOf turns null into the text "null", and URLEncoder encodes a space as "+"
        // and "&" as "%26", so "a b&c" becomes "a+b%26c".
        return URLEncoder.encode(String.valueOf(value), "UTF-8");
    }

    @Override
    public void onBackPressed(){
        // finishAffinity also finishes the activities below this one in the task, so Back leaves
        // the app instead of returning to an earlier screen.
        this.finishAffinity();
    }

    //-----------------------------------------------------------------------------------------
    //----------------------------------RUN ONCE ON CREATE-----------------------------------
    //-----------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progressDialog = new ProgressDialog(this);
        // Storage must exist before onResume, which reads it to choose a layout.
        onePlanStorage = new OnePlanStorage(context);

        // getDefaultAdapter returns null on a device without NFC; every NFC call in this class
        // checks for that first.
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter != null) {
            // Handles the case where the app was launched by scanning a tag.
            handleNfcIntent(getIntent());
        }

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Asks for fine location on first launch; the request code is 1.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }

        StartupChecker startupChecker = new StartupChecker(context);
    }

    //----------------------------------------------------------------------------------------
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Foreground dispatch delivers tags here, because its PendingIntent uses SINGLE_TOP.
        handleNfcIntent(intent);
    }

    //----------------------------------------------------------------------------------------
    @Override
    protected void onPause() {
        if (nfcAdapter != null) {
            disableNfcForeground(this, nfcAdapter);
        }

        super.onPause();
    }

    //----------------------------------------------------------------------------------------
    @Override
    protected void onDestroy(){
        super.onDestroy();

        if (progressDialog != null) {
            // Dismissing a dialog that is still showing stops its window from outliving the
            // activity.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        nfcAdapter = null;
        onePlanStorage = null;
        context = null;
    }

    //-------------------------------------------------------------------------------
    public void onResume() {
        super.onResume();

        // Whether this saved-login file exists decides which layout is shown.
        String login = "OPLoggedInDetails220285.txt";
        if(onePlanStorage.fileExists(login)){
            // Nulled so that the login listener takes the company number and user from storage.
            clientNumberInput = null;
            userNameInput = null;

            // A token that is neither "version" nor empty means an earlier login succeeded, so
            // only the password is asked for. A token of "version" falls through to the full form,
            // filled in with the stored number and user.
            if(!onePlanStorage.getLoggedInToken().equals("version") && !onePlanStorage.getLoggedInToken().equals("")){
                setContentView(R.layout.partial_login);
                usePassword2 = true;
            }else {
                setContentView(R.layout.main_login);
                // Looked up again on each resume, because setContentView replaces the whole view
                // hierarchy.
                clientNumberInput = (EditText) findViewById(R.id.clientNumber);
                userNameInput = (EditText) findViewById(R.id.user);

                String number = onePlanStorage.getCompanyNumber();
                String user = onePlanStorage.getLoggedInUser();

                clientNumberInput.setText(number);
                userNameInput.setText(user);

                usePassword2 = false;

            }

        }else {
            setContentView(R.layout.main_login);
            clientNumberInput = (EditText) findViewById(R.id.clientNumber);
            userNameInput = (EditText) findViewById(R.id.user);

            usePassword2 = false;

        }
        // Must come after setContentView, because the listeners look up views in the layout just
        // set.
        setupListeners(this);
        if (nfcAdapter != null) {
            // Enabled on every resume to match the disable in onPause.
            enableNfcForeground(this, nfcAdapter);
        }
    }

    //---------------------------------------------------------------------------------------
    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The settings item is consumed without any action.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    //-----------------------------------------------------------------------------
    //----------------------ASYNCTASK NFC TAG READ TASK -------------------------------------
    //-----------------------------------------------------------------------------
    private class NfcTagReadTask extends AsyncTask<Tag, Void, String> {
        /**
         * Uses the NDEF message cached when the tag was discovered, so the tag is never connected;
         * a non-NDEF tag or an empty tag gives null.
         */
        @Override
        protected String doInBackground(Tag... params) {
            Tag tag = params[0];
            Ndef ndef = Ndef.get(tag);
            if (ndef == null) {
                return null;
            }
            NdefMessage ndefMessage = ndef.getCachedNdefMessage();
            // An empty tag has no message.
            if (ndefMessage == null) {
                return null;
            }

            NdefRecord[] records = ndefMessage.getRecords();
            // Only the first MIME-media record whose payload decodes is returned; all other
            // records are ignored.
            for (NdefRecord ndefRecord : records) {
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
        private String readNdefText(NdefRecord ndefRecord) throws UnsupportedEncodingException {
            byte[] payload = ndefRecord.getPayload();
            // Bit 7 of the first byte chooses the charset, so a first byte of 0x02 gives UTF-8.
            // The whole payload, including that first byte, is then decoded.
            String textEncoding = ((payload[0] & 128) == 0) ? "UTF-8" : "UTF-16";
            return new String(payload, 0, payload.length, textEncoding);
        }
        @Override
        protected void onPostExecute(String result) {
            // A null result leaves the previous payload unchanged.
            if (result != null) {
                MainLoginActivity.nfcPayload = result;
            }
        }
    }
    //-----------------------------------------------------------------------------
    //----------------------ASYNCTASK LOGIN -------------------------------------
    //-----------------------------------------------------------------------------
    private static class LoginTask extends AsyncTask<String, Void, String> {
        private Context context;
        String password, clientNumber, loginCode;
        ProgressDialog dialog;
        URL url;
        OnePlanStorage onePlanStorage;

        /**
         * The user argument is stored as loginCode and sent under that name.
         */
        public LoginTask(Context context,
                         OnePlanStorage onePlanStorage,
                         String password,
                         String number,
                         String user,
                         ProgressDialog dialog
        ) {
            this.context = context;
            this.onePlanStorage = onePlanStorage;
            this.password = password;
            this.clientNumber = number;
            this.loginCode = user;
            this.dialog = dialog;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... arg0) {
            try {
                String urlDest = OnePlan.server + "/ob/app/login.php";

                // The login goes in the POST body, where no log of requested addresses keeps the password.
                String urlParameters = "cnumber=" + encodeParam(clientNumber)
                        + "&logincode=" + encodeParam(loginCode)
                        + "&password=" + encodeParam(password)
                        + "&systemVersion=" + appVersion;

                url = new URL(urlDest);

                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                // setDoOutput must be true before the output stream can be used for the POST body.
                urlConnection.setDoOutput(true);
                // A connect or read timeout raises an IOException and ends in the poor-signal
                // message below.
                urlConnection.setConnectTimeout(3000); //set timeout to 3 seconds
                urlConnection.setReadTimeout(6000);
                urlConnection.connect();
                // writeBytes keeps only the low byte of each char, which holds the ASCII text
                // produced by URL encoding.
                new DataOutputStream(urlConnection.getOutputStream()).writeBytes(urlParameters);

                System.out.println("Response Code: " + urlConnection.getResponseCode());

                // For an error status, getInputStream throws an IOException, which is also
                // reported as poor signal.
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());

                String myString = org.apache.commons.io.IOUtils.toString(in, "UTF-8");

                // The reply must be a JSON array whose first element is an object; anything else
                // goes to the general catch.
                JSONObject jsonObj = (JSONObject) new JSONArray(myString).get(0);

                // Keys missing from the reply leave their strings empty, and a non-string value
                // makes the cast throw, which also goes to the general catch.
                Iterator<String> objKeys = jsonObj.keys();

                String resultString = "";
                String staffName = "";
                String staffImg = "";
                String iduser = "";
                String forceNoteOverRide = "";
                String shortVistValue = "";
                String companyDaysForward = "";
                String companyDaysBackward = "";

                while(objKeys.hasNext()){
                    String fullObjKey = objKeys.next();

                    if (fullObjKey.equals("Result")) {
                        resultString = (String) jsonObj.get(fullObjKey);
                    }
                    if(fullObjKey.equals("staffName")){
                        staffName = (String) jsonObj.get(fullObjKey);
                    }
                    if(fullObjKey.equals("staffimg")){
                        staffImg = (String) jsonObj.get(fullObjKey);
                    }
                    if(fullObjKey.equals("iduser")){
                        iduser = (String) jsonObj.get(fullObjKey);
                    }
                    if(fullObjKey.equals("companyForceNote")){
                        forceNoteOverRide = (String) jsonObj.get(fullObjKey);
                    }
                    if(fullObjKey.equals("companyShortVisitValue")){
                        shortVistValue = (String) jsonObj.get(fullObjKey);
                    }
                    if(fullObjKey.equals("companyDaysForward")){
                        companyDaysForward = (String) jsonObj.get(fullObjKey);
                    }
                    if(fullObjKey.equals("companyDaysBackward")){
                        companyDaysBackward = (String) jsonObj.get(fullObjKey);
                    }
                }
                // Any Result other than "true", such as "no_user", is passed unchanged to
                // onPostExecute for mapping.
                if(!resultString.equals("true")){
                    return resultString;
                }
                String image = "Not Used " + staffImg;
                // Team, email, download date, company name and shift code are read back from
                // storage, so only the server-supplied fields change.
                onePlanStorage.saveMainDetails(
                        staffName,
                        iduser,
                        image,
                        onePlanStorage.getTeam(),
                        onePlanStorage.getEmail(),
                        onePlanStorage.getLastDownloadDate(),
                        onePlanStorage.getCompanyName(),
                        onePlanStorage.getShiftCode(),
                        forceNoteOverRide,
                        shortVistValue,
                        companyDaysForward,
                        companyDaysBackward
                );

                in.close();

                return resultString;


            } catch (IOException e) {
                return "UNABLE TO LOGIN DUE TO POOR SIGNAL";
            } catch (Exception e) {
                // Any other failure returns the exception text, which onPostExecute shows in its
                // connection-error toast.
                return e.toString();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if (this.dialog != null) {
                if (this.dialog.isShowing()) {
                    this.dialog.dismiss();
                }
            }

            Intent intent;
            // Only a "true" result saves the login details and opens MainRota; the other known
            // codes show a toast, and version_mismatch opens the store listing.
            if (result.equals("true")) {
                onePlanStorage.saveLoggedInDetails(clientNumber, loginCode, password);
                intent = new Intent(context, MainRota.class);

            } else if (result.equals("imei_error")) {
                Toast.makeText(context, "This device is not authorised to use this app", Toast.LENGTH_SHORT).show();
                return;
            } else if (result.equals("no_user")) {
                Toast.makeText(context, "One or more fields are incorrect!", Toast.LENGTH_SHORT).show();
                return;
            } else if (result.equals("version_mismatch")) {
                Toast.makeText(context, "Version mismatch....  redirecting to the play store, please press 'Update'", Toast.LENGTH_SHORT).show();
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.apps.oneplansoftware.oneplan"));

            } else {
                Toast.makeText(context, "Connection Error: " + result, Toast.LENGTH_SHORT).show();
                return;
            }

            context.startActivity(intent);
        }
    }

    //----------------------------------------------------------------------------
    //----async task to check the clock out code and clock out
    private class ClockOutTask extends AsyncTask<String, Void, String> {
        /**
         * The argument is ignored; the task uses the outer activity's context, storage and clock
         * manager.
         */
        private ClockOutTask(Context context) {
        }

        protected void onPreExecute() {

        }

        protected String doInBackground(String... clockCode) {

            try {

                String phpUrl = OnePlan.server + "/ob/app/checkClockOutCode.php?cnumber=";

                URL MyUrl = new URL(phpUrl);
                HttpURLConnection connection = (HttpURLConnection) MyUrl.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setConnectTimeout(3000); //set timeout to 3 seconds
                connection.setReadTimeout(6000);
                connection.connect();

                DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                // The company number and the entered code go in the POST body.
                String urlParameters = "cnumber=" + encodeParam(onePlanStorage.getCompanyNumber()) +
                        "&ccode=" + encodeParam(clockCode[0]);
                wr.writeBytes(urlParameters);

                String resultString = "";
                int HttpResult = connection.getResponseCode();

                // Only a 200 reply is parsed; any other status sets the result to "false" and
                // returns null.
                if (HttpResult == HttpURLConnection.HTTP_OK) {

                    BufferedReader br = new BufferedReader(
                            new InputStreamReader(connection.getInputStream()));

                    String myString;
                    while (((myString = br.readLine()) != null)) {
                        resultString = resultString + myString;
                    }

                    JSONArray jsonArray = new JSONArray(resultString);

                    JSONObject jsonObj = (JSONObject) jsonArray.get(0);
                    resultString = (String) jsonObj.get("Result");

                    // The server's verdict is kept in the field, and the return value only tells
                    // onPostExecute that parsing succeeded.
                    clockOutCodeResult = resultString;

                    return "OK ";
                } else {
                    clockOutCodeResult = "false";
                    return null;
                }


            } catch (IOException e) {
                // Every failure path sets the verdict to "false", so onPostExecute never forces a
                // clock out after an error.
                clockOutCodeResult = "false";
                return "UNABLE TO LOGIN DUE TO POOR SIGNAL";
            } catch (Exception e) {
                clockOutCodeResult = "false";
                return e.toString();
            }
        }

        //when the code is accepted, clock out
        protected void onPostExecute(String result) {
            try {
                // Only "true" forces the clock out. "password" shows the wrong-password toast, and
                // any other verdict shows the returned text, for example "OK " when the server
                // answered with some other value.
                if (clockOutCodeResult.equals("true")) {
                    visitClockManager.forceClockOut();
                } else {
                    Toast toast;
                    if (clockOutCodeResult.equals("password")) {
                        toast = Toast.makeText(context, "Password is incorrect", Toast.LENGTH_SHORT);
                    } else {
                        toast = Toast.makeText(context, result, Toast.LENGTH_SHORT);
                    }
                    toast.show();
                }

            } catch (Exception e) {
                // Exceptions here are only printed, so the screen stays as it is.
                e.printStackTrace();
            }

        }
    }

}
