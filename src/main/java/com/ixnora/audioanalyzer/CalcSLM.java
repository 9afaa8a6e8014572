package com.ixnora.audioanalyzer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

/**
 * Calculation thread. Each buffer that the bridge thread hands on is one frame: its spectrum is
 * weighted (Z, A, C) and turned either into the 16 sound level meter levels or into the octave or
 * third-octave band levels plus their global level. Every page reads the results from here.
 */
public class CalcSLM extends Thread {

    private static final double P_REF = 20e-6;          // Reference pressure, Pa
    private static final double FULL_SCALE = 32767;     // Largest 16-bit sample value
    private static final double[] TAU = {0.125, 1.0, 0.035}; // Fast, Slow, Impulse time constants, s
    private static final int Z = 0, A = 1, C = 2;       // Frequency weighting indexes

    private final int sampleRate, bufferSize;
    private volatile double sensitivity;

    // Hand-over of the buffers from the bridge thread
    private final Object lock = new Object();
    private double[] audioData;
    private boolean isRunning, isNewData;
    private volatile boolean isCalculating, isRealTime = true;

    // Settings
    private volatile boolean pauseCalc, isSLM = true, isBnFilters, isExpW = true;
    private volatile int bnFilter, freqWselect;
    private volatile double tW = 0.125;

    // Measurement since the last reset
    private volatile Calendar t0_Date = Calendar.getInstance();
    private volatile int cpt;
    private volatile boolean isOverload;
    private final double[] sumEnergy = new double[3];        // per weighting
    private final double[][] expEnergy = new double[3][3];   // per weighting, per time constant
    private volatile double[] L_Slm = new double[16], L_SlmMax = new double[9], L_SlmMin = new double[9];
    private volatile ArrayList<double[]> saveL_Slm = new ArrayList<>();
    private double[] bandEnergy;
    private volatile double[] LBn_Filters = new double[getNbrFilters() + 1];
    private volatile ArrayList<double[]> saveLBn_Filter = new ArrayList<>();

    // Power gain of each weighting at each bin, for the current FFT size
    private int fftSize;
    private double[][] gain;

    public CalcSLM(boolean isRunning, int sampleRate, int bufferSize, double sensitivity) {
        super("Calculation Thread");
        this.isRunning = isRunning;
        this.sampleRate = sampleRate;
        this.bufferSize = bufferSize;
        this.sensitivity = sensitivity;
    }

    @Override
    public void run() {
        while (true) {
            double[] data;
            synchronized (lock) {
                while (isRunning && !isNewData) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (!isRunning)
                    return;
                isNewData = false;
                isCalculating = true;
                data = audioData;
            }
            try {
                if (data != null)
                    calculate(data);
            } finally {
                isCalculating = false;
            }
        }
    }

    public void setAudioData(double[] data) {
        synchronized (lock) {
            audioData = data == null ? null : data.clone();
        }
    }

    /** Wakes the thread for the buffer set last; if it is still busy it is not keeping up. */
    public void onResume() {
        synchronized (lock) {
            isRealTime = !isCalculating && !isNewData;
            isNewData = true;
            lock.notify();
        }
    }

    public void onStop() {
        synchronized (lock) {
            isRunning = false;
            lock.notify();
        }
    }

    /** Starts a new measurement, and lifts a pause. The last levels stay until the next frame. */
    public synchronized void resetSLM() {
        t0_Date = Calendar.getInstance();
        cpt = 0;
        isOverload = false;
        Arrays.fill(sumEnergy, 0);
        bandEnergy = null;
        L_SlmMax = new double[9];
        L_SlmMin = new double[9];
        saveL_Slm = new ArrayList<>();
        saveLBn_Filter = new ArrayList<>();
        pauseCalc = false;
    }

    private synchronized void calculate(double[] x) {
        if (pauseCalc || !(isSLM || isBnFilters))
            return;
        cpt++;
        for (double v : x) {
            if (Math.abs(v) >= FULL_SCALE)
                isOverload = true;
        }
        // The bands take a Hann window, whose leakage stays out of the distant bands; the levels
        // take the frame as it is, so that its energy is counted exactly.
        boolean slm = isSLM;
        double[] power = spectrum(x, !slm);
        if (slm)
            slmFrame(power);
        else
            bandFrame(power);
    }

    /** One-sided power spectrum, scaled so that its sum is the frame's mean square. */
    private double[] spectrum(double[] x, boolean hann) {
        int n = 1;
        while (n < x.length)
            n <<= 1;
        if (n != fftSize)
            prepareGains(n);
        double[] re = Arrays.copyOf(x, n), im = new double[n];
        double sumW2 = x.length;
        if (hann) {
            sumW2 = 0;
            for (int i = 0; i < x.length; i++) {
                double w = 0.5 - 0.5 * Math.cos(2 * Math.PI * i / x.length);
                re[i] *= w;
                sumW2 += w * w;
            }
        }
        fft(re, im);
        double[] power = new double[n / 2 + 1];
        double norm = n * sumW2;
        for (int k = 0; k <= n / 2; k++) {
            double p = (re[k] * re[k] + im[k] * im[k]) / norm;
            power[k] = (k == 0 || k == n / 2) ? p : 2 * p;
        }
        return power;
    }

    /** A and C weightings of IEC 61672 as power gains; Z is flat. DC is left out of all three. */
    private void prepareGains(int n) {
        fftSize = n;
        gain = new double[3][n / 2 + 1];
        double c1 = 20.6 * 20.6, c2 = 107.7 * 107.7, c3 = 737.9 * 737.9, c4 = 12194.0 * 12194.0;
        for (int k = 1; k <= n / 2; k++) {
            double f2 = Math.pow((double) k * sampleRate / n, 2);
            double rc = c4 * f2 / ((f2 + c1) * (f2 + c4));
            double ra = rc * f2 / Math.sqrt((f2 + c2) * (f2 + c3));
            gain[Z][k] = 1;
            gain[A][k] = ra * ra * Math.pow(10, 2.00 / 10);
            gain[C][k] = rc * rc * Math.pow(10, 0.06 / 10);
        }
    }

    // Levels in this order: [LZE, LZeq, LZF, LZS, LZI, LAE, LAeq, LAF, LAS, LAI, LCE, LCeq, LCF,
    // LCS, LCI, LEX8h], max and min: [LZF, LZS, LZI, LAF, LAS, LAI, LCF, LCS, LCI].
    private void slmFrame(double[] power) {
        double T = cpt * getTf();
        double[] L = new double[16], max = L_SlmMax.clone(), min = L_SlmMin.clone();
        for (int w = 0; w < 3; w++) {
            double ms = 0;
            for (int k = 0; k < power.length; k++)
                ms += power[k] * gain[w][k];
            sumEnergy[w] += ms;
            double leq = level(sumEnergy[w] / cpt);
            L[5 * w] = leq + 10 * Math.log10(T);
            L[5 * w + 1] = leq;
            for (int t = 0; t < 3; t++) {
                // The first frame after a reset seeds the exponential average.
                double a = Math.exp(-getTf() / TAU[t]);
                expEnergy[w][t] = cpt == 1 ? ms : a * expEnergy[w][t] + (1 - a) * ms;
                double l = level(expEnergy[w][t]);
                L[5 * w + 2 + t] = l;
                max[3 * w + t] = cpt == 1 ? l : Math.max(max[3 * w + t], l);
                min[3 * w + t] = cpt == 1 ? l : Math.min(min[3 * w + t], l);
            }
        }
        L[15] = L[6] + 10 * Math.log10(T / 28800);
        L_Slm = L;
        L_SlmMax = max;
        L_SlmMin = min;
        saveL_Slm.add(L.clone());
    }

    // Band levels with the chosen weightings, then the global level over all bands.
    private void bandFrame(double[] power) {
        int nb = getNbrFilters(), n = fftSize;
        double bandsPerOctave = bnFilter == 0 ? 3 : 1;
        int first = bnFilter == 0 ? -16 : -5;   // 25 Hz or 31.5 Hz from 1 kHz
        double[] e = new double[nb + 1];
        for (int b = 0; b < nb; b++) {
            double fc = 1000 * Math.pow(2, (first + b) / bandsPerOctave);
            int kLo = (int) Math.ceil(fc * Math.pow(2, -0.5 / bandsPerOctave) * n / sampleRate);
            int kHi = (int) Math.ceil(fc * Math.pow(2, 0.5 / bandsPerOctave) * n / sampleRate);
            for (int k = kLo; k < kHi && k < power.length; k++)
                e[b] += power[k] * gain[freqWselect][k];
            e[nb] += e[b];
        }
        if (bandEnergy == null || bandEnergy.length != nb + 1) {
            bandEnergy = e;
        } else {
            // Exponential with the time constant tW, or linear since the reset.
            double a = isExpW ? Math.exp(-getTf() / tW) : 1 - 1.0 / cpt;
            for (int b = 0; b <= nb; b++)
                bandEnergy[b] = a * bandEnergy[b] + (1 - a) * e[b];
        }
        double[] L = new double[nb + 1];
        for (int b = 0; b <= nb; b++)
            L[b] = level(bandEnergy[b]);
        LBn_Filters = L;
        saveLBn_Filter.add(L.clone());
    }

    private double level(double meanSquare) {
        return 10 * Math.log10(meanSquare / Math.pow(sensitivity * P_REF, 2));
    }

    /** In-place radix-2 FFT; the length is a power of two. */
    private static void fft(double[] re, double[] im) {
        int n = re.length;
        for (int i = 1, j = 0; i < n; i++) {
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1)
                j ^= bit;
            j ^= bit;
            if (i < j) {
                double t = re[i]; re[i] = re[j]; re[j] = t;
                t = im[i]; im[i] = im[j]; im[j] = t;
            }
        }
        for (int len = 2; len <= n; len <<= 1) {
            double ang = -2 * Math.PI / len, wr = Math.cos(ang), wi = Math.sin(ang);
            for (int i = 0; i < n; i += len) {
                double cr = 1, ci = 0;
                for (int k = 0; k < len / 2; k++) {
                    int a = i + k, b = a + len / 2;
                    double tr = re[b] * cr - im[b] * ci, ti = re[b] * ci + im[b] * cr;
                    re[b] = re[a] - tr;
                    im[b] = im[a] - ti;
                    re[a] += tr;
                    im[a] += ti;
                    double ncr = cr * wr - ci * wi;
                    ci = cr * wi + ci * wr;
                    cr = ncr;
                }
            }
        }
    }

    public synchronized void setBnFilter(int bnFilter) {
        if (bnFilter != this.bnFilter) {
            this.bnFilter = bnFilter;
            bandEnergy = null;
            LBn_Filters = new double[getNbrFilters() + 1];
        }
    }

    public int getBnFilter() { return bnFilter; }

    public int getNbrFilters() { return bnFilter == 0 ? 29 : 9; }

    public void setFreqWselect(int freqWselect) { this.freqWselect = freqWselect; }

    public void setisExpW(boolean isExpW) { this.isExpW = isExpW; }

    public void settW(double tW) { this.tW = tW; }

    public void setIsSLM(boolean isSLM) { this.isSLM = isSLM; }

    public void setIsBnFilters(boolean isBnFilters) { this.isBnFilters = isBnFilters; }

    public void setpauseCalc(boolean pauseCalc) { this.pauseCalc = pauseCalc; }

    public boolean getIsCalculating() { return isCalculating; }

    public boolean getIsRealTime() { return isRealTime; }

    public boolean getisOverload() { return isOverload; }

    public void setSensitivity(double sensitivity) { this.sensitivity = sensitivity; }

    public double getSensitivity() { return sensitivity; }

    public double getTf() { return (double) bufferSize / sampleRate; }

    public int getCpt() { return cpt; }

    public Calendar getT0_Date() { return t0_Date; }

    public double[] getL_Slm() { return L_Slm; }

    public double[] getL_SlmMax() { return L_SlmMax; }

    public double[] getL_SlmMin() { return L_SlmMin; }

    public ArrayList<double[]> getSaveL_Slm() { return saveL_Slm; }

    public double[] getLBn_Filters() { return LBn_Filters; }

    public ArrayList<double[]> getSaveLBn_Filter() { return saveLBn_Filter; }
}
