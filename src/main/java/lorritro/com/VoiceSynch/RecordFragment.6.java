package lorritro.com.VoiceSynch;
import java.util.Arrays;

/**
 * All state is static and shared by every effect: PlayedLength, NoteNum, init and the FFT scratch
 * fields. So only one effect may render at a time, and setting init to 1 restarts the next
 * effect's state. Each FillBuffer call writes 2048 samples to buffer, copying each to both
 * channels.
 */
public class RecordFragment extends BaseFragment {

    static int Acur;
    static float AssignedFreq;
    static int Astep;
    static int CurStep;
    static float FreqFactor;
    static double Odata;
    static int fftStep;
    static int halfsize;
    static float img;
    static int index;
    static float mag;
    static int offset;
    static float phase;
    static float phaseI;
    static float phaseR;
    static float phaseStep;
    static int putptr;
    static float real;
    static int stepSize;
    static float tempI;
    static float tempR;
    static int PlayedLength = 0, RecordLength = 0;
    static float Volume = (float) 1.0;
    static byte init = 0;
    static short datanum0 = 256;
    static short datanum = 512;
    static double CONV_FAC = 1.3953066666603753;
    static float[] Cosine = new float[datanum];
    static float[] Sine = new float[datanum];
    static float[] Hamm = new float[datanum];
    static int[] ReOrder = new int[datanum];
    static float[] Cosine0 = new float[datanum0];
    static float[] Sine0 = new float[datanum0];
    static float[] Hamm0 = new float[datanum0];
    static int[] ReOrder0 = new int[datanum0];
    static float[] Amp = new float[RecordFragment.datanum3];
    static float[] dat = new float[RecordFragment.datanum3];
    static float[] c2 = new float[RecordFragment.datanum3];
    static float[] d2 = new float[RecordFragment.datanum3];
    static float[] e2 = new float[RecordFragment.datanum3];
    static float[] f2 = new float[RecordFragment.datanum3];
    static float[] NewMag = new float[RecordFragment.datanum3 * 2];
    static float[] NewFreq = new float[RecordFragment.datanum3 * 2];
    static float[] SumPhase = new float[RecordFragment.datanum3];
    static byte osamp = 8;
    static int OUT_BUFFER_SIZE = 2048;
    static int Rep = 4;
    // interleaved stereo output buffer
    static short[] buffer = new short[OUT_BUFFER_SIZE * 2];
    static short[] Buffer = new short[1200000];
    static int[] pSaveBuffer2 = new int[OUT_BUFFER_SIZE * 8];
    static float[] noteFreqs = {1.0F, 1.25F, 1.5F, 1.25F, 1.067F, 1.0F, 1.067F, 1.25F};
    static float[] noteFreqs2 = {1.0F, 1.067F, 1.25F, 1.33F, 1.5F, 1.33F, 1.25F, 1.067F};
    static byte SongNum = 0;
    static int NoteNum = 0;
    static int[] EchoBuffer = new int[40000];
    static short[] fC = new short[128];
    static int Clippings = 0;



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

    static int EchoDelay = 3000;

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
            Data = 2 * (int) Data;
            Data = Math.min(32767, Math.max(Data, -32768));


            buffer[2 * i + 1] = buffer[2 * i] = (short) (Volume * Data);
        }
        // every other block advances only half a buffer, repeating audio
        NoteNum %= 2;
        if (NoteNum == 0) PlayedLength += OUT_BUFFER_SIZE ;
        else PlayedLength += OUT_BUFFER_SIZE / 2;
        NoteNum++;

    }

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
        float mult = ((float) 6) / (datanum * osamp);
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
                phase -= (int) (0.15915494309189535 * phase) * (2 * Math.PI);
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
        float mult = ((float) 4) / (datanum0 * osamp);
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
            for (j = (int) 0; j < datanum0; j++) {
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
                phase -= (int) (0.15915494309189535 * phase) * (2 * Math.PI);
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
}
