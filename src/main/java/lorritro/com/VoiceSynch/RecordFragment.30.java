package lorritro.com.VoiceSynch;
import java.util.Arrays;

public class RecordFragment extends BaseFragment {

    static double Error;
    static float TremPhase;
    static float VibPhase;
    static int offset;

    /**
     * There are fifteen slots, one for each instrument 9 to 23.
     */
    static short[][] Animals = new short[15][];
    static int[] Size = new int[15];

    static int SampleRate = 16000;

    static int RevLength = 8000;
    static float DampCoeff = 70.0F;
    static float RevFlt = 90.0F;
    static byte init = 0;
    static int OUT_BUFFER_SIZE2 = 2048;
    static short buffer2[] = new short[OUT_BUFFER_SIZE2 * 2];

    static float ScaleFreq[] = new float[36];


    static byte[][] Chords = {{0, 4, 7},
            {2, 5, 9},
            {4, 7, 11},
            {5, 9, 12},
            {0, 4, 7},
            {2, 5, 9},
            {4, 7, 11},
            {5, 9, 12}};

    static int Clippings = 0;
    static short[] Swara = new short[5000];
    static short[] guitar = new short[480000];
    /**
     * This must stay after SampleRate, because static initialisers run in text order. The result
     * is about 4096 * 3.597, or 14734.
     */
    static float StdFac = 4096.0F * (57556.4F / SampleRate);
    static int[] atk = {3000, 3000, 3000, 3000, 3000, 3000, 3000, 400};
    static int[] dec = {6000, 6000, 6000, 6000, 6000, 6000, 6000, 6000};
    static double[] sust = {0.3, 0.9, 0.0, 0.9, 0.9, 0.3, 0.3, 0.1};
    static short[] FmSynth = new short[400000];


    public static class Guitar {
        static short[] Start;
        static int SampSize, offset, LoopSize;
        /**
         * All state, including the loop counters i and j, is static and shared, so the two fill
         * methods must not run at the same time. One init flag resets whichever method runs next.
         */
        static int dataSwara, OdataSwara, ptrSwara[] = new int[8], j, VibR;
        static int i, tempdata, pos, revdata;
        static float dampCoeff, rev_flt;
        static short tickCount;
        static int NoteCount, NoteLength, NoteSNo = 0;
        static short Error;
        static int releasePoint;
        static int totalCount, beatnum, TotalCount;
        static float TremPhase, AddTremPhase, VibPhase, AddVibPhase, decayFac;
        static float sust, divFac, VibAmp, VibFreq, TremFreq;
        static int atk, dec;
        static int Instrument = 0;
        static byte TouchCount = 1;
        static boolean Silence = true;
        static short echoSwara[] = new short[200000];
        static int attack[] = {1000, 3000, 3000, 1000, 3000, 4000, 3000,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

        static int decay[] = {2000, 6000, 6000, 80000, 6000, 8000, 6000, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

        static byte[] VibRise = {0, 6, 6, 0, 30, 30, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
                , 0, 0, 0, 0, 6, 6, 6, 6, 6, 6, 6, 6, 0, 0, 0, 0};
        static int putptrSwara;
        static int freqSwara[] = new int[8];
        static int[] freq_temp = new int[8];
        static int[] remSwara = new int[8];
        static byte Inst = 0, oldInst = 0;
        static int[] revold = new int[10];
        /**
         * These three shadow the outer class fields of the same names, so unqualified uses inside
         * Guitar see 1200, 0.7 and 0.95, not 8000, 70 and 90. The same holds for offset, Error,
         * TremPhase and VibPhase.
         */
        static float RevFlt = 0.95F;
        static float DampCoeff = 0.7F;
        static int RevLength = 1200;
        static short BeatLen = 180;
        /**
         * This gives samples per tick and is computed once, when Guitar is initialised, from the
         * outer SampleRate. It must fit in a short, because tickCount is a short.
         */
        static int iTempo = (int) (SampleRate / (Bpm * 3));
        static int FineTempo = 0;
        static int MaxFineTempo = 180;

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
                TotalCount = 0;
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


    }

}
