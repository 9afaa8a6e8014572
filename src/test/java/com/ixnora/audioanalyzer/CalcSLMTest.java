/*
 * Runs a real CalcSLM thread at 44100 Hz with 4410-sample frames and feeds it sines one frame at a
 * time. feed follows the bridge thread's steps: set the frame, wake the thread, then poll until
 * the frame count has moved and the calculation is over. The checks compare the published levels
 * with AppTest.sineLevel: levels at 1 kHz and 100 Hz, third-octave and octave bands, Leq, exposure
 * and extremes over two frames, overload, reset and pause.
 */
package com.ixnora.audioanalyzer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** CalcSLM fed frame by frame as the bridge thread feeds it: setAudioData, then onResume. */
public class CalcSLMTest {

    private static final int RATE = 44100, FRAME = 4410;   // 0.1 s: whole periods of 100 Hz and 1 kHz
    private CalcSLM calc;

    @Before
    public void start() {
        // Uses the sensitivity Mff, as sineLevel does, so the levels can be compared directly;
        // isRunning true makes run wait for data.
        calc = new CalcSLM(true, RATE, FRAME, MainActivity.Mff);
        calc.start();
    }

    @After
    public void stop() {
        // Clears isRunning and wakes the thread, so run returns and no thread outlives the test.
        calc.onStop();
    }

    /**
     * Each frame holds whole periods, 10 at 100 Hz and 100 at 1 kHz, so the unwindowed level
     * spectrum has no leakage.
     */
    private static double[] sine(double frequency, double amplitude) {
        double[] x = new double[FRAME];
        for (int i = 0; i < FRAME; i++)
            x[i] = amplitude * Math.sin(2 * Math.PI * frequency * i / RATE);
        return x;
    }

    private void feed(double[] frame) throws InterruptedException {
        int before = calc.getCpt();
        calc.setAudioData(frame);
        calc.onResume();
        // Waits at most 200 × 5 ms, about one second. While paused, cpt never moves, so feed uses
        // its full wait.
        for (int i = 0; i < 200 && (calc.getCpt() == before || calc.getIsCalculating()); i++)
            Thread.sleep(5);
    }

    @Test
    public void sineAtOneKilohertzGivesItsLevelUnweightedAndWeighted() throws Exception {
        feed(sine(1000, 10000));
        double[] L = calc.getL_Slm();
        // The mean square is 10000²/2 = 5e7. A and C are scaled to about 0 dB at 1 kHz by their
        // +2.00 and +0.06 dB terms.
        assertEquals(AppTest.sineLevel(10000), L[2], 0.01);   // LZF
        assertEquals(L[2], L[7], 0.05);               // LAF
        assertEquals(L[2], L[12], 0.05);              // LCF
        // Max index 3 is LAF, and after a single frame it equals the current LAF.
        assertEquals(L[7], calc.getL_SlmMax()[3], 1e-9);
        assertEquals(1, calc.getSaveL_Slm().size());
    }

    @Test
    public void weightingsAtOneHundredHertz() throws Exception {
        feed(sine(100, 10000));
        double[] L = calc.getL_Slm();
        // IEC 61672 weightings at 100 Hz: A is about −19.1 dB, C about −0.3 dB.
        assertEquals(-19.1, L[7] - L[2], 0.1);   // LAF - LZF
        assertEquals(-0.3, L[12] - L[2], 0.1);   // LCF - LZF
    }

    @Test
    public void oneKilohertzLandsInItsBandsAndTheGlobalLevel() throws Exception {
        // Band mode with freqWselect 0, which is the Z index in CalcSLM.
        calc.setIsSLM(false);
        calc.setIsBnFilters(true);
        calc.setFreqWselect(0);
        feed(sine(1000, 10000));
        double[] third = calc.getLBn_Filters();
        // 29 third-octave bands plus the global level. Band 16 has fc = 1000·2^((−16+16)/3) = 1000
        // Hz, and the Hann window keeps its neighbours more than 40 dB down.
        assertEquals(30, third.length);
        assertEquals(AppTest.sineLevel(10000), third[16], 0.1);   // 1000 Hz
        assertEquals(AppTest.sineLevel(10000), third[29], 0.1);   // global
        assertTrue(third[15] < third[16] - 40 && third[17] < third[16] - 40);

        // setBnFilter drops the band averages and resizes the levels. resetSLM sets cpt to 0 and
        // empties the saved list, so get(0) below is the octave frame.
        calc.setBnFilter(1);
        calc.resetSLM();
        feed(sine(1000, 10000));
        double[] octave = calc.getLBn_Filters();
        assertEquals(9, calc.getNbrFilters());
        assertEquals(10, octave.length);
        // In octaves the first band is −5, so band 5 is 1000·2^0 = 1000 Hz; index 9 is the global
        // level.
        assertEquals(AppTest.sineLevel(10000), octave[5], 0.1);   // 1 kHz
        assertEquals(AppTest.sineLevel(10000), octave[9], 0.1);
        assertEquals(10, calc.getSaveLBn_Filter().get(0).length);
    }

    @Test
    public void leqIsTheEnergyMeanOfTheFramesAndSeedsTheExposureLevels() throws Exception {
        feed(sine(1000, 10000));
        // The second frame is 20 dB lower. The energy mean is L1 + 10·log10(1.01/2), about L1 −
        // 2.97 dB; T = 2 × 0.1 s gives LZE = LZeq − 6.99 dB.
        feed(sine(1000, 1000));
        double[] L = calc.getL_Slm();
        double mean = 10 * Math.log10((Math.pow(10, AppTest.sineLevel(10000) / 10) + Math.pow(10, AppTest.sineLevel(1000) / 10)) / 2);
        assertEquals(mean, L[1], 0.02);                                   // LZeq
        assertEquals(L[1] + 10 * Math.log10(2 * 0.1), L[0], 1e-9);       // LZE over T = 0.2 s
        assertEquals(L[6] + 10 * Math.log10(0.2 / 28800), L[15], 1e-9);  // LEX8h
        // The first frame seeds the Fast average. The second uses a = e^(−0.1/0.125) ≈ 0.449, so
        // the energy falls to about 0.455 of the first, near −3.4 dB, below the first level by
        // more than 3 dB.
        assertEquals(AppTest.sineLevel(10000), calc.getL_SlmMax()[0], 0.02);      // LZF max: the first frame
        assertEquals(L[2], calc.getL_SlmMin()[0], 1e-9);                   // LZF min: the second
        assertTrue(L[2] < AppTest.sineLevel(10000) - 3);
        assertEquals(2, calc.getSaveL_Slm().size());
    }

    @Test
    public void overloadAtFullScaleIsClearedByTheReset() throws Exception {
        feed(sine(1000, 10000));
        assertFalse(calc.getisOverload());
        double[] x = sine(1000, 10000);
        // −32768 reaches the |v| ≥ 32767 limit, which an amplitude-10000 sine never does.
        x[7] = -32768;
        feed(x);
        assertTrue(calc.getisOverload());
        calc.resetSLM();
        assertFalse(calc.getisOverload());
        assertEquals(0, calc.getCpt());
        assertTrue(calc.getSaveL_Slm().isEmpty());
    }

    @Test
    public void pauseFreezesTheResultsAndTheResetLiftsIt() throws Exception {
        feed(sine(1000, 10000));
        double[] frozen = calc.getL_Slm().clone();
        calc.setpauseCalc(true);
        // With the pause set, calculate returns before cpt++, so the count stays 1 and the levels
        // keep their old array.
        feed(sine(1000, 1000));
        assertEquals(1, calc.getCpt());
        assertArrayEquals(frozen, calc.getL_Slm(), 0);
        calc.resetSLM();
        // The reset lifted the pause, and this frame is again cpt 1, which seeds the Fast average,
        // so LZF takes the 1000-amplitude level at once.
        feed(sine(1000, 1000));
        assertEquals(1, calc.getCpt());
        assertEquals(AppTest.sineLevel(1000), calc.getL_Slm()[2], 0.01);
    }
}
