package lorritro.com.VoiceSynch;
import java.util.Arrays;

public class RecordFragment extends BaseFragment {


    //Bass Boost Filter
    static int SampleRate = 16000, PlayedLength;
    static double Odata, Odata2;
    static int xOld, xOlder, decayLength;
    static float Volume = 1.0f;
    static byte init = 0;
    static int OUT_BUFFER_SIZE = 2048;
    static int OUT_BUFFER_SIZE2 = 2048;
    static short[] buffer = new short[OUT_BUFFER_SIZE * 2];
    static short[] buffer2 = new short[OUT_BUFFER_SIZE2 * 2];
    static short[] Buffer = new short[1200000];
    static int[] pSaveBuffer2 = new int[OUT_BUFFER_SIZE * 8];
    static int Clippings = 0;
    // Swara Mandal Data
    static short[] Swara = new short[5000];
    static short[] guitar = new short[480000];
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
                    if ((ptrSwara[j] != null) && MainActivity.live[j] == true) {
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
                    dataSwara += tempdata;
                }
                if (dataSwara > 32767) {
                    Clippings++;
                    dataSwara = 32767;
                } else if (dataSwara < -32768) {
                    Clippings++;
                    dataSwara = -32768;
                }
                buffer2[2 * i + 1] = buffer2[2 * i] = (short) (dataSwara);
                for (int j = 0; j < 13; j++) {
                    if ((ptrSwara[j] != null) && MainActivity.live[j] == true) {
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
        static int offset, dataSwara, OdataSwara;
        static byte nextState;
        static byte WaveShape;
        static short Error;
        static int Count, SampSize;
        static short BeatCount;
        static int NoteLength, beatnum, totalCount, putptrSwara, pos, revdata, tempdata;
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
        static int[] freq_temp = new int[8];
        static int[] remSwara = new int[8];
        static byte Inst = 0;
        static byte oldInst = 0;
        static int[] revold = new int[10];
        static float[] Fract = {0.25f, 0.25f, 0.25f, 0.25f, 0.25f, 0.25f, 0.125f, 0.125f};
        static float RevFlt = 0.95f;
        static float DampCoeff = 0.7f;
        static int RevLength = 1200;
        static int FractBpm = 0;
        static byte Notes[];
        static byte NoteDurn[];
        static int MaxBpm = 735;
        static int Bpm = 120;
        /**
         * Integer division: 16000 / 360 = 44.
         */
        static int iTempo = SampleRate / (Bpm * 3);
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
    }
}
