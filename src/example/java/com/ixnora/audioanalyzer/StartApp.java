package com.ixnora.audioanalyzer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app with Robolectric as its host: grants the microphone, feeds it the WAV file named
 * by -Dwav (looped) or a steady 1 kHz tone, starts MainActivity, shows each tab for -Dseconds
 * (default 5) and saves a screenshot of each under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    /** Lets the app's threads run for this long, running what they post to the main thread. */
    public static void idleFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    @Test
    public void start() throws Exception {
        String wav = System.getProperty("wav", "");
        long seconds = Long.parseLong(System.getProperty("seconds", "5"));
        ShadowAudioRecord.setSource(new ToneSource(wav.isEmpty()
                ? ToneSource.sine(1000, 10000) : ToneSource.wav(new File(wav))));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        TabLayout tabs = controller.get().findViewById(R.id.tabs);
        for (int tab = 0; tab < tabs.getTabCount(); tab++) {
            tabs.getTabAt(tab).select();
            idleFor(seconds * 1000);
            View screen = controller.get().getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File png = new File("target", "screenshot-tab" + tab + ".png").getAbsoluteFile();
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot of tab " + tab + ": " + png);
        }
        controller.pause().stop().destroy();
    }
}
