/*
 * Plots live sound levels from MainActivity.Calc_Thread as up to four scrolling curves, with
 * pause, reset, level selection and TSV export. onResume restores the selection through callConfig
 * and rebuilds the chart with initChart and resetChart. It also starts a loop that wakes every
 * MainActivity.tPrint ms and, unless paused, has printChart add one point per curve on the UI
 * thread. getDataChart fills the parallel arrays L, Lmax, Lmin, UnitL and L_isStat, indexed like
 * listSelected, and printChart draws from them. The flags isStart and isPause are shared between
 * that loop and the UI thread. Export snapshots Calc_Thread's data, requests storage permission
 * when needed, writes through ExportData and opens a share chooser.
 */
package com.ixnora.audioanalyzer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Implements OnChartGestureListener so that a single tap on the chart switches which curve's max
 * and min are drawn.
 */
public class SlmFragment extends Fragment implements OnChartGestureListener {

    /**
     * Opens the level-selection dialog; its text shows the current selection, e.g. "LAF; LAeq"
     * inside the R.string.param format.
     */
    private Button button;
    private LineChart lineChart;
    /**
     * Turns R.color.colorAccent when Calc_Thread reports an overload and stays that colour until
     * resetChart sets it back to R.color.colorPrimary, even if later reads show no overload.
     */
    private ImageView overloadView;
    private YAxis leftAxis;
    private Legend legend;
    /**
     * These are public and static, so they hold the views of the most recently created view of
     * this fragment.
     */
    public static ImageButton btnRAZ, btnPlay, btnPause;

    /**
     * isOverload mirrors Calc_Thread.getisOverload at each getDataChart. isPause keeps the print
     * loop from adding points. isStart keeps the loop alive between onResume and onPause.
     */
    private boolean isOverload, isPause, isStart;
    /**
     * The live print loop. printThread compares the current thread with this field, so only the
     * thread started by the latest onResume keeps running.
     */
    private Thread Print_Thread=null;
    private LimitLine llMax_1, llMin_1;

    /**
     * True while the statistics hint may be shown; it is cleared after the hint and restored when
     * the box is unchecked.
     */
    private boolean infoCheckBox = true;
    /**
     * idStat indexes both listSelected and statColor and picks the curve whose max and min are
     * drawn as limit lines. It stays below 4 because a selection holds at most four entries.
     */
    private int color1, color2, color3, color4, idStat=0;
    private int[] statColor;
    private CheckBox checkBoxStat;
    private  FloatingActionButton fabSlmExport;

    //Creation des listes pour les données
    private LineData data;
    /**
     * labels holds one x-axis label per point, and entries to entries4 hold the points of curves
     * one to four. resetChart recreates only as many point lists as the selection has entries.
     */
    private ArrayList<String> labels;
    private ArrayList<Entry> entries;
    private ArrayList<Entry> entries2;
    private ArrayList<Entry> entries3;
    private ArrayList<Entry> entries4;
    private ArrayList<ILineDataSet> dataSets;
    /**
     * dataset to dataset4 follow listSelected positions 0 to 3. Those past the selection's size
     * keep their old objects but are left out of dataSets.
     */
    private  LineDataSet dataset, dataset2, dataset3, dataset4;
    /**
     * listSelected is the current selection in list order, always between one and four entries
     * once the dialog rules apply.
     */
    private List<String> listSelected, listSelected2;
    /**
     * The sixteen level names offered in the dialog, in the same order as its sixteen check boxes.
     */
    private  List<String> list;

    //Variable export le fichier
    private boolean permStorageAsked=false;
    /**
     * Together with permStorageAsked above, these fields carry one export across a
     * storage-permission request. They are captured when exportData starts afresh and reused when
     * it runs again after the request.
     */
    private boolean overload;
    private String filename;
    private Calendar t0;
    private int cmpt;
    private double T;
    private ArrayList<double[]> ArrayData;
    private ArrayList<Boolean> ArrayOverload;

    private ExportData SaveData;
    private File filelocation;

    /**
     * Parallel arrays indexed like listSelected and reallocated whenever the selection changes:
     * current level, max, min, unit text, and whether max and min are real statistics. tabMax and
     * tabMin belong to the export snapshot instead.
     */
    private double L[], tabMax[], tabMin[], Lmax[], Lmin[];
    private String[] UnitL;
    private boolean[] L_isStat;
    /**
     * Number of points added since the last resetChart, which is also the x index of the newest
     * point.
     */
    private int cpt;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d("SLMActivity", "onCreateView");
        View view = inflater.inflate(R.layout.fragment_slm, container,
                false);

        lineChart = view.findViewById(R.id.chart);
        lineChart.setOnChartGestureListener(this);
        overloadView = view.findViewById(R.id.overload);

        //List boutons
        btnRAZ = view.findViewById(R.id.btnRAZ);
        btnPlay = view.findViewById(R.id.btnPlay);
        btnPause = view.findViewById(R.id.btnPause);
        checkBoxStat = view.findViewById(R.id.checkBox_stat);
        button = view.findViewById(R.id.button);
        fabSlmExport = view.findViewById(R.id.fabSlmExport);

        //Création de la liste de paramètres possibles
        list = new ArrayList<>();
        // Order matters in two places: index i labels check box i in showAlertDialog, and
        // callConfig's default picks indices 0 and 9.
        list.add(getResources().getString(R.string.LAF));
        list.add(getResources().getString(R.string.LCF));
        list.add(getResources().getString(R.string.LZF));
        list.add(getResources().getString(R.string.LAS));
        list.add(getResources().getString(R.string.LCS));
        list.add(getResources().getString(R.string.LZS));
        list.add(getResources().getString(R.string.LAI));
        list.add(getResources().getString(R.string.LCI));
        list.add(getResources().getString(R.string.LZI));
        list.add(getResources().getString(R.string.LAeq));
        list.add(getResources().getString(R.string.LCeq));
        list.add(getResources().getString(R.string.LZeq));
        list.add(getResources().getString(R.string.LAE));
        list.add(getResources().getString(R.string.LCE));
        list.add(getResources().getString(R.string.LZE));
        list.add(getResources().getString(R.string.LAex8));

        // Reset clears the chart and disables export until the next pause. isPause is left as it
        // is, so a paused chart stays at its single starting point.
        btnRAZ.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fabSlmExport.setBackgroundTintList(ContextCompat.getColorStateList(getContext(),
                        (R.color.colorButton)));
                fabSlmExport.setEnabled(false);
                resetChart();
            }
        });

        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without microphone permission the tap only asks for it. With permission, the tap
                // acts only when paused, so tapping play while running does not restart the chart.
                if(MainActivity.isPerm) {
                    if (isPause == true) {
                        isPause = false;
                        // The chart is rebuilt from Calc_Thread's freshly reset values before
                        // Calc_Thread is told to resume calculating.
                        resetChart();
                        btnPlay.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorAccent));
                        btnPause.setColorFilter(ContextCompat.getColor(getContext(), R.color.windowBackground));
                        fabSlmExport.setBackgroundTintList(ContextCompat.getColorStateList(getContext(),
                                (R.color.colorButton)));
                        fabSlmExport.setEnabled(false);
                        MainActivity.Calc_Thread.setpauseCalc(false);
                    }
                } else {
                    ((MainActivity)getActivity()).requestPermissionMic();
                }
            }
        });

        btnPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pausing stops both the point loop and Calc_Thread, and enables export of what
                // was recorded.
                isPause = true;
                btnPause.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorAccent));
                btnPlay.setColorFilter(ContextCompat.getColor(getContext(), R.color.windowBackground));
                fabSlmExport.setBackgroundTintList(ContextCompat.getColorStateList(getContext(),
                        (R.color.colorAccent)));
                fabSlmExport.setEnabled(true);
                MainActivity.Calc_Thread.setpauseCalc(true);
            }
        });

        checkBoxStat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Shows the statistics hint each time the box goes from unchecked to checked.
                if(checkBoxStat.isChecked() & infoCheckBox == true ) {
                    Toast.makeText(getContext(), getResources().getString(R.string.statInfo),
                            Toast.LENGTH_SHORT).show();
                    infoCheckBox = false;
                }

                if (!checkBoxStat.isChecked())
                    infoCheckBox = true;
            }
        });

        // One colour per curve position, used for the max and min limit lines of curve idStat.
        statColor = new int[4];
        statColor[0] = ContextCompat.getColor(getContext(), R.color.colorCurveStat1);
        statColor[1] = ContextCompat.getColor(getContext(), R.color.colorCurveStat2);
        statColor[2] = ContextCompat.getColor(getContext(), R.color.colorCurveStat3);
        statColor[3] = ContextCompat.getColor(getContext(), R.color.colorCurveStat4);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAlertDialog();
            }
        });

        fabSlmExport.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                exportData();
            }
        });

        Log.d("SLMActivity", "onCreateView end");
        return view;
    }

    /* Checks if external storage is mounted read-only */
    private static boolean isExternalStorageReadOnly() {
        String extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True only in the MEDIA_MOUNTED state, the state Android reports for external storage mounted
     * with read and write access.
     */
    private static boolean isExternalStorageAvailable() {
        String extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            return true;
        }
        return false;
    }

    /**
     * When storage permission is missing, this runs in two passes. The first pass captures the
     * data, sets permStorageAsked and requests the permission. When the fragment resumes, onResume
     * sees the flag and calls this again without recapturing. If permission is still missing on
     * that second pass, the flag is cleared and nothing is written, so the next tap starts afresh.
     * Any pass that writes or reports a storage error also clears the flag.
     */
    private void exportData() {

        // The snapshot is skipped on the retry because onResume has already called resetChart,
        // which calls Calc_Thread.resetSLM. The fields still point to what was captured at the
        // first tap.
        if (permStorageAsked == false) {
            // The name carries Calc_Thread's start time in the yyyy-MM-dd_HH-mm-ss pattern, so two
            // exports of the same run get the same file name.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
            filename = "SPL_data_" + df.format(MainActivity.Calc_Thread.getT0_Date().getTime())
                    + ".tsv";
            t0 = MainActivity.Calc_Thread.getT0_Date();
            cmpt = MainActivity.Calc_Thread.getCpt();
            T = MainActivity.Calc_Thread.getTf();
            ArrayData = MainActivity.Calc_Thread.getSaveL_Slm();
            // Taken from isOverload as last read by getDataChart, not read from Calc_Thread again.
            overload = isOverload;
            tabMax = MainActivity.Calc_Thread.getL_SlmMax();
            tabMin = MainActivity.Calc_Thread.getL_SlmMin();
        }

        if (MainActivity.ispermStorage) {
            if (isExternalStorageAvailable() && !isExternalStorageReadOnly()) {

                SaveData = new ExportData(this.getContext(),
                        filename,
                        MainActivity.df,
                        t0,
                        cmpt,
                        T,
                        ArrayData,
                        overload,
                        tabMax,
                        tabMin,
                        MainActivity.isCalibrated,
                        MainActivity.dateCalib,
                        MainActivity.Calc_Thread.getSensitivity());

                // run() is called directly, so the file is written on this thread before the share
                // intent below is built.
                SaveData.run();

                // This path must match the one ExportData writes to: filename inside the app's
                // external files directory.
                filelocation = new File(this.getContext().getExternalFilesDir(""), filename);
                Uri uri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    uri = FileProvider.getUriForFile(this.getContext(), "com.ixnora.audioanalyzer.provider", filelocation);
                } else {
                    uri = Uri.fromFile(filelocation);
                }

                // The chooser offers any app that handles ACTION_SEND. The subject is the file
                // name and the body text comes from ExportData.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("vnd.android.cursor.dir/email");
                String to[] = {""};
                intent.putExtra(Intent.EXTRA_EMAIL, to);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.putExtra(Intent.EXTRA_SUBJECT, filename);
                intent.putExtra(Intent.EXTRA_TEXT, SaveData.getmessageText());
                startActivity(Intent.createChooser(intent, getResources().getString(R.string.exportMessage)));

                permStorageAsked = false;

            } else {
                Toast.makeText(getContext(), getResources().getString(R.string.exportMesError),
                        Toast.LENGTH_LONG).show();
                permStorageAsked = false;
            }

        } else {
            // The permission is requested only once per export; a second pass that still lacks
            // permission just clears the flag.
            if (permStorageAsked == false) {
                permStorageAsked = true;
                ((MainActivity)getActivity()).requestPermissionStorage();
            } else {
                permStorageAsked = false;
            }
        }
    }

    /**
     * Pauses measurement, then waits one print period so the print loop, which checks isPause once
     * per period, has stopped adding points.
     */
    private void showAlertDialog() {

        btnPause.performClick();
        try {
            Thread.sleep(MainActivity.tPrint);
        } catch (Exception e) {
            e.printStackTrace();
        }

        final View checkBoxView = View.inflate(this.getContext(), R.layout.checkbox_select_slm, null);
        final List<CheckBox> checkboxes = new ArrayList<CheckBox>();

        // The layout supplies sixteen boxes, one per entry of list, and the loop below indexes
        // both by the same position.
        checkboxes.add(checkBoxView.findViewById(R.id.checkbox_slm1));
        checkboxes.add(checkBoxView.findViewById(R.id.checkbox_slm2));
        checkboxes.add(checkBoxView.findViewById(R.id.checkbox_slm3));
        checkboxes.add(checkBoxView.findViewById(R.id.checkbox_slm4));
        checkboxes.add(checkBoxView.findViewById(R.id.checkbox_slm5));
        checkboxes.add(checkBoxView.findViewById(R.id.checkbox_slm6));
        checkboxes.add(checkBoxView.findViewById(R.id.checkbox_slm7));
        checkboxes.add(checkBoxView.findViewById(R.id.checkbox_slm8));
        checkboxes.add(checkBoxView.findViewById(R.id.checkbox_slm9));
        checkboxes.add(checkBoxView.findViewById(R.id.checkbox_slm10));
        checkboxes.add(checkBoxView.findViewById(R.id.checkbox_slm11));
        checkboxes.add(checkBoxView.findViewById(R.id.checkbox_slm12));
        checkboxes.add(checkBoxView.findViewById(R.id.checkbox_slm13));
        checkboxes.add(checkBoxView.findViewById(R.id.checkbox_slm14));
        checkboxes.add(checkBoxView.findViewById(R.id.checkbox_slm15));
        checkboxes.add(checkBoxView.findViewById(R.id.checkbox_slm16));

        // Initial check states are set before each listener is attached, so restoring them does
        // not trigger the selection rules.
        for (int i = 0; i < list.size(); i++) {
            checkboxes.get(i).setText(list.get(i));
            for (int j = 0; j < listSelected.size(); j++) {
                if (listSelected.get(j).equals(list.get(i)))
                    checkboxes.get(i).setChecked(true);
            }

            // Keeps between one and four levels selected: a fifth check is undone and a last
            // uncheck is redone. Undoing re-enters this listener, which then rebuilds the same
            // selection. Otherwise listSelected is rebuilt from all checked boxes in list order,
            // not click order. For example, checking LAeq and then LAF gives [LAF, LAeq], so LAF
            // becomes curve 1.
            checkboxes.get(i).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                   @Override
                   public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                       if (isChecked) {
                           if (listSelected.size() > 3) {
                               buttonView.setChecked(false);
                           } else {
                               listSelected = new ArrayList<String>();

                               for (int j = 0; j < list.size(); j++) {
                                   if (checkboxes.get(j).isChecked())
                                       listSelected.add(list.get(j));
                               }
                           }

                       } else {

                           if (listSelected.size() == 1) {
                               buttonView.setChecked(true);

                           } else {
                               listSelected = new ArrayList<String>();

                               for (int j = 0; j < list.size(); j++) {
                                   if (checkboxes.get(j).isChecked())
                                       listSelected.add(list.get(j));
                               }
                           }
                       }
                   }
               }
            );
        }

        // The dialog is not cancelable, so it ends only through OK, which applies the selection
        // and restarts measurement.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getResources().getString(R.string.IndSelect))
                .setView(checkBoxView)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // Stored in MainActivity so that callConfig restores it on the next
                        // onResume.
                        MainActivity.SLMlistSelected = new ArrayList<String>(listSelected);

                        // Joins the names with "; ", e.g. [LAF, LAeq] gives "LAF; LAeq". The
                        // selection is never empty here because the last box cannot be unchecked.
                        String selectionText = "";
                        for (int i = 0; i < listSelected.size()-1; i++)
                            selectionText += listSelected.get(i) + "; ";
                        selectionText += listSelected.get(listSelected.size()-1);

                        button.setText(getResources().getString(R.string.param, selectionText));

                        //Réinitialise les tableaux
                        L = new double[listSelected.size()];
                        Lmax = new double[listSelected.size()];
                        Lmin = new double[listSelected.size()];
                        UnitL = new String[listSelected.size()];
                        L_isStat = new boolean[listSelected.size()];

                        // The statistics go to the first curve of the new selection.
                        idStat = 0;
                        MainActivity.SLMidStat = idStat;

                        // Measurement was paused by showAlertDialog, so with microphone permission
                        // play takes its paused branch. It unpauses, and resetChart builds
                        // datasets for the new selection.
                        btnPlay.performClick();
                        dialog.cancel();
                    }
                })
                .show();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Ends the print loop after its current sleep. onResume starts a new thread, and a loop
        // that is no longer Print_Thread ends too.
        isStart = false;
        Log.d("SlmActivity", "onPause");
    }
    @Override
    public void onResume() {
        super.onResume();

            // isStart must be true before the loop thread starts, or the loop's first check would
            // end it at once. The page always resumes paused, with export enabled.
            isStart = true;
            isPause = true;

            btnPause.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorAccent));
            btnPlay.setColorFilter(ContextCompat.getColor(getContext(), R.color.windowBackground));
            fabSlmExport.setBackgroundTintList(ContextCompat.getColorStateList(getContext(),
                    (R.color.colorAccent)));
            fabSlmExport.setEnabled(true);

            callConfig();

            // Started before initChart and resetChart. Its first point comes only after one tPrint
            // sleep, and only once isPause is cleared.
            Print_Thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    printThread();
                }
            }, "Print Display Thread");
            Print_Thread.start();

            // resetChart relies on listSelected and the arrays that callConfig set up above, and
            // waits for Calc_Thread's first values.
            initChart();
            resetChart();

            // On a normal resume with MainActivity.StartPage at 0, measurement starts at once if
            // microphone permission is held, or permission is requested if it has not been asked
            // yet. A resume that follows exportData's storage request continues the export
            // instead.
            if (!permStorageAsked) {
                if (MainActivity.StartPage == 0 & MainActivity.isPerm)
                    btnPlay.performClick();
                else if (MainActivity.StartPage == 0 & !MainActivity.permMicAsked)
                    ((MainActivity)getActivity()).requestPermissionMic();
            } else
                exportData();

        Log.d("SlmActivity", "onResume");
    }

    @Override
    public void onStop() {
        Log.d("SlmActivity", "onStop");
        super.onStop();
    }

    public void callConfig() {

        // Restores the statistics curve and the selection stored in MainActivity by the dialog or
        // a tap, so they survive the fragment being paused.
        idStat = MainActivity.SLMidStat;

        listSelected = new ArrayList<String>();
        // With nothing stored yet, the default is the strings of R.string.LAF and R.string.LAeq,
        // list indices 0 and 9.
        if (MainActivity.SLMlistSelected == null) {
            listSelected.add(list.get(0));
            listSelected.add(list.get(9));

            //Réinitialise les tableaux
            L = new double[2];
            Lmax = new double[2];
            Lmin = new double[2];
            UnitL = new String[2];
            L_isStat = new boolean[2];

        } else {
            listSelected = new ArrayList<String>(MainActivity.SLMlistSelected);

            //Réinitialise les tableaux
            L = new double[listSelected.size()];
            Lmax = new double[listSelected.size()];
            Lmin = new double[listSelected.size()];
            UnitL = new String[listSelected.size()];
            L_isStat = new boolean[listSelected.size()];
        }

        // Builds the same "; "-joined button text as the dialog's OK handler.
        String selectionText = "";
        for (int i = 0; i < listSelected.size() - 1; i++)
            selectionText += listSelected.get(i) + "; ";
        selectionText += listSelected.get(listSelected.size() - 1);

        button.setText(getResources().getString(R.string.param, selectionText));

    }

    /**
     * Lets a caller stop or allow new points without changing Calc_Thread's pause state or the
     * button colours.
     */
    public void setPauseChart(boolean pause) {
        isPause = pause;
    }

    public void onResumeChart() {
        synchronized (mPauseLock) {
            mPauseLock.notify();
        }
    }

    private final Object mPauseLock = new Object(); // Object used for locking/signaling

    /**
     * Runs on Print_Thread. Each period it sleeps tPrint ms, then either posts a new point through
     * printChart or, while paused, enables zooming so the frozen chart can be inspected.
     */
    public void printThread () {

        // isStart alone is not enough: a pause and resume within one sleep sets it true again. The
        // identity test then stops the old loop, so only one thread adds points.
        while (isStart && Thread.currentThread() == Print_Thread) {
            try {
                Thread.sleep(MainActivity.tPrint);
            } catch (Exception e) {
                e.printStackTrace();
            }


            // When onPause lands during the sleep, no further point is drawn, as the page may be
            // gone by then.
            if (isPause == false && isStart) {

                printChart();

            } else {
                // resetChart turns scaling off again when a live run restarts.
                lineChart.setScaleEnabled(true);
            }
        }
    }

    /**
     * Both y axes span the same fixed range, from 20 to 120.
     */
    public void initChart(){

        XAxis xAxis = lineChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        // Shows every twentieth x label; with labels of cpt/10 seconds that reads 0 s, 2 s, 4 s
        // and so on.
        xAxis.setLabelsToSkip(19);

        leftAxis = lineChart.getAxisLeft();
        leftAxis.setAxisMaxValue(120f);
        leftAxis.setAxisMinValue(20f);

        YAxis rightAxis = lineChart.getAxisRight();
        rightAxis.setAxisMaxValue(120f);
        rightAxis.setAxisMinValue(20f);

        lineChart.setDescription("");
        lineChart.setDrawBorders(true);

        lineChart.setHighlightPerTapEnabled(false);
        lineChart.setHighlightPerDragEnabled(false);
    }

    /**
     * Clears the overload indicator and Calc_Thread's levels, waits for fresh values, then
     * rebuilds the datasets with one starting point per selected curve at x index 0. It holds the
     * calling thread for 100 ms, then until Calc_Thread.getCpt is above zero; without microphone
     * permission that second wait is skipped.
     */
    public void resetChart() {

        //Réinitialisation variable dépassement
        isOverload = false;
        getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            overloadView.setColorFilter(ContextCompat.getColor(getContext(),
                                                    R.color.colorPrimary));
                                        }
                                    }
        );

        MainActivity.Calc_Thread.resetSLM();

        try {
            Thread.sleep(100);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only as many point lists as there are selected curves are recreated.
        entries = new ArrayList<>();
        if (listSelected.size() >= 2)
            entries2 = new ArrayList<>();
        if (listSelected.size() >= 3)
            entries3 = new ArrayList<>();
        if (listSelected.size() >= 4)
            entries4 = new ArrayList<>();

        labels = new ArrayList<>();

        while(MainActivity.Calc_Thread.getCpt() <= 0 && (MainActivity.isPerm)) {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Fills L with the first values; each curve starts at x index 0, matching the "0 s" label
        // added below.
        getDataChart();

        entries.add(new Entry((float) L[0], 0));
        if (listSelected.size() >= 2)
            entries2.add(new Entry((float) L[1], 0));
        if (listSelected.size() >= 3)
            entries3.add(new Entry((float) L[2], 0));
        if (listSelected.size() >= 4)
            entries4.add(new Entry((float) L[3], 0));

        dataset = new LineDataSet(entries, listSelected.get(0));
        if (listSelected.size() >= 2)
            dataset2 = new LineDataSet(entries2, listSelected.get(1));
        if (listSelected.size() >= 3)
            dataset3 = new LineDataSet(entries3, listSelected.get(2));
        if (listSelected.size() >= 4)
            dataset4 = new LineDataSet(entries4, listSelected.get(3));

        // dataSets follows listSelected order, so position 0 gets R.color.colorCurve1, position 1
        // colorCurve2, and so on, and the legend follows the same order.
        dataSets = new ArrayList<>();
        dataSets.add(dataset);
        if (listSelected.size() >= 2)
            dataSets.add(dataset2);
        if (listSelected.size() >= 3)
            dataSets.add(dataset3);
        if (listSelected.size() >= 4)
            dataSets.add(dataset4);

        dataset.setDrawFilled(false);
        dataset.setDrawCircles(false);
        dataset.setDrawValues(false);
        dataset.setColor(ContextCompat.getColor(getContext(), R.color.colorCurve1));
        dataset.setFillColor(ContextCompat.getColor(getContext(), R.color.colorCurveFill1));

        if (listSelected.size() >= 2) {
            dataset2.setDrawFilled(false);
            dataset2.setDrawCircles(false);
            dataset2.setDrawValues(false);
            dataset2.setColor(ContextCompat.getColor(getContext(), R.color.colorCurve2));
            dataset2.setFillColor(ContextCompat.getColor(getContext(), R.color.colorCurveFill2));
        }

        if (listSelected.size() >= 3) {
            dataset3.setDrawFilled(false);
            dataset3.setDrawCircles(false);
            dataset3.setDrawValues(false);
            dataset3.setColor(ContextCompat.getColor(getContext(), R.color.colorCurve3));
            dataset3.setFillColor(ContextCompat.getColor(getContext(), R.color.colorCurveFill3));
        }

        if (listSelected.size() >= 4) {
            dataset4.setDrawFilled(false);
            dataset4.setDrawCircles(false);
            dataset4.setDrawValues(false);
            dataset4.setColor(ContextCompat.getColor(getContext(), R.color.colorCurve4));
            dataset4.setFillColor(ContextCompat.getColor(getContext(), R.color.colorCurveFill4));

        }

        labels.add("0 s");

        // cpt restarts so the next printChart adds x index 1, the position of the second label.
        cpt = 0;

        data = new LineData(labels, dataSets);
        lineChart.setData(data);
        data.notifyDataChanged();

        legend = lineChart.getLegend();
        // Drops the previous custom legend so notifyDataSetChanged derives colours from the new
        // datasets; printChart reuses those colours.
        legend.resetCustom();
        lineChart.notifyDataSetChanged();
        legend.setForm(Legend.LegendForm.CIRCLE);
        legend.setTextSize(15f);
        legend.setWordWrapEnabled(true);
        legend.setPosition(Legend.LegendPosition.BELOW_CHART_CENTER);

        // Scaling is off during live display, and fitScreen clears any zoom left over from a
        // paused inspection.
        lineChart.setScaleEnabled(false);
        lineChart.fitScreen();

        // Removes statistics lines from the previous run; printChart redraws them at every point.
        leftAxis.removeAllLimitLines();
        //Fin de l'initialisation du graph
    }

    public void getDataChart() {

        // Overwritten on every call, but printChart only lights the indicator when it is true, so
        // one overloaded read keeps the indicator lit until resetChart.
        isOverload = MainActivity.Calc_Thread.getisOverload();

        for (int i = 0; i < listSelected.size(); i++) {

            switch (listSelected.get(i)) {
                case "LAF":
                    L[i] = MainActivity.Calc_Thread.getL_Slm()[7];
                    Lmax[i] = MainActivity.Calc_Thread.getL_SlmMax()[3];
                    Lmin[i] = MainActivity.Calc_Thread.getL_SlmMin()[3];
                    UnitL[i] = "dBA";
                    L_isStat[i] = true;
                    break;
                case "LCF":
                    L[i] = MainActivity.Calc_Thread.getL_Slm()[12];
                    Lmax[i] = MainActivity.Calc_Thread.getL_SlmMax()[6];
                    Lmin[i] = MainActivity.Calc_Thread.getL_SlmMin()[6];
                    UnitL[i] = "dBC";
                    L_isStat[i] = true;
                    break;
                case "LZF":
                    L[i] = MainActivity.Calc_Thread.getL_Slm()[2];
                    Lmax[i] = MainActivity.Calc_Thread.getL_SlmMax()[0];
                    Lmin[i] = MainActivity.Calc_Thread.getL_SlmMin()[0];
                    UnitL[i] = "dB";
                    L_isStat[i] = true;
                    break;
                case "LAS":
                    L[i] = MainActivity.Calc_Thread.getL_Slm()[8];
                    Lmax[i] = MainActivity.Calc_Thread.getL_SlmMax()[4];
                    Lmin[i] = MainActivity.Calc_Thread.getL_SlmMin()[4];
                    UnitL[i] = "dBA";
                    L_isStat[i] = true;
                    break;
                case "LCS":
                    L[i] = MainActivity.Calc_Thread.getL_Slm()[13];
                    Lmax[i] = MainActivity.Calc_Thread.getL_SlmMax()[7];
                    Lmin[i] = MainActivity.Calc_Thread.getL_SlmMin()[7];
                    UnitL[i] = "dBC";
                    L_isStat[i] = true;
                    break;
                case "LZS":
                    L[i] = MainActivity.Calc_Thread.getL_Slm()[3];
                    Lmax[i] = MainActivity.Calc_Thread.getL_SlmMax()[1];
                    Lmin[i] = MainActivity.Calc_Thread.getL_SlmMin()[1];
                    UnitL[i] = "dB";
                    L_isStat[i] = true;
                    break;
                case "LAI":
                    L[i] = MainActivity.Calc_Thread.getL_Slm()[9];
                    Lmax[i] = MainActivity.Calc_Thread.getL_SlmMax()[5];
                    Lmin[i] = MainActivity.Calc_Thread.getL_SlmMin()[5];
                    UnitL[i] = "dBA";
                    L_isStat[i] = true;
                    break;
                case "LCI":
                    L[i] = MainActivity.Calc_Thread.getL_Slm()[14];
                    Lmax[i] = MainActivity.Calc_Thread.getL_SlmMax()[8];
                    Lmin[i] = MainActivity.Calc_Thread.getL_SlmMin()[8];
                    UnitL[i] = "dBC";
                    L_isStat[i] = true;
                    break;
                case "LZI":
                    L[i] = MainActivity.Calc_Thread.getL_Slm()[4];
                    Lmax[i] = MainActivity.Calc_Thread.getL_SlmMax()[2];
                    Lmin[i] = MainActivity.Calc_Thread.getL_SlmMin()[2];
                    UnitL[i] = "dB";
                    L_isStat[i] = true;
                    break;
                case "LAeq":
                    L[i] = MainActivity.Calc_Thread.getL_Slm()[6];
                    Lmax[i] = 200;
                    Lmin[i] = 0;
                    UnitL[i] = "dBA";
                    L_isStat[i] = false;
                    break;
                case "LCeq":
                    L[i] = MainActivity.Calc_Thread.getL_Slm()[11];
                    Lmax[i] = 200;
                    Lmin[i] = 0;
                    UnitL[i] = "dBC";
                    L_isStat[i] = false;
                    break;
                case "LZeq":
                    L[i] = MainActivity.Calc_Thread.getL_Slm()[1];
                    Lmax[i] = 200;
                    Lmin[i] = 0;
                    UnitL[i] = "dB";
                    L_isStat[i] = false;
                    break;
                case "LAE":
                    L[i] = MainActivity.Calc_Thread.getL_Slm()[5];
                    Lmax[i] = 200;
                    Lmin[i] = 0;
                    UnitL[i] = "dBA";
                    L_isStat[i] = false;
                    break;
                case "LCE":
                    L[i] = MainActivity.Calc_Thread.getL_Slm()[10];
                    Lmax[i] = 200;
                    Lmin[i] = 0;
                    UnitL[i] = "dBC";
                    L_isStat[i] = false;
                    break;
                case "LZE":
                    L[i] = MainActivity.Calc_Thread.getL_Slm()[0];
                    Lmax[i] = 200;
                    Lmin[i] = 0;
                    UnitL[i] = "dB";
                    L_isStat[i] = false;
                    break;
                case "LEP,d":
                    L[i] = MainActivity.Calc_Thread.getL_Slm()[15];
                    Lmax[i] = 200;
                    Lmin[i] = 0;
                    UnitL[i] = "dBA";
                    L_isStat[i] = false;
                    break;
            }
        }
    }

    /**
     * Called from the print loop. All chart work is posted to the UI thread because Android views
     * may only be changed from that thread.
     */
    public void printChart() {

        getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            // cpt grows by one per call, so the nth point sits at
                                            // x index n, next to label n.
                                            cpt++;

                                            getDataChart();

                                            if (isOverload)
                                                overloadView.setColorFilter(ContextCompat.getColor(getContext(),
                                                        R.color.colorAccent));

                                            dataset.addEntry(new Entry((float) L[0], cpt));
                                            if (listSelected.size() >= 2)
                                                dataset2.addEntry(new Entry((float) L[1], cpt));
                                            if (listSelected.size() >= 3)
                                                dataset3.addEntry(new Entry((float) L[2], cpt));
                                            if (listSelected.size() >= 4)
                                                dataset4.addEntry(new Entry((float) L[3], cpt));

                                            // Integer division: cpt 10 to 19 give "1 s", and 25
                                            // gives "2 s".
                                            labels.add(String.valueOf(cpt / 10) + " s");

                                            // Limit lines are rebuilt at every point, so they
                                            // follow the latest Lmax and Lmin and disappear once
                                            // the box is unchecked.
                                            leftAxis.removeAllLimitLines();

                                            if (checkBoxStat.isChecked()) {

                                                // When the curve at idStat is an eq, E or LEP,d
                                                // level, these lines sit at 200 and 0, outside the
                                                // 20 to 120 axis range.
                                                llMax_1 = new LimitLine((float) Lmax[idStat],
                                                        listSelected.get(idStat) + "max : "
                                                                + MainActivity.df.format(Lmax[idStat])
                                                                + " " + UnitL[idStat]);
                                                llMax_1.setTextSize(10f);
                                                llMax_1.setTextColor(statColor[idStat]);
                                                llMax_1.setLineColor(statColor[idStat]);
                                                llMax_1.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_TOP);

                                                leftAxis.addLimitLine(llMax_1);

                                                llMin_1 = new LimitLine((float) Lmin[idStat],
                                                        listSelected.get(idStat) + "min : "
                                                                + MainActivity.df.format(Lmin[idStat])
                                                                + " " + UnitL[idStat]);
                                                llMin_1.setTextSize(10f);
                                                llMin_1.setTextColor(statColor[idStat]);
                                                llMin_1.setLineColor(statColor[idStat]);
                                                llMin_1.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_TOP);

                                                leftAxis.addLimitLine(llMin_1);

                                            }

                                            if (listSelected.size() == 1) {
                                                // The custom legend puts each curve's current value
                                                // in its label, e.g. "LAF: " followed by
                                                // df.format(L[0]) and " dBA". The four branches
                                                // differ only in how many curves they list.
                                                legend.setCustom(legend.getColors(),
                                                        new String[]{listSelected.get(0) + ": "
                                                                + MainActivity.df.format(L[0]) + " " + UnitL[0],

                                                        });
                                            }

                                            if (listSelected.size() == 2) {
                                                legend.setCustom(legend.getColors(),
                                                        new String[]{listSelected.get(0) + ": "
                                                                + MainActivity.df.format(L[0]) + " " + UnitL[0],

                                                                listSelected.get(1) + ": "
                                                                        + MainActivity.df.format(L[1]) + " " + UnitL[1],

                                                        });
                                            }

                                            if (listSelected.size() == 3) {
                                                legend.setCustom(legend.getColors(),
                                                        new String[]{listSelected.get(0) + ": "
                                                                + MainActivity.df.format(L[0]) + " " + UnitL[0],

                                                                listSelected.get(1) + ": "
                                                                        + MainActivity.df.format(L[1]) + " " + UnitL[1],

                                                                listSelected.get(2) + ": "
                                                                        + MainActivity.df.format(L[2]) + " " + UnitL[2],

                                                        });
                                            }

                                            if (listSelected.size() == 4) {
                                                legend.setCustom(legend.getColors(),
                                                        new String[]{listSelected.get(0) + ": "
                                                                + MainActivity.df.format(L[0]) + " " + UnitL[0],

                                                                listSelected.get(1) + ": "
                                                                        + MainActivity.df.format(L[1]) + " " + UnitL[1],

                                                                listSelected.get(2) + ": "
                                                                        + MainActivity.df.format(L[2]) + " " + UnitL[2],

                                                                listSelected.get(3) + ": "
                                                                        + MainActivity.df.format(L[3]) + " " + UnitL[3],

                                                        });
                                            }

                                            // Limits the view to 100 x positions and scrolls to
                                            // the newest point. For example, when cpt reaches 150
                                            // there are 151 labels, so the view starts at x 50.
                                            data.notifyDataChanged();
                                            lineChart.notifyDataSetChanged();
                                            lineChart.setVisibleXRangeMaximum(100);
                                            lineChart.moveViewToX(data.getXValCount() - 101);
                                            lineChart.invalidate();
                                        }
                                    }
        );
    }

    /**
     * The gesture callbacks other than onChartSingleTapped only log.
     */
    @Override
    public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
        Log.i("Gesture", "START");
    }

    @Override
    public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
        Log.i("Gesture", "END");
    }

    @Override
    public void onChartLongPressed(MotionEvent me) {
        Log.i("LongPress", "Chart longpressed.");
    }

    @Override
    public void onChartDoubleTapped(MotionEvent me) {
        Log.i("DoubleTap", "Chart double-tapped.");
    }

    /**
     * Moves idStat to the next curve whose L_isStat is true, wrapping around; index 0 ends the
     * search whatever its flag. With [LAF, LAeq, LAS], a tap from 0 skips LAeq and lands on 2, and
     * the next tap returns to 0. The result is stored in MainActivity for callConfig.
     */
    @Override
    public void onChartSingleTapped(MotionEvent me) {
        Log.i("SingleTap", "Chart single-tapped.");

        idStat++;
        idStat = idStat % listSelected.size();

        while (L_isStat[idStat] == false && idStat != 0) {
            idStat++;
            idStat = idStat % listSelected.size();
        }

        MainActivity.SLMidStat = idStat;
    }

    @Override
    public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {
        Log.i("Fling", "Chart flinged. VeloX: " + velocityX + ", VeloY: " + velocityY);
    }

    @Override
    public void onChartScale(MotionEvent me, float scaleX, float scaleY) {
        Log.i("Scale / Zoom", "ScaleX: " + scaleX + ", ScaleY: " + scaleY);
    }

    @Override
    public void onChartTranslate(MotionEvent me, float dX, float dY) {
        Log.i("Translate / Move", "dX: " + dX + ", dY: " + dY);
    }
}
