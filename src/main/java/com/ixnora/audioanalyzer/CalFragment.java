/*
 * Calibration page: the spinner picks a method, the play button starts a background thread running
 * calProcess, and the fab turns the result into a new sensitivity. calProcess resets the shared
 * meter on MainActivity.Calc_Thread, then samples it once a second for intCal seconds. It aborts
 * if the spread of the index-4 level exceeds deltadB or the meter reports overload; otherwise it
 * stores LAeq and shows a seek bar for the reference level. The fab scales the sensitivity by the
 * gap between the two levels and writes it with a timestamp to the private file. callCalibration
 * then reads that file back to apply the value and show the date, and it also runs on every
 * resume.
 */
package com.ixnora.audioanalyzer;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CalFragment extends Fragment implements AdapterView.OnItemSelectedListener {

    private View mView, mView1, mView2;
    private TextView tVlastCal, tVseekBar;
    private FloatingActionButton fab;
    private ScrollView ScrollView_Cal;
    private WebView webView, webView1;
    private Thread Cal_Thread;
    private ImageButton btnPlayCal;
    private SeekBar mSeekBar;
    private Spinner spinner;
    private String printData;
    /**
     * Largest spread in dB allowed between the index-4 maximum and minimum during a run; a larger
     * spread aborts calProcess.
     */
    private static final int deltadB = 5;
    /**
     * Holds one %s; the info strings are put in through String.format before loadData.
     */
    private static final String textHtml = "<html><body style=\"text-align:justify\"> %s </body></Html>";
    private ProgressDialog progressDialog;
    private Handler handle;
    /**
     * calMethod is the spinner position. intCal is the number of one-second steps in calProcess,
     * so a run lasts about 10.5 s including the first 500 ms pause.
     */
    private int calMethod, stepCal, intCal = 10; // 0 - Composite, 1 - BackNoise
    /**
     * LAeq is the level measured by calProcess, and newLAeq the reference level from the seek bar;
     * the fab uses their difference.
     */
    private double LAeq, newLAeq, LASmax, LASmin, DLAS;
    private boolean overload;

    public CalFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        Log.d("CalActivity", "onStart");
        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_cal, container, false);

        tVlastCal = view.findViewById(R.id.tVlastCal);
        ScrollView_Cal = view.findViewById(R.id.ScrollView_Cal);
        mView = view.findViewById(R.id.View1);
        mView1 = view.findViewById(R.id.View2);
        mView2 = view.findViewById(R.id.View3);
        webView = view.findViewById(R.id.WebView1);
        webView1 = view.findViewById(R.id.WebView2);
        mSeekBar = view.findViewById(R.id.seekBar);
        tVseekBar = view.findViewById(R.id.tVseekBar);
        fab = view.findViewById(R.id.fab);
        btnPlayCal = view.findViewById(R.id.btnPlayCal);

        spinner = view.findViewById(R.id.cal_spinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(), R.array.cal_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(R.layout.spinner_item_layout);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(this);

        btnPlayCal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A second tap while a run is going on is ignored, so only one run is measured.
                if (Cal_Thread != null && Cal_Thread.isAlive())
                    return;
                // Without microphone permission no run starts; the activity is asked to request it
                // instead.
                if (MainActivity.isPerm) {
                    // Unpauses the shared calculation so the meter values read by calProcess keep
                    // advancing.
                    MainActivity.Calc_Thread.setpauseCalc(false);
                    btnPlayCal.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorAccent));
                    stepCal++;
                    //Started in a new Thread
                    Cal_Thread = new Thread(new Runnable() {
                        public void run() {
                            calProcess();
                        }
                    }, "Calibration Thread");
                    Cal_Thread.start(); // Calibration thread
                }
                else{
                    ((MainActivity)getActivity()).requestPermissionMic();
                }
            }
        });

        fab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                double curSens = MainActivity.Calc_Thread.getSensitivity();
                double deltaCal_dB = LAeq - newLAeq;
                // Scales the sensitivity by 10^(dB/20) and rounds it to one decimal. Example:
                // sensitivity 50.0, LAeq 92.0, reference 94.0 gives a delta of -2 dB, a factor of
                // about 0.794, and 39.7.
                curSens = Math.round(curSens * Math.pow(10, (deltaCal_dB/20)) * 10.0) / 10.0;
                String valueCal;
                MainActivity.Calc_Thread.setSensitivity(curSens);
                // save calibration to file
                Date now = new Date();
                String fDate = DateFormat.getDateInstance().format(now);
                String fTime = DateFormat.getTimeInstance().format(now);
                try {
                    // MODE_PRIVATE replaces the file, so it holds only this entry: sensitivity, a
                    // tab, then "date - time" with no newline. callCalibration splits on that tab.
                    FileOutputStream fileout = getContext().openFileOutput(MainActivity.FILENAME, Context.MODE_PRIVATE);
                    OutputStreamWriter outputWriter = new OutputStreamWriter(fileout);
                    valueCal = String.valueOf(curSens) +"\t" + fDate + " - " + fTime + "";
                    outputWriter.write(valueCal);
                    outputWriter.close();
                    fileout.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Rereading the file reapplies the sensitivity from disk and refreshes the
                // last-calibration label and MainActivity.dateCalib.
                callCalibration();
                Toast.makeText(getContext(), getResources().getString(R.string.CalSuccess), Toast.LENGTH_LONG).show();
                setContentCal();
                MainActivity.viewPager.setCurrentItem(0);
            }
        });

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (calMethod == 0) {
                    // The composite range 0..400 maps to 60.0..100.0 dBA, for example 200 to 80.0.
                    // The background-noise range 0..100 maps to 15.0..25.0 dBA, for example 50 to
                    // 20.0.
                    newLAeq = (progress + 600) / 10.0;
                }
                else{
                    newLAeq = (progress + 150) / 10.0;
                }

                tVseekBar.setText(String.valueOf(newLAeq) + " dBA");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        spinner.setSelection(0);
        return view;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // A change of method restarts the page at step one.
        calMethod = pos;
        setContentCal();
    }

    /**
     * Puts the page back at step one: fab, slider and its label hidden, play button shown, first
     * section highlighted, first info text loaded and second web view blanked. The slider maximum
     * matches the range mapping in onProgressChanged.
     */
    public void setContentCal() {
        if (calMethod == 0) {
            printData = getResources().getString(R.string.infoCalComp0);
            mSeekBar.setMax(400);
        }
        else{
            printData = getResources().getString(R.string.infoCalBackNoise0);
            mSeekBar.setMax(100);
        }

        fab.hide();
        btnPlayCal.setVisibility(View.VISIBLE);
        mView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
        mSeekBar.setVisibility(View.GONE);
        tVseekBar.setVisibility(View.GONE);
        mView1.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.windowBackground));
        //WebView
        webView.loadUrl("about:blank");
        String text = String.format(textHtml, printData);
        webView.loadData(text, "text/html", "utf-8");
        mView = getView().findViewById(R.id.View1);
        webView1.loadUrl("about:blank");
    }

    /**
     * Runs on Cal_Thread, so every view change below is posted through runOnUiThread.
     */
    public void calProcess() {
        try {
            Thread.sleep(500);
        } catch(Exception e) {
            e.printStackTrace();
            return;     // onDestroy ends the run
        }
        // The meter is reset once, after the first pause and before sampling, so the readings in
        // the loop belong to this run.
        MainActivity.Calc_Thread.resetSLM();

        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                progressDialog = ProgressDialog.show(getContext(), "", getResources().getString(R.string.ContentPD));
            }});

        // Each second the spread check runs and then the overload check; either one dismisses the
        // dialog, restores the button colour and ends the run without setting LAeq.
        for (int i=0;i<intCal;i++) {
            try {
                Thread.sleep(1000);
            } catch(Exception e) {
                e.printStackTrace();
                return;     // onDestroy ends the run
            }
            LASmax = Math.round(MainActivity.Calc_Thread.getL_SlmMax()[4]*10.0)/10.0;
            LASmin = Math.round(MainActivity.Calc_Thread.getL_SlmMin()[4]*10.0)/10.0;
            // Both ends are rounded to one decimal before the difference is taken. For example,
            // 95.3 - 89.9 = 5.4 exceeds deltadB and fails, while a spread of exactly 5.0 passes.
            DLAS = Math.round((LASmax - LASmin)*10.0)/10.0;
            if (DLAS > deltadB) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getContext(), getResources().getString(R.string.calFailure1) + " \u0394L=" + String.valueOf(DLAS) + " dB.", Toast.LENGTH_LONG).show();
                        progressDialog.dismiss();
                        btnPlayCal.setColorFilter(ContextCompat.getColor(getContext(), R.color.windowBackground));
                    }});
                return;
            }
            overload = MainActivity.Calc_Thread.getisOverload();

            if (overload) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getContext(), getResources().getString(R.string.calFailure2), Toast.LENGTH_LONG).show();
                        progressDialog.dismiss();
                        btnPlayCal.setColorFilter(ContextCompat.getColor(getContext(), R.color.windowBackground));
                    }});
                return;
            }
        }

        // Index 6 of the level array is read once, after all intCal steps, and rounded to one
        // decimal; the fab compares this value with newLAeq.
        LAeq = Math.round(MainActivity.Calc_Thread.getL_Slm()[6]*10.0)/10.0;

        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                progressDialog.dismiss();
            }});

        // These start positions put the slider at the middle of each range, 80.0 dBA or 20.0 dBA,
        // through the seek bar mapping.
        if (calMethod == 0) {
            printData = getResources().getString(R.string.infoCalComp1);
            mSeekBar.setProgress(200);
        }
        else{
            printData = getResources().getString(R.string.infoCalBackNoise1);
            mSeekBar.setProgress(50);
        }

        // Moves the highlight to the second section, removes the play button, scrolls to the
        // bottom and reveals the slider and the fab for step two.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                mView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.windowBackground));
                mView1.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
                btnPlayCal.setColorFilter(ContextCompat.getColor(getContext(), R.color.windowBackground));
                btnPlayCal.setVisibility(View.GONE);
                ScrollView_Cal.fullScroll(View.FOCUS_DOWN);
                //WebView1
                String text = String.format(textHtml, printData);
                webView1.loadData(text, "text/html", "utf-8");
                mSeekBar.setVisibility(View.VISIBLE);
                tVseekBar.setVisibility(View.VISIBLE);
                fab.show();
            }});
    }

    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onPause() {
        super.onPause();

        Log.d("CalActivity", "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d("CalActivity", "onResume");
        // The saved calibration is reloaded and reapplied each time the page resumes.
        callCalibration();
    }

    @Override
    public void onStop() {
        Log.d("CalActivity", "onStop");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A run left going would post to an activity that this page no longer has.
        if (Cal_Thread != null)
            Cal_Thread.interrupt();
    }

    /**
     * Reads every line of the calibration file and uses only the last. The text before the first
     * tab is parsed as the sensitivity and the rest becomes the label. For example, "48.3\tdate -
     * time" sets 48.3 and shows "date - time". If the file is missing, MainActivity.Mff is applied
     * and the noCal text is shown.
     */
    public void callCalibration() {
        String rSens="";
        try {
            InputStream inputStream;
            inputStream = getContext().openFileInput(MainActivity.FILENAME);
            if ( inputStream != null ) {
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream) );
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();
                List<String> listContentFile = new ArrayList<String>();
                int z = 0;
                while ( (receiveString = bufferedReader.readLine()) != null ) {
                    listContentFile.add(receiveString);
                    Log.d("Content file", listContentFile.get(z));
                    z++;
                }
                bufferedReader.close();
                inputStream.close();
                // z equals the number of lines read, so z-1 indexes the last one.
                rSens = listContentFile.get(z-1);
                double MffCal = Double.parseDouble(rSens.substring(0,rSens.indexOf("\t")));
                MainActivity.Calc_Thread.setSensitivity(MffCal);
                rSens = rSens.substring(rSens.indexOf("\t")+1);
                MainActivity.isCalibrated=true;
            }
            else{
                MainActivity.Calc_Thread.setSensitivity(MainActivity.Mff);
                rSens = getResources().getString(R.string.noCal);
                MainActivity.isCalibrated=false;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            MainActivity.Calc_Thread.setSensitivity(MainActivity.Mff); // no calibration
            rSens = getResources().getString(R.string.noCal);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The lastCal prefix is added in every case, and the same text is stored in
        // MainActivity.dateCalib.
        rSens = getResources().getString(R.string.lastCal) + rSens;
        tVlastCal.setText(rSens);
        MainActivity.dateCalib = rSens;
    }
}
