/*
 * Feeds a ListView from a list of string arrays, showing element 0 of each row as a start date and
 * element 1 as an end date. getView reuses a recycled row view and keeps that row's looked-up
 * child views in a holder stored as the view's tag, so the views are looked up only when a row is
 * first inflated.
 */
package com.apps.oneplansoftware.oneplan;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class HolidayAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private ArrayList<String[]> rows;
    HolidayRowHolder holder = null;


    public HolidayAdapter(Context context, ArrayList<String[]> rows,
                        Typeface typeface, String pattern) {

        inflater = LayoutInflater.from(context);

        this.rows = rows;
    }


    /**
     * Returns only element 0 of the row, the start date, not the whole array.
     */
    public String getItem(int i) {
        return rows.get(i)[0];

    }

    public long getItemId(int i) {
        return i;

    }

    public int getCount() {
        return rows.size();

    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        // The shared holder field is overwritten on every call, so it refers only to the row being
        // bound right now.
        holder = null;

        if (view == null) {

            holder = new HolidayRowHolder();
            view = inflater.inflate(R.layout.list_row_stats, null);

            holder.startDateView = (TextView) view.findViewById(R.id.hol_s_date);
            holder.endDateView = (TextView) view.findViewById(R.id.hol_e_date);
            holder.layout = (RelativeLayout) view.findViewById(R.id.relhol);

            view.setTag(holder);
        } else {

            holder = (HolidayRowHolder) view.getTag();

        }

        // Each row needs at least two elements; a shorter array throws
        // ArrayIndexOutOfBoundsException when its row is bound.
        holder.startDateView.setText(rows.get(position)[0]);
        holder.endDateView.setText(rows.get(position)[1]);

        return view;
    }

    /**
     * Caches a row's child views so that binding a recycled row skips findViewById.
     */
    private class HolidayRowHolder {
        TextView startDateView, endDateView;
        RelativeLayout layout;
    }

}
