package lorritro.com.VoiceSynch;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class RecordFragment extends BaseFragment {
    static int Acur;
    static float AssignedFreq;
    static int Astep;
    static int CurStep;
    static String NoAudioVideo;
    static double Odata;
    static int fftStep;
    static int halfsize;
    static float img;
    static int index;
    static String inputWav;
    static float mag;
    static float omega;
    static String outputVideo;
    static String outputWav;
    static float phase;
    static float phaseDif;
    static float phaseI;
    static float phaseR;
    static float phaseStep;
    static int piNum;
    static int putptr;
    static float real;
    static Button save;
    static ArrayList<String> savedFileList;
    static float sgn;
    static int stepSize;
    static float tempI;
    static float tempR;
    static TextView tv;
    static ViewPager viewPager;
    static byte permission = 1;
    static String selection = "Normal";
    static Toast toast = null;
    static int PlayedLength = 0;
    static int RecordLength = 0;
    static float Volume = 1;
    static byte init = 0;
    static short datanum2 = 1024;
    static float[] Cosine2 = new float[datanum2];
    static float[] Sine2 = new float[datanum2];
    static float[] Hamm2 = new float[datanum2];
    static int[] ReOrder2 = new int[datanum2];
    static float[] dat = new float[datanum3];
    static float[] c2 = new float[datanum3];
    static float[] d2 = new float[datanum3];
    static float[] e2 = new float[datanum3];
    static float[] f2 = new float[datanum3];
    static float[] OrigMag = new float[datanum3 * 2];
    static float[] OrigFreq = new float[datanum3 * 2];
    static float[] NewMag = new float[datanum3 * 2];
    static float[] NewFreq = new float[datanum3 * 2];
    static float[] SumPhase = new float[datanum3];
    static float[] LastPhase = new float[datanum3];
    static byte osamp = 8;
    /**
     * Overwritten with 1/datanum2 on every pitch call.
     */
    static float LeastCount = (float) 1 / datanum;
    static int OUT_BUFFER_SIZE = 2048;
    static int Rep = 4;
    static short[] buffer = new short[OUT_BUFFER_SIZE * 2];
    static short[] Buffer = new short[1200000];
    static short[] repeatBuffer = new short[1200000];
    static short[] backupBuffer = new short[1200000];
    /**
     * Sized 8*OUT_BUFFER_SIZE; the pitch routine touches only the first 2*OUT_BUFFER_SIZE entries.
     */
    static int[] pSaveBuffer2 = new int[OUT_BUFFER_SIZE * 8];
    static short[] fC = new short[128];
    static int UserPitch = 50;
    static String inputVideo = "";
    static String SelectedFile = "";
    static byte videoChoice = 0;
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
        // Shows, blocks the calling thread for 2 s, then dismisses, all on the same thread.
        try {
            Thread.sleep(2000);
        } catch (Exception ignored) {
        }
        if (alertDialog != null) alertDialog.dismiss();
    }

    public void showNoAdAlert() {
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.ad, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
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

    public static void showStoreAlert() {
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

    public static void showRestoreAlert() {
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
}
