/*
 * Robolectric tests of the sound level meter page: live levels in the chart legend, pause, reset
 * and play, teardown while measuring, the level selection dialog, statistics limit lines and the
 * export file. Expected readings come from sineLevel and are formatted through MainActivity.df, so
 * they match the page's one-decimal text. The input is a ToneSource given to start; one test swaps
 * it mid-run through ShadowAudioRecord.setSource to prove that paused frames are not computed.
 * Checks on live values go through waitFor with a time limit in milliseconds, because the
 * calculation runs on its own thread.
 */
package com.ixnora.audioanalyzer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.Button;
import android.widget.CheckBox;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.LimitLine;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

public class SlmFragmentTest extends AppTest {


    /**
     * The legend labels are the text the page shows, each a level name, its value and its unit.
     */
    private String[] legend() {
        return ((LineChart) view(R.id.chart)).getLegend().getLabels();
    }

    /**
     * The expected reading for a sine of the given amplitude, formatted with the app's own
     * one-decimal formatter so the strings compare exactly.
     */
    private String level(double amplitude) {
        return MainActivity.df.format(sineLevel(amplitude));
    }

    @Test
    public void meterShowsTheLevelsAndPausesAndResets() throws Exception {
        start(ToneSource.sine(1000, 10000));
        // For a steady tone the fast level and the equivalent level settle to the same value, so
        // both legend entries expect level(10000).
        String[] expected = {"LAF: " + level(10000) + " dBA", "LAeq: " + level(10000) + " dBA"};
        assertTrue(waitFor(() -> Arrays.equals(expected, legend()), 3000));

        // At least four frames must be computed before the pause, so the frame counter has
        // something to compare against.
        assertTrue(waitFor(() -> MainActivity.Calc_Thread.getCpt() >= 4, 5000));
        view(R.id.btnPause).performClick();
        // The source is changed while paused; the unchanged frame count after 1000 ms idle and the
        // unchanged legend show that the new samples are not processed.
        ShadowAudioRecord.setSource(new ToneSource(ToneSource.sine(1000, 1000)));
        int frames = MainActivity.Calc_Thread.getCpt();
        StartApp.idleFor(1000);
        assertEquals(frames, MainActivity.Calc_Thread.getCpt());
        assertEquals("LAF: " + level(10000) + " dBA", legend()[0]);

        view(R.id.btnRAZ).performClick();
        // Reset drops the frame counter below the count reached before the pause.
        assertTrue(MainActivity.Calc_Thread.getCpt() < frames);
        view(R.id.btnPlay).performClick();
        // After play, LAF follows the new source, whose amplitude is ten times smaller.
        assertTrue(waitFor(() -> legend()[0].equals("LAF: " + level(1000) + " dBA"), 3000));
    }

    @Test
    public void leavingTheAppWhileMeasuringCrashesNoThread() throws Exception {
        start(ToneSource.sine(1000, 10000));
        // The activity is destroyed while the calculation is running, and the controller field is
        // cleared so the destroyed controller is not driven again; crashes is expected to stay
        // empty through 300 ms of idle time.
        controller.pause().stop().destroy();
        controller = null;
        StartApp.idleFor(300);
        assertEquals(List.of(), crashes);
    }

    @Test
    public void selectionDialogKeepsOneToFourLevels() throws Exception {
        start(ToneSource.sine(1000, 10000));
        view(R.id.button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's checkboxes are picked by id; the assertions below confirm that slm3 is LZF
        // and slm16 is LEP,d through the legend and the saved list.
        CheckBox laf = dialog.findViewById(R.id.checkbox_slm1), lzf = dialog.findViewById(R.id.checkbox_slm3),
                las = dialog.findViewById(R.id.checkbox_slm4), lcs = dialog.findViewById(R.id.checkbox_slm5),
                laeq = dialog.findViewById(R.id.checkbox_slm10), lepd = dialog.findViewById(R.id.checkbox_slm16);
        // The defaults are LAF and LAeq; adding LZF and LAS makes four, so ticking LCS as a fifth
        // is undone.
        assertTrue(laf.isChecked() && laeq.isChecked());
        lzf.setChecked(true);
        las.setChecked(true);
        lcs.setChecked(true);
        assertFalse(lcs.isChecked());       // a fifth level is refused
        // Unticking LAF, LAS and LAeq leaves LZF alone, and unticking the last remaining level is
        // refused.
        laf.setChecked(false);
        las.setChecked(false);
        laeq.setChecked(false);
        lzf.setChecked(false);
        assertTrue(lzf.isChecked());        // the last level stays
        lepd.setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // LZF carries no A-weighting, so its unit is dB; the LEP,d value is not predicted, so only
        // its prefix and unit are checked.
        assertTrue(waitFor(() -> legend().length == 2 && legend()[0].equals("LZF: " + level(10000) + " dB")
                && legend()[1].startsWith("LEP,d: ") && legend()[1].endsWith(" dBA"), 3000));
        // The button text joins the chosen names with "; " inside the param string, and the static
        // SLMlistSelected keeps the same order.
        assertEquals(string(R.string.param, "LZF; LEP,d"), ((Button) view(R.id.button)).getText().toString());
        assertEquals(Arrays.asList("LZF", "LEP,d"), MainActivity.SLMlistSelected);
    }

    @Test
    public void statisticsFollowTheTappedCurve() throws Exception {
        // The selection is set before start so the page opens with three curves.
        MainActivity.SLMlistSelected = Arrays.asList("LAF", "LAeq", "LCS");
        start(ToneSource.sine(1000, 10000));
        LineChart chart = view(R.id.chart);
        ((CheckBox) view(R.id.checkBox_stat)).setChecked(true);
        assertEquals(string(R.string.statInfo), ShadowToast.getTextOfLatestToast());
        List<LimitLine> lines = chart.getAxisLeft().getLimitLines();
        // Statistics give two limit lines, a max and a min for the first curve; for a steady tone
        // both equal level(10000).
        assertTrue(waitFor(() -> lines.size() == 2, 3000));
        assertEquals("LAFmax : " + level(10000) + " dBA", lines.get(0).getLabel());
        assertEquals("LAFmin : " + level(10000) + " dBA", lines.get(1).getLabel());

        tap(chart, chart.getWidth() / 2f, chart.getHeight() / 2f);   // LAeq has no statistics
        // Taps cycle the statistics curve: from 0 to 2, because LAeq at index 1 is skipped, and
        // then back to 0 because there are only three curves.
        assertEquals(2, MainActivity.SLMidStat);
        assertTrue(waitFor(() -> lines.size() == 2 && lines.get(0).getLabel().startsWith("LCSmax : "), 3000));
        tap(chart, chart.getWidth() / 2f, chart.getHeight() / 2f);
        assertEquals(0, MainActivity.SLMidStat);

        // A shorter selection than the curve of the statistics moves them to the first curve.
        tap(chart, chart.getWidth() / 2f, chart.getHeight() / 2f);
        // The curve with statistics is index 2 before the dialog opens.
        assertEquals(2, MainActivity.SLMidStat);
        view(R.id.button).performClick();
        StartApp.idleFor(50);   // points queued before the pause are drawn before the user unticks
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) dialog.findViewById(R.id.checkbox_slm10)).setChecked(false);
        ((CheckBox) dialog.findViewById(R.id.checkbox_slm5)).setChecked(false);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> legend().length == 1 && lines.size() == 2
                && lines.get(0).getLabel().startsWith("LAFmax : "), 3000));
        assertEquals(0, MainActivity.SLMidStat);
    }

    @Test
    public void exportWritesTheMeasurementAndSharesIt() throws Exception {
        start(ToneSource.sine(1000, 10000));
        // The measurement is paused first so the frame count read below matches the rows written;
        // without mounted external storage the export only shows exportMesError.
        view(R.id.btnPause).performClick();
        view(R.id.fabSlmExport).performClick();
        assertEquals(string(R.string.exportMesError), ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        view(R.id.fabSlmExport).performClick();
        // With storage mounted, the export starts a chooser whose wrapped intent carries the file
        // as EXTRA_STREAM, under the app's provider authority.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri uri = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.ixnora.audioanalyzer.provider", uri.getAuthority());

        // The file is found from the URI's last path segment inside the external files directory.
        File file = new File(activity.getExternalFilesDir(""), uri.getLastPathSegment());
        List<String> lines = Files.readAllLines(file.toPath());
        int frames = MainActivity.Calc_Thread.getCpt();
        assertTrue(frames > 0);
        assertEquals("Sound Level Meter: v1.0", lines.get(0));
        assertEquals("Mode: \tSound level meter", lines.get(1));
        assertEquals("Overload\t0", lines.get(6));
        assertTrue(lines.get(7).startsWith("Statistics\tLZE (dB)\tLZeq (dB)\tLZF (dB)"));
        assertTrue(lines.get(8).startsWith("Max\tn/a\tn/a\t" + String.format("%.2f", MainActivity.Calc_Thread.getL_SlmMax()[0])));
        assertTrue(lines.get(9).startsWith("Min\tn/a\tn/a\t" + String.format("%.2f", MainActivity.Calc_Thread.getL_SlmMin()[0])));
        assertTrue(lines.get(10).startsWith("Time (s)\tLZE (dB)"));
        // Eleven header lines come before one row per computed frame, so a 40-frame run gives 51
        // lines; each row has 17 tab-separated fields.
        assertEquals(11 + frames, lines.size());
        assertEquals(17, lines.get(11).split("\t").length);
        // Row times are multiples of getTf: the second data row, at index 12, carries 2 * getTf
        // with six decimals.
        assertEquals(String.format("%.6f", 2 * MainActivity.Calc_Thread.getTf()), lines.get(12).split("\t")[0]);
        // The file keeps two or six decimals, while df rounds 86.89 to 86.9 in the default locale.
        assertEquals("86.9", MainActivity.df.format(86.89));   // the pages keep one decimal
    }
}
