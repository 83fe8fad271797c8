package lorritro.com.VoiceSynch;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsRecordScreen() {
        MainActivity activity = AppHost.start().get();
        assertEquals("Voice Over Demo", activity.getSupportActionBar().getTitle());
        assertEquals(1, MainActivity.FragmentNum);
        assertEquals("Play", ((TextView) activity.findViewById(R.id.stopBtn)).getText().toString());
    }
}
