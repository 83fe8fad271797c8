package lorritro.com.VoiceSynch;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import java.io.File;
import java.util.Arrays;
import java.util.Scanner;
import java.util.regex.Pattern;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import java.util.ArrayList;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * Fragment that records a video with the camera, pulls its audio out as 16 kHz mono PCM, and
 * rebuilds a video with processed audio using ffmpeg. All state is static, so it lives as long as
 * the process and outlasts any one fragment view.
 */
public class RecordFragment extends BaseFragment
{

    /**
     * The save handler refuses to save while this is 0. RemoveAudio sets it back to 1 when it
     * finishes.
     */
    static byte permission = 1;

    static FFmpeg ffmpeg = null;

    static ViewPagerAdapter adapter;

    static ViewPager viewPager;
    static View view;

    static Button play, save, nameBtn, loadBtn, audiorec, storeBtn, restoreBtn, dubBtn;
    static TextView tv;
    /**
     * Default until the delayed pager callback reads the label of the page at MainActivity.Pos.
     */
    //User Effects
    static String selection = "Normal";
    static Toast toast = null;
    // Sampling rate for playing and saving
    static int outputSR = 44100;
    //Used to calculate the current
    //playback point, the initial value is 0,
    //accumulates as the playback progresses
    //Data length of recorded data
    //Number of samples played
    /**
     * Read position in Buffer, in samples.
     */
    /**
     * Each FillBuffer routine reads Buffer from here and then advances by OUT_BUFFER_SIZE. Callers
     * must keep PlayedLength + OUT_BUFFER_SIZE within Buffer.
     */
    // Current position at which data has been played
    // Actual size of data buffer
    static int PlayedLength = 0, RecordLength = 0;
    private static boolean playing = false;
    static boolean saving = false;

    /**
     * The volume bar starts at 50, which maps to this gain of 1.0.
     */
    //Variables to control playback properties
    //Control of playback volume
    /* Input */
    // Current volume
    static float Volume = 1.0f;

    static VideoView videoView;

    static ProgressDialog progress;

    /**
     * Size of the FFT work arrays, enough for the largest FFT, datanum2.
     */
    static short datanum3 = 2048;

    static float[] SumPhase = new float[datanum3];
    /**
     * LastPhase and SumPhase carry over between frames and between calls; clearing them mid-stream
     * breaks phase continuity at the next frame.
     */
    static float[] LastPhase = new float[datanum3];
    //Saved original data value for smoothening
    // Temporary variables for filters
    static double Odata;
    static double Odata2, Odata3;
    static int xOlder, xOld;
    // previous IIR filter outputs
    static double dataOld, dataPre;


    /**
     * Clears every value these fields carry over from one processing pass, so a new pass starts
     * from zero.
     */
    public static void Initialize() {
        Arrays.fill(LastPhase, 0.0f);
        Arrays.fill(SumPhase, 0.0f);
        Odata = 0.0;
        Odata2 = 0.0;
        Odata3 = 0.0;
        xOlder = 0;
        xOld = 0;
        dataOld = 0;
        dataPre = 0;
    }

    static boolean videoViewFlag = false;
    static String inputVideo = "";
    static String inputWav;
    static String NoAudioVideo;
    static String outputWav;
    static String outputVideo;
    static String SelectedFile = "";
    static byte videoChoice = 0;

    /**
     * Starts at 1 so the progress division has a nonzero divisor before the first playback sets
     * it.
     */
    static int totalDuration = 1;

    static byte PlayCount = 0;

    static SeekBar seekbar1, seekbar2;

    /**
     * Effect names shown in the pager, each a selection of SwitchRoutines that plays a voice to
     * its end. Left out: "Impulse" (nothing loads its impulse), "Stretch2" (fills nothing),
     * "Arpeggio" (nothing fills nFreqsArpeggio), "Slow" (its 64-sample frames are too short to
     * stretch a voice's period, so it plays the voice unchanged), and "Grownup3" and "Two
     * Pitches", whose frames fail once the voice's period is longer than they allow.
     */
    static String[] items = {"Normal", "F-Filter", "Robo", "Robo Nasal", "Robo2", "Robo child",
            "Robo Female", "Old Robo", "Tunnel", "Solar", "Singer", "Singer2", "Robo Singer2",
            "Human Mobike", "Old Radio", "Tele..", "HighPass", "Mix", "LowPass", "DeNoise",
            "Suppress", "FadeIn", "FadeOut", "Wobble", "Shiver", "Chorus", "Echo", "Reverse Echo",
            "Reverb", "Reverb2", "Grownup", "Grownup2", "Young", "Young2", "Young3", "Child",
            "Villain", "Squirrel", "Monster", "Alien", "Whisper", "Ghost Whisper", "Group",
            "Reverse", "Running Down", "Charging", "Lazy", "In a hurry", "Cave man", "Drunk",
            "Erratic", "Two Voices", "Old Lady", "Old Man", "Pitch Stretch", "Variable Stretch",
            "Normal VarVol", "From Space", "Prosody", "U_Prosody", "Prosody3", "Fast", "Erratic2",
            "Leader", "Fat Man", "P_Shift", "GrandPa", "Prince", "Female", "Woman", "Don",
            "Falsetto", "Ape", "Boss", "Chanting", "Duet", "Your Tune", "Marked Notes", "Arabian",
            "Hawker", "Harsh", "Saint", "U_Voice1", "U_Voice", "AutoTune", "Grand Parent",
            "Other Galaxy", "Tract", "Elders", "Youngers", "Variable Pitch", "Slower", "Faster",
            "Bassboost", "EnvVol", "F_Filter"};

    /**
     * One flag per item: 1 hides the page's lock.
     */
    static byte[] allowed = new byte[items.length];
    static {
        Arrays.fill(allowed, (byte) 1);
    }

    /**
     * FillBufferArabian's 48-step pattern: the note of each step as a semitone above the base,
     * and 1 where the step plucks a new stroke.
     */
    static byte[] Arabian = {0, 1, 4, 5, 7, 5, 4, 1, 0, 1, 4, 5, 7, 8, 7, 5, 4, 5, 7, 8, 10, 8, 7, 5,
            4, 1, 0, 1, 4, 5, 4, 1, 0, 1, 4, 5, 7, 8, 10, 12, 10, 8, 7, 5, 4, 1, 0, 0};
    static byte[] stroke = {1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0,
            1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0};

    /**
     * The app plays the changed voice itself, so the video plays along once with its own sound
     * muted.
     */
    MediaPlayer.OnPreparedListener PreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            mp.setLooping(false);
            mp.setVolume(0f, 0f);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The static flags outlive the old view, so a recreated view could otherwise stay locked
        // in the playing or saving state.
        playing = false;
        saving = false;

        MainActivity.FragmentNum = 1;

        view = inflater.inflate(R.layout.fragment_record, container, false);

        viewPager = (ViewPager) view.findViewById(R.id.pager);
        adapter = new ViewPagerAdapter(getActivity(), items);

        viewPager.setAdapter(adapter);

        // Keeps every page attached so the delayed callback can reach the child for the current
        // position.
        viewPager.setOffscreenPageLimit(adapter.getCount());
        viewPager.setBackgroundColor(Color.parseColor("#DDDDDD"));

        // Deferred by 100 ms because the pager has no laid-out children right after setAdapter.
        // getChildAt can still return null, hence the check below.
        viewPager.postDelayed(new Runnable() {
            public void run() {

                viewPager.setCurrentItem(MainActivity.Pos, true);
                selection = items[MainActivity.Pos];
                View v = viewPager.getChildAt(MainActivity.Pos);
                if (v != null) v.setBackgroundColor(Color.parseColor("#999999"));
            }
        }, 100);
        setTitle("Voice Over Demo");

        videoView = (VideoView) view.findViewById(R.id.videoView);
        ViewGroup.LayoutParams params = videoView.getLayoutParams();
        params.height = MainActivity.deviceHeight / 3;
        videoView.setLayoutParams(params);
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Swallow playback errors
                return true;
            }
        });

        videoView.setOnPreparedListener(PreparedListener);

        dubBtn = (Button) view.findViewById(R.id.dubBtn);
        dubBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                 // Dubbing needs a recording, which means RecordLength is nonzero, and must not
                 // start during playback.
                 if (RecordLength != 0 && !play.isSelected()){

                    File file = new File(inputVideo);
                    if (file.exists()) {
                        Intent myIntent = new Intent(getActivity(), DubbingActivity.class);
                        myIntent.putExtra("inputFile", inputVideo);
                        getActivity().startActivity(myIntent);
                    }
                }

            }
        });

        nameBtn = (Button) view.findViewById(R.id.nameBtn);
        nameBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                if (!play.isSelected())
                    showNameAlert();

            }
        });
        loadBtn = (Button) view.findViewById(R.id.loadBtn);
        loadBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                if (!play.isSelected())
                    showSelectFileAlert();

            }
        });

        audiorec = (Button) view.findViewById(R.id.recordBtn);
        audiorec.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // Recording, playback and ffmpeg work exclude each other through the selected
                // state and the saving flag.
                if (play.isSelected() || saving) return;

                if (videoChoice == 1) {
                    toast = Toast.makeText(
                            getContext(),
                            "Can not record in this mode.Tap at New button",
                            Toast.LENGTH_LONG);
                    if (toast != null)
                        toast.show();

                } else if (inputVideo.equals("")) {

                    toast = Toast.makeText(
                            getContext(),
                            "No name provided.Tap at New button",
                            Toast.LENGTH_LONG);
                    if (toast != null)
                        toast.show();
                } else if (!audiorec.isSelected()) {
                    StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                    StrictMode.setVmPolicy(builder.build());
                    File mediaFile = new File(inputVideo);

                    try {
                        // Any earlier take with this name is removed before the camera writes a
                        // new one to the same path.
                        if (mediaFile.exists()) mediaFile.delete();
                    } catch (Exception ex) {

                        toast = Toast.makeText(
                                getContext(),
                                "The file could not be deleted.Try again",
                                Toast.LENGTH_LONG);
                        if (toast != null)
                            toast.show();

                        return;
                    }

                    Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                    Uri fileUri = Uri.fromFile(mediaFile);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                    // Caps the capture at 60 seconds. Quality 0 asks the camera for low quality.
                    intent.putExtra("android.intent.extra.durationLimit", 60);
                    intent.putExtra("android.intent.extra.videoQuality", 0);
                    // Request code 101 is matched in onActivityResult, which starts the audio
                    // extraction.
                    startActivityForResult(intent, 101);
                } else audiorec.setSelected(false);
            }
        });

        play = (Button) view.findViewById(R.id.stopBtn);
        play.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                tv.setText("");
                if (audiorec.isSelected() || saving) return;
                if (!play.isSelected()) {

                    if (RecordLength == 0) {

                        tv.setText("No recording to play");
                        return;
                    } else tv.setText("");

                    File mediaFile = new File(inputVideo);

                    if (mediaFile.exists()) {
                        // Every third play shows an ad instead
                        PlayCount++;
                        // PlayCount cycles 1, 2, 0, so every third press shows the ad or the no-ad
                        // alert instead of the video.
                        PlayCount %= 3;
                        if (PlayCount == 0) {
                            if (MainActivity.voice_ad.isLoaded())
                                MainActivity.voice_ad.show();
                            else
                                showNoAdAlert();
                        } else {
                            videoView.setVideoPath(inputVideo);
                            videoView.setFocusable(true);
                            // Cleared before the wait below, so a value left from an earlier
                            // playback cannot end it early.
                            videoViewFlag = false;
                            // RecordLength counts samples at the 16 kHz extraction rate. 480000
                            // samples gives 30 sec. Integer division truncates, so under 16000
                            // samples gives 0.
                            totalDuration = RecordLength / SampleRate;
                            tv.setText(totalDuration + " sec.");
                            startPlaying();
                            // Wait until PlayThread has queued the first blocks; startPlaying
                            // leaves play unselected when it could not start the track.
                            while (!videoViewFlag && play.isSelected()) try {
                                Thread.sleep(1);
                            } catch (Exception e) {
                            }
                            videoView.start();
                        }
                    }
                }
                else {
                    stopPlay();
                    if (videoView != null)
                        videoView.stopPlayback();
                    play.setSelected(false);
                }

            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {

            }
        });

        save = (Button) view.findViewById(R.id.saveBtn);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (permission == 0) {
                    tv.setText("Can't save with locked voices");
                    return;
                }
                if (play.isSelected() || saving) return;
                // Saving is only allowed after at least one playback has produced output.
                if (PlayedLength == 0) {
                    toast = Toast.makeText(
                            getContext(),
                            "Play the recording before save",
                            Toast.LENGTH_LONG);
                    if (toast != null)
                        toast.show();
                    tv.setText("Play before Saving");
                    return;
                }
                // Passes the ratio of the 16 kHz extraction rate to the output rate: 16000 / 44100
                // ≈ 0.363.
                ReSample((double) SampleRate / outputSR);

                writeToSDFile();
                SaveVideo();

            }
        });

        storeBtn = (Button) view.findViewById(R.id.storeBtn);
        storeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                if (play.isSelected() || saving) return;
                storePlayed();

            }
        });
        restoreBtn = (Button) view.findViewById(R.id.restoreBtn);
        restoreBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                if (play.isSelected() || saving) return;
                restoreRecording();

            }
        });

        tv = (TextView) view.findViewById(R.id.recordingTxt);


        if (MainActivity.start) {

            MainActivity.start = false;

        }

        seekbar1 = (SeekBar) view.findViewById(R.id.seekbar);
        seekbar1.setMax(100);

        seekbar1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {


            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {


            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }
        });

        seekbar2 = (SeekBar) view.findViewById(R.id.seekbarVol);
        seekbar2.setMax(100);
        seekbar2.setProgress(50);
        seekbar2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }


            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {


                if (fromUser) {
                    // Maps the 0..100 bar to gain 0.0..2.0. 50 gives 1.0. Only user drags change
                    // the gain.
                    Volume = progress / 50.0f;
                }

            }
        });


        initArrays();
        Rearrange();
        SineTable();

        MakeDirectory();
        loadAnimals();
        LoadFFm();
        return view;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Result of the video capture started with request code 101.
        if (requestCode == 101) {
            if (resultCode == Activity.RESULT_OK) {

                extractWave();

            } else if (resultCode == Activity.RESULT_CANCELED) {

                Toast.makeText(getActivity(), "Video recording cancelled.", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getActivity(), "Failed to record video", Toast.LENGTH_LONG).show();
            }
        }

        // File selection result
        if (requestCode == 42 && resultCode == Activity.RESULT_OK) {
            Uri uri = null;
            if (resultData != null) {
                uri = resultData.getData();

                File finalFile = new File(uri.getPath());
                String fileName = finalFile.getPath();
                final String[] split = fileName.split(":");//split the path.
                fileName = split[split.length - 1];
                System.out.println("URI " + fileName);

            }
        }
    }

    public void extractWave() {

        // Blocks the record, play, save, store and restore handlers until ffmpeg reports back.
        saving = true;
        videoView.setVideoPath(inputVideo);
        videoView.seekTo(1);
        progress = new ProgressDialog(getActivity());
        progress.setMessage("Processing:) ");

        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setIndeterminate(true);
        progress.show();
        // Set after show. The dialog then closes only from the ffmpeg callbacks, not from back.
        progress.setCancelable(false);

        final String inputFile = inputVideo;
        final String outputFile = inputWav;
        // Mono, 16 kHz, signed 16-bit little-endian PCM. RecordLength / 16000 and the resample
        // ratio rely on this rate.
        final String[] commandFinal = {"-i", inputFile, "-acodec", "pcm_s16le", "-ac", "1", "-ar", "16000", outputFile};

        final File file1 = new File(outputFile);
        // This command has no -y, so an existing output file is removed first rather than left for
        // ffmpeg to prompt over.
        if (file1.exists()) file1.delete();

        try {
            ffmpeg.execute(commandFinal, new ExecuteBinaryResponseHandler() {
                @Override
                public void onFailure(String s) {

                    progress.dismiss();

                    toast = Toast.makeText(
                            getContext(), "extraction failed",
                            Toast.LENGTH_LONG);
                    if (toast != null)
                        toast.show();
                    saving = false;

                }

                @Override
                public void onSuccess(String s) {

                    progress.dismiss();
                    toast = Toast.makeText(
                            getContext(), "Processing done",
                            Toast.LENGTH_SHORT);
                    if (toast != null)
                        toast.show();
                    saving = false;

                }

                @Override
                public void onProgress(String s) {

                }

                @Override
                public void onStart() {

                }

                @Override
                public void onFinish() {

                    // onFinish runs after both success and failure. The audio-free copy is only
                    // made when LoadWav returns true.
                    if (LoadWav())
                        RemoveAudio();
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            e.printStackTrace();
        }

    }

    public void LoadFFm() {
        try {


            // The FFmpeg instance is created once per process. The binary load is requested each
            // time the view is built.
            if (ffmpeg == null) {
                ffmpeg = FFmpeg.getInstance(getActivity());
            }
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {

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
            });
        } catch (Exception e1) {
            tv.setText("Error");
        }
    }


    /**
     * Muxes the audio-free video with the processed WAV into outputVideo. Call it only after
     * RemoveAudio has produced NoAudioVideo and the WAV has been written.
     */
    public void SaveVideo() {
        saving = true;
        progress = new ProgressDialog(getActivity());
        progress.setMessage("Creating Video File:) ");

        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setIndeterminate(true);
        progress.show();
        progress.setCancelable(false);

        final String inputFile = NoAudioVideo;
        final String inputFile2 = outputWav;
        final String outputFile = outputVideo;

        final File file = new File(outputFile);
        if (file.exists()) file.delete();

        // The video stream is copied without re-encoding. The audio comes only from the second
        // input.
        final String[] commandFinal = {"-y", "-i", inputFile, "-i",
                inputFile2,
                "-vcodec", "copy",
                outputFile};

        try {
            ffmpeg.execute(commandFinal, new ExecuteBinaryResponseHandler() {
                @Override
                public void onFailure(String s) {

                    progress.dismiss();
                    toast = Toast.makeText(
                            getContext(), "Processing failed",
                            Toast.LENGTH_LONG);
                    if (toast != null)
                        toast.show();
                    saving = false;
                    return;
                }

                @Override
                public void onSuccess(String s) {

                    progress.dismiss();

                    toast = Toast.makeText(
                            getContext(), "Processing Done",
                            Toast.LENGTH_LONG);
                    if (toast != null)
                        toast.show();
                    tv.setText("100 %");
                    saving = false;

                }

                @Override
                public void onProgress(String s) {
                    // ffmpeg output contains e.g. "time=00:00:01.82"
                    Pattern regex = Pattern.compile("(?<=time=)[\\d:.]*");
                    Scanner sc = new Scanner(s);
                    String out = sc.findWithinHorizon(regex, 0);
                    if (out != null) {

                        String[] split = out.split(":");
                        // Guards against a zero length, which happens for recordings under one
                        // second.
                        if (totalDuration != 0) {
                            // "00:01:05.5" gives 0 * 3600 + 1 * 60 + 5.5 = 65.5 s. With
                            // totalDuration 131 that is 0.5, shown as 50%.
                            float progress = (Integer.parseInt(split[0]) * 3600 + Integer.parseInt(split[1]) * 60 + Float.parseFloat(split[2])) / totalDuration;
                            int showProgress = (int) (100 * progress);
                            // The ffmpeg time can run past the truncated duration, so the value is
                            // clamped to 0..100.
                            showProgress = Math.max(0, Math.min(100, showProgress));
                            tv.setText(showProgress + "%");
                        }

                    }
                }

                @Override
                public void onStart() {
                }

                @Override
                public void onFinish() {
                    // Runs after success or failure alike. The cleared name and RecordLength 0
                    // mean a new name and recording are needed before play, dub or save work
                    // again.
                    inputVideo = "";
                    SelectedFile = "";
                    RecordLength = 0;
                    DeleteTemp();
                    saving = false;
                }
            });

        } catch (FFmpegCommandAlreadyRunningException e) {
            e.printStackTrace();
        }


    }

    /**
     * Writes a copy of inputVideo with the audio stream dropped. SaveVideo later uses it as its
     * video input.
     */
    public void RemoveAudio() {

        saving = true;
        progress = new ProgressDialog(getActivity());
        progress.setMessage("Processing :) ");
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setIndeterminate(true);
        progress.show();
        progress.setCancelable(false);

        final String inputFile = inputVideo;
        final String outputFile = NoAudioVideo;

        final File file = new File(outputFile);
        if (file.exists()) file.delete();

        // -an drops every audio stream, and -vcodec copy keeps the video bit-for-bit.
        String[] command = {"-y", "-i", inputFile, "-vcodec", "copy", "-an", outputFile};

        try {
            ffmpeg.execute(command, new ExecuteBinaryResponseHandler() {
                @Override
                public void onFailure(String s) {

                    progress.dismiss();
                    toast = Toast.makeText(
                            getContext(), "Processing failed",
                            Toast.LENGTH_LONG);
                    if (toast != null)
                        toast.show();
                    saving = false;
                    return;
                }

                @Override
                public void onSuccess(String s) {

                    progress.dismiss();

                    toast = Toast.makeText(
                            getContext(), "Processing Done",
                            Toast.LENGTH_LONG);
                    if (toast != null)
                        toast.show();
                    saving = false;
                }

                @Override
                public void onProgress(String s) {

                }

                @Override
                public void onStart() {
                }

                @Override
                public void onFinish() {
                    // Re-enables saving once the audio-free copy step has ended, whatever its
                    // outcome.
                    permission = 1;
                    saving = false;
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            e.printStackTrace();
        }

    }

    public void MakeDirectory() {

        // mkdir creates only the last level, so this relies on the external storage root existing.
        // Its result is not checked.
        File folder = new File(Environment.getExternalStorageDirectory() + "/VoiceSynch");

        if (!folder.exists()) {
            folder.mkdir();
        }
        File folder2 = new File(Environment.getExternalStorageDirectory() + "/VoiceSynchTemp");
        if (!folder2.exists()) {
            folder2.mkdir();
        }
    }
    static TextView timerValue;
    static int UsableLength;
    static int RepeatLength = 0;

    static double mr;
    // 2pi/osamp - expected phase advance per bin between frames (rad)
    static float omega;
    static boolean recording = false;
    public static boolean playingSynth = false;
    final String[] AnimalNames = {"crow", "dog", "duck", "sheep"};// Animal files names
    //recording sample rate, important!
    // Basic variables
    //sample rate
    //Samples per second
    /*--------------------repeat effect variables-----------------------------------*/
    // Buffer parameters
    // Audio recording sampling rate
    //Bass Boost Filter
    static int SampleRate = 16000; //current input sampling rate
    static AudioTrack audioTrack = null;
    static AudioTrack audioTrack2 = null;

    // Animal Sounds buffers
    /**
     * There are fifteen slots, one for each instrument 9 to 23.
     */
    static short[][] Animals = new short[15][];
    static byte[] boldata = new byte[1000000];
    //Table of framesizes for the ojects
    static int[] Size = new int[15];
    // Pointer to put data in buffer
    static int putptr;

    static int OUT_BUFFER_SIZE2 = 2048;
    static int INP_BUFFER_SIZE = 11025;
    static Listener2 MyListener2;
    //Initialisation variable
    //Set to 1 to request initialization on the next call
    /**
     * Setting it to 1 makes the next fill call run FftFilters(2) and recompute Coeff, then clear
     * it.
     */
    //Used to trigger initializations in FFT routines
    /**
     * Setting this to 1 requests a state reset on the next call; both methods clear it.
     */
    // 1 = reset the effect state on the next fill
    /**
     * Set to 1 to make the next fill call reset its own state. All effects share these statics, so
     * switching effects needs it.
     */
    // Counters, temp variables and parameters for filter functions
    // such as reverb, pitch shifter, stretcher etc
    static byte init = 0;
    static PlayThread startplayThread;
    static PlayThread2 startplayThread2;
    /**
	 * This holds 1,200,000 samples, which is 75 seconds at 16000 Hz.
	 */
    //For 75 second playtime at 16KHz
    /**
     * 1,200,000 samples is 75 s at 16000 Hz.
     */
    //stores the recorded sample corrosponding to the recorded file
    /**
	 * Holds 1200000 samples, 75 s at 16000 Hz.
	 */
    /**
     * Buffer holds 1,200,000 samples, 75 s at 16 kHz.
     */
    /**
     * 1,200,000 samples is 75 s at 16 kHz. Stretch writes about userTempo times RecordLength into
     * repeatBuffer, so at 1.25 the recording must stay under about 960,000 samples.
     */
    // Buffer of input sound samples to be tinkered with
    /**
     * Recorded input at SampleRate; 1,200,000 samples is 75 s at 16000 Hz. Each call reads past
     * PlayedLength, so PlayedLength must stay that far below the end.
     */
    static short[] Buffer = new short[1200000]; //Buffer data
    static short[] resampledBuffer = new short[3000000]; //Output Buffer data

    // Echo Effect Parameters
    /**
 * Only the first 20000 entries serve as the delay line.
 */
    //Echo delay line
    ///////// Delay Line ////////////////////
    // circular delay line for the echo effect
    static int[] EchoBuffer = new int[40000];
    /**
     * This counts every clamped output sample across all routines, and nothing here resets it.
     */
    /**
     * Counts samples saturated to the 16-bit range.
     */
    /**
     * Incremented once per clamped sample, per channel.
     */
    static int Clippings = 0;

    static int[] atk = {3000, 3000, 3000, 3000, 3000, 3000, 3000,  400};
    static int[] dec = {6000, 6000, 6000, 6000, 6000, 6000, 6000, 6000};
    static double[] sust = {0.3, 0.9, 0.0, 0.9, 0.9,  0.3, 0.3,  0.1};
    static double[] mrf  = {0.5, 0.5, 0.5, 0.5, 0.5, 0.5, 0.5, 0.5, 0.5};
    static int[] fltatk = {1000, 1000, 1000,  1000,   1000,  1000,  1000, 1000};
    static int[] fltdec = {1500, 1500, 1500,  1500,  1500,  1500,  1500,  1500};
    static double[] cf = {2.5, 1.0, 1.0, 0.6, 0.6, 0.4, 0.4, 0.3, 0.2,
            0.0, 0.0, 0.0, 0.0, 0.1, 0.2, 0.1, 0.0, 0.0};
    static byte[] vibeffect = {0, 1, 2, 3, 1, 0, 0, 0};
    static short[] FmSynth = new short[400000];


    // Fill FmSynth with eight FM-synthesised notes of 10000 samples each
    public static void SineWaveGen()
    {
        double ang = 0.0f, mratio = 1.0;
        int MAX_AMP = 16000;
        double data = 0.0f,FeedbackOld = 0.0,feedfac = 1.5;

        // FmSynth gets eight notes of 10000 samples each, so slots 0 to 79999 are filled and the
        // rest of the array is left as it is.
        for (int j = 0; j < 8; j++) {
            feedfac = 1.5;
            ang = 0.0;
            FeedbackOld = 0.0;

            // omega is declared inside the loop, so every note starts again from the same base
            // step.
            double omega = 2 * Math.PI / 220, omegaF = omega;

            for (int i = 0; i < 10000; i++) {
                feedfac = feedfac * 0.9999;

                // The modulation index rises from 0 to mratio over fltatk[j] samples, falls to
                // mrf[j] by fltdec[j], then holds. For j=0 at i=1250 this is 1 - 0.5*250/500 =
                // 0.75.
                if (i < fltatk[j]) mr = (i * mratio / fltatk[j]);
                else if (i < fltdec[j])
                    mr = mratio - (mratio - mrf[j]) * (i - fltatk[j]) / ((float) fltdec[j] - fltatk[j]);
                else mr = mrf[j];

                // vibeffect picks the pitch sweep. With 1, omega climbs from omegaF to 2*omegaF
                // over 9000 samples and then keeps its last value. With 2, it falls from 12*omegaF
                // to 8*omegaF and then stays at 8*omegaF. With 3, it climbs from 0 to omegaF. With
                // 0, it stays at omegaF.
                if (vibeffect[j] == 1 && i < 9000) {
                    omega = omegaF + i * omegaF / 9000.0;
                } else if (vibeffect[j] == 2 && i < 9000) {
                    omega = 12 * omegaF - i * 4 * omegaF / 9000.0;
                } else if (vibeffect[j] == 2) {
                    omega = 8 * omegaF;
                } else if (vibeffect[j] == 3 && i < 9000) {
                    omega = i * omegaF / 9000.0;
                }

                ang += omega;

                // A single subtraction keeps ang within one turn because omega never exceeds
                // 12*omegaF, about 0.34 rad, which is far below 2*pi.
                if (ang >= 2.0f * Math.PI) ang = ang - 2.0f * Math.PI;

                switch (j) {
                    case 0:
                        data = 0.0;
                        // Only cf[1] to cf[9] are read. The remaining entries of cf are unused
                        // here.
                        for (int A = 1; A < 10; A++) {
                            data += 8000 * cf[A] * Math.sin(A * ang + (mr * Math.sin(A * ang)));
                        }
                        break;

                    case 1:
                        data = MAX_AMP * Math.sin(ang + mr * Math.sin(ang));
                        break;

                    case 2:
                        // Each note's duration is set by its envelope: a linear rise from 0 to
                        // full over atk[j] samples, then a linear fall to sust[j] by dec[j], then
                        // a hold at sust[j]. For j=0 at i=4500 this gives 1 - 0.7*1500/3000 =
                        // 0.65.
                        double feedback = Math.sin(ang + mr * (Math.sin(2.0 * ang) + Math.sin(3.0 * ang) + Math.sin(4.0 * ang) + Math.sin(6.0 * ang) + Math.sin(8.0 * ang)));
                        data = MAX_AMP * Math.sin(feedback);
                        break;

                    case 3:
                        data = MAX_AMP * Math.sin(ang + mr * (Math.sin(1.0 * ang)));
                        break;

                    case 4:
                        // Each of the two terms is at most MAX_AMP, so the sum stays within
                        // +/-32000 and fits a short.
                        data = MAX_AMP * Math.sin(ang + mr * (Math.sin(1.0 * ang))) + MAX_AMP * Math.sin(4 * ang);
                        break;

                    case 5:
                        data = MAX_AMP * Math.sin(ang + mr * (Math.sin(1.0 * ang)));
                        break;

                    case 6:
                        double feedb = Math.sin(ang + mr * (Math.sin(2.0 * ang) + Math.sin(3.0 * ang) + Math.sin(4.0 * ang) + Math.sin(6.0 * ang) + Math.sin(8.0 * ang)) + feedfac * FeedbackOld);
                        data = MAX_AMP * Math.sin(feedb);
                        FeedbackOld = feedb;
                        break;

                    case 7:
                        // This case builds its phase from omega*i instead of the running ang.
                        data = MAX_AMP * Math.sin(omega * i + (mr * Math.sin(omega * i))) + MAX_AMP * Math.sin(4.0 * omega * i + mr * Math.sin(4.0 * omega * i)) + MAX_AMP * Math.sin(9.0 * omega * i + mr * Math.sin(9.0 * omega * i));
                        break;

                    default:
                        break;
                }

                if (i < atk[j])
                    data *= (1.0 * i / atk[j]);
                else if (i < dec[j]) {
                    data *= 1.0 - (1.0 - sust[j]) * (i - atk[j]) / (dec[j] - atk[j]);
                } else data *= sust[j];

                FmSynth[j * 10000 + i] = (short) Math.max(-32768, Math.min(32767, data));
            }
        }
    }
    public boolean LoadWav() {
        int size = 0;
        // Get input stream

        String inputFile =  inputWav;
        File file = new File(inputFile);

        try {
            FileInputStream fin = new FileInputStream(file);
            size = (int) file.length();

            // Reject files above the size limit
            if (size > 2000000) {
                fin.close();
                RecordLength = 0;
                inputVideo="";
                outputVideo="";
                toast = Toast.makeText(getContext(), "Error:File Large", Toast.LENGTH_LONG);
                if (toast != null) {toast.show();}
                return false;}

            byte[] bol = new byte[size];

            // Copy the wav File to ByteArray
            int count=0,total=0;
            // read may return fewer bytes than asked for, so the loop continues until it returns 0
            // or -1.
            while ((count = fin.read(bol, total, size-total)) > 0) {total += count;}
            fin.close();

            // Skip the 44-byte wav header
            size = size - 44;

            // Convert to 16 bit
            for (int i = 0; i < size / 2; i++) {
                int a = bol[i * 2 + 44];
                // Java bytes are signed, so 0xFF reads as -1 and needs +256 to become 255 before
                // it is combined.
                if (a < 0) a = a + 256;
                int b = bol[i * 2 + 1 + 44];
                if (b < 0) b = 256 + b;
                // Samples are little-endian: a is the low byte and b the high byte, so 0x34,0x12
                // gives 0x1234. The short cast wraps values of 32768 and above back to negative,
                // so 0xFF,0xFF gives -1.
                Buffer[i] = (short) (a + 256 * b);
            }
        } catch (Exception e) {
            toast = Toast.makeText(getContext(), "Error1 ", Toast.LENGTH_LONG);
            if (toast != null) {toast.show();}
            RecordLength = 0;
            return false;
        }

        RecordLength = size / 2;
        UsableLength = RecordLength;

        Resonate();
        Normalize();

        try {
            File f = new File(inputWav);
            // The input file is removed once it has been loaded.
            if (f.exists()) f.delete();
        } catch (Exception e) {}
        return true;
    }


    // Load Animal sounds
    public void loadAnimals()
    {
        int size = 0;

        for (int j = 0; j < 4; j++) {
            try {
                InputStream in_s = getResources().openRawResource(getResources().getIdentifier(AnimalNames[j], "raw", getContext().getPackageName()));
                size = in_s.available();
                // The stream's available() count is used as the whole resource length.
                boldata = new byte[in_s.available()];
                in_s.read(boldata, 0, size);
                in_s.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Only slots 0 to 3 of Animals and Size are filled. The remaining slots stay null or
            // 0.
            Animals[j] = new short[size / 2];
            for (int i = 0; i < size / 2; i++) {
                short a = boldata[i * 2];
                if (a < 0) a = (short) (a + 256);
                short b = boldata[i * 2 + 1];
                if (b < 0) b = (short) (256 + b);
                Animals[j][i] = (short) (b * 256 + a);
            }
            Size[j] = size / 2;
        }
    }


    public static void startPlaying2() {
        if (!playingSynth) {
            if (audioTrack2==null) {
                audioTrack2 = new AudioTrack(AudioManager.STREAM_MUSIC,
                        SampleRate, AudioFormat.CHANNEL_OUT_STEREO,
                        AudioFormat.ENCODING_PCM_16BIT, OUT_BUFFER_SIZE2 * 16 , AudioTrack.MODE_STREAM);

                try { Thread.sleep(10);}catch(Exception e){}

                if (audioTrack2 == null) return;
                else if (audioTrack2.getState() != AudioTrack.STATE_INITIALIZED) {
                    audioTrack2.release();
                    audioTrack2 = null;
                    return;
                }
            }

            if (audioTrack2 != null)audioTrack2.setPositionNotificationPeriod(OUT_BUFFER_SIZE2);

            // The write pointer, clip count and echo history are cleared so nothing from an
            // earlier run carries into this one.
            putptr = 0;init = 1; Clippings = 0;
            Arrays.fill(EchoBuffer, 0);
            startplayThread2 = new PlayThread2();
            startplayThread2.start();
        }
    }

    public static void stop() {
        if (playingSynth) {
            // pause followed by flush drops any audio still queued, so a later start does not
            // replay it.
            if (audioTrack2 != null) {audioTrack2.pause(); audioTrack2.flush();}

            MyListener2 = null;
            startplayThread2 = null;
            playingSynth = false;
        }
    }

    public static void PrepareIR()
    {
    }

    public boolean Processing() {
        // This is true while playback, recording or saving is in progress.
        return (play.isSelected() || recording || saving);
    }

    public static void setEffect(int pos) {
        // Effect changes are ignored while playback is selected.
        if (!play.isSelected()) {
            MainActivity.Pos = pos;
            selection = items[pos];

            // The ViewPager must have at least items.length children. All of them are greyed, and
            // then the chosen one is darkened.
            for (int i = 0; i < items.length; i++) {
                viewPager.getChildAt(i).setBackgroundColor(Color.parseColor("#DDDDDD"));
            }

            viewPager.getChildAt(pos).setBackgroundColor(Color.parseColor("#999999"));
            init = 1;
        }
    }

    static int RECORDER_BPP = 16;

    public static void WriteWaveFileHeader(FileOutputStream out, long totalAudioLen,
                                           long totalDataLen, long longSampleRate, int channels,
                                           long byteRate) throws IOException {

        byte[] header = new byte[44];
        header[0] = 'R';header[1] = 'I';header[2] = 'F';header[3] = 'F';
        header[4] = (byte) (totalDataLen & 0xff);header[5] = (byte) ((totalDataLen >> 8) & 0xff);
        header[6] = (byte) ((totalDataLen >> 16) & 0xff);header[7] = (byte) ((totalDataLen >> 24) & 0xff);
        header[8] = 'W';header[9] = 'A';header[10] = 'V';header[11] = 'E';header[12] = 'f';
        header[13] = 'm';header[14] = 't';header[15] = ' ';header[16] = 16;header[17] = 0;
        header[18] = 0;header[19] = 0;header[20] = 1;header[21] = 0;header[22] = (byte) channels;
        header[23] = 0;header[24] = (byte) (longSampleRate & 0xff);header[25] = (byte) ((longSampleRate >> 8) & 0xff);
        header[26] = (byte) ((longSampleRate >> 16) & 0xff); header[27] = (byte) ((longSampleRate >> 24) & 0xff);
        header[28] = (byte) (byteRate & 0xff); header[29] = (byte) ((byteRate >> 8) & 0xff);
        header[30] = (byte) ((byteRate >> 16) & 0xff);header[31] = (byte) ((byteRate >> 24) & 0xff);
        header[32] = (byte) (channels * 16 / 8);header[33] = 0; header[34] = 16; header[35] = 0;
        header[36] = 'd'; header[37] = 'a'; header[38] = 't';header[39] = 'a';
        header[40] = (byte) (totalAudioLen & 0xff); header[41] = (byte) ((totalAudioLen >> 8) & 0xff);
        header[42] = (byte) ((totalAudioLen >> 16) & 0xff);header[43] = (byte) ((totalAudioLen >> 24) & 0xff);

        out.write(header, 0, 44);
    }

    public static void writeToSDFile() {
        long totalAudioLen = 0;
        // The RIFF size excludes the first 8 bytes, which leaves 36 header bytes. For example,
        // 1000 samples give 2000 data bytes and a RIFF size of 2036.
        long totalDataLen = totalAudioLen + 36;

        long longSampleRate = outputSR;
        int channels = 1;
        // 16 * 44100 * 1 / 8 = 88200 bytes per second.
        long byteRate = RECORDER_BPP * outputSR* channels / 8;

        File file = new File(outputWav);
        if (file.exists()) file.delete();
        // saving stays true for the whole write, which makes Processing() report busy.
        try {saving=true;
            file.createNewFile();
            FileOutputStream f = new FileOutputStream(file);
            try {
            totalAudioLen = RepeatLength * 2;
            totalDataLen = totalAudioLen + 36;
            WriteWaveFileHeader(f, totalAudioLen, totalDataLen, longSampleRate, channels, byteRate);
            f.write(short2byte(resampledBuffer));
            } finally {
                // Closed on a failed write too.
                f.close();
            }
            saving=false;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static byte[] short2byte(short[] sData) {
        // The length comes from RepeatLength, not from the array, so only the first RepeatLength
        // samples are converted.
        int shortArrsize = RepeatLength;
        byte[] bytes = new byte[shortArrsize * 2];
        for (int i = 0; i < shortArrsize; i++) {
            bytes[i * 2] = (byte) (sData[i] & 0x00FF);
            // The low byte is written first, as little-endian WAV data requires.
            bytes[(i * 2) + 1] = (byte) (sData[i] >> 8);
        }
        return bytes;
    }

    public void share(String filename) {
        File root = Environment.getExternalStorageDirectory();
        File baseDir = new File(root.getAbsolutePath() + "/Document");
        File k = new File(baseDir, filename + ".wav");

        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        Uri data = Uri.fromFile(k);
        sharingIntent.setType("audio/wav");
        sharingIntent.putExtra(android.content.Intent.EXTRA_STREAM, data);
        startActivity(Intent.createChooser(sharingIntent, "Share image using"));
    }

    public static void showTime() {
        // The first INP_BUFFER_SIZE samples are excluded from the shown time. For example, 971025
        // samples at 16000 Hz gives 60 s, shown as "01:00".
        int RealLength = RecordLength - INP_BUFFER_SIZE;
        int second = RealLength / SampleRate;
        int minute = second / 60;
        second = second % 60;

        String timVal = String.format("%02d:%02d", minute, second);
        timerValue.setText(timVal);
    }

    public static void stopPlay() {
        if (play.isSelected()) {
            if(audioTrack != null) {audioTrack.pause(); audioTrack.flush();}

            startplayThread = null;
            playing = false;
            play.setSelected(false);
            audiorec.setEnabled(true);
            save.setEnabled(true);nameBtn.setEnabled(true);dubBtn.setEnabled(true);loadBtn.setEnabled(true);

            // Once playback stops, any clipped samples counted during it produce a warning.
            if(Clippings>0)
                tv.setText("Clippings ! Reduce Volume");
            else tv.setText("");

            if(videoView!=null) videoView.stopPlayback();
        }
    }
    // state shared by the in-place FFT
    // Processing state shared between calls
    // variables in FFT and IFFT transformation
    //FFT variables
    // FFT state
    static int Acur, Astep, fftStep, halfsize;
    // for temporary storage of real and imaginary parts of the FFT
    // magnitude of the current bin
    // phase of the current bin
    // for different temporary storage
    static float real, img, phaseR, phaseI, tempR, tempI, mag, phase;
    //can be changed
    // output step length
    static int stepSize;
	static short datanum0 = 256;
    //For FFT length=datanum
    static short datanum = 512;
    //Number of samples to use in FFT
    // Size, MUST be power of two
    static short datanum2 = 1024;
    //cos and sin values for efficiency (no need to calculate during the loop)
    //FFT variables
    static float[] Cosine = new float[datanum];
	static float[] Sine = new float[datanum];
	static float[] Hamm = new float[datanum];
	static int[] ReOrder = new int[datanum];
    //cos and sin values for efficiency (no need to calculate during the loop)
    static float[] Cosine0 = new float[datanum0];
    //cos and sin values for efficiency (no need to calculate during the loop)
    static float[] Sine0 = new float[datanum0];
	static float[] Hamm0 = new float[datanum0];
	static int[] ReOrder0 = new int[datanum0];
	static float[] Cosine2 = new float[datanum2];
	static float[] Sine2 = new float[datanum2];
	static float[] Hamm2 = new float[datanum2];
	static int[] ReOrder2 = new int[datanum2];
	/**
	 * dat, c2 and d2 must hold at least datanum (512) entries, since the FFT indexes them up to
	 * datanum − 1.
	 */
    //Real and Imaginary values
    static float[] dat = new float[datanum3];
    // stores the fft real part
    static float[] c2 = new float[datanum3];
    // stores the fft imaginary part
    static float[] d2 = new float[datanum3];
    // used for oversampling
    //oversampling factor
    /**
     * Each routine resets its own state when init is 1 and then clears it. It has to be set again
     * before a different routine starts.
     */
    static byte osamp = 8;
    /*RoboSin function*/
    // stores the peak information of the last frame

    // Buffer to store outgoing samples
    /**
     * Not final, but the arrays below are sized from it once at class load; changing it later does
     * not resize them.
     */
    static int OUT_BUFFER_SIZE = 2048;
    //Number of incrementally windowed buffers to make up the new frame, can be any integer number
    //Number of recursions before playing again
    static int Rep = 4;
	/**
	 * These are interleaved left/right pairs for one OUT_BUFFER_SIZE block.
	 */
    //Arrays to store contents of sound buffer
    // interleaved stereo output buffer
    //Stereo: each sample is written to both channels
    /**
     * Interleaved stereo, two shorts per output sample.
     */
    /**
     * This is interleaved stereo, with each of the 2048 output samples written to both channels.
     */
    // The play buffer is twice OUT_BUFFER_SIZE so that it can hold two
    // interleaved channels.
    // Output play buffer
    /**
     * Interleaved left/right shorts, OUT_BUFFER_SIZE pairs.
     */
    /**
     * Interleaved stereo: two shorts per output sample, 4096 in all for one 2048-sample block.
     */
    /**
     * Interleaved stereo block holding OUT_BUFFER_SIZE frames of two shorts each, so 2048 frames
     * make 4096 shorts.
     */
    static short[] buffer = new short[2 * OUT_BUFFER_SIZE];
    /*Robo Sine*/
    /**
     * Mono staging for one output block before scaling and clamping.
     */
    /**
     * 16,384 ints; the two-channel pitch routine uses the first 4096.
     */
    // Temporary buffer for processing
    /**
     * Overlap-add accumulator. Each call emits its first OUT_BUFFER_SIZE samples, and the next
     * OUT_BUFFER_SIZE move down to start the following call.
     */
    /**
     * Sized 8*OUT_BUFFER_SIZE; the pitch routine touches only the first 2*OUT_BUFFER_SIZE entries.
     */
    static int[] pSaveBuffer2 = new int[OUT_BUFFER_SIZE * 8];
	static double[] Coeff = new double[3];
	static int ResoFreq = 1500;
	static float[] Sargam = new float[13];
	static float[] ScaleFreq = new float[36];
	static int UserStretch = 50;
	static int EchoDelay = 3000;
	static boolean mixEffect = false;
    //Sine lookup array
    /**
     * Indexed at 1000 entries per radian. Phases below 2π reach index 6283 at most.
     */
    /**
     * Indexed by phase in thousandths of a radian, 0 to 6283.
     */
    static float[] SINE = new float[7000]; // sine wave table
    //********Partch variables********/
    static Frame pCurFrame = new Frame();
	static Frame pPrevFrame = new Frame();
	static int VAR_BUFFER_SIZE;

	/**
	 * Every branch leaves UsableLength equal to RecordLength. An unknown selection fills nothing
	 * and leaves UsableLength unchanged.
	 */
	public static void SwitchRoutines() {
		switch (selection)

		{
		case "Normal":
			FillBufferVariableVolume(); UsableLength = RecordLength;
			break;
		case "F-Filter":
			FillBufferVCoderPitch(0);
			UsableLength = RecordLength;
			break;
		case "Robo":
			FillBufferRobo3();
			UsableLength = RecordLength;
			break;
		case "Robo Nasal":
			FillBufferRobo2(1);
			UsableLength = RecordLength;
			break;
		case "Robo2":
			FillBufferRobo2(2);
			UsableLength = RecordLength;
			break;
		case "Robo child":
			FillBufferRobo2(3);
			UsableLength = RecordLength;
			break;
		case "Robo Female":
			FillBufferRobo2(4);
			UsableLength = RecordLength;
			break;
		case "Old Robo":
			FillBufferOldRobo(0);
			UsableLength = RecordLength;
			break;
		case "Tunnel":
			FillBufferRobo2(5);
			UsableLength = RecordLength;
			break;
		case "Solar":
			FillBufferRobo2(6);
			UsableLength = RecordLength;
			break;
		case "Singer":
			FillBufferRoboSinger2();
			UsableLength = RecordLength;
			break;
		case "Singer2":
			FillBufferAlertRoboSinger();
			UsableLength = RecordLength;
			break;
		case "Robo Singer2":
			FillBufferRoboSingerFast(0);
			UsableLength = RecordLength;
			break;
		case "Human Mobike":
			FillBufferMobike();
			UsableLength = RecordLength;
			break;
		case "Old Radio":
			FillBufferDistortion();
			UsableLength = RecordLength;
			break;
		case "Tele..":
			HighPass();
			UsableLength = RecordLength;
			break;
		case "HighPass":
			HighPass2();
			UsableLength = RecordLength;
			break;
		case "Mix":
			MixEffect();
			UsableLength = RecordLength;
			break;
		case "LowPass":
			LowPass();
			UsableLength = RecordLength;
			break;
		case "DeNoise":
			DeNoise();
			UsableLength = RecordLength;
			break;
		case "Suppress":
			SuppressSamples();
			UsableLength = RecordLength;
			break;
		case "FadeIn":
			FadeIn();
			UsableLength = RecordLength;
			break;
		case "FadeOut":
			FadeOut();
			UsableLength = RecordLength;
			break;
		case "Wobble":
			FillBufferVibrato(0);
			UsableLength = RecordLength;
			break;
		case "Shiver":
			FillBufferVibrato(1);
			UsableLength = RecordLength;
			break;
		case "Chorus":
			FillBufferChorus(0);
			UsableLength = RecordLength;
			break;
		case "Echo":
			FillBufferEcho();
			UsableLength = RecordLength;
			break;
		case "Reverse Echo":
			FillBufferReverseEcho();
			UsableLength = RecordLength;
			break;
		case "Reverb":
			FillBufferBathRoomReverb();
			UsableLength = RecordLength;
			break;
		case "Reverb2":
			FillBufferBathRoomReverb2();
			UsableLength = RecordLength;
			break;
		case "Grownup":
			FillBufferVCoderSelect(0.75f);
			UsableLength = RecordLength;
			break;
		case "Grownup2":
			FillBufferPitchBase(1);
			UsableLength = RecordLength;
			break;
		case "Grownup3":
			FillBufferPitchBase(2);
			UsableLength = RecordLength;
			break;
		case "Young":
			FillBufferVCoderSelect(1.5f);
			UsableLength = RecordLength;
			break;
		case "Young2":
			FillBufferPitchBase2(1);
			UsableLength = RecordLength;
			break;
		case "Young3":
			FillBufferPitchBase2(2);
			UsableLength = RecordLength;
			break;
		case "Child":
			FillBufferVCoderSelect(1.8f);
			UsableLength = RecordLength;
			break;
		case "Impulse":
			FillBufferIR();
			UsableLength = RecordLength;
			break;
		case "Villain":
			FillBufferTremolo(0);
			UsableLength = RecordLength;
			break;
		case "Squirrel":
			FillBufferReSample(0);
			UsableLength = RecordLength;
			break;
		case "Monster":
			FillBufferReSample(1);
			UsableLength = RecordLength;
			break;
		case "Alien":
			FillBufferRoboStretch(0);
			UsableLength = RecordLength;
			break;
		case "Whisper":
			FillBufferWhisper();
			UsableLength = RecordLength;
			break;
		case "Ghost Whisper":
			FillBufferLongWhisper();
			UsableLength = RecordLength;
			break;
		case "Group":
			FillBufferRoboChords();
			UsableLength = RecordLength;
			break;
		case "Reverse":
			FillBufferReverse();
			UsableLength = RecordLength;
			break;
		case "Running Down":
			FillBufferBattery(0);
			UsableLength = RecordLength;
			break;
		case "Charging":
			FillBufferBattery(1);
			UsableLength = RecordLength;
			break;
		case "Lazy":
			FillBufferLazy();
			UsableLength = RecordLength;
			break;
		case "In a hurry":
			FillBufferSinuSoidalStretch(1);
			UsableLength = RecordLength;
			break;
		case "Cave man":
			FillBufferNasal(3);
			UsableLength = RecordLength;
			break;
		case "Drunk":
			FillBufferHiLo(0);
			UsableLength = RecordLength;
			break;
		case "Erratic":
			FillBufferPitchBaseErratic();
			UsableLength = RecordLength;
			break;
		case "Two Voices":
			FillBufferTwoVoices(0);
			UsableLength = RecordLength;
			break;
		case "Old Lady":
			FillBufferSinuSoidalPitchShift(1.5f,1);
			UsableLength = RecordLength;
			break;
		case "Old Man":
			FillBufferSinuSoidalPitchShift(.75f,1);
			UsableLength = RecordLength;
			break;
		case "Pitch Stretch":
			if (UserStretch < 50) {
				FillBufferVar();
				UsableLength = RecordLength;
			} else {
				FillBufferVCoder();
				UsableLength = RecordLength;
			}
			break;
		case "Variable Stretch":
			FillBufferVariableStretch();
			UsableLength = RecordLength;
			break;
		case "Normal VarVol":
			FillBufferVariableVolume(); UsableLength = RecordLength; break;
		case "Stretch2":
			// This selection only resets the length and does not refill the output buffer.
			UsableLength = RecordLength; break;
		case "From Space":
			FillBufferFromSpace(0);
			UsableLength = RecordLength;
			break;
		case "Arpeggio":
			FillBufferRoboArpeggio(0);
			UsableLength = RecordLength;
			break;
		case "Prosody":
			FillBufferRoboArpeggio(1);
			UsableLength = RecordLength;
			break;
		case "U_Prosody":
			FillBufferRoboArpeggio(2);
			UsableLength = RecordLength;
			break;
		case "Prosody3":
			FillBufferRoboArpeggio(3);
			UsableLength = RecordLength;
			break;
		case "Fast":
			FillBufferPitchCompress(2);
			UsableLength = RecordLength;
			break;
		case "Slow":
			FillBufferPitchStretch(2);
			UsableLength = RecordLength;
			break;
		case "Erratic2":
			FillBufferPitchBaseErratic2();
			UsableLength = RecordLength;
			break;
		case "Leader":
			FillBufferNasal(0);
			UsableLength = RecordLength;
			break;
		case "Fat Man":
			FillBufferNasal(1);
			UsableLength = RecordLength;
			break;
		case "P_Shift":
			FillBufferVCoderPitch(1);
			UsableLength = RecordLength;
			break;
		case "GrandPa":
			FillBufferTremolo(1);
			UsableLength = RecordLength;
			break;
		case "Prince":
			FillBufferNasal(9);
			UsableLength = RecordLength;
			break;
		case "Female":
			FillBufferNasal(2);
			UsableLength = RecordLength;
			break;
		case "Woman":
			FillBufferNasal(12);
			UsableLength = RecordLength;
			break;
		case "Don":
			FillBufferNasal(4);
			UsableLength = RecordLength;
			break;
		case "Falsetto":
			FillBufferNasal(5);
			UsableLength = RecordLength;
			break;
		case "Ape":
			FillBufferNasal(6);
			UsableLength = RecordLength;
			break;
		case "Boss":
			FillBufferNasal(7);
			UsableLength = RecordLength;
			break;
		case "Chanting":
			FillBufferRoboCrowd();
			UsableLength = RecordLength;
			break;
		case "Duet":
			FillBufferNasal(8);
			UsableLength = RecordLength;
			break;
		case "Your Tune":
			FillBufferYourTune();
			UsableLength = RecordLength;
			break;
		case "Marked Notes":
			FillBufferMarkedNotes();
			UsableLength = RecordLength;
			break;
		case "Arabian":
			FillBufferArabian();
			UsableLength = RecordLength;
			break;
		case "Hawker":
			FillBufferAnharmonic(0);
			UsableLength = RecordLength;
			break;
		case "Harsh":
			FillBufferAnharmonic(1);
			UsableLength = RecordLength;
			break;
		case "Saint":
			FillBufferSaint();
			UsableLength = RecordLength;
			break;
		case "U_Voice1":
			FillBufferNasal(10);
			UsableLength = RecordLength;
			break;
		case "U_Voice":
			FillBufferNasal(11);
			UsableLength = RecordLength;
			break;
		case "AutoTune":
			FillBufferAutoTune();
			UsableLength = RecordLength;
			break;
		case "Grand Parent":
			FillBufferTremolo(1); UsableLength = RecordLength; break;
		case "Other Galaxy": FillBufferRoboSingerFast(1); UsableLength = RecordLength; break;
		case "Tract": FillBufferTract(); UsableLength = RecordLength; break;
		case "Elders": FillBufferPitchBaseElder(); UsableLength = RecordLength; break;
		case "Youngers": FillBufferPitchBaseYounger(); UsableLength = RecordLength; break;
		case "Variable Pitch": FillBufferPitchBaseVar(); UsableLength = RecordLength; break;
		case "Two Pitches": FillBufferDoublePitch(); UsableLength = RecordLength; break;
		case "Slower": FillBufferPitchBaseSlower(); UsableLength = RecordLength; break;
		case "Faster": FillBufferPitchBaseFaster(); UsableLength = RecordLength; break;
		case "Bassboost": FillBufferBassBoost(); UsableLength = RecordLength; break;
		case "EnvVol": FillBufferEnvVolume(); UsableLength = RecordLength; break;
		case "F_Filter" : FillBufferNasal(13);
		UsableLength = RecordLength;
	break;
	
		}
	}

	private void startPlaying() {

		if (!play.isSelected()) {

			// With nothing recorded there is nothing to process, so the buttons stay as they are.
			if (RecordLength == 0)
				return;
			if ((audioTrack != null && audioTrack.getState() != AudioTrack.STATE_INITIALIZED))
				audioTrack = null;
			if (audioTrack == null) {
				// The buffer is OUT_BUFFER_SIZE·2·8 = 32768 bytes, which is eight blocks of stereo
				// 16-bit output.
				audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SampleRate,
						AudioFormat.CHANNEL_OUT_STEREO,
						AudioFormat.ENCODING_PCM_16BIT, OUT_BUFFER_SIZE * 2 * 8,
						AudioTrack.MODE_STREAM);
				try {
					Thread.sleep(100);
				} catch (Exception e) {
				}
				if (audioTrack == null)
					return;
				// A track that failed to initialise is released and playback is abandoned. The
				// next call sees the state check and rebuilds the track.
				if (audioTrack != null
						&& audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
					audioTrack.release();
					return;
				}
			}

			if (audioTrack != null)
				audioTrack.setPositionNotificationPeriod(OUT_BUFFER_SIZE);

			play.setSelected(true);
			audiorec.setEnabled(false);
			save.setEnabled(false);
			dubBtn.setEnabled(false);
			nameBtn.setEnabled(false);
			loadBtn.setEnabled(false);
			// Shared playback state is reset before the thread starts, so effects begin at the
			// start of the recording with empty history.
			Clippings = 0;
			PlayedLength = 0;
			RepeatLength = 0;
			UsableLength = RecordLength;
			init = 1;
			mixEffect = false;
			// Both buffers are cleared so echo and overlap from the last playback do not carry
			// into this one.
			Arrays.fill(pSaveBuffer2, 0);
			Arrays.fill(EchoBuffer, 0);
			Initialize();
			// Reverse starts the seek bar at the far end.
			if (selection.equals("Reverse"))
				seekbar1.setProgress(100);
			else
				seekbar1.setProgress(0);
			startplayThread = new PlayThread();
			startplayThread.setPriority(Thread.MAX_PRIORITY);
			startplayThread.start();

		}
	}
    void initArrays()
    {
    	
    	
    	for(int i=0;i<datanum;i++)
        {
            Cosine[i]=(float)(Math.cos(2 * Math.PI*i/datanum));
            Sine[i]=(float)(Math.sin(2 * Math.PI*i/datanum));
            // This is a Hann window over N−1, so the first and last samples are both zero.
            Hamm[i] = (float) (0.5 - 0.5*Math.cos(2 * Math.PI * i / (datanum - 1))); 
        }
    	for(int i=0;i<datanum0;i++)
        {
            Cosine0[i]=(float)(Math.cos(2 * Math.PI*i/datanum0));
            Sine0[i]=(float)(Math.sin(2 * Math.PI*i/datanum0));
            Hamm0[i] = (float) (0.5 - 0.5*Math.cos(2 * Math.PI * i / (datanum0 - 1))); 
        }
    	for(int i=0;i<datanum2;i++)
        {
            Cosine2[i]=(float)(Math.cos(2 * Math.PI*i/datanum2));
            Sine2[i]=(float)(Math.sin(2 * Math.PI*i/datanum2));
            Hamm2[i] = (float) (0.5 - 0.5*Math.cos(2 * Math.PI * i / (datanum2 - 1))); 
        }
         
         // semitone ratios
         for(int i=0;i<13;i++)
         {
         	Sargam[i] = (float)Math.pow(2, ( i / 12.0));
         }  
         for(int i=0;i<36;i++)
         {
         	// This gives 36 equal-tempered ratios spanning three octaves, up to 2^(35/12) ≈ 7.55.
         	ScaleFreq[i] = (float)Math.pow(2, ( i / 12.0));
         } 
         float PhaseFac = (float)(Math.PI * 2 / SampleRate);
         float r = .9f;
         // resonator filter coefficients
         Coeff[0] = 1.5 * (1.0f - r) * Math.sqrt(1.0f + r * r - 2.0f * r * Math.cos(2.0f * PhaseFac * ResoFreq));
         // These are two-pole resonator terms with radius r = 0.9, centred on ResoFreq (1500 Hz).
         // They give Coeff[1] = 2r·cos(ω0) and Coeff[2] = r².
         Coeff[1] = 2.0f * r * Math.cos(PhaseFac*ResoFreq);
         Coeff[2] = r * r;
         
    }
    void Rearrange()
    {
    	
           int multiplier,j;
          
           // The table is cleared first, because entries are built with +=. Running this again
           // without clearing would double them.
           for (int i=0;i<datanum;i++)
               ReOrder[i]=0;

           // The loop reverses the 9 low bits of i, because 512 = 2^9. For example, 1 maps to 256
           // and 3 maps to 384.
           for (int i=0;i<datanum;i++) // bit-reversed index table for the FFT
           {
               j=1; // decimal 1
               multiplier=datanum/2;
               for (int m=0;m<7+2;m++)
               {
                   if ((i&j) != 0)
                       ReOrder[i] += multiplier;
                   j = j * 2;
                   multiplier /= 2;
               }
           }
         //-------------------------------------------------------------------------------------------
           for (int i=0;i<datanum0;i++)
               ReOrder0[i]=0;

           for (int i=0;i<datanum0;i++) // bit-reversed index table for the FFT
           {
               j=1; // decimal 1
               multiplier=datanum0/2;
               // 256 = 2^8, so 8 bits are reversed here.
               for (int m=0;m<6+2;m++)
               {
                   if ((i&j) != 0)
                       ReOrder0[i] += multiplier;
                   j = j * 2;
                   multiplier /= 2;
               }
           }
           //-----------------------------------------------
           for (int i=0;i<datanum2;i++)
               ReOrder2[i]=0;

           for (int i=0;i<datanum2;i++) // bit-reversed index table for the FFT
           {
               j=1; // decimal 1
               multiplier=datanum2/2;
               // 1024 = 2^10, so 10 bits are reversed here.
               for (int m=0;m<8+2;m++)
               {
                   if ((i&j) != 0)
                       ReOrder2[i] += multiplier;
                   j = j * 2;
                   multiplier /= 2;
               }
           }
    }

    public static void FillBufferFromSpace(int opt)
    {
    	int out = 0;
	    float LeastCount = 1/(float)datanum;
	    // init is set to 1 by startPlaying. The first call of a playback resets the echo write
	    // position and the previous frame.
	    if(init==1)
        {
            putptr = 0;
            pPrevFrame.EmptyFrame();
            init = 0;
        }
	    
	    int stretch = 2;
	    osamp = 4;
	    
        omega = (float)(Math.PI*2 / osamp);   
        stepSize = datanum / osamp;
        float f = 1f / omega;
        float binPhase = (float)(Math.PI * 2 / datanum);
        int i, j,k;
        float prevFreq;
        float slopeFreq;
        float slopeAmp;
        float curAmp;
        float curPhase;
        float prevAmp;
        int Size = stepSize * stretch;
        VAR_BUFFER_SIZE = 0;
        // The synthesis loop accumulates into pSaveBuffer2, so it has to start from zero on every
        // call.
        Arrays.fill(pSaveBuffer2, 0);
        float pitchFac = 1.5f;
        int offset = -stepSize;
		
		// Each pass analyses one window and synthesises Size samples. With Rep 4, osamp 4 and
		// stretch 2, that is 8 passes of 256 samples, or 2048 samples, which exactly fills
		// OUT_BUFFER_SIZE.
		for(j=0;j<Rep*osamp/stretch;j++)
		{
	      offset += stepSize;
	      for (i = 0; i < datanum; i++) {
	    	    dat[i] = (float)Buffer[(PlayedLength + offset + i)] * Hamm[i];
	          }

	      for(i=0;i<datanum;i++)
	    {
	    	c2[i] =  dat[ReOrder[i]];
	        d2[i] = (float)0.0;
	    }
	   for(halfsize=1;halfsize<datanum;halfsize=halfsize*2)
	      {
	          Acur=0;
	          // Astep = 512/(2·halfsize) spaces the twiddles evenly. For halfsize 1 it is 256,
	          // giving only the angles 0 and π.
	          Astep=datanum/(2*halfsize);
	          phaseR=1.0f;
	          phaseI=0.0f;
	          for(fftStep=0;fftStep<halfsize;fftStep++) {
	        		  // The butterflies work in place on bit-reversed input. The twiddle used is
	        		  // cos − i·sin of 2π·Acur/512, which makes this a forward transform.
	        		  for(i=fftStep;i<datanum;i+=2*halfsize)
	                  {
	                     real=c2[i+halfsize];
	                     img=d2[i+halfsize];

	                     tempR=phaseR*real-phaseI*img;
	                     tempI=phaseR*img+phaseI*real;

	                     real=c2[i];
	                     img=d2[i];

	                     c2[i+halfsize]=real-tempR;
	                     d2[i+halfsize]=img-tempI;

	                     c2[i]=real+tempR;
	                     d2[i]=img+tempI;
	                  }
	                   Acur=(Acur+Astep)%datanum;
	                   phaseR=Cosine[Acur];
	                   phaseI=-Sine[Acur];
	       
	              	}      }

	        // Only the first datanum/8 = 64 bins are kept. At 16000 Hz each bin is 31.25 Hz wide,
	        // so only content up to about 2000 Hz is resynthesised.
	        for (i=0; i<datanum/8; i++) {
	            real = c2[i];     
	            img = d2[i];
	            mag = (float) (2.0 * Math.sqrt(real*real + img*img));
	            pCurFrame.peaks[i].Amplitude = mag / 32;

	            // Frequency is in radians per sample. For example, bin 10 gives 2π·10/512 ≈ 0.123.
	            pCurFrame.peaks[i].Frequency = (float) (Math.PI*2 * i * LeastCount);            
	            
	            
	          }
	        pCurFrame.NumPeaks = datanum/8;
	        // Oscillators are driven by the previous frame's peak count and phases. After the init
	        // reset they start from whatever EmptyFrame leaves.
	        for (k=0; k<pPrevFrame.NumPeaks; k++)
	        {
						// Interpolate frequency and amplitude from the previous frame
						prevFreq = pPrevFrame.peaks[k].Frequency;
						slopeFreq = (pCurFrame.peaks[k].Frequency - prevFreq) / stepSize;

						prevAmp = pPrevFrame.peaks[k].Amplitude;
						slopeAmp = (pCurFrame.peaks[k].Amplitude - prevAmp) / stepSize;
					
						curPhase = pPrevFrame.peaks[k].phase;
					
						for (i=0; i<Size; i++) {

							prevFreq += slopeFreq;
							
							// Scaling the phase step by pitchFac (1.5) raises every partial by
							// that ratio, on top of the time stretch.
							curPhase += prevFreq * pitchFac;
							
							while(curPhase>=2*Math.PI) curPhase = (float)(curPhase - 2*Math.PI);
							
							curAmp = prevAmp + i * slopeAmp;
							// curPhase stays below 2π, so the SINE index stays below about 6284.
							// This is why SINE holds 7000 entries.
							pSaveBuffer2[VAR_BUFFER_SIZE + i] = (int)(pSaveBuffer2[VAR_BUFFER_SIZE + i] + SINE[(int)(curPhase*1000)] * (curAmp)/32);
					
						}
					
						// The phase must be stored before the frame is copied at the end of the
						// pass, so the next pass continues each partial without a jump.
						pCurFrame.peaks[k].phase = curPhase;
					}
			

			pCurFrame.CopyFrame(pPrevFrame);
			VAR_BUFFER_SIZE = VAR_BUFFER_SIZE + Size;
			
		}
		
		for (i=0; i< OUT_BUFFER_SIZE; ++i) {
			out = pSaveBuffer2[i];
			EchoBuffer[putptr] = out;
			// This is a fixed delay of 3000 samples, about 187.5 ms at 16000 Hz. The read index
			// wraps at 20000 to match putptr, so only the first half of EchoBuffer is used.
			k = (putptr - EchoDelay);
    	   
    	    if (k < 0) k = k + 20000;
            out = (int) (.8*out + .2*EchoBuffer[k]);
			out *= Volume;
			if (out > Short.MAX_VALUE) {Clippings++; out = Short.MAX_VALUE;}
			if (out < Short.MIN_VALUE) {Clippings++; out = Short.MIN_VALUE;}

		  // The same sample goes to both channels, because the track is opened as interleaved
		  // 16-bit stereo.
		  buffer[2 * i + 1] = buffer[2 * i] = (short) (out);

		  ++putptr;
		  if(putptr >= 20000 ) putptr = 0;
		}
		// Input moves on 8 × 128 = 1024 samples while 2048 are written, so the voice plays at half
		// speed. The largest read per call is PlayedLength + 896 + 511.
		PlayedLength += OUT_BUFFER_SIZE/stretch;
    }

    /**
     * Scratch state is static and shared by every call, so fill calls must not overlap.
     */
    /*Used in fft*/
    // the number of peaks
    //Where in FFT the freq should go
    // stores the number of peaks
    static int peakNum, index;
    static double Error;
    static int MaxLevel = 24000;

    static float[] OrigMag = new float[datanum3*2], OrigFreq = new float[datanum3*2];
    // stores the peak information
    static int peak[] = new int[datanum3*2];
    static int[] oldPeak = new int[datanum3*2];      //Current and previous peak array to keep track of peaks
    // Buffer of recorded sound samples for processing
    static short[] backupBuffer = new short[4 * 300000];

    static short[] fC = new short[128];
    static int UserPitch = 50;    // Storing user input values for time and pitch stretch
    static int MinHeight = 32;    //Variable to store clippings during playback
    static Frame pOldFrame = new Frame();

    public static void Normalize()
    {
        if (RecordLength != 0)
        {
            // The first 1000 samples are scaled by i²/1000000, rising from 0 to about 1. Decay
            // applies only after DecayLength, the last 2048 usable samples.
            int DecayLength = UsableLength - OUT_BUFFER_SIZE, MaxData=0, Odata=0, data;
            float  MaxFac;
            int i;

            //Increasing volume with time to get a natural feel
            for (i = 0; i < 1000; i++)
                Buffer[i] = (short) (Buffer[i] * ((float) (i * i) / 1000000));

            //Applying a lowpass filter
            for (i = 0; i < RecordLength; i++)
            {
                // Odata here is a local int starting at 0, not the static field. This is a
                // one-pole lowpass with weights 0.2 and 0.8.
                data = (int) (0.2 * Buffer[i] + 0.8 * Odata);
                Odata = data;
                Buffer[i] = (short) data;
            }

            //Scanning for the maximum amplitude in file
            for (i = 0; i < RecordLength; i++)
            {
                data = Buffer[i];
                if (Math.abs(data) > MaxData) MaxData = (int) (Math.abs(data));
            }

            //Calculating the ratio of maximum possible amplitude and actual max ampltude
            if (MaxData > 0) MaxFac = (float) MaxLevel / (float) MaxData;
            else MaxFac = 1;
            //Increasing the entire sample(array) with the factor to get max amp of MaxLevel
            for (i = 0; i < RecordLength; i++)
                Buffer[i] = (short) (Buffer[i] * (float) MaxFac);

            //Winding out the sound at the end(increasingly amplitude decreased)
            for (i = 0; i < UsableLength; i++)
                if (i > DecayLength)
                    Buffer[i] = (short) (Buffer[i] * (1 - ((float) (i - DecayLength) / (float) OUT_BUFFER_SIZE)));

            for (i = 0; i < RecordLength; i++)
                backupBuffer[i] = Buffer[i];
        }
    }

    /**
     * The value halves at halfWidth from center. For example, height 100 and halfWidth 4 give 50
     * at center±4.
     */
    public static void Gaussian2(int height, int halfWidth, int center)
    {
        double a = 1.0, l2 = 1.0;
        l2 = halfWidth * halfWidth;
        a = a / l2;

        // 2*center must not exceed 128, the length of fC.
        for (int i = 0; i < 2 * center; i++)
            fC[i] = (short) (height * Math.pow(2, -(a * (i - center) * (i - center))));
    }

    /**
     * Ascending order reuses the already-smoothed fC[i-1], so each pass is recursive and drags
     * values toward higher indexes.
     */
    public static void smoothen(int opt)
    {
        for (int j = 0; j < 2; j++)
            for (int i = 1; i < 128; i++)
                fC[i] = (short) (0.5f * (fC[i - 1]) + 0.5f * (fC[i]));
    }

    /**
     * Descending order reads the unsmoothed fC[i-1], so each of the 8 passes is a plain two-point
     * average.
     */
    public static void smoothen2()
    {
        int i, j;
        for (j = 0; j < 8; j++)
            for (i = 127; i >= 1; i--)
                fC[i] = (short) (0.5f * (fC[i - 1]) + 0.5f * (fC[i]));
    }

    public static void FillBufferVar()
    {
        int i, j, k, m, n, l, offset = 0;
        float curFreq, pp, PeakAmp, PeakPhase, CurAmpSlope, CurFreqSlope, tempdata1, tempdata2, tempdata3, highest, u, x;
        double FSize, FractSize;
        int FixedSize, Size, tempdata;
        double strFac, pitchFac;
        int LoopNum;
        tempdata = datanum2; //Equating temp variable to the Number of sample points in FFT
        float LeastCount = (float) (1.0 / tempdata);                    //Initialise least count variable
        // This converts radians per sample to Hz: 16000/(2π) ≈ 2546.5.
        float FreqFac = (float) (SampleRate / (2.0f * Math.PI));      //Initialising frequency conversion ratio
        int divisor = 32;  osamp = 8;                                   //Arbitrary scaling factor to keep sound amplitude within bounds & Oversampling ratio
        // With 1024 points Temp is 510, so the k+1 neighbour in peak picking stays inside the 512
        // bins.
        int Temp = (tempdata / 2) - 2;       //Excluding ends to avoid exceeding array limits during interpolation

        //Initialisation of parameters if init=1
        if (init == 1)
        {
            // Empty frames make every peak of the first frame unmatched, so it fades in.
            pPrevFrame.EmptyFrame();
            pOldFrame.EmptyFrame();
            Odata = 0; Error = 0;
            init = 0;
        }

        //Calulation of Overlapping Ratio based on user time stretch input
        if (UserStretch <= 50) strFac = 0.5f + (float) UserStretch / 100.0f; else strFac = 1.0 + (float) (UserStretch - 50) / 50.0f;
        // UserStretch 0, 50 and 100 give strFac 0.5, 1.0 and 2.0, so LoopNum is 32, 16 and 8.
        // Output stays at 2048 samples, while input consumed is LoopNum*128: 4096, 2048 or 1024.
        LoopNum = (int) ((Rep * osamp / 2) / strFac);
        if (UserPitch <= 50) pitchFac = 0.5f + (float) UserPitch / 100.0f; else pitchFac = 1.0 + (float) (UserPitch - 50) / 50.0f;

        //Clears buffer containing all Overalpping data
        Arrays.fill(pSaveBuffer2, 0);

        //Frame step size calculation
        stepSize = tempdata / osamp;

        //Determines number of samples to represent in each frame
        FSize = (double) OUT_BUFFER_SIZE / LoopNum;
        FixedSize = (int) FSize;
        FractSize = FSize - (double) FixedSize;

        //Initialise index variables
        int templength = 0;
        VAR_BUFFER_SIZE = 0;
        // This starts at -stepSize so that the first frame reads from offset 0.
        offset -= stepSize;

        for (j = 0; j < LoopNum; j++)                            //Loop to create LoopNum number of samples
        {
            Size = FixedSize;                                    //Initialisation of number of sample points in each frame
            Error += FractSize;

            if (Error >= 1) {
                Size += 1;
                Error -= 1;
            }

            //Generates each frame from data shifted by offset(index variable)
            offset += stepSize;
            // Buffer must hold at least PlayedLength + (LoopNum-1)*stepSize + 1024 samples.
            for (k = 0; k < tempdata; k++) dat[k] = Buffer[PlayedLength + offset + k] * Hamm2[k];
            //Reorder the frame
            for (k = 0; k < tempdata; k++) {
                // The in-place butterflies below expect their input permuted through ReOrder2. d2
                // is the imaginary part and is zero because the input is real.
                c2[k] = dat[ReOrder2[k]];
                d2[k] = 0;
            }

            //FFT routine
            halfsize = 1;
            // This is an iterative radix-2 FFT, and tempdata must be a power of two. The twiddle
            // index steps by Astep: 512 at the first stage and 1 at the last.
            while (halfsize < tempdata) {
                Acur = 0;
                Astep = tempdata / (halfsize * 2);

                phaseR = 1;
                phaseI = 0;
                for (fftStep = 0; fftStep < halfsize; fftStep++) {
                    for (int j2 = fftStep; j2 < tempdata; j2 += (halfsize * 2)) {
                        tempR = (phaseR * c2[halfsize + j2] - phaseI * d2[halfsize + j2]);
                        tempI = (phaseR * d2[halfsize + j2] + phaseI * c2[halfsize + j2]);
                        c2[halfsize + j2] = (c2[j2] - tempR);
                        d2[(halfsize + j2)] = (d2[(j2)] - tempI);
                        c2[j2] = (c2[j2] + tempR);
                        d2[j2] = (d2[j2] + tempI);
                    }
                    Acur = (Acur + Astep) % tempdata;
                    phaseR = Cosine2[Acur];
                    phaseI = -Sine2[Acur];
                }
                halfsize = halfsize * 2;
            }

            //Calculating magnitude of spectral components
            for (k = 1; k < tempdata / 2; k++) {
                real = c2[k];
                img = d2[k];
                mag = (float) ((2.0f * (float) Math.sqrt((real * real) + (img * img))) / 64.0f);
                OrigMag[k] = mag;
            }

            //PEAK PICKING**********************
            peakNum = 0;
            for (k = 1; k < Temp; k++)
                if ((OrigMag[k] > OrigMag[k - 1] && OrigMag[k] > OrigMag[k + 1]) && OrigMag[k] > MinHeight)
                    oldPeak[peakNum] = peak[peakNum++] = k;

            // Only the first 255 peaks go into the frame.
            peakNum = Math.min(255, peakNum);

            //Interpolation and estimation of frequency of peaks by the Newton-Gregory method*************************/
            for (k = 0; k < peakNum; k++) {
                m = peak[k];
                tempdata1 = (m == 0) ? (OrigMag[m]) : (OrigMag[m - 1]);
                tempdata2 = OrigMag[m];
                tempdata3 = (m < tempdata / 2 - 1) ? (OrigMag[m + 1]) : (OrigMag[m]);
                tempdata3 = (tempdata3 + tempdata1 - 2 * tempdata2);
                tempdata2 = (tempdata2 - tempdata1);
                // This fits a parabola through bins m-1, m and m+1, and u is the vertex offset
                // from m-1. For magnitudes 1, 3, 2, tempdata3=-3 and u≈1.17, so the frequency is
                // m+0.17 and the peak height is about 3.04.
                u = 0.5f - ((float) tempdata2 / (float) tempdata3);
                OrigFreq[m] = (m + u - 1);
                highest = tempdata1 + u * (tempdata2) + 0.5f * u * (u - 1) * (tempdata3);

                pCurFrame.peaks[k].Amplitude = highest;
                // Frequency is kept in radians per sample, which is the bin times 2π/1024.
                pCurFrame.peaks[k].Frequency = (float) (OrigFreq[m] * 2.0f * Math.PI * LeastCount);
                pCurFrame.peaks[k].PreviousMatch = -1;
            }
            pCurFrame.NumPeaks = peakNum;

            /********Matching of peaks in current frame with peaks in previous frame***********************************************/
            for (k = 0; k < peakNum; k++) {
                curFreq = pCurFrame.peaks[k].Frequency;
                for (l = 0; l < pPrevFrame.NumPeaks; l++)
                {
                    //Matching occurs when frequency difference is less than threshold and no other peaks have already been matched
                    pp = pPrevFrame.peaks[l].Frequency;
                    tempdata1 = (curFreq - pp) * FreqFac;

                    if (tempdata1 > 20.0)
                        continue;                //Previous peak still too far below in frequency
                    // This break assumes the previous frame's peaks are in ascending frequency
                    // order, as the bin-ordered peak picking produces them. Earlier peaks more
                    // than 20 Hz below are skipped.
                    if (tempdata1 < -20.0) break;    //Since there is no sense in matching peaks which differ by high frequency
                    m = pPrevFrame.peaks[l].NextMatch;
                    n = pCurFrame.peaks[k].PreviousMatch;
                    // Each peak is matched at most once, and the first free candidate within 20 Hz
                    // wins, not the nearest.
                    if (m != -1 || n != -1) continue;
                    pPrevFrame.peaks[l].NextMatch = (short) k;
                    pCurFrame.peaks[k].PreviousMatch = (short) l;
                    break;
                }
            }

            /******************Generating samples when there are no matching peaks in current or previous frames*****************/
            /*************For previous peaks**************************************************************************************/
            for (k = 0; k < pPrevFrame.NumPeaks; k++) {
                // Unmatched previous peaks fade out over 32 samples from their stored phase.
                if (pPrevFrame.peaks[k].NextMatch == -1) {                //A match hasn't been found for peak k [SILENCE]
                    pp = pPrevFrame.peaks[k].Frequency;
                    PeakAmp = pPrevFrame.peaks[k].Amplitude;
                    CurAmpSlope = -PeakAmp / (float) 32;
                    PeakPhase = pPrevFrame.peaks[k].phase;
                    for (i = 0; i < 32; i++)
                    {
                        // pitchFac scales every phase increment, so UserPitch 0, 50 and 100 play
                        // at 0.5x, 1x and 2x frequency.
                        PeakPhase = (float) (PeakPhase + pp * pitchFac);
                        while (PeakPhase >= 2 * Math.PI) PeakPhase -= 2 * Math.PI;
                        PeakAmp = PeakAmp + CurAmpSlope;
                        // PeakPhase stays below 2π, so 1000*PeakPhase is at most 6283, inside
                        // SINE's 7000 entries.
                        pSaveBuffer2[VAR_BUFFER_SIZE + i] = (int) (pSaveBuffer2[VAR_BUFFER_SIZE + i] + SINE[(int) (1000 * PeakPhase)] * PeakAmp / divisor);
                    }
                }

                //*For peaks which have sucessfully been matched in the previous frame and now***************************?
                else {
                    n = pPrevFrame.peaks[k].NextMatch;
                    pp = pPrevFrame.peaks[k].Frequency;
                    curFreq = pCurFrame.peaks[n].Frequency;
                    // The frequency ramps linearly so it reaches the current peak's value at the
                    // last sample of the frame.
                    CurFreqSlope = (curFreq - pp) / (float) (Size);

                    l = pPrevFrame.peaks[k].PreviousMatch;
                    tempdata1 = (l == -1) ? (0) : (pOldFrame.peaks[l].Amplitude);
                    tempdata2 = pPrevFrame.peaks[k].Amplitude;
                    tempdata3 = pCurFrame.peaks[n].Amplitude;

                    tempdata3 = (tempdata3 + tempdata1 - 2 * tempdata2);
                    tempdata2 = (tempdata2 - tempdata1);
                    PeakPhase = pPrevFrame.peaks[k].phase;

                    for (i = 0; i < Size; i++) {
                        pp += CurFreqSlope;
                        PeakPhase = (float) (PeakPhase + pp * pitchFac);
                        while (PeakPhase >= 2 * Math.PI) PeakPhase -= 2 * Math.PI;
                        // u runs from 1 toward 2 along a quadratic through the old (u=0), previous
                        // (u=1) and current (u=2) amplitudes. With no old match, the old amplitude
                        // counts as 0.
                        u = 1.0f + (i / (float) Size);
                        PeakAmp = (float) (tempdata1 + u * (tempdata2) + 0.5 * u * (u - 1) * (tempdata3));
                        pSaveBuffer2[VAR_BUFFER_SIZE + i] = (int) (pSaveBuffer2[VAR_BUFFER_SIZE + i] + SINE[(int) (1000 * PeakPhase)] * PeakAmp / divisor);
                    }
                    // This carries the phase to the matched current peak, so the sinusoid
                    // continues without a jump in the next frame.
                    pCurFrame.peaks[n].phase = PeakPhase;
                }
            }

            /*************For peaks in current frame that haven't been matched with any peak in prev frame***************?*/
            for (k = 0; k < pCurFrame.NumPeaks; k++) {
                if (pCurFrame.peaks[k].PreviousMatch == -1) {
                    curFreq = pCurFrame.peaks[k].Frequency;
                    // New peaks fade in over the last 16 samples of the frame, starting at phase
                    // 0, which requires Size >= 16.
                    CurAmpSlope = pCurFrame.peaks[k].Amplitude / 16.0f;
                    PeakAmp = 0;
                    PeakPhase = 0;
                    for (i = Size - 16; i < Size; i++) {
                        PeakPhase = (float) (PeakPhase + curFreq * pitchFac);
                        while (PeakPhase >= 2 * Math.PI) PeakPhase -= 2 * Math.PI;
                        PeakAmp = PeakAmp + CurAmpSlope;
                        pSaveBuffer2[VAR_BUFFER_SIZE + i] = (int) (pSaveBuffer2[VAR_BUFFER_SIZE + i] + SINE[(int) (1000 * PeakPhase)] * PeakAmp / divisor);
                    }
                    pCurFrame.peaks[k].phase = PeakPhase;
                }
            }

            // The previous frame must become the old frame before the current frame overwrites it.
            pPrevFrame.CopyFrame(pOldFrame);
            pCurFrame.CopyFrame(pPrevFrame);

            //Incrementing/decrementing required variables
            templength += stepSize;
            // Writes reach VAR_BUFFER_SIZE+32, within pSaveBuffer2's 8192 entries.
            VAR_BUFFER_SIZE += Size;
        }

        for (i = 0; i < OUT_BUFFER_SIZE; i++)
        {
            // This applies a gain of 1.5 and Volume, then clips to ±32767. The result is written
            // to both interleaved channels.
            x = pSaveBuffer2[i] * 3 / 2 * Volume;
            x = Math.min(32767, Math.max(-32767, x));
            buffer[i * 2] = (short) x;
            buffer[i * 2 + 1] = (short) x;
        }
        // PlayedLength advances by the input consumed, not by the 2048 samples produced, and this
        // difference is the time stretch.
        PlayedLength += templength;
    }

    public static void FillBufferEnvVolume()
    {
        int i,j;
        int pos, index_, indexVolume,ImgWidth,ImgHeight;
        float volFac;
        int data;
        ImgWidth = MainActivity.ImageWidth;
        ImgHeight = MainActivity.ImageHeight;
        if (init == 1)
        {
            Odata = 0;
            init = 0;
        }
        int offset = PlayedLength;
        for (j = 0; j < 8; j++)
        {
            pos = offset + (OUT_BUFFER_SIZE * j) / 8;
            // This maps the sample position to an image column, e.g. width 400, RecordLength
            // 160000 and pos 80000 give column 200. RecordLength must be nonzero.
            index_ = (ImgWidth * pos) / RecordLength;
            index_ = Math.min(index_, ImgWidth - 1);
            indexVolume = MainActivity.TempVolume[index_];
            // The top of the image (0) gives 2.0, the middle gives 1.0 and the bottom gives 0.
            volFac = (float) (2.0 * (ImgHeight - indexVolume) / ImgHeight);
            for (i = 0; i < OUT_BUFFER_SIZE / 8; i++)
            {
                data = (int) (Buffer[pos + i] * Volume * volFac);
                if (data > 32767) { Clippings++; data = 32767; }
                if (data < -32768) { Clippings++; data = -32768; }
                // 256 is OUT_BUFFER_SIZE/8 and each sample fills two interleaved channels.
                buffer[(j * 256 + i) * 2] = (short) data;
                buffer[(j * 256 + i) * 2 + 1] = (short) data;
            }
        }
        // No stretch is applied here, so input and output advance equally.
        PlayedLength += OUT_BUFFER_SIZE;
    }

    /**
     * Both fill methods share and mutate the same static frames and buffers, so calls must not
     * overlap.
     */


    /**
     * Fills buffer with OUT_BUFFER_SIZE stereo samples. It analyses Buffer from PlayedLength into
     * spectral peaks, tracks them across frames and resynthesises them as sinusoids, taking the
     * frame count for each quarter from MainActivity.TempStretch.
     */
    public static void FillBufferVariableStretch() {

        int fftLength = datanum2;

        float LeastCount = (float) (1.0 / fftLength);
        float FreqFac = (float) (SampleRate / (2.0 * Math.PI));
        float DetMax = 20;
        int ampfac = 2;
        int divisor = 32;
        osamp = 8;
        int fft_size = fftLength / 2;
        int num_parts = 4;
        int SMALL_BUFFER_SIZE = OUT_BUFFER_SIZE / num_parts;
        int TSIZE = MainActivity.ImageWidth;
        int ImageHeight = MainActivity.ImageHeight;
        int ImageHeight_2 = ImageHeight / 2;
        double upscalefac1;

        // Setting init to 1 drops the tracked frames and the Error carry, so the next call starts
        // fresh.
        if (init == 1) {
            pPrevFrame.EmptyFrame();
            pOldFrame.EmptyFrame();
            Odata = 0;
            Error = 0;
            init = 0;
        }

        // UserPitch 0..100 maps to 0.5..2.0, with 50 giving 1.0.
        if (UserPitch <= 50) {
            upscalefac1 = 0.5f + UserPitch / 100.0f;
        } else {
            upscalefac1 = 1.0 + (UserPitch - 50) / 50.0f;

        }

        // Synthesis adds into pSaveBuffer2, so it must start at zero on each call.
        Arrays.fill(pSaveBuffer2, 0);

        stepSize = fftLength / osamp;
        double stretchfactor;

        int kS = -stepSize;
        int temp = 0;
        int loopnum, index, indexStretch;
        double FSize, FractSize;
        int FixedSize;
        int Size;

        VAR_BUFFER_SIZE = 0;

        for (int part = 0; part < num_parts; part++) {
            // The current input position maps to a column of the stretch image, clamped to the
            // last column.
            index = TSIZE * (PlayedLength + temp) / RecordLength;
            index = Math.min(index, TSIZE - 1);

            indexStretch = MainActivity.TempStretch[index];

            // The column's value maps to a factor of 2.0 at 0, 1.0 at ImageHeight/2 and 0.75 at
            // ImageHeight.
            if (indexStretch >= ImageHeight_2)
                stretchfactor = 0.75f + ((float)(ImageHeight - indexStretch ) / (ImageHeight * 2));
            else
                stretchfactor = 2.0f - (float) indexStretch / (float)ImageHeight_2;

            // Frames per part are (int)(4 / stretchfactor): a factor of 1 gives 4, 0.75 gives 5
            // (from 5.33) and 2 gives 2. Input advances stepSize (128) per frame while each part
            // always outputs about 512 samples, so a factor of 2 reads 256 input samples for 512
            // output.
            loopnum = (int) (Rep * osamp / 8 / stretchfactor);
            FSize = (double) SMALL_BUFFER_SIZE / loopnum;
            FixedSize = (int) FSize;
            FractSize = FSize - FixedSize;

            for (int i2 = 0; i2 < loopnum; i2++) {

                Size = FixedSize;
                // Error carries the fractional frame length across frames and calls, so the frame
                // lengths sum to SMALL_BUFFER_SIZE. With loopnum 5, FSize is 102.4 and the sizes
                // come out 102, 102, 103, 102, 103 = 512.
                Error = Error + FractSize;
                if (Error >= 1) {
                    Size = Size + 1;
                    Error = Error - 1;

                }

                kS = kS + stepSize;
                for (int i1 = 0; i1 < fftLength; i1++) {
                    // kS starts at -stepSize, so the first frame reads from PlayedLength. Buffer
                    // must hold at least PlayedLength + kS + fftLength samples.
                    dat[i1] = Buffer[PlayedLength + kS + i1] * Hamm2[i1];
                }

                for (int i1 = 0; i1 < fftLength; i1++) {
                    // ReOrder2 puts the input in the order the in-place radix-2 FFT below expects,
                    // so fftLength must be a power of two.
                    c2[i1] = dat[ReOrder2[i1]];
                    d2[i1] = 0;
                }

                //do the FFT
                halfsize = 1;
                while (halfsize < fftLength) {
                    Acur = 0;
                    Astep = fftLength / (halfsize * 2);
                    phaseR = 1;
                    phaseI = 0;
                    for (fftStep = 0; fftStep < halfsize; fftStep++) {
                        for (int i1 = fftStep; i1 < fftLength; i1 = i1 + halfsize * 2) {
                            tempR = phaseR * c2[halfsize + i1] - phaseI
                                    * d2[halfsize + i1];
                            tempI = phaseR * d2[halfsize + i1] + phaseI
                                    * c2[halfsize + i1];
                            c2[halfsize + i1] = c2[i1] - tempR;
                            d2[halfsize + i1] = d2[i1] - tempI;
                            c2[i1] = c2[i1] + tempR;
                            d2[i1] = d2[i1] + tempI;
                        }
                        // The twiddle index steps by fftLength/(2*halfsize) per butterfly group,
                        // and the modulo keeps it inside the table.
                        Acur = (Acur + Astep) % fftLength;
                        phaseR = Cosine2[Acur];
                        phaseI = -Sine2[Acur];
                    }
                    halfsize = halfsize * 2;
                }

                for (int k = 1; k < fftLength / 2; k++) {

                     real = c2[k];
                     img = d2[k];
                     // With ampfac 2 this is |X|/8.
                     mag = (float) (2 * Math.sqrt(real * real + img * img)) / ampfac / 8;
                    OrigMag[k] = mag;
                }

                //use the magnitudes from the fft calculation to detect the peaks - first step in SMS processing
                peakNum = 0;
                // The loop stops at fft_size-3 so k+1 stays in range, and only local maxima above
                // MinHeight count.
                for (int k = 1; k < fft_size - 2; k++) {
                    if (OrigMag[k] > OrigMag[k - 1] && OrigMag[k] > OrigMag[k + 1] && OrigMag[k] > MinHeight) {
                        peak[peakNum] = k;
                        oldPeak[peakNum] = k;
                        peakNum = peakNum + 1;
                    }
                }
                peakNum = Math.min(255, peakNum);

                //parabolic interpolation used to find 'true' peak given x1,x2 and x3 values
                for (int i1 = 0; i1 < peakNum; i1++) {
                    int bin = peak[i1];
                    float x1, x2, x3;
                    if (bin == 0) {
                        x1 = OrigMag[bin];
                    } else {
                        x1 = OrigMag[bin - 1];
                    }
                    x2 = OrigMag[bin];
                    if (bin < (fft_size - 1))
                        x3 = OrigMag[bin + 1];
                    else
                        x3 = OrigMag[bin];

                    float y1 = x2 - x1;
                    float y2 = x3 + x1 - 2 * x2;

                    // Vertex of the parabola through (0,x1), (1,x2), (2,x3), measured from bin-1,
                    // where y1 and y2 are its first and second forward differences. So OrigFreq is
                    // bin-1+p and highest is the parabola's value at p.
                    float p = 0.5f - y1 / y2;
                    OrigFreq[bin] = bin + p - 1;
                    float highest = p * y1 + x1 + 0.5f * p * (p - 1) * y2;

                    pCurFrame.peaks[i1].Amplitude = highest;
                    // This converts bins to radians per sample. Bin 64 of 1024 gives 2π·64/1024 ≈
                    // 0.393, which FreqFac turns into 1000 Hz at 16 kHz.
                    pCurFrame.peaks[i1].Frequency = (float) (OrigFreq[bin] * 2 * Math.PI * LeastCount);
                    pCurFrame.peaks[i1].PreviousMatch = -1;
                }

                //copy over the newly found frequencies into the current Frame structure
                pCurFrame.NumPeaks = peakNum;

                //compare the new and old Frame structures to find the "matching" peaks
                // by checking if the frequency of the current peak lies within DetMax Hz of a peak in the previous frame
                for (int j = 0; j < peakNum; j++) {

                    float f0Previous = pCurFrame.peaks[j].Frequency;

                    for (int k = 0; k < pPrevFrame.NumPeaks; k++) {

                        float f0Next = pPrevFrame.peaks[k].Frequency;

                        float deltaf0 = f0Previous - f0Next;

                        float Freq = deltaf0 * FreqFac;

                        // Peaks in both frames are stored in ascending bin order, so deltaf0 falls
                        // as k rises. Candidates still too low are skipped, and once one is more
                        // than DetMax Hz above, no later one can match.
                        if (Freq > DetMax)
                            continue;
                        if (Freq < -DetMax)
                            break;

                        int Lnext = pPrevFrame.peaks[k].NextMatch;
                        int Lprev = pCurFrame.peaks[j].PreviousMatch;

                        // Link only when both peaks are still free, so each peak joins at most one
                        // track and the first free candidate in range wins.
                        if (Lnext == -1 && Lprev == -1) {
                            pPrevFrame.peaks[k].NextMatch = (short) j;
                            pCurFrame.peaks[j].PreviousMatch = (short) k;
                            break;
                        }

                    }
                }

                //start the resynthesis. First, fade out the peaks of the previous frame
                //that have no match in the current frame
                for (int j = 0; j < pPrevFrame.NumPeaks; j++) {
                    if (pPrevFrame.peaks[j].NextMatch == -1) {
                        float f0Next = pPrevFrame.peaks[j].Frequency;
                        float a0Next = pPrevFrame.peaks[j].Amplitude;
                        // Unmatched previous peaks fade out over 32 samples from their stored
                        // phase, with amplitude stepping down by a/32 each sample.
                        float dl = -a0Next / 32;
                        float Phase = pPrevFrame.peaks[j].phase;
                        int N = 32;
                        for (int i1 = 0; i1 < N; i1++) {

                            // Frequency is in radians per sample, so scaling the per-sample phase
                            // step by upscalefac1 shifts pitch without changing length.
                            Phase = (float) (Phase + f0Next * upscalefac1);
                            while (Phase >= 2 * Math.PI) {
                                Phase = (float) (Phase - 2 * Math.PI);
                            }
                            a0Next = a0Next + dl;
                            // Phase is kept in [0, 2π), so Phase*1000 is at most 6283, inside the
                            // 7000-entry SINE table.
                            pSaveBuffer2[VAR_BUFFER_SIZE + i1] = (int) (pSaveBuffer2[VAR_BUFFER_SIZE + i1] + SINE[(int) (Phase * 1000)] * a0Next / divisor);
                        }
                    } else {
                        // add the peaks where there is an actual link to some peak in the previous frame
                        int Lnext = pPrevFrame.peaks[j].NextMatch;

                        float f0Next = pPrevFrame.peaks[j].Frequency;
                        // Frequency moves linearly from the previous peak to its match across this
                        // frame's Size samples.
                        float dl = (pCurFrame.peaks[Lnext].Frequency - f0Next) / Size;

                        int Lprev = pPrevFrame.peaks[j].PreviousMatch;
                        float a0Previous;
                        if (Lprev == -1)
                            a0Previous = 0;
                        else
                            a0Previous = pOldFrame.peaks[Lprev].Amplitude;

                        float a0Next = pPrevFrame.peaks[j].Amplitude;
                        float a1Next = pCurFrame.peaks[Lnext].Amplitude;
                        float y2 = a0Next - a0Previous;
                        // Amplitude follows the quadratic through the old, previous and current
                        // amplitudes at p = 0, 1, 2, sampled for p from 1 up to just under 2. An
                        // unlinked older peak counts as amplitude 0.
                        float y3 = a1Next + a0Previous - 2 * a0Next;
                        float Phase = pPrevFrame.peaks[j].phase;
                        for (int k = 0; k < Size; k++) {
                            f0Next = f0Next + dl;
                            Phase = (float) (Phase + f0Next * upscalefac1);
                            while (Phase >= 2 * Math.PI) {
                                Phase = (float) (Phase - 2 * Math.PI);
                            }
                            float p = 1.0f + (float) k / Size;
                            float nextf0 = (float) (a0Previous + p * y2 + 0.5 * p * (p - 1) * y3);
                            pSaveBuffer2[VAR_BUFFER_SIZE + k] = (int) (pSaveBuffer2[VAR_BUFFER_SIZE + k] + SINE[(int) (Phase * 1000)] * nextf0 / divisor);
                        }

                        // Saving the end phase on the matched peak keeps the sinusoid continuous
                        // into the next frame.
                        pCurFrame.peaks[Lnext].phase = Phase;
                    }
                }

                // fade in the peaks of the current frame that have no match in the previous frame
                for (int j = 0; j < pCurFrame.NumPeaks; j++) {
                    // New peaks start at phase 0 and ramp up over the last 16 samples of the
                    // frame, so Size must be at least 16.
                    if (pCurFrame.peaks[j].PreviousMatch == -1) {

                        float f0Next = pCurFrame.peaks[j].Frequency;
                        float dl = pCurFrame.peaks[j].Amplitude / 16;
                        float nextf0 = 0;
                        float Phase = 0;
                        int N = Size;

                        for (int k = N - 16; k < N; k++) {

                            Phase = (float) (Phase + f0Next * upscalefac1);
                            while (Phase >= 2 * Math.PI) {
                                Phase = (float) (Phase - 2 * Math.PI);
                            }
                            nextf0 = nextf0 + dl;
                            pSaveBuffer2[VAR_BUFFER_SIZE + k] = (int) (pSaveBuffer2[VAR_BUFFER_SIZE + k] + SINE[(int) (Phase * 1000)] * nextf0 / divisor);
                        }

                        pCurFrame.peaks[j].phase = Phase;
                    }
                }

                // pOldFrame must hold the frame before pPrevFrame, because pPrevFrame's
                // PreviousMatch values index into it. This shift therefore runs before the current
                // frame moves into pPrevFrame.
                pPrevFrame.CopyFrame(pOldFrame);
                pCurFrame.CopyFrame(pPrevFrame);
                temp = temp + stepSize;
                VAR_BUFFER_SIZE = VAR_BUFFER_SIZE + Size;

            }
        }

        // fill up the buffer ready for playing
        for (int i = 0; i < OUT_BUFFER_SIZE; i++) {
            float sample = pSaveBuffer2[i] * Volume;
            // Samples are clamped after Volume is applied, and each one goes to both interleaved
            // channels of buffer.
            sample = Math.min(32767, Math.max(-32767, sample));
            buffer[i * 2 + 1] = (short) sample;
            buffer[i * 2] = (short) sample;
        }

        // PlayedLength moves by the input consumed, not by the 2048 samples output, which is what
        // stretches time.
        PlayedLength = PlayedLength + temp;

    }// end of fillbuffer


    /**
     * Runs the same peak-tracking resynthesis with fixed 512-point frames and no time stretch,
     * with upscalefac1 scaling every track's frequency.
     */
    public static void FillBufferVarPitch() {
        double upscalefac1;

        int loopNum = 16;

        float LeastCount = (float) (1.0 / datanum);
        float FreqFac = (float) (SampleRate / (2.0 * Math.PI));

        if (init == 1) {
            pPrevFrame.EmptyFrame();
            pOldFrame.EmptyFrame();
            Odata = 0;
            init = 0;
        }

//if pitch shift just change length of spectrum and replay
        osamp = 4;
        Arrays.fill(pSaveBuffer2, 0);

        // Frames are 512 points with a hop of 128, so 16 frames of 128 samples produce the
        // OUT_BUFFER_SIZE samples that are copied out, and input advances as far.
        stepSize = datanum / osamp;
        int Size = stepSize;

        int kS = -stepSize;
        int temp = 0;
        VAR_BUFFER_SIZE = 0;

        for (int i = 0; i < loopNum; i++) {
            // Here upscalefac1 is read from UserStretch and recomputed every frame, with 0..100
            // mapping to 0.5..2.0.
            if (UserStretch <= 50) {
                upscalefac1 = 0.5f + UserStretch / 100.0f;
            } else {
                upscalefac1 = 1.0 + (UserStretch - 50) / 50.0f;

            }

            kS = kS + stepSize;

            for (int i1 = 0; i1 < datanum; i1++) {
                dat[i1] = Buffer[PlayedLength + kS + i1] * Hamm[i1];
            }

            for (int i1 = 0; i1 < datanum; i1++) {
                c2[i1] = dat[ReOrder[i1]];
                d2[i1] = 0;
            }

            //do the FFT
            halfsize = 1;
            while (halfsize < datanum) {
                Acur = 0;
                Astep = datanum / (halfsize * 2);
                phaseR = 1;
                phaseI = 0;
                for (fftStep = 0; fftStep < halfsize; fftStep++) {
                    for (int i1 = fftStep; i1 < datanum; i1 = i1 + halfsize * 2) {
                        tempR = phaseR * c2[halfsize + i1] - phaseI
                                * d2[halfsize + i1];
                        tempI = phaseR * d2[halfsize + i1] + phaseI
                                * c2[halfsize + i1];
                        c2[halfsize + i1] = c2[i1] - tempR;
                        d2[halfsize + i1] = d2[i1] - tempI;
                        c2[i1] = c2[i1] + tempR;
                        d2[i1] = d2[i1] + tempI;
                    }
                    Acur = (Acur + Astep) % datanum;
                    phaseR = Cosine[Acur];
                    phaseI = -Sine[Acur];
                }
                halfsize = halfsize * 2;
            }


            for (int j = 1; j < datanum / 2; j++) {

                real = c2[j];
                img = d2[j];
                // For the 512-point frame this is |X|/16.
                mag = (float) (2 * Math.sqrt(real * real + img * img)) / 32;
                OrigMag[j] = mag;
            }


            peakNum = 0;
            for (int j = 1; j < datanum / 2 - 1; j++) {

                if (OrigMag[j] > OrigMag[j - 1] && OrigMag[j] > OrigMag[j + 1] && OrigMag[j] > 32) {
                    peak[peakNum] = j;
                    oldPeak[peakNum] = j;
                    peakNum++;
                }
            }

            for (int jj = 0; jj < peakNum; jj++) {
                int bin = peak[jj];
                float x1, x2, x3;
                if (bin == 0) {
                    x1 = OrigMag[bin];
                } else {
                    x1 = OrigMag[bin - 1];
                }
                x2 = OrigMag[bin];
                // Only bins up to 255 get magnitudes in this path.
                if (bin < 255)
                    x3 = OrigMag[bin + 1];
                else
                    x3 = OrigMag[bin];

                float y1 = x2 - x1;
                float y2 = x3 + x1 - 2 * x2;
                float p = 0.5f - y1 / y2;
                OrigFreq[bin] = bin + p - 1;

                float highest = p * y1 + x1 + 0.5f * p * (p - 1) * y2;

                pCurFrame.peaks[jj].Amplitude = highest;
                pCurFrame.peaks[jj].Frequency = (float) (OrigFreq[bin] * 2 * Math.PI * LeastCount);
                pCurFrame.peaks[jj].PreviousMatch = -1;

            }

            pCurFrame.NumPeaks = peakNum;

            for (int j = 0; j < peakNum; j++) {

                float f0Previous = pCurFrame.peaks[j].Frequency;

                for (int k = 0; k < pPrevFrame.NumPeaks; k++) {

                    float f0Next = pPrevFrame.peaks[k].Frequency;

                    float deltaf0 = f0Previous - f0Next;

                    float Freq = deltaf0 * FreqFac;

                    // This uses the same ascending-order early exit as the stretch path, but with
                    // a 40 Hz window.
                    if (Freq > 40)
                        continue;

                    if (Freq < -40)
                        break;

                    int Lnext = pPrevFrame.peaks[k].NextMatch;
                    int Lprev = pCurFrame.peaks[j].PreviousMatch;

                    if (Lnext == -1 && Lprev == -1) {
                        pPrevFrame.peaks[k].NextMatch = (short) j;
                        pCurFrame.peaks[j].PreviousMatch = (short) k;
                        break;
                    }

                }
            }

            for (int j = 0; j < pPrevFrame.NumPeaks; j++) {
                if (pPrevFrame.peaks[j].NextMatch == -1) {
                    float f0Next = pPrevFrame.peaks[j].Frequency;

                    float a0Next = pPrevFrame.peaks[j].Amplitude;

                    float dl = -a0Next / 32;

                    float Phase = pPrevFrame.peaks[j].phase;
                    int N = 32;
                    for (int i1 = 0; i1 < N; i1++) {

                        Phase = (float) (Phase + f0Next * upscalefac1);
                        while (Phase >= 2 * Math.PI) {
                            Phase = (float) (Phase - 2 * Math.PI);
                        }
                        a0Next = a0Next + dl;
                        pSaveBuffer2[VAR_BUFFER_SIZE + i1] = (int) (pSaveBuffer2[VAR_BUFFER_SIZE + i1] + SINE[(int) (Phase * 1000)] * a0Next / 16);
                    }
                } else {

                    int Lnext = pPrevFrame.peaks[j].NextMatch;

                    float f0Next = pPrevFrame.peaks[j].Frequency;
                    float dl = (pCurFrame.peaks[Lnext].Frequency - f0Next) / Size;

                    int Lprev = pPrevFrame.peaks[j].PreviousMatch;
                    float a0Previous;
                    if (Lprev == -1)
                        a0Previous = 0;
                    else
                        a0Previous = pOldFrame.peaks[Lprev].Amplitude;


                    float a0Next = pPrevFrame.peaks[j].Amplitude;
                    float a1Next = pCurFrame.peaks[Lnext].Amplitude;
                    float y2 = a0Next - a0Previous;
                    float y3 = a1Next + a0Previous - 2 * a0Next;

                    float Phase = pPrevFrame.peaks[j].phase;

                    for (int k = 0; k < Size; k++) {
                        f0Next = f0Next + dl;

                        Phase = (float) (Phase + f0Next * upscalefac1);
                        while (Phase >= 2 * Math.PI) {
                            Phase = (float) (Phase - 2 * Math.PI);
                        }
                        float p = 1.0f + (float) k / Size;
                        float nextf0 = (float) (a0Previous + p * y2 + 0.5 * p * (p - 1) * y3);

                        pSaveBuffer2[VAR_BUFFER_SIZE + k] = (int) (pSaveBuffer2[VAR_BUFFER_SIZE + k] + SINE[(int) (Phase * 1000)] * nextf0 / 16);

                    }

                    pCurFrame.peaks[Lnext].phase = Phase;
                }
            }

            for (int j = 0; j < pCurFrame.NumPeaks; j++) {
                if (pCurFrame.peaks[j].PreviousMatch == -1) {

                    float f0Next = pCurFrame.peaks[j].Frequency;
                    float dl = pCurFrame.peaks[j].Amplitude / 16;
                    float nextf0 = 0;
                    float Phase = 0;
                    int N = Size;
                    for (int k = N - 16; k < N; k++) {

                        Phase = (float) (Phase + f0Next * upscalefac1);
                        while (Phase >= 2 * Math.PI) {
                            Phase = (float) (Phase - 2 * Math.PI);
                        }
                        nextf0 = nextf0 + dl;
                        pSaveBuffer2[VAR_BUFFER_SIZE + k] = (int) (pSaveBuffer2[VAR_BUFFER_SIZE + k] + SINE[(int) (Phase * 1000)] * nextf0 / 16);

                    }

                    pCurFrame.peaks[j].phase = Phase;
                }
            }

            pPrevFrame.CopyFrame(pOldFrame);
            pCurFrame.CopyFrame(pPrevFrame);

            temp = temp + stepSize;
            VAR_BUFFER_SIZE = VAR_BUFFER_SIZE + Size;
        }

        short realshort;
        int k = 0;

        int counter2 = 0;

        for (int i = 0; i < OUT_BUFFER_SIZE; i++) {
            float sample = pSaveBuffer2[k] * Volume;
            sample = Math.min(32767, Math.max(-32767, sample));

            realshort = (short) sample;
            k++;

            buffer[counter2 * 2 + 1] = realshort;
            buffer[counter2 * 2] = realshort;

            counter2++;
        }

        PlayedLength = PlayedLength + temp;

    }

    /**
     * All state is static and shared by every effect: PlayedLength, NoteNum, init and the FFT scratch
     * fields. So only one effect may render at a time, and setting init to 1 restarts the next
     * effect's state. Each FillBuffer call writes 2048 samples to buffer, copying each to both
     * channels.
     */
    // the assigned (normalized) frequency of a bin
    static float AssignedFreq;
    // offset of the current analysis frame
    static int CurStep;
    static float FreqFactor;
    // Temporary variables for filters
    static int offset;
    // 2pi multiplied by the step size (rad)
    static float phaseStep;
    static double CONV_FAC = 1.3953066666603753;
    static float[] Amp = new float[datanum3];
    // stores the reverse fft real part
    static float[] e2 = new float[datanum3];
    // stores the reverse fft imaginary part
    static float[] f2 = new float[datanum3];
    //To hold the new spectrum data
    static float[] NewMag = new float[datanum3 * 2];
    static float[] NewFreq = new float[datanum3 * 2];
    static float[] noteFreqs = {1.0F, 1.25F, 1.5F, 1.25F, 1.067F, 1.0F, 1.067F, 1.25F};
    static float[] noteFreqs2 = {1.0F, 1.067F, 1.25F, 1.33F, 1.5F, 1.33F, 1.25F, 1.067F};
    // Counter used to vary the number of splits
    static byte SongNum = 0;
    // Call counter
    static int NoteNum = 0;



    /**
     * This builds fC[i] = height * exp(-(i / halfWidth)^2), truncated. With height 100 and
     * halfWidth 60, fC[0] is 100 and fC[60] is 36. A halfWidth of 0 makes every entry 0.
     */
    public static void Gaussian(int height, int halfWidth, int opt) {

        int i;
        double x2, x22, xCur;

        x22 = halfWidth;
        x22 *= halfWidth;
        x2 = 1 / x22;
        for (i = 0; i < 128; i++) {
            xCur = height;
            xCur *= Math.exp(-x2 * i * i);
            fC[i] = (short) xCur;
        }

        // inverted curve
        if (opt == 1) {
            for (i = 0; i < 128; i++) {
                // opt 1 mirrors the curve about height, so it starts at 0 and rises toward height.
                fC[i] = (short) (height - fC[i]);
            }
        }
    }

    public static void FftFilters(int num) {
        int i = 0;
        double x;

        // Clearing first leaves 0 in every bin a case does not set, and in every bin for an
        // unknown num.
        for (i = 0; i < 128; i++) fC[i] = 0;

        switch (num) {
            case 0:
                Gaussian(100, 60, 0);
                break;
            case 1:
                // This ramps 0 and 25, holds 50 up to bin 99, then falls 50, 40 down to 10 over
                // bins 100 to 104.
                for (i = 0; i < 2; i++) {
                    fC[i] = (short) (i * 50 / 2);
                }
                for (i = 2; i < 100; i++) {
                    fC[i] = 50;
                }
                for (i = 100; i < 105; i++) {
                    fC[i] = (short) (50 - (i - 100) * 10);
                }
                smoothen(0);
                break;
            case 2:
                Gaussian2(100, 15, 30);
                break;
            case 3:
                for (i = 0; i < 128; i++) {
                    fC[i] = 50;
                }
                break;
            case 4:

                for (i = 0; i < 25; i++) {
                    fC[i] = 100;
                }
                for (i = 25; i < 35; i++) {
                    fC[i] = (short) (100 - (i - 25) * 10);
                }
                smoothen(0);
                break;
            case 5:
                for (i = 0; i < 4; i++) {
                    fC[i] = (short) (50 * i / 4);
                }
                for (i = 4; i < 25; i++) {
                    fC[i] = 50;
                }
                // This rises from 50 to 98 over bins 25 to 49. It holds 100, then falls from 100
                // to 4 over bins 80 to 104.
                for (i = 25; i < 50; i++) {
                    fC[i] = (short) ((i - 25) * 100 / 50 + 50);
                }
                for (i = 50; i < 80; i++) {
                    fC[i] = 100;
                }
                for (i = 80; i < 105; i++) {
                    fC[i] = (short) (100 - (i - 80) * 100 / 25);
                }
                smoothen(0);
                break;
            case 6:
                // This gives one sine period over 64 bins between 50 and 100, dipping first, then
                // a ramp from 75 down to 0 at bin 89.
                for (i = 0; i < 64; i++) {
                    x = i;
                    x /= 64;
                    x *= 2 * Math.PI;
                    x = Math.sin(x);
                    x *= 25;
                    x = 75 - x;
                    fC[i] = (short) x;
                }
                for (i = 64; i < 90; i++) {
                    fC[i] = (short) (75 - (i - 64) * 75 / 25);
                }
                break;
            default:
                break;

        }
    }


    public static void FillBufferDistortion() {

        int Data;
        if (init == 1) {
            NoteNum = 0;
            init = 0;
        }
        // cycle through three clipping levels
        NoteNum++;
        NoteNum %= 3;
        for (int i = 0; i < OUT_BUFFER_SIZE ; i++) {
            // The gain of 4 comes before clipping, so the thresholds act on the amplified signal,
            // and Volume scales after the clip.
            Data = 4 * Buffer[PlayedLength + i];
            if (NoteNum == 0)
                Data = Math.min(2000, Math.max(Data, -2000));
            else if (NoteNum == 1)
                Data = Math.min(4000, Math.max(Data, -4000));
            else
                Data = Math.min(8000, Math.max(Data, -8000));
            buffer[2*i+1] = buffer[2*i] =(short) (Volume * Data);


        }
        PlayedLength += OUT_BUFFER_SIZE ;


    }

    public static void FillBufferVariableVolume() {

        int Data;
        if (init == 1) {
            init = 0;
        }

        // This reads Buffer from PlayedLength to PlayedLength + 2047, and the caller must keep
        // that range inside Buffer's 1200000 samples.
        int offset = PlayedLength;
        for (int i = 0; i < OUT_BUFFER_SIZE ; i++) {
            // Here the clamp comes after Volume, and each clipped sample adds one to Clippings.
            Data = (int) ((Buffer[offset + i] * Volume));
            if (Data > 32767) {
                Clippings++;
                Data = 32767;
            }
            if (Data < -32768) {
                Clippings++;
                Data = -32768;
            }
            buffer[2*i+1] = buffer[2*i] = (short) Data;

        }
        PlayedLength += OUT_BUFFER_SIZE ;


    }

    void FillBufferRepeat() {

        int Data;


        if (init == 1) {
            init = 0;
            NoteNum = 0;
            Odata = 0;

        }

        for (int i = 0; i < OUT_BUFFER_SIZE ; i++) {
            Data = (int) (Buffer[PlayedLength + i]);
            int dataptr = PlayedLength + i - EchoDelay;
            // The echo taken from EchoDelay samples back skips index 0 too, because the test is
            // strict.
            if (dataptr > 0) Data += Buffer[dataptr];

            // low-pass smoothing
            Data = (int) (0.1 * Data + 0.9 * Odata);
            // Odata holds the value before doubling and persists across calls, so smoothing runs
            // on from block to block; a restart resets it to 0.
            Odata = Data;
            Data = (int) (2 * Volume * Data);
            Data = Math.min(32767, Math.max(Data, -32768));


            buffer[2 * i + 1] = buffer[2 * i] = (short) Data;
        }
        // every other block advances only half a buffer, repeating audio
        NoteNum %= 2;
        if (NoteNum == 0) PlayedLength += OUT_BUFFER_SIZE ;
        else PlayedLength += OUT_BUFFER_SIZE / 2;
        NoteNum++;

    }
    // temporary variable used for data offsets
    static int NewOffset;

    void FillBufferRoboSinger() {
        int i, j, k;
        short BinGap;
        float PitchFac = 1;

        BinGap = 2;
        if (init == 1) {
            // Phases are seeded on each restart and then carried across calls, so resynthesised
            // partials stay continuous between blocks.
            for (i = 0; i < datanum; i++) {
                SumPhase[i] = Cosine[i];
            }
            // SongNum advances before use, so the first restart plays song 1. Songs 0 and 2, and
            // songs 1 and 3, read the same tables; songs 4 to 7 play them backwards.
            SongNum++;
            SongNum %= 8;
            Odata = 0;
            putptr = 0;
            NoteNum = 0;
            init = 0;
        }

        offset = PlayedLength;
        osamp = 4;
        // The inverse pass is unscaled, so this divides by datanum and by the osamp overlapping
        // frames: 6 / 2048 is about 0.0029.
        float mult = 6f / (datanum * osamp);
        stepSize = datanum / osamp;
        phaseStep = (float) (2 * Math.PI * stepSize);
        NewOffset = offset;
        CurStep = 0;
        FreqFactor = (float) (CONV_FAC * 3 / BinGap);
        // Rep * osamp = 16 frames hop by 128 samples, which covers exactly the 2048 samples
        // PlayedLength advances. Frames read Buffer up to PlayedLength + 2431, which must stay
        // inside Buffer.
        for (int frame = 0; frame < Rep * osamp; frame++) {

            // This splits the recording into eight equal segments, one note each. It depends only
            // on PlayedLength, so it is the same for every frame of a call. Nothing wraps it, so
            // PlayedLength must stay below RecordLength or the table index reaches 8 and throws.
            NoteNum = (int) ((8.0 * PlayedLength / RecordLength));
            switch (SongNum) {
                case 0:
                    PitchFac = noteFreqs[NoteNum];
                    break;
                case 1:
                    PitchFac = noteFreqs2[NoteNum];
                    break;
                case 2:
                    PitchFac = noteFreqs[NoteNum];
                    break;
                case 3:
                    PitchFac = noteFreqs2[NoteNum];
                    break;
                case 4:
                    PitchFac = noteFreqs[7 - NoteNum];
                    break;
                case 5:
                    PitchFac = noteFreqs2[7 - NoteNum];
                    break;
                case 6:
                    PitchFac = noteFreqs[7 - NoteNum];
                    break;
                case 7:
                    PitchFac = noteFreqs2[7 - NoteNum];
                    break;
                default:
                    break;
            }

            // After this scaling, pitch factors range from 0.75 to 1.125.
            PitchFac = (float) (0.75 * PitchFac);
            NewOffset = offset + CurStep;

            for (j = 0; j < datanum; j++) {
                dat[j] = Buffer[NewOffset + j] * Hamm[j];
            }
            // The butterflies work in place on input already permuted by ReOrder. d2 is zeroed
            // because the frame is real.
            for (j = 0; j < datanum; j++) {
                c2[j] = dat[ReOrder[j]];
                d2[j] = 0;
            }

            // forward FFT
            halfsize = 1;
            while (halfsize < datanum)
            {
                Acur = 0;
                Astep = datanum / (halfsize * 2);
                phaseR = 1;
                phaseI = 0;

                for (fftStep = 0; fftStep < halfsize; fftStep++) {
                    for (i = fftStep; i < datanum; i += (halfsize * 2)) {
                        tempR = (float) (phaseR * c2[i + halfsize] - phaseI * d2[i + halfsize]);
                        tempI = (float) (phaseR * d2[i + halfsize] + phaseI * c2[i + halfsize]);
                        c2[i + halfsize] = (float) (c2[i] - tempR);
                        d2[i + halfsize] = (float) (d2[i] - tempI);
                        c2[i] += tempR;
                        d2[i] += tempI;
                    }
                    Acur += Astep;
                    Acur %= datanum;
                    // The twiddle index grows by datanum / (2 * halfsize), and only after each
                    // group, so group 0 always uses 1 + 0i. The forward pass negates Sine and the
                    // inverse does not; that sign is the only difference between them.
                    phaseR = Cosine[Acur];
                    phaseI = (float) -Sine[Acur];
                }


                halfsize *= 2;
            }

            // Only the first datanum / 2 bins are measured, doubled for the mirrored half.
            for (i = 0; i < datanum / 2; i++) {
                Amp[i] = (float) (2 * Math.sqrt(c2[i] * c2[i] + d2[i] * d2[i]));
            }

            for (i = 0; i < datanum; i++) {
                e2[i] = 0;
                f2[i] = 0;
            }

            Arrays.fill(NewFreq, 0);
            Arrays.fill(NewMag, 0);
            // shift spectrum bins by the pitch factor
            for (k = BinGap; k < datanum / 4; k += BinGap) {
                // Each bin that is hit keeps its own amplitude from Amp[index]. k and PitchFac
                // only decide which bins are hit and what frequency is stored there. With PitchFac
                // 0.75 and FreqFactor about 2.093, k = 2 lands on 3 and k = 4 on 6. Hits are about
                // 3.14 bins apart, so they never collide; if they did, magnitudes would add and
                // the last frequency would win.
                index = (short) (FreqFactor * k * PitchFac);
                if (index < datanum / 4) {
                    NewMag[index] += Amp[index];
                    NewFreq[index] = (float) (FreqFactor * k * PitchFac / datanum);
                }
            }

            // Unmapped bins get zero magnitude. The upper half of e2 and f2 stays zero, and only
            // the real part c2 is used after the inverse.
            for (k = 0; k < datanum / 2; k++) {
                mag = NewMag[k];
                AssignedFreq = NewFreq[k];
                phase = SumPhase[k];
                // The advance per hop is the frequency in cycles per sample times 2 pi times
                // stepSize. A bin at 3.14 of 512 turns by 0.785 of a cycle every 128-sample hop.
                phase += AssignedFreq * phaseStep;
                // wrap phase into one period
                phase -= (int) ((1 / (2 * Math.PI)) * phase) * (2 * Math.PI);
                SumPhase[k] = phase;
                e2[k] = (float) (mag * Math.cos(phase));
                f2[k] = (float) (mag * Math.sin(phase));
            }
            for (j = 0; j < datanum; j++) {
                c2[j] = e2[ReOrder[j]];
                d2[j] = f2[ReOrder[j]];
            }
            // inverse FFT
            halfsize = 1;
            while (halfsize < datanum) {
                Acur = 0;
                Astep = datanum / (halfsize * 2);
                phaseR = 1;
                phaseI = 0;
                for (fftStep = 0; fftStep < halfsize; fftStep++) {
                    for (i = fftStep; i < datanum; i += (halfsize * 2)) {
                        tempR = (float) (phaseR * c2[i + halfsize] - phaseI * d2[i + halfsize]);
                        tempI = (float) (phaseR * d2[i + halfsize] + phaseI * c2[i + halfsize]);
                        c2[i + halfsize] = (float) (c2[i] - tempR);
                        d2[i + halfsize] = (float) (d2[i] - tempI);
                        c2[i] += tempR;
                        d2[i] += tempI;
                    }
                    Acur += Astep;
                    Acur %= datanum;
                    phaseR = Cosine[Acur];
                    phaseI = Sine[Acur];
                }
                halfsize *= 2;
            }
            // overlap-add into the save buffer
            for (j = 0; j < datanum; j++) {
                // The compound assignment truncates each frame's contribution to int. Hamm is
                // applied again here, so every sample is windowed twice.
                pSaveBuffer2[CurStep + j] += mult * PitchFac * c2[j] * Hamm[j];
            }
            CurStep += stepSize;

        }
        for (j = 0; j < OUT_BUFFER_SIZE; j++) {
            int Data = pSaveBuffer2[j];
            Data = (int) ((Data * Volume));
            if (Data > 32767) {
                Clippings++;
                Data = 32767;
            }
            if (Data < -32768) {
                Clippings++;
                Data = -32768;
            }
            buffer[2*j+1] = buffer[2*j] = (short) Data;
        }
        PlayedLength += OUT_BUFFER_SIZE ;
        // This carries forward the tail the last frames wrote past the output block. The final
        // frame starts at 1920 and reaches 2431, so indices 2048 to 2431 move down before the
        // upper half is cleared.
        for (j = 0; j < OUT_BUFFER_SIZE; j++) pSaveBuffer2[j] = pSaveBuffer2[j + OUT_BUFFER_SIZE];
        Arrays.fill(pSaveBuffer2, OUT_BUFFER_SIZE, OUT_BUFFER_SIZE * 2, 0);
    }

    static float roboPitchFac = (float) 1.00;

    public static void FillBufferRoboSinger2() {
        int i, j, k;
        short BinGap;
        float PitchFac = 1;

        BinGap = 2;
        if (init == 1) {
            for (i = 0; i < datanum0; i++) {
                SumPhase[i] = Cosine[i];
            }
            SongNum++;
            SongNum %= 8;
            Odata = 0;
            putptr = 0;
            NoteNum = 0;
            init = 0;
        }

        offset = PlayedLength;
        osamp = 4;
        float mult = 4f / (datanum0 * osamp);
        stepSize = datanum0 / osamp;
        phaseStep = (float) (2 * Math.PI * stepSize);
        NewOffset = offset;
        CurStep = 0;
        // This is half the first robot's factor because the transform is half as long. Bin k maps
        // to about 1.047k / 256 cycles per sample, the same as 2.093k / 512 there, so a given k
        // gives the same pitch, but k now stops below 64.
        FreqFactor = (float) (0.5 * CONV_FAC * 3 / BinGap);
        // 32 frames with 64-sample hops again cover 2048 input samples. The last frame writes
        // pSaveBuffer2 up to index 2239.
        for (int frame = 0; frame < Rep * 2 * osamp; frame++) {

            // This is the same eight-segment note index, but wrapped, so playing past RecordLength
            // restarts the melody.
            NoteNum = (int) ((8.0 * PlayedLength / RecordLength));
            NoteNum %= 8;
            switch (SongNum) {
                case 0:
                    PitchFac = noteFreqs[NoteNum];
                    break;
                case 1:
                    PitchFac = noteFreqs2[NoteNum];
                    break;
                case 2:
                    PitchFac = noteFreqs[NoteNum];
                    break;
                case 3:
                    PitchFac = noteFreqs2[NoteNum];
                    break;
                case 4:
                    PitchFac = noteFreqs[7 - NoteNum];
                    break;
                case 5:
                    PitchFac = noteFreqs2[7 - NoteNum];
                    break;
                case 6:
                    PitchFac = noteFreqs[7 - NoteNum];
                    break;
                case 7:
                    PitchFac = noteFreqs2[7 - NoteNum];
                    break;
                default:
                    break;
            }

            PitchFac = (float) (0.75f * roboPitchFac * PitchFac);
            NewOffset = (int) (offset + CurStep);
            for (j = 0; j < datanum0; j++) {
                dat[j] = Buffer[(int) (NewOffset + j)] * Hamm0[j];
            }
            for (j = 0; j < datanum0; j++) {
                c2[j] = dat[ReOrder0[j]];
                d2[j] = 0;
            }

            // forward FFT
            halfsize = 1;
            while (halfsize < datanum0)
            {
                Acur = 0;
                Astep = datanum0 / (halfsize * 2);
                phaseR = 1;
                phaseI = 0;

                for (fftStep = 0; fftStep < halfsize; fftStep++) {
                    for (i = fftStep; i < datanum0; i += (halfsize * 2)) {
                        real = c2[i + halfsize];
                        img = d2[i + halfsize];
                        tempR = phaseR * real - phaseI * img;
                        tempI = phaseR * img + phaseI * real;
                        real = c2[i];
                        img = d2[i];
                        c2[i + halfsize] = real - tempR;
                        d2[i + halfsize] = img - tempI;
                        c2[i] = real + tempR;
                        d2[i] = img + tempI;
                    }
                    Acur += Astep;
                    Acur %= datanum0;
                    phaseR = Cosine0[Acur];
                    phaseI = (float) -Sine0[Acur];
                }


                halfsize *= 2;
            }

            for (i = 0; i < datanum0 / 2; i++) {
                Amp[i] = (float) (2 * Math.sqrt(c2[i] * c2[i] + d2[i] * d2[i]));
            }

            for (i = 0; i < datanum0; i++) {
                e2[i] = 0;
                f2[i] = 0;
            }

            Arrays.fill(NewFreq, 0);
            Arrays.fill(NewMag, 0);
            // shift spectrum bins by the pitch factor
            for (k = BinGap; k < datanum0 / 4; k += BinGap) {
                index = (short) (FreqFactor * k * PitchFac);
                if (index < datanum0 / 4) {
                    NewMag[index] += Amp[index];
                    NewFreq[index] = (float) (FreqFactor * k * PitchFac / datanum0);
                }
            }

            for (k = 0; k < datanum0 / 2; k += 1) {
                mag = NewMag[k];
                AssignedFreq = NewFreq[k];
                phase = SumPhase[k];
                phase += AssignedFreq * phaseStep;
                // wrap phase into one period
                phase -= (int) ((1 / (2 * Math.PI)) * phase) * (2 * Math.PI);
                SumPhase[k] = phase;
                e2[k] = (float) (mag * Math.cos(phase));
                f2[k] = (float) (mag * Math.sin(phase));
            }
            for (j = 0; j < datanum0; j++) {
                c2[j] = e2[ReOrder0[j]];
                d2[j] = f2[ReOrder0[j]];
            }
            // inverse FFT
            halfsize = 1;
            while (halfsize < datanum0) {
                Acur = 0;
                Astep = datanum0 / (halfsize * 2);
                phaseR = 1;
                phaseI = 0;
                for (fftStep = 0; fftStep < halfsize; fftStep++) {
                    for (i = fftStep; i < datanum0; i += (halfsize * 2)) {
                        real = c2[i + halfsize];
                        img = d2[i + halfsize];
                        tempR = phaseR * real - phaseI * img;
                        tempI = phaseR * img + phaseI * real;
                        real = c2[i];
                        img = d2[i];
                        c2[i + halfsize] = real - tempR;
                        d2[i + halfsize] = img - tempI;
                        c2[i] = real + tempR;
                        d2[i] = img + tempI;
                    }
                    Acur += Astep;
                    Acur %= datanum0;
                    phaseR = Cosine0[Acur];
                    phaseI = Sine0[Acur];
                }
                halfsize *= 2;
            }
            // overlap-add into the save buffer
            for (j = 0; j < datanum0; j++) {
                pSaveBuffer2[CurStep + j] += mult * PitchFac * c2[j] * Hamm0[j];
            }
            CurStep += stepSize;

        }
        for (j = 0; j < OUT_BUFFER_SIZE; j++) {
            int Data = pSaveBuffer2[j];
            // mix in an echo from 2000 samples back in a 20000-sample ring
            EchoBuffer[putptr] = (int) Data;
            int ptr = (putptr - 2000);
            if (ptr < 0) ptr += 20000;
            Data = (int) (0.8 * Data + 0.2 * EchoBuffer[ptr]);
            Data = (int) ((Data * Volume));
            if (Data > 32767) {
                Clippings++;
                Data = 32767;
            }
            if (Data < -32768) {
                Clippings++;
                Data = -32768;
            }
            buffer[2*j+1] = buffer[2*j] = (short) Data;
            putptr++;
            if (putptr >= 20000) putptr = 0;
        }
        PlayedLength += OUT_BUFFER_SIZE;
        for (j = 0; j < OUT_BUFFER_SIZE; j++) pSaveBuffer2[j] = pSaveBuffer2[j + OUT_BUFFER_SIZE];
        Arrays.fill(pSaveBuffer2, OUT_BUFFER_SIZE, OUT_BUFFER_SIZE * 2, 0);
    }

    /**
     * All processing state is static and shared by both fill methods: phases, overlap buffer, echo
     * ring and pointers. Only one may run at a time. Setting init to 1 resets the phases and the echo
     * pointer.
     */
    static int oldNoteNum=0;
    static int ptrVoice;
    static int decayLength;


    /**
     * For guitar sound synthesizer
     */
    static short [] guitar = new short [480000];
    static float guitarFac = 28600f/SampleRate; //guitar array has sampling rate of 28600Hz.

    //for robo only synth
    static float alertRoboPitchFac=1.0f;


    public static void FillBufferWithInstrument()
    {

        int i, j, k;
        float mult;
        float PitchFac=1;
        short BinGap = 2; //used to manipulate pitch
        // The guitar level is a fifteenth of the voice volume.
        float volume=Volume/15;

        if (init==1)
        {

            for(i=0; i<datanum0;i++) SumPhase[i]=Cosine[i];
            // Each reset moves on to the next of the 8 songs.
            SongNum ++;
            SongNum%=8;
            Odata=0;
            putptr=0;
            NoteNum=0; oldNoteNum=-1;

            // This is three quarters of one note, since a note lasts RecordLength/8 samples.
            decayLength = (int) (0.75 * RecordLength/8.0);

            ptrVoice=0;

            init = 0;

        }

        offset = PlayedLength; //the global offset pointer
        /* the total offset in Buffer, from which dat is taken */
        osamp = 4;
        // With datanum0 256 and osamp 4 this is 1/256. Each sample is covered by four overlapping
        // windowed frames.
        mult = 4f/(datanum0*osamp);//So that the output does not get louder
        stepSize = datanum0/osamp;
        phaseStep = (float) (2 * Math.PI * stepSize);
        NewOffset = offset;
        CurStep =0;
        // With BinGap 2 this is 0.5*1.3953*3/2 ≈ 1.0465.
        FreqFactor= (float) (0.5 * CONV_FAC * 3.0/(double)BinGap);
        // 32 frames of 64 samples each move CurStep through exactly 2048 = OUT_BUFFER_SIZE. The
        // last frame writes up to index 1984+255 = 2239, and that tail carries over into the next
        // call.
        for (j=0;j<(Rep*2*osamp);j++) //To allow steady pitch shift to avoid pops
        {
            ///////pitch Song
            NoteNum = (int) (8.0*PlayedLength/RecordLength);
            NoteNum = NoteNum % 8;
            // A new note restarts the guitar sample from its beginning.
            if (NoteNum!=oldNoteNum)
            {
                ptrVoice=0;
                oldNoteNum=NoteNum;
            }
            switch (SongNum)
            {
                case 0: PitchFac = noteFreqs[NoteNum]; break;
                case 1: PitchFac = noteFreqs2[NoteNum]; break;
                case 2: PitchFac = noteFreqs[NoteNum]; break;
                case 3: PitchFac = noteFreqs2[NoteNum]; break;
                // Songs 4 to 7 walk the same note tables in reverse order.
                case 4: PitchFac = noteFreqs[7-NoteNum]; break;
                case 5: PitchFac = noteFreqs2[7-NoteNum]; break;
                case 6: PitchFac = noteFreqs[7-NoteNum]; break;
                case 7: PitchFac = noteFreqs2[7-NoteNum]; break;
            }
            PitchFac *= 0.75f*roboPitchFac;

            NewOffset = offset+CurStep;



            // This reads Buffer up to PlayedLength+2239, so the caller must keep PlayedLength at
            // least that far below Buffer's length.
            for(i=0; i<datanum0; i++) //real save window
            {dat[i] = (float) (Buffer[NewOffset+i]*Hamm0[i]);}
            // The butterflies below work in place on input already permuted by ReOrder0. The
            // imaginary part starts at zero.
            for(i=0; i<datanum0; i++) {c2[i]=dat[ReOrder0[i]]; d2[i]=0;} //real

            halfsize = 1;
            while (halfsize<datanum0) //Radix 2 FFT
            {
                Acur = 0;
                // This is the stride into the 256-entry twiddle tables. For example, halfsize 1
                // gives 128 and halfsize 64 gives 2.
                Astep = datanum0/(halfsize*2);
                phaseR = 1;
                phaseI =0;
                for (fftStep=0; fftStep<halfsize; fftStep++)
                {
                    for (i=fftStep;i<datanum0;i+=(halfsize*2))
                    {
                        real= c2[halfsize+i];
                        img= d2[halfsize+i];
                        tempR = real*phaseR-img*phaseI;
                        tempI = img*phaseR+real*phaseI;
                        real = c2[i]; img = d2[i];
                        c2[halfsize+i]=real-tempR;
                        d2[halfsize+i]=img-tempI;
                        c2[i]=real+tempR;
                        d2[i]=img+tempI;

                    }
                    Acur = (Acur+Astep)%datanum0;
                    phaseR = Cosine0[Acur];
                    // A negative sine makes this the forward transform. The second transform below
                    // uses a positive sine.
                    phaseI= -Sine0[Acur];
                }
                halfsize*=2;
            }

            // Only the lower half of the spectrum is kept, since the input is real.
            for(i=0;i<datanum0/2;i++) {Amp[i]= (float)(2*Math.sqrt(c2[i]*c2[i]+d2[i]*d2[i]));} //Physical Mag is two times that of computed

            for (i=0;i<datanum0;i++) {e2[i]=0; f2[i]=0;}
            Arrays.fill(NewFreq,0); // So that there will be no garbage frequencies in Phase fn if the peaks dont exist
            Arrays.fill(NewMag,0); // So that there will be no garbage magnitudes
            /////////////////////////////////////////Synth

            for (k=BinGap;k<(datanum0/4);k+=BinGap) //for normal human voice, you just need to pitch shift by k in the range (Topbin/4)/k which is definetly less than datanum0.
            {
                // The index is truncated. For example, with k=10, FreqFactor≈1.0465 and PitchFac
                // 0.75 it gives bin 7. Several k can land on one bin: their magnitudes add, and
                // the last k sets its frequency.
                index = (short) (k*FreqFactor*PitchFac);
                // Only bins below 64 survive the shift, so raising the pitch drops the top of the
                // band.
                if (index<datanum0/4)
                {
                    NewMag[index] = NewMag[index]+Amp[index]; //after laying it as it is,amplitudes are chnaged to correct values//
                    NewFreq[index] = k*FreqFactor*PitchFac/datanum0; // although freq is always quantized, values are chosen at the peaks
                }

            }

            for (k=0;k<datanum0/2;k++)
            {

                mag = NewMag[k];
                AssignedFreq = NewFreq[k];

                // SumPhase carries each bin's phase from frame to frame. Without it, frames would
                // not join and would click.
                phase = SumPhase[k]; //add amount needed to get that freq for next buffer
                phase += AssignedFreq*phaseStep;
                // Multiplying by 1/(2π) counts whole turns, truncated toward zero, so this
                // removes them and keeps the phase within (-2π, 2π). For example, 7.0 becomes
                // 7.0 - 6.283 = 0.717.
                phase = (float) (phase - ((int) (phase * (1 / (2 * Math.PI))))*2*Math.PI);
                SumPhase[k] = phase;

                e2[k] = (float) (mag *Math.cos(phase));
                f2[k] = (float) (mag *Math.sin(phase));

            }

            /////////////////////////////////////////// Synth Ends

            ///////////////////fft3
            for(i=0; i<datanum0; i++)
            {c2[i]=e2[ReOrder0[i]]; d2[i]=f2[ReOrder0[i]];}

            halfsize = 1;
            while (halfsize<datanum0) //Radix 2 FFT
            {
                Acur = 0;
                Astep = datanum0/(halfsize*2);
                phaseR = 1;
                phaseI =0;
                for (fftStep=0; fftStep<halfsize; fftStep++)
                {
                    for (i=fftStep;i<datanum0;i+=(halfsize*2))
                    {
                        real= c2[halfsize+i];
                        img= d2[halfsize+i];
                        tempR = real*phaseR-img*phaseI;
                        tempI = img*phaseR+real*phaseI;
                        real = c2[i]; img = d2[i];
                        c2[halfsize+i]=real-tempR;
                        d2[halfsize+i]=img-tempI;
                        c2[i]=real+tempR;
                        d2[i]=img+tempI;
                    }
                    Acur = (Acur+Astep)%datanum0;
                    phaseR = Cosine0[Acur];
                    phaseI= Sine0[Acur]; //though Sine is negative, we are going to take real part and window it so we are taking positive Sine instead of -sine used for fft
                }
                halfsize*=2;
            } //fft3

            // PitchFac also scales the amplitude here. pSaveBuffer2 must be cleared beyond 2048
            // between calls for the sums to be correct.
            for(i=0; i<datanum0; i++){pSaveBuffer2[CurStep+i] += mult * PitchFac *c2[i]*Hamm0[i];} // overlap-add

            CurStep+=stepSize;
        } // for outer Loop

        if (NoteNum!=oldNoteNum)
        {
            ptrVoice=0;
            oldNoteNum=NoteNum;

        }

        // The output is interleaved stereo. The even slots hold the processed voice and the odd
        // slots hold the guitar.
        for(i=0; i<OUT_BUFFER_SIZE; i++)
        {

            int data = pSaveBuffer2[i];

            // The sample is stored before the delayed one is read. The ring wraps at 20000, so
            // EchoDelay must not exceed 20000.
            EchoBuffer[putptr] = data;
            int pos = putptr-EchoDelay;
            if (pos<0) pos+=20000;

            data = (int) (0.8* data+0.2*EchoBuffer[pos]); // mix in the delayed sample

            //////// Echo Stuff //////////////////////////

            data = (int) (Volume*data);
            // Results are clamped to the 16-bit range, and each clamp is counted in Clippings.
            if (data > 32767) {Clippings++; data = 32767;}
            if (data <-32768) {Clippings++; data = -32768;}
            buffer[2*i]=(short) data;
            buffer[2*i+1]=0;
            ptrVoice++;
            // The guitar is read at 2*PitchFac*guitarFac steps per output sample, converting from
            // its 28600 Hz rate. Past index 400000 the guitar stays silent.
            int Map = (int) (ptrVoice*2*PitchFac*guitarFac);
            if (Map<400000)
                buffer[2*i+1]+=(short) (guitar[Map]*volume);

            putptr++;
            if (putptr>=20000) putptr = 0;

        }

        // The read position moves by exactly the block just emitted.
        PlayedLength+=OUT_BUFFER_SIZE;
        ////////////////////////save buffer
        for(i=0; i<OUT_BUFFER_SIZE; i++) pSaveBuffer2[i] = pSaveBuffer2[i+OUT_BUFFER_SIZE];
        // The upper half must be zero before the next call's overlap-add.
        Arrays.fill(pSaveBuffer2, OUT_BUFFER_SIZE,OUT_BUFFER_SIZE*2, 0);  // zero'ing it at last

    }//Function Ends,

    /**
     * This is like FillBufferWithInstrument but with a fixed pitch factor, no song or guitar, and
     * a shorter, stronger echo. The same mono sample goes to both channels.
     */
    public static void FillBufferAlertRoboSinger()
    {

        int i, j, k;
        float mult;
        short BinGap = 2; //used to manipulate pitch

        if (init==1)
        {

            for(i=0; i<datanum0;i++) SumPhase[i]=Cosine[i];
            putptr=0;
            init = 0;
        }

        offset = PlayedLength; //the global offset pointer
        /* the total offset in Buffer, from which dat is taken */
        osamp = 4;
        mult = 4f/(datanum0*osamp);//So that the output does not get louder
        stepSize = datanum0/osamp;
        phaseStep = (float) (2 * Math.PI * stepSize);
        NewOffset = offset;
        CurStep =0;
        FreqFactor= (float) (0.5 * CONV_FAC * 3.0/(double)BinGap);
        for (j=0;j<(Rep*2*osamp);j++) //To allow steady pitch shift to avoid pops
        {
            NewOffset = offset+CurStep;



            for(i=0; i<datanum0; i++) //real save window
            {dat[i] = (float) (Buffer[NewOffset+i]*Hamm0[i]);}
            for(i=0; i<datanum0; i++) {c2[i]=dat[ReOrder0[i]]; d2[i]=0;} //real

            halfsize = 1;
            while (halfsize<datanum0) //Radix 2 FFT
            {
                Acur = 0;
                Astep = datanum0/(halfsize*2);
                phaseR = 1;
                phaseI =0;
                for (fftStep=0; fftStep<halfsize; fftStep++)
                {
                    for (i=fftStep;i<datanum0;i+=(halfsize*2))
                    {
                        real= c2[halfsize+i];
                        img= d2[halfsize+i];
                        tempR = real*phaseR-img*phaseI;
                        tempI = img*phaseR+real*phaseI;
                        real = c2[i]; img = d2[i];
                        c2[halfsize+i]=real-tempR;
                        d2[halfsize+i]=img-tempI;
                        c2[i]=real+tempR;
                        d2[i]=img+tempI;

                    }
                    Acur = (Acur+Astep)%datanum0;
                    phaseR = Cosine0[Acur];
                    phaseI= -Sine0[Acur];
                }
                halfsize*=2;
            }

            for(i=0;i<datanum0/2;i++) {Amp[i]= (float)(2*Math.sqrt(c2[i]*c2[i]+d2[i]*d2[i]));} //Physical Mag is two times that of computed

            for (i=0;i<datanum0;i++) {e2[i]=0; f2[i]=0;}
            Arrays.fill(NewFreq,0); // So that there will be no garbage frequencies in Phase fn if the peaks dont exist
            Arrays.fill(NewMag,0); // So that there will be no garbage magnitudes
            /////////////////////////////////////////Synth

            for (k=BinGap;k<(datanum0/4);k+=BinGap) //for normal human voice, you just need to pitch shift by k in the range (Topbin/4)/k which is definetly less than datanum0.
            {
                // alertRoboPitchFac alone sets the shift. For example, 1.0 maps k=10 to bin 10.
                index = (short) (k*FreqFactor*alertRoboPitchFac);
                if (index<datanum0/4)
                {
                    NewMag[index] = NewMag[index]+Amp[index]; //after laying it as it is,amplitudes are chnaged to correct values//
                    NewFreq[index] = k*FreqFactor*alertRoboPitchFac/datanum0; // although freq is always quantized, values are chosen at the peaks
                }

            }

            for (k=0;k<datanum0/2;k++)
            {

                mag = NewMag[k];
                AssignedFreq = NewFreq[k];

                phase = SumPhase[k]; //add amount needed to get that freq for next buffer
                phase += AssignedFreq*phaseStep;
                phase = (float) (phase - ((int) (phase * (1 / (2 * Math.PI))))*2*Math.PI);
                SumPhase[k] = phase;

                e2[k] = (float) (mag *Math.cos(phase));
                f2[k] = (float) (mag *Math.sin(phase));

            }

            /////////////////////////////////////////// Synth Ends

            ///////////////////fft3
            for(i=0; i<datanum0; i++)
            {c2[i]=e2[ReOrder0[i]]; d2[i]=f2[ReOrder0[i]];}

            halfsize = 1;
            while (halfsize<datanum0) //Radix 2 FFT
            {
                Acur = 0;
                Astep = datanum0/(halfsize*2);
                phaseR = 1;
                phaseI =0;
                for (fftStep=0; fftStep<halfsize; fftStep++)
                {
                    for (i=fftStep;i<datanum0;i+=(halfsize*2))
                    {
                        real= c2[halfsize+i];
                        img= d2[halfsize+i];
                        tempR = real*phaseR-img*phaseI;
                        tempI = img*phaseR+real*phaseI;
                        real = c2[i]; img = d2[i];
                        c2[halfsize+i]=real-tempR;
                        d2[halfsize+i]=img-tempI;
                        c2[i]=real+tempR;
                        d2[i]=img+tempI;
                    }
                    Acur = (Acur+Astep)%datanum0;
                    phaseR = Cosine0[Acur];
                    phaseI= Sine0[Acur]; //though Sine is negative, we are going to take real part and window it so we are taking positive Sine instead of -sine used for fft
                }
                halfsize*=2;
            } //fft3

            // Output amplitude scales with alertRoboPitchFac as well as pitch.
            for(i=0; i<datanum0; i++){pSaveBuffer2[CurStep+i] += alertRoboPitchFac * mult *c2[i]*Hamm0[i];} // overlap-add

            CurStep+=stepSize;
        } // for outer Loop

        for(i=0; i<OUT_BUFFER_SIZE; i++)
        {

            int data = pSaveBuffer2[i];

            EchoBuffer[putptr] = data;
            // The fixed 2000-sample delay wraps in the same 20000-slot ring.
            int pos = putptr-2000;
            if (pos<0) pos+=20000;

            data = (int) (0.7* data+0.3*EchoBuffer[pos]); // mix in the delayed sample

            //////// Echo Stuff //////////////////////////

            data = (int) (Volume*data);
            if (data > 32767) {Clippings++; data = 32767;}
            if (data <-32768) {Clippings++; data = -32768;}
            short sample=(short) data;
            buffer[2*i+1]=sample;
            buffer[2*i]=sample;
            putptr++;
            if (putptr>=20000) putptr = 0;

        }

        PlayedLength+=OUT_BUFFER_SIZE;
        ////////////////////////save buffer
        for(i=0; i<OUT_BUFFER_SIZE; i++) pSaveBuffer2[i] = pSaveBuffer2[i+OUT_BUFFER_SIZE];
        Arrays.fill(pSaveBuffer2, OUT_BUFFER_SIZE,OUT_BUFFER_SIZE*2, 0);  // zero'ing it at last

    }//Function Ends,

    /**
     * Pitch-shifting voice effects. Every working value is a shared static field, so calls must not
     * overlap and the two fill methods share the same synthesis state.
     */
    static int CurOffset;

    static float[] noteFreqs8 = {1.0F, 1.125f, 1.25f, 1.33f, 1.5f, 1.33f, 1.25f, 1.125f};

    static float[] noteFreqs88 = {1.0F, 1.067f, 1.25f, 1.33f, 1.5f, 1.60f, 1.50f, 1.60f};

    static float[] nFreqsArpeggio = new float[128];

    /**
     * Renders 2048 stereo sample pairs into buffer from Buffer at PlayedLength. Each of 32 frames
     * is 256 samples long, hops by 64 and is resynthesized with a pitch factor chosen by opt.
     */
    public static void FillBufferRoboArpeggio(int opt){

        int i, k;
        short BinGap=2;

        int index;

        double Range;


        // Setting init to 1 resets phase accumulators, smoother state, echo pointer and note
        // counter once. NoteNum starts at -1 so the first arpeggio note read is index 0.
        if(init == 1){
            for (i=0; i < datanum0; i++)
                SumPhase[i] = Cosine[i];
            Odata = 0;
            putptr = 0;
            NoteNum = -1;
            init = 0;
        }

        Range = Math.random();
        // Range is clamped to 0.25..0.5, so the opt 1 pitch factor stays within 0.5..1.5.
        Range = Math.max(0.25f, Math.min(0.5f, Range));
        offset = PlayedLength;

        osamp = 4;

        // Scales the unnormalized inverse transform for 4x overlap: 4/(256*4) = 1/256.
        float mult = 4.0f/(datanum0*osamp);

        stepSize = datanum0 / osamp;          // stride dist to take over buffer
        // 2*pi*64. Multiplied by a frequency in cycles per sample, it gives the phase advance over
        // one hop.
        phaseStep  = (float)(2.0 * Math.PI * (double)stepSize);  // phase stride

        NewOffset = offset;
        CurStep = 0;

        // (0.5*1.3953*3)/2 ≈ 1.0465, applied to every source bin before PitchFac.
        FreqFactor =  (float)((.5 * CONV_FAC) * 3.0 / BinGap);
        FreqFactor *= roboPitchFac;

        float PitchFac;

        // 4*2*4 = 32 frames of 64-sample hops, so CurStep ends at 2048, one output block.
        for (int j=0; j < Rep*2*osamp; j++) {

            if(opt == 0) {              //Arpeggio
                NoteNum++;
                NoteNum %= 128;
                PitchFac = nFreqsArpeggio[NoteNum];
            }
            else if(opt == 1){        //sine window

                // One full sine period per SampleRate samples, so about one second at 16000.
                PitchFac =  (float)(1 + Math.sin(2*Math.PI*(PlayedLength+stepSize*j)/SampleRate)*Range);

            }
            else if(opt == 2){               //from top profile
                // Maps playback position onto an image column. RecordLength must be nonzero, and
                // the column is clamped to the last one.
                index = ((MainActivity.ImageWidth * (PlayedLength + stepSize * j))/ RecordLength);
                index = Math.min(index, MainActivity.ImageWidth-1);
                // A TempPitch of 0 gives a factor of 2 and a TempPitch of ImageHeight gives 0.
                PitchFac = (2.0f*(MainActivity.ImageHeight - MainActivity.TempPitch[index]))/(float)MainActivity.ImageHeight;
            }
            else{      //low freq sine

                // Period of 2*SampleRate samples, with the factor ranging over 0.5..3.5.
                PitchFac =  (float)(2 + 1.5*Math.sin(2*Math.PI*(PlayedLength+stepSize*j)/(SampleRate*2)));

            }


            NewOffset = offset + CurStep;

            for (i=0; i < datanum0; i++) {

                // Not clamped: PlayedLength+2239 must stay below Buffer's 1200000 length.
                dat[i] = Buffer[NewOffset + i] * Hamm0[i];

            }

            for (i = 0; i < datanum0; i++) {
                c2[i] = dat[ReOrder0[i]];
                d2[i] = 0;
            }

            // fft
            for (halfsize = 1; halfsize < datanum0; halfsize *= 2) {       // nBits times

                Acur = 0;
                Astep = datanum0/(2*halfsize);
                phaseR = 1;
                phaseI = 0;

                for (fftStep =0; fftStep< halfsize; fftStep++) {
                    for (i = fftStep; i < datanum0;  i += 2*halfsize ) {   // time consuming

                        real = c2[halfsize + i];
                        img = d2[halfsize + i];
                        tempR = phaseR * real - phaseI * img;
                        tempI = phaseR * img + phaseI * real;

                        real = c2[i];
                        img = d2[i];

                        c2[halfsize + i] = real - tempR;
                        d2[halfsize + i] = img - tempI;
                        c2[i] = real + tempR;
                        d2[i] = img + tempI;

                    }
                    Acur = (Acur + Astep) % datanum0;
                    phaseR = Cosine0[Acur];
                    // The forward pass uses the negated sine. The inverse pass uses the positive
                    // sine.
                    phaseI = -Sine0[Acur];
                }

            }


            // Only the lower 128 bins are kept, as doubled magnitudes.
            for (i=0; i < datanum0/2; i++)
                Amp[i] = 2*(float)Math.sqrt(c2[i]*c2[i] + d2[i]*d2[i]);


            // All 256 slots are cleared because synthesis fills only the lower 128.
            for (i=0; i < datanum0; i++) {
                e2[i] = 0;
                f2[i] = 0;
            }

            Arrays.fill(NewFreq, 0);
            Arrays.fill(NewMag, 0);

            // accumulate band values into newMag & NewFreq

            // place magnitude at on the same slot where original bin is and modulate freq with PitchFac
            for (k = BinGap; k < datanum0/4; k += BinGap) {     // determine fundamental peaks by scanning fft results
                // Example: k=10, PitchFac 1.5 gives 10*1.0465*1.5 ≈ 15.7, truncated to bin 15.
                // Only targets below 64 are used.
                index = (short)(k*FreqFactor*PitchFac);
                if (index < datanum0/4) {
                    // The magnitude is read from the target bin itself, not from bin k.
                    NewMag[index] += Amp[index];
                    // Stored as cycles per sample. The bin number divided by 256 gives the
                    // frequency of that bin.
                    NewFreq[index] = k*FreqFactor*PitchFac / datanum0;
                }
            }


            for (k=0; k < datanum0/2; k++) {
                mag = NewMag[k];
                AssignedFreq = NewFreq[k];
                phase = SumPhase[k] + AssignedFreq * phaseStep;
                // Strips whole turns, truncating toward zero, so the phase stays within (-2π, 2π)
                // and float precision holds across frames.
                phase -= 2*Math.PI*(int)(phase/(Math.PI * 2));
                SumPhase[k] = phase;

                e2[k] = (float)(mag * Math.cos(phase));
                f2[k] = (float)(mag * Math.sin(phase));

            }


            // inverse fft

            for (i = 0; i < datanum0; i++) {
                c2[i] = e2[ReOrder0[i]];
                d2[i] = f2[ReOrder0[i]];
            }

            for (halfsize = 1; halfsize < datanum0; halfsize *= 2) {       // nBits times

                Acur = 0;
                Astep = datanum0/(2*halfsize);
                phaseR = 1;
                phaseI = 0;

                for (fftStep =0; fftStep< halfsize; fftStep++) {
                    for (i = fftStep; i < datanum0;  i += 2*halfsize ) {   // time consuming

                        real = c2[halfsize + i];
                        img = d2[halfsize + i];
                        tempR = phaseR * real - phaseI * img;
                        tempI = phaseR * img + phaseI * real;

                        real = c2[i];
                        img = d2[i];

                        c2[halfsize + i] = real - tempR;
                        d2[halfsize + i] = img - tempI;
                        c2[i] = real + tempR;
                        d2[i] = img + tempI;

                    }
                    Acur = (Acur + Astep) % datanum0;
                    phaseR = Cosine0[Acur];
                    phaseI = Sine0[Acur];


                }

            }

            for (i=0; i < datanum0; i++) {
                // Overlap-add. The last frame starts at 1984 and reaches 2239, past this block, so
                // that tail carries into the next call.
                pSaveBuffer2[CurStep+ i] += mult*PitchFac*c2[i]*Hamm0[i];
            }


            CurStep += stepSize;

        }


        for (i=0; i < OUT_BUFFER_SIZE; i++){
            int data = pSaveBuffer2[i];

            EchoBuffer[putptr] = data;

            if(opt > 0) {
                // The echo ring is 20000 samples long. 3000 samples is 0.1875 s at 16000.
                int Slot = putptr - EchoDelay;
                if (Slot < 0)
                    Slot += 20000;
                data = (int) (data + .2f * (EchoBuffer[Slot]));

                // One-pole smoother: 70% of the previous output plus 30% of the new sample.
                data = (int) (.7 * Odata + .3 * (data));
                Odata = data;
            }
            else{
                // Arpeggio echo: 2000 samples back at 0.1 gain, with no smoothing, and Odata is
                // left unchanged.
                int Slot = putptr - 2000;
                if (Slot < 0)
                    Slot += 20000;
                data = (int) (data + .1f * (EchoBuffer[Slot]));

            }

            // The compound assignment truncates the float product back to int before clamping.
            data *= Volume;     //Data is int data!!!!;

            if(data > 32767){
                Clippings++;
                data = 32767;
            }
            if(data < -32768){
                Clippings++;
                data = -32768;
            }

            // The same sample is written to both interleaved channels.
            buffer[2*i+1]= buffer[2*i] = (short)data;

            putptr++;
            if(putptr >= 20000 )
                putptr = 0;
        }


        PlayedLength+=OUT_BUFFER_SIZE;


        // Moves the overlap tail to the front for the next call. The upper half is then zeroed so
        // the next frames add onto silence.
        for (i=0; i < OUT_BUFFER_SIZE; i++)
            pSaveBuffer2[i] = pSaveBuffer2[OUT_BUFFER_SIZE+i];

        Arrays.fill(pSaveBuffer2, OUT_BUFFER_SIZE, OUT_BUFFER_SIZE * 2, 0);


    }



    /**
     * Same analysis and resynthesis, but the pitch steps through an 8-note table. opt 1 uses the
     * second table and reads the recording backwards.
     */
    public static void FillBufferRoboSingerFast(int opt){

        int i, k;
        short BinGap=2;

        int NoteChange;


        if(init == 1){
            for (i=0; i < datanum0; i++)
                SumPhase[i] = Cosine[i];
            Odata = 0;
            putptr = 0;
            NoteNum = -1;
            init = 0;
        }

        offset = PlayedLength;

        osamp = 4;

        float mult = 4.0f/(datanum0*osamp);

        stepSize = datanum0 / osamp;          // stride dist to take over buffer
        phaseStep  = (float)(2.0 * Math.PI * (double)stepSize);  // phase stride

        // 4*4/2 = 8 frames, so the note changes every 512 samples, four notes per call.
        NoteChange = Rep*osamp/2;

        NewOffset = offset;
        CurStep = 0;

        FreqFactor =  (float)((.5 * CONV_FAC) * 3.0 / BinGap);

        float PitchFac;

        for (int j=0; j < Rep*2*osamp; j++) {

            // This is true at j=0, so NoteNum is always advanced before use and stays in 0..7,
            // even after arpeggio left it up to 127.
            if (j % NoteChange == 0) {
                NoteNum++;
                NoteNum %= 8;
            }
            if(opt == 0)
                PitchFac = noteFreqs8[NoteNum]*roboPitchFac;
            else
                PitchFac = noteFreqs88[NoteNum]*roboPitchFac;

            NewOffset = offset + CurStep;

            for (i=0; i < datanum0; i++) {
                CurOffset = NewOffset + i;

                // Reverse read measured from RecordLength. Positions before the start clamp to
                // sample 0.
                if(opt == 1)
                    CurOffset = RecordLength - CurOffset;

                if(CurOffset < 0)
                    CurOffset = 0;

                dat[i] = Buffer[CurOffset] * Hamm0[i];

            }

            for (i = 0; i < datanum0; i++) {
                c2[i] = dat[ReOrder0[i]];
                d2[i] = 0;
            }

            for (halfsize = 1; halfsize < datanum0; halfsize *= 2) {       // nBits times

                Acur = 0;
                Astep = datanum0/(2*halfsize);
                phaseR = 1;
                phaseI = 0;

                for (fftStep =0; fftStep< halfsize; fftStep++) {
                    for (i = fftStep; i < datanum0;  i += 2*halfsize ) {   // time consuming

                        real = c2[halfsize + i];
                        img = d2[halfsize + i];
                        tempR = phaseR * real - phaseI * img;
                        tempI = phaseR * img + phaseI * real;

                        real = c2[i];
                        img = d2[i];

                        c2[halfsize + i] = real - tempR;
                        d2[halfsize + i] = img - tempI;
                        c2[i] = real + tempR;
                        d2[i] = img + tempI;

                    }
                    Acur = (Acur + Astep) % datanum0;
                    phaseR = Cosine0[Acur];
                    phaseI = -Sine0[Acur];
                }

            }


            for (i=0; i < datanum0/2; i++)
                Amp[i] = 2*(float)Math.sqrt(c2[i]*c2[i] + d2[i]*d2[i]);


            for (i=0; i < datanum0; i++) {
                e2[i] = 0;
                f2[i] = 0;
            }

            Arrays.fill(NewFreq, 0);
            Arrays.fill(NewMag, 0);

            for (k = BinGap; k < datanum0/4; k += BinGap) {     // determine fundamental peaks by scanning fft results
                index = (short)(k*FreqFactor*PitchFac);
                if (index < datanum0/4) {
                    NewMag[index] += Amp[index];
                    NewFreq[index] = k*FreqFactor*PitchFac / datanum0;
                }
            }

            for (k=0; k < datanum0/2; k++) {
                mag = NewMag[k];
                AssignedFreq = NewFreq[k];
                phase = SumPhase[k] + AssignedFreq * phaseStep;
                phase -= 2*Math.PI*(int)(phase/(Math.PI * 2));
                SumPhase[k] = phase;

                e2[k] = (float)(mag * Math.cos(phase));
                f2[k] = (float)(mag * Math.sin(phase));

            }

            for (i = 0; i < datanum0; i++) {
                c2[i] = e2[ReOrder0[i]];
                d2[i] = f2[ReOrder0[i]];
            }

            for (halfsize = 1; halfsize < datanum0; halfsize *= 2) {       // nBits times

                Acur = 0;
                Astep = datanum0/(2*halfsize);
                phaseR = 1;
                phaseI = 0;

                for (fftStep =0; fftStep< halfsize; fftStep++) {
                    for (i = fftStep; i < datanum0;  i += 2*halfsize ) {   // time consuming

                        real = c2[halfsize + i];
                        img = d2[halfsize + i];
                        tempR = phaseR * real - phaseI * img;
                        tempI = phaseR * img + phaseI * real;

                        real = c2[i];
                        img = d2[i];

                        c2[halfsize + i] = real - tempR;
                        d2[halfsize + i] = img - tempI;
                        c2[i] = real + tempR;
                        d2[i] = img + tempI;

                    }
                    Acur = (Acur + Astep) % datanum0;
                    phaseR = Cosine0[Acur];
                    phaseI = Sine0[Acur];


                }

            }

            for (i=0; i < datanum0; i++) {
                pSaveBuffer2[CurStep + i] += mult*PitchFac*c2[i]*Hamm0[i];
            }

            CurStep += stepSize;

        }


        for (i=0; i < OUT_BUFFER_SIZE; i++){
            int data = pSaveBuffer2[i];

            EchoBuffer[putptr] = data;

            int Slot = putptr - EchoDelay;
            if(Slot < 0)
                Slot += 20000;

            // 80% dry mixed with 20% delayed, then always smoothed.
            data = (int)(.8*data + .2*(EchoBuffer[Slot]));

            data = (int)(.7 * Odata + .3 * (data));

            Odata = data;

            data *= Volume;     //Data is int data!!!!;

            if(data > 32767){
                Clippings++;
                data = 32767;
            }
            if(data < -32768){
                Clippings++;
                data = -32768;
            }

            buffer[2*i+1]= buffer[2*i] = (short)data;

            putptr++;
            if(putptr >= 20000 )
                putptr = 0;
        }


        PlayedLength+=OUT_BUFFER_SIZE;


        for (i=0; i < OUT_BUFFER_SIZE; i++)
            pSaveBuffer2[i] = pSaveBuffer2[OUT_BUFFER_SIZE+i];

        Arrays.fill(pSaveBuffer2, OUT_BUFFER_SIZE, OUT_BUFFER_SIZE*2, 0);

    }

    /**
     * All state is static and shared by both fill methods, which overwrite the FFT scratch fields on
     * every frame, so the two must not run concurrently or interleave.
     */
    static short FrameNum = 0;
    static short FramePerBeat = 64;
    static short FramePerBeatSynth = 80;
    static byte duration = 1;


    /*
     * Mixes a plucked guitar sample following the Arabian note pattern with a
     * pitch-shifted (phase vocoder) copy of the recorded voice, then applies
     * echo, smoothing, volume and clipping to fill the stereo output buffer.
     */
    public static void FillBufferArabian() {

        int BinGap = 2;

        float PitchFac;

        float volume = Volume / 10.0f;

        // Setting init to 1 resets the state once. With FrameNum 1 and NoteNum -1, the first frame
        // starts note 0. SumPhase is seeded from the first 256 entries of Cosine.
        if (init == 0x01) {

            for (int i = 0; i < datanum0; i++) {
                SumPhase[i] = Cosine[i];
            }

            Odata = 0.0d;
            putptr = 0;
            NoteNum = -1;
            ptrVoice = 0 ;
            FrameNum = 0x01;

            init = 0x00;
        }


        offset = PlayedLength;


        osamp = 4;
        // 4 / (256 × 4) = 1/256. The inverse FFT below applies no division by its length.
        float amp_comp = 4.0f / (datanum0 * osamp);

        stepSize = datanum0 / osamp;
        phaseStep = (float) (2 * Math.PI * stepSize);

        // VolFac is recomputed on every call, so the 0.9997 per-sample decay spans at most one
        // call: 0.9997^2048 ≈ 0.54.
        float VolFac = Math.max(0.5f,Volume);

        NewOffset = offset;
        CurStep = 0;


        // With BinGap 2 this is 0.5 × 1.3953 × 3 / 2 ≈ 1.0465.
        FreqFactor = (float) (0.5 * CONV_FAC * 3.0 / BinGap);

        // 32 frames (2 × 4 × 4) with a hop of 64 samples give exactly OUT_BUFFER_SIZE = 2048
        // output samples. Changing Rep, osamp or datanum0 breaks that match.
        for (int j = 0; j < 2 * Rep * osamp; j++) {  // Rep = 4

            FrameNum--;

            if (FrameNum == 0) {

                NoteNum++;

                // The pattern has 48 steps, and Arabian and stroke are indexed by NoteNum 0..47.
                NoteNum %= 48 ;

                // alternate notes are played at half volume
                if (NoteNum % 2 == 0) {

                    volume = Volume / 10.0f;

                }else{

                    volume = Volume / 20.0f;

                }

                PitchFac = Sargam[Arabian[NoteNum]] * roboPitchFac;

                if (stroke[NoteNum] ==  0x01){

                    // A stroke restarts the guitar sample from its beginning.
                    ptrVoice = 0 ;
                    VolFac = 1.0f;

                }

                // A note lasts 64 frames of 64 samples, which is 4096 samples.
                FrameNum = FramePerBeat ;

            }else{
                PitchFac = Sargam[Arabian[NoteNum]] * roboPitchFac;
            }


            for (int i = 0; i < stepSize; i++) {

                // Incremented before use, so the first read index is 4 × PitchFac × guitarFac, not
                // 0.
                ptrVoice++;

                int pos;

                VolFac =(float) (VolFac * 0.9997 );

                // The read rate scales with pitch. Reads at or beyond index 400000 are skipped.
                int pos2 = (int)(ptrVoice*4*PitchFac*guitarFac);
                pos = j * stepSize+i ;

                // The output is interleaved stereo. The guitar for sample j × 64 + i goes into the
                // odd slot, which the mix reads back later.
                pos = pos*2 + 1 ;
                buffer[pos] = 0;
                if (pos2 < 400000)buffer[pos] += (short)(VolFac*volume* guitar[pos2] );

                // add the same sample one octave lower
                pos2 /= 2 ;

                if (pos2 < 400000)buffer[pos] += (short)(VolFac*volume* guitar[pos2] );

            }


            NewOffset = offset + CurStep;

            int i;

            for (i = 0; i < datanum0; i++) {

                // This reads Buffer from PlayedLength + CurStep up to 2239 samples past
                // PlayedLength, so the recorded voice must extend that far.
                dat[i] = Buffer[NewOffset + i] * Hamm0[i];
            }

            for (i = 0; i < datanum0; i++) {
                // The in-place butterflies below expect their input permuted through ReOrder0.
                c2[i] = dat[ReOrder0[i]];
                d2[i] = 0.0f;
            }


            // forward FFT
            halfsize = 1;

            while (halfsize < datanum0) {

                Acur = 0;
                Astep = datanum0 / (halfsize * 2);
                phaseR = 1.0f;
                phaseI = 0.0f;

                for (fftStep = 0; fftStep < halfsize; fftStep++) {

                    for (i = fftStep; i < datanum0; i += (halfsize * 2)) {
                        real = c2[halfsize + i];
                        img = d2[halfsize + i];
                        tempR = phaseR * real - phaseI * img;
                        tempI = phaseR * img + phaseI * real;
                        real = c2[i];
                        img = d2[i];
                        c2[halfsize + i] = real - tempR;
                        d2[halfsize + i] = img - tempI;
                        c2[i] = real + tempR;
                        d2[i] = img + tempI;
                    }

                    Acur += Astep;
                    Acur = Acur % datanum0;
                    phaseR = Cosine0[Acur];
                    // The forward pass negates Sine0 and the inverse pass uses +Sine0; that sign
                    // is the only difference between the two transforms. The modulo keeps Acur
                    // inside the 256-entry tables.
                    phaseI = -Sine0[Acur];
                }
                halfsize *= 2;
            }

            for (int i2 = 0; i2 < datanum0/2; i2++) {
                // Only the lower 128 bins are used and the upper half of e2/f2 stays zero before
                // the inverse transform, whose real part alone is kept. The factor 2 makes up for
                // the dropped mirrored half.
                Amp[i2] =(float)( 2.0 * Math.sqrt(c2[i2] * c2[i2] + d2[i2] * d2[i2]));

            }


            for (int k = 0; k < datanum0; k++) {

                e2[k] = 0;
                f2[k] = 0;
            }

            Arrays.fill(NewFreq, 0.0f);
            Arrays.fill(NewMag, 0.0f);

            // shift the spectrum bins by the pitch factor
            for (int k = BinGap; k < (datanum0 / 4); k += BinGap) {

                index = (short) (k * FreqFactor * PitchFac);

                // Only even source bins below 64 are used. Targets at or above 64 are dropped, and
                // every bin not written here stays silent.
                if (index < datanum0 / 4) {

                    NewMag[index] += Amp[index];

                    NewFreq[index] = k * FreqFactor * PitchFac / datanum0;

                }

            }


            for (int k = 0; k < datanum0/2; k++  ) {

                mag = NewMag[k];
                AssignedFreq = NewFreq[k];
                // AssignedFreq is in cycles per sample, and phaseStep is 2π × 64, so this adds the
                // radians advanced over one hop. For k = 2 and PitchFac = 1: 2 × 1.0465 / 256 ≈
                // 0.00818 cycles, or about 3.29 rad per hop.
                phase = SumPhase[k] + AssignedFreq * phaseStep;

                // wrap the accumulated phase into one turn
                phase = (float) (phase - (int) (phase * (1 / (2 * Math.PI))) * (2 * Math.PI));

                SumPhase[k] = phase;
                e2[k] = (float)(mag * Math.cos(phase));
                f2[k] = (float)(mag * Math.sin(phase));
            }


            for (i = 0; i < datanum0; i++) {
                c2[i] = e2[ReOrder0[i]];
                d2[i] = f2[ReOrder0[i]];
            }


            // inverse FFT
            halfsize = 1;

            while (halfsize < datanum0) {

                Acur = 0;
                Astep = datanum0 / (halfsize * 2);
                phaseR = 1.0f;
                phaseI = 0.0f;

                for (fftStep = 0; fftStep < halfsize; fftStep++) {

                    for (i = fftStep; i < datanum0; i += (halfsize * 2)) {
                        real = c2[halfsize + i];
                        img = d2[halfsize + i];
                        tempR = phaseR * real - phaseI * img;
                        tempI = phaseR * img + phaseI * real;
                        real = c2[i];
                        img = d2[i];
                        c2[halfsize + i] = real - tempR;
                        d2[halfsize + i] = img - tempI;
                        c2[i] = real + tempR;
                        d2[i] = img + tempI;
                    }

                    Acur += Astep;
                    Acur = Acur % datanum0;
                    phaseR = Cosine0[Acur];
                    phaseI = Sine0[Acur];
                }
                halfsize *= 2;
            }


            // overlap-add into the output accumulator
            for ( i = 0; i < datanum0; i++ ) {

                // Frames overlap by 192 samples. The last frame reaches index 1984 + 255 = 2239,
                // so everything past 2048 is a tail kept for the next call. The compound
                // assignment truncates each float term to int.
                pSaveBuffer2[CurStep+i] += amp_comp * PitchFac * c2[i] * Hamm0[i] ;

            }


            CurStep += stepSize;

        }


        for (int i = 0; i < OUT_BUFFER_SIZE ; i++) {
            // The guitar was written into the odd slots during the frame loop. Each slot is read
            // here before the same slot is overwritten with the mix, and both sources are halved.
            int data  = pSaveBuffer2[i]/2 + buffer[i*2+1]/2;


            EchoBuffer[putptr] = data;


            int j;

            // The echo ring wraps at 20000 although EchoBuffer holds 40000. A single wrap-around
            // add is enough only while EchoDelay ≤ 20000.
            j = putptr - EchoDelay;
            if (j < 0)j += 20000;


            // One-pole smoothing, 30 % new and 70 % previous. A mixed input held at 1000 with a
            // silent echo tap gives 270, 459, 591.
            data = (int)(0.3*(int) (0.9*data + 0.1* EchoBuffer[j]) + 0.7* Odata);


            // Stored before the Volume scaling, so the smoothing state does not depend on Volume.
            Odata = data;


            data *= Volume;

            // The limits are the 16-bit PCM range. Clippings counts every saturated sample.
            if (data > 32767){
                Clippings++;
                data = 32767;
            }

            if (data < -32768){
                Clippings++;
                data = -32768;
            }


            // Both stereo channels receive the same sample.
            buffer[(i * 2 + 1)] = buffer[(i * 2)] = (short) data;


            putptr++;

            if (putptr >= 20000) putptr = 0;

        }


        PlayedLength+=OUT_BUFFER_SIZE;


        // The tail is moved to the front and the old second half cleared. This has to come after
        // the output loop, which reads only the first 2048 entries.
        for (int i = 0; i < OUT_BUFFER_SIZE ; i++) {

            pSaveBuffer2[i] = pSaveBuffer2[OUT_BUFFER_SIZE + i];
        }
        Arrays.fill(pSaveBuffer2, OUT_BUFFER_SIZE, OUT_BUFFER_SIZE*2, 0);

    }


    /*
     * Pitch-shifts the recorded voice (phase vocoder) to follow the user's tune
     * and note durations, then applies echo, smoothing, volume and clipping to
     * fill the stereo output buffer.
     */
    public static void FillBufferYourTune() {

        int BinGap = 2;

        double  PitchFac = 1.0d;

        float volume = Volume / 20.0f;


        if (init == 0x01) {

            for (int i = 0; i < datanum0; i++) {
                SumPhase[i] = Cosine[i];
            }

            Odata = 0.0d;
            putptr = 0 ;
            NoteNum = -1;
            ptrVoice = 0 ;
            FrameNum = 0x01;
            duration = 0x01;

            // Computed only on reset. For example, iTempo 128 gives 180 frames per beat.
            FramePerBeatSynth = (short) (Guitar.iTempo * 180 / 128);

            init = 0x00;
        }


        offset = PlayedLength;


        osamp = 4;
        float amp_comp = 4.0f / (datanum0 * osamp);

        stepSize = datanum0 / osamp;
        phaseStep = (float) (2 * Math.PI * stepSize);


        NewOffset = offset;
        CurStep = 0;


        FreqFactor = (float) (0.5 * CONV_FAC * 3.0 / BinGap);

        for (int j = 0; j < 2 * Rep * osamp; j++) {  // Rep = 4

            FrameNum--;

            if (FrameNum == 0) {

                FrameNum = FramePerBeatSynth ;

                // duration counts the beats left in the current note. A stored Duration of 0 lasts
                // 256 beats, because the byte wraps before it reaches 0 again.
                duration--;

                if (duration == 0){

                    NoteNum++;
                    // Tune and Duration are indexed modulo MaxCells.
                    NoteNum %= MainActivity.MaxCells ;

                    PitchFac = ScaleFreq[MainActivity.Tune[NoteNum]]*roboPitchFac*MainActivity.transposeFacSynth; // playing tune

                    ptrVoice = 0 ;

                    duration = MainActivity.Duration[NoteNum];
                }

            }

            PitchFac = ScaleFreq[MainActivity.Tune[NoteNum]]*roboPitchFac*MainActivity.transposeFacSynth; // playing tune


                NewOffset = offset + CurStep;


                for (int i = 0; i < datanum0; i++) {

                    dat[i] = Buffer[NewOffset + i] * Hamm0[i];
                }

                int i ;

                for (i = 0; i < datanum0; i++) {
                    c2[i] = dat[ReOrder0[i]];
                    d2[i] = 0.0f;
                }


                // forward FFT
                halfsize = 1;

                while (halfsize < datanum0) {

                    Acur = 0;
                    Astep = datanum0 / (halfsize * 2);
                    phaseR = 1.0f;
                    phaseI = 0.0f;

                    for (fftStep = 0; fftStep < halfsize; fftStep++) {

                        for (i = fftStep; i < datanum0; i += (halfsize * 2)) {
                            real = c2[halfsize + i];
                            img = d2[halfsize + i];
                            tempR = phaseR * real - phaseI * img;
                            tempI = phaseR * img + phaseI * real;
                            real = c2[i];
                            img = d2[i];
                            c2[halfsize + i] = real - tempR;
                            d2[halfsize + i] = img - tempI;
                            c2[i] = real + tempR;
                            d2[i] = img + tempI;
                        }

                        Acur += Astep;
                        Acur = Acur % datanum0;
                        phaseR = Cosine0[Acur];
                        phaseI = -Sine0[Acur];
                    }
                    halfsize *= 2;
                }

            for (int i2 = 0; i2 < datanum0/2; i2++) {
                Amp[i2] =(float) ( 2.0 * Math.sqrt(c2[i2] * c2[i2] + d2[i2] * d2[i2]));

            }


            for (int k = 0; k < datanum0; k++) {

                    e2[k] = 0;
                    f2[k] = 0;
                }

                Arrays.fill(NewFreq, 0.0f);
                Arrays.fill(NewMag, 0.0f);

                // shift the spectrum bins by the pitch factor
                for (int k = BinGap; k < (datanum0 / 4); k += BinGap) {

                    index =(short)(k * FreqFactor * PitchFac );

                    if (index < datanum0 / 4) {

                        NewMag[index] += Amp[index];

                        NewFreq[index] = (float)(k * FreqFactor * PitchFac / datanum0);

                    }

                }


                for (int k = 0; k < datanum0/2; k++ ) {

                    mag = NewMag[k];
                    AssignedFreq = NewFreq[k];
                    phase = SumPhase[k] + AssignedFreq * phaseStep;

                    // wrap the accumulated phase into one turn
                    phase = (float) (phase - (int) (phase * (1 / (2 * Math.PI))) * (2 * Math.PI));

                    SumPhase[k] = phase;
                    e2[k] = (float)(mag * Math.cos(phase));
                    f2[k] = (float)(mag * Math.sin(phase));
                }


            for (i = 0; i < datanum0; i++) {
                c2[i] = e2[ReOrder0[i]];
                d2[i] = f2[ReOrder0[i]];
            }


            // inverse FFT
            halfsize = 1;

            while (halfsize < datanum0) {

                Acur = 0;
                Astep = datanum0 / (halfsize * 2);
                phaseR = 1.0f;
                phaseI = 0.0f;

                for (fftStep = 0; fftStep < halfsize; fftStep++) {

                    for (i = fftStep; i < datanum0; i += (halfsize * 2)) {
                        real = c2[halfsize + i];
                        img = d2[halfsize + i];
                        tempR = phaseR * real - phaseI * img;
                        tempI = phaseR * img + phaseI * real;
                        real = c2[i];
                        img = d2[i];
                        c2[halfsize + i] = real - tempR;
                        d2[halfsize + i] = img - tempI;
                        c2[i] = real + tempR;
                        d2[i] = img + tempI;
                    }

                    Acur += Astep;
                    Acur = Acur % datanum0;
                    phaseR = Cosine0[Acur];
                    phaseI = Sine0[Acur];
                }
                halfsize *= 2;
            }


            // overlap-add into the output accumulator
            for (i = 0; i < datanum0; i++) {

                pSaveBuffer2[CurStep+i] += c2[i] * amp_comp * PitchFac * Hamm0[i];

            }

            CurStep += stepSize;

        }


        for (int i = 0; i < OUT_BUFFER_SIZE ; i++) {
            int data  = pSaveBuffer2[i];


            EchoBuffer[putptr] = data;


            int j;

            j = putptr - EchoDelay;
            if (j < 0)j += 20000;


            // This is the same smoothing as the Arabian mix but with an echo weight of 0.2. There
            // is no guitar layer here, so the voice is not halved.
            data = (int)(0.3*(int) (0.8*data + 0.2* EchoBuffer[j]) + 0.7* Odata);


            Odata = data;


            data *= Volume;

            if (data > 32767){
                Clippings++;
                data = 32767;
            }

            if (data < -32768){
                Clippings++;
                data = -32768;
            }


            buffer[(i * 2 + 1)] = buffer[(i * 2)] = (short) data;


            putptr++;

            if (putptr >= 20000) putptr = 0;

        }


        PlayedLength+=OUT_BUFFER_SIZE;


        for (int i = 0; i < OUT_BUFFER_SIZE ; i++) {

            pSaveBuffer2[i] = pSaveBuffer2[OUT_BUFFER_SIZE + i];
        }
        Arrays.fill(pSaveBuffer2, OUT_BUFFER_SIZE, OUT_BUFFER_SIZE*2, 0);

    }

    public static void FillBufferMarkedNotes()
    {
        double PitchFac;
        short BinGap = 2;
        float K = Volume / 20f;
        int i, j, k;

        // Setting init to 1 resets the phase accumulators, smoothing state, echo position and note
        // index before this block.
        if (init == 1)
        {
            for (i = 0; i < datanum0; i++)
                SumPhase[i] = Cosine[i];
            Odata = 0;
            putptr = 0;
            NoteNum = 0;
            init = 0;
        }

        offset = PlayedLength;

        // Overrides the declared 8; stepSize, mult and the frame count all depend on this value.
        osamp = 4;

        // mult = 4/(256*4) = 1/256.
        float mult = 4 / ((float) (datanum0 * osamp));

        stepSize = datanum0 / osamp;

        phaseStep = (float) (2 * Math.PI * stepSize);

        NewOffset = offset;

        CurStep = 0;

        FreqFactor = (float) ((0.5 * CONV_FAC * 3) / BinGap);

        // 32 frames of 256 samples at a hop of 64 (256/4) produce exactly OUT_BUFFER_SIZE = 2048
        // new samples. The last frame reaches 1984+255 = 2239, so it spills into the second half
        // of pSaveBuffer2 for the next call.
        for (j = 0; j < Rep * 2 * osamp; j++)
        {
            // determine if we should advance the note, scan for a change.

            int ScreenPos = (PlayedLength+stepSize*j)*MainActivity.ImageWidth/RecordLength;

            ScreenPos = (MainActivity.ImageWidth-1<ScreenPos)?(MainActivity.ImageWidth-1):ScreenPos;

            if((ScreenPos>MainActivity.NotePos[NoteNum])&&(NoteNum<MainActivity.NumMarks))
            {
                NoteNum++;

                PitchFac = ScaleFreq[MainActivity.Tune[NoteNum]] * roboPitchFac*MainActivity.transposeFacSynth;
            }
            else
            {
                PitchFac = ScaleFreq[MainActivity.Tune[NoteNum]] * roboPitchFac*MainActivity.transposeFacSynth;
            }

            NewOffset = offset + CurStep;

            for (i = 0; i < datanum0; i++)
            {
                dat[i] = Buffer[NewOffset + i] * Hamm0[i];
            }
            for (i = 0; i < datanum0; i++)
            {
                c2[i] = dat[ReOrder0[i]];
                d2[i] = 0;
            }

            for (halfsize = 1; halfsize < datanum0; halfsize *= 2)
            {
                Acur = 0;
                Astep = (datanum0) / (2*halfsize);

                phaseR = 1;
                phaseI = 0;

                for (fftStep = 0; fftStep < halfsize; fftStep++)
                {
                    for (i = fftStep; i < datanum0; i += (2*halfsize))
                    {
                        real = c2[i + halfsize];
                        img = d2[i + halfsize];

                        tempR = phaseR * real - phaseI * img;
                        tempI = phaseR * img + phaseI * real;
                        real = c2[i];
                        img = d2[i];
                        c2[i + halfsize] = real - tempR;
                        d2[i + halfsize] = img - tempI;
                        c2[i] = real + tempR;
                        d2[i] = img + tempI;
                    }
                    // Acur steps through the 256-entry tables by 256/(2*halfsize); halfsize 1
                    // gives 128. This forward pass negates the sine, and the inverse pass below
                    // uses +Sine0.
                    Acur += Astep;
                    Acur = Acur % datanum0;
                    phaseR = Cosine0[Acur];
                    phaseI = (float) -Sine0[Acur];
                }
            }

            for (i = 0; i < datanum0 / 2; i++)
            {
                Amp[i] = (float) (2.0 * Math.sqrt(c2[i] * c2[i] + d2[i] * d2[i]));
            }

            for (i = 0; i < datanum0; i++)
            {
                e2[i] = 0;
                f2[i] = 0;
            }
            Arrays.fill(NewFreq,0);
            Arrays.fill(NewMag,0);

            for (k = BinGap; k < datanum0 / 4  ; k+=BinGap)
            {
                // Each even bin k moves to bin k*FreqFactor*PitchFac. FreqFactor is
                // 0.5*1.3953*3/2, about 1.046, so with PitchFac 1, k = 10 gives 10.46 and lands on
                // bin 10. Targets at 64 or above are dropped.
                index = (short) (k * FreqFactor * PitchFac);

                if (index < datanum0 / 4)
                {
                    NewMag[index] += Amp[index];

                    // The frequency is in cycles per sample. Multiplied by phaseStep (2*PI*64), it
                    // gives the phase advance over one hop.
                    NewFreq[index] = (float) (k * FreqFactor * PitchFac / datanum0);
                }
            }

            for (k = 0; k < datanum0 / 2; k++)
            {
                mag = NewMag[k];
                AssignedFreq = NewFreq[k];
                phase = SumPhase[k] + AssignedFreq * phaseStep;

                // The int cast truncates toward zero. A positive phase ends up in [0, 2*PI) and a
                // negative one in (-2*PI, 0].
                phase = (float) ((phase) - 2*Math.PI*(int)(phase * (1 / (2 * Math.PI))));// wrap phase using the reciprocal of 2*PI

                SumPhase[k] = phase;
                e2[k] = (float) (mag * Math.cos(phase));
                f2[k] = (float) (mag * Math.sin(phase));
            }

            for (i = 0; i < datanum0; i++)
            {
                c2[i] = e2[ReOrder0[i]];
                d2[i] = f2[ReOrder0[i]];
            }

            for (halfsize = 1; halfsize < datanum0; halfsize *= 2)
            {
                Acur = 0;
                Astep = datanum0 / (2*halfsize) ;

                phaseR = 1;
                phaseI = 0;

                for (fftStep = 0; fftStep < halfsize; fftStep++)
                {
                    for (i = fftStep; i < datanum0; i += (2*halfsize))

                    {
                        real = c2[i + halfsize];
                        img = d2[i + halfsize];

                        tempR = phaseR * real - phaseI * img;
                        tempI = phaseR * img + phaseI * real;
                        real = c2[i];
                        img = d2[i];
                        c2[i + halfsize] = real - tempR;
                        d2[i + halfsize] = img - tempI;
                        c2[i] = real + tempR;
                        d2[i] = img + tempI;
                    }
                    Acur += Astep;
                    Acur = Acur % datanum0;
                    phaseR = Cosine0[Acur];
                    phaseI = Sine0[Acur];
                }
            }

            for (i = 0; i < datanum0; i++)
            {
                // The compound assignment narrows each float sum to int.
                pSaveBuffer2[i + CurStep] += c2[i] * mult * PitchFac*Hamm0[i];
            }
            CurStep += stepSize;
        }

        for (i = 0; i < OUT_BUFFER_SIZE; i++)
        {
            int data = pSaveBuffer2[i];

            // The dry sample is stored before mixing, so the echo is a single 3000-sample repeat
            // with no feedback. The ring wraps at 20000 although EchoBuffer holds 40000.
            EchoBuffer[putptr] = data;

            int pos = (putptr - EchoDelay);

            if (pos < 0) {
                pos += 20000;
            }

            data = (int) (0.2 * EchoBuffer[pos] + 0.8 * data);

            // One-pole smoothing. Odata carries the last value before volume scaling across calls.
            data = (int) (0.3 * data + 0.7 * (Odata));

            Odata = data;

            data = (int) (data * Volume);

            if (data > 32767)
            {
                data = 32767;

                Clippings += 1;
            }

            if (data < -32768)
            {
                data = -32768;

                Clippings += 1;
            }

            // The same sample fills both slots of an interleaved pair.
            buffer[i * 2 + 1] = buffer[i * 2] = (short) data;

            putptr += 1;

            if (putptr >= 20000)
            {
                putptr = 0;
            }
        }

        PlayedLength += OUT_BUFFER_SIZE;

        // Overlap-add carry: the tail written past 2048 becomes the start of the next block, and
        // the second half is zeroed before it is summed into again.
        for (i = 0; i < OUT_BUFFER_SIZE; i++)//  physically move the data

        {
            pSaveBuffer2[i] = pSaveBuffer2[i + OUT_BUFFER_SIZE];
        }

        Arrays.fill(pSaveBuffer2, OUT_BUFFER_SIZE, OUT_BUFFER_SIZE*2, 0);

    }
    /**
     * Converts bin numbers to cycles per sample, 1/512.
     */
    //Normalized frequency increment of each bin
    /**
     * Overwritten with 1/datanum2 on every pitch call.
     */
    static float LeastCount = 1.0F / datanum;
    // store phase difference between frames
    static float phaseDif;
  static float sgn;

  static int UserParam1 = 500;
  static int UserParam2 = 500;
  static int UserParam3 = 500;
  static int UserParam4 = 2;
  static byte ReverbDelay = 4;
  static int piNum;


  static float[] Env = new float[datanum3 * 2];

  /**
   * Produces one block of OUT_BUFFER_SIZE stereo samples from Buffer starting at PlayedLength,
   * then advances PlayedLength. opt picks the preset; any value outside 0..12 gets the neutral
   * 1000/1000 settings.
   */
  public static void FillBufferNasal(int opt) {

    int UserFreqFac = 1;
    byte interpol = 0;
    int tempFreq;
    float DecayIndex;
    float MagFac;
    float clarity = 0.9F;
    int TotBinLim;

    // Recomputed in case datanum changed; the bin-to-frequency scaling depends on it.
    LeastCount = 1.0F / datanum;
    int Ratio1;
    int Ratio2;

    int LBin;
    int UBin;

    if (opt == 0) {
      Ratio1 = 1200;
      Ratio2 = 850;
      FreqFactor = 1.1F * UserFreqFac;
      DecayIndex = 0.9F;
      MagFac = 16F;
      TotBinLim = datanum / 4;
      tempFreq = ResoFreq * 7 / 4;
    } else {
      if (opt == 1) {
        Ratio1 = 650;
        Ratio2 = 1200;
        FreqFactor = 1F * UserFreqFac;
        MagFac = 8F;
        DecayIndex = 0.9F;
        TotBinLim = datanum / 4;
        tempFreq = ResoFreq * 3 / 2;
      } else {
        if (opt == 2) {
          Ratio1 = 800;
          Ratio2 = 800;
          FreqFactor = 1.8F;
          MagFac = 3F;
          DecayIndex = 0.9F;
          tempFreq = ResoFreq * 2 / 3;
          TotBinLim = datanum / 4;
        } else {
          if (opt == 3) {
            Ratio1 = 3200;
            Ratio2 = 3200;
            FreqFactor = 0.25F;
            MagFac = 8F;
            DecayIndex = 0.75F;
            TotBinLim = datanum / 4;
            tempFreq = ResoFreq * 3 / 2;
          } else {
            if (opt == 4) {
              Ratio1 = 1600;
              Ratio2 = 1600;
              FreqFactor = 0.5F;
              MagFac = 8F;
              DecayIndex = 0.9F;
              TotBinLim = datanum / 4;
              tempFreq = ResoFreq * 7 / 4;
            } else {
              if (opt == 5) {
                Ratio1 = 500;
                Ratio2 = 500;
                FreqFactor = 2F;
                MagFac = 4F;
                DecayIndex = 1F;
                TotBinLim = datanum / 4;
                tempFreq = ResoFreq;
              } else {
                if (opt == 6) {
                  Ratio1 = 5000;
                  Ratio2 = 5000;
                  FreqFactor = 0.125F;
                  MagFac = 0.5F;
                  DecayIndex = 1F;
                  TotBinLim = datanum / 4;
                  tempFreq = ResoFreq;
                } else {
                  if (opt == 7) {
                    Ratio1 = 1200;
                    Ratio2 = 1200;
                    FreqFactor = 0.7F;
                    MagFac = 8F;
                    DecayIndex = 0.9F;
                    TotBinLim = datanum / 4;
                    tempFreq = ResoFreq * 7 / 4;
                  } else {
                    if (opt == 8) {
                      Ratio1 = 700;
                      Ratio2 = 700;
                      FreqFactor = 2F;
                      MagFac = 3F;
                      DecayIndex = 0.975F;
                      TotBinLim = datanum / 4;
                      tempFreq = ResoFreq * 2 / 3;
                    } else {
                      if (opt == 9) {
                        Ratio1 = 900;
                        Ratio2 = 1200;
                        FreqFactor = 1F * UserFreqFac;
                        DecayIndex = 0.9F;
                        MagFac = 4F;
                        TotBinLim = datanum / 4;
                        tempFreq = ResoFreq * 2 / 3;
                      } else {
                        if (opt == 10 || opt == 11) {
                          // At the default UserParam values of 500, both ratios and FreqFactor
                          // come to 1.0.
                          Ratio1 = 500 + UserParam1;
                          Ratio2 = 500 + UserParam2;
                          FreqFactor = 0.5F + UserParam3 / 1000F;
                          MagFac = 8F;
                          DecayIndex = 0.9F;
                          TotBinLim = datanum / 4;
                          tempFreq = ResoFreq;
                        } else {
                          if (opt == 12) {
                            Ratio1 = 1000;
                            Ratio2 = 1000;
                            FreqFactor = 1.4F;
                            MagFac = 2F;
                            DecayIndex = 0.9F;
                            TotBinLim = datanum / 4;
                            tempFreq = ResoFreq * 2 / 3;
                          } else {
                            Ratio1 = 1000;
                            Ratio2 = 1000;
                            FreqFactor = 1F;
                            MagFac = 4F;
                            DecayIndex = 0.9F;
                            TotBinLim = datanum / 4;
                            tempFreq = ResoFreq;
                          }
                        }
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
    if (opt == 0) {
      LBin = 24;
      UBin = 33;
    } else {
      LBin = 33;
      UBin = 33;
    }
    // Caps the resonance at 3000 Hz, below the 8000 Hz Nyquist limit at 16000 Hz.
    if (tempFreq > 3000) tempFreq = 3000;
    // Coefficients, filters and putptr are set only when init is 1. Later calls reuse them and
    // keep the filter and echo history.
    if (init == 1) {
      // Initialise resonance
      double Omega = 2 * Math.PI / SampleRate;
      // Two-pole resonator y = c0*x + c1*y1 - c2*y2, with pole radius clarity and angle
      // Omega*tempFreq. For opt 0 with ResoFreq 1500, tempFreq is 2625 Hz.
      Coeff[0] = 1.5 * (1 - clarity) * Math.sqrt(1 + clarity * clarity - 2.0 * clarity * Math.cos(2.0 * Omega * tempFreq));
      Coeff[1] = 2.0 * clarity * Math.cos(Omega * tempFreq);
      Coeff[2] = clarity * clarity;


      if (opt == 3 || opt == 4 || opt == 7) FftFilters(5);
      else {
        if (opt == 1 || opt == 6) FftFilters(6);
        else if (opt == 10 || opt == 11) FftFilters(UserParam4);
        else FftFilters(2);
      }

      putptr = 0;
      init = 0;
    }
    float Fac1 = Ratio1 / 1000F;
    float Fac2 = Ratio2 / 1000F;
    if (interpol == 1) {
      Fac1 = 1.0F / Fac1;
      Fac2 = 1.0F / Fac2;
    }
    int offset = PlayedLength;
    int iLaps = Rep;
    // Reset each call because stepSize, omega and mult all derive from it.
    osamp = 8;

    omega = (float) (2 * Math.PI / osamp);
    float in_omega = 1.0F / omega;
    stepSize = datanum / osamp;
    // AssignedFreq is in cycles per sample, so times 2pi*64 it becomes the phase advance per hop.
    phaseStep = (float) (2 * Math.PI * stepSize);
    // For MagFac 16 this is 64/4096 = 1/64.
    float mult = 4F * MagFac / (osamp * datanum);
    CurStep = 0;

    // Rep * osamp = 32 frames, each 64 samples apart, cover exactly 2048 = OUT_BUFFER_SIZE input
    // samples per call. The frames reach up to index 31*64+511 = 2495, so Buffer must hold
    // PlayedLength + 2495 samples.
    for (int j = 0; j < iLaps * osamp; j++) {
      NewOffset = CurStep + offset;


      // Do the hamming window part
      for (int i = 0; i < datanum; i++)
        dat[i] = Buffer[NewOffset + i] * Hamm[i];

      for (int i = 0; i < datanum; i++) {
        c2[i] = dat[ReOrder[i]];
        d2[i] = 0;
      }

      for (halfsize = 1; halfsize < datanum; halfsize *= 2) {
        Acur = 0;
        Astep = datanum / (halfsize * 2);
        phaseR = 1;
        phaseI = 0;

        for (fftStep = 0; fftStep < halfsize; fftStep++) {
          for (int i = fftStep; i < datanum; i += halfsize * 2) {

            real = c2[halfsize + i];
            img = d2[halfsize + i];
            tempR = phaseR * real - phaseI * img;
            tempI = phaseR * img + phaseI * real;
            real = c2[i];
            img = d2[i];

            c2[halfsize + i] = real - tempR;
            d2[halfsize + i] = img - tempI;
            c2[i] = real + tempR;
            d2[i] = img + tempI;
          }


          Acur = (Acur + Astep) % datanum;
          phaseR = Cosine[Acur];
          phaseI = -Sine[Acur];
        }

      }

      for (int i = 0; i < datanum; i++) {
        e2[i] = 0;
        f2[i] = 0;
      }

      for (int i = 1; i < datanum / 2; i++) {
        real = c2[i];
        img = d2[i];

        // Doubled because only the positive bins 1..255 are analysed and resynthesised.
        mag = (float) (2 * Math.sqrt(real * real + img * img));
        if (img > 0.0) sgn = 1.0F;
        else sgn = -1.0F;

        if (img == 0.0) phase = 0;
        else if (real == 0) phase = (float) (sgn * Math.PI / 2);
        else phase = (float) Math.atan2(img, real);

        phaseDif = phase - LastPhase[i];
        LastPhase[i] = phase;
        // Removes the phase advance expected for bin i over one hop, i*2pi/8. For example, bin 3
        // expects 3pi/4.
        phaseDif = (float) (phaseDif - (double) i * omega);

        // wrap the phase difference into [-pi, pi]
        int piNum = (int) (phaseDif / Math.PI);
        if (piNum >= 0) piNum += (piNum & 1);
        else piNum -= (piNum & 1);

        phaseDif -= Math.PI * piNum;
        OrigMag[i] = mag;
        // The true frequency in bins is i plus the deviation over omega. Multiplying by LeastCount
        // (1/512) turns it into cycles per sample.
        float fTemp = (float) (i + phaseDif * in_omega);
        OrigFreq[i] = fTemp * LeastCount;
      }

      float SlopeEnv;
      peakNum = 0;


      for (int i = 1; i < datanum / 2 - 1; i++) {
        if ((OrigMag[i] > OrigMag[i - 1]) && (OrigMag[i] > OrigMag[i + 1])) {
          // oldPeak keeps the original bin for magnitude lookup, while peak is moved below.
          oldPeak[peakNum] = i;
          peak[peakNum++] = i;
        }
      }
      float tempFac = 1F;
      for (int i = 0; i < peakNum; i++) {
        // The k-th peak is scaled by DecayIndex^k, and the first peak is scaled as well. At 0.9
        // the third peak keeps 0.729.
        tempFac *= DecayIndex;
        OrigMag[peak[i]] *= tempFac;
      }
      // Apply the ratio and move bins
      for (int i = 0; i < peakNum; i++) {
        // The compound assignment truncates back to int. For opt 0, Fac1 = 1.2 moves bin 20 to 24.
        // For opt 0, bins 24..32 stay put; for every other opt, LBin equals UBin, so every peak is
        // moved.
        if (peak[i] < LBin) peak[i] *= Fac1;
        else if (peak[i] >= UBin) peak[i] *= Fac2;
      }


      for (int i = 0; i < datanum / 2; i++)
        Env[i] = 0;
      // Do the Envelope
      int index = 0;
      Env[index] = 0;

      for (int i = 0; i < peakNum; i++) {
        int localMax = peak[i];
        // Skipping equal positions avoids dividing by zero in the slope.
        if (localMax != index) {
          SlopeEnv = (OrigMag[oldPeak[i]] - Env[index]) / (localMax - index);
          for (int l = 1; l <= localMax - index; l++)
            Env[index + l] = Env[index] + l * SlopeEnv;
        }
        index = (short) localMax;
        Env[index] = OrigMag[oldPeak[i]];
      }

      Arrays.fill(NewMag, 0F);
      Arrays.fill(NewFreq, 0F);


      for (int i = 0; i < peakNum; i++) {
        int fPos = oldPeak[i];
        float fPos2 = fPos * FreqFactor;

        index = (short) fPos2;
        float rem = fPos2 - index;

        // index < TotBinLim (128) keeps index + 1 inside Env for the interpolation.
        if ((index < TotBinLim) && (OrigFreq[fPos] * FreqFactor < TotBinLim)) {

          {
            NewFreq[index] = OrigFreq[fPos] * FreqFactor;
            // These presets add the envelope at the original bin, so peaks landing on one bin sum.
            // The others overwrite it with the envelope interpolated at the new position.
            if (opt > 1 && opt != 9 && opt != 11)
              NewMag[index] += Env[fPos];
            else NewMag[index] = Env[index] + (Env[index + 1] - Env[index]) * rem;
          }

        }
      }


      for (int i = 0; i < 256; i++) {
        // Bins below 512 are zeroed before the band gains apply.
        if (NewMag[i] < 256 * 2) NewMag[i] = 0;
      }

      // fC has 128 entries, each covering two bins, for 256 bins in all; 50 is unit gain.
      for (int i = 0; i < 128; i++) { // scale each pair of bins by its band gain
        NewMag[2 * i] *= fC[i] / 50.0;
        NewMag[2 * i + 1] *= fC[i] / 50.0;
      }


      for (int i = 0; i <= datanum / 2; i++) {
        mag = NewMag[i];
        AssignedFreq = NewFreq[i];

        SumPhase[i] += AssignedFreq * phaseStep;
        phase = SumPhase[i];
        // wrap the accumulated phase into [-pi, pi]
        int piNum = (int) (phase / Math.PI);
        if (piNum >= 0) piNum += (piNum & 1);
        else piNum -= (piNum & 1);

        phase -= Math.PI * piNum;
        SumPhase[i] = phase;

        e2[i] = (float) (mag * Math.cos(phase));
        f2[i] = (float) (mag * Math.sin(phase));
      }

      for (int i = 0; i < datanum; i++) {
        c2[i] = e2[ReOrder[i]];
        d2[i] = f2[ReOrder[i]];
      }

      for (halfsize = 1; halfsize < datanum; halfsize *= 2) {
        Acur = 0;
        Astep = datanum / (halfsize * 2);
        phaseR = 1F;
        phaseI = 0;

        for (fftStep = 0; fftStep < halfsize; fftStep++) {
          for (int i = fftStep; i < datanum; i += halfsize * 2) {

            real = c2[halfsize + i];
            img = d2[halfsize + i];
            tempR = phaseR * real - phaseI * img;
            tempI = phaseR * img + phaseI * real;
            real = c2[i];
            img = d2[i];

            c2[halfsize + i] = real - tempR;
            d2[halfsize + i] = img - tempI;
            c2[i] = real + tempR;
            d2[i] = img + tempI;
          }

          Acur = (Acur + Astep) % datanum;
          phaseR = Cosine[Acur];
          // Only the sign of the sine term differs from the forward pass, which makes this the
          // inverse transform. There is no 1/N here; mult carries the scale.
          phaseI = Sine[Acur];
        }
      }

      for (int i = 0; i < datanum; i++) pSaveBuffer2[CurStep + i] += (int) (c2[i] * Hamm[i] * mult);
      CurStep += stepSize;

    }

    for (int i = 0; i < OUT_BUFFER_SIZE; ++i) {
      double d = pSaveBuffer2[i];
      // One-pole low-pass whose state Odata carries over between calls.
      d = (int) (0.2 * d + 0.8 * Odata);
      Odata = d;
      pSaveBuffer2[i] = (int) Odata;
    }

    int d;
    for (int i = 0; i < OUT_BUFFER_SIZE; ++i) {
      d = pSaveBuffer2[i];
      d = (int) (Coeff[0] * d + Coeff[1] * dataOld - Coeff[2] * dataPre);
      dataPre = dataOld;
      dataOld = d;
      EchoBuffer[putptr] = d;
      // ReverbDelay 4 gives 1600 samples, which is 0.1 s at 16000 Hz. The ring uses the first
      // 20000 entries, so this value and the wrap below must agree.
      int pos = putptr - ReverbDelay * 400;
      if (pos < 0) pos += 20000;
      d = (int) (0.9 * d + 0.1 * EchoBuffer[pos]);

      d = (int) (Volume * d);


      if (d > 32767) {
        Clippings++;
        d = 32767;
      }
      if (d < -32768) {
        Clippings++;
        d = -32768;
      }

      // Mono output is written to both interleaved channels, which is why buffer is twice
      // OUT_BUFFER_SIZE.
      buffer[2 * i] = buffer[2 * i + 1] = (short) d;
      putptr++;
      if (putptr >= 20000) putptr = 0;
    }

    PlayedLength += OUT_BUFFER_SIZE;


    // Moves the overlap tail from frames that ran past 2048 to the front. The cleared upper part
    // lets the next call's overlap-add start from zero.
    for (int i = 0; i < OUT_BUFFER_SIZE; i++)
      pSaveBuffer2[i] = pSaveBuffer2[OUT_BUFFER_SIZE + i];
    Arrays.fill(pSaveBuffer2, OUT_BUFFER_SIZE, OUT_BUFFER_SIZE * 2, 0);
  }
    static byte Hoarseness = 0;


    //Main processing function
    public static void FillBufferTract() {
            //scale factors map image coordinates to spectrum bins
            // Spreads image width and height over datanum/4 = 128 bins.
            float ScaleX = datanum / (4.f * MainActivity.ImageWidth);
            float ScaleY = datanum / (4.f * MainActivity.ImageHeight);
            float VolFac = 1;
            float ExpFac = 1;
            float Decay = 0.9f; //Pole radius of the resonance filter
            float PitchFac; //Pitch factor derived from UserPitch (currently unused)
            int TempReso = ResoFreq;
            if (UserPitch <= 50)
                PitchFac = (float) (UserPitch) / 200 + 0.75f;
            else
                PitchFac = (float) (UserPitch - 50) / 200 + 1.f;
            // Keeps the resonance at or below 3000 Hz, under the 8000 Hz Nyquist limit at the
            // default rate.
            TempReso = Math.min(3000, TempReso);


            //Initialization (only when requested)
            if(init == 1) {
                double Factor = 2.0 * Math.PI / SampleRate;
                // Two-pole resonator y = g*x + 2r*cos(w0)*y1 - r^2*y2 with r = Decay. For 1500 Hz
                // at 16000 Hz: w0 = 0.589 rad, Coeff[1] = 1.496, Coeff[2] = 0.81, Coeff[0] about
                // 0.159.
                Coeff[0] = 1.5 * (1 - Decay) * Math.sqrt(1 + Decay * Decay - 2.f * Decay * Math.cos(2.0 * Factor * TempReso));
                Coeff[1] = 2.f * Decay * Math.cos(TempReso * Factor);
                Coeff[2] = Decay * Decay;
                FftFilters(2);
                putptr = 0;
                init = 0;
            }
            int offset = PlayedLength;

            osamp = 8;
            omega = (float)(2.0f * Math.PI / osamp);
            float in_omega = 1.f/omega; // 1/omega
            stepSize = datanum/osamp;
            phaseStep = (float)(2.0f * Math.PI * (float) stepSize);
            // Normalises the overlap-add of osamp windowed frames of datanum points: 4/(8*512).
            float VolNorm = 4 * VolFac / (osamp * datanum );

            CurStep = 0;
            // Rep*osamp = 32 frames per call, each hopping stepSize = 64 samples, so one call
            // covers 32*64 = 2048 samples, exactly OUT_BUFFER_SIZE; the last frame writes up to
            // index 1984+511 = 2495 of pSaveBuffer2.
            for (int Stepnum = 0; Stepnum < Rep * osamp; Stepnum++) {
                // Maps the frame's playback position to an image column, so RecordLength must be
                // nonzero. Example: width 400, position 8000 of 16000 gives column 200.
                int TempPitchNum = (MainActivity.ImageWidth * (PlayedLength + (int) (stepSize * Stepnum) )) / RecordLength;
                // Frames past the end of the recording reuse the last column.
                TempPitchNum = Math.min(TempPitchNum, MainActivity.ImageWidth - 1);
                // A pitch curve at mid-height gives 1, at the top row 1.5, at the bottom row 0.5.
                float TempPitchFac = (float) 1 + 0.5f * (float) (MainActivity.ImageHeight / 2 - MainActivity.TempPitch[TempPitchNum]) / MainActivity.ImageHeight;
                // A volume curve at row 0 gives 2, at the bottom row 0; the pitch factor then
                // scales it too.
                float IntensityFac = (float) 2 * (float) (MainActivity.ImageHeight - MainActivity.TempVolume[TempPitchNum]) / (MainActivity.ImageHeight);
                IntensityFac = IntensityFac * TempPitchFac;
                float tempVolNorm = VolNorm * IntensityFac;
                NewOffset = CurStep + offset;

                //Apply window function and read in buffer data
                for (int Sampnum = 0; Sampnum < datanum; Sampnum++) {
                    // Reads Buffer up to index PlayedLength + 1984 + 511, which must stay below
                    // its 1200000 entries.
                    dat[Sampnum] = (float) Buffer[NewOffset + Sampnum] * Hamm[Sampnum];

                }
                //reorder real data
                for (int Sampnum = 0; Sampnum < datanum; Sampnum++) {
                    c2[Sampnum] = dat[ReOrder[Sampnum]];
                    d2[Sampnum] = 0;
                }

                // fft transformation

                for (halfsize = 1; halfsize < datanum; halfsize = halfsize * 2) {
                    Acur = 0;
                    // Twiddle index stride: 256 in the first stage, halving down to 1 in the last;
                    // Acur wraps modulo datanum.
                    Astep = datanum / (halfsize * 2);
                    phaseR = 1;
                    phaseI = 0;

                    for (fftStep = 0; fftStep < halfsize; fftStep++) //complex multiplication
                    {
                        for (int i = fftStep; i < datanum; i = i + halfsize * 2) {
                            real = c2[halfsize + i];
                            img = d2[halfsize + i];
                            tempR = phaseR * real - phaseI * img;
                            tempI = phaseR * img + phaseI * real;
                            real = c2[i];
                            img = d2[i];
                            c2[halfsize + i] = real - tempR;
                            d2[halfsize + i] = img - tempI;
                            c2[i] = real + tempR;
                            d2[i] = img + tempI;

                        }
                        Acur = (Acur + Astep) % (datanum);
                        phaseR = Cosine[Acur];
                        // The twiddle sine is negated for the forward transform; the inverse loop
                        // uses it with positive sign.
                        phaseI = -Sine[Acur];
                    }
                }

                //spectral transformation of the spectrum

                for( int Sampnum = 0 ; Sampnum < datanum ; Sampnum++)
                {
                    e2[Sampnum] = 0;
                    f2[Sampnum] = 0;
                }

                for( int Sampnum = 1 ; Sampnum < datanum/2 ; Sampnum++)
                {
                    real = c2[Sampnum];
                    img = d2[Sampnum];

                    // Doubled because only the positive-frequency half of the spectrum is used.
                    mag = (float) (2.0f*Math.sqrt( real*real + img*img));
                    if( img > 0.0f) sgn = 1; else sgn = -1;
                    // An exactly zero imaginary part yields phase 0 whatever the sign of the real
                    // part.
                    if (img == 0) {
                        phase = 0;
                    }
                    else { if (real == 0)
                        phase = (float) (sgn * Math.PI / 2.0);
                    else
                        phase = (float) Math.atan2(img, real);
                    }
                    phaseDif = phase - LastPhase[Sampnum];
                    // LastPhase is static, so each bin's difference is always taken against its
                    // previous frame, even across calls.
                    LastPhase[Sampnum] = phase;

                    // Removes the advance expected for bin Sampnum over one hop,
                    // Sampnum*2pi/osamp, leaving only the deviation from the bin centre.
                    phaseDif = (float) (phaseDif - (double) Sampnum * omega);

                    int piNum = (int) (phaseDif/Math.PI);    //phase wrapping to +- pi
                    // piNum is rounded away from zero to an even count, so the subtraction removes
                    // whole turns of 2pi. Example: 4 rad gives 4/pi = 1.27, int 1, rounded to 2,
                    // leaving 4 - 2pi = -2.28.
                    if(piNum < 0) piNum = piNum - (piNum&1);
                    else piNum = piNum + (piNum&1);

                    phaseDif = (float) (phaseDif - Math.PI * piNum);

                    OrigMag[Sampnum] = mag;
                    // Frequency in cycles per sample. Example: bin 10 with a deviation of pi/8
                    // adds 0.5 bin, giving 10.5/512 = 0.0205, about 328 Hz at 16000 Hz.
                    OrigFreq[Sampnum] = ((float) (Sampnum) + phaseDif* in_omega) * LeastCount;
                }


                //Peak search
                peakNum = 0;
                // Only strict local maxima count, so plateaus give no peak; bins 0 and 255 are
                // never tested, keeping both neighbours in range.
                for( int Sampnum = 1 ; Sampnum < datanum/2 - 1 ; Sampnum++)
                {
                    if(OrigMag[Sampnum] > OrigMag[Sampnum-1] && OrigMag[Sampnum] > OrigMag[Sampnum +1])
                    {
                        oldPeak[peakNum]=Sampnum;
                        peak[peakNum++]=Sampnum;
                    }

                }

                //scale peak magnitudes
                float ft=1.f;
                for( int Sampnum = 0 ; Sampnum < peakNum ; Sampnum++) {
                    // Peak n is scaled by ExpFac to the power n+1; with ExpFac 1 magnitudes are
                    // unchanged.
                    ft = ft * ExpFac;
                    OrigMag[peak[Sampnum]] = OrigMag[peak[Sampnum]] * ft;

                }
                //Build the spectral envelope from the whisper curve
                for( int i = 0 ; i < (MainActivity.ImageWidth) ; i++){
                    int Index1 = (int)((float)(i)*ScaleX);
                    Index1 = Math.max(0,Math.min(datanum/4, Index1));
                    int Index2 = (int)((float)(MainActivity.ImageHeight - MainActivity.TempWhisper[i])*ScaleY);
                    Index2 = Math.max(0,Math.min(datanum/4, Index2));
                    // The Env bin comes from the column, its magnitude from the bin given by the
                    // whisper row; both clamp to 0..128, and when several columns hit one bin the
                    // last one wins.
                    Env[Index1] = OrigMag[Index2];
                }
                // Starts at bin 128, which also clears any value the clamp placed there.
                for( int i = datanum/4 ; i < datanum/2 ; i++){
                    Env[i] = 0;
                }

                //Clear the new spectrum
                Arrays.fill(NewMag, 0);
                Arrays.fill(NewFreq, 0);

                //Place each peak's frequency with the envelope magnitude
                for( int i = 0 ; i < peakNum ; i++)
                {
                    float scaling = 1.f;
                    int Index = oldPeak[i];
                    float find = Index;
                    int findex = (short)(int) find;
                    find = find - findex;
                    // Only peaks below bin 128 (4000 Hz at 16000 Hz) are resynthesised; all other
                    // bins stay silent.
                    if (findex < datanum/4) {
                        if (OrigFreq[Index] * scaling < datanum / 4) {
                            NewFreq[findex] = OrigFreq[Index] * scaling;
                            NewMag[findex] = Env[findex];
                        }
                    }
                }

                //hoarseness (breathiness) simulation
                if(Hoarseness == 1)
                {
                    // An fC value of 50 means unity gain; here one entry per bin for bins 0..127.
                    for(int i = 0 ; i < 128 ; i++) {
                        NewMag[i] *= fC[i] / 50.0;
                    }
                    for(int i = 128 ; i < datanum/2 ; i++) {
                        NewMag[i] = 0;
                    }
                }else{
                    for(int i = 0 ; i < 128 ; i++) {
                        // Here each fC entry covers two adjacent bins, spanning bins 0..255.
                        NewMag[2 * i] *= fC[i] / 50.0;
                        NewMag[2 * i + 1] *= fC[i] / 50.0;
                    }
                    for(int i = 256 ; i < datanum/2 ; i++) {
                        NewMag[i] = 0;
                    }

                }

                //Oscillator Bank
                for( int Sampnum = 0 ; Sampnum <= datanum/2 ; Sampnum++)
                {
                    mag = NewMag[Sampnum];
                    AssignedFreq = NewFreq[Sampnum];
                    // Advances each oscillator by frequency times 2pi times the hop, e.g.
                    // 0.0205*2pi*64 = 8.24 rad before wrapping; SumPhase carries the running phase
                    // across frames and calls.
                    phase = SumPhase[Sampnum] + AssignedFreq* phaseStep;
                    int piNum = (int) (phase/Math.PI);
                    if(piNum < 0) piNum = piNum - (piNum&1); //phase wrapping to +- pi
                    else piNum = piNum + (piNum&1);
                    phase = (float) (phase - Math.PI * piNum);
                    SumPhase[Sampnum] = phase;
                    e2[Sampnum] = (float) (mag * Math.cos(phase) );
                    f2[Sampnum] = (float) (mag * Math.sin(phase) );
                }
                // reorder synthesis data
                for (int Sampnum = 0; Sampnum < datanum; Sampnum++) {
                    c2[Sampnum] = e2[ReOrder[Sampnum]];
                    d2[Sampnum] = f2[ReOrder[Sampnum]];
                }


                // Complex IFFT transforms
                for( halfsize = 1 ; halfsize < datanum ; halfsize = halfsize*2 )
                {
                    Acur = 0;
                    Astep = datanum/ (halfsize*2);
                    phaseR = 1;
                    phaseI = 0;

                    for( fftStep = 0 ; fftStep < halfsize;  fftStep++)  //complex multiplication
                    {
                        for( int i = fftStep ; i < datanum ; i=i+halfsize*2)
                        {
                            real = c2[ halfsize + i];
                            img = d2[halfsize + i];
                            tempR = phaseR*real - phaseI*img;
                            tempI = phaseR*img  +  phaseI*real;
                            real = c2[i];
                            img = d2[i];
                            c2[halfsize + i] = real - tempR;
                            d2[halfsize + i] = img - tempI;
                            c2[i] = real + tempR;
                            d2[i] = img + tempI;

                        }
                        Acur = ( Acur + Astep)%(datanum);
                        phaseR = Cosine[Acur];
                        phaseI =  Sine[Acur];
                    }
                }

                //Apply window and then overlap
                for( int i = 0 ; i < datanum ; i++) {
                    // Overlap-add; each frame's contribution is truncated to int before summing.
                    pSaveBuffer2[CurStep + i] = pSaveBuffer2[CurStep + i]  + (int) (c2[i]*Hamm[i]*tempVolNorm);

                }
                CurStep+=stepSize;
            }

            //iir filters the resonance frequency and copies it to the buffer
            for(int i=0; i<OUT_BUFFER_SIZE; i++)
            {
                int x = pSaveBuffer2[i];
                // dataOld and dataPre are static, so the filter state continues across calls; y is
                // truncated to int before it becomes state.
                int y = (int) (Coeff[0]*x + Coeff[1]*dataOld - Coeff[2]*dataPre);
                dataPre = dataOld;
                dataOld = y;
                // The gain of 2 and Volume are applied before clipping to the 16-bit range.
                y = (int) (2 * Volume * y);

                if(y>32767)
                { y=32767;}
                if(y<-32768)
                {y=-32768;}

                // Output is interleaved stereo with the same sample in both channels, so buffer
                // holds 2*OUT_BUFFER_SIZE shorts.
                buffer[i*2+1] = (short) y;
                buffer[i*2] = buffer[i*2+1];

            }
            PlayedLength+=OUT_BUFFER_SIZE; //Update playback position

            //overlap the buffer, deleting the beginning and adding zeros at the end
            for(int i=0; i < OUT_BUFFER_SIZE; i++)
            {
                // Entries past OUT_BUFFER_SIZE hold the overlap tails of this call's frames;
                // moving them to the front lets the next call add its frames onto them.
                pSaveBuffer2[i] = pSaveBuffer2[OUT_BUFFER_SIZE+i];

            }
            // Clears the freed half so the next call's frames add onto zeros.
            Arrays.fill( pSaveBuffer2, OUT_BUFFER_SIZE, OUT_BUFFER_SIZE*2, 0);

    }

    /**
     * All state is static and shared by both fill methods, including FFT scratch arrays and loop
     * counters, so calls must not run concurrently or interleave.
     */

    /**
     * opt 0 raises pitch by 1.2 times UserPitchFac and keeps only peaks below bin 80; any other
     * value uses UserPitchFac alone with a limit of datanum/8.
     */
    public static void FillBufferAnharmonic(int opt)  //Phase-vocoder resynthesis of the next output block
{
          float r=.9f; //Resonator decay factor on deck, r should be close to but less than 1
          int resoFreq=ResoFreq/2; //Resonator peak in Hz
          float ExpFac=.90f,UserPitchFac;
          int Ratio1,Ratio2,BinLimit, BinMark=33;
          float VolFac;
          LeastCount=1/(float)datanum;
          // UserPitch 0 gives 0.75, 50 gives 1.0, 100 gives 1.25; both branches agree at 50.
          if(UserPitch<=50)
            UserPitchFac=.75f+(float)UserPitch/200;    //Apply UserPitch to the mimicry frequency factor
          else
            UserPitchFac=1+(float)(UserPitch-50)/200;
          // With opt 0 each further high-frequency peak takes one more factor of 0.97, so the
          // third such peak moves to 0.97^3 ≈ 0.913 of its bin.
          if(opt==0) {Ratio1=1000;Ratio2=970;     //Nominally 1000 applies no interpitch compression or expansion
            FreqFactor=1.2f*UserPitchFac;
            VolFac=4.0f;ExpFac=.9f;BinLimit=80;
            }
          else {Ratio1=1000;Ratio2=1000;     //Nominally 1000 applies no interpitch compression or expansion
            FreqFactor=UserPitchFac;
            VolFac=1.0f;ExpFac=.9f;
            BinLimit=datanum/8;
            }
               if (init==1) {
           FftFilters(2);
                       double PhaseFac=2*Math.PI/SampleRate;
                       // resoFreq is half of ResoFreq, so the default 1500 puts the resonator peak
                       // at 750 Hz.
                       Coeff[0]=(1.5)*(1-r)*Math.sqrt(1+r*r-2*r*Math.cos(2*PhaseFac*resoFreq));
                       Coeff[1]=2*r*Math.cos(PhaseFac*resoFreq );  //Resonator variables
                       Coeff[2]=r*r;putptr=0;init=0;}
           float Fac1=Ratio1/1000.0f,Fac2;
           Fac2=Ratio2/1000.0f;
           int offset=PlayedLength;
           osamp=8;
           omega=(float)(2.0*Math.PI/osamp);
           float in_omega;
           in_omega=1/omega;
           stepSize=datanum/osamp;
           phaseStep=(float)(2.0*Math.PI*stepSize);
           // For opt 0 this is 2*4/(8*512) = 1/512 per windowed frame before overlap-add.
           float mult=2*VolFac/(osamp*datanum);
           CurStep=0;
           // 32 frames, 64 samples apart, cover Rep*osamp*stepSize = 4*8*64 = 2048 samples,
           // exactly OUT_BUFFER_SIZE, so each call consumes and produces one output block.
           for(int j=0;j<Rep*osamp;j++)
           {
           NewOffset=CurStep+offset;//For each CurStep, the pointer NewOffset advances 1/osamp of datanum samples
           // Reads Buffer up to index PlayedLength+1984+511, so PlayedLength must stay at least
           // 2496 below the Buffer length.
           for(int i=0;i<datanum;i++)
           {
            dat[i]=(float)(Buffer[NewOffset+i]*Hamm[i]);
           }
           for ( int i = 0; i < datanum; i++)
            {c2[i]=dat[ReOrder[i]];
             d2[i]=0;}
// Start FFT computation for this portion
        for(halfsize=1;halfsize<datanum;halfsize=halfsize*2)
        {Acur=0;
         Astep=datanum/(halfsize*2);
         phaseR=1;
         phaseI=0;
         for( fftStep = 0; fftStep < halfsize; fftStep++)
             {
        for(int i=fftStep; i < datanum; i=i+(halfsize*2 ))
           {
            real=c2[halfsize+i];
            img=d2[halfsize+i];
            tempR=phaseR*real-phaseI*img;
            tempI=phaseR*img+phaseI*real;
            real=c2[i];
            img=d2[i];
            c2[halfsize+i]=real-tempR;
            d2[halfsize+i]=img-tempI;
            c2[i]=real+tempR;
            d2[i]=img+tempI;
           }
           // Astep = datanum/(2*halfsize) spaces the twiddle index for this stage; the modulo
           // keeps it inside the 512-entry tables.
           Acur=(Acur+Astep)%datanum;
                phaseR=Cosine[Acur];
                // The forward pass uses -Sine and the inverse pass uses +Sine; swapping the signs
                // mirrors the spectrum.
                phaseI=-Sine[Acur];
           }
        }
// compute magnitude and phase and map to oversampled frequencies
        for(int k=0;k<datanum;k++) {e2[k]=0;f2[k]=0;}
        for (int k=1;k<(datanum/2);k++)
            {
              real=c2[k];
              img=d2[k];
              // Doubled because only the one-sided half of the spectrum is resynthesized.
              mag=(float) (2.0*Math.sqrt(real*real+img*img));
          if (img>0.0) sgn=1.0f;
          else sgn=-1.0f;
          if (img==0.0) phase=0.0f;
          else if (real==0.0) phase=(float) (sgn*Math.PI/2.0);
          else phase=(float) Math.atan2(img,real);
          phaseDif=phase-LastPhase[k];
          LastPhase[k]=phase;
          // Removes the advance a bin-centred tone makes in one hop: stepSize/datanum is 1/8 turn
          // per bin, so bin 10 expects 10*π/4.
          phaseDif=(float) (phaseDif-(double)k*omega);
          // Rounds phaseDif/π to an even multiple, so subtracting π*piNum removes whole 2π turns;
          // for 3.2π, piNum goes 3→4 and the result is -0.8π.
          int piNum=(int)(phaseDif/Math.PI);
          if (piNum>=0) piNum=piNum+(piNum&1);
          else piNum=piNum-(piNum&1);
          phaseDif=(float) (phaseDif-Math.PI*piNum);
  // get deviation from bin frequency from the +/- PI interval
  // compute the k-th partials' true frequency
          OrigMag[k]=mag;
          // Frequency is normalized to the sample rate: bin 10 with no deviation gives 10/512 ≈
          // 0.0195, and phaseStep turns that back into 10*π/4 radians per hop.
          OrigFreq[k]=((float)k+phaseDif*in_omega)*(LeastCount);
            }
  //Now I have OrigMag[k], OrigFreq[k]
       peakNum=0;
       for(int k=1;k<(datanum/2)-1;k++)  //Cycle through input frequencies
        {
           if ((OrigMag[k]>OrigMag[k-1])&&(OrigMag[k]>OrigMag[k+1])) {peak[peakNum]=k;oldPeak[peakNum]=k;peakNum++;}
           //oldPeak has untransformed bin numbers
         } //Finds local maxima peaks, peakNum holds number of peaks
        float tempFac=1.0f;
        // Attenuation compounds by peak order, not by bin: the third peak keeps 0.9^3 = 0.729 of
        // its magnitude.
        for(int k=0;k<peakNum;k++)       //Attenuate peaks by ExpFac (decay rate)
           {
             tempFac=tempFac*ExpFac;
             OrigMag[peak[k]]=tempFac*OrigMag[peak[k]];
           }
        tempFac=1.0f;
        for(int k=0;k<peakNum;k++)  //Scale peak bins according to Fac1 (Fac2); leaves oldPeak untouched
         {
          if (peak[k]<BinMark) peak[k]=(int)(peak[k]*Fac1);      //For low freq peaks
           else if(k<BinLimit){ tempFac=tempFac*Fac2; peak[k]=(int)(peak[k]*tempFac); if (peak[k]>511) peak[k]=511;}  //For high freq peaks
          else peak[k]=0;
         }
        for(int k=0;k<datanum/2;k++) Env[k]=0;
        short index=0;Env[index]=0;  //Act as though previous peak was at zero freq and magnitude
        for(int k=0;k<peakNum;k++)  //Linearly interpolate the envelope between peaks
         {
          int m=peak[k];
          // Skipped when two peaks map to the same bin, which would divide by zero; if the new
          // peak lies below index, the loop body does not run and only Env[m] is set.
          if (m!=index)
              {
               float slope= (OrigMag[oldPeak[k]]-Env[index])/(m-index);
               for(int l=1;l<=(m-index);l++) Env[index+l]=Env[index]+slope*l;
              }
           index=(short)m;
           Env[index]=OrigMag[oldPeak[k]];
         }
        Arrays.fill(NewMag,0);
        Arrays.fill(NewFreq,0);
        for(int k=0;k<peakNum;k++) //Shift peaks according to FreqFactor
            {
             int m;
             // Here k counts peaks, not bins, so BinMark is compared with the peak number.
             if (k<BinMark) m=oldPeak[k]; else m=peak[k]; //Inner break point
             index=(short)(m*FreqFactor);               //Shifts up or down currently peaks according to voice type
             if ((index<BinLimit)&&((OrigFreq[m]*FreqFactor)<BinLimit))
                 {NewFreq[index]=OrigFreq[m]*FreqFactor;
                 NewMag[index]=Env[m];}
             }
       // fC holds one gain per pair of bins, 128 pairs covering 256 bins; a value of 50 leaves a
       // pair unchanged.
       for(int k=0;k<128;k++) {NewMag[2*k]=(float)(NewMag[2*k]*(fC[k]/50.0));NewMag[2*k+1]=(float)(NewMag[2*k+1]*(fC[k]/50.0));}
        // Only bins 0..256 are filled; e2 and f2 above that stay zero from the clear before
        // analysis, and only the real part c2 is used as output.
        for(int k=0;k<=(datanum/2);k++)
        {mag=NewMag[k];
        AssignedFreq=NewFreq[k];
        // Phase accumulates across calls in SumPhase; wrapping it below keeps it near ±π so float
        // precision does not drift.
        phase=SumPhase[k]+AssignedFreq*phaseStep;
        int piNum=(int)(phase/Math.PI);
        if (piNum>=0) piNum=piNum+(piNum&1);
        else piNum=piNum-(piNum&1);
        phase=(float) (phase-Math.PI*piNum);
        SumPhase[k]=phase;
        e2[k]=(float) (mag*Math.cos(phase));
        f2[k]=(float) (mag*Math.sin(phase));
       }
       for ( int i = 0; i < datanum; i++) {c2[i]=e2[ReOrder[i]];d2[i]=f2[ReOrder[i]];}
       for(halfsize=1;halfsize<datanum;halfsize=halfsize*2)
       {Acur=0;
        Astep=datanum/(halfsize*2);
        phaseR=1;
        phaseI=0;
        for( fftStep = 0; fftStep < halfsize; fftStep++)
            {
        for(int i=fftStep; i < datanum; i=i+(halfsize*2 ))
          {
           real=c2[halfsize+i];
           img=d2[halfsize+i];
           tempR=phaseR*real-phaseI*img;
           tempI=phaseR*img+phaseI*real;
           real=c2[i];
           img=d2[i];
           c2[halfsize+i]=real-tempR;
           d2[halfsize+i]=img-tempI;
           c2[i]=real+tempR;
           d2[i]=img+tempI;
          }
          Acur=(Acur+Astep)%datanum;
               phaseR=Cosine[Acur];
               phaseI=Sine[Acur];
          }
       }
       // Overlap-add: the last frame writes up to index 1984+511 = 2495, so samples 0..2047 are
       // complete only after all 32 frames.
       for(int i=0;i<datanum;i++)pSaveBuffer2[CurStep+i]+=(int)(c2[i]*Hamm[i]*mult);
       CurStep+=stepSize;
        }
       int data;
       // One-pole low-pass y = .2x + .8y_prev; Odata keeps the last value between calls.
       for(int i=0;i<OUT_BUFFER_SIZE;i++){data=(int)(.2*pSaveBuffer2[i]+.8*Odata);Odata=data;pSaveBuffer2[i]=data;}  //smooths to antialias
       for(int i=0;i<OUT_BUFFER_SIZE;i++)
            {
            data=pSaveBuffer2[i];
            // Two-pole resonator y = c0*x + c1*y1 - c2*y2 with poles at radius r; dataOld and
            // dataPre carry y1 and y2 into the next call.
            data=(int)(Coeff[0]*data+Coeff[1]*dataOld-Coeff[2]*dataPre);
            dataPre=dataOld;
            dataOld=data;
            EchoBuffer[putptr]=data;
            // Delay is ReverbDelay*400 samples, 1600 or 0.1 s at 16 kHz for the default 4; only
            // one wrap of 20000 is added, so the delay must not exceed 20000.
            int index=(int)(putptr-ReverbDelay*400);
            if(index<0) index=index+20000;
            data=(int)(.9*data+.1*EchoBuffer[index]);
            data=(int)(Volume*data);
            // Clamped to the 16-bit range before the cast; Clippings counts each clamp.
            if(data>32767){data=32767;Clippings++;}
            if(data<-32768){data=-32768;Clippings++;}
            buffer[2*i+1]=buffer[2*i]=(short) data;
            putptr++;
            if(putptr>=20000)putptr=0;
             }
        PlayedLength+=OUT_BUFFER_SIZE;
        // Samples 2048..2495 still need contributions from the next call's frames, so they move to
        // the front and the upper half is cleared.
        for(int i=0;i<OUT_BUFFER_SIZE;i++)pSaveBuffer2[i]=pSaveBuffer2[OUT_BUFFER_SIZE+i];  //Shift overlap-add remainder to the front
        Arrays.fill(pSaveBuffer2,OUT_BUFFER_SIZE,(2*OUT_BUFFER_SIZE),0);
   return;
}


 /**
  * Unlike FillBufferAnharmonic, this maps every bin below BinLimit rather than only spectral
  * peaks, with FreqFactor fixed at 1.
  */
 public static void FillBufferSaint()  //Phase-vocoder resynthesis of the next output block with fixed settings
{    float r=.9f; //Resonator decay factor on deck, r should be close to but less than 1
            int ResoFreq=1500; //Resonator peak in Hz
             float ExpFac=.925f,UserPitchFac;
          int Ratio1,Ratio2, BinMark=16,BinLimit;
          float VolFac;
             UserPitchFac=1;
         Ratio1=2000;Ratio2=1000;     //Nominally 1000 applies no interpitch compression or expansion
            FreqFactor=1.0f*UserPitchFac;VolFac=6.0f;
         BinLimit=datanum/8;
                      LeastCount=1/(float)datanum;
           if (init==1) {
                   FftFilters(2);
                       double PhaseFac=2*Math.PI/SampleRate;
                       Coeff[0]=(2)*(1-r)*Math.sqrt(1+r*r-2*r*Math.cos(2*PhaseFac*ResoFreq));
                       Coeff[1]=2*r*Math.cos(PhaseFac*ResoFreq );  //Resonator variables
                       Coeff[2]=r*r;init=0;}
           // Here the ratios divide: Ratio1 2000 gives Fac1 0.5, so below BinMark output bin k
           // reads input bin k/2, e.g. bin 10 reads bin 5.
           float Fac1=1000.0f/Ratio1,Fac2;     //Nominally 1000 applies no interpitch compression or expansion
           Fac2=1000.0f/Ratio2;
           int offset=PlayedLength;
           osamp=8;
           omega=(float)(2.0*Math.PI/osamp);
           float in_omega;
           in_omega=1/omega;
           stepSize=datanum/osamp;
           phaseStep=(float)(2.0*Math.PI*stepSize);
           float mult=4*VolFac/(osamp*datanum);
           CurStep=0;
           for(int j=0;j<Rep*osamp;j++)
           {
           NewOffset=CurStep+offset;//For each CurStep, the pointer NewOffset advances 1/osamp of datanum samples
           for(int i=0;i<datanum;i++)
           {
            dat[i]=Buffer[NewOffset+i]*Hamm[i];
           }
           for (int i = 0; i < datanum; i++)
            {c2[i]=dat[ReOrder[i]];
             d2[i]=0;}
// Start FFT computation for this portion
        for(halfsize=1;halfsize<datanum;halfsize=halfsize*2)
        {Acur=0;
         Astep=datanum/(halfsize*2);
         phaseR=1;
         phaseI=0;
         for( fftStep = 0; fftStep < halfsize; fftStep++)
             {
         for (int i=fftStep; i < datanum; i=i+(halfsize*2 ))
                 {
            real=c2[halfsize+i];
            img=d2[halfsize+i];
            tempR=phaseR*real-phaseI*img;
            tempI=phaseR*img+phaseI*real;
            real=c2[i];
            img=d2[i];
            c2[halfsize+i]=real-tempR;
            d2[halfsize+i]=img-tempI;
            c2[i]=real+tempR;
            d2[i]=img+tempI;
           }
           Acur=(Acur+Astep)%datanum;
                phaseR=Cosine[Acur];
                phaseI=-Sine[Acur];
           }
        }
// compute magnitude and phase and map to oversampled frequencies
        for(int k=0;k<datanum;k++) {e2[k]=0;f2[k]=0;}
        for (int k=1;k<(datanum/2);k++)
            {
              real=c2[k];
              img=d2[k];
              mag=(float) (2.0*Math.sqrt(real*real+img*img));
          if (img>0.0) sgn=1.0f;
          else sgn=-1.0f;
          if (img==0.0) phase=0.0f;
          else if (real==0.0) phase=(float) (sgn*Math.PI/2.0);
          else phase=(float) Math.atan2(img,real);
          phaseDif=phase-LastPhase[k];
          LastPhase[k]=phase;
          phaseDif=(float) (phaseDif-(double)k*omega);
          int piNum=(int)(phaseDif/Math.PI);
          if (piNum>=0) piNum=piNum+(piNum&1);
          else piNum=piNum-(piNum&1);
          phaseDif=(float) (phaseDif-Math.PI*piNum);
  // get deviation from bin frequency from the +/- PI interval
  // compute the k-th partials' true frequency
          OrigMag[k]=mag;
          OrigFreq[k]=((float)k+phaseDif*in_omega)*(LeastCount);
            }
  //Now I have OrigMag[k], OrigFreq[k]
        float tempFac=1.0f;
        // Bin k keeps 0.925^(k+1) of its magnitude; bin 63 keeps about 0.007.
        for(int k=0;k<datanum/2;k++)   //Decay formant #1
           {
             tempFac=tempFac*ExpFac;
             OrigMag[k]=tempFac*OrigMag[k];
           }
        Arrays.fill(NewMag,0);
        Arrays.fill(NewFreq,0);
        int index;
        for(int k=0;k<BinLimit;k++) //Cycle through input frequencies below BinLimit
            {
             index=(short)(k*FreqFactor);               //Shifts up or down currently peaks according to voice type
             if (index<BinLimit)
                 {
                 if (k<BinMark) NewMag[index]=OrigMag[(int)(k*Fac1)];       //Below BinMark, scale bins by Fac1
                 else NewMag[index]=OrigMag[(int)(k*Fac2)];          //Alter right inner cutoff
                 NewFreq[index]=OrigFreq[k]*FreqFactor;
                  }
                }
       for(int k=0;k<128;k++) {NewMag[2*k]=(float)(NewMag[2*k]*(fC[k]/50.0));NewMag[2*k+1]=(float)(NewMag[2*k+1]*(fC[k]/50.0));}
        for(int k=0;k<=(datanum/2);k++)
        {mag=NewMag[k];
        AssignedFreq=NewFreq[k];
        phase=SumPhase[k]+AssignedFreq*phaseStep;
        int piNum=(int)(phase/Math.PI);
        if (piNum>=0) piNum=piNum+(piNum&1);
        else piNum=piNum-(piNum&1);
        phase=(float) (phase-Math.PI*piNum);
        SumPhase[k]=phase;
        e2[k]=(float) (mag*Math.cos(phase));
        f2[k]=(float) (mag*Math.sin(phase));
       }
       for ( int i = 0; i < datanum; i++) {c2[i]=e2[ReOrder[i]];d2[i]=f2[ReOrder[i]];}
       for(halfsize=1;halfsize<datanum;halfsize=halfsize*2)
       {Acur=0;
        Astep=datanum/(halfsize*2);
        phaseR=1;
        phaseI=0;
        for( fftStep = 0; fftStep < halfsize; fftStep++)
            {
        for(int i=fftStep; i < datanum; i=i+(halfsize*2 ))
          {
           real=c2[halfsize+i];
           img=d2[halfsize+i];
           tempR=phaseR*real-phaseI*img;
           tempI=phaseR*img+phaseI*real;
           real=c2[i];
           img=d2[i];
           c2[halfsize+i]=real-tempR;
           d2[halfsize+i]=img-tempI;
           c2[i]=real+tempR;
           d2[i]=img+tempI;
          }
          Acur=(Acur+Astep)%datanum;
                phaseR=Cosine[Acur];
                phaseI=Sine[Acur];
          }
       }
       for(int i=0;i<datanum;i++)pSaveBuffer2[CurStep+i]+=(int)(c2[i]*Hamm[i]*mult);
       CurStep+=stepSize;
        }
       int data;
       for(int i=0;i<OUT_BUFFER_SIZE;i++){data=(int)(.2*pSaveBuffer2[i]+.8*Odata);Odata=data;pSaveBuffer2[i]=data;}  //smooths to antialias
       for(int i=0;i<OUT_BUFFER_SIZE;i++)
            {
            data=pSaveBuffer2[i];
            data=(int)(Coeff[0]*data+Coeff[1]*dataOld-Coeff[2]*dataPre);
            dataPre=dataOld;
            dataOld=data;
             EchoBuffer[putptr]=data;
             int index=(int)(putptr-ReverbDelay*400);
             if(index<0) index=index+20000;
            data=(int)(.9*data+.1*EchoBuffer[index]);
            data=(int)(Volume*data);
            if(data>32767){data=32767;Clippings++;}
            if(data<-32768){data=-32768;Clippings++;}
            buffer[2*i+1]=buffer[2*i]=(short) data;
            putptr++;
            if(putptr>=20000)putptr=0;}
        PlayedLength+=OUT_BUFFER_SIZE;
        for(int i=0;i<OUT_BUFFER_SIZE;i++)pSaveBuffer2[i]=pSaveBuffer2[OUT_BUFFER_SIZE+i];  //Shift overlap-add remainder to the front
        Arrays.fill(pSaveBuffer2,OUT_BUFFER_SIZE,(2*OUT_BUFFER_SIZE),0);
   return;
   }

    /**
     * All state is static and shared by both methods, so calls must not overlap. Each call renders
     * 2048 samples starting at PlayedLength and then advances PlayedLength by 2048.
     */
    static int index2,index3;
    static byte[][] Chords = new byte[][] { {0,4,7}, {2,5,9}, {4,7,11}, {5,9,12},{0,4,7}, {2,5,9}, {4,7,11}, {5,9,12} };
    static short[] VBuffer1 = new short[OUT_BUFFER_SIZE];
    static short[] VBuffer2 = new short[OUT_BUFFER_SIZE];

    /**
     * Tracks spectral peaks across 32 frames with a hop of 512/8 = 64, and each frame yields 64
     * output samples, so 32*64 = 2048. pSaveBuffer2 gets the tracks at 1.5x frequency and VBuffer1
     * at 0.75x.
     */
    public static void FillBufferTwoVoices(int opt)
    {
        int i, j;
        float FreqFac, LeastCount;
        // Converts radians per sample to Hz, making the match window ±40 Hz.
        FreqFac = (float)(SampleRate/(2.0*Math.PI));
        LeastCount = 1.0f/datanum;
        int divisor = 32;
        int divisor2 = 32;
        int offset;

        // Drops tracks left from earlier audio so the first frame starts with no matches.
        if(init==1)
        {
            pPrevFrame.EmptyFrame();
            init=0;
        }

        // Both buffers are accumulated with +=, so they are cleared before each block.
        Arrays.fill(pSaveBuffer2,0);
        Arrays.fill(VBuffer1,(short)0);

        osamp = 8;
        stepSize = datanum/osamp;
        int templength = 0;
        VAR_BUFFER_SIZE = 0;
        int Size;
        float Fac1 = 1.5f,Fac2=0.75f;

        offset = -stepSize;

        for(j=0;j<Rep*osamp;j++)
        {
            offset += stepSize;
            Size=stepSize;


            // offset reaches 31*64 = 1984, so reads go up to PlayedLength+2495.
            for(i=0;i<datanum;i++)
                dat[i] = Buffer[PlayedLength + offset + i]*Hamm[i];

            for (i=0; i<datanum; i++)
            {
                c2[i] = dat[ReOrder[i]];               // bit reverse data
                d2[i] = 0.0f;
            }

            /* Do radix 2 FFT here */
            for(halfsize=1;halfsize<datanum;halfsize*=2)
            {
                Acur=0;
                // The twiddle index advances by Astep per fftStep. For example, halfsize 4 gives
                // Astep 64 and indices 0, 64, 128, 192.
                Astep = datanum/(2*halfsize);
                phaseR=1;
                phaseI=0;
                for(fftStep=0;fftStep<halfsize;fftStep++)
                {
                    for(i=fftStep;i<datanum;i+=2*halfsize)
                    {
                        real = c2[i + halfsize];
                        img = d2[i + halfsize];

                        tempR = phaseR*real - phaseI*img;
                        tempI = phaseR*img + phaseI*real;

                        real = c2[i];
                        img = d2[i];

                        c2[i + halfsize] = real - tempR;
                        d2[i + halfsize] = img - tempI;
                        c2[i] = real + tempR;
                        d2[i] = img + tempI;
                    }

                    Acur = (Acur + Astep)%datanum;
                    phaseR = Cosine[Acur];
                    phaseI = -Sine[Acur];

                }
            }

            for (i=1; i<datanum/2; i++)
            {
                real=c2[i];
                img=d2[i];
                mag = (float)((2.0*Math.sqrt(real*real + img*img))/divisor2);
                OrigMag[i] = mag;
            }

            peakNum = 0;
            for (i=1; i<datanum/2-1; i++)
            {
                // Peaks are collected in ascending bin order, which the early break in the
                // matching loop relies on.
                if (OrigMag[i] > OrigMag[i-1] && OrigMag[i] > OrigMag[i+1] && OrigMag[i] > MinHeight) //Peak Found.
                {
                    peak[peakNum] = i;
                    oldPeak[peakNum] = i;
                    peakNum++;
                }
            }

            peakNum = Math.min(255,peakNum);  //Max 255 peaks per frame.

            for (i=0; i<peakNum; i++)
            {
                int p = peak[i];  // p is the bin number of the i'th peak
                float data1,data2,data3,d,u,highest;// sample values near the peak

                if(p==0)
                    data1=OrigMag[p];
                else
                    data1=OrigMag[p-1];

                data2=OrigMag[p];
                if(p<datanum/2-1)
                    data3=OrigMag[p+1];
                else
                    data3=OrigMag[p];

                // This is a parabola fit, with u measured from bin p-1, hence the -1 below. If
                // data1 equals data3, then u = 0.5 - d/(-2d) = 1 and the frequency comes out as
                // exactly p.
                d = data2-data1;// d= first difference
                u = (data1 + data3 - 2*data2);
                u = 0.5f - d/u; // u= fraction

                // correct frequency
                OrigFreq[p] = p+u-1;

                // find peak height
                highest = data1+ d*u + 0.5f*u*(u-1.0f)*(data1 + data3 - 2.0f*data2);

                pCurFrame.peaks[i].Amplitude = highest;
                // Bin to radians per sample: bin*2π/512.
                pCurFrame.peaks[i].Frequency = (float)(OrigFreq[p]*2.0f*Math.PI*LeastCount); // Radian frequency.
                pCurFrame.peaks[i].PreviousMatch = -1;
            }
            pCurFrame.NumPeaks = peakNum;

            //Find out the matching peaks.
            for (i=0; i<peakNum; i++)
            {
                float CurFreq = pCurFrame.peaks[i].Frequency;
                for (int l=0; l<pPrevFrame.NumPeaks; l++)
                {
                    float PrevFreq = pPrevFrame.peaks[l].Frequency;
                    float diff = (CurFreq - PrevFreq)*FreqFac;
                    if (diff > 40) // Can change this 40 for increasing and decreasing the difference between two frequencies for them to have a match.
                    {
                        continue;
                    }
                    // Previous peaks are in ascending frequency, so once one lies more than 40 Hz
                    // above the current peak, all later ones do too.
                    if (diff < -40)
                    {
                        break;
                    }

                    // Each previous peak feeds at most one current peak. A peak already taken is
                    // skipped and the search goes on.
                    if (pPrevFrame.peaks[l].NextMatch == -1)
                    {
                        pPrevFrame.peaks[l].NextMatch = (short)i;
                        pCurFrame.peaks[i].PreviousMatch = (short)l;
                        break;
                    }
                }
            }
            float Freq1,Amp1,Ph1,Ph2,DelFreq,DelAmp;
            int k;

            for (i=0; i<pPrevFrame.NumPeaks; i++)
            {
                if (pPrevFrame.peaks[i].NextMatch == -1) //No matches
                {
                    Freq1 = pPrevFrame.peaks[i].Frequency;
                    Amp1 = pPrevFrame.peaks[i].Amplitude;
                    // A track with no match fades linearly to zero over the first Size/4 = 16
                    // samples.
                    DelAmp = -4*Amp1/Size;
                    Ph1 = pPrevFrame.peaks[i].phase;
                    Ph2 = pPrevFrame.peaks[i].phase2;
                    for (k=0; k<Size/4; k++)
                    {
                        // A single subtraction keeps the phase below 2π, because the largest step
                        // is π*1.5 ≈ 4.71.
                        Ph1 = Ph1 + Freq1*Fac1;
                        Ph2 = Ph2 + Freq1*Fac2;
                        if (Ph1 >= 2*Math.PI )
                        {
                            Ph1 -= 2*Math.PI;
                        }
                        if(Ph2>=2*Math.PI)
                        {
                            Ph2-=2*Math.PI;
                        }
                        // Compound assignment truncates each contribution to int or short before
                        // adding.
                        pSaveBuffer2[VAR_BUFFER_SIZE + k] += (Amp1+DelAmp*(k))*SINE[(int)(1000*Ph1)]/divisor;
                        VBuffer1[VAR_BUFFER_SIZE + k] += (Amp1+DelAmp*(k))*SINE[(int)(1000*Ph2)]/divisor;
                    }
                }
                else
                {
                    int Next=pPrevFrame.peaks[i].NextMatch;
                    Freq1 = pPrevFrame.peaks[i].Frequency;
                    // Frequency and amplitude ramp linearly over 64 samples toward the matched
                    // current peak.
                    DelFreq = (pCurFrame.peaks[Next].Frequency-Freq1)/Size;
                    Amp1 = pPrevFrame.peaks[i].Amplitude;
                    DelAmp = (pCurFrame.peaks[Next].Amplitude-Amp1)/Size;
                    Ph1 = pPrevFrame.peaks[i].phase;
                    Ph2 = pPrevFrame.peaks[i].phase2;
                    for (k=0; k<Size; k++)
                    {
                        Ph1 = Ph1 + (Freq1+DelFreq*(k))*Fac1;
                        Ph2 = Ph2 + (Freq1+DelFreq*(k))*Fac2;

                        if (Ph1 >= 2*Math.PI )
                        {
                            Ph1 -= 2*Math.PI;
                        }
                        if(Ph2>=2*Math.PI)
                        {
                            Ph2-=2*Math.PI;
                        }
                        pSaveBuffer2[VAR_BUFFER_SIZE + k] += ((Amp1+DelAmp*(k) )*SINE[(int)(1000*Ph1)]/divisor);
                        VBuffer1[VAR_BUFFER_SIZE + k] += ((Amp1+DelAmp*(k) )*SINE[(int)(1000*Ph2)]/divisor);

                    }
                    // Handing the end phase to the matched peak keeps the waveform continuous
                    // across frames.
                    pCurFrame.peaks[Next].phase = Ph1;
                    pCurFrame.peaks[Next].phase2 = Ph2;
                }
            }

            for (i=0; i<pCurFrame.NumPeaks; i++)
            {
                if (pCurFrame.peaks[i].PreviousMatch == -1) // New peaks
                {
                    Freq1=pCurFrame.peaks[i].Frequency;
                    // A new track fades in over k = 48..63 from phase 0, reaching 15/16 of its
                    // amplitude.
                    DelAmp=4*pCurFrame.peaks[i].Amplitude/Size;
                    Ph1=0;
                    Ph2=0;
                    for (k=(3*Size)/4; k<Size; k++)
                    {
                        Ph1=Ph1+Fac1*(Freq1);
                        Ph2=Ph2+Fac2*(Freq1);
                        if(Ph1>=2*Math.PI)
                        {
                            Ph1-=2*Math.PI;
                        }
                        if(Ph2>=2*Math.PI)
                        {
                            Ph2-=2*Math.PI;
                        }
                        pSaveBuffer2[VAR_BUFFER_SIZE + k] += (DelAmp*(k-0.75*Size)*SINE[(int)(1000*Ph1)])/divisor;
                        VBuffer1[VAR_BUFFER_SIZE + k] += (DelAmp *(k-0.75*Size)*SINE[(int)(1000*Ph2)])/divisor;
                    }
                    pCurFrame.peaks[i].phase = Ph1;
                    pCurFrame.peaks[i].phase2 = Ph2;
                }
            }

            VAR_BUFFER_SIZE=VAR_BUFFER_SIZE+Size;
            templength+=stepSize;
            // The current frame becomes the previous one for the next hop's matching.
            pCurFrame.CopyFrame(pPrevFrame);
        }

        // With opt 0 the output is interleaved stereo. Left is the 1.5x voice. Right is the 0.75x
        // voice, scaled by 3/2 and delayed 1500 samples. The first 1500 right samples come from
        // the previous block, so i=0 reads VBuffer2[548].
        if(opt==0)
        {
            for(i=0;i<OUT_BUFFER_SIZE;i++)
            {
                j=pSaveBuffer2[i];
                buffer[i*2] = (short) Math.max(-32768, Math.min(32767, Volume*j));
                int k=i-1500;
                if(k<0)
                {
                    k=VBuffer2[OUT_BUFFER_SIZE+k]*3/2;
                }
                else
                    k=VBuffer1[k]*3/2;
                buffer[i*2+1] = (short) Math.max(-32768, Math.min(32767, Volume*k));
            }
            // This copy must run after the loop above, because that loop still reads the previous
            // block from VBuffer2.
            for(i=0;i<OUT_BUFFER_SIZE;i++)
                VBuffer2[i]=VBuffer1[i];
        }
        else
        for(i=0;i<OUT_BUFFER_SIZE;i++)
        {
            // The mono mix (voice1 + 2*voice2 + original)/2 fills buffer[0..2047] only.
            j=pSaveBuffer2[i];
            int k=VBuffer1[i];
            j+=2*k;
            j+=Buffer[PlayedLength+i];
            buffer[i] = (short)(j/2);
        }

        PlayedLength += OUT_BUFFER_SIZE;
    }

    /**
     * Phase vocoder with 16 frames at a hop of 512/4 = 128, overlap-added into pSaveBuffer2 and
     * then given an echo.
     */
    public static void FillBufferRoboChords()
    {
        short BinGap=2;
        int i, j;

        if(init==1)
        {
            for(i=0;i<datanum;i++)
                SumPhase[i]=Cosine[i]; // Just some random initial value
            Odata = 0;
            putptr=0;
            init=0;
        }

        int offset=PlayedLength;

        osamp = 4;
        stepSize = datanum/osamp;
        phaseStep = (float)(2*Math.PI*stepSize);

        NewOffset=offset;
        CurStep=0;

        // The chord row changes every eighth of RecordLength and cycles through 8 rows. For
        // example, at 30% played the value is 2.4, which selects row 2.
        NoteNum=(int)(8.0*PlayedLength/RecordLength);
        NoteNum%=8;

        // Chords entries index Sargam; the largest, 12, fits its 13 entries.
        FreqFactor = (float)(CONV_FAC*3/BinGap);
        float FreqFactor1 = FreqFactor*Sargam[Chords[NoteNum][0]];
        float FreqFactor2 = FreqFactor*Sargam[Chords[NoteNum][1]];
        float FreqFactor3 = FreqFactor*Sargam[Chords[NoteNum][2]];
        float mult = (2.0f*FreqFactor1)/(osamp*datanum);

        for(j=0;j<Rep*osamp;j++)  // Rep*osamp = 16 steps per 2048 output samples
        {
            // CurStep reaches 15*128 = 1920, so reads go up to offset+2431.
            NewOffset=CurStep+offset;

            for(i=0;i<datanum;i++)
                dat[i] = Buffer[NewOffset+ i]*Hamm[i];

            for (i=0; i<datanum; i++)
            {
                c2[i] = dat[ReOrder[i]];               // bit reverse data
                d2[i] = 0.0f;
            }

            /* Do radix 2 FFT here */
            for(halfsize=1;halfsize<datanum;halfsize*=2)
            {
                Acur=0;
                Astep = datanum/(2*halfsize);
                phaseR=1;
                phaseI=0;
                for(fftStep=0;fftStep<halfsize;fftStep++)
                {
                    for(i=fftStep;i<datanum;i+=2*halfsize)
                    {
                        real = c2[i + halfsize];
                        img = d2[i + halfsize];

                        tempR = phaseR*real - phaseI*img;
                        tempI = phaseR*img + phaseI*real;

                        real = c2[i];
                        img = d2[i];

                        c2[i + halfsize] = real - tempR;
                        d2[i + halfsize] = img - tempI;
                        c2[i] = real + tempR;
                        d2[i] = img + tempI;
                    }

                    Acur = (Acur + Astep)%datanum;
                    phaseR = Cosine[Acur];
                    phaseI = -Sine[Acur];

                }
            }
            for(i=0;i<datanum/2;i++)
                Amp[i]=(float)(2*Math.sqrt((c2[i]*c2[i])+(d2[i]*d2[i])));

            for(i=0;i<datanum;i++)
            {
                e2[i] = 0.0f;
                f2[i] = 0.0f;
            }
            Arrays.fill(NewFreq,0);
            Arrays.fill(NewMag,0);

            // Source bins 2, 4, ... 126 each map to three target bins, and nothing is written
            // unless index3 < 128. A target keeps its own magnitude Amp[index], while its
            // frequency is forced to i*factor/512 cycles per sample.
            for(i=BinGap;i<datanum/4;i+=BinGap)
            {
                int index1=(short)(i*FreqFactor1);
                int index2=(short)(i*FreqFactor2);
                int index3=(short)(i*FreqFactor3);

                if(index3<datanum/4)
                {
                    NewMag[index1]+=Amp[index1];
                    NewMag[index2]+=Amp[index2];
                    NewMag[index3]+=Amp[index3];

                    NewFreq[index1]=(i*FreqFactor1)/datanum;
                    NewFreq[index2]=(i*FreqFactor2)/datanum;
                    NewFreq[index3]=(i*FreqFactor3)/datanum;
                }
            }

            for(i=0;i<datanum/2;i++)
            {
                mag=NewMag[i];
                AssignedFreq=NewFreq[i];
                // phaseStep*AssignedFreq is the phase advance over one hop of 128 samples.
                phase = (SumPhase[i] + phaseStep*AssignedFreq);
                // Removes whole turns; (int) truncates toward zero, so the result keeps its sign
                // with magnitude under 2π.
                phase = (float)(phase - (int)(phase*(1.0/(2.0*Math.PI)))*2.0*Math.PI);
                SumPhase[i]=phase;
                e2[i]=(float)(mag*Math.cos(phase));
                f2[i]=(float)(mag*Math.sin(phase));
            }

            for (i=0; i<datanum; i++)
            {
                c2[i] = e2[ReOrder[i]];               // bit reverse data
                d2[i] = f2[ReOrder[i]];
            }

            /* Do radix 2 inverse FFT here */
            for(halfsize=1;halfsize<datanum;halfsize*=2)
            {
                Acur=0;
                Astep = datanum/(2*halfsize);
                phaseR=1;
                phaseI=0;
                for(fftStep=0;fftStep<halfsize;fftStep++)
                {
                    for(i=fftStep;i<datanum;i+=2*halfsize)
                    {
                        real = c2[i + halfsize];
                        img = d2[i + halfsize];

                        tempR = phaseR*real - phaseI*img;
                        tempI = phaseR*img + phaseI*real;

                        real = c2[i];
                        img = d2[i];

                        c2[i + halfsize] = real - tempR;
                        d2[i + halfsize] = img - tempI;
                        c2[i] = real + tempR;
                        d2[i] = img + tempI;
                    }

                    Acur = (Acur + Astep)%datanum;
                    phaseR = Cosine[Acur];
                    // Positive Sine gives the inverse transform with the same butterflies.
                    phaseI = Sine[Acur];

                }
            }
            // The window is applied again at synthesis. Frames reach index 1920+511 = 2431, so the
            // part past 2048 carries into the next call.
            for(i=0;i<datanum;i++)
                pSaveBuffer2[CurStep+ i]+=(c2[i]*mult*Hamm[i]);

            CurStep+=stepSize;
        }
          for(i=0;i<OUT_BUFFER_SIZE;i++)
          {
              j=pSaveBuffer2[i];
              // The echo is 2000 samples back in a 20000-entry ring, which is 125 ms at 16000 Hz,
              // mixed in at 20%.
              int pos=putptr-2000;
              EchoBuffer[putptr]=j;
              if(pos<0)
                  pos+=20000;

              j=(int)(0.80*j+0.20*EchoBuffer[pos]);
              j=(int)(Volume*j);

              // Clamp to the short range and count each clamp.
              if(j>32767)
              {
                  Clippings+=1;
                  j=32767;
              }
              if(j<-32768)
              {
                  Clippings+=1;
                  j=-32768;
              }

              buffer[((i)*2)+1]=buffer[(i*2)]=(short)j;
              putptr++;
              if(putptr>=20000)
                  putptr=0;
          }

        PlayedLength += OUT_BUFFER_SIZE;

        // Shift the overlap tail [2048,4096) down and zero the upper half, so the next block's
        // frames add onto zeros.
        for( i=0;i<OUT_BUFFER_SIZE;i++)
            pSaveBuffer2[i]=pSaveBuffer2[OUT_BUFFER_SIZE+i];
        Arrays.fill(pSaveBuffer2, OUT_BUFFER_SIZE,OUT_BUFFER_SIZE*2, 0);
    }

    /**
     * Every method here shares the static scratch arrays, SumPhase, putptr and PlayedLength, so calls
     * must not overlap. Switching effects carries phase and echo state over.
     */

    public static void FillBufferRobo3()
    {
        int i,j,k;

        // These locals shadow the static offset, index, index2 and index3, so this method leaves
        // those fields unchanged.
        int offset;
        int index,index2,index3;

        ///////////////////////////////////////
        if(init==1){
            for(j=0;j<datanum;j++)
                SumPhase[j]=Cosine[j];

            Odata=0;
            init=0;
            putptr=0;

        }

        offset=PlayedLength;

        /////////////////////////// Start (Repetitive Part)////////////////////////////////////////
        osamp=4;
        // osamp is forced to 4 whatever the field held, giving a 128-sample hop and phaseStep =
        // 2π*128.
        stepSize   = datanum/osamp;
        phaseStep=(float) (2*Math.PI*(stepSize));

        NewOffset=offset;
        CurStep=0;

///////////////////////////// Note Segregation/////////////////////////////
        NoteNum = (int)(8.0* PlayedLength/ RecordLength);
        NoteNum = NoteNum % 8;

        FreqFactor=(float) (CONV_FAC*3/2);

        float FreqFactor1=FreqFactor;
        float FreqFactor2=(float) (FreqFactor*2);
        float FreqFactor3=(float) (FreqFactor*0.5);
        // Scales the unnormalised inverse FFT and the fourfold overlap; e.g. 2*2.093/(4*512) is
        // about 0.00204.
        float Convert=(float)2*FreqFactor1/(osamp*datanum);




        // 16 frames (Rep*osamp) start 128 samples apart, so each call reads 15*128+512=2432 input
        // samples. PlayedLength advances only 2048, so the last 384 are read again next call.
        for(j=0;j<Rep*osamp;j++)
        {

            NewOffset=CurStep+offset;


            for (i=0;i<datanum;i++)
            {
                // Reads Buffer from PlayedLength+CurStep for 512 samples. With 16 hops of 128, the
                // last frame reaches PlayedLength+2431, which must stay below Buffer.length
                // (1200000).
                dat[i]=Buffer[NewOffset+i]*Hamm[i];
            }
/*
 * cx=a*cos w + b * sin w i.e., b is the imag. part
 * */
/////////////////////// START FFT //////////////////////////////

            for (i=0;i<datanum;i++)
            {
                // The butterflies below work in place and need their input already permuted
                // through ReOrder.
                c2[i]=dat[ReOrder[i]];
                d2[i]=(float) 0.0;

            }


            halfsize=1;

            while(halfsize<datanum)
            {
                Acur=0;
                Astep=datanum/(halfsize*2);
                phaseR=1;
                phaseI=0;

                for(fftStep=0;fftStep<halfsize;fftStep++)
                {

                    for(i=fftStep;i<datanum;i=i+(2*halfsize))
                    {
                        real=c2[halfsize+i];
                        img=d2[halfsize+i];
                        tempR=phaseR*real-phaseI*img;
                        tempI=phaseR*img+phaseI*real;

                        real=c2[i];
                        img=d2[i];
                        c2[halfsize+i]=real-tempR;
                        d2[halfsize+i]=img-tempI;

                        c2[i]=real+tempR;
                        d2[i]=img+tempI;

                    }
                    Acur=(Acur+Astep)%datanum;

                    phaseR=Cosine[Acur];
                    // The forward pass uses the conjugate twiddle (-Sine); the inverse pass uses
                    // +Sine. Acur steps by datanum/(2*halfsize), e.g. 128 when halfsize is 2.
                    phaseI=-Sine[Acur];

                }
                halfsize=halfsize*2;


            }

/////////////////////// END FFT /////////////////////////////


            for(i=0;i<datanum/2;i++)
            {
                Amp[i]=(float) (2* Math.sqrt(c2[i]*c2[i]+d2[i]*d2[i]));


            }

            for(i=0;i<datanum;i++)
            {
                // The upper half must be zero, since the synthesis loop writes only k below 256.
                // The spectrum fed back stays one-sided and only the real output c2 is kept.
                e2[i]=0;
                f2[i]=0;

            }

            // NewMag is summed with += and both arrays are written sparsely, so they are cleared
            // every frame to keep old bins out.
            Arrays.fill(NewFreq, 0);
            Arrays.fill(NewMag, 0);

            int Search3Note=datanum/4;

            for(k=2;k<Search3Note;k=k+2)
            {
                // The index3 guard lets k go no higher than 122, where index2 = (int)(122*4.186) =
                // 510. So NewMag, NewFreq and Amp must hold at least 511 entries. Bins at or above
                // 256 are never read by the synthesis loop.
                index=(short) (k*FreqFactor1);
                index2=(short) (k*FreqFactor2);
                index3=(short) (k*FreqFactor3);

                if(index3<Search3Note){

                    NewMag[index]+=Amp[index];
                    NewMag[index2]+=Amp[index2];
                    NewMag[index3]+=Amp[index3];

                    NewFreq[index]=(k*FreqFactor1)/datanum;
                    NewFreq[index2]=(k*FreqFactor2)/datanum;
                    NewFreq[index3]=(k*FreqFactor3)/datanum;

                }

            }

            for(k=0;k<datanum/2;k++)
            {
                mag=NewMag[k];

                AssignedFreq=NewFreq[k];
                // AssignedFreq is in cycles per sample, so times 2π*128 it gives the phase gained
                // over one hop. E.g. 0.25 cycles per sample advances 64π, which wraps to 0.
                phase=SumPhase[k]+AssignedFreq*phaseStep;
                // wrap phase into one period; 0.159... is 1/(2*PI)
                phase=(float) (phase-(int)(phase * (1 / (2 * Math.PI)))*(2*Math.PI));

                SumPhase[k]=phase;

                e2[k]=(float) (mag * Math.cos(phase)) ;
                f2[k]=(float) (mag * Math.sin(phase)) ;
            }

            for(i=0;i<datanum;i++)
            {
                c2[i]=e2[ReOrder[i]];;
                d2[i]=f2[ReOrder[i]];

            }

            halfsize=1;

            while(halfsize<datanum)
            {
                Acur=0;
                Astep=datanum/(halfsize*2);
                phaseR=1;
                phaseI=0;

                for(fftStep=0;fftStep<halfsize;fftStep++)
                {

                    for(i=fftStep;i<datanum;i=i+(2*halfsize))
                    {
                        real=c2[halfsize+i];
                        img=d2[halfsize+i];
                        tempR=phaseR*real-phaseI*img;
                        tempI=phaseR*img+phaseI*real;

                        real=c2[i];
                        img=d2[i];
                        c2[halfsize+i]=real-tempR;
                        d2[halfsize+i]=img-tempI;

                        c2[i]=real+tempR;
                        d2[i]=img+tempI;

                    }
                    Acur=(Acur+Astep)%datanum;

                    phaseR=Cosine[Acur];
                    phaseI=Sine[Acur];

                }
                halfsize=halfsize*2;


            }

            for(i=0;i<datanum;i++)
            {
                // Overlap-add: frames are 512 long and start 128 apart, so each output sample sums
                // four frames. The last frame ends at index 2431, past the 2048 emitted this call;
                // that tail is shifted down afterwards.
                pSaveBuffer2[CurStep+i]=(int) (pSaveBuffer2[CurStep+i]+ c2[i]*Convert * Hamm[i]);

            }
            CurStep=CurStep+stepSize;
///////////////////////////////////////// Ends Here//////////////////////////
        }


        int Echo,data;
        for(i=0;i<OUT_BUFFER_SIZE;i++)
        {
            data=pSaveBuffer2[i];

            EchoBuffer[putptr]=data; // Fill the circular buffer
            // Delay of 2000 samples in a ring of 20000 entries; only the first 20000 of EchoBuffer
            // are used. putptr stays in 0..19999, so a single +20000 corrects a negative index.
            int getptr=putptr-2000;      if(getptr<0) getptr=getptr+20000;

            Echo=(int) (0.8*data+0.2*EchoBuffer[getptr]);   //Delay line
            data=(int) (Volume*Echo);   //Finally scale it
            // Clamps to the 16-bit range; Clippings counts each clamped sample.
            if(data>32767) {data=32767;Clippings++;}
            if(data<-32768){data=-32768;Clippings++;}


            // Writes the same sample to both interleaved slots, so buffer holds 2048 stereo
            // frames.
            buffer[i*2+1]= (short) data;
            buffer[i*2]= buffer[i*2+1];
            putptr++;
            if(putptr>=20000) putptr=0;         //Circular Buffer

        }


        PlayedLength = PlayedLength+OUT_BUFFER_SIZE;

///////// Shift circular buffer ///////////////
        for (i=0; i<OUT_BUFFER_SIZE;i++)
        {

            // Moves the incomplete tail (indices 2048..4095) to the front so it sums with the next
            // call's first frames. This shift and the zeroing after it must follow the output
            // loop.
            pSaveBuffer2[i]=pSaveBuffer2[OUT_BUFFER_SIZE+i];

        }

//////// Fill empty buffer with zeros /////////////////////////
        Arrays.fill(pSaveBuffer2,OUT_BUFFER_SIZE,2*OUT_BUFFER_SIZE,0);
        /////////////Ends Here/////////////////
    }

    public static void FillBufferWhisper()
    {
        int i,j,k;

        ///////////////////////////////////////
        if(init==1){
            for(j=0;j<datanum;j++)
                SumPhase[j]=Cosine[j];

            Odata=0;
            putptr=0;
            init=0;

        }

        offset=PlayedLength;

        /////////////////////////// Start (Repetitive Part)////////////////////////////////////////
        osamp=4;
        stepSize   = datanum/osamp;
        phaseStep=(float) (2*Math.PI*(stepSize));
        float Convert=(float)8/(datanum*osamp);

        NewOffset=offset;
        CurStep=0;


        for(j=0;j<Rep*osamp;j++)
        {
            FreqFactor=1;

            FreqFactor=(float) (FreqFactor*CONV_FAC);

            NewOffset=CurStep+offset;


            for (i=0;i<datanum;i++)
                dat[i]=Buffer[NewOffset+i]*Hamm[i];

/*
   * cx=a*cos w + b * sin w i.e., b is the imag. part
   * */
            /////////////////////// START FFT //////////////////////////////

            for (i=0;i<datanum;i++)
            {
                c2[i]=dat[ReOrder[i]];
                d2[i]=(float) 0.0;

            }


            halfsize=1;

            while(halfsize<datanum)
            {
                Acur=0;
                Astep=datanum/(halfsize*2);
                phaseR=1;
                phaseI=0;

                for(fftStep=0;fftStep<halfsize;fftStep++)
                {

                    for(i=fftStep;i<datanum;i=i+(2*halfsize))
                    {
                        real=c2[halfsize+i];
                        img=d2[halfsize+i];
                        tempR=phaseR*real-phaseI*img;
                        tempI=phaseR*img+phaseI*real;

                        real=c2[i];
                        img=d2[i];
                        c2[halfsize+i]=real-tempR;
                        d2[halfsize+i]=img-tempI;

                        c2[i]=real+tempR;
                        d2[i]=img+tempI;

                    }
                    Acur=(Acur+Astep)%datanum;

                    phaseR=Cosine[Acur];
                    phaseI=-Sine[Acur];

                }
                halfsize=halfsize*2;


            }

            /////////////////////// END FFT /////////////////////////////


            for(i=0;i<datanum/2;i++)
            {
                Amp[i]=(float) (2* Math.sqrt(c2[i]*c2[i]+d2[i]*d2[i]));


            }


            for(i=0;i<datanum;i++)
            {
                e2[i]=0;
                f2[i]=0;

            }

            Arrays.fill(NewFreq, 0);
            Arrays.fill(NewMag, 0);

            int LowFreqCut=20;

            for(k=LowFreqCut;k<datanum/4;k++)
            {

                // With FreqFactor about 1.395, the guard lets k go no higher than 91
                // (91*1.395=126.97). Since k starts at 20, bins below (int)(20*1.395)=27 stay
                // empty.
                index=(short) (k*FreqFactor);

                if(index<datanum/4){

                    NewMag[index]+=Amp[index];
                    // Each kept bin gets a random frequency in [0,1) cycles per sample every
                    // frame, so its phase advance is random while its magnitude is kept.
                    NewFreq[index]=(float) Math.random();

                }

            }

            for(k=0;k<datanum/2;k++)
            {
                mag=NewMag[k];

                AssignedFreq=NewFreq[k];

                phase=SumPhase[k]+AssignedFreq*phaseStep;
                // wrap phase into one period; 0.159... is 1/(2*PI)
                phase=(float) (phase-(int)(phase * (1 / (2 * Math.PI)))*(2*Math.PI));

                SumPhase[k]=phase;



                e2[k]=(float) (mag * Math.cos(phase)) ;
                f2[k]=(float) (mag * Math.sin(phase)) ;
            }

            for(i=0;i<datanum;i++)
            {
                c2[i]=e2[ReOrder[i]];;
                d2[i]=f2[ReOrder[i]];

            }

            halfsize=1;

            while(halfsize<datanum)
            {
                Acur=0;
                Astep=datanum/(halfsize*2);
                phaseR=1;
                phaseI=0;

                for(fftStep=0;fftStep<halfsize;fftStep++)
                {

                    for(i=fftStep;i<datanum;i=i+(2*halfsize))
                    {
                        real=c2[halfsize+i];
                        img=d2[halfsize+i];
                        tempR=phaseR*real-phaseI*img;
                        tempI=phaseR*img+phaseI*real;

                        real=c2[i];
                        img=d2[i];
                        c2[halfsize+i]=real-tempR;
                        d2[halfsize+i]=img-tempI;

                        c2[i]=real+tempR;
                        d2[i]=img+tempI;

                    }
                    Acur=(Acur+Astep)%datanum;

                    phaseR=Cosine[Acur];
                    phaseI=Sine[Acur];

                }
                halfsize=halfsize*2;


            }

            for(i=0;i<datanum;i++)
            {


                pSaveBuffer2[CurStep+i]=(int) (pSaveBuffer2[CurStep+i]+ c2[i]*Convert * Hamm[i]);


            }
            CurStep=CurStep+stepSize;
///////////////////////////////////////// Ends Here//////////////////////////
        }


        int data;
        for(i=0;i<OUT_BUFFER_SIZE;i++)
        {

            data=pSaveBuffer2[i];

            data=(int) (Volume*data);   //Finally scale it
            if(data>32767) {data=32767;Clippings++;}
            if(data<-32768){data=-32768;Clippings++;}


            buffer[i*2+1]= (short) data;
            buffer[i*2]= buffer[i*2+1];


        }


        PlayedLength = PlayedLength+OUT_BUFFER_SIZE;

///////// Shift circular buffer ///////////////
        for (i=0; i<OUT_BUFFER_SIZE;i++)
        {

            pSaveBuffer2[i]=pSaveBuffer2[OUT_BUFFER_SIZE+i];

        }

//////// Fill empty buffer with zeros /////////////////////////
        Arrays.fill(pSaveBuffer2,OUT_BUFFER_SIZE,2*OUT_BUFFER_SIZE,0);
        /////////////Ends Here/////////////////
    }

    public static void FillBufferRoboStretch(int opt)
    {
        int i,j,k;
        int strFac=2;

        ///////////////////////////////////////
        if(init==1){
            for(j=0;j<datanum;j++)
                SumPhase[j]=Cosine[j];

            Odata=0;
            init=0;

        }

        offset=PlayedLength;


        ////////// Original //////////////////////
        osamp=4;
        stepSize   = datanum/osamp;
        // Synthesis frames are strFac hops apart, so phases advance by that much.
        phaseStep=(float) (2*Math.PI*(stepSize*strFac));
        float Convert=(float)4/(osamp*datanum);

        NewOffset=offset;
        CurStep=0;


//////////////////////////////////////



        for(j=0;j<Rep*osamp/strFac;j++)
        {
            FreqFactor=1;

            FreqFactor=(float) (FreqFactor*CONV_FAC);

            NewOffset=CurStep+offset;


            for (i=0;i<datanum;i++)
                dat[i]=Buffer[NewOffset+i]*Hamm[i];



/*
   * cx=a*cos w + b * sin w i.e., b is the imag. part
   * */
            /////////////////////// START FFT //////////////////////////////

            for (i=0;i<datanum;i++)
            {
                c2[i]=dat[ReOrder[i]];
                d2[i]=(float) 0.0;

            }


            halfsize=1;

            while(halfsize<datanum)
            {
                Acur=0;
                Astep=datanum/(halfsize*2);
                phaseR=1;
                phaseI=0;

                for(fftStep=0;fftStep<halfsize;fftStep++)
                {

                    for(i=fftStep;i<datanum;i=i+(2*halfsize))
                    {
                        real=c2[halfsize+i];
                        img=d2[halfsize+i];
                        tempR=phaseR*real-phaseI*img;
                        tempI=phaseR*img+phaseI*real;

                        real=c2[i];
                        img=d2[i];
                        c2[halfsize+i]=real-tempR;
                        d2[halfsize+i]=img-tempI;

                        c2[i]=real+tempR;
                        d2[i]=img+tempI;

                    }
                    Acur=(Acur+Astep)%datanum;

                    phaseR=Cosine[Acur];
                    phaseI=-Sine[Acur];

                }
                halfsize=halfsize*2;


            }

            /////////////////////// END FFT /////////////////////////////


            for(i=0;i<datanum/2;i++)
            {
                Amp[i]=(float) (2* Math.sqrt(c2[i]*c2[i]+d2[i]*d2[i]));

            }


            for(i=0;i<datanum;i++)
            {
                e2[i]=0;
                f2[i]=0;

            }

            Arrays.fill(NewFreq, 0);
            Arrays.fill(NewMag, 0);

            int Search3Note=datanum/4;

            for(k=3;k<Search3Note;k=k+3)
            {
                index=(short) (k*FreqFactor);

                if(index<Search3Note){

                    NewMag[index]+=Amp[index];

                    NewFreq[index]=(k*FreqFactor)/datanum;

                }

            }


            for(k=0;k<datanum/2;k++)
            {
                mag=NewMag[k];

                AssignedFreq=NewFreq[k];

                phase=SumPhase[k]+AssignedFreq*phaseStep;
                // wrap phase into one period; 0.159... is 1/(2*PI)
                phase=(float) (phase-(int)(phase * (1 / (2 * Math.PI)))*(2*Math.PI));

                SumPhase[k]=phase;


                e2[k]=(float) (mag * Math.cos(phase)) ;
                f2[k]=(float) (mag * Math.sin(phase)) ;

            }

            for(i=0;i<datanum;i++)
            {
                c2[i]=e2[ReOrder[i]];;
                d2[i]=f2[ReOrder[i]];

            }

            halfsize=1;

            while(halfsize<datanum)
            {
                Acur=0;
                Astep=datanum/(halfsize*2);
                phaseR=1;
                phaseI=0;

                for(fftStep=0;fftStep<halfsize;fftStep++)
                {

                    for(i=fftStep;i<datanum;i=i+(2*halfsize))
                    {
                        real=c2[halfsize+i];
                        img=d2[halfsize+i];
                        tempR=phaseR*real-phaseI*img;
                        tempI=phaseR*img+phaseI*real;

                        real=c2[i];
                        img=d2[i];
                        c2[halfsize+i]=real-tempR;
                        d2[halfsize+i]=img-tempI;

                        c2[i]=real+tempR;
                        d2[i]=img+tempI;

                    }
                    Acur=(Acur+Astep)%datanum;

                    phaseR=Cosine[Acur];
                    phaseI=Sine[Acur];

                }
                halfsize=halfsize*2;


            }



            for(i=0;i<datanum;i++)
            {
                // Synthesis frames are placed 256 apart (CurStep*strFac) while analysis frames are
                // read 128 apart, stretching time by 2. Eight frames fill 2048 output samples from
                // 1024 input samples, matching the PlayedLength step below.
                pSaveBuffer2[CurStep*strFac+i]=(int) (pSaveBuffer2[CurStep*strFac+i]+ strFac*Convert*c2[i] * Hamm[i]);


            }
            CurStep=CurStep+stepSize;
///////////////////////////////////////// Ends Here//////////////////////////
        }


        int Echo,data;
        for(i=0;i<OUT_BUFFER_SIZE;i++)
        {


            data=pSaveBuffer2[i];

            EchoBuffer[putptr]=data; // Fill the circular buffer
            // EchoDelay must not exceed 20000, or one +20000 leaves getptr negative and the read
            // throws.
            int getptr=putptr-EchoDelay;      if(getptr<0) getptr=getptr+20000;

            Echo=(int) (data+(0.5*EchoBuffer[getptr]));   //Delay line
            data=(int) (Volume*Echo);   //Finally scale it
            if(data>32767) {data=32767;Clippings++;}
            if(data<-32768){data=-32768;Clippings++;}


            buffer[i*2+1]= (short) data;
            buffer[i*2]= buffer[i*2+1];
            putptr++;
            if(putptr>=20000) putptr=0;         //Circular Buffer

        }


        PlayedLength = PlayedLength+OUT_BUFFER_SIZE/strFac;

///////// Shift circular buffer ///////////////
        for (i=0; i<OUT_BUFFER_SIZE;i++)
        {

            pSaveBuffer2[i]=pSaveBuffer2[OUT_BUFFER_SIZE+i];

        }

//////// Fill empty buffer with zeros /////////////////////////
        Arrays.fill(pSaveBuffer2,OUT_BUFFER_SIZE,2*OUT_BUFFER_SIZE,0);
        /////////////Ends Here/////////////////
    }

    /**
     * All state is static and shared by the three effects. Setting init to 1 makes the next call reset
     * its own state. Each call writes OUT_BUFFER_SIZE frames into buffer as interleaved stereo and
     * advances PlayedLength through Buffer.
     */
    static float VibPhase,mVibPhase;
    static float Freq;
    static float remVoice;
    static float cPhase;

     /**
      * Phase-vocoder whisper that stretches time by strFac. It runs Rep*osamp/strFac = 8 frames,
      * 128 samples apart. It reads Buffer up to PlayedLength+896+511, so that index must stay
      * below Buffer.length. It writes 2048 output samples for 1024 input samples.
      */
     public static void FillBufferLongWhisper()
    {
        int  strFac=2, whisperCut=20;

        if (init == 1) {
            for(int i = 0; i < datanum; i++) SumPhase[i]=Cosine[i];
            Odata=0;
            putptr=0;
            init = 0;
        }

        // This overwrites the shared osamp, so afterwards it reads 4. stepSize = 512/4 = 128.
        osamp=4;
        offset=PlayedLength;
        stepSize= datanum/osamp;
        // 2π*128 ≈ 804.2. A random value in [0,1) times this gives a random phase advance per bin.
        phaseStep= (float) ((2 * Math.PI) * stepSize);
        // 8/(4*512) = 1/256 output gain.
        float mult = (float)(8.0f / (osamp * datanum));

        NewOffset=offset;
        CurStep = 0;
        for (int step = 0; step < Rep*osamp/strFac; step++)
        {
            FreqFactor=1.0f;
            FreqFactor*=CONV_FAC;
            NewOffset=offset+CurStep;
            // Windowing on read
            for (int i = 0; i < datanum; i++)
                dat[i] = (float)Buffer[NewOffset+ i] * Hamm[i];

            // Rearrange the array
            for (int i = 0; i < datanum; i++) {
                c2[i] = dat[ReOrder[i]];
                d2[i] = 0;
            }
            // FFT
            for (halfsize = 1; halfsize < datanum; halfsize*= 2)
            {
                Acur= 0;
                Astep = datanum / (halfsize * 2);
                phaseR = 1.0f;
                phaseI=0.0f;
                for (fftStep = 0; fftStep < halfsize; fftStep++) {
                    for (int i = fftStep; i < datanum; i += halfsize * 2) {
                        real = c2[i + halfsize];
                        img = d2[i + halfsize];
                        tempR = phaseR * real - phaseI * img;
                        tempI = phaseR * img + phaseI * real;
                        real = c2[i];
                        img = d2[i];
                        c2[i + halfsize] = real - tempR;
                        d2[i + halfsize] = img - tempI;
                        c2[i] = real + tempR;
                        d2[i] = img + tempI;
                    }
                    // Walks the twiddle table. For example, halfsize=1 gives Astep=256,
                    // halfsize=256 gives Astep=1. The modulo keeps Acur inside the table.
                    Acur = (Acur + Astep) % datanum;
                    phaseR = Cosine[Acur];
                    // Negative sine selects the forward transform. The inverse at 180 uses +Sine.
                    phaseI = -Sine[Acur];
                }
            }

            // FFT results are available in c2 and d2
            // Get the Magnitude (amplitude)
            for (int i = 0; i < datanum / 2; i++){
                Amp[i] = (float)(2.0 * Math.sqrt(c2[i]*c2[i] + d2[i]*d2[i]));
                 }

            // Re init these arrays
            for (int i = 0; i < datanum; i++) {
                e2[i] = 0;
                f2[i] = 0;
            }
            Arrays.fill(NewFreq, 0);
            Arrays.fill(NewMag, 0);

            // Keep only the bins above the whisper cut, with random frequencies
            for (int k = whisperCut; k < datanum/4; k++) {
                // Remaps bin k to k*FreqFactor, truncated. For example, k=20 gives 27. Targets at
                // 128 or above are dropped.
                index = (short)(k * FreqFactor);
                //Don't go beyond the buffer
                if (index < datanum / 4) {
                    NewMag[index] += Amp[index];
                    NewFreq[index] = (float)Math.random();
                }
            }

            for (int k = 0; k < datanum / 2; k++) {
                mag = NewMag[k];
                AssignedFreq = NewFreq[k];

                phase = SumPhase[k] + AssignedFreq * phaseStep;
                // Removes whole turns. Truncation toward zero keeps the result within (-2π, 2π).
                phase = (float)(phase - (int)(phase * (1 / (2 * Math.PI))) * (2 * Math.PI));  //modulo
                SumPhase[k] = phase;

                e2[k] = (float)(mag * Math.cos(phase));
                f2[k] = (float)(mag * Math.sin(phase));
            }


            // Rearrange the array
            for (int i = 0; i < datanum; i++) {
                c2[i] = e2[ReOrder[i]];
                d2[i] = f2[ReOrder[i]];
            }


            // Inverse FFT
            for (halfsize = 1; halfsize < datanum; halfsize *= 2) {
                Acur = 0;
                Astep = datanum / (halfsize * 2);
                phaseR = 1.0f;
                phaseI = 0.0f;
                for (fftStep = 0; fftStep < halfsize; fftStep++) {
                    for (int i = fftStep; i < datanum; i += halfsize * 2) {
                        real = c2[i + halfsize];
                        img = d2[i + halfsize];
                        tempR = phaseR * real - phaseI * img;
                        tempI = phaseR * img + phaseI * real;
                        real = c2[i];
                        img = d2[i];
                        c2[i + halfsize] = real - tempR;
                        d2[i + halfsize] = img - tempI;
                        c2[i] = real + tempR;
                        d2[i] = img + tempI;
                    }
                    Acur = (Acur + Astep) % datanum;
                    phaseR = Cosine[Acur];
                    phaseI = Sine[Acur];
                }
            }

            // Multiply by the window function, and overlap the output
            for (int i = 0; i < datanum; i++)
                pSaveBuffer2[i + CurStep* strFac] += strFac * mult * c2[i] * Hamm[i];

            // CurStep is in input samples.
            CurStep += stepSize;
          }

        // Add echo, apply volume and write the output
        for (int i=0 ; i < OUT_BUFFER_SIZE; i++)
        {
            int data = pSaveBuffer2[i];
            EchoBuffer[putptr]=data;
            // The ring length is 20000, not the array length, so EchoDelay must not exceed 20000.
            int delayZ=putptr-EchoDelay; if (delayZ < 0) delayZ+=20000;
            // 80 percent dry, 20 percent delayed signal.
            data = (int)(0.8*data + 0.2*EchoBuffer[delayZ]);
            data= (int)(Volume * data);
            // Clamp to the 16-bit range before the short cast.
            if (data > 32767) // Check for clipping
            {
                Clippings++;
                data = 32767;
            }
            if (data < -32768)
            {
                Clippings++;
                data=-32768;
            }
            //write the output to the track
            buffer[2*i + 1] =(short)data;
            buffer[2*i] =(short)data;
            putptr++; if (putptr >= 20000) putptr=0;
        }
        // Input advances by 2048/2 = 1024 samples.
        PlayedLength += OUT_BUFFER_SIZE/strFac;


        // Shift the overlap tail down, then zero the upper half so the next call adds into a clean
        // area.
        for (int i = 0 ; i < OUT_BUFFER_SIZE; i++) pSaveBuffer2[i]=pSaveBuffer2[i+OUT_BUFFER_SIZE];  // rearrange buffer
        Arrays.fill(pSaveBuffer2, OUT_BUFFER_SIZE, 2* OUT_BUFFER_SIZE, 0);  //Clear the save buffer

    }





    /**
     * Resamples Buffer with a sine-modulated rate. In 20.12 fixed point, 4096 equals one input
     * sample. Mode 0 steps between 0.9 and 1.1 samples. ptrVoice runs independently of
     * PlayedLength, and ptrVoice+2 must stay inside Buffer.
     */
    public static void FillBufferVibrato(int mode)
    {
        if(init==1){
            VibPhase=0;
            mVibPhase=0;
            ptrVoice=PlayedLength;
            remVoice=0;
            init=0;
        }
        float Depth;
        float AddVibPhase;
        int i1;

        if (mode == 0){
            AddVibPhase=(float)(2*Math.PI*5.0/SampleRate); // 5 Hz
            Depth=0.1f;         // 10 percent rate modulation
        }
        else if (mode == 1){
            AddVibPhase=(float)(2*Math.PI*10.0/SampleRate); // 10 Hz
            Depth=0.06f;         // 6 percent rate modulation
        }
        else {
            AddVibPhase=(float)(2*Math.PI*10.0/SampleRate); // 10 Hz
            Depth=0.03f;         // 3 percent rate modulation
        }

        for (i1=0; i1<OUT_BUFFER_SIZE; i1++)
        {
                VibPhase += AddVibPhase; // AddPhase initialized based on Speaker sample rate
                if (VibPhase >= (2 * Math.PI)) VibPhase -= (2 * Math.PI);
                // Basically multiply the default freq (4096) with a sine-wave offset
                Freq=(float)(4096*(1.0 + Depth * Math.sin(VibPhase)));
                remVoice+=Freq;
                // Moves whole samples out of the fractional accumulator.
                while(remVoice>=4096) { remVoice-=4096; ptrVoice++; }
                // Quadratic interpolation between neighbouring samples
                int datap0 = (int) Buffer[ptrVoice];
                int datap1 = (int) Buffer[ptrVoice + 1];
                int datap2 = (int) Buffer[ptrVoice + 2];
                int SlopeTemp = datap1 - datap0;
                int ConvexTemp = datap2 - 2 * datap1 + datap0;
                float u_ = remVoice / (4096);
                // Quadratic interpolation through three samples at fraction u_ in [0,1).
                int tempdata = (int) (datap0 + SlopeTemp * u_ + 0.5 * u_ * (u_ - 1) * ConvexTemp);
                // One-pole low pass with 30 percent new and 70 percent previous. Odata is not
                // reset by this method's init block.
                tempdata = (int) (0.3 * tempdata + 0.7 * Odata);
                Odata = tempdata;
                // Scales by 2/3, then clamps to 16 bits.
                tempdata = Math.min(32767, Math.max((tempdata * 2) / 3, -32768));

                tempdata = (int) (Volume * tempdata);

                //write the output to the track
                buffer[1 + 2 * i1] = (short) tempdata;
                buffer[2 * i1] = (short) tempdata;

        }
        PlayedLength+=OUT_BUFFER_SIZE;
    }

    /**
     * Chorus that averages each sample with a copy whose delay swings 500 ± 150 samples at 1 Hz.
     */
    public static void FillBufferChorus(int mode)
    {
        float Depth1;
        int   delay1,tempdata=0;

        delay1 = 500;
        Depth1 = 0.3f;

        if (init == 1) {
            cPhase = 0.0f;
            putptr = 0;
            init=0;
        }

        double CPhaseR_I = 2.0f*Math.PI/SampleRate;
        int offset = PlayedLength;
              for (int i=0; i<OUT_BUFFER_SIZE; i++) {
                  int data = Buffer[offset + i];
                  cPhase += CPhaseR_I;
                  if(cPhase >= (2*Math.PI))
                      cPhase -= (2 * Math.PI);
                  int tempoffset = (int)(offset + i - delay1 - (delay1 * Depth1 * Math.sin(cPhase)));
                  // Before enough history exists, tempdata keeps its last value, starting at 0.
                  if (tempoffset>=0){
                      tempdata = (int) Buffer[tempoffset];}

                  data = (data + tempdata) / 2;
                  pSaveBuffer2[i] = (short)data;
                                  }

        for (int i = 0 ; i < OUT_BUFFER_SIZE; i++)
        {
            int data = pSaveBuffer2[i];
            EchoBuffer[putptr]=data;
            // Fixed 2000-sample echo at 10 percent, on the same 20000-long ring.
            int delayZ=putptr-2000; if (delayZ < 0) delayZ+=20000;
            data = (int)(0.9*data + 0.1*EchoBuffer[delayZ]);
            data= (int)(Volume * data);
            if (data > 32767) // Check for clipping
            {
                Clippings++;
                data = 32767;
            }
            if (data < -32768)
            {
                Clippings++;
                data=-32768;
            }
            //write the output to the track
            buffer[2*i + 1] =(short)data;
            buffer[2*i] =(short)data;
            putptr++; if (putptr >= 20000) putptr=0;
        }
        PlayedLength+=OUT_BUFFER_SIZE;

    }


    public static void FillBufferHiLo(int opt) {

        //  Variable Pitch Decomposir parameters
        int templength = 0;
        int peakLimit = datanum2 / 2 - 2;
        osamp = 8;
        double PhaseFac;
        double pitchFac = 1;
        int LoopNum;

        int tempd = 32;
        int tempp = 32;

        float LeastCount = (float) (1.0 / datanum2); // minimum sampled freq
        float FreqFac = (float) ((float) SampleRate / (2 * Math.PI));

        // Initialisation of past frames if needed
        if (init == 1) {
            pPrevFrame.EmptyFrame();
            pOldFrame.EmptyFrame();
            Odata = 0;
            Error = 0;
            NoteNum = 0;
            init = 0;
        }

        NoteNum++;
        NoteNum %= 2;  //Alternate per Note Entry

        // decides paramteres for processish
        if (opt == 0) {
            // This is a sine with a 2 s period at 16000 Hz, so LoopNum falls between 24 and 40.
            PhaseFac = Math.sin(Math.PI * PlayedLength / SampleRate);
            LoopNum = (int) (8 * PhaseFac) + 32;                //add some variation to how the notes are repeated
        } else
         if (opt == 1) {
            // The hop count rises from 64 to 256 as playback nears RecordLength, and opt 2 mirrors
            // it downward.
            LoopNum = (int) (192.0 * PlayedLength / RecordLength) + 64;
            if (LoopNum > 256) LoopNum = 256;
        } else
        if (opt == 2) {
            LoopNum = 256 - (int) (192.0 * PlayedLength / RecordLength);
            if (LoopNum < 64) LoopNum = 64;
        } else {
            // NoteNum flips on each call, so this mode alternates between 100 and 50 hops.
            if (NoteNum == 0) LoopNum = 100;
            else LoopNum = 50; //streaminess parameter
        }


        Arrays.fill(pSaveBuffer2, 0); // clear the buffer

        stepSize = datanum2 / osamp;


        int i, j;
        double FSize = (double) OUT_BUFFER_SIZE / LoopNum;
        int Size;
        int FixedSize = (int) FSize;
        FSize -= FixedSize;
        // Starting one hop back makes the first frame read at PlayedLength. Each frame then
        // advances 128 samples, so Buffer needs PlayedLength + (LoopNum-1)*128 + 1024 samples.
        int offset = -stepSize; // to create the additions

        VAR_BUFFER_SIZE = 0;
        for (j = 0; j < LoopNum; j++) {        //access the copied position of the file

            if (opt == 0) {    // calculate pitch variation
                PhaseFac = Math.sin(Math.PI * (PlayedLength + j * FSize) / SampleRate);

                // Pitch varies by up to 10% either way.
                pitchFac = 1 + (0.1) * PhaseFac;
            }

            Size = FixedSize;
            // Error is static, so the fractional part of FSize carries across frames and calls.
            // With LoopNum=50, FSize is 40.96, so most frames emit 41 samples and the total stays
            // close to OUT_BUFFER_SIZE.
            Error += FSize;
            if (Error >= 1.0) {
                Size++;
                Error -= 1.0;
            }

            offset += stepSize;
            for (i = 0; i < datanum2; i++) {
                dat[i] = (float) (Buffer[PlayedLength + offset + i] * Hamm2[i]);     //copy buffer pos into dat (real component) and apply a hamming window
            }
            for (i = 0; i < datanum2; i++) {
                c2[i] = dat[ReOrder2[i]];
                d2[i] = 0;
            }          //calculate the FFT


            halfsize = 1;
            while (halfsize < datanum2) {
                Acur = 0;
                // This is the stride through the 1024-entry Cosine2/Sine2 tables: halfsize=1 gives
                // 512, and the last stage gives 1. The in-place butterflies need c2/d2 already in
                // ReOrder2 order.
                Astep = datanum2 / (2 * halfsize);
                phaseR = 1;
                phaseI = 0;
                for (fftStep = 0; fftStep < halfsize; fftStep++) {
                    for (i = fftStep; i < datanum2; i += 2 * halfsize) {
                        real = c2[i + halfsize];
                        img = d2[i + halfsize];
                        tempR = phaseR * real - phaseI * img;
                        tempI = phaseR * img + phaseI * real;
                        real = c2[i];
                        img = d2[i];
                        c2[i + halfsize] = real - tempR;
                        d2[i + halfsize] = img - tempI;
                        c2[i] = real + tempR;
                        d2[i] = img + tempI;
                    }
                    Acur = (Acur + Astep) % datanum2;
                    phaseR = Cosine2[Acur];
                    phaseI = -Sine2[Acur];
                }
                halfsize *= 2;
            }

            //find the magnitude of the components
            for (i = 1; i < datanum2 / 2; i++) {
                real = c2[i];
                img = d2[i];
                mag = (float) (2.0 * Math.sqrt(real * real + img * img)) / tempp;
                OrigMag[i] = mag;
            }


            //Find all the peaks
            peakNum = 0;
            // peakLimit (510) keeps i + 1 inside the 512 magnitudes computed above.
            for (i = 1; i < peakLimit; i++) {
                if ((OrigMag[i] > OrigMag[i - 1]) && (OrigMag[i] > OrigMag[i + 1]) && (OrigMag[i] > MinHeight)) {  //Note that a peak is only marked if its above a certain height
                    oldPeak[peakNum] = i; //stores the peak information of the last frame
                    peak[peakNum] = i;
                    peakNum++; //stores the number of peaks
                }
            }
            peakNum = Math.min(255, peakNum);

            for (i = 0; i < peakNum; i++) {
                int m = peak[i];
                float a = (m == 0) ? OrigMag[m] : OrigMag[m - 1];
                float b = OrigMag[m];
                float c = (m < (datanum2 / 2) - 1) ? OrigMag[m + 1] : OrigMag[m];
                float diff1 = b - a;
                float diff2 = c + a - 2.0f * b;
                // Fits a parabola through the magnitudes at bins m-1, m, m+1 (local x = 0, 1, 2).
                // X is its vertex, so the refined bin is m - 1 + X, and Y is the interpolated peak
                // height. Equal neighbours, e.g. a=4, b=6, c=4, give X=1 and the bin stays m.
                float X = 0.5f - diff1 / diff2;
                OrigFreq[m] = m + X - 1.0f;
                float Y = X * diff1 + a + 0.5f * X * (X - 1) * diff2;
                pCurFrame.peaks[i].Amplitude = Y;
                pCurFrame.peaks[i].Frequency = (float) (OrigFreq[m] * 2.0f * Math.PI * LeastCount);
                pCurFrame.peaks[i].PreviousMatch = -1;
            }
            pCurFrame.NumPeaks = peakNum;


            //Track the Peaks
            float curF, prevF;
            for (i = 0; i < peakNum; i++) {  //initial match of peaks
                curF = pCurFrame.peaks[i].Frequency;
                for (int l = 0; l < pPrevFrame.NumPeaks; l++) {
                    prevF = pPrevFrame.peaks[l].Frequency;
                    // FreqFac turns radians per sample back into Hz. At 16000 Hz one bin (2π/1024
                    // rad) is 15.625 Hz.
                    float diffFreq = (curF - prevF) * FreqFac;
                    // Previous peaks come in ascending bin order, so the scan skips peaks more
                    // than 20 Hz below and stops at the first one more than 20 Hz above. Each peak
                    // takes at most one partner, first fit.
                    if (diffFreq > 20) continue;
                    if (diffFreq < -20) break;
                    int tempMatch1 = pPrevFrame.peaks[l].NextMatch;
                    int tempMatch2 = pCurFrame.peaks[i].PreviousMatch;
                    if ((tempMatch1 != -1) || (tempMatch2 != -1))  //Make sure peaks dont match multiple peaks
                        continue;

                    pPrevFrame.peaks[l].NextMatch = (short) i;
                    pCurFrame.peaks[i].PreviousMatch = (short) l; //previous stored as a short
                    break;
                }
            }

            //Play the sound
            float d1, d2, Y, e, f;
            for (i = 0; i < pPrevFrame.NumPeaks; i++) {
                if (pPrevFrame.peaks[i].NextMatch == -1) {
                    prevF = pPrevFrame.peaks[i].Frequency;
                    d1 = pPrevFrame.peaks[i].Amplitude;
                    e = -d1 / 32;
                    f = pPrevFrame.peaks[i].phase;
                    // This fades out linearly from the old amplitude to zero over 32 samples,
                    // whatever Size is, so the tail overlaps the next frame's span and is summed
                    // with it.
                    for (int k = 0; k < 32; k++) {
                        f = (float) (f + (prevF * pitchFac));                   // to vary the pitch
                        while (f >= 2 * Math.PI) f = (float) (f - 2 * Math.PI);  //calculates the new phase

                        d1 += e;
                        // SINE takes 1000 entries per radian, so a phase kept in [0, 2π) indexes
                        // at most 6283, inside its 7000 entries.
                        pSaveBuffer2[VAR_BUFFER_SIZE + k] += d1 * SINE[(int) (1000 * f)] / tempd;   // fade out the unmatched peak

                    }
                } else {
                    int nextMatch = pPrevFrame.peaks[i].NextMatch;
                    prevF = pPrevFrame.peaks[i].Frequency;
                    float c = (pCurFrame.peaks[nextMatch].Frequency - prevF) / Size;          //calculates the difference in freq
                    int prevM = pPrevFrame.peaks[i].PreviousMatch;
                    float d0 = (prevM == -1) ? 0 : pOldFrame.peaks[prevM].Amplitude; // amplitude from the frame before the previous one
                    d1 = pPrevFrame.peaks[i].Amplitude;
                    float d = pCurFrame.peaks[nextMatch].Amplitude;
                    d2 = d1 - d0;
                    float d3 = d + d0 - 2.0f * d1;
                    f = pPrevFrame.peaks[i].phase;

                    for (int k = 0; k < Size; k++) {

                        prevF += c;

                        f = (float) (f + (prevF * pitchFac));
                        while (f >= 2 * Math.PI) f = (float) (f - 2 * Math.PI);

                        Y = (float) (1 + (float) k / (float) Size);
                        // Amplitude follows a parabola through the old, previous and current
                        // amplitudes at Y = 0, 1, 2. Y runs from 1 to just below 2, so it starts
                        // at d1 and ends near d.
                        e = (float) (Y * d2 + d0 + 0.5 * Y * (Y - 1) * d3);

                        pSaveBuffer2[VAR_BUFFER_SIZE + k] += e * SINE[(int) (1000 * f)] / tempd;
                    }
                    // Handing the phase to the matched peak lets the next frame continue the same
                    // sinusoid without a jump.
                    pCurFrame.peaks[nextMatch].phase = f;
                }
            }

            // fade in peaks that have no previous match
            for (i = 0; i < pCurFrame.NumPeaks; i++) {
                if (pCurFrame.peaks[i].PreviousMatch == -1) {
                    curF = pCurFrame.peaks[i].Frequency;
                    e = pCurFrame.peaks[i].Amplitude / 16;
                    d1 = 0;
                    f = 0;
                    // The fade-in covers only the last 16 samples of the frame, or all of a shorter
                    // frame. Its phase starts at 0 and is saved for the next frame.
                    for (int k = Math.max(0, Size - 16); k < Size; k++) {
                        f = (float) (f + (curF * pitchFac));
                        while (f >= 2 * Math.PI) f = (float) (f - (2 * Math.PI));
                        d1 += e;
                        pSaveBuffer2[VAR_BUFFER_SIZE + k] += d1 * SINE[(int) (1000 * f)] / tempd;
                    }
                    pCurFrame.peaks[i].phase = f;
                }
            }

            // The order matters: pPrevFrame must move to pOldFrame before pCurFrame overwrites it.
            pPrevFrame.CopyFrame(pOldFrame);
            pCurFrame.CopyFrame(pPrevFrame);
            templength += stepSize;
            VAR_BUFFER_SIZE += Size;
        }


        //Add a small echo and cancel any clipped amplituides
        for (i = 0; i < OUT_BUFFER_SIZE; i++) {
            int temp = pSaveBuffer2[i];
            EchoBuffer[putptr] = temp;

            // The echo comes from 1000 samples back (62.5 ms at 16000 Hz) in a 20000-sample ring.
            // Only dry samples are stored, so the echo never feeds back.
            int templacepos = putptr - 1000;

            if (templacepos < 0) templacepos += 20000;
            temp = (int) (+0.85 * temp + 0.15 * EchoBuffer[templacepos]);

            temp = (int) (Volume * temp);

            if (temp > 32767) {
                Clippings++;
                temp = 32767;
            }
            if (temp < -32768) {
                Clippings++;
                temp = -32768;
            }
            // The same sample fills both halves of an interleaved stereo pair.
            buffer[i * 2 + 1] = buffer[i * 2] = (short) temp;
            putptr++;
            if (putptr >= 20000) putptr = 0;
        }

        // Input advances LoopNum hops per call while output stays about 2048 samples. For example,
        // LoopNum=32 consumes 4096 input samples and LoopNum=256 consumes 32768.
        PlayedLength += templength;
    }

    /**
     * Both fill methods work on the static state below: they read Buffer from PlayedLength on, add
     * sinusoids into pSaveBuffer2, and write OUT_BUFFER_SIZE interleaved stereo frames to buffer.
     * Frames, phases and the echo position carry over between calls.
     */

    /**
     * Time stretch. The analysis hop stays stepSize (128) while each frame is resynthesised over
     * Size samples, so opt 1 gives 64-sample hops, opt 2 gives 256 and opt 0 rotates through the
     * factors.
     */
    public static void FillBufferSinuSoidalStretch(int opt) {

        int i, k, m, n, l, VAR_INPUT_OFFSET, Size;
        float data1, data2, data3, difference1, difference2, u, curFreq, prevFreq, FreqFac, slopeFreq, diffFreq, prevAmp, curAmp;
        float oldAmp, slopeAmp, curPhase, LeastCount;
        double strFac;
        VAR_INPUT_OFFSET = 0;
        LeastCount = (float)(1.0 / datanum2);
        FreqFac = (float)(SampleRate / (2 * Math.PI));

        int divisor = 0x20;
        final int divisor2 = 0x10;

        int peakLimit;
        osamp = 8;
        peakLimit = datanum2 / 2 - 2;
        // Clearing both history frames means the first hop finds no matches, so every peak fades
        // in.
        if (init == 1)
        {
            pPrevFrame.EmptyFrame();
            pOldFrame.EmptyFrame();
            Odata = 0.0;
            putptr = 0;
            NoteNum = 0;
            init = 0;
        }
        // NoteNum runs 1, 2, 0, ..., so after a reset opt 0 first uses factor 1.0, then 0.5, then
        // 2.0.
        NoteNum = ++NoteNum % 3;
        if (opt == 0)
            if (NoteNum == 0)
                strFac = 2.0;
            else
            if (NoteNum == 1)
                strFac = 1.0;
            else
                strFac = 0.5;
        else
        if (opt == 1)
            strFac = 0.5;
        else
        if (opt == 2)
            strFac = 2.0;
        else
            strFac = 1.0;
        // Synthesis adds into this buffer, so it must start at zero.
        Arrays.fill(pSaveBuffer2, 0);
        osamp = 8;
        stepSize = datanum2 / osamp;
        Size = (int)(stepSize * strFac);
        int templength = 0;
        VAR_BUFFER_SIZE = 0;
        // Starts one hop back so the first pass reads from offset 0.
        VAR_INPUT_OFFSET -= stepSize;
        do {
            // Stops before a frame would overrun the output: 2048 samples make 32 frames at Size
            // 64, 16 at 128, 8 at 256.
            if (VAR_BUFFER_SIZE + Size > OUT_BUFFER_SIZE)
                break;
            VAR_INPUT_OFFSET += stepSize;
            for (i = 0; i < datanum2; i++)
                dat[i] = Buffer[PlayedLength + VAR_INPUT_OFFSET + i] * Hamm2[i];

            for (i = 0; i < datanum2; i++) {
                c2[i] = dat[ReOrder2[i]];
                d2[i] = 0.0F;
            }

            // radix-2 FFT on the bit-reversed input
            for (halfsize = 1; halfsize < datanum2; halfsize *= 2) {
                Acur = 0;
                Astep = datanum2 / (2 * halfsize);
                phaseR = 1.0F;
                phaseI = 0.0F;
                for (fftStep = 0; fftStep < halfsize; fftStep++) {
                    for (i = fftStep; i < datanum2; i += 2 * halfsize) {

                        real = c2[halfsize + i];
                        img = d2[halfsize + i];
                        tempR = phaseR * real - phaseI * img;
                        tempI = phaseR * img + phaseI * real;
                        real = c2[i];
                        img = d2[i];
                        c2[halfsize + i] = real - tempR;
                        d2[halfsize + i] = img - tempI;
                        c2[i] = real + tempR;
                        d2[i] = img + tempI;
                    }
                    // Advances the twiddle index by N/(2*halfsize), so Cosine2 and the negated
                    // Sine2 give the factor for the next butterfly.
                    Acur = ( Acur + Astep ) % datanum2;
                    phaseR = Cosine2[Acur];

                    phaseI = -Sine2[Acur];

                }
            }

            for (k = 1; k < datanum2 / 2; k++) {
                real = c2[k];
                img = d2[k];
                // Only bins 1 to N/2-1 are written, and the peak search reads no further.
                mag = (float) (2.0 * Math.sqrt(real * real + img * img)) / divisor2;
                OrigMag[k] = mag;
            }

            peakNum = 0;
            for (k = 1; k < peakLimit; k++) {
                // The neighbour tests are strict, so difference2 below is always negative and
                // never zero.
                if (OrigMag[k] > OrigMag[k - 1] && OrigMag[k] > OrigMag[k + 1] && OrigMag[k] > MinHeight) {
                    oldPeak[peakNum] = k;
                    peak[peakNum] = k;
                    peakNum++;
                }
            }
            peakNum = Math.min(255, peakNum);
            // parabolic interpolation of each peak's frequency and amplitude
            for (k = 0; k < peakNum; k++) {
                m = peak[k];
                if (m == 0)
                    data1 = OrigMag[m];
                else
                    data1 = OrigMag[m - 1];
                data2 = OrigMag[m];
                if (m < datanum2 / 2 - 1)
                    data3 = OrigMag[m + 1];
                else
                    data3 = OrigMag[m];
                difference1 = data2 - data1;
                difference2 = (data3 + data1) - 2.0F * data2;
                // Vertex of the parabola through bins m-1, m and m+1, at offset u from m-1. For a
                // symmetric peak data1 == data3, difference2 == -2*difference1, so u = 1 and the
                // frequency is exactly m.
                u = 0.5F - difference1 / difference2;
                OrigFreq[m] = m + u - 1.0F;
                float highest = data1 + u * difference1 + 0.5F * u * (u - 1.0F) * difference2;
                pCurFrame.peaks[k].Amplitude = highest;
                // Converts bins to radians per sample: bin 64 gives 2*pi*64/1024 = 0.393, which
                // times FreqFac is 1000 Hz.
                pCurFrame.peaks[k].Frequency = (float)(OrigFreq[m] * 2.0F * Math.PI * LeastCount);
                pCurFrame.peaks[k].PreviousMatch = -1;
            }

            pCurFrame.NumPeaks = peakNum;
            // link current peaks to unmatched peaks of the previous frame
            for (k = 0; k < peakNum; k++) {
                curFreq = pCurFrame.peaks[k].Frequency;
                // Previous peaks lie in ascending frequency, so scanning skips those more than 20
                // Hz below and stops at the first one more than 20 Hz above. Each peak on either
                // side is linked at most once.
                for (l = 0; l < pPrevFrame.NumPeaks; l++) {
                    prevFreq = pPrevFrame.peaks[l].Frequency;
                    diffFreq = (curFreq - prevFreq) * FreqFac;
                    if (diffFreq > 20F)
                        continue;
                    if (diffFreq < -20F)
                        break;
                    m = pPrevFrame.peaks[l].NextMatch;
                    n = pCurFrame.peaks[k].PreviousMatch;
                    if (m == -1 && n == -1) {
                        pPrevFrame.peaks[l].NextMatch = (short) k;
                        pCurFrame.peaks[k].PreviousMatch = (short) l;
                        break;
                    }
                }
            }

            k = 0;
            while (k < pPrevFrame.NumPeaks)
            {
                if (pPrevFrame.peaks[k].NextMatch == -1)
                {
                    // unmatched track: fade out
                    prevFreq = pPrevFrame.peaks[k].Frequency;
                    prevAmp = pPrevFrame.peaks[k].Amplitude;
                    // An ended track ramps down over 32 samples, starting from its stored phase.
                    slopeAmp = -prevAmp / 32;
                    curPhase = pPrevFrame.peaks[k].phase;
                    for (i = 0; i < 32; i++)
                    {
                        curPhase += prevFreq;
                        // A single wrap is enough because a frequency never exceeds pi per sample.
                        // Phase stays below 2*pi, so the SINE index stays at or below 6283 of its
                        // 7000 entries.
                        if (curPhase >= 2 * Math.PI)
                            curPhase = (float)(curPhase - 2 * Math.PI);
                        prevAmp += slopeAmp;
                        pSaveBuffer2[VAR_BUFFER_SIZE + i] += (SINE[(int)(1000F * curPhase)] * prevAmp) / divisor;
                    }

                } else
                {
                    l = pPrevFrame.peaks[k].NextMatch;
                    prevFreq = pPrevFrame.peaks[k].Frequency;
                    // The frequency ramps linearly from the previous peak to its match over the
                    // whole synthesis hop.
                    slopeFreq = (pCurFrame.peaks[l].Frequency - prevFreq) / (float)Size; //change in frequency per sample
                    m = pPrevFrame.peaks[k].PreviousMatch;
                    // A track born in the previous frame has no older amplitude and starts the
                    // curve from 0.
                    oldAmp = m != -1 ? pOldFrame.peaks[m].Amplitude : 0.0F;
                    prevAmp = pPrevFrame.peaks[k].Amplitude;
                    curAmp = pCurFrame.peaks[l].Amplitude;
                    difference1 = prevAmp - oldAmp;
                    difference2 = curAmp + oldAmp - 2.0F * prevAmp;
                    curPhase = pPrevFrame.peaks[k].phase;
                    for (i = 0; i < Size; i++)
                    {
                        prevFreq = prevFreq + slopeFreq;
                        curPhase = curPhase + prevFreq;
                        if (curPhase >= 2 * Math.PI)
                            curPhase = (float)(curPhase - 2 * Math.PI);
                        // u runs from 1 toward 2, so the quadratic through oldAmp (u=0), prevAmp
                        // (u=1) and curAmp (u=2) carries the amplitude from prevAmp toward curAmp.
                        u = 1.0F + i / (float) Size;
                        curAmp = (float)(oldAmp + u * difference1 + 0.5 * u * (u - 1.0F) * difference2);

                        pSaveBuffer2[VAR_BUFFER_SIZE + i] += (SINE[(int) (1000.0F * curPhase)] * curAmp) / divisor;
                    }

                    // Keeps the end phase so the next hop continues the same sinusoid without a
                    // jump.
                    pCurFrame.peaks[l].phase = curPhase;
                }
                k++;
            }
            for (k = 0; k < pCurFrame.NumPeaks; k++)
            {
                if (pCurFrame.peaks[k].PreviousMatch == -1)
                {
                    // new track: fade in
                    curFreq = pCurFrame.peaks[k].Frequency;
                    slopeAmp = pCurFrame.peaks[k].Amplitude / 32F;
                    curAmp = 0.0F;
                    curPhase = 0.0F;
                    // A new track rises over the last 32 samples of the hop from phase 0. This
                    // requires Size >= 32, and the smallest Size is 64.
                    for (i = Size - 32; i < Size; i++)
                    {
                        curPhase += curFreq;
                        if (curPhase >= 2 * Math.PI)
                            curPhase = (float)(curPhase - 2 * Math.PI);
                        curAmp += slopeAmp;

                        pSaveBuffer2[VAR_BUFFER_SIZE + i] += (SINE[(int) (1000F * curPhase)] * curAmp) / divisor;
                    }

                    pCurFrame.peaks[k].phase = curPhase;
                }
            }

            // This order lets the previous frame become pOldFrame, the source of oldAmp, before
            // the current frame replaces it.
            pPrevFrame.CopyFrame(pOldFrame);
            pCurFrame.CopyFrame(pPrevFrame);
            // Input advances by the analysis hop, whatever Size is.
            templength += stepSize;
            VAR_BUFFER_SIZE += Size;
        } while (true);

        // mix in echo, apply volume and clip to 16 bit stereo output
        for (i = 0; i < OUT_BUFFER_SIZE; i++)
        {
            final int data = pSaveBuffer2[i];
            EchoBuffer[putptr] = data;
            // The echo tap is 1000 samples back (62.5 ms at 16000 Hz) in the 20000-entry ring.
            int pos = putptr - 1000;
            if (pos < 0) pos += 20000;
            // 80% dry signal plus 20% of the delayed one.
            int val = (int)(0.8 * data + 0.2 * EchoBuffer[pos]);
            val = (int)(Volume * val);
            if (val > 32767)
            {
                Clippings++;
                val = 32767;
            }
            if (val < -32768)
            {
                Clippings++;
                val = -32768;
            }
            // The same sample goes to both channels of the interleaved stereo buffer.
            buffer[i * 2 + 1] = (short)val;
            buffer[i * 2] = (short)val;
            putptr++;
            if (putptr >= 20000) putptr = 0;
        }

        PlayedLength += templength;
    }

    /**
     * Pitch shift. Analysis and synthesis both use 128-sample hops, so duration is kept, and each
     * phase increment is scaled by the pitch factor.
     */
    public static void FillBufferSinuSoidalPitchShift(float pitchFac, int opt)
    {

        int i, k, m, n, l, VAR_INPUT_OFFSET;
        float data1, data2, data3, difference1, difference2, u, curFreq, prevFreq, FreqFac, slopeFreq, diffFreq, prevAmp, curAmp;
        float oldAmp, slopeAmp, curPhase, LeastCount;
        VAR_INPUT_OFFSET = 0;
        LeastCount = (float)(1.0 / datanum2);
        FreqFac = (float)(SampleRate / (2 * Math.PI));

        int divisor = 0x20;
        int divisor2 = 0x20;
        if (init == 1)
        {
            pPrevFrame.EmptyFrame();
            pOldFrame.EmptyFrame();
            Odata = 0.0;
            putptr = 0;
            init = 0;
            VibPhase = 0;
        }
        VAR_BUFFER_SIZE = 0;
        Arrays.fill(pSaveBuffer2, 0);
        osamp = 8;
        stepSize = datanum2 / osamp;
        float strFac = 1.0F / stepSize;
        VAR_INPUT_OFFSET -= stepSize;
        // With opt 1 the vibrato phase grows by pi*10*128/16000 = 0.080 rad per hop, one cycle in
        // about 78 hops.
        if (opt == 1) addVibPhase = (float)(Math.PI * 10.0F * stepSize / SampleRate);
        else addVibPhase = 0.0F;

        // 4*8/2 = 16 hops of 128 samples fill exactly OUT_BUFFER_SIZE (2048). Input up to
        // PlayedLength + 15*128 + 1023 is read.
        for (int j = 0; j < Rep * osamp / 2; j++)
        {
            VibPhase += addVibPhase;
            if (VibPhase > 2 * Math.PI) VibPhase = (float)(VibPhase - 2 * Math.PI);
            // Modulates the pitch factor by up to plus or minus 6%.
            float tempPitchFac = (float)(pitchFac * (1.0 + 0.06 * Math.sin(VibPhase)));

            VAR_INPUT_OFFSET += stepSize;
            for (i = 0; i < datanum2; i++)
                dat[i] = Buffer[PlayedLength + VAR_INPUT_OFFSET + i] * Hamm2[i];

            for (i = 0; i < datanum2; i++) {
                c2[i] = dat[ReOrder2[i]];
                d2[i] = 0.0F;
            }

            // radix-2 FFT on the bit-reversed input
            for (halfsize = 1; halfsize < datanum2; halfsize *= 2) {
                Acur = 0;
                Astep = datanum2 / (2 * halfsize);
                phaseR = 1.0F;
                phaseI = 0.0F;
                for (fftStep = 0; fftStep < halfsize; fftStep++) {
                    for (i = fftStep; i < datanum2; i += 2 * halfsize) {

                        real = c2[halfsize + i];
                        img = d2[halfsize + i];
                        tempR = phaseR * real - phaseI * img;
                        tempI = phaseR * img + phaseI * real;
                        real = c2[i];
                        img = d2[i];
                        c2[halfsize + i] = real - tempR;
                        d2[halfsize + i] = img - tempI;
                        c2[i] = real + tempR;
                        d2[i] = img + tempI;
                    }
                    Acur = ( Acur + Astep ) % datanum2;
                    phaseR = Cosine2[Acur];

                    phaseI = -Sine2[Acur];

                }
            }

            for (k = 1; k < datanum2 / 2; k++) {
                real = c2[k];
                img = d2[k];
                mag = (float) (2.0 * Math.sqrt(real * real + img * img) / divisor2);
                OrigMag[k] = mag;
            }

            peakNum = 0;

            // Only bins below 127 are searched, which is below about 1984 Hz at 15.625 Hz per bin.
            for (k = 1; k < datanum2 / 8 - 1; k++) {
                if (OrigMag[k] > OrigMag[k - 1] && OrigMag[k] > OrigMag[k + 1] && OrigMag[k] >= MinHeight) {
                    oldPeak[peakNum] = k;
                    peak[peakNum] = k;
                    peakNum++;
                }
            }
            peakNum = Math.min(511, peakNum);
            // parabolic interpolation of each peak's frequency and amplitude
            for (k = 0; k < peakNum; k++) {
                m = peak[k];
                if (m == 0)
                    data1 = OrigMag[m];
                else
                    data1 = OrigMag[m - 1];
                data2 = OrigMag[m];
                if (m < datanum2 / 2 - 1)
                    data3 = OrigMag[m + 1];
                else
                    data3 = OrigMag[m];
                difference1 = data2 - data1;
                difference2 = (data3 + data1) - 2.0F * data2;
                u = 0.5F - difference1 / difference2;
                OrigFreq[m] = m + u - 1.0F;
                float highest = data1 + u * difference1 + 0.5F * u * (u - 1.0F) * difference2;
                pCurFrame.peaks[k].Amplitude = highest;
                pCurFrame.peaks[k].Frequency = (float)(OrigFreq[m] * 2.0F * Math.PI * LeastCount);
                pCurFrame.peaks[k].PreviousMatch = -1;

            }

            pCurFrame.NumPeaks = peakNum;

            // link current peaks to unmatched peaks of the previous frame
            for (k = 0; k < peakNum; k++) {
                curFreq = pCurFrame.peaks[k].Frequency;
                for (l = 0; l < pPrevFrame.NumPeaks; l++) {
                    prevFreq = pPrevFrame.peaks[l].Frequency;
                    diffFreq = (curFreq - prevFreq) * FreqFac;
                    if (diffFreq > 16F)
                        continue;
                    if (diffFreq < -16F)
                        break;
                    m = pPrevFrame.peaks[l].NextMatch;
                    n = pCurFrame.peaks[k].PreviousMatch;
                    if (m == -1 && n == -1) {
                        pPrevFrame.peaks[l].NextMatch = (short) k;
                        pCurFrame.peaks[k].PreviousMatch = (short) l;

                        break;
                    }
                }
            }

            k = 0;
            while (k < pPrevFrame.NumPeaks)
            {
                if (pPrevFrame.peaks[k].NextMatch == -1)
                {
                    // unmatched track: fade out
                    prevFreq = pPrevFrame.peaks[k].Frequency;
                    prevAmp = pPrevFrame.peaks[k].Amplitude;
                    slopeAmp = -prevAmp / 32;
                    curPhase = pPrevFrame.peaks[k].phase;
                    float changePhase = tempPitchFac * prevFreq;
                    for (i = 0; i < 32; i++)
                    {
                        curPhase += changePhase;
                        // A scaled step can exceed 2*pi, so this subtracts until the phase is back
                        // under 2*pi.
                        for (; curPhase >= 2 * Math.PI; curPhase = (float)(curPhase - 2 * Math.PI))
                        {
                        }

                        prevAmp += slopeAmp;
                        pSaveBuffer2[VAR_BUFFER_SIZE + i] += (SINE[(int)(1000F * curPhase)] * prevAmp) / divisor;
                    }

                } else
                {
                    l = pPrevFrame.peaks[k].NextMatch;
                    prevFreq = pPrevFrame.peaks[k].Frequency;
                    // Here the frequency ramp spans stepSize, the same length as the analysis hop.
                    slopeFreq = (pCurFrame.peaks[l].Frequency - prevFreq) / stepSize;
                    m = pPrevFrame.peaks[k].PreviousMatch;
                    oldAmp = m != -1 ? pOldFrame.peaks[m].Amplitude : 0.0F;
                    prevAmp = pPrevFrame.peaks[k].Amplitude;
                    curAmp = pCurFrame.peaks[l].Amplitude;
                    difference1 = prevAmp - oldAmp;
                    difference2 = curAmp + oldAmp - 2.0F * prevAmp;
                    curPhase = pPrevFrame.peaks[k].phase;
                    for (i = 0; i < stepSize; i++)
                    {
                        prevFreq += slopeFreq;
                        curPhase += prevFreq * tempPitchFac;
                        for (; curPhase >= 2 * Math.PI; curPhase = (float)(curPhase - 2 * Math.PI))
                        {
                        }

                        u = 1.0F + (float) i / stepSize;
                        curAmp = (float)(oldAmp + u * difference1 + 0.5 * u * (u - 1.0F) * difference2);
                        pSaveBuffer2[VAR_BUFFER_SIZE + i] += (SINE[(int)(1000F * curPhase)] * curAmp) / divisor;
                    }

                    pCurFrame.peaks[l].phase = curPhase;
                }
                k++;
            }
            for (k = 0; k < pCurFrame.NumPeaks; k++)
            {
                if (pCurFrame.peaks[k].PreviousMatch == -1)
                {
                    // new track: fade in
                    curFreq = pCurFrame.peaks[k].Frequency;
                    slopeAmp = (float)(pCurFrame.peaks[k].Amplitude / 32.0);
                    curAmp = 0.0F;
                    curPhase = 0.0F;
                    float changePhase = tempPitchFac * curFreq;
                    for (i = stepSize - 32; i < stepSize; i++)
                    {
                        curPhase += changePhase;
                        for (; curPhase >= 2 * Math.PI; curPhase = (float)(curPhase - 2 * Math.PI))
                        {
                        }

                        curAmp += slopeAmp;
                        pSaveBuffer2[VAR_BUFFER_SIZE + i] += (SINE[(int)(1000F * curPhase)] * curAmp) / divisor;
                    }
                    pCurFrame.peaks[k].phase = curPhase;
                }
            }
            pPrevFrame.CopyFrame(pOldFrame);
            pCurFrame.CopyFrame(pPrevFrame);
            VAR_BUFFER_SIZE += stepSize;
        }
        // mix in echo, apply volume and clip to 16 bit stereo output
        for (i = 0; i < OUT_BUFFER_SIZE; i++)
        {
            final int data = pSaveBuffer2[i];
            EchoBuffer[putptr] = data;
            // The delay is EchoDelay samples (3000, or 187.5 ms at 16000 Hz). A single wrap
            // assumes it is below 20000.
            int pos = putptr - EchoDelay;
            if (pos < 0) pos += 20000;
            int val;
            // A pitch factor of exactly 6 uses a 50% echo and four times the gain. Every other
            // value adds a 10% echo.
            if(pitchFac==6F) val = (int)(data + 0.5 * EchoBuffer[pos]) * 4;
                else val = (int)(data + 0.1 * EchoBuffer[pos]);
            val = (int)(Volume * val);
            if (val > 32767)
            {
                Clippings++;
                val = 32767;
            }
            if (val < -32768)
            {
                Clippings++;
                val = -32768;
            }
            buffer[i * 2 + 1] = (short)val;
            buffer[i * 2] = (short)val;
            putptr++;
            if (putptr >= 20000) putptr = 0;
        }
        // Input advances exactly as much as output here, 2048 samples per call.
        PlayedLength += OUT_BUFFER_SIZE;
    }
    static float addVibPhase;

    /**
     * Audio processing state and routines that pitch-correct, filter, fade, mix and
     * denoise the recorded samples.
     */
	
	static int NotchFreq = 1000, BandLow = 500, BandWidth = 1500;
	static double a0, a1, a2, b1, b2, c, d, K;
	static int Data;
	static int rmsRef = 512;
	static byte selectedEffect = 0;
	public static void DeNoise()
	{
		int val, rms;
		// 8 blocks of 256 samples cover the 2048-sample output buffer.
		int begAudio = OUT_BUFFER_SIZE / 8;
		
		if (1 == init) 
		{
			init = 0;
		}
		
        // Attenuate each 256-sample block whose RMS level is below rmsRef
        for(int j = 0, offset = PlayedLength; j < 8; j++)
        {
        	rms = RMS(offset + j * 256);
        	for(int i = 0; i < begAudio; i++)
        	{
        		val = Buffer[offset + j * 256 + i];
        		if(rms < rmsRef)
        			val /= 16;
                val = (int)(Volume * val);
        			
	        	if(val > 32767)
	        	{
	        		Clippings++;
	        		val = 32767;
	        	}
	        	if(val < -32768)
	        	{
	        		Clippings++;
	        		val = (int) -32768;
	        	}
	        	// Each mono sample is written to two adjacent slots, filling the 4096-entry
	        	// interleaved buffer.
	        	buffer[2 * (j * 256 + i) + 1] = buffer[2 * (j * 256 + i)] = (short)val;
        	}
        }
		PlayedLength += OUT_BUFFER_SIZE;
	}
	public static void SuppressSamples()
	{
		int val;
		
		if (1 == init) 
		{
			init = 0;
		}
		
        for(int i = 0; i < OUT_BUFFER_SIZE; i++)
        {
        	val = (int)((Volume * Buffer[PlayedLength + i]));
			// Divides by 32, about -30 dB. Output stays within ±2048 at the highest volume, so
			// no clamp is needed.
			val /= 32;
        	buffer[2 * i + 1] = buffer[2 * i] = (short)val;
        }
		PlayedLength += OUT_BUFFER_SIZE;
	}
	public static void FadeOut()
	{
		int temp;
		if(init == 1)
		{
			init = 0;
		}
		// Ramp the volume down over the last 32000 samples of the recording
		for(int i = 0; i < OUT_BUFFER_SIZE; i++)
        {
			temp = PlayedLength + i;
        	temp = (int) (Volume * Buffer[temp]);
        	if(PlayedLength + i > RecordLength - 32000)
        	{
        		// Factor falls linearly to 0 at RecordLength. At 16000 samples before the end it
        		// is 0.5. The compound assignment truncates back to int.
        		temp *= ((float)(RecordLength - (PlayedLength + i)) / 32000f);
        	}
        	
        	if(temp > 32767)
        	{
        		Clippings++;
        		temp = 32767;
        	}
        	if(temp < -32768)
        	{
        		Clippings++;
        		temp = (int) -32768;
        	}
        	temp = (short)temp;
            buffer[2 * i + 1] = buffer[2 * i] = (short)temp;
        }
        
		PlayedLength += OUT_BUFFER_SIZE;
	}
	static float curVolFac = 1.0f;
	public static void FadeIn()
	{
		int temp;
		// Full volume is reached after 32000 samples, 2 s at 16000 Hz. curVolFac carries over
		// between calls and is reset only on init.
		float acc = 1.0f/32000.0f;
		if(init == 1)
		{
			curVolFac = 0;
			init = 0;
		}
		for(int i = 0; i < OUT_BUFFER_SIZE; i++)
        {
			curVolFac += acc;
			if(curVolFac > 1)
				curVolFac = 1;
        	temp = (int)(Buffer[PlayedLength + i] * Volume * curVolFac);
        	if(temp > 32767)
        	{
        		Clippings++;
        		temp = 32767;
        	}
        	if(temp < -32768)
        	{
        		Clippings++;
        		temp = (int) -32768;
        	}
        	temp = (short)temp;
            buffer[2 * i + 1] = buffer[2 * i] = (short)temp;
        }
        
		PlayedLength += OUT_BUFFER_SIZE;
	}
	static int mixOffset;
	public static void MixEffect() 
	{
		int val;
		
		if (1 == init) 
		{
			mixEffect = true;
			mixOffset = 22;
			init = 0;
		}
		
        // Average the recording with every third sample of the selected effect until it runs out
        for(int i = 0, offset = PlayedLength; i < OUT_BUFFER_SIZE; i++)
        {
        	val = Buffer[offset + i];
        	// Pre-incremented, so the first effect sample read is index 25. The effect is read at
        	// three times the playback rate. Once it ends, mixEffect stays false until the next
        	// init.
        	if(mixEffect && (mixOffset += 3) < Size[selectedEffect] - 100)
        	{
        		val = (val + Animals[selectedEffect][mixOffset]) / 2;
        	}
        	else
        		mixEffect = false;
        	val = (int)(Volume * val);
        	if(val > 32767)
        	{
        		Clippings++;
        		val = 32767;
        	}
        	if(val < -32768)
        	{
        		Clippings++;
        		val = (int) -32768;
        	}
        	buffer[2 * i + 1] = buffer[2 * i] = (short)val;
        }
		PlayedLength += OUT_BUFFER_SIZE;
	}
	
	public static void HighPass()
	{
		int val;
		
		if (1 == init) 
		{
			// Compute the coefficients at 4000 Hz, then restore the user's HighCut so the other
			// effects still see it.
			tempHighCut = HighCut;
			HighCut = 4000;
			Equalizers(1);
			HighCut = tempHighCut;
			init = 0;
		}
		
        for(int i = 0, offset = PlayedLength; i < OUT_BUFFER_SIZE; i++)
        {
        	Data = Buffer[offset + i];
            // The feed-forward terms are scaled by 4 and the output then doubled.
            val = (int) (4 * (a0 * Data + a1 * xOld + a2 * xOlder) - b1 * Odata - b2 * Odata2);
            // Filter history is static, shared by all biquad effects, and not reset on init here,
            // so it carries over from earlier calls.
            xOlder = xOld;
        	xOld = Data;
            Odata2 = Odata;  
            Odata = val; 
            val *= 2;
        	val = (int)(Volume * (val));
        			
        	if(val > 32767)
        	{
        		val = 32767;
        		Clippings++;
        	}
        	if(val < -32768)
        	{
        		val = (int) -32768;
        		Clippings++;
        	}
        	buffer[2 * i + 1] = buffer[2 * i] = (short)val;
        }
		PlayedLength += OUT_BUFFER_SIZE;
	}
	public static void HighPass2()
	{
		int val;
		
		if (1 == init) 
		{
			Equalizers(1);
			init = 0;
		}
		
        for(int i = 0, offset = PlayedLength; i < OUT_BUFFER_SIZE; i++)
        {
        	Data = Buffer[offset + i];
            val = (int)(a0 * Data + a1 * xOld + a2 * xOlder - b1 * Odata - b2 * Odata2);
            xOlder = xOld;
        	xOld = Data;
            Odata2 = Odata;  
            Odata = val; 
            
        	val = (int)(Volume * val);
        			
        	if(val > 32767)
        	{
        		val = 32767;
        		Clippings++;
        	}
        	if(val < -32768)
        	{
        		val = (int) -32768;
        		Clippings++;
        	}
        	buffer[2 * i + 1] = buffer[2 * i] = (short)val;
        }
		PlayedLength += OUT_BUFFER_SIZE;
	}
	static int tempHighCut;
	public static void LowPass()
	{
		int val;
		
		if (1 == init) 
		{
			Equalizers(2);
			init = 0;
		}
        
        for(int i = 0, offset = PlayedLength; i < OUT_BUFFER_SIZE; i++)
        {
        	Data = Buffer[offset + i];
            val = (int)(a0 * Data + a1 * xOld + a2 * xOlder - b1 * Odata - b2 * Odata2);
            xOlder = xOld;
        	xOld = Data;
            Odata2 = Odata;  
            Odata = val; 
        	val = (int)(Volume * (val));
        			
        	if(val > 32767)
        	{
        		val = 32767;
        		Clippings++;
        	}
        	if(val < -32768)
        	{
        		val = (int) -32768;
        		Clippings++;
        	}
        	buffer[2 * i + 1] = buffer[2 * i] = (short)val;
        }
		PlayedLength += OUT_BUFFER_SIZE;
	}
	public static void LowPass2()
	{
		int val;
		
		if (1 == init) 
		{
			Odata = 0;
			init = 0;
		}
        
        // One-pole smoothing filter
        for(int i = 0, offset = PlayedLength; i < OUT_BUFFER_SIZE; i++)
        {
            // Unity DC gain, with a time constant of about 50 samples. The output is then doubled.
            val = (int)((0.98 * Odata + 0.02*Buffer[offset + i]));
            Odata = val; 
        	val = (int)(Volume * (val) * 2.0f);
        			
        	if(val > 32767)
        	{
        		val = 32767;
        		Clippings++;
        	}
        	if(val < -32768)
        	{
        		val = (int) -32768;
        		Clippings++;
        	}
        	buffer[2 * i + 1] = buffer[2 * i] = (short)val;
        }
		PlayedLength += OUT_BUFFER_SIZE;
	}
	public static void Equalizers(int type)
	{
		switch(type)
		{
			case 0:// Band Pass    
		        c = (Math.tan(Math.PI * BandLow/ SampleRate) - 1) / (Math.tan(Math.PI * BandLow / SampleRate) + 1);  
		        d = -Math.cos(2 * Math.PI * BandWidth / SampleRate); 
		        a0 = 0.5 * (c + 1);  
		        a2 = -a0;  
		        a1 = 0;
		        b2 = -c;  
		        b1 = d * (1 - c);  
		       break;
		    case 1:
		    	// Second-order Butterworth form with K = tan(π * fc / fs). For 4000 Hz at 16000
		    	// Hz: K = 1, c = 2 + √2 ≈ 3.414, a0 ≈ 0.293. The cutoff must stay below SampleRate
		    	// / 2, where tan diverges.
		    	K = Math.tan(HighCut * Math.PI / SampleRate);
		    	c = 1 + K*K + K*Math.sqrt(2);
		    	a0 = a2 = 1/c;
		    	a1 = -2*a0;
		    	b2 = (1 - K*Math.sqrt(2) + K*K) / c;
		    	b1 = (K*K - 1) * 2/c;
		    	break;
		    case 2:
		    	K = Math.tan(LowCut * Math.PI / SampleRate);
		    	c = 1 + K*K + K*Math.sqrt(2);
		    	a0 = a2 = K*K / c;
		    	a1 = a0 * 2;
		    	b2 = (1 - K*Math.sqrt(2) + K*K) / c;
		    	b1 = (K*K - 1) * 2/c;
		    	break;
		    case 3:
		    	K = Math.tan(NotchFreq * Math.PI / SampleRate);
		    	c = 1 + K*K + K*Math.sqrt(2);
		    	a0 = (K*K + 1) / c;
		    	a2 = a0;
		    	a1 = (K*K - 1) * 2 / c;
		    	b1 = a1;
		    	b2 = (1 - K*Math.sqrt(2) + K*K) / c;
		    	
		    break;
		    case -1: // Copy Buffers
		       // Pass-through: the output equals the input sample.
		       a0 = 1;  
		        a2 = 0;  
		        a1 = 0;
		        b2 = 0;  
		        b1 = 0;  
		       break;
		}
	}
	static int LowCut = 1500, HighCut = 250;
    
    public static void FillBufferAutoTune() 
    {
        // Converts radians per sample back to Hz for the 20 Hz match window. At 16000 Hz this is
        // about 2546.5.
        float TempPitch = 0, Factor = 0, FreqFac = (float) (SampleRate / (2 * Math.PI));
        int i, j, k, m, n;
        int offset = 0;
		int tempdata = datanum;
        float data2 = 0, data1 = 0, data3 = 0;
        float u, prevFreq, slopeFreq, curAmp, prevAmp, slopeAmp, oldAmp, diff1, diff2, curFreq, curPhase, diffFreq, changePhase;
        // Pitch factor: UserPitch 0 gives 0.5, 50 gives 1.0, 100 gives 2.0.
        if(UserPitch<=50)
        	TempPitch = 0.5f + (UserPitch) / 100.0f;
            else
            	TempPitch = 1.0f + (UserPitch - 50) / 50.0f;

        if (1 == init)
        {
            pPrevFrame.EmptyFrame();
            pOldFrame.EmptyFrame();
            Odata = putptr = 0;
            init = 0;
        }
        VAR_BUFFER_SIZE = 0;
        // Cleared on every call because all partials add into this buffer with +=.
        Arrays.fill(pSaveBuffer2, 0);
        osamp = 8;
        
        stepSize = tempdata / osamp;
        Factor = 1.0f / stepSize;
        // Start one step back, because the loop adds stepSize before the first frame is read, so
        // that frame starts at offset 0.
        offset -= stepSize;
        j = 0;
        // 32 frames of stepSize 64 (512 / 8) give exactly 2048 output samples, which is
        // OUT_BUFFER_SIZE. Each call reads Buffer up to PlayedLength + 31 * 64 + 511 =
        // PlayedLength + 2495.
        while (j <Rep * osamp)
        {
            offset += stepSize;
            for(i = 0; i < (tempdata); i++)
            {
                dat[i] = Buffer[PlayedLength + (i + offset)] * Hamm[i];
            }
                // Reordered copy followed by an in-place radix-2 FFT
                for (i = 0; i < tempdata; i++)
                {
                    c2[i] = dat[ReOrder[i]];
                    d2[i] = 0.0f;
                }
                halfsize = 1;
                while (halfsize < tempdata)
                {
                    phaseR = 1.0f;
                    phaseI = 0.0f;
                    Acur = 0;
                    // The twiddle index steps by tempdata / (2 * halfsize) through the
                    // datanum-entry Cosine and Sine tables. This requires tempdata to be a power
                    // of two.
                    Astep = tempdata / (2 * halfsize);
                    for (fftStep = 0; fftStep < halfsize; fftStep++)
                    {
                        for (i = fftStep; i < tempdata; i += 2 * halfsize)
                        {
                            real =  c2[ i + halfsize];
                            img =  d2[ i + halfsize];
                            tempR = phaseR * real - phaseI * img;
                            tempI = phaseR * img + phaseI * real;
                            real = c2[ i];
                            img = d2[ i];
                             c2[ i + halfsize] = real - tempR;
                             d2[ i + halfsize] = img - tempI;
                             c2[i] = real + tempR;
                            d2[i] = img + tempI;
                        }
                        Acur += Astep;
                        Acur %= tempdata;
                        phaseR = Cosine[Acur];
                        phaseI = -Sine[Acur];
                    }
                    halfsize <<= 1;
                }
                for (k = 1; k < (tempdata / 2); k++)
                {
                    real = c2[k];
                    img = d2[k];
                    mag = (float)(2 * Math.sqrt((real * real + img * img)) / 32);
                    OrigMag[k] = mag;
                }
                peakNum = 0;
                for (k = 1; k < tempdata / 2 - 1; k++)
                if (OrigMag[k] > OrigMag[k - 1] && OrigMag[k] > OrigMag[k + 1] && OrigMag[k] >= MinHeight)
                {
                    peak[peakNum] = k;
                    oldPeak[peakNum]=k;
                    peakNum++;
                }
            // Parabolic interpolation around each spectral peak
            for (k = 0; k < peakNum; k++)
            {
                m = peak[k];
                data1 = (m == 0) ? OrigMag[m] : OrigMag[m - 1];
                data2 = OrigMag[m];
                data3 = (m < (tempdata / 2 - 1)) ? OrigMag[m + 1] : OrigMag[m];
                diff1 = data2 - data1;
                diff2 = -2 * data2 + data3 + data1;
                // A peak is strictly above both neighbours, so diff2 is always negative and never
                // zero here.
                u = 0.5f - diff1 / diff2;
                OrigFreq[m] = m + u - 1;
                curAmp = data1 + u * diff1 + 0.5f * u * (u - 1) * diff2;
                pCurFrame.peaks[k].Amplitude = ((k % 2 == 0)?curAmp:0);
                // Frequencies are in radians per sample. The k-th peak is placed at (k + 1) *
                // 130.8 Hz whatever its measured bin, and odd-indexed peaks get zero amplitude.
                pCurFrame.peaks[k].Frequency = (float) ((k + 1) * 130.8 * 2 * Math.PI / SampleRate);
                pCurFrame.peaks[k].PreviousMatch = -1;
            }
                pCurFrame.NumPeaks = peakNum;

                // Match each current peak to a free previous-frame peak within 20 Hz
                for (k = 0; k < peakNum; k++)
                {
                    curFreq = pCurFrame.peaks[k].Frequency;
                    for (i = 0; i < pPrevFrame.NumPeaks; i++)
                    {
                        prevFreq = pPrevFrame.peaks[i].Frequency;
                        diffFreq = (curFreq - prevFreq) * FreqFac;
                        // Previous peaks are in ascending frequency, because Frequency grows with
                        // the peak index. That lets the scan skip peaks still more than 20 Hz
                        // below and stop once it is 20 Hz past.
                        if (diffFreq > 20.0f)
                            continue;
                        if (diffFreq < -20.0f)
                            break;
                        m = pPrevFrame.peaks[i].NextMatch;
                        n = pCurFrame.peaks[k].PreviousMatch;
                        if (m == -1 && n == -1)
                        {
                            pPrevFrame.peaks[i].NextMatch = (short) k;
                            pCurFrame.peaks[k].PreviousMatch = (short) i;
                            break;
                        }
                    }
                }
                for (k = 0; k < pPrevFrame.NumPeaks; k++)
                {
                    if (pPrevFrame.peaks[k].NextMatch == -1)
                    {
                        // Unmatched previous peak: fade it out over 32 samples
                        prevFreq = pPrevFrame.peaks[k].Frequency;
                        prevAmp = pPrevFrame.peaks[k].Amplitude;
                        slopeAmp = -prevAmp / 32;
                        curPhase = pPrevFrame.peaks[k].phase;
                        changePhase = TempPitch * prevFreq;
                        for (i = 0; i < 32; i++)
                        {
                            curPhase += changePhase;
                            while (curPhase >= (2 * Math.PI)) curPhase -= (2 * Math.PI);
                            prevAmp += slopeAmp;
                            // curPhase is kept in [0, 2π), so the SINE index stays at or below
                            // 6283, inside its 7000 entries.
                            pSaveBuffer2[VAR_BUFFER_SIZE  + i] += (prevAmp * SINE[(int) (1000f * curPhase)]) / 32;
                        }
                    }
                    else
                    {
                        n = pPrevFrame.peaks[k].NextMatch;
                        prevFreq = pPrevFrame.peaks[k].Frequency;
                        slopeFreq = (pCurFrame.peaks[n].Frequency - prevFreq) / stepSize;

                        m = pPrevFrame.peaks[k].PreviousMatch;
                        // A peak with no earlier match takes zero as its old amplitude.
                        oldAmp = (m == -1) ? 0 : pOldFrame.peaks[m].Amplitude;
                        prevAmp = pPrevFrame.peaks[k].Amplitude;
                        curAmp = pCurFrame.peaks[n].Amplitude;
                        diff1 = prevAmp - oldAmp;
                        diff2 = -2 * prevAmp + curAmp + oldAmp;
                        curPhase = pPrevFrame.peaks[k].phase;
                        for (i = 0; i < stepSize; i++)
                        {
                            prevFreq += slopeFreq;
                            curPhase += (prevFreq * TempPitch);
                            while (curPhase >= (2 * Math.PI)) curPhase -= (2 * Math.PI);
                            u = 1 + i / (float) stepSize;
                            // Quadratic through the old (u=0), previous (u=1) and current (u=2)
                            // amplitudes. u runs from 1 toward 2, so the ramp starts at the
                            // previous amplitude and nears the current one by the end of the step.
                            curAmp = (float) (oldAmp + u * diff1 + 0.5 * u * (u - 1) * diff2);
                            pSaveBuffer2[VAR_BUFFER_SIZE  + i] += (curAmp * SINE[(int) (1000f * curPhase)]) / 32;
                        }
                        pCurFrame.peaks[n].phase = curPhase;
                    }
                }
                for (k = 0; k < pCurFrame.NumPeaks; k++)
                {
                    if (pCurFrame.peaks[k].PreviousMatch == -1)
                    {
                        // New peak: fade it in over the last 32 samples of the step
                        curFreq = pCurFrame.peaks[k].Frequency;
                        slopeAmp = (float) (pCurFrame.peaks[k].Amplitude / 32.0);
                        curAmp = 0;
                        curPhase = 0;
                        changePhase = TempPitch * curFreq;
                        // Writes only the last 32 samples of the step. The phase is stored so the
                        // next frame continues from it.
                        for (i = stepSize - 32; i < stepSize; i++)
                        {
                            curPhase += changePhase;
                            while (curPhase >= (2 * Math.PI)) curPhase -= (2 * Math.PI);
                            curAmp += slopeAmp;
                            pSaveBuffer2[VAR_BUFFER_SIZE  + i] += (curAmp * SINE[(int) (1000f * curPhase)]) / 32;
                        }
                        pCurFrame.peaks[k].phase = curPhase;
                    }
                }

                // Rotate frames oldest first. Copying current into previous before previous into
                // old would put the current frame into the old slot and lose the old amplitudes.
                pPrevFrame.CopyFrame(pOldFrame);
                pCurFrame.CopyFrame(pPrevFrame);
                VAR_BUFFER_SIZE += stepSize;
            j++;
        }
        // Mix in the echo and write each sample to both stereo channels
        for (i = 0; i < OUT_BUFFER_SIZE; i++)
        {
        	EchoBuffer[putptr] = pSaveBuffer2[i];
        	
        	// Read position EchoDelay samples behind, wrapped over the first 20000 entries. 3000
        	// samples is 0.1875 s at 16000 Hz. EchoDelay must not exceed 20000.
        	j = putptr - EchoDelay;
        	if(j < 0)
        		j += 20000;
            k = (int)(0.9 * pSaveBuffer2[i] + 0.1 * EchoBuffer[j]);
            k = (int) (Volume * k);
            if (k > 32767)
            {
                k = 32767;
                Clippings++;
            }
            if (k < -32768)
            {
                k = -32768;
                Clippings++;
            }
            buffer[2 * i + 1] = buffer[2 * i] = (short) k;
            putptr++;
            if(putptr >= 20000)
            	putptr = 0;
                
        }
        PlayedLength += OUT_BUFFER_SIZE;
    }

    /**
     * Each fill call writes OUT_BUFFER_SIZE mono samples from Buffer, starting at PlayedLength, as
     * identical left/right pairs into buffer. Setting init to 1 resets the chosen effect's state on
     * its next call.
     */
    static double Sum;
    // Wavelength
    static int wavelen, Prevlen;
    static float addTremPhase;
    static float TremPhase;

    static double[] r = new double[2500];    // difference function values
    static int[] dt = new int[2000];         // data buffer
    // Temporary data for filters
    static int Otempdata;
    /**
     * 8000 samples is 0.5 s at 16000 Hz.
     */
    static int RevLength = 8000;           /* Input */
    static float DampCoeff = 70;          /* Input */
    static float LFac = 95;                 /* Input */
    static float RevFlt = 90;                  /* Input */
    /**
     * Percent wet, 0 to 100.
     */
    static int DryWetMix = 50; /* Input */
    // Buffer of processed sound samples
    /**
     * Mono copy of the left channel of every played block. RepeatLength must stay below 1200000,
     * or the copy throws ArrayIndexOutOfBoundsException. That limit is 75 s at 16000 Hz.
     */
    static short [] repeatBuffer = new short[600000*2];
    // Temporary buffer for stretch processing
    static int tempStretchBuff[] = new int[8*OUT_BUFFER_SIZE];

    public static void FillBufferEcho()
    {
        int i,j;
        int data;
        float DampCoeff = 1, revflt;
        int pos;
        int tempdata;
        revflt=0.9f;

        if (init == 1) {
            Otempdata = 0;
            init = 0;
        }

        int offset=PlayedLength;  // offset to start of played buffer
        for (i = 0; i < OUT_BUFFER_SIZE; i++)
        {
            data = Buffer[offset+i];
            DampCoeff = 1;
            tempdata = 0;
            for (j = 1; j <= 15; j++)
            {
                DampCoeff *= 0.6f;
                // At 16000 Hz the first tap lies 1 s back, and later taps follow every 0.25 s with
                // gains 0.6, 0.36, and so on. Taps before the start of Buffer are skipped.
                pos=offset+i-16000-((j-1)*4000);
                if(pos>=0)
                    tempdata += Buffer[pos]*DampCoeff;
            }

            // One-pole low-pass on the echo sum: 0.1 new plus 0.9 previous.
            tempdata = (int) (  (1.0-revflt) * tempdata + revflt*Otempdata);
            Otempdata=tempdata;
            data=(int) (0.5*data + 0.5*tempdata);
            pSaveBuffer2[i] = data;		// store in temp buffer
        }


        for (i=0;i<OUT_BUFFER_SIZE; i++)
        {
            data=pSaveBuffer2[i];
            // Clamped results are counted in Clippings.
            data=(int) (Volume*2*data );
            if (data>32767)
            {Clippings++;
                data=32767;}
            if (data<-32768)
            {Clippings++;
                data=-32768;}

            buffer[2*i] =(short)data;
            buffer[2*i+1] =(short)data;

        }
        PlayedLength += OUT_BUFFER_SIZE;
    }

    public static void FillBufferReverseEcho()
    {
        int i,j;
        int data;
        float DampCoeff = 1, revflt;
        int pos;
        int tempdata;
        revflt=0.5f;

        if (init == 1) {
            Otempdata = 0;
            init = 0;
        }
        // Clearing here restarts the smoothing on every block, not only on reset.
        Otempdata=0;

        int offset=PlayedLength;  // offset to start of played buffer
        for (i = 0; i < OUT_BUFFER_SIZE; i++)
        {
            data = Buffer[offset+i];
            DampCoeff = 0.1f;
            tempdata = 0;
            for (j = 1; j <= 5; j++)
            {
                // Gains grow with age, 0.15 up to about 0.76. Tap one has zero delay, so the
                // current sample is included.
                DampCoeff *= 1.5;
                pos=offset+i-(j-1)*EchoDelay;
                if(pos>=0)
                    tempdata += Buffer[pos]*DampCoeff;
            }

            tempdata = (int) (  (1.0-revflt) * tempdata + revflt*Otempdata);
            Otempdata=tempdata;
            data=(int) (0.5*data + 0.5*tempdata);
            pSaveBuffer2[i] = data;		// store in temp buffer
        }


        for (i=0;i<OUT_BUFFER_SIZE; i++)
        {
            buffer[2*i] =(short)Math.max(-32768, Math.min(32767, Volume*pSaveBuffer2[i]/2));
            buffer[2*i+1] =buffer[2*i];

        }
        PlayedLength += OUT_BUFFER_SIZE;
    }

    public static void FillBufferReverb()
    {

        float revflt, dampCoeff;
        float lfac;
        int revlen, offset, pos;
        int i, j, Length;
        int data;
        int tempdata;
        float mix;

        if (init == 1) {
            Otempdata = 0;
            init = 0;
        }

        revflt = RevFlt / 100;
        lfac = LFac / (float) 100;      // put values between 0 and 1
        dampCoeff = (float) (DampCoeff / (double) 100);
        Length = RevLength;

        mix = DryWetMix / (float) 100;

        offset=PlayedLength;  // offset to start of played buffer
        for (i = 0; i < OUT_BUFFER_SIZE; i++)
        {
            data = Buffer[offset+i];
            // This local shadows the static DampCoeff. The percentage input is read through
            // dampCoeff.
            float DampCoeff = 1;
            revlen=0;
            tempdata = 0;
            Length = RevLength;
            for (j = 0; j < 15; j++)
            {
                // Tap spacing shrinks geometrically. Example: RevLength 8000 and LFac 95 give
                // delays of 7600, then 14820 samples, with gains 0.7, 0.49, and so on.
                Length = (int) (Length*lfac);
                revlen += Length;
                DampCoeff *= dampCoeff;
                pos=offset+i-revlen;
                if(pos>=0)
                    tempdata += Buffer[pos]*DampCoeff;
            }

            tempdata = (int) (  (1.0-revflt) * tempdata + revflt*Otempdata);
            Otempdata=tempdata;
            // With DryWetMix 50, dry and wet are weighted equally.
            data=(int) ((1.0-mix)*data + mix*tempdata);
            pSaveBuffer2[i] = data;		// store in temp buffer
        }


        for (i=0;i<OUT_BUFFER_SIZE; i++)
        {
            data=(int) (Volume*pSaveBuffer2[i]/2);
            if (data>32767)
                data=32767;
            if (data<-32768)
                data=-32768;

            buffer[2*i] =(short)data;
            buffer[2*i+1] =(short)data;

        }
        PlayedLength += OUT_BUFFER_SIZE;
    }

    void FillBufferFilters(int opt)
    {
        int offset = PlayedLength;
        int i;
        int data;

        if (init == 1)
        {
            // Runs Equalizers(opt) before the history is cleared.
            Equalizers(opt);
            xOlder = 0;
            xOld = 0;
            Odata3 = 0;
            Odata2 = 0;
            Odata = 0;
            init = 0;
        }

        for (i = 0; i < OUT_BUFFER_SIZE; i++)
        {
            Data = Buffer[offset + i];
            // Biquad in direct form I. The x and y history is kept in statics so the filter runs
            // continuously across blocks.
            data = (int) (a0 * Data + a1 * xOld + a2 * xOlder - b1 * Odata - b2 * Odata2);
            xOlder = xOld;
            xOld = Data;
            Odata2 = Odata;
            Odata = data;
            pSaveBuffer2[i] = data;
        }
        for (i=0;i<OUT_BUFFER_SIZE; i++)
        {
            data = Math.max(-32768, Math.min(32767, pSaveBuffer2[i]));
            buffer[2*i] =(short)data;
            buffer[2*i+1] =(short)data;
            PlayedLength++;
        }
    }

    public static void FillBufferReSample(int opt)
    {
        /*----resample effect variables----------------------*/
        double ResampleFac=2;
        /*--------------------------------------------------*/
        int i, integer=0, data;
        double u, diff1, diff2;
        int dataP, dataN, dataNN;
        double Frequency=(2.0* Math.PI)/SampleRate;    // set at default frequency

        // A factor of 2 reads input twice as fast, raising pitch by an octave and consuming 4096
        // input samples per block. 0.66 lowers it and consumes about 1352.
        if (opt == 0)
            ResampleFac = 2.0;
        else
            ResampleFac = 0.66;

        if (init == 1)
        {
            PlayedLength=0;
            Sum = 0;
            Odata = 0;
            putptr = 0;
            cPhase = 0;
            init = 0;
        }

        /* Resample with parabolic interpolation */

        for (i = 0; i < OUT_BUFFER_SIZE; i++)
        {
                Sum += ResampleFac;
                integer = (int) Sum;
                u = Sum - integer;
                dataP = Buffer[integer];
                dataN = Buffer[integer + 1];
                dataNN = Buffer[integer + 2];
                diff1 = dataN - dataP;
                diff2 = dataNN - 2 * dataN + dataP;
                // Parabolic interpolation through three neighbours. u = 0 gives dataP and u = 1
                // gives dataN. Buffer must hold index Sum+2.
                pSaveBuffer2[i] = (int) (dataP + u * diff1 + .5 * u * (u - 1) * diff2);
        }

        for (i = 0; i <OUT_BUFFER_SIZE; i++)
        {
            data=(int) (Volume*pSaveBuffer2[i]);
            if (data > 32767) data = 32767;
            if (data < -32768) data = -32768;
            buffer[2*i] =(short)data;
            buffer[2*i+1] =(short)data;

            putptr++;
            if (putptr >= 20000) putptr = 0;
        }
        // Sum keeps the fractional read position across calls; PlayedLength only mirrors its
        // integer part.
        PlayedLength = (int) integer;        // update offset
    }

    public static void ReSample(double strFac)
    {
        int i, integer;
        double diff1, diff2, u;
        int dataP, dataN, dataNN;
        int reSampledLength;
        int data;

        Sum = 0;
        Odata = 0;
        // Example: RepeatLength 16000 with strFac 0.5 yields 32000 samples. The result must fit
        // resampledBuffer, and the reads go up to repeatBuffer[RepeatLength+2].
        reSampledLength = (int) (RepeatLength / strFac);
        //--------------------------Resampling-------------------------------
        for (i = 0; i < reSampledLength; i++)
        {
            Sum += strFac;
            integer = (int) Sum;
            u = Sum - integer;
            dataP = repeatBuffer[integer];
            dataN = repeatBuffer[integer + 1];
            dataNN = repeatBuffer[integer + 2];
            diff1 = dataN - dataP;
            diff2 = dataNN - 2 * dataN + dataP;
            resampledBuffer[i] = (short) (dataP + u * diff1 + .5 * u * (u - 1) * diff2);
        }

        for (i = 0; i < reSampledLength; i++)
        {
            // One-pole low-pass with unity DC gain, smoothing interpolation steps.
            data = (int) (0.800000 * Odata + 0.2 * resampledBuffer[i]);
            Odata = data;
            resampledBuffer[i] = (short) data;
        }
        RepeatLength = reSampledLength;
    }

    public static boolean Limit(int Freq)
    {
        if (Freq>80 && Freq<500)
            return true;
        else
        {
            return false;
        }
    }


    //---------------------YIN Pitch base-----------------------------------------------

    public static int Yin(int offset)
    {
        int i,j;
        int	Length, DetLength, diff;
        double Sum;
        double Odata;
        int dataPre;
        double Avg;
        int pos=0;
        int wavelength=4;   //period of our input in samples

                        /*1st pass*/
        Length = (int) (SampleRate*2 / 80);
        Sum = 0.0;
        for (i = 0; i < Length; i++)
        {
            dt[i] = Buffer[offset+i];
            Sum += dt[i];
        }
        Avg = Sum / Length;                          // Subtract DC
        for (i = 0; i < Length; i++) dt[i] = (int) (dt[i] - Avg);

        Odata=0; dataPre = 0;
        for (i = 0; i < Length; i++)                // first-order low-pass
        {
            int Data = dt[i];
            // DC gain is 0.02/(1-0.98) = 1, so levels are kept while high frequencies are damped.
            dt[i] = (int) (0.98 * Odata + 0.01*(dataPre + Data));
            Odata = dt[i];
            dataPre = Data;
        }
                        /*2pass*/
        for (j = 0; j < Length/2; j++)  //evaluates r[] for DetLength samples analysis where DetLength =Length/2
        {
            /*1st initialization*/
            r[j] = 0.0;
            DetLength = Length - j;

            /*2nd calculation of r[] (the squared difference function)*/
            for (i = 0; i < DetLength ; i++)
            {
                diff = (int) (dt[i] - dt[i + j]);
                r[j] += diff*diff;    //(diff*diff)
            }

        }

        /*3rd initialization*/
        r[0] = 1.0;
        Sum = 0.0;
        /*partial sum over the range Length for the difference function
                  creates the cumulative mean normalization*/

        for (i = 1; i < Length/2; i++)//partial sum until Length/2
        {

            Sum += r[i];           // Cumulative Mean
            // Sum must take the raw r[i] before r[i] is overwritten; the result is the cumulative
            // mean normalized difference, r[i] divided by the mean of r[1..i].
            r[i] = r[i] * i / Sum;

            // Starting at i = 41 means the smallest accepted lag is 40, so at 16000 Hz this finds
            // pitches up to 400 Hz. r[i-1] must be a local minimum below 0.1. If no lag qualifies,
            // 4 is returned, which Limit rejects.
            if (i>=41 && r[i-1] < r[i] && r[i-1] < r[i-2] && r[i-1]<0.1) //absolute threshold =0.1
            {    //get the position of the first local min, the first min may represent the real f
                pos = i - 1;
                wavelength = (int) pos;
                break;
            }

        }
        return wavelength;
    }

        /* Pitch base: frame-wise overlap by one period, resampled, with tremolo */
            public static void FillBufferPitchBase(int n){
        int i, j;
        int data, FrameSize;
        float frac,ResampleFac;
        FrameSize = OUT_BUFFER_SIZE / 8;


        if (init == 1)
        {
            Odata = Odata2 = Odata3 = 0;
            xOlder = 0;
            xOld = 0;
            Prevlen = 125;
            putptr = 0;
            TremPhase = 0;
            init = 0;
        }

        for (j = 0; j < 8; j++)
        {
            // Eight frames of 256 samples. The last one reads up to PlayedLength+1792+399 through
            // Yin.
            int offset = PlayedLength + j * FrameSize;
            wavelen = Yin(offset);   //returns the current period of the waveform in samples

            // SampleRate/wavelen uses integer division. At 16000 only periods 33..197 pass;
            // otherwise the last accepted period is reused, starting at 125.
            if (Limit(SampleRate / wavelen))
                Prevlen = wavelen;
            else
                wavelen = Prevlen;

            // This step is pi per stretched period, wavelen/ResampleFac. Example: wavelen 100, n 1
            // gives pi/164.1, so one tremolo cycle spans two output periods.
            addTremPhase = (float) (Math.PI/ (wavelen * (FrameSize / (float) (FrameSize - wavelen*n))));

            wavelen=wavelen*n;

            // The frame must be longer than wavelen*n, or frac is zero or negative. Example:
            // wavelen 100 gives frac 156 and ResampleFac 0.609, so output index 255 reads entry
            // 155.
            frac = FrameSize - wavelen;
            ResampleFac = frac / FrameSize;


            for (i = 0; i < FrameSize + 100; i++)
                tempStretchBuff[i] = 0;

            // Crossfade of the frame with itself shifted by one period: the first copy fades out
            // over frac samples while the shifted copy fades in, removing wavelen samples.
            for (i = 0; i < FrameSize-wavelen ; i++)
                tempStretchBuff[i] = (int) (Buffer[offset + i] * (1.0 - i / frac));

            for (i = 0; i < FrameSize - wavelen; i++)
                tempStretchBuff[i] += Buffer[offset + i + wavelen] * (i / frac);

             // Resample the overlapped frame to the full frame size
            for (i = 0; i < FrameSize; i++)
            {
                data = tempStretchBuff[(int) (i * ResampleFac)];

                TremPhase = TremPhase + addTremPhase;
                if (TremPhase >= 2 * Math.PI)
                    TremPhase = (float) (TremPhase - 2 * Math.PI);

                // Gain swings between 0.6 and 1.0.
                data = (int) (data * (0.8f + 0.2* Math.sin(TremPhase)));
                pSaveBuffer2[j * FrameSize + i] = data;
            }
        }

        for (i = 0; i < OUT_BUFFER_SIZE; i++)
        {
            data=pSaveBuffer2[i];
            data=(int) (Volume*data );
            if (data>32767)
            {Clippings++;
                data=32767;}
            if (data<-32768)
            {Clippings++;
                data=-32768;}

            buffer[2*i] =(short)data;
            buffer[2*i+1] =(short)data;

        }
        PlayedLength += OUT_BUFFER_SIZE;
    }

    public static void FillBufferPitchBase2(int n){
        int i, j;
        int data, FrameSize;
        float frac,ResampleFac;
        FrameSize = OUT_BUFFER_SIZE / 8;



        if (init == 1)
        {
            Prevlen = 125;
            Odata = Odata2 = Odata3 = 0;
            xOlder = 0;
            xOld = 0;
            TremPhase = 0;
            putptr = 0;
            init = 0;
        }

        for (j = 0; j < 8; j++)
        {
            int offset = PlayedLength + j * FrameSize;
            wavelen = Yin(offset);   //returns the current period of the waveform in samples

            if (Limit(SampleRate / wavelen))
                Prevlen = wavelen;
            else
                wavelen = Prevlen;

            addTremPhase = (float) (Math.PI/ (wavelen * (FrameSize / (float) (FrameSize + wavelen*n))));

            wavelen=wavelen*n;

            frac = FrameSize - wavelen;
            // The frame grows by one period, so reading faster than 1:1 shrinks it back. Example:
            // wavelen 100 gives 1.39, and index 255 reads entry 355.
            ResampleFac = (float) (wavelen+FrameSize) / (float) (FrameSize);

            for (i = 0; i < FrameSize*2; i++)
                tempStretchBuff[i] = 0;

            for (i = 0; i < FrameSize; i++){
                if(i<wavelen)
                    tempStretchBuff[i] = Buffer[offset + i];
                else
                    tempStretchBuff[i] = (int) (Buffer[offset + i] * (1.0f - (i-wavelen) / frac));
            }

            // The second copy starts one period later. Combined with the fade-out above, the
            // overlap region sums to the input level.
            for (i = 0; i < FrameSize; i++){
                if(i<frac)
                    tempStretchBuff[i+wavelen] += Buffer[offset + i] * (i / frac);
                else
                    tempStretchBuff[i+wavelen] += Buffer[offset + i];
            }

            // Resample the stretched frame back to the frame size
            for (i = 0; i < FrameSize; i++)
            {
                data = tempStretchBuff[(int) (i * ResampleFac)];
                TremPhase = TremPhase + addTremPhase;
                if (TremPhase >= 2 * Math.PI)
                    TremPhase = (float) (TremPhase - 2 * Math.PI);

                data = (int) (data * (0.8f + 0.2* Math.sin(TremPhase)));
                pSaveBuffer2[j * FrameSize + i] = data;
            }
        }


        for (i=0;i<OUT_BUFFER_SIZE; i++)
        {
            data=pSaveBuffer2[i];
            data=(int) (Volume*data );
            if (data>32767)
            {Clippings++;
                data=32767;}
            if (data<-32768)
            {Clippings++;
                data=-32768;}
            buffer[2*i] =(short)data;
            buffer[2*i+1] =(short)data;

        }
        PlayedLength += OUT_BUFFER_SIZE;
    }

    // Static audio buffers and the routines that build output samples with echo, pitch and
    // tremolo effects.

    static int PlayedLengthErr = 0;

    /**
     * Indexed in thousandths of a radian, where 2π*1000 ≈ 6283 stays below 7000.
     */
    static float[] COSINE = new float[7000];


    public static void FillBufferRoboCrowd(){

        int x, y;
        int delay;
        int BinGap = 2;
        float depth;

        float EnergyBoost=3.0f;

        double AnaFac = Math.PI *2.0 / SampleRate; // phase step of the echo modulation

        depth = (float)0.3;

        delay = 500 ;

        FreqFactor = 1.0f;

        if (init == 1){

            for (int i=0; i < datanum0; i++) {
                SumPhase[i] = Cosine[i];
            }

            init = 0;
            putptr = 0;

            cPhase = 0.0f;

        }

        offset = PlayedLength;

        // This overrides the initial 8, and only this routine reads osamp.
        osamp = 4;

        stepSize = datanum0/osamp;

        // 1.0 * 0.5 * CONV_FAC * 3.0 / 2 ≈ 1.0465, so bin k maps to bin (int)(k*1.0465). For
        // example, k=20 gives 20 and k=48 gives 50.
        FreqFactor = (float)(FreqFactor * (0.5 * CONV_FAC * EnergyBoost / BinGap));

        phaseStep = (float)(Math.PI *2.0 *stepSize);

        // 2 / (4 * 256) = 1/512. Neither transform pass divides by N, so that scaling and the 4x
        // overlap are both absorbed here.
        float mult = 2.0f / (osamp * datanum0);

        NewOffset = offset;

        CurStep = 0;
        // 32 hops of stepSize 64 give 2048 samples, matching OUT_BUFFER_SIZE. The last frame
        // writes pSaveBuffer2 up to index 31*64+255 = 2239.
        for (int h=0; h < Rep*2 * osamp; h++) {

            NewOffset = offset + CurStep;

        // Apply the Hamming window

            for (int i=0; i < datanum0; i++) {
                dat[i] = (float)Buffer[NewOffset+i]*Hamm0[i];
            }

        ////Now do Fourier, t to f

        //reorder for Fourier
            for (int i=0; i < datanum0; i++) {
                c2[i] =dat[ReOrder0[i]];  //real part
                d2[i]=0;                                        //imaginary part
            }

            for (halfsize=1; halfsize < datanum0; halfsize*=2){
                Acur=0;
                Astep=datanum0/(halfsize*2);

        //set cos 1, sin 0, given w=1, k=0;
                phaseR=1.0f;  //== Cosine[theta] k=0 on first pass
                phaseI=0.0f;  //== Sine[theta] k=0 on first pass

                for (fftStep=0; fftStep < halfsize; fftStep+=1) {
                    for (y=fftStep; y < datanum0; y+=(halfsize*2)) {
                        tempR= (phaseR*(float)c2[halfsize + y]  - phaseI*d2[halfsize+y] );
                        tempI = (phaseR*d2[halfsize+y] + phaseI*c2[halfsize+y]);
                        c2[halfsize+y] =(c2[y] - tempR);   //c is real.
                        d2[halfsize+y] =(d2[y] - tempI);   //d is imag
                        c2[y]=c2[y] + tempR;
                        d2[y]=d2[y] + tempI;
                    }
                    Acur=(Acur+Astep)%datanum0;
                    phaseR=Cosine0[Acur]; // cos(TWOPI * k/N)
                    // The forward pass uses -sin twiddles. The inverse loop below differs only in
                    // taking +sin at this point.
                    phaseI=-Sine0[Acur]; // sin(TWOPI * k/N)
                }
            }

        //Fourier done, on to pitch shift
        //Rect to polar

            for (x=0; x < datanum0/2;x++){
                Amp[x]= (float)(2*Math.sqrt(c2[x]*c2[x] + d2[x]*d2[x]));  //True Amp
            }

        //Now construct spectrum shifted;
            for (x=0; x < datanum0;x++){
                e2[x] = 0;
                f2[x] = 0;
            }           //clear

            Arrays.fill(NewFreq,0);
            Arrays.fill(NewMag,0);
        //Scale frequency number in spectrum
            for (int k=BinGap; k < datanum0/4;k+=BinGap){
                index=(int)((k*FreqFactor));
                // Bins at or above 64 (datanum0/4) are dropped, so nothing above a quarter of the
                // band is resynthesised.
                if (index < datanum0/4){
                    NewMag[index] = NewMag[index] + Amp[index];
                    NewFreq[index] = (float)(1.0f * (k*FreqFactor/datanum0));
                }
            }

        // go through new frequencies

            for (int i=0; i < datanum0/2;i++){   //don't go to Nyquist yet
                mag = NewMag[i];
                AssignedFreq = NewFreq[i] ;
                float deltaPhase = AssignedFreq * phaseStep;
                phase = SumPhase[i] + deltaPhase;  //Add this branches phase for next loop around
                // Subtracts whole turns (0.159... is 1/(2π)), so a non-negative phase lands in [0,
                // 2π). For example, 7.0 becomes 0.7168, which is table index 716. The index below
                // relies on the phase staying non-negative.
                phase = (float)(phase - (int)(phase * (1 / (2 * Math.PI))) * (2 * Math.PI));   //wrap
                SumPhase[i] = phase;
                e2[i]=mag*COSINE[(int)(phase*1000)];   // tables indexed in thousandths of a radian
                f2[i]=mag*SINE[(int)(phase*1000)];
            }

            for (int i=0; i < datanum0; i++) {
                c2[i] = e2[ReOrder0[i]];  //real part
                d2[i] = f2[ReOrder0[i]];  //imaginary part
            }

    // spectrum shifted, now inverse FFT

            for (halfsize=1; halfsize < datanum0; halfsize*=2){
                Acur=0;
                Astep=datanum0/(halfsize*2);

        //set cos 1, sin 0, given w=1, k=0;
                phaseR=1.0f;  //== Cosine[theta] k=0 on first pass
                phaseI=0.0f;  //== Sine[theta] k=0 on first pass

                for (fftStep=0; fftStep < halfsize; fftStep+=1) {
                    for (y=fftStep; y < datanum0; y+=(halfsize*2)) {
                        tempR= (phaseR*(float)c2[halfsize + y]  - phaseI*d2[halfsize+y] );
                        tempI = (phaseR*d2[halfsize+y] + phaseI*c2[halfsize+y]);
                        c2[halfsize+y] =(c2[y] - tempR);   //c is real.
                        d2[halfsize+y] =(d2[y] - tempI);   //d is imag
                        c2[y]=c2[y] + tempR;
                        d2[y]=d2[y] + tempI;
                    }
                    Acur=(Acur+Astep)%datanum0;
                    phaseR=Cosine0[Acur]; // cos(TWOPI * k/N)
                    // The positive sine makes this pass the inverse of the one above, and its
                    // scaling is left to mult.
                    phaseI=Sine0[Acur]; // sin(TWOPI * k/N)
                }
            }

            // Overlap-add the windowed result
            for (int i=0; i < datanum0; i++) {
                // A compound += on an int array truncates the float product toward zero. Each
                // output sample sums 4 overlapping frames (256 / 64).
                pSaveBuffer2[i+CurStep] +=  (((c2[i]))*mult *Hamm0[i]);
            }
            CurStep +=  stepSize;
        }

        //now do an echo loop with this buffer

        int data,tempdata2;

        for (int i=0; i < OUT_BUFFER_SIZE; i++) {  //Output one sample per pass


            data = pSaveBuffer2[i];
            //Echo
            EchoBuffer[putptr] = data;

            // AnaFac is 2π/16000, so the delay completes one sweep per 16000 output samples.
            cPhase += AnaFac;

            if(cPhase >= 2*Math.PI) cPhase -= 2*Math.PI;

            // The delay swings between 350 and 650 samples (500 ± 0.3*500). A single wrap by 20000
            // suffices because x never drops below -650.
            x = (int) (putptr - delay - delay * depth * Math.sin(cPhase));

            // The echo ring wraps at 20000 even though EchoBuffer holds 40000, and putptr below
            // uses the same bound.
            if(x < 0) x = x + 20000;

            tempdata2 = EchoBuffer[x];

            data += tempdata2;


            data = (int)(Volume * data );

            if(data > 32767){
                Clippings++;
                data = 32767;
            }
            if(data < -32768){
                Clippings++;
                data = -32768;
            }

            buffer[i*2] = buffer[i*2+1] = (short)data;  //Stereo output


            //echo ptr
            if(++putptr >= 20000 ) putptr = 0;
        }

        // Input consumed per call always equals the 2048 output samples.
        PlayedLength += OUT_BUFFER_SIZE;

        //Shift the overlap area down and clear its upper half

        for (int i=0; i < OUT_BUFFER_SIZE; i++) {
            // Frame tails written past 2048 (up to index 2239) become the first samples of the
            // next call's output.
            pSaveBuffer2[i] = pSaveBuffer2[OUT_BUFFER_SIZE+i];
        }

            Arrays.fill(pSaveBuffer2,OUT_BUFFER_SIZE,OUT_BUFFER_SIZE*2,0);


    }

    public static void FillBufferPitchStretch(int n){

        int x, templength;

        int desired_length;

        int FrameSize;

        float fac;

        FrameSize = OUT_BUFFER_SIZE / 32;

        if (init==1){

            Prevlen = 125;

            Odata3 = 0.0;
            Odata2 = 0.0;
            Odata = 0.0;

            xOlder = 0;
            xOld = 0;

            init = 0;
            putptr = 0;
        }

        templength = 0;

        int offset = PlayedLength;

        for (int j=0; j < 32; j++){

            //Find the period of the pitch

            wavelen = Yin(offset);

            // Yin must not return 0 here, since the integer division would throw
            // ArithmeticException. When Limit rejects the rate, the last accepted period is reused
            // (125 after init, which is 128 Hz).
            if (Limit(SampleRate / wavelen))
                Prevlen = wavelen;
            else wavelen=Prevlen;

            // A zeroed period makes the frame a straight copy and advances the offset the full 64.
            // Periods of half the frame or more leave no overlap to stretch.
            if (wavelen >= FrameSize / 2)             //no work
                wavelen = 0;

            desired_length = FrameSize;

            // With FrameSize 64 and wavelen 20, overlapped is 24 and input advances 44 per frame.
            // The 32 frames then read 1408 samples to fill 2048.
            float overlapped = desired_length - wavelen*2;

        // Initialise the work buffer with n
            for (int i=0; i < FrameSize*2; i++){
                // Slots from desired_length - wavelen upward are not overwritten by the next pass,
                // so n is the base the second pass adds onto there.
                tempStretchBuff[i] = n;
            }
        // take the input and fade it out after the first wavelen samples
            for (int i=0; i < desired_length - wavelen; i++){
                if(i < wavelen) {
                    tempStretchBuff[i] = (int) (Buffer[(offset + i)]);
                }
                else{
                    fac = 1.0f - (float)(i - wavelen) / overlapped;
                    tempStretchBuff[i] = (int)((float)Buffer[offset + i] * fac);
                }
            }

        //Fill with new input

        for (int i=0; i < desired_length - wavelen; i++){
            if (i < (desired_length - 2*wavelen) ){
                fac = (float)i/overlapped;
                tempStretchBuff[wavelen + i] += Buffer[offset + i] * fac;
            }
            else{
                tempStretchBuff[wavelen + i] += Buffer[offset + i];
            }
        }

        //copy over to output and increment
            for (int i=0; i < FrameSize; i++){
                pSaveBuffer2[j*(FrameSize) + i] = tempStretchBuff[i];
            }
            templength = templength + FrameSize - wavelen;
            offset = offset + FrameSize - wavelen;
        }

        for (int i=0; i < OUT_BUFFER_SIZE; i++) {

            int data = pSaveBuffer2[i];

            //Echo
            EchoBuffer[putptr] = data;
            x = (putptr - 2000);
            if (x < 0) x = x + 20000;
            // This is a 10% echo taken 2000 samples back (125 ms at 16 kHz) in the 20000-sample
            // ring.
            data = (int) (0.9 * data + 0.1 * EchoBuffer[x]);
            // This is a one-pole low-pass. Odata carries across calls and is cleared only on init.
            data = (int) (0.8 * Odata + 0.2 * (data));
            Odata = data;
            data = (int) (Volume * data);
            if (data > 32767) {
                Clippings++;
                data = 32767;
            }
            if (data < -32768) {
                Clippings++;
                data = -32768;
            }
            buffer[i * 2] = buffer[i * 2 + 1] = (short) data;

            //echo ptr
            if (++putptr >= 20000) putptr = 0;
        }

        // PlayedLength advances by input actually consumed (32*(64 - wavelen) for a steady
        // period), not by the 2048 output samples.
        PlayedLength += templength;

    }


    public static void FillBufferPitchCompress(int n){

       int FrameSize;

        float  factor;

        FrameSize = OUT_BUFFER_SIZE / 32;

        if (init==1){

            Odata = 0.0;
            Odata2 = 0.0;
            Odata3 = 0.0;

            xOlder = 0;
            xOld = 0;

            Prevlen = 125;

            putptr = 0;

            init = 0;

        }

        int offset = PlayedLength;

        int templength = 0;

        for (int j=0; j < 32; j++){

            //Find the period of the pitch

            wavelen = Yin(offset);

            // This uses the same period fallback as the stretch routine, so wavelen must again be
            // non-zero.
            if (Limit(SampleRate / wavelen))
                Prevlen = wavelen;
            else wavelen=Prevlen;

            // For example, period 100 with n=1 skips 100 samples, so each frame consumes 164
            // samples and a call consumes 5248.
            wavelen *= n;   // skip n periods

            factor = (float)FrameSize;

            // Initialise the output buffer with 0's
            for (int i = 0; i < FrameSize + 100; i++)
                tempStretchBuff[i] = 0;


            // The fade-out weight 1 - i/64 here and the fade-in i/64 below sum to 1 for every
            // sample.
            for (int i=0; i < FrameSize; i++){
                tempStretchBuff[i] = (int)(Buffer[offset + i]*(1.0 - ((float)i / factor)));
            }   //Just linear now


        //Fill with new input

            for (int i=0; i < FrameSize; i++){
                // This reads up to offset + wavelen + 63, so Buffer must hold that far past the
                // frame start.
                tempStretchBuff[i] += Buffer[offset + i + wavelen] * ((float)i / factor);
            }

        //copy over to output and increment

            for (int i=0; i < FrameSize; i++){
                pSaveBuffer2[j*(FrameSize) + i] = tempStretchBuff[i];
            }

            templength = templength + wavelen + FrameSize;

            offset = offset + wavelen + FrameSize;

        }

        for (int i=0; i < OUT_BUFFER_SIZE; i++) {

            int data = pSaveBuffer2[i];

            data = (int) (0.8 * Odata + 0.2 * data);

            Odata = data;

            data = (int) (Volume * data);

            if (data > 32767) {
                Clippings++;
                data = 32767;
            }
            if (data < -32768) {
                Clippings++;
                data = -32768;
            }
            buffer[i * 2] = buffer[i * 2 + 1] = (short) data;

        }

        PlayedLength += templength;

    }

    public static void FillBufferPitchBaseErratic(){

        if (init==1){

            Prevlen = 100;
            putptr = 0;
            NoteNum = 0;
            init = 0;
            // From here, reading runs on its own position, while PlayedLength still advances 2048
            // per call.
            PlayedLengthErr = PlayedLength;
        }

        // NoteNum is incremented before the mod, so the first call after init uses 1. Calls with
        // 0-7 stretch and 8-15 compress, eight of each per 16-call cycle.
        NoteNum++;

        NoteNum = NoteNum % 16;

        int templength = 0;

        int data,i,j;

        int divisor = 8;

        // 2048/8 = 256 samples per frame.
        int FrameSize = OUT_BUFFER_SIZE/divisor;


        for (j=0; j < divisor; j++){

            int offset = PlayedLengthErr + templength;

            wavelen = Yin(offset);

            if (Limit(SampleRate / wavelen))
                Prevlen = wavelen;
            else wavelen=Prevlen;


            if(NoteNum < 8){

                // Initialise the output buffer with 0's
                for (i = 0; i < wavelen*2 + FrameSize + 100; i++)
                    tempStretchBuff[i] = 0;

                for (i=0; i < wavelen; i++){
                    tempStretchBuff[i] = Buffer[offset + i];
                }

                // This is a second copy of one period, crossfaded from the next period back into
                // the current one. The frame therefore advances only 256 - wavelen.
                for (i=0; i < wavelen; i++){
                    tempStretchBuff[wavelen + i] = (int)((1.0f - (float)i / (float)wavelen)*Buffer[offset + i + wavelen]+ (float)Buffer[offset + i] * i / wavelen); //crossfaded
                }

                // The rest of the frame runs one period behind the input.
                for (i=wavelen*2; i < FrameSize; i++){
                    tempStretchBuff[i] = Buffer[offset + i - wavelen];
                }

                for (i=0; i < FrameSize; i++){
                    data = tempStretchBuff[i];
                    pSaveBuffer2[j*FrameSize + i] = data;
                }

                templength = templength + (FrameSize - wavelen) ;

            }else{

                // Initialise the output buffer with 0's
                for (i = 0; i < wavelen*2 + FrameSize + 100; i++)
                    tempStretchBuff[i] = 0;

                // This crossfades from the current period into the next, after which output reads
                // one period ahead. The frame advances 256 + wavelen, so period 100 consumes 356.
                for (i=0; i < wavelen; i++){
                    tempStretchBuff[i] = (int)((1.0f - (float)i / (float)wavelen)*Buffer[offset + i] + (float)Buffer[offset + i + wavelen] * i / wavelen); //crossfaded
                }

                for (i=wavelen; i < FrameSize; i++){
                    tempStretchBuff[i] = Buffer[offset + i + wavelen];
                }

                for (i=0; i < FrameSize; i++){
                    data = tempStretchBuff[i];
                    pSaveBuffer2[j*FrameSize + i] = data;
                }

                templength = templength + FrameSize + wavelen ;

            }
        }



        //Now use a low-pass to smooth the result

        for (i=0; i < OUT_BUFFER_SIZE; i++){
            // The smoothed value is written back before volume is applied. This routine's init
            // does not reset Odata, so it carries over from the previous effect.
            data = pSaveBuffer2[i];
            data = (int)(0.8*Odata + 0.2*data);
            Odata = data;
            pSaveBuffer2[i] = data;
        }

        //Now output
        for (i=0; i < OUT_BUFFER_SIZE; i++) {

            data = pSaveBuffer2[i];

            data = (int)(Volume * data );

            if(data > 32767){
                Clippings++;
                data = 32767;
            }

            if(data < -32768){
                Clippings++;
                data = -32768;
            }

            buffer[i*2] = buffer[i*2+1] = (short)data;  //Stereo output

        }

        PlayedLengthErr += templength;

        PlayedLength += OUT_BUFFER_SIZE;

    }

    public static void FillBufferPitchBaseErratic2(){

        if (init==1){

            Prevlen = 100;

            putptr = 0;

            NoteNum = 0;

            init = 0;

            PlayedLengthErr = PlayedLength;

        }

        NoteNum++;

        // Mod 8 with a split at 4 switches direction every 4 calls instead of every 8.
        NoteNum = NoteNum % 8;

        int templength = 0;

        int divisor = 8;

        int FrameSize = OUT_BUFFER_SIZE/divisor;

        for (int j=0; j < divisor; j++){

            int offset = PlayedLengthErr + templength;

            wavelen = Yin(offset);

            if (Limit(SampleRate / wavelen))
                Prevlen = wavelen;
            else wavelen=Prevlen;

            if(NoteNum < 4){

            // Initialise the output buffer with 0's
            for (int i=0; i < wavelen*2 + FrameSize + 100; i++){
                    tempStretchBuff[i] = 0;
            }

            for (int i=0; i < wavelen; i++){
                tempStretchBuff[i] = Buffer[offset + i];
            }

            for (int i=0; i < wavelen; i++){
                tempStretchBuff[wavelen + i] = (int)((float)Buffer[offset + i] * i / wavelen + (1.0f - (float)i / (float)wavelen)*Buffer[offset + i + wavelen]); //crossfaded
            }


            for (int i=wavelen*2; i < FrameSize; i++){
                tempStretchBuff[i] = Buffer[offset + i - wavelen];
            }

            for (int i=0; i < FrameSize; i++){
                int data = tempStretchBuff[i];
                pSaveBuffer2[j*FrameSize + i] = data;
            }


                templength = templength + (FrameSize - wavelen);

            }else{

                // Initialise the output buffer with 0's
                for (int i = 0; i < wavelen*2 + FrameSize +
                        100; i++)
                    tempStretchBuff[i] = 0;

                for (int i=0; i < wavelen; i++){
                    tempStretchBuff[i] = (int)((float)Buffer[offset + i+ wavelen] * i / wavelen + (1.0f - (float)i / (float)wavelen)*Buffer[offset + i ]); //crossfaded
                }


                for (int i=wavelen; i < FrameSize; i++){
                    tempStretchBuff[i] = Buffer[offset + i + wavelen];
                }

                for (int i=0; i < FrameSize; i++){
                    int data = tempStretchBuff[i];
                    pSaveBuffer2[j*FrameSize + i] = data;
                }

                templength = templength + wavelen+FrameSize ;

            }
        }


        //Now use a low-pass to smooth the result

        for (int i=0; i < OUT_BUFFER_SIZE; i++){
            int data = pSaveBuffer2[i];
            data = (int)(0.8*Odata + 0.2*data);
            Odata = data;
            pSaveBuffer2[i] = data;
        }

        //Now output
        for (int i=0; i < OUT_BUFFER_SIZE; i++) {

            int data = pSaveBuffer2[i];

            data = (int)(Volume * data );

            if(data > 32767){
                Clippings++;
                data = 32767;
            }
            if(data < -32768){
                Clippings++;
                data = -32768;
            }

            buffer[i*2] = buffer[i*2+1] = (short)data;  //Stereo output

        }

        PlayedLengthErr += templength;

        PlayedLength += OUT_BUFFER_SIZE;

    }

    public static void FillBufferTremolo(int opt){

        int x;

        float depth = 0.3f;

        int FrameSize = OUT_BUFFER_SIZE / 8;

        float fac1,fac2,tremFreq;


        if (init==1){

            TremPhase = 0.0f;
            Prevlen = 125;
            init = 0;
            putptr = 0;    //for echo

        }

        for (int j=0; j < 8; j++) {

            // Frame j reads input from PlayedLength + 256j, so input advances at the output rate.
            int offset = PlayedLength + j * FrameSize;

            if (opt == 0) {   // tremolo rate follows the pitch

                wavelen = Yin(offset);

                if (Limit(SampleRate / wavelen))
                    Prevlen = wavelen;
                else wavelen = Prevlen;

                // Tremolo runs at half the detected pitch, so period 100 gives 16000*0.5/100 = 80
                // Hz.
                tremFreq = (float) (SampleRate * 0.5f / wavelen);

            } else     // fixed rate
                tremFreq = 50f;

            addTremPhase = (float) (Math.PI * 2.0 * tremFreq / SampleRate);

            fac1 = depth;
            fac2 = 1.0f - fac1;

            for (int i = 0; i < FrameSize; i++) {

                TremPhase += addTremPhase;

                // TremPhase carries across frames and calls so the modulation never jumps, and it
                // is reset only on init.
                if (TremPhase >= 2 * Math.PI) TremPhase -= 2 * Math.PI;

                double data = Buffer[offset + i];

                // The gain is 0.7 + 0.3*sin, which ranges from 0.4 to 1.0.
                data = data * (fac2 + fac1 * Math.sin(TremPhase));

                pSaveBuffer2[j * FrameSize + i] = (int) data;
            }
        }

        //Now output

        for (int i=0; i < OUT_BUFFER_SIZE; i++) {

            int data= pSaveBuffer2[i];

            EchoBuffer[putptr] = data;

            x = (putptr - 2000);
            if(x < 0) x = x + 20000;


            data =(int)( 0.9*data + 0.1 * EchoBuffer[x]);


            data = (int)(Volume * data ) ;

            if (data > 32767) {
                Clippings++;
                data = 32767;
            }
            if (data < -32768) {
                Clippings++;
                data = -32768;
            }

            buffer[i * 2] = buffer[i * 2 + 1] = (short) data;


            //echo ptr
            if (++putptr >= 20000) putptr = 0;
        }


        PlayedLength += OUT_BUFFER_SIZE;

    }

    static byte youngLevel = 3;
    static byte elderlyLevel = 3;


    //several global variables for effects
    static float stretchFac;

    void FillBufferGargle(){
        // tremolo (sine amplitude modulation) followed by a short echo

        int i;

        float Freq = (float)8.0;
        float Depth = (float)0.5;

        int data;
        float addPhase;
        float fac1, fac2;

        if (init == 1) {
            TremPhase = 0;
            init = 0;
            putptr = 0;
        }

        //gargle produced by modulating the speech amplitude with a sine wave
        for (i = 0; i < OUT_BUFFER_SIZE; i++){
            addPhase = (float)(2* Math.PI*Freq/SampleRate);
            fac1 = Depth;
            fac2 = 1 - Depth;
            TremPhase += addPhase;
            if (TremPhase >= (2* Math.PI))
                TremPhase -= (2* Math.PI);

            // Gain swings between 0.0 and 1.0 at 8 Hz, since it is 0.5 ± 0.5·sin.
            data = (int)(Buffer[PlayedLength + i]*(fac2 + fac1*Math.sin(TremPhase)));
            pSaveBuffer2[i] = data;
        }

        int PredicDelayInBuffer = 2000;//delay
        double Feedbackfrac = 0.9;//gain of direct signal
        double Emphasisfrac = 0.1;//Gain of echo

        for (i=0;i<OUT_BUFFER_SIZE;i++){

            data = pSaveBuffer2[i];

            // EchoBuffer is used as a 20000-entry ring, and putptr wraps at 20000.
            EchoBuffer[putptr] = data;

            //get predictive echo from ring buffer
            int pos = putptr - PredicDelayInBuffer;
            // A 2000-sample delay is 0.125 s at 16 kHz. The 1600 used by the pitch effects is 0.1
            // s.
            if (pos<0) pos += 20000;

            //mix predictive echo with foward data
            data = (int)(Feedbackfrac * data + Emphasisfrac * EchoBuffer[pos]);

            data = (int)(data*Volume);
            if (data>32767)   {Clippings++;data=32767;  }
            if (data<-32768)  {Clippings++;data=-32768;}

            // Output is interleaved stereo with the same sample on both channels, hence buffer's
            // length of twice OUT_BUFFER_SIZE.
            buffer[i*2 + 1] = (short)data;
            buffer[i*2] = (short)data;

            putptr++;
            if (putptr >= 20000) {
                putptr=0;
            }
        }
        PlayedLength += OUT_BUFFER_SIZE;
    }


    static public void FillBufferResonate(int resoLevel){
        // resonance filter at a low or high frequency followed by a short echo

        int data;

        int pos;

        float gain = (float)1.0;
        //pole radius
        double r = 0.9;

        int i;
        // This shadows the static ResoFreq, so this method ignores it. Resonate uses the static
        // field.
        int ResoFreq;

        if (resoLevel==0){
            ResoFreq=100;

        }
        else {
            ResoFreq=4000;
        }


        if (init == 1) {
            dataPre = 0;
            dataOld = 0;
            putptr = 0;
            init = 0;
        }

        double PhaseFac = 2* Math.PI/SampleRate;
        // Two-pole resonator with pole radius r. Coeff[0] scales the peak near ResoFreq toward
        // gain, and Coeff[2] = r² keeps the poles inside the unit circle.
        Coeff[0] = (gain*(1-r)* Math.sqrt(1+r*r- 2 * r * Math.cos(2* PhaseFac *ResoFreq)));
        Coeff[1] = (2 * r * Math.cos(PhaseFac *ResoFreq));
        Coeff[2] = (r*r);

        int offset = PlayedLength;
        for (i = 0; i < OUT_BUFFER_SIZE; i++){

            data = (int)(Buffer[offset + i]);

            // y[n] = c0·x[n] + c1·y[n-1] − c2·y[n-2]. dataOld and dataPre carry across calls, so
            // only init resets them.
            data = (int)(Coeff[0] * data + Coeff[1] * dataOld - Coeff[2] * dataPre);
            dataPre = dataOld;
            dataOld = data;

            pSaveBuffer2[i] = (int)data;
        }


        int PredicDelayInBuffer = 2000;//delay
        double Feedbackfrac = 0.8;//gain of direct signal
        double Emphasisfrac = 0.2;//Gain of echo

        for (i=0;i<OUT_BUFFER_SIZE;i++){

            data = pSaveBuffer2[i];

            EchoBuffer[putptr] = data;

            //get predictive echo from ring buffer
            pos = putptr - PredicDelayInBuffer;
            if (pos<0) pos += 20000;

            //mix predictive echo with foward data
            data = (int)(Feedbackfrac * data + Emphasisfrac * EchoBuffer[pos]);

            data = (int)(data*Volume);
            if (data>32767)   {Clippings++;data=32767;  }
            if (data<-32768)  {Clippings++;data=-32768;}

            buffer[i*2 + 1] =(short)data;
            buffer[i*2] =(short)data;

            putptr++;
            if (putptr >= 20000)
                putptr = 0;
        }
        PlayedLength += OUT_BUFFER_SIZE;

    }


    public static void Resonate(){

        float gain = (float)1.0;
        //pole radius
        double r = 0.9;
        int i;
        int data;

        int ResoFreq = RecordFragment.ResoFreq;

        // Filters the whole recording in place from a zeroed state, independent of PlayedLength.
        dataPre = 0;
        dataOld = 0;
        putptr = 0;

        double PhaseFac = 2* Math.PI/SampleRate;
        Coeff[0] = (gain*(1-r)* Math.sqrt(1+r*r- 2 * r * Math.cos(2* PhaseFac *ResoFreq)));
        Coeff[1] = (2 * r * Math.cos(PhaseFac *ResoFreq));
        Coeff[2] = (r*r);

        int offset = 0;
        for (i = 0; i < RecordLength; i++){

            data = (int)(Buffer[offset + i]);

            data = (int)(Coeff[0] * data + Coeff[1] * dataOld - Coeff[2] * dataPre);
            dataPre = dataOld;
            dataOld = data;

            Buffer[i] = ((short)data);
        }

    }

    void FillBufferWahWah(){
        // resonance filter whose centre frequency is swept by a sine wave

        float Freq, Range, gain;

        float omega0;
        int i;
        int data;
        double PhaseFac, addPhase;
        double r;//pole radius

        omega0 = (float)3000.0;
        Range = (float)2500.0;
        gain = (float)2.0;

        Freq = 4;
        r = 0.9;

        if (init == 1) {
            dataPre = 0;
            dataOld = 0;
            cPhase = 0;
            init = 0;
        }

        PhaseFac = 2* Math.PI/ SampleRate;
        addPhase = Freq *PhaseFac;

        int offset = PlayedLength;
        for (i = 0; i < OUT_BUFFER_SIZE; i++){

            data = (int)(Buffer[offset + i]);

            cPhase += addPhase;
            if (cPhase >= 2* Math.PI)
                cPhase -= 2* Math.PI;

            // The centre sweeps between 500 and 5500 Hz at 4 Hz. The sign flip keeps omega
            // non-negative if Range ever exceeds omega0.
            float omega = (float)(omega0 + Range * Math.sin(cPhase));
            if (omega < 0)
                omega = -omega;

            // Coefficients are recomputed for every sample because the centre frequency moves.
            Coeff[0] = (gain*(1-r)* Math.sqrt(1+r*r- 2 * r * Math.cos(2* PhaseFac *omega)));
            Coeff[1] = 2 * r * Math.cos(PhaseFac *omega);
            Coeff[2] = r*r;

            data = (int)(Coeff[0] * data + Coeff[1] * dataOld - Coeff[2] * dataPre);
            dataPre = dataOld;
            dataOld = data;

            pSaveBuffer2[i] = (int)data;
        }



        for (i=0;i<OUT_BUFFER_SIZE;i++){

            data = (int)(pSaveBuffer2[i]*Volume);
            if (data > 32767) data = 32767;
            if (data < -32768) data = -32768;

            buffer[i*2 + 1] =(short)data;
            buffer[i*2] =(short)data;
        }

        PlayedLength += OUT_BUFFER_SIZE;
    }

    static public void FillBufferReverse(){
        // plays the recording backwards from its end

        if (init == 1) {
            init = 0;
        }

        int i;
        int data;

        for (i = 0; i < OUT_BUFFER_SIZE; i++)
        {
            // Once PlayedLength passes RecordLength, the output holds Buffer[0].
            int ReverseLength = RecordLength - PlayedLength;
            if (ReverseLength < 0)
                ReverseLength = 0;
            data = (int)Buffer[ReverseLength];
            data = (int)(data*Volume);
            if (data > 32767) data = 32767;
            if (data < -32768) data = -32768;

            buffer[i*2 + 1] =(short)data;
            buffer[i*2] =(short)data;

            PlayedLength++;
        }
    }



    static public void SineTable(){

        int i;
        // Index i holds the value at i/1000 rad, so 0..6283 covers one full turn within the 7000
        // entries.
        for (i=0;i<6283.185;i++){
            SINE[i]=(float)(Math.sin(i/1000.0));
            COSINE[i]=(float)(Math.cos(i/1000.0));
        }
    }


    static public void FillBufferBattery(int Level){
        // resamples with a gradually changing stretch factor using quadratic interpolation

        int data;
        double facIn;
        double slope;
        int i;
        float u;

        double Sum = 0;
        int integer = 0;
        int dataP, dataN, dataNN;
        double D1, D2;

        // Unlike the other effects, init here also rewinds playback to the start.
        if (init == 1) {
            PlayedLength = 0;
            if (Level==0) stretchFac = (float)1.0;
            else stretchFac = (float)0.5;
            Odata = 0;
            init = 0;
        }

        // Level 0 speeds the read step down over the recording, any other level speeds it up.
        if (Level==0) slope = -1/(double)RecordLength;
        else  slope = 1/(double)RecordLength;

        int offset = PlayedLength;
        for (i=0;i<OUT_BUFFER_SIZE;i++){

            // Sum is the read position in input samples. It restarts at 0 each call, so the first
            // output already lies stretchFac past offset.
            Sum = Sum+ stretchFac;
            integer = (int)(Sum);
            facIn = Sum - integer;

            u = (float)facIn;
            // Quadratic interpolation reads up to offset+integer+2, so Buffer must hold two
            // samples past the last integer position.
            dataP = (int)Buffer[offset + integer];
            dataN = (int)Buffer[offset + integer+1];
            dataNN = (int)Buffer[offset + integer+2];
            D1 = dataN - dataP;
            D2 = dataNN - 2*dataN + dataP;

            // Newton forward-difference interpolation through the samples at integer, integer+1
            // and integer+2, evaluated at fraction u.
            pSaveBuffer2[i]=(int)(dataP + u*D1 + 0.5*u*(u-(float)1.0)*D2);

            // The step drifts by 1/RecordLength per output sample and is clamped to [0.6, 1.0]. A
            // start of 0.5 is used for only one sample. RecordLength 0 gives an infinite slope
            // that the clamp pins.
            stretchFac = (float)(stretchFac + slope);
            if (stretchFac<0.6){
                stretchFac=(float)0.6;
            }
            if (stretchFac>1){
                stretchFac=(float)1.0;
            }

        }

        for (i=0;i<OUT_BUFFER_SIZE;i++){

            data = (int)(pSaveBuffer2[i] * Volume);
            if (data > 32767) data = 32767;
            if (data < -32768) data = -32768;

            buffer[i*2 + 1] =(short)data;
            buffer[i*2] = (short)data;
        }


        // Advance by the whole input samples consumed. At a steady 1.0 that is 2048, at 0.6 about
        // 1228. The fractional remainder is dropped.
        PlayedLength += integer;
    }

    static public void FillBufferPitchBaseElder(){
        int i;
        int data;
        int FrameSize;

        int templength = 0;


        int divisor = (int)elderlyLevel+1;

        // The frames always sum to OUT_BUFFER_SIZE, and the first one takes the remainder. The
        // default level 3 gives four frames of 512. Level 2 gives 684+682+682.
        int FrameSizeSmall = (int)(OUT_BUFFER_SIZE/divisor);
        int FrameSizeLarge = FrameSizeSmall + OUT_BUFFER_SIZE%divisor;




        if (init == 1) {
            Odata = 0;
            Odata2 = 0;
            Odata3 = 0;
            xOlder = 0;
            xOld = 0;
            Prevlen = 100;
            init = 0;
        }

        int offset = PlayedLength;

        for (int j=0;j<divisor;j++)
        {
            if (j==0) FrameSize = FrameSizeLarge;
            else FrameSize = FrameSizeSmall;

            wavelen = Yin(offset);

            // Integer division, so wavelen must be nonzero here or this throws. An estimate that
            // Limit rejects falls back to the last accepted period, which is 100 samples right
            // after init.
            if (Limit(SampleRate/wavelen)){
                Prevlen = wavelen;
            }
            else
                wavelen = Prevlen;

            //resampling factor: shortened frame length relative to frame size
            float delta= (float)(FrameSize-wavelen)/FrameSize;

            for (i=0;i<(wavelen + FrameSize + 100);i++){
                tempStretchBuff[i] = 0;
            }

            // Crossfade the frame with itself shifted by one period over FrameSize-wavelen
            // samples. This needs wavelen <= FrameSize, otherwise delta turns negative and the
            // read below indexes below zero.
            for (i=0;i<FrameSize-wavelen;i++){
                tempStretchBuff[i] = (int)((float)Buffer[offset + i + wavelen]*i/(FrameSize-wavelen) + Buffer[offset + i] * (1- (float)i/(FrameSize-wavelen)));
            }

            for (i=0;i<FrameSize;i++){

                // Stretch the shorter crossfade back to FrameSize samples to lower the pitch. For
                // example, with FrameSize 512 and wavelen 100, delta is about 0.805 and the last
                // index read is 411, inside the 412 filled samples.
                data =  tempStretchBuff[(int)(i*delta)];
                pSaveBuffer2[templength+i] = (int)data;
            }

            offset += FrameSize;
            templength += FrameSize;
        }



        for (i=0;i<OUT_BUFFER_SIZE;i++){
            // One-pole smoothing: y = 0.2x + 0.8·y_prev. Odata persists between calls so buffer
            // edges stay continuous.
            data = (int)(0.2*pSaveBuffer2[i] + 0.8*Odata);
            Odata = data;
            pSaveBuffer2[i] = (int)data;
        }


        int PredicDelayInBuffer = 1600;//delay
        double Feedbackfrac = 0.9;//gain of direct signal
        double Emphasisfrac = 0.1;//Gain of echo

        for (i=0;i<OUT_BUFFER_SIZE;i++){

            data = pSaveBuffer2[i];

            EchoBuffer[putptr] = data;

            //get predictive echo from ring buffer
            int pos = putptr - PredicDelayInBuffer;
            if (pos<0) pos += 20000;

            //mix predictive echo with foward data
            data = (int)(Feedbackfrac * data + Emphasisfrac * EchoBuffer[pos]);

            // An extra 1.5 gain before the clip, so Clippings rises sooner here.
            data = (int)(1.5*data*Volume);
            if (data>32767)   {Clippings++;data=32767;  }
            if (data<-32768)  {Clippings++;data=-32768;}

            buffer[i*2 + 1] =(short)data;
            buffer[i*2] =(short)data;

            putptr++;
            if (putptr >= 20000)
                putptr = 0;
        }

        PlayedLength += OUT_BUFFER_SIZE;
    }

    static public void FillBufferPitchBaseYounger(){

        int i;
        int data=0;
        int FrameSize;

        int divisor = (int)youngLevel+1;

        int FrameSizeSmall = (int)(OUT_BUFFER_SIZE/divisor);
        int FrameSizeLarge = FrameSizeSmall + OUT_BUFFER_SIZE%divisor;

        int templength = 0;


        if (init == 1) {
            Odata = 0;
            Odata2 = 0;
            Odata3 = 0;
            xOlder = 0;
            xOld = 0;
            Prevlen = 100;
            init = 0;
        }

        int offset = PlayedLength;

        for (int j=0;j<divisor;j++)
        {
            if (j==0) FrameSize = FrameSizeLarge;
            else FrameSize = FrameSizeSmall;

            wavelen = Yin(offset);

            if (Limit(SampleRate/wavelen)){
                Prevlen = wavelen;
            }
            else
                wavelen = Prevlen;

            //resampling factor: lengthened frame length relative to frame size
            float delta= (float)(wavelen + FrameSize)/FrameSize;

            for (i=0;i<(wavelen*4 + FrameSize + 100);i++){
                tempStretchBuff[i] = 0;
            }

            for (i=0;i<wavelen;i++){
                tempStretchBuff[i] = Buffer[offset + i];
            }

            for (i=0;i<(FrameSize-wavelen);i++){
                tempStretchBuff[wavelen + i] = (int)((float)Buffer[offset + i]*i/(FrameSize-wavelen) + Buffer[offset + i + wavelen] * (1- (float)i/(FrameSize-wavelen)));
            }

            // Append one extra period taken from before the frame end, so the squeezed read always
            // has data up to wavelen+FrameSize.
            for (i=FrameSize;i<(wavelen+FrameSize);i++){
                tempStretchBuff[i] = ((int)Buffer[offset + i -wavelen]);
            }

            for (i=0;i<FrameSize;i++){

                // delta > 1 squeezes wavelen+FrameSize samples into FrameSize to raise the pitch.
                // With 512 and 100, delta is about 1.195 and the last index is 610, below 612.
                data =  tempStretchBuff[(int)(i*delta)];
                pSaveBuffer2[templength+i] = (int)data;
            }

            offset += FrameSize;
            templength += FrameSize;
        }



        for (i=0;i<OUT_BUFFER_SIZE;i++){
            data = (int)(0.2*pSaveBuffer2[i] + 0.8*Odata);
            Odata = data;
            pSaveBuffer2[i] = (int)data;
        }

        int PredicDelayInBuffer = 1600;//delay
        double Feedbackfrac = 0.9;//gain of direct signal
        double Emphasisfrac = 0.1;//Gain of echo

        for (i=0;i<OUT_BUFFER_SIZE;i++){

            data = pSaveBuffer2[i];

            EchoBuffer[putptr] = data;

            //get predictive echo from ring buffer
            int pos = putptr - PredicDelayInBuffer;
            if (pos<0) pos += 20000;

            //mix predictive echo with foward data
            data = (int)(Feedbackfrac * data + Emphasisfrac * EchoBuffer[pos]);

            data = (int)(1.5*data*Volume);
            if (data>32767)   {Clippings++;data=32767;  }
            if (data<-32768)  {Clippings++;data=-32768;}

            buffer[i*2 + 1] =(short)data;
            buffer[i*2] =(short)data;

            putptr++;
            if (putptr >= 20000)
                putptr = 0;
        }

        PlayedLength += OUT_BUFFER_SIZE;
    }

    static public void FillBufferPitchBaseSlower(){
        int i;
        int data;
        int FrameSize;

        int divisor = 8;

        int FrameSizeSmall = (int)(OUT_BUFFER_SIZE/divisor);
        int FrameSizeLarge = FrameSizeSmall + OUT_BUFFER_SIZE%divisor;

        int templength = 0, templength2 = 0;


        if (init == 1) {
            Odata = 0;
            Odata2 = 0;
            Odata3 = 0;
            xOlder = 0;
            xOld = 0;
            Prevlen = 100;
            putptr = 0;
            init = 0;
        }


        for (int j=0;j<divisor;j++)
        {
            if (j==0) FrameSize = FrameSizeLarge;
            else FrameSize = FrameSizeSmall;

            int offset = PlayedLength + templength;
            wavelen = Yin(offset);

            if (Limit(SampleRate/wavelen)){
                Prevlen = wavelen;
            }
            else
                wavelen = Prevlen;

            for (i=0;i<(wavelen*2+FrameSize+100);i++){
                tempStretchBuff[i] = 0;
            }

            for (i=0;i<wavelen;i++){
                tempStretchBuff[i] = Buffer[offset + i];
            }

            for (i=0;i<FrameSize-wavelen;i++){
                tempStretchBuff[wavelen + i] = (int)((float)Buffer[offset + i]*i/(FrameSize-wavelen) + Buffer[offset + i + wavelen] * (1- (float)i/(FrameSize-wavelen)));
            }

            for (i=0;i<FrameSize;i++){

                data =  tempStretchBuff[i];
                pSaveBuffer2[templength2+i] = (int)data;
            }

            // Each frame writes FrameSize samples but consumes only FrameSize-wavelen. With 256
            // and 100 that is 156 per frame, 1248 per call, so playback slows without changing
            // pitch.
            templength += FrameSize - wavelen;
            templength2 += FrameSize;
        }

        for (i=0;i<OUT_BUFFER_SIZE;i++){
            data = (int)(0.2*pSaveBuffer2[i] + 0.8*Odata);
            Odata = data;
            pSaveBuffer2[i] = (int)data;
        }

        for (i=0;i<OUT_BUFFER_SIZE;i++){

            data = pSaveBuffer2[i];

            data = (int)(data*Volume);
            if (data>32767)   {Clippings++;data=32767;  }
            if (data<-32768)  {Clippings++;data=-32768;}

            buffer[i*2 + 1] =(short)data;
            buffer[i*2] =(short)data;
        }

        PlayedLength += templength;
    }

    static public void FillBufferPitchBaseFaster(){
        int i;
        int data;
        int FrameSize;

        int divisor = 8;

        int FrameSizeSmall = (int)(OUT_BUFFER_SIZE/divisor);
        int FrameSizeLarge = FrameSizeSmall + OUT_BUFFER_SIZE%divisor;

        int templength = 0, templength2 = 0;



        if (init == 1) {
            Odata = 0;
            Odata2 = 0;
            Odata3 = 0;
            xOlder = 0;
            xOld = 0;
            Prevlen = 100;
            putptr = 0;
            init = 0;

        }


        for (int j=0;j<divisor;j++)
        {
            if (j==0) FrameSize = FrameSizeLarge;
            else FrameSize = FrameSizeSmall;


            int offset = PlayedLength + templength;
            wavelen = Yin(offset);

            if (Limit(SampleRate/wavelen)){
                Prevlen = wavelen;
            }
            else
                wavelen = Prevlen;

            for (i=0;i<(wavelen*2+FrameSize+100);i++){
                tempStretchBuff[i] = 0;
            }

            for (i=0;i<FrameSize;i++){
                tempStretchBuff[i] = (int)((float)Buffer[offset + i + wavelen]*i/FrameSize + Buffer[offset + i] * (1- (float)i/FrameSize));
            }

            for (i=0;i<FrameSize;i++){

                data =  tempStretchBuff[i];
                pSaveBuffer2[templength2+i] = (int)data;
            }

            // Each frame consumes wavelen+FrameSize but writes FrameSize. With 256 and 100 that is
            // 2848 input samples per call for 2048 out.
            templength += wavelen + FrameSize;
            templength2 += FrameSize;
        }

        for (i=0;i<OUT_BUFFER_SIZE;i++){
            data = (int)(0.2*pSaveBuffer2[i] + 0.8*Odata);
            Odata = data;
            pSaveBuffer2[i] = (int)data;
        }

        for (i=0;i<OUT_BUFFER_SIZE;i++){

            data = pSaveBuffer2[i];

            data = (int)(data*Volume);
            if (data>32767)   {Clippings++;data=32767;  }
            if (data<-32768)  {Clippings++;data=-32768;}

            buffer[i*2 + 1] =(short)data;
            buffer[i*2] =(short)data;
        }

        PlayedLength += templength;
    }

    /*
     * Audio buffer state and the routines that pitch shift, stretch, compress and
     * reverberate sample buffers.
     * Limit(int Freq) and Yin(int offset) are declared elsewhere in this class.
     */
    
    static int RepeatLengthN = 0;                   // Size of repeatBuffer
    /**
     * Shared by Compress and Stretch. At 1.25, Stretch makes audio 1.25 times longer while
     * Compress halves it.
     */
    static float userTempo = 1.25F;
    
    public static void FillBufferPitchBaseVar()
    { // Raise the pitch by dropping one period per split and resampling to the split size
        int pData;
        int i, j;
        int currentptr;
        int tempdata;
        int templength;

        int FrameSizeSmall, FrameSizeLarge, FrameSize;

        // Callers set init to 1 to reset state; each routine clears it after resetting. The filter
        // states are shared between routines.
        if (init == (byte) 1)
        {
            Odata = 0.0;
            Odata2 = 0.0;
            Odata3 = 0.0;

            xOlder = 0;
            xOld = 0;
            
            // use previous known good value over the last few frames
            Prevlen = 100;
            
            putptr = 0;
            NoteNum =0;
            SongNum = 0; 
            init = 0;
        }

        NoteNum++;
        // Modulo 1 always leaves NoteNum at 0, so a new split count is chosen on every call.
        NoteNum %=1;
        int numSplits = 1;
        if (NoteNum ==0)
        {
            // Choose the number of splits for this output buffer
            SongNum++; SongNum%= 8;
            // SongNum runs 1..7 then 0. |3·sin(2π·k/3)| truncates to 2 when k is not a multiple of
            // 3 and to 0 when it is, so after ++ and %4 numSplits is 3 or 1 and never 0. The cycle
            // is 3,3,1,3,3,1,3,1.
            numSplits = (int)(3.0 * Math.sin(2 * Math.PI * SongNum / 3.0));
            if (numSplits < 0)
                numSplits = -numSplits;
            numSplits++;
            numSplits %= 4;
        }

        boolean  bResampleFlag;
        
        currentptr = PlayedLength;
        templength = 0;

        float overlapped;  // Number of samples where the frame and its one-period-shifted copy overlap
        float ResampleFac; // Factor by which the overlapped part is resampled
        
        for (j = 0; j < numSplits; j++)
        {
            // Splits always total OUT_BUFFER_SIZE: with 3 splits, 2048/3 = 682 and the first split
            // takes the remainder, 684 + 682 + 682 = 2048.
            FrameSizeSmall = (OUT_BUFFER_SIZE / numSplits);
            FrameSizeLarge = FrameSizeSmall+ (OUT_BUFFER_SIZE % numSplits);

            if (j == 0)
                FrameSize = FrameSizeLarge;
            else
                FrameSize = FrameSizeSmall;

            // get current waveform's fundamental frequency
            wavelen = Yin(currentptr);
            // The division needs Yin to return a nonzero period. When Limit rejects the frequency,
            // the last accepted period (100 after a reset) is reused.
            bResampleFlag = Limit(SampleRate/wavelen); //limited range of fundamental 

            // if waveform is within limit then no issue, 
            if (bResampleFlag)
                Prevlen = wavelen;
                // otherwise use previous waveform's length
            else
                wavelen = Prevlen;

            // Needs wavelen < FrameSize. With FrameSize 682 and wavelen 100, overlapped is 582 and
            // ResampleFac ≈ 0.853, so 582 cross-faded samples are spread over 682 output samples.
            overlapped = FrameSize - wavelen;

            ResampleFac = overlapped/FrameSize;


            for (i = 0; i < wavelen + FrameSize + 100; i++)
            {
                tempStretchBuff[i]=0;
            }
            for (i = 0; i < FrameSize-wavelen; i++) 
            {
                // Cross-fades the frame into a copy of itself one period later; this reads Buffer
                // up to currentptr + FrameSize - 1.
                tempStretchBuff[i] = (int)((float)Buffer[currentptr+ i+wavelen]* i/overlapped
                        + Buffer[currentptr+ i]* (1.0F - (float)i/overlapped));
            }
            for (i = 0; i < FrameSize; i++)
            {
                // i*ResampleFac stays below overlapped, so only cross-faded entries are read.
                pData = tempStretchBuff[(int)(i*ResampleFac)];
                pSaveBuffer2[templength+ i] = pData;
            }

            currentptr += FrameSize;
            templength += FrameSize;
        }


        //  LowDataSmooth and Limit, and multiply by volume
        for (i = 0; i < OUT_BUFFER_SIZE; i++) {
            // One-pole low-pass, y = 0.2x + 0.8y'. Odata carries across calls so consecutive
            // buffers join without a step.
            tempdata = (int)( 0.2 * pSaveBuffer2[i] + 0.8 * Odata);
            Odata = tempdata;
            pSaveBuffer2[i] = tempdata;
        }

        for (i = 0; i < OUT_BUFFER_SIZE; i++) {

            tempdata = pSaveBuffer2[i];
            
            tempdata = (int) (tempdata* Volume);

            if (tempdata > 32767)
            {
            	Clippings++;
                tempdata = 32767;
            }
            if (tempdata < -32768)
            {
            	Clippings++;
                tempdata = -32768;
            }
            
            // The same sample goes to both interleaved channels.
            buffer[i*2+1] = buffer[i*2+0] = (short)tempdata;
            
        }
            
        // The splits consumed exactly OUT_BUFFER_SIZE input samples, so the read position stays in
        // step with the output.
        PlayedLength += OUT_BUFFER_SIZE;
    }

 
    public static void Compress()
    { // Timestretch by merging pairs of periods into one cross-faded period
        int VAR_BUFFER_SIZE =0;
        int i;
        int currentptr;
        float invlen;

        // use previous known good value over the last few frames
        int Prevlen = 100;

        boolean  bResamplingFlag;

        currentptr = 0;

        int FrameSize =0;									// Number of samples taken from the input per cycle

        double strFac = userTempo;
        double FrameFac;
         
        for (i=0;i<RecordLength;i++)
        {
            // Works on a copy, so backupBuffer keeps the recording for later runs.
            Buffer[i] = backupBuffer[i]; 
        }

        while (currentptr < RecordLength)
        {
            // get current waveform's fundamental frequency
            int wavelen = Yin(currentptr);

            bResamplingFlag = Limit(SampleRate/wavelen); //limited range of fundamental 

            if (bResamplingFlag)
                Prevlen = wavelen;
            else
                wavelen = Prevlen;

            invlen = 1.0f/(float)wavelen;

            // For userTempo t between 0.5 and 1, FrameFac = 1/(1-t) and the output is t times the
            // input: 0.75 gives FrameFac 4, so 4 periods become 3. Above 1 the value is negative
            // and the clamp gives 2, halving the length; the default 1.25 does this. Exactly 1
            // makes FrameFac infinite.
            FrameFac = 1.0/(1.0 - strFac);
            FrameFac = Math.max(FrameFac, 2.0);

            FrameSize = (int)((float)wavelen*FrameFac);

            for (i=0; i < wavelen; i++)
            {
                // Two consecutive periods are cross-faded into one. The weights sum to 1, so the
                // result stays within 16-bit range.
                repeatBuffer[VAR_BUFFER_SIZE+i] =
                    (short) (Buffer[currentptr+i]*(1.0 - i*invlen) + Buffer[currentptr+i+wavelen]*i*invlen);
            }
            VAR_BUFFER_SIZE += wavelen;
            currentptr += wavelen*2;

            for (i = 0; i < FrameSize-wavelen*2; i++)
            {
                repeatBuffer[VAR_BUFFER_SIZE+i]
                = Buffer[currentptr+i];
            }
            currentptr += FrameSize-wavelen*2;
            VAR_BUFFER_SIZE += FrameSize-wavelen*2;

        }

        int Odata = 0;
        // Lowpass filter to remove glitches in transition from one frame to the other
        for (i = 0; i < VAR_BUFFER_SIZE; i++) {
            int tempdata = (int) (0.2 * repeatBuffer[i] + 0.8 * Odata);
                Odata = tempdata;
                repeatBuffer[i] = (short)tempdata;
        }

        // Normalise output if required
        int max = 0; 
        for (i = 0; i < VAR_BUFFER_SIZE; i++) {
            int temp = repeatBuffer[i] ;
            if (Math.abs(temp) > max)
                max = Math.abs(temp);
        }
        // Peaks above 32000 are scaled down to 32000; a peak of 32767 scales every sample by about
        // 0.977.
        if (max > 32000)
        {
            float maxFac = 32000.0f/max;
            
            for (i = 0; i < VAR_BUFFER_SIZE; i++) {
                repeatBuffer[i]  =(short) (repeatBuffer[i] * maxFac);
            }
        }       

        // Fade in the start
        for (i = 0; i < OUT_BUFFER_SIZE; i++) {
            // Linear fade from 0 over the first 2048 entries, whatever the output length.
            repeatBuffer[i]=(short)(repeatBuffer[i] * ((float)i/(float)OUT_BUFFER_SIZE));
        }

        // Number of valid samples in repeatBuffer.
        RepeatLengthN = VAR_BUFFER_SIZE;

    }

    public static void Stretch()
    { // Timestretch by repeating cross-faded periods
        int VAR_BUFFER_SIZE =0;
        int i, j;
        int currentptr;
        float invlen;

        int temp;

        // use previous known good value over the last few frames
        int Prevlen = 100;

        boolean  bResamplingFlag;

        currentptr = 0;

        int FrameSize =0;									// Number of samples taken from the input per cycle

        double strFac = userTempo;
        double FrameFac;
         
        for (i=0;i<RecordLength;i++)
        {
            Buffer[i] = backupBuffer[i]; 
        }

        while (currentptr < RecordLength)
        {
            // get current waveform's fundamental frequency
            int wavelen = Yin(currentptr);

            bResamplingFlag = Limit(SampleRate/wavelen); //limited range of fundamental 

            if (bResamplingFlag)
                Prevlen = wavelen;
            else
                wavelen = Prevlen;

            invlen = 1.0f/(float)wavelen;

            int integer = (int)strFac;
            // Each cycle reads FrameSize samples and writes FrameSize + integer·wavelen, so the
            // output is userTempo times the input length. At 1.25, integer is 1 and FrameFac is 4,
            // so 4 input periods become 5. Below 1, integer is 0 and the clamp to 1 leaves the
            // length unchanged. Exactly 1 makes FrameFac infinite.
            FrameFac = (double)(integer)/((double)strFac -1.0);
            FrameFac = Math.max(FrameFac, 1.0);

            FrameSize = (int)((float)wavelen*FrameFac);

            for (i=0; i < wavelen; i++)
            {
                repeatBuffer[VAR_BUFFER_SIZE+i]=
                    Buffer[currentptr+i];
            }
            currentptr += wavelen;
            VAR_BUFFER_SIZE += wavelen;

            for (i=0; i < wavelen; i++)
            {
                // The inserted period starts like the next period and ends like the one just
                // copied, so it joins the copy before it, its own repeats and the copy that
                // follows without a step.
                tempStretchBuff[i] = (int) (Buffer[currentptr+i]*(1.0 - i*invlen) + Buffer[currentptr+i-wavelen]*i*invlen);
            }


            for (j = 0; j < integer; j++)
            {
                for (i=0; i < wavelen; i++)
                {
                    repeatBuffer[VAR_BUFFER_SIZE+i+(wavelen*j)] = (short)tempStretchBuff[i];
                }
            }
            VAR_BUFFER_SIZE += integer*wavelen;

            for (i=0; i < FrameSize-wavelen; i++) {
                repeatBuffer[VAR_BUFFER_SIZE + i] = Buffer[currentptr+i];
            }


            currentptr += FrameSize-wavelen;
            VAR_BUFFER_SIZE += FrameSize-wavelen;

        }

        // Buffer is left all zero; the recording survives only in backupBuffer and the result only
        // in repeatBuffer.
        Arrays.fill(Buffer, (short)0);

        int Odata = 0;
        // Lowpass filter to remove glitches in transition from one frame to the other
        for (i = 0; i < VAR_BUFFER_SIZE; i++) {

            int tempdata = (int) (0.2 * repeatBuffer[i] + 0.8 * Odata);
            Odata = tempdata;
            repeatBuffer[i] = (short)tempdata;

        }

        // Normalise output if required
        int max = 0; 
        for (i = 0; i < VAR_BUFFER_SIZE; i++) {
            temp = repeatBuffer[i] ;
            if (Math.abs(temp) > max)
                max = Math.abs(temp);
        }
        if (max > 32000)
        {
            float maxFac = 32000.0f/max;
            
            for (i = 0; i < VAR_BUFFER_SIZE; i++) {
                repeatBuffer[i]  =(short) (repeatBuffer[i] * maxFac);
            }
        }       

        // Fade in the start
        for (i = 0; i < OUT_BUFFER_SIZE*2; i++) {
            repeatBuffer[i]=(short)(repeatBuffer[i] * ((float)i/(float)(OUT_BUFFER_SIZE*2)));
        }

        RepeatLengthN = VAR_BUFFER_SIZE;

    }

    public static void FillBufferBigHallReverb(){
        // Looping delays which slowly reduce in volume
        if (init == (byte)1)
        {
            Otempdata =0;
            Odata = 0.0;
            Odata2 = 0.0;
            // A reset also restarts reading at the start of Buffer.
            PlayedLength = 0;
            init = 0;
        }
        
        float revflt = 0.995F;
        float dampCoeff = 0.95f;
        float mix = 0.5F;
        
        float tempCoeff;
        
        int i, j;
        int dist, pos;
        
        float echoloc;
        
        int data, tempdata, tempdata2;
        
        int currentptr = PlayedLength;

        for (i = 0; i < OUT_BUFFER_SIZE; i++)
        {
            data =  (int)(0.2* Buffer[currentptr + i] + 0.8* Odata2);
            
            Odata2 = data;

            tempCoeff = 1.0f;
            tempdata = 0;
            
            // Early echoes
            dist = 16000;
            // Early taps lie 17,000, 18,000, 19,000 and 20,000 samples back (about 1.06 to 1.25 s
            // at 16 kHz), with gains from 0.95 down to about 0.81.
            echoloc = 1000.0f;
            for (j = 0; j < 4; j++)
            {
                dist = (int)(dist + echoloc);
                pos = currentptr + i - dist;
                tempCoeff *=0.95f;
                // Taps before the start of Buffer are skipped, so no echo is heard during the
                // first 17,000 samples after position 0.
                if (pos >= 0)
                {
                    tempdata += Buffer[pos]*tempCoeff;
                }        		
            }
            
            // Very slow low-pass, 2% new input. Its state Odata is shared with the pitch routines.
            tempdata =  (int)(0.02* tempdata + 0.98* Odata);
            Odata = tempdata;
        
            // Reverberation tail with shrinking delay steps
            tempdata2 = 0;
            for (j = 0; j < 60; j++)
            {
                // Each step is 2% shorter than the last (980, 960.4, …) and dist is truncated each
                // time. The 60 tail taps reach roughly 54,000 samples back, and tempCoeff falls to
                // about 0.04.
                echoloc = (float)(echoloc * 0.98);
                dist = (int)(dist + echoloc);
                pos = currentptr + i - dist;
                tempCoeff *= dampCoeff;
                if (pos >= 0)
                {
                    tempdata2 += Buffer[pos]*tempCoeff;
                }        		
            }
        
            tempdata2 = (int)((1.0 - revflt) * tempdata2 + Otempdata * revflt);
        
            Otempdata = tempdata2;
            
            pSaveBuffer2[i] = (int)((1.0 - mix) * data + (tempdata + tempdata2) * mix);
            
        }
     

        // Scale buffer and add to play buffer
        for (i = 0; i < OUT_BUFFER_SIZE; i++) {
            tempdata = pSaveBuffer2[i];
            
            tempdata = (int) (3.0F * Volume * tempdata);

            if (tempdata > 32767)
            {
            	Clippings++;
                tempdata = 32767;
            }
            if (tempdata < -32768)
            {
            	Clippings++;
                tempdata = -32768;
            }
          
            // Only the first OUT_BUFFER_SIZE entries are written, one sample each, not
            // interleaved.
            buffer[i] = (short)tempdata;
            
        }

        PlayedLength += OUT_BUFFER_SIZE;
        
    }
    
    public static void FillBufferRoomReverb(){
    // Looping delays which slowly reduce in volume
    if (init == (byte)1)
    {
        Otempdata =0;
        // A reset also restarts reading at the start of Buffer.
        PlayedLength = 0;
        Odata2 = 0.0;
        init = 0;
    }
    
    float revflt = 0.95F;
    float lfac = 0.5F;
    float dampCoeff = 0.8F;
    float mix = 0.5F;
    
    float tempCoeff;
    
    int i, j;
    int dist, pos;
    
    int LoopLength; 
    
    int data, tempdata;
    
    int currentptr = PlayedLength;

    for (i = 0; i < OUT_BUFFER_SIZE; i++)
    {
        data =  (int)(0.2* Buffer[currentptr + i] + 0.8* Odata2);
        
        Odata2 = data;

        tempCoeff = 1.0f;
        tempdata = 0;
        
        LoopLength = 500;
        dist = 0;
        for (j = 0; j < 15; j++)
        {
            // Integer truncation makes the steps 250, 125, 62, 31, 15, 7, 3, 1 and then 0. Taps
            // therefore sit 250 to 494 samples back, and the last seven all read the sample 494
            // back. Gains fall by 0.8 per tap.
            LoopLength = (int)((float)LoopLength * lfac); 
            dist += LoopLength;
            pos = currentptr + i - dist;
            tempCoeff *= dampCoeff;
            if (pos >= 0)
            {
                tempdata += Buffer[pos]*tempCoeff;
            }        		
        }
        
        tempdata = (int)((1.0 - revflt) * tempdata + Otempdata * revflt);
    
        Otempdata = tempdata;
        
        pSaveBuffer2[i] = (int)((1.0 - mix) * data + tempdata * mix);
        
    }
    

    // Scale buffer and add to play buffer
    for (i = 0; i < OUT_BUFFER_SIZE; i++) {
        int temp = pSaveBuffer2[i];
        
        temp = (int) (temp* Volume);

        if (temp > 32767)
        {
        	Clippings++;
            temp = 32767;
        }
        if (temp < -32768)
        {
        	Clippings++;
            temp = -32768;
        }
      
        buffer[i] = (short)temp;
        
    }

    PlayedLength += OUT_BUFFER_SIZE;
    
    }

    
    public static void FillBufferBathRoomReverb(){
        // Looping delays which slowly reduce in volume
        if (init == (byte)1)
        {
            // A reset clears only the tail filter state; PlayedLength is kept.
            Otempdata =0;
            init = 0;
        }
        
        float revflt = 0.99F;
        float lfac = 0.99F;
        float dampCoeff = 0.9F;
        float mix = 0.9F;
        
        float tempCoeff;
        
        int i, j;
        int dist, pos;
        
        int LoopLength; 
        
        int tempdata, tempdata4;
        
        int currentptr = PlayedLength;

        for (i = 0; i < OUT_BUFFER_SIZE; i++)
        {
            tempdata =  Buffer[currentptr + i];
            

            tempCoeff = 1.0f;
            tempdata4 = 0;
            
            LoopLength = 500;
            dist = 0;
            for (j = 0; j < 60; j++)
            {
                // Steps shrink about 1% per tap (495, 490, 485, …), so the first taps are 495 and
                // 985 samples back and 60 taps span roughly 1.4 s. Gains fall by 0.9 per tap.
                LoopLength = (int)((float)LoopLength * lfac); 
                dist += LoopLength;
                pos = currentptr + i - dist;
                tempCoeff *= dampCoeff;
                if (pos >= 0)
                {
                    tempdata4 += Buffer[pos]*tempCoeff;
                }        		
            }
            
            tempdata4 = (int)((1.0 - revflt) * tempdata4 + Otempdata * revflt);
        
            Otempdata = tempdata4;
            
            tempdata = (int)((1.0 - mix) * tempdata + tempdata4 * mix);
            // Doubled here and again by 2.0 below, so the mix reaches the output at 4 × Volume.
            pSaveBuffer2[i] = tempdata * 2;
            
        }
        

        // Scale buffer and add to both channels of the play buffer
        for (i = 0; i < OUT_BUFFER_SIZE; i++) {
            int temp = pSaveBuffer2[i];
            
            temp = (int) (2.0F * Volume * temp);

            if (temp > 32767)
            {
            	Clippings++;
                temp = 32767;
            }
            if (temp < -32768)
            {
            	Clippings++;
                temp = -32768;
            }
            
            buffer[i*2+1] = buffer[i*2] = (short)temp;
            
        }

        PlayedLength += OUT_BUFFER_SIZE;
        
    }

    public static void FillBufferBathRoomReverb2(){
        // Looping delays which slowly reduce in volume
        if (init == (byte)1)
        {
            Otempdata =0;
            init = 0;
        }
        
        float revflt = 0.99F;
        float lfac = 0.99F;
        float dampCoeff = 0.9F;
        float mix = 0.6F;
        
        float tempCoeff;
        
        int i, j;
        int dist, pos;
        
        int LoopLength; 
        
        int tempdata, tempdata4;
        
        int currentptr = PlayedLength;

        for (i = 0; i < OUT_BUFFER_SIZE; i++)
        {
            tempdata =  Buffer[currentptr + i];
            

            tempCoeff = 1.0f;
            tempdata4 = 0;
            
            LoopLength = 500;
            dist = 0;
            // Uses 40 taps and a 0.6 mix; without the extra doubling the overall gain is 2 ×
            // Volume.
            for (j = 0; j < 40; j++)
            {
                LoopLength = (int)((float)LoopLength * lfac); 
                dist += LoopLength;
                pos = currentptr + i - dist;
                tempCoeff *= dampCoeff;
                if (pos >= 0)
                {
                    tempdata4 += Buffer[pos]*tempCoeff;
                }        		
            }
            
            tempdata4 = (int)((1.0 - revflt) * tempdata4 + Otempdata * revflt);
            
            Otempdata = tempdata4;
            
            pSaveBuffer2[i] = (int)((1.0 - mix) * tempdata + tempdata4 * mix);
            
        }
        

        // Scale buffer and add to both channels of the play buffer
        for (i = 0; i < OUT_BUFFER_SIZE; i++) {
            int temp = pSaveBuffer2[i];
            
            temp = (int) (2.0F * Volume * temp);

            if (temp > 32767)
            {
            	Clippings++;
                temp = 32767;
            }
            if (temp < -32768)
            {
            	Clippings++;
                temp = -32768;
            }
            
            buffer[i*2+1] = buffer[i*2] = (short)temp;
            
        }

        PlayedLength += OUT_BUFFER_SIZE;

    }

    
    public static void FillBufferDoublePitch()
    { // Left channel: add one doubled period per frame and resample (pitch up);
      // right channel: drop one doubled period per frame and resample (pitch down)
        int n = 2;
        int i, j;	
        int tempdata;
        int FrameSize = OUT_BUFFER_SIZE / 8;

        if (init == (byte)1)
        {
            Prevlen = 100;
            Odata3 = 0.0;
            Odata2=0.0;
            Odata = 0.0;

            xOlder = 0;
            xOld = 0;
            
            NoteNum =0;
            init = 0;
        }

        float overlapped;  // Number of samples where the frame and its period-shifted copy overlap
        float ResampleFac; // Factor by which the frame is resampled
        float fac;
        
        int currentptr;

        NoteNum++;
        NoteNum %=2;

        for (j = 0; j < 8; j++)
        {

            currentptr = PlayedLength + j*FrameSize;

            // get current waveform's fundamental frequency
            wavelen = Yin(currentptr);
            boolean bResampleFlag = Limit(SampleRate/wavelen); //limited range of fundamental 

            if (bResampleFlag)
            {
                Prevlen = wavelen; 
            }
            else
            {
                wavelen = Prevlen; 
            }

            // The doubled period must stay below 256, so the detected period must be below 128
            // samples (above 125 Hz at 16 kHz); otherwise overlapped is zero or negative.
            wavelen *= n;

            overlapped = FrameSize - wavelen;

            // Period 100 gives wavelen 200, overlapped 56 and ResampleFac 456/256 ≈ 1.78, so 456
            // samples are read into 256.
            ResampleFac = (float)(wavelen + FrameSize)/FrameSize;
            
            // Clears 512 entries. The delayed copy below writes up to index FrameSize + wavelen -
            // 1, which stays inside them only while wavelen < 256.
            for (i = 0; i < FrameSize*2; i++)
            {
                tempStretchBuff[i]=0;
            }
            for (i = 0; i < FrameSize; i++)
            {
                if (i < wavelen)
                {
                    tempStretchBuff[i] = Buffer[currentptr+ i];
                }
                else
                {
                    fac = 1.0f - (float)(i - wavelen)/overlapped;
                    tempStretchBuff[i] = (int)(Buffer[currentptr+ i]*fac);
                }
            	
            }

            for (i = 0; i < FrameSize; i++)
            {
                if (i < overlapped)
                {
                    fac = (float)i/overlapped;
                    tempStretchBuff[i+wavelen] += Buffer[currentptr+ i]*fac;
                }
                else
                {
                    tempStretchBuff[i+wavelen] += Buffer[currentptr+ i];
                }
            	
            }
            
            for (i = 0; i < FrameSize; i++)
            {
                tempdata = tempStretchBuff[(int)(i*ResampleFac)];
                	
                pSaveBuffer2[j*FrameSize + i] = tempdata;
            }

            // Second channel
            currentptr = PlayedLength + j*FrameSize;

            overlapped = FrameSize - wavelen;

            // With overlapped 56, ResampleFac ≈ 0.22, so 56 cross-faded samples are spread over
            // 256.
            ResampleFac = overlapped/FrameSize;

            for (i = 0; i < FrameSize+100; i++)
            {
                tempStretchBuff[i]=0;
            }

            for (i = 0; i < FrameSize-wavelen; i++)
            {
                tempStretchBuff[i] =(int) (Buffer[currentptr+ i]*(1.0 - i/overlapped)); 
            }

            for (i = 0; i < FrameSize-wavelen; i++)
            {
                tempStretchBuff[i] += Buffer[currentptr+ i+wavelen]*(i/overlapped);
            }
            
            for (i = 0; i < FrameSize; i++)
            {
                tempdata = tempStretchBuff[(int)(i*ResampleFac)];
                	
                // The right channel goes to entries 2048 to 4095 of pSaveBuffer2.
                pSaveBuffer2[OUT_BUFFER_SIZE+j*FrameSize + i] = tempdata;
            }
        }

        //  LowDataSmooth and Limit, and multiply by volume
        for (i = 0; i < OUT_BUFFER_SIZE; i++) {
            tempdata = (int)( 0.2 * pSaveBuffer2[i] + 0.8 * Odata);
            Odata = tempdata;
            pSaveBuffer2[i] = tempdata;
        }
        for (i = 0; i < OUT_BUFFER_SIZE; i++) {

            // Separate filter state per channel keeps the channels from bleeding into each other.
            tempdata = (int)( 0.2 * pSaveBuffer2[OUT_BUFFER_SIZE+i] + 0.8 * Odata2);
            Odata2 = tempdata;
            pSaveBuffer2[OUT_BUFFER_SIZE+i] = tempdata;

        }
        // Scale both channels and interleave them into the play buffer
        for (i = 0; i < OUT_BUFFER_SIZE; i++) {

            tempdata = pSaveBuffer2[i];

            tempdata = (int) (tempdata* Volume);

            if (tempdata > 32767)
            {
            	Clippings++;
                tempdata = 32767;
            }
            if (tempdata < -32768)
            {
            	Clippings++;
                tempdata = -32768;
            }
            // Left channel at even indices, right channel at odd.
            buffer[i*2] = (short)tempdata;

            tempdata = pSaveBuffer2[OUT_BUFFER_SIZE+i];

            tempdata = (int) (tempdata* Volume);

            if (tempdata > 32767)
            {
            	Clippings++;
                tempdata = 32767;
            }
            if (tempdata < -32768)
            {
            	Clippings++;
                tempdata = -32768;
            }
            buffer[i*2+1] = (short)tempdata;
        }
           
        PlayedLength += OUT_BUFFER_SIZE;

    }

    /**
     * All state is static and shared by the three FillBuffer methods, so only one effect may run at a
     * time. Setting init to 1 makes the next call reset the echo pointer, the smoothing state and, for
     * the pitch effects, the running phases.
     */

    static float[] REAL = new float[1024];
    static float[] IMAGE = new float[1024];

    static short roboparam1 = 1000, roboparam2 = 1000;

    static short Flute[];

    /**
     * Convolves the recording with Animals[14] frame by frame in the frequency domain and writes
     * OUT_BUFFER_SIZE stereo samples with an echo. It runs 32 frames of 512 samples at hop 128
     * (Rep*2*osamp = 4*2*4), and the highest accumulator index touched is 31*128+511 = 4479.
     */
    public static void FillBufferIR() {
        // Flute is set only here, so init must be 1 before the first call; Size[14] must be
        // nonzero since it is the modulus of the read index.
        if (init == 1) {
            putptr = 0;
            Odata = 0;
            Flute = Animals[14];
            init = 0;
        }
        offset = PlayedLength;
        osamp = 4;
        stepSize = datanum / osamp;
        phaseStep = (float) (2 * Math.PI * stepSize);
        // Scales the unnormalised inverse transform and the overlap: 1/(4*2*512) = 1/4096.
        float mult = 1.0f / (osamp * 2 * datanum);
        NewOffset = offset;
        CurStep = 0;
        FreqFactor = 1;
        for (int j = 0; j < Rep * 2 * osamp; j++) {
            NewOffset = offset + CurStep;
            int i;
            // Reads Buffer up to PlayedLength + 4479.
            for (i = 0; i < datanum; i++) dat[i] = Buffer[NewOffset + i] * Hamm[i];
            for (i = 0; i < datanum; i++) {
                // Samples are loaded in ReOrder order because the in-place butterflies below
                // expect their input permuted that way; the imaginary parts start at zero.
                c2[i] = dat[ReOrder[i]];
                d2[i] = 0;
            }

            halfsize = 1;
            while (halfsize < datanum) {
                Acur = 0;
                Astep = datanum / (halfsize * 2);
                phaseR = 1;
                phaseI = 0;
                for (fftStep = 0; fftStep < halfsize; fftStep++) {
                    for (i = fftStep; i < datanum; i += halfsize * 2) {
                        real = c2[halfsize + i];
                        img = d2[halfsize + i];
                        tempR = phaseR * real - phaseI * img;
                        tempI = phaseR * img + phaseI * real;
                        real = c2[i];
                        img = d2[i];
                        c2[halfsize + i] = real - tempR;
                        d2[halfsize + i] = img - tempI;
                        c2[i] = real + tempR;
                        d2[i] = img + tempI;
                    }
                    // The twiddle index steps by datanum/(2*halfsize), 256 in the first stage and
                    // 1 in the last. The negative sine makes this a forward transform.
                    Acur = (Acur + Astep) % (datanum);
                    phaseR = Cosine[Acur];
                    phaseI = -Sine[Acur];
                }
                halfsize = halfsize * 2;
            }

            // The impulse response wraps around its length, so a short Animals[14] repeats within
            // the frame.
            for (i = 0; i < datanum; i++) dat[i] = (Flute[(CurStep + i) % Size[14]] * Hamm[i] / 32768.f);
            for (i = 0; i < datanum; i++) {
                REAL[i] = dat[ReOrder[i]];
                IMAGE[i] = 0;
            }

            halfsize = 1;
            while (halfsize < datanum) {
                Acur = 0;
                Astep = datanum / (halfsize * 2);
                phaseR = 1;
                phaseI = 0;
                for (fftStep = 0; fftStep < halfsize; fftStep++) {
                    for (i = fftStep; i < datanum; i += halfsize * 2) {
                        real = REAL[halfsize + i];
                        img = IMAGE[halfsize + i];
                        tempR = phaseR * real - phaseI * img;
                        tempI = phaseR * img + phaseI * real;
                        real = REAL[i];
                        img = IMAGE[i];
                        REAL[halfsize + i] = real - tempR;
                        IMAGE[halfsize + i] = img - tempI;
                        REAL[i] = real + tempR;
                        IMAGE[i] = img + tempI;
                    }
                    Acur = (Acur + Astep) % (datanum);
                    phaseR = Cosine[Acur];
                    phaseI = -Sine[Acur];
                }
                halfsize = halfsize * 2;
            }


            // The complex product of the two spectra gives circular convolution after the inverse
            // transform.
            for (i = 0; i < datanum; i++) {
                e2[i] = c2[i] * REAL[i] - d2[i] * IMAGE[i];
                f2[i] = c2[i] * IMAGE[i] + d2[i] * REAL[i];
            }

            for (i = 0; i < datanum; i++) {
                c2[i] = e2[ReOrder[i]];
                d2[i] = f2[ReOrder[i]];
            }

            halfsize = 1;
            while (halfsize < datanum) {
                Acur = 0;
                Astep = datanum / (halfsize * 2);
                phaseR = 1;
                phaseI = 0;
                for (fftStep = 0; fftStep < halfsize; fftStep++) {
                    for (i = fftStep; i < datanum; i += halfsize * 2) {
                        real = c2[halfsize + i];
                        img = d2[halfsize + i];
                        tempR = phaseR * real - phaseI * img;
                        tempI = phaseR * img + phaseI * real;
                        real = c2[i];
                        img = d2[i];
                        c2[halfsize + i] = real - tempR;
                        d2[halfsize + i] = img - tempI;
                        c2[i] = real + tempR;
                        d2[i] = img + tempI;
                    }
                    Acur = (Acur + Astep) % (datanum);
                    phaseR = Cosine[Acur];
                    // The positive sine makes this the inverse transform. Its output is not
                    // divided by datanum; mult carries that scale.
                    phaseI = Sine[Acur];
                }
                halfsize = halfsize * 2;
            }
            for (i = 0; i < datanum; i++) {
                pSaveBuffer2[CurStep + i] += c2[i] * mult * Hamm[i];
            }
            CurStep += stepSize;
        }

        int Output;
        for (int i = 0; i < OUT_BUFFER_SIZE; i++) {
            Output = pSaveBuffer2[i];
            // The echo ring wraps at 20000 samples (4000*5). The tap 4000 samples back is 0.25 s
            // at 16000 Hz, and a negative index wraps by adding 20000.
            EchoBuffer[putptr] = Output;
            Output = (int) (0.80 * Output + 0.2 * EchoBuffer[((putptr - 4000) < 0) ? ((putptr - 4000) + 4000 * 5) : (putptr - 4000)]);
            Output = (int) (Volume * Output);
            // Saturate to the 16-bit range and count each clipped sample.
            if (Output > 32767) {
                Output = 32767;
                Clippings++;
            }
            if (Output < -32768) {
                Output = -32768;
                Clippings++;
            }
            // The same sample goes to both channels of the interleaved stereo buffer.
            buffer[i * 2 + 1] = buffer[i * 2] = (short) Output;
            putptr++;
            if (putptr >= 4000 * 5) putptr = 0;
        }
        PlayedLength += OUT_BUFFER_SIZE;
        // Carry the unfinished overlap-add tail, written up to index 4479, to the front and clear
        // the range it came from.
        for (int i = 0; i < OUT_BUFFER_SIZE + datanum; i++) pSaveBuffer2[i] = pSaveBuffer2[i + OUT_BUFFER_SIZE];
        Arrays.fill(pSaveBuffer2, OUT_BUFFER_SIZE + datanum, OUT_BUFFER_SIZE * 2 + datanum, 0);
    }

    /**
     * Robot voices on 256-sample frames. The spectral envelope is warped by Fac1 and Fac2, and
     * every second bin below 64 is resynthesised at a frequency scaled by FreqFactor with a
     * running phase. Any type other than 0 to 6 keeps the previous roboparam values and
     * FreqFactor.
     */
    public static void FillBufferRobo2(int type) {
        short BinGap = 2;

        if (type == 0) {
            roboparam1 = 1000;
            roboparam2 = 1000;
            FreqFactor = 1 * roboPitchFac;
        } else if (type == 1) {
            roboparam1 = 1200;
            roboparam2 = 850;
            FreqFactor = 1.1f * roboPitchFac;
        } else if (type == 2) {
            roboparam1 = 650;
            roboparam2 = 1200;
            FreqFactor = 0.6f * roboPitchFac;
        } else if (type == 3) {
            roboparam1 = 1000;
            roboparam2 = 1000;
            // Types 3 to 5 ignore roboPitchFac.
            FreqFactor = 2;
        } else if (type == 4) {
            roboparam1 = 750;
            roboparam2 = 750;
            FreqFactor = 2;
        } else if (type == 5) {
            roboparam1 = 1400;
            roboparam2 = 1400;
            FreqFactor = 0.5f;
        } else if (type == 6) {
            roboparam1 = 1400;
            roboparam2 = 1400;
            // Type 6 matches type 5 here. It differs later by taking magnitudes from the target
            // bin and by halving the output.
            FreqFactor = 0.5f;
        }
        if (init == 1) {
            for (int i = 0; i < datanum0; i++) SumPhase[i] = Cosine[i];
            putptr = 0;
            Odata = 0;
            init = 0;
        }
        // These are the envelope warp factors. For example, roboparam1 1200 gives Fac1 1.2, so
        // output bin 6 takes Amp[5].
        float Fac1 = ((float) roboparam1 / 1000);
        float Fac2 = ((float) roboparam2 / 1000);
        offset = PlayedLength;
        osamp = 4;
        stepSize = datanum0 / osamp;
        phaseStep = (float) (2 * Math.PI * stepSize);
        // 4/(4*256) = 1/256. The 32 frames at hop 64 cover exactly OUT_BUFFER_SIZE, and the
        // highest accumulator index is 31*64+255 = 2239.
        float mult = 4f / (osamp * datanum0);

        NewOffset = offset;
        CurStep = 0;
        // With BinGap 2 this multiplies by 0.75*CONV_FAC, about 1.0465.
        FreqFactor *= (0.5 * CONV_FAC * 3) / BinGap;
        for (int j = 0; j < Rep * 2 * osamp; j++) {
            NewOffset = offset + CurStep;
            int i;
            for (i = 0; i < datanum0; i++) dat[i] = Buffer[NewOffset + i] * Hamm0[i];
            for (i = 0; i < datanum0; i++) {
                c2[i] = dat[ReOrder0[i]];
                d2[i] = 0;
            }
            halfsize = 1;
            while (halfsize < datanum0) {
                Acur = 0;
                Astep = datanum0 / (halfsize * 2);
                phaseR = 1;
                phaseI = 0;
                for (fftStep = 0; fftStep < halfsize; fftStep++) {
                    for (i = fftStep; i < datanum0; i += halfsize * 2) {
                        real = c2[halfsize + i];
                        img = d2[halfsize + i];
                        tempR = phaseR * real - phaseI * img;
                        tempI = phaseR * img + phaseI * real;
                        real = c2[i];
                        img = d2[i];
                        c2[halfsize + i] = real - tempR;
                        d2[halfsize + i] = img - tempI;
                        c2[i] = real + tempR;
                        d2[i] = img + tempI;
                    }
                    Acur = (Acur + Astep) % (datanum0);
                    phaseR = Cosine0[Acur];
                    phaseI = -Sine0[Acur];
                }
                halfsize = halfsize * 2;
            }
            // Only bins below datanum0/2 are kept, since the upper half mirrors them for real
            // input.
            for (i = 0; i < datanum0 / 2; i++) Amp[i] = (float) (2.0 * Math.sqrt(c2[i] * c2[i] + d2[i] * d2[i]));
            // Bins below 12 use Fac1 and the rest use Fac2. A factor below 1 reads a higher source
            // bin.
            for (i = 0; i < datanum0 / 2; i++)
                if (i < 12) Env[i] = Amp[(int) (i / Fac1)];
                else Env[i] = Amp[(int) (i / Fac2)];
            for (i = 0; i < datanum0 / 2; i++) Amp[i] = Env[i];
            for (i = 0; i < datanum0; i++) {
                e2[i] = 0;
                f2[i] = 0;
            }
            Arrays.fill(NewFreq, 0f);
            Arrays.fill(NewMag, 0f);
            for (int k = BinGap; k < datanum0 / 4; k += BinGap) {
                // Even bins k from 2 to 62 map to index k*FreqFactor, truncated. Indices from 64
                // up are dropped, and colliding bins add their magnitudes. For example, type 5
                // gives FreqFactor about 0.523, so k = 10 lands on index 5.
                index = (short) (k * FreqFactor);
                if (index < datanum0 / 4) {
                    // Types 3, 4 and 5 move the source magnitude to the new bin; the others keep
                    // the envelope value already at the new bin.
                    if ((type != 3) && (type != 4) && (type != 5)) NewMag[index] += Amp[index];
                    else NewMag[index] += Amp[k];
                    // This is the frequency in cycles per sample; times phaseStep it is the phase
                    // advance per hop. For example, 10*1.0465/256*2π*64 ≈ 16.4 rad.
                    NewFreq[index] = k * FreqFactor / (datanum0);
                }
            }
            for (int k = 0; k < datanum0 / 2; k++) {
                mag = NewMag[k];
                AssignedFreq = NewFreq[k];
                phase = SumPhase[k];
                // SumPhase carries each bin's phase across frames and calls. The wrap below
                // truncates toward zero, so the result keeps its sign with magnitude under 2π.
                phase = (float) (phase + AssignedFreq * phaseStep);
                // wrap the accumulated phase into one turn
                phase = (float) (phase - (int) (phase * (1 / (2 * Math.PI))) * (2 * Math.PI));
                SumPhase[k] = phase;
                e2[k] = (float) (mag * Math.cos(phase));
                f2[k] = (float) (mag * Math.sin(phase));
            }

            for (i = 0; i < datanum0; i++) {
                c2[i] = e2[ReOrder0[i]];
                d2[i] = f2[ReOrder0[i]];
            }

            halfsize = 1;
            while (halfsize < datanum0) {
                Acur = 0;
                Astep = datanum0 / (halfsize * 2);
                phaseR = 1;
                phaseI = 0;
                for (fftStep = 0; fftStep < halfsize; fftStep++) {
                    for (i = fftStep; i < datanum0; i += halfsize * 2) {
                        real = c2[halfsize + i];
                        img = d2[halfsize + i];
                        tempR = phaseR * real - phaseI * img;
                        tempI = phaseR * img + phaseI * real;
                        real = c2[i];
                        img = d2[i];
                        c2[halfsize + i] = real - tempR;
                        d2[halfsize + i] = img - tempI;
                        c2[i] = real + tempR;
                        d2[i] = img + tempI;
                    }
                    Acur = (Acur + Astep) % (datanum0);
                    phaseR = Cosine0[Acur];
                    phaseI = Sine0[Acur];
                }
                halfsize = halfsize * 2;
            }

            for (i = 0; i < datanum0; i++) pSaveBuffer2[CurStep + i] += c2[i] * mult * Hamm0[i];
            CurStep += stepSize;
        }
        int Output;
        for (int i = 0; i < OUT_BUFFER_SIZE; i++) {
            Output = pSaveBuffer2[i];
            EchoBuffer[putptr] = Output;
            // The echo tap is 2000 samples back, 0.125 s at 16000 Hz, on the same 20000-sample
            // ring.
            Output = (int) (0.80 * Output + 0.2 * EchoBuffer[((putptr - 2000) < 0) ? ((putptr - 2000) + 4000 * 5) : (putptr - 2000)]);
            // One-pole low-pass: 30% new sample, 70% previous output.
            Output = (int) (0.3 * Output + 0.7 * Odata);
            Odata = Output;
            if (type == 6) Output /= 2;
            Output = (int) (Volume * Output);
            if (Output > 32767) {
                Output = 32767;
                Clippings++;
            }
            if (Output < -32768) {
                Output = -32768;
                Clippings++;
            }
            buffer[i * 2 + 1] = buffer[i * 2] = (short) Output;
            putptr++;
            if (putptr >= 4000 * 5) putptr = 0;
        }
        PlayedLength += OUT_BUFFER_SIZE;
        for (int i = 0; i < OUT_BUFFER_SIZE; i++) pSaveBuffer2[i] = pSaveBuffer2[i + OUT_BUFFER_SIZE];
        Arrays.fill(pSaveBuffer2, OUT_BUFFER_SIZE, OUT_BUFFER_SIZE * 2, 0);
    }

    /**
     * Pitch-shifting resynthesis on 256-sample frames like FillBufferRobo2, without the envelope
     * warp. Pitch rises over the recording, and a tremolo replaces the echo and smoothing.
     */
    public static void FillBufferMobike() {
        short BinGap = 2;
        int TremFreq = 16;
        // Rises linearly from 0.5 to 1.5 times roboPitchFac as PlayedLength goes from 0 to
        // RecordLength, so RecordLength must be positive.
        FreqFactor = 0.5f * roboPitchFac * (1 + 2.0f * PlayedLength / RecordLength);
        if (init == 1) {
            for (int i = 0; i < datanum0; i++) SumPhase[i] = Cosine[i];
            putptr = 0;
            TremPhase = 0;
            Odata = 0;
            init = 0;
        }
        osamp = 4;
        offset = PlayedLength;
        stepSize = datanum0 / osamp;
        phaseStep = (float) (2 * Math.PI * stepSize);
        float mult = 4f / (osamp * datanum0);
        NewOffset = offset;
        CurStep = 0;
        FreqFactor *= (0.5 * CONV_FAC * 3) / BinGap;
        for (int j = 0; j < Rep * 2 * osamp; j++) {
            NewOffset = offset + CurStep;
            int i;
            for (i = 0; i < datanum0; i++) dat[i] = Buffer[NewOffset + i] * Hamm0[i];
            for (i = 0; i < datanum0; i++) {
                c2[i] = dat[ReOrder0[i]];
                d2[i] = 0;
            }
            halfsize = 1;
            while (halfsize < datanum0) {
                Acur = 0;
                Astep = datanum0 / (halfsize * 2);
                phaseR = 1;
                phaseI = 0;
                for (fftStep = 0; fftStep < halfsize; fftStep++) {
                    for (i = fftStep; i < datanum0; i += halfsize * 2) {
                        real = c2[halfsize + i];
                        img = d2[halfsize + i];
                        tempR = phaseR * real - phaseI * img;
                        tempI = phaseR * img + phaseI * real;
                        real = c2[i];
                        img = d2[i];
                        c2[halfsize + i] = real - tempR;
                        d2[halfsize + i] = img - tempI;
                        c2[i] = real + tempR;
                        d2[i] = img + tempI;
                    }
                    Acur = (Acur + Astep) % (datanum0);
                    phaseR = Cosine0[Acur];
                    phaseI = -Sine0[Acur];
                }
                halfsize = halfsize * 2;
            }
            for (i = 0; i < datanum0 / 2; i++) Amp[i] = (float) (2.0 * Math.sqrt(c2[i] * c2[i] + d2[i] * d2[i]));
            for (i = 0; i < datanum0; i++) {
                e2[i] = 0;
                f2[i] = 0;
            }
            Arrays.fill(NewFreq, 0f);
            Arrays.fill(NewMag, 0f);
            for (int k = BinGap; k < datanum0 / 4; k += BinGap) {
                index = (short) (k * FreqFactor);
                if (index < datanum0 / 4) {
                    NewMag[index] += Amp[index];
                    NewFreq[index] = k * FreqFactor / (datanum0);
                }
            }
            for (int k = 0; k < datanum0 / 2; k++) {
                mag = NewMag[k];
                AssignedFreq = NewFreq[k];
                phase = SumPhase[k];
                phase = (float) (phase + AssignedFreq * phaseStep);
                // wrap the accumulated phase into one turn
                phase = (float) (phase - (int) (phase * (1 / (2 * Math.PI))) * (2 * Math.PI));
                SumPhase[k] = phase;
                e2[k] = (float) (mag * Math.cos(phase));
                f2[k] = (float) (mag * Math.sin(phase));
            }
            for (i = 0; i < datanum0; i++) {
                c2[i] = e2[ReOrder0[i]];
                d2[i] = f2[ReOrder0[i]];
            }
            halfsize = 1;
            while (halfsize < datanum0) {
                Acur = 0;
                Astep = datanum0 / (halfsize * 2);
                phaseR = 1;
                phaseI = 0;
                for (fftStep = 0; fftStep < halfsize; fftStep++) {
                    for (i = fftStep; i < datanum0; i += halfsize * 2) {
                        real = c2[halfsize + i];
                        img = d2[halfsize + i];
                        tempR = phaseR * real - phaseI * img;
                        tempI = phaseR * img + phaseI * real;
                        real = c2[i];
                        img = d2[i];
                        c2[halfsize + i] = real - tempR;
                        d2[halfsize + i] = img - tempI;
                        c2[i] = real + tempR;
                        d2[i] = img + tempI;
                    }
                    Acur = (Acur + Astep) % (datanum0);
                    phaseR = Cosine0[Acur];
                    phaseI = Sine0[Acur];
                }
                halfsize = halfsize * 2;
            }
            for (i = 0; i < datanum0; i++) {
                pSaveBuffer2[CurStep + i] += c2[i] * mult * Hamm0[i];
            }
            CurStep += stepSize;
        }
        int Output;
        for (int i = 0; i < OUT_BUFFER_SIZE; i++) {
            Output = pSaveBuffer2[i];
            if (TremFreq < 50) {
                TremFreq = (PlayedLength + i) / 4096;
            }
            // At 16000 Hz this is about 0.0098 rad per sample.
            addTremPhase = (float) (50 * Math.PI / SampleRate);
            TremPhase += addTremPhase;
            // Wrapping keeps TremPhase below 2π, so the SINE index below stays under 6284, inside
            // the 7000 entries.
            if (TremPhase >= (2 * Math.PI)) TremPhase -= (2 * Math.PI);
            // tremolo: modulate the amplitude with the sine table
            Output = (int) (Output * (0.5f + 0.5f * SINE[(int) ((TremPhase * 1000))]));
            Output = (int) (Volume * Output);
            if (Output > 32767) {
                Output = 32767;
                Clippings++;
            }
            if (Output < -32768) {
                Output = -32768;
                Clippings++;
            }
            buffer[i * 2 + 1] = buffer[i * 2] = (short) Output;
        }
        PlayedLength += OUT_BUFFER_SIZE;
        // Carry the unfinished overlap-add tail to the front and clear the range it came from.
        for (int i = 0; i < OUT_BUFFER_SIZE; i++) pSaveBuffer2[i] = pSaveBuffer2[i + OUT_BUFFER_SIZE];
        Arrays.fill(pSaveBuffer2, OUT_BUFFER_SIZE, OUT_BUFFER_SIZE * 2, 0);
    }

    // Audio processing routines that run FFT-based pitch and time shaping on the sample buffer.


     public static void FillBufferOldRobo(int type) {
        //Initialisations
        FreqFactor = 1;

        short BinGap = 2;
        // Per-sample vibrato step of 10π/SampleRate. At 16000 Hz one 64-sample hop adds about
        // 0.126 rad, and a full cycle takes 3200 samples.
        float addVibPhase = (float)(10 * Math.PI/(float)SampleRate);

        // Callers set init to 1 to restart the phase, vibrato and echo state. It clears itself
        // here.
        if (init == 1) {
            for (int i = 0; i < datanum0; i++) {
                SumPhase[i] = Cosine[i];
            }
            putptr = 0;
            Odata = 0;
            VibPhase = 0;
            init = 0;
        }

        if (type==0){
            roboparam1 = 1000;
            roboparam2 = 1200;
            FreqFactor = 1f;

        }else if(type==1){
            roboparam1 = 750;
            roboparam2 = 750;
            FreqFactor = 2f;
        }

        float Fac1 = roboparam1/(float)1000;
        float Fac2 = roboparam2/(float)1000;

        offset = PlayedLength;
        osamp = 4;
        stepSize = datanum0/osamp;
        phaseStep = (float)(2*Math.PI*stepSize);
        float mult = (float)(4.0/(float)(osamp*datanum0));

        NewOffset = offset;
        CurStep = 0;
        // With type 1, BinGap 2 and roboPitchFac 1, this gives 2*0.5*1*CONV_FAC*3/2 =
        // 1.5*CONV_FAC.
        FreqFactor *= 0.5f*roboPitchFac*CONV_FAC*3/BinGap;
        for (int j = 0; j < Rep * 2 * osamp; j++) {

            // Vibrato phase advances by one hop per frame
            VibPhase += stepSize*addVibPhase;

            if (VibPhase>=(2*Math.PI)) {VibPhase -= (2*Math.PI);}


            // Vibrato swings the pitch factor by ±8% around FreqFactor.
            float freqFactor = (float)(( 1+0.08f*Math.sin(VibPhase) ))*FreqFactor;

            NewOffset = offset + CurStep;

            // Hamming-windowed input frame
            for (int i = 0; i < datanum0; i++) {
                // Frames start at PlayedLength plus a 64-sample hop each (256/4). The 32 frames
                // end with CurStep at 2048, so the input must hold samples up to
                // PlayedLength+1984+255.
                dat[i] = Buffer[NewOffset + i] * Hamm0[i];
            }

            for (int i = 0; i < datanum0; i++) {
                c2[i] = dat[ReOrder0[i]];
                d2[i] = 0;
            }

            // Forward radix-2 FFT
            halfsize = 1;
            while (halfsize < datanum0) {
                Acur = 0;
                // Twiddle index step N/(2*halfsize) walks the cosine/sine tables. The forward
                // transform negates Sine0; the inverse below uses it unsigned.
                Astep = datanum0/(halfsize*2);
                int point2;
                phaseR = 1;
                phaseI = 0;
                for (fftStep=0; fftStep<halfsize; fftStep++) {
                    for (int i=fftStep; i<datanum0; i+=(halfsize*2)) {
                        point2 = halfsize + i;
                        real = c2[point2];
                        img = d2[point2];
                        tempR = phaseR*real - phaseI*img;
                        tempI = phaseR*img + phaseI*real;
                        real = c2[i];
                        img = d2[i];

                        c2[point2]= real - tempR;
                        d2[point2]= img - tempI;

                        c2[i] = real + tempR;
                        d2[i] = img + tempI;
                    }
                    Acur = (Acur + Astep) % (datanum0);
                    phaseR = Cosine0[Acur];
                    phaseI = -Sine0[Acur];
                }

                halfsize *= 2;
            }

           // Only the lower half is kept, doubled to account for the mirrored half.
           for (int i = 0; i < datanum0/2 ; i++) {
                Amp[i] = (float)(2*Math.sqrt(c2[i]*c2[i]+d2[i]*d2[i]));
            }


            // Stretch the spectral envelope, with separate factors for low and high bins
            for (int i = 0; i < datanum0/2; i++) {

                // Bin i takes the amplitude of bin i/Fac. With Fac 1.2, bin 24 reads bin 20, so
                // the envelope moves up. With 0.75, bin 30 reads bin 40, so it moves down. Bins
                // below 12 use Fac1.
                if(i<12) {Env[i] = Amp[(int) (i / Fac1)];}
                else {Env[i] = Amp[(int) (i / Fac2)];}

            }

            for (int i = 0; i < datanum0/2; i++) {
                Amp[i] = Env[i];
            }



            for (int i = 0; i < datanum0; i++) {
                e2[i] = 0;
                f2[i] = 0;
            }

            Arrays.fill(NewFreq, 0);
            Arrays.fill(NewMag, 0);
            // Only even bins from 2 up to 62 are resynthesised. When several k land on one index
            // their magnitudes add, and the last one sets the frequency.
            for (int k = BinGap; k < datanum0/4; k += BinGap) {
                    // Type 0 takes the amplitude already at the target index, while other types
                    // carry the source bin's amplitude to it.
                    if (type==0){
                        index = (short) (k * freqFactor);
                        if (index < datanum0 / 4) {
                            NewMag[index] += Amp[index];
                            NewFreq[index] = k * freqFactor / datanum0;
                        }
                    }else {
                        index = (short) (k * freqFactor);
                        if (index < datanum0 / 4) {
                            NewMag[index] += Amp[k];
                            NewFreq[index] = k * freqFactor / datanum0;
                        }
                    }
            }

            for (int k = 0; k < datanum0/2; k++) {
                mag = NewMag[k];
                AssignedFreq = NewFreq[k];
                // phaseStep times a frequency in cycles per sample is the phase gained over one
                // hop. For k=10 and freqFactor 1: 10/256*2π*64 = 5π.
                phase = (SumPhase[k] + AssignedFreq * phaseStep);
                // 0.159... is 1/(2π). This removes whole turns, leaving phase strictly inside
                // (-2π, 2π).
                phase -= (int)(phase * (1 / (2 * Math.PI))) * (2*Math.PI);
                SumPhase[k] = phase;
                e2[k] = (float)(mag * Math.cos(phase));
                f2[k] = (float)(mag * Math.sin(phase));
            }

            for (int i = 0; i < datanum0; i++) {
                c2[i] = e2[ReOrder0[i]];
                d2[i] = f2[ReOrder0[i]];
            }

            // Inverse radix-2 FFT
            halfsize = 1;
            while (halfsize < datanum0) {
                Acur = 0;
                Astep = datanum0/(halfsize*2);
                int point2;
                phaseR = 1;
                phaseI = 0;
                for (fftStep=0; fftStep<halfsize; fftStep++) {
                    for (int i=fftStep; i<datanum0; i+=(halfsize*2)) {
                        point2 = halfsize + i;
                        real = c2[point2];
                        img = d2[point2];
                        tempR = phaseR*real - phaseI*img;
                        tempI = phaseR*img + phaseI*real;
                        real = c2[i];
                        img = d2[i];

                        c2[point2]= real - tempR;
                        d2[point2]= img - tempI;

                        c2[i] = real + tempR;
                        d2[i] = img + tempI;
                    }
                    Acur = (Acur + Astep) % (datanum0);
                    phaseR = Cosine0[Acur];
                    phaseI = Sine0[Acur];
                }
                halfsize *= 2;
            }
            for (int i = 0; i < datanum0; i++) {
                // Overlap-add into the accumulator. mult includes the 1/256 the inverse transform
                // leaves out. The last frame writes up to index 2239, inside the half that is
                // shifted down afterwards.
                pSaveBuffer2[CurStep + i] += c2[i] * mult * Hamm0[i];


            }
            CurStep += stepSize;
        }

        for (int i = 0; i < OUT_BUFFER_SIZE; i++) {

            int data = pSaveBuffer2[i];

            //ECHO
            EchoBuffer[putptr] = data;
            // Echo tap lies 2000 samples back in a 20000-sample ring, 125 ms at 16000 Hz, mixed in
            // at 10%.
            int pos = putptr - 2000;
            if (pos<0){pos += 20000;}
            data = (int) (0.9*data + 0.1*EchoBuffer[pos]);

            data = (int) (Volume*data);

            if (data>32767) {
                Clippings++;
                data = 32767;
            }
            if (data<-32768) {
                Clippings++;
                data = -32768;
            }
            // The same sample goes to both interleaved channels, so buffer holds two shorts per
            // output sample.
            buffer[i*2+1] = buffer[i*2] = (short) data;

            putptr++;
            if(putptr >= 20000) {
                putptr = 0;
            }

        }

        PlayedLength+=OUT_BUFFER_SIZE;

        // Copy & Clear

        for (int i = 0; i < OUT_BUFFER_SIZE; i++) {
            // The second half holds tails of frames that overlap the next block. It moves down,
            // and the upper half is cleared for new writes.
            pSaveBuffer2[i] = pSaveBuffer2[OUT_BUFFER_SIZE + i];
        }

        Arrays.fill (pSaveBuffer2, OUT_BUFFER_SIZE, OUT_BUFFER_SIZE*2, 0);

    }

     public static void FillBufferLazy() {
        //Initialisations
        byte IterNo;
        int i;
        LeastCount = (float)1/(float)datanum2;



        if (init == 1) {
            Sum = 0.0;
            putptr = 0;
            init = 0;
        }

        Sum = PlayedLength;
        // Reading input at half rate stretches it to twice the length and lowers pitch an octave.
        // FreqFactor 2 then moves every bin up an octave, so duration changes while pitch is kept.
        double strFac = 0.5;
        FreqFactor = (float)(1/strFac);
        int integer, dataP,dataN, dataNN;
        double u,diff1,diff2;
        // Resample the input with quadratic interpolation
        for (i = 0; i < OUT_BUFFER_SIZE + datanum2; i++) {
            Sum += strFac;
            integer = (int) Sum;
            u = Sum - integer;
            dataP = Buffer[integer];
            dataN= Buffer[integer + 1];
            dataNN= Buffer[integer + 2];
            diff1 = dataN- dataP;
            diff2 = dataNN - 2* dataN+ dataP;
            // Quadratic through three points. With u=0.5 and samples 0, 10, 40: 0 + 5 +
            // 0.5*0.5*(-0.5)*20 = 2.5.
            tempStretchBuff[i] = (int)( dataP+ u*diff1 +0.5*u*(u-1)*diff2);
        }

        osamp = 8;
        omega = (float)((2*Math.PI)/osamp);
        float in_omega = (float)1/omega;
        stepSize = datanum2/osamp;
        phaseStep = (float)(2*Math.PI*stepSize);
        float mult = (float)2/(float)(osamp*datanum2);

        CurStep = 0;
        // Starting one hop negative makes the first frame begin at offset 0.
        int offset = -stepSize;

        for (IterNo = 0; IterNo < Rep * osamp/2; IterNo++) {

            offset += stepSize;

            // Hamming-windowed input frame
            for (i = 0; i < datanum2; i++) {
                dat[i] = tempStretchBuff[offset + i] * Hamm2[i];
            }

            for (i = 0; i < datanum2; i++) {
                c2[i] = dat[ReOrder2[i]];
                d2[i] = 0;
            }

            // Forward radix-2 FFT
            halfsize = 1;
            while (halfsize < datanum2) {
                Acur = 0;
                Astep = datanum2/(halfsize*2);
                int point2;
                phaseR = 1;
                phaseI = 0;
                for (fftStep=0; fftStep<halfsize; fftStep++) {
                    for (i=fftStep; i<datanum2; i+=(halfsize*2)) {
                        point2 = halfsize + i;
                        real = c2[point2];
                        img = d2[point2];
                        tempR = phaseR*real - phaseI*img;
                        tempI = phaseR*img + phaseI*real;
                        real = c2[i];
                        img = d2[i];

                        c2[point2]= real - tempR;
                        d2[point2]= img - tempI;

                        c2[i] = real + tempR;
                        d2[i] = img + tempI;
                    }
                    Acur = (Acur + Astep) % (datanum2);
                    phaseR = Cosine2[Acur];
                    phaseI = -Sine2[Acur];
                }
                halfsize *= 2;
            }

            for (i = 0; i < datanum2; i++) {
                e2[i] = 0;
                f2[i] = 0;
            }

            // Magnitudes and true bin frequencies from the phase differences
            for (i = 1; i < datanum2/2 ; i++) {
                real = c2[i];
                img = d2[i];


                mag = (float)(2*Math.sqrt(real*real+img*img));

                if (img > 0 ) {sgn = 1;} else {sgn = (float)-1;}

                if (img == 0) {phase = 0;}
                else if (real == 0) {phase = (float)(sgn*Math.PI/2);}
                else {phase = (float)Math.atan2(img,real);}

                phaseDif = phase - LastPhase[i];

                LastPhase[i] = phase;
                // Removes the phase advance expected for bin i over one hop (i*2π/8 with osamp 8),
                // leaving only the deviation from the bin centre.
                phaseDif -= (double) i *omega;

                int piNum = (int)(phaseDif/Math.PI);

                // Rounds piNum away from zero to an even count, so subtracting piNum*π wraps
                // phaseDif into about [-π, π]. For example, 4 rad gives piNum 1, then 2, leaving
                // 4-2π ≈ -2.28.
                if (piNum >= 0) {piNum += piNum & 1;}
                else {piNum -= (piNum & 1);}

                phaseDif -= Math.PI*piNum;

                OrigMag[i] = mag;
                // True frequency in cycles per sample: the bin index plus deviation/omega, divided
                // by 1024.
                OrigFreq[i] = (i+phaseDif*in_omega)*LeastCount;

            }

            Arrays.fill(NewMag, 0);
            Arrays.fill(NewFreq, 0);

            for (i = 0; i < datanum2/2; i++) {

                int ii = (int)(i*FreqFactor);

                if ((ii < datanum2/2) && (OrigFreq[i] * FreqFactor < datanum2/2) ) {
                    NewFreq[ii] = OrigFreq[i] * FreqFactor;
                    NewMag[ii] += OrigMag[i];
                }
            }

            //Set Mags and Freqs

            for (i = 0; i <= datanum2/2; i++) {

                mag = NewMag[i];
                AssignedFreq = NewFreq[i];
                phase = (SumPhase[i] + AssignedFreq*phaseStep);



                // Same even-multiple wrap as above, which keeps SumPhase near [-π, π] so float
                // precision does not degrade as phase accumulates.
                int piNum = (int)(phase/Math.PI);

                if (piNum >= 0) {piNum += piNum & 1;}
                else {piNum -= (piNum & 1);}

                phase -= Math.PI*piNum;
                SumPhase[i] = phase;
                e2[i] = (float)(mag * Math.cos(phase));
                f2[i] = (float)(mag * Math.sin(phase));
            }

            // Now FFT to time domain


            for (i = 0; i < datanum2; i++) {
                c2[i] = e2[ReOrder2[i]];
                d2[i] = f2[ReOrder2[i]];
            }


            halfsize = 1;
            while (halfsize < datanum2) {
                Acur = 0;
                Astep = datanum2/(halfsize*2);
                int point2;
                phaseR = 1;
                phaseI = 0;
                for (fftStep=0; fftStep<halfsize; fftStep++) {
                    for (i=fftStep; i<datanum2; i+=(halfsize*2)) {
                        point2 = halfsize + i;
                        real = c2[point2];
                        img = d2[point2];
                        tempR = phaseR*real - phaseI*img;
                        tempI = phaseR*img + phaseI*real;
                        real = c2[i];
                        img = d2[i];

                        c2[point2]= real - tempR;
                        d2[point2]= img - tempI;

                        c2[i] = real + tempR;
                        d2[i] = img + tempI;
                    }
                    Acur = (Acur + Astep) % (datanum2);
                    phaseR = Cosine2[Acur];
                    phaseI = Sine2[Acur];
                }
                halfsize *= 2;
            }


            for (i = 0; i < datanum2; i++) {
                // The last of 16 frames at hop 128 starts at 1920 and writes up to 2943, inside
                // the half shifted down afterwards.
                pSaveBuffer2[CurStep + i] += (int)(c2[i] * Hamm2[i] * mult);
            }
            CurStep += stepSize;

        }



        for (i = 0; i < OUT_BUFFER_SIZE; i++) {

            int data = (int) (pSaveBuffer2[i]*Volume);

            if (data>32767) {data = 32767;}
            if (data<-32768) {data = -32768;}



            buffer[i*2+1] = buffer[i*2] = (short) data;

        }


        // Input advances half an output block (1024 samples) per call, matching strFac.
        PlayedLength+=(OUT_BUFFER_SIZE*strFac);

        // Copy & Clear

        for (i = 0; i < OUT_BUFFER_SIZE; i++) {
            pSaveBuffer2[i] = pSaveBuffer2[OUT_BUFFER_SIZE + i];
        }

        Arrays.fill (pSaveBuffer2, OUT_BUFFER_SIZE, OUT_BUFFER_SIZE*2, 0);


    }
    /**
     * Produces OUT_BUFFER_SIZE stereo frames in buffer by resampling Buffer from PlayedLength and
     * correcting pitch with a phase vocoder of 1024-point frames at 8x overlap. All state is
     * static, so calls must not overlap.
     */
    public static void FillBufferVCoder(){
        int i;
        double strFac;
        LeastCount = (1.0f / datanum2);

        if (init == 1) {
            Sum = 0;
            putptr = 0;
            init = 0;
        }

        // Resumes reading at PlayedLength, which advances at the end by OUT_BUFFER_SIZE*strFac.
        // The compound assignment to int drops the fraction each call, so 2048*0.35 = 716.8 adds
        // 716.
        Sum = (double) PlayedLength;


        // Maps 0..49 to 0.5..0.99 and 50..100 to 1..2; 25 gives 0.75, 75 gives 1.5. UserPitch uses
        // the same curve.
        if (UserStretch < 50) {
            strFac = 0.5f + (float) UserStretch / 100.f;
        } else {
            strFac = 1.f + (float) (UserStretch - 50) / 50.f;
        }

        double pitchFac;
        if (UserPitch < 50) {
            pitchFac = 0.5f + (float) UserPitch / 100.f;
        } else {
            pitchFac = 1.f + (float) (UserPitch - 50) / 50.f;
        }

        // After inversion strFac is the read step through Buffer. UserStretch 100 gives 0.5 input
        // samples per output sample, so playback lasts twice as long; UserStretch 0 gives 2.
        strFac = 1. / strFac;
        // Reading at step strFac scales every pitch by strFac, so bin frequencies are scaled by
        // 1/strFac to undo that, leaving pitchFac as the only pitch change. Example: strFac 0.5
        // and pitchFac 1.5 give FreqFactor 3.
        FreqFactor = (float) (1. / strFac);
        FreqFactor *= pitchFac;

        // Fills 2048 + 1024 = 3072 samples so the last analysis frame, starting at 1920, fits.
        // Reads up to Buffer[(int)Sum + 2], so PlayedLength plus about 3072*strFac must stay below
        // Buffer's 1,200,000 samples.
        for (i = 0; i < OUT_BUFFER_SIZE + datanum2; i++) {
            int iSum;
            int iSum1;
            int iSum2;
            double p;
            Sum += strFac;
            iSum = (int) Sum;
            iSum1 = iSum;
            iSum1++;
            iSum2 = iSum1;
            iSum2++;
            double iSumD = (double) iSum;
            p = Sum - iSumD;
            int dataP = Buffer[iSum];
            int dataN = Buffer[iSum1];
            int dataNN = Buffer[iSum2];

            double diff1 = (dataN - dataP);
            double diff2 = dataNN - 2 * dataN + dataP;
            // Second-order Newton interpolation through three neighbouring samples at fraction p.
            // Example: p = 0.5 gives dataP + 0.5*diff1 - 0.125*diff2.
            tempStretchBuff[i] = (int) (dataP + p * diff1 + 0.5 * p * (p - 1.0) * diff2);
        }

        osamp = 8;
        omega = (float) (2.0 * Math.PI / osamp);
        float in_omega = 1.0f / omega;
        stepSize = datanum2 / (osamp);


        phaseStep = (float) (2.0 * Math.PI * (float) (stepSize));
        // Output gain of 2/(8*1024) = 1/4096 for the unscaled inverse transform summed over eight
        // overlapping windowed frames.
        float mult = (2.f / (osamp * datanum2));
        CurStep = 0;
        int loopCounter;
        int offset = - stepSize;

        // Rep*osamp/2 = 16 frames at a hop of 128 span 2048 samples, matching OUT_BUFFER_SIZE; the
        // shift at the end relies on that match.
        for (int j = 0; j < Rep * osamp / 2; j++) {
            offset += stepSize;
            for (i = 0; i < datanum2; i++) {
                dat[i] = tempStretchBuff[offset + i] * Hamm2[i];
            }

            for (i = 0; i < datanum2; i++) {
                c2[i] = dat[ReOrder2[i]];
                d2[i] = 0.f;
            }

            // In-place radix-2 FFT over input already permuted through ReOrder2. The twiddle index
            // steps by datanum2/(2*halfsize) and wraps at datanum2, so datanum2 must be a power of
            // two. The negated sine gives the forward transform; the second pass below uses +Sine2
            // for the inverse.
            halfsize = 1;
            //Pow2
            while (halfsize < datanum2) {
                Acur = 0;
                Astep = datanum2 / (halfsize * 2);
                phaseR = 1.f;
                phaseI = 0.f;
                fftStep = 0;
                while (fftStep < halfsize) {
                    for (i = fftStep; i < datanum2; i += 2 * halfsize) {
                        real = c2[halfsize + i];
                        img = d2[halfsize + i];

                        tempR = phaseR * real - phaseI * img;
                        tempI = phaseR * img + phaseI * real;

                        real = c2[i];
                        img = d2[i];

                        c2[halfsize + i] = real - tempR;
                        d2[halfsize + i] = img - tempI;
                        c2[i] = real + tempR;
                        d2[i] = img + tempI;
                    }
                    Acur += Astep;
                    Acur %= datanum2;

                    phaseR = Cosine2[Acur];
                    phaseI = -Sine2[Acur];

                    fftStep++;
                }
                halfsize *= 2;
            }

            int k;
            for (k = 0; k < datanum2; k++) {
                e2[k] = 0.f;
                f2[k] = 0.f;
            }

            for (k = 1; k < (datanum2 / 2); k++) {
                real = c2[k];
                img = d2[k];

                // Doubled because only bins below datanum2/2 are resynthesised and only the real
                // part of the inverse is kept, so amplitude must make up for the missing
                // negative-frequency half. Bin 0 is never analysed, so OrigMag[0] stays 0.
                mag = (float) (2.0 * Math.sqrt(real * real + img * img));

                if (img > 0.f) {
                    sgn = 1.0f;
                } else {
                    sgn = -1.0f;
                }
                if (img == 0.f) {
                    phase = 0.f;
                } else {
                    if (real == 0.f) {
                        phase = (float) (sgn * Math.PI / 2.f);
                    } else {
                        {
                            phase = (float) Math.atan2(img, real);
                        }
                    }
                }

                phaseDif = phase - LastPhase[k];
                LastPhase[k] = phase;
                // Removes the advance bin k makes at its own centre frequency over one hop. The
                // hop is datanum2/8 samples, so that advance is k*2pi/8 = k*omega; bin 10 expects
                // 2.5pi.
                phaseDif -= (double) k * omega;

                loopCounter = (int) (phaseDif / (Math.PI));

                if (loopCounter >= 0) {
                    // Rounds the truncated quotient away from zero to an even count, so
                    // subtracting that many pi leaves phaseDif within about -pi..pi. Example:
                    // 3.5pi truncates to 3, is bumped to 4 and leaves -0.5pi; -2.5pi gives -2,
                    // already even, leaving -0.5pi.
                    loopCounter += loopCounter & 1;
                } else {
                    loopCounter -= loopCounter & 1;
                }

                phaseDif -= Math.PI * loopCounter;

                OrigMag[k] = mag;
                // True frequency in cycles per sample: the bin index plus the wrapped deviation in
                // bins, divided by the frame length. Example: k = 10 and phaseDif = 0.25pi give
                // (10 + 1) / 1024.
                OrigFreq[k] = (k + phaseDif * in_omega) * LeastCount;
            }

            Arrays.fill(NewMag, 0.f);
            Arrays.fill(NewFreq, 0.f);

            for (k = 0; k < (datanum2 / 2); k++) {
                // Moves bin k to bin floor(k*FreqFactor) and drops targets at or past datanum2/2.
                // When several source bins land on one target, magnitudes add and the last one's
                // frequency is kept.
                int N1 = (int) (k * FreqFactor);

                if (N1 < datanum2 / 2) {
                    if (OrigFreq[k] * FreqFactor < datanum2 / 2) {
                        NewFreq[N1] = OrigFreq[k] * FreqFactor;
                        NewMag[N1] += OrigMag[k];
                    }
                }
            }

            for (k = 0; k <= (datanum2 / 2); k++) {
                mag = NewMag[k];
                AssignedFreq = NewFreq[k];
                phase = SumPhase[k];
                // Advances the running synthesis phase by one hop at the new frequency: cycles per
                // sample times 2pi times 128 samples.
                phase += AssignedFreq * phaseStep;
                loopCounter = (int) (phase / (Math.PI));

                if (loopCounter >= 0) {
                    loopCounter += loopCounter & 1;
                } else {
                    loopCounter -= loopCounter & 1;
                }

                phase -= Math.PI * loopCounter;

                SumPhase[k] = phase;
                e2[k] = (float) (mag * Math.cos(phase));
                f2[k] = (float) (mag * Math.sin(phase));
            }

            for (i = 0; i < datanum2; i++) {
                c2[i] = e2[ReOrder2[i]];
                d2[i] = f2[ReOrder2[i]];
            }

            halfsize = 1;
            //Pow2
            while (halfsize < datanum2) {
                Acur = 0;
                Astep = datanum2 / (halfsize * 2);
                phaseR = 1.f;
                phaseI = 0.f;
                fftStep = 0;
                while (fftStep < halfsize) {
                    for (i = fftStep; i < datanum2; i += 2 * halfsize) {
                        real = c2[halfsize + i];
                        img = d2[halfsize + i];

                        tempR = phaseR * real - phaseI * img;
                        tempI = phaseR * img + phaseI * real;

                        real = c2[i];
                        img = d2[i];

                        c2[halfsize + i] = real - tempR;
                        d2[halfsize + i] = img - tempI;
                        c2[i] = real + tempR;
                        d2[i] = img + tempI;
                    }
                    Acur += Astep;
                    Acur %= datanum2;

                    phaseR = Cosine2[Acur];
                    phaseI = Sine2[Acur];

                    fftStep++;
                }
                halfsize = halfsize << 1;
            }

            //OverLap-add
            for (i = 0; i < datanum2; i++) {
                // Frames overlap-add into pSaveBuffer2 up to index 1920 + 1023 = 2943, inside the
                // region that is shifted and zeroed below.
                pSaveBuffer2[CurStep + i] += (int) (c2[i] * Hamm2[i] * mult);
            }

            CurStep += stepSize;
        }

        //Clamp and write to both stereo channels
        for (i = 0; i < OUT_BUFFER_SIZE; i++) {
            // Clamped to 16-bit range after Volume is applied; left and right get the same value,
            // interleaved.
            int data = (int) (pSaveBuffer2[i] * Volume);
            if (data > 32767) data = 32767;
            if (data < -32768) data = -32768;
            buffer[2 * i + 1] = buffer[2 * i] = (short) data;

        }

        //Shift
        PlayedLength += OUT_BUFFER_SIZE * strFac;
        // Keeps the tail that overlaps the next call's block, then zeroes the vacated upper half
        // so the next overlap-add starts from silence there.
        for (i = 0; i < OUT_BUFFER_SIZE; i++) {
            pSaveBuffer2[i] = pSaveBuffer2[OUT_BUFFER_SIZE + i];
        }
        //Zero
        Arrays.fill(pSaveBuffer2, OUT_BUFFER_SIZE, 2 * OUT_BUFFER_SIZE, 0);

    }


    /**
     * Same pipeline as FillBufferVCoder, but the read step cycles through 0.35, 1, 0.5 and 1 on
     * successive calls, and FreqFactor is just 1/strFac, so pitch is kept.
     */
    public static void FillBufferVCoder2(){
        int i;
        double strFac;

        LeastCount = (1.0f / datanum2);

        if (init == 1) {
            Sum = 0;
            NoteNum=0;
            putptr = 0;
            init = 0;
        }

        Sum = (double) PlayedLength;
        NoteNum++;
        // NoteNum runs 1, 2, 3, 0 on successive calls; after init the first call uses 0.35.
        NoteNum=NoteNum%4;

        if (NoteNum==0){
            strFac = 1;
        }else if (NoteNum==1){
            strFac = 0.35;
        }else if (NoteNum==2){
            strFac = 1;
        }else{
            strFac = 0.5;
        }

        FreqFactor = (float) (1. / strFac);

        for (i = 0; i < OUT_BUFFER_SIZE + datanum2; i++) {
            int iSum;
            int iSum1;
            int iSum2;
            double p;
            Sum += strFac;
            iSum = (int) Sum;
            iSum1 = iSum;
            iSum1++;
            iSum2 = iSum1;
            iSum2++;
            double iSumD = (double) iSum;
            p = Sum - iSumD;
            int dataP = Buffer[iSum];
            int dataN = Buffer[iSum1];
            int dataNN = Buffer[iSum2];

            double diff1 = (dataN - dataP);
            double diff2 = dataNN - 2 * dataN + dataP;
            tempStretchBuff[i] = (int) (dataP + p * diff1 + 0.5 * p * (p - 1.0) * diff2);
        }

        osamp = 8;
        omega = (float) (2.0 * Math.PI / osamp);
        float in_omega = 1.0f / omega;
        stepSize = datanum2 / (osamp);


        phaseStep = (float) (2.0 * Math.PI * (float) (stepSize));
        float mult = (2.f / (osamp * datanum2));
        CurStep = 0;
        int loopCounter;
        int offset = - stepSize;

        for (int j = 0; j < Rep * osamp / 2; j++) {
            offset += stepSize;
            for (i = 0; i < datanum2; i++) {
                dat[i] = tempStretchBuff[offset + i] * Hamm2[i];
            }

            for (i = 0; i < datanum2; i++) {
                c2[i] = dat[ReOrder2[i]];
                d2[i] = 0.f;
            }

            halfsize = 1;
            //Pow2
            while (halfsize < datanum2) {
                Acur = 0;
                Astep = datanum2 / (halfsize * 2);
                phaseR = 1.f;
                phaseI = 0.f;
                fftStep = 0;
                while (fftStep < halfsize) {
                    for (i = fftStep; i < datanum2; i += 2 * halfsize) {
                        real = c2[halfsize + i];
                        img = d2[halfsize + i];

                        tempR = phaseR * real - phaseI * img;
                        tempI = phaseR * img + phaseI * real;

                        real = c2[i];
                        img = d2[i];

                        c2[halfsize + i] = real - tempR;
                        d2[halfsize + i] = img - tempI;
                        c2[i] = real + tempR;
                        d2[i] = img + tempI;
                    }
                    Acur += Astep;
                    Acur %= datanum2;

                    phaseR = Cosine2[Acur];
                    phaseI = -Sine2[Acur];

                    fftStep++;
                }
                halfsize *= 2;
            }

            int k;
            for (k = 0; k < datanum2; k++) {
                e2[k] = 0.f;
                f2[k] = 0.f;
            }

            for (k = 1; k < (datanum2 / 2); k++) {
                real = c2[k];
                img = d2[k];

                mag = (float) (2.0 * Math.sqrt(real * real + img * img));

                if (img > 0.f) {
                    sgn = 1.0f;
                } else {
                    sgn = -1.0f;
                }
                if (img == 0.f) {
                    phase = 0.f;
                } else {
                    if (real == 0.f) {
                        phase = (float) (sgn * Math.PI / 2.f);
                    } else {
                        {
                            phase = (float) Math.atan2(img, real);
                        }
                    }
                }

                phaseDif = phase - LastPhase[k];
                LastPhase[k] = phase;
                phaseDif -= (double) k * omega;

                loopCounter = (int) (phaseDif / (Math.PI));

                if (loopCounter >= 0) {
                    loopCounter += loopCounter & 1;
                } else {
                    loopCounter -= loopCounter & 1;
                }

                phaseDif -= Math.PI * loopCounter;

                OrigMag[k] = mag;
                OrigFreq[k] = (k + phaseDif * in_omega) * LeastCount;
            }

            Arrays.fill(NewMag, 0.f);
            Arrays.fill(NewFreq, 0.f);

            for (k = 0; k < (datanum2 / 2); k++) {
                int N1 = (int) (k * FreqFactor);

                if (N1 < datanum2 / 2) {
                    if (OrigFreq[k] * FreqFactor < datanum2 / 2) {
                        NewFreq[N1] = OrigFreq[k] * FreqFactor;
                        NewMag[N1] += OrigMag[k];
                    }
                }
            }

            for (k = 0; k <= (datanum2 / 2); k++) {
                mag = NewMag[k];
                AssignedFreq = NewFreq[k];
                phase = SumPhase[k];
                phase += AssignedFreq * phaseStep;
                loopCounter = (int) (phase / (Math.PI));

                if (loopCounter >= 0) {
                    loopCounter += loopCounter & 1;
                } else {
                    loopCounter -= loopCounter & 1;
                }

                phase -= Math.PI * loopCounter;

                SumPhase[k] = phase;
                e2[k] = (float) (mag * Math.cos(phase));
                f2[k] = (float) (mag * Math.sin(phase));
            }

            for (i = 0; i < datanum2; i++) {
                c2[i] = e2[ReOrder2[i]];
                d2[i] = f2[ReOrder2[i]];
            }

            halfsize = 1;
            //Pow2
            while (halfsize < datanum2) {
                Acur = 0;
                Astep = datanum2 / (halfsize * 2);
                phaseR = 1.f;
                phaseI = 0.f;
                fftStep = 0;
                while (fftStep < halfsize) {
                    for (i = fftStep; i < datanum2; i += 2 * halfsize) {
                        real = c2[halfsize + i];
                        img = d2[halfsize + i];

                        tempR = phaseR * real - phaseI * img;
                        tempI = phaseR * img + phaseI * real;

                        real = c2[i];
                        img = d2[i];

                        c2[halfsize + i] = real - tempR;
                        d2[halfsize + i] = img - tempI;
                        c2[i] = real + tempR;
                        d2[i] = img + tempI;
                    }
                    Acur += Astep;
                    Acur %= datanum2;

                    phaseR = Cosine2[Acur];
                    phaseI = Sine2[Acur];

                    fftStep++;
                }
                halfsize = halfsize << 1;
            }

            //OverLap-add
            for (i = 0; i < datanum2; i++) {
                pSaveBuffer2[CurStep + i] += (int) (c2[i] * Hamm2[i] * mult);
            }

            CurStep += stepSize;
        }

        //Clamp and write to both stereo channels
        for (i = 0; i < OUT_BUFFER_SIZE; i++) {
            int data = (int) (pSaveBuffer2[i] * Volume);
            if (data > 32767) data = 32767;
            if (data < -32768) data = -32768;
            buffer[2 * i + 1] = buffer[2 * i] = (short) data;

        }

        //Shift
        PlayedLength += OUT_BUFFER_SIZE * strFac;
        for (i = 0; i < OUT_BUFFER_SIZE; i++) {
            pSaveBuffer2[i] = pSaveBuffer2[OUT_BUFFER_SIZE + i];
        }
        //Zero
        Arrays.fill(pSaveBuffer2, OUT_BUFFER_SIZE, 2 * OUT_BUFFER_SIZE, 0);

    }
    static ArrayList<String> savedFileList;
    static boolean answer = false;
    static int fileCount = 0;

    // Phase-vocoder pitch shift of the next block of Buffer into the stereo output buffer
    public static void FillBufferVCoderPitch(int opt) {
        float pitchFac;
        float mult;
        LeastCount = (float) 1 / datanum2;
        // One-time reset of smoothing and output state. Clearing init keeps later calls' state
        // intact.
        if (init == 1) {
            Odata = 0;
            putptr = 0;
            FftFilters(2);
            init = 0;
        }

        if (opt == 0) {
            pitchFac = 1;
        } else {
            // UserPitch 0..49 maps linearly to 0.5..0.99 and 50..100 maps to 1..2; 50 leaves pitch
            // unchanged.
            if (UserPitch < 50) {
                pitchFac = 0.5f + (float) UserPitch / 100;
            } else {
                pitchFac = 1 + (float) (UserPitch - 50) / 50;
            }
        }

        int offset = PlayedLength;

        // With datanum2 = 1024 and osamp = 8: hop stepSize = 128, omega = 2*PI/8 is the expected
        // phase advance per bin per hop, and mult = 2/(8*1024) = 1/4096 undoes the unscaled
        // inverse FFT and the eightfold window overlap.
        osamp = 8;
        omega = (float) (2 * Math.PI / osamp);
        float in_omega = (float) 1 / omega;
        stepSize = datanum2 / osamp;
        phaseStep = (float) (2 * Math.PI * stepSize);
        mult = (float) 2 / (osamp * datanum2);
        CurStep = 0;
        // Pre-decrement so the first pass of the loop below starts its frame exactly at
        // PlayedLength.
        offset = offset - stepSize;
        // Runs Rep*osamp/2 = 4*8/2 = 16 frames at a hop of 128, so 16*128 = 2048 samples are
        // produced, exactly the OUT_BUFFER_SIZE that each call emits and advances PlayedLength by.
        for (int j = 0; j < Rep * osamp / 2; j++) {
            offset = offset + stepSize;
            for (int i = 0; i < datanum2; i++) {
                // Frames start at PlayedLength, PlayedLength+128, up to PlayedLength+1920, and
                // read 1024 samples each, so Buffer must hold PlayedLength+2944 samples or this
                // indexes past its 1200000 entries.
                dat[i] = Buffer[offset + i] * Hamm2[i];
            }

            for (int i = 0; i < datanum2; i++) {
                // The in-place butterflies below expect their input in ReOrder2's order.
                c2[i] = dat[ReOrder2[i]];
                d2[i] = 0;
            }

            // forward FFT
            for (halfsize = 1; halfsize < datanum2; halfsize *= 2) {
                Acur = 0;
                Astep = datanum2 / (halfsize * 2);
                phaseR = 1;
                phaseI = 0;

                for (fftStep = 0; fftStep < halfsize; fftStep++) {

                    for (int i = fftStep; i < datanum2; i += (halfsize * 2)) {
                        real = c2[halfsize + i];
                        img = d2[halfsize + i];
                        tempR = phaseR * real - phaseI * img;
                        tempI = phaseR * img + phaseI * real;
                        real = c2[i];
                        img = d2[i];
                        c2[halfsize + i] = real - tempR;
                        d2[halfsize + i] = img - tempI;
                        c2[i] = real + tempR;
                        d2[i] = img + tempI;
                    }
                    // Twiddle index advances by 1024/(2*halfsize) per butterfly group. The modulo
                    // keeps it inside the 1024-entry tables.
                    Acur = (Acur + Astep) % datanum2;
                    phaseR = Cosine2[Acur];
                    phaseI = -Sine2[Acur];
                }
            }

            // Bins above 512 stay zero, so only the real part c2 of the inverse is used as output.
            for (int k = 0; k < datanum2; k++) {
                e2[k] = 0;
                f2[k] = 0;
            }
            // Skips DC and keeps bins 1..511 only. Magnitude is doubled because the upper half of
            // the spectrum is dropped.
            for (int k = 1; k < datanum2 / 2; k++) {
                real = c2[k];
                img = d2[k];
                mag = (float) (2 * Math.sqrt(real * real + img * img));
                if (img > 0)
                    sgn = 1;
                else
                    sgn = -1;
                // When img is 0 the phase is taken as 0 whatever the sign of real.
                if (img == 0)
                    phase = 0;
                else if (real == 0)
                    phase = (float) (sgn * Math.PI / 2);
                else
                    phase = (float) Math.atan2(img, real);

                phaseDif = phase - LastPhase[k];
                LastPhase[k] = phase;

                // Removes the phase advance bin k would have at its exact centre frequency,
                // leaving only the deviation that refines the frequency estimate.
                phaseDif = (float) (phaseDif - (double) k * omega);
                // wrap the phase difference into [-PI, PI]
                int piNum = (int) (phaseDif / Math.PI);
                if (piNum >= 0) piNum += piNum & 1;
                else piNum -= piNum & 1;

                phaseDif = (float) (phaseDif - Math.PI * piNum);
                OrigMag[k] = mag;
                // True frequency as a fraction of the sample rate: bin plus deviation times
                // osamp/(2*PI), times 1/1024. With k = 10 and no deviation this is 10/1024.
                OrigFreq[k] = (float) ((k + phaseDif * in_omega) * LeastCount);
            }

            Arrays.fill(NewMag, 0f);
            Arrays.fill(NewFreq, 0f);

            for (int k = 0; k < datanum2 / 2; k++) {
                // Truncation maps source bins onto target bins. With pitchFac < 1 several sources
                // share one target: magnitudes add and the last frequency wins. With pitchFac > 1
                // some targets stay zero.
                int bin = (int) (k * pitchFac);
                if ((bin < datanum2 / 2) && ((OrigFreq[k] * pitchFac) < (datanum2 / 2))) {
                    NewFreq[bin] = OrigFreq[k] * pitchFac;
                    NewMag[bin] += OrigMag[k];
                }
            }

            // Equaliser only on the unshifted path: 128 bands of 4 bins cover bins 0..511, and fC
            // is a percentage, so 100 leaves a band unchanged.
            if (opt == 0) {
                for (int k = 0; k < 128; k++) {
                    NewMag[k * 4] = (float) (NewMag[k * 4] * (fC[k] / 100.0));
                    NewMag[k * 4 + 1] = (float) (NewMag[k * 4 + 1] * (fC[k] / 100.0));
                    NewMag[k * 4 + 2] = (float) (NewMag[k * 4 + 2] * (fC[k] / 100.0));
                    NewMag[k * 4 + 3] = (float) (NewMag[k * 4 + 3] * (fC[k] / 100.0));
                }
            }

            for (int k = 0; k <= datanum2 / 2; k++) {
                mag = NewMag[k];
                AssignedFreq = NewFreq[k];
                // Accumulates phase by frequency times 2*PI*hop. A frequency of 10/1024 over 128
                // samples adds 1.25 cycles, which is 2.5*PI.
                phase = SumPhase[k] + AssignedFreq * phaseStep;

                int piNum = (int) (phase / Math.PI);
                if (piNum >= 0) piNum += piNum & 1;
                else piNum -= piNum & 1;
                phase = (float) (phase - Math.PI * piNum);
                SumPhase[k] = phase;

                e2[k] = (float) (mag * Math.cos(phase));
                f2[k] = (float) (mag * Math.sin(phase));
            }

            for (int k = 0; k < datanum2; k++) {
                c2[k] = e2[ReOrder2[k]];
                d2[k] = f2[ReOrder2[k]];
            }

            // inverse FFT
            for (halfsize = 1; halfsize < datanum2; halfsize *= 2) {
                Acur = 0;
                Astep = datanum2 / (halfsize * 2);
                phaseR = 1;
                phaseI = 0;
                for (fftStep = 0; fftStep < halfsize; fftStep++) {

                    for (int i = fftStep; i < datanum2; i += (halfsize * 2)) {
                        real = c2[halfsize + i];
                        img = d2[halfsize + i];
                        tempR = phaseR * real - phaseI * img;
                        tempI = phaseR * img + phaseI * real;
                        real = c2[i];
                        img = d2[i];
                        c2[halfsize + i] = real - tempR;
                        d2[halfsize + i] = img - tempI;
                        c2[i] = real + tempR;
                        d2[i] = img + tempI;
                    }
                    Acur = (Acur + Astep) % datanum2;
                    phaseR = Cosine2[Acur];
                    phaseI = Sine2[Acur];
                }
            }

            for (int k = 0; k < datanum2; k++) {
                // Overlap-add with the same window as on input. CurStep reaches at most 1920+1023,
                // inside the first 2*OUT_BUFFER_SIZE entries.
                pSaveBuffer2[CurStep + k] += (int) (c2[k] * Hamm2[k] * mult);
            }

            CurStep += stepSize;
        }

        // One-pole smoothing, y = 0.5*x + 0.5*y_prev. Odata carries over between calls so block
        // edges stay continuous, and it is truncated to an int at each step.
        for (int k = 0; k < OUT_BUFFER_SIZE; k++) {
            Odata = (int) ((double) pSaveBuffer2[k] * 0.5 + 0.5 * Odata);
            pSaveBuffer2[k] = (int) Odata;
        }

        for (int k = 0; k < OUT_BUFFER_SIZE; k++) {
            int data = pSaveBuffer2[k];
            data = (int) (Volume * data);
            // The unshifted path doubles after the volume is applied. The clamp that follows keeps
            // the value in 16-bit range.
            if (opt == 0) data = data + data;
            if (data > 32767) data = 32767;
            if (data < -32768) data = -32768;
            // Mono output is written to both interleaved channels, which is why buffer holds
            // 2*OUT_BUFFER_SIZE shorts.
            buffer[2 * k + 1] = buffer[2 * k] = (short) data;
        }

        PlayedLength += OUT_BUFFER_SIZE;
        // The overlap tail that spills past the emitted block moves to the front and the back half
        // is zeroed. This must follow emission, or the next call would sum into stale samples.
        for (int k = 0; k < OUT_BUFFER_SIZE; k++) {
            pSaveBuffer2[k] = pSaveBuffer2[OUT_BUFFER_SIZE + k];
        }

        Arrays.fill(pSaveBuffer2, OUT_BUFFER_SIZE, 2 * OUT_BUFFER_SIZE, 0);
    }

    public void showWaitAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Wait");
        final AlertDialog alertDialog = builder.create();
        if (alertDialog != null) alertDialog.show();
        // Shows, then dismisses 2 s later without blocking the calling thread.
        view.postDelayed(new Runnable() {
            public void run() {
                if (alertDialog != null) alertDialog.dismiss();
            }
        }, 2000);
    }

    public void showNoAdAlert() {
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.ad, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        final AlertDialog alertDialog = builder.create();
        Button okBtn = (Button) dialogView.findViewById(R.id.okBtn);
        alertDialog.show();
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (alertDialog != null) {
                    alertDialog.dismiss();
                }
            }
        });
    }

    /**
     * Returns before any button is pressed; answer is only meaningful after the dialog is
     * dismissed.
     */
    public void showYesNoAlert() {
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.yes_no, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        Button yesBtn = (Button) dialogView.findViewById(R.id.yesBtn);
        Button noBtn = (Button) dialogView.findViewById(R.id.noBtn);
        yesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answer = true;
                if (alertDialog != null) {
                    alertDialog.dismiss();
                }
            }
        });
        noBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answer = false;
                if (alertDialog != null) {
                    alertDialog.dismiss();
                }
            }
        });
    }

    public static void storePlayed() {
        // A RecordLength of 0 leaves everything untouched. The buffer is zeroed first so samples
        // past RecordLength do not survive from an earlier effect. Needs viewPager and tv to be
        // set.
        if (RecordLength != 0) {
            Arrays.fill(Buffer, (short) 0);
            for (int i = 0; i < RecordLength; i++) {
                Buffer[i] = repeatBuffer[i];
            }
            selection = "Normal";
            MainActivity.Pos = 0;
            setEffect(0);
            viewPager.setCurrentItem(MainActivity.Pos, true);
            tv.setText("Overlaid");
        }
    }

    public static void restoreRecording() {
        if (RecordLength != 0) {
            Arrays.fill(Buffer, (short) 0);
            for (int i = 0; i < RecordLength; i++) {
                Buffer[i] = backupBuffer[i];
            }
            // Restoring from the backup also resets permission to 1, which storing does not.
            permission = 1;
            selection = "Normal";
            MainActivity.Pos = 0;
            setEffect(0);
            viewPager.setCurrentItem(MainActivity.Pos, true);
            tv.setText("Restored");
        }
    }

    private void showNameAlert() {
        // Stays "" unless a name is accepted, so callers can tell a cancel from a save.
        inputVideo = "";
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.save, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(v);
        final TextView statusTxt = (TextView) v.findViewById(R.id.statusTxt);
        final Button saveBtn = (Button) v.findViewById(R.id.saveBtn);
        final Button cancelBtn = (Button) v.findViewById(R.id.cancelBtn);
        final EditText filename = (EditText) v.findViewById(R.id.taalname);

        final AlertDialog alertDialog = builder.create();
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();

        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String fileText = filename.getText().toString();
                File root = Environment.getExternalStorageDirectory();
                String folderPath = root.getAbsolutePath() + "/VoiceSynch/" + fileText;
                String tempPath = root.getAbsolutePath() + "/VoiceSynchTemp/" + fileText;
                outputVideo = folderPath + ".mp4";
                File file = new File(outputVideo);

                // Either error keeps the dialog open for another try; only an accepted name
                // dismisses it.
                if (file.exists()) {
                    statusTxt.setText("File already exists");
                } else if (fileText == null || fileText.length() == 0) {
                    statusTxt.setText("Enter a valid file name.");
                } else {
                    inputVideo = tempPath + ".mp4";
                    NoAudioVideo = tempPath + "NoAudio.mp4";
                    inputWav = tempPath + "Orig.wav";
                    outputWav = tempPath + "New.wav";
                    videoChoice = 0;
                    DeleteTemp();
                    alertDialog.dismiss();
                }
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputVideo = "";
                alertDialog.dismiss();
            }
        });
    }

    private void initVideo() {
        File root = Environment.getExternalStorageDirectory();
        String folderPath = root.getAbsolutePath() + "/VoiceSynchTemp/";
        inputVideo = folderPath + "input.mp4";
        NoAudioVideo = folderPath + "NoAudio.mp4";
        inputWav = folderPath + "Orig.wav";
        outputWav = folderPath + "New.wav";
        videoChoice = 0;
        DeleteTemp();
    }

    private void showNewNameAlert() {
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.save, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(v);
        final TextView statusTxt = (TextView) v.findViewById(R.id.statusTxt);
        final Button saveBtn = (Button) v.findViewById(R.id.saveBtn);
        final Button cancelBtn = (Button) v.findViewById(R.id.cancelBtn);
        final EditText filename = (EditText) v.findViewById(R.id.taalname);

        final AlertDialog alertDialog = builder.create();
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();

        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String fileText = filename.getText().toString();
                File root = Environment.getExternalStorageDirectory();
                String folderPath = root.getAbsolutePath() + "/VoiceSynch/";
                String tempPath = root.getAbsolutePath() + "/VoiceSynchTemp/";
                outputVideo = folderPath + fileText + ".mp4";
                File file = new File(outputVideo);

                if (file.exists()) {
                    statusTxt.setText("File already exists");
                } else if (fileText == null || fileText.length() == 0) {
                    statusTxt.setText("Enter a valid file name.");
                } else {
                    inputVideo = folderPath + SelectedFile + ".mp4";
                    NoAudioVideo = tempPath + SelectedFile + "NoAudio.mp4";
                    inputWav = tempPath + SelectedFile + "Orig.wav";
                    outputWav = tempPath + SelectedFile + "New.wav";
                    // videoChoice 1 marks an existing saved video as input; the recording path
                    // uses 0.
                    videoChoice = 1;
                    // DeleteTemp runs before extractWave, so the cleanup cannot remove anything
                    // the extraction writes to the temp folder.
                    DeleteTemp();
                    extractWave();
                    alertDialog.dismiss();
                }
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel clears both paths, so neither a half-set input nor a half-set output
                // remains.
                inputVideo = "";
                outputVideo = "";
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Deletes only entries directly inside the temp folder. A missing folder is a no-op, and
     * File.delete does not remove a non-empty subfolder.
     */
    public static void DeleteTemp() {
        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/VoiceSynchTemp");
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                new File(dir, children[i]).delete();
            }
        }
    }

    public void showSavedAlert() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.saved_record, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        final AlertDialog alertDialog = builder.create();
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(alertDialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        alertDialog.getWindow().setAttributes(lp);
        alertDialog.show();
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);

        SavedRecordsAdapter savedRecordsAdapter = new SavedRecordsAdapter();
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayout.VERTICAL, false));
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayout.VERTICAL));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(savedRecordsAdapter);
        recyclerView.invalidate();

        Button okButton = (Button) view.findViewById(R.id.okBtn);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    public void performFileSearch() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("video/mp4");
        // The chosen document comes back through onActivityResult with request code 42.
        startActivityForResult(intent, 42);
    }

    public void showSelectFileAlert() {
        updateFileList();

        View promptsView = LayoutInflater.from(getActivity()).inflate(R.layout.select_file, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(promptsView);
        final AlertDialog alertDialog = builder.create();

        final GridView fileGrid = (GridView) promptsView.findViewById(R.id.fileGrid);
        // The grid is limited to two thirds of the device height.
        LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(MainActivity.ImageWidth, MainActivity.deviceHeight * 2 / 3);
        fileGrid.setLayoutParams(parms);

        final SelectFileAdapter fileAdapter = new SelectFileAdapter(getActivity(), savedFileList);
        fileGrid.setAdapter(fileAdapter);

        fileGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                SelectedFile = savedFileList.get(position);
            }
        });

        alertDialog.show();
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);

        Button okBtn = (Button) promptsView.findViewById(R.id.okBtn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // SelectedFile is static and not reset here, so a choice from an earlier dialog
                // still counts.
                if (SelectedFile.equals("")) {
                    toast = Toast.makeText(getContext(), "No file selected", Toast.LENGTH_LONG);
                    if (toast != null) toast.show();
                    alertDialog.dismiss();
                } else {
                    showNewNameAlert();
                    alertDialog.dismiss();
                }
            }
        });
    }

    private void updateFileList() {
        savedFileList = new ArrayList<>();

        if (getFileNames() != null) {
            String[] fileNames = getFileNames();
            // Copies only the first fileCount names; fileCount must not exceed the array length. A
            // null result leaves the list empty.
            for (int index = 0; index < fileCount; index++) {
                savedFileList.add(fileNames[index]);
            }
        }
    }

    /**
     * All DSP state is static and unsynchronized, so the two FillBuffer methods share phases, filter
     * state and the accumulator and must not run at the same time.
     */

    /**
     * Returns null when the folder is missing. Otherwise the array keeps its full length and only
     * the first fileCount entries are valid names; they stay in sorted order because the sort runs
     * before compaction.
     */
    public String[] getFileNames() {
        fileCount = 0;
        File root = Environment.getExternalStorageDirectory();
        File fileDirectory = new File(root.getAbsolutePath() + "/VoiceSynch");
        String[] files = null;
        if (!fileDirectory.exists()) {
            return files;
        } else {
            files = fileDirectory.list();
            if (files == null) return files;
            if (files.length > 0)
                Arrays.sort(files);
            // compact the .mp4 names, without extension, to the front of the array
            for (int i = 0; i < files.length; i++) {
                String filename = files[i];
                if (filename.endsWith(".mp4")) {
                    // Cuts at the first dot, so "a.b.mp4" becomes "a".
                    int _dotPosition = filename.indexOf('.');
                    filename = filename.substring(0, _dotPosition);
                    files[fileCount] = filename;
                    fileCount++;
                }
            }
        }
        return files;
    }

    /**
     * Pitch-shifts the next 2048 samples of Buffer, starting at PlayedLength, with a phase vocoder
     * and writes them to buffer as stereo. opt selects the band scaling and tremolo shape.
     */
    public static void FillBufferVCoderUserPitchPlus(int opt) {
        int k, i, offset;
        float Fac1 = 1.0f, Fac2 = 2.f;
        int BinLimit = 1, UBin = 1, LBin = 1;
        float mult, PitchFac = 1f, VolFac = 1f, in_omega;
        int j, m, data, piNum;
        LeastCount = 1.0f / datanum;
        // init is a one-shot request: once set to 1 elsewhere, it clears the phase, filter and
        // position state here and is then set back to 0.
        if (init == 1) {
            for (i = 0; i < datanum3; i++) LastPhase[i] = 0;
            for (i = 0; i < datanum3; i++) SumPhase[i] = 0;
            Odata = 0;
            Odata2 = 0;
            Odata3 = 0;
            xOlder = xOld = 0;
            putptr = PlayedLength = 0;
            NoteNum = 0;
            TremPhase = 0.0f;
            Prevlen = 100;
            wavelen = 100;
            init = 0;
        }
        switch (opt) {
            case 0:
                PitchFac = 1f;
                LBin = 24;
                UBin = 33;
                Fac1 = 1.2f;
                Fac2 = 0.85f;
                BinLimit = datanum / 4;
                VolFac = 1.0f;
                break;
            case 1:
                PitchFac = 1.8f;
                BinLimit = datanum / 4;
                Fac1 = 0.8f;
                Fac2 = 0.8f;
                LBin = UBin = 33;
                VolFac = 1.0f;
                break;
            case 2:
                PitchFac = 1f;
                BinLimit = datanum / 4;
                Fac1 = 0.65f;
                Fac2 = 1.2f;
                LBin = UBin = 33;
                VolFac = 1.0f;
                break;
            default:
                break;
        }
        // keep the last pitch period that lies within the accepted range
        wavelen = Yin(PlayedLength);
        // This is an integer division, so a wavelen of 0 from Yin throws. A frequency rejected by
        // Limit reuses the last accepted period, which starts at 100 samples (160 Hz at 16000 Hz).
        if (Limit(SampleRate / wavelen)) Prevlen = wavelen;
        else wavelen = Prevlen;
        // The tremolo runs at half the detected pitch: a 100-sample period gives 80 Hz and an
        // increment of about 0.0314 rad per sample.
        float tremFreq = 0.5f * SampleRate / wavelen;
        addTremPhase = (float) (2 * Math.PI * tremFreq / SampleRate);
        offset = PlayedLength;
        osamp = 8;
        omega = (float) (2 * Math.PI / osamp);
        in_omega = 1 / omega;
        stepSize = datanum / osamp;
        phaseStep = (float) (2 * Math.PI * stepSize);
        // mult = 4/(8*512) = 1/1024. It absorbs the 1/N scaling the inverse transform does not
        // apply and the gain from eight overlapping Hamming-weighted frames.
        mult = 4.0f / (osamp * datanum);
        CurStep = 0;
        offset -= stepSize;
        FreqFactor = PitchFac;
        // 32 frames of 512 samples, 64 apart: this reads Buffer from PlayedLength to
        // PlayedLength+2495 and writes pSaveBuffer2[0..2495]. The 32 hops add up to exactly
        // OUT_BUFFER_SIZE (2048), so each call consumes and produces 2048 samples.
        for (j = 0; j < Rep * osamp; j++) {
            offset += stepSize;
            for (i = 0; i < datanum; i++) {
                dat[i] = Buffer[offset + i] * Hamm[i];
            }
            // forward FFT on the windowed frame
            for (i = 0; i < datanum; i++) {
                c2[i] = dat[ReOrder[i]];
                d2[i] = 0;
            }
            halfsize = 1;
            // In-place radix-2 butterflies, so datanum must be a power of two and the input must
            // already be permuted by ReOrder. The table index advances by 512/(2*halfsize): 256 at
            // the first stage and 1 at the last.
            while (halfsize < datanum) {
                Acur = 0;
                Astep = datanum / (halfsize * 2);
                phaseR = 1;
                phaseI = 0;
                fftStep = 0;
                while (fftStep < halfsize) {
                    for (i = fftStep; i < datanum; i += halfsize * 2) {
                        real = c2[i + halfsize];
                        img = d2[i + halfsize];
                        tempR = phaseR * real - phaseI * img;
                        tempI = phaseR * img + phaseI * real;
                        real = c2[i];
                        img = d2[i];
                        c2[i + halfsize] = real - tempR;
                        d2[i + halfsize] = img - tempI;
                        c2[i] = real + tempR;
                        d2[i] = img + tempI;
                    }
                    Acur += Astep;
                    Acur %= (datanum);
                    phaseR = Cosine[Acur];
                    phaseI = -Sine[Acur];

                    fftStep++;
                }
                halfsize *= 2;
            }
            // The upper half of e2/f2 stays zero, so the inverse transform works on a one-sided
            // spectrum; the factor 2 in mag restores the amplitude of the real part kept in c2.
            for (k = 0; k < datanum; k++) {
                e2[k] = 0;f2[k] = 0;
            }
            // analysis: magnitude and true frequency of each bin
            for (k = 1; k < datanum / 2; k++) {
                real = c2[k];
                img = d2[k];
                mag = (float) (2.0 * Math.sqrt(real * real + img * img));
                // sgn matters only when real is 0 and img is not; when img is 0 the phase is 0
                // whatever the sign of real.
                if (img > 0) sgn = 1.0f;
                else sgn = -1.0f;
                if (img == 0) phase = 0.0f;
                else if (real == 0)
                    phase = (float) (sgn * Math.PI / 2.0);
                else phase = (float) Math.atan2(img, real);
                // LastPhase holds each bin's phase from the previous frame, including the last
                // frame of the previous call; it is cleared only when init is 1.
                phaseDif = phase - LastPhase[k];
                LastPhase[k] = phase;
                phaseDif -= (double) k * omega;
                // Rounds the multiple of pi to an even integer away from zero, so the subtraction
                // below wraps the phase into about -pi..pi. For 3.5*pi, piNum goes from 3 to 4 and
                // the result is -0.5*pi; for 2.5*pi it stays 2 and gives 0.5*pi.
                piNum = (int) (phaseDif / Math.PI);
                if (piNum >= 0) piNum += piNum & 1;
                else piNum -= piNum & 1;
                phaseDif -= Math.PI * piNum;
                OrigMag[k] = mag;
                // The true frequency in bins is the bin index plus the wrapped deviation divided
                // by the expected per-hop advance omega = pi/4. Bin 10 with a deviation of pi/8
                // gives 10.5, and LeastCount (1/512) turns that into 10.5/512 cycles per sample.
                OrigFreq[k] = k + in_omega * phaseDif;
                OrigFreq[k] *= LeastCount;
            }
            // shift the bins, scaling the lower and upper bands separately
            Arrays.fill(NewMag, 0f);
            Arrays.fill(NewFreq, 0f);
            // BinLimit is 128 for opts 0 to 2. With LBin 24 and UBin 33, opt 0 drops bins 25..33,
            // while opts 1 and 2 split at 33 and drop nothing.
            for (k = 0; k < BinLimit; k++) {
                m = (int) (k * FreqFactor);
                // Both the target index and the shifted frequency must stay under BinLimit. When
                // two source bins hit the same target, the later one overwrites rather than adds.
                if ((m < BinLimit) && (OrigFreq[k] * FreqFactor < BinLimit)) {
                    if (k <= LBin) {
                        NewFreq[(int) (m * Fac1)] = OrigFreq[k] * FreqFactor * Fac1;
                        NewMag[(int) (m * Fac1)] = OrigMag[k];
                    } else if (k > UBin) {
                        NewFreq[(int) (m * Fac2)] = OrigFreq[k] * FreqFactor * Fac2;
                        NewMag[(int) (m * Fac2)] = OrigMag[k];
                    }
                }
            }
            // synthesis: accumulate phase from the new frequencies
            for (k = 0; k <= datanum / 2; k++) {
                mag = NewMag[k];
                AssignedFreq = NewFreq[k];
                // phaseStep is 2*pi*64, so a frequency in cycles per sample advances the phase by
                // one hop. For example, 10.5/512 gives 2.625*pi, which the wrap below reduces to
                // 0.625*pi. SumPhase persists across frames and calls, so successive hops stay
                // phase-continuous.
                phase = SumPhase[k] + AssignedFreq * phaseStep;
                piNum = (int) (phase / Math.PI);
                if (piNum >= 0) piNum += piNum & 1;
                else piNum -= piNum & 1;
                phase -= Math.PI * piNum;
                SumPhase[k] = phase;
                e2[k] = (float) (mag * Math.cos(phase));
                f2[k] = (float) (mag * Math.sin(phase));
            }
            // inverse FFT
            for (i = 0; i < datanum; i++) {
                c2[i] = e2[ReOrder[i]];
                d2[i] = f2[ReOrder[i]];
            }
            halfsize = 1;
            while (halfsize < datanum) {
                Acur = 0;
                Astep = datanum / (halfsize * 2);
                phaseR = 1;
                phaseI = 0;
                fftStep = 0;
                while (fftStep < halfsize) {
                    for (i = fftStep; i < datanum; i += halfsize * 2) {
                        real = c2[i + halfsize];
                        img = d2[i + halfsize];
                        tempR = phaseR * real - phaseI * img;
                        tempI = phaseR * img + phaseI * real;
                        real = c2[i];
                        img = d2[i];
                        c2[i + halfsize] = real - tempR;
                        d2[i + halfsize] = img - tempI;
                        c2[i] = real + tempR;
                        d2[i] = img + tempI;
                    }
                    Acur += Astep;
                    Acur %= (datanum);
                    phaseR = Cosine[Acur];
                    // The positive sine here, against the negated one in the forward pass, makes
                    // this the inverse transform.
                    phaseI = Sine[Acur];
                    fftStep++;
                }
                halfsize *= 2;
            }
            // overlap-add into the output accumulator
            for (i = 0; i < datanum; i++) {
                pSaveBuffer2[CurStep + i] += (int) ((c2[i] * Hamm[i]) * mult);
            }
            CurStep += stepSize;
        }
        // tremolo followed by a low-pass filter
        for (i = 0; i < OUT_BUFFER_SIZE; i++) {
            data = pSaveBuffer2[i];
            TremPhase += addTremPhase;
            if (TremPhase >= 2 * Math.PI) TremPhase -= 2 * Math.PI;
            // Gain ranges are 0.9..1.5 for opt 0, 0.8..1.0 for opt 1 and 0.4..1.0 for anything
            // else. The compound assignment truncates back to int.
            if (opt == 0)
                data *= (1.2 + 0.3 * Math.sin(TremPhase));
            else if (opt == 1) data *= (0.9 + 0.1 * Math.sin(TremPhase));
            else data *= (0.7 + 0.3 * Math.sin(TremPhase));
            // One-pole low-pass whose state Odata persists across calls, so the filter runs
            // continuously across block boundaries.
            data = (int) ((0.9 * Odata) + (0.1 * data));
            Odata = data;
            pSaveBuffer2[i] = data;
        }
        for (i = 0; i < OUT_BUFFER_SIZE; i++) {
            data = pSaveBuffer2[i];
            data = (int) (2 * Volume * VolFac * data);
            if (data > 32767) {
                data = 32767;
                Clippings++;
            }
            if (data < -32768) {
                data = -32768;
                Clippings++;
            }
            // Both channels get the same sample.
            buffer[2 * i + 1] = (short) data;
            buffer[2 * i] = (short) data;
        }
        PlayedLength += OUT_BUFFER_SIZE;
        // Slides the overlap tail (written up to index 2495) down to the start so the next call's
        // frames add onto it, then clears the upper half.
        for (i = 0; i < OUT_BUFFER_SIZE; i++) {
            pSaveBuffer2[i] = pSaveBuffer2[OUT_BUFFER_SIZE + i];
        }
        Arrays.fill(pSaveBuffer2, OUT_BUFFER_SIZE * 1, 2 * OUT_BUFFER_SIZE, 0);
    }

    public static int RMS(int offset) {
        int k, data;
        double power = 0.0;
        // Squares fit in int because 32768^2 = 2^30, and the sum accumulates in double. Reads
        // Buffer[offset..offset+511].
        for (k = 0; k < 512; ++k) {
            data = Buffer[offset + k];
            power += data * data;
        }
        int rms = (int) Math.sqrt(power / 512);
        return rms;
    }

    public void showSelectNoteAlert() {
        View promptsView = LayoutInflater.from(getActivity()).inflate(R.layout.notations, null);
        final AlertDialog.Builder alertDialogBuilder1 = new AlertDialog.Builder(getActivity());
        alertDialogBuilder1.setView(promptsView);
        final AlertDialog alertDialog = alertDialogBuilder1.create();
        // Reset on each open, so closing without a pick leaves the factor at 1.0.
        alertRoboPitchFac = 1.0f;
        GridView fileGrid = (GridView) promptsView.findViewById(R.id.notationGrid);
        LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(MainActivity.ImageWidth,
                MainActivity.deviceHeight / 5);
        fileGrid.setLayoutParams(parms);
        SelectNoteAdapter noteAdapter = new SelectNoteAdapter(getActivity(), MainActivity.NoteNames);
        fileGrid.setAdapter(noteAdapter);
        fileGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // one semitone per grid position
                alertRoboPitchFac = (float) Math.pow(2, position / 12.0);
            }
        });
        final WindowManager.LayoutParams wmlp = alertDialog.getWindow().getAttributes();
        wmlp.y = MainActivity.ImageHeight * 3 / 4;
        alertDialog.show();
        // Not cancelable, so only the OK button closes the dialog.
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        Button okBtn = (Button) promptsView.findViewById(R.id.okBtn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Same pipeline with one uniform pitch factor over bins 0..255. With PitchFac above 1, source
     * bins whose target would reach 256 or more are dropped.
     */
    public static void FillBufferVCoderSelect(float PitchFac) {
        int k, i, offset;
        float mult, in_omega;
        int j, m, data, piNum;
        LeastCount = 1.0f / datanum;
        // Here init resets only putptr, so LastPhase, SumPhase and Odata carry over from whichever
        // method ran last.
        if (init == 1) {
            putptr = 0;
            init = 0;
        }
        offset = PlayedLength;
        osamp = 8;
        omega = (float) (2 * Math.PI / osamp);
        in_omega = 1 / omega;
        stepSize = datanum / osamp;
        phaseStep = (float) (2 * Math.PI * stepSize);
        mult = 4.0f / (osamp * datanum);
        CurStep = 0;
        offset -= stepSize;
        FreqFactor = PitchFac;
        for (j = 0; j < Rep * osamp; j++) {
            offset += stepSize;
            for (i = 0; i < datanum; i++) {
                dat[i] = Buffer[offset + i] * Hamm[i];
            }
            // forward FFT on the windowed frame
            for (i = 0; i < datanum; i++) {
                c2[i] = dat[ReOrder[i]];
                d2[i] = 0;
            }
            halfsize = 1;
            while (halfsize < datanum) {
                Acur = 0;
                Astep = datanum / (halfsize * 2);
                phaseR = 1;
                phaseI = 0;
                fftStep = 0;
                while (fftStep < halfsize) {
                    for (i = fftStep; i < datanum; i += halfsize * 2) {
                        real = c2[i + halfsize];
                        img = d2[i + halfsize];
                        tempR = phaseR * real - phaseI * img;
                        tempI = phaseR * img + phaseI * real;
                        real = c2[i];
                        img = d2[i];
                        c2[i + halfsize] = real - tempR;
                        d2[i + halfsize] = img - tempI;
                        c2[i] = real + tempR;
                        d2[i] = img + tempI;
                    }
                    Acur += Astep;
                    Acur %= (datanum);
                    phaseR = Cosine[Acur];
                    phaseI = -Sine[Acur];
                    fftStep++;
                }
                halfsize *= 2;
            }
            for (k = 0; k < datanum; k++) {
                e2[k] = 0;f2[k] = 0;
            }
            // analysis: magnitude and true frequency of each bin
            for (k = 1; k < datanum / 2; k++) {
                real = c2[k];
                img = d2[k];
                mag = (float) (2.0 * Math.sqrt(real * real + img * img));
                if (img > 0) sgn = 1.0f;
                else sgn = -1.0f;
                if (img == 0) phase = 0.0f;
                else if (real == 0)
                    phase = (float) (sgn * Math.PI / 2.0);
                else phase = (float) Math.atan2(img, real);
                phaseDif = phase - LastPhase[k];
                LastPhase[k] = phase;
                phaseDif -= (double) k * omega;
                piNum = (int) (phaseDif / Math.PI);
                if (piNum >= 0) piNum += piNum & 1;
                else piNum -= piNum & 1;
                phaseDif -= Math.PI * piNum;
                OrigMag[k] = mag;
                OrigFreq[k] = k + in_omega * phaseDif;
                OrigFreq[k] *= LeastCount;
            }
            // shift every bin by the pitch factor
            Arrays.fill(NewMag, 0f);
            Arrays.fill(NewFreq, 0f);
            for (k = 0; k < datanum / 2; k++) {
                m = (int) (k * FreqFactor);
                // When two source bins land on the same target, their magnitudes add but the
                // frequency is the later bin's.
                if ((m < (datanum / 2)) && (OrigFreq[k] * FreqFactor < (datanum / 2))) {
                    NewFreq[m] = OrigFreq[k] * FreqFactor;
                    NewMag[m] += OrigMag[k];
                }
            }
            // synthesis: accumulate phase from the new frequencies
            for (k = 0; k <= datanum / 2; k++) {
                mag = NewMag[k];
                AssignedFreq = NewFreq[k];
                phase = SumPhase[k] + AssignedFreq * phaseStep;
                piNum = (int) (phase / Math.PI);
                if (piNum >= 0) piNum += piNum & 1;
                else piNum -= piNum & 1;
                phase -= Math.PI * piNum;
                SumPhase[k] = phase;
                e2[k] = (float) (mag * Math.cos(phase));
                f2[k] = (float) (mag * Math.sin(phase));
            }
            // inverse FFT
            for (i = 0; i < datanum; i++) {
                c2[i] = e2[ReOrder[i]];
                d2[i] = f2[ReOrder[i]];
            }
            halfsize = 1;
            while (halfsize < datanum) {
                Acur = 0;
                Astep = datanum / (halfsize * 2);
                phaseR = 1;
                phaseI = 0;
                fftStep = 0;
                while (fftStep < halfsize) {
                    for (i = fftStep; i < datanum; i += halfsize * 2) {
                        real = c2[i + halfsize];
                        img = d2[i + halfsize];
                        tempR = phaseR * real - phaseI * img;
                        tempI = phaseR * img + phaseI * real;
                        real = c2[i];
                        img = d2[i];
                        c2[i + halfsize] = real - tempR;
                        d2[i + halfsize] = img - tempI;
                        c2[i] = real + tempR;
                        d2[i] = img + tempI;
                    }
                    Acur += Astep;
                    Acur %= (datanum);
                    phaseR = Cosine[Acur];
                    phaseI = Sine[Acur];
                    fftStep++;
                }
                halfsize *= 2;
            }
            // overlap-add into the output accumulator
            for (i = 0; i < datanum; i++) {
                pSaveBuffer2[CurStep + i] += (int) ((c2[i] * Hamm[i]) * mult);
            }
            CurStep += stepSize;
        }
        // low-pass filter
        for (i = 0; i < OUT_BUFFER_SIZE; i++) {
            data = pSaveBuffer2[i];
            data = (int) ((0.8 * Odata) + (0.2 * data));
            Odata = data;
            pSaveBuffer2[i] = data;
        }
        for (i = 0; i < OUT_BUFFER_SIZE; i++) {
            data = pSaveBuffer2[i];
            data *= Volume;
            if (data > 32767) {
                data = 32767;
                Clippings++;
            }
            if (data < -32768) {
                data = -32768;
                Clippings++;
            }
            buffer[2 * i + 1] = (short) (data);
            buffer[2 * i] = (short) (data);
        }
        PlayedLength += OUT_BUFFER_SIZE;
        for (i = 0; i < OUT_BUFFER_SIZE; i++) {
            pSaveBuffer2[i] = pSaveBuffer2[OUT_BUFFER_SIZE + i];
        }
        Arrays.fill(pSaveBuffer2, OUT_BUFFER_SIZE * 1, 2 * OUT_BUFFER_SIZE, 0);
    }
    /**
		   * Holds OUT_BUFFER_SIZE2*2 shorts, 4096 at the default 2048, and every write sends
		   * exactly that many, so resize the array and the write count together.
		   */
    static short[] buffer2 = new short[OUT_BUFFER_SIZE2 * 2];
    // Swara Mandal Data
    static short[] Swara = new short[5000];
    static double[] damper = new double[13];
    static double dampfac = 1;

    public static void FillBufferBassBoost() {
        double A,beta,omega,sn,cs,gain;
        double b0,b1,b2,a0,a1,a2;
        double Fc = 100;
        double Q = 1;
        double gain_dB = 12;

        // Low-shelf boost of 12 dB below 100 Hz: A = 10^(12/40) ≈ 1.995 and omega = 2π·100/16000 ≈
        // 0.0393.
        A = Math.exp(Math.log(10.0)*gain_dB/40);

        omega = 2*Math.PI*Fc/SampleRate;
        sn = Math.sin(omega);
        cs = Math.cos(omega);
        beta = Math.sqrt((A*A + 1)/Q - Math.pow(A - 1, 2));
        gain = 0.75;

        b0 =  A*( (A+1) - (A-1)*cs + beta*sn );
        b1 =  2*A*( (A-1) - (A+1)*cs   );
        b2 =  A*( (A+1) - (A-1)*cs - beta*sn );
        a0 =  (A+1) + (A-1)*cs + beta*sn;
        a1 =  -2*( (A-1) + (A+1)*cs   );
        a2 =  (A+1) + (A-1)*cs - beta*sn;

        // Clearing init here means a later FillBufferCustomLorriTro call no longer sees init ==
        // 1 and skips its reset.
        if (init == 1) {
            init = 0;
        }
        int data;
        for (int i = 0; i < OUT_BUFFER_SIZE; i++) {
            // Reads OUT_BUFFER_SIZE samples starting at PlayedLength, so PlayedLength + 2048 must
            // stay within the 1200000-sample Buffer or this throws.
            data = Buffer[PlayedLength + i];
            data = (int) ((b0 * data + b1 * xOld + b2 * xOlder - a1 * Odata - a2 * Odata2) / a0);
            xOlder = xOld;
            // The filter history keeps the raw input samples here and the filtered outputs in
            // Odata and Odata2. All four persist across calls, so consecutive blocks join without
            // a jump.
            xOld = Buffer[PlayedLength + i];
            Odata2 = Odata;
            Odata = data;
            pSaveBuffer2[i] = data;
        }
        for (int i = 0; i < OUT_BUFFER_SIZE; i++) {
            data = pSaveBuffer2[i];
            data = (int) (gain * Volume * data);
            // Clamp before the short cast, which would otherwise wrap a loud sample to the
            // opposite sign.
            if (data > +32767)
            {
                data = +32767;
                Clippings++;
            }
            if (data < -32768)
            {
                data = -32768;
                Clippings++;
            }
            // Interleaved stereo: the same sample goes to both channels, so buffer holds 2 *
            // OUT_BUFFER_SIZE shorts.
            buffer[2 * i + 1] = buffer[2 * i] = (short) data;
        }
        PlayedLength = PlayedLength + OUT_BUFFER_SIZE;
    }

    static public class SMandal {
        static short[] echoSwaraMandal = new short[200000];
        static float dampCoeff;
        /**
         * Evaluated once at class load, so a later change to SampleRate does not update it.
         */
        static float StdFac = 8192 * (57556.4f / SampleRate);
        static float RevFlt = 0.9f;
        static float DampCoeff = 0.7f;
        static int[] revold = new int[8];
        static float rev_flt;
        static float freqFac = 1.0f;
        static byte StrikeCount = 0;
        static byte SwaraMandal = 1;
        static short LorriTroVolume = 5;
        static byte Reverb = 100;
        static int NumNotes;
        static int SwarInterval = 3000;
        static int NoteCount;
        static int beatnum, TotalCount;
        static int POLY = 25;
        static int[] freqSwara = new int[POLY];
        static short[][] ptrSwara = new short[POLY][];
        static int[] ptrs = new int[POLY];
        static int[] remSwara = new int[POLY];
        static int dataSwara, Odata, NoteNum, dataL, dataR;
        static int NoteLength, ReleasePoint, revdata, tempdata;
        static int putptr, RevLength = 1200;
        static int RepeatInterval = 100000;
        static int pos;
        static short CentsLorriTro;
        static int count;
        static int[] Duration = new int[POLY];
        static byte[] Note = new byte[POLY];
        static boolean[] LorriTroNote = {true, true, false, false, true, false, false, true, false, true, false, false, true, true, false, false, true, false, false, true, false, true, false, false, true};

        public static void FillBufferCustomLorriTro()
        {
            int Level = LorriTroVolume;
            int Master = Level;
            if (init == 1) {
                beatnum = 0;
                TotalCount = 0;
                Odata = 0;
                for (int i = 0; i < 8; i++) {
                    revold[i] = 0;
                }
                for (int i = 0; i < 13; i++) {
                    ptrSwara[i] = null;
                    // Only the first 13 voices are reset. 2048 starts the 4096-based phase
                    // accumulator halfway.
                    remSwara[i] = 2048;
                    ptrs[i] = 0;
                }
                putptr=0;
                Arrays.fill(echoSwaraMandal,(short)0);
                init = 0;
            }
            for (int i = 0; i < OUT_BUFFER_SIZE2; i++) {
                dataSwara = 0;
                for (int j = 0; j < 13; j++) {

                    // This must run before the read below. The advance loop can push ptrs past the
                    // end of guitar, and this check drops the voice before guitar[ptrs[j]] is
                    // read.
                    if (ptrs[j] >= 480000) {
                        ptrSwara[j] = null;
                        freqSwara[j] = 0;
                    }
                    if ((ptrSwara[j] != null) && MainActivity.live[j]) {
                        // damper decays only while the voice is live; with dampfac = 1 it stays
                        // constant.
                        damper[j] *= dampfac;
                        dataSwara += damper[j] * guitar[ptrs[j]];
                    }
                }
                // With LorriTroVolume 5 the mix is scaled by 0.05 times volFacHarp.
                dataSwara = (int) (dataSwara * (Master / 100.0 * MainActivity.volFacHarp));
                // Now create Echo Effect for dataSwara

                dataSwara=(int)(0.95*Odata + 0.05*dataSwara);
                Odata=dataSwara;
                // The echo line stores the smoothed signal before reverb is added, so the taps
                // read dry samples and there is no feedback.
                echoSwaraMandal[putptr] = (short) (dataSwara);
                tempdata = 0;
                dampCoeff = 1;

                rev_flt = RevFlt;
                // Five taps sit 1200, 2400 … 6000 samples back (75 to 375 ms at 16 kHz). Each is
                // weighted by 0.7^j and by Reverb/128 ≈ 0.78, then smoothed with a coefficient
                // rising from 0.91 to 0.95.
                for (int j = 1; j <= 5; j++) {
                    dampCoeff = dampCoeff * DampCoeff;
                    rev_flt += 0.01f;
                    pos = (putptr - j * RevLength);
                    // One addition is enough because the deepest tap, 6000 samples, is far below
                    // the 200000 ring size.
                    if (pos < 0) { pos += 200000; }

                    revdata = (int) ((Reverb / 128f) * dampCoeff * echoSwaraMandal[pos]);
                    tempdata += ((rev_flt) * revold[j]) + ((1 - rev_flt) * revdata);
                    revold[j] = revdata;
                }
                dataSwara += tempdata;
                if (dataSwara > 32767) {
                    Clippings++;
                    dataSwara = 32767;
                } else if (dataSwara < -32768) {
                    Clippings++;
                    dataSwara = -32768;
                }
                buffer2[2 * i + 1] = buffer2[2 * i] = (short) (dataSwara);
                for (int j = 0; j < 13; j++) {
                    if ((ptrSwara[j] != null) && MainActivity.live[j]) {
                        // Fixed-point step of 2 * freqSwara per output sample, moving one guitar
                        // sample per 4096. A freqSwara of 2048 plays at the stored pitch; 4096
                        // plays an octave up.
                        remSwara[j] += 2 * freqSwara[j];
                        while (remSwara[j] >= 4096) {
                            remSwara[j] -= 4096;
                            ptrs[j]++;
                        }
                    }
                }
                putptr++;
                if (putptr >= 200000) { putptr = 0; }
                TotalCount++;
            }
        }
    }

    static public class Guitar {
        static int Instrument = 0;
        static byte TouchCount = 1;
        static boolean Silence = true;
        static byte Matra = 16;
        static float FilterLeft;
        static float FilterRight;
        static short[] echoSwara = new short[200000];
        static short Counter;
        static byte rVol, lVol;
        static float TremFreq;
        static float TremPhase;
        static float VibFreq;
        static float VibAmp;
        static float VibPhase;
        static float AddVibPhase;
        static float AddTremPhase;
        static float freqFac;
        static int NoteSNo;
        static byte NoteMax;
        static int NoteCount;
        static int Remainder, Rem, atk, dec;
        static float sust;
        static short tickCount;
        static float divFac;
        static int iTickCount;
        static int i, j, releasePoint, value, TotalCount;
        static int LoopSize, TotalCountG;
    /**
         * All state, including the loop counters i and j, is static and shared, so the two fill
         * methods must not run at the same time. One init flag resets whichever method runs next.
         */
    static int offset, dataSwara, OdataSwara;
        static byte nextState;
        static byte WaveShape;
        static short Error;
        static int Count, SampSize;
        static short BeatCount;
        static int NoteLength, beatnum, totalCount, putptrSwara, pos, revdata, tempdata;
    /*Sample table of the current instrument*/
    static short[] Start;
        static float dampCoeff, decayFac, rev_flt;
        static int[] attack = {1000, 3000, 3000, 1000, 3000, 4000, 3000,
                0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        static int[] decay = {2000, 6000, 6000, 80000, 6000, 8000, 6000,
                0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        static float[] sustain = {0.90f, 0.3f, 0.3f, 0.0f, 0.3f, 0.3f, 0.3f,
                0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f,
                0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f,
                0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
        static float[] VibFrequency = {0.0f, 5.0f, 5.0f, 0.0f, 5.0f, 5.0f, 0.0f,
                0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f,
                0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 5.0f, 5.0f, 5.0f,
                5.0f, 5.0f, 5.0f, 5.0f, 5.0f, 0.0f, 0.0f, 0.0f, 0.0f};
        static float[] VibAmplitude = {0.0f, 1.0f, 1.0f, 0.0f, 1.0f, 1.0f, 0.0f,
                0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f,
                0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f,
                1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f};
        static byte[] VibRise = {0, 6, 6, 0, 30, 30, 6,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                6, 6, 6, 6, 6, 6, 6, 6, 0, 0, 0, 0};
        static int VibR;
        static float[] TremoloFrequency = {5.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 7.0f,
                0.0f, 5.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f,
                0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f,
                0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
        static float[] DivFac = {1.0f, 1.0f, 2.0f, 1.0f, 2.0f, 1.0f, 1.0f,
                1.0f, 1.0f, 8.0f, 2.0f, 2.0f, 2.0f, 2.0f, 4.0f,
                2.0f, 2.0f, 2.0f, 2.0f, 2.0f, 2.0f, 2.0f, 2.0f, 2.0f, 1.0f,
                1.0f, 2.0f, 1.0f, 1.0f, 0.5f, 2.0f, 0.5f, 1.0f, 1.0f, 1.0f, 1.0f};
        static byte poly = 8;
        static int[] decayLength = new int[8];
        static int[] ptrSwara = new int[8];
        static int[] freqSwara = new int[8];
    /*Swara frequency with vibrato applied*/
    static int[] freq_temp = new int[8];
        static int[] remSwara = new int[8];
    /*Instrument for synthesis and previous note synth*/
    static byte Inst = 0;
        static byte oldInst = 0;
        static int[] revold = new int[10];
        static float[] Fract = {0.25f, 0.25f, 0.25f, 0.25f, 0.25f, 0.25f, 0.125f, 0.125f};
    /**
         * These three shadow the outer class fields of the same names, so unqualified uses inside
         * Guitar see 1200, 0.7 and 0.95, not 8000, 70 and 90. The same holds for offset, Error,
         * TremPhase and VibPhase.
         */
    static float RevFlt = 0.95f;
        static float DampCoeff = 0.7f;
    /*for Reverb*/
    static int RevLength = 1200;
        static int FractBpm = 0;
        static byte Notes[];
        static byte NoteDurn[];
        static int MaxBpm = 735;
        static int Bpm = 120;
        /**
         * Integer division: 16000 / 360 = 44.
         */
    /**
         * This gives samples per tick and is computed once, when Guitar is initialised, from the
         * outer SampleRate. It must fit in a short, because tickCount is a short.
         */
    static int iTempo = SampleRate / (Bpm * 3);
    /**
         * Evaluated once when Guitar is initialised, so a later change to Bpm does not change the
         * tick length. This is the number of samples per tick.
         */
    static int iTempoSynth = SampleRate / (Bpm * 3);
        static short BeatLen = 180;
        static int MaxFineTempo = 180;
        static int FineTempo = 0;
        static double temp[] = {1, (16.0 / 15.0), (9.0 / 8.0), (6.0 / 5.0), (5.0 / 4.0), (4.0 / 3.0), (45.0 / 32.0), (3.0 / 2.0), (8.0 / 5.0), (5.0 / 3.0), (9.0 / 5.0), (15.0 / 8.0)};

        public static void FillSwara() {
            short k;
            double[][] a = {{2, 1.6, 0.8, 0.2, 0, 0, 0, 0, 0, 0},
                    {2, 1.5, 0.15, 0.05, 0, 0, 0, 0, 0, 0},
                    {2, 0, 2, 0, 1, 0, 0.5, 0, 0, 0},
                    {4, 0, 0, 2, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0,0},
                    {1,2,3,4,8,1,1,0,0,0},
                    {4,1.6,1.4,1.2,1,0.8,0,0.4,0,0,0},
                    {4,1.6,1.4,1.2,1,0.8,0,0.4,0,0,0}};
            float[] mult = {1, 1, 1, 1, 0.25f, 1, 2};
            short InstNum;
            short n;
            short amp = 4000;
            // 220 * w ≈ 6.28, so with mult 1 each 220-sample table holds about one cycle of the
            // fundamental.
            float w = (float) 0.028545454;

            // Seven 220-sample tables go into Swara at InstNum * 220. Only the first 10
            // coefficients of each row are read.
            for (InstNum = 0; InstNum < 7; InstNum++) {
                for (n = 0; n < 220; n++) {
                    short data = 0;
                    for (k = 0; k < 10; k++) {
                        data += amp * a[InstNum][k] * Math.sin((k + 1) * n * w * mult[InstNum] + 0.1 * k);
                    }
                    Swara[InstNum * 220 + n] = data;
                }
            }
        }

        /**
         * Builds the 480000-sample guitar note. FillSwara must run first, since this reads Swara.
         */
        public static void Plucked() {
            int k = 0;
            int length = 480000;
            // This local Buffer hides the outer 1200000-sample Buffer.
            short Buffer[] = new short[2500];
            int sum = 0;
            int numsamp = 440;
            float atk = 1000.0f;
            float hld = 2000.0f;
            float dec = 2500.0f;
            float sust = 0.9f;
            float Tl = 1.0f;
            float flt = 0.5f;
            int fltrep = 1;
            int data;
            // 440 samples starting at index 880 span the tables of instruments 4 and 5.
            for (int i = 0; i < numsamp; i++) {
                Buffer[i] = Swara[i + 4 * 220];
            }
            int p = 0;
            while (sum < length) {
                for (int i = 0; i < numsamp; i++) {
                    data = Buffer[i];
                    // The filtered sample is written back, so each pass over the 440-sample loop
                    // is duller than the last. p carries over the pass boundary.
                    if((k % fltrep) == 0) { // Low Pass Filter
                        data = (int) ((p) * flt + (1 - flt) * data);
                    }
                    Buffer[i] = (short) data;
                    p = data;
                    // Envelope: ramp up to sample 1000, hold to 2000, fall to sust by 2500, then
                    // hold at 0.9.
                    if (sum < atk) {
                        data = (int) (data * (sum * Tl / atk));
                    } else if (sum < hld) {
                        data = (int) (data * Tl);
                    } else if (sum < dec) {
                        data = (int) (data * (Tl - (Tl - sust) * (sum - hld) / (dec - hld)));
                    } else {
                        // The last 10% fades linearly. At sum = 432000 the factor is 10 * 0.9 *
                        // 0.1 = 0.9, matching sust, and it reaches 0 at the end.
                        if (sum > 0.9 * length){   data = (int) (data * (10*sust * (length - sum) / (float) length));}
                        else {data = (int)(data*sust);}
                    }
                    data = Math.min(32767, Math.max(-32768, data));
                    guitar[sum] = (short)data;

                    sum++;
                    // Stops mid-pass once guitar is full.
                    if (sum == length) break;
                }
                k++;
            }
        }

        /**
         * This fills buffer2 with OUT_BUFFER_SIZE2 stereo frames of the live sound, mixing
         * TouchCount voices of the current instrument. When init is 1, it first reloads the
         * instrument settings and clears the echo ring.
         */
        public static void FillBufferLahara() {
            if (init == 1) {
                Silence = true;
                TouchCount = 1;
                totalCount = 0;
                decayFac = 1.0F;
                // Inst is a byte, so Instrument values above 127 wrap to negative.
                Inst = ((byte) Instrument);
                sust = sustain[Inst];
                atk = attack[Inst];
                dec = decay[Inst];
                VibPhase = 0.0F;
                VibFreq = VibFrequency[Inst];
                AddVibPhase = (float) (2 * Math.PI * VibFreq / SampleRate);
                VibAmp = VibAmplitude[Inst];
                TremPhase = 0.0F;
                TremFreq = TremoloFrequency[Inst];
                AddTremPhase = (float) (2 * Math.PI * TremFreq / SampleRate);
                VibR = VibRise[Inst] * 1000;
                divFac = DivFac[Inst];

                // Values outside 0 to 31 match no case and keep Start and its bounds from the
                // previous instrument.
                switch (Inst) {
                    case 7:
                    case 8:
                        Start = guitar;
                        offset = 0;
                        SampSize = 480000;
                        LoopSize = 440;
                        break;

                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        Start = Swara;
                        // Instruments 0 to 6 each own a 220-sample block of Swara, covering
                        // entries 0 to 1539, and loop it whole.
                        offset = Inst * 220;
                        SampSize = 220;
                        LoopSize = 220;
                        break;

                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                        //Looping for Animals
                        Start = Animals[(int) (Inst - 9)];
                        offset = 22;
                        SampSize =  Size[(int) (Inst - 9)] - 22;
                        LoopSize = Size[(int) (Inst - 9)] - 22;
                        break;

                    case 24:
                    case 25:
                    case 26:
                    case 27:
                    case 28:
                    case 29:
                    case 30:
                    case 31:
                        //Looping for FM Synthesized sounds
                        Start = FmSynth;
                        // Each of the eight FM sounds takes 10000 samples of FmSynth, covering
                        // entries 0 to 79999.
                        offset = (Inst - 24) * 10000;
                        SampSize = 10000;
                        LoopSize = 220;
                        break;


                }

                ptrSwara[0] = 0;
                // The phase fraction starts at 2048, half of 4096, so the first pointer step comes
                // after half a step of phase.
                remSwara[0] = 2048;
                freqSwara[0] = (int) (StdFac * ScaleFreq[(0)] * MainActivity.transposeFacSynth);

                // Clearing the ring keeps the previous sound's reverb tail out of the new one.
                Arrays.fill(echoSwara, (short) 0);
                putptrSwara = 0;
                MainActivity.NumMarks = 0;
                init = 0;
            }

            for (i = 0; i < OUT_BUFFER_SIZE2; i++) {
                dataSwara = 0;
                // With Silence set, no sample is read, but the filter and reverb below still run
                // on zeros, so their tails fade out instead of cutting off.
                if (!Silence)
                    for (j = 0; j < TouchCount; j++) {
                        dataSwara = dataSwara + Start[offset + ptrSwara[j]];           //Add to the existing sample
                    }

                if (TremFreq != 0) {
                    TremPhase = TremPhase + AddTremPhase;
                    if (TremPhase >= 2 * Math.PI) TremPhase = (float) (TremPhase - 2 * Math.PI);
                    // The tremolo gain swings between 0.6 and 1.0.
                    dataSwara = (int) (dataSwara * (0.8 + 0.2 * Math.sin(TremPhase)));
                }

                // The envelope rises linearly from 0 to full over atk samples, falls linearly to
                // sust by sample dec, then holds at sust. For example, atk 3000 and dec 6000 reach
                // full gain at 0.1875 s and sust at 0.375 s. An atk of 0, as in attack entries 7
                // onward, bypasses the envelope. If dec is not above atk, the middle branch is
                // skipped and nothing divides by zero.
                if (atk != 0) {
                    if (totalCount < atk) {
                        dataSwara = (int) (dataSwara * (1.0 * totalCount / atk));
                    } else if (totalCount < dec) {
                        dataSwara = (int) (dataSwara * (1.0 - ((1.0 - sust) * (totalCount - atk) / (dec - atk))));
                    } else {
                        dataSwara = (int) (dataSwara * sust);
                    }
                }

                // This one-pole low-pass computes y = 0.1x + 0.9 times the previous output.
                dataSwara = (int) (0.1 * dataSwara + 0.9 * OdataSwara);   //For low pass filter
                OdataSwara = dataSwara;

                if (VibFreq != 0) {
                    // Vibrato starts 12000 samples (0.75 s) into the note, and its depth grows
                    // linearly over VibR samples up to VibAmp percent. With VibR at 0 this branch
                    // is never taken, which avoids dividing by zero. At exactly VibR + 12000 the
                    // else branch leaves the pitch unmodulated for one sample.
                    if ((totalCount > 12000) && (totalCount < (VibR + 12000))) {
                        VibPhase = VibPhase + AddVibPhase;
                        if (VibPhase >= 2 * Math.PI)
                            VibPhase = (float) (VibPhase - 2 * Math.PI);
                        freq_temp[0] = (int) (freqSwara[0] * (1 + 0.01 * VibAmp * ((totalCount - 12000) * 1.0 / VibR) * Math.sin(VibPhase)));

                    } else if (totalCount > (VibR + 12000)) {
                        VibPhase = VibPhase + AddVibPhase;
                        if (VibPhase >= 2 * Math.PI)
                            VibPhase = (float) (VibPhase - 2 * Math.PI);
                        freq_temp[0] = (int) (freqSwara[0] * (1 + 0.01F * VibAmp * Math.sin(VibPhase)));

                    } else {
                        freq_temp[0] = freqSwara[0];
                    }
                } else {
                    freq_temp[0] = freqSwara[0];
                }

                // The scaled value is also what is stored, as a short, in the echo ring.
                dataSwara = (int) (0.25 * dataSwara * MainActivity.volFacSynth);

                //For Reverb
                echoSwara[putptrSwara] = (short) (dataSwara);
                tempdata = 0;
                dampCoeff = 1.0F;
                rev_flt = RevFlt;

                // Five echo taps sit j * RevLength samples back, from 1200 to 6000 samples (75 ms
                // to 375 ms at 16000 Hz). Tap gains fall as 0.7, 0.49, 0.343, 0.240 and 0.168,
                // scaled by reverbSynth / 128. Each tap is smoothed by a one-pole filter whose
                // weight rises from 0.96 to about 1.0, so later echoes are duller and the last
                // barely changes from sample to sample.
                for (j = 1; j <= 5; j++) {
                    dampCoeff = dampCoeff * DampCoeff;
                    rev_flt = rev_flt + 0.01F;
                    pos = (putptrSwara - j * RevLength);
                    // The echo ring holds 200000 samples, so one add is enough only while 5 *
                    // RevLength stays below 200000.
                    if (pos < 0) pos = (int) (pos + 200000);
                    revdata = (int) ((MainActivity.reverbSynth / 128.0F) * dampCoeff * echoSwara[pos]);
                    tempdata = (int) (tempdata + ((1.0F - rev_flt) * revdata + rev_flt * revold[j]));
                    revold[j] = revdata;
                }

                dataSwara = (int) (dataSwara + tempdata);

                //If Animals are playing, then increase the volume
                if ((Inst > 8) && (Inst < 24)) dataSwara = (int) (dataSwara * 2);

                //Clipping
                if (dataSwara > 32767) {
                    // Clippings counts every sample clamped to the 16-bit range, in either
                    // direction.
                    Clippings++;
                    dataSwara = 32767;
                }

                if (dataSwara < -32768) {
                    Clippings++;
                    dataSwara = -32768;
                }


                //Send the Data
                buffer2[(int) (i * 2)] = (short) (dataSwara);
                buffer2[(int) (i * 2 + 1)] = (short) (dataSwara);

                //Increase the Pointers
                if (!Silence)
                    for (j = 0; j < TouchCount; j++) {
                        if (j == 0) {
                            // Only voice 0 uses the vibrato-adjusted frequency; other voices step
                            // at their plain freqSwara.
                            remSwara[j] = (int) (remSwara[j] + freq_temp[0] * 1.0 / divFac);
                        } else {
                            remSwara[j] = (int) (remSwara[j] + freqSwara[j] * 1.0 / divFac);
                        }
                        // remSwara is a fixed-point phase in 1/4096ths of a sample, and each whole
                        // 4096 moves the read pointer on by one. When freq/divFac equals 4096 the
                        // sample plays at its recorded speed; at 8192 every other sample is
                        // skipped and the pitch doubles.
                        while (remSwara[j] >= 4096) {
                            remSwara[j] = remSwara[j] - 4096;
                            ptrSwara[j] = (int) (ptrSwara[j] + 1);

                            // Wrapping subtracts LoopSize, not SampSize, so a sample plays through
                            // once and then repeats only its last LoopSize entries. For the guitar
                            // that is entries 479560 to 479999, and for FM sounds the last 220 of
                            // each 10000 block. The pointer therefore stays below SampSize, which
                            // keeps Start[offset + ptr] in bounds.
                            if (ptrSwara[j] >= SampSize) {
                                ptrSwara[j] = (int) (ptrSwara[j] - LoopSize);
                            }
                        }
                    }

                totalCount++;

                putptrSwara = (int) (putptrSwara + 1);
                if (putptrSwara >= 200000) putptrSwara = 0;

            }
        }


        /**
         * This plays the stored cells in turn. Each cell is a three-voice chord lasting BeatLen *
         * Duration ticks, and the sequence wraps at MaxCells.
         */
        public static void FillBufferSynth() {

            if (init == 1) {
                beatnum = 0;
                totalCount = 0;
                tickCount = (short) (iTempo);
                OdataSwara = 0;
                NoteSNo = 0;
                decayFac = 1.0F;

                Inst = ((byte) Instrument);
                sust = sustain[Inst];
                atk = attack[Inst];
                dec = decay[Inst];
                VibPhase = 0.0F;
                VibFreq = VibFrequency[Inst];
                AddVibPhase = (float) (2 * Math.PI * VibFreq / SampleRate);
                VibAmp = VibAmplitude[Inst];
                TremPhase = 0.0F;
                TremFreq = TremoloFrequency[Inst];
                AddTremPhase = (float) (2 * Math.PI * TremFreq / SampleRate);
                VibR = VibRise[Inst] * 1000;
                divFac = DivFac[Inst];

                switch (Inst) {
                    case 7:
                    case 8:
                        Start = guitar;
                        offset = 0;
                        SampSize = 480000;
                        LoopSize = 440;
                        break;

                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        Start = Swara;
                        offset = Inst * 220;
                        SampSize = 220;
                        LoopSize = 220;
                        break;

                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                        //Looping for Animals
                        Start = Animals[(int) (Inst - 9)];
                        offset = 22;
                        SampSize =  Size[(int) (Inst - 9)] - 22;
                        LoopSize = Size[(int) (Inst - 9)] - 22;
                        break;

                    case 24:
                    case 25:
                    case 26:
                    case 27:
                    case 28:
                    case 29:
                    case 30:
                    case 31:
                        //Looping for FM Synthesized sounds
                        Start = FmSynth;
                        offset = (Inst - 24) * 10000;
                        SampSize = 10000;
                        LoopSize = 220;
                        break;

                }

                for (j = 0; j < 3; j++) {
                    ptrSwara[j] = 0;
                    remSwara[j] = 2048;
                }

                byte ChordNum = MainActivity.Chords[NoteSNo];

                for (j = 0; j < 3; j++) {
                    // Tune plus ChordNotes must stay below 36, the length of ScaleFreq.
                    freqSwara[j] = (int) (StdFac * ScaleFreq[(MainActivity.Tune[NoteSNo] + MainActivity.ChordNotes[ChordNum][j])] * MainActivity.transposeFacSynth);
                }
                tickCount = (short) (iTempo);
                Error = 0;
                NoteCount = 0;
                NoteLength = BeatLen * MainActivity.Duration[NoteSNo];
                releasePoint = (int) (NoteLength * 0.875);  //The last 12.5% of duration is used for release

                Arrays.fill(echoSwara, (short) 0);
                putptrSwara = 0;
                init = 0;
            }


            for (i = 0; i < OUT_BUFFER_SIZE2; i++) {
                dataSwara = 0;
                // The synth always mixes three voices, summed in an int so the mix cannot overflow
                // before scaling.
                for (j = 0; j < 3; j++) {
                    dataSwara = dataSwara + Start[offset + ptrSwara[j]];           //Add to the existing sample
                }

                // decayFac shrinks by 0.9999 per sample, to about 0.20 after 16000 samples. For
                // example, Duration 1 gives NoteLength 180 ticks, and release begins after tick
                // 157.
                if (NoteCount > releasePoint) {  //Once the last 12.5% of Note Duration is Reached, start release
                    decayFac = (float) (decayFac * 0.9999);
                    dataSwara = (int) (dataSwara * decayFac);
                }

                if (TremFreq != 0) {
                    TremPhase = TremPhase + AddTremPhase;
                    if (TremPhase >= 2 * Math.PI) TremPhase = (float) (TremPhase - 2 * Math.PI);
                    dataSwara = (int) (dataSwara * (0.8 + 0.2 * Math.sin(TremPhase)));
                }

                if (atk != 0) {
                    if (totalCount < atk) {
                        dataSwara = (int) (dataSwara * (1.0 * totalCount / atk));
                    } else if (totalCount < dec) {
                        dataSwara = (int) (dataSwara * (1.0 - ((1.0 - sust) * (totalCount - atk) / (dec - atk))));
                    } else {
                        dataSwara = (int) (dataSwara * sust);
                    }
                }

                dataSwara = (int) (0.1 * dataSwara + 0.9 * OdataSwara);   //For low pass filter
                OdataSwara = dataSwara;

                if (VibFreq != 0) {
                    if ((totalCount > 12000) && (totalCount < (VibR + 12000))) {
                        VibPhase = VibPhase + AddVibPhase;
                        if (VibPhase >= 2 * Math.PI)
                            VibPhase = (float) (VibPhase - 2 * Math.PI);

                        for (j = 0; j < 1; j++) {
                            freq_temp[j] = (int) (freqSwara[j] * (1 + 0.01 * VibAmp * ((totalCount - 12000) * 1.0 / VibR) * Math.sin(VibPhase)));
                        }
                    } else if (totalCount > (VibR + 12000)) {
                        VibPhase = VibPhase + AddVibPhase;
                        if (VibPhase >= 2 * Math.PI)
                            VibPhase = (float) (VibPhase - 2 * Math.PI);

                        for (j = 0; j < 1; j++) {
                            freq_temp[j] = (int) (freqSwara[j] * (1 + 0.01F * VibAmp * Math.sin(VibPhase)));
                        }
                    } else {
                        for (j = 0; j < 1; j++) {
                            freq_temp[j] = freqSwara[j];
                        }
                    }
                } else {
                    for (j = 0; j < 1; j++) {
                        freq_temp[j] = freqSwara[j];
                    }
                }

                dataSwara = (int) (0.25 * dataSwara * MainActivity.volFacSynth);

                //For Reverb
                echoSwara[putptrSwara] = (short) (dataSwara);
                tempdata = 0;
                dampCoeff = 1.0F;
                rev_flt = RevFlt;

                for (j = 1; j <= 5; j++) {
                    dampCoeff = dampCoeff * DampCoeff;
                    rev_flt = rev_flt + 0.01F;
                    pos = (putptrSwara - j * RevLength);
                    if (pos < 0) pos = (int) (pos + 200000);
                    revdata = (int) ((MainActivity.reverbSynth / 128.0F) * dampCoeff * echoSwara[pos]);
                    tempdata = (int) (tempdata + ((1.0F - rev_flt) * revdata + rev_flt * revold[j]));
                    revold[j] = revdata;
                }

                dataSwara = (int) (dataSwara + tempdata);

                //Clipping
                if (dataSwara > 32767) {
                    Clippings++;
                    dataSwara = 32767;
                }
                if (dataSwara < -32768) {
                    Clippings++;
                    dataSwara = -32768;
                }

                //Send the Data
                buffer2[(int) (i * 2)] = (short) (dataSwara);
                buffer2[(int) (i * 2 + 1)] = (short) (dataSwara);

                for (j = 0; j < 3; j++) {
                    if (j == 0) {
                        remSwara[j] = (int) (remSwara[j] + (1.0 * freq_temp[j]) / divFac);
                    } else {
                        remSwara[j] = (int) (remSwara[j] + (1.0 * freqSwara[j]) / divFac);
                    }
                    while (remSwara[j] >= 4096) {
                        remSwara[j] = remSwara[j] - 4096;
                        ptrSwara[j] = (int) (ptrSwara[j] + 1);

                        if (ptrSwara[j] >= SampSize) {
                            ptrSwara[j] = (int) (ptrSwara[j] - LoopSize);
                        }
                    }
                }

                totalCount++;
                tickCount--;
                if (tickCount == 0) {
                    NoteCount++;
                    tickCount = (short) (iTempo);
                    // Each tick adds FineTempo to Error, and for every 180 accumulated, one tick
                    // is made a sample longer. The average tick is iTempo + FineTempo / 180
                    // samples, so FineTempo 90 lengthens every second tick.
                    Error = (short) (Error + FineTempo);
                    if (Error >= MaxFineTempo) {
                        Error = (short) (Error - MaxFineTempo);
                        tickCount = (short) (tickCount + 1);
                    }
                }

                putptrSwara = (int) (putptrSwara + 1);
                if (putptrSwara >= 200000) putptrSwara = 0;

                if ((NoteCount >= NoteLength)) {
                    // Resetting totalCount restarts the envelope and the vibrato delay for the new
                    // cell. VibPhase always restarts, but TremPhase restarts only together with
                    // the pointers below.
                    totalCount = 0;
                    NoteCount = 0;                                //Reset
                    NoteSNo++;
                    if (NoteSNo >= MainActivity.MaxCells) NoteSNo = 0;
                    oldInst = Inst;
                    Inst = ((byte) Instrument);
                    sust = sustain[Inst];
                    atk = attack[Inst];
                    dec = decay[Inst];
                    VibPhase = 0.0F;
                    VibFreq = VibFrequency[Inst];
                    AddVibPhase = (float) (2 * Math.PI * VibFreq / SampleRate);
                    VibAmp = VibAmplitude[Inst];
                    TremFreq = TremoloFrequency[Inst];
                    AddTremPhase = (float) (2 * Math.PI * TremFreq / SampleRate);
                    VibR = VibRise[Inst] * 1000;
                    divFac = DivFac[Inst];

                    switch (Inst) {
                        case 7:
                        case 8:
                            Start = guitar;
                            offset = 0;
                            SampSize = 480000;
                            LoopSize = 440;
                            break;

                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                            Start = Swara;
                            offset = Inst * 220;
                            SampSize = 220;
                            LoopSize = 220;
                            break;

                        case 9:
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                        case 16:
                        case 17:
                        case 18:
                        case 19:
                        case 20:
                        case 21:
                        case 22:
                        case 23:
                            //Looping for Animals
                            Start = Animals[(int) (Inst - 9)];
                            offset = 22;
                            SampSize =  Size[(int) (Inst - 9)] - 22;
                            LoopSize = Size[(int) (Inst - 9)] - 22;
                            break;

                        case 24:
                        case 25:
                        case 26:
                        case 27:
                        case 28:
                        case 29:
                        case 30:
                        case 31:
                            //Looping for FM Synthesized sounds
                            Start = FmSynth;
                            offset = (Inst - 24) * 10000;
                            SampSize = 10000;
                            LoopSize = 220;
                            break;


                    }

                    // Pointers restart only when the instrument changes or is 6 or above.
                    // Otherwise the voices keep their place in the loop, so consecutive notes join
                    // without a jump; remSwara is never reset here.
                    if ((oldInst != Inst) || (Inst >= 6)) {
                        for (j = 0; j < 3; j++) {
                            ptrSwara[j] = 0;
                        }
                        TremPhase = 0.0F;
                    }

                    decayFac = 1.0F;
                    NoteLength = BeatLen * MainActivity.Duration[NoteSNo];

                    releasePoint = (int) (NoteLength * 0.875);  //The last 12.5% of duration is used for release

                    byte ChordNum = MainActivity.Chords[NoteSNo];

                    for (j = 0; j < 3; j++) {
                        freqSwara[j] = (int) (StdFac * ScaleFreq[(MainActivity.Tune[NoteSNo] + MainActivity.ChordNotes[ChordNum][j])] * MainActivity.transposeFacSynth);
                    }
                }

            }

        }


        /**
         * Adds three chord voices into buffer for one block of OUT_BUFFER_SIZE frames. Setting
         * init to 1 restarts the song from note 0. The loop counters i and j are shared statics,
         * so only one thread may run this method at a time.
         */
        public static void FillBufferAddSynth() {
            byte ChordNum;
            if (init == 1) {
                beatnum = 0;
                totalCount = 0;
                Error = 0;
                NoteCount = 0;
                tickCount = (short) iTempoSynth;
                OdataSwara = 0;
                NoteSNo = 0;
                decayFac = 1;

                Inst = (byte) Instrument;
                // Instruments above 8 are clamped to 8, and this same clamp is applied again at
                // every note change.
                if (Inst > 8) Inst = 8;
                sust = sustain[Inst];
                atk = attack[Inst];
                dec = decay[Inst];

                VibPhase = 0;
                VibFreq = VibFrequency[Inst];
                AddVibPhase = (float) (2 * Math.PI * VibFreq / SampleRate);
                VibAmp = VibAmplitude[Inst];

                TremPhase = 0;
                TremFreq = TremoloFrequency[Inst];
                AddTremPhase = (float) (2 * Math.PI * TremFreq / SampleRate);
                // Sets the vibrato ramp length in samples. For example, VibRise 6 gives 6000
                // samples, which is 0.375 s.
                VibR = VibRise[Inst] * 1000;
                divFac = DivFac[Inst];

                switch (Inst) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        Start = Swara;
                        // Seven single-cycle waveforms of 220 samples each sit back to back in
                        // Swara. Instrument 6 starts at offset 1320.
                        offset = 220 * Inst;
                        SampSize = 220;
                        LoopSize = 220;
                        break;
                    case 7:
                    case 8:
                        Start = guitar;
                        offset = 0;
                        SampSize = 480000;
                        LoopSize = 440;
                        break;
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                        Start = Animals[Inst - 9];
                        offset = 22;
                        SampSize = Size[Inst - 9]-offset;
                        LoopSize = Size[Inst - 9]-offset;
                        break;
                    case 24:
                    case 25:
                    case 26:
                    case 27:
                    case 28:
                    case 29:
                    case 30:
                    case 31:
                        Start = FmSynth;
                        offset = 10000 * (Inst - 24);
                        SampSize = 10000;
                        LoopSize = 220;
                        break;
                }
                for (j = 0; j < 3; j++) {
                    ptrSwara[j] = 0;
                    // 2048 is half of the 4096 accumulator step, so each voice starts half a step
                    // in.
                    remSwara[j] = 2048;
                }
                ChordNum = MainActivity.Chords[NoteSNo];

                for (j = 0; j < 3; j++) {
                    // The index Tune plus the chord offset must stay below 36, the size of
                    // ScaleFreq.
                    freqSwara[j] = (int) (StdFac * ScaleFreq[MainActivity.Tune[NoteSNo] + MainActivity.ChordNotes[ChordNum][j]] * MainActivity.transposeFacSynth);
                }

                // Note length is counted in ticks. With Duration 1 this gives 180 ticks and a
                // release at tick 157.
                NoteLength = (BeatLen * MainActivity.Duration[NoteSNo]);
                releasePoint = (int)(NoteLength*0.875);

                // The echo ring is cleared so a restart carries no reverb tail from the previous
                // run.
                Arrays.fill(echoSwara, (short) 0);
                putptrSwara = 0;
                init = 0;
            }

            i = 0;
            while (i < OUT_BUFFER_SIZE) {
                dataSwara = 0;
                for (j = 0; j < 3; j++) {
                    dataSwara += Start[offset + ptrSwara[j]];
                }

                // During release the gain drops by 0.9999 per sample, which leaves about 0.20
                // after 16000 samples.
                if(NoteCount>releasePoint){
                    decayFac*=0.9999;
                    dataSwara*=decayFac;
                }
                if (TremFreq != 0) {
                    TremPhase += AddTremPhase;
                    if (TremPhase >= (2 * Math.PI)) TremPhase -= 2 * Math.PI;
                    // Tremolo swings the gain between 0.6 and 1.0.
                    dataSwara *= (0.8 + 0.2 * Math.sin(TremPhase));
                }

                // The envelope rises linearly from 0 to 1 over atk samples, then falls linearly to
                // sust by sample dec, then holds there. When atk is 0, which is the case for
                // instruments 7 and 8, no envelope is applied.
                if (atk != 0) {
                    if (totalCount < atk) {
                        dataSwara *= (1.0 * totalCount / atk);
                    } else {
                        if (totalCount < dec) {
                            dataSwara *= (1.0 - (1.0 - sust) * (totalCount - atk) / (dec - atk));
                        } else dataSwara *= sust;
                    }
                }
                // A one-pole low-pass filter that gives the new sample a weight of 0.1.
                dataSwara = (int)(0.1*dataSwara+0.9*OdataSwara);
                OdataSwara = dataSwara;
                if(VibFreq!=0) {
                    // Vibrato begins after 12000 samples (0.75 s) and only bends voice 0. The
                    // other voices keep freqSwara.
                    if ((totalCount > 12000) && totalCount < (12000 + VibR)) {
                        VibPhase += AddVibPhase;
                        if (VibPhase >= (2 * Math.PI)) VibPhase -= (2 * Math.PI);
                        for (j = 0; j < 1; j++) {
                            freq_temp[j] = (int) (freqSwara[j] * (1.0 + 0.01 * VibAmp * ((totalCount - 12000) * 1.0 / VibR) * Math.sin(VibPhase)));
                        }
                    } else if (totalCount > (12000 + VibR)) {
                        VibPhase += AddVibPhase;
                        if (VibPhase >= (2 * Math.PI)) VibPhase -= (2 * Math.PI);
                        for (j = 0; j < 1; j++) {
                            freq_temp[j] = (int) (freqSwara[j] * (1 + 0.01f * VibAmp * Math.sin(VibPhase)));
                        }
                    } else {
                        for (j = 0; j < 1; j++) {
                            freq_temp[j] = freqSwara[j];
                        }
                    }
                }else {for (j = 0; j < 1; j++) {
                    freq_temp[j] = freqSwara[j];
                }}
                    // The 0.125 factor leaves headroom for the sum of three voices.
                    dataSwara = (int)(0.125*dataSwara*MainActivity.volFacSynth);    /*Volume factor and normalised output*/
                    echoSwara[putptrSwara]=(short)(dataSwara);   /*Echo loop storing past output for reverb*/

                tempdata=0;
                dampCoeff=1.0f;
                rev_flt=RevFlt;
                    // Five echo taps are read at 1200, 2400, … 6000 samples back, which is 75 ms
                    // apart. Each tap is scaled by DampCoeff to the power j (0.7, 0.49, …) and
                    // smoothed against its previous value with weight rev_flt (0.96 … 1.00).
                    for(j=1;j<=5;j++)                      /*for reverb on synth*/
                    {
                        dampCoeff*=DampCoeff;
                        rev_flt+=0.01f;
                        pos=putptrSwara-j*RevLength;
                        if(pos<0)
                            pos=(int)((long)pos+(long)200000);
                        revdata=(int)(MainActivity.reverbSynth/128.0f*dampCoeff*echoSwara[pos]);
                        tempdata=(int) (tempdata+(revdata*(1-rev_flt)+revold[j]*rev_flt));
                        revold[j]=revdata;
                    }
                dataSwara=dataSwara+tempdata;

                // The result is added to what is already in buffer, so sources mix by summing. The
                // cast to short keeps only the low 16 bits, so a sum beyond the 16-bit range wraps
                // around.
                buffer[i*2] += (short) dataSwara;                     /*Summation other sources RHS*/
                buffer[i*2+1] += (short) dataSwara;                   /*LHS*/


                for (j = 0; j < 3; j++) {
                    if(j==0)
                        remSwara[j] = (int) (remSwara[j] + 1.0 * freq_temp[j]/divFac);
                    else
                        remSwara[j] = (int) (remSwara[j] + 1.0 * freqSwara[j]/divFac);
                    // Each 4096 units of accumulated phase advance the sample pointer by one. The
                    // step per sample is freq / divFac.
                    while (remSwara[j] >= 4096) {
                        remSwara[j] -= 4096;
                        ptrSwara[j]++;
                        // With SampSize equal to LoopSize this wraps to the start. For the guitar
                        // table it replays the last 440 samples, starting at 479560.
                        if (ptrSwara[j] >= SampSize) ptrSwara[j] -= LoopSize;   /*if sample ends in between shift the pointer back*/
                    }
                }
                totalCount += 1;
                tickCount -= 1;
                if(tickCount==0)
                {
                    NoteCount++;
                    tickCount = (short) iTempoSynth;
                    // Fractional tempo works like this: each tick adds FineTempo, and every time
                    // 180 is crossed the next tick gets one extra sample. For example, FineTempo
                    // 45 lengthens every fourth tick, so a tick averages iTempoSynth + 0.25
                    // samples.
                    Error=(short)(Error+FineTempo);
                    if (Error>=MaxFineTempo){
                        Error-=MaxFineTempo;
                        tickCount+=1;
                    }

                }

                putptrSwara++;
                if (putptrSwara >= 200000) putptrSwara = 0;

                if (NoteCount>=NoteLength) {
                    totalCount = 0;
                    NoteCount=0;
                    NoteSNo += 1;

                    // The song loops back to note 0 after MaxCells notes.
                    if (NoteSNo >= MainActivity.MaxCells)
                        NoteSNo = 0;

                    oldInst = Inst;
                    Inst = (byte) Instrument;
                    if (Inst > 8) Inst = 8;
                    sust = sustain[Inst];
                    atk = attack[Inst];
                    dec = decay[Inst];
                    VibPhase = 0;
                    VibFreq = VibFrequency[Inst];
                    AddVibPhase = (float) (2 * Math.PI * VibFreq / SampleRate);
                    VibAmp = VibAmplitude[Inst];

                    TremFreq = TremoloFrequency[Inst];
                    AddTremPhase = (float) (2 * Math.PI * TremFreq / SampleRate);
                    VibR = VibRise[Inst] * 1000;
                    divFac = DivFac[Inst];

                    switch (Inst) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                            Start = Swara;
                            offset = 220 * Inst;
                            SampSize = 220;
                            LoopSize = 220;
                            break;
                        case 7:
                        case 8:
                            Start = guitar;
                            offset = 0;
                            SampSize = 480000;
                            LoopSize = 440;
                            break;
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                        case 16:
                        case 17:
                        case 18:
                        case 19:
                        case 20:
                        case 21:
                        case 22:
                        case 23:
                            Start = Animals[Inst - 9];
                            offset = 22;
                            SampSize = Size[Inst - 9]-offset;
                            LoopSize = Size[Inst - 9]-offset;
                            break;
                        case 24:
                        case 25:
                        case 26:
                        case 27:
                        case 28:
                        case 29:
                        case 30:
                        case 31:
                            Start = FmSynth;
                            offset = 10000 * (Inst - 24);
                            SampSize = 10000;
                            LoopSize = 220;
                            break;
                    }
                    // The same instrument below 6 keeps its waveform phase across notes, which
                    // avoids a click. Any instrument change, or any instrument from 6 up, restarts
                    // the samples from their beginning.
                    if (oldInst != Inst || Inst >= 6) {
                        for (j = 0; j < 3; j++) {
                            ptrSwara[j] = 0;
                        }
                        TremPhase = 0;
                    }
                    decayFac = 1;

                    NoteLength = (BeatLen * MainActivity.Duration[NoteSNo]);
                    releasePoint = (int)(NoteLength*0.875);

                    ChordNum = MainActivity.Chords[NoteSNo];

                    for (j = 0; j < 3; j++) {
                        freqSwara[j] = (int) (StdFac * ScaleFreq[MainActivity.Tune[NoteSNo] + MainActivity.ChordNotes[ChordNum][j]] * MainActivity.transposeFacSynth);
                    }
                }

                i = i + 1;
            }
            PlayedLength += OUT_BUFFER_SIZE;
        }
    }
    /**
     * This must stay after SampleRate, because static initialisers run in text order. The result
     * is about 4096 * 3.597, or 14734.
     */
    /**
     * Pitch-to-step scale for the 4096-unit phase accumulator, about 4096 * 3.5973 = 14734 at
     * 16000 Hz. Because SampleRate is read once at class initialisation, changing it later does
     * not change StdFac.
     */
    static float StdFac = 4096.0F * (57556.4F / SampleRate);
    static short Frame = 0;


    static Listener MyListener;

    public static class Listener implements android.media.AudioTrack.OnPlaybackPositionUpdateListener {

        public void onPeriodicNotification(android.media.AudioTrack track) {
            // Renders the next block and queues it. The listener is only attached after PlayThread
            // has primed four blocks.
            SwitchRoutines();
            if (track != null) {
                track.write(buffer, 0, OUT_BUFFER_SIZE * 2);
                track.play();
            }
            for (int i = 0; i < OUT_BUFFER_SIZE; i++) {
                repeatBuffer[RepeatLength++] = buffer[i * 2];
            }
            if (selection.equals("Reverse")) {
                // PlayedLength runs four blocks ahead of what is audible because of that priming.
                // In Reverse mode the bar counts down instead.
                seekbar1.setProgress((int) (100 - ((PlayedLength - OUT_BUFFER_SIZE * 4) *
                        100.0 / UsableLength)));
            } else seekbar1.setProgress((int) (((PlayedLength - OUT_BUFFER_SIZE * 4) *
                    100.0 / UsableLength)));

            // At the end, playback is paused and flushed, the listener and thread references are
            // dropped, and the controls are re-enabled.
            if (PlayedLength >= UsableLength) {
                if (track != null) {
                    track.pause();
                    track.flush();
                }
                MyListener = null;
                startplayThread = null;
                play.setSelected(false);
                playing=false;
                audiorec.setEnabled(true);
                save.setEnabled(true);
                dubBtn.setEnabled(true);
                nameBtn.setEnabled(true);
                loadBtn.setEnabled(true);
                if (selection.equals("Reverse")) seekbar1.setProgress(0);
                else seekbar1.setProgress(100);
                if (Clippings > 0) tv.setText("Clippings ! Reduce Volume");
                else tv.setText("");

            }
        }

        public void onMarkerReached(android.media.AudioTrack track) {
        }
    }
    public class PlayThread extends Thread {

        public void run() {
            SwitchRoutines();
            // Applies a linear fade-in over the first block, from 0 to just under 1, so playback
            // starts without a click.
            for (int i = 0; i < (OUT_BUFFER_SIZE * 2); i++)
                buffer[i] *= 1.0f * i / (OUT_BUFFER_SIZE * 2);
            for (int i = 0; i < OUT_BUFFER_SIZE; i++)
                repeatBuffer[RepeatLength++] = buffer[i * 2];
            if (audioTrack != null) {
                audioTrack.write(buffer, 0, OUT_BUFFER_SIZE * 2);
            }
            SwitchRoutines();
            if (audioTrack != null) {
                audioTrack.write(buffer, 0, OUT_BUFFER_SIZE * 2);
            }
            for (int i = 0; i < OUT_BUFFER_SIZE; i++)
                repeatBuffer[RepeatLength++] = buffer[i * 2];
            SwitchRoutines();
            if (audioTrack != null) {
                audioTrack.write(buffer, 0, OUT_BUFFER_SIZE * 2);
            }
            for (int i = 0; i < OUT_BUFFER_SIZE; i++)
                repeatBuffer[RepeatLength++] = buffer[i * 2];
            SwitchRoutines();
            if (audioTrack != null) {
                audioTrack.write(buffer, 0, OUT_BUFFER_SIZE * 2);
            }
            for (int i = 0; i < OUT_BUFFER_SIZE; i++)
                repeatBuffer[RepeatLength++] = buffer[i * 2];
            // Playback starts only after four blocks are queued, and the periodic listener then
            // keeps feeding the track.
            if (audioTrack != null) {
                audioTrack.play();
                playing = true;
                MyListener = new Listener();
                audioTrack.setPlaybackPositionUpdateListener(MyListener);
                videoViewFlag = true;
            }
        }
    }

    public static class Frame {
        int NumTroughs;
        short[] Reserved = new short[8];
        Peak[] peaks = new Peak[512];
        /**
         * A value of -1 marks an empty frame.
         */
        int NumPeaks = -1;

        public Frame() {
            // All 512 peaks are allocated up front, so NumPeaks must not exceed 512.
            for (int j = 0; j < 512; j++) {
                peaks[j] = new Peak();
            }
        }

        void EmptyFrame() {
            NumPeaks = -1;
        }

        /**
         * Copies this frame's peaks into the given frame. NextMatch is reset to -1 there, and
         * PreviousMatch is left as it was. For an empty frame (-1) no peaks are copied and the
         * target also becomes empty.
         */
        void CopyFrame(Frame frame) {
            int num = NumPeaks;
            if (num != 0) {
                for (int i = 0; i < num; i++) {
                    frame.peaks[i].Amplitude = peaks[i].Amplitude;
                    frame.peaks[i].Frequency = peaks[i].Frequency;
                    frame.peaks[i].NextMatch = -1;
                    frame.peaks[i].phase = peaks[i].phase;
                    frame.peaks[i].phase2 = peaks[i].phase2;
                }
            }
            frame.NumPeaks = num;
        }
    }

    public static class Peak {
        float Amplitude = 0.0f;
        float Frequency = 0.0f;
        float phase = 0.0f;
        short PreviousMatch = -1;
        short NextMatch = -1;
        float phase2 = 0.0f;
    }

	// Refills the output buffer each period and queues it on the track
	public static class Listener2 implements AudioTrack.OnPlaybackPositionUpdateListener {
		@Override
		public void onMarkerReached(AudioTrack track) {

		}

		@Override
		public void onPeriodicNotification(AudioTrack track) {
			if(PLAY_OPTION==0)
				Guitar.FillBufferLahara();
			
			else if(PLAY_OPTION==1)
				Guitar.FillBufferSynth();
			
			else 
				SMandal.FillBufferCustomLorriTro();
			if(audioTrack2 != null)

			{

				// The whole of buffer2 is queued right after the fill, so the selected fill
				// routine must have finished updating it by this point.
				audioTrack2.write(buffer2, 0, OUT_BUFFER_SIZE2*2);
				
				
				audioTrack2.play();

			}

		}
	}

	// Pre-fills the track with four buffers, then starts playback and periodic refills
	static public class PlayThread2 extends Thread{
		  @Override
		  public void run(){
			  
			  
			  // Four filled buffers, 16384 shorts at the default size, are queued before play() so
			  // the track starts with audio already waiting.
			  if(PLAY_OPTION==0)
				  Guitar.FillBufferLahara();
				  
				  else
					  if (PLAY_OPTION==1)
				  Guitar.FillBufferSynth();
					  
					  else 
						  SMandal.FillBufferCustomLorriTro();

			  if(audioTrack2 != null) {
				  audioTrack2.write(buffer2, 0, OUT_BUFFER_SIZE2 * 2);
			  }
			  
			  
			  if(PLAY_OPTION==0)
				  Guitar.FillBufferLahara();
				  
				  else
					  if (PLAY_OPTION==1)
				  Guitar.FillBufferSynth();
					  
					  else 
						  SMandal.FillBufferCustomLorriTro();

			  if(audioTrack2 != null) {
				  audioTrack2.write(buffer2, 0, OUT_BUFFER_SIZE2 * 2);
			  }


			  if(PLAY_OPTION==0)
				  Guitar.FillBufferLahara();
				  
				  else
					  if (PLAY_OPTION==1)
				  Guitar.FillBufferSynth();
					  
					  else 
						  SMandal.FillBufferCustomLorriTro();

			  if(audioTrack2 != null) {
				  audioTrack2.write(buffer2, 0, OUT_BUFFER_SIZE2 * 2);
			  }
			  if(PLAY_OPTION==0)
				  Guitar.FillBufferLahara();
				  
				  else
					  if (PLAY_OPTION==1)
				  Guitar.FillBufferSynth();
					  
					  else 
						  SMandal.FillBufferCustomLorriTro();

			  if(audioTrack2 != null) {
				  audioTrack2.write(buffer2, 0, OUT_BUFFER_SIZE2 * 2);
			  }
			  
			  // The refill listener is attached only after play(), so periodic refills never
			  // overlap the four pre-fill writes above.
			  if(audioTrack2 != null)
			  {
				  audioTrack2.play();
				  

					playingSynth=true;
				MyListener2=new Listener2();
		    	
		    	audioTrack2.setPlaybackPositionUpdateListener(MyListener2);

			  }
		  }
		  
	}

    public static class ViewPagerAdapter extends PagerAdapter {
        // Declare Variables
        LayoutInflater inflater;
        Context context;
        
        String[] names;


        public ViewPagerAdapter(Context context,

                                String[] names) {
            this.context = context;
            this.names = names;

        }

        @Override
        public int getCount() {
            return names.length;
        }
        
        @Override
        public float getPageWidth(int position) {
            // Both branches give 0.25, so every page takes a quarter of the pager width and four
            // show at once.
            return (position == 1) ? 0.25f : 0.25f;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the inflated view itself, so identity is the match; both
            // this cast and destroyItem's need the list layout's root to be a RelativeLayout.
            return view == ((RelativeLayout) object);
        }

        @Override
        @SuppressWarnings("deprecation")
        public Object instantiateItem(ViewGroup container, final int position) {
            // Declare Variables
            
            ImageView lock;

            // Get the inflater from the context
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View itemView = inflater.inflate(R.layout.list, container,
                    false);

            // Get the TextViews and set their values from the
            // String array

          TextView txtName = (TextView) itemView.findViewById(R.id.headline);

           lock=(ImageView)itemView.findViewById(R.id.image);

            
            // allowed must have at least names.length entries; for any other value the lock keeps
            // its inflated visibility.
            if(allowed[position]==1)
            	
            	lock.setVisibility(View.INVISIBLE);


            txtName.setText(names[position]);
            
            // Gives each headline a per-page tag, for example "myview2" for position 2.
            txtName.setTag("myview"+position);

            itemView.findViewById(R.id.viewpager).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                  setEffect(position);

                }
            });

            // Add the item view to the ViewPager
            ((ViewPager) container).addView(itemView);

            return itemView;
        }
        
       

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Remove the item view from the ViewPager
            ((ViewPager) container).removeView((RelativeLayout) object);

        }
    }
		/**
		 * 0 picks FillBufferLahara, 1 picks FillBufferSynth, and any other value falls through to
		 * FillBufferCustomLorriTro.
		 */
		static byte PLAY_OPTION=0;
}
