/*
 * Binds medication-history rows to a ListView and reuses row views through a holder kept in each
 * view's tag. getView inflates list_row_medhist only when no recycled view is offered. It then
 * fills all eleven text fields from the row and sets the background by comparing the row's staff
 * column with the name given to the constructor. The rows list is stored as given, not copied.
 */
package com.apps.oneplansoftware.oneplan;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Medication history rows: [0] name, [1] dosage, [2] amount, [3] staff, [4] date given, [5] time
 * given, [6] notes, [7] rota id, [8] rota date, [9] rota start, [10] rota end. The notes and rota
 * details sit in the row's toolbar "htoolbar", which starts hidden and is toggled by a tap on the
 * row. Rows given by the logged-in staff member are highlighted.
 */
public class MedicationHistoryAdapter extends BaseAdapter {
    private ArrayList<String[]> rows;
    private LayoutInflater inflater;
    private Typeface typeface;
    private String staffName;

    /**
     * Working slot reassigned on every getView call; it carries nothing between rows.
     */
    HistoryHolder holder = null;

    public MedicationHistoryAdapter(Context context, ArrayList<String[]> rows, Typeface typeface, String staffName) {
        inflater = LayoutInflater.from(context);
        this.rows = rows;
        this.typeface = typeface;
        this.staffName = staffName;
    }

    public String[] getItem(int position) {
        return rows.get(position);
    }

    public int getCount() {
        return rows.size();
    }

    /**
     * The position doubles as the id, so an id moves with its row if rows are inserted or removed.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        holder = null;

        if (convertView == null) {
            holder = new HistoryHolder();
            // Passing the parent with attachToRoot false gives the row the parent's layout params
            // without adding it to the list.
            convertView = inflater.inflate(R.layout.list_row_medhist, parent, false);
            holder.nameView = (TextView) convertView.findViewById(R.id.mh_name);
            holder.dosageView = (TextView) convertView.findViewById(R.id.mh_dosage);
            holder.amountView = (TextView) convertView.findViewById(R.id.mh_amount);
            holder.staffView = (TextView) convertView.findViewById(R.id.mh_staff);
            holder.dateView = (TextView) convertView.findViewById(R.id.mh_date);
            holder.timeView = (TextView) convertView.findViewById(R.id.mh_time);
            holder.notesView = (TextView) convertView.findViewById(R.id.mh_notes);
            holder.rotaIdView = (TextView) convertView.findViewById(R.id.mh_idrota);
            holder.rotaDateView = (TextView) convertView.findViewById(R.id.mh_rota_date);
            holder.rotaSTimeView = (TextView) convertView.findViewById(R.id.mh_rota_stime);
            holder.rotaETimeView = (TextView) convertView.findViewById(R.id.mh_rota_etime);
            holder.rowLayout = (LinearLayout) convertView.findViewById(R.id.mh_row);
            // The holder stays with the view, so recycled views skip the findViewById lookups.
            convertView.setTag(holder);
        } else {
            holder = (HistoryHolder) convertView.getTag();
        }

        // Each row needs at least 11 entries; a shorter one throws ArrayIndexOutOfBoundsException
        // below.
        String[] row = rows.get(position);

        holder.nameView.setText(row[0]);
        holder.nameView.setTypeface(typeface);
        holder.dosageView.setText(row[1]);
        holder.amountView.setText(row[2]);
        holder.staffView.setText(row[3]);
        holder.dateView.setText(row[4]);
        holder.timeView.setText(row[5]);
        holder.notesView.setText(row[6]);
        holder.rotaIdView.setText(row[7]);
        holder.rotaDateView.setText(row[8]);
        holder.rotaSTimeView.setText(row[9]);
        holder.rotaETimeView.setText(row[10]);

        // The match against the staff name is exact and case-sensitive. A null row[3] is not
        // equal, so the row is white. The constructor's staff name must not be null.
        if (staffName.equals(row[3])) {
            holder.rowLayout.setBackgroundColor(Color.parseColor("#DCF8C6"));
        } else {
            // Both branches set a colour, so a recycled view never keeps the previous row's
            // highlight.
            holder.rowLayout.setBackgroundColor(Color.WHITE);
        }

        return convertView;
    }

    private class HistoryHolder {
        TextView nameView, dosageView, amountView, staffView, dateView, timeView;
        TextView notesView, rotaIdView, rotaDateView, rotaSTimeView, rotaETimeView;
        LinearLayout rowLayout;
    }
}
