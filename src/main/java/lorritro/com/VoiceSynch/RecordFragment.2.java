package lorritro.com.VoiceSynch;

import android.content.Intent;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class RecordFragment extends BaseFragment {

    static ViewPager viewPager;

    static Button play, audiorec, save, nameBtn, dubBtn, loadBtn;
    static TextView timerValue, tv;
    static VideoView videoView;

    static int RecordLength = 0;
    static int UsableLength;
    static int RepeatLength = 0;

    static double mr;
    static float omega;
    static boolean recording = false;
    private static boolean   playing = false;
    public static boolean playingSynth = false;
    static boolean saving = false;
    final String[] AnimalNames = {"crow", "dog", "duck", "sheep"};// Animal files names

    static int SampleRate = 16000; //current input sampling rate
    static int outputSR = 44100; // Sampling rate for playing and saving
    static AudioTrack audioTrack = null;
    static AudioTrack audioTrack2 = null;

    // Animal Sounds buffers
    static short[][] Animals = new short[15][];
    static byte[] boldata = new byte[1000000];
    static int[] Size = new int[15];

    //User Effects
    static String selection = "Normal";

    static int putptr;

    static int OUT_BUFFER_SIZE2 = 2048;
    static int INP_BUFFER_SIZE = 11025;
    static Listener2 MyListener2;
    static byte init = 0;
    static PlayThread startplayThread;
    static PlayThread2 startplayThread2;

    static short[] Buffer = new short[1200000]; //Buffer data
    static short[] resampledBuffer = new short[3000000]; //Output Buffer data

    // Echo Effect Parameters
    static int[] EchoBuffer = new int[40000];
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
            double omega = 0.028559933214452663, omegaF = omega;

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

                FmSynth[j * 10000 + i] = (short) data;
            }
        }
    }


    static String inputWav, outputWav;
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
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Only slots 0 to 3 of Animals and Size are filled. The remaining slots stay null or
            // 0.
            Animals[j] = new short[size / 2];
            for (int i = 0; i < size / 2; i++) {
                short a = (short) boldata[i * 2];
                if (a < 0) a = (short) (a + 256);
                short b = (short) boldata[i * 2 + 1];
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
                else if (audioTrack2.getState() != 1) {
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
    static Toast toast = null;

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
        header[32] = (byte) (2 * 16 / 8);header[33] = 0; header[34] = 16; header[35] = 0;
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
            totalAudioLen = RepeatLength * 2;
            totalDataLen = totalAudioLen + 36;
            WriteWaveFileHeader(f, totalAudioLen, totalDataLen, longSampleRate, channels, byteRate);
            f.write(short2byte(resampledBuffer));


            f.close();saving=false;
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


    static String inputVideo = "",outputVideo;

    public static void showTime() {
        // The first INP_BUFFER_SIZE samples are excluded from the shown time. For example, 971025
        // samples at 16000 Hz gives 60 s, shown as "01:00".
        int RealLength = RecordLength - INP_BUFFER_SIZE;
        int second = RealLength / SampleRate;
        int minute = second / 60;
        second = second % 60;
        String s = Integer.toString(minute) + ":" + Integer.toString(second);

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

}
