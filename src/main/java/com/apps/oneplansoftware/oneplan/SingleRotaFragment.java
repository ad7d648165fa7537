/*
 * Displays one care visit read from the host activity's intent and wires its controls to clocking,
 * barcode scanning, phone calls, a map lookup, web care records and other visit screens.
 * onCreateView reads the RotaEntry, builds a VisitClockManager for it and fills the views, then
 * bindListeners attaches click handlers that read the rota field at click time. onResume reloads
 * that entry from the session's stored rota file, so the clock-in banner reflects changes made on
 * other screens, and it turns on NFC foreground dispatch, which onPause turns off again. The
 * session, context and rota fields are shared across the listeners and the background key request.
 */
package com.apps.oneplansoftware.oneplan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.zxing.integration.android.IntentIntegrator;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Shows one rota visit from the "data" RotaEntry in the host activity's intent, and offers
 * clocking, scanning, calls, maps and care records for it.
 */
public class SingleRotaFragment extends Fragment {

	/**
	 * Per-user storage that supplies the clocked-in service id, company number, user id, region
	 * and login token used by the banner, the URLs and the key-safe check.
	 */
	OnePlanStorage session;
	
	/**
	 * Set from the intent in onCreateView and replaced in onResume by the copy found in storage;
	 * listeners read this field when clicked, so they act on the most recent copy loaded.
	 */
	RotaEntry rota;

	TextView patientNameView;
	TextView serviceStartView;
	TextView serviceEndView;
	TextView languageView;
	TextView religionView;
	TextView addressView;
	TextView serviceNameView;
	TextView linkupNameView;
	TextView clientTelView;
	/**
	 * Together with clockedInBox, forms the banner whose background, text and colour show one of
	 * three clock states.
	 */
	TextView clockedInView;
	
	ImageButton historyButton;
	ImageButton scanButton;
	ImageButton incidentButton;
	ImageButton marChartButton;
	ImageButton clockInButton;	
	ImageButton doorCancelButton;
	
	Button keySafeButton;
	Button markerButton;
	Button carePlanButton;
	Button riskButton;
	Button tasksButton;	
	
	RelativeLayout clockedInBox;
	
	/**
	 * getDefaultAdapter returns null on devices without NFC, which is why both NFC calls in the
	 * lifecycle methods are guarded by a null check.
	 */
	private NfcAdapter nfcAdapter;
	
	/**
	 * Taken from the inflated view and set back to null in onDestroyView.
	 */
	Context context;
	
	/**
	 * Handles clock taps and door-step cancellation for this visit; its progressDialog is
	 * dismissed in onDestroyView if still showing.
	 */
	VisitClockManager clockingManager;
	
	/**
	 * Registered in onCreateView and unregistered in onDestroyView, so each created view has one
	 * matching unregister.
	 */
	private ScreenStateMonitor screenMonitor;
	
	/**
	 * Fragments need a public no-argument constructor so the framework can re-create them.
	 */
	public SingleRotaFragment(){
	
	}
	
	
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
	  
    // Inflated without attaching to the parent, because the fragment manager attaches the returned
    // view itself.
    View view = inflater.inflate(R.layout.single_rota, group, false);
    context = view.getContext();
    
    screenMonitor = new ScreenStateMonitor(context);
    screenMonitor.register();
    
    historyButton = (ImageButton) view.findViewById(R.id.history);
    scanButton = (ImageButton) view.findViewById(R.id.scan_button);
    incidentButton = (ImageButton) view.findViewById(R.id.incident_button);
    marChartButton = (ImageButton) view.findViewById(R.id.mar_chart);
    doorCancelButton = (ImageButton) view.findViewById(R.id.doorcan_button);
    clockInButton = (ImageButton) view.findViewById(R.id.clockinBut);
    
    Typeface font = Typeface.createFromAsset(context.getAssets(), "font/Helvetica-Bold.ttf");
    
    // The launching intent must carry extras with a Serializable RotaEntry under "data", or
    // the next lines fail.
    Bundle b = getActivity().getIntent().getExtras();
    
    // Created before the banner logic, which compares the session's clocked-in service id with
    // this visit's rota id.
    session=new OnePlanStorage(context);
    
    rota = (RotaEntry) b.getSerializable("data");
    
    // Built once per view from the visit's id, code and status as read from the intent; the reload
    // of rota in onResume does not rebuild it.
    clockingManager = new VisitClockManager(context, rota.getRotaId(), rota.getVisitCode(), rota.getStatus(), rota, getActivity());
    
    clockedInBox = (RelativeLayout) view.findViewById(R.id.cinmessage);
    clockedInView = (TextView) view.findViewById(R.id.clockedin);
    
    TextView labelView = (TextView) view.findViewById(R.id.add_label); 
    
    patientNameView = (TextView) view.findViewById(R.id.patent_name2);
    patientNameView.setText(rota.getClientName());
    
    serviceStartView = (TextView) view.findViewById(R.id.serviceStime);
    serviceStartView.setText(rota.getStartTime());
    
    serviceEndView = (TextView) view.findViewById(R.id.serviceEtime);
    serviceEndView.setText(rota.getEndTime());
    
    languageView = (TextView) view.findViewById(R.id.language);
    languageView.setText(rota.getLanguage());
    
    religionView = (TextView) view.findViewById(R.id.religion);
    religionView.setText(rota.getReligion());
    
    markerButton = (Button) view.findViewById(R.id.markerBut);
    
    addressView = (TextView) view.findViewById(R.id.addressLine1);
    // The four address lines are joined with newlines, so each shows on its own row; a null line
    // would print as the text "null" through string concatenation.
    addressView.setText(rota.getAddressLine1()+"\n"+rota.getAddressLine2()+"\n"+rota.getAddressLine3()+"\n"+rota.getAddressLine4());
    
    serviceNameView = (TextView) view.findViewById(R.id.servicename);
    serviceNameView.setText(rota.getServiceName());
    
    linkupNameView = (TextView) view.findViewById(R.id.linkup_name);
    
    // Call type "2" shows the linked carer's name, drawn in the darkbg colour when it equals
    // "Unassigned"; any other type shows "Single Call" in that same colour.
    if(rota.getCallType().equals("2")){
    	
        linkupNameView.setText(rota.getLinkupName());
        
        if(rota.getLinkupName().equals("Unassigned"))
        linkupNameView.setTextColor(getResources().getColor(R.color.darkbg));
        
    }else{
    	linkupNameView.setText("Single Call");
    	linkupNameView.setTextColor(getResources().getColor(R.color.darkbg));
    }
    
    // Check clocked in and show appropriate message on clock in button
		  
    if(session.getClockedInServiceId().equals(rota.getRotaId())){
	    	
		  // Three banner states, tested in order: this visit is the session's clocked-in service,
		  // else its status is exactly "Complete", else not clocked in. Because the clocked-in
		  // test comes first, a visit that is clocked in shows the clock-out prompt even if its
		  // status reads "Complete".
		  clockedInBox.setBackgroundResource(R.drawable.border_ci);
		  clockedInView.setText("Currently Clocked In.. Scan To Clock Out");
		  clockedInView.setTextColor(getResources().getColor(R.color.blue));
	}else
	if(rota.getStatus().equals("Complete")){
	    	
		  clockedInBox.setBackgroundResource(R.drawable.borderprism);
		  clockedInView.setText("Call Complete... Do Not Scan");
		  clockedInView.setTextColor(getResources().getColor(R.color.green));
  	  
	}else{
		  clockedInBox.setBackgroundResource(R.drawable.border2);
		  clockedInView.setText("Not Clocked In.. Scan To Clock In");
		  clockedInView.setTextColor(getResources().getColor(R.color.darkbg));
			
		}
	
	clientTelView = (TextView) view.findViewById(R.id.clientTel);
	clientTelView.setText(rota.getClientTel());
	
	ImageView user_photo_img = (ImageView) view.findViewById(R.id.user_img);
	
	// Runs after every view field is found, since the listeners use them; it also decides once,
	// from the intent copy of rota, whether the linked carer's name gets a call listener.
	bindListeners(view);
	
	// Fetched here and used by onResume and onPause for foreground dispatch.
	nfcAdapter = NfcAdapter.getDefaultAdapter(getActivity().getApplicationContext());
	
  	return view;
  }
  
  @Override
  public void onResume(){
           
      super.onResume();
      
      // Looks the visit up by rota id in the file named after its rota file id, so file id 3 gives
      // "rota3.txt".
      rota = session.findItem(rota.getRotaId(), "rota"+rota.getRotaFileId()+".txt");
      
		  // The same three-state banner as in onCreateView, now computed from the reloaded entry.
		  if(session.getClockedInServiceId().equals(rota.getRotaId())){
		    	
			  clockedInBox.setBackgroundResource(R.drawable.border_ci);
			  clockedInView.setText("Currently Clocked In.. Scan To Clock Out");
			  clockedInView.setTextColor(getResources().getColor(R.color.blue));
			  
		  }else
	    	if(rota.getStatus().equals("Complete")){
		    	
				  clockedInBox.setBackgroundResource(R.drawable.borderprism);
				  clockedInView.setText("Call Complete... Do Not Scan");
				  clockedInView.setTextColor(getResources().getColor(R.color.green));
		  	  
		  	}
		  	else
			  {
				  clockedInBox.setBackgroundResource(R.drawable.border2);
				  clockedInView.setText("Not Clocked In.. Scan To Clock In");
				  clockedInView.setTextColor(getResources().getColor(R.color.darkbg));
		  	
			  }
			  
			  // Foreground dispatch is on only between onResume and onPause, so tags reach this
			  // activity only while it is in front.
			  if(nfcAdapter!=null)   
			      enableNfcForeground(getActivity(), nfcAdapter);
			  
			  // The close flag is cleared whenever this screen resumes.
			  if(MainLoginActivity.closeVisitScreens==true){
						
						MainLoginActivity.closeVisitScreens = false;
										
				} 
			 
  }
  
  @Override
  public void onDestroyView() {
      super.onDestroyView();
      
      // Balances the register call made when the view was created.
      screenMonitor.unregister();
      context=null;
      
      // Closes a progress dialog started by a clock or cancel action so it does not stay on screen
      // after the view is gone.
      if(clockingManager.progressDialog!=null && clockingManager.progressDialog.isShowing())
      clockingManager.progressDialog.dismiss();
      
  }
  
  @Override
  public void onPause(){
      
      // Dispatch must be disabled while the activity is still resumed, so this comes before
      // super.onPause.
      if(nfcAdapter!=null)   
          disableNfcForeground(getActivity(), nfcAdapter);
      
      super.onPause();
  }
  
  	/**
  	 * Routes NDEF tags carrying the app's own MIME type to the given activity while it is in
  	 * front. The PendingIntent targets that same activity class with FLAG_ACTIVITY_SINGLE_TOP, so
  	 * when the activity is already on top a tag is delivered to its onNewIntent rather than to a
  	 * new instance.
  	 */
  	public static void enableNfcForeground(Activity ACTIVITY, NfcAdapter nfcAdapter)
    {
		  @SuppressWarnings("rawtypes")
	Class activity = ACTIVITY.getClass();
          Intent intent = new Intent(ACTIVITY.getApplicationContext(), activity );
          intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

          PendingIntent pendingIntent = PendingIntent.getActivity(ACTIVITY.getApplicationContext(), 0, intent, 0);
          IntentFilter[] intentFilters = new IntentFilter[1];
          String[][] techLists = new String[][]{};

          intentFilters[0] = new IntentFilter();
          intentFilters[0].addAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
          intentFilters[0].addCategory(Intent.CATEGORY_DEFAULT);
          try {
			// addDataType declares a checked exception for malformed types; it is rethrown
			// unchecked here because the type is a fixed literal.
			intentFilters[0].addDataType("application/vnd.apps.oneplan");
		} catch (IntentFilter.MalformedMimeTypeException e) {
			throw new RuntimeException("Check your mime type.");	
		}       
          nfcAdapter.enableForegroundDispatch(ACTIVITY, pendingIntent, intentFilters, techLists);
    }
    
    /**
     * Must be called with the same activity that enabled dispatch; onPause calls it.
     */
    public static void disableNfcForeground(Activity ACTIVITY, NfcAdapter nfcAdapter) 
    {
          nfcAdapter.disableForegroundDispatch(ACTIVITY);
    }
  
	/**
	 * Attaches every click handler; the handlers use the rota, session and context fields at click
	 * time rather than values captured when they are bound.
	 */
	private void bindListeners(View view) {		
		
		markerButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				try{
							
				// The address lines are joined with spaces for the geocoder. A null result, a
				// failed lookup or a missing map app each throws inside this try and ends in the
				// "unknown address" toast.
				Address gpsLocation = geocodeAddress(rota.getAddressLine1() + " "+
						rota.getAddressLine2() + " " +
						rota.getAddressLine3() + " " +
						rota.getAddressLine4());
                      
            // The map query is the found latitude and longitude, with the client's name in
            // parentheses as the pin label.
            String geoUri = "http://maps.google.com/maps?q=" + gpsLocation.getLatitude() + "," + gpsLocation.getLongitude() + "(" + rota.getClientName() + ")&iwloc=A&hl=es";
            
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(geoUri));
            
            startActivity(intent);
				}catch(Exception e){
					
					  getActivity().runOnUiThread(new Runnable() {
			                @Override
			                public void run() {
			    	    		Toast.makeText(getActivity().getApplicationContext(), "unknown address, please contact an administrator", Toast.LENGTH_SHORT).show();
			                }
			            });					
				}

			}
			
		});
		
		clientTelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_CALL places the call directly and needs the phone-call permission;
                // without it startActivity throws SecurityException, which is caught and ignored,
                // so the tap does nothing.
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse("tel:"+rota.getClientTel()));
                try{
                      startActivity(callIntent);    
                }
                catch (SecurityException s){
                    
                }
            }
        });
		
		// The listener is attached only for linked calls whose carer is assigned; the inner check
		// re-tests the call type against the rota current at click time.
		if(rota.getCallType().equals("2") && !rota.getLinkupName().equals("Unassigned")){
		linkupNameView.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	if(rota.getCallType().equals("2")){
	                Intent callIntent = new Intent(Intent.ACTION_CALL);
	                callIntent.setData(Uri.parse("tel:"+rota.getLinkupTel()));
	                try{
	                      startActivity(callIntent);    
	                }
	                catch (SecurityException s){
	                    
	                }
	            }
	          }
	        });
		}
	    
		
		// Passes the visit under the same "data" key that this fragment reads from its own intent.
		tasksButton = (Button) view.findViewById(R.id.tasks);
		 
		tasksButton.setOnClickListener(new View.OnClickListener() {
			  
	      @Override
	      public void onClick(View v) {

	    	 Intent intent = new Intent(context, TasksActivity.class);
	    	 
	      	  Bundle b = new Bundle();
	      	  b.putSerializable("data", rota);
			  intent.putExtras(b);
		
		  startActivity(intent);
	      }
	 }); 
		
        riskButton = (Button) view.findViewById(R.id.riskBut);     
        
        riskButton.setOnClickListener(new View.OnClickListener() {
  		  
            @Override
            public void onClick(View v) {

           	 // The query carries company, staff id, region and client id. For example, company 12,
           	 // user 5, region R and client 40 give "?company=12&staff=5&ref=R&c=40" appended to
           	 // the risk page path.
           	 String riskUrl = OnePlan.server + "/members/riskassingle.php?company="+
           			 session.getCompanyNumber()+"&staff="+session.getUserId()+"&ref="+session.getRegion()+
           			 "&c="+rota.getClientId();
           	 
             Intent intent = new Intent(context, CarePlanWebViewActivity.class);
             Bundle b = new Bundle();
             b.putString("url", riskUrl);		

             intent.putExtras(b);
             context.startActivity(intent);      
            }
        });
		
        carePlanButton = (Button) view.findViewById(R.id.carePlanBut);     
        
        carePlanButton.setOnClickListener(new View.OnClickListener() {
  		  
            @Override
            public void onClick(View v) {

           	 // Same query shape as the risk link, pointing at the care-plan page, and opened in
           	 // the same web-view activity.
           	 String carePlanUrl = OnePlan.server + "/members/careplansingle.php?company="+
           			 session.getCompanyNumber()+"&staff="+session.getUserId()+"&ref="+session.getRegion()+
           			 "&c="+rota.getClientId();
           	 
             Intent intent = new Intent(context, CarePlanWebViewActivity.class);
             Bundle b = new Bundle();
             b.putString("url", carePlanUrl);		

             intent.putExtras(b);
             context.startActivity(intent);      
            }
        });
        
        keySafeButton = (Button) view.findViewById(R.id.keysafe);
        keySafeButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("Please Enter your password");
                builder.setTitle("Requesting keySafe");
                // Masked text input, so the typed password is hidden.
                final EditText input = new EditText(context);
                input.setInputType(InputType.TYPE_CLASS_TEXT |InputType.TYPE_TEXT_VARIATION_PASSWORD);
                builder.setView(input);
            
                 
              builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int whichButton) {
                	  
                	  // The typed text must equal the session's logged-in token. Only then is the
                	  // key-safe number shown and the request task started; an empty key-safe
                	  // value shows "No KeySafe Number" and sends no request.
                	  if(input.getText().toString().equals(session.getLoggedInToken())){
                		  
                		  if(!rota.getKeySafe().equals("")){
	                		  Toast.makeText(context, "KeySafe Number Is "+rota.getKeySafe(), Toast.LENGTH_LONG).show();
	                		  // Runs the POST on a background thread after the number is already
	                		  // displayed.
	                		  new RequestKeyTask().execute("");
                		  }else
                			  Toast.makeText(context, "No KeySafe Number", Toast.LENGTH_LONG).show();
                		  
                	  
                	  }else
                		  Toast.makeText(context, "Password Incorrect", Toast.LENGTH_SHORT).show();
                	  
                  }
              });
        
              builder.setCancelable(true);
              
              AlertDialog waitDialog = builder.create();
              
              waitDialog.show();
            }

        });

        
historyButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Opens the history screen with the current visit under "data".
                Intent intent = new Intent(context, History.class);
              	  Bundle b = new Bundle();
            	  b.putSerializable("data", rota);
         	  
                intent.putExtras(b);
                startActivity(intent);                
            }
        });
          
        // Scan button 	 
      
		scanButton.setOnClickListener(new View.OnClickListener() {
  		  
            @Override
            public void onClick(View v) {
                    
            // Scanning runs only when the visit's scan flag is "1". The integrator is built on the
            // host activity, so the scan result returns to that activity's onActivityResult rather
            // than to this fragment.
            if(rota.getQrScanFlag().equals("1")){
                         
         	IntentIntegrator intentIntegrator = new IntentIntegrator(getActivity());

            intentIntegrator.setPrompt("Scan");
            intentIntegrator.setBeepEnabled(true);
            // Limits the scanner to one-dimensional barcode formats and uses the app's own capture
            // activity with orientation locking.
            intentIntegrator.setDesiredBarcodeFormats(IntentIntegrator.ONE_D_CODE_TYPES);
            intentIntegrator.setCaptureActivity(CaptureActivityAnyOrientation.class);
            intentIntegrator.setOrientationLocked(true);
            intentIntegrator.setBarcodeImageEnabled(true);
            intentIntegrator.initiateScan();   
            
            }else{
            	
            Toast.makeText(context, "QR Scanning not active for this client", Toast.LENGTH_LONG).show();
			            	
            }
            
            }
        });
        
        // incident button
        
        incidentButton.setOnClickListener(new View.OnClickListener() {
  		  
            @Override
            public void onClick(View v) {
            
            // Clears IncidentActivity's static finishRequested flag before launching it, so a
            // value left set by an earlier incident screen does not carry over.
            IncidentActivity.finishRequested = false;
            				
            Intent intent = new Intent(context, IncidentActivity.class);
          	  Bundle b = new Bundle();
          	  b.putSerializable("data", rota);
       	  
              intent.putExtras(b);
              startActivity(intent);    
            
            }
        });

        // Medication Mar Chart button
        
        marChartButton.setOnClickListener(new View.OnClickListener() {
		  
            @Override
            public void onClick(View v) {
            
            Intent intent = new Intent(context, MedicationMain.class);
          	  Bundle b = new Bundle();
          	  b.putSerializable("data", rota);	
          	  // Sends "given" as "1" along with the visit.
          	  b.putString("given", "1");	
       	  
              intent.putExtras(b);
              startActivity(intent);    
            
            }
        });
        
        
      doorCancelButton.setOnClickListener(new View.OnClickListener() {
        	  
            @Override
            public void onClick(View v) {
            
            // Door-step cancellation needs the visit's flag to be "1" and its status to be other
            // than "Complete". The typed reason, which may be empty, is passed to the clock
            // manager unchanged.
            if(rota.getDoorCancelFlag().equals("1")){

            	if(!rota.getStatus().equals("Complete")){
            		
		                AlertDialog.Builder builder = new AlertDialog.Builder(context);
		                builder.setMessage("Please enter a reason for cancelling this call and press ok");
		                builder.setTitle("Door Step Cancellation");
		                final EditText dinput = new EditText(context);
		                dinput.setInputType(InputType.TYPE_CLASS_TEXT);
		                builder.setView(dinput);
		            
		                 
		              builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		                  @Override
		                  public void onClick(DialogInterface dialog, int whichButton) {
		                	  
		                	  clockingManager.cancelCall(dinput.getText().toString());
		                	  		            		  
		                  }
		              });
		        
		              builder.setCancelable(true);
		              
		              AlertDialog waitDialog = builder.create();
		              
		              waitDialog.show();
            	}else{
            		
            		  Toast.makeText(context, "This service is complete", Toast.LENGTH_SHORT).show();           		
					
            	}
              }else{
          		
          		  Toast.makeText(context, "Door Step Cancelling Not Active", Toast.LENGTH_SHORT).show();           		
				
          	}             

            }

        });
        
      clockInButton.setOnClickListener(new View.OnClickListener() {
    	  
          @Override
          public void onClick(View v) {
          
          // Button clocking is gated the same way, by its own flag being "1" and status not
          // "Complete". On OK, the visit code, client name, rota file id and entry go to
          // handleClockTap.
          if(rota.getButtonClockFlag().equals("1")){

          	if(!rota.getStatus().equals("Complete")){
          		
	                AlertDialog.Builder builder = new AlertDialog.Builder(context);
	                builder.setMessage("Attempting to clock In or Out");
	                builder.setTitle("Button Clocking");
	            
	                 
	              builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	                  @Override
	                  public void onClick(DialogInterface dialog, int whichButton) {
	                	  
							clockingManager.handleClockTap(rota.getVisitCode(), 
							        rota.getClientName(),
							        rota.getRotaFileId(),
							        rota);  
	                		  
	                  }
	              });
	        
	              builder.setCancelable(true);
	              
	              AlertDialog waitDialog = builder.create();
	              
	              waitDialog.show();
          	}else{
          		
          		  Toast.makeText(context, "This service is complete", Toast.LENGTH_SHORT).show();           		
				
          	}
            }else{
        		
        		  Toast.makeText(context, "Button Clocking Not Active", Toast.LENGTH_SHORT).show();           		
			
        	}             

          }

      });
      }
	
	/**
	 * Asks the platform Geocoder for up to five matches and returns the first one. It returns null
	 * when the list is null or the lookup throws IOException. An empty list makes get(0) throw
	 * IndexOutOfBoundsException, which is not caught here and so reaches the marker listener's
	 * catch.
	 */
	public Address geocodeAddress(String strAddress){

        Geocoder coder = new Geocoder(context);
        List<Address> address;  
        try {
             address = coder.getFromLocationName(strAddress,5);
             if (address == null) {
                 return null;
               }
                Address location=address.get(0);
        
       return location;
           
        }catch(IOException ex){
            
           return null;
        } 
    }

	/**
	 * Sends the key request off the UI thread and returns the response body. It returns an empty
	 * string for a non-200 status and "false" for any exception.
	 */
	private class RequestKeyTask extends AsyncTask<String, Void, String>{
 
		@Override
		protected void onPreExecute() {
			
		}

		@Override
		protected String doInBackground(String... params) {
			String serverString = "";
		    try{
		      URL httpurl = new URL(OnePlan.server + "/ob/app/requestKey.php");
		      HttpURLConnection urlConnection = (HttpURLConnection) httpurl.openConnection();
		      urlConnection.setRequestMethod("POST");
		      urlConnection.setDoOutput(true);
		      // Connect and read are each capped at five seconds, so a slow server ends in an
		      // exception and the result "false".
		      urlConnection.setConnectTimeout(5000);
		      urlConnection.setReadTimeout(5000);
		      urlConnection.connect(); 
		      // Opening the output stream after connect still works because the body is sent with
		      // the request.
		      DataOutputStream dos = new DataOutputStream(urlConnection.getOutputStream());
		      // The form body is company number, user id and rota id, written as raw bytes after
		      // connect.
		      String postVars = "cnumber="+session.getCompanyNumber()+"&iduser="+session.getUserId()+"&idrota="+rota.getRotaId();
		      dos.writeBytes(postVars);
		      int responseCode = urlConnection.getResponseCode();
		      if(responseCode == HttpURLConnection.HTTP_OK){
		         /* if response code = 200 ok*/
		         BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
		         String line;
		         // Response lines are joined without separators, so a two-line reply "a" and "b"
		         // becomes "ab".
		         while((line = in.readLine()) != null){
		            serverString += line;
		         }       
		      }else{
		         serverString = "";
		      }
		   }catch(Exception e){
		      e.printStackTrace();
		      return "false";
		   }
		  
			return serverString;
		}
		
	}	
	

}
