/*
 * Binds chat rows to a list with the holder pattern. Each row supplies time, sender and text, and
 * the sender is compared with the staff name given at construction to choose the background.
 */
package com.apps.oneplansoftware.oneplan;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Chat rows: [0] time, [1] sender, [2] text. Messages sent by the logged-in staff member get
 * their own background colour.
 */
public class MessageAdapter extends BaseAdapter {
    private ArrayList<String[]> rows;
    private String staffName;

    /**
     * Reassigned on every getView call; it carries nothing between rows.
     */
    MessageHolder holder = null;

    public MessageAdapter(ArrayList<String[]> rows, String staffName) {
        this.rows = rows;
        this.staffName = staffName;
    }

    public String[] getItem(int position) {
        return rows.get(position);
    }

    public int getCount() {
        return rows.size();
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        holder = null;

        if (convertView == null) {
            holder = new MessageHolder();
            // No context is passed to the constructor, so the inflater comes from the parent's
            // context.
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_chat, parent, false);
            holder.timeView = (TextView) convertView.findViewById(R.id.msg_time);
            holder.senderView = (TextView) convertView.findViewById(R.id.msg_sender);
            holder.textView = (TextView) convertView.findViewById(R.id.msg_text);
            convertView.setTag(holder);
        } else {
            holder = (MessageHolder) convertView.getTag();
        }

        holder.timeView.setText(rows.get(position)[0]);
        holder.senderView.setText(rows.get(position)[1]);
        holder.textView.setText(rows.get(position)[2]);

        // The match is exact and case-sensitive. The colour is set on the whole row view in both
        // branches, so a recycled row never keeps an earlier highlight.
        if (staffName.equals(rows.get(position)[1])) {
            convertView.setBackgroundColor(Color.parseColor("#DCF8C6"));
        } else {
            convertView.setBackgroundColor(Color.WHITE);
        }

        return convertView;
    }

    private class MessageHolder {
        TextView timeView, senderView, textView;
    }
}
