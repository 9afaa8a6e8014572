/*
 * Runs the calibration page (tab 2) with different microphone loops and checks how each run ends.
 * A steady 1 kHz tone yields a sensitivity that the slider and save button commit. A tone that
 * falls by 20 dB, or one full-scale sample, ends in a failure toast. Recreating the activity
 * mid-run must leave no crashed thread. runCalibration clicks the run button, then waits for
 * either the save button or a toast.
 */
package com.ixnora.audioanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;

public class CalFragmentTest extends AppTest {

    /** Starts the calibration run on the calibration page; true once it ended (or failed) within the time. */
    private boolean runCalibration(long millis) throws Exception {
        selectTab(2);
        view(R.id.btnPlayCal).performClick();
        // Returns true as soon as either sign of the end appears, so a success and a failure both
        // count.
        return waitFor(() -> view(R.id.fab).getVisibility() == View.VISIBLE || ShadowToast.shownToastCount() > 0, millis);
    }

    @Test
    public void steadyToneCalibratesTheSensitivity() throws Exception {
        start(ToneSource.sine(1000, 10000));
        selectTab(2);
        view(R.id.btnPlayCal).performClick();   // the tap in runCalibration comes during this run
        assertTrue(runCalibration(13000));
        // Every dialog shown during the run must be closed by its end.
        for (Dialog shown : ShadowDialog.getShownDialogs())
            assertFalse(shown.isShowing());
        SeekBar slider = view(R.id.seekBar);
        assertEquals(View.VISIBLE, slider.getVisibility());
        // The test expects progress 300 to read 90.0 dBA, and that value becomes the target level.
        slider.setProgress(300);
        assertEquals("90.0 dBA", ((TextView) view(R.id.tVseekBar)).getText().toString());

        TextView lastCal = view(R.id.tVlastCal);
        view(R.id.fab).performClick();
        // sineLevel(10000) is the tone's level with Mff. The new sensitivity scales Mff by
        // 10^((measured − 90)/20): a reading of 96.0 gives a factor near 1.995. Both values are
        // rounded to 0.1, so the exact comparison needs the same rounding as the app.
        double measured = Math.round(sineLevel(10000) * 10) / 10.0;
        double expected = Math.round(MainActivity.Mff * Math.pow(10, (measured - 90.0) / 20) * 10) / 10.0;
        assertEquals(expected, MainActivity.Calc_Thread.getSensitivity(), 0);
        assertEquals(string(R.string.CalSuccess), ShadowToast.getTextOfLatestToast());
        try (BufferedReader saved = new BufferedReader(new InputStreamReader(
                RuntimeEnvironment.getApplication().openFileInput(MainActivity.FILENAME)))) {
            // The first saved line must begin with that sensitivity and a tab.
            assertTrue(saved.readLine().startsWith(expected + "\t"));
        }
        String label = lastCal.getText().toString();
        assertTrue(label.startsWith(string(R.string.lastCal)) && !label.endsWith(string(R.string.noCal)));
        assertEquals(0, MainActivity.viewPager.getCurrentItem());
        settle();
        // At 1 kHz the A weighting is close to 0 dB, so LAF must now read the 90 dB target.
        assertEquals(90.0, MainActivity.Calc_Thread.getL_Slm()[7], 0.1);   // LAF with the new sensitivity
    }

    @Test
    public void turningTheScreenDuringTheRunCrashesNoThread() throws Exception {
        start(ToneSource.sine(1000, 10000));
        selectTab(2);
        view(R.id.btnPlayCal).performClick();
        // One second in, the run is under way when the activity is rebuilt; the thread named
        // Calibration Thread must then end within 12 s.
        StartApp.idleFor(1000);
        controller.recreate();
        activity = controller.get();
        assertTrue(waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().equals("Calibration Thread")), 12000));
        // AppTest's default handler collects uncaught exceptions, and none may appear.
        assertEquals(List.of(), crashes);
    }

    @Test
    public void unsteadyToneFailsTheCalibration() throws Exception {
        // A four-second loop: two seconds at amplitude 10000, then two at 1000, 20 dB lower.
        // Indexing by i % loud.length keeps the sine's phase continuous.
        short[] loud = ToneSource.sine(1000, 10000), loop = new short[4 * ToneSource.SAMPLE_RATE];
        for (int i = 0; i < loop.length; i++)
            loop[i] = (short) (i < loop.length / 2 ? loud[i % loud.length] : loud[i % loud.length] / 10);
        start(loop);
        assertTrue(runCalibration(8000));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(string(R.string.calFailure1) + " \u0394L="));
        assertEquals(View.GONE, view(R.id.seekBar).getVisibility());
    }

    @Test
    public void overloadFailsTheCalibration() throws Exception {
        short[] loop = ToneSource.sine(1000, 10000);
        // Once per second of the loop, one sample reaches 32767, the full scale at which CalcSLM
        // sets its overload flag.
        loop[100] = Short.MAX_VALUE;
        start(loop);
        assertTrue(runCalibration(4000));
        assertEquals(string(R.string.calFailure2), ShadowToast.getTextOfLatestToast());
    }
}
