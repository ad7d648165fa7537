/*
 * Handles a tag scan for one rota visit by choosing one of three paths: clock out of another call
 * and into this one, clock in, or clock out. Each path updates the locally stored clock state and
 * rota files and then posts the action to the server with ClockTask. ClockTask, NoteSender and
 * CancelCallTask each POST form parameters and treat any reply other than exactly "success" as a
 * failure. On failure they write a "|"-terminated record to a pending file; ClockTask also asks
 * OfflineSyncScheduler to schedule a resend. The tap lockout and the dialog lockout are static
 * flags that Handler callbacks re-enable, and the fields currentTime and noteFields pass values
 * from the tap code to the background tasks.
 */
package com.apps.oneplansoftware.oneplan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class VisitClockManager {

    public static boolean clockEnabled  = true;
    /**
     * Static, so it is shared by every instance. It is set false when a clock-in or clock-out
     * confirmation dialog is shown and set back to true 10000 ms later by enableDialogRunnable.
     * While it is false, no further confirmation dialog appears.
     */
    public static boolean dialogReady   = true;

    /**
     * Time in "HH:mm". handleClockTap sets it, and ClockTask and CancelCallTask overwrite it in
     * doInBackground, so pending records and onPostExecute see the send time rather than the tap
     * time.
     */
    String currentTime;
    /**
     * Tap time in "HH:mm". It is stored as the clock-in time when clocking in, as the clock-out
     * time when clocking out, and is the end point of the minutes-worked calculation.
     */
    private String clockInTime;
    /**
     * Tag expected for this service. It is compared both with the scanned tag and with the tag
     * stored for the currently clocked-in call.
     */
    String visitCode;
    String cancelNote;
    String serviceId;
    /**
     * ClockTask.onPostExecute reads this to pick its toast text and to choose between the pending
     * clock-in file and the pending clock-out file when a send fails.
     */
    boolean clockedIn = false;
    String tagId;
    private String visitStatus;

    private RotaEntry serviceRota;
    Context context;
    private Activity activity;
    OnePlanStorage dataStore;
    /**
     * ClockTask and CancelCallTask show it as non-cancelable in onPreExecute and dismiss it in
     * onPostExecute.
     */
    public ProgressDialog progressDialog;
    private DateFormatter2 dateChecker;
    /**
     * Created with the no-argument constructor, so it is bound to the Looper of the thread that
     * builds this object, and the re-enable runnables run on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Both are written in ClockTask.doInBackground so that onPostExecute can rebuild the same
     * request as a pending record. Because they are instance fields, a later ClockTask on the same
     * object replaces them.
     */
    private String lastAction;
    private String clockOutRotaId;

    /**
     * Minutes worked as a percentage of the rota length minus the break. It is only assigned when
     * both values are positive and parsing succeeds, so otherwise it keeps its earlier value (0 on
     * a new instance).
     */
    float percentWorked = 0;

    public VisitClockManager(Context context,
                              String serviceId,
                              String visitCode,
                              String visitStatus,
                              RotaEntry serviceRota,
                              Activity activity) {
        // context is cast to Activity when a task succeeds, so it must be an Activity. activity
        // itself is only used for the isFinishing check.
        this.context    = context;
        this.serviceId  = serviceId;
        this.dataStore  = new OnePlanStorage(context);
        this.activity   = activity;
        this.visitCode  = visitCode;
        this.dateChecker = new DateFormatter2();
        this.visitStatus = visitStatus;
        this.serviceRota = serviceRota;
        this.progressDialog = new ProgressDialog(context);
    }

    // ── Pending file helpers ──────────────────────────────────────────────────

    public void savePendingClockOutAuto(String number, String userName,
                                        String serviceId, String time,
                                        String oldServiceId) {
        // Builds the same body ClockTask sends to clockinoutauto.php and appends "|" as a record
        // separator. Values are not URL-encoded. Example: number "12", user "7", rota "300", time
        // "09:15" and old "299" give
        // "cnumber=12&iduser=7&idrota=300&time=09:15&clockoutrotaid=299|", written under
        // "pendingClockinout.txt".
        String content = "cnumber=" + number
                + "&iduser="        + userName
                + "&idrota="        + serviceId
                + "&time="          + time
                + "&clockoutrotaid=" + oldServiceId + "|";
        dataStore.writeFile(content, "pendingClockinout.txt");
    }

    public void savePendingClockIn(String number, String userName,
                                   String serviceId, String time) {
        // Same body as the clockin.php request plus the "|" separator, written under
        // "pendingClockin.txt".
        String content = "cnumber=" + number
                + "&iduser=" + userName
                + "&idrota=" + serviceId
                + "&time="   + time + "|";
        dataStore.writeFile(content, "pendingClockin.txt");
    }

    public void savePendingClockOut(String number, String userName,
                                    String serviceId, String time) {
        // Same body as the clockout.php request plus the "|" separator, written under
        // "pendingClockout.txt".
        String content = "cnumber=" + number
                + "&iduser=" + userName
                + "&idrota=" + serviceId
                + "&time="   + time + "|";
        dataStore.writeFile(content, "pendingClockout.txt");
    }

    public void savePendingDoorstepCancel(String note) {
        // Only CancelCallTask.onPostExecute calls this, after its doInBackground has refreshed
        // currentTime. The note passes through Uri.encode, so an "&" or "=" typed in the note
        // cannot split the fields.
        String content = "cnumber=" + dataStore.getCompanyNumber()
                + "&iduser=" + dataStore.getUserId()
                + "&idrota=" + serviceRota.getRotaId()
                + "&time="   + currentTime
                + "&note="   + Uri.encode(note) + "|";
        dataStore.writeFile(content, "pendingDSC.txt");
    }

    /**
     * Slots as filled by the auto clock-out dialog: 0 is the rota id of the call being left, 1 is
     * the date and time, 2 is the staff name, 3 is the note text and 4 is "5". Slot 5, when
     * non-null, is appended raw by NoteSender after the encoded note.
     */
    private String[] noteFields = new String[6];

    public void savePendingNotes() {
        // Reads the shared noteFields at the moment it is called, from NoteSender.onPostExecute.
        // The body matches NoteSender's request except that slot 5 is left out and "|" ends the
        // record.
        String content = "cnumber="  + dataStore.getCompanyNumber()
                + "&idstaff=" + dataStore.getUserId()
                + "&idrota="  + noteFields[0]
                + "&datetime=" + noteFields[1]
                + "&note="    + Uri.encode(noteFields[3]) + "|";
        dataStore.writeFile(content, "pendingNotes.txt");
    }

    // Re-enables tag scanning after the 30 second cooldown
    private Runnable enableClickRunnable = new Runnable() {
        @Override
        public void run() {
            // handleClockTap posts this 30000 ms after each tap that gets past the lockout check.
            // The flag is static on MainLoginActivity, so the lockout holds across instances.
            MainLoginActivity.enabled = true;
        }
    };

    /**
     * Posted 10000 ms after a clock-in or clock-out confirmation dialog is shown. Until it runs,
     * dialogReady stays false and later confirmation dialogs are skipped.
     */
    private Runnable enableDialogRunnable = new Runnable() {
        @Override
        public void run() {
            dialogReady = true;
        }
    };

    // ── Clock tap logic ───────────────────────────────────────────────────────

    public void handleClockTap(final String tag, final String clientName,
                               final String visitDate, final RotaEntry visit) {

        // Checks run in this order: tap lockout, already completed, date, and tag match. One of
        // three paths then runs: auto clock-out of another call, clock in, or clock out. The
        // lockout is armed before the completed, date and tag checks, so a tap rejected by any of
        // them still blocks scanning for 30 seconds.
        if (!MainLoginActivity.enabled) {
            // Seconds left use integer division. Example: if the last tap was 12.5 s ago, (30000 -
            // 12500) / 1000 gives 17.
            long remaining = (30000L
                    - (System.currentTimeMillis()
                    - MainLoginActivity.timestamp)) / 1000L;
            Toast.makeText(context,
                    "Cannot clock in or out yet " + remaining + " seconds remaining",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // Final because the clock-out confirmation listener also uses it to parse stored times.
        final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        Calendar calendar = Calendar.getInstance();
        clockInTime = sdf.format(calendar.getTime());

        // A separate Calendar read. It normally matches clockInTime, but the two can differ by one
        // minute if the tap falls on a minute boundary.
        calendar = Calendar.getInstance();
        currentTime = sdf.format(calendar.getTime());

        MainLoginActivity.enabled  = false;
        MainLoginActivity.timestamp = System.currentTimeMillis();
        handler.postDelayed(enableClickRunnable, 30000L);

        // Rejects a visit whose status is "Complete" or whose rota has any clock-out time other
        // than "None".
        if (visitStatus.equals("Complete")
                || !serviceRota.getClockOutTime().equals("None")) {
            Toast.makeText(context,
                    "This call has already been completed or already has a clocked out time",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // Because the second clause repeats "is today", this reduces to: the visit date is not
        // today and this visit is not the one currently stored as clocked in. Example: a visit
        // dated yesterday still passes when the stored tag equals visitCode and the stored service
        // equals serviceId, so a clock-out after midnight proceeds.
        if (!dateChecker.matchesNow("yyyy-MM-dd", visitDate)
                && (dateChecker.matchesNow("yyyy-MM-dd", visitDate)
                || !dataStore.getClockedInTagId().equals(visitCode)
                || !dataStore.getClockedInServiceId().equals(serviceId))) {
            Toast.makeText(context, "This service is not for today",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // The scanned tag must equal the visitCode passed to the constructor.
        if (!visitCode.equals(tag)) {
            Toast.makeText(context,
                    "The tag ID does not match this service",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // ── Auto clock-out of a DIFFERENT call before clocking into this one
        if (!dataStore.getClockedInServiceId().equals(serviceId)
                && !dataStore.getClockedInServiceId().equals("Not Clocked In")
                && !serviceRota.getStatus().equals("Alt")) {

            Toast.makeText(context,
                    "You are currently clocked in to another visit, "
                            + "notifying office of automatic clockout",
                    Toast.LENGTH_LONG).show();

            // Prefix for the note. With empty input the final text becomes "Auto Clock Out Note:
            // No note entered".
            final String afterComment = "Auto Clock Out Note: ";
            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setMessage("You will be auto clocked out of your previous visit "
                    + "and clocked in to this visit. "
                    + "Please Enter a reason for not clocking out?");
            alert.setTitle(clientName);

            final EditText input = new EditText(context);
            input.setInputType(InputType.TYPE_CLASS_TEXT);
            alert.setView(input);

            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Full date and time for the note, unlike the "HH:mm" clock times.
                    Calendar cal = Calendar.getInstance();
                    SimpleDateFormat sdfNote = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String finalTime = sdfNote.format(cal.getTime());

                    // Read before the saveClockState call at the end of this listener replaces the
                    // stored call, so this slot names the call being left.
                    noteFields[0] = dataStore.getClockedInServiceId();
                    noteFields[1] = finalTime;
                    noteFields[2] = dataStore.getStaffName();
                    noteFields[3] = afterComment + input.getText().toString();
                    // Any '&' in the note becomes "and"; an existing "&amp;" is kept. Example: "A &
                    // B" becomes "A and B". The note is URL-encoded in the request body.
                    noteFields[3] = noteFields[3].replaceAll("&(?!amp;)", "and");
                    // The same "5" is passed as the last argument of both addNote calls below.
                    noteFields[4] = "5";

                    // Checks the raw input, not noteFields[3], which always starts with the
                    // prefix.
                    if (input.getText().toString().isEmpty())
                        noteFields[3] += "No note entered";

                    // The note is added both to the visit object in memory and to the rota file of
                    // the call being left.
                    visit.addNote(dataStore.getStaffName(), noteFields[3], noteFields[1], "5");
                    dataStore.addNote(dataStore.getClockedInServiceId(),
                            "rota" + dataStore.getClockedInRotaFileId() + ".txt",
                            dataStore.getStaffName(), noteFields[3], noteFields[1], "5");
                    Toast.makeText(context, "Note Added", Toast.LENGTH_LONG).show();

                    // NoteSender reads the noteFields field directly, so these values must be set
                    // before this call.
                    new NoteSender().executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR, noteFields);

                    tagId = tag;

                    // The call being left is sent as clockoutrotaid
                    new ClockTask().executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR,
                            new String[]{"ClockOutAuto", dataStore.getClockedInServiceId()});

                    // Update local storage for the old and the new call
                    dataStore.setClockOutTime(dataStore.getClockedInServiceId(),
                            "rota" + dataStore.getClockedInRotaFileId() + ".txt",
                            "waiting for signal");
                    // Clock-in time and "In Progress" are written to this call's rota file.
                    dataStore.setClockInTime(serviceId,
                            "rota" + serviceRota.getRotaFileId() + ".txt",
                            clockInTime);
                    dataStore.setStatus(serviceId,
                            "rota" + serviceRota.getRotaFileId() + ".txt",
                            "In Progress");
                    // Must run before the saveClockState below: until then getClockedInServiceId
                    // and getClockedInRotaFileId still return the call being left. After it they
                    // would return this call.
                    dataStore.setStatus(dataStore.getClockedInServiceId(),
                            "rota" + dataStore.getClockedInRotaFileId() + ".txt",
                            "Complete");
                    // Arguments in order: client name, tag, time, service name, service id, rota
                    // file id, medication status, task status and charts flag, matching the
                    // getters used at clock-out.
                    dataStore.saveClockState(serviceRota.getClientName(), tagId, currentTime,
                            serviceRota.getServiceName(),
                            serviceId, serviceRota.getRotaFileId(),
                            "Not Signed", "Not Done", "false");
                    // ClockTask.onPostExecute runs later on the main thread, after this listener
                    // returns, so it sees true here and reports a clock-in.
                    clockedIn = true;
                }
            });

            alert.setCancelable(true);
            alert.create().show();
            return;
        }

        // ── Clock IN ──────────────────────────────────────────────────────────
        if ((!dataStore.getClockedInTagId().equals(visitCode)
                || !dataStore.getClockedInServiceId().equals(serviceId))
                && (!serviceRota.getStatus().equals("Alt")
                || serviceRota.getClockInTime().equals("None"))) {

            // Given the auto branch above, this returns silently only for a non-"Alt" rota whose
            // service id is already stored but with a different tag. An "Alt" rota reaching here
            // always has clock-in "None", so it never returns here.
            if (!dataStore.getClockedInServiceId().equals("Not Clocked In")
                    && (!serviceRota.getStatus().equals("Alt")
                    || !serviceRota.getClockInTime().equals("None"))) {
                return;
            }

            // Within 10 s of an earlier confirmation dialog, no dialog is shown. clockedIn is
            // still set to true further down.
            if (dialogReady) {
                dialogReady = false;
                handler.postDelayed(enableDialogRunnable, 10000);
                // The dialog is skipped when the activity is finishing; showing one on a finishing
                // window could fail.
                if (!activity.isFinishing()) {
                    AlertDialog.Builder adb = new AlertDialog.Builder(context);
                    adb.setMessage("You have been clocked in");
                    adb.setTitle(clientName);
                    adb.setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface d, int id) { }
                            });
                    adb.setCancelable(true);
                    adb.create().show();
                }
                clockedIn = true;
            }

            tagId = tag;

            // With no medications on the visit, the stored charts flag becomes "true".
            if (visit.getMedications().size() == 0) dataStore.setChartsFlag("true");

            // For an "Alt" rota, the status and the stored clocked-in call are left unchanged;
            // only the clock-in time is written and the request is sent.
            if (!serviceRota.getStatus().equals("Alt")) {
                dataStore.setStatus(serviceId,
                        "rota" + serviceRota.getRotaFileId() + ".txt",
                        "In Progress");
                dataStore.saveClockState(serviceRota.getClientName(), tagId, currentTime,
                        serviceRota.getServiceName(),
                        serviceId, serviceRota.getRotaFileId(),
                        "Not Signed", "Not Done", "false");
            }

            dataStore.setClockInTime(serviceId,
                    "rota" + serviceRota.getRotaFileId() + ".txt",
                    clockInTime);

            // The empty second value becomes clockOutRotaId and is only used for "ClockOutAuto".
            new ClockTask().executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR,
                    new String[]{"ClockIn", ""});

            clockedIn = true;
            return;
        }

        // ── Clock OUT ─────────────────────────────────────────────────────────

        // Check incomplete medication
        if (!serviceRota.getMedications().get(0)[0].equals("No Charts")) {
            boolean chartsComplete = true;
            for (int x = 0; x < visit.getMedications().size(); x++) {
                if (!visit.getMedications().get(x)[8].equals("1")
                        && !visit.getMedications().get(x)[8].equals("3"))
                    chartsComplete = false;
            }
            if (chartsComplete) dataStore.setMedicationStatus("Signed");
        } else {
            dataStore.setMedicationStatus("Signed");
        }

        boolean tasksComplete = true;
        // Every task in visit needs column 3 equal to "2". With "No Tasks" the status is set to
        // "Done" and tasksComplete stays true.
        if (!serviceRota.getTasks().get(0)[0].equals("No Tasks")) {
            for (int i = 0; i < visit.getTasks().size(); i++) {
                if (!visit.getTasks().get(i)[3].equals("2"))
                    tasksComplete = false;
            }
        } else {
            dataStore.setTaskStatus("Done");
        }

        // Any stored medication status other than "Not Signed" lets clock-out go ahead. Complete
        // tasks go straight on, while incomplete tasks first ask for confirmation.
        if (!dataStore.getMedicationStatus().equals("Not Signed")) {
            if (tasksComplete) {
                // Marks the stored call's tasks "Done" while keeping its other fields. This
                // happens before the short-visit decision, so it stays even when
                // ShortVisitActivity is opened instead.
                dataStore.saveClockState(dataStore.getClockedInClientName(), dataStore.getClockedInTagId(),
                        dataStore.getClockedInTime(), dataStore.getClockedInServiceName(),
                        dataStore.getClockedInServiceId(), dataStore.getClockedInRotaFileId(),
                        dataStore.getMedicationStatus(), "Done", dataStore.getChartsFlag());
                try {
                    // Both times parse as "HH:mm" on the same base day, so their difference is the
                    // time from the stored clock-in to this tap.
                    Date date1 = sdf.parse(dataStore.getClockedInTime());
                    Date date2 = sdf.parse(clockInTime);
                    long millis = date2.getTime() - date1.getTime();
                    // Handles wrap past midnight. Example: clock-in 23:30 and tap 00:15 give a
                    // negative difference. Then 24:00 - 23:30 is 30 minutes and 00:15 - 00:00 is
                    // 15 minutes, for 45 in total; lenient parsing accepts "24:00".
                    if (millis < 0) {
                        Date midnight24 = sdf.parse("24:00");
                        Date midnight0  = sdf.parse("00:00");
                        long part1 = midnight24.getTime() - date1.getTime();
                        long part2 = date2.getTime()      - midnight0.getTime();
                        millis = part1 + part2;
                    }
                    // Converts milliseconds to whole minutes. Example: 2,700,000 ms gives 0 hours
                    // and 45 minutes, so 45.
                    int hours   = (int)(millis / (1000 * 60 * 60));
                    int minutes = (int)(millis / (1000 * 60)) % 60;
                    float rotaMinsWorked = (hours * 60) + minutes;

                    millis = 0; hours = 0; minutes = 0;
                    // Same calculation for the scheduled rota length. Example: 09:00 to 10:00
                    // gives 60.
                    date1 = sdf.parse(serviceRota.getStartTime());
                    date2 = sdf.parse(serviceRota.getEndTime());
                    millis = date2.getTime() - date1.getTime();
                    if (millis < 0) {
                        Date midnight24 = sdf.parse("24:00");
                        Date midnight0  = sdf.parse("00:00");
                        long part1 = midnight24.getTime() - date1.getTime();
                        long part2 = date2.getTime()      - midnight0.getTime();
                        millis = part1 + part2;
                    }
                    hours   = (int)(millis / (1000 * 60 * 60));
                    minutes = (int)(millis / (1000 * 60)) % 60;
                    float rotaDurationMins = (hours * 60) + minutes;

                    // The break is subtracted only when the rota is longer than it. Example: 60
                    // with a 15-minute break gives 45, while 10 with a 15-minute break stays 10.
                    if (rotaDurationMins > Integer.parseInt(serviceRota.getBreakMinutes()))
                        rotaDurationMins -= Integer.parseInt(serviceRota.getBreakMinutes());
                    // Example: 45 minutes worked of 45 scheduled gives 100. If either value is 0,
                    // or any parse throws, percentWorked keeps its previous value.
                    if (rotaMinsWorked > 0 && rotaDurationMins > 0)
                        percentWorked = (rotaMinsWorked / rotaDurationMins) * 100;

                } catch (ParseException e) { }

                // Mode "2" always clocks out. Mode "1" clocks out only when percentWorked is
                // strictly above the threshold. Example with threshold 50: 75 clocks out, 30 opens
                // ShortVisitActivity, and exactly 50 returns doing neither. Any other mode also
                // returns without clocking out.
                if (dataStore.getShortVisitMode().equals("2")
                        || (dataStore.getShortVisitMode().equals("1")
                        && percentWorked > Integer.parseInt(dataStore.getShortVisitPercent()))) {

                    // clockedIn is cleared only when this dialog is shown, and ClockTask reads
                    // that field to choose its message and pending file.
                    if (dialogReady) {
                        dialogReady = false;
                        handler.postDelayed(enableDialogRunnable, 10000);
                        AlertDialog.Builder adb =
                                new AlertDialog.Builder(context);
                        adb.setMessage("You have been clocked out");
                        adb.setTitle(clientName);
                        adb.setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface d, int id) { }
                                });
                        adb.setCancelable(true);
                        adb.create().show();
                        clockedIn = false;
                    }
                } else {
                    if (dataStore.getShortVisitMode().equals("1")
                            && percentWorked < Integer.parseInt(dataStore.getShortVisitPercent())) {
                        // The service is passed as a Serializable extra together with the service
                        // id, time and client name. After that, nothing is changed locally and no
                        // request is sent.
                        Intent intent = new Intent(context, ShortVisitActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("sid", serviceId);
                        bundle.putString("rt",  currentTime);
                        bundle.putString("un",  clientName);
                        bundle.putSerializable("service", serviceRota);
                        intent.putExtras(bundle);
                        context.startActivity(intent);
                    }
                    return;
                }

                // Marks this call complete, uses the tap time as its clock-out time, then resets
                // the stored call to "Not Clocked In". ClockTask sends the serviceId field, so
                // clearing the stored state first does not change the request.
                tagId = tag;
                dataStore.setStatus(serviceId,
                        "rota" + serviceRota.getRotaFileId() + ".txt",
                        "Complete");
                dataStore.setClockOutTime(serviceId,
                        "rota" + serviceRota.getRotaFileId() + ".txt",
                        clockInTime);
                dataStore.saveClockState("Not Clocked In", "Not Clocked In",
                        "Not Clocked In", "Not Clocked In",
                        "Not Clocked In", "Not Clocked In",
                        "Not Signed", "Not Done", "false");

                new ClockTask().executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR,
                        new String[]{"ClockOut", ""});

            } else {
                // Runs only if the user confirms clock-out with tasks still incomplete, and
                // repeats the calculation and decision of the direct path.
                DialogInterface.OnClickListener dcl =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Marks tasks "Done" even though some are incomplete,
                                        // because the user confirmed.
                                        dataStore.saveClockState(dataStore.getClockedInClientName(),
                                                dataStore.getClockedInTagId(),
                                                dataStore.getClockedInTime(),
                                                dataStore.getClockedInServiceName(),
                                                dataStore.getClockedInServiceId(),
                                                dataStore.getClockedInRotaFileId(),
                                                dataStore.getMedicationStatus(),
                                                "Done",
                                                dataStore.getChartsFlag());
                                        try {
                                            Date date1 = sdf.parse(dataStore.getClockedInTime());
                                            Date date2 = sdf.parse(clockInTime);
                                            long millis = date2.getTime() - date1.getTime();
                                            if (millis < 0) {
                                                Date m24 = sdf.parse("24:00");
                                                Date m0  = sdf.parse("00:00");
                                                millis = (m24.getTime() - date1.getTime())
                                                        + (date2.getTime() - m0.getTime());
                                            }
                                            int hours   = (int)(millis / (1000 * 60 * 60));
                                            int minutes = (int)(millis / (1000 * 60)) % 60;
                                            float rotaMinsWorked = (hours * 60) + minutes;

                                            millis = 0; hours = 0; minutes = 0;
                                            date1 = sdf.parse(serviceRota.getStartTime());
                                            date2 = sdf.parse(serviceRota.getEndTime());
                                            millis = date2.getTime() - date1.getTime();
                                            if (millis < 0) {
                                                Date m24 = sdf.parse("24:00");
                                                Date m0  = sdf.parse("00:00");
                                                millis = (m24.getTime() - date1.getTime())
                                                        + (date2.getTime() - m0.getTime());
                                            }
                                            hours   = (int)(millis / (1000 * 60 * 60));
                                            minutes = (int)(millis / (1000 * 60)) % 60;
                                            float rotaDurationMins = (hours * 60) + minutes;

                                            // Unlike the direct path, the break is always
                                            // subtracted. Example: 10 minutes with a 15-minute
                                            // break gives -5, which the check below skips, leaving
                                            // percentWorked unchanged.
                                            rotaDurationMins -= Integer.parseInt(serviceRota.getBreakMinutes());
                                            if (rotaMinsWorked > 0 && rotaDurationMins > 0)
                                                percentWorked = (rotaMinsWorked / rotaDurationMins) * 100;

                                        } catch (ParseException e) { }

                                        // Unlike the direct path, there is no return here. The
                                        // short-visit check below is a separate if, and since >
                                        // and < exclude each other, at most one of the two runs;
                                        // at exactly the threshold neither does.
                                        if (dataStore.getShortVisitMode().equals("2")
                                                || (dataStore.getShortVisitMode().equals("1")
                                                && percentWorked > Integer.parseInt(dataStore.getShortVisitPercent()))) {

                                            if (dialogReady) {
                                                dialogReady = false;
                                                handler.postDelayed(enableDialogRunnable, 10000);
                                                AlertDialog.Builder adb =
                                                        new AlertDialog.Builder(context);
                                                adb.setMessage("You have been clocked out");
                                                adb.setTitle(clientName);
                                                adb.setPositiveButton("OK",
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface d, int id) { }
                                                        });
                                                adb.setCancelable(true);
                                                adb.create().show();
                                                clockedIn = false;
                                            }

                                            // For an "Alt" rota, the status and stored clocked-in
                                            // call are left as they are; only the clock-out time
                                            // is written and the request is sent.
                                            tagId = tag;
                                            if (!serviceRota.getStatus().equals("Alt")) {
                                                dataStore.setStatus(serviceId,
                                                        "rota" + serviceRota.getRotaFileId() + ".txt",
                                                        "Complete");
                                                dataStore.saveClockState("Not Clocked In", "Not Clocked In",
                                                        "Not Clocked In", "Not Clocked In",
                                                        "Not Clocked In", "Not Clocked In",
                                                        "Not Signed", "Not Done", "false");
                                            }
                                            dataStore.setClockOutTime(serviceId,
                                                    "rota" + serviceRota.getRotaFileId() + ".txt",
                                                    clockInTime);

                                            new ClockTask().executeOnExecutor(
                                                    AsyncTask.THREAD_POOL_EXECUTOR,
                                                    new String[]{"ClockOut", ""});
                                        }

                                        if (dataStore.getShortVisitMode().equals("1")
                                                && percentWorked < Integer.parseInt(dataStore.getShortVisitPercent())) {
                                            Intent intent = new Intent(context,
                                                    ShortVisitActivity.class);
                                            Bundle bundle = new Bundle();
                                            bundle.putString("sid", serviceId);
                                            bundle.putString("rt",  currentTime);
                                            bundle.putString("un",  clientName);
                                            bundle.putSerializable("service", serviceRota);
                                            intent.putExtras(bundle);
                                            context.startActivity(intent);
                                        }
                                        break;

                                    // "No" closes the dialog with no change.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        break;
                                }
                            }
                        };
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("There are incomplete tasks for this call are you sure you want to clock out?")
                        .setPositiveButton("Yes", dcl)
                        .setNegativeButton("No",  dcl)
                        .show();
            }

        } else {
            Toast.makeText(context,
                    "Cannot clock out until all medication for this call has been signed for",
                    Toast.LENGTH_SHORT).show();
        }
    }

    // ── Cancel call ───────────────────────────────────────────────────────────

    public void cancelCall(String note) {
        // Kept so that CancelCallTask can queue the note if the send fails. The request itself
        // uses the note passed as the task parameter.
        cancelNote = note;
        new CancelCallTask().executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR, note);
    }

    /** Clears the local clocked-in state and sends a clock-out for this service. */
    public void forceClockOut() {
        // The request uses this object's serviceId, which need not be the stored clocked-in call,
        // and clockedIn is not changed here. The two varargs strings act the same as the arrays
        // passed elsewhere.
        if (!dataStore.getClockedInServiceId().equals("Not Clocked In")) {
            dataStore.saveClockState("Not Clocked In", "Not Clocked In", "Not Clocked In",
                    "Not Clocked In", "Not Clocked In", "Not Clocked In",
                    "Not Signed", "Not Done", "false");
            new ClockTask().executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, "ClockOut", "");
        } else {
            Toast.makeText(context, "Not currently clocked in to any service",
                    Toast.LENGTH_SHORT).show();
        }
    }

    // ═══════════════════════════════════════════════════════════════════════
    // Inner tasks
    // ═══════════════════════════════════════════════════════════════════════

    private class NoteSender extends AsyncTask<String, Void, String> {

        /**
         * No progress dialog is shown, so the note goes out without blocking the screen.
         */
        protected void onPreExecute() { }

        @Override
        protected String doInBackground(String... params) {
            // Stays empty on a non-200 reply, which onPostExecute then treats as a failure.
            String connResult = "";
            try {
                Calendar calendar = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                String localCurrentTime = sdf.format(calendar.getTime());

                // Slot 5 is appended unencoded after the note; when it is null, nothing is added.
                String rn = (noteFields[5] != null) ? noteFields[5] : "";
                // Only the note is URL-encoded; the other values are inserted as they are.
                String urlParameters = "cnumber="  + dataStore.getCompanyNumber()
                        + "&idstaff=" + dataStore.getUserId()
                        + "&idrota="  + noteFields[0]
                        + "&datetime=" + noteFields[1]
                        + "&note="    + Uri.encode(noteFields[3]) + rn;

                URL url = new URL(
                        OnePlan.server + "/ob/app/receivenote.php");
                HttpURLConnection connection =
                        (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                // Connect and read timeouts of 5 seconds each.
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                connection.connect();

                DataOutputStream outputStream =
                        new DataOutputStream(connection.getOutputStream());
                // writeBytes writes only the low byte of each char. The note is ASCII after
                // Uri.encode, and the other fields are written as they are.
                outputStream.writeBytes(urlParameters);

                // Response lines are joined without separators, so a reply of "success" followed
                // by a newline still compares equal.
                int HttpResult = connection.getResponseCode();
                if (HttpResult == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(
                            connection.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) sb.append(line);
                    connResult = sb.toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception during the request gives "false", which is queued like any other
                // failure.
                connResult = "false";
            }
            return connResult;
        }

        @Override
        protected void onPostExecute(String result) {
            // Anything other than exactly "success", including an empty body, saves the note to
            // "pendingNotes.txt".
            if (!result.equals("success")) {
                // Background send failed — queue for later
                savePendingNotes();
            }
        }
    }

    private class CancelCallTask extends AsyncTask<String, Void, String> {

        /**
         * Non-cancelable, so the user cannot dismiss it and scan again while the request runs.
         */
        protected void onPreExecute() {
            progressDialog.setTitle("Loading");
            progressDialog.setMessage("Do Not Scan while loading...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            String connResult = "";
            try {
                Calendar calendar = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                // Updates the shared currentTime, which savePendingDoorstepCancel reads later in
                // onPostExecute.
                currentTime = sdf.format(calendar.getTime());

                URL url = new URL(OnePlan.server + "/ob/app/doorStepCan.php");
                // The rota id comes from serviceRota, not from the stored clocked-in call.
                String urlParameters = "cnumber=" + dataStore.getCompanyNumber()
                        + "&iduser=" + dataStore.getUserId()
                        + "&idrota=" + serviceRota.getRotaId()
                        + "&time="   + currentTime
                        + "&note="   + Uri.encode(params[0]);

                HttpURLConnection connection =
                        (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                // 3 s connect timeout and 6 s read timeout. A non-200 reply or any exception gives
                // "false".
                connection.setConnectTimeout(3000);
                connection.setReadTimeout(6000);
                connection.connect();

                DataOutputStream outputStream =
                        new DataOutputStream(connection.getOutputStream());
                outputStream.writeBytes(urlParameters);

                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(
                            connection.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) sb.append(line);
                    connResult = sb.toString();
                } else {
                    connResult = "false";
                }
            } catch (Exception e) {
                connResult = "false";
            }
            return connResult;
        }

        @Override
        protected void onPostExecute(String result) {
            // Dismissed before the result is handled so that it does not stay over the toast.
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            // Attach location only if non-zero
            LocationHelper.requestLocation(context,
                    new LocationHelper.LocationCallback() {
                        @Override
                        public void onLocationFound(LocationHelper.LocationFix fix) {
                            // Uses the non-short-circuit & on booleans, which gives the same
                            // result as &&. Example: latitude 51.5 with longitude 0.0 is not sent.
                            if (fix.latitude != 0f & fix.longitude != 0f) {
                                String locParams = "cnumber=" + dataStore.getCompanyNumber()
                                        + "&idstaff=" + dataStore.getUserId()
                                        + "&long="    + fix.longitude
                                        + "&lat="     + fix.latitude
                                        + "&idrota="  + serviceRota.getRotaId();
                                new MainRota.SendLocationTask()
                                        .execute(locParams);
                            }
                        }
                    });

            // On success the hosting activity is finished. On failure the cancel is queued in
            // "pendingDSC.txt"; no sync is scheduled here, unlike in ClockTask.
            if (result.equals("success")) {
                Toast.makeText(context, "Call has been cancelled", Toast.LENGTH_LONG).show();
                ((Activity) context).finish();
            } else {
                Toast.makeText(context,
                        "Call has been cancelled but due to low signal will be sent later",
                        Toast.LENGTH_LONG).show();
                savePendingDoorstepCancel(cancelNote);
            }
            // The stored clock state is reset whether or not the send succeeded.
            dataStore.saveClockState("Not Clocked In", "Not Clocked In", "Not Clocked In",
                    "Not Clocked In", "Not Clocked In", "Not Clocked In",
                    "Not Signed", "Not Done", "false");
        }
    }

    private class ClockTask extends AsyncTask<String, Void, String> {

        /**
         * Shows the same non-cancelable progress dialog as CancelCallTask.
         */
        protected void onPreExecute() {
            progressDialog.setTitle("Loading");
            progressDialog.setMessage("Do Not Scan while loading...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            String connResult = "";
            try {
                Calendar calendar = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                // Overwrites currentTime with the send time, which is then used both in the
                // request and in any pending record.
                currentTime = sdf.format(calendar.getTime());

                String urlParameters;
                URL url = null;
                // params[0] picks the endpoint and params[1] is only used by "ClockOutAuto", as
                // the call being left.
                lastAction = params[0];
                clockOutRotaId = params[1];

                // Here idrota is this object's serviceId, the call being entered, and
                // clockoutrotaid is the call being left.
                if (params[0].equals("ClockOutAuto")) {
                    url = new URL(OnePlan.server + "/ob/app/clockinoutauto.php");
                    urlParameters = "cnumber="       + dataStore.getCompanyNumber()
                            + "&iduser="              + dataStore.getUserId()
                            + "&idrota="              + serviceId
                            + "&time="                + currentTime
                            + "&clockoutrotaid="      + params[1];

                } else if (params[0].equals("ClockIn")) {
                    url = new URL(OnePlan.server + "/ob/app/clockin.php");
                    urlParameters = "cnumber=" + dataStore.getCompanyNumber()
                            + "&iduser="       + dataStore.getUserId()
                            + "&idrota="       + serviceId
                            + "&time="         + currentTime;

                } else if (params[0].equals("ClockOut")) {
                    url = new URL(OnePlan.server + "/ob/app/clockout.php");
                    urlParameters = "cnumber=" + dataStore.getCompanyNumber()
                            + "&iduser="       + dataStore.getUserId()
                            + "&idrota="       + serviceId
                            + "&time="         + currentTime;
                } else {
                    // An unknown action returns "false" before any connection is made.
                    // onPostExecute then queues a plain clock-in or clock-out.
                    return "false";
                }

                HttpURLConnection connection =
                        (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setConnectTimeout(3000);
                connection.setReadTimeout(6000);
                connection.connect();

                DataOutputStream outputStream =
                        new DataOutputStream(connection.getOutputStream());
                outputStream.writeBytes(urlParameters);

                // Same result rule as the other tasks: the joined body on 200, "false" on any
                // other code or exception.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(
                            connection.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) sb.append(line);
                    connResult = sb.toString();
                } else {
                    connResult = "false";
                }
            } catch (Exception e) {
                connResult = "false";
            }
            return connResult;
        }

        @Override
        protected void onPostExecute(String result) {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            // Location is sent only when both coordinates are non-zero, as in CancelCallTask.
            LocationHelper.requestLocation(context,
                    new LocationHelper.LocationCallback() {
                        @Override
                        public void onLocationFound(LocationHelper.LocationFix fix) {
                            if (fix.latitude != 0f & fix.longitude != 0f) {
                                String locParams = "cnumber=" + dataStore.getCompanyNumber()
                                        + "&idstaff=" + dataStore.getUserId()
                                        + "&long="    + fix.longitude
                                        + "&lat="     + fix.latitude
                                        + "&idrota="  + serviceRota.getRotaId();
                                new MainRota.SendLocationTask()
                                        .execute(locParams);
                            }
                        }
                    });

            // On success the hosting activity is finished, and the message depends on clockedIn at
            // this moment.
            if (result.equals("success")) {
                String msg = clockedIn
                        ? "Successfully clocked in"
                        : "Successfully clocked out";
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                ((Activity) context).finish();
            } else {
                // Example: if a "ClockIn" send times out, "false" arrives here, a pending clock-in
                // is written and schedulePendingClocks is called.
                OfflineSyncScheduler syncScheduler = new OfflineSyncScheduler(context);
                if (clockedIn) {
                    Toast.makeText(context,
                            "Successfully clocked in, unable to send clock in to office due to poor signal",
                            Toast.LENGTH_LONG).show();
                    // "ClockOutAuto" always goes to "pendingClockinout.txt" with the saved
                    // clockOutRotaId, whichever way clockedIn is set.
                    if (lastAction.equals("ClockOutAuto")) {
                        savePendingClockOutAuto(dataStore.getCompanyNumber(), dataStore.getUserId(),
                                serviceId, currentTime, clockOutRotaId);
                    } else {
                        savePendingClockIn(dataStore.getCompanyNumber(), dataStore.getUserId(),
                                serviceId, currentTime);
                    }
                    syncScheduler.schedulePendingClocks();
                } else {
                    // In the clock-out case, a failed "ClockOutAuto" is queued the same way as in
                    // the clock-in case.
                    if (lastAction.equals("ClockOutAuto")) {
                        savePendingClockOutAuto(dataStore.getCompanyNumber(), dataStore.getUserId(),
                                serviceId, currentTime, clockOutRotaId);
                    } else {
                        savePendingClockOut(dataStore.getCompanyNumber(), dataStore.getUserId(),
                                serviceId, currentTime);
                    }
                    syncScheduler.schedulePendingClocks();
                    Toast.makeText(context,
                            "Successfully clocked out, unable to send clock out to office due to poor signal",
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
