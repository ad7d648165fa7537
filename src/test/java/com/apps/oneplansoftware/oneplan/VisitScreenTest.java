/*
 * Checks the visit details screen, with its details and notes pages, and the single-visit screen
 * against the seeded visits. It also covers door-step cancellation, the password check for the key
 * safe number, and the phone and map intents. VisitSteps holds the shared carer steps: log in and
 * acknowledge the rota, open a visit through its row's view button, build NFC tag intents, advance
 * the clocking lock, and look for shown alerts. After acting, each test reads CareServer's records
 * or the started intents.
 */
package com.apps.oneplansoftware.oneplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

/** The visit screens, door-step cancellation, key safe, calls and map. */
public class VisitScreenTest extends VisitSteps {

    @Test
    public void openingVisitsShowsTheirDetailsAndNotes() {
        ActivityController<MainRota> rota = rota("1001", "carer1", "pass1");
        // Each row gives a rota id, the client name, the service name and the first note, all
        // expected on both screens.
        String[][] visits = {{"9001", "Mary Smith", "Morning Call", "Please check the fridge for out of date food."},
                {"9004", "John Brown", "Early Call", "John had porridge and tea."}};
        for (String[] v : visits) {
            SingleRotaMain visit = openVisit(rota, v[0]);
            View details = page(visit, 0);
            assertEquals(v[1], text(details, R.id.patent_name2));
            assertEquals(v[2], text(details, R.id.servicename));
            // The start time is read from the downloaded rota entry rather than fixed, because the
            // seeded times are relative to when the server started.
            assertEquals(todaysVisit(v[0]).getStartTime(), text(details, R.id.serviceStime));
            assertEquals(v[3], firstNote(page(visit, 1)));
            // The rota entry that the rota passed to the visit screen as its "data" extra is
            // reused to open the single-visit screen.
            View one = oneScreen((RotaEntry) visit.getIntent().getSerializableExtra("data")).getWindow().getDecorView();
            assertEquals(v[1], text(one, R.id.patent_name3));
            assertEquals(v[2], text(one, R.id.servicename));
            assertEquals(v[3], firstNote(one));
        }
        assertEquals("Call Complete... Do Not Scan", text(page(openVisit(rota, "9004"), 0), R.id.clockedin));
        // Started without a visit, the screen says so and stays up.
        Robolectric.buildActivity(SingleRotaMain.class, new Intent(app, SingleRotaMain.class).putExtra("given", "1")).setup();
        assertEquals("System Error! restart app", ShadowToast.getTextOfLatestToast());
    }

    private static String firstNote(View screen) {
        ListView notes = screen.findViewById(R.id.notesList);
        // Row 0 is built straight from the adapter, outside the list, to read its message text.
        return text(notes.getAdapter().getView(0, null, notes), R.id.n_message);
    }

    @Test
    public void doorStepCancellationIsRecordedWithTheReason() {
        ActivityController<MainRota> rota = rota("1001", "carer1", "pass1");
        // Door-step cancellation is refused on an already completed visit.
        page(openVisit(rota, "9004"), 0).findViewById(R.id.doorcan_button).performClick();
        waitForToast("This service is complete");
        page(openVisit(rota, "9002"), 0).findViewById(R.id.doorcan_button).performClick();
        // The typed reason is stored by the server as the visit's cancelled value, and the visit
        // becomes Complete.
        answer("No answer, 2+ knocks");
        waitForToast("Call has been cancelled");
        assertEquals("No answer, 2+ knocks", server.visit("9002").get("cancelled"));
        assertEquals("Complete", server.visit("9002").get("status"));
    }

    @Test
    public void keySafeNumberNeedsTheLoginPassword() {
        ActivityController<MainRota> rota = rota("1001", "carer1", "pass1");
        View details = page(openVisit(rota, "9001"), 0);
        details.findViewById(R.id.keysafe).performClick();
        answer("pass2");
        // A wrong password shows no number and sends no key request, since only one request body
        // is expected after the right password.
        waitForToast("Password Incorrect");
        details.findViewById(R.id.keysafe).performClick();
        answer("pass1");
        waitForToast("KeySafe Number Is 4455");
        // The request body holds the company, the carer's user id and the visit.
        waitFor(() -> server.received("requestKey.php").equals(List.of("cnumber=1001&iduser=42&idrota=9001")));
        // The single-visit screen gives 9003's own number and sends a second request.
        oneScreen(todaysVisit("9003")).findViewById(R.id.keysafe).performClick();
        answer("pass1");
        waitForToast("KeySafe Number Is 7788");
        waitFor(() -> server.received("requestKey.php").size() == 2);
    }

    /** The phone's geocoder, here knowing the seed clients' addresses. */
    @Implements(Geocoder.class)
    public static class KnownAddresses {
        /**
         * In this test, geocoding returns one address for names starting with "12 Oak Road" or "3
         * Mill Street" and none for other names; max is ignored.
         */
        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            Address a = new Address(Locale.UK);
            // Any name other than 12 Oak Road gets the second point, which is only returned when
            // the name starts with 3 Mill Street.
            a.setLatitude(name.startsWith("12 Oak Road") ? 53.7997 : 53.7951);
            a.setLongitude(name.startsWith("12 Oak Road") ? -1.5492 : -1.5321);
            return name.startsWith("12 Oak Road") || name.startsWith("3 Mill Street") ? List.of(a) : List.of();
        }
    }

    @Test
    @Config(shadows = KnownAddresses.class)
    public void callsAndMapStartTheRightIntents() {
        ActivityController<MainRota> rota = rota("1001", "carer1", "pass1");
        SingleRotaMain visit = openVisit(rota, "9001");
        View details = page(visit, 0);
        details.findViewById(R.id.clientTel).performClick();
        // The client telephone opens a tel: URI with no action checked, while the linked staff
        // member's number below is dialled with ACTION_CALL.
        assertEquals("tel:01134960001", shadowOf(visit).getNextStartedActivity().getDataString());
        details.findViewById(R.id.linkup_name).performClick();
        Intent call = shadowOf(visit).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:07700900043", call.getDataString());
        details.findViewById(R.id.markerBut).performClick();
        // The map URL is built from the shadow geocoder's coordinates and the client's name.
        assertEquals("http://maps.google.com/maps?q=53.7997,-1.5492(Mary Smith)&iwloc=A&hl=es",
                shadowOf(visit).getNextStartedActivity().getDataString());
        SingleUserActivity one = oneScreen(todaysVisit("9002"));
        one.findViewById(R.id.linkup_name).performClick();
        // For 9002, tapping the linked name starts nothing.
        assertNull(shadowOf(one).getNextStartedActivity());
        one.findViewById(R.id.markerBut).performClick();
        assertEquals("http://maps.google.com/maps?q=53.7951,-1.5321(John Brown)&iwloc=A&hl=es",
                shadowOf(one).getNextStartedActivity().getDataString());
    }
}

/** Steps of a carer on the rota and visit screens, shared by the visit tests. */
abstract class VisitSteps extends AppTest {

    @Before
    public void phoneHasNfc() {
        // Both the adapter's hardware flag and the package manager's NFC feature are set before
        // each test.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
    }

    /** Logs in, opens the rota and acknowledges it; the controller lets a test come back to it. */
    ActivityController<MainRota> rota(String company, String user, String password) {
        // The login screen starts MainRota; waitForStart returns that intent, and the rota is
        // built from it.
        ActivityController<MainRota> rota = Robolectric.buildActivity(MainRota.class,
                waitForStart(login(company, user, password), MainRota.class)).setup();
        // The adapter is set only once the rota download has filled the list, so acknowledging and
        // opening visits wait for it.
        waitFor(() -> ((ListView) rota.get().findViewById(R.id.rotaList)).getAdapter() != null);
        rota.get().findViewById(R.id.ack_rota).performClick();
        while (started(rota.get()) != null) continue; // the login screen's permission request
        return rota;
    }

    /** Taps the visit's view button on the rota and opens the screen it starts. */
    static SingleRotaMain openVisit(ActivityController<MainRota> rota, String idrota) {
        ListView list = rota.get().findViewById(R.id.rotaList);
        // getView builds a new row for every entry with that id and clicks its view button.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((RotaEntry) list.getAdapter().getItem(i)).getRotaId().equals(idrota)) {
                list.getAdapter().getView(i, null, list).findViewById(R.id.viewRotaBut).performClick();
            }
        }
        // The visit screen is built from the intent that the click started.
        return Robolectric.buildActivity(SingleRotaMain.class, waitForStart(rota.get(), SingleRotaMain.class)).setup().get();
    }

    /** Page 0 (Rota Details) or 1 (Notes) of the visit screen. */
    static View page(SingleRotaMain visit, int i) {
        for (Fragment f : visit.getSupportFragmentManager().getFragments()) {
            // Index 0 picks the SingleRotaFragment and any other index picks the NotesFragment;
            // the first match in the manager's list is used.
            if (i == 0 ? f instanceof SingleRotaFragment : f instanceof NotesFragment) return f.getView();
        }
        // Thrown when no fragment of that kind is attached.
        throw new AssertionError("no page " + i);
    }

    static SingleUserActivity oneScreen(RotaEntry visit) {
        // The entry goes in as the "data" extra, the same key the visit screen's intent carries.
        return Robolectric.buildActivity(SingleUserActivity.class,
                new Intent(Intent.ACTION_MAIN).putExtra("data", visit)).setup().get();
    }

    /** The NFC intent a tag with the app's MIME record holding this text brings; null: an empty tag. */
    static Intent tag(String text) {
        Bundle ndef = new Bundle();
        // With null text the bundle holds no NDEF message, which gives an empty tag.
        if (text != null) ndef.putParcelable("ndefmsg", new NdefMessage(NdefRecord.createMime("application/vnd.apps.oneplan", text.getBytes())));
        ndef.putInt("ndefmaxlength", 512);
        ndef.putInt("ndefcardstate", 1);
        ndef.putInt("ndeftype", 2);
        // Technology 6 is TagTechnology.NDEF, and the bundle above is its extras.
        Tag tag = Tag.createMockTag(new byte[]{1, 2, 3, 4}, new int[]{6}, new Bundle[]{ndef}, 0L);
        // The intent's MIME type matches the record's, as in an NDEF_DISCOVERED dispatch.
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType("application/vnd.apps.oneplan").putExtra(NfcAdapter.EXTRA_TAG, tag);
    }

    /** Waits out the 30-second clocking lock (the app's handler clock). */
    static void unlock() {
        // Runs the main-looper tasks that fall due within the next 30 seconds of fake time.
        shadowOf(Looper.getMainLooper()).idleFor(30, TimeUnit.SECONDS);
    }

    /** Taps the clock button of the visit and confirms. */
    static void clockButton(SingleRotaMain visit) {
        page(visit, 0).findViewById(R.id.clockinBut).performClick();
        // null confirms the dialog without entering any text.
        answer(null);
    }

    /** Whether an alert with this message has been shown. */
    static boolean shown(String message) {
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            // Every dialog shown so far is checked, not only the latest, so an earlier message
            // still counts. String.valueOf turns a missing message into "null".
            if (d instanceof AlertDialog && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) return true;
        }
        return false;
    }
}
