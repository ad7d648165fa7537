/*
 * Shows and records the visit notes of one rota entry, and offers buttons that open history,
 * incident, medication and barcode-scan screens for that entry. onCreateView reads the RotaEntry
 * from the activity intent's "data" extra, lists its stored notes and wires the buttons. onResume
 * reloads the entry from storage and enables NFC foreground dispatch, which onPause turns off
 * again. Saving a note adds it to the in-memory entry and its rota file, redraws the list, then
 * posts it with a SendNoteTask; a failed post queues the same form body in pendingNotes.txt.
 */
package com.apps.oneplansoftware.oneplan;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.zxing.integration.android.IntentIntegrator;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class NotesFragment extends Fragment {
	/**
	 * Set from the root view in onCreateView and set to null in onDestroyView; the click handlers
	 * and toasts use it.
	 */
	Context context;
	Button saveButton;
	EditText messageField;
	ListView notesList;
	ImageButton historyButton;
	ImageButton scanButton;
	ImageButton incidentButton;
	ImageButton marButton;
	VisitClockManager clockingManager;
	private NfcAdapter nfcAdapter;
	RotaEntry rota;
	ArrayList<String[]> noteRows;
	/**
	 * Reused by every save; index 0 holds "No Notes" from onCreateView until the first save
	 * overwrites it.
	 */
	String[] notesData = new String[5];
	OnePlanStorage settings;
	private ScreenStateMonitor screenMonitor;

	/**
	 * Routes NDEF tags whose MIME type matches the filter to this activity while it is in the
	 * foreground. SINGLE_TOP lets the pending intent reach the running activity instead of
	 * starting a second copy. Android only accepts foreground dispatch between onResume and
	 * onPause, which is where this fragment enables and disables it. A malformed MIME type is
	 * rethrown as an unchecked exception.
	 */
	public static void enableNfcDispatch(Activity activity, NfcAdapter adapter) {

		// intent that will start the same activity when NDEF is discovered.
		Intent intent = new Intent(activity.getApplicationContext(), activity.getClass());
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(activity.getApplicationContext(), 0, intent, 0);

		IntentFilter[] filters = new IntentFilter[1];
		// With an empty tech list, only the intent filter decides which tags are dispatched.
		String[][] techList = new String[][] {};
		filters[0] = new IntentFilter();
		filters[0].addAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
		filters[0].addCategory(Intent.CATEGORY_DEFAULT);

		try {
			filters[0].addDataType("application/vnd.apps.oneplan");
		} catch (IntentFilter.MalformedMimeTypeException ex) {
			throw new RuntimeException("Check your mime type.");
		}

		adapter.enableForegroundDispatch(activity, pendingIntent, filters, techList);
	}

	public static void disableNfcDispatch(Activity activity, NfcAdapter adapter) {
		adapter.disableForegroundDispatch(activity);
	}

	/**
	 * Must run after the button fields are looked up in onCreateView, because it sets a listener
	 * on each one; the handlers read rota and settings when they are clicked.
	 */
	private void bindButtons(final View rootView) {
		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				Calendar c = Calendar.getInstance();
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String formattedDate = df.format(c.getTime());

				messageField = (EditText)rootView.findViewById(R.id.servmessage);

				// notesData = {rota id, date, staff name, note, status}
				notesData[0] = rota.getRotaId();// Unique Id
				notesData[1] = formattedDate;// Date Entered
				notesData[2] = settings.getStaffName();// Entered By
				// Any "&" not followed by "amp;" becomes the word "and": "tea & toast" gives "tea
				// and toast", "A&B" gives "AandB", and "&amp;" stays as it is.
				notesData[3] = messageField.getText().toString();// Note
				// Replace the unescaped ampersands in the note
				notesData[3] = notesData[3].replaceAll("&(?!amp;)", "and");
				// Status "5" is also passed to the two addNote calls below; keep all three
				// the same.
				notesData[4] = "5";// status
				// Hides the keyboard and moves focus to the dummy view, so the cleared field does
				// not keep the cursor.
				InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(messageField.getWindowToken(), 0);
				View focusDummyID = rootView.findViewById(R.id.dummy_id);
				focusDummyID.requestFocus();
				messageField.setText("");

				// The note goes into the in-memory entry and into the stored file
				// "rota<fileId>.txt" before the list is rebuilt from the entry, so the rebuilt
				// list includes it.
				rota.addNote(settings.getStaffName(), notesData[3], notesData[1], "5");
				settings.addNote(rota.getRotaId(), "rota" + rota.getRotaFileId() + ".txt", settings.getStaffName(),
						notesData[3], notesData[1], "5");

				ArrayList<String[]> notesListData = new ArrayList<String[]>();
				for (int i = 0; i < rota.getNotes().size(); i++) {

					// Row layout for NotesListAdapter is {rota id, stored field 2, field 0, field
					// 1, field 3}; rows whose field 2 reads "No Notes" are left out.
					String[] items = { rota.getRotaId(), rota.getNotes().get(i)[2], rota.getNotes().get(i)[0],
							rota.getNotes().get(i)[1], rota.getNotes().get(i)[3] }; // Create a new row
					if (!items[1].equals("No Notes")) {
						notesListData.add(items);
					}

				}
				// add the notes to the view
				if (notesListData.size() > 0) {
					// The adapter is replaced only when at least one row remains; with none, the
					// previous list stays on screen.
					Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "font/Helvetica-Bold.ttf");
					NotesListAdapter adapter = new NotesListAdapter(context, notesListData, font, settings.getStaffName());
					notesList.setAdapter(adapter);
				}

				Toast.makeText(context, "Note Added", Toast.LENGTH_LONG).show();

				// Saves run in parallel on the pool rather than one at a time. Each task gets its
				// own copy of notesData, which the next save overwrites.
				new SendNoteTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, notesData.clone());
			}
		});

		historyButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent historyIntent = new Intent(context, History.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("data", rota);
				historyIntent.putExtras(bundle);
				startActivity(historyIntent);

			}
		});

		scanButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Scanning starts only when the entry's QR flag is exactly "1". The scanner looks
				// for one-dimensional barcodes with orientation locked, a beep and the barcode
				// image kept. The zxing integrator returns the result to the hosting activity's
				// onActivityResult.
				if (rota.getQrScanFlag().equals("1")) {
					IntentIntegrator scanIntegrator = new IntentIntegrator(getActivity());
					scanIntegrator.setPrompt("Scan");
					scanIntegrator.setBeepEnabled(true);
					scanIntegrator.setDesiredBarcodeFormats(IntentIntegrator.ONE_D_CODE_TYPES);
					scanIntegrator.setCaptureActivity(CaptureActivityAnyOrientation.class);
					scanIntegrator.setOrientationLocked(true);
					scanIntegrator.setBarcodeImageEnabled(true);
					scanIntegrator.initiateScan();
				} else {
					Toast.makeText(context, "QR Scanning not active for this client", Toast.LENGTH_LONG).show();
				}
			}
		});

		incidentButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				IncidentActivity.finishRequested = false;
				Intent reportIncidentIntent = new Intent(context, IncidentActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("data", rota);
				reportIncidentIntent.putExtras(bundle);
				startActivity(reportIncidentIntent);

			}
		});

		marButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent marIntent = new Intent(context, MedicationMain.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("data", rota);
				bundle.putString("given", "1");
				marIntent.putExtras(bundle);
				startActivity(marIntent);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();

		// Swaps the entry taken from the intent for the stored copy, looked up by rota id in
		// "rota<fileId>.txt"; later saves and screen launches use that copy.
		rota = settings.findItem(rota.getRotaId(), "rota" + rota.getRotaFileId() + ".txt");

		// getDefaultAdapter returns null on devices without NFC, so dispatch is only enabled where
		// an adapter exists.
		if (nfcAdapter != null) {
			enableNfcDispatch(getActivity(), nfcAdapter);
		}
		// The close flag is cleared; this tab closes nothing.
		if (MainLoginActivity.closeVisitScreens) {

			MainLoginActivity.closeVisitScreens = false;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.single_user_notes, container, false);
		context = rootView.getContext();

		screenMonitor = new ScreenStateMonitor(context);
		screenMonitor.register();

		noteRows = new ArrayList<String[]>();
		historyButton = (ImageButton) rootView.findViewById(R.id.history);
		scanButton = (ImageButton) rootView.findViewById(R.id.scan_button);
		incidentButton = (ImageButton) rootView.findViewById(R.id.incident_button);
		marButton = (ImageButton) rootView.findViewById(R.id.mar_chart);
		Intent intent = getActivity().getIntent();
		Bundle extras = intent.getExtras();
		settings = new OnePlanStorage(context);
		// The hosting activity's intent must carry a RotaEntry under "data"; without extras or
		// that entry, this and the following lines throw.
		rota = (RotaEntry) extras.getSerializable("data");
		clockingManager = new VisitClockManager(context, rota.getRotaId(), rota.getClientId(), rota.getStatus(), rota, getActivity());
		notesList = (ListView) rootView.findViewById(R.id.notesList);
		notesData[0] = "No Notes";

		Typeface font = Typeface.createFromAsset(context.getAssets(), "font/Helvetica-Bold.ttf");

		saveButton = (Button) rootView.findViewById(R.id.savebutton);
		messageField = (EditText) rootView.findViewById(R.id.servmessage);

		InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(messageField.getWindowToken(), 0);
		View focusDummyID = rootView.findViewById(R.id.dummy_id);
		focusDummyID.requestFocus();
		bindButtons(rootView);
		// Fetched here, after bindButtons, and first used in onResume, which runs after
		// onCreateView.
		nfcAdapter = NfcAdapter.getDefaultAdapter(getActivity().getApplicationContext());

		// If there are notes then add them to a new array
		for (int i = 0; i < rota.getNotes().size(); i++) {
			if (!rota.getNotes().get(i)[0].equals("No Notes")) {
				String[] items = { rota.getRotaId(), rota.getNotes().get(i)[2], rota.getNotes().get(i)[0],
						rota.getNotes().get(i)[1], rota.getNotes().get(i)[3]
				}; // Create a new row
				noteRows.add(items);

			}

		}
		NotesListAdapter adapter = new NotesListAdapter(context, noteRows, font, settings.getStaffName());
		notesList.setAdapter(adapter);

		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Pairs with the register call in onCreateView.
		screenMonitor.unregister();
		context = null;
		// Closes the clocking dialog so it does not outlive the view.
		if (clockingManager.progressDialog != null && clockingManager.progressDialog.isShowing()) {
			clockingManager.progressDialog.dismiss();
		}
	}

	@Override
	public void onPause() {
		// Dispatch is turned off before super.onPause, because Android requires foreground
		// dispatch to stop before the activity finishes pausing.
		if (nfcAdapter != null) {
			disableNfcDispatch(getActivity(), nfcAdapter);
		}

		super.onPause();
	}

	/**
	 * Posts one note off the main thread and hands it to queuePendingNote when the post fails. It
	 * returns "senderror" when the rota entry is null, the body on HTTP 200, an empty string on
	 * any other status, and "false" when anything throws.
	 */
	private class SendNoteTask extends AsyncTask<String, Void, String> {
		// The note this task sends: {rota id, date, staff name, note, status}.
		private String[] note;

		protected void onPreExecute() {
		}

		protected String doInBackground(String... data) {
			String response = "";
			// Kept in a field so that onPostExecute can queue the same note.
			note = data;
			try {
				if (rota == null) {
					response = "senderror";
				} else {
					Calendar c = Calendar.getInstance();
					SimpleDateFormat df = new SimpleDateFormat("HH:mm");
					String datetime = df.format(c.getTime());

					URL url = new URL(OnePlan.server + "/ob/app/receivenote.php");
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					conn.setConnectTimeout(5 * 1000);
					conn.setReadTimeout(5 * 1000);
					conn.connect();

					// note[1] is the full save time in yyyy-MM-dd HH:mm:ss form and goes in as it
					// is; the company, staff and rota values are not encoded either.
					DataOutputStream os = new DataOutputStream(conn.getOutputStream());
					// The note is URL-encoded, so the form body keeps its fields whatever the text
					// holds.
					os.writeBytes("cnumber=" + settings.getCompanyNumber() + "&idstaff=" + settings.getUserId()
							+ "&idrota=" + rota.getRotaId() + "&datetime=" + note[1] + "&note=" + Uri.encode(note[3]));

					// getResponseCode sends the body and waits up to the 5-second read timeout; a
					// timeout throws, and the task returns "false", which queues the note.
					int HttpResult = conn.getResponseCode();
					if (HttpResult == HttpURLConnection.HTTP_OK) {
						BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
						String line = null;
						while ((line = br.readLine()) != null) {
							response += line;
						}
					} else {
						response = "";
					}
					return response;
				}
			} catch (Exception e) {
				response = "false";
				e.printStackTrace();
			}
			return response;
		}

		protected void onPostExecute(String result) {
			// "success" does nothing. "senderror" only shows a toast. Every other result,
			// including "", "false" or an unexpected body, queues the note for a later send. No
			// toast is shown once the fragment has left its activity.
			if (!result.equals("success")) {
				if (result.equals("senderror")) {
					if (getActivity() != null && !getActivity().isFinishing()) {
						Toast.makeText(getActivity().getApplicationContext(), "ERROR Sending Note!!", Toast.LENGTH_LONG).show();
					} else {
						return;
					}

				} else {
					queuePendingNote(note);
					if (getActivity() != null && !getActivity().isFinishing()) {
						Toast.makeText(getActivity().getApplicationContext(),
								"No Internet, note will be sent when the connection is restored", Toast.LENGTH_LONG)
								.show();
					} else {
						return;
					}
				}
			}
		}
	}

	/**
	 * Stores a failed note as the same form body the send uses, with "|" appended after it. The
	 * rota id comes from the fragment's current entry at call time, not from note[0].
	 */
	public void queuePendingNote(String[] note) {
		String notesString = "cnumber=" + settings.getCompanyNumber() + "&idstaff=" + settings.getUserId()
				+ "&idrota=" + rota.getRotaId() + "&datetime=" + note[1] + "&note=" + Uri.encode(note[3]) + "|";
		settings.writeFile(notesString, "pendingNotes.txt");
	}
}
