package com.apps.oneplansoftware.oneplan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class MedicationTest extends AppTest {

    private Intent openMar() {
        openRota("1001", "carer1", "pass1");
        Intent open = new Intent(app, SingleRotaMain.class).putExtra("data", todaysVisit("9001"));
        SingleRotaMain visit = Robolectric.buildActivity(SingleRotaMain.class, open).setup().get();
        visit.findViewById(R.id.mar_chart).performClick();
        return waitForStart(visit, MedicationMain.class);
    }

    private static void sign(android.app.Activity screen) {
        View pad = ((LinearLayout) screen.findViewById(R.id.signature_view)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 40, 30, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 60, 40, 0));
    }

    private static void swipe(View v, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        float y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int k = 1; k <= 10; k++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + k * 10, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * k / 10, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, toX, y, 0));
    }

    @Test
    public void probeSwipe() {
        Intent mar = openMar();
        MedicationMain main = Robolectric.buildActivity(MedicationMain.class, mar).setup().get();
        CustomViewPager pager = main.findViewById(R.id.pager);
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        waitFor(() -> ((ListView) main.findViewById(R.id.chartList)).getAdapter() != null);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        System.out.println("SIZE " + pager.getWidth() + "x" + pager.getHeight());
        swipe(pager, pager.getWidth() * 0.9f, pager.getWidth() * 0.1f);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        System.out.println("after swipe cur " + pager.getCurrentItem() + " tab " + tabs.getSelectedTabPosition());
        pager.setCurrentItem(3, false);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        swipe(pager, pager.getWidth() * 0.1f, pager.getWidth() * 0.9f);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        System.out.println("after swipe back cur " + pager.getCurrentItem() + " tab " + tabs.getSelectedTabPosition());
    }

    @Test
    public void probeSign() {
        Intent mar = openMar();
        MedicationMain main = Robolectric.buildActivity(MedicationMain.class, mar).setup().get();
        waitFor(() -> ((ListView) main.findViewById(R.id.chartList)).getAdapter() != null);
        ListView meds = main.findViewById(R.id.chartList);
        View row = meds.getAdapter().getView(1, null, meds);
        System.out.println("ROW " + ((TextView) row.findViewById(R.id.mar_name)).getText() + " vis " + row.findViewById(R.id.toolbarp).getVisibility());
        row.findViewById(R.id.signbut).performClick();
        Intent s = waitForStart(main, MarChartSingleActivity.class);
        System.out.println("SX " + s.getExtras());
        MarChartSingleActivity single = Robolectric.buildActivity(MarChartSingleActivity.class, s).setup().get();
        single.findViewById(R.id.sign).performClick();
        System.out.println("T1 " + ShadowToast.getTextOfLatestToast());
        sign(single);
        single.findViewById(R.id.sign).performClick();
        System.out.println("T2 " + ShadowToast.getTextOfLatestToast());
        ((EditText) single.findViewById(R.id.mar_notes)).setText("Taken with water & toast");
        ((android.widget.Spinner) single.findViewById(R.id.admin_type)).setSelection(1);
        single.findViewById(R.id.sign).performClick();
        waitForToast("Signed successfully");
        server.medication("8002").remove("sig"); System.out.println("MED " + server.medication("8002").get("note") + " fin " + single.isFinishing());
        System.out.println("FILE " + java.util.Arrays.toString(todaysVisit("9001").getMedications().get(1)));
    }

    @Test
    public void probeDoctor() {
        openRota("1001", "carer1", "pass1");
        org.robolectric.shadows.ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_NFC, true);
        Intent i = new Intent(app, DoctorInfo.class).putExtra("data", todaysVisit("9001"));
        DoctorInfo d = Robolectric.buildActivity(DoctorInfo.class, i).setup().get();
        System.out.println("DOC " + ((TextView) d.findViewById(R.id.doctorName)).getText() + " " + ((TextView) d.findViewById(R.id.tel1)).getText());
        System.out.println("HIST " + ((ListView) d.findViewById(R.id.medHist)).getAdapter().getCount());
        d.findViewById(R.id.tel2).performClick();
        Intent c = started(d);
        System.out.println("CALL " + c);
    }

    @Test
    public void probePrnList() {
        openRota("1001", "carer1", "pass1");
        Intent i = new Intent(app, MarChartPRNActivity.class).putExtra("service", todaysVisit("9001")).putExtra("given", "1");
        MarChartPRNActivity p = Robolectric.buildActivity(MarChartPRNActivity.class, i).setup().get();
        ListView list = p.findViewById(R.id.chartList);
        waitFor(() -> list.getAdapter() != null);
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(1);
        Intent s = waitForStart(p, PRNSingleActivity.class);
        PRNSingleActivity single = Robolectric.buildActivity(PRNSingleActivity.class, s).setup().get();
        System.out.println("PRN " + ((TextView) single.findViewById(R.id.mc_name)).getText());
        sign(single);
        single.findViewById(R.id.sign).performClick();
        waitForToast("Signed successfully");
        System.out.println("GIVEN " + server.prnGiven("9001").get(0).get("given") + server.prnGiven("9001").get(0).get("id"));
    }

    @Test
    public void probeList() {
        openRota("1001", "carer1", "pass1");
        Intent i = new Intent(app, MarChartListActivity.class).putExtra("data", todaysVisit("9001")).putExtra("given", "1");
        MarChartListActivity p = Robolectric.buildActivity(MarChartListActivity.class, i).setup().get();
        ListView list = p.findViewById(R.id.chartList);
        waitFor(() -> list.getAdapter() != null);
        System.out.println("LIST " + list.getAdapter().getCount());
        p.findViewById(R.id.signformed).performClick();
        Intent s = waitForStart(p, MarChartSingleActivity.class);
        System.out.println("SX " + s.getExtras());
        MarChartSingleActivity single = Robolectric.buildActivity(MarChartSingleActivity.class, s).setup().get();
        System.out.println("NAME " + ((TextView) single.findViewById(R.id.mc_med_name)).getText());
        server.stop();
        sign(single);
        ((EditText) single.findViewById(R.id.mar_notes)).setText("All given");
        single.findViewById(R.id.sign).performClick();
        waitForToast("Signed successfully but unable to send to office due to poor signal");
        System.out.println("PEND " + new OnePlanStorage(app).readFile("pendingMarCharts.txt"));
    }
}
