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
    static String selection = "Normal";
    static Toast toast = null;
    static int outputSR = 44100;
    static int PlayedLength = 0, RecordLength = 0;
    private static boolean playing = false;
    static boolean saving = false;

    /**
     * The volume bar starts at 50, which maps to this gain of 1.0.
     */
    static float Volume = 1.0f;

    static VideoView videoView;

    static ProgressDialog progress;

    static float[] SumPhase = new float[datanum3];
    static float[] LastPhase = new float[datanum3];
    static double Odata;
    static double Odata2, Odata3;
    static int xOlder, xOld;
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
                if (play.isSelected() == false) {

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
                            totalDuration = RecordLength / 16000;
                            tv.setText(totalDuration + " sec.");
                            startPlaying();
                            // Wait until the video is ready before starting it
                            while (!videoViewFlag) try {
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
                ReSample(16000.0 / outputSR);

                writeToSDFile();
                SaveVideo();

            }
        });

        storeBtn = (Button) view.findViewById(R.id.storeBtn);
        storeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                if (play.isSelected() || saving) return;
                showStoreAlert();

            }
        });
        restoreBtn = (Button) view.findViewById(R.id.restoreBtn);
        restoreBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                if (play.isSelected() || saving) return;
                showRestoreAlert();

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
                    int val = progress;
                    // Maps the 0..100 bar to gain 0.0..2.0. 50 gives 1.0. Only user drags change
                    // the gain.
                    Volume = val / 50.0f;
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
                fileName = split[1];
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
        Environment.getExternalStorageDirectory();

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
        Environment.getExternalStorageDirectory();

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
        Environment.getExternalStorageDirectory();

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
}
