/*
 * Shows a live bar chart of per-band sound levels and a global level, read from the calculation
 * thread held by MainActivity, along with an elapsed-time display and a blinking overload
 * indicator. Three spinners choose the band set, the frequency weighting and the time weighting.
 * Each choice is pushed to the calculation thread and then rebuilds the chart through the reset
 * button's click. onResume starts two loops: one polls levels every MainActivity.tPrint ms and
 * redraws on the UI thread while not paused, and the other drives the indicator in 500 ms steps.
 * Pausing enables export, which captures the results, writes them to a ".tsv" file and offers it
 * through an email share chooser, possibly across a storage permission request that re-enters
 * through onResume.
 */
package com.ixnora.audioanalyzer;

import android.content.Context;
import android.content.Intent;
import android.graphics.ColorFilter;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class FiltersFragment extends Fragment implements OnChartGestureListener, AdapterView.OnItemSelectedListener {

        /**
         * Milliseconds since startTime, written by the print loop and read by its UI runnable to
         * fill the hh:mm:ss timer.
         */
        private long currentTime;
        private long startTime;
        private ImageView imageViewTimer;
        private TextView tViewTimer;
        /**
         * Hours, minutes and seconds, each zero-padded to two digits; an hour count above 99
         * simply prints more digits.
         */
        private static final String formatTimer = "%02d:%02d:%02d";

        private ImageView overloadView;
        private ColorFilter currentFilter;

        /**
         * The fields from here to t0 hold an export snapshot taken by exportData on its first
         * call, so an export finished after a permission request uses the values captured at click
         * time.
         */
        private int cmpt;
        private double T;
        private boolean overload;
        private ArrayList<double[]> ArrayData;
        private String FweighSave;
        private String TweightSave;
        private String Wsave;
        private double[] tabMax;
        private double[] tabMin;
        private Calendar t0;
        private ExportData SaveData;
        private String filename;
        /**
         * True from the moment storage permission is requested until the next exportData call;
         * while it is set, onResume resumes the export instead of auto-starting measurement.
         */
        private boolean permStorageAsked = false;

        /**
         * Latest overload flag, copied from the calculation thread by printChart; read by the
         * indicator loop and by exportData, and cleared by resetChart.
         */
        private boolean isOverload;
        private ArrayList<Boolean> ArrayOverload;

        /**
         * Number of band bars; the chart holds nbrFilters + 2 entries: the bands, a spacer at
         * index nbrFilters and the global bar at nbrFilters + 1.
         */
        private int nbrFilters;
        private Spinner filSpinner1;
        private Spinner filSpinner;
        private Spinner filSpinner2;
        /**
         * Suffix shown after "dB" in the marker text: "A", "C" or empty, set by
         * callConfigFreqWeighting.
         */
        private String W = "A";
        private int filWeight = 0;

        private BarData data;
        private BarDataSet dataset;
        private ArrayList<String> xAxisLabel;
        private ArrayList<BarEntry> entries;
        private BarChart BChart;

        private String[] FreqB3;
        private String[] FreqB1;
        private boolean isStart;
        private boolean isPause;
        public static ImageButton btnRAZFil;
        public static ImageButton btnPlayFil;
        public static ImageButton btnPauseFil;
        private FloatingActionButton fabFilterExport;

        /**
         * Levels from the calculation thread; indices 0 to nbrFilters - 1 are bands, and index
         * nbrFilters is the global level, as printChart reads them.
         */
        private double[] L_Filters;
        /**
         * Band set index captured at reset: 0 selects FreqB3 labels and 1 selects FreqB1; only
         * these two values produce band labels.
         */
        private int BnFilter;
        /**
         * Current loop threads; each loop compares itself to these and stops once a later resume
         * has replaced it.
         */
        private Thread Print_Thread = null;
        private Thread PrintRT_Thread = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("FiltersActivity", "onCreateView");
        // All three spinners share this fragment as listener, and onItemSelected tells them apart
        // by view id.
        View rootView = inflater.inflate(R.layout.fragment_fil, container, false);

        // Band frequency labels and band filter List
        FreqB3 = getResources().getStringArray(R.array.fil_freqb3_array);
        FreqB1 = getResources().getStringArray(R.array.fil_freqb1_array);

        filSpinner1 = rootView.findViewById(R.id.fil_spinner1);
        ArrayAdapter<CharSequence> filAdapter1 = ArrayAdapter.createFromResource(getContext(),
                R.array.fil_n_array, android.R.layout.simple_spinner_item);
        filAdapter1.setDropDownViewResource(R.layout.spinner_item_layout);
        filSpinner1.setAdapter(filAdapter1);
        filSpinner1.setOnItemSelectedListener(this);

        // Frequency Weighting List
        filSpinner = rootView.findViewById(R.id.fil_spinner);
        ArrayAdapter<CharSequence> filAdapter = ArrayAdapter.createFromResource(getContext(),
                R.array.fil_array, android.R.layout.simple_spinner_item);
        filAdapter.setDropDownViewResource(R.layout.spinner_item_layout);
        filSpinner.setAdapter(filAdapter);
        filSpinner.setOnItemSelectedListener(this);

        // Time weighting List
        filSpinner2 = rootView.findViewById(R.id.fil_spinner2);
        ArrayAdapter<CharSequence> filAdapter2 = ArrayAdapter.createFromResource(getContext(),
                R.array.fil_time_array, android.R.layout.simple_spinner_item);
        filAdapter2.setDropDownViewResource(R.layout.spinner_item_layout);
        filSpinner2.setAdapter(filAdapter2);
        filSpinner2.setOnItemSelectedListener(this);

        // Timer View
        imageViewTimer = rootView.findViewById(R.id.imageViewTimer);
        tViewTimer = rootView.findViewById(R.id.tViewTimer);

        // Overload View
        overloadView = rootView.findViewById(R.id.overloadFil);

        // Graphic View
        BChart = rootView.findViewById(R.id.Barchart);
        BChart.setOnChartGestureListener(this);

        btnRAZFil = rootView.findViewById(R.id.btnRAZFil);
        btnPlayFil = rootView.findViewById(R.id.btnPlayFil);
        btnPauseFil = rootView.findViewById(R.id.btnPauseFil);
        fabFilterExport = rootView.findViewById(R.id.fabFilterExport);

        // Disables export, rebuilds the chart from fresh calculation state and restarts the timer
        // origin; onItemSelected also runs this through performClick.
        btnRAZFil.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                fabFilterExport.setBackgroundTintList(ContextCompat.getColorStateList(getContext(), R.color.colorButton));
                fabFilterExport.setEnabled(false);
                resetChart();
                startTime = System.currentTimeMillis();
            }
        });

        // Acts only when paused, so a second tap while running does nothing; without mic
        // permission it asks for it instead.
        btnPlayFil.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(MainActivity.isPerm) {
                    if(isPause) {
                        isPause = false;
                        // The chart and calculation state are reset before calculation is
                        // unpaused, and startTime is set last, so the timer counts from this
                        // start.
                        resetChart();
                        btnPlayFil.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorAccent));
                        btnPauseFil.setColorFilter(ContextCompat.getColor(getContext(), R.color.windowBackground));
                        fabFilterExport.setBackgroundTintList(ContextCompat.getColorStateList(getContext(), R.color.colorButton));
                        fabFilterExport.setEnabled(false);
                        MainActivity.Calc_Thread.setpauseCalc(false);
                        startTime = System.currentTimeMillis();
                    }
                } else {
                    ((MainActivity) getActivity()).requestPermissionMic();
                }
            }
        });

        // Stops the print loop from redrawing, so the chart keeps its last values, and makes
        // export available.
        btnPauseFil.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                isPause = true;
                btnPauseFil.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorAccent));
                btnPlayFil.setColorFilter(ContextCompat.getColor(getContext(), R.color.windowBackground));
                fabFilterExport.setBackgroundTintList(ContextCompat.getColorStateList(getContext(), R.color.colorAccent));
                fabFilterExport.setEnabled(true);
                MainActivity.Calc_Thread.setpauseCalc(true);
            }
        });

        fabFilterExport.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                exportData();
            }
        });

        return rootView;
    }

    /* Checks if external storage is mounted read-only */
    private static boolean isExternalStorageReadOnly() {
        String extStorageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState);
    }

    /* Checks if external storage is mounted for read and write */
    private static boolean isExternalStorageAvailable() {
        String extStorageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(extStorageState);
    }

    /**
     * Export runs in two phases: the snapshot is skipped when re-entered after a permission
     * request, so the values from the original click are reused.
     */
    private void exportData() {
        if (!permStorageAsked) {
            // The name is built from the calculation thread's start date formatted as
            // year-month-day_hour-minute-second, so two exports of the same run share a name.
            filename = "Spectrum_data_" + (new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss")).format(MainActivity.Calc_Thread.getT0_Date().getTime()) + ".tsv";
            t0 = MainActivity.Calc_Thread.getT0_Date();
            cmpt = MainActivity.Calc_Thread.getCpt();
            T = MainActivity.Calc_Thread.getTf();
            ArrayData = MainActivity.Calc_Thread.getSaveLBn_Filter();
            overload = isOverload;
            tabMax = MainActivity.Calc_Thread.getL_SlmMax();
            tabMin = MainActivity.Calc_Thread.getL_SlmMin();
            FweighSave = filSpinner.getSelectedItem().toString();
            TweightSave = filSpinner2.getSelectedItem().toString();
            Wsave = W;
        }

        // Without storage permission, the first call sets permStorageAsked and requests it;
        // onResume after the dialog calls back in, and if permission is still missing the second
        // call only clears the flag.
        if (MainActivity.ispermStorage) {
            if (isExternalStorageAvailable() && !isExternalStorageReadOnly()) {
                // ExportData.run() is called directly, so the data is produced on the calling
                // thread before the share intent is built.
                SaveData = new ExportData(getContext(), filename, MainActivity.df, t0, cmpt, T, ArrayData,
                                            overload, FweighSave, TweightSave, Wsave, MainActivity.isCalibrated,
                                            MainActivity.dateCalib, MainActivity.Calc_Thread.getSensitivity());
                SaveData.run();

                // Email send
                File filelocation = new File(getContext().getExternalFilesDir(""), filename);

                Uri path;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    path = FileProvider.getUriForFile(getContext(), "com.ixnora.audioanalyzer.provider", filelocation);
                } else {
                    path = Uri.fromFile(filelocation);
                }

                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("vnd.android.cursor.dir/email");

                // A single empty recipient leaves the address for the user to fill in the mail
                // app.
                String to[] = {""};
                emailIntent.putExtra(Intent.EXTRA_EMAIL, to);
                // The intent does not have a URI, so add it as an extra:
                emailIntent.putExtra(Intent.EXTRA_STREAM, path);
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, filename);
                emailIntent.putExtra(Intent.EXTRA_TEXT, SaveData.getmessageText());

                startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.exportMessage)));
                // Clearing the flag lets the next onResume auto-start as usual instead of
                // exporting again.
                permStorageAsked = false;

            } else {
                Toast.makeText(getContext(), getResources().getString(R.string.exportMesError), Toast.LENGTH_LONG).show();
                permStorageAsked = false;
            }

        } else {
            if (!permStorageAsked) {
                permStorageAsked = true;
                ((MainActivity) getActivity()).requestPermissionStorage();
            } else {
                permStorageAsked = false;
            }
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // Clearing isStart ends both loops at their next check, and isPause stops any redraw
        // before that.
        isStart = false;
        isPause = true;
        Log.d("FiltersActivity", "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("FiltersActivity", "onResume");
        // isStart must be true before the threads start, or both loops exit at once. Each resume
        // starts a new pair of threads, and onPause ends them by clearing isStart. A pair from an
        // earlier resume that has not seen the pause yet ends too, as it is no longer current.
        isStart = true;
        // Resumes in the paused state, with export enabled; isPause is set before the threads
        // start, so the print loop idles until Play runs resetChart and creates the chart entries.
        btnPauseFil.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorAccent));
        btnPlayFil.setColorFilter(ContextCompat.getColor(getContext(), R.color.windowBackground));
        fabFilterExport.setBackgroundTintList(ContextCompat.getColorStateList(getContext(), R.color.colorAccent));
        fabFilterExport.setEnabled(true);
        isPause = true;
        Print_Thread = new Thread(new Runnable() {
            public void run() {
                printThread();
            }
        }, "Print Display Thread");
        Print_Thread.start();
        PrintRT_Thread = new Thread(new Runnable() {
            public void run() {
                printRealTime();
            }
        }, "Print DReal Time Thread");
        PrintRT_Thread.start();
        // Axis and marker setup is applied on each resume; callConfig then pushes the stored
        // spinner positions back into the calculation thread.
        initChart();
        callConfig();
        // A pending storage request means this resume follows the permission dialog, so the export
        // continues; otherwise it auto-starts only when StartPage is 1 and the mic is allowed, or
        // asks for the mic once.
        if(!permStorageAsked) {
            if((MainActivity.StartPage == 1) & MainActivity.isPerm) {
                btnPlayFil.performClick();
            } else if(!MainActivity.permMicAsked & (MainActivity.StartPage == 1)) {
                ((MainActivity) getActivity()).requestPermissionMic();
            }
        } else {
            exportData();
        }
    }


    @Override
    public void onStop() {
        Log.d("FiltersActivity", "onStop");
        super.onStop();
    }

    /**
     * The order is band set, then frequency weighting, then time weighting, each read from
     * MainActivity's static selections.
     */
    public void callConfig() {
        callConfigBnFilter(MainActivity.BnFilter);
        callConfigFreqWeighting(MainActivity.BnFW);
        callConfigTimeWeighting(MainActivity.BnTW);
    }

    /**
     * Sleeps tPrint ms each pass, then updates the timer and chart only when not paused; the
     * thread check ends a loop replaced by a later resume.
     */
    public void printThread() {
        while(isStart && Thread.currentThread() == Print_Thread) {
            try {Thread.sleep(MainActivity.tPrint);} catch (Exception e) {e.printStackTrace();}
            if(!isPause) {
                currentTime = System.currentTimeMillis() - startTime;
                printChart();
            }
        }
    }

    /**
     * Levels and the overload flag are read on the background thread, and the chart entries are
     * only written inside the UI runnable.
     */
    public void printChart() {

        L_Filters = MainActivity.Calc_Thread.getLBn_Filters();
        isOverload = MainActivity.Calc_Thread.getisOverload();

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Example: currentTime 3725000 ms is 3725 s, giving 1 hour, 125 % 60... that is
                // 3725 % 3600 = 125, then 125 / 60 = 2 minutes, and 3725 % 60 = 5 seconds, so
                // "01:02:05".
                tViewTimer.setText(String.format(formatTimer,
                                currentTime / 1000 / 3600,
                                currentTime / 1000 % 3600 / 60,
                                currentTime / 1000 % 60));

                // With nbrFilters = 10, bars 0 to 9 take L_Filters[0] to L_Filters[9], bar 10 is
                // the spacer and bar 11 takes the global level from L_Filters[10].
                for (int i = 0; i < nbrFilters; i++) {
                    entries.set(i, new BarEntry((float) L_Filters[i], i));
                }
                // The spacer sits at -100, below the fixed axis minimum of 0, so it stays outside
                // the plotted range.
                entries.set(nbrFilters, new BarEntry(-100, nbrFilters));
                entries.set(nbrFilters + 1, new BarEntry((float) L_Filters[nbrFilters], nbrFilters + 1));

                // The data set is rebuilt on every frame, labelled with the band spinner's text,
                // in colorBar; resetChart uses colorCurve2 for the empty chart.
                dataset = new BarDataSet(entries, filSpinner1.getSelectedItem().toString());
                dataset.setDrawValues(false);
                dataset.setColor(ContextCompat.getColor(getContext(), R.color.colorBar));
                dataset.setHighLightColor(ContextCompat.getColor(getContext(), R.color.colorBarH));

                BarData data = new BarData(xAxisLabel, dataset);
                BChart.setData(data);
                BChart.invalidate();
            }
        });
    }

    /**
     * Runs a one-second cycle: the first half blanks the indicator while the calculation thread
     * reports it is not real-time, and the second half shows accent on overload or primary
     * otherwise. The indicator blinks when not real-time and stays steady when it is.
     */
    public void printRealTime() {
        while(isStart && Thread.currentThread() == PrintRT_Thread) {
            try {
                // isStart is checked again before each post, and failures are caught and printed,
                // so a post during teardown does not end the loop early.
                if(isStart) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            currentFilter = overloadView.getColorFilter();
                            if(!MainActivity.Calc_Thread.getIsRealTime()) {
                                overloadView.setColorFilter(ContextCompat.getColor(getContext(), R.color.windowBackground));
                            }
                        }
                    });
                }
            } catch (Exception e) {e.printStackTrace();}
            try {Thread.sleep(500);} catch (Exception e) {e.printStackTrace();}

            try {
                if(isStart) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(isOverload) overloadView.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorAccent));
                            else overloadView.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorPrimary));
                        }
                    });
                }
            } catch (Exception e) {e.printStackTrace();}
            try {Thread.sleep(500);} catch (Exception e) {e.printStackTrace();}
        }
    }

    /**
     * Both Y axes are fixed to 0 to 120, so bar heights stay comparable between frames instead of
     * autoscaling.
     */
    public void initChart() {
        XAxis xl = BChart.getXAxis();
        xl.setPosition(XAxis.XAxisPosition.BOTTOM);
        xl.setDrawGridLines(false);

        YAxis leftAxis = BChart.getAxisLeft();
        leftAxis.setAxisMaxValue(120f);
        leftAxis.setAxisMinValue(0f);

        YAxis rightAxis = BChart.getAxisRight();
        rightAxis.setAxisMaxValue(120f);
        rightAxis.setAxisMinValue(0f);

        BChart.setDescription("");

        BChart.setDrawBorders(true);

        BChart.setHighlightPerTapEnabled(true);
        BChart.setHighlightPerDragEnabled(true);

        CustomMarkerView markerView;
        // Devices below Lollipop get a separate marker layout.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            markerView = new CustomMarkerView(getContext(), R.layout.custom_marker_view_layout);
            BChart.setMarkerView(markerView);
        } else {
            markerView = new CustomMarkerView(getContext(), R.layout.custom_marker_view_layout_oldsdk);
            BChart.setMarkerView(markerView);
        }
    }

    public void resetChart() {
        // Clears the overload flag and sets the indicator and timer back to their initial state
        // before the calculation thread is reset.
        isOverload = false;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                overloadView.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorPrimary));
                currentFilter = overloadView.getColorFilter();
                tViewTimer.setText(String.format(formatTimer, 0, 0, 0));
            }
        });

        MainActivity.Calc_Thread.resetSLM();

        // Blocks the caller for 200 ms, which is the UI thread when this is reached from a button
        // click, before the band count is read.
        try {Thread.sleep(200);} catch (Exception e) {e.printStackTrace();}

        nbrFilters = MainActivity.Calc_Thread.getNbrFilters();
        // One slot per band plus the global level; entries gets two extra zero bars for the spacer
        // and global positions, matching printChart's indexing.
        L_Filters = new double[nbrFilters + 1];
        entries = new ArrayList<BarEntry>();
        for (int i = 0; i < nbrFilters + 2; i++) {
            entries.add(new BarEntry(0f, i));
        }

        dataset = new BarDataSet(entries, filSpinner1.getSelectedItem().toString());
        dataset.setDrawValues(false);
        dataset.setColor(ContextCompat.getColor(getContext(), R.color.colorCurve2));

        // BnFilter must be read before getXAxisValues, because the labels are chosen from it.
        BnFilter = MainActivity.Calc_Thread.getBnFilter();

        xAxisLabel = getXAxisValues();
        BarData data = new BarData(xAxisLabel, dataset);
        BChart.setData(data);
        BChart.invalidate();
    }

    /**
     * Shows the tapped bar's frequency and level, or the global level, above the selected bar.
     */
    public class CustomMarkerView extends MarkerView {
        /**
         * Field initializers run after the super constructor has inflated layoutResource, so this
         * lookup finds the view in the inflated layout.
         */
        private TextView tvContent = findViewById(R.id.tvContent);

        public CustomMarkerView (Context context, int layoutResource) {
            super(context, layoutResource);
        }

        // callbacks every time the MarkerView is redrawn, can be used to update the
        // content (user-interface)

        @Override
        public void refreshContent(Entry entry, Highlight highlight) {
            // Example with nbrFilters = 10 and BnFilter 0: index 3 shows FreqB3[3] + "Hz", then
            // the formatted value + " dBA"; index 10, the spacer, shows nothing; index 11 shows
            // the global label and level.
            if(entry.getXIndex() < nbrFilters) {
                if (BnFilter == 0) {
                    tvContent.setText(FreqB3[entry.getXIndex()] + "Hz\n" + MainActivity.df.format(entry.getVal()) + " dB" + W);
                } else if (BnFilter == 1) {
                    tvContent.setText(FreqB1[entry.getXIndex()] + "Hz\n" + MainActivity.df.format(entry.getVal()) + " dB" + W);
                }
            }
            if(entry.getXIndex() == nbrFilters) {
                tvContent.setText("");
            }
            if(entry.getXIndex() == nbrFilters + 1) {
                tvContent.setText(getResources().getString(R.string.fil_Global) + "\n" + MainActivity.df.format(entry.getVal()) + " dB" + W);
            }
        }

        @Override
        public int getXOffset(float xPos) {
            // this will center the marker-view horizontally
            return -(getWidth() / 2);
        }

        @Override
        public int getYOffset(float yPos) {
            // this allows the marker-view to be above the selected value
            return -getHeight();
        }
    }


    /**
     * Produces nbrFilters band labels, then an empty label for the spacer and "G" for the global
     * bar, so the labels line up with the entries from resetChart.
     */
    private ArrayList<String> getXAxisValues() {
        ArrayList<String> xAxis = new ArrayList<>();
        for (int i = 0; i < nbrFilters; i++) {
            if (BnFilter == 0) {
                xAxis.add(FreqB3[i] + " Hz");
            } else if (BnFilter == 1) {
                xAxis.add(FreqB1[i] + " Hz");
            }
        }
        xAxis.add("");
        xAxis.add("G");
        return xAxis;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Stores the position in MainActivity's static selection, then applies it to the
        // calculation thread.
        if(parent.getId() == R.id.fil_spinner1) {
            MainActivity.BnFilter = position;
            callConfigBnFilter(position);
        } else if(parent.getId() == R.id.fil_spinner) {
            MainActivity.BnFW = position;
            callConfigFreqWeighting(position);
        }  else if(parent.getId() == R.id.fil_spinner2) {
            MainActivity.BnTW = position;
            callConfigTimeWeighting(position);
        }
        // Every change resets the chart, so the band count and labels are rebuilt for the new
        // settings.
        btnRAZFil.performClick();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    public void callConfigBnFilter(int pos) {
        MainActivity.Calc_Thread.setBnFilter(pos);
    }

    /**
     * Maps spinner positions to calculation values: 0 gives 1, 1 gives 2 and 2 gives 0; any higher
     * position gets position + 1. The displayed suffix becomes "A", "C" or empty.
     */
    public void callConfigFreqWeighting(int pos) {
        int weight = pos;
        if (pos == 2) {
            weight = 0;
        } else {
            weight += 1;
        }
        MainActivity.Calc_Thread.setFreqWselect(weight);
        if (pos == 0) {
            W = "A";
        } else if (pos == 1) {
            W = "C";
        } else {
            W = "";
        }
    }

    /**
     * Positions 0, 1 and 2 select exponential weighting with time constants 0.125, 1.0 and 0.035
     * and hide the timer icon. Position 3 turns exponential weighting off and shows the icon. Any
     * other position changes nothing.
     */
    public void callConfigTimeWeighting(int pos) {
        if (pos == 0) {
            MainActivity.Calc_Thread.setisExpW(true);
            MainActivity.Calc_Thread.settW(0.125);
            imageViewTimer.setVisibility(View.INVISIBLE);
        } else if (pos == 1) {
            MainActivity.Calc_Thread.setisExpW(true);
            MainActivity.Calc_Thread.settW(1.0);
            imageViewTimer.setVisibility(View.INVISIBLE);
        } else if (pos == 2) {
            MainActivity.Calc_Thread.setisExpW(true);
            MainActivity.Calc_Thread.settW(0.035);
            imageViewTimer.setVisibility(View.INVISIBLE);
        } else if (pos == 3) {
            MainActivity.Calc_Thread.setisExpW(false);
            imageViewTimer.setVisibility(View.VISIBLE);
        }
    }

    public void refreshview() {
        Log.d("FilterActivity: ", "refreshview");
    }

    /**
     * All chart gesture callbacks only log the gesture; they leave the chart state unchanged.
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

    @Override
    public void onChartSingleTapped(MotionEvent me) {
        Log.i("SingleTap", "Chart single-tapped.");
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
