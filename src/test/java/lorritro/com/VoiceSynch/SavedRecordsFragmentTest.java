/*
 * Robolectric tests drive the saved-records list through real clicks: each test first calls open()
 * to start the app, put files in the VoiceSynch storage folder and pick the menu item, then
 * reaches rows through row(). Results are read from the intents the activity starts, the latest
 * toast and dialog, the files left on disk and the adapter's count. The ringtone test routes media
 * store calls to MediaIndex so the rows the app writes can be checked.
 */
package lorritro.com.VoiceSynch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SavedRecordsFragmentTest {

    /**
     * Set only by open(), so each test calls open() before touching them.
     */
    MainActivity activity;
    RecyclerView list;

    /** Two saved videos and a file that is not one, then the menu's Saved Records. */
    void open() throws Exception {
        activity = AppHost.start().get();
        // notes.txt lacks the .mp4 ending and the tests expect it to stay out of the list;
        // createNewFile returns false if the file already exists, which fails the assert.
        for (String name : new String[]{"walk.mp4", "hello.mp4", "notes.txt"})
            assertTrue(AppHost.storage("VoiceSynch/" + name).createNewFile());
        shadowOf(activity).clickMenuItem(0);
        // Runs pending main-looper work so the list screen is shown and laid out before the
        // RecyclerView is looked up.
        AppHost.idle();
        list = (RecyclerView) activity.findViewById(R.id.recyclerView);
    }

    SavedRecordsAdapter.RecordsHolder row(int position) {
        // Returns null for a position that is not laid out; both rows here fit on screen.
        return (SavedRecordsAdapter.RecordsHolder) list.findViewHolderForAdapterPosition(position);
    }

    AlertDialog latestDialog() {
        // The cast requires the app to show the support-library AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void listsSavedVideosInNameOrder() throws Exception {
        open();
        assertEquals(2, list.getAdapter().getItemCount());
        // Labels drop the .mp4 ending and sort by name, so hello comes before walk.
        assertEquals("hello", row(0).recordingTv.getText().toString());
        assertEquals("walk", row(1).recordingTv.getText().toString());
    }

    @Test
    public void playOpensTheVideoOrSaysItIsGone() throws Exception {
        open();
        row(1).playRecord.performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(AppHost.storage("VoiceSynch/walk.mp4")), view.getData());
        assertEquals("video/mp4", view.getType());

        // The row was built before the file went away, so tapping it reaches the missing-file
        // message.
        AppHost.storage("VoiceSynch/hello.mp4").delete();
        row(0).playRecord.performClick();
        assertEquals("File does not exist", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteAsksAndYesRemovesFileAndRowNoKeepsThem() throws Exception {
        open();
        row(0).deleteRecord.performClick();
        // Answering No first shows that cancelling leaves both the file and the row.
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.idle();
        assertTrue(AppHost.storage("VoiceSynch/hello.mp4").exists());
        assertEquals(2, list.getAdapter().getItemCount());

        row(0).deleteRecord.performClick();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertFalse(AppHost.storage("VoiceSynch/hello.mp4").exists());
        assertEquals(1, list.getAdapter().getItemCount());
        // With hello gone, walk moves up to position 0.
        assertEquals("walk", row(0).recordingTv.getText().toString());
        assertEquals("File deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuSharesTheVideoThroughAChooser() throws Exception {
        open();
        // As the phone does for an app that targets Android 7 or later: a file Uri may not leave it.
        ReflectionHelpers.callStaticMethod(StrictMode.class, "enableDeathOnFileUriExposure");
        row(1).record_menu_optn.performClick();
        AlertDialog menu = latestDialog();
        // The menu header keeps the full file name, unlike the row label.
        assertEquals("walk.mp4", ((TextView) menu.findViewById(R.id.menu_haederTV)).getText().toString());
        menu.findViewById(R.id.share_optnLL).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real send intent under EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(AppHost.storage("VoiceSynch/walk.mp4")), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /** The phone's media index, as far as the ringtone needs it: its rows kept in memory. */
    public static class MediaIndex extends ContentProvider {
        /**
         * Static so the test can read what the instance Robolectric creates has stored; it
         * outlives a single test, hence the clear before use.
         */
        static List<ContentValues> rows = new ArrayList<>();

        public boolean onCreate() {
            return true;
        }

        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The id is the row count after adding, so an insert into an empty list gets id 1.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        public int delete(Uri uri, String where, String[] args) {
            int before = rows.size();
            // Ignores the where clause and matches the first argument against the DATA column, so
            // args must hold at least one value; returns how many rows went.
            rows.removeIf(row -> args[0].equals(row.getAsString(MediaStore.MediaColumns.DATA)));
            return before - rows.size();
        }

        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            return null;
        }

        public String getType(Uri uri) {
            return null;
        }

        public int update(Uri uri, ContentValues values, String where, String[] args) {
            return 0;
        }
    }

    @Test
    public void menuSetsTheVideoAsRingtone() throws Exception {
        open();
        // Registers MediaIndex under the media store authority so the app's resolver calls for
        // media Uris reach it.
        Robolectric.setupContentProvider(MediaIndex.class, MediaStore.AUTHORITY);
        MediaIndex.rows.clear();
        String path = AppHost.storage("VoiceSynch/hello.mp4").getAbsolutePath();
        row(0).record_menu_optn.performClick();
        latestDialog().findViewById(R.id.ringtone_optnLL).performClick();
        // Setting the same file twice: the first pass inserts id 1; the second finds the path,
        // deletes that row and inserts again into an empty list, so there is still one row with id
        // 1.
        row(0).record_menu_optn.performClick();
        latestDialog().findViewById(R.id.ringtone_optnLL).performClick();

        assertEquals("Recording set as ringtone", ShadowToast.getTextOfLatestToast());
        assertEquals(1, MediaIndex.rows.size());
        assertEquals(path, MediaIndex.rows.get(0).getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(MediaIndex.rows.get(0).getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
        // The default ringtone must point at that row: the media Uri for the path with id 1
        // appended.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.getContentUriForPath(path), 1),
                RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
    }
}
