/*
 * Drives the app's screens and messaging service under Robolectric against the test server in
 * `server`, checking risk assessment and care plan pages, the chat list, push notifications with
 * the unread-message lock, the logout push, and the staff details and info screens. The helpers
 * chain the common steps: tapVisit acknowledges the rota and clicks a row's view button, tapForUrl
 * captures the web screen's address, and fetch downloads that address from the server so page text
 * can be asserted. Some tests depend on state kept between calls, such as
 * MainLoginActivity.unreadMessages, which a push sets and the rota screen reads, and the files
 * that a logout push removes.
 */
package com.apps.oneplansoftware.oneplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Risk assessments and care plans, chat, push messages and token, staff details and info. */
public class ChatPushInfoTest extends AppTest {

    // ---- helpers ----

    /** Acknowledges today's rota (so visits may be opened) and taps the visit's view button. */
    private static void tapVisit(MainRota rota, String idrota) {
        rota.findViewById(R.id.ack_rota).performClick();
        waitForToast("Rota acknowledged");
        // Clearing the recorded toasts means later toast checks in the caller cannot match this
        // acknowledgement toast.
        ShadowToast.reset();
        ListView list = rota.findViewById(R.id.rotaList);
        // Rows are matched by rota id. getView builds a fresh row with no recycled view, so
        // clicking its button runs the handler the adapter attached.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((RotaEntry) list.getAdapter().getItem(i)).getRotaId().equals(idrota)) {
                list.getAdapter().getView(i, null, list).findViewById(R.id.viewRotaBut).performClick();
                return;
            }
        }
        // Reached only when no row on the day shown has that rota id.
        throw new AssertionError("no visit " + idrota);
    }

    /** Taps a button and returns the web page address the app opens. */
    private static String tapForUrl(Activity host, int button) {
        host.findViewById(button).performClick();
        // Under Robolectric, starting an activity only records the intent, so the address is read
        // from that intent.
        Intent next = started(host);
        assertEquals(CarePlanWebViewActivity.class.getName(), next.getComponent().getClassName());
        String url = next.getStringExtra("url");
        assertTrue(url, url.startsWith(OnePlan.server + "/members/"));
        return url;
    }

    /**
     * Reads the whole response body as UTF-8. For a not-found reply, URL.openStream throws
     * FileNotFoundException, which the risk test expects for another company's page.
     */
    private static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The address the web screen loads; the screen lets only the app's server's pages ask for the location. */
    private static String loadedUrl(Class<? extends Activity> screen, Intent intent) {
        Activity web = Robolectric.buildActivity(screen, intent).setup().get();
        WebView view = web.findViewById(R.id.careplanwv);
        // An array is used because lambdas may only capture effectively final locals. Index 0
        // receives the answer for the app's server and index 1 the answer for an outside origin.
        boolean[] granted = new boolean[2];
        // The screen's own WebChromeClient is called directly, as if each page had asked for the
        // location.
        shadowOf(view).getWebChromeClient().onGeolocationPermissionsShowPrompt(OnePlan.server + "/", (o, allow, keep) -> granted[0] = allow);
        shadowOf(view).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://maps.example/", (o, allow, keep) -> granted[1] = allow);
        assertTrue(granted[0] && !granted[1]);
        // This is the address of the last loadUrl made on the view.
        return shadowOf(view).getLastLoadedUrl();
    }

    /**
     * Builds a RemoteMessage from a bundle holding a sender and a "message" entry, and calls
     * onMessageReceived on the test thread. push(null) leaves the entry null.
     */
    private void push(String message) {
        Bundle data = new Bundle();
        data.putString("from", "1234567890");
        data.putString("message", message);
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    /**
     * Sends down, move and up events at one height, 0, 50 and 100 ms apart. For example, swipe(v,
     * 10, 300, y) passes through x=155 and travels 290 px from left to right.
     */
    private static void swipe(View view, float fromX, float toX, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, y, 0));
    }

    /** The class names of the activities started so far (the permission request has none). */
    private static List<String> startedScreens(Activity activity) {
        List<String> names = new ArrayList<>();
        // Calls started until it returns null, so every intent recorded so far is drained once.
        // Intents with no component are skipped.
        for (Intent i = started(activity); i != null; i = started(activity)) {
            if (i.getComponent() != null) names.add(i.getComponent().getClassName());
        }
        return names;
    }

    private static int background(View v) {
        // Returns the resource id the background drawable was inflated from, so it can be compared
        // with R.drawable constants.
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    // ---- risk assessments and care plans ----

    @Test
    public void riskAndCarePlanButtonsAndRiskListOpenTheClientsPages() throws Exception {
        MainRota rota = openRota("1001", "carer1", "pass1");
        tapVisit(rota, "9001");
        // The recorded intent is replayed to actually build the visit screen.
        SingleRotaMain visit = Robolectric.buildActivity(SingleRotaMain.class, waitForStart(rota, SingleRotaMain.class)).setup().get();

        String risk = tapForUrl(visit, R.id.riskBut);
        String riskPage = fetch(risk);
        // The visit's risk page must name the client and both of her assessments.
        assertTrue(riskPage, riskPage.contains("Mary Smith") && riskPage.contains("Moving and handling") && riskPage.contains("Home environment"));
        String plan = tapForUrl(visit, R.id.carePlanBut);
        assertTrue(fetch(plan).contains("Care plan for Mary Smith"));
        // The care plan screen must load exactly the address it was given.
        assertEquals(plan, loadedUrl(CarePlanWebViewActivity.class, new Intent(app, CarePlanWebViewActivity.class).putExtra("url", plan)));

        // The one-screen visit view of the other client's visit.
        SingleUserActivity single = VisitSteps.oneScreen(todaysVisit("9002"));
        assertTrue(fetch(tapForUrl(single, R.id.riskBut)).contains("Falls"));
        assertTrue(fetch(tapForUrl(single, R.id.carePlanBut)).contains("Care plan for John Brown"));
        // Edith Clarke has no risk assessments: her page is the heading alone; another company gets no page.
        String none = tapForUrl(VisitSteps.oneScreen(todaysVisit("9003")), R.id.riskBut);
        // "</body>" directly after the heading shows that the page lists no assessments.
        assertTrue(fetch(none).contains("<h1>Risk assessment: Edith Clarke</h1>\n</body>"));
        // Only the company number in the same address is changed, and the server answers not
        // found.
        assertThrows(java.io.FileNotFoundException.class, () -> fetch(none.replace("company=1001", "company=2002")));

        // The risk assessment list of the visit, one opened.
        RiskAss list = Robolectric.buildActivity(RiskAss.class, new Intent(app, RiskAss.class).putExtra("data", todaysVisit("9001"))).setup().get();
        ListView risks = list.findViewById(R.id.riskList);
        assertEquals(2, risks.getAdapter().getCount());
        assertEquals("Home environment", text(risks.getAdapter().getView(1, null, risks), R.id.risk_title));
        // Position 1 is "Home environment". The page it opens must hold only that assessment.
        risks.performItemClick(null, 1, 1);
        Intent open = started(list);
        assertEquals(RiskAssWebViewActivity.class.getName(), open.getComponent().getClassName());
        String page = fetch(open.getStringExtra("url"));
        assertTrue(page, page.contains("Home environment") && !page.contains("Moving and handling"));
        assertEquals(open.getStringExtra("url"), loadedUrl(RiskAssWebViewActivity.class, open));
    }

    @Test
    public void aVisitWithoutRiskAssessmentsListsNone() {
        openRota("1001", "carer1", "pass1");
        RotaEntry visit = todaysVisit("9001");
        // Replaces the visit's risks with one row of "No Risk Ass" in all three fields. With that
        // row, the list gets no adapter.
        visit.getRisks().clear();
        visit.getRisks().add(new String[]{"No Risk Ass", "No Risk Ass", "No Risk Ass"});
        RiskAss list = Robolectric.buildActivity(RiskAss.class, new Intent(app, RiskAss.class).putExtra("data", visit)).setup().get();
        assertNull(((ListView) list.findViewById(R.id.riskList)).getAdapter());
    }

    // ---- chat ----

    @Test
    public void chatListsTheOfficesMessagesWithTheCarersOwnApart() {
        MainRota rota = openRota("1001", "carer1", "pass1");
        rota.findViewById(R.id.chat).performClick();
        Chat chat = Robolectric.buildActivity(Chat.class, waitForStart(rota, Chat.class)).setup().get();
        ListView list = chat.findViewById(R.id.chatList);
        // The messages load in the background, and the adapter is set only once they arrive.
        waitFor(() -> list.getAdapter() != null);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("cnumber=1001&iduser=42", server.received("chat.php").get(0));
        View office = list.getAdapter().getView(2, null, list);
        assertEquals("Office Team", text(office, R.id.msg_sender));
        assertEquals("Rotas for next week are now available.", text(office, R.id.msg_text));
        // Only the time is fixed; the date part depends on the day the test runs.
        assertTrue(text(office, R.id.msg_time).endsWith(" 07:00"));
        View own = list.getAdapter().getView(1, null, list);
        assertEquals("Jane Doe", text(own, R.id.msg_sender));
        // The carer's own message is drawn green and the office's message white.
        assertEquals(Color.parseColor("#DCF8C6"), ((ColorDrawable) own.getBackground()).getColor());
        assertEquals(Color.WHITE, ((ColorDrawable) office.getBackground()).getColor());
    }

    @Test
    public void chatWithTheServerDownShowsTheAppsMessage() {
        loginJane();
        // The server stops after login, so only the chat download fails.
        server.stop();
        Chat chat = Robolectric.buildActivity(Chat.class).setup().get();
        waitForToast("Cannot download messages due to poor connection");
        assertNull(((ListView) chat.findViewById(R.id.chatList)).getAdapter());
    }

    // ---- push messages ----

    @Test
    public void pushMessageNotifiesAndBlocksVisitsUntilTheChatIsRead() {
        MainRota rota = openRota("1001", "carer1", "pass1");
        push("Your rota has changed");
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("Care Rota", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Your rota has changed", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(MainLoginActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // The push sets this static flag, which the rota screen built next reads.
        assertTrue(MainLoginActivity.unreadMessages);

        rota = Robolectric.buildActivity(MainRota.class, new Intent(app, MainRota.class)).setup().get();
        // The mail icon turns red while messages are unread.
        assertEquals(R.drawable.mail_red, background(rota.findViewById(R.id.chat)));
        tapVisit(rota, "9001");
        waitForToast("You have unread messages, please read them before continuing");
        // The blocked tap starts no visit screen.
        assertFalse(startedScreens(rota).contains(SingleRotaMain.class.getName()));

        rota.findViewById(R.id.chat).performClick();
        // Tapping chat resets the icon at once, before the chat screen is built.
        assertEquals(R.drawable.mail, background(rota.findViewById(R.id.chat)));
        waitForStart(rota, Chat.class);
        tapVisit(rota, "9001");
        waitForStart(rota, SingleRotaMain.class);

        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("fcm-token-1");
        // The token upload is asynchronous, so the test waits until the server holds it for
        // company 1001 and user 42.
        waitFor(() -> "fcm-token-1".equals(server.token("1001", "42")));
    }

    @Test
    public void logoutPushWipesOnlyForItsOwnCarer() {
        loginJane();
        // Neither a push without text nor a logout for carer 43 removes anything. A logout for 42,
        // the logged-in user's id, empties the files directory.
        push(null); // a push without text
        push("43 LOGOUT");
        assertTrue(app.getFilesDir().list().length > 0);
        push("42 LOGOUT");
        assertEquals(0, app.getFilesDir().list().length);
    }

    // ---- staff details and info ----

    @Test
    public void staffDetailsButtonAndSwipeOpenTheCarersScreens() {
        MainRota rota = openRota("1001", "carer1", "pass1");
        rota.findViewById(R.id.download_rota).performClick();
        UserDetails details = Robolectric.buildActivity(UserDetails.class, waitForStart(rota, UserDetails.class)).setup().get();
        assertEquals("Name: Jane Doe", text(details.getWindow().getDecorView(), R.id.ud_name));
        assertEquals("Staff ID: 42", text(details.getWindow().getDecorView(), R.id.ud_staff_id));
        assertEquals("Company Number: 1001", text(details.getWindow().getDecorView(), R.id.ud_company));

        // A swipe the wrong way and one too short open nothing; a left-to-right one opens the info screen.
        View layout = rota.findViewById(R.id.rotaLayout);
        View date = rota.findViewById(R.id.bottomdate);
        // The vertical middle of the bottom date view; all three swipes cross that strip.
        float y = (date.getTop() + date.getBottom()) / 2f;
        // The first swipe runs right to left. The second runs the right way but covers only 50 px.
        // Neither starts Info, while the 290 px left-to-right swipe does.
        swipe(layout, 300, 10, y);
        swipe(layout, 10, 60, y);
        assertFalse(startedScreens(rota).contains(Info.class.getName()));
        swipe(layout, 10, 300, y);
        Info info = Robolectric.buildActivity(Info.class, waitForStart(rota, Info.class)).setup().get();
        // The version shown matches the systemVersion sent at login.
        assertEquals("Version: 5.0.4", text(info.getWindow().getDecorView(), R.id.info_version));
        assertEquals("User: carer1", text(info.getWindow().getDecorView(), R.id.info_user));
    }
}
