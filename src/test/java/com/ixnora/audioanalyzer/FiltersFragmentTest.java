/*
 * Checks the band page (tab 1): which band is loudest for a tone, how the page's spinners change
 * the weighting, band width and averaging seen in CalcSLM, what the chart marker shows on a tap,
 * and the file that export writes and hands to a sending intent. choose and tapBar wrap a spinner
 * pick and a tap on the bar chart. Each action is followed by settle, so new frames reach the
 * levels before anything is read.
 */
package com.ixnora.audioanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

public class FiltersFragmentTest extends AppTest {

    private void choose(int spinner, int position) throws Exception {
        ((Spinner) view(spinner)).setSelection(position);
        settle();
    }

    /**
     * Leaves out the last entry, the global level; on a tie the lower index stays.
     */
    private static int loudestBand(double[] levels) {
        int max = 0;
        for (int i = 0; i < levels.length - 1; i++)
            if (levels[i] > levels[max])
                max = i;
        return max;
    }

    /** Taps the middle of bar slot i of n and returns the marker's text. */
    private String tapBar(int i, int n) throws Exception {
        BarChart chart = view(R.id.Barchart);
        // The test counts 8 dp of padding on each side. With the xhdpi qualifier, density is 2, so
        // pad is 16 px and slot i is tapped at 16 + (i + 0.5)·(width − 32)/n.
        float pad = 8 * activity.getResources().getDisplayMetrics().density;
        tap(chart, pad + (i + 0.5f) * (chart.getWidth() - 2 * pad) / n, chart.getHeight() / 2f);
        return ((TextView) markerOf(chart).findViewById(R.id.tvContent)).getText().toString();
    }

    @Test
    public void bandsFollowTheToneAndTheSettings() throws Exception {
        start(ToneSource.sine(100, 10000));
        selectTab(1);
        double[] bands = MainActivity.Calc_Thread.getLBn_Filters();
        assertEquals(30, bands.length);
        // Third-octave band 6 has fc = 1000·2^(−10/3), about 99 Hz, and the page's default
        // weighting is expected to be A.
        assertEquals(6, loudestBand(bands));                              // 100 Hz
        assertEquals(sineLevel(10000) - 19.1, bands[6], 0.2);             // A weighted

        choose(R.id.fil_spinner, 2);                                      // Z
        assertEquals(sineLevel(10000), MainActivity.Calc_Thread.getLBn_Filters()[6], 0.2);

        choose(R.id.fil_spinner1, 1);                                     // octaves
        bands = MainActivity.Calc_Thread.getLBn_Filters();
        assertEquals(10, bands.length);
        // Octave band 2 is 1000·2^(−3) = 125 Hz, with edges near 88 and 177 Hz, which enclose 100
        // Hz.
        assertEquals(2, loudestBand(bands));                              // 125 Hz
        // Z weighting is still selected and all the energy sits in one band, so the global level
        // equals the tone's level.
        assertEquals(sineLevel(10000), bands[9], 0.2);                    // global

        assertEquals(View.INVISIBLE, view(R.id.imageViewTimer).getVisibility());
        choose(R.id.fil_spinner2, 3);                                     // Leq
        assertEquals(View.VISIBLE, view(R.id.imageViewTimer).getVisibility());
        // The tone is steady, so the level under the newly chosen averaging stays at the tone's
        // level.
        assertEquals(sineLevel(10000), MainActivity.Calc_Thread.getLBn_Filters()[9], 0.2);
    }

    @Test
    public void tapOnABarShowsItsBandAndLevel() throws Exception {
        start(ToneSource.sine(1000, 10000));
        selectTab(1);
        String level = MainActivity.df.format(sineLevel(10000));
        // The test treats the chart as 31 slots: 16 is the 1000 Hz band, 29 shows no text, and 30
        // is Global.
        assertEquals("1000Hz\n" + level + " dBA", tapBar(16, 31));
        assertEquals("Global\n" + level + " dBA", tapBar(30, 31));
        assertEquals("", tapBar(29, 31));
    }

    @Test
    public void exportWritesTheSpectrum() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        start(ToneSource.sine(1000, 10000));
        selectTab(1);
        view(R.id.btnPauseFil).performClick();
        view(R.id.fabFilterExport).performClick();
        // The started activity carries the send intent in EXTRA_INTENT. The last segment of its
        // stream URI names the file in the external files directory.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        List<String> lines = Files.readAllLines(new File(activity.getExternalFilesDir(""), uri.getLastPathSegment()).toPath());
        assertTrue(uri.getLastPathSegment().startsWith("Spectrum_data_"));
        assertEquals("Mode: \t1/3 octave bands / A / Fast", lines.get(1));
        assertEquals("Unit: \t dBA", lines.get(2));
        String header = lines.get(8);
        assertTrue(header.startsWith("Time (s) / Frequency\t25 Hz\t31.5 Hz\t40 Hz"));
        assertTrue(header.endsWith("\t16000 Hz\tGlobal"));
        // Eight lines come before the header at index 8, then one row per saved frame. Each row
        // has a time column plus 30 levels, so band 16 sits in column 17.
        assertEquals(9 + MainActivity.Calc_Thread.getSaveLBn_Filter().size(), lines.size());
        assertEquals(31, lines.get(9).split("\t").length);
        assertEquals(MainActivity.Calc_Thread.getSaveLBn_Filter().get(0)[16], Double.parseDouble(lines.get(9).split("\t")[17]), 0.006);
    }
}
