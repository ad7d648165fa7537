/*
 * Binds a list of RotaEntry visits to list rows. Each row shows the client, service, reference and
 * times, gender and call-type icons, and note and medication alert icons, on a background chosen
 * from the visit's status and the current time. Rows are recycled through a RotaRowHolder stored
 * as the view's tag, so getView resets or sets every per-row value again on each call. The row's
 * button opens SingleRotaMain with the entry, but only when the stored rota-changed flag allows it
 * and no unread messages are flagged. Completions recorded in storage and the stored clocked-in
 * ids also affect which background a row gets.
 */
package com.apps.oneplansoftware.oneplan;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class RotaListAdapter extends BaseAdapter{
	private Context context;
	private LayoutInflater inflater;
	private ArrayList<RotaEntry> rotas;
	/**
	 * Scratch field that getView resets at the start of each call; it carries nothing from one row
	 * to the next.
	 */
	private RotaRowHolder holder = null;
	private Typeface typeface;
	/**
	 * The day the list shows; the time-based Missed and Late backgrounds apply only when its
	 * yyyy-MM-dd equals today's.
	 */
	private Date date;
	private DateFormatter2 dateFormatter;
	/**
	 * Holds the last completed id found and stays set across getView calls. The background check
	 * compares it with the row's own id, so a match found for another row does not colour this
	 * one.
	 */
	private String matchedId;
	private String[] completedIds;
	private OnePlanStorage settings;
	
	public RotaListAdapter(Context context, ArrayList<RotaEntry> Rota, Typeface typeface, Date date, DateFormatter2 dateFormatter) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.rotas = Rota;
		this.typeface = typeface;
		this.date = date;
		this.dateFormatter = dateFormatter;
		
		settings = new OnePlanStorage(this.context);
	}
	
	/**
	 * Parses both HH:mm strings as times on one day and returns true only when time1 is strictly
	 * later. For example, "14:05" against "13:30" is true, "09:00" against "09:00" is false, and
	 * "00:30" against "23:00" is false because midnight is not crossed. Input that cannot be
	 * parsed prints the stack trace and returns false.
	 */
	public boolean isAfterTime(String time1, String time2) {
        boolean isAfter = false;

        try {

            SimpleDateFormat format = new SimpleDateFormat("HH:mm");

            Date date1 = format.parse(time1);
            Date date2 = format.parse(time2);

            if ((date1 != null) && (date2 != null)) {
                if (date1.after(date2)){
                    isAfter = true;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return isAfter;
    }

    @Override
	public int getCount() {
		return rotas.size();
	}

	@Override
	public RotaEntry getItem(int position) {
    	return rotas.get(position);
	}

	@Override
	public long getItemId(int position) {
    	// The position doubles as the id, so an entry's id changes when entries before it are
    	// added or removed.
    	return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		holder = null;
        if (convertView == null) {
            holder = new RotaRowHolder();
            // Inflated without a parent, so the layout parameters on the row's XML root are not
            // applied.
            convertView = inflater.inflate(R.layout.list_row, null);
            holder.patientName = (TextView) convertView.findViewById(R.id.patent_name);
            holder.service = (TextView) convertView.findViewById(R.id.service);
            holder.startTime = (TextView) convertView.findViewById(R.id.start_time);
            holder.endTime = (TextView) convertView.findViewById(R.id.end_time);
            holder.arrivedTime = (TextView) convertView.findViewById(R.id.arrived_time);
            holder.departedTime = (TextView) convertView.findViewById(R.id.departed_time);
            holder.listImage = (ImageView) convertView.findViewById(R.id.list_image);
            holder.linkupIcon = (ImageView) convertView.findViewById(R.id.linkup_icon);
            holder.rowLayout = (LinearLayout)convertView.findViewById(R.id.rllist);
            holder.notesAlertIcon = (ImageView)convertView.findViewById(R.id.notesalert_icon);
            holder.mediaAlertIcon = (ImageView)convertView.findViewById(R.id.medialert_icon);
            holder.reference = (TextView)convertView.findViewById(R.id.reference);
            holder.viewRotaButton = (Button)convertView.findViewById(R.id.viewRotaBut);


            convertView.setTag(holder);
        } else {
            holder = (RotaRowHolder) convertView.getTag();
        }
        holder.patientName.setText(rotas.get(position).getClientName());
        holder.patientName.setTypeface(typeface);
        holder.service.setText(rotas.get(position).getServiceName());
        holder.reference.setText(rotas.get(position).getRotaId());
        holder.reference.setTypeface(typeface);
        
        holder.startTime.setText(rotas.get(position).getStartTime());
        holder.endTime.setText(rotas.get(position).getEndTime());
        holder.arrivedTime.setText(rotas.get(position).getClockInTime());
        holder.departedTime.setText(rotas.get(position).getClockOutTime());


        // Gender must match "Male" or "Female" exactly; any other value clears the image, so a
        // recycled row shows none.
        if (rotas.get(position).getGender().equals("Male")) {

        	holder.listImage.setImageResource(R.drawable.male_icon);
        }
        else if (rotas.get(position).getGender().equals("Female")) {
        	holder.listImage.setImageResource(R.drawable.female_icon);
        }
        else {
        	holder.listImage.setImageDrawable(null);
        }
        // Only "1" shows the single icon; any other call type shows the linkup icon.
        if (rotas.get(position).getCallType().equals("1")) {
        	holder.linkupIcon.setImageResource(R.drawable.single);
        }
        else {
        	holder.linkupIcon.setImageResource(R.drawable.linkup);
        }
        
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        
        
        // Clears the animation and hides both alert icons first, because a recycled row still
        // carries the previous entry's state; the checks below show the icons again where needed.
        holder.rowLayout.setAnimation(null);
        holder.mediaAlertIcon.setVisibility(View.INVISIBLE);
        holder.notesAlertIcon.setVisibility(View.INVISIBLE);
     
        holder.viewRotaButton.setOnClickListener(new View.OnClickListener(){
          	 public void onClick(View v){
          		
          			Calendar cal = Calendar.getInstance();
                    // Today's device date in the same "EEEE dd-MM-yyyy" pattern that
                    // dateFormatter.formatNow is asked for, so the two are compared as strings.
                    SimpleDateFormat sdf = new SimpleDateFormat("EEEE dd-MM-yyyy");
          		String currentDate = sdf.format(cal.getTime());
          		// Opening is blocked only when dateFormatter's day equals today's device date and
          		// the rota-changed flag is not "false".
          		if((dateFormatter.formatNow("EEEE dd-MM-yyyy").equals(currentDate) && settings.getAcknowledgement().equals("false")) || !dateFormatter.formatNow("EEEE dd-MM-yyyy").equals(currentDate)){
          			// When unreadMessages is set, the rota is not opened.
          			if(!MainLoginActivity.unreadMessages){
          				Intent singleRotaIntent = new Intent(context,SingleRotaMain.class);
          				Bundle bundle = new Bundle();
          				// Uses the position captured when the listener was set; getView sets the
          				// listener again on every call, so a recycled button opens the row it now
          				// shows.
          				bundle.putSerializable("data", rotas.get(position));
          				singleRotaIntent.putExtras(bundle);
          				context.startActivity(singleRotaIntent);
          			}else{
          				Toast.makeText(v.getContext(), "You have unread messages, please read them before continuing", Toast.LENGTH_LONG).show();
          			}
          		}else{
          			Toast.makeText(v.getContext(), "There are changes to your rota please acknowledge them", Toast.LENGTH_LONG).show();
          		}
          		
          	 }
          });
        try{
        	// Read from storage on every row; a null array skips the matching loop.
        	completedIds = settings.getCompletedServices();
        	if(completedIds != null){
	        	for(int i=0; i < completedIds.length; i++){
                    if(completedIds[i].equals(rotas.get(position).getRotaId())){
                    	matchedId = completedIds[i];

                    }
                    

                }
        	}
	        // Only the first note and the first chart are checked. An empty notes or medications
	        // list throws here, and the catch then skips the rest of this row's icon and
	        // background steps.
	        if(!rotas.get(position).getNotes().get(0)[0].equals("No Notes")){
	        	holder.notesAlertIcon.setVisibility(View.VISIBLE);
	        }
	    	if(!rotas.get(position).getMedications().get(0)[0].equals("No Charts")){
		    		holder.mediaAlertIcon.setVisibility(View.VISIBLE);
		    		// The medication icon sits right of the notes icon when that icon is visible,
		    		// and otherwise right of the linkup icon; addRule replaces the earlier
		    		// RIGHT_OF anchor on the reused parameters.
		    		if(holder.notesAlertIcon.getVisibility() == View.INVISIBLE){
		    			RelativeLayout.LayoutParams params = ((RelativeLayout.LayoutParams) holder.mediaAlertIcon.getLayoutParams());
			    		params.addRule(RelativeLayout.RIGHT_OF, R.id.linkup_icon);
			    		holder.mediaAlertIcon.setLayoutParams(params);
		    		}else{
		    			RelativeLayout.LayoutParams params = ((RelativeLayout.LayoutParams) holder.mediaAlertIcon.getLayoutParams());
			    		params.addRule(RelativeLayout.RIGHT_OF, R.id.notesalert_icon);
			    		holder.mediaAlertIcon.setLayoutParams(params);
		    		}
		    		
		    		
		    	}
			
	        
	    	// The background rules are tried in order and the first match wins: Alt, then Complete
	    	// or completed in storage, then In Progress or clocked in, then Missed, then Late, and
	    	// otherwise the plain selector. Take a visit shown for today from 10:00 to 10:45, with
	    	// no matching status and no clock-in: at 10:15 it is Late, at 11:00 it is Missed, and
	    	// at 09:50 it gets the plain selector.
	    	if (rotas.get(position).getStatus().equals("Alt"))
	          holder.rowLayout.setBackgroundResource(R.drawable.list_selector_alt);
			
	    	else if (rotas.get(position).getStatus().equals("Complete") || (matchedId != null && matchedId.equals(rotas.get(position).getRotaId())) )
				holder.rowLayout.setBackgroundResource(R.drawable.list_selector_complete);

          	else if (settings.getClockedInServiceId().equals(rotas.get(position).getRotaId()) || rotas.get(position).getStatus().equals("In Progress"))
          		holder.rowLayout.setBackgroundResource(R.drawable.list_selector_inprogress);

          	else if (rotas.get(position).getStatus().equals("Missed") || (isAfterTime(sdf.format(cal.getTime()), rotas.get(position).getEndTime()) && !settings.getClockedInServiceId().equals(rotas.get(position).getRotaId())           
          				&& df.format(date).equals(df.format(cal.getTime())))  )
          		holder.rowLayout.setBackgroundResource(R.drawable.list_selector_missed);

          	else if (rotas.get(position).getStatus().equals("Late") || (isAfterTime(sdf.format(cal.getTime()), rotas.get(position).getStartTime()) && isAfterTime(rotas.get(position).getEndTime(), sdf.format(cal.getTime()))
          				&& !settings.getClockedInTagId().equals(rotas.get(position).getClientId()) && df.format(date).equals(df.format(cal.getTime())))  )
          		holder.rowLayout.setBackgroundResource(R.drawable.list_selector_late);

          	else
          	     holder.rowLayout.setBackgroundResource(R.drawable.list_selector);
        }catch(Exception e){
        	e.printStackTrace();
        }
			
		return convertView;
	}

	private class RotaRowHolder {
        TextView patientName;
        TextView service;
        TextView startTime;
        TextView endTime;
        TextView arrivedTime;
        TextView departedTime;
        ImageView listImage;
        ImageView linkupIcon;
        LinearLayout rowLayout; 
        ImageView notesAlertIcon;
        ImageView mediaAlertIcon;
        TextView reference;
        Button viewRotaButton;
    }


}
