package com.apps.oneplansoftware.oneplan;

import android.app.Activity;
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
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Lists the scheduled medication of a visit (record column 3, getMedications()): [0] name,
 * [1] dosage, [2] amount, [3] time, [4] signed flag, [5] idmedicationRota, [6] description,
 * [7] idmedicationAdminType, [8] admin status, [9] instructions. A row whose admin status is "1"
 * or "3", or whose signed flag is "1", shows as signed; any other row's sign button opens
 * MarChartSingleActivity for it.
 */
public class MedicationChartAdapter extends BaseAdapter {
    private ArrayList<String[]> rows;
    private LayoutInflater inflater;
    private Typeface typeface;
    private RotaEntry serviceData;
    private String clientName;
    private ArrayList<String[]> adminTypes;
    private String givenBy;
    private Context context;

    RowHolder holder = null;

    /**
     * adminTypes is the visit's list of administration types ([0] id, [1] name), in the order of
     * MarChartSingleActivity's spinner. The "given" value comes from the hosting activity's intent.
     * medicationImages and rotaId are not used.
     */
    public MedicationChartAdapter(Context context, ArrayList<String[]> rows, Typeface typeface, ArrayList<Bitmap> medicationImages, String rotaId, String clientName, ArrayList<String[]> adminTypes, RotaEntry serviceData) {
        inflater = LayoutInflater.from(context);
        this.rows = rows;
        this.typeface = typeface;
        this.context = context;
        this.clientName = clientName;
        this.adminTypes = adminTypes;
        this.serviceData = serviceData;
        this.givenBy = ((Activity) context).getIntent().getStringExtra("given");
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

    public static boolean isSigned(String[] row) {
        return "1".equals(row[8]) || "3".equals(row[8]) || "1".equals(row[4]);
    }

    /**
     * The row as MarChartSingleActivity's meds list holds it, as in MarChartListActivity's chart:
     * [id, "0", name, dosage, amount, time].
     */
    public static JSONArray chartRow(String[] row) {
        JSONArray med = new JSONArray();
        med.put(row[5]);
        med.put("0");
        med.put(row[0]);
        med.put(row[1]);
        med.put(row[2]);
        med.put(row[3]);
        return med;
    }

    /**
     * Spinner position of the row's administration type, or 0 when the type is not listed.
     */
    private String adminPosition(String[] row) {
        for (int i = 0; i < adminTypes.size(); i++) {
            if (adminTypes.get(i)[0].equals(row[7])) {
                return String.valueOf(i);
            }
        }
        return "0";
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        holder = null;

        if (convertView == null) {
            holder = new RowHolder();
            convertView = inflater.inflate(R.layout.list_row_prn, null);
            holder.patentName = (TextView) convertView.findViewById(R.id.patent_name);
            holder.marName = (TextView) convertView.findViewById(R.id.mar_name);
            holder.marDesc = (TextView) convertView.findViewById(R.id.mar_desc);
            holder.marDosage = (TextView) convertView.findViewById(R.id.mar_dosage);
            holder.marAmount = (TextView) convertView.findViewById(R.id.mar_amount);
            holder.signButton = (Button) convertView.findViewById(R.id.signbut);
            // The sign button sits in the row's toolbar, which starts hidden; nothing on these
            // lists toggles it, so it is shown here.
            convertView.findViewById(R.id.toolbarp).setVisibility(View.VISIBLE);
            convertView.setTag(holder);

        } else {
            holder = (RowHolder) convertView.getTag();
        }

        final String[] row = rows.get(position);

        // The heading names the client and the time the medication is due.
        holder.patentName.setText(clientName + " " + row[3]);
        holder.patentName.setTypeface(typeface);
        holder.marName.setText(row[0]);
        // A missing description arrives as the literal string "null" and is shown as "none";
        // instructions, when there are any, follow on a new line.
        String desc = row[6].equals("null") ? "none" : row[6];
        if (row[9] != null && !row[9].equals("null") && !row[9].equals("")) {
            desc = desc + "\n" + row[9];
        }
        holder.marDesc.setText(desc);
        holder.marDosage.setText(row[1]);
        holder.marAmount.setText(row[2]);

        if (isSigned(row)) {
            holder.signButton.setText("Signed");
            holder.signButton.setEnabled(false);
            holder.signButton.setOnClickListener(null);
        } else {
            holder.signButton.setText("Sign");
            holder.signButton.setEnabled(true);

            // Reassigned on every bind, so a reused row's button opens the medication now at
            // this position.
            holder.signButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    JSONArray jmeds = new JSONArray();
                    jmeds.put(chartRow(row));

                    Intent i = new Intent(context, MarChartSingleActivity.class);
                    Bundle bundl = new Bundle();
                    bundl.putString("meds", jmeds.toString());
                    bundl.putString("type", "1");
                    // Position in the visit's chart rows; MarChartSingleActivity marks that row
                    // signed in the rota file after a successful send.
                    bundl.putString("index", String.valueOf(position));
                    bundl.putString("medName", row[0]);
                    bundl.putString("medDosage", row[1]);
                    bundl.putString("medAmount", row[2]);
                    bundl.putString("adminType", adminPosition(row));
                    bundl.putString("given", givenBy);
                    bundl.putSerializable("service", serviceData);
                    i.putExtras(bundl);
                    context.startActivity(i);
                }
            });
        }

        return convertView;
    }

    private class RowHolder {
        TextView patentName, marName, marDesc, marAmount, marDosage;
        Button signButton;
    }
}
