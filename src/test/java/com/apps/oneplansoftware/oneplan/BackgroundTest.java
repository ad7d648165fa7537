/*
 * Robolectric tests of the app's background work against the CareServer stub that AppTest starts.
 * They cover location reports from GPS updates and from the repeating alarm, the offline upload
 * queues and the order they are drained in, date and time change broadcasts, and the screen-off
 * return to login. Each test drives real activities, then waits on what the stub received or on
 * which files OnePlanStorage holds. Statics the app keeps, such as LocationTracker2's last fix and
 * StartupChecker's flag, are set through reflection so a test can start as a fresh process would.
 * Poor signal is imitated by pointing OnePlan.server at a closed port and then back at the stub.
 */
package com.apps.oneplansoftware.oneplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

/** Location reports, offline queue, date/time change, screen-off lock. */
public class BackgroundTest extends AppTest {

    /**
     * Lists every pending upload file the offline test fills. Once the server is back, the test
     * waits until none of these files exists, which is how it knows each queue was drained.
     */
    private static final String[] QUEUES = {"pendingClockin.txt", "pendingNotes.txt", "pendingMarCharts.txt",
            "pendingTasks.txt", "pendingAcks.txt", "pendingIncidents.txt", "pendingDSC.txt"};

    /**
     * Builds a fix stamped with the current wall-clock time, used both for simulated GPS updates
     * and for the fused fix set by reflection.
     */
    private static Location fix(String provider, double lat, double lng) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    /**
     * Sets a static field by name even when it is private, passing null as there is no instance. A
     * renamed field makes getDeclaredField throw and fail the test.
     */
    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** What the fused provider (Play services, not reachable here) would hand LocationTracker2. */
    private static void fusedFix(double lat, double lng) throws Exception {
        setStatic(LocationTracker2.class, "lastLocation", fix("fused", lat, lng));
    }

    /**
     * Binds a free port and closes it again when the try block ends, so the returned address has
     * nothing listening and connections to it are refused.
     */
    private static String deadServer() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return "http://127.0.0.1:" + s.getLocalPort();
        }
    }

    /**
     * Presses OK on the most recent dialog without running the looper. It throws if no dialog has
     * been shown.
     */
    private static void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Clocking in takes the button press and then confirming the dialog that it opens.
     */
    private static void tapClockButton(SingleRotaMain visit) {
        visit.findViewById(R.id.clockinBut).performClick();
        ok();
    }

    /**
     * Takes the next scheduled alarm and checks that it repeats every 120000 ms (two minutes). It
     * fires the alarm, then idles the main looper so the work posted by the alarm is carried out.
     * The test fails if another alarm comes first in the queue.
     */
    private void fireLocationAlarm() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(120000, alarm.getIntervalMs());
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowLocationManager locationManager() {
        return shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    }

    /**
     * Flattens each received location to "idrota lat long" so a whole sequence can be checked with
     * one assertEquals.
     */
    private List<String> sentLocations() {
        List<String> l = new ArrayList<>();
        for (java.util.Map<String, String> m : server.locations()) l.add(m.get("idrota") + " " + m.get("lat") + " " + m.get("long"));
        return l;
    }

    /** Waits for the n-th location, then lets its task finish (the tasks share one connection field). */
    private void waitForLocations(int n) throws InterruptedException {
        // Polls until exactly n locations have arrived. The sleep and the extra idle then let that
        // send finish before the caller triggers the next one.
        waitFor(() -> server.locations().size() == n);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sends the broadcast through the application and idles the main looper, so the registered
     * receivers have run before the caller checks the result.
     */
    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** How many login screens were started since the last call, each with the given flag. */
    private int loginScreensStarted(int flag) {
        int n = 0;
        // Drains the application's queue of started activities, so the next call counts only new
        // starts. Every login intent must carry all bits of flag; a flag of 0 passes any intent,
        // which is how callers just clear the queue.
        for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity()) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(MainLoginActivity.class.getName())) {
                assertTrue((i.getFlags() & flag) == flag);
                n++;
            }
        }
        return n;
    }

    @Test
    public void locationIsReportedByTheAlarmAfterClockingAndWhenOff() throws Exception {
        // Clearing the fused fix makes the first alarm have nothing to send, whatever an earlier
        // test left behind.
        setStatic(LocationTracker2.class, "lastLocation", null);
        MainRota rota = openRota("1001", "carer1", "pass1");
        locationManager().simulateLocation(fix(LocationManager.GPS_PROVIDER, 53.80, -1.55)); // the rota screen's request
        waitForLocations(1);
        fireLocationAlarm(); // no fused fix yet: nothing to send
        fusedFix(53.81, -1.56);
        fireLocationAlarm();
        waitForLocations(2);
        tapClockButton(openVisit("9002"));
        waitForToast("Successfully clocked in");
        locationManager().simulateLocation(fix(LocationManager.GPS_PROVIDER, 53.82, -1.57));
        waitForLocations(3);
        fireLocationAlarm();
        waitForLocations(4);
        // The first two reports carry idrota "none" because nothing was clocked in yet. After
        // clocking into 9002, both the GPS update and the alarm's repeat of the fused fix 53.81
        // carry 9002, giving the order GPS, alarm, GPS, alarm.
        assertEquals(Arrays.asList("none 53.8 -1.55", "none 53.81 -1.56", "9002 53.82 -1.57", "9002 53.81 -1.56"), sentLocations());

        // With GPS off, a newly built rota screen must show the warning and report the error once,
        // with company 1001 and iduser 42 for this login.
        locationManager().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Robolectric.buildActivity(MainRota.class, rota.getIntent()).setup();
        waitForToast("Location Services are Disabled, sending notificaton to office");
        waitFor(() -> server.received("locationError.php").equals(Arrays.asList("cnumber=1001&iduser=42")));
        // Reset so later tests do not inherit this fused fix.
        setStatic(LocationTracker2.class, "lastLocation", null);
    }

    @Test
    public void withoutPlayServicesTheTrackerHasNoFixAndAZeroFixIsNotSent() throws Exception {
        // Nulling both statics and calling onCreate again imitates a process start in which the
        // tracker gets no fused fix. Its start-up send fails with a toast and leaves
        // getLastLocation null.
        setStatic(LocationTracker2.class, "lastLocation", null);
        setStatic(LocationTracker2.class, "context", null);
        app.onCreate(); // as at process start
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Failed to send location"));
        assertNull(LocationTracker2.getInstance().getLastLocation());

        openRota("1001", "carer1", "pass1");
        // The 0,0 GPS fix is not sent, so the only report is the alarm's fused fix, tagged "none"
        // because no visit is clocked in.
        locationManager().simulateLocation(fix(LocationManager.GPS_PROVIDER, 0, 0)); // no real fix: dropped
        fusedFix(53.79, -1.54);
        fireLocationAlarm();
        waitForLocations(1);
        assertEquals(Arrays.asList("none 53.79 -1.54"), sentLocations());
        setStatic(LocationTracker2.class, "lastLocation", null);
    }

    @Test
    public void offlineUploadsAreQueuedAndSentInOrderOnceTheServerIsBack() throws Exception {
        MainRota rota = openRota("1001", "carer1", "pass1");
        // Keeps the live address so the same stub can be restored after every kind of upload has
        // been queued against the dead one.
        String live = OnePlan.server;
        OnePlan.server = deadServer();
        SingleRotaMain visit = openVisit("9001");
        tapClockButton(visit);
        waitForToast("Successfully clocked in, unable to send clock in to office due to poor signal");
        OnePlanStorage storage = new OnePlanStorage(app);
        for (String note : new String[]{"First note", "Second note"}) {
            ((EditText) visit.findViewById(R.id.servmessage)).setText(note);
            visit.findViewById(R.id.savebutton).performClick();
            // Spaces in pendingNotes.txt are stored as %20, so the wait looks for the encoded
            // note. On the second pass it must find the second note as well.
            waitFor(() -> storage.fileExists("pendingNotes.txt") && storage.readFile("pendingNotes.txt").contains(note.replace(" ", "%20")));
        }
        TasksActivity tasks = Robolectric.buildActivity(TasksActivity.class,
                new Intent(app, TasksActivity.class).putExtra("data", todaysVisit("9001"))).setup().get();
        ListView taskList = tasks.findViewById(R.id.taskList);
        // Completing the first task of visit 9001 queues it. The server later records task 7001
        // with "2".
        taskList.getAdapter().getView(0, null, taskList).findViewById(R.id.complete).performClick();
        waitFor(() -> storage.fileExists("pendingTasks.txt"));
        Intent chart = new Intent(app, MarChartSingleActivity.class).putExtra("service", todaysVisit("9001"))
                .putExtra("meds", "[[\"8001\",\"0\",\"Amlodipine\",\"5mg\",\"1 tablet\",\"08:00\"]]").putExtra("type", "1")
                .putExtra("index", "0").putExtra("adminType", "0").putExtra("given", "1");
        MarChartSingleActivity mar = Robolectric.buildActivity(MarChartSingleActivity.class, chart).setup().get();
        ViewGroup pad = mar.findViewById(R.id.signature_view);
        // Down, move and up on the pad's first child draw a stroke. x is 10 plus five times the
        // action code, which gives 10, 20 and 15 for codes 0, 2 and 1.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            pad.getChildAt(0).onTouchEvent(MotionEvent.obtain(0, 0, action, 10 + action * 5, 10, 0));
        }
        ((EditText) mar.findViewById(R.id.mar_notes)).setText("Taken with water");
        mar.findViewById(R.id.sign).performClick();
        waitFor(() -> storage.fileExists("pendingMarCharts.txt"));
        // The rota acknowledgement, sent from the rota screen, is also queued while the server is
        // dead.
        rota.findViewById(R.id.ack_rota).performClick();
        waitFor(() -> storage.fileExists("pendingAcks.txt"));
        IncidentActivity incident = Robolectric.buildActivity(IncidentActivity.class,
                new Intent(app, IncidentActivity.class).putExtra("data", todaysVisit("9001"))).setup().get();
        ((EditText) incident.findViewById(R.id.incidentText)).setText("Mary slipped, no injury");
        incident.findViewById(R.id.incidentSend).performClick();
        waitFor(() -> storage.fileExists("pendingIncidents.txt"));
        // Two cancellations check that the queue keeps both reasons, each matched to its own visit
        // after the upload.
        for (String[] cancel : new String[][]{{"9003", "No answer"}, {"9002", "Not home"}}) {
            openVisit(cancel[0]).findViewById(R.id.doorcan_button).performClick();
            answer(cancel[1]);
            waitForToast("Call has been cancelled but due to low signal will be sent later");
        }
        for (String q : QUEUES) assertTrue(q, storage.fileExists(q));
        // Waiting until uploading is empty keeps a failing attempt that is still in flight from
        // racing the restart below.
        waitFor(OfflineSyncScheduler.uploading::isEmpty); // the failed tries have ended

        OnePlan.server = live;
        // A new rota screen on the live server starts the queued uploads. The wait ends only when
        // every queue file is gone.
        Robolectric.buildActivity(MainRota.class, rota.getIntent()).setup();
        waitFor(() -> Arrays.stream(QUEUES).noneMatch(storage::fileExists));
        assertEquals("In Progress", server.visit("9001").get("status"));
        List<java.util.Map<String, String>> notes = server.notes("9001");
        // The two notes must be the last ones stored for 9001, in the order they were written.
        assertEquals("First note", notes.get(notes.size() - 2).get("text"));
        assertEquals("Second note", notes.get(notes.size() - 1).get("text"));
        assertEquals("2", server.tasks("9001").get("7001"));
        assertEquals("Taken with water", server.medication("8001").get("note"));
        assertEquals(1, server.acks("1001", "42").size());
        assertEquals("Mary slipped, no injury", server.incidents().get(0).get("incident"));
        assertEquals("No answer", server.visit("9003").get("cancelled"));
        assertEquals("Not home", server.visit("9002").get("cancelled"));
    }

    @Test
    public void aQueueIsSentHeadFirstAsWrittenAndARefusedItemHoldsTheRest() {
        // Only the queue writing of VisitClockManager is used here.
        VisitClockManager clocks = new VisitClockManager(app, "9001", "TAG-501", "Not Started", null, null);
        clocks.savePendingClockIn("1001", "42", "9999", "08:00"); // a visit the office no longer has
        clocks.savePendingClockIn("1001", "42", "9001", "08:05");
        String gone = "cnumber=1001&iduser=42&idrota=9999&time=08:00";
        OnePlanStorage storage = new OnePlanStorage(app);
        // Entries are stored as form bodies, each ended by "|", oldest first, so the head is the
        // 9999 clocking.
        assertEquals(gone + "|cnumber=1001&iduser=42&idrota=9001&time=08:05|", storage.readFile("pendingClockin.txt"));
        new OfflineSyncScheduler(app).schedulePendingClocks();
        // The refused head is sent once and the run stops there, leaving 9001 unsent. An empty
        // uploading set marks the end of the run.
        waitFor(() -> server.received("clockin.php").size() == 1 && OfflineSyncScheduler.uploading.isEmpty());
        new OfflineSyncScheduler(app).schedulePendingClocks(); // the next start retries the head again
        waitFor(() -> server.received("clockin.php").size() == 2);
        // Both runs sent only the head, so 9001 is still "Not Started" and the file still begins
        // with the refused entry.
        assertEquals(Arrays.asList(gone, gone), server.received("clockin.php"));
        assertEquals("Not Started", server.visit("9001").get("status"));
        assertTrue(storage.readFile("pendingClockin.txt").startsWith(gone + "|"));
    }

    @Test
    public void aClockingQueuedDuringAnUploadIsSentOnceAfterIt() {
        VisitClockManager clocks = new VisitClockManager(app, "9001", "TAG-501", "Not Started", null, null);
        clocks.savePendingClockIn("1001", "42", "9001", "08:05");
        new OfflineSyncScheduler(app).schedulePendingClocks();
        // waitOffLooper does not run the main looper, so the first upload's result stays pending
        // while a second entry is queued and the scheduler is started again.
        waitOffLooper(() -> !server.received("clockin.php").isEmpty());
        // While the first item is being sent, another is queued and the scheduler starts again.
        clocks.savePendingClockIn("1001", "42", "9002", "08:10");
        new OfflineSyncScheduler(app).schedulePendingClocks();
        OnePlanStorage storage = new OnePlanStorage(app);
        waitFor(() -> !storage.fileExists("pendingClockin.txt"));
        // Each entry reaches the server exactly once and in queue order, even though the scheduler
        // was started twice.
        assertEquals(Arrays.asList("cnumber=1001&iduser=42&idrota=9001&time=08:05", "cnumber=1001&iduser=42&idrota=9002&time=08:10"),
                server.received("clockin.php"));
    }

    @Test
    public void aTimeOrZoneChangeReopensLoginAndIsReported() throws Exception {
        // Resetting the flag lets login register the receiver as it would at process start.
        // Opening login again must not add a second receiver, or one broadcast would be handled
        // twice.
        setStatic(StartupChecker.class, "registered", false); // a new process
        loginJane();
        Robolectric.buildActivity(MainLoginActivity.class).setup(); // opened again: still one receiver
        // Clears the starts left by the logins.
        loginScreensStarted(0);
        broadcast(Intent.ACTION_TIMEZONE_CHANGED);
        waitFor(() -> server.received("dateTimeChanged.php").size() == 1);
        // The zone change is reported once and starts one login screen carrying
        // FLAG_ACTIVITY_NEW_TASK.
        assertEquals(1, loginScreensStarted(Intent.FLAG_ACTIVITY_NEW_TASK));
        OnePlan.server = deadServer();
        broadcast(Intent.ACTION_TIME_CHANGED);
        waitFor(() -> new OnePlanStorage(app).fileExists("pendingTimeChanged.txt"));
        // With the server dead, the report is stored as one form body in pendingTimeChanged.txt.
        // The login screen still opens once, and the server keeps only the first report.
        assertEquals("cnumber=1001&iduser=42", new OnePlanStorage(app).readFile("pendingTimeChanged.txt"));
        assertEquals(1, loginScreensStarted(Intent.FLAG_ACTIVITY_NEW_TASK));
        assertEquals(Arrays.asList("cnumber=1001&iduser=42"), server.received("dateTimeChanged.php"));
    }

    @Test
    public void screenOffBringsBackTheLoginScreen() {
        openRota("1001", "carer1", "pass1");
        loginScreensStarted(0);
        // Screen on starts nothing. Screen off then starts one login, with
        // FLAG_ACTIVITY_CLEAR_TOP, while only the rota screen is open.
        broadcast(Intent.ACTION_SCREEN_ON); // only logged
        assertEquals(0, loginScreensStarted(0));
        broadcast(Intent.ACTION_SCREEN_OFF);
        assertEquals(1, loginScreensStarted(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        ActivityController<SingleRotaMain> visit = Robolectric.buildActivity(SingleRotaMain.class,
                new Intent(app, SingleRotaMain.class).putExtra("data", todaysVisit("9001"))).setup();
        broadcast(Intent.ACTION_SCREEN_OFF);
        assertEquals(3, loginScreensStarted(Intent.FLAG_ACTIVITY_CLEAR_TOP)); // rota, visit details, notes
        // Once the visit screen is destroyed, only the rota screen is left to start a login, so
        // the count drops back to one.
        visit.pause().stop().destroy();
        broadcast(Intent.ACTION_SCREEN_OFF);
        assertEquals(1, loginScreensStarted(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }
}
