package com.apps.oneplansoftware.oneplan;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

/**
 * The tasks of the visit in the "data" extra. TaskAdapter toggles a task in the record's own
 * task list, so that list itself is handed to it as the rows. openTaskIds and doneTaskIds collect
 * the task ids changed since the last send.
 */
public class TasksActivity extends AppCompatActivity {

    public static ArrayList<String> openTaskIds = new ArrayList<String>();
    public static ArrayList<String> doneTaskIds = new ArrayList<String>();

    private ListView taskList;
    private RotaEntry data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.task_list);

        openTaskIds.clear();
        doneTaskIds.clear();

        data = (RotaEntry) getIntent().getExtras().getSerializable("data");
        taskList = (ListView) findViewById(R.id.taskList);
        taskList.setBackgroundColor(Color.WHITE);

        // A first task of "No Tasks" is the placeholder of a visit without tasks.
        if (data.getTasks().size() > 0 && !data.getTasks().get(0)[0].equals("No Tasks")) {
            TaskAdapter adapter = new TaskAdapter(this, data.getTasks(),
                    Typeface.createFromAsset(getAssets(), "font/Helvetica-Bold.ttf"),
                    new ArrayList<Bitmap>(), data.getRotaId(), data.getClientName(), data);
            taskList.setAdapter(adapter);
        }
    }
}
