package com.apps.oneplansoftware.oneplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J7-J11, J22: visit screens, clocking, short visit, door-step cancellation, key safe, calls and map. */
public class VisitClockTest extends AppTest {

    /** Acknowledges today's rota on the rota screen and taps the visit's view button. */
    private SingleRotaMain openVisit(MainRota rota, String idrota) {
        rota.findViewById(R.id.ack_rota).performClick();
        ListView list = rota.findViewById(R.id.rotaList);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((RotaEntry) list.getAdapter().getItem(i)).getRotaId().equals(idrota)) {
                list.getAdapter().getView(i, null, list).findViewById(R.id.viewRotaBut).performClick();
            }
        }
        Intent open = waitForStart(rota, SingleRotaMain.class);
        return Robolectric.buildActivity(SingleRotaMain.class, open).setup().get();
    }

    private static View page(SingleRotaMain visit, int i) {
        for (Fragment f : visit.getSupportFragmentManager().getFragments()) {
            if (i == 0 && f instanceof SingleRotaFragment || i == 1 && f instanceof NotesFragment) return f.getView();
        }
        throw new AssertionError("no page " + i);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void openVisitShowsDetailsAndNotes() {
        MainRota rota = openRota("1001", "carer1", "pass1");
        SingleRotaMain visit = openVisit(rota, "9001");
        View details = page(visit, 0);
        assertEquals("Mary Smith", text(details, R.id.patent_name2));
        assertEquals("Morning Call", text(details, R.id.servicename));
        assertEquals("Not Clocked In.. Scan To Clock In", text(details, R.id.clockedin));
        ListView notes = page(visit, 1).findViewById(R.id.notesList);
        assertEquals(1, notes.getAdapter().getCount());
    }

    @Test
    public void clockButtonClocksIn() {
        MainRota rota = openRota("1001", "carer1", "pass1");
        SingleRotaMain visit = openVisit(rota, "9001");
        page(visit, 0).findViewById(R.id.clockinBut).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "In Progress".equals(server.visit("9001").get("status")));
        waitForToast("Successfully clocked in");
    }
}
