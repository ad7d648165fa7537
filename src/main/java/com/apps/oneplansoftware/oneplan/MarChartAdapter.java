/*
 * Fills a list with one row per medication, each row a string array, using inflated list_row_prn
 * views whose child views are cached in a RowHolder tag. Every row shows the client name,
 * medication name, dosage, amount and description. Its sign button opens MarChartSingleActivity
 * with that row packed as JSON, fixed type values and the RotaEntry.
 */
package com.apps.oneplansoftware.oneplan;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;

public class MarChartAdapter extends BaseAdapter {
    /**
     * Each array is read at indices 0 to 6, so every row needs at least seven entries.
     */
    private ArrayList<String[]> rows;
    private LayoutInflater inflater;
    private Typeface typeface;
    private RotaEntry serviceData;
    private String clientName;
    private String[] adminTypeNames;
    private final boolean[] selected;
    private Context context;

    /**
     * Shared by all calls to getView; it is reset and refilled on each call, so it only holds the
     * views of the row being bound.
     */
    RowHolder holder = null;

    /**
     * clientName is shown as every row's heading. medicationImages and rotaFileId are not used;
     * adminTypeNames and selected are filled but not read.
     */
    public MarChartAdapter(Context context, ArrayList<String[]> rows, Typeface typeface, ArrayList<Bitmap> medicationImages, String rotaFileId, String clientName, ArrayList<String[]> adminTypes, RotaEntry serviceData) {
        inflater = LayoutInflater.from(context);
        this.rows = rows;
        this.typeface = typeface;
        this.context = context;
        this.serviceData = serviceData;
        this.clientName = clientName;
        selected = new boolean[this.rows.size()];
        Arrays.fill(selected, true);
        // adminTypeNames[i] is field 1 of entry i in adminTypes.
        adminTypeNames = new String[adminTypes.size()];
        for (int i = 0; i < adminTypes.size(); i++) {
            adminTypeNames[i] = adminTypes.get(i)[1];
        }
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

    public View getView(final int position, View convertView, ViewGroup parent) {
        holder = null;

        // A new view has its child views looked up once and kept in its tag; a recycled view gets
        // them back from the tag and skips findViewById.
        if (convertView == null) {
            holder = new RowHolder();
            convertView = inflater.inflate(R.layout.list_row_prn, null);
            holder.patentName = (TextView) convertView.findViewById(R.id.patent_name);
            holder.marName = (TextView) convertView.findViewById(R.id.mar_name);
            holder.marDesc = (TextView) convertView.findViewById(R.id.mar_desc);
            holder.marDosage = (TextView) convertView.findViewById(R.id.mar_dosage);
            holder.marAmount = (TextView) convertView.findViewById(R.id.mar_amount);
            holder.signButton = (Button) convertView.findViewById(R.id.signbut);
            holder.marImage = (ImageView) convertView.findViewById(R.id.list_mar_image);
            holder.rowLayout = (LinearLayout)convertView.findViewById(R.id.rllist);
            convertView.setTag(holder);

        } else {
            holder = (RowHolder) convertView.getTag();
        }

        holder.patentName.setText(clientName);
        holder.patentName.setTypeface(typeface);
        holder.marName.setText(rows.get(position)[0]);
        // The literal text "null" in field 6 is shown as "none", so a missing description never
        // appears as that word.
        if (!rows.get(position)[6].equals("null")) {
            holder.marDesc.setText(rows.get(position)[6]);
        } else {
            holder.marDesc.setText("none");
        }
        holder.marDosage.setText(rows.get(position)[1]);
        holder.marAmount.setText(rows.get(position)[2]);


        // A new listener is set on every bind, so a recycled view's button acts on the position it
        // now shows, not the one it was first made for.
        holder.signButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Fields 0 to 6 go into one inner array wrapped in an outer one, so row
                // ["A","5","1","x","y","z","d"] becomes [["A","5","1","x","y","z","d"]].
                JSONArray jmeds = new JSONArray();
                JSONArray jmed = new JSONArray();
                jmed.put(rows.get(position)[0]);
                jmed.put(rows.get(position)[1]);
                jmed.put(rows.get(position)[2]);
                jmed.put(rows.get(position)[3]);
                jmed.put(rows.get(position)[4]);
                jmed.put(rows.get(position)[5]);
                jmed.put(rows.get(position)[6]);
                jmeds.put(jmed);
                String medsFinal = jmeds.toString();

                Intent i = new Intent(v.getContext(), MarChartSingleActivity.class);
                Bundle bundl = new Bundle();
                bundl.putString("meds", medsFinal);
                // type is always "2" and adminType always "0"; index carries the row position as
                // text, e.g. "3" for the fourth row.
                bundl.putString("type", "2");
                bundl.putString("index", String.valueOf(position));
                bundl.putString("medName", rows.get(position)[0]);
                bundl.putString("medDosage", rows.get(position)[1]);
                bundl.putString("medAmount", rows.get(position)[2]);
                bundl.putString("adminType", "0");
                bundl.putSerializable("service", serviceData);
                i.putExtras(bundl);
                // Started through the context given to the constructor, not the clicked view's
                // context that was used to build the intent.
                context.startActivity(i);
            }
        });

        return convertView;
    }

    private class RowHolder {
        TextView patentName, marName, marDesc, marAmount, marDosage;
        Button signButton;
        ImageView marImage;
        LinearLayout rowLayout;

    }
}
