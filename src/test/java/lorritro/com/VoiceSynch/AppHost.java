package lorritro.com.VoiceSynch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as the host would: a new process (statics as loaded), a device that reports
 * x86_64, so FFmpegAndroid takes the asset x86/ffmpeg (the stand-in that runs the host's ffmpeg).
 */
class AppHost {

    static ActivityController<MainActivity> start() {
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "x86_64");
        ReflectionHelpers.setStaticField(FFmpeg.class, "instance", null);
        RecordFragment.ffmpeg = null;
        DubbingActivity.ffmpeg = null;
        RecordFragment.RecordLength = 0;
        RecordFragment.PlayedLength = 0;
        RecordFragment.inputVideo = "";
        RecordFragment.SelectedFile = "";
        RecordFragment.videoChoice = 0;
        RecordFragment.PlayCount = 0;
        RecordFragment.Volume = 1.0f;
        RecordFragment.selection = "Normal";
        MainActivity.Pos = 0;
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        // The phone's clock runs on, so the record screen's delayed pager callback runs too.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        return app;
    }

    /** Starts the app and waits until FFmpegAndroid has copied its binary. */
    static MainActivity startWithFfmpeg() {
        MainActivity activity = start().get();
        waitFor(() -> new File(activity.getFilesDir(), "ffmpeg").canExecute());
        return activity;
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    static String status(Activity activity) {
        return ((TextView) activity.findViewById(R.id.recordingTxt)).getText().toString();
    }

    /**
     * New, a name, Record; the host's camera answers OK with a short video with a voice, kept as
     * original too. Returns once the app has extracted the voice and made the video without audio.
     */
    static void record(Activity activity, String name, File original) throws Exception {
        click(activity, R.id.nameBtn);
        enterName(name);
        click(activity, R.id.recordBtn);
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.getAction());
        File video = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        makeVideo(original);
        Files.copy(original.toPath(), video.toPath());
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        waitForVoice();
    }

    /** Waits until the app has extracted the voice and made the video without audio. */
    static void waitForVoice() {
        waitFor(() -> new File(RecordFragment.NoAudioVideo).exists() && !RecordFragment.saving);
    }

    /** Presses Play and, as the host's track would, asks for block after block until the end. */
    static void playToEnd(Activity activity) {
        click(activity, R.id.stopBtn);
        RecordFragment.Listener track = RecordFragment.MyListener;
        while (RecordFragment.play.isSelected()) track.onPeriodicNotification(RecordFragment.audioTrack);
    }

    static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until the condition holds, as background work (ffmpeg) posts back. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static File storage(String path) {
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    /** Runs the host's ffmpeg (or ffprobe) and returns its output. */
    static String run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes());
        assertTrue(out, process.waitFor() == 0);
        return out;
    }

    /** A 2 s video with a voice-like sound: a 150 Hz buzz with vibrato. */
    static void makeVideo(File file) throws Exception {
        run("ffmpeg", "-nostdin", "-y", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=15",
                "-f", "lavfi", "-i", "aevalsrc=0.3*sin(2*PI*(150*t+2*sin(2*PI*4*t)))"
                        + "+0.2*sin(4*PI*(150*t+2*sin(2*PI*4*t))):s=16000",
                "-t", "2", "-c:v", "mpeg4", "-c:a", "aac", file.getPath());
    }

    /** The audio of a video as 16-bit mono samples at the given rate, decoded by the host's ffmpeg. */
    static short[] audio(File video, int rate) throws Exception {
        Process process = new ProcessBuilder("ffmpeg", "-nostdin", "-v", "error", "-i", video.getPath(),
                "-f", "s16le", "-ac", "1", "-ar", "" + rate, "-").start();
        byte[] bytes = process.getInputStream().readAllBytes();
        assertTrue(process.waitFor() == 0);
        short[] samples = new short[bytes.length / 2];
        for (int i = 0; i < samples.length; i++)
            samples[i] = (short) ((bytes[2 * i] & 0xff) | (bytes[2 * i + 1] << 8));
        return samples;
    }

    /** Best normalised correlation of b against a over a 1 s window, b delayed by up to 0.2 s. */
    static double similarity(short[] a, short[] b, int rate) {
        double best = 0;
        for (int lag = 0; lag < rate / 5; lag += 2) {
            double ab = 0, aa = 0, bb = 0;
            for (int i = rate / 4; i < rate + rate / 4; i++) {
                ab += a[i] * (double) b[i + lag];
                aa += a[i] * (double) a[i];
                bb += b[i + lag] * (double) b[i + lag];
            }
            best = Math.max(best, ab / Math.sqrt(aa * bb + 1));
        }
        return best;
    }

    /** Types a name into the open name dialog (layout save) and presses its OK button. */
    static Dialog enterName(String name) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.taalname)).setText(name);
        dialog.findViewById(R.id.saveBtn).performClick();
        idle();
        return dialog;
    }
}
