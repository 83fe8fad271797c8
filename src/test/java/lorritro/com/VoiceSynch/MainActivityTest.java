/*
 * Tests fragment switching in MainActivity. The tests check that the app starts on the record
 * screen with its title, Play label and one pager page per effect. The only menu item opens the
 * saved records and sets FragmentNum to 2; Back then returns to the record screen with FragmentNum
 * 1.
 */
package lorritro.com.VoiceSynch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static Fragment shown(MainActivity activity) {
        // The fragment now in the container, replaced by each show call.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void startShowsRecordScreen() {
        MainActivity activity = AppHost.start().get();
        assertEquals("Voice Over Demo", activity.getSupportActionBar().getTitle());
        assertTrue(shown(activity) instanceof RecordFragment);
        assertEquals("Play", ((TextView) activity.findViewById(R.id.stopBtn)).getText().toString());
        assertEquals(RecordFragment.items.length, RecordFragment.viewPager.getAdapter().getCount());
    }

    @Test
    public void menuOpensSavedRecordsAndBackReturns() {
        MainActivity activity = AppHost.start().get();
        // Item 0 is the only menu item; idling lets the committed replace run.
        assertTrue(shadowOf(activity).clickMenuItem(0));
        AppHost.idle();
        assertTrue(shown(activity) instanceof SavedRecordsFragment);
        assertEquals("Saved Records", activity.getSupportActionBar().getTitle());
        assertEquals(2, MainActivity.FragmentNum);

        // Back from saved records shows a new record screen rather than leaving the app.
        activity.onBackPressed();
        AppHost.idle();
        assertTrue(shown(activity) instanceof RecordFragment);
        assertEquals(1, MainActivity.FragmentNum);
        assertEquals("Voice Over Demo", activity.getSupportActionBar().getTitle());
    }
}
