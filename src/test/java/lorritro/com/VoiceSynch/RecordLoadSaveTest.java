/*
 * Tests naming, recording, loading and saving on the record screen, with the host's ffmpeg and
 * ffprobe used to make and inspect the videos. An accepted name puts inputVideo under
 * VoiceSynchTemp and outputVideo under VoiceSynch. Recording or loading ends with the voice in
 * RecordFragment.Buffer and a video without audio. Saving after a play writes a mono WAV, then a
 * video under the chosen name whose audio follows what was played.
 */
package lorritro.com.VoiceSynch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RecordLoadSaveTest {

    MainActivity activity;
    File original;

    void click(int id) {
        AppHost.click(activity, id);
    }

    void startWithFfmpeg() {
        activity = AppHost.startWithFfmpeg();
        original = new File(activity.getCacheDir(), "camera.mp4");
    }

    void record(String name) throws Exception {
        AppHost.record(activity, name, original);
    }

    @Test
    public void newNameRefusesEmptyAndExistingNames() throws Exception {
        startWithFfmpeg();
        // An existing VoiceSynch/taken.mp4 makes the name "taken" refused.
        assertTrue(AppHost.storage("VoiceSynch/taken.mp4").createNewFile());
        click(R.id.nameBtn);
        // An empty name keeps the dialog open with a status message.
        Dialog dialog = AppHost.enterName("");
        assertEquals("Enter a valid file name.", ((TextView) dialog.findViewById(R.id.statusTxt)).getText().toString());
        AppHost.enterName("taken");
        assertEquals("File already exists", ((TextView) dialog.findViewById(R.id.statusTxt)).getText().toString());
        // Neither refused name sets inputVideo.
        assertEquals("", RecordFragment.inputVideo);
        AppHost.enterName("fresh");
        assertFalse(dialog.isShowing());
        // A new take is recorded under VoiceSynchTemp and saved under VoiceSynch with the same
        // name.
        assertEquals(AppHost.storage("VoiceSynchTemp/fresh.mp4").getPath(), RecordFragment.inputVideo);
        assertEquals(AppHost.storage("VoiceSynch/fresh.mp4").getPath(), RecordFragment.outputVideo);
    }

    @Test
    public void recordExtractsTheVoiceAndAVideoWithoutAudio() throws Exception {
        startWithFfmpeg();
        record("take");
        // The 2 s camera video gives about 2 × 16000 = 32000 samples, give or take 1000.
        assertEquals(32000, RecordFragment.RecordLength, 1000);
        assertEquals(1, RecordFragment.permission);
        // ffprobe lists each stream's type; the video made for playback must have a video stream
        // and no audio.
        String streams = AppHost.run("ffprobe", "-v", "error", "-show_entries", "stream=codec_type",
                RecordFragment.NoAudioVideo);
        assertTrue(streams, streams.contains("video"));
        assertFalse(streams, streams.contains("audio"));
    }

    @Test
    public void recordRefusesWithoutNameAndReportsCancel() {
        startWithFfmpeg();
        // Record before any name only shows a toast.
        click(R.id.recordBtn);
        assertEquals("No name provided.Tap at New button", ShadowToast.getTextOfLatestToast());
        click(R.id.nameBtn);
        AppHost.enterName("take");
        click(R.id.recordBtn);
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled camera result shows a toast and loads nothing.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_CANCELED, null);
        AppHost.idle();
        assertEquals("Video recording cancelled.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, RecordFragment.RecordLength);
    }

    /** Loads the saved video VoiceSynch/old.mp4 through the Load grid, OK and a new name. */
    @Test
    public void loadPicksASavedVideoAndExtractsItsVoice() throws Exception {
        startWithFfmpeg();
        // The only file in VoiceSynch, so the grid holds one cell, shown without its extension.
        AppHost.makeVideo(AppHost.storage("VoiceSynch/old.mp4"));
        click(R.id.loadBtn);
        Dialog select = ShadowDialog.getLatestDialog();
        GridView files = (GridView) select.findViewById(R.id.fileGrid);
        assertEquals(1, files.getAdapter().getCount());
        TextView cell = (TextView) files.getAdapter().getView(0, null, files).findViewById(R.id.FileName);
        assertEquals("old", cell.getText().toString());
        // Picks cell 0 and confirms it; the name dialog then asks for a new name for the output.
        files.performItemClick(null, 0, 0);
        select.findViewById(R.id.okBtn).performClick();
        AppHost.idle();
        AppHost.enterName("again");
        AppHost.waitForVoice();
        // A loaded file is read where it lies, and only the output takes the new name.
        assertEquals(AppHost.storage("VoiceSynch/old.mp4").getPath(), RecordFragment.inputVideo);
        assertEquals(AppHost.storage("VoiceSynch/again.mp4").getPath(), RecordFragment.outputVideo);
        assertEquals(32000, RecordFragment.RecordLength, 1000);

        // After a load, Record is refused until New is used.
        click(R.id.recordBtn);
        assertEquals("Can not record in this mode.Tap at New button", ShadowToast.getTextOfLatestToast());

        // A file picked by path, with no colon in it, is taken whole.
        activity.getSupportFragmentManager().findFragmentById(R.id.container).onActivityResult(42,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(AppHost.storage("VoiceSynch/old.mp4"))));
    }

    @Test
    public void loadWithoutPickSaysNoFileSelected() {
        startWithFfmpeg();
        click(R.id.loadBtn);
        // OK with no cell picked only shows a toast.
        ShadowDialog.getLatestDialog().findViewById(R.id.okBtn).performClick();
        AppHost.idle();
        assertEquals("No file selected", ShadowToast.getTextOfLatestToast());
        assertEquals(0, RecordFragment.RecordLength);
    }

    /** Plays with an effect, as the host's track asks block after block, then saves. */
    @Test
    public void saveAfterPlayWritesAVideoWithThePlayedVoice() throws Exception {
        startWithFfmpeg();
        record("take");
        click(R.id.saveBtn);
        // Save before any play is refused with a status message.
        assertEquals("Play before Saving", AppHost.status(activity));

        // Robo's index in items, chosen without tapping the pager.
        RecordFragment.setEffect(Arrays.asList(RecordFragment.items).indexOf("Robo"));
        AppHost.playToEnd(activity);
        // RepeatLength samples of what was played, kept to compare with the saved audio.
        short[] played = Arrays.copyOf(RecordFragment.repeatBuffer, RecordFragment.RepeatLength);

        // Clicked without idling, so the WAV is read before the looper runs the save's later
        // steps; byte 32 of a canonical 44-byte header is the block align, channels × bytes per
        // sample = 1 × 2 = 2.
        activity.findViewById(R.id.saveBtn).performClick();
        byte[] wav = Files.readAllBytes(new File(RecordFragment.outputWav).toPath());
        assertEquals("mono 16-bit block align", 2, wav[32]);
        // The save is done once saving is false and RecordLength is back at 0.
        AppHost.waitFor(() -> !RecordFragment.saving && RecordFragment.RecordLength == 0);
        assertEquals("100 %", AppHost.status(activity));
        File saved = AppHost.storage("VoiceSynch/take.mp4");
        String duration = AppHost.run("ffprobe", "-v", "error", "-show_entries", "format=duration",
                "-of", "csv=p=0", saved.getPath());
        // The saved video keeps the take's length of about 2 s, within 0.3 s.
        assertEquals(2.0, Double.parseDouble(duration.trim()), 0.3);
        short[] voice = AppHost.audio(saved, 16000);
        double toPlayed = AppHost.similarity(played, voice, 16000);
        // The saved audio must follow the effect's output closely, at a correlation above 0.8.
        assertTrue("" + toPlayed, toPlayed > 0.8);
        double toOriginal = AppHost.similarity(AppHost.audio(original, 16000), voice, 16000);
        // It must also be at least 0.2 less alike to the camera's original voice, so the effect,
        // not the original, was saved.
        assertTrue(toOriginal + " vs " + toPlayed, toOriginal < toPlayed - 0.2);
    }
}
