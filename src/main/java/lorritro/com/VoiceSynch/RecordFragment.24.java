package lorritro.com.VoiceSynch;
import java.util.Arrays;

/**
 * All state is static and shared by the three FillBuffer methods, so only one effect may run at a
 * time. Setting init to 1 makes the next call reset the echo pointer, the smoothing state and, for
 * the pitch effects, the running phases.
 */
public class RecordFragment extends BaseFragment {
    static short[][] Animals = new short[15][];

    static int SampleRate = 16000;
    static int PlayedLength = 0;
    static int RecordLength = 0;

    static float Volume = 1;
    static byte init = 0;

    static short datanum0 = 256, datanum = 512;

    static float[] REAL = new float[1024];
    static float[] IMAGE = new float[1024];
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
    static float[] Env = new float[RecordFragment.datanum3 * 2];

    static int OUT_BUFFER_SIZE = 2048;
    static int Rep = 4;
    static short[] buffer = new short[OUT_BUFFER_SIZE * 2];
    /**
     * Recorded input at SampleRate; 1,200,000 samples is 75 s at 16000 Hz. Each call reads past
     * PlayedLength, so PlayedLength must stay that far below the end.
     */
    static short[] Buffer = new short[1200000];
    /**
     * Overlap-add accumulator. Each call emits its first OUT_BUFFER_SIZE samples, and the next
     * OUT_BUFFER_SIZE move down to start the following call.
     */
    static int[] pSaveBuffer2 = new int[OUT_BUFFER_SIZE * 8];

    static short roboparam1 = 1000, roboparam2 = 1000;

    // circular delay line for the echo effect
    static int[] EchoBuffer = new int[40000];
    static int Clippings = 0;
    static float roboPitchFac = 1;


    static float phaseR, phaseI, real, img, mag;

    static float TremPhase;
    static float addTremPhase;

    static short Flute[];
    static int Size[] = new int[15];
    static float[] SINE = new float[7000];

    static float tempR, tempI;

    static int NewOffset, putptr;

    static double Odata;

    static float FreqFactor;

    static float AssignedFreq;
    static float phaseStep;

    static int Astep, CurStep, stepSize;
    static int offset;

    static int fftStep, halfsize;

    static int Acur;

    static float phase;

    static int index;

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
        // Carry the unfinished overlap-add tail to the front and clear the range it came from.
        for (int i = 0; i < OUT_BUFFER_SIZE; i++) pSaveBuffer2[i] = pSaveBuffer2[i + OUT_BUFFER_SIZE];
        Arrays.fill(pSaveBuffer2, OUT_BUFFER_SIZE, OUT_BUFFER_SIZE * 2, 0);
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
                phase = (float) (phase - (int) (phase * 0.15915494309189535) * 6.283185307179586);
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
                phase = (float) (phase - (int) (phase * 0.15915494309189535) * 6.283185307179586);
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
            addTremPhase = (float) (157.07963267948966 / SampleRate);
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
}
