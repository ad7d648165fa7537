/*
 * Robolectric tests for visit notes, the client's note history, task ticking, incident reports and
 * the storage calls behind them. Notes, task results and incidents are each checked twice: as the
 * test server received them, and, after server.stop(), as "|"-ended records in pendingNotes.txt,
 * pendingTasks.txt or pendingIncidents.txt. Changes are also expected to be written into the day's
 * rota file, so a visit opened again from todaysVisit or openVisit must show them. A direct
 * NotesListAdapter test and a direct OnePlanStorage test check row styling and per-visit file
 * updates without any screen.
 */
package com.apps.oneplansoftware.oneplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;


import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Visit notes, history, tasks and incidents, from an opened visit. */
public class NotesTasksTest extends AppTest {

    /**
     * Today's date as yyyy-MM-dd, used in the rota file name and at the start of the datetime
     * field of queued records.
     */
    private static final String TODAY = new DateFormatter2().formatNow("yyyy-MM-dd");

    private static int background(View row, int id) {
        // Gives the drawable resource the background was inflated from, so a row's look can be
        // compared with R.drawable constants.
        return shadowOf(row.findViewById(id).getBackground()).getCreatedFromResId();
    }

    private static void saveNote(View screen, String note) {
        ((EditText) screen.findViewById(R.id.servmessage)).setText(note);
        // The same view ids serve the notes tab and the one-screen view, so one helper saves a
        // note on either.
        screen.findViewById(R.id.savebutton).performClick();
    }

    /**
     * Notes are added from the notes tab online, then saved offline twice just before the screen
     * closes, then saved offline from the one-screen view.
     */
    @Test
    public void notesAddedFromTheNotesTabAndTheOneScreenViewAreShownKeptAndSent() {
        // The phone has no NFC.
        openRota("1001", "carer1", "pass1");

        View notesTab = tab(openVisit("9001"), NotesFragment.class);
        ListView list = notesTab.findViewById(R.id.notesList);
        assertEquals(1, list.getAdapter().getCount());
        // "&" becomes "and" in both the shown and the sent text, while "2+2" in the next note
        // passes through unchanged.
        saveNote(notesTab, "Mary & the dog are fine");
        assertEquals("Note Added", ShadowToast.getTextOfLatestToast());
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Mary and the dog are fine", text(row(list, 1), R.id.n_message));
        // The visit's earlier note gets the yellow drawable, which the adapter test gives to a row
        // whose fifth field is "8"; the carer's own new note gets the plain one.
        assertEquals(R.drawable.list_selector_notes_yellow, background(row(list, 0), R.id.relN));
        assertEquals(R.drawable.list_selector_notes, background(row(list, 1), R.id.relN));
        waitFor(() -> server.notes("9001").size() == 2);
        Map<String, String> sent = server.notes("9001").get(1);
        assertEquals("Jane Doe", sent.get("by"));
        assertEquals("Mary and the dog are fine", sent.get("text"));
        saveNote(notesTab, "Fridge checked, 2+2 eggs");
        waitFor(() -> server.notes("9001").size() == 3);
        assertEquals("Fridge checked, 2+2 eggs", server.notes("9001").get(2).get("text"));
        // Reopened from the rota file, the visit still has both notes.
        ListView reloaded = tab(openVisit("9001"), NotesFragment.class).findViewById(R.id.notesList);
        // The reopened visit is read from the rota file, so three rows mean both new notes were
        // written there.
        assertEquals(3, reloaded.getAdapter().getCount());
        assertEquals("Mary and the dog are fine", text(row(reloaded, 1), R.id.n_message));
        assertEquals("Fridge checked, 2+2 eggs", text(row(reloaded, 2), R.id.n_message));

        server.stop();
        // Two notes saved at once while offline are both queued, though the screen closes before the replies.
        ActivityController<SingleRotaMain> closing = Robolectric.buildActivity(SingleRotaMain.class,
                new Intent(app, SingleRotaMain.class).putExtra("data", todaysVisit("9001"))).setup();
        // This second visit screen is built directly so that it can be destroyed right after the
        // two saves.
        waitFor(() -> tab(closing.get(), NotesFragment.class) != null);
        View closingTab = tab(closing.get(), NotesFragment.class);
        saveNote(closingTab, "Bins out");
        saveNote(closingTab, "Door locked");
        closing.pause().stop().destroy();
        OnePlanStorage storage = new OnePlanStorage(app);
        // Records in the queue end with "|", so splitting gives one piece per queued note; two
        // pieces mean neither save was lost when the screen closed.
        waitFor(() -> storage.readFile("pendingNotes.txt").split("\\|").length == 2);
        String both = storage.readFile("pendingNotes.txt");
        assertTrue(both, both.contains("&note=Bins%20out|") && both.contains("&note=Door%20locked|"));
        // Deleting the queue lets the next count start again from zero.
        app.deleteFile("pendingNotes.txt");

        Intent i = new Intent(app, SingleUserActivity.class).putExtra("data", todaysVisit("9002"));
        SingleUserActivity one = Robolectric.buildActivity(SingleUserActivity.class, i).setup().get();
        saveNote(one.getWindow().getDecorView(), "John ate his lunch");
        saveNote(one.getWindow().getDecorView(), "Tea + biscuits");
        ListView oneList = one.findViewById(R.id.notesList);
        assertEquals("John ate his lunch", text(row(oneList, 0), R.id.n_message));
        waitFor(() -> storage.readFile("pendingNotes.txt").split("\\|").length == 2);
        String queued = storage.readFile("pendingNotes.txt");
        assertTrue(queued, queued.startsWith("cnumber=1001&idstaff=42&idrota=9002&datetime=" + TODAY));
        // In the queue "+" is kept and percent-encoded as %2B, and spaces as %20.
        assertTrue(queued, queued.contains("&note=John%20ate%20his%20lunch|") && queued.contains("&note=Tea%20%2B%20biscuits|"));
        // The note is written to the rota file too; the placeholder "No Notes" row of visit 9002
        // gives way, so the note sits at index 0 with its text in field 1.
        assertEquals("John ate his lunch", todaysVisit("9002").getNotes().get(0)[1]);
    }

    /**
     * History can be opened from the details tab and from the notes tab, and each row shows the
     * earlier visit's id, date and times.
     */
    @Test
    public void historyListsTheClientsEarlierNotesWithTheirVisitDatesAndTimes() {
        openRota("1001", "carer1", "pass1");
        String yesterday = java.time.LocalDate.now().minusDays(1).toString();

        SingleRotaMain mary = openVisit("9001");
        History fromDetails = tapAndOpen(mary, tab(mary, SingleRotaFragment.class).findViewById(R.id.history), History.class);
        ListView list = fromDetails.findViewById(R.id.historyList);
        assertEquals(1, list.getAdapter().getCount());
        View note = row(list, 0);
        assertEquals("Mary was in good spirits. Ate all her breakfast.", text(note, R.id.n_message));
        // The row shows author, earlier visit id, visit date, start and end times, and the note's
        // own timestamp.
        assertEquals(Arrays.asList("Jane Doe", "9101", yesterday, "08:00", "08:45", yesterday + " 08:40:00"),
                Arrays.asList(text(note, R.id.owner_name), text(note, R.id.idrota), text(note, R.id.rotaDate),
                        text(note, R.id.rotaSTime), text(note, R.id.rotaETime), text(note, R.id.timestamp)));
        assertEquals(View.VISIBLE, note.findViewById(R.id.rotaDate).getVisibility());

        SingleRotaMain edith = openVisit("9003");
        History fromNotes = tapAndOpen(edith, tab(edith, NotesFragment.class).findViewById(R.id.history), History.class);
        View office = row(fromNotes.findViewById(R.id.historyList), 0);
        assertEquals(Arrays.asList("Office", "Visit missed, family informed.", "9102", yesterday, "19:00", "19:30"),
                Arrays.asList(text(office, R.id.owner_name), text(office, R.id.n_message), text(office, R.id.idrota),
                        text(office, R.id.rotaDate), text(office, R.id.rotaSTime), text(office, R.id.rotaETime)));
    }

    /**
     * Ticking is refused until the carer is clocked in; after that each tap toggles the task and
     * sends one request, and offline taps are queued.
     */
    @Test
    public void tasksTickedWhileClockedInAreSentAndKept() {
        openRota("1001", "carer1", "pass1");
        SingleRotaMain visit = openVisit("9001");
        View details = tab(visit, SingleRotaFragment.class);
        TasksActivity tasks = tapAndOpen(visit, details.findViewById(R.id.tasks), TasksActivity.class);
        ListView list = tasks.findViewById(R.id.taskList);
        assertEquals(Arrays.asList("Personal care", "Breakfast"), Arrays.asList(text(row(list, 0), R.id.task_name), text(row(list, 1), R.id.task_name)));

        // Not clocked in yet: the app refuses.
        row(list, 0).findViewById(R.id.complete).performClick();
        // Tapping complete before clocking in only shows a toast.
        assertEquals("You are not currently clocked into this call", ShadowToast.getTextOfLatestToast());

        // Clock in with the visit's button, as the carer does.
        details.findViewById(R.id.clockinBut).performClick();
        // Answers the clock-in confirmation so the visit becomes "In Progress" on the server.
        answer(null);
        waitFor(() -> "In Progress".equals(server.visit("9001").get("status")));

        row(list, 0).findViewById(R.id.complete).performClick();
        // A first tap sends status "2" for task 7001; tapping it again below sends "1".
        waitFor(() -> "2".equals(server.tasks("9001").get("7001")));
        waitForToast("Task result sent to the office");
        // Each tap is waited out until doneTaskIds is empty, so every request carries one id, as
        // the three bodies below show.
        waitFor(() -> TasksActivity.doneTaskIds.isEmpty());
        row(list, 1).findViewById(R.id.complete).performClick();
        waitFor(() -> "2".equals(server.tasks("9001").get("7002")) && TasksActivity.doneTaskIds.isEmpty());
        row(list, 0).findViewById(R.id.complete).performClick();
        waitFor(() -> "1".equals(server.tasks("9001").get("7001")));
        assertEquals(Arrays.asList("cnumber=1001&idstaff=42&idrota=9001&completed=[\"7001\"]&incomplete=[]",
                "cnumber=1001&idstaff=42&idrota=9001&completed=[\"7002\"]&incomplete=[]",
                "cnumber=1001&idstaff=42&idrota=9001&completed=[]&incomplete=[\"7001\"]"), server.received("receiveTaskStatus.php"));

        // Reopened from the rota file: Breakfast done, Personal care open.
        SingleRotaMain again = openVisit("9001");
        TasksActivity reloaded = tapAndOpen(again, tab(again, SingleRotaFragment.class).findViewById(R.id.tasks), TasksActivity.class);
        ListView shown = reloaded.findViewById(R.id.taskList);
        // Personal care, last sent as incomplete, shows a cross; Breakfast shows the green check
        // and the complete row background.
        assertEquals(R.drawable.cross, background(row(shown, 0), R.id.complete));
        assertEquals(R.drawable.checkmark_green, background(row(shown, 1), R.id.complete));
        assertEquals(R.drawable.list_selector_complete, background(row(shown, 1), R.id.rltlist));

        // Two taps whose sends both fail queue each its own batch; the second is not emptied by the first.
        server.stop();
        // Offline, the first tap marks 7001 complete again and the second marks the done 7002
        // incomplete.
        row(shown, 0).findViewById(R.id.complete).performClick();
        row(shown, 1).findViewById(R.id.complete).performClick();
        OnePlanStorage storage = new OnePlanStorage(app);
        waitFor(() -> storage.readFile("pendingTasks.txt").split("\\|").length == 2);
        String batch = "cnumber=1001&idstaff=42&idrota=9001&completed=[\"7001\"]&incomplete=";
        // The second batch also lists 7001 as completed. The order in which the two records are
        // written is not fixed, so they are compared as sets.
        assertEquals(new java.util.HashSet<>(Arrays.asList(batch + "[]", batch + "[\"7002\"]")),
                new java.util.HashSet<>(Arrays.asList(storage.readFile("pendingTasks.txt").split("\\|"))));
    }

    /**
     * A report must not be empty; it is sent online and then, from another visit while the server
     * is stopped, queued.
     */
    @Test
    public void incidentIsRecordedByTheServerOrQueued() {
        openRota("1001", "carer1", "pass1");
        SingleRotaMain mary = openVisit("9001");
        IncidentActivity form = tapAndOpen(mary, tab(mary, SingleRotaFragment.class).findViewById(R.id.incident_button), IncidentActivity.class);
        form.findViewById(R.id.incidentSend).performClick();
        assertEquals("Please describe the incident", ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.incidentText)).setText("Mary slipped & fell in the hall");
        // The "&" in the report reaches the server as "and".
        form.findViewById(R.id.incidentSend).performClick();
        waitForToast("Incident sent to the office");
        List<Map<String, String>> got = server.incidents();
        assertEquals(1, got.size());
        assertEquals("9001", got.get(0).get("idrota"));
        assertEquals("42", got.get(0).get("iduser"));
        assertEquals("Mary slipped and fell in the hall", got.get(0).get("incident"));
        // The static finishRequested flag is set after a successful send and must be false again
        // when a new form opens.
        assertTrue(IncidentActivity.finishRequested && form.isFinishing());

        server.stop();
        SingleRotaMain john = openVisit("9002");
        IncidentActivity offline = tapAndOpen(john, tab(john, NotesFragment.class).findViewById(R.id.incident_button), IncidentActivity.class);
        assertFalse(IncidentActivity.finishRequested);
        ((EditText) offline.findViewById(R.id.incidentText)).setText("Pendant alarm not working");
        // Offline the form still closes, and the report is kept in pendingIncidents.txt.
        offline.findViewById(R.id.incidentSend).performClick();
        waitFor(offline::isFinishing);
        String queued = new OnePlanStorage(app).readFile("pendingIncidents.txt");
        assertTrue(queued, queued.startsWith("cnumber=1001&iduser=42&idrota=9002&datetime=" + TODAY));
        assertTrue(queued, queued.endsWith("&incident=Pendant%20alarm%20not%20working|"));
    }

    @Test
    public void notesRowsSetOwnNotesApartAndShowVisitDetailsOnlyForHistory() {
        // Each row is [visit id, datetime, author, text, type]; a history row adds start, end,
        // visit date and the earlier visit's id as fields 5 to 8.
        ArrayList<String[]> rows = new ArrayList<>(Arrays.asList(
                new String[]{"9001", "2024-05-01 09:00:00", "Jane Doe", "mine", "5"},
                new String[]{"9001", "2024-05-01 09:05:00", "Sam Green", "a colleague's", "5"},
                new String[]{"9001", "2024-05-01 09:10:00", "Jane Doe", "urgent", "8"},
                new String[]{"9101", "2024-04-30 08:40:00", "Jane Doe", "history", "5", "08:00", "08:45", "2024-04-30", "9101"}));
        ListView parent = new ListView(app);
        NotesListAdapter adapter = new NotesListAdapter(app, rows, Typeface.DEFAULT, "Jane Doe");
        // With "Jane Doe" as the current carer: her own note is plain, a colleague's is grey, and
        // her type "8" note is yellow.
        assertEquals(R.drawable.list_selector_notes, background(adapter.getView(0, null, parent), R.id.relN));
        assertEquals(R.drawable.list_selector_notes_grey, background(adapter.getView(1, null, parent), R.id.relN));
        assertEquals(R.drawable.list_selector_notes_yellow, background(adapter.getView(2, null, parent), R.id.relN));
        assertEquals(View.GONE, adapter.getView(0, null, parent).findViewById(R.id.rotaDate).getVisibility());
        View history = adapter.getView(3, null, parent);
        assertEquals(View.VISIBLE, history.findViewById(R.id.rotaDate).getVisibility());
        assertEquals("2024-04-30", text(history, R.id.rotaDate));
        // Reused row views take the kind of the row they now show.
        assertEquals(View.GONE, adapter.getView(0, history, parent).findViewById(R.id.rotaDate).getVisibility());
        assertEquals(View.VISIBLE, adapter.getView(3, adapter.getView(1, null, parent), parent).findViewById(R.id.rotaDate).getVisibility());
        // Rows are not enabled, so tapping a note does nothing.
        assertFalse(adapter.isEnabled(0));
    }

    @Test
    public void storageAddsNotesAndSetsTasksInTheRotaFileForThatVisitOnly() {
        openRota("1001", "carer1", "pass1");
        OnePlanStorage storage = new OnePlanStorage(app);
        // The rota file for a day is named "rota" plus the yyyy-MM-dd date plus ".txt".
        String file = "rota" + TODAY + ".txt";
        assertEquals("No Notes", todaysVisit("9002").getNotes().get(0)[0]);
        // The first note replaces the "No Notes" placeholder and the second is appended, so visit
        // 9002 ends with two notes and 9001 keeps its one.
        storage.addNote("9002", file, "Jane Doe", "first", TODAY + " 10:00:00", "5");
        storage.addNote("9002", file, "Jane Doe", "second", TODAY + " 10:05:00", "5");
        List<String[]> notes = todaysVisit("9002").getNotes();
        assertEquals(2, notes.size());
        assertEquals(Arrays.asList("Jane Doe", "second", TODAY + " 10:05:00", "5"), Arrays.asList(notes.get(1)));
        assertEquals(1, todaysVisit("9001").getNotes().size());

        // Arguments are visit, file, new status and task id; the status is written into field 3 of
        // that task only, here 7002 at index 1.
        storage.updateTaskStatus("9001", file, "2", "7002");
        assertEquals("1", todaysVisit("9001").getTasks().get(0)[3]);
        assertEquals("2", todaysVisit("9001").getTasks().get(1)[3]);
        storage.updateTaskStatus("9001", file, "1", "7002");
        assertEquals("1", todaysVisit("9001").getTasks().get(1)[3]);
        // Visit 9002's task keeps "2", so the update touched only visit 9001.
        assertEquals("2", todaysVisit("9002").getTasks().get(0)[3]);
    }
}
