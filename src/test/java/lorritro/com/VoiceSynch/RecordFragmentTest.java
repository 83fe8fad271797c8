package lorritro.com.VoiceSynch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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

    @Test
    public void everyEffectPlaysToTheEnd() {
        AppHost.start();
        for (int animal = 0; animal < 4; animal++) assertTrue(RecordFragment.Size[animal] > 1000);
        loadVoice();
        List<String> failed = new ArrayList<>();
        for (String item : RecordFragment.items) {
            RecordFragment.selection = item;
            RecordFragment.Clippings = 0;
            RecordFragment.PlayedLength = 0;
            RecordFragment.UsableLength = RecordFragment.RecordLength;
            RecordFragment.init = 1;
            RecordFragment.mixEffect = false;
            Arrays.fill(RecordFragment.pSaveBuffer2, 0);
            Arrays.fill(RecordFragment.EchoBuffer, 0);
            RecordFragment.Initialize();
            boolean sound = false;
            try {
                for (int block = 0; block < 100 && RecordFragment.PlayedLength < RecordFragment.UsableLength; block++) {
                    RecordFragment.SwitchRoutines();
                    for (short s : RecordFragment.buffer) sound |= s != 0;
                }
                if (RecordFragment.PlayedLength < RecordFragment.UsableLength) failed.add(item + ": stops");
                else if (!sound) failed.add(item + ": silent");
            } catch (RuntimeException e) {
                failed.add(item + ": " + e);
            }
        }
        assertEquals("[]", failed.toString());
    }
}
