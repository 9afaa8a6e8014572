package com.ixnora.audioanalyzer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.components.MarkerView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts MainActivity as a phone would, with a tone at the microphone. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTest {

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    /** What the app's threads threw and nothing caught, as "thread: exception". */
    protected final List<String> crashes = Collections.synchronizedList(new ArrayList<>());
    private Thread.UncaughtExceptionHandler handler;

    /** The level of a sine of this amplitude on the raw sample scale, with the default sensitivity. */
    static double sineLevel(double amplitude) {
        return 10 * Math.log10(amplitude * amplitude / 2 / Math.pow(MainActivity.Mff * 20e-6, 2));
    }

    /** What a new process starts with; Robolectric keeps static fields from test to test. */
    @Before
    public void freshProcess() throws Exception {
        java.lang.reflect.Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        MainActivity.StartPage = 0;
        MainActivity.SLMlistSelected = null;
        MainActivity.SLMidStat = 0;
        MainActivity.BnFilter = MainActivity.BnFW = MainActivity.BnTW = 0;
        MainActivity.permMicAsked = false;
        MainActivity.isCalibrated = false;
        MainActivity.dateCalib = null;
        handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(t.getName() + ": " + e));
    }

    /** Runs what is still queued while the app lives, then lets the pages' threads see the pause and end. */
    @After
    public void stopApp() throws Exception {
        if (controller != null) {
            StartApp.idleFor(100);
            controller.pause();
            StartApp.idleFor(700);
            controller.stop().destroy();
        }
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    /** Starts the app with this loop at the microphone, or with the microphone refused when null. */
    protected void start(short[] microphone) throws Exception {
        if (microphone != null) {
            ShadowAudioRecord.setSource(new ToneSource(microphone));
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle();
    }

    /** Lets the app measure: two frames since the last reset, then a few prints of the pages. */
    protected static void settle() throws Exception {
        StartApp.idleFor(500);
        waitFor(() -> !MainActivity.isPerm || MainActivity.Calc_Thread.getCpt() >= 2, 5000);
        StartApp.idleFor(300);
    }

    protected <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    protected String string(int id, Object... args) {
        return activity.getResources().getString(id, args);
    }

    protected void selectTab(int position) throws Exception {
        ((TabLayout) view(R.id.tabs)).getTabAt(position).select();
        settle();
    }

    /** Idles the main looper until the condition holds; false if it did not within the time. */
    protected static boolean waitFor(BooleanSupplier condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                return false;
            StartApp.idleFor(50);
        }
        return true;
    }

    protected static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The marker view that the page handed to its chart. */
    protected static MarkerView markerOf(Chart<?> chart) throws Exception {
        java.lang.reflect.Field f = Chart.class.getDeclaredField("mMarkerView");
        f.setAccessible(true);
        return (MarkerView) f.get(chart);
    }
}
