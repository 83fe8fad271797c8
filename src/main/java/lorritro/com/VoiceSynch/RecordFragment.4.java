package lorritro.com.VoiceSynch;
import java.util.Arrays;

public class RecordFragment extends BaseFragment {

    /**
     * Scratch state is static and shared by every call, so fill calls must not overlap.
     */
    static int peakNum, Acur, fftStep, Astep, index, halfsize;
    static float tempR, tempI,
            phaseR, phaseI,
            real, img, mag, phase;
    static double Error;

    static int[] Size = new int[15];                     //Table of framesizes for the ojects
    static int UsableLength = 0, SampleRate = 16000,
            PlayedLength = 0, RecordLength = 0,
            MaxLevel = 24000, VAR_BUFFER_SIZE;
    static float Volume = 1.0f;                               //Variables to control playback properties
    static byte init = 0;                                //Initialisation variable
    static short datanum2 = 1024;                        //Number of samples to use in FFT
    static double Odata;                           //Saved original data value for smoothening

    static float[]
            Cosine2 = new float[datanum2], Sine2 = new float[datanum2],
            Hamm2 = new float[datanum2],
            dat = new float[RecordFragment.datanum3], c2 = new float[RecordFragment.datanum3], d2 = new float[RecordFragment.datanum3],
            OrigMag = new float[RecordFragment.datanum3*2], OrigFreq = new float[RecordFragment.datanum3*2];

    static int[] ReOrder2 = new int[datanum2];
    static byte osamp = 8;
    static int peak[] = new int[RecordFragment.datanum3*2];
    static int[] oldPeak = new int[RecordFragment.datanum3*2];      //Current and previous peak array to keep track of peaks
    static int OUT_BUFFER_SIZE = 1024 * 2, Rep = 4;
    static short buffer[] = new short[OUT_BUFFER_SIZE * 2];  //Arrays to store contents of sound buffer

    static short[]
            Buffer = new short[4 * 300000],
            backupBuffer = new short[4 * 300000];

    static int stepSize;
    static int[] pSaveBuffer2 = new int[OUT_BUFFER_SIZE * 8];

    static short[] fC = new short[128];
    static int UserStretch = 50, UserPitch = 50;    // Storing user input values for time and pitch stretch
    static int Clippings = 0, MinHeight = 32;    //Variable to store clippings during playback

    static float[] SINE = new float[7000];         //Sine lookup array

    //********Partch variables********/
    static Frame pCurFrame = new Frame();
    static Frame pPrevFrame = new Frame();
    static Frame pOldFrame = new Frame();

    public static void Normalize()
    {
        if (RecordLength != 0)
        {
            // The first 1000 samples are scaled by i²/1000000, rising from 0 to about 1. Decay
            // applies only after DecayLength, the last 2048 usable samples.
            int DecayLength = UsableLength - OUT_BUFFER_SIZE, MaxData=0, Odata=0, data;
            float  MaxFac;
            int i;

            //Increasing volume with time to get a natural feel
            for (i = 0; i < 1000; i++)
                Buffer[i] = (short) (Buffer[i] * ((float) (i * i) / 1000000));

            //Applying a lowpass filter
            for (i = 0; i < RecordLength; i++)
            {
                // Odata here is a local int starting at 0, not the static field. This is a
                // one-pole lowpass with weights 0.2 and 0.8.
                data = (int) (0.2 * Buffer[i] + 0.8 * Odata);
                Odata = data;
                Buffer[i] = (short) data;
            }

            //Scanning for the maximum amplitude in file
            for (i = 0; i < RecordLength; i++)
            {
                data = Buffer[i];
                if (Math.abs(data) > MaxData) MaxData = (int) (Math.abs(data));
            }

            //Calculating the ratio of maximum possible amplitude and actual max ampltude
            if (MaxData > 0) MaxFac = (float) MaxLevel / (float) MaxData;
            else MaxFac = 1;
            //Increasing the entire sample(array) with the factor to get max amp of MaxLevel
            for (i = 0; i < RecordLength; i++)
                Buffer[i] = (short) (Buffer[i] * (float) MaxFac);

            //Winding out the sound at the end(increasingly amplitude decreased)
            for (i = 0; i < UsableLength; i++)
                if (i > DecayLength)
                    Buffer[i] = (short) (Buffer[i] * (1 - ((float) (i - DecayLength) / (float) UsableLength)));

            for (i = 0; i < RecordLength; i++)
                backupBuffer[i] = (short) (Buffer[i]);
        }
    }

    /**
     * The value halves at halfWidth from center. For example, height 100 and halfWidth 4 give 50
     * at center±4.
     */
    public static void Gaussian2(int height, int halfWidth, int center)
    {
        double a = 1.0, l2 = 1.0;
        l2 = halfWidth * halfWidth;
        a = a / (double) (l2);

        // 2*center must not exceed 128, the length of fC.
        for (int i = 0; i < 2 * center; i++)
            fC[i] = (short) (height * Math.pow(2, -(a * (i - center) * (i - center))));
    }

    /**
     * Ascending order reuses the already-smoothed fC[i-1], so each pass is recursive and drags
     * values toward higher indexes.
     */
    public static void smoothen(int opt)
    {
        for (int j = 0; j < 2; j++)
            for (int i = 1; i < 128; i++)
                fC[i] = (short) (0.5f * (fC[i - 1]) + 0.5f * (fC[i]));
    }

    /**
     * Descending order reads the unsmoothed fC[i-1], so each of the 8 passes is a plain two-point
     * average.
     */
    public static void smoothen2()
    {
        int i, j;
        for (j = 0; j < 8; j++)
            for (i = 127; i >= 1; i--)
                fC[i] = (short) (0.5f * (fC[i - 1]) + 0.5f * (fC[i]));
    }

    public static void FillBufferVar()
    {
        int i, j, k, m, n, l, offset = 0;
        float curFreq, pp, PeakAmp, PeakPhase, CurAmpSlope, CurFreqSlope, tempdata1, tempdata2, tempdata3, highest, u, x;
        double FSize, FractSize;
        int FixedSize, Size, tempdata;
        double strFac, pitchFac;
        int LoopNum;
        tempdata = datanum2; //Equating temp variable to the Number of sample points in FFT
        float LeastCount = (float) (1.0 / tempdata);                    //Initialise least count variable
        // This converts radians per sample to Hz: 16000/(2π) ≈ 2546.5.
        float FreqFac = (float) (SampleRate / (2.0f * Math.PI));      //Initialising frequency conversion ratio
        int divisor = 32;  osamp = 8;                                   //Arbitrary scaling factor to keep sound amplitude within bounds & Oversampling ratio
        // With 1024 points Temp is 510, so the k+1 neighbour in peak picking stays inside the 512
        // bins.
        int Temp = (tempdata / 2) - 2;       //Excluding ends to avoid exceeding array limits during interpolation

        //Initialisation of parameters if init=1
        if (init == 1)
        {
            // Empty frames make every peak of the first frame unmatched, so it fades in.
            pPrevFrame.EmptyFrame();
            pOldFrame.EmptyFrame();
            Odata = 0; Error = 0;
            init = 0;
        }

        //Calulation of Overlapping Ratio based on user time stretch input
        if (UserStretch <= 50) strFac = 0.5f + (float) UserStretch / 100.0f; else strFac = 1.0 + (float) (UserStretch - 50) / 50.0f;
        // UserStretch 0, 50 and 100 give strFac 0.5, 1.0 and 2.0, so LoopNum is 32, 16 and 8.
        // Output stays at 2048 samples, while input consumed is LoopNum*128: 4096, 2048 or 1024.
        LoopNum = (int) ((Rep * osamp / 2) / strFac);
        if (UserPitch <= 50) pitchFac = 0.5f + (float) UserPitch / 100.0f; else pitchFac = 1.0 + (float) (UserPitch - 50) / 50.0f;

        //Clears buffer containing all Overalpping data
        Arrays.fill(pSaveBuffer2, 0);

        //Frame step size calculation
        stepSize = tempdata / osamp;

        //Determines number of samples to represent in each frame
        FSize = (double) OUT_BUFFER_SIZE / LoopNum;
        FixedSize = (int) FSize;
        FractSize = FSize - (double) FixedSize;

        //Initialise index variables
        int templength = 0;
        VAR_BUFFER_SIZE = 0;
        // This starts at -stepSize so that the first frame reads from offset 0.
        offset -= stepSize;

        for (j = 0; j < LoopNum; j++)                            //Loop to create LoopNum number of samples
        {
            Size = FixedSize;                                    //Initialisation of number of sample points in each frame
            Error += FractSize;

            if (Error >= 1) {
                Size += 1;
                Error -= 1;
            }

            //Generates each frame from data shifted by offset(index variable)
            offset += stepSize;
            // Buffer must hold at least PlayedLength + (LoopNum-1)*stepSize + 1024 samples.
            for (k = 0; k < tempdata; k++) dat[k] = Buffer[PlayedLength + offset + k] * Hamm2[k];
            //Reorder the frame
            for (k = 0; k < tempdata; k++) {
                // The in-place butterflies below expect their input permuted through ReOrder2. d2
                // is the imaginary part and is zero because the input is real.
                c2[k] = dat[ReOrder2[k]];
                d2[k] = 0;
            }

            //FFT routine
            halfsize = 1;
            // This is an iterative radix-2 FFT, and tempdata must be a power of two. The twiddle
            // index steps by Astep: 512 at the first stage and 1 at the last.
            while (halfsize < tempdata) {
                Acur = 0;
                Astep = tempdata / (halfsize * 2);

                phaseR = 1;
                phaseI = 0;
                for (fftStep = 0; fftStep < halfsize; fftStep++) {
                    for (int j2 = fftStep; j2 < tempdata; j2 += (halfsize * 2)) {
                        tempR = (phaseR * c2[halfsize + j2] - phaseI * d2[halfsize + j2]);
                        tempI = (phaseR * d2[halfsize + j2] + phaseI * c2[halfsize + j2]);
                        c2[halfsize + j2] = (c2[j2] - tempR);
                        d2[(halfsize + j2)] = (d2[(j2)] - tempI);
                        c2[j2] = (c2[j2] + tempR);
                        d2[j2] = (d2[j2] + tempI);
                    }
                    Acur = (Acur + Astep) % tempdata;
                    phaseR = Cosine2[Acur];
                    phaseI = -Sine2[Acur];
                }
                halfsize = halfsize * 2;
            }

            //Calculating magnitude of spectral components
            for (k = 1; k < tempdata / 2; k++) {
                real = (float) c2[k];
                img = (float) d2[k];
                mag = (float) ((2.0f * (float) Math.sqrt((real * real) + (img * img))) / (float) (64.0f));
                OrigMag[k] = mag;
            }

            //PEAK PICKING**********************
            peakNum = 0;
            for (k = 1; k < Temp; k++)
                if ((OrigMag[k] > OrigMag[k - 1] && OrigMag[k] > OrigMag[k + 1]) && OrigMag[k] > MinHeight)
                    oldPeak[peakNum] = peak[peakNum++] = k;

            // Only the first 255 peaks go into the frame.
            peakNum = Math.min(255, peakNum);

            //Interpolation and estimation of frequency of peaks by the Newton-Gregory method*************************/
            for (k = 0; k < peakNum; k++) {
                m = peak[k];
                tempdata1 = (m == 0) ? (OrigMag[m]) : (OrigMag[m - 1]);
                tempdata2 = OrigMag[m];
                tempdata3 = (m < tempdata / 2 - 1) ? (OrigMag[m + 1]) : (OrigMag[m]);
                tempdata3 = (tempdata3 + tempdata1 - 2 * tempdata2);
                tempdata2 = (tempdata2 - tempdata1);
                // This fits a parabola through bins m-1, m and m+1, and u is the vertex offset
                // from m-1. For magnitudes 1, 3, 2, tempdata3=-3 and u≈1.17, so the frequency is
                // m+0.17 and the peak height is about 3.04.
                u = 0.5f - ((float) tempdata2 / (float) tempdata3);
                OrigFreq[m] = (m + u - 1);
                highest = tempdata1 + u * (tempdata2) + 0.5f * u * (u - 1) * (tempdata3);

                pCurFrame.peaks[k].Amplitude = highest;
                // Frequency is kept in radians per sample, which is the bin times 2π/1024.
                pCurFrame.peaks[k].Frequency = (float) (OrigFreq[m] * 2.0f * Math.PI * LeastCount);
                pCurFrame.peaks[k].PreviousMatch = -1;
            }
            pCurFrame.NumPeaks = peakNum;

            /********Matching of peaks in current frame with peaks in previous frame***********************************************/
            for (k = 0; k < peakNum; k++) {
                curFreq = pCurFrame.peaks[k].Frequency;
                for (l = 0; l < pPrevFrame.NumPeaks; l++)
                {
                    //Matching occurs when frequency difference is less than threshold and no other peaks have already been matched
                    pp = pPrevFrame.peaks[l].Frequency;
                    tempdata1 = (curFreq - pp) * FreqFac;

                    if (tempdata1 > 20.0)
                        continue;                //Previous peak still too far below in frequency
                    // This break assumes the previous frame's peaks are in ascending frequency
                    // order, as the bin-ordered peak picking produces them. Earlier peaks more
                    // than 20 Hz below are skipped.
                    if (tempdata1 < -20.0) break;    //Since there is no sense in matching peaks which differ by high frequency
                    m = pPrevFrame.peaks[l].NextMatch;
                    n = pCurFrame.peaks[k].PreviousMatch;
                    // Each peak is matched at most once, and the first free candidate within 20 Hz
                    // wins, not the nearest.
                    if (m != -1 || n != -1) continue;
                    pPrevFrame.peaks[l].NextMatch = (short) k;
                    pCurFrame.peaks[k].PreviousMatch = (short) l;
                    break;
                }
            }

            /******************Generating samples when there are no matching peaks in current or previous frames*****************/
            /*************For previous peaks**************************************************************************************/
            for (k = 0; k < pPrevFrame.NumPeaks; k++) {
                // Unmatched previous peaks fade out over 33 samples from their stored phase.
                if (pPrevFrame.peaks[k].NextMatch == -1) {                //A match hasn't been found for peak k [SILENCE]
                    pp = pPrevFrame.peaks[k].Frequency;
                    PeakAmp = pPrevFrame.peaks[k].Amplitude;
                    CurAmpSlope = -PeakAmp / (float) 32;
                    PeakPhase = pPrevFrame.peaks[k].phase;
                    for (i = 0; i <= 32; i++)
                    {
                        // pitchFac scales every phase increment, so UserPitch 0, 50 and 100 play
                        // at 0.5x, 1x and 2x frequency.
                        PeakPhase = (float) (PeakPhase + pp * pitchFac);
                        while (PeakPhase >= 6.283185307179586) PeakPhase -= 6.283185307179586;
                        PeakAmp = PeakAmp + CurAmpSlope;
                        // PeakPhase stays below 2π, so 1000*PeakPhase is at most 6283, inside
                        // SINE's 7000 entries.
                        pSaveBuffer2[VAR_BUFFER_SIZE + i] = (int) (pSaveBuffer2[VAR_BUFFER_SIZE + i] + SINE[(int) (1000 * PeakPhase)] * PeakAmp / divisor);
                    }
                }

                //*For peaks which have sucessfully been matched in the previous frame and now***************************?
                else {
                    n = pPrevFrame.peaks[k].NextMatch;
                    pp = pPrevFrame.peaks[k].Frequency;
                    curFreq = pCurFrame.peaks[n].Frequency;
                    // The frequency ramps linearly so it reaches the current peak's value at the
                    // last sample of the frame.
                    CurFreqSlope = (curFreq - pp) / (float) (Size);

                    l = pPrevFrame.peaks[k].PreviousMatch;
                    tempdata1 = (l == -1) ? (0) : (pOldFrame.peaks[l].Amplitude);
                    tempdata2 = pPrevFrame.peaks[k].Amplitude;
                    tempdata3 = pCurFrame.peaks[n].Amplitude;

                    tempdata3 = (tempdata3 + tempdata1 - 2 * tempdata2);
                    tempdata2 = (tempdata2 - tempdata1);
                    PeakPhase = pPrevFrame.peaks[k].phase;

                    for (i = 0; i < Size; i++) {
                        pp += CurFreqSlope;
                        PeakPhase = (float) (PeakPhase + pp * pitchFac);
                        while (PeakPhase >= 6.283185307179586) PeakPhase -= 6.283185307179586;
                        // u runs from 1 toward 2 along a quadratic through the old (u=0), previous
                        // (u=1) and current (u=2) amplitudes. With no old match, the old amplitude
                        // counts as 0.
                        u = 1.0f + (i / (float) Size);
                        PeakAmp = (float) (tempdata1 + u * (tempdata2) + 0.5 * u * (u - 1) * (tempdata3));
                        pSaveBuffer2[VAR_BUFFER_SIZE + i] = (int) (pSaveBuffer2[VAR_BUFFER_SIZE + i] + SINE[(int) (1000 * PeakPhase)] * PeakAmp / divisor);
                    }
                    // This carries the phase to the matched current peak, so the sinusoid
                    // continues without a jump in the next frame.
                    pCurFrame.peaks[n].phase = PeakPhase;
                }
            }

            /*************For peaks in current frame that haven't been matched with any peak in prev frame***************?*/
            for (k = 0; k < pCurFrame.NumPeaks; k++) {
                if (pCurFrame.peaks[k].PreviousMatch == -1) {
                    curFreq = pCurFrame.peaks[k].Frequency;
                    // New peaks fade in over the last 16 samples of the frame, starting at phase
                    // 0, which requires Size >= 16.
                    CurAmpSlope = pCurFrame.peaks[k].Amplitude / 16.0f;
                    PeakAmp = 0;
                    PeakPhase = 0;
                    for (i = Size - 16; i < Size; i++) {
                        PeakPhase = (float) (PeakPhase + curFreq * pitchFac);
                        while (PeakPhase >= 6.283185307179586) PeakPhase -= 6.283185307179586;
                        PeakAmp = PeakAmp + CurAmpSlope;
                        pSaveBuffer2[VAR_BUFFER_SIZE + i] = (int) (pSaveBuffer2[VAR_BUFFER_SIZE + i] + SINE[(int) (1000 * PeakPhase)] * PeakAmp / divisor);
                    }
                    pCurFrame.peaks[k].phase = PeakPhase;
                }
            }

            // The previous frame must become the old frame before the current frame overwrites it.
            pPrevFrame.CopyFrame(pOldFrame);
            pCurFrame.CopyFrame(pPrevFrame);

            //Incrementing/decrementing required variables
            templength += stepSize;
            // Writes reach VAR_BUFFER_SIZE+32, within pSaveBuffer2's 8192 entries.
            VAR_BUFFER_SIZE += Size;
        }

        for (i = 0; i < OUT_BUFFER_SIZE; i++)
        {
            // This applies a gain of 1.5 and clips to ±32767 before Volume is applied. The result
            // is written to both interleaved channels.
            x = pSaveBuffer2[i] * 3 / 2;
            x = Math.min(32767, Math.max(-32767, x));
            buffer[i * 2] = (short)(x*Volume);
            buffer[i * 2 + 1] = (short)(x*Volume);
        }
        // PlayedLength advances by the input consumed, not by the 2048 samples produced, and this
        // difference is the time stretch.
        PlayedLength += templength;
    }

    public static void FillBufferEnvVolume()
    {
        int i,j;
        int pos, index_, indexVolume,ImgWidth,ImgHeight;
        float volFac;
        int data;
        ImgWidth = MainActivity.ImageWidth;
        ImgHeight = MainActivity.ImageHeight;
        if (init == 1)
        {
            Odata = 0;
            init = 0;
        }
        int offset = PlayedLength;
        for (j = 0; j < 8; j++)
        {
            pos = offset + (OUT_BUFFER_SIZE * j) / 8;
            // This maps the sample position to an image column, e.g. width 400, RecordLength
            // 160000 and pos 80000 give column 200. RecordLength must be nonzero.
            index_ = (ImgWidth * pos) / RecordLength;
            index_ = Math.min(index_, ImgWidth - 1);
            indexVolume = MainActivity.TempVolume[index_];
            // The top of the image (0) gives 2.0, the middle gives 1.0 and the bottom gives 0.
            volFac = (float) (2.0 * (ImgHeight - indexVolume) / ImgHeight);
            for (i = 0; i < OUT_BUFFER_SIZE / 8; i++)
            {
                data = (int) (Buffer[pos + i] * Volume * volFac);
                if (data > 32767) { Clippings++; data = 32767; }
                if (data < -32768) { Clippings++; data = -32768; }
                // 256 is OUT_BUFFER_SIZE/8 and each sample fills two interleaved channels.
                buffer[(j * 256 + i) * 2] = (short) data;
                buffer[(j * 256 + i) * 2 + 1] = (short) data;
            }
        }
        // No stretch is applied here, so input and output advance equally.
        PlayedLength += OUT_BUFFER_SIZE;
    }
}
