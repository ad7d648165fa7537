/*
 * Shows the visit's scheduled medication and offers one button that signs every unsigned item
 * together. onCreateView takes the visit record and the "given" value from the host activity's
 * intent extras, finds the list and button, and wires the button. onResume then swaps the record
 * for the copy held in its rota file and builds a fresh adapter, so the list follows the stored
 * state. The button handler walks the same record that loadAdapter showed, so both agree on which
 * rows count as signed.
 */
package com.apps.oneplansoftware.oneplan;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Meds page of MedicationMain: the scheduled medication of the visit in the host intent's "data"
 * extra, listed with MedicationChartAdapter. The record is read again from its rota file on every
 * resume, so a medication signed in MarChartSingleActivity shows as signed on return.
 */
public class FirstPageFragment extends Fragment {
    private CustomViewPager viewPager;
    private ListView chartList = null;
    private Button signButton;
    private RotaEntry data;
    private String givenBy;
    private MedicationChartAdapter adapter;

    public static Fragment newInstance(CustomViewPager viewPager) {
        FirstPageFragment fragment = new FirstPageFragment();
        fragment.viewPager = viewPager;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.marchart, container, false);

        // The host intent must carry a "data" RotaEntry, because onResume reads its rota id and
        // date with no null check.
        Bundle extras = getActivity().getIntent().getExtras();
        data = (RotaEntry) extras.getSerializable("data");
        givenBy = extras.getString("given");

        signButton = (Button) rootView.findViewById(R.id.signformed);
        chartList = (ListView) rootView.findViewById(R.id.chartList);
        chartList.setBackgroundColor(Color.WHITE);
        int backgroundId = getResources().getIdentifier("subtle_white_gradient", "drawable", getActivity().getPackageName());
        chartList.setBackgroundResource(backgroundId);

        setupSignButton();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The file name is built from the record's date, and the visit is looked up by its rota id
        // in that day's file. When the lookup finds nothing, the intent's copy stays in use.
        RotaEntry stored = new OnePlanStorage(getActivity()).findItem(data.getRotaId(), "rota" + data.getRotaFileId() + ".txt");
        if (stored != null) {
            data = stored;
        }
        // loadAdapter runs after the reload, so it reads the refreshed medication rows.
        loadAdapter();
    }

    /**
     * A first row of "No Charts" means the visit has no scheduled medication, so no adapter is set.
     */
    private void loadAdapter() {
        // An empty list also skips the adapter. In both cases the list keeps whatever adapter it
        // had before, or none.
        if (data.getMedications().size() > 0 && !data.getMedications().get(0)[0].equals("No Charts")) {
            adapter = new MedicationChartAdapter(
                    getActivity(),
                    data.getMedications(),
                    Typeface.createFromAsset(getActivity().getAssets(), "font/Helvetica-Bold.ttf"),
                    new ArrayList<Bitmap>(),
                    data.getRotaId(),
                    data.getClientName(),
                    data.getAdminTypes(),
                    data);
            chartList.setAdapter(adapter);
        }
    }

    /**
     * Signs every medication not yet signed in one go: MarChartSingleActivity gets them all as
     * [[id, "0", name, dosage, amount, time], ...] with the first of them as its row.
     */
    private void setupSignButton() {
        signButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                JSONArray meds = new JSONArray();
                String names = "", dosages = "", amounts = "";
                // first stays -1 until an unsigned row is met. It also decides whether a ", "
                // separator goes before the next name, dosage and amount.
                int first = -1;

                for (int i = 0; i < data.getMedications().size(); i++) {
                    String[] row = data.getMedications().get(i);
                    // Skipped rows keep their indexes, so first is a position in the full
                    // medication list. Example: row A signed and rows B and C unsigned give first
                    // = 1, names "B, C" and two entries in meds.
                    if (row[0].equals("No Charts") || MedicationChartAdapter.isSigned(row)) {
                        continue;
                    }
                    if (first == -1) {
                        first = i;
                    } else {
                        names += ", ";
                        dosages += ", ";
                        amounts += ", ";
                    }
                    names += row[0];
                    dosages += row[1];
                    amounts += row[2];
                    meds.put(MedicationChartAdapter.chartRow(row));
                }

                // If every row is signed, or only the placeholder is present, nothing is sent and
                // a toast says so.
                if (first == -1) {
                    Toast.makeText(getActivity(), "No medication to sign", Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(getActivity(), MarChartSingleActivity.class);
                Bundle extras = new Bundle();
                extras.putString("meds", meds.toString());
                extras.putString("type", "1");
                extras.putString("index", String.valueOf(first));
                extras.putString("medName", names);
                extras.putString("medDosage", dosages);
                extras.putString("medAmount", amounts);
                // Spinner position 0 is used for the whole batch, unlike the per-row button, which
                // looks up each row's own administration type.
                extras.putString("adminType", "0");
                extras.putString("given", givenBy);
                // The record sent as "service" is the one reloaded in onResume.
                extras.putSerializable("service", data);
                intent.putExtras(extras);
                startActivity(intent);
            }
        });
    }
}
