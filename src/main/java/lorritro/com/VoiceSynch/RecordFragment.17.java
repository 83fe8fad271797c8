package lorritro.com.VoiceSynch;
import java.util.Arrays;

public class RecordFragment extends BaseFragment {

    // FFT state
    static int Acur;
    static int Astep;
    static double Error;
    static double Odata;
    static int VAR_BUFFER_SIZE;
    static int fftStep;
    static int halfsize;
    static float img;
    static float mag;
    static int peakNum; // stores the number of peaks
    static float phase;
    static float phaseI;
    static float phaseR;
    static int putptr;
    static float real;
    static int stepSize;
    static float tempI;
    static float tempR;
    static int[] Size = new int[15];
    static int SampleRate = 16000;
    static int PlayedLength = 0;
    static int RecordLength = 0;
    static float Volume = 1.0F;
    static byte init = 0;
    static short datanum2 = 1024;
    static float[] Cosine2 = new float[datanum2];
    static float[] Sine2 = new float[datanum2];
    static float[] Hamm2 = new float[datanum2];
    static int[] ReOrder2 = new int[datanum2];
    static float[] dat = new float[RecordFragment.datanum3];
    static float[] c2 = new float[RecordFragment.datanum3];
    static float[] d2 = new float[RecordFragment.datanum3];
    static float[] OrigMag = new float[RecordFragment.datanum3 * 2];
    static float[] OrigFreq = new float[RecordFragment.datanum3 * 2];
    static byte osamp = 8;

    static int[] peak = new int[RecordFragment.datanum3 * 2]; // stores the peak information
    static int[] oldPeak = new int[RecordFragment.datanum3 * 2];
    // stores the peak information of the last frame

    // Buffer to store outgoing samples
    static int OUT_BUFFER_SIZE = 2048;
    static short[] buffer = new short[OUT_BUFFER_SIZE * 2];
	static short[] Buffer=new short[1200000]; //stores the recorded sample corrosponding to the recorded file

    static int[] pSaveBuffer2 = new int[OUT_BUFFER_SIZE * 8];
    static int NoteNum = 0;
    static int[] EchoBuffer = new int[40000];
    static int Clippings = 0;
    static int MinHeight = 32;
    static float[] SINE = new float[7000];
    static Frame pCurFrame = new Frame();
    static Frame pPrevFrame = new Frame();
    static Frame pOldFrame = new Frame();


    public static void FillBufferHiLo(int opt) {

        //  Variable Pitch Decomposir parameters
        int templength = 0;
        int peakLimit = datanum2 / 2 - 2;
        osamp = 8;
        double PhaseFac;
        double pitchFac = 1;
        int LoopNum;

        int tempd = 32;
        int tempp = 32;

        float LeastCount = (float) (1.0 / datanum2); // minimum sampled freq
        float FreqFac = (float) ((float) SampleRate / (2 * Math.PI));

        // Initialisation of past frames if needed
        if (init == 1) {
            pPrevFrame.EmptyFrame();
            pOldFrame.EmptyFrame();
            Odata = 0;
            Error = 0;
            NoteNum = 0;
            init = 0;
        }

        NoteNum++;
        NoteNum %= 2;  //Alternate per Note Entry

        // decides paramteres for processish
        if (opt == 0) {
            // This is a sine with a 2 s period at 16000 Hz, so LoopNum falls between 24 and 40.
            PhaseFac = Math.sin(Math.PI * PlayedLength / SampleRate);
            LoopNum = (int) (8 * PhaseFac) + 32;                //add some variation to how the notes are repeated
        } else
         if (opt == 1) {
            // The hop count rises from 64 to 256 as playback nears RecordLength, and opt 2 mirrors
            // it downward.
            LoopNum = (int) (192.0 * PlayedLength / RecordLength) + 64;
            if (LoopNum > 256) LoopNum = 256;
        } else
        if (opt == 2) {
            LoopNum = 256 - (int) (192.0 * PlayedLength / RecordLength);
            if (LoopNum < 64) LoopNum = 64;
        } else {
            // NoteNum flips on each call, so this mode alternates between 100 and 50 hops.
            if (NoteNum == 0) LoopNum = 100;
            else LoopNum = 50; //streaminess parameter
        }


        Arrays.fill(pSaveBuffer2, 0); // clear the buffer

        stepSize = datanum2 / osamp;


        int i, j;
        double FSize = (double) OUT_BUFFER_SIZE / LoopNum;
        int Size;
        int FixedSize = (int) FSize;
        FSize -= FixedSize;
        // Starting one hop back makes the first frame read at PlayedLength. Each frame then
        // advances 128 samples, so Buffer needs PlayedLength + (LoopNum-1)*128 + 1024 samples.
        int offset = -stepSize; // to create the additions

        VAR_BUFFER_SIZE = 0;
        for (j = 0; j < LoopNum; j++) {        //access the copied position of the file

            if (opt == 0) {    // calculate pitch variation
                PhaseFac = Math.sin(Math.PI * (PlayedLength + j * FSize) / SampleRate);

                // Pitch varies by up to 10% either way.
                pitchFac = 1 + (0.1) * PhaseFac;
            }

            Size = FixedSize;
            // Error is static, so the fractional part of FSize carries across frames and calls.
            // With LoopNum=50, FSize is 40.96, so most frames emit 41 samples and the total stays
            // close to OUT_BUFFER_SIZE.
            Error += FSize;
            if (Error >= 1.0) {
                Size++;
                Error -= 1.0;
            }

            offset += stepSize;
            for (i = 0; i < datanum2; i++) {
                dat[i] = (float) (Buffer[PlayedLength + offset + i] * Hamm2[i]);     //copy buffer pos into dat (real component) and apply a hamming window
            }
            for (i = 0; i < datanum2; i++) {
                c2[i] = dat[ReOrder2[i]];
                d2[i] = 0;
            }          //calculate the FFT


            halfsize = 1;
            while (halfsize < datanum2) {
                Acur = 0;
                // This is the stride through the 1024-entry Cosine2/Sine2 tables: halfsize=1 gives
                // 512, and the last stage gives 1. The in-place butterflies need c2/d2 already in
                // ReOrder2 order.
                Astep = datanum2 / (2 * halfsize);
                phaseR = 1;
                phaseI = 0;
                for (fftStep = 0; fftStep < halfsize; fftStep++) {
                    for (i = fftStep; i < datanum2; i += 2 * halfsize) {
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
                    Acur = (Acur + Astep) % datanum2;
                    phaseR = Cosine2[Acur];
                    phaseI = -Sine2[Acur];
                }
                halfsize *= 2;
            }

            //find the magnitude of the components
            for (i = 1; i < datanum2 / 2; i++) {
                real = c2[i];
                img = d2[i];
                mag = (float) (2.0 * Math.sqrt(real * real + img * img)) / tempp;
                OrigMag[i] = mag;
            }


            //Find all the peaks
            peakNum = 0;
            // peakLimit (510) keeps i + 1 inside the 512 magnitudes computed above.
            for (i = 1; i < peakLimit; i++) {
                if ((OrigMag[i] > OrigMag[i - 1]) && (OrigMag[i] > OrigMag[i + 1]) && (OrigMag[i] > MinHeight)) {  //Note that a peak is only marked if its above a certain height
                    oldPeak[peakNum] = i; //stores the peak information of the last frame
                    peak[peakNum] = i;
                    peakNum++; //stores the number of peaks
                }
            }
            peakNum = Math.min(255, peakNum);

            for (i = 0; i < peakNum; i++) {
                int m = peak[i];
                float a = (m == 0) ? OrigMag[m] : OrigMag[m - 1];
                float b = OrigMag[m];
                float c = (m < (datanum2 / 2) - 1) ? OrigMag[m + 1] : OrigMag[m];
                float diff1 = b - a;
                float diff2 = c + a - 2.0f * b;
                // Fits a parabola through the magnitudes at bins m-1, m, m+1 (local x = 0, 1, 2).
                // X is its vertex, so the refined bin is m - 1 + X, and Y is the interpolated peak
                // height. Equal neighbours, e.g. a=4, b=6, c=4, give X=1 and the bin stays m.
                float X = 0.5f - diff1 / diff2;
                OrigFreq[m] = m + X - 1.0f;
                float Y = X * diff1 + a + 0.5f * X * (X - 1) * diff2;
                pCurFrame.peaks[i].Amplitude = Y;
                pCurFrame.peaks[i].Frequency = (float) (OrigFreq[m] * 2.0f * Math.PI * LeastCount);
                pCurFrame.peaks[i].PreviousMatch = -1;
            }
            pCurFrame.NumPeaks = peakNum;


            //Track the Peaks
            float curF, prevF;
            for (i = 0; i < peakNum; i++) {  //initial match of peaks
                curF = pCurFrame.peaks[i].Frequency;
                for (int l = 0; l < pPrevFrame.NumPeaks; l++) {
                    prevF = pPrevFrame.peaks[l].Frequency;
                    // FreqFac turns radians per sample back into Hz. At 16000 Hz one bin (2π/1024
                    // rad) is 15.625 Hz.
                    float diffFreq = (curF - prevF) * FreqFac;
                    // Previous peaks come in ascending bin order, so the scan skips peaks more
                    // than 20 Hz below and stops at the first one more than 20 Hz above. Each peak
                    // takes at most one partner, first fit.
                    if (diffFreq > 20) continue;
                    if (diffFreq < -20) break;
                    int tempMatch1 = pPrevFrame.peaks[l].NextMatch;
                    int tempMatch2 = pCurFrame.peaks[i].PreviousMatch;
                    if ((tempMatch1 != -1) || (tempMatch2 != -1))  //Make sure peaks dont match multiple peaks
                        continue;

                    pPrevFrame.peaks[l].NextMatch = (short) i;
                    pCurFrame.peaks[i].PreviousMatch = (short) l; //previous stored as a short
                    break;
                }
            }

            //Play the sound
            float d1, d2, Y, e, f;
            for (i = 0; i < pPrevFrame.NumPeaks; i++) {
                if (pPrevFrame.peaks[i].NextMatch == -1) {
                    prevF = pPrevFrame.peaks[i].Frequency;
                    d1 = pPrevFrame.peaks[i].Amplitude;
                    e = -d1 / 32;
                    f = pPrevFrame.peaks[i].phase;
                    // This fades out linearly from the old amplitude to zero over 33 samples,
                    // whatever Size is, so the tail overlaps the next frame's span and is summed
                    // with it.
                    for (int k = 0; k <= 32; k++) {
                        f = (float) (f + (prevF * pitchFac));                   // to vary the pitch
                        while (f >= 2 * Math.PI) f = (float) (f - 2 * Math.PI);  //calculates the new phase

                        d1 += e;
                        // SINE takes 1000 entries per radian, so a phase kept in [0, 2π) indexes
                        // at most 6283, inside its 7000 entries.
                        pSaveBuffer2[VAR_BUFFER_SIZE + k] += d1 * SINE[(int) (1000 * f)] / tempd;   // fade out the unmatched peak

                    }
                } else {
                    int nextMatch = pPrevFrame.peaks[i].NextMatch;
                    prevF = pPrevFrame.peaks[i].Frequency;
                    float c = (pCurFrame.peaks[nextMatch].Frequency - prevF) / Size;          //calculates the difference in freq
                    int prevM = pPrevFrame.peaks[i].PreviousMatch;
                    float d0 = (prevM == -1) ? 0 : pOldFrame.peaks[prevM].Amplitude; // amplitude from the frame before the previous one
                    d1 = pPrevFrame.peaks[i].Amplitude;
                    float d = pCurFrame.peaks[nextMatch].Amplitude;
                    d2 = d1 - d0;
                    float d3 = d + d0 - 2.0f * d1;
                    f = pPrevFrame.peaks[i].phase;

                    for (int k = 0; k < Size; k++) {

                        prevF += c;

                        f = (float) (f + (prevF * pitchFac));
                        while (f >= 2 * Math.PI) f = (float) (f - 2 * Math.PI);

                        Y = (float) (1 + (float) k / (float) Size);
                        // Amplitude follows a parabola through the old, previous and current
                        // amplitudes at Y = 0, 1, 2. Y runs from 1 to just below 2, so it starts
                        // at d1 and ends near d.
                        e = (float) (Y * d2 + d0 + 0.5 * Y * (Y - 1) * d3);

                        pSaveBuffer2[VAR_BUFFER_SIZE + k] += e * SINE[(int) (1000 * f)] / tempd;
                    }
                    // Handing the phase to the matched peak lets the next frame continue the same
                    // sinusoid without a jump.
                    pCurFrame.peaks[nextMatch].phase = f;
                }
            }

            // fade in peaks that have no previous match
            for (i = 0; i < pCurFrame.NumPeaks; i++) {
                if (pCurFrame.peaks[i].PreviousMatch == -1) {
                    curF = pCurFrame.peaks[i].Frequency;
                    e = pCurFrame.peaks[i].Amplitude / 16;
                    d1 = 0;
                    f = 0;
                    // The fade-in covers only the last 16 samples of the frame, which needs Size
                    // >= 16. Its phase starts at 0 and is saved for the next frame.
                    for (int k = Size - 16; k < Size; k++) {
                        f = (float) (f + (curF * pitchFac));
                        while (f >= 2 * Math.PI) f = (float) (f - (2 * Math.PI));
                        d1 += e;
                        pSaveBuffer2[VAR_BUFFER_SIZE + k] += d1 * SINE[(int) (1000 * f)] / tempd;
                    }
                    pCurFrame.peaks[i].phase = f;
                }
            }

            // The order matters: pPrevFrame must move to pOldFrame before pCurFrame overwrites it.
            pPrevFrame.CopyFrame(pOldFrame);
            pCurFrame.CopyFrame(pPrevFrame);
            templength += stepSize;
            VAR_BUFFER_SIZE += Size;
        }


        //Add a small echo and cancel any clipped amplituides
        for (i = 0; i < OUT_BUFFER_SIZE; i++) {
            int temp = pSaveBuffer2[i];
            EchoBuffer[putptr] = temp;

            // The echo comes from 1000 samples back (62.5 ms at 16000 Hz) in a 20000-sample ring.
            // Only dry samples are stored, so the echo never feeds back.
            int templacepos = putptr - 1000;

            if (templacepos < 0) templacepos += 20000;
            temp = (int) (+0.85 * temp + 0.15 * EchoBuffer[templacepos]);

            temp = (int) (Volume * temp);

            if (temp > 32767) {
                Clippings++;
                temp = 32767;
            }
            if (temp < -32768) {
                Clippings++;
                temp = -32768;
            }
            // The same sample fills both halves of an interleaved stereo pair.
            buffer[i * 2 + 1] = buffer[i * 2] = (short) temp;
            putptr++;
            if (putptr >= 20000) putptr = 0;
        }

        // Input advances LoopNum hops per call while output stays about 2048 samples. For example,
        // LoopNum=32 consumes 4096 input samples and LoopNum=256 consumes 32768.
        PlayedLength += templength;
    }


}
