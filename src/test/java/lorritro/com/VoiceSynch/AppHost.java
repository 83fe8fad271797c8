package lorritro.com.VoiceSynch;

import android.os.Build;
import android.os.Environment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/**
 * Starts the app as the host would: the device reports x86_64, so FFmpegAndroid takes the asset
 * x86/ffmpeg (the stand-in that runs the host's ffmpeg).
 */
class AppHost {

    static ActivityController<MainActivity> start() {
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "x86_64");
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return app;
    }

    /** Runs the main looper, waiting up to a few seconds for background work (ffmpeg) to post. */
    static void idle() {
        ShadowLooper.idleMainLooper();
    }

    static File storage(String path) {
        return new File(Environment.getExternalStorageDirectory(), path);
    }
}
