/*
 * Robolectric tests of the main activity's start-up, menu items, tab switching and microphone
 * refusal. Each test calls AppTest's start with a sample array and then drives the activity
 * through Robolectric shadows. Results are read from MainActivity's static members (Calc_Thread,
 * df, viewPager, isPerm) as well as from views. Because those members outlive one activity, the
 * language test builds a second activity from the restart intent and then reads the same static
 * formatter.
 */
package com.ixnora.audioanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.support.design.widget.TabLayout;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

public class MainActivityTest extends AppTest {

    /**
     * A single sample array passed to start in all but the last test; its second argument is the
     * amplitude that SlmFragmentTest's level helper turns into an expected reading.
     */
    private static final short[] TONE = ToneSource.sine(1000, 10000);

    /**
     * TabLayout.getTabAt gives null past the last tab, so an out-of-range position fails here with
     * a NullPointerException rather than an assertion.
     */
    private String tabTitle(int position) {
        return ((TabLayout) view(R.id.tabs)).getTabAt(position).getText().toString();
    }

    @Test
    public void startShowsTheTabsAndAppliesTheSavedCalibration() throws Exception {
        // The calibration file is written before start so that the activity finds it on launch;
        // each line holds a sensitivity and a label separated by a tab.
        try (FileOutputStream out = org.robolectric.RuntimeEnvironment.getApplication()
                .openFileOutput(MainActivity.FILENAME, 0)) {
            out.write("16000.0\t1 Jan 2026 - 09:00\n17250.5\t2 Jan 2026 - 10:00".getBytes("UTF-8"));
        }
        start(TONE);
        assertEquals(3, ((TabLayout) view(R.id.tabs)).getTabCount());
        assertEquals("Meter", tabTitle(0));
        assertEquals("Bands", tabTitle(1));
        assertEquals("Calibration", tabTitle(2));
        // The second line's sensitivity is expected, not the first's, so the last saved line is
        // the one applied; the delta of 0 demands the exact value.
        assertEquals(17250.5, MainActivity.Calc_Thread.getSensitivity(), 0);
        // The label is read only after switching to the calibration page.
        selectTab(2);
        assertEquals("Last calibration: 2 Jan 2026 - 10:00", ((TextView) view(R.id.tVlastCal)).getText().toString());
    }

    @Test
    public void languageRestartsTheAppInSpanish() throws Exception {
        start(TONE);
        shadowOf(activity).clickMenuItem(R.id.action_language);
        // Choosing item 1 of the language list must lead to the Spanish titles checked below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertTrue(activity.isFinishing());
        // The restart intent is taken before stopApp so the new activity can be built from it
        // after the old one is torn down.
        Intent restart = shadowOf(activity).getNextStartedActivity();
        stopApp();

        controller = Robolectric.buildActivity(MainActivity.class, restart).setup();
        activity = controller.get();
        assertEquals("Medidor", tabTitle(0));
        assertEquals("Calibración", tabTitle(2));
        // df is static, so the new locale shows up in the formatter itself: 86.89 rounds to one
        // decimal with a comma, giving 86,9.
        assertEquals(',', MainActivity.df.getDecimalFormatSymbols().getDecimalSeparator());
        assertEquals("86,9", MainActivity.df.format(86.89));
    }

    @Test
    public void helpAndAboutDialogsShowTheirTexts() throws Exception {
        start(TONE);
        shadowOf(activity).clickMenuItem(R.id.action_help);
        // The help dialog's content view is a WebView, and getLastLoadData returns what was passed
        // to its loadData.
        WebView help = (WebView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertTrue(shadowOf(help).getLastLoadData().data.contains(string(R.string.infohelp)));

        shadowOf(activity).clickMenuItem(R.id.action_about);
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        String text = shadowOf((WebView) shadowOf(about).getView()).getLastLoadData().data;
        assertTrue(text.contains("version " + string(R.string.app_version)));
        assertEquals(string(R.string.action_about), shadowOf(about).getTitle().toString());
    }

    @Test
    public void rateOpensTheStorePageOrSaysThereIsNoStore() throws Exception {
        start(TONE);
        shadowOf(activity).clickMenuItem(R.id.action_rate);
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.ixnora.audioanalyzer", market.getDataString());

        // checkActivities(true) makes startActivity throw when no activity resolves the intent, so
        // the second tap takes the no-store path.
        shadowOf(activity.getApplication()).checkActivities(true);
        shadowOf(activity).clickMenuItem(R.id.action_rate);
        // The expected toast text begins with a space, so the match is exact, leading space
        // included.
        assertEquals(" unable to find market app", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rotationTurnsTheScreenUpsideDown() throws Exception {
        start(TONE);
        shadowOf(activity).clickMenuItem(R.id.action_rotation);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void tabsSwitchTheCalculationAndResumeReopensTheLastPage() throws Exception {
        start(TONE);
        // Selecting the bands page stops the meter's history and fills the bands' history, and
        // each export button is enabled only while its page is paused.
        selectTab(1);
        assertTrue(MainActivity.Calc_Thread.getSaveL_Slm().isEmpty());
        assertFalse(MainActivity.Calc_Thread.getSaveLBn_Filter().isEmpty());
        assertTrue(view(R.id.fabSlmExport).isEnabled());       // the meter is paused
        assertFalse(view(R.id.fabFilterExport).isEnabled());   // the bands are running

        selectTab(0);
        assertFalse(MainActivity.Calc_Thread.getSaveL_Slm().isEmpty());
        assertTrue(MainActivity.Calc_Thread.getSaveLBn_Filter().isEmpty());
        assertTrue(view(R.id.fabFilterExport).isEnabled());
        assertFalse(view(R.id.fabSlmExport).isEnabled());

        selectTab(1);
        // The old export file is created before the pause/stop/start/resume cycle; its absence
        // afterwards shows that the resume path deletes it.
        File old = new File(activity.getExternalFilesDir(null), "SPL_data_old.tsv");
        assertTrue(old.createNewFile());
        controller.pause().stop();
        controller.start().resume();
        settle();
        // After resume the pager stays on the bands page and the band calculation runs again.
        assertEquals(1, MainActivity.viewPager.getCurrentItem());
        assertFalse(old.exists());
        assertFalse(MainActivity.Calc_Thread.getSaveLBn_Filter().isEmpty());
    }

    @Test
    public void refusedMicrophoneIsExplained() throws Exception {
        // With null as the source, the test answers the pending RECORD_AUDIO request itself,
        // refusing it by hand through onRequestPermissionsResult.
        start(null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(string(R.string.Mic_permissionExplain), ShadowToast.getTextOfLatestToast());
        assertFalse(MainActivity.isPerm);

        // The thread is captured before pause so that the join targets the thread that pause must
        // end; join waits at most 1000 ms, so a thread that never stops fails the assertion
        // instead of hanging the test.
        CalcSLM calc = MainActivity.Calc_Thread;
        controller.pause();
        calc.join(1000);
        assertFalse(calc.isAlive());   // each resume starts a calculation thread, each pause ends it
        // Resuming again leaves the activity in the resumed state the shared teardown started
        // from.
        controller.resume();
    }
}
