package lorritro.com.VoiceSynch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RecordFragmentTest {

    /** A made-up voice: a 140 Hz tone with harmonics and a slow vibrato, 2 s at 16 kHz. */
    static void loadVoice() {
        RecordFragment.RecordLength = 32000;
        for (int i = 0; i < RecordFragment.RecordLength; i++) {
            double t = i / 16000.0, f = 140 + 10 * Math.sin(2 * Math.PI * 3 * t);
            double s = 0;
            for (int h = 1; h <= 6; h++) s += Math.sin(2 * Math.PI * f * h * t) / h;
            RecordFragment.Buffer[i] = (short) (6000 * s * Math.min(1, 10 * t));
        }
        RecordFragment.UsableLength = RecordFragment.RecordLength;
        RecordFragment.Normalize();
    }

    /**
     * Plays from the start at the given volume, with the state reset as startPlaying resets it,
     * block by block to the end (at most 100 blocks); returns the left channel.
     */
    static short[] play(Runnable fill, float volume) {
        RecordFragment.Volume = volume;
        RecordFragment.Clippings = 0;
        RecordFragment.PlayedLength = 0;
        RecordFragment.UsableLength = RecordFragment.RecordLength;
        RecordFragment.init = 1;
        RecordFragment.mixEffect = false;
        Arrays.fill(RecordFragment.pSaveBuffer2, 0);
        Arrays.fill(RecordFragment.EchoBuffer, 0);
        RecordFragment.Initialize();
        int block = RecordFragment.OUT_BUFFER_SIZE;
        short[] out = new short[100 * block];
        int blocks = 0;
        for (; blocks < 100 && RecordFragment.PlayedLength < RecordFragment.UsableLength; blocks++) {
            fill.run();
            for (int i = 0; i < block; i++) out[blocks * block + i] = RecordFragment.buffer[2 * i];
        }
        return Arrays.copyOf(out, blocks * block);
    }

    static Runnable effect(String item) {
        return () -> {
            RecordFragment.selection = item;
            RecordFragment.SwitchRoutines();
        };
    }

    static double rms(short[] samples) {
        return rms(samples, 0, samples.length);
    }

    static double rms(short[] samples, int from, int to) {
        double sum = 0;
        for (int i = from; i < to; i++) sum += samples[i] * (double) samples[i];
        return Math.sqrt(sum / (to - from));
    }

    /** A steady sine as the recording, 2 s at 16 kHz. */
    static void loadSine(double frequency, int amplitude) {
        RecordFragment.RecordLength = 32000;
        for (int i = 0; i < RecordFragment.RecordLength; i++)
            RecordFragment.Buffer[i] = (short) (amplitude * Math.sin(2 * Math.PI * frequency * i / 16000));
        RecordFragment.UsableLength = RecordFragment.RecordLength;
    }

    static RecordFragment startFragment() {
        return (RecordFragment) AppHost.start().get().getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void everyEffectPlaysToTheEnd() {
        AppHost.start();
        for (int animal = 0; animal < 4; animal++) assertTrue(RecordFragment.Size[animal] > 1000);
        loadVoice();
        List<String> failed = new ArrayList<>();
        for (String item : RecordFragment.items) {
            try {
                short[] out = play(effect(item), 1f);
                if (RecordFragment.PlayedLength < RecordFragment.UsableLength) failed.add(item + ": stops");
                else if (rms(out) == 0) failed.add(item + ": silent");
            } catch (RuntimeException e) {
                failed.add(item + ": " + e);
            }
        }
        assertEquals("[]", failed.toString());
    }

    /** The volume bar scales each effect once, and a loud one clips instead of wrapping round. */
    @Test
    public void volumeScalesEachEffectOnceAndClipsInsteadOfWrapping() {
        RecordFragment fragment = startFragment();
        loadVoice();
        Map<String, Runnable> effects = new LinkedHashMap<>();
        for (String item : RecordFragment.items) effects.put(item, effect(item));
        effects.put("Repeat", fragment::FillBufferRepeat);
        effects.put("WahWah", fragment::FillBufferWahWah);
        effects.put("UserPitchPlus", () -> RecordFragment.FillBufferVCoderUserPitchPlus(0));
        List<String> failed = new ArrayList<>();
        for (Map.Entry<String, Runnable> effect : effects.entrySet()) {
            short[] one = play(effect.getValue(), 1f);
            double half = rms(play(effect.getValue(), 0.5f)) / rms(one);
            if (half < 0.4 || half > 0.6) failed.add(effect.getKey() + ": half volume gives " + half);
            short[] twice = play(effect.getValue(), 2f);
            if (Arrays.equals(one, play(effect.getValue(), 1f)))
                for (int i = 0; i < one.length; i++)
                    if (Math.abs(one[i]) > 12000 && (twice[i] * one[i] < 0 || Math.abs(twice[i]) < Math.abs(one[i]))) {
                        failed.add(effect.getKey() + ": double volume turns " + one[i] + " into " + twice[i]);
                        break;
                    }
        }
        RecordFragment.Volume = 1f;
        assertEquals("[]", failed.toString());
    }

    /** Tract reads the middle row of the whisper curve as the middle of its spectrum in every block. */
    @Test
    public void tractScalesTheWhisperCurveInEveryBlock() {
        AppHost.start();
        loadVoice();
        RecordFragment.RecordLength = 16000;
        play(effect("Tract"), 1f);
        int height = MainActivity.ImageHeight;
        int bin = (int) ((height - MainActivity.TempWhisper[0]) * (RecordFragment.datanum / (4f * height)));
        assertEquals(RecordFragment.OrigMag[bin], RecordFragment.Env[10], 0);
    }

    /** The biquad plays the recording through, the band pass keeps its width, the wah its sweep. */
    @Test
    public void filtersFollowTheRecordingAndKeepTheirBands() {
        RecordFragment fragment = startFragment();
        loadVoice();
        short[] through = play(() -> fragment.FillBufferFilters(-1), 1f);
        assertArrayEquals(Arrays.copyOf(RecordFragment.Buffer, through.length), through);

        // 250 Hz above the 1500 Hz centre of a 500 Hz wide band: half the power.
        loadSine(1750, 10000);
        double edge = rms(play(() -> fragment.FillBufferFilters(0), 1f), 16000, 32000) / rms(RecordFragment.Buffer, 16000, 32000);
        assertEquals(Math.sqrt(0.5), edge, 0.03);

        // The wah's centre sweeps 500 to 5500 Hz, so a 7000 Hz tone is damped.
        loadSine(7000, 10000);
        assertTrue(rms(play(fragment::FillBufferWahWah, 1f), 0, 32000) < 0.5 * 10000 * Math.sqrt(0.5));
    }

    /** Routines that pace their frames move forward by what they play and stay inside the recording. */
    @Test
    public void pacedRoutinesMoveForwardThroughTheRecording() {
        AppHost.start();
        loadVoice();
        assertEquals(16 * RecordFragment.OUT_BUFFER_SIZE, play(RecordFragment::FillBufferVarPitch, 1f).length);
        assertEquals(16 * RecordFragment.OUT_BUFFER_SIZE, play(() -> RecordFragment.FillBufferPitchStretch(2), 1f).length);
        play(() -> RecordFragment.FillBufferHiLo(2), 1f);
        assertTrue(RecordFragment.PlayedLength >= RecordFragment.UsableLength);
    }

    /** The impulse response's overlap-add keeps every frame's tail, so a steady tone stays steady. */
    @Test
    public void impulseResponseKeepsASteadyToneSteady() {
        AppHost.start();
        loadSine(250, 8000);
        RecordFragment.Animals[14] = new short[512];
        Arrays.fill(RecordFragment.Animals[14], (short) 16384);
        RecordFragment.Size[14] = 512;
        short[] out = play(effect("Impulse"), 1f);
        RecordFragment.Animals[14] = null;
        RecordFragment.Size[14] = 0;
        for (int start = 4 * 2048; start < 12 * 2048; start += 2048)
            assertEquals(1, rms(out, start, start + 256) / rms(out, start + 1024, start + 1280), 0.05);
    }

    @Test
    public void waitAlertShowsForTwoSecondsWithoutBlocking() {
        startFragment().showWaitAlert();
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertFalse(wait.isShowing());
    }
}
