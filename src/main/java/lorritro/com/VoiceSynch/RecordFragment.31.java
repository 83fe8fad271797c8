package lorritro.com.VoiceSynch;

import android.media.AudioTrack;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.Arrays;

public class RecordFragment extends BaseFragment {

    static String selection = "Normal";

    static int SampleRate = 16000;

    static int OUT_BUFFER_SIZE = 2048, PlayedLength = 0;

    /**
     * Interleaved stereo block holding OUT_BUFFER_SIZE frames of two shorts each, so 2048 frames
     * make 4096 shorts.
     */
    static short[] buffer = new short[2 * OUT_BUFFER_SIZE];
    /**
     * Mono copy of the left channel of every played block. RepeatLength must stay below 1200000,
     * or the copy throws ArrayIndexOutOfBoundsException. That limit is 75 s at 16000 Hz.
     */
    static short[] repeatBuffer = new short[1200000];

    static float TremPhase, VibPhase;
    static int offset;
    static Button audiorec, dubBtn, loadBtn, nameBtn, play, save;
    static SeekBar seekbar1;
    static TextView tv;
    static int RevLength = 8000;
    static float DampCoeff = 70.0f, RevFlt = 90.0f;
    static byte init = 0;
    static short Frame = 0;
    static float[] ScaleFreq = new float[36];
    static byte[][] Chords = {{0, 4, 7}, {2, 5, 9}, {4, 7, 11}, {5, 9, 12}, {0, 4, 7}, {2, 5, 9}, {4, 7, 11},
            {5, 9, 12}};
    static short[] guitar = new short[480000];
    /**
     * Pitch-to-step scale for the 4096-unit phase accumulator, about 4096 * 3.5973 = 14734 at
     * 16000 Hz. Because SampleRate is read once at class initialisation, changing it later does
     * not change StdFac.
     */
    static float StdFac = 4096.0f * (57556.4f / SampleRate);
    static int[] atk = {3000, 3000, 3000, 3000, 3000, 3000, 3000, 400};
    static int[] dec = {6000, 6000, 6000, 6000, 6000, 6000, 6000, 6000};
    static double[] sust = {0.3, 0.9, 0.0, 0.9, 0.9, 0.3, 0.3, 0.1};

    static short[] Swara = new short[5000];
    static int[] Size=new int[15];
    static short[][] Animals = new short[15][];
    static short[] FmSynth = new short[400000];

    public static class Guitar {
        static int NoteCount, releasePoint, NoteLength, offset, SampSize, LoopSize;
        static int OdataSwara, dataSwara, VibR, putptrSwara;
        static float VibPhase, TremPhase, AddVibPhase, AddTremPhase, VibFreq, TremFreq, VibAmp, divFac;
        static float decayFac;
        static int Instrument = 0;
        static short[] echoSwara = new short[200000];
        static int i, j;
        static int[] attack = new int[]{1000,
                3000,
                3000,
                1000,
                3000,
                4000,
                3000,
                0,0,0,0,0,0,0,0,0,0,
                0,0,0,0,0,0,0,0,0,0,
                0,0,0,0,0,0,0,0,0,
        };
        static int[] decay = new int[]{2000,
                6000,
                6000,
                80000,
                6000,
                8000,
                6000,
                0,0,0,0,0,0,0,0,0,0,
                0,0,0,0,0,0,0,0,0,0,
                0,0,0,0,0,0,0,0,0,
        };
        static float sust;
        static int atk, dec;
        static byte[] VibRise = new byte[]{0,
                6,
                6,
                0,
                30,
                30,
                6,
                0,0,0,0,0,0,0,0,0,0,
                0,0,0,0,0,0,0,
                6,6,6,6,6,6,6,6,
                0,0,0,0,
        };

        static int[] ptrSwara = new int[8];
        static short tickCount, Error, BeatLen = 180;
        static int FineTempo = 0, MaxFineTempo = 180;
        static int[] freqSwara = new int[8];
        static int[] freq_temp = new int[8];              /*Swara frequency with vibrato applied*/
        static int[] remSwara = new int[8];
        static byte Inst = 0, oldInst = 0;                /*Instrument for synthesis and previous note synth*/
        static int totalCount, TotalCount, beatnum;
        static int NoteSNo;
        static short[] Start;                             /*Sample table of the current instrument*/
        static int[] revold = new int[10];
        static float RevFlt = 0.95f, DampCoeff = 0.7f;
        static float dampCoeff, rev_flt;

        static int RevLength = 1200, revdata, tempdata;       /*for Reverb*/
        static int pos;
        /**
         * Evaluated once when Guitar is initialised, so a later change to Bpm does not change the
         * tick length. This is the number of samples per tick.
         */
        static int iTempoSynth = SampleRate / (Bpm * 3);


        /**
         * Adds three chord voices into buffer for one block of OUT_BUFFER_SIZE frames. Setting
         * init to 1 restarts the song from note 0. The loop counters i and j are shared statics,
         * so only one thread may run this method at a time.
         */
        public static void FillBufferAddSynth() {
            byte ChordNum;
            if (init == 1) {
                beatnum = 0;
                TotalCount = 0;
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
                            freq_temp[j] = (int) (freqSwara[j] * (1.0 + 0.01 * VibAmp * ((totalCount - 12000) / VibR) * Math.sin(VibPhase)));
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

    static PlayThread startplayThread;
    static android.media.AudioTrack audioTrack = null;
    static int RepeatLength = 0;
    private static boolean playing = false;
    static int Clippings = 0;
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

    static double Error;
    static int UsableLength;

    static boolean videoViewFlag = false;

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

}
