/*
 * Drives login, the lock screen, the office-forced clock-out, the admin wipe, the day rota list
 * and its day navigation, rota acknowledgement with its offline queue, the pryvate button, and
 * OnePlanStorage's round trip of rota files. All of it runs through Robolectric activities against
 * the CareServer stub. Each test logs in through openRota or loginJane. It then asserts on both
 * the screen and what the stub recorded; for example, server.received("login.php") holds request
 * bodies in arrival order. Expected dates are built from the device clock with DateFormatter2 so
 * they match the app's own date strings.
 */
package com.apps.oneplansoftware.oneplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.CareServer;

/** Login, unlock, forced clock-out, logout, day rota, acknowledgement, pryvate. */
public class LoginRotaTest extends AppTest {

    /**
     * Used for today's text in the bottom date view.
     */
    private final DateFormatter2 dates = new DateFormatter2();

    /**
     * Returns the local date offset days from today as yyyy-MM-dd. For example, day(-7) is a week
     * back. It is used for date= parameters and for rota file names.
     */
    private static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, offset);
        return new DateFormatter2().formatDate("yyyy-MM-dd", c);
    }

    private static int background(View row) {
        // Returns the resource id of the background of the row's rllist view, compared with the
        // list_selector drawables.
        return shadowOf(row.findViewById(R.id.rllist).getBackground()).getCreatedFromResId();
    }

    @Test
    public void launcherOpensTheLoginScreen() throws Exception {
        // On a fresh install, the launcher intent resolves to the login screen with all five
        // fields shown.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainLoginActivity.class.getName(), launch.getComponent().getClassName());
        MainLoginActivity login = Robolectric.buildActivity(MainLoginActivity.class, launch).setup().get();
        for (int id : new int[] {R.id.clientNumber, R.id.user, R.id.password, R.id.clockout_pl, R.id.logout_pl}) {
            assertEquals(View.VISIBLE, login.findViewById(id).getVisibility());
        }
    }

    @Test
    public void loginOpensTheRotaWithTheStaffNameAndStoresTheLogin() {
        MainRota rota = openRota("1001", "carer1", "pass1");
        assertEquals("Jane Doe", ((TextView) rota.findViewById(R.id.staffName)).getText().toString());
        // The exact request body the login sends.
        assertEquals("cnumber=1001&logincode=carer1&password=pass1&systemVersion=5.0.4", server.received("login.php").get(0));
        OnePlanStorage storage = new OnePlanStorage(app);
        assertEquals("1001", storage.getCompanyNumber());
        assertEquals("carer1", storage.getLoggedInUser());
        // The stored token is the password as entered.
        assertEquals("pass1", storage.getLoggedInToken());
        assertEquals("42", storage.getUserId());
        assertEquals("7", storage.getDaysForward());
        assertEquals("7", storage.getDaysBackward());
    }

    @Test
    public void wrongPasswordOrDeadServerShowTheAppsMessages() {
        login("1001", "carer1", "nope");
        waitForToast("One or more fields are incorrect!");
        // A failed login stores no login details file.
        assertFalse(new OnePlanStorage(app).fileExists("OPLoggedInDetails220285.txt"));
        server.stop();
        login("1001", "carer1", "pass1");
        waitForToast("Connection Error: UNABLE TO LOGIN DUE TO POOR SIGNAL");
    }

    @Test
    public void storedPasswordUnlocksTheShortLoginScreen() {
        loginJane();
        MainLoginActivity lock = Robolectric.buildActivity(MainLoginActivity.class).setup().get();
        // A stored login makes a new login screen show the short form with password2.
        assertNotNull(lock.findViewById(R.id.password2));
        EditText password = lock.findViewById(R.id.password2);
        password.setText("wrong");
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitForToast("Password does not match stored password");
        password.setText("pass1");
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertNotNull(waitForStart(lock, MainRota.class));
        // Still only one login request, so the unlock was checked against the stored password
        // without calling the server.
        assertEquals(1, server.received("login.php").size());
    }

    @Test
    public void officeCodeForcesTheOpenVisitOut() {
        MainRota rota = openRota("1001", "carer1", "pass1");
        RotaEntry visit = todaysVisit("9001");
        // Clocks into visit 9001 with its own visit code, as a tag tap would.
        new VisitClockManager(rota, "9001", visit.getVisitCode(), visit.getStatus(), visit, rota)
                .handleClockTap("TAG-501", visit.getClientName(), visit.getRotaFileId(), visit);
        waitFor(() -> "In Progress".equals(server.visit("9001").get("status")));
        OnePlanStorage storage = new OnePlanStorage(app);
        // Storage records which visit is clocked in, and the lock screen's clock-out acts on that
        // visit.
        assertEquals("9001", storage.getClockedInServiceId());

        MainLoginActivity lock = Robolectric.buildActivity(MainLoginActivity.class).setup().get();
        Button clockOut = lock.findViewById(R.id.clockout_pl);
        clockOut.performClick();
        answer("1111");
        waitForToast("Password is incorrect");
        // A wrong office code leaves the visit running on the server.
        assertEquals("In Progress", server.visit("9001").get("status"));

        clockOut.performClick();
        answer("4321");
        waitFor(() -> "Complete".equals(server.visit("9001").get("status")));
        // After the forced clock-out, storage holds "Not Clocked In" again.
        assertEquals("Not Clocked In", storage.getClockedInServiceId());
        assertTrue(server.received("clockout.php").get(0).contains("idrota=9001"));
    }

    @Test
    public void adminPasswordWipesTheLocalFiles() {
        loginJane();
        MainLoginActivity lock = Robolectric.buildActivity(MainLoginActivity.class).setup().get();
        Button logout = lock.findViewById(R.id.logout_pl);
        logout.performClick();
        answer("guess");
        waitForToast("Password Incorrect");
        // A wrong admin password keeps the login file.
        assertTrue(new OnePlanStorage(app).fileExists("OPLoggedInDetails220285.txt"));
        logout.performClick();
        answer("LOGOUT_PASSWORD_PLACEHOLDER");
        OnePlanStorage storage = new OnePlanStorage(app);
        assertFalse(storage.fileExists("OPLoggedInDetails220285.txt"));
        assertFalse(storage.fileExists("OPMainDetails220285.txt"));
        // After the wipe, the login screen is started again.
        assertNotNull(waitForStart(lock, MainLoginActivity.class));
    }

    @Test
    public void rotaListsTodaysVisitsWithTimesAndStatusColours() {
        MainRota rota = openRota("1001", "carer1", "pass1");
        ListView list = rota.findViewById(R.id.rotaList);
        // Today's rota for carer1 has four visits. Row 0 is 9004 shown as complete, row 1 is 9001
        // shown as late, and row 3 uses the alt colour.
        assertEquals(4, list.getAdapter().getCount());
        View complete = list.getAdapter().getView(0, null, list);
        View running = list.getAdapter().getView(1, null, list);
        View alt = list.getAdapter().getView(3, null, list);
        assertEquals("9004", ((TextView) complete.findViewById(R.id.reference)).getText().toString());
        // The start time shown is the server's stime for the visit.
        assertEquals(server.visit("9001").get("stime"), ((TextView) running.findViewById(R.id.start_time)).getText().toString());
        assertEquals("Mary Smith", ((TextView) running.findViewById(R.id.patent_name)).getText().toString());
        assertEquals(R.drawable.list_selector_complete, background(complete));
        assertEquals(R.drawable.list_selector_late, background(running));
        assertEquals(R.drawable.list_selector_alt, background(alt));
    }

    @Test
    public void dayButtonsMoveWithinTheCompanysLimitsAndBack() {
        MainRota rota = openRota("2002", "carer3", "pass3");
        ListView list = rota.findViewById(R.id.rotaList);
        rota.findViewById(R.id.nextday).performClick();
        waitFor(() -> list.getAdapter() != null);
        // Company 2002's next day holds visit 9502.
        assertEquals("9502", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.reference)).getText().toString());
        for (int i = 0; i < 6; i++) {
            rota.findViewById(R.id.nextday).performClick();
            // Opening the rota and the first next-day click made two requests, and each loop click
            // adds one. So after click i there must be i+3; for example, i=0 waits for 3.
            int requests = i + 3;
            waitFor(() -> server.received("sendToApp.php").size() >= requests);
        }
        // Moving past the forward limit is refused with this toast.
        waitForToast("There are no rotas available for this day");
        List<String> asked = server.received("sendToApp.php");
        String last = asked.get(asked.size() - 1);
        // Company 2002 lets the carer look 3 days ahead (the limit is checked against the time of day too).
        assertTrue(last, last.contains("date=" + day(3)) || last.contains("date=" + day(4)));
        rota.findViewById(R.id.date).performClick();
        // Tapping the date goes back to today: the last request is for day(0), and today lists one
        // visit.
        waitFor(() -> server.received("sendToApp.php").get(server.received("sendToApp.php").size() - 1).contains("date=" + day(0)));
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertEquals(dates.formatNow("EEEE dd-MM-yyyy"), ((TextView) rota.findViewById(R.id.bottomdate)).getText().toString());
    }

    @Test
    public void previousDayStopsAtTheBackwardLimit() {
        MainRota rota = openRota("1001", "carer1", "pass1");
        ListView list = rota.findViewById(R.id.rotaList);
        rota.findViewById(R.id.prevday).performClick();
        // The previous day for company 1001 lists two visits.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // Nine more clicks would reach day -10, but the last request stays at -7 or -8, the
        // backward limit of 7 days.
        for (int i = 0; i < 9; i++) {
            rota.findViewById(R.id.prevday).performClick();
            int requests = i + 3;
            waitFor(() -> server.received("sendToApp.php").size() >= requests);
        }
        String last = server.received("sendToApp.php").get(server.received("sendToApp.php").size() - 1);
        assertTrue(last, last.contains("date=" + day(-7)) || last.contains("date=" + day(-8)));
    }

    @Test
    public void acknowledgementIsRecordedOrQueuedAndSentLater() {
        MainRota rota = openRota("1001", "carer1", "pass1");
        OnePlanStorage storage = new OnePlanStorage(app);
        // Holds "true" before acknowledging and "false" afterwards.
        assertEquals("true", storage.getAcknowledgement());
        rota.findViewById(R.id.ack_rota).performClick();
        waitForToast("Rota acknowledged"); // the reply is read before the server stops
        assertTrue(server.acks("1001", "42").contains(day(0)));
        assertEquals("false", storage.getAcknowledgement());
        // The acknowledge button changes to a checkmark.
        assertEquals(R.drawable.checkmark, shadowOf(rota.findViewById(R.id.ack_rota).getBackground()).getCreatedFromResId());

        // The port is kept so the restarted server listens at the address the app already uses.
        int port = server.port();
        server.stop();
        new RotaAcknowledger(rota).acknowledge();
        // The acknowledgement fails while the server is down and is queued as its request body
        // followed by "|".
        waitFor(() -> storage.readFile("pendingAcks.txt").equals("cnumber=1001&iduser=42&date=" + day(0) + "|"));
        // The queue's first try fails; while a try is under way no other starts, so it is waited out.
        waitFor(() -> OfflineSyncScheduler.ackFuture.getDelay(java.util.concurrent.TimeUnit.SECONDS) > 60
                && OfflineSyncScheduler.uploading.isEmpty());
        server = CareServer.start(port);
        // The next start of the rota screen sends what is queued.
        Robolectric.buildActivity(MainRota.class).setup();
        // Once sent, the queue file is removed.
        waitFor(() -> server.acks("1001", "42").contains(day(0)) && !storage.fileExists("pendingAcks.txt"));
    }

    @Test
    public void ackIsRefusedForAnotherDay() {
        MainRota rota = openRota("1001", "carer1", "pass1");
        ListView list = rota.findViewById(R.id.rotaList);
        rota.findViewById(R.id.nextday).performClick();
        waitFor(() -> list.getAdapter() != null);
        // After moving to the next day, acknowledging is refused and nothing reaches the server.
        rota.findViewById(R.id.ack_rota).performClick();
        waitForToast("Cannot ack rota for this day");
        assertTrue(server.acks("1001", "42").isEmpty());
    }

    @Test
    public void pryvateButtonShowsOnlyForACompanyWithTheSetting() {
        MainRota withSetting = openRota("1001", "carer1", "pass1");
        waitFor(() -> withSetting.findViewById(R.id.pryvate).getVisibility() == View.VISIBLE);

        // Deleting every stored file logs out, so another company can log in.
        for (java.io.File f : app.getFilesDir().listFiles()) f.delete();
        MainRota without = openRota("2002", "carer3", "pass3");
        // There is one settings request per login. The extra half-second lets a late reply apply
        // before the check that the button stays hidden.
        waitFor(() -> server.received("getPryvateSetting.php").size() == 2);
        long end = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > end);
        assertEquals(View.GONE, without.findViewById(R.id.pryvate).getVisibility());
    }

    @Test
    public void rotaFileRoundTripsThroughStorage() {
        openRota("1001", "carer1", "pass1");
        OnePlanStorage storage = new OnePlanStorage(app);
        // Each day's rota is stored in a file named "rota" plus the date plus ".txt".
        String file = "rota" + day(0) + ".txt";
        ArrayList<RotaEntry> items = storage.loadItems(file);
        storage.saveItems(items, "copy.txt");
        ArrayList<RotaEntry> again = storage.loadItems("copy.txt");
        assertEquals(items.size(), again.size());
        RotaEntry visit = storage.findItem("9001", "copy.txt");
        assertEquals("Mary Smith", visit.getClientName());
        assertEquals("TAG-501", visit.getVisitCode());
        assertEquals(2, visit.getTasks().size());
        assertEquals("Sam Green", visit.getLinkupName());
        // Saving and then loading reproduces the file text exactly.
        assertEquals(storage.readFile(file), storage.readFile("copy.txt"));

        // Empty lists and an empty doorCancel (last column) load again; ad2 (column 10) keeps its value.
        RotaEntry first = items.get(0);
        first.historyNotes.clear();
        first.serviceNotes.clear();
        first.riskAs.clear();
        first.doorCancel = "";
        first.ad2 = "Flat 2";
        storage.saveItems(items, "copy.txt");
        RotaEntry back = storage.loadItems("copy.txt").get(0);
        // Compared as one list, so a single failure shows all five values.
        assertEquals(Arrays.asList(0, 0, 0, "", "Flat 2"), Arrays.asList(back.historyNotes.size(),
                back.serviceNotes.size(), back.riskAs.size(), back.doorCancel, back.ad2));

        // Empty last fields of the login details and the clocked visit are kept too.
        storage.saveMainDetails("Jane Doe", "42", "", "", "", "", "", "", "1", "75", "7", "");
        // The user id still loads with trailing fields empty.
        assertEquals("42", storage.getUserId());
        storage.saveClockState("Mary Smith", "TAG-501", "09:00", "Morning Call", "9001", day(0), "Not Signed", "Not Done", "");
        storage.setMedicationStatus("Signed");
        // The clocked visit reloads with an empty last field after the medication status is
        // changed.
        assertEquals("9001", storage.getClockedInServiceId());
    }
}
