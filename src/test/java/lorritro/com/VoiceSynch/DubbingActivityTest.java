/*
 * Tests the dubbing screen as reached from the record screen. Each test records a take through
 * AppHost, opens DubbingActivity with the intent that Dub started, and then acts as the host: it
 * prepares the video player itself and writes the microphone file with the host's ffmpeg. The
 * checks cover what Exit leaves in RecordFragment.Buffer: the dub alone, the dub mixed half and
 * half with the original, the original kept when conversion fails or nothing was dubbed, and a dub
 * cut to its buffer's length. The two activities share state through statics, which AppHost.start
 * resets.
 */
package lorritro.com.VoiceSynch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.media.MediaPlayer;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DubbingActivityTest {

    MainActivity main;
    DubbingActivity dubbing;
    /**
     * The recording as it stood before dubbing; the tests compare the buffer after Exit against
     * it.
     */
    short[] loaded;

    /** A recording loaded on the record screen, then Dub opens the dubbing screen. */
    void openFromRecordScreen() throws Exception {
        main = AppHost.startWithFfmpeg();
        AppHost.record(main, "take", new File(main.getCacheDir(), "camera.mp4"));
        // Copied before Dub is pressed, because Exit may rewrite RecordFragment.Buffer in place.
        loaded = Arrays.copyOf(RecordFragment.Buffer, RecordFragment.RecordLength);
        AppHost.click(main, R.id.dubBtn);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(DubbingActivity.class.getName(), next.getComponent().getClassName());
        // The dubbing screen receives the record screen's inputVideo path as its "inputFile"
        // extra.
        assertEquals(RecordFragment.inputVideo, next.getStringExtra("inputFile"));
        // FFmpegAndroid's Util.isDebug writes flags &= FLAG_DEBUGGABLE into the ApplicationInfo,
        // which this host shares with its package manager: the host marks the app installed again.
        main.getApplicationInfo().flags |= ApplicationInfo.FLAG_INSTALLED;
        // setup runs create, start and resume, so the activity's views and listeners exist before
        // any click.
        dubbing = Robolectric.buildActivity(DubbingActivity.class, next).setup().get();
    }

    /** As the host: the video gets ready, a player in the prepared state. */
    static MediaPlayer prepareVideo() throws Exception {
        // Robolectric's shadow player needs media info registered for a data source before it can
        // prepare; this one lasts 2000 ms and has no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(DubbingActivity.inputVideo),
                new ShadowMediaPlayer.MediaInfo(2000, 0));
        MediaPlayer video = new MediaPlayer();
        video.setDataSource(DubbingActivity.inputVideo);
        video.prepare();
        // Calls the video view's prepared listener with this player, as a real VideoView would, so
        // the activity's start and volume code runs on it.
        shadowOf(DubbingActivity.videoView).getOnPreparedListener().onPrepared(video);
        return video;
    }

    /** Dub, the video starts the microphone, which records 1.5 s of a 300 Hz voice; then Stop. */
    void dub() throws Exception {
        dub("1.5");
    }

    void dub(String seconds) throws Exception {
        AppHost.click(dubbing, R.id.dubBtn);
        MediaPlayer video = prepareVideo();
        assertTrue(DubbingActivity.dubbing);
        assertTrue(video.isPlaying());
        // The original sound is heard (left volume 1) only when mixing with the original;
        // otherwise the video is muted.
        assertEquals(DubbingActivity.mixOrig ? 1f : 0f, shadowOf(video).getLeftVolume(), 0);
        // Writes a 300 Hz sine at 16 kHz to dubbingFile, as the microphone would; "1.5" gives
        // 24000 samples and "76" gives 1,216,000.
        AppHost.run("ffmpeg", "-nostdin", "-y", "-f", "lavfi", "-i", "sine=frequency=300:sample_rate=16000",
                "-t", seconds, DubbingActivity.dubbingFile);
        // The second Dub press stops the dub and marks it as dubbed.
        AppHost.click(dubbing, R.id.dubBtn);
        assertTrue(DubbingActivity.dubbed);
    }

    void exitAndWait() {
        AppHost.click(dubbing, R.id.exitBtn);
        AppHost.waitFor(() -> dubbing.isFinishing());
        assertEquals("Normal", RecordFragment.selection);
        // 1.5 s at 16 kHz is 24000 samples, so the dub comes back decoded at 16 kHz, give or take
        // 200 samples.
        assertEquals(24000, DubbingActivity.dubLength, 200);
    }

    @Test
    public void dubOnlyReplacesTheRecordingWithTheDub() throws Exception {
        openFromRecordScreen();
        AppHost.click(dubbing, R.id.stopBtn1);
        assertEquals("No dubbing to play", AppHost.status(dubbing));
        dub();

        // The dub is played from its Uri, so it needs its own 1500 ms media info.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(dubbing, Uri.parse(DubbingActivity.dubbingFile)),
                new ShadowMediaPlayer.MediaInfo(1500, 0));
        AppHost.click(dubbing, R.id.stopBtn1);
        MediaPlayer video = prepareVideo();
        assertTrue(DubbingActivity.player.isPlaying());
        // While the dub plays, it plays at full volume and the video stays muted.
        assertEquals(1f, shadowOf(DubbingActivity.player).getLeftVolume(), 0);
        assertEquals(0f, shadowOf(video).getLeftVolume(), 0);
        // A second press of this button stops the dub.
        AppHost.click(dubbing, R.id.stopBtn1);

        exitAndWait();
        int end = DubbingActivity.dubLength;
        // Checks from index 2048 up to the dub's end; the first 2048 samples are not compared.
        assertArrayEquals(Arrays.copyOfRange(DubbingActivity.dubBuffer, 2048, end),
                Arrays.copyOfRange(RecordFragment.Buffer, 2048, end));
        // At 24100 the 2 s take still had voice, so a zero there shows that the buffer beyond the
        // dub is cleared.
        assertEquals(0, RecordFragment.Buffer[end + 100]);
    }

    @Test
    public void dubMixedWithOriginalAddsBothHalves() throws Exception {
        openFromRecordScreen();
        dubbing.findViewById(R.id.chkOrig).performClick();
        assertTrue(DubbingActivity.mixOrig);
        dub();
        exitAndWait();
        // Every 97th sample is half the original plus half the dub, each halved by integer
        // division: 1001 and 3 give 500 + 1 = 501.
        for (int i = 2048; i < DubbingActivity.dubLength; i += 97)
            assertEquals(loaded[i] / 2 + DubbingActivity.dubBuffer[i] / 2, RecordFragment.Buffer[i]);
    }

    @Test
    public void missingDubFileSaysDubbingNotFound() throws Exception {
        openFromRecordScreen();
        dub();
        // Removing the dub after recording it makes Play report that it is missing.
        new File(DubbingActivity.dubbingFile).delete();
        AppHost.click(dubbing, R.id.stopBtn1);
        prepareVideo();
        assertEquals("Dubbing Not Found", AppHost.status(dubbing));
    }

    @Test
    public void failedConversionKeepsTheRecording() throws Exception {
        openFromRecordScreen();
        dub();
        // Text in place of audio makes the decode fail; Exit then shows the error toast and leaves
        // the take untouched.
        Files.write(new File(DubbingActivity.dubbingFile).toPath(), "no audio".getBytes());
        AppHost.click(dubbing, R.id.exitBtn);
        AppHost.waitFor(() -> dubbing.isFinishing());
        assertEquals("Error in Loading ", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(loaded, Arrays.copyOf(RecordFragment.Buffer, RecordFragment.RecordLength));
    }

    @Test
    public void dubLongerThanItsBufferKeepsTheFirst75Seconds() throws Exception {
        openFromRecordScreen();
        dub("76");
        AppHost.click(dubbing, R.id.exitBtn);
        AppHost.waitFor(() -> dubbing.isFinishing());
        // 76 s is 1,216,000 samples; dubLength stops at dubBuffer's length, so the rest is
        // dropped.
        assertEquals(DubbingActivity.dubBuffer.length, DubbingActivity.dubLength);
        assertArrayEquals(Arrays.copyOfRange(DubbingActivity.dubBuffer, 2048, 100000),
                Arrays.copyOfRange(RecordFragment.Buffer, 2048, 100000));
    }

    @Test
    public void exitWithoutDubJustGoesBack() throws Exception {
        openFromRecordScreen();
        AppHost.click(dubbing, R.id.exitBtn);
        // With nothing dubbed, Exit finishes at once, with no background work to wait for.
        assertTrue(dubbing.isFinishing());
        assertArrayEquals(loaded, Arrays.copyOf(RecordFragment.Buffer, RecordFragment.RecordLength));
    }
}
