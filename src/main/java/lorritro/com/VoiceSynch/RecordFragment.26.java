package lorritro.com.VoiceSynch;
import java.util.Arrays;

public class RecordFragment extends BaseFragment {
    static short datanum2 = (short)1024;
    static float Cosine2[] = new float[datanum2];
    static float Sine2[] = new float[datanum2];
    static float Hamm2[] = new float[datanum2];
    static int ReOrder2[] = new int[datanum2];

    static int PlayedLength = 0;
    static float dat[] = new float[RecordFragment.datanum3];
    static float c2[] = new float[RecordFragment.datanum3];
    static float d2[] = new float[RecordFragment.datanum3];
    static float e2[] = new float[RecordFragment.datanum3];
    static float f2[] = new float[RecordFragment.datanum3];

    static float OrigMag[] = new float[RecordFragment.datanum3 * 2];
    static float OrigFreq[] = new float[RecordFragment.datanum3 * 2];
    static float NewMag[] = new float[RecordFragment.datanum3 * 2];
    static float NewFreq[] = new float[RecordFragment.datanum3 * 2];
    static float SumPhase[] = new float[RecordFragment.datanum3];

    static double Sum;
    static int CurStep;
    static int OUT_BUFFER_SIZE = (0x4 * 0x200);
    static int piNum;
    static byte init = 0;

    static float mag;
    static float phase;
    static float sgn;
    static float omega;
    static float LeastCount = 1.0f / RecordFragment.datanum;
    static float phaseStep;

    static float phaseDif;
    static float FreqFactor;

    static float Volume = 1;

    static int Rep = 4;

    /**
     * Interleaved left/right shorts, OUT_BUFFER_SIZE pairs.
     */
    static short buffer[] = new short[OUT_BUFFER_SIZE * 2];
    static short Buffer[] = new short[1200 * 1000];


    static int[] pSaveBuffer2 = new int[OUT_BUFFER_SIZE * 8];
    static int[] tempStretchBuff = new int[OUT_BUFFER_SIZE * 8];

    static float phaseR;
    static float phaseI;
    static float real;
    static float img;
    static float tempR;
    static float tempI;
    static float AssignedFreq;
    static int halfsize;
    static int fftStep;
    static int stepSize;
    static int Acur;
    static int Astep;
    static byte osamp = 8;
    static int NoteNum = 0;
    /**
     * LastPhase and SumPhase carry over between frames and between calls; clearing them mid-stream
     * breaks phase continuity at the next frame.
     */
    static float LastPhase[] = new float[RecordFragment.datanum3];

    static int UserStretch = 50;
    static int UserPitch = 50;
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
            // Clamped to 16-bit range before Volume is applied; left and right get the same value,
            // interleaved.
            int data = pSaveBuffer2[i];
            if (data > 32767) data = 32767;
            if (data < -32768) data = -32768;
            buffer[2 * i + 1] = buffer[2 * i] = (short) (data * Volume);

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

    static int putptr = 0;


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
            int data = pSaveBuffer2[i];
            if (data > 32767) data = 32767;
            if (data < -32768) data = -32768;
            buffer[2 * i + 1] = buffer[2 * i] = (short) (data * Volume);

        }

        //Shift
        PlayedLength += OUT_BUFFER_SIZE * strFac;
        for (i = 0; i < OUT_BUFFER_SIZE; i++) {
            pSaveBuffer2[i] = pSaveBuffer2[OUT_BUFFER_SIZE + i];
        }
        //Zero
        Arrays.fill(pSaveBuffer2, OUT_BUFFER_SIZE, 2 * OUT_BUFFER_SIZE, 0);

    }
}
