/*
 * Tests playback on the record screen after a real recording. The tests pick an effect on the
 * pager, play it to the end block by block, then Store and Restore; they also check the dialog on
 * every third Play, Play with nothing recorded, and clipping at doubled volume. Each test starts
 * from AppHost's reset, so its play count and volume begin fresh.
 */
package lorritro.com.VoiceSynch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class EffectsPlayTest {

    MainActivity activity;

    void startWithRecording() throws Exception {
        activity = AppHost.startWithFfmpeg();
        AppHost.record(activity, "take", new File(activity.getCacheDir(), "camera.mp4"));
    }

    static int color(View view) {
        // Casts the background to ColorDrawable, so it fails for any other kind of background.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    @Test
    public void tappedEffectPlaysToItsEndAndStoreThenRestoreBringsBackTheRecording() throws Exception {
        startWithRecording();
        short[] loaded = Arrays.copyOf(RecordFragment.Buffer, RecordFragment.RecordLength);
        int robo = Arrays.asList(RecordFragment.items).indexOf("Robo");
        // Tapping a pager child selects its effect; the chosen page turns 0xFF999999 and the
        // others 0xFFDDDDDD.
        RecordFragment.viewPager.getChildAt(robo).performClick();
        assertEquals("Robo", RecordFragment.selection);
        assertEquals(0xFF999999, color(RecordFragment.viewPager.getChildAt(robo)));
        assertEquals(0xFFDDDDDD, color(RecordFragment.viewPager.getChildAt(0)));

        AppHost.playToEnd(activity);
        assertTrue(RecordFragment.PlayedLength >= RecordFragment.UsableLength);
        assertEquals(100, RecordFragment.seekbar1.getProgress());
        // Save is enabled once a play has reached the end.
        assertTrue(activity.findViewById(R.id.saveBtn).isEnabled());
        assertTrue(RecordFragment.videoView.isPlaying());
        MediaPlayer video = new MediaPlayer();
        shadowOf(RecordFragment.videoView).getOnPreparedListener().onPrepared(video);
        // The video is muted when it prepares, so only the processed voice is heard.
        assertEquals(0f, shadowOf(video).getLeftVolume(), 0);
        // repeatBuffer holds what was played; Robo must have changed it from the loaded take.
        short[] played = Arrays.copyOf(RecordFragment.repeatBuffer, RecordFragment.RecordLength);
        assertFalse(Arrays.equals(loaded, played));

        // Store copies the played sound into Buffer and sets the effect back to Normal.
        AppHost.click(activity, R.id.storeBtn);
        assertEquals("Overlaid", AppHost.status(activity));
        assertArrayEquals(played, Arrays.copyOf(RecordFragment.Buffer, RecordFragment.RecordLength));
        assertEquals("Normal", RecordFragment.selection);

        // Restore brings back the take as it was loaded.
        AppHost.click(activity, R.id.restoreBtn);
        assertEquals("Restored", AppHost.status(activity));
        assertArrayEquals(loaded, Arrays.copyOf(RecordFragment.Buffer, RecordFragment.RecordLength));
    }

    @Test
    public void everyThirdPlayShowsTheNoAdDialog() throws Exception {
        startWithRecording();
        AppHost.playToEnd(activity);
        AppHost.playToEnd(activity);
        // After two complete plays, a third press does not start playback and opens the no-ad
        // dialog instead.
        AppHost.click(activity, R.id.stopBtn);
        assertFalse(RecordFragment.play.isSelected());
        Dialog noAd = ShadowDialog.getLatestDialog();
        assertNotNull(noAd.findViewById(R.id.okBtn));
        noAd.findViewById(R.id.okBtn).performClick();
        assertFalse(noAd.isShowing());
    }

    @Test
    public void playWithoutRecordingSaysSo() {
        activity = AppHost.startWithFfmpeg();
        // With no recording, Play only sets the status and stays unselected.
        AppHost.click(activity, R.id.stopBtn);
        assertEquals("No recording to play", AppHost.status(activity));
        assertFalse(RecordFragment.play.isSelected());
    }

    @Test
    public void louderVolumeClipsAndSaysSo() throws Exception {
        startWithRecording();
        AppHost.playToEnd(activity);
        // At volume 1 nothing clips, so the status stays empty.
        assertEquals("", AppHost.status(activity));
        SeekBar volume = (SeekBar) activity.findViewById(R.id.seekbarVol);
        // Calls the listener as a user drag would; progress 100 maps to a volume of 2.0.
        shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, 100, true);
        assertEquals(2.0f, RecordFragment.Volume, 0);
        AppHost.playToEnd(activity);
        // Doubling the voice pushes samples past the 16-bit range, which are counted and reported.
        assertTrue(RecordFragment.Clippings > 0);
        assertEquals("Clippings ! Reduce Volume", AppHost.status(activity));
    }
}
