/*
 * Writes a recorded measurement session to a tab-separated text file in the app's external files
 * directory, then builds a short summary text for sharing. One of the two constructors sets the
 * layout: the FFT constructor stores the weighting labels and unit, and the SLM constructor stores
 * max and min level arrays. Both copy the row list and clone the number format. run() writes the
 * header lines, a column header and one line per stored row (each prefixed by its relative time),
 * then fills messageText. getmessageText returns null until run() has reached its end.
 */
package com.ixnora.audioanalyzer;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class ExportData {

    /**
     * isSlm is fixed by the constructor used and selects the header and column layout. isCalib
     * selects whether the last-calibration line shows dateCalibration or the no-calibration text.
     */
    private boolean isSlm, isCalib;
    private Context context;
    private String filename;
    /**
     * cpt times Tf gives the duration that is written. For example, cpt 120 and Tf 0.125 give
     * 15.000000.
     */
    private int cpt;
    private double Tf, M;
    /**
     * dF is a clone, so the many applyPattern calls in run() never change the caller's format
     * object.
     */
    private DecimalFormat dF;
    private ArrayList<double[]> ArrayData;
    private ArrayList<Boolean> ArrayOverload;
    private boolean isOverload;
    private Calendar t0_Date;
    private double[] L_SlmMax,L_SlmMin;
    private String FILE_HEADER, Tweight, Fweight, Wunit, dateCalibration;
    /**
     * Every column is separated by a tab, and each line ends with a bare newline.
     */
    private String DL = "\t";
    private static final String NEW_LINE_SEPARATOR ="\n";
    private static final String NA = "n/a";
    private String AppName, AppVersion, messageText;

    //Enregistrement
    public ExportData(Context c, String f, DecimalFormat df, Calendar cl, int n, double t, ArrayList<double[]> s, boolean o, String fw, String tw, String wu, Boolean ic, String dc, double cal) {
        // Records FFT-mode exports; L_SlmMax and L_SlmMin stay null here and are only read when
        // isSlm is true.
        t0_Date = cl;
        cpt = n;
        Tf = t;
        // The list is copied shallowly, so later adds or removes by the caller do not change the
        // row count, but the double[] rows are still shared.
        ArrayData = new ArrayList<>(s);
        isOverload = o;
        isSlm = false; //Mode FFT
        context = c;
        filename = f;
        dF = (DecimalFormat) df.clone();

        Fweight = fw;
        Tweight = tw;
        Wunit = wu;

        isCalib = ic;
        dateCalibration = dc;
        M = cal;
    }

    //SLM
    public ExportData(Context c, String f, DecimalFormat df, Calendar cl, int n, double t, ArrayList<double[]> s, boolean o, double[] L_Max, double[] L_Min, Boolean ic, String dc, double cal) {
        // Records SLM-mode exports. L_Max and L_Min need at least nine entries each, because run()
        // reads indexes 0 to 8.
        t0_Date = cl;
        cpt = n;
        Tf = t;
        ArrayData = new ArrayList<>(s);
        isOverload = o;
        L_SlmMax = L_Max;
        L_SlmMin = L_Min;
        isSlm = true; //Mode SLM
        context = c;
        filename = f;
        dF = (DecimalFormat) df.clone();
        isCalib = ic;
        dateCalibration = dc;
        M = cal;
    }

    public void run () {
        try {
            String dateFMT, timeFMT, modeLect = "";
            SimpleDateFormat mySDF_Date, mySDF_Time;
            AppName = context.getResources().getString(R.string.app_name);
            AppVersion = context.getResources().getString(R.string.app_version);

            //Date format et Time format
            if(String.valueOf(dF.getDecimalFormatSymbols().getDecimalSeparator()).equals(",")) {
                // When the decimal separator is a comma, the time uses 24-hour format; otherwise
                // it uses 12-hour format with an AM/PM marker. The date pattern is the same in
                // both branches.
                dateFMT = "d MMM yyyy";
                mySDF_Date = new SimpleDateFormat(dateFMT, Locale.getDefault());
                timeFMT = "HH:mm:ss";
                mySDF_Time = new SimpleDateFormat(timeFMT, Locale.getDefault());
            } else {
                dateFMT = "d MMM yyyy";
                mySDF_Date = new SimpleDateFormat(dateFMT, Locale.getDefault());
                timeFMT = "hh:mm:ss a";
                mySDF_Time = new SimpleDateFormat(timeFMT, Locale.getDefault());
            }

            // FileOutputStream truncates any existing file of the same name in the app-specific
            // external directory.
            File csvFile = new File(context.getExternalFilesDir(""), filename);
            FileOutputStream outputStream = new FileOutputStream(csvFile);
            OutputStreamWriter streamWriter = new OutputStreamWriter(outputStream, "UTF8");

            //Première ligne => Version
            streamWriter.write(AppName + ": v" + AppVersion);
            streamWriter.write(NEW_LINE_SEPARATOR);

            //Mode
            //SLM
            if(isSlm) {
                streamWriter.write(context.getResources().getString(R.string.exportMode) + DL + context.getResources().getString(R.string.exportModeType0));
                streamWriter.write(NEW_LINE_SEPARATOR);

                // Unlike the file line, this summary label has no tab between the label and the
                // mode name.
                modeLect = context.getResources().getString(R.string.exportMode) + context.getResources().getString(R.string.exportModeType0);
            } else {

                // The band layout is inferred from the width of the first row: band count plus one
                // for the global column. ArrayData must be non-empty, since get(0) would throw
                // IndexOutOfBoundsException, which neither catch block handles. If neither width
                // matches, no mode line is written and modeLect stays empty.
                if(ArrayData.get(0).length == (context.getResources().getStringArray(R.array.fil_freqb3_array).length+1)) { //FFT Fraction d'octave 1/3
                    streamWriter.write(context.getResources().getString(R.string.exportMode) + DL + context.getResources().getString(R.string.exportModeType1) + " / " + Fweight + " / " + Tweight);
                    streamWriter.write(NEW_LINE_SEPARATOR);
                    modeLect = context.getResources().getString(R.string.exportMode) + context.getResources().getString(R.string.exportModeType1) + " / " + Fweight + " / " + Tweight;
                } else if(ArrayData.get(0).length == (context.getResources().getStringArray(R.array.fil_freqb1_array).length+1)) { //FFT Fraction d'octave 1/1
                    streamWriter.write(context.getResources().getString(R.string.exportMode) + DL + context.getResources().getString(R.string.exportModeType2) + " / " + Fweight + " / " + Tweight);
                    streamWriter.write(NEW_LINE_SEPARATOR);
                    modeLect = context.getResources().getString(R.string.exportMode) + context.getResources().getString(R.string.exportModeType2) + " / " + Fweight + " / " + Tweight;
                }
                //Unité
                streamWriter.write(context.getResources().getString(R.string.exportUnit) + DL + " dB" + Wunit);
                // The unit line is written in FFT mode whether or not a band layout matched.
                streamWriter.write(NEW_LINE_SEPARATOR);
            }

            //Calibration
            if(isCalib) {
                streamWriter.write(context.getResources().getString(R.string.lastCal) + DL + dateCalibration);
            } else {
                streamWriter.write(context.getResources().getString(R.string.lastCal) + DL + context.getResources().getString(R.string.noCal));
            }
            streamWriter.write(NEW_LINE_SEPARATOR);

            //A partir d'ici, c'est commun à toutes les méthodes
            //Date du début de l'enregistrement
            streamWriter.write(context.getResources().getString(R.string.exportDate) + DL + mySDF_Date.format(t0_Date.getTime()));
            streamWriter.write(NEW_LINE_SEPARATOR);

            //Heure du début de l'enregistrement
            streamWriter.write(context.getResources().getString(R.string.exportTime) + DL + mySDF_Time.format(t0_Date.getTime()));
            streamWriter.write(NEW_LINE_SEPARATOR);

            //Durée de l'enregistrement
            dF.applyPattern("##0.000000");
            // The pattern forces six fraction digits and at least one integer digit, using the
            // cloned format's separator, so 15 is written as 15.000000 or 15,000000.
            streamWriter.write(context.getResources().getString(R.string.exportDuration) + DL + dF.format((Tf*cpt)));
            streamWriter.write(NEW_LINE_SEPARATOR);

            //Mais ajouter aussi s'il y a eu une surcharge ou pas
            streamWriter.write(context.getResources().getString(R.string.exportOverFlow) + DL + String.valueOf(isOverload?1 : 0));
            streamWriter.write(NEW_LINE_SEPARATOR);

            //On passe sur les niveaux sur 2 déci
            dF.applyPattern("##0.00");

            if(isSlm) { //SLM
                //Header multiple
                FILE_HEADER = "LZE (dB)" + DL + "LZeq (dB)" + DL +"LZF (dB)" + DL + "LZS (dB)" + DL + "LZI (dB)" + DL + "LAE (dBA)" + DL + "LAeq (dBA)" + DL +"LAF (dBA)" + DL + "LAS (dBA)" + DL + "LAI (dBA)" + DL + "LCE (dBC)" + DL + "LCeq (dBC)" + DL +"LCF (dBC)" + DL + "LCS (dBC)" + DL + "LCI (dBC)" + DL + "LEX8h (dBA)";
                streamWriter.write(context.getResources().getString(R.string.stat) + DL + FILE_HEADER); //specifier if file is contain stat
                streamWriter.write(NEW_LINE_SEPARATOR);

                //Ajout des maximales
                streamWriter.write("Max" + DL + NA + DL + NA + DL + dF.format(L_SlmMax[0]) + DL + dF.format(L_SlmMax[1]) + DL + dF.format(L_SlmMax[2]) + DL + NA + DL + NA + DL + dF.format(L_SlmMax[3]) + DL + dF.format(L_SlmMax[4]) + DL + dF.format(L_SlmMax[5]) + DL + NA + DL + NA + DL + dF.format(L_SlmMax[6]) + DL + dF.format(L_SlmMax[7]) + DL + dF.format(L_SlmMax[8]) + DL + NA);
                streamWriter.write(NEW_LINE_SEPARATOR);

                //Ajout des minimales
                streamWriter.write("Min" + DL + NA + DL + NA + DL + dF.format(L_SlmMin[0]) + DL + dF.format(L_SlmMin[1]) + DL + dF.format(L_SlmMin[2]) + DL + NA + DL + NA + DL + dF.format(L_SlmMin[3]) + DL + dF.format(L_SlmMin[4]) + DL + dF.format(L_SlmMin[5]) + DL + NA + DL + NA + DL + dF.format(L_SlmMin[6]) + DL + dF.format(L_SlmMin[7]) + DL + dF.format(L_SlmMin[8]) + DL + NA);
                streamWriter.write(NEW_LINE_SEPARATOR);

                //On écrit le header dans le fichier CSV
                streamWriter.write(context.getResources().getString(R.string.exportRelTime) + DL + FILE_HEADER);
                //saut de ligne
                streamWriter.write(NEW_LINE_SEPARATOR);

                //Pour toutes les valeurs, j'écris donc le Tf + chaque valeur espacée de DL
                String line;
                // Each data row starts with its end time Tf*(i+1); with Tf 0.125, row 0 gets
                // 0.125000 and row 3 gets 0.500000. The pattern is switched on every row because
                // the time uses six decimals and the levels use two.
                for (int i = 0; i < ArrayData.size(); i++) {
                    //afficher plus de chiffres après la virgule pour le temps
                    dF.applyPattern("##0.000000");
                    line = dF.format((Tf * (i + 1))) + DL;
                    dF.applyPattern("##0.00");

                    // The width of row 0 is used for every row, so each row must be at least that
                    // long.
                    for (int z = 0; z < ArrayData.get(0).length; z++) {
                        line = line + dF.format(ArrayData.get(i)[z]) + DL;
                    }

                    //Je vire le DL qui traine à la fin
                    line = line.substring(0, line.length() - 1);
                    //puis j'écris en totalité
                    streamWriter.write(line);
                    //et je vais à la ligne
                    streamWriter.write(NEW_LINE_SEPARATOR);
                }

            } else { //FFT, tableau simple

                // The first header cell carries both the relative-time and frequency labels,
                // because the first column holds the time.
                FILE_HEADER = context.getResources().getString(R.string.exportRelTime) + " / " + context.getResources().getString(R.string.exportFreq);

                //Les différentes fractions d'octave dans l'entête du tableau
                //Je vire 1 à cause de la première colonne qui est Tf
                dF.applyPattern("##0.0");
                // Width is re-checked here with the same rule as the mode line; if neither width
                // matches, the header holds only the first cell.
                if(ArrayData.get(0).length == (context.getResources().getStringArray(R.array.fil_freqb3_array).length+1)) { //FFT Fraction d'octave 1/3
                    //Header complet /!\ le nb de colonne doit être le même que la valeur dans filfreq
                    FILE_HEADER = FILE_HEADER + DL + "25 Hz" + DL + dF.format(31.5) + " Hz" + DL + "40 Hz" + DL + "50 Hz" + DL + "63 Hz" + DL + "80 Hz" + DL + "100 Hz" + DL + "125 Hz" + DL + "160 Hz" + DL + "200 Hz" + DL + "250 Hz" + DL + "315 Hz" + DL + "400 Hz" + DL + "500 Hz" + DL + "630 Hz";
                    FILE_HEADER = FILE_HEADER + DL + "800 Hz" + DL + "1000 Hz" + DL + "1250 Hz" + DL + "1600 Hz" + DL + "2000 Hz" + DL + "2500 Hz" + DL + "3150 Hz" + DL + "4000 Hz" + DL + "5000 Hz" + DL + "6300 Hz" + DL + "8000 Hz" + DL + "10000 Hz" + DL + "12500 Hz" + DL + "16000 Hz";

                    FILE_HEADER = FILE_HEADER + DL + context.getResources().getString(R.string.fil_Global);

                } else if(ArrayData.get(0).length == (context.getResources().getStringArray(R.array.fil_freqb1_array).length+1)) { //FFT Fraction d'octave 1/1
                    // The octave header lists 9 bands from 31.5 Hz to 8 kHz, plus the global
                    // column.
                    FILE_HEADER = FILE_HEADER + DL + dF.format(31.5) + " Hz" + DL + "63 Hz" + DL + "125 Hz" + DL + "250 Hz" + DL + "500 Hz";
                    FILE_HEADER = FILE_HEADER + DL + "1000 Hz" + DL + "2000 Hz" + DL + "4000 Hz" + DL + "8000 Hz";

                    FILE_HEADER = FILE_HEADER + DL + context.getResources().getString(R.string.fil_Global);
                }

                //On écrit le header dans le fichier CSV
                streamWriter.write(FILE_HEADER);
                //saut de ligne
                streamWriter.write(NEW_LINE_SEPARATOR);

                String line;
                for (int i = 0; i < ArrayData.size(); i++) {
                    //afficher plus de chiffres après la virgule pour le temps
                    dF.applyPattern("##0.000000");
                    // This is the same row format as the SLM loop: six-decimal time, then
                    // two-decimal levels with the trailing tab removed.
                    line = dF.format((Tf * (i + 1))) + DL;
                    dF.applyPattern("##0.00");

                    for (int z = 0; z < ArrayData.get(0).length; z++) {
                        line = line + dF.format(ArrayData.get(i)[z]) + DL;
                    }

                    //Je vire le DL qui traine à la fin
                    line = line.substring(0, line.length() - 1);
                    //puis j'écris en totalité
                    streamWriter.write(line);
                    //et je vais à la ligne
                    streamWriter.write(NEW_LINE_SEPARATOR);
                }
            }

            // Closing the writer flushes its buffered text to the file before the underlying
            // stream is closed.
            streamWriter.close();
            outputStream.close();

            //Texte à partager
            messageText = AppName + " v" + AppVersion + "\n";
            messageText = messageText + modeLect + "\n";
            // The unit appears in the summary only in FFT mode, mirroring the file header.
            if(!isSlm)
                messageText = messageText + context.getResources().getString(R.string.exportUnit) + " dB" + Wunit + "\n";
            messageText = messageText + context.getResources().getString(R.string.exportDate)+ mySDF_Date.format(t0_Date.getTime()) + "\n";
            messageText = messageText + context.getResources().getString(R.string.exportTime) + mySDF_Time.format(t0_Date.getTime()) + "\n";
            // At this point dF still holds the two-decimal pattern from the row loop, so the
            // summary shows the duration as 15.00, where the file has 15.000000.
            messageText = messageText + context.getResources().getString(R.string.exportDuration) + dF.format((Tf*cpt)) + "\n";
            messageText = messageText + context.getResources().getString(R.string.exportFileType);

        } catch (FileNotFoundException e) {
            // The error is printed and swallowed; messageText is not assigned on this path, so it
            // keeps its earlier value, null on a first run.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null until run() has completed at least once.
     */
    public String getmessageText() {
        return messageText;
    }
}
