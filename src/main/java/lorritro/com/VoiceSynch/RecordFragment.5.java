package lorritro.com.VoiceSynch;

import java.util.Arrays;

/**
 * Both fill methods share and mutate the same static frames and buffers, so calls must not
 * overlap.
 */
public class RecordFragment extends BaseFragment {

    static int[] Size = new int[15];

    static int SampleRate = 16000; //recording sample rate, important!
    static int PlayedLength = 0;
    static int RecordLength = 0;
    static float Volume = 1;

    static byte init = 0;

    static short datanum = 512;
    static short datanum2 = 1024;
    static float[] Cosine = new float[datanum];
    static float[] Sine = new float[datanum];
    static float[] Hamm = new float[datanum];
    static int[] ReOrder = new int[datanum];

    static float[] Cosine2 = new float[datanum2];
    static float[] Sine2 = new float[datanum2];
    static float[] Hamm2 = new float[datanum2];
    static int[] ReOrder2 = new int[datanum2];

    static float[] dat = new float[datanum3];
    static float[] c2 = new float[datanum3];
    static float[] d2 = new float[datanum3];

    static float[] OrigMag = new float[datanum3 * 2];
    static float[] OrigFreq = new float[datanum3 * 2];
    static byte osamp = 8;

    static int[] peak = new int[datanum3 * 2];
    static int[] oldPeak = new int[datanum3 * 2];

    static int OUT_BUFFER_SIZE = 2048;
    static int Rep = 4;

    static short[] buffer = new short[2 * OUT_BUFFER_SIZE];
    static short[] Buffer = new short[1200000];


    static int[] pSaveBuffer2 = new int[4 * 2 * OUT_BUFFER_SIZE];

    static int UserStretch = 50;
    static int UserPitch = 50;
    static int MinHeight = 32;

    static float[] SINE = new float[7000];
    static float real, img, mag;
    static int peakNum;
    static int index;
    static int stepSize;
    static int VAR_BUFFER_SIZE;

    // state shared by the in-place FFT
    static int halfsize, Acur, Astep, fftStep;
    static float phaseR, phaseI, tempR, tempI;
    static float phase;

    static double Error, Odata;

    static Frame pCurFrame = new Frame();
    static Frame pPrevFrame = new Frame();
    static Frame pOldFrame = new Frame();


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
                        // Unmatched previous peaks fade out over 33 samples from their stored
                        // phase, with amplitude stepping down by a/32 each sample.
                        float dl = -a0Next / 32;
                        float Phase = pPrevFrame.peaks[j].phase;
                        int N = 32;
                        for (int i1 = 0; i1 <= N; i1++) {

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
        int k5 = 0;

        for (int i = 0; i < OUT_BUFFER_SIZE; i++) {
            float sample = pSaveBuffer2[k5];
            // Samples are clamped before Volume is applied, and each one goes to both interleaved
            // channels of buffer.
            sample = Math.min(32767, Math.max(-32767, sample));
            buffer[k5 * 2 + 1] = (short) (sample * Volume);
            buffer[k5 * 2] = (short) (sample * Volume);

            k5++;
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

        int loopNum = 128;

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

        // Frames are 512 points with a hop of 128, so 128 frames of 128 samples produce 16384
        // samples, the full length of pSaveBuffer2. Only the first OUT_BUFFER_SIZE of them are
        // copied out.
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
                    for (int i1 = 0; i1 <= N; i1++) {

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
            float sample = pSaveBuffer2[k];
            sample = Math.min(32767, Math.max(-32767, sample));

            realshort = (short) (sample * Volume);
            k++;

            buffer[counter2 * 2 + 1] = realshort;
            buffer[counter2 * 2] = realshort;

            counter2++;
        }

        PlayedLength = PlayedLength + temp;

    }
}
