/*
 * Shows a list of string-array rows in a list view, one list_row_risk row per entry titled with
 * the entry's first column, and reuses recycled rows through a view holder kept in each row's tag.
 */
package com.apps.oneplansoftware.oneplan;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class RiskListAdapter extends BaseAdapter {

    private ArrayList<String[]> rows;
    private LayoutInflater inflater;
    private Context context;
    /**
     * Reset and reassigned on every getView call; it only holds the view holder of the row being
     * bound.
     */
    private RiskViewHolder holder = null;
    
    public RiskListAdapter (Context context, ArrayList<String[]> rows) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);

        this.rows = rows;
    }

    @Override
    public int getCount () {
        return rows.size();
    }

    @Override
    public String getItem (int position) {
        // Only column 0 of each row is used, both here and in getView, so every row needs at least
        // one element.
        return rows.get(position)[0];
    }

    @Override
    public long getItemId (int position) {
        return position;
    }

    @Override
    public View getView (int position, View convertView, ViewGroup parent) {
        holder = null;

        // A recycled row already carries its RiskViewHolder as its tag, so findViewById runs only
        // for newly inflated rows.
        if (null == convertView) {
            holder = new RiskViewHolder     ();

            convertView = this.inflater.inflate(R.layout.list_row_risk, null);
            holder.titleView = (TextView) convertView.findViewById(R.id.risk_title);

            convertView.setTag(holder);

        } else {
            holder = (RiskViewHolder) convertView.getTag();
        }

        holder.titleView.setText(rows.get(position)[0]);

        return convertView;
    }   


    private class RiskViewHolder {
        TextView titleView;
    }
}
