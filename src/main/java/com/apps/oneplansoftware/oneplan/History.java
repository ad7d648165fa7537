package com.apps.oneplansoftware.oneplan;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

/**
 * The client's history notes (notes of earlier visits) of the visit in the "data" extra.
 */
public class History extends AppCompatActivity {

    private ListView historyList;
    private RotaEntry data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history);

        data = (RotaEntry) getIntent().getExtras().getSerializable("data");
        historyList = (ListView) findViewById(R.id.historyList);
        historyList.setBackgroundColor(Color.WHITE);

        // A history note is [0] author, [1] text, [2] created, [3] flag, [4] start, [5] end,
        // [6] date, [7] rota id; NotesListAdapter takes {rota id, created, author, text, flag,
        // start, end, date, rota id}. "No Notes" placeholders are not listed.
        ArrayList<String[]> noteRows = new ArrayList<String[]>();
        for (int i = 0; i < data.getHistoryNotes().size(); i++) {
            String[] note = data.getHistoryNotes().get(i);
            if (!note[0].equals("No Notes")) {
                String[] items = { note[7], note[2], note[0], note[1], note[3], note[4], note[5], note[6], note[7] };
                noteRows.add(items);
            }
        }

        Typeface font = Typeface.createFromAsset(getAssets(), "font/Helvetica-Bold.ttf");
        NotesListAdapter adapter = new NotesListAdapter(this, noteRows, font, new OnePlanStorage(this).getStaffName());
        historyList.setAdapter(adapter);
    }
}
