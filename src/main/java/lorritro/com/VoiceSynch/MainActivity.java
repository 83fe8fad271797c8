package lorritro.com.VoiceSynch;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.ads.InterstitialAd;

import java.util.Arrays;

/**
 * Launcher activity: holds the toolbar and shows RecordFragment, or SavedRecordsFragment from the
 * menu. Its statics are the screen sizes, the effect position and the tune and drawing settings
 * that the effects read.
 */
public class MainActivity extends AppCompatActivity implements BaseFragment.ToolBarTiltleListener {

    /** 1 while the record screen shows, 2 while the saved records show. */
    static int FragmentNum = 1;
    /** Pager position of the selected effect. */
    static int Pos = 0;
    static boolean start = true;
    static int ImageWidth, ImageHeight, deviceHeight;
    static InterstitialAd voice_ad = new InterstitialAd();

    /** The tune, eight notes of the major scale as indexes into ScaleFreq, with their beats. */
    static byte[] Tune = {0, 2, 4, 5, 7, 9, 11, 12};
    static byte[] Duration = {2, 2, 2, 2, 2, 2, 2, 4};
    static int MaxCells = 8;
    /** Chord of each note, as a row of ChordNotes. */
    static byte[] Chords = {0, 1, 2, 3, 0, 1, 2, 3};
    static byte[][] ChordNotes = {{0, 4, 7}, {2, 5, 9}, {4, 7, 11}, {5, 9, 12}};
    static String[] NoteNames = {"Sa", "Re", "Ga", "Ma", "Pa", "Dha", "Ni", "Sa'"};
    /** Image columns at which the marked notes start, and how many are marked. */
    static int[] NotePos = new int[8];
    static int NumMarks = 0;
    static boolean[] live = {true, true, true};
    static float transposeFacSynth = 1.0f, volFacSynth = 1.0f, volFacHarp = 1.0f;
    static int reverbSynth = 64;
    /** Drawn curves, one value per image column from 0 (top) to ImageHeight; the middle is neutral. */
    static int[] TempPitch, TempStretch, TempVolume, TempWhisper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        ImageWidth = metrics.widthPixels;
        deviceHeight = metrics.heightPixels;
        ImageHeight = deviceHeight / 3;
        TempPitch = new int[ImageWidth];
        TempStretch = new int[ImageWidth];
        TempVolume = new int[ImageWidth];
        TempWhisper = new int[ImageWidth];
        for (int[] curve : new int[][]{TempPitch, TempStretch, TempVolume, TempWhisper})
            Arrays.fill(curve, ImageHeight / 2);
        for (int i = 0; i < NotePos.length; i++) NotePos[i] = i * ImageWidth / NotePos.length;

        show(new RecordFragment());
    }

    void show(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    @Override
    public void setToolBarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add("Saved Records");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (FragmentNum == 1) show(new SavedRecordsFragment());
        return true;
    }

    @Override
    public void onBackPressed() {
        if (FragmentNum == 2) show(new RecordFragment());
        else super.onBackPressed();
    }
}
