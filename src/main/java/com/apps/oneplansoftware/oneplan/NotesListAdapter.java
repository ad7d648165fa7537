/*
 * Shows notes in a list, one string array per row, reusing views through a RowHolder kept in each
 * view's tag. Field 1 is the timestamp, 2 the owner, 3 the message and 4 a type code; rows longer
 * than five fields also carry start time, end time, date and rota id at fields 5 to 8. The row
 * background depends on the type code and on whether the owner is the current user, and no row can
 * be selected.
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class NotesListAdapter extends BaseAdapter{
	private ArrayList<String[]> rows;
	private LayoutInflater inflater;
	private Typeface typeface;
    /**
     * Compared with field 2 of each row to pick the background for the user's own notes.
     */
    private String currentUser;

	RowHolder holder = null;

	public NotesListAdapter(Context context, ArrayList<String[]> listItems, Typeface typeface, String currentUserName) {
	    inflater = LayoutInflater.from(context);       
	    this.rows = listItems;
	    this.typeface = typeface;
        this.currentUser = currentUserName;
	}

	/**
	 * Returns only field 0 of the row, not the whole array.
	 */
	public String getItem(int position) {
	    return rows.get(position)[0];
	}

	public int getCount() {
	    return rows.size();
	}

	public long getItemId(int position) {
	    return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
        // Shared holder, reset and refilled on every call with the views of the row being bound.
        holder = null;

	    if (convertView == null) {
	        holder = new RowHolder();
            convertView = inflater.inflate(R.layout.list_row_notes, null);

            holder.ownerName = (TextView) convertView.findViewById(R.id.owner_name);

            holder.rotaId = (TextView) convertView.findViewById(R.id.idrota);
            holder.rotaDate = (TextView) convertView.findViewById(R.id.rotaDate);
            holder.rotaSTime = (TextView) convertView.findViewById(R.id.rotaSTime);
            holder.rotaETime = (TextView) convertView.findViewById(R.id.rotaETime);

            holder.reference = (TextView) convertView.findViewById(R.id.ref);
            holder.date = (TextView) convertView.findViewById(R.id.date);
            holder.rotaSLabel = (TextView) convertView.findViewById(R.id.rotaS);
            holder.rotaELabel = (TextView) convertView.findViewById(R.id.rotaE);

            holder.messageText = (TextView) convertView.findViewById(R.id.n_message);

            holder.timestamp = (TextView) convertView.findViewById(R.id.timestamp);
            holder.rowLayout = (RelativeLayout) convertView.findViewById(R.id.relN);
            convertView.setTag(holder);
	    } else {
	        holder = (RowHolder) convertView.getTag();
	    }

        // Rota views are hidden for rows of five or fewer fields and shown for the others. This
        // runs on every bind, since a reused view may come from a row of the other kind.
        int rotaVisibility = rows.get(position).length <= 5 ? View.GONE : View.VISIBLE;
        holder.rotaId.setVisibility(rotaVisibility);
        holder.rotaDate.setVisibility(rotaVisibility);
        holder.rotaSTime.setVisibility(rotaVisibility);
        holder.rotaETime.setVisibility(rotaVisibility);

        holder.reference.setVisibility(rotaVisibility);
        holder.date.setVisibility(rotaVisibility);
        holder.rotaSLabel.setVisibility(rotaVisibility);
        holder.rotaELabel.setVisibility(rotaVisibility);

	    // The owner name gets the typeface passed in; the message text below keeps the layout's
	    // styling.
	    holder.ownerName.setText(rows.get(position)[2]);
	    holder.ownerName.setTypeface(typeface);

            holder.messageText.setText(rows.get(position)[3]);

        // Longer rows need at least nine fields, since index 8 is read; shorter rows still need
        // five, for index 4.
        if(rows.get(position).length > 5){

            holder.rotaId.setText(rows.get(position)[8]);
            holder.rotaDate.setText(rows.get(position)[7]);
            holder.rotaSTime.setText(rows.get(position)[5]);
            holder.rotaETime.setText(rows.get(position)[6]);
        }

        // Type "8" wins over ownership: a type-8 note by the current user is yellow, any other
        // note by them uses the plain selector, and all the rest are grey.
        if(rows.get(position)[4].equals("8")){
            holder.rowLayout.setBackgroundResource(R.drawable.list_selector_notes_yellow);
        } else if (rows.get(position)[2].equals(currentUser)) {
            holder.rowLayout.setBackgroundResource(R.drawable.list_selector_notes);
        } else {
            holder.rowLayout.setBackgroundResource(R.drawable.list_selector_notes_grey);
        }


		Calendar cal = Calendar.getInstance();

		    SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

		// Field 1 is shown as given, without parsing or reformatting.
		holder.timestamp.setText(rows.get(position)[1]);
	    return convertView;
	}

    /**
     * Returning false for every position makes rows unclickable and unselectable, so item clicks
     * never fire.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    private class RowHolder{
        TextView ownerName, messageText, timestamp;
        TextView rotaId, rotaDate, rotaSTime, rotaETime;
        TextView reference, date, rotaSLabel, rotaELabel;
        RelativeLayout rowLayout;
    }

}
