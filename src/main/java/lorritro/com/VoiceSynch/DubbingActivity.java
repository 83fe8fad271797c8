/*
 * Lets the user record a voice track over the clip held by RecordFragment, play it back against
 * the video, and write it into RecordFragment.Buffer. The dub button starts the video, and the
 * prepared listener then starts a MediaRecorder on the microphone; the clip ending or a second tap
 * stops it. On exit with a dub, ffmpeg converts the recording to 16 kHz mono PCM WAV. LoadWav then
 * decodes it into dubBuffer, Resonate and Normalize shape it, and it is mixed into the shared
 * buffer. State is static and shared through the flags dubbing, playing, dubbed and saving, which
 * make the buttons and the back key ignore taps while another action runs.
 */
package lorritro.com.VoiceSynch;

import android.app.ProgressDialog;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;

public class DubbingActivity extends AppCompatActivity {
    /**
     * Widgets and state are static, so they outlive any one instance; onCreate reassigns the views
     * and resets the flags each time the activity is created.
     */
    static Button dubBtn, playBtn, exitBtn;
    static TextView tv;
    static VideoView videoView;
    static MediaRecorder recorder;
    Toolbar toolbar;
    static SeekBar sb;
    final static double PI = Math.PI;
    static FFmpeg ffmpeg = null;
    /**
     * Samples per second assumed here; it matches the -ar 16000 that extractWave passes to ffmpeg,
     * which produces the samples LoadWav decodes, and Resonate uses it to turn ResoFreq into
     * radians per sample.
     */
    static   int SampleRate =16000;
    /**
     * Holds 1200000 samples, which is 75 seconds at 16000 Hz. LoadWav keeps only the first 75
     * seconds of a longer dub.
     */
    static   short dubBuffer[] = new short[1200000];
    static Toast toast;
    /**
     * Length in samples of the fade-in at the start of RecordFragment.Buffer in LoadWav and of the
     * fade-out at the end of the dub in Normalize; 2048 samples is 128 ms at 16000 Hz.
     */
    static int OUT_BUFFER_SIZE = 2048; //1024*2
    /**
     * Number of decoded samples in dubBuffer, set by LoadWav; Resonate, Normalize and the mix
     * loops process only this many.
     */
    static int dubLength = 0;
    static String dubbingFile;
    static String inputVideo;
    static CheckBox chkOrig, chkDub;
    /**
     * dubbing means the mic is recording, playing means dub playback runs, dubbed means a finished
     * take exists to play or save, and saving means the conversion and load are under way;
     * handlers ignore input while a conflicting flag is set.
     */
    static boolean dubbing = false;
    static MediaPlayer player;
    static boolean playing = false;
    static boolean dubbed = false;
    /**
     * Mix choices from the two checkboxes: mixOrig keeps the video's own sound audible and
     * averages it in on save, mixDub keeps the recorded voice.
     */
    static boolean mixOrig = false;
    static boolean mixDub = true;
    static ProgressDialog progress;
    static boolean saving = false;
    /**
     * totalDuration is in seconds, while maxDuration and currentTime are in milliseconds; the seek
     * bar's range is maxDuration and currentTime advances 100 ms per tick.
     */
    static int totalDuration = 0;
    static double duration = 1.0;
    static double currentTime = 0.0;
    static int maxDuration = 0;
    /**
     * myHandler ticks the seek bar during playback, myHandler2 during dubbing.
     */
    static Handler myHandler = new Handler();
    static Handler myHandler2 = new Handler();


    /**
     * Runs each time the VideoView has loaded inputVideo, for dubbing and for playback; the branch
     * is chosen by the dubbing flag and the play button's selected state, both set before
     * videoView.start().
     */
    MediaPlayer.OnPreparedListener PreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            try {
                if (mp.isPlaying()) {
                    mp.stop();
                    mp.release();
                    mp = new MediaPlayer();
                }

                if (mp != null)
                    mp.setLooping(false);

                // Recording is started right before the video so both begin together; with mixOrig
                // off the video plays silent.
                if (dubbing) {
                    recorder = new MediaRecorder();
                    recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                    recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                    recorder.setOutputFile(dubbingFile);
                    // prepare() has to follow the source, format, encoder and file settings and
                    // come before start(); the output is AAC in an MPEG-4 container whatever the
                    // file's extension.
                    recorder.prepare();
                    recorder.start();
                   mp.start();

                   if (!mixOrig) mp.setVolume(0f, 0f);
                    else mp.setVolume(1f, 1f);


                    // The seek bar counts milliseconds from zero to maxDuration, with the first
                    // tick 100 ms after start.
                    sb.setMax(maxDuration);
                    currentTime = 0.0;
                    sb.setProgress(0);

                    myHandler2.postDelayed(UpdateTime2, 100);

                } else {
                    if (playBtn.isSelected()) {
                        // Plays the recorded dub alongside the video; MediaPlayer.create returns
                        // null when the file cannot be opened, which is reported in tv. Each
                        // track's volume follows its checkbox, so an unchecked track plays muted.
                        player = MediaPlayer.create(DubbingActivity.this, Uri.parse(dubbingFile));
                        if (player == null) tv.setText("Dubbing Not Found");
                        else {
                            player.setLooping(false);
                            player.start();

                            if (!mixDub) player.setVolume(0f, 0f);
                            else player.setVolume(1f, 1f);


                                mp.start();
                                if (!mixOrig) mp.setVolume(0f, 0f);
                                else mp.setVolume(1f, 1f);


                            sb.setMax(maxDuration);
                            currentTime = 0.0;
                            sb.setProgress(0);

                            myHandler.postDelayed(UpdateTime, 100);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Advances currentTime by 100 ms per post instead of reading a player position, so the bar
     * estimates elapsed time; it reposts until maxDuration is reached or playing is cleared. With
     * maxDuration 2000 it stops after 20 ticks.
     */
    private Runnable UpdateTime = new Runnable() {
        public void run() {

            currentTime += 100.0;
            sb.setProgress((int) currentTime);

            if ((currentTime < maxDuration) && (playing))
                myHandler.postDelayed(this, 100);
        }
    };

    /**
     * Same ticker for dubbing, stopping when dubbing is cleared instead of playing.
     */
    private Runnable UpdateTime2 = new Runnable() {
        public void run() {

            currentTime += 100.0;
            sb.setProgress((int) currentTime);

            if ((currentTime < maxDuration) && (dubbing))
                myHandler2.postDelayed(this, 100);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dubbing);
        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);

        File root = Environment.getExternalStorageDirectory();
        dubbingFile = root.getAbsolutePath() + "/VoiceSynchTemp/Dub.mp3";
        // Both durations come from RecordFragment.RecordLength samples at 16000 Hz, and dividing
        // by 16 gives milliseconds: 48000 samples give 3 s and 3000 ms.
        totalDuration = RecordFragment.RecordLength/SampleRate;
        maxDuration = RecordFragment.RecordLength/16;

        inputVideo = RecordFragment.inputVideo;
        // The static flags and dubBuffer keep values from earlier instances, so they are reset
        // here; mixOrig off and mixDub on are the defaults the checkboxes read below.
        dubbed = false;
        dubbing = false;
        mixOrig = false;
        mixDub = true;
        playing = false;
        Arrays.fill(dubBuffer, (short) 0);

        videoView = (VideoView) findViewById(R.id.videoView1);
        // Forces the video area to MainActivity.ImageWidth wide and two fifths of
        // MainActivity.deviceHeight tall, keeping its current left and top.
        int left = videoView.getLeft();
        int top  = videoView.getTop();
        int right = left + MainActivity.ImageWidth;
        int bottom = top + MainActivity.deviceHeight *2/5;
        videoView.layout(left, top, right, bottom);

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning true marks the error as handled, so VideoView shows no error dialog
                // and the completion listener is not called for it.
                return true;
            }
        });

        videoView.setOnPreparedListener(PreparedListener);

        // Runs when the video ends: an unfinished dub is stopped and marked done, and playback
        // state is cleared, so both modes end with the clip.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {

                try {
                    if (dubbing) {
                        dubbed = true;
                        if (recorder != null) {
                            // stop() throws when the recorder has received no data yet.
                            try { recorder.stop(); } catch (RuntimeException e) {}
                            recorder.release();
                            recorder = null;
                        }

                        dubBtn.setText("Dub");
                        dubbing = false;
                    }
                    if (playBtn.isSelected()) {

                        playing = false;
                        playBtn.setSelected(false);
                        // player is released and nulled so the next play creates a fresh one.
                        if (player != null) player.release();
                        player = null;
                    }
                }
                catch (Exception e){}
                // Reached even if the block above threw, since the catch only swallows the error.
                chkDub.setEnabled(true);
                chkOrig.setEnabled(true);

            }

        });

        dubBtn = (Button) findViewById(R.id.dubBtn);
        dubBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Taps are ignored during playback or saving; otherwise the button label doubles
                // as the state, switching between Dub and Stop.
                if ((playBtn.isSelected()) || (saving)) ;
                else {
                    if (dubBtn.getText().equals("Dub")) {
                        dubBtn.setText("Stop");
                        dubbing = true;
                    } else {
                        dubBtn.setText("Dub");
                        dubbing = false;
                    }

                    if (dubbing) {
                        dubbed = false;
                        // delete old file
                        try {
                            File file = new File(dubbingFile);
                            if (file.exists()) {
                                file.delete();
                            }
                        }
                        catch (Exception e){

                        }

                        // Mix choices are locked while recording; the prepared listener reads
                        // mixOrig once the video is ready and starts the recorder.
                        chkDub.setEnabled(false);
                        chkOrig.setEnabled(false);
                        videoView.setVideoPath(inputVideo);
                        videoView.setFocusable(true);
                        videoView.start();
                    } else {
                        // Manual stop: the video is halted first, then the recorder, and dubbed is
                        // set so the partial take can be played or saved.
                        if (videoView != null) videoView.stopPlayback();

                        if (recorder != null) {
                            try { recorder.stop(); } catch (RuntimeException e) {}
                            recorder.release();
                            recorder = null;
                        }

                    chkDub.setEnabled(true);
                    chkOrig.setEnabled(true);
                    dubbed = true;
                }
                }
            }
        });

        playBtn = (Button) findViewById(R.id.stopBtn1);
        playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Ignored while saving or dubbing; a tap toggles playback by the button's selected
                // state.
                if ((saving) || (dubbing)) ;
                else {
                    if (!playBtn.isSelected()) {
                        // Playback needs a finished dub; the button is selected before the video
                        // starts so the prepared listener takes the playback branch.
                        if (!dubbed) tv.setText("No dubbing to play");
                        else {
                            tv.setText("");
                            playBtn.setSelected(true);
                            dubbing = false;
                            playing = true;
                            chkDub.setEnabled(false);
                            chkOrig.setEnabled(false);
                            videoView.setVideoPath(inputVideo);
                            videoView.setFocusable(true);
                            videoView.start();
                        }
                    } else {
                        if (videoView != null) videoView.stopPlayback();
                        if (player != null) {
                            player.stop();
                            player.release();
                        }

                        chkDub.setEnabled(true);
                        chkOrig.setEnabled(true);
                        playBtn.setSelected(false);
                        playing = false;
                    }
                }
            }
        });

        exitBtn=(Button)findViewById(R.id.exitBtn);
        exitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Without a dub this just goes back; with one, saving is set and extractWave
                // starts the asynchronous conversion, whose onFinish loads the dub and then calls
                // onBackPressed.
                if ((playBtn.isSelected()) || (dubbing) || (saving)) ;
                else {
                    if (!dubbed) onBackPressed();
                    else { // process
                        saving = true;
                        extractWave();

                        // These run at once, before the conversion ends, resetting RecordFragment
                        // to the Normal effect and the pager to page 0.
                        RecordFragment.selection = "Normal";

                        MainActivity.Pos = 0;
                        RecordFragment.setEffect(0);
                        RecordFragment.viewPager.setCurrentItem(MainActivity.Pos, true);
                    }
                }
            }
        });

        chkOrig = (CheckBox) findViewById(R.id.chkOrig);
        chkOrig.setEnabled(true);
        if (mixOrig) chkOrig.setChecked(true);
        else chkOrig.setChecked(false);

        // Only updates the flag; volumes and the save mix read it later, and the box is disabled
        // while dubbing or playing.
        chkOrig.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b)  mixOrig = true;
                else   mixOrig = false;
            }
        });

        chkDub=(CheckBox)findViewById(R.id.chkDub);
        chkDub.setEnabled(true);
        if (mixDub) chkDub.setChecked(true);
        else chkDub.setChecked(false);

        chkDub.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) mixDub = true;
                else mixDub = false;
            }
        });

        tv = (TextView) findViewById(R.id.recordingTxt);
        sb = (SeekBar) findViewById(R.id.seekbar1);
        // The bar only shows progress from the tick runnables.
        sb.setClickable(false);

        LoadFFm();
    }

    /**
     * Gets the shared FFmpeg instance once and loads its binary with no-op callbacks, so
     * extractWave can run commands later; any exception is swallowed here.
     */
    public void LoadFFm() {
        try {

            if(ffmpeg==null)
                ffmpeg = FFmpeg.getInstance(this);

            LoadBinaryResponseHandler ldrh = new LoadBinaryResponseHandler() {
                @Override
                public void onStart() {

                }

                @Override
                public void onFailure() {

                }

                @Override
                public void onSuccess() {

                }

                @Override
                public void onFinish() {


                }
            };
            ffmpeg.loadBinary(ldrh);

        } catch (Exception e) {}
    }


    /**
     * Converts the recorded file into Dub.wav as 16 kHz mono signed 16-bit little-endian PCM, the
     * layout LoadWav decodes, behind a spinner that cannot be dismissed. The old WAV is deleted
     * first so only this run's output can be loaded.
     */
    public void extractWave(){
        saving = true;
        progress = new ProgressDialog(this);
        progress.setMessage("Processing:) ");
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setIndeterminate(true);
        progress.show();
        progress.setCancelable(false); // disable dismiss by tapping outside of the dialog

        File root = Environment.getExternalStorageDirectory();
        String inputFile = root.getAbsolutePath() + "/VoiceSynchTemp/Dub.mp3";
        String outputFile = root.getAbsolutePath() + "/VoiceSynchTemp/Dub.wav";
                    /*
                    ffmpeg -i input.mp3 -acodec pcm_s16le -ac 1
                    -ar 16000 output.wav
                    acodec = pcm_s16le = signed 16 bit little-endian PCM
                    */

        String[] commandFinal = {
                "-i", inputFile, "-acodec", "pcm_s16le", "-ac", "1", "-ar", "16000", outputFile};

        File file = new File(outputFile);
        if (file.exists())
            file.delete();

        try {
            // execute returns at once; the handlers run later, and onFinish is where the dub is
            // loaded and the screen is left.
            ffmpeg.execute(commandFinal, new ExecuteBinaryResponseHandler() {

                @Override
                public void onFailure(String s) {
                    progress.dismiss();
                    toast = Toast.makeText(DubbingActivity.this, "extraction failed", Toast.LENGTH_LONG);
                    if (toast != null) toast.show();
                    saving = false;
                }

                @Override
                public void onSuccess(String s) {
                    progress.dismiss();
                    toast = Toast.makeText(DubbingActivity.this, "Processing done", Toast.LENGTH_SHORT);
                    if (toast != null) toast.show();
                }

                @Override
                public void onProgress(String s) {

                }

                @Override
                public void onStart() {

                }

                @Override
                public void onFinish() {
                    // This runs after both success and failure. On failure the old WAV is gone, so
                    // LoadWav reports a load error and leaves the recording as it is.
                    LoadWav();
                    saving = false;
                    onBackPressed();

                }
            });

        } catch (FFmpegCommandAlreadyRunningException e) {
            e.printStackTrace();
        }

    }




    /**
     * Reads the whole WAV into memory, decodes the samples after the 44-byte header into
     * dubBuffer, filters and normalizes them, then writes them into RecordFragment.Buffer by the
     * mix flags. A read error shows a toast and returns before RecordFragment.Buffer is touched.
     */
    public void LoadWav(){
        File root = Environment.getExternalStorageDirectory();
        String inputFile = root.getAbsolutePath() + "/VoiceSynchTemp/Dub.wav";
        FileInputStream  fin = null;
        File file = new File(inputFile);
        long totalAudioLen = 0;
        saving = true;
        try {
            fin = new FileInputStream(file);
            totalAudioLen = (int) file.length();

            byte[] data = new byte[(int) totalAudioLen];

            int read = 0;
            int total_read = 0;

            // read may return fewer bytes than asked, so the loop keeps reading at the current
            // offset until the file size is reached or the stream ends.
            while(total_read < totalAudioLen && (read = fin.read(data, total_read, (int) totalAudioLen - total_read))>0) {

                total_read += read;
            }

            // skip the 44-byte WAV header
            totalAudioLen = totalAudioLen -44;
            // Caps the byte count at two bytes per dubBuffer slot: a 3,000,044-byte file gives
            // 3,000,000 data bytes, cut to 2,400,000 for 1,200,000 samples.
            totalAudioLen = Math.min(totalAudioLen, 2L * dubBuffer.length);

            for (int i = 0; i < totalAudioLen/2; i++) {

                // Little-endian PCM: the low byte comes first. For bytes 0x34 and 0x12 the sample is
                // 0x1234.
                int LSB = data[i * 2 + 44];
                // Java bytes are signed, so negative values are shifted into 0 to 255 before
                // combining; byte -1 becomes 255.
                if (LSB < 0) LSB += 256;

                int MSB = data[i * 2 + 1 + 44];
                if (MSB < 0) MSB += 256;

                // The short cast restores the sign: MSB 255 and LSB 255 give 65535, which casts to
                // -1.
                dubBuffer[i] = (short) (MSB * 256 + LSB);

            }


        } catch (Exception e) {
            toast = Toast.makeText(this, "Error in Loading ", Toast.LENGTH_LONG);
            if (toast != null) toast.show();
            return;
        } finally {
            try { if (fin != null) fin.close(); } catch (Exception e) {}
        }

        dubLength = (int) totalAudioLen/2;

        // Resonate runs before Normalize, so the peak search measures the filtered signal.
        Resonate();
        Normalize();

        // With both sources, each is halved before adding so the sum stays in short range: 30000
        // and 30000 give 30000. Samples past dubLength keep the original.
        if ((mixOrig) && (mixDub)) {

            for (int i = 0; i < dubLength; i++) {
                RecordFragment.Buffer[i] = (short) (RecordFragment.Buffer[i] / 2 + dubBuffer[i] / 2);
            }
        } else if (mixDub) {

            // Dub only: the dub replaces the start and everything after it up to RecordLength is
            // silenced. With mixDub off, RecordFragment.Buffer stays as recorded apart from the
            // fade-in below.
            for (int i = 0; i < dubLength; i++)
                RecordFragment.Buffer[i] = dubBuffer[i];
            for (int i = dubLength; i < RecordFragment.RecordLength; i++)
                RecordFragment.Buffer[i] = 0;
        }

        // Linear fade-in over the first OUT_BUFFER_SIZE samples of the result: sample i is scaled
        // by i/2048, so sample 0 becomes 0 and sample 1024 is halved.
        for (int i =0; i< OUT_BUFFER_SIZE; i++)
            RecordFragment.Buffer[i]=(short) ((float) RecordFragment.Buffer[i]*i/OUT_BUFFER_SIZE);
    }



    /**
     * Shapes the dub in four passes: a quadratic fade-in over its first 1000 samples, a one-pole
     * low-pass, scaling so the loudest sample equals RecordFragment.MaxLevel, and a linear
     * fade-out at the end. Does nothing when no samples were loaded.
     */
    public static void Normalize(){
        if (dubLength==0);
        else {
            int MaxLevel = RecordFragment.MaxLevel;
            // Start of the fade-out; at the last sample i - DecayLength is 2047, a factor of
            // 1/2048. If dubLength is under 2048 this is negative and the fade covers the whole
            // dub, starting below full gain.
            int DecayLength = dubLength - OUT_BUFFER_SIZE;

            // Gain i*i/1,000,000 rises from 0 to almost 1; sample 500 is scaled by 0.25.
            for (int i = 0; i < 1000; i++) {
                dubBuffer[i] = (short) (dubBuffer[i] * (i * i / 1000000.0f));
            }

            float MaxFac = 1f;
            int data = 0, Odata = 0, MaxData = 0;

            for (int i = 0; i < dubLength; i++) {
                // Each output is 0.8 of the previous output plus 0.2 of the input, smoothing high
                // frequencies; a step input of 1000 gives 200, 360, 488 and so on.
                Odata = (int) ((0.8) * Odata + (0.2) * (dubBuffer[i]));
                dubBuffer[i] = (short) Odata;
            }

            for (int i = 0; i < dubLength; i++) {
                data = dubBuffer[i];
                if (Math.abs(data) > (MaxData)) MaxData = Math.abs(data);
            }

            // Silent input leaves the factor at 1; otherwise MaxLevel 20000 and a peak of 10000
            // double every sample.
            if (MaxData > 0) MaxFac = (float) MaxLevel / MaxData;

            for (int i = 0; i < dubLength; i++)
                dubBuffer[i] = (short) (dubBuffer[i] * MaxFac);

            for (int i = 0; i < dubLength; i++) {
                // Fade-out over the last OUT_BUFFER_SIZE samples, from 1 down to almost zero.
                if (i > DecayLength)
                    dubBuffer[i] = (short) (dubBuffer[i] * (1.0f - (float) (i - DecayLength) / OUT_BUFFER_SIZE));
            }

        }
    }

    /**
     * Two-pole resonator boosting frequencies near RecordFragment.ResoFreq: each output is Fo_a
     * times the input plus 2r cos(w) times the previous output minus r*r times the one before,
     * with w = 2 pi ResoFreq/16000 and pole radius r = 0.9. Fo_a scales the input so the gain at
     * the resonance is one. ResoFreq 1000 gives w about 0.393, Lis1 about 1.663 and Li2s0 = 0.81.
     */
    public static void Resonate() {

        double r = 0.9, PhaseFac, Li2s0, Lis1, Fo_a;
        float gain = 1f;
        int data, dataPre, dataOld, ResoFreq = RecordFragment.ResoFreq;
        double[] Coeff = new double[3];

        // dataOld and dataPre hold the two previous outputs and start at zero, so the filter
        // starts at rest.
        dataPre = 0;
        dataOld = 0;

        PhaseFac = 2.0 * Math.PI / SampleRate;

        Lis1 = 2 * r * Math.cos(PhaseFac * ResoFreq);
        Li2s0 = r * r;
        Fo_a = gain * (1 - r) * Math.sqrt(1 + r * r - 2 * r * Math.cos(2.0 * PhaseFac * ResoFreq));

        Coeff[0] = Fo_a;
        Coeff[1] = Lis1;
        Coeff[2] = Li2s0;

        for (int i = 0; i < dubLength; i++) {
            data = dubBuffer[i];
            data=(int) (Coeff[0] * data + Coeff[1] * dataOld - Coeff[2] * dataPre);
            dataPre = dataOld;
            dataOld = data;
            dubBuffer[i] = (short) data;
        }

    }


    /**
     * Blocked while dubbing, saving or playing; otherwise it resets RecordFragment to the Normal
     * effect on page 0 before closing, as the exit button does.
     */
    @Override
    public void onBackPressed() {
        if ((dubbing) || (saving) || (playBtn.isSelected()));
        else {
            RecordFragment.selection = "Normal";
            MainActivity.Pos = 0;
            RecordFragment.setEffect(0);
            RecordFragment.viewPager.setCurrentItem(MainActivity.Pos, true);
            super.onBackPressed();
        }
    }
}
