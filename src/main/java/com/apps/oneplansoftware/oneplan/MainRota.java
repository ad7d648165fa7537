package com.apps.oneplansoftware.oneplan;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainRota extends Activity {
    /**
     * Holds stored settings and the per-day rota files. The acknowledgement, team, email and
     * company flags are written as the strings "true" and "false", and the acknowledgement is read
     * back with equals("true").
     */
    private OnePlanStorage prefs;
    /**
     * onCreate hands it one pending-work file name per call, and schedulePendingClocks is the one
     * call that takes no name; these calls run on every creation of the activity.
     */
    private OfflineSyncScheduler fileStore;
    private RelativeLayout rotaLayout;
    /**
     * Created in onCreate and shown by RotaDownloadTask.onPreExecute as a dialog the user cannot
     * cancel. doInBackground dismisses it after reading the reply and in both catch blocks,
     * onPostExecute dismisses it whatever the status, and onDestroy dismisses it too, so the
     * dialog closes however a download ends.
     */
    public ProgressDialog progressDialog;
    /**
     * Only loadRota uses it, to build the cache file name. calendarHelper formats the same dates
     * in the click handlers and the download task, so both must produce the same yyyy-MM-dd text
     * for a given day, or files would be saved and looked up under different names.
     */
    private DateFormatter2 dateFormatter;
    /**
     * The ack button treats a null adapter as "no cached rota on screen". The previous and next
     * buttons set it to null, and only loadRota sets a real adapter, and only when the day's file
     * exists.
     */
    private ListView rotaList = null;
    private Context activityContext = this;
    private ImageButton logoutButton, prevDayButton, nextDayButton, downloadButton, ackButton, chatButton, pryvateButton;
    private Toast toast;
    private RotaListAdapter rotaAdapter;
    /**
     * Set by RotaDownloadTask to the entry whose NFC id equals MainLoginActivity.nfcPayload.
     */
    private RotaEntry selectedRota;
    private NfcAdapter nfcAdapter;
    private RotaAcknowledger ackQueue;
    private TextView bottomDateView, staffNameView;
    private Typeface typeface;
    private Button dateButton;
    private ScreenStateMonitor screenMonitor;
    /**
     * Holds the list's scroll state while loadRota swaps in a new adapter, so the same scroll
     * position can be put back afterwards.
     */
    Parcelable listState;
    /**
     * Static so that the static SendLocationTask can reach it from onPostExecute. Each
     * doInBackground run replaces it with its own new connection.
     */
    private static HttpURLConnection locationConnection;
    /**
     * The day on screen. It starts at the moment the activity is created, time of day included.
     * Previous and next move it by whole days and keep that time, and the date button resets it to
     * now. loadRota and RotaDownloadTask both read it to choose the file name and the date sent to
     * the server.
     */
    private Calendar currentDate = Calendar.getInstance();
    private DateFormatter2 calendarHelper;

    /**
     * Sets a repeating wake-up alarm that broadcasts to LocationTracker, first right away and then
     * every 120000 ms, which is two minutes. The PendingIntent uses request code 0 and no flags,
     * so every onCreate builds a matching PendingIntent and AlarmManager replaces the earlier
     * alarm instead of adding a second one. From API 19 on, repeating alarms are inexact, so two
     * minutes is a target, not a promise.
     */
    private void scheduleLocationUpdates() {
        Intent intent = new Intent(this, LocationTracker.class);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                Calendar.getInstance().getTimeInMillis(),
                120000,
                pendingIntent);
    }

    /**
     * Counterpart of enableNfcForeground. onPause calls it so that foreground dispatch is turned
     * off before the activity leaves the foreground, as NfcAdapter requires.
     */
    public static void disableNfcForeground(Activity activity, NfcAdapter nfcAdapter) {
        nfcAdapter.disableForegroundDispatch(activity);
    }

    /**
     * Shows the pulsing red acknowledgement icon and stores the acknowledgement as "true". It
     * clears MainLoginActivity.rotaAckRequested, so after this only the stored flag brings the prompt back in
     * onResume, until the user acknowledges.
     */
    private void showAckPending() {
        ackButton.setBackgroundResource(R.drawable.checkmark_red);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.pulse);
        ackButton.setAnimation(animation);
        prefs.setTeam("false");
        prefs.setEmail("false");
        prefs.setAcknowledgement("true");
        MainLoginActivity.rotaAckRequested = false;
    }

    /**
     * Shows the cached rota for currentDate and starts RotaDownloadTask only when flag is "Full".
     * Any other flag, such as the "File Only" and "FromFileOnly" values passed after a download,
     * just redisplays the file. This is what stops onPostExecute from setting off a chain of
     * downloads.
     */
    private void loadRota(String flag) {
        final String currentDateString = dateFormatter.formatDate("yyyy-MM-dd", currentDate);
        if (prefs.fileExists("rota" + currentDateString + ".txt")) {
            // The scroll position is saved before the new adapter replaces the old one and
            // restored afterwards, so refreshing the same day keeps the user's place in the list.
            listState = rotaList.onSaveInstanceState();
            rotaAdapter = new RotaListAdapter(activityContext, prefs.loadItems("rota" + currentDateString + ".txt"), typeface, currentDate.getTime(), calendarHelper);
            rotaList.setAdapter(rotaAdapter);
            rotaList.onRestoreInstanceState(listState);
            prefs.setCompany("false");
            if (flag.equals("Full")) {
                new RotaDownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
            }
        } else {
            // With no cached file the list is left untouched, but a "Full" call still downloads.
            // If that download succeeds, its onPostExecute calls loadRota again and the newly
            // saved file is shown then.
            if (flag.equals("Full")) {
                new RotaDownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
            }
        }
    }

    /**
     * Attaches listeners to every button and to the list. The handlers read prefs, calendarHelper,
     * ackQueue and the views, so onCreate calls this only after all of those are assigned.
     */
    private void setupClickListeners() {
        ackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acknowledging needs two things: a cached rota on screen, and a viewed day that
                // calendarHelper.isSameDayAs accepts with the yyyy-MM-dd pattern. If either is
                // missing, a toast is shown and nothing is stored.
                if (rotaList.getAdapter() != null) {
                    if (calendarHelper.isSameDayAs("yyyy-MM-dd", currentDate)) {
                        // After ackQueue.acknowledge the icon goes back to the plain checkmark and
                        // its animation is removed. The stored acknowledgement becomes "false", so
                        // onResume stops raising the prompt unless
                        // MainLoginActivity.rotaAckRequested is set again.
                        ackQueue.acknowledge();
                        ackButton.setBackgroundResource(R.drawable.checkmark);
                        ackButton.setAnimation(null);
                        prefs.setAcknowledgement("false");
                    } else {
                        showMessage("Cannot ack rota for this day");
                    }
                } else {
                    showMessage("No Rota to acknowledge");
                }
            }
        });

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens UserDetails and downloads nothing here. Coming back from it runs onResume,
                // which calls loadRota("Full").
                final Intent launchMain = new Intent(activityContext, UserDetails.class);
                startActivity(launchMain);
            }
        });


        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the login screen and finishes this activity, so pressing back on the
                // login screen does not return here.
                final Intent launchMain = new Intent(activityContext, MainLoginActivity.class);
                startActivity(launchMain);
                finish();
            }
        });

        chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the static unread flag and restores the plain mail icon before Chat
                // opens. onResume turns the icon red again only if the flag has been set back to
                // true.
                MainLoginActivity.unreadMessages = false;
                chatButton.setBackgroundResource(R.drawable.mail);
                final Intent launchMain = new Intent(activityContext, Chat.class);
                startActivity(launchMain);
            }
        });

        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Jumps back to now, time of day included, shows the date in the same EEEE
                // dd-MM-yyyy pattern used elsewhere, and then downloads that day.
                currentDate = Calendar.getInstance();
                SimpleDateFormat s = new SimpleDateFormat("EEEE dd-MM-yyyy");
                final String currentDateString = s.format(currentDate.getTime());
                bottomDateView = (TextView) findViewById(R.id.bottomdate);
                bottomDateView.setText(currentDateString);
                loadRota("Full");
            }
        });


        rotaList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each row has its own rtoolbar view. A tap switches that row's toolbar between
                // VISIBLE and GONE and leaves the other rows alone.
                View mToolbar = view.findViewById(R.id.rtoolbar);
                mToolbar.setVisibility(mToolbar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });

        prevDayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the adapter first means no rows from the old day stay on screen. If the
                // new day has no cache file, the list stays empty until the download saves one,
                // and until then the ack button says there is nothing to acknowledge.
                rotaList.setAdapter(null);
                Calendar cal = Calendar.getInstance();
                // getDaysBackward must hold a whole number; anything else throws NumberFormatException
                // here. With "7" the lower limit is now minus 7 days, and a step back happens only
                // while currentDate is still after that moment, time of day included.
                cal.add(Calendar.DATE, -Integer.parseInt(prefs.getDaysBackward()));
                if (currentDate.compareTo(cal) == 1) {
                    currentDate.add(Calendar.DATE, -1);
                }
                // If the new day passes isSameDayAs, the date text gets the same yellow that
                // onCreate gives to today's date, and the red pulsing icon returns only while the
                // stored acknowledgement is still "true". Any other day gets white text and the
                // plain checkmark with no animation.
                if (calendarHelper.isSameDayAs("EEEE dd-MM-yyyy", currentDate)) {
                    if (prefs.getAcknowledgement().equals("true")) {
                        ackButton.setBackgroundResource(R.drawable.checkmark_red);
                        Animation animation = AnimationUtils.loadAnimation(activityContext, R.anim.pulse);
                        ackButton.setAnimation(animation);
                    }
                    bottomDateView.setTextColor(Color.parseColor("#F1EB28"));
                } else {
                    bottomDateView.setTextColor(Color.WHITE);
                    ackButton.setBackgroundResource(R.drawable.checkmark);
                    ackButton.setAnimation(null);
                }
                bottomDateView = (TextView) findViewById(R.id.bottomdate);
                bottomDateView.setText(calendarHelper.formatDate("EEEE dd-MM-yyyy", currentDate));
                loadRota("Full");
            }
        });

        nextDayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Works like the previous-day button but moves forward. The limit check, the
                // colour choice and the ack icon logic follow it step for step.
                rotaList.setAdapter(null);
                Calendar cal = Calendar.getInstance();
                SimpleDateFormat s = new SimpleDateFormat("EEEE dd-MM-yyyy");
                // getDaysForward must hold a whole number; anything else throws
                // NumberFormatException here. With "3", a step forward happens only while
                // currentDate is earlier than now plus 3 days, time of day included.
                cal.add(Calendar.DATE, Integer.parseInt(prefs.getDaysForward()));
                if (currentDate.compareTo(cal) == -1) {
                    currentDate.add(Calendar.DATE, +1);
                }
                if (calendarHelper.isSameDayAs("EEEE dd-MM-yyyy", currentDate)) {
                    if (prefs.getAcknowledgement().equals("true")) {
                        ackButton.setBackgroundResource(R.drawable.checkmark_red);
                        Animation animation = AnimationUtils.loadAnimation(activityContext, R.anim.pulse);
                        ackButton.setAnimation(animation);
                    }
                    bottomDateView.setTextColor(Color.parseColor("#F1EB28"));
                } else {
                    bottomDateView.setTextColor(Color.WHITE);
                    ackButton.setBackgroundResource(R.drawable.checkmark);
                    ackButton.setAnimation(null);
                }
                bottomDateView = (TextView) findViewById(R.id.bottomdate);
                bottomDateView.setText(calendarHelper.formatDate("EEEE dd-MM-yyyy", currentDate));
                loadRota("Full");
            }
        });

        pryvateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getLaunchIntentForPackage returns null when no app with that package name is
                // installed, and the tap then does nothing.
                Intent LaunchIntent = getPackageManager()
                        .getLaunchIntentForPackage("net.pryvate");
                if (LaunchIntent != null) {
                    startActivity(LaunchIntent);
                }

            }
        });

    }

    /**
     * A single Toast created in onCreate is reused, so a new message replaces the text of the
     * toast already showing instead of queuing a second one. Calling this before onCreate creates
     * the toast would throw a NullPointerException.
     */
    private void showMessage(String message) {
        toast.setText(message);
        toast.show();
    }

    /**
     * Sends NDEF tags of one MIME type to this activity while it is in the foreground. The
     * PendingIntent targets the activity's own class with FLAG_ACTIVITY_SINGLE_TOP, so a tag read
     * while the activity is on top arrives through onNewIntent instead of starting a new instance.
     * NfcAdapter allows this call only while the activity is resumed, which is why onResume makes
     * it.
     */
    public static void enableNfcForeground(Activity activity, NfcAdapter nfcAdapter) {
        final Intent intent = new Intent(activity.getApplicationContext(), activity.getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        final PendingIntent pendingIntent = PendingIntent.getActivity(activity.getApplicationContext(), 0, intent, 0);
        final IntentFilter[] writeTagFilters = new IntentFilter[]{new IntentFilter()};
        // An empty tech list paired with this single filter means only intents that match the one
        // NDEF_DISCOVERED filter for the given MIME type are caught here.
        final String[][] techLists = new String[0][];
        writeTagFilters[0].addAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
        writeTagFilters[0].addCategory(Intent.CATEGORY_DEFAULT);
        try {
            writeTagFilters[0].addDataType("application/vnd.apps.oneplan");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            // The MIME type is a fixed literal, so this exception can only come from that literal
            // being malformed. It is rethrown unchecked and would end onResume.
            throw new RuntimeException("Check your mime type.");
        }
        nfcAdapter.enableForegroundDispatch(activity, pendingIntent, writeTagFilters, techLists);
    }

    private void checkPryvateSetting() {
        // Runs on the thread pool instead of AsyncTask's default serial executor, so it does not
        // wait behind the rota download.
        new PryvateSettingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onBackPressed() {
        final Intent launchMain = new Intent(activityContext, MainLoginActivity.class);
        startActivity(launchMain);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The helper is built and then dropped. It takes activityContext, which already refers to
        // this activity because field initialisers run before onCreate.
        new DatabaseHelper(activityContext);
        typeface = Typeface.createFromAsset(this.getAssets(), "font/Helvetica-Bold.ttf");
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, once per activity instance.
        screenMonitor = new ScreenStateMonitor(activityContext);
        screenMonitor.register();
        // The token arrives later and is posted by RegIdUploadTask, which reads prefs. Because the
        // listener is tied to this activity, it is removed when the activity stops and is not
        // called after that.
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                final String newToken = instanceIdResult.getToken();
                new RegIdUploadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, newToken);
            }
        });
        // The layout must be set before any of the findViewById calls below; otherwise those
        // lookups return null.
        setContentView(R.layout.rota);
        scheduleLocationUpdates();
        // Notification channels exist only from API 26. Creating a channel with an id that already
        // exists does not change its importance, so repeating this on later launches has no
        // effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = getString(R.string.default_notification_channel_id);
            String channelName = getString(R.string.default_notification_channel_name);
            NotificationManager notificationManager =
                    getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(new NotificationChannel(channelId,
                    channelName,NotificationManager.IMPORTANCE_LOW));
        }
        // The shared toast has to exist before handleNfcIntent runs below, because that method can
        // call showMessage.
        toast = Toast.makeText(activityContext, "", Toast.LENGTH_LONG);
        prefs = new OnePlanStorage(activityContext);
        fileStore = new OfflineSyncScheduler(getApplicationContext());
        progressDialog = new ProgressDialog(this);
        // Each kind of pending work gets its own file name here, before any screen content is
        // loaded.
        fileStore.scheduleNote("pendingNotes.txt");
        fileStore.scheduleDsc("pendingDSC.txt");
        fileStore.scheduleMar("pendingMarCharts.txt");
        fileStore.schedulePendingClocks();
        fileStore.scheduleAck("pendingAcks.txt");
        fileStore.scheduleIncident("pendingIncidents.txt");
        fileStore.scheduleTasks("pendingTasks.txt");
        ackQueue = new RotaAcknowledger(activityContext);
        dateFormatter = new DateFormatter2();
        calendarHelper = new DateFormatter2();
        // All view lookups come after setContentView and before setupClickListeners, which depends
        // on them.
        rotaList = (ListView) findViewById(R.id.rotaList);
        bottomDateView = (TextView) findViewById(R.id.bottomdate);
        ackButton = (ImageButton) findViewById(R.id.ack_rota);
        downloadButton = (ImageButton) findViewById(R.id.download_rota);
        prevDayButton = (ImageButton) findViewById(R.id.prevday);
        nextDayButton = (ImageButton) findViewById(R.id.nextday);
        dateButton = (Button) findViewById(R.id.date);
        logoutButton = (ImageButton) findViewById(R.id.logout);
        chatButton = (ImageButton) findViewById(R.id.chat);
        pryvateButton = (ImageButton) findViewById(R.id.pryvate);
        staffNameView = (TextView) findViewById(R.id.staffName);
        final String selectedBackground = "subtle_white_gradient";
        // Looks up the background drawable by name. getIdentifier returns 0 when no drawable has
        // that name, and setBackgroundResource(0) then removes the background, wiping out the
        // white set just before it.
        int selectedImageResource = getResources().getIdentifier(selectedBackground, "drawable", getPackageName());
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // getDefaultAdapter returns null on devices without NFC, and each NfcAdapter call here
        // checks for that first. The launching intent is also handled, so a tag that started the
        // activity also produces the prompt.
        if (nfcAdapter != null) {
            handleNfcIntent(getIntent());
        }
        // Old per-day files are pruned before anything is shown.
        prefs.clearOldRotas();
        final String todaysDate = calendarHelper.formatNow("yyyy-MM-dd");
        // On the first creation of a day for which no download of today has been recorded, the
        // stored acknowledgement becomes "true", and onResume, which runs after onCreate, then
        // shows the prompt. After a successful download of today, RotaDownloadTask.onPostExecute
        // stores today's date, which stops this on later creations that day.
        if (!prefs.getLastDownloadDate().equals(todaysDate)) {
            prefs.setAcknowledgement("true");
        }
        rotaList.setBackgroundColor(Color.WHITE);
        rotaList.setBackgroundResource(selectedImageResource);
        bottomDateView.setText(calendarHelper.formatNow("EEEE dd-MM-yyyy"));
        bottomDateView.setTextColor(Color.parseColor("#F1EB28"));
        bottomDateView.setTypeface(typeface);
        staffNameView.setTypeface(typeface);
        staffNameView.setText(prefs.getStaffName());
        rotaLayout = (RelativeLayout) findViewById(R.id.rotaLayout);
        // A left-to-right swipe across the whole layout opens Info. Swipes in other directions do
        // nothing here.
        SwipeDetector swipeDetector = new SwipeDetector(rotaLayout);
        swipeDetector.setSwipeListener(new SwipeDetector.SwipeListener() {
            @Override
            public void onSwipe(final View view, final SwipeDetector.SwipeDirection swipedirection) {
                if (swipedirection == SwipeDetector.SwipeDirection.LEFT_TO_RIGHT) {
                    final Intent launchMain = new Intent(activityContext, Info.class);
                    activityContext.startActivity(launchMain);
                }
            }
        });
        // Follows a static flag set outside this class; onResume runs the same check again.
        if (MainLoginActivity.unreadMessages) {
            chatButton.setBackgroundResource(R.drawable.mail_red);
        }
        // If the login screen requested an acknowledgement, the prompt appears now. showAckPending
        // clears that flag and stores "true", so the prompt comes back on later resumes.
        if (MainLoginActivity.rotaAckRequested) {
            showAckPending();
        }
        setupClickListeners();
        // Sends one location fix per creation, with idrota=none. This is separate from the
        // repeating LocationTracker alarm.
        LocationHelper.requestLocation(activityContext, new LocationHelper.LocationCallback() {
            @Override
            public void onLocationFound(LocationHelper.LocationFix fix) {
                // The single & evaluates both sides. The fix is sent only when both coordinates
                // are non-zero, so a fix with a latitude of exactly 0.0 is dropped whatever its
                // longitude.
                boolean locationFound = (0 != fix.latitude & 0 != fix.longitude);
                if (locationFound) {
                    String locData = "cnumber=" + prefs.getCompanyNumber() +
                            "&idstaff=" + prefs.getUserId() +
                            "&long=" + String.valueOf(fix.longitude) +
                            "&lat=" + String.valueOf(fix.latitude) +
                            "&idrota=none" +
                            "&version=" + MainLoginActivity.appVersion;
                    // SendLocationTask is static and gets everything it needs in this one form
                    // string.
                    new SendLocationTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, locData);
                }
            }
        });
        checkPryvateSetting();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Undoes the register call from onCreate. The progress dialog is dismissed so it is not
        // left attached to the window of a destroyed activity.
        super.onDestroy();
        screenMonitor.unregister();
        if ((progressDialog != null) && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_HOME:
                finish();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Because enableNfcForeground uses FLAG_ACTIVITY_SINGLE_TOP, a tag read while this
        // activity is on top is delivered here. getIntent() is not updated, so only the new intent
        // is checked.
        handleNfcIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // action_settings is consumed without doing anything, and other items go to the default
        // handler.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Dispatch is turned off before super.onPause, while the activity is still in the
        // foreground.
        if (nfcAdapter != null)
            disableNfcForeground(this, nfcAdapter);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Turned back on at every resume because onPause turns it off.
        if (nfcAdapter != null)
            enableNfcForeground(this, nfcAdapter);
        if (MainLoginActivity.unreadMessages) {
            chatButton.setBackgroundResource(R.drawable.mail_red);
        }
        // The prompt is shown again on every resume while the stored acknowledgement is "true" or
        // MainLoginActivity.rotaAckRequested is set.
        if (prefs.getAcknowledgement().equals("true") || MainLoginActivity.rotaAckRequested) {
            showAckPending();
        }
        // Every resume, including coming back from Chat, UserDetails or Info, shows the cached
        // file and starts a fresh download for currentDate.
        loadRota("Full");
    }

    public void handleNfcIntent(Intent intent) {
        // Reacts only to NDEF or TECH discovered actions, and only by showing a prompt. Other
        // intents, including the normal launch intent, do nothing.
        final String action = intent.getAction();
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action) || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
            showMessage("Please select a service to clock in or out");
        }
    }

    /**
     * Fetches the rota for currentDate, turns each JSON entry into a RotaEntry with its notes,
     * tasks, medication and risk lists, updates the clocked-in state in prefs, and saves the list
     * to the day's cache file. doInBackground returns one of these statuses: "true", "no rota",
     * "version_mismatch", "NOT ENOUGH SIGNAL!", an empty string for a non-200 reply, or "Ex "
     * followed by the exception and the reply text. onPostExecute branches on that status.
     */
    private class RotaDownloadTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... datas) {
            // Each download appends its reply line by line to its own downloadLog, so overlapping
            // downloads do not mix their bodies.
            String downloadLog = "";
            try {
                // The date is formatted once at the start and used for both the request and the
                // file name, so the saved file always matches the day that was requested.
                final String currentDateString = calendarHelper.formatDate("yyyy-MM-dd", currentDate);
                final HttpURLConnection request = (HttpURLConnection) new URL(OnePlan.server + "/ob/app/sendToApp.php").openConnection();
                request.setRequestMethod("POST");
                request.setDoOutput(true);
                // Connecting may take at most 10 s and each read at most 30 s. Going over either
                // limit throws a SocketTimeoutException, which is an IOException and is reported
                // as "NOT ENOUGH SIGNAL!".
                request.setConnectTimeout(10000);
                request.setReadTimeout(30000);
                request.connect();
                final DataOutputStream dataWriter = new DataOutputStream(request.getOutputStream());
                // Form body with cnumber, iduser, date in yyyy-MM-dd form, and version.
                dataWriter.writeBytes("cnumber=" + prefs.getCompanyNumber() + "&iduser=" + prefs.getUserId() + "&date=" + currentDateString + "&version=" + MainLoginActivity.appVersion);
                int c = request.getResponseCode();
                // Any non-200 code returns an empty status, which onPostExecute reports as a
                // download error with nothing after "Error ".
                if (c == HttpURLConnection.HTTP_OK) {
                    String line;
                    BufferedReader br = new BufferedReader(new InputStreamReader(request.getInputStream()));
                    // readLine drops the line breaks, so the whole reply is joined into a single
                    // line before it is parsed.
                    while ((line = br.readLine()) != null) {
                        downloadLog += line;
                    }
                } else {
                    downloadLog = "";
                    return downloadLog;
                }

                if ((progressDialog != null) && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Checked on the raw text before parsing, so a version-mismatch reply does not
                // have to be valid JSON.
                if (downloadLog.contains("version_mismatch")) {
                    return "version_mismatch";
                }
                // The reply must be a JSON array whose first object has a "rota" key holding
                // either the string "no rota" or an array of entries. Any other shape throws a
                // JSONException and ends in the "Ex " status.
                final JSONArray jsonArray = new JSONArray(downloadLog);
                JSONObject jsonObject = (JSONObject) jsonArray.get(0);
                // When the value is an array, equals("no rota") is false, and the code goes on to
                // read it as an array.
                if (jsonObject.get("rota").equals("no rota")) {
                    return "no rota";
                }
                JSONArray rotaArray = jsonObject.getJSONArray("rota");
                final ArrayList<RotaEntry> rotaItems = new ArrayList<>();
                for (int r = 0; r < rotaArray.length(); r++) {
                    jsonObject = (JSONObject) rotaArray.get(r);
                    Iterator<?> arrayHelper = jsonObject.keys();
                    // Defaults used when a key is missing or JSON null. Most fields default to
                    // "None"; the address line and short description default to "", the funder
                    // offset to "0", the QR and NFC settings to "2", and isSigned to "Not Signed".
                    // The short-visit values default to what prefs already holds.
                    String thisDate = "None", lat, lng, clientName = "None", gender = "None", imagePath = "None", linkupName = "None",
                            stime = "None", etime = "None", serviceTitle = "None",
                            serviceShortDescription = "", clientId = "None", post = "None",
                            county = "None", area = "None", callType = "None", house = "",
                            nfcTagId = "None", status = "None", rotaCarePlanTitle = "None",
                            rotaCarePlanReadStatus = "None", rotaCarePlanId = "None", linkupTel = "None",
                            rotaId = "None", allergyTip = "None", isSigned = "Not Signed", atime = "None",
                            dtime = "None", language = "None", dob = "None", funderOffset = "0",
                            clientTel = "None", companyQrAvailable = "2", shortVisitValue = prefs.getShortVisitPercent(), shortVisitSetting = prefs.getShortVisitMode(), docName = "None", docTel = "None", docTel2 = "None", docTelEm = "None", docAdd = "None", docPost = "None",
                            phName = "None", phTel = "None", phTel2 = "None", phTelEm = "None", phAdd = "None", phPost = "None", keysafeTip = "None", religion = "None",
                            medLocation = "None", nokName = "None", nokAdd = "None", nokRelation = "None", nokTel = "None", nokTel2 = "None", buttonNfcSettings = "2", doorNfcSettings = "2";
                    // Walks the entry's keys and copies each known one. Every value is cast to
                    // String, so a number or boolean under any of these keys throws a
                    // ClassCastException, which fails the whole download with the "Ex " status.
                    // Keys not listed here are ignored.
                    while (arrayHelper.hasNext()) {
                        Object object = arrayHelper.next();
                        if (object.equals("date") && (jsonObject.get((String) object) != JSONObject.NULL)) {
                            thisDate = (String) jsonObject.get((String) object);
                        }
                        if (object.equals("rotaLat") && (jsonObject.get((String) object) != JSONObject.NULL)) {
                            lat = (String) jsonObject.get((String) object);
                        }
                        if (object.equals("rotaLng") && (jsonObject.get((String) object) != JSONObject.NULL)) {
                            lng = (String) jsonObject.get((String) object);
                        }
                        if (object.equals("client") && (jsonObject.get((String) object) != JSONObject.NULL)) {
                            clientName = (String) jsonObject.get((String) object);
                        }
                        if (object.equals("clientID") && (jsonObject.get((String) object) != JSONObject.NULL)) {
                            clientId = (String) jsonObject.get((String) object);
                        }
                        if (object.equals("service") && (jsonObject.get((String) object) != JSONObject.NULL)) {
                            serviceTitle = (String) jsonObject.get((String) object);
                        }
                        if (object.equals("mar_desc") && (jsonObject.get((String) object) != JSONObject.NULL)) {
                            serviceShortDescription = (String) jsonObject.get((String) object);
                        }
                        if (object.equals("stime") && (jsonObject.get((String) object) != JSONObject.NULL)) {
                            stime = (String) jsonObject.get((String) object);
                        }
                        if (object.equals("etime") && (jsonObject.get((String) object) != JSONObject.NULL)) {
                            etime = (String) jsonObject.get((String) object);
                        }
                        if (object.equals("gender") && (jsonObject.get((String) object) != JSONObject.NULL)) {
                            gender = (String) jsonObject.get((String) object);
                        }
                        if (object.equals("clientimg") && (jsonObject.get((String) object) != JSONObject.NULL)) {
                            imagePath = (String) jsonObject.get((String) object);
                        }
                        if (object.equals("ad1") && (jsonObject.get((String) object) != JSONObject.NULL)) {
                            house = (String) jsonObject.get((String) object);
                        }
                        // ad2 and ad3 are checked but not kept
                        if (object.equals("ad2") && (jsonObject.get((String) object) != JSONObject.NULL)) {
                        }
                        if (object.equals("ad3") && (jsonObject.get((String) object) != JSONObject.NULL)) {
                        }
                        if (object.equals("post") && (jsonObject.get((String) object) != JSONObject.NULL)) {
                            post = (String) jsonObject.get((String) object);
                        }
                        if (object.equals("county") && (jsonObject.get((String) object) != JSONObject.NULL)) {
                            county = (String) jsonObject.get((String) object);
                        }
                        if (object.equals("area") && (jsonObject.get((String) object) != JSONObject.NULL)) {
                            area = (String) jsonObject.get((String) object);
                        }
                        if (object.equals("link") && (jsonObject.get((String) object) != JSONObject.NULL)) {
                            callType = (String) jsonObject.get((String) object);
                        }
                        if (object.equals("staff2") && (jsonObject.get((String) object) != JSONObject.NULL)) {
                            linkupName = (String) jsonObject.get((String) object);
                        }
                        if (object.equals("staffmob") && (jsonObject.get((String) object) != JSONObject.NULL)) {
                            linkupTel = (String) jsonObject.get((String) object);
                        }
                        if (object.equals("nfcid") && (jsonObject.get((String) object) != JSONObject.NULL)) {
                            nfcTagId = (String) jsonObject.get((String) object);
                        }
                        if (object.equals("idrota") && (jsonObject.get((String) object) != JSONObject.NULL)) {
                            rotaId = (String) jsonObject.get((String) object);
                        }
                        if (object.equals("status") && (jsonObject.get((String) object) != JSONObject.NULL)) {
                            status = (String) jsonObject.get((String) object);
                        }
                        if (object.equals("rotaCarePlanTitle") && (jsonObject.get((String) object) != JSONObject.NULL)) {
                            rotaCarePlanTitle = (String) jsonObject.get((String) object);
                        }
                        if (object.equals("rotaCarePlanReadStatus") && (jsonObject.get((String) object) != JSONObject.NULL)) {
                            rotaCarePlanReadStatus = (String) jsonObject.get((String) object);
                        }
                        if (object.equals("idserviceCarePlan") && (jsonObject.get((String) object) != JSONObject.NULL)) {
                            rotaCarePlanId = (String) jsonObject.get((String) object);
                        }
                        if (object.equals("clientAllergy") && (jsonObject.get((String) object) != JSONObject.NULL)) {
                            allergyTip = (String) jsonObject.get((String) object);
                        }
                        if (object.equals("isSigned") && (jsonObject.get((String) object) != JSONObject.NULL)) {
                            isSigned = (String) jsonObject.get((String) object);
                        }
                        if (object.equals("doctorName") && (jsonObject.get((String) object) != JSONObject.NULL)) {
                            docName = (String) jsonObject.get((String) object);
                        }
                        if (object.equals("doctorTel") && (jsonObject.get((String) object) != JSONObject.NULL)) {
                            docTel = (String) jsonObject.get((String) object);
                        }
                        if (object.equals("doctorTel2") && (jsonObject.get((String) object) != JSONObject.NULL)) {
                            docTel2 = (String) jsonObject.get((String) object);
                        }
                        if (object.equals("doctorTelEmergency") && (jsonObject.get((String) object) != JSONObject.NULL)) {
                            docTelEm = (String) jsonObject.get((String) object);
                        }
                        if (object.equals("doctorAdd") && (jsonObject.get((String) object) != JSONObject.NULL)) {
                            docAdd = (String) jsonObject.get((String) object);
                        }
                        if (object.equals("doctorPost") && (jsonObject.get((String) object) != JSONObject.NULL)) {
                            docPost = (String) jsonObject.get((String) object);
                        }
                        if (object.equals("pharmacyName") && (jsonObject.get((String) object) != JSONObject.NULL)) {
                            phName = (String) jsonObject.get((String) object);
                        }
                        if (object.equals("pharmacyTel") && (jsonObject.get((String) object) != JSONObject.NULL)) {
                            phTel = (String) jsonObject.get((String) object);
                        }
                        if (object.equals("pharmacyTel2") && (jsonObject.get((String) object) != JSONObject.NULL)) {
                            phTel2 = (String) jsonObject.get((String) object);
                        }
                        if (object.equals("pharmacyTelEmergency") && (jsonObject.get((String) object) != JSONObject.NULL)) {
                            phTelEm = (String) jsonObject.get((String) object);
                        }
                        if (object.equals("pharmacyAdd") && (jsonObject.get((String) object) != JSONObject.NULL)) {
                            phAdd = (String) jsonObject.get((String) object);
                        }
                        if (object.equals("pharmacyPost") && (jsonObject.get((String) object) != JSONObject.NULL)) {
                            phPost = (String) jsonObject.get((String) object);
                        }
                        if (object.equals("keysafe") && (jsonObject.get((String) object) != JSONObject.NULL)) {
                            keysafeTip = (String) jsonObject.get((String) object);
                        }
                        if (object.equals("religion") && (jsonObject.get((String) object) != JSONObject.NULL)) {
                            religion = (String) jsonObject.get((String) object);
                        }
                        if (object.equals("atime") && (jsonObject.get((String) object) != JSONObject.NULL)) {
                            atime = (String) jsonObject.get((String) object);
                        }
                        if (object.equals("dtime") && (jsonObject.get((String) object) != JSONObject.NULL)) {
                            dtime = (String) jsonObject.get((String) object);
                        }
                        if (object.equals("clientTel") && (jsonObject.get((String) object) != JSONObject.NULL)) {
                            clientTel = (String) jsonObject.get((String) object);
                        }
                        if (object.equals("language") && (jsonObject.get((String) object) != JSONObject.NULL)) {
                            language = (String) jsonObject.get((String) object);
                        }
                        if (object.equals("dob") && (jsonObject.get((String) object) != JSONObject.NULL)) {
                            dob = (String) jsonObject.get((String) object);
                        }
                        if (object.equals("companyShortVisitValue") && (jsonObject.get((String) object) != JSONObject.NULL)) {
                            shortVisitValue = (String) jsonObject.get((String) object);
                        }
                        if (object.equals("companyShortVisitSetting") && (jsonObject.get((String) object) != JSONObject.NULL)) {
                            shortVisitSetting = (String) jsonObject.get((String) object);
                        }
                        if (object.equals("funderSVOffset") && (jsonObject.get((String) object) != JSONObject.NULL)) {
                            funderOffset = (String) jsonObject.get((String) object);
                        }
                        if (object.equals("companyQR") && (jsonObject.get((String) object) != JSONObject.NULL)) {
                            companyQrAvailable = (String) jsonObject.get((String) object);
                        }
                        if (object.equals("companyButCIO") && (jsonObject.get((String) object) != JSONObject.NULL)) {
                            buttonNfcSettings = (String) jsonObject.get((String) object);
                        }
                        if (object.equals("companyDoorSC") && (jsonObject.get((String) object) != JSONObject.NULL)) {
                            doorNfcSettings = (String) jsonObject.get((String) object);
                        }
                        if (object.equals("medLocation") && (jsonObject.get((String) object) != JSONObject.NULL)) {
                            medLocation = (String) jsonObject.get((String) object);
                        }

                        if (object.equals("nokName") && (jsonObject.get((String) object) != JSONObject.NULL)) {
                            nokName = (String) jsonObject.get((String) object);
                        }
                        if (object.equals("nokAdd") && (jsonObject.get((String) object) != JSONObject.NULL)) {
                            nokAdd = (String) jsonObject.get((String) object);
                        }
                        if (object.equals("nokRel") && (jsonObject.get((String) object) != JSONObject.NULL)) {
                            nokRelation = (String) jsonObject.get((String) object);
                        }
                        if (object.equals("nokTel") && (jsonObject.get((String) object) != JSONObject.NULL)) {
                            nokTel = (String) jsonObject.get((String) object);
                        }
                        if (object.equals("nokTel2") &&
                                (jsonObject.get((String) object) != JSONObject.NULL)) {
                            nokTel2 = (String) jsonObject.get((String) object);
                        }
                    }
                    // Each nested array from here on is required. If "serviceNotes",
                    // "historyNotes", "tasks", "medHistory", "medList", "medication", "prn" or
                    // "riskAs" is missing, getJSONArray throws and the download fails.
                    String[] noteString;
                    final ArrayList<String[]> serviceNotesList = new ArrayList<>();
                    JSONArray noteArray = jsonObject.getJSONArray("serviceNotes");
                    serviceNotesList.clear();
                    int noteUpperLimit = noteArray.length();
                    for (int i = 0; i < noteUpperLimit; i++) {
                        JSONObject noteJsonObject = (JSONObject) noteArray.get(i);
                        Iterator<?> noteArrayHelper = noteJsonObject.keys();
                        // Slot order is noteCreatedBy, noteDesc, noteCreated, flag. A slot whose
                        // key is missing or JSON null stays null.
                        noteString = new String[4];
                        while (noteArrayHelper.hasNext()) {
                            Object object = noteArrayHelper.next();
                            String key = (String) object;
                            if (key.equals("noteCreatedBy") && (noteJsonObject.get(key) != JSONObject.NULL)) {
                                noteString[0] = (String) noteJsonObject.get(key);
                            }
                            if (key.equals("noteDesc") && (noteJsonObject.get(key) != JSONObject.NULL)) {
                                noteString[1] = (String) noteJsonObject.get(key);
                            }
                            if (key.equals("noteCreated") && (noteJsonObject.get(key) != JSONObject.NULL)) {
                                noteString[2] = (String) noteJsonObject.get(key);
                            }
                            if (key.equals("flag") && (noteJsonObject.get(key) != JSONObject.NULL)) {
                                noteString[3] = (String) noteJsonObject.get(key);
                            }
                            // An element with a "No Notes" key gets that text in all four slots. A
                            // later key in the same element can still overwrite a slot, depending
                            // on the order in which keys() returns them.
                            if (key.equals("No Notes")) {
                                noteString[0] = "No Notes";
                                noteString[1] = "No Notes";
                                noteString[2] = "No Notes";
                                noteString[3] = "No Notes";
                            }
                        }
                        serviceNotesList.add(noteString);
                    }

                    String[] notes;
                    final ArrayList<String[]> historyNotesList = new ArrayList<>();
                    noteArray = jsonObject.getJSONArray("historyNotes");
                    historyNotesList.clear();
                    noteUpperLimit = noteArray.length();
                    for (int i = 0; i < noteUpperLimit; i++) {
                        JSONObject noteJsonObject = (JSONObject) noteArray.get(i);
                        Iterator<?> noteArrayHelper = noteJsonObject.keys();
                        // Eight slots: the same four note fields, followed by rotaSTime,
                        // rotaETime, rotaDate and idrota in slots 4 to 7.
                        notes = new String[8];
                        while (noteArrayHelper.hasNext()) {
                            Object object = noteArrayHelper.next();
                            String key = (String) object;
                            if (key.equals("noteCreatedBy") && (noteJsonObject.get(key) != JSONObject.NULL)) {
                                notes[0] = (String) noteJsonObject.get(key);
                            }
                            if (key.equals("noteDesc") && (noteJsonObject.get(key) != JSONObject.NULL)) {
                                notes[1] = (String) noteJsonObject.get(key);
                            }
                            if (key.equals("noteCreated") && (noteJsonObject.get(key) != JSONObject.NULL)) {
                                notes[2] = (String) noteJsonObject.get(key);
                            }
                            if (key.equals("flag") && (noteJsonObject.get(key) != JSONObject.NULL)) {
                                notes[3] = (String) noteJsonObject.get(key);
                            }
                            if (key.equals("rotaSTime") && (noteJsonObject.get(key) != JSONObject.NULL)) {
                                notes[4] = (String) noteJsonObject.get(key);
                            }
                            if (key.equals("rotaETime") && (noteJsonObject.get(key) != JSONObject.NULL)) {
                                notes[5] = (String) noteJsonObject.get(key);
                            }
                            if (key.equals("rotaDate") && (noteJsonObject.get(key) != JSONObject.NULL)) {
                                notes[6] = (String) noteJsonObject.get(key);
                            }
                            if (key.equals("idrota") && (noteJsonObject.get(key) != JSONObject.NULL)) {
                                notes[7] = (String) noteJsonObject.get(key);
                            }
                            if (key.equals("No Notes")) {
                                notes[0] = "No Notes";
                                notes[1] = "No Notes";
                                notes[2] = "No Notes";
                                notes[3] = "No Notes";
                                notes[4] = "No Notes";
                                notes[5] = "No Notes";
                                notes[6] = "No Notes";
                                notes[7] = "No Notes";
                            }
                        }
                        historyNotesList.add(notes);
                    }

                    final ArrayList<String[]> tasksList = new ArrayList<>();
                    String[] t;
                    noteArray = jsonObject.getJSONArray("tasks");
                    tasksList.clear();
                    noteUpperLimit = noteArray.length();
                    for (int i = 0; i < noteUpperLimit; i++) {
                        JSONObject noteJsonObject = (JSONObject) noteArray.get(i);
                        Iterator<?> noteArrayHelper = noteJsonObject.keys();
                        // Four slots: taskName, taskDesc, idtaskRota, completed. A "No Tasks" key
                        // fills all four with that text.
                        t = new String[4];
                        while (noteArrayHelper.hasNext()) {
                            Object object = noteArrayHelper.next();
                            String key = (String) object;
                            if (key.equals("taskName") && (noteJsonObject.get(key) != JSONObject.NULL)) {
                                t[0] = (String) noteJsonObject.get(key);
                            }
                            if (key.equals("taskDesc") && (noteJsonObject.get(key) != JSONObject.NULL)) {
                                t[1] = (String) noteJsonObject.get(key);
                            }
                            if (key.equals("idtaskRota") && (noteJsonObject.get(key) != JSONObject.NULL)) {
                                t[2] = (String) noteJsonObject.get(key);
                            }
                            if (key.equals("completed") && (noteJsonObject.get(key) != JSONObject.NULL)) {
                                t[3] = (String) noteJsonObject.get(key);
                            }
                            if (key.equals("No Tasks")) {
                                t[0] = "No Tasks";
                                t[1] = "No Tasks";
                                t[2] = "No Tasks";
                                t[3] = "No Tasks";
                            }
                        }
                        tasksList.add(t);
                    }

                    final ArrayList<String[]> medHistoryList = new ArrayList<>();
                    String[] m;
                    noteArray = jsonObject.getJSONArray("medHistory");
                    medHistoryList.clear();
                    noteUpperLimit = noteArray.length();
                    for (int i = 0; i < noteUpperLimit; i++) {
                        JSONObject noteJsonObject = (JSONObject) noteArray.get(i);
                        Iterator<?> noteArrayHelper = noteJsonObject.keys();
                        // Eleven slots: medicationName, dosage, amount and staff, then the
                        // given-date, given-time and notes fields, then idrota, rotaDate,
                        // rotaSTime and rotaETime in slots 7 to 10.
                        m = new String[11];
                        while (noteArrayHelper.hasNext()) {
                            Object object = noteArrayHelper.next();
                            String key = (String) object;
                            if (key.equals("medicationName") && (noteJsonObject.get(key) != JSONObject.NULL)) {
                                m[0] = (String) noteJsonObject.get(key);
                            }
                            if (key.equals("medicationRotaDosage") && (noteJsonObject.get(key) != JSONObject.NULL)) {
                                m[1] = (String) noteJsonObject.get(key);
                            }
                            if (key.equals("medicationRotaAmount") && (noteJsonObject.get(key) != JSONObject.NULL)) {
                                m[2] = (String) noteJsonObject.get(key);
                            }
                            if (key.equals("staff") && (noteJsonObject.get(key) != JSONObject.NULL)) {
                                m[3] = (String) noteJsonObject.get(key);
                            }
                            if (key.equals("medicationRotaPerscriptionInfoDateGiven") && (noteJsonObject.get(key) != JSONObject.NULL)) {
                                m[4] = (String) noteJsonObject.get(key);
                            }
                            if (key.equals("medicationRotaPerscriptionInfoTimeGiven") && (noteJsonObject.get(key) != JSONObject.NULL)) {
                                m[5] = (String) noteJsonObject.get(key);
                            }
                            if (key.equals("medicationRotaPerscriptionInfoNotes") && (noteJsonObject.get(key) != JSONObject.NULL)) {
                                m[6] = (String) noteJsonObject.get(key);
                            }
                            if (key.equals("idrota") && (noteJsonObject.get(key) != JSONObject.NULL)) {
                                m[7] = (String) noteJsonObject.get(key);
                            }
                            if (key.equals("rotaDate") && (noteJsonObject.get(key) != JSONObject.NULL)) {
                                m[8] = (String) noteJsonObject.get(key);
                            }
                            if (key.equals("rotaSTime") && (noteJsonObject.get(key) != JSONObject.NULL)) {
                                m[9] = (String) noteJsonObject.get(key);
                            }
                            if (key.equals("rotaETime") && (noteJsonObject.get(key) != JSONObject.NULL)) {
                                m[10] = (String) noteJsonObject.get(key);
                            }
                            if (key.equals("No History")) {
                                m[0] = "No History";
                                m[1] = "No History";
                                m[2] = "No History";
                                m[3] = "No History";
                                m[4] = "No History";
                                m[5] = "No History";
                                m[6] = "No History";
                                m[7] = "No History";
                                m[8] = "No History";
                                m[9] = "No History";
                                m[10] = "No History";
                            }
                        }
                        medHistoryList.add(m);
                    }

                    final ArrayList<String[]> medListArray = new ArrayList<>();
                    String[] m2;
                    noteArray = jsonObject.getJSONArray("medList");
                    medListArray.clear();
                    noteUpperLimit = noteArray.length();
                    for (int i = 0; i < noteUpperLimit; i++) {
                        JSONObject noteJsonObject = (JSONObject) noteArray.get(i);
                        Iterator<?> noteArrayHelper = noteJsonObject.keys();
                        // Two slots: admin type id, then name. There is no placeholder key here,
                        // so an empty array simply gives an empty list.
                        m2 = new String[2];
                        while (noteArrayHelper.hasNext()) {
                            Object object = noteArrayHelper.next();
                            String key = (String) object;
                            if (key.equals("idmedicationAdminType") && (noteJsonObject.get(key) != JSONObject.NULL)) {
                                m2[0] = (String) noteJsonObject.get(key);
                            }
                            if (key.equals("medicationAdminTypeName") && (noteJsonObject.get(key) != JSONObject.NULL)) {
                                m2[1] = (String) noteJsonObject.get(key);
                            }
                        }
                        medListArray.add(m2);
                    }

                    final ArrayList<String[]> rotaMedsList = new ArrayList<>();
                    String[] rotaMed;
                    noteArray = jsonObject.getJSONArray("medication");
                    rotaMedsList.clear();
                    noteUpperLimit = noteArray.length();
                    for (int i = 0; i < noteUpperLimit; i++) {
                        JSONObject noteJsonObject = (JSONObject) noteArray.get(i);
                        Iterator<?> noteArrayHelper = noteJsonObject.keys();
                        // Ten slots. Slot 4 is never read from the JSON.
                        rotaMed = new String[10];
                        while (noteArrayHelper.hasNext()) {
                            Object object = noteArrayHelper.next();
                            String key = (String) object;
                            if (key.equals("medicationName") && (noteJsonObject.get(key) != JSONObject.NULL)) {
                                rotaMed[0] = (String) noteJsonObject.get(key);
                            }
                            if (key.equals("medicationRotaDosage") && (noteJsonObject.get(key) != JSONObject.NULL)) {
                                rotaMed[1] = (String) noteJsonObject.get(key);
                            }
                            if (key.equals("medicationRotaAmount") && (noteJsonObject.get(key) != JSONObject.NULL)) {
                                rotaMed[2] = (String) noteJsonObject.get(key);
                            }
                            if (key.equals("medicationRotaTime") && (noteJsonObject.get(key) != JSONObject.NULL)) {
                                rotaMed[3] = (String) noteJsonObject.get(key);
                            }
                            // This runs on every key pass, so slot 4 is "0" for any element that
                            // has at least one key. For an element whose only key is "No Charts",
                            // this line runs before the placeholder block in the same pass, so
                            // slot 4 ends up as "No Charts". An element with no keys leaves slot 4
                            // null.
                            rotaMed[4] = "0";
                            if (key.equals("idmedicationRota") && (noteJsonObject.get(key) != JSONObject.NULL)) {
                                rotaMed[5] = (String) noteJsonObject.get(key);
                            }
                            if (key.equals("medicationDescription") && (noteJsonObject.get(key) != JSONObject.NULL)) {
                                rotaMed[6] = (String) noteJsonObject.get(key);
                            }
                            if (key.equals("idmedicationAdminType") && (noteJsonObject.get(key) != JSONObject.NULL)) {
                                rotaMed[7] = (String) noteJsonObject.get(key);
                            }
                            if (key.equals("medicationRotaAdminStatus") && (noteJsonObject.get(key) != JSONObject.NULL)) {
                                rotaMed[8] = (String) noteJsonObject.get(key);
                            }
                            if (key.equals("medicationRotaInstructions") && (noteJsonObject.get(key) != JSONObject.NULL)) {
                                rotaMed[9] = (String) noteJsonObject.get(key);
                            }
                            if (key.equals("No Charts")) {
                                rotaMed[0] = "No Charts";
                                rotaMed[1] = "No Charts";
                                rotaMed[2] = "No Charts";
                                rotaMed[3] = "No Charts";
                                rotaMed[4] = "No Charts";
                                rotaMed[5] = "No Charts";
                                rotaMed[6] = "No Charts";
                                rotaMed[7] = "No Charts";
                                rotaMed[8] = "No Charts";
                                rotaMed[9] = "No Charts";
                            }
                        }
                        rotaMedsList.add(rotaMed);
                    }

                    final ArrayList<String[]> prnList = new ArrayList<>();
                    String[] rotaMed2;

                    noteArray = jsonObject.getJSONArray("prn");
                    prnList.clear();
                    noteUpperLimit = noteArray.length();
                    for (int i = 0; i < noteUpperLimit; i++) {
                        JSONObject noteJsonObject = (JSONObject) noteArray.get(i);
                        Iterator<?> noteArrayHelper = noteJsonObject.keys();
                        // Seven slots for the prn array. Whenever imgURL is present and not null,
                        // slot 4 holds a fixed literal rather than the imgURL value.
                        rotaMed2 = new String[7];
                        while (noteArrayHelper.hasNext()) {
                            Object object = noteArrayHelper.next();
                            String key = (String) object;
                            if (key.equals("medicationName") && (noteJsonObject.get(key) != JSONObject.NULL)) {
                                rotaMed2[0] = (String) noteJsonObject.get(key);
                            }
                            if (key.equals("medGroupMedicationDosage") && (noteJsonObject.get(key) != JSONObject.NULL)) {
                                rotaMed2[1] = (String) noteJsonObject.get(key);
                            }
                            if (key.equals("medGroupMedicationAmount") && (noteJsonObject.get(key) != JSONObject.NULL)) {
                                rotaMed2[2] = (String) noteJsonObject.get(key);
                            }
                            if (key.equals("medicationRotaTime") && (noteJsonObject.get(key) != JSONObject.NULL)) {
                                rotaMed2[3] = (String) noteJsonObject.get(key);
                            }
                            if (key.equals("imgURL") && (noteJsonObject.get(key) != JSONObject.NULL)) {
                                rotaMed2[4] = "kjj";
                            }
                            if (key.equals("idmedGroupMedication") && (noteJsonObject.get(key) != JSONObject.NULL)) {
                                rotaMed2[5] = (String) noteJsonObject.get(key);
                            }
                            if (key.equals("medicationDescription") && (noteJsonObject.get(key) != JSONObject.NULL)) {
                                rotaMed2[6] = (String) noteJsonObject.get(key);
                            }
                            if (key.equals("No Charts")) {
                                rotaMed2[0] = "No Charts";
                                rotaMed2[1] = "No Charts";
                                rotaMed2[2] = "No Charts";
                                rotaMed2[3] = "No Charts";
                                rotaMed2[4] = "No Charts";
                                rotaMed2[5] = "No Charts";
                                rotaMed2[6] = "No Charts";
                            }
                        }
                        prnList.add(rotaMed2);
                    }

                    final ArrayList<String[]> rotaRiskasList = new ArrayList<>();
                    String[] rotaRiskAss;
                    noteArray = jsonObject.getJSONArray("riskAs");
                    rotaRiskasList.clear();
                    noteUpperLimit = noteArray.length();
                    for (int i = 0; i < noteUpperLimit; i++) {
                        JSONObject noteJsonObject = (JSONObject) noteArray.get(i);
                        Iterator<?> noteArrayHelper = noteJsonObject.keys();
                        // Three slots: title, id, read status. The placeholder key is "No Risk",
                        // but the text stored is "No Risk Ass".
                        rotaRiskAss = new String[3];
                        while (noteArrayHelper.hasNext()) {
                            Object object = noteArrayHelper.next();
                            String key = (String) object;
                            if (key.equals("serviceRiskAsTitle") && (noteJsonObject.get(key) != JSONObject.NULL)) {
                                rotaRiskAss[0] = (String) noteJsonObject.get(key);
                            }
                            if (key.equals("idserviceRiskAs") && (noteJsonObject.get(key) != JSONObject.NULL)) {
                                rotaRiskAss[1] = (String) noteJsonObject.get(key);
                            }
                            if (key.equals("riskReadStatus") && (noteJsonObject.get(key) != JSONObject.NULL)) {
                                rotaRiskAss[2] = (String) noteJsonObject.get(key);
                            }

                            if (key.equals("No Risk")) {
                                rotaRiskAss[0] = "No Risk Ass";
                                rotaRiskAss[1] = "No Risk Ass";
                                rotaRiskAss[2] = "No Risk Ass";
                            }
                        }
                        rotaRiskasList.add(rotaRiskAss);
                    }

                    // Turns the client image path into a server URL. An entry without clientimg
                    // gets OnePlan.server followed by "/comp/None".
                    imagePath = OnePlan.server + "/comp/" + imagePath;
                    // An "In Progress" visit is recorded as the clocked task only when nothing is
                    // clocked yet. The current task status and charts flag are carried over
                    // from prefs. With two "In Progress" entries only the first one seen is
                    // recorded.
                    if (status.equals("In Progress")) {
                        if (prefs.getClockedInServiceId().equals("Not Clocked In")) {
                            prefs.saveClockState(clientName, nfcTagId, atime, serviceTitle, rotaId, thisDate, isSigned, prefs.getTaskStatus(), prefs.getChartsFlag());
                        }
                    }
                    // This runs after the block above for the same entry. A visit that is both the
                    // clocked one and "Complete" resets every clocked field to the placeholders,
                    // with task status "Not Done" and charts flag "false".
                    if (prefs.getClockedInServiceId().equals(rotaId)) {
                        if (status.equals("Complete")) {
                            prefs.saveClockState("Not Clocked In", "Not Clocked In", "Not Clocked In", "Not Clocked In", "Not Clocked In", "Not Clocked In", "Not Signed", "Not Done", "false");
                        }
                    }
                    // Written once per entry, so after the loop prefs holds the last entry's
                    // short-visit values. Entries without those keys write back the values that
                    // were already stored.
                    prefs.setShortVisitMode(shortVisitSetting);
                    prefs.setShortVisitPercent(shortVisitValue);
                    // ad2 and ad3 go into the entry as empty strings, and the nested lists are
                    // passed in as built.
                    final RotaEntry newItem = new RotaEntry(thisDate, clientName, serviceTitle, rotaMedsList, stime, etime, gender, historyNotesList,
                            serviceNotesList, house, "", "", post, county, area, imagePath, callType,
                            linkupName, linkupTel, nfcTagId, rotaId, status, rotaCarePlanTitle,
                            rotaCarePlanReadStatus, rotaCarePlanId, rotaRiskasList, allergyTip, isSigned, docName, docTel, keysafeTip, docTel2,
                            docTelEm, docAdd, docPost, religion, atime, dtime, prnList, tasksList, clientTel,
                            medHistoryList, medListArray, clientId, language, dob, funderOffset, companyQrAvailable,
                            phName, phTel, phTel2, phTelEm, phAdd, phPost, medLocation, nokName, nokAdd, nokRelation, nokTel, nokTel2, buttonNfcSettings, doorNfcSettings);
                    // When MainLoginActivity.nfcPayload is not "none" and equals this entry's nfc id, the
                    // entry becomes selectedRota. Any entry that does not match sets nfcPayload to "none",
                    // so only entries before the first non-matching one can be selected.
                    if (!MainLoginActivity.nfcPayload.equals("none") && MainLoginActivity.nfcPayload.equals(nfcTagId)) {
                        selectedRota = newItem;
                    } else {
                        MainLoginActivity.nfcPayload = "none";
                    }
                    rotaItems.add(newItem);
                }
                // An empty rota array saves nothing, so any older file for the day is left as it
                // was, yet the status is still "true".
                if (rotaItems.size() > 0) {
                    prefs.saveItems(rotaItems, "rota" + currentDateString + ".txt");
                }
                return "true";
            } catch (IOException e) {
                // Dismissed here as well as in onPostExecute; the isShowing check guards the
                // second call.
                if ((progressDialog != null) && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                return "NOT ENOUGH SIGNAL!";
            } catch (Exception ex) {
                if ((progressDialog != null) && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // The status carries the exception text and whatever reply was read so far, and
                // onPostExecute shows it after "failed to download rota Error ".
                return "Ex " + ex.toString() + "  " + downloadLog;
            }
        }

        @Override
        protected void onPostExecute(String status) {
            if ((progressDialog != null) && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (status.equals("true")) {
                final String currentDateString = calendarHelper.formatDate("yyyy-MM-dd", currentDate);
                final String todayString = calendarHelper.formatNow("yyyy-MM-dd");
                // getLastDownloadDate holds the date of the last successful download made while
                // today was on screen. If the viewed day is today, today's date is stored; for any
                // other day the stored value is written back unchanged. onCreate compares this
                // value with today to raise the acknowledgement prompt.
                final String computedDate = currentDateString.equals(todayString) ? todayString : prefs.getLastDownloadDate();
                prefs.setLastDownloadDate(computedDate);
                // After a successful download the prompt is raised again only while the stored
                // acknowledgement is "true" and the viewed day passes isSameDayAs.
                if ((prefs.getAcknowledgement().equals("true") && calendarHelper.isSameDayAs("EEEE dd-MM-yyyy", currentDate))) {
                    showAckPending();
                }
            } else {
                // The == check matches because doInBackground returns the string literal "no
                // rota", and equal string literals in Java are the same interned object.
                if (status == "no rota") {
                    prefs.saveDlDetails("false", "false");
                    showMessage("There are no rotas available for this day");
                    final String currentDateString = calendarHelper.formatDate("yyyy-MM-dd", currentDate);
                    // Deletes the day's cache file and clears the ack prompt, so a day with no
                    // rota offers nothing to acknowledge. loadRota then finds no file and, because
                    // its flag is not "Full", starts no download.
                    activityContext.deleteFile("rota" + currentDateString + ".txt");
                    ackButton.setBackgroundResource(R.drawable.checkmark);
                    ackButton.setAnimation(null);
                    prefs.setAcknowledgement("false");
                    loadRota("File Only");
                    return;
                } else if (status.equals("version_mismatch")) {
                    showMessage("Version mismatch....  redirecting to the play store, please press 'Update'");
                    // Opens this package's store page through the market: URI. The return below
                    // skips the final loadRota.
                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.apps.oneplansoftware.oneplan"));
                    // The company number and user are read before the files are deleted, then
                    // saved back with "version" as the third value. Every file under getFilesDir()
                    // is removed, not only the rota caches.
                    String companyNumber = prefs.getCompanyNumber();
                    String loggedInUser = prefs.getLoggedInUser();
                    File[] files = activityContext.getFilesDir().listFiles();
                    if (files != null) {
                        for (File f : files) {
                            f.delete();
                        }
                    }
                    prefs.saveLoggedInDetails(companyNumber, loggedInUser, "version");
                    activityContext.startActivity(intent);
                    return;
                } else {
                    // For all other statuses the message shows the raw status, and the code then
                    // falls through to redisplay the cached file.
                    showMessage("failed to download rota Error " + status);
                }
            }
            // Reached after "true" and after the generic error. Redisplays the day's file, which
            // now holds the new rota if the download saved one.
            loadRota("FromFileOnly");
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setTitle("Loading");
            progressDialog.setMessage("Wait while loading...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * Asks the server whether to show the extra launcher button. doInBackground returns the reply
     * text, an empty string on a non-200 code, or "false" on any exception.
     */
    public class PryvateSettingTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... datas) {
            String strUrl = OnePlan.server + "/ob/app/getPryvateSetting.php";
            HttpURLConnection request;
            String response = "";
            try {
                URL url = new URL(strUrl);
                request = (HttpURLConnection) url.openConnection();
                request.setRequestMethod("POST");
                request.setDoOutput(true);
                DataOutputStream dataWriter = new DataOutputStream(request.getOutputStream());
                // Only the company number and user id are posted; checkPryvateSetting passes no
                // arguments to the task.
                dataWriter.writeBytes("cnumber=" + prefs.getCompanyNumber() + "&iduser=" + prefs.getUserId());
                int c = request.getResponseCode();
                if (c == HttpURLConnection.HTTP_OK) {
                    String line;
                    BufferedReader br = new BufferedReader(new InputStreamReader(request.getInputStream()));
                    while ((line = br.readLine()) != null) {
                        response += line;
                    }
                    br.close();
                    dataWriter.close();
                }
                return response;
            } catch (Exception ex) {
                ex.printStackTrace();
                return "false";
            }
        }

        @Override
        protected void onPostExecute(String status) {
            // Only an exact reply of "1" shows and enables the button. Any other reply leaves it
            // as the layout set it.
            if (status.equals("1")) {
                pryvateButton.setVisibility(View.VISIBLE);
                pryvateButton.setEnabled(true);
            }
        }

        @Override
        protected void onPreExecute() {

        }
    }

    /**
     * A static nested task, so it holds no reference to the activity, and the whole form body
     * arrives as locData[0]. It returns the reply text, an empty string on a non-200 code, or
     * "false" on any exception.
     */
    public static class SendLocationTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... locData) {
            String strUrl = OnePlan.server + "/ob/app/receiveLocation.php";
            String response = "";
            try {
                URL url = new URL(strUrl);
                // Stored in the shared static field so onPostExecute can disconnect it.
                locationConnection = (HttpURLConnection) url.openConnection();
                locationConnection.setRequestMethod("POST");
                locationConnection.setDoOutput(true);
                DataOutputStream dataWriter = new DataOutputStream(locationConnection.getOutputStream());
                dataWriter.writeBytes(locData[0]);
                int c = locationConnection.getResponseCode();
                String line;
                if (c == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(locationConnection.getInputStream()));
                    while ((line = br.readLine()) != null) {
                        response += line;
                    }
                    br.close();
                    dataWriter.close();
                }
                return response;
            } catch (Exception ex) {
                ex.printStackTrace();
                return "false";
            }
        }

        @Override
        protected void onPostExecute(String status) {
            // On a "success" reply the shared connection is disconnected; other replies leave it
            // as it is.
            if (status.equals("success")) {
                new MainRota.SendLocationTask().cancel(true);
                locationConnection.disconnect();
            }
        }

        @Override
        protected void onPreExecute() {

        }
    }

    /**
     * Posts the Firebase instance token together with the company number and user id; datas[0] is
     * the token passed in by onCreate's listener. It returns the reply text, or "true" on any
     * exception.
     */
    private class RegIdUploadTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... datas) {
            String strUrl = OnePlan.server + "/ob/app/insertRegID.php";
            String response = "";
            try {
                URL url = new URL(strUrl);
                HttpURLConnection request;
                request = (HttpURLConnection) url.openConnection();
                request.setRequestMethod("POST");
                request.setDoOutput(true);
                DataOutputStream dataWriter = new DataOutputStream(request.getOutputStream());
                dataWriter.writeBytes("cnumber=" + prefs.getCompanyNumber() + "&iduser=" + prefs.getUserId() + "&regid=" + datas[0]);
                int c = request.getResponseCode();
                String line;
                if (c == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(request.getInputStream()));
                    while ((line = br.readLine()) != null) {
                        response += line;
                    }
                }
                return response;
            } catch (Exception ex) {
                ex.printStackTrace();
                return "true";
            }
        }

        @Override
        protected void onPostExecute(String status) {

            if (status.equals("true")) {

            }
        }

        @Override
        protected void onPreExecute() {

        }
    }

}
