package com.apps.oneplansoftware.oneplan;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import java.util.concurrent.ScheduledFuture;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.CareServer;

/** Shared set-up for the tests: a fresh CareServer per test, the app pointed at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected CareServer server;
    protected Application app;

    @Before
    public void startServer() {
        server = CareServer.start(0);
        OnePlan.server = "http://127.0.0.1:" + server.port();
        app = RuntimeEnvironment.getApplication();
        installProviders();
        // The app keeps these in statics, which outlive one test in the same process.
        MainLoginActivity.enabled = true;
        MainLoginActivity.unreadMessages = false;
        MainLoginActivity.rotaAckRequested = false;
        MainLoginActivity.closeVisitScreens = false;
        VisitClockManager.dialogReady = true;
        VisitClockManager.clockEnabled = true;
        OfflineSyncScheduler.uploading.clear();
    }

    /** What the phone does at start-up and Robolectric leaves out: create the manifest's content provider. */
    static void installProviders() {
        if (FirebaseApp.getApps(RuntimeEnvironment.getApplication()).isEmpty()) {
            Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.apps.oneplansoftware.oneplan.firebaseinitprovider");
        }
    }

    @After
    public void stopServer() {
        server.stop();
        // The 2-minute retries would outlive the test and post to the next test's server.
        for (ScheduledFuture<?> retry : new ScheduledFuture<?>[] {OfflineSyncScheduler.clockInFuture,
                OfflineSyncScheduler.clockOutFuture, OfflineSyncScheduler.clockInOutFuture, OfflineSyncScheduler.noteFuture,
                OfflineSyncScheduler.marFuture, OfflineSyncScheduler.ackFuture, OfflineSyncScheduler.taskFuture,
                OfflineSyncScheduler.incidentFuture, OfflineSyncScheduler.dscFuture}) {
            if (retry != null) retry.cancel(false);
        }
    }

    /** Runs the main looper until the condition holds (background tasks post their results to it). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue("timed out waiting; last toast: " + ShadowToast.getTextOfLatestToast(), condition.getAsBoolean());
    }

    /** Waits without running the main looper, so what the app posts to it waits too. */
    protected static void waitOffLooper(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) Thread.yield();
        assertTrue("timed out waiting", condition.getAsBoolean());
    }

    protected static void waitForToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The next activity the given one started, or null. */
    protected static Intent started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Waits until the activity starts the given screen (other starts, such as the permission request, are skipped). */
    protected static Intent waitForStart(Activity activity, Class<?> screen) {
        Intent[] next = new Intent[1];
        waitFor(() -> {
            for (Intent i = started(activity); i != null; i = started(activity)) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) {
                    next[0] = i;
                    return true;
                }
            }
            return false;
        });
        return next[0];
    }

    /** Logs in on the full login screen as a carer does and returns the login screen. */
    protected MainLoginActivity login(String company, String user, String password) {
        MainLoginActivity login = Robolectric.buildActivity(MainLoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.clientNumber)).setText(company);
        ((EditText) login.findViewById(R.id.user)).setText(user);
        EditText passwordField = login.findViewById(R.id.password);
        passwordField.setText(password);
        passwordField.onEditorAction(EditorInfo.IME_ACTION_DONE);
        return login;
    }

    /** Logs Jane Doe (company 1001) in and waits for the rota screen to be started. */
    protected Intent loginJane() {
        return waitForStart(login("1001", "carer1", "pass1"), MainRota.class);
    }

    /** Logs in and opens the rota screen, waiting until today's rota has been downloaded. */
    protected MainRota openRota(String company, String user, String password) {
        Intent next = waitForStart(login(company, user, password), MainRota.class);
        MainRota rota = Robolectric.buildActivity(MainRota.class, next).setup().get();
        OnePlanStorage storage = new OnePlanStorage(app);
        String today = new DateFormatter2().formatNow("yyyy-MM-dd");
        waitFor(() -> storage.fileExists("rota" + today + ".txt"));
        waitFor(() -> ((ListView) rota.findViewById(R.id.rotaList)).getAdapter() != null);
        return rota;
    }

    /** Opens the visit as RotaListAdapter does: SingleRotaMain with the cached record as "data", both tabs built. */
    protected SingleRotaMain openVisit(String idrota) {
        Intent i = new Intent(app, SingleRotaMain.class).putExtra("data", todaysVisit(idrota));
        SingleRotaMain main = Robolectric.buildActivity(SingleRotaMain.class, i).setup().get();
        waitFor(() -> tab(main, NotesFragment.class) != null && tab(main, SingleRotaFragment.class) != null);
        return main;
    }

    /** The view of the visit screen's tab of this type, or null while it is not built. */
    protected static View tab(SingleRotaMain main, Class<? extends Fragment> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f.getView();
        }
        return null;
    }

    /** Taps a button that starts a screen and builds that screen from the intent it was given. */
    protected static <T extends Activity> T tapAndOpen(Activity host, View button, Class<T> screen) {
        button.performClick();
        return Robolectric.buildActivity(screen, waitForStart(host, screen)).setup().get();
    }

    protected static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Answers the latest dialog: types into its text field (if any), presses OK and lets the app act on it. */
    protected static void answer(String typed) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (typed != null) ((EditText) shadowOf(dialog).getView()).setText(typed);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The visit of today's cached rota with this id, as the app stores it. */
    protected RotaEntry todaysVisit(String idrota) {
        String today = new DateFormatter2().formatNow("yyyy-MM-dd");
        return new OnePlanStorage(app).findItem(idrota, "rota" + today + ".txt");
    }
}
