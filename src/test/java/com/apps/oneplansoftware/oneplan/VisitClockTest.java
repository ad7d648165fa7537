/*
 * Takes a logged-in carer through clocking visits in and out against CareServer, then checks
 * toasts, alert messages, the server's visit records and notes, and the app's files on the device.
 * Each test logs in through rota() in VisitSteps and opens visits by rota id. It then acts on them
 * by NFC tag intent, QR scan result, clock button or short-visit screen. Between clockings,
 * unlock() advances the main looper so that the next clocking is taken. The server's state is read
 * back after the test has waited for the app's requests.
 */
package com.apps.oneplansoftware.oneplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Clocking by tag, QR scan and button; short visits; the offline queues; the clocking rules. */
public class VisitClockTest extends VisitSteps {

    /**
     * Reads the same files the screens write, such as the clock state line and the pending queues.
     */
    private final OnePlanStorage storage = new OnePlanStorage(RuntimeEnvironment.getApplication());
    /**
     * Today's date as yyyy-MM-dd, which is the date field expected in the clock state line.
     */
    private final String today = new DateFormatter2().formatNow("yyyy-MM-dd");

    @Test
    public void clockInByTagThenQrScanOfAnotherVisitClocksTheFirstOut() {
        ActivityController<MainRota> rota = rota("1001", "carer1", "pass1");
        SingleRotaMain visit = openVisit(rota, "9001");
        // Empty tags are passed over on both visit screens.
        List<Throwable> crashes = new java.util.ArrayList<>();
        // Uncaught exceptions from any thread are collected instead of failing the run, so a crash
        // on an empty tag is caught by the check below. The previous handler is restored in
        // finally.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        try {
            visit.onNewIntent(tag(null));
            oneScreen(todaysVisit("9002")).onNewIntent(tag(null));
            // TAG-502 is the tag this test later uses to clock into 9002, so it does not match
            // 9001 here.
            visit.onNewIntent(tag("TAG-502"));
            waitForToast("The tag ID does not match this service");
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // No thread may throw while the two empty tags and the wrong tag are handled.
        assertEquals(List.of(), crashes);
        // The right tag arrives while the lock started by the earlier scan is still running, so
        // the clocking is refused. Only the start of the toast is compared.
        visit.onNewIntent(tag("TAG-501"));
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Cannot clock in or out yet"));
        unlock();
        visit.onNewIntent(tag("TAG-501"));
        waitForToast("Successfully clocked in");
        assertTrue(shown("You have been clocked in"));
        Map<String, String> onServer = server.visit("9001");
        assertEquals("In Progress", onServer.get("status"));
        assertEquals("In Progress", todaysVisit("9001").getStatus());
        // The clock state file holds one "|"-separated line: client, tag, clock-in time, service,
        // rota id, date, signing state, task state and a final false.
        assertEquals("Mary Smith|TAG-501|" + todaysVisit("9001").getClockInTime() + "|Morning Call|9001|" + today + "|Not Signed|Not Done|false", storage.readFile("OPClockedDetails220285.txt"));

        rota.pause().resume();
        visit = openVisit(rota, "9001");
        assertEquals("Currently Clocked In.. Scan To Clock Out", text(page(visit, 0), R.id.clockedin));
        unlock();
        clockButton(visit);
        // Clock-out is refused because 9001's medication is unsigned, so 9001 stays clocked in for
        // the QR scan below.
        waitForToast("Cannot clock out until all medication for this call has been signed for");

        unlock();
        SingleRotaMain next = openVisit(rota, "9002");
        page(next, 0).findViewById(R.id.scan_button).performClick();
        // The scan button starts the capture activity for a result. The test answers with the
        // extras a scanner returns, SCAN_RESULT and SCAN_RESULT_FORMAT.
        ShadowActivity.IntentForResult scan = shadowOf(next).getNextStartedActivityForResult();
        assertEquals(CaptureActivityAnyOrientation.class.getName(), scan.intent.getComponent().getClassName());
        shadowOf(next).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "TAG-502").putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        // Scanning into 9002 while 9001 is still clocked in leads to an automatic clock-out of
        // 9001. The reason typed into the dialog becomes that visit's newest note.
        waitForToast("You are currently clocked in to another visit, notifying office of automatic clockout");
        answer("Forgot to scan out");
        // The test waits on the server because the request is sent only after the dialog is
        // answered. By then 9001 must be Complete and the device's clocked-in id must have moved
        // to 9002.
        waitFor(() -> "In Progress".equals(server.visit("9002").get("status")));
        assertEquals("Complete", server.visit("9001").get("status"));
        List<Map<String, String>> notes = server.notes("9001");
        // The server appends notes, so the newest one is last in the list.
        assertEquals("Auto Clock Out Note: Forgot to scan out", notes.get(notes.size() - 1).get("text"));
        assertEquals("9002", storage.getClockedInServiceId());
    }

    @Test
    public void clockOutAsksAboutOpenTasksAndRecordsComplete() {
        ActivityController<MainRota> rota = rota("2002", "carer3", "pass3");
        SingleRotaMain visit = openVisit(rota, "9501");
        View details = page(visit, 0);
        // Company 2002 has button clocking, door-step cancelling and QR scanning turned off, so
        // each button only shows its toast, while NFC clocking still works.
        details.findViewById(R.id.clockinBut).performClick();
        waitForToast("Button Clocking Not Active");
        details.findViewById(R.id.doorcan_button).performClick();
        waitForToast("Door Step Cancelling Not Active");
        details.findViewById(R.id.scan_button).performClick();
        waitForToast("QR Scanning not active for this client");
        visit.onNewIntent(tag("TAG-601"));
        waitForToast("Successfully clocked in");

        // The medication screen has signed the visit's medication (row 0) on the device.
        storage.setMedicationSigned("9501", "rota" + today + ".txt", "1", 0);
        // The visit is reopened after the storage change, so the screen starts from the stored
        // state.
        visit = openVisit(rota, "9501");
        unlock();
        visit.onNewIntent(tag("TAG-601"));
        waitFor(() -> shown("There are incomplete tasks for this call are you sure you want to clock out?"));
        // answer(null) confirms the dialog without typing any text.
        answer(null);
        waitForToast("Successfully clocked out");
        Map<String, String> onServer = server.visit("9501");
        assertEquals("Complete", onServer.get("status"));
        RotaEntry local = todaysVisit("9501");
        assertEquals("Complete", local.getStatus());
        // The device keeps the same clock-out time that the server received as dtime.
        assertEquals(onServer.get("dtime"), local.getClockOutTime());
        // "Not Clocked In" is the stored value when no visit is clocked in.
        assertEquals("Not Clocked In", storage.getClockedInServiceId());
    }

    @Test
    public void shortVisitNeedsAReasonAndSendsItWithTheSignature() {
        ActivityController<MainRota> rota = rota("1001", "carer1", "pass1");
        // 9002 is clocked in just before it is clocked out, so almost none of its planned time has
        // been worked and the short-visit screen opens instead of a plain clock-out.
        clockButton(openVisit(rota, "9002"));
        waitForToast("Successfully clocked in");
        unlock();
        SingleRotaMain visit = openVisit(rota, "9002");
        clockButton(visit);
        // The short-visit intent is captured and built by hand. Its rt extra carries the clock-out
        // time that the server and the device must hold later.
        Intent started = waitForStart(visit, ShortVisitActivity.class);
        ShortVisitActivity screen = Robolectric.buildActivity(ShortVisitActivity.class, started).setup().get();
        // Signing with an empty reason is refused.
        screen.findViewById(R.id.sv_sign).performClick();
        waitForToast("Please add a reason for leaving early");
        ((EditText) screen.findViewById(R.id.sv_notes)).setText("Client unwell + asked me to leave");
        // The signature pad is the first child of the container view.
        SignatureView pad = (SignatureView) ((ViewGroup) screen.findViewById(R.id.sv_signature_view)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        // A down, a move and an up event at rising times draw one stroke, which makes
        // getHasChanged true.
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 40, 30, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, 80, 10, 0));
        assertTrue(pad.getHasChanged());
        screen.findViewById(R.id.sv_sign).performClick();
        waitForToast("Successfully clocked out");
        assertEquals("Complete", server.visit("9002").get("status"));
        // The clock-out time is the rt extra passed when the screen started, not the time of
        // signing.
        assertEquals(started.getStringExtra("rt"), server.visit("9002").get("dtime"));
        assertEquals(started.getStringExtra("rt"), todaysVisit("9002").getClockOutTime());
        List<Map<String, String>> notes = server.notes("9002");
        Map<String, String> note = notes.get(notes.size() - 1);
        assertEquals("Short Visit Note: Client unwell + asked me to leave", note.get("text"));
        assertEquals("502", note.get("idclient"));
        // The signature is sent as a base64 PNG data URL, and a failed check prints the value that
        // was sent.
        assertTrue(note.get("sig"), note.get("sig").startsWith("data:image/png;base64,iVBOR"));
    }

    @Test
    public void withoutTheServerClockingsAndCancellationsWaitInPendingFiles() {
        ActivityController<MainRota> rota = rota("1001", "carer1", "pass1");
        // With the server stopped every request fails, so the clock-in and the cancellation below
        // are queued.
        server.stop();
        oneScreen(todaysVisit("9002")).onNewIntent(tag("TAG-502"));
        waitForToast("Successfully clocked in, unable to send clock in to office due to poor signal");
        String queued = storage.readFile("pendingClockin.txt");
        // A queued entry is the form body with an HH:mm time, followed by a "|". The value 42 is
        // carer1's user id, as the key-safe test also shows.
        assertTrue(queued, queued.matches("cnumber=1001&iduser=42&idrota=9002&time=\\d\\d:\\d\\d\\|"));
        page(openVisit(rota, "9001"), 0).findViewById(R.id.doorcan_button).performClick();
        answer("Dog loose in the garden");
        waitForToast("Call has been cancelled but due to low signal will be sent later");
        // In this queue the reason is URL-encoded with %20 for each space, not "+".
        assertTrue(storage.readFile("pendingDSC.txt").matches(
                "cnumber=1001&iduser=42&idrota=9001&time=\\d\\d:\\d\\d&note=Dog%20loose%20in%20the%20garden\\|"));
    }

    @Test
    public void completedAndOtherDaysVisitsAreRefused() {
        ActivityController<MainRota> rota = rota("1001", "carer1", "pass1");
        // 9004 is complete, so clocking is refused even with a tag that belongs to another visit.
        openVisit(rota, "9004").onNewIntent(tag("TAG-502"));
        waitForToast("This call has already been completed or already has a clocked out time");
        unlock();
        // prevday downloads yesterday's rota. The wait covers both the saved file for that date
        // and the list adapter.
        rota.get().findViewById(R.id.prevday).performClick();
        waitFor(() -> storage.fileExists("rota" + java.time.LocalDate.now().minusDays(1) + ".txt")
                && ((android.widget.ListView) rota.get().findViewById(R.id.rotaList)).getAdapter() != null);
        // 9102 is on yesterday's rota. It is refused as not for today, and the server still shows
        // Missed, so no clocking was recorded.
        openVisit(rota, "9102").onNewIntent(tag("TAG-503"));
        waitForToast("This service is not for today");
        assertEquals("Missed", server.visit("9102").get("status"));
    }

    @Test
    public void clockingOutAfterMostOfThePlannedTimeNeedsNoReason() {
        ActivityController<MainRota> rota = rota("1001", "carer1", "pass1");
        clockButton(openVisit(rota, "9002"));
        waitForToast("Successfully clocked in");
        // 50 of the planned 60 minutes worked: above the company's 75 %.
        String in = java.time.LocalTime.now().minusMinutes(50).toString().substring(0, 5);
        // This overwrites the clock state that the button wrote, using the same field order as the
        // line checked in the first test.
        storage.saveClockState("John Brown", "TAG-502", in, "Lunch Call", "9002", today, "Not Signed", "Not Done", "false");
        unlock();
        // Enough of the planned time has passed, so the clock-out completes with no short-visit
        // screen.
        clockButton(openVisit(rota, "9002"));
        waitForToast("Successfully clocked out");
        assertTrue(shown("You have been clocked out"));
        assertEquals("Complete", server.visit("9002").get("status"));
        assertEquals("Not Clocked In", storage.getClockedInServiceId());
    }
}
