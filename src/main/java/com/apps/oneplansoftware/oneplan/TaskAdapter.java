/*
 * Binds task rows to a list and lets a carer who is clocked into this visit toggle each task
 * between open ("1") and done ("2"). A tap changes the task's status in the RotaEntry and moves
 * its id between the static open and done id lists in TasksActivity. It then writes the status of
 * every listed id into the RotaEntry and the stored rota file, and posts both lists to the server
 * on a background AsyncTask. When the post fails, the batch is queued in pendingTasks.txt for
 * OfflineSyncScheduler. Whether or not it succeeds, the shared lists are then cleared and the list
 * is redrawn.
 */
package com.apps.oneplansoftware.oneplan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import org.json.JSONArray;

public class TaskAdapter extends BaseAdapter {

    private Context context;
    private Typeface typeface;
    private ArrayList<String[]> rows;
    private OnePlanStorage store;
    private final boolean[] selected;
    private RotaEntry data;
    TaskRowHolder holder = null;

    public TaskAdapter(Context context, ArrayList<String[]> rows,
                       Typeface typeface,ArrayList<Bitmap> holidayIcons,String task,String taskNote,RotaEntry row) {

        this.rows = rows;
        this.typeface=typeface;
        this.context = context;

        store = new OnePlanStorage(this.context);
        data = row;

        selected = new boolean[rows.size()];
        Arrays.fill(selected, true);

  }

    public String[] getItem(int i) {
        return rows.get(i);

    }

    public long getItemId(int i) {
        return i;

    }

    public int getCount() {
        return rows.size();

    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        holder = null;

        // Inflates a fresh row on every call and ignores the recycled view, so each row sets its
        // background and listener again from the current status.
        LayoutInflater pinflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = pinflater.inflate(R.layout.list_row_tasks, null);

        holder = new TaskRowHolder();

        holder.nameView = (TextView) view.findViewById(R.id.task_name);
        holder.descriptionView = (TextView) view.findViewById(R.id.task_decs);
        holder.checkButton = (ImageButton) view.findViewById(R.id.complete);
        holder.imageView = (ImageView) view.findViewById(R.id.list_task_image);
        holder.layout = (LinearLayout)view.findViewById(R.id.rltlist);


       view.setTag(holder);

        // Element 3 holds the status: "2" shows the completed background and a green tick, and any
        // other value shows the plain background and a cross.
        if (rows.get(position)[3].equals("2")) {

            holder.layout.setBackgroundResource(R.drawable.list_selector_complete);
            holder.checkButton.setBackgroundResource(R.drawable.checkmark_green);

        } else {
            holder.layout.setBackgroundResource(R.drawable.list_selector);
            holder.checkButton.setBackgroundResource(R.drawable.cross);

        }

        holder.checkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Toggling is allowed only for the visit the user is currently clocked into; for
                // any other visit, only a toast appears.
                if (data.getRotaId().equals(store.getClockedInServiceId())) {

                    // Only "1" and "2" toggle; with any other status the lists stay as they are,
                    // but the code below still re-sends them.
                    if (rows.get(position)[3].equals("1")) {
                        data.getTasks().get(position)[3] = "2";
                        // Removing the id from both lists before adding it keeps each id in at
                        // most one list and only once, however often the row is tapped before a
                        // send finishes.
                        TasksActivity.openTaskIds.remove(rows.get(position)[2]);
                        TasksActivity.doneTaskIds.remove(rows.get(position)[2]);
                        TasksActivity.doneTaskIds.add(rows.get(position)[2]);

                    } else if (rows.get(position)[3].equals("2")) {
                        data.getTasks().get(position)[3] = "1";
                        TasksActivity.doneTaskIds.remove(rows.get(position)[2]);
                        TasksActivity.openTaskIds.remove(rows.get(position)[2]);
                        TasksActivity.openTaskIds.add(rows.get(position)[2]);

                    }

                   // Every id now in either list is written again to the RotaEntry and to the file
                   // named rota<fileId>.txt, covering all taps since the lists were last cleared,
                   // not only this one. The ids are also collected into JSON arrays such as
                   // ["12","15"].
                   JSONArray tasks1 = new JSONArray();
                   for (int i = 0; i < TasksActivity.openTaskIds.size(); i++) {
                        data.setTaskStatus("1", TasksActivity.openTaskIds.get(i));
                        //String rota, String fileName, String status, String id
                        store.updateTaskStatus(data.getRotaId(), "rota" + data.getRotaFileId() + ".txt", "1", TasksActivity.openTaskIds.get(i));

                        tasks1.put(TasksActivity.openTaskIds.get(i));

                    }

                    String open = tasks1.toString();

                    JSONArray tasks2 = new JSONArray();
                    for (int i = 0; i < TasksActivity.doneTaskIds.size(); i++) {
                        data.setTaskStatus("2", TasksActivity.doneTaskIds.get(i));
                        store.updateTaskStatus(data.getRotaId(), "rota" + data.getRotaFileId() + ".txt", "2", TasksActivity.doneTaskIds.get(i));
                        tasks2.put(TasksActivity.doneTaskIds.get(i));

                    }

                    String completed = tasks2.toString();

                    // Order matters: doInBackground reads index 0 as the completed list and index
                    // 1 as the open list. THREAD_POOL_EXECUTOR lets several sends run at once
                    // instead of waiting in the default serial queue.
                    new SendTaskStatusTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            new String[]{completed, open});


                } else{

                    Toast.makeText(context, "You are not currently clocked into this call", Toast.LENGTH_SHORT).show();

                }

            }
        });

        holder.nameView.setText(rows.get(position)[0]);
        holder.nameView.setTypeface(typeface);
        holder.descriptionView.setText(rows.get(position)[1]);

        return view;
    }

    /**
     * Posts one batch of completed and open task ids for this visit, then reports the outcome on
     * the UI thread.
     */
    public class SendTaskStatusTask extends AsyncTask<String, Void, String> {

        // The completed and open id lists this task sends; a failed send queues these.
        private String[] batch;

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params) {

            String result = "";
            batch = params;

            try {

                Calendar now = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                String timestamp = sdf.format(now.getTime());

                URL url = new URL(OnePlan.server + "/ob/app/receiveTaskStatus.php");

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                // Connecting may take 1 s and each read 6 s; a timeout throws, and the send is
                // then reported as "false".
                conn.setConnectTimeout(1000);
                conn.setReadTimeout(6000);
                conn.connect();

                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                // The form body is joined by plain concatenation, for example
                // cnumber=..&idstaff=..&idrota=..&completed=["3"]&incomplete=["5","7"].
                wr.writeBytes("cnumber=" + store.getCompanyNumber() + "&idstaff=" + store.getUserId() + "&idrota=" + data.getRotaId() + "&completed=" + params[0] + "&incomplete=" + params[1]);

                // Asking for the response code sends the written body and waits for the server's
                // reply.
                int responseCode = conn.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {

                    BufferedReader rd = new BufferedReader( new InputStreamReader(conn.getInputStream()));
                    String inputLine;

                    // Lines are joined without separators, so the send counts as a success only
                    // when the whole reply reads exactly "success".
                    while ((inputLine = rd.readLine()) != null) {

                        result += inputLine;

                    }


                } else {

                    result = "false";
                    return result;

                }

            } catch (Exception e) {

                e.printStackTrace();
                result = "false";

            }

            return result;

        }

        @Override
        protected void onPostExecute(String result) {

            // Any other text, including "false" from a non-200 status or an exception, counts as a
            // failed send.
            if (result.equals("success")) {

                Toast.makeText(context, "Task result sent to the office", Toast.LENGTH_LONG).show();

            } else {

                // The batch this task sent is queued, not the shared lists, which an earlier
                // send's completion may have cleared while this one was in flight.
                String open = batch[1];

                String completed = batch[0];

                Toast.makeText(context, "Completed tasks successfully but unable to send to office due to poor signal, device will try agin soon", Toast.LENGTH_LONG).show();
                // The queued entry is the same form body followed by "|", and the scheduler is
                // then asked to process that file.
                store.writeFile("cnumber=" + store.getCompanyNumber() + "&idstaff=" + store.getUserId() + "&idrota=" + data.getRotaId() + "&completed="+ completed + "&incomplete=" + open + "|", "pendingTasks.txt");
                OfflineSyncScheduler syncScheduler = new OfflineSyncScheduler(context);
                syncScheduler.scheduleTasks("pendingTasks.txt");

            }

            // Runs after success and failure alike and empties the shared lists for the next tap;
            // notifyDataSetChanged then redraws the rows from their current status.
            TasksActivity.openTaskIds.clear();
            TasksActivity.doneTaskIds.clear();
            notifyDataSetChanged();

        }

    }


    /**
     * Holds the views of one row and is stored as that row's tag.
     */
    private class TaskRowHolder {
        TextView nameView, descriptionView;
        ImageView imageView;
        ImageButton checkButton;
        LinearLayout layout;

    }

}
