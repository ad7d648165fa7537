/*
 * Retries uploads that were queued in local files, one file per kind, each holding items separated
 * by |. Each schedule method starts a periodic job on the shared pool; a job that finds items and
 * claims its kind in uploading hands the whole list to an UploadTask. The task POSTs only the head
 * item to the kind's endpoint. On success its onPostExecute drops that item from the file and
 * starts a new task for the rest, so items go one at a time in file order; when none remain it
 * cancels the kind's job and deletes the file. A failed send frees the kind so the next tick
 * retries from the file, and the futures and uploading are static, so every instance shares them.
 */
package com.apps.oneplansoftware.oneplan;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class OfflineSyncScheduler {

    // thread pool that runs the periodic upload retries, one shared by every instance
    private static final ScheduledExecutorService scheduler =
            Executors.newScheduledThreadPool(10);

    private boolean clockInAllowed, clockOutAllowed;

    /**
     * One handle per kind of upload. Each schedule method cancels the stored job before storing
     * its new one, and onPostExecute cancels it once the kind's queue is empty, so a new call
     * replaces the kind's earlier job rather than adding to it.
     */
    static ScheduledFuture<?> clockInFuture; // add for every new type of upload
    static ScheduledFuture<?> clockOutFuture;
    static ScheduledFuture<?> clockInOutFuture;
    static ScheduledFuture<?> noteFuture;
    static ScheduledFuture<?> marFuture;
    static ScheduledFuture<?> ackFuture;
    static ScheduledFuture<?> taskFuture;
    static ScheduledFuture<?> incidentFuture;
    static ScheduledFuture<?> dscFuture;

    // The kinds whose upload chain is running. A job starts no second chain for such a kind, which
    // would send the items in flight again.
    static final Set<String> uploading = Collections.synchronizedSet(new HashSet<String>());

    // context used for the local storage files and the upload tasks
    Context context;

    /**
     * The context is kept for the life of the instance and passed to every UploadTask its jobs
     * start.
     */
    public OfflineSyncScheduler(Context _context) {
        context = _context;
    }

    // schedules a retry every two minutes for pending clock in, clock out and clock in/out uploads
    public void schedulePendingClocks() {
        // One storage object is shared by the three jobs below and captured by their runnables,
        // which read the files on the pool's threads.
        final OnePlanStorage storage = new OnePlanStorage(context);

        // A job is scheduled only if the file exists at this moment; a queue file created later
        // needs another call to this method before it is retried.
        if (storage.fileExists("pendingClockin.txt")) {
            if (clockInFuture != null) {
                // cancel(false) lets a run already under way finish but stops further runs, so
                // calling this method again replaces the job instead of adding a second one.
                clockInFuture.cancel(false);
            }
            // The first run is at once, then every two minutes; by ScheduledExecutorService rules,
            // an exception thrown out of run stops all later runs of this job.
            clockInFuture = scheduler.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    String pendingClockins = storage.readFile("pendingClockin.txt");
                    // uploading.add returns false when the kind is already in the set, so later
                    // ticks do nothing while a chain of tasks for clock in is still sending. The
                    // && order means the kind is claimed only when the file has text.
                    if (pendingClockins != null && !pendingClockins.equals("") && uploading.add("clockIn")) {
                        clockInAllowed = false;

                        ArrayList<String> pendingClockinsList = new ArrayList<>();

                        // String.split drops trailing empty strings, so a file holding "a|b|"
                        // gives the two items a and b. The whole list goes to the task, which
                        // sends only its head.
                        String[] pendingClockinsArr = pendingClockins.split("\\|");
                        pendingClockinsList.clear();
                        for (String pendingClockinsArr2 : pendingClockinsArr) {
                            pendingClockinsList.add(pendingClockinsArr2);
                        }

                        // executeOnExecutor with THREAD_POOL_EXECUTOR lets this kind's upload run
                        // alongside other kinds' instead of waiting in AsyncTask's serial default
                        // queue.
                        UploadTask uploadTask = new UploadTask(context, pendingClockinsList);
                        uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "clockIn");
                    }
                }
            }, 0, 2, TimeUnit.MINUTES);
        }

        // Same pattern as the clock in job, for the clock out queue under the kind "clockOut".
        if (storage.fileExists("pendingClockout.txt")) {
            if (clockOutFuture != null) {
                clockOutFuture.cancel(false);
            }
            clockOutFuture = scheduler.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    String pendingClockouts = storage.readFile("pendingClockout.txt");

                    if (pendingClockouts != null && !pendingClockouts.equals("") && uploading.add("clockOut")) {
                        clockOutAllowed = false;

                        ArrayList<String> pendingClockoutsList = new ArrayList<>();

                        String[] pendingClockoutsArr = pendingClockouts.split("\\|");
                        pendingClockoutsList.clear();
                        for (String pendingClockoutsArr2 : pendingClockoutsArr) {
                            pendingClockoutsList.add(pendingClockoutsArr2);
                        }

                        new OfflineSyncScheduler.UploadTask(context, pendingClockoutsList).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "clockOut");
                    }
                }
            }, 0, 2, TimeUnit.MINUTES);
        }

        // Same pattern again for the combined queue under the kind "clockInOut", whose success
        // branch rewrites pendingClockinout.txt.
        if (storage.fileExists("pendingClockinout.txt")) {
            if (clockInOutFuture != null) {
                clockInOutFuture.cancel(false);
            }
            clockInOutFuture = scheduler.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    String pendingClockinouts = storage.readFile("pendingClockinout.txt");

                    if (pendingClockinouts != null && !pendingClockinouts.equals("") && uploading.add("clockInOut")) {
                        clockOutAllowed = false;

                        ArrayList<String> pendingClockinoutsList = new ArrayList<>();

                        String[] pendingClockinoutsArr = pendingClockinouts.split("\\|");
                        pendingClockinoutsList.clear();
                        for (String pendingClockinoutsArr2 : pendingClockinoutsArr) {
                            pendingClockinoutsList.add(pendingClockinoutsArr2);
                        }

                        new OfflineSyncScheduler.UploadTask(context, pendingClockinoutsList).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "clockInOut");
                    }
                }
            }, 0, 2, TimeUnit.MINUTES);
        }

    }

    /**
     * The queue file name comes from the caller, while onPostExecute rewrites the fixed file
     * pendingDSC.txt after each send, so str has to be that name for sent items to leave the queue
     * this job reads.
     */
    public void scheduleDsc(String str) {
        final String completeStr = str;
        final OnePlanStorage storage = new OnePlanStorage(context);

        if (storage.fileExists(completeStr)) {
            if (dscFuture != null) {
                dscFuture.cancel(false);
            }
            dscFuture = scheduler.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    String pendingMarCharts = storage.readFile(completeStr);
                    // The kind "DSC" has to match both the endpoint choice in doInBackground and
                    // the success_DSC branch of onPostExecute, or the chain never continues past
                    // one send.
                    if (pendingMarCharts != null && !pendingMarCharts.equals("") && uploading.add("DSC")) {

                        ArrayList<String> pendingMarChartsList = new ArrayList<>();

                        String[] pendingMarChartsArr = pendingMarCharts.split("\\|");
                        for (int i = 0; i < pendingMarChartsArr.length; i++) {
                            pendingMarChartsList.add(pendingMarChartsArr[i]);
                        }

                        UploadTask uploadTask = new UploadTask(context, pendingMarChartsList);

                        uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "DSC");
                    }
                }
            }, 0, 2, TimeUnit.MINUTES);
        }
    }

    /**
     * As in scheduleDsc, str has to be pendingMarCharts.txt, the file that onPostExecute rewrites
     * for the kind "mar".
     */
    public void scheduleMar(String str) {
        final String completeStr = str;
        final OnePlanStorage storage = new OnePlanStorage(context);

        if (storage.fileExists(completeStr)) {
            if (marFuture != null) {
                marFuture.cancel(false);
            }
            marFuture = scheduler.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    String pendingMarCharts = storage.readFile(completeStr);
                    if (pendingMarCharts != null && !pendingMarCharts.equals("") && uploading.add("mar")) {
                        clockInAllowed = false;

                        ArrayList<String> pendingMarChartsList = new ArrayList<>();

                        String[] pendingMarChartsArr = pendingMarCharts.split("\\|");
                        for (int i = 0; i < pendingMarChartsArr.length; i++) {
                            pendingMarChartsList.add(pendingMarChartsArr[i]);
                        }

                        UploadTask uploadTask = new UploadTask(context, pendingMarChartsList);
                        uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "mar");
                    }
                }
            }, 0, 2, TimeUnit.MINUTES);
        }
    }

    /**
     * str has to be pendingNotes.txt, the file that the success_note branch of onPostExecute
     * rewrites.
     */
    public void scheduleNote(String str) {
        final String completeStr = str;
        final OnePlanStorage storage = new OnePlanStorage(context);

        if (storage.fileExists(completeStr)) {
            if (noteFuture != null) {
                noteFuture.cancel(false);
            }
            noteFuture = scheduler.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    String pendingnotes = storage.readFile(completeStr);
                    if (pendingnotes != null && !pendingnotes.equals("") && uploading.add("note")) {

                        ArrayList<String> pendingnotesList = new ArrayList<>();

                        String[] pendingnotesArr = pendingnotes.split("\\|");
                        for (int i = 0; i < pendingnotesArr.length; i++) {
                            pendingnotesList.add(pendingnotesArr[i]);
                        }

                        UploadTask uploadTask = new UploadTask(context, pendingnotesList);
                        uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "note");
                    }
                }
            }, 0, 2, TimeUnit.MINUTES);
        }

    }

    /**
     * str has to be pendingTasks.txt, the file that the success_tasks branch of onPostExecute
     * rewrites.
     */
    public void scheduleTasks(String str) {
        final String completeStr = str;
        final OnePlanStorage storage = new OnePlanStorage(context);

        if (storage.fileExists(completeStr)) {
            if (taskFuture != null) {
                taskFuture.cancel(false);
            }
            taskFuture = scheduler.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    String pendingTasks = storage.readFile(completeStr);
                    if (pendingTasks != null && !pendingTasks.equals("") && uploading.add("tasks")) {
                        clockInAllowed = false;

                        ArrayList<String> pendingTasksList = new ArrayList<>();

                        String[] pendingTasksArray = pendingTasks.split("\\|");
                        for (int i = 0; i < pendingTasksArray.length; i++) {
                            pendingTasksList.add(pendingTasksArray[i]);
                        }

                        UploadTask uploadTask = new UploadTask(context, pendingTasksList);
                        uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "tasks");
                    }
                }
            }, 0, 2, TimeUnit.MINUTES);
        }
    }

    /**
     * str has to be pendingAcks.txt, the file that the success_ack branch of onPostExecute
     * rewrites.
     */
    public void scheduleAck(String str) {
        final String completeStr = str;
        final OnePlanStorage storage = new OnePlanStorage(context);

        if (storage.fileExists(completeStr)) {
            if (ackFuture != null) {
                ackFuture.cancel(false);
            }
            ackFuture = scheduler.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    String pendingAcks = storage.readFile(completeStr);
                    if (pendingAcks != null && !pendingAcks.equals("") && uploading.add("ack")) {

                        ArrayList<String> pendingAcksList = new ArrayList<>();

                        String[] pendingAcksArray = pendingAcks.split("\\|");
                        for (int i = 0; i < pendingAcksArray.length; i++) {
                            pendingAcksList.add(pendingAcksArray[i]);
                        }

                        UploadTask uploadTask = new UploadTask(context, pendingAcksList);
                        uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "ack");
                    }
                }
            }, 0, 2, TimeUnit.MINUTES);
        }
    }

    /**
     * str has to be pendingIncidents.txt, the file that the success_incident branch of
     * onPostExecute rewrites.
     */
    public void scheduleIncident(String str) {
        final String completeStr = str;
        final OnePlanStorage storage = new OnePlanStorage(context);

        if (storage.fileExists(completeStr)) {
            if (incidentFuture != null) {
                incidentFuture.cancel(false);
            }
            incidentFuture = scheduler.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    String pendingIncidents = storage.readFile(completeStr);
                    if (pendingIncidents != null && !pendingIncidents.equals("") && uploading.add("incident")) {

                        ArrayList<String> pendingIncidentsList = new ArrayList<>();

                        String[] pendingIncidentsArray = pendingIncidents.split("\\|");
                        for (int i = 0; i < pendingIncidentsArray.length; i++) {
                            pendingIncidentsList.add(pendingIncidentsArray[i]);
                        }

                        UploadTask uploadTask = new UploadTask(context, pendingIncidentsList);
                        uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "incident");
                    }
                }
            }, 0, 2, TimeUnit.MINUTES);
        }
    }

    /**
     * Sends the first item of its list to the endpoint for the kind passed to execute. On the main
     * thread it then decides whether to continue the kind's chain, and because an AsyncTask runs
     * only once, each further item gets a new task.
     */
    public static class UploadTask extends AsyncTask<String, Void, String> {

        /**
         * The queue as it stood when the task was made; index 0 is the item this task sends, and
         * onPostExecute replaces the list with the queue left after the send.
         */
        ArrayList<String> pendingItems;
        Context context;
        /**
         * Set from the execute argument in doInBackground so onPostExecute knows which kind to
         * take out of uploading.
         */
        String kind;

        public UploadTask(Context _context, ArrayList<String> _pendingItems) {
            context = _context;
            pendingItems = _pendingItems;
        }

        @Override
        protected void onPreExecute() {}

        @Override
        protected String doInBackground(String... arg0) {
            // Only arg0[0] is read; every caller passes exactly one kind string.
            kind = arg0[0];
            try {
                URL url = null;

                // Kinds map to fixed paths under OnePlan.server. Any other kind leaves url null,
                // so openConnection throws and the catch returns "false".
                if (arg0[0].equals("clockIn")) {
                    url = new URL(OnePlan.server + "/ob/app/clockin.php");

                } else if (arg0[0].equals("clockOut")) {
                    url = new URL(OnePlan.server + "/ob/app/clockout.php");

                } else if (arg0[0].equals("clockInOut")) {
                    url = new URL(OnePlan.server + "/ob/app/clockinoutauto.php");

                } else if (arg0[0].equals("mar")) {
                    url = new URL(OnePlan.server + "/ob/app/receiveMed.php");

                } else if (arg0[0].equals("note")) {
                    url = new URL(OnePlan.server + "/ob/app/receivenote.php");

                } else if (arg0[0].equals("ack")) {
                    url = new URL(OnePlan.server + "/ob/app/ackRota.php");

                } else if (arg0[0].equals("incident")) {
                    url = new URL(OnePlan.server + "/ob/app/receiveIncident.php");

                } else if (arg0[0].equals("tasks")) {
                    url = new URL(OnePlan.server + "/ob/app/receiveTaskStatus.php");

                } else if (arg0[0].equals("DSC")) {
                    url = new URL(OnePlan.server + "/ob/app/doorStepCan.php");

                } else if (arg0[0].equals("TimeChanged")) {
                    url = new URL(OnePlan.server + "/ob/app/dateTimeChanged.php");
                }

                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                String response = "";
                urlConnection.setRequestMethod("POST");
                // setDoOutput(true) permits a request body; the POST carries one raw item, and no
                // content type is set here.
                urlConnection.setDoOutput(true);

                //Send request
                DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());

                // Only the head item is written. writeBytes keeps the low eight bits of each char,
                // so the item goes out as one byte per character.
                wr.writeBytes(pendingItems.get(0));

                //Get Response
                int HttpResult = urlConnection.getResponseCode();

                // getResponseCode above completes the request and reads the status. Only 200 leads
                // to reading the body.
                if (HttpResult == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        response += line;
                    }

                    // The kind is appended so onPostExecute can tell which queue succeeded. A body
                    // of "success" for kind note gives "success_note"; any other body, such as
                    // "error", gives "error_note", which no branch matches and which ends the
                    // chain.
                    response = response + "_" + arg0[0];

                } else {
                    // Any status but 200 gives an empty result, which is handled like a failure.
                    response = "";
                }

                return response;

            } catch (Exception e) {
                e.printStackTrace();
                // Any exception, network failures included, gives "false". That also frees the
                // kind, so the next scheduled tick retries the same head item from the file.
                return "false";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // onPostExecute runs on the main thread, so the Toast calls and the start of the next
            // task happen there.
            OnePlanStorage storage = new OnePlanStorage(context);

            // Each success branch keeps one order: read what remains, start the next task with
            // that list, then rewrite the file from the same list. The new task sends from its own
            // list, so it does not depend on the rewrite being finished.
            if (result.equals("success_clockIn")) {
                Toast.makeText(context, "ClockIn Status has now been sent to the server", Toast.LENGTH_LONG).show();
                // The queue is taken again from the file, less the item just sent, so items queued
                // during the send stay. The list is handed to the next task.
                pendingItems = remaining(storage, "pendingClockin.txt");

                if (pendingItems.size() > 0) {
                    // execute uses AsyncTask's serial default executor, unlike the scheduled jobs.
                    // The kind stays in uploading, so the periodic job starts nothing while this
                    // chain runs.
                    new UploadTask(context, pendingItems).execute("clockIn");

                    // The file is deleted and written back item by item, each followed by |, the
                    // format the jobs and remaining split on; for example, a remaining list [b, c]
                    // is written back as "b|c|".
                    context.deleteFile("pendingClockin.txt");
                    for (int i = 0; i < pendingItems.size(); i++) {
                        storage.writeFile(pendingItems.get(i) + "|", "pendingClockin.txt");
                    }
                } else {
                    // With nothing left, the periodic job for this kind stops and the file is
                    // removed, so the kind stays idle until a schedule method is called again.
                    if (clockInFuture != null) {
                        clockInFuture.cancel(false);
                    }
                    context.deleteFile("pendingClockin.txt");
                }
            } else if (result.equals("success_clockOut")) {
                Toast.makeText(context, "ClockOut Status has now been sent to the server", Toast.LENGTH_LONG).show();
                pendingItems = remaining(storage, "pendingClockout.txt");

                if (pendingItems.size() > 0) {
                    new UploadTask(context, pendingItems).execute("clockOut");

                    context.deleteFile("pendingClockout.txt");
                    for (int i = 0; i < pendingItems.size(); i++) {
                        storage.writeFile(pendingItems.get(i) + "|", "pendingClockout.txt");
                    }
                } else {
                    if (clockOutFuture != null) {
                        clockOutFuture.cancel(false);
                    }
                    context.deleteFile("pendingClockout.txt");
                }
            } else if (result.equals("success_clockInOut")) {
                Toast.makeText(context, "ClockIn and Out Status has now been sent to the server", Toast.LENGTH_LONG).show();
                pendingItems = remaining(storage, "pendingClockinout.txt");

                if (pendingItems.size() > 0) {
                    new OfflineSyncScheduler.UploadTask(context, pendingItems).execute("clockInOut");

                    context.deleteFile("pendingClockinout.txt");
                    for (int i = 0; i < pendingItems.size(); i++) {
                        storage.writeFile(pendingItems.get(i) + "|", "pendingClockinout.txt");
                    }
                } else {
                    if (clockInOutFuture != null) {
                        clockInOutFuture.cancel(false);
                    }
                    context.deleteFile("pendingClockinout.txt");
                }
            } else if (result.equals("success_note")) {
                Toast.makeText(context, "Note has now been sent to the server", Toast.LENGTH_LONG).show();
                pendingItems = remaining(storage, "pendingNotes.txt");

                if (pendingItems.size() > 0) {
                    new UploadTask(context, pendingItems).execute("note");

                    context.deleteFile("pendingNotes.txt");
                    for (int i = 0; i < pendingItems.size(); i++) {
                        storage.writeFile(pendingItems.get(i) + "|", "pendingNotes.txt");
                    }
                } else {
                    if (noteFuture != null) {
                        noteFuture.cancel(false);
                    }
                    context.deleteFile("pendingNotes.txt");
                }
            } else if (result.equals("success_mar")) {
                Toast.makeText(context, "MarChart has now been sent to the server", Toast.LENGTH_LONG).show();
                pendingItems = remaining(storage, "pendingMarCharts.txt");

                if (pendingItems.size() > 0) {
                    new UploadTask(context, pendingItems).execute("mar");

                    context.deleteFile("pendingMarCharts.txt");
                    for (int i = 0; i < pendingItems.size(); i++) {
                        storage.writeFile(pendingItems.get(i) + "|", "pendingMarCharts.txt");
                    }
                } else {
                    if (marFuture != null) {
                        marFuture.cancel(false);
                    }
                    context.deleteFile("pendingMarCharts.txt");
                }
            } else if (result.equals("success_ack")) {
                Toast.makeText(context, "Rota Ack has now been sent to the server", Toast.LENGTH_LONG).show();
                pendingItems = remaining(storage, "pendingAcks.txt");

                if (pendingItems.size() > 0) {
                    new UploadTask(context, pendingItems).execute("ack");

                    context.deleteFile("pendingAcks.txt");
                    for (int i = 0; i < pendingItems.size(); i++) {
                        storage.writeFile(pendingItems.get(i) + "|", "pendingAcks.txt");
                    }
                } else {
                    if (ackFuture != null) {
                        ackFuture.cancel(false);
                    }
                    context.deleteFile("pendingAcks.txt");
                }
            } else if (result.equals("success_incident")) {
                Toast.makeText(context, "Incident has now been sent to the server", Toast.LENGTH_LONG).show();
                pendingItems = remaining(storage, "pendingIncidents.txt");

                if (pendingItems.size() > 0) {
                    new UploadTask(context, pendingItems).execute("incident");

                    context.deleteFile("pendingIncidents.txt");
                    for (int i = 0; i < pendingItems.size(); i++) {
                        storage.writeFile(pendingItems.get(i) + "|", "pendingIncidents.txt");
                    }
                } else {
                    if (incidentFuture != null) {
                        incidentFuture.cancel(false);
                    }
                    context.deleteFile("pendingIncidents.txt");
                }
            } else if (result.equals("success_tasks")) {
                Toast.makeText(context, "Task status has now been sent to the server", Toast.LENGTH_LONG).show();
                pendingItems = remaining(storage, "pendingTasks.txt");

                if (pendingItems.size() > 0) {
                    new UploadTask(context, pendingItems).execute("tasks");

                    context.deleteFile("pendingTasks.txt");
                    for (int i = 0; i < pendingItems.size(); i++) {
                        storage.writeFile(pendingItems.get(i) + "|", "pendingTasks.txt");
                    }
                } else {
                    // Both arms delete the file; only the cancel depends on a job having been
                    // scheduled.
                    if (taskFuture != null) {
                        taskFuture.cancel(false);
                        context.deleteFile("pendingTasks.txt");
                    } else {
                        context.deleteFile("pendingTasks.txt");
                    }
                }
            } else if (result.equals("success_DSC")) {
                Toast.makeText(context, "Door Step Cancellation has now been sent to the server", Toast.LENGTH_LONG).show();
                pendingItems = remaining(storage, "pendingDSC.txt");

                if (pendingItems.size() > 0) {
                    new UploadTask(context, pendingItems).execute("DSC");

                    context.deleteFile("pendingDSC.txt");
                    for (int i = 0; i < pendingItems.size(); i++) {
                        storage.writeFile(pendingItems.get(i) + "|", "pendingDSC.txt");
                    }
                } else {
                    if (dscFuture != null) {
                        dscFuture.cancel(false);
                        context.deleteFile("pendingDSC.txt");
                    } else {
                        context.deleteFile("pendingDSC.txt");
                    }
                }
            }

            // A failed send or an emptied queue ends this kind's chain.
            if (!result.startsWith("success_") || pendingItems.isEmpty()) {
                // While a success leaves items, the kind stays claimed because the task started
                // above carries the chain on. For example, "success_ack" with [b] left keeps
                // "ack", and with [] left removes it.
                uploading.remove(kind);
            }
        }

        // The queue as its file holds it now, less its head when that is the item just sent. An
        // emptied or removed file gives no items.
        private ArrayList<String> remaining(OnePlanStorage storage, String file) {
            // Trace: after sending a, a file holding "a|b|" splits to [a, b], the head matches a,
            // and [b] is returned. Only the head is compared, so the sent item is dropped only
            // while it is still first in the file.
            ArrayList<String> items = new ArrayList<>(Arrays.asList(storage.readFile(file).split("\\|")));
            if (items.get(0).equals(pendingItems.get(0))) {
                items.remove(0);
            }
            // List.remove(Object) drops only the first empty string. That covers the [""] an empty
            // file splits into: its head differs from the sent item, and removing "" leaves [].
            items.remove("");
            return items;
        }
    }
}
