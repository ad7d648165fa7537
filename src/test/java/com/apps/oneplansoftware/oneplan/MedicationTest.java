/*
 * Robolectric tests for the medication screens: the four-tab medication screen, MAR and PRN
 * signing, the MAR list, the doctor screen and the medication rows kept in the rota file. Every
 * test first calls openRota so that todaysVisit can return a cached visit record. The tests then
 * open screens either through the visit's buttons (openVisitScreen, then openMar) or by building
 * an activity from an Intent holding that record. Signing goes through draw and sign on the
 * signing screen. Results are checked against what the test server recorded, or, after
 * server.stop(), against the queue file pendingMarCharts.txt.
 */
package com.apps.oneplansoftware.oneplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;


import com.google.android.material.tabs.TabLayout;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The medication screen, signing MAR and PRN charts, the MAR list and doctor screens. */
public class MedicationTest extends AppTest {

    /** Opens the visit as RotaListAdapter does: SingleRotaMain with the cached record as "data". */
    private ActivityController<SingleRotaMain> openVisitScreen(String idrota) {
        Intent i = new Intent(app, SingleRotaMain.class).putExtra("data", todaysVisit(idrota));
        ActivityController<SingleRotaMain> main = Robolectric.buildActivity(SingleRotaMain.class, i).setup();
        // Returns only once tab() finds a SingleRotaFragment, so callers can look up the visit's
        // buttons such as mar_chart and clockinBut straight away.
        waitFor(() -> tab(main.get(), SingleRotaFragment.class) != null);
        return main;
    }

    /** Taps the visit's MAR button and opens the medication screen it starts. */
    private static ActivityController<MedicationMain> openMar(SingleRotaMain visit) {
        tab(visit, SingleRotaFragment.class).findViewById(R.id.mar_chart).performClick();
        // The click only records a start Intent on the visit; waitForStart hands that Intent over
        // so the medication screen is built exactly as the button launched it.
        return Robolectric.buildActivity(MedicationMain.class, waitForStart(visit, MedicationMain.class)).setup();
    }

    private static ListView list(Activity screen, int id) {
        // Waits for the adapter as well as the view, since a list found before its adapter is set
        // would make getAdapter().getCount() throw.
        waitFor(() -> screen.findViewById(id) != null && ((ListView) screen.findViewById(id)).getAdapter() != null);
        return screen.findViewById(id);
    }

    /** Draws a stroke on the screen's signature pad. */
    private static void draw(Activity screen) {
        // The touchable pad is the first child of the signature_view container, not the container
        // itself.
        View pad = ((LinearLayout) screen.findViewById(R.id.signature_view)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        // Down at (10,10), move to (40,30) and up at (60,40), 10 ms apart, make one stroke; the
        // signing screens answer "Please add a signature" until one is drawn.
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 40, 30, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 60, 40, 0));
    }

    private static void sign(Activity screen, String note) {
        // A null note leaves the notes field as it is, while "" clears it, which is how the MAR
        // test reaches the "Please add a note" check.
        if (note != null) ((EditText) screen.findViewById(R.id.mar_notes)).setText(note);
        screen.findViewById(R.id.sign).performClick();
    }

    /** Taps the button clock on the visit and confirms; the 30 s clocking cooldown is waited out first. */
    private static void tapClock(SingleRotaMain visit) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        tab(visit, SingleRotaFragment.class).findViewById(R.id.clockinBut).performClick();
        // Clocking asks for confirmation first; the positive button of the latest dialog carries
        // it out.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the confirmation before the caller checks toasts or the server.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Walks the four tabs in order: MAR list, PRN list, history and doctor details, each filled
     * from visit 9001.
     */
    @Test
    public void medicationScreenShowsTheVisitOnEveryTab() {
        openRota("1001", "carer1", "pass1");
        MedicationMain mar = openMar(openVisitScreen("9001").get()).get();
        // The MAR button passes "given" as "1", the same value the other tests put in by hand.
        assertEquals("1", mar.getIntent().getStringExtra("given"));
        TabLayout tabs = mar.findViewById(R.id.tab_layout);
        CustomViewPager pager = mar.findViewById(R.id.pager);
        ListView meds = list(mar, R.id.chartList);
        assertEquals(2, meds.getAdapter().getCount());
        assertEquals("Metformin", text(row(meds, 1), R.id.mar_name));

        ((ViewGroup) tabs.getChildAt(0)).getChildAt(1).performClick();
        // Child 0 of the TabLayout holds the tab views, so its child at index 1 is the PRN tab,
        // and the pager must follow the click.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(1, tabs.getSelectedTabPosition());
        ListView prn = list(mar, R.id.prnchartList);
        assertEquals(Arrays.asList("Paracetamol", "Lactulose"),
                Arrays.asList(text(row(prn, 0), R.id.mar_name), text(row(prn, 1), R.id.mar_name)));

        ((ViewGroup) tabs.getChildAt(0)).getChildAt(2).performClick();
        assertEquals(2, pager.getCurrentItem());
        ListView history = list(mar, R.id.medHist);
        assertEquals(2, history.getAdapter().getCount());
        assertEquals("Jane Doe", text(row(history, 0), R.id.mh_staff));

        ((ViewGroup) tabs.getChildAt(0)).getChildAt(3).performClick();
        // The doctor tab's views only exist once its page is built, so the test waits for
        // doctorName before reading it.
        waitFor(() -> mar.findViewById(R.id.doctorName) != null);
        assertEquals("Dr Anita Patel", text(mar.getWindow().getDecorView(), R.id.doctorName));
        assertEquals("Penicillin", text(mar.getWindow().getDecorView(), R.id.allergies));
    }

    /**
     * Follows a whole visit: clock in, a refused clock-out, signing both MAR rows, the Signed
     * state, a clock-out that now asks only about tasks, and a fresh download.
     */
    @Test
    public void signedMedicationShowsSignedIsRecordedAndLetsTheCarerClockOut() {
        MainRota rota = openRota("1001", "carer1", "pass1");
        ActivityController<SingleRotaMain> opened = openVisitScreen("9001");
        SingleRotaMain visit = opened.get();
        tapClock(visit);
        // Clocking in is checked on the server, because the second tapClock must be a clock-out
        // attempt.
        waitFor(() -> server.visit("9001").get("status").equals("In Progress"));
        tapClock(visit);
        // Clock-out is refused while any medication row of the call is still unsigned.
        assertEquals("Cannot clock out until all medication for this call has been signed for", ShadowToast.getTextOfLatestToast());

        ActivityController<MedicationMain> mar = openMar(visit);
        ListView meds = list(mar.get(), R.id.chartList);
        assertEquals(View.VISIBLE, row(meds, 0).findViewById(R.id.toolbarp).getVisibility());
        // The row's toolbar is already open (toolbarp visible), so its sign button opens the
        // signing screen for Amlodipine.
        MarChartSingleActivity chart = tapAndOpen(mar.get(), row(meds, 0).findViewById(R.id.signbut), MarChartSingleActivity.class);
        assertEquals("Amlodipine", text(chart.getWindow().getDecorView(), R.id.mc_med_name));
        sign(chart, null);
        assertEquals("Please add a signature", ShadowToast.getTextOfLatestToast());
        draw(chart);
        sign(chart, "");
        assertEquals("Please add a note", ShadowToast.getTextOfLatestToast());
        ((Spinner) chart.findViewById(R.id.admin_type)).setSelection(1);
        // Spinner position 1 is sent as adminType "2", which matches the second admin type of the
        // visit, ["2","Prompted"], checked in the rota-file test.
        sign(chart, "Taken with water & toast");
        waitForToast("Signed successfully");
        assertTrue(chart.isFinishing());
        Map<String, String> given = server.medication("8001");
        // The "&" in the note reaches the server as "and": "Taken with water & toast" is stored as
        // "Taken with water and toast".
        assertEquals(Arrays.asList("1", "2", "Taken with water and toast", "Jane Doe", "1"),
                Arrays.asList(given.get("status"), given.get("adminType"), given.get("note"), given.get("staff"), given.get("given")));

        MarChartSingleActivity second = tapAndOpen(mar.get(), row(meds, 1).findViewById(R.id.signbut), MarChartSingleActivity.class);
        draw(second);
        sign(second, "Given after food");
        waitFor(() -> second.isFinishing());
        assertEquals("1", server.medication("8002").get("status"));
        // Pausing and resuming the medication screen rebuilds its list, so the list is fetched
        // again before the rows are checked.
        mar.pause().resume();
        ListView shown = list(mar.get(), R.id.chartList);
        for (int i = 0; i < 2; i++) {
            Button b = row(shown, i).findViewById(R.id.signbut);
            assertEquals("Signed", b.getText().toString());
            assertFalse(b.isEnabled());
        }

        // The visit screen is resumed so it sees the signed medication; the next clock-out then
        // passes the medication check and asks only about incomplete tasks.
        opened.pause().resume();
        tapClock(visit);
        assertEquals("There are incomplete tasks for this call are you sure you want to clock out?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Downloaded again, the rows carry the server's admin status.
        rota.findViewById(R.id.date).performClick();
        // Tapping the rota date downloads again; the wait ends when row 0's field 4, set locally
        // on signing, is "0" once more in the fresh copy.
        waitFor(() -> todaysVisit("9001") != null && "0".equals(todaysVisit("9001").getMedications().get(0)[4]));
        for (String[] med : todaysVisit("9001").getMedications()) assertEquals("1", med[8]);
    }

    /**
     * One PRN dose is signed from the PRN tab and one from the separate PRN list screen, and both
     * must reach the server in that order.
     */
    @Test
    public void prnIsSignedFromThePrnTabAndFromThePrnList() {
        openRota("1001", "carer1", "pass1");
        MedicationMain mar = openMar(openVisitScreen("9001").get()).get();
        ((ViewGroup) ((TabLayout) mar.findViewById(R.id.tab_layout)).getChildAt(0)).getChildAt(1).performClick();
        // The PRN tab is selected first, because prnchartList only exists once that page is shown.
        ListView prn = list(mar, R.id.prnchartList);
        // Lays out the list's rows so that getChildAt(0) returns a real row to click.
        shadowOf(prn).populateItems();
        View first = prn.getChildAt(0);
        // Clicking the row item is what shows its toolbar with the sign button.
        prn.performItemClick(first, 0, 0);
        assertEquals(View.VISIBLE, first.findViewById(R.id.toolbarp).getVisibility());
        MarChartSingleActivity chart = tapAndOpen(mar, first.findViewById(R.id.signbut), MarChartSingleActivity.class);
        // A chart opened from the PRN tab is typed "2"; a MAR chart is queued with type=1, as the
        // offline test shows.
        assertEquals("2", chart.getIntent().getStringExtra("type"));
        draw(chart);
        sign(chart, "For knee pain");
        waitForToast("Signed successfully");

        // The PRN list screen reads the visit from the "service" extra, not from "data" as the
        // other screens do.
        Intent i = new Intent(app, MarChartPRNActivity.class).putExtra("service", todaysVisit("9001")).putExtra("given", "1");
        MarChartPRNActivity prnList = Robolectric.buildActivity(MarChartPRNActivity.class, i).setup().get();
        ListView rows = list(prnList, R.id.chartList);
        shadowOf(rows).populateItems();
        shadowOf(rows).performItemClick(1);
        // The item click only records a start Intent, which is handed to the built
        // PRNSingleActivity so it shows the clicked row, Lactulose.
        PRNSingleActivity single = Robolectric.buildActivity(PRNSingleActivity.class, waitForStart(prnList, PRNSingleActivity.class)).setup().get();
        assertEquals("Lactulose", text(single.getWindow().getDecorView(), R.id.mc_name));
        sign(single, null);
        assertEquals("Please add a signature", ShadowToast.getTextOfLatestToast());
        draw(single);
        // This time no note is typed at all, and the dose is still sent.
        sign(single, null);
        waitFor(() -> server.prnGiven("9001").size() == 2);

        List<Map<String, String>> given = server.prnGiven("9001");
        // Entry 0 comes from the PRN tab (id 8501, with its note); entry 1 is Lactulose from the
        // list (id 8502).
        assertEquals(Arrays.asList("8501", "For knee pain", "1"), Arrays.asList(given.get(0).get("id"),
                given.get(0).get("note"), given.get(0).get("adminType")));
        assertEquals(Arrays.asList("8502", "Jane Doe", "1"),
                Arrays.asList(given.get(1).get("id"), given.get(1).get("staff"), given.get(1).get("given")));
    }

    /**
     * The list screen's signformed button signs every row at once, so both 8001 and 8002 end with
     * status "1".
     */
    @Test
    public void marChartListListsTheMedicationAndItsSignButtonOpensTheSigningScreen() {
        openRota("1001", "carer1", "pass1");
        Intent i = new Intent(app, MarChartListActivity.class).putExtra("data", todaysVisit("9001")).putExtra("given", "1");
        MarChartListActivity screen = Robolectric.buildActivity(MarChartListActivity.class, i).setup().get();
        ListView meds = list(screen, R.id.chartList);
        assertEquals(2, meds.getAdapter().getCount());
        assertEquals("Amlodipine", text(row(meds, 0), R.id.mar_name));
        assertEquals("Sign", text(row(meds, 1), R.id.signbut));

        MarChartSingleActivity chart = tapAndOpen(screen, screen.findViewById(R.id.signformed), MarChartSingleActivity.class);
        View shown = chart.getWindow().getDecorView();
        assertEquals("Mary Smith", text(shown, R.id.mc_client_name));
        assertEquals("Amlodipine", text(shown, R.id.mc_med_name));
        // The admin type spinner holds four choices for this visit.
        assertEquals(4, ((Spinner) chart.findViewById(R.id.admin_type)).getCount());
        draw(chart);
        sign(chart, "Both given");
        waitForToast("Signed successfully");
        assertEquals("1", server.medication("8001").get("status"));
        assertEquals("1", server.medication("8002").get("status"));
    }

    /**
     * Covers the doctor screen's fields and history, its call buttons, a doctor without a second
     * number, and clocking in by an NFC tag Intent.
     */
    @Test
    public void doctorInfoShowsTheDoctorAndHistoryAndCallsTheNumbers() {
        // The phone has no NFC; a tag still reaches the screen as an intent.
        openRota("1001", "carer1", "pass1");
        Intent i = new Intent(app, DoctorInfo.class).putExtra("data", todaysVisit("9001"));
        DoctorInfo doctor = Robolectric.buildActivity(DoctorInfo.class, i).setup().pause().resume().get();
        View shown = doctor.getWindow().getDecorView();
        assertEquals("Mary Smith", text(shown, R.id.clientName));
        assertEquals("Dr Anita Patel", text(shown, R.id.doctorName));
        assertEquals("Park Surgery, 1 Park Lane\nLS2 7AA", text(shown, R.id.docAddress));
        ListView history = doctor.findViewById(R.id.medHist);
        assertEquals("Metformin", text(row(history, 1), R.id.mh_name));

        doctor.findViewById(R.id.tel1).performClick();
        // started() gives the next Intent the screen started; the tel1 button must start a direct
        // ACTION_CALL to the doctor's number.
        Intent call = started(doctor);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:01134960100", call.getDataString());
        doctor.findViewById(R.id.emergencyTel).performClick();
        assertEquals("tel:01134960199", started(doctor).getDataString());

        // John Brown's doctor has no second number: the button shows "None" and calls nothing.
        i = new Intent(app, DoctorInfo.class).putExtra("data", todaysVisit("9002"));
        DoctorInfo other = Robolectric.buildActivity(DoctorInfo.class, i).setup().get();
        assertEquals("None", text(other.getWindow().getDecorView(), R.id.tel2));
        other.findViewById(R.id.tel2).performClick();
        // Drains every Intent the screen started and checks that none of them is a call.
        for (Intent s = started(other); s != null; s = started(other)) assertFalse(Intent.ACTION_CALL.equals(s.getAction()));
        assertEquals("Vitamin D", text(row(other.findViewById(R.id.medHist), 0), R.id.mh_name));

        // A tap of the visit's tag on the doctor screen clocks it in.
        doctor.onNewIntent(VisitSteps.tag("TAG-501"));
        // The tag sent to the screen clocks visit 9001 in, which the server then shows as "In
        // Progress".
        waitForToast("Successfully clocked in");
        assertEquals("In Progress", server.visit("9001").get("status"));
    }

    /**
     * Checks the field layout of the cached medication, PRN and admin type rows, and that rows the
     * server already marks as given are shown as signed.
     */
    @Test
    public void rotaFileHoldsTheMedicationRowsAndSignedRowsShowSigned() {
        openRota("1001", "carer1", "pass1");
        RotaEntry open = todaysVisit("9001");
        // Field 5 holds the id the server records under (8001), field 4 is the "0"/"1" flag that
        // isSigned reads, and field 8 holds the server's admin status.
        assertEquals(Arrays.asList("Amlodipine", "5mg", "1 tablet", "08:00", "0", "8001", "Blood pressure", "0", "0",
                "Swallow whole with water"), Arrays.asList(open.getMedications().get(0)));
        assertEquals(Arrays.asList("Lactulose", "10ml", "1 dose", "As required"),
                Arrays.asList(open.getPrnCharts().get(1)).subList(0, 4));
        // PRN rows keep their id in field 5 as well, here 8502 for Lactulose.
        assertEquals("8502", open.getPrnCharts().get(1)[5]);
        assertEquals(Arrays.asList("2", "Prompted"), Arrays.asList(open.getAdminTypes().get(1)));
        assertFalse(MedicationChartAdapter.isSigned(open.getMedications().get(0)));
        // The copy keeps the cached record unchanged while field 4 is set to "1" to show that
        // isSigned follows it.
        String[] markedHere = open.getMedications().get(0).clone();
        markedHere[4] = "1";
        assertTrue(MedicationChartAdapter.isSigned(markedHere));

        RotaEntry done = todaysVisit("9002");
        // Visit 9002 arrives with admin statuses "1" and "3" in field 8, and the loop below
        // expects both rows to be shown as Signed and disabled.
        assertEquals("1", done.getMedications().get(0)[8]);
        assertEquals("3", done.getMedications().get(1)[8]);
        Intent i = new Intent(app, MarChartListActivity.class).putExtra("data", done).putExtra("given", "1");
        MarChartListActivity screen = Robolectric.buildActivity(MarChartListActivity.class, i).setup().get();
        ListView meds = list(screen, R.id.chartList);
        for (int r = 0; r < 2; r++) {
            assertEquals("Signed", text(row(meds, r), R.id.signbut));
            assertFalse(row(meds, r).findViewById(R.id.signbut).isEnabled());
        }
    }

    @Test
    public void chartsSignedWhileTheServerDoesNotAnswerAreQueued() {
        openRota("1001", "carer1", "pass1");
        // With the server stopped every send fails, so signing falls back to the queue file.
        server.stop();
        Intent i = new Intent(app, MarChartListActivity.class).putExtra("data", todaysVisit("9001")).putExtra("given", "1");
        MarChartListActivity screen = Robolectric.buildActivity(MarChartListActivity.class, i).setup().get();
        MarChartSingleActivity chart = tapAndOpen(screen, row(list(screen, R.id.chartList), 1).findViewById(R.id.signbut), MarChartSingleActivity.class);
        draw(chart);
        sign(chart, "Tea & toast");
        waitForToast("Signed successfully but unable to send to office due to poor signal");
        OnePlanStorage storage = new OnePlanStorage(app);
        String queued = storage.readFile("pendingMarCharts.txt");
        // Each queued record is a form-encoded string ending in "|", and "&" in the note becomes
        // "and", for example "Tea & toast" becomes "Tea%20and%20toast".
        assertTrue(queued, queued.startsWith("cnumber=1001&idstaff=42&idrota=9001&"));
        assertTrue(queued, queued.contains("&note=Tea%20and%20toast&given=1&type=1&adminType=0|"));

        i = new Intent(app, MarChartPRNActivity.class).putExtra("service", todaysVisit("9001")).putExtra("given", "1");
        MarChartPRNActivity prnList = Robolectric.buildActivity(MarChartPRNActivity.class, i).setup().get();
        ListView rows = list(prnList, R.id.chartList);
        shadowOf(rows).populateItems();
        shadowOf(rows).performItemClick(0);
        PRNSingleActivity single = Robolectric.buildActivity(PRNSingleActivity.class, waitForStart(prnList, PRNSingleActivity.class)).setup().get();
        draw(single);
        sign(single, "Pain & stiffness");
        // The PRN record holds its rows as a JSON array of [id, "0"] pairs, here only
        // Paracetamol's 8501, picked at row 0.
        waitFor(() -> storage.readFile("pendingMarCharts.txt").contains("[[\"8501\",\"0\"]]"));
        // The PRN chart is queued after the MAR chart, which stays.
        assertTrue(storage.readFile("pendingMarCharts.txt").startsWith(queued));
        // The PRN record ends with type=2 and has no adminType field, unlike the MAR record.
        assertTrue(storage.readFile("pendingMarCharts.txt").endsWith("&note=Pain%20and%20stiffness&given=1&type=2|"));
    }
}
