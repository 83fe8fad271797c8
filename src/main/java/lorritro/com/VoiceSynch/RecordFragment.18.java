package lorritro.com.VoiceSynch;
import java.util.Arrays;

/**
 * Both fill methods work on the static state below: they read Buffer from PlayedLength on, add
 * sinusoids into pSaveBuffer2, and write OUT_BUFFER_SIZE interleaved stereo frames to buffer.
 * Frames, phases and the echo position carry over between calls.
 */
public class RecordFragment extends BaseFragment {
    static float[] dat = new float[RecordFragment.datanum3];

    static int fftStep = 0;
    static int halfsize = 0;
    static int Acur, Astep = 0;
    static float real, img, tempR, tempI, mag;
    static int VAR_BUFFER_SIZE = 0;
    static float phaseR = 0, phaseI = 0;
    static int stepSize;
    static byte osamp = 8;
    static int[] peak = new int[RecordFragment.datanum3 * 2];
    static int[] oldPeak = new int[RecordFragment.datanum3 * 2];
    static float[] OrigMag = new float[RecordFragment.datanum3 * 2];
    static float[] OrigFreq = new float[RecordFragment.datanum3 * 2];

    static Frame pCurFrame = new Frame();
    static Frame pPrevFrame = new Frame();
    static Frame pOldFrame = new Frame();
    static int peakNum;
    static int OUT_BUFFER_SIZE = 0x800;
    static int Rep = 4;
    static short buffer[] = new short[OUT_BUFFER_SIZE * 2];
    static int PlayedLength = 0;
    static float Volume = 1.0F;
    static byte init = 0;

    /**
     * Time stretch. The analysis hop stays stepSize (128) while each frame is resynthesised over
     * Size samples, so opt 1 gives 64-sample hops, opt 2 gives 256 and opt 0 rotates through the
     * factors.
     */
    public static void FillBufferSinuSoidalStretch(int opt) {

        int i, k, m, n, l, VAR_INPUT_OFFSET, Size;
        float data1, data2, data3, difference1, difference2, u, curFreq, prevFreq, FreqFac, slopeFreq, diffFreq, prevAmp, curAmp;
        float oldAmp, slopeAmp, curPhase, LeastCount;
        double strFac;
        VAR_INPUT_OFFSET = 0;
        LeastCount = (float)(1.0 / datanum2);
        FreqFac = (float)(SampleRate / (2 * Math.PI));

        int divisor = 0x20;
        final int divisor2 = 0x10;

        int peakLimit;
        osamp = 8;
        peakLimit = datanum2 / 2 - 2;
        // Clearing both history frames means the first hop finds no matches, so every peak fades
        // in.
        if (init == 1)
        {
            pPrevFrame.EmptyFrame();
            pOldFrame.EmptyFrame();
            Odata = 0.0D;
            putptr = 0;
            NoteNum = 0;
            init = 0;
        }
        // NoteNum runs 1, 2, 0, ..., so after a reset opt 0 first uses factor 1.0, then 0.5, then
        // 2.0.
        NoteNum = ++NoteNum % 3;
        if (opt == 0)
            if (NoteNum == 0)
                strFac = 2.0D;
            else
            if (NoteNum == 1)
                strFac = 1.0D;
            else
                strFac = 0.5D;
        else
        if (opt == 1)
            strFac = 0.5D;
        else
        if (opt == 2)
            strFac = 2D;
        else
            strFac = 1.0D;
        // Synthesis adds into this buffer, so it must start at zero.
        Arrays.fill(pSaveBuffer2, 0);
        osamp = 8;
        stepSize = datanum2 / osamp;
        Size = (int)(stepSize * strFac);
        int templength = 0;
        VAR_BUFFER_SIZE = 0;
        // Starts one hop back so the first pass reads from offset 0.
        VAR_INPUT_OFFSET -= stepSize;
        do {
            // Stops before a frame would overrun the output: 2048 samples make 32 frames at Size
            // 64, 16 at 128, 8 at 256.
            if (VAR_BUFFER_SIZE + Size > OUT_BUFFER_SIZE)
                break;
            VAR_INPUT_OFFSET += stepSize;
            for (i = 0; i < datanum2; i++)
                dat[i] = Buffer[PlayedLength + VAR_INPUT_OFFSET + i] * Hamm2[i];

            for (i = 0; i < datanum2; i++) {
                c2[i] = dat[ReOrder2[i]];
                d2[i] = 0.0F;
            }

            // radix-2 FFT on the bit-reversed input
            for (halfsize = 1; halfsize < datanum2; halfsize *= 2) {
                Acur = 0;
                Astep = datanum2 / (2 * halfsize);
                phaseR = 1.0F;
                phaseI = 0.0F;
                for (fftStep = 0; fftStep < halfsize; fftStep++) {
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
                    // Advances the twiddle index by N/(2*halfsize), so Cosine2 and the negated
                    // Sine2 give the factor for the next butterfly.
                    Acur = ( Acur + Astep ) % datanum2;
                    phaseR = Cosine2[Acur];

                    phaseI = -Sine2[Acur];

                }
            }

            for (k = 1; k < datanum2 / 2; k++) {
                real = c2[k];
                img = d2[k];
                // Only bins 1 to N/2-1 are written, and the peak search reads no further.
                mag = (float) (2D * Math.sqrt(real * real + img * img)) / divisor2;
                OrigMag[k] = mag;
            }

            peakNum = 0;
            for (k = 1; k < peakLimit; k++) {
                // The neighbour tests are strict, so difference2 below is always negative and
                // never zero.
                if (OrigMag[k] > OrigMag[k - 1] && OrigMag[k] > OrigMag[k + 1] && OrigMag[k] > MinHeight) {
                    oldPeak[peakNum] = k;
                    peak[peakNum] = k;
                    peakNum++;
                }
            }
            peakNum = Math.min(255, peakNum);
            // parabolic interpolation of each peak's frequency and amplitude
            for (k = 0; k < peakNum; k++) {
                m = peak[k];
                if (m == 0)
                    data1 = OrigMag[m];
                else
                    data1 = OrigMag[m - 1];
                data2 = OrigMag[m];
                if (m < datanum2 / 2 - 1)
                    data3 = OrigMag[m + 1];
                else
                    data3 = OrigMag[m];
                difference1 = data2 - data1;
                difference2 = (data3 + data1) - 2.0F * data2;
                // Vertex of the parabola through bins m-1, m and m+1, at offset u from m-1. For a
                // symmetric peak data1 == data3, difference2 == -2*difference1, so u = 1 and the
                // frequency is exactly m.
                u = 0.5F - difference1 / difference2;
                OrigFreq[m] = m + u - 1.0F;
                float highest = data1 + u * difference1 + 0.5F * u * (u - 1.0F) * difference2;
                pCurFrame.peaks[k].Amplitude = highest;
                // Converts bins to radians per sample: bin 64 gives 2*pi*64/1024 = 0.393, which
                // times FreqFac is 1000 Hz.
                pCurFrame.peaks[k].Frequency = (float)(OrigFreq[m] * 2.0F * Math.PI * LeastCount);
                pCurFrame.peaks[k].PreviousMatch = -1;
            }

            pCurFrame.NumPeaks = peakNum;
            // link current peaks to unmatched peaks of the previous frame
            for (k = 0; k < peakNum; k++) {
                curFreq = pCurFrame.peaks[k].Frequency;
                // Previous peaks lie in ascending frequency, so scanning skips those more than 20
                // Hz below and stops at the first one more than 20 Hz above. Each peak on either
                // side is linked at most once.
                for (l = 0; l < pPrevFrame.NumPeaks; l++) {
                    prevFreq = pPrevFrame.peaks[l].Frequency;
                    diffFreq = (curFreq - prevFreq) * FreqFac;
                    if (diffFreq > 20F)
                        continue;
                    if (diffFreq < -20F)
                        break;
                    m = pPrevFrame.peaks[l].NextMatch;
                    n = pCurFrame.peaks[k].PreviousMatch;
                    if (m == -1 && n == -1) {
                        pPrevFrame.peaks[l].NextMatch = (short) k;
                        pCurFrame.peaks[k].PreviousMatch = (short) l;
                        break;
                    }
                }
            }

            k = 0;
            while (k < pPrevFrame.NumPeaks)
            {
                if (pPrevFrame.peaks[k].NextMatch == -1)
                {
                    // unmatched track: fade out
                    prevFreq = pPrevFrame.peaks[k].Frequency;
                    prevAmp = pPrevFrame.peaks[k].Amplitude;
                    // An ended track ramps down over 32 samples, starting from its stored phase.
                    slopeAmp = -prevAmp / 32;
                    curPhase = pPrevFrame.peaks[k].phase;
                    for (i = 0; i <= 32; i++)
                    {
                        curPhase += prevFreq;
                        // A single wrap is enough because a frequency never exceeds pi per sample.
                        // Phase stays below 2*pi, so the SINE index stays at or below 6283 of its
                        // 7000 entries.
                        if (curPhase >= 2 * Math.PI)
                            curPhase = (float)((double)curPhase - 2D * Math.PI);
                        prevAmp += slopeAmp;
                        pSaveBuffer2[VAR_BUFFER_SIZE + i] += (SINE[(int)(1000F * curPhase)] * prevAmp) / divisor;
                    }

                } else
                {
                    l = pPrevFrame.peaks[k].NextMatch;
                    prevFreq = pPrevFrame.peaks[k].Frequency;
                    // The frequency ramps linearly from the previous peak to its match over the
                    // whole synthesis hop.
                    slopeFreq = (pCurFrame.peaks[l].Frequency - prevFreq) / (float)Size; //change in frequency per sample
                    m = pPrevFrame.peaks[k].PreviousMatch;
                    // A track born in the previous frame has no older amplitude and starts the
                    // curve from 0.
                    oldAmp = m != -1 ? pOldFrame.peaks[m].Amplitude : 0.0F;
                    prevAmp = pPrevFrame.peaks[k].Amplitude;
                    curAmp = pCurFrame.peaks[l].Amplitude;
                    difference1 = prevAmp - oldAmp;
                    difference2 = curAmp + oldAmp - 2.0F * prevAmp;
                    curPhase = pPrevFrame.peaks[k].phase;
                    for (i = 0; i < Size; i++)
                    {
                        prevFreq = prevFreq + slopeFreq;
                        curPhase = curPhase + prevFreq;
                        if (curPhase >= 2 * Math.PI)
                            curPhase = (float)((double)curPhase - 2D * Math.PI);
                        // u runs from 1 toward 2, so the quadratic through oldAmp (u=0), prevAmp
                        // (u=1) and curAmp (u=2) carries the amplitude from prevAmp toward curAmp.
                        u = 1.0F + (float) ((i) / (float) (Size));
                        curAmp = (float)(oldAmp + u * difference1 + 0.5D * u * (u - 1.0F) * difference2);

                        pSaveBuffer2[VAR_BUFFER_SIZE + i] += (SINE[(int) (1000.0F * curPhase)] * curAmp) / divisor;
                    }

                    // Keeps the end phase so the next hop continues the same sinusoid without a
                    // jump.
                    pCurFrame.peaks[l].phase = curPhase;
                }
                k++;
            }
            for (k = 0; k < pCurFrame.NumPeaks; k++)
            {
                if (pCurFrame.peaks[k].PreviousMatch == -1)
                {
                    // new track: fade in
                    curFreq = pCurFrame.peaks[k].Frequency;
                    slopeAmp = pCurFrame.peaks[k].Amplitude / 32F;
                    curAmp = 0.0F;
                    curPhase = 0.0F;
                    // A new track rises over the last 32 samples of the hop from phase 0. This
                    // requires Size >= 32, and the smallest Size is 64.
                    for (i = Size - 32; i < Size; i++)
                    {
                        curPhase += curFreq;
                        if (curPhase >= 2 * Math.PI)
                            curPhase = (float)((double)curPhase - 2D * Math.PI);
                        curAmp += slopeAmp;

                        pSaveBuffer2[VAR_BUFFER_SIZE + i] += (SINE[(int) (1000F * curPhase)] * curAmp) / divisor;
                    }

                    pCurFrame.peaks[k].phase = curPhase;
                }
            }

            // This order lets the previous frame become pOldFrame, the source of oldAmp, before
            // the current frame replaces it.
            pPrevFrame.CopyFrame(pOldFrame);
            pCurFrame.CopyFrame(pPrevFrame);
            // Input advances by the analysis hop, whatever Size is.
            templength += stepSize;
            VAR_BUFFER_SIZE += Size;
        } while (true);

        // mix in echo, apply volume and clip to 16 bit stereo output
        for (i = 0; i < OUT_BUFFER_SIZE; i++)
        {
            final int data = pSaveBuffer2[i];
            EchoBuffer[putptr] = data;
            // The echo tap is 1000 samples back (62.5 ms at 16000 Hz) in the 20000-entry ring.
            int pos = putptr - 1000;
            if (pos < 0) pos += 20000;
            // 80% dry signal plus 20% of the delayed one.
            int val = (int)(0.8 * data + 0.2 * EchoBuffer[pos]);
            val = (int)(Volume * val);
            if (val > 32767)
            {
                Clippings++;
                val = 32767;
            }
            if (val < -32768)
            {
                Clippings++;
                val = -32768;
            }
            // The same sample goes to both channels of the interleaved stereo buffer.
            buffer[i * 2 + 1] = (short)val;
            buffer[i * 2] = (short)val;
            putptr++;
            if (putptr >= 20000) putptr = 0;
        }

        PlayedLength += templength;
    }

    /**
     * Pitch shift. Analysis and synthesis both use 128-sample hops, so duration is kept, and each
     * phase increment is scaled by the pitch factor.
     */
    public static void FillBufferSinuSoidalPitchShift(float pitchFac, int opt)
    {

        int i, k, m, n, l, VAR_INPUT_OFFSET;
        float data1, data2, data3, difference1, difference2, u, curFreq, prevFreq, FreqFac, slopeFreq, diffFreq, prevAmp, curAmp;
        float oldAmp, slopeAmp, curPhase, LeastCount;
        VAR_INPUT_OFFSET = 0;
        LeastCount = (float)(1.0 / datanum2);
        FreqFac = (float)(SampleRate / (2 * Math.PI));

        int divisor = 0x20;
        int divisor2 = 0x20;
        if (init == 1)
        {
            pPrevFrame.EmptyFrame();
            pOldFrame.EmptyFrame();
            Odata = 0.0D;
            putptr = 0;
            init = 0;
            VibPhase = 0;
        }
        VAR_BUFFER_SIZE = 0;
        Arrays.fill(pSaveBuffer2, 0);
        osamp = 8;
        stepSize = datanum2 / osamp;
        float strFac = 1.0F / stepSize;
        VAR_INPUT_OFFSET -= stepSize;
        // With opt 1 the vibrato phase grows by pi*10*128/16000 = 0.080 rad per hop, one cycle in
        // about 78 hops.
        if (opt == 1) addVibPhase = (float)(Math.PI * 10.0F * stepSize / SampleRate);
        else addVibPhase = 0.0F;

        // 4*8/2 = 16 hops of 128 samples fill exactly OUT_BUFFER_SIZE (2048). Input up to
        // PlayedLength + 15*128 + 1023 is read.
        for (int j = 0; j < Rep * osamp / 2; j++)
        {
            VibPhase += addVibPhase;
            if (VibPhase > 2 * Math.PI) VibPhase = (float)(VibPhase - 2 * Math.PI);
            // Modulates the pitch factor by up to plus or minus 6%.
            float tempPitchFac = (float)(pitchFac * (1.0 + 0.06 * Math.sin(VibPhase)));

            VAR_INPUT_OFFSET += stepSize;
            for (i = 0; i < datanum2; i++)
                dat[i] = Buffer[PlayedLength + VAR_INPUT_OFFSET + i] * Hamm2[i];

            for (i = 0; i < datanum2; i++) {
                c2[i] = dat[ReOrder2[i]];
                d2[i] = 0.0F;
            }

            // radix-2 FFT on the bit-reversed input
            for (halfsize = 1; halfsize < datanum2; halfsize *= 2) {
                Acur = 0;
                Astep = datanum2 / (2 * halfsize);
                phaseR = 1.0F;
                phaseI = 0.0F;
                for (fftStep = 0; fftStep < halfsize; fftStep++) {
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
                    Acur = ( Acur + Astep ) % datanum2;
                    phaseR = Cosine2[Acur];

                    phaseI = -Sine2[Acur];

                }
            }

            for (k = 1; k < datanum2 / 2; k++) {
                real = c2[k];
                img = d2[k];
                mag = (float) (2D * Math.sqrt(real * real + img * img) / divisor2);
                OrigMag[k] = mag;
            }

            peakNum = 0;

            // Only bins below 127 are searched, which is below about 1984 Hz at 15.625 Hz per bin.
            for (k = 1; k < datanum2 / 8 - 1; k++) {
                if (OrigMag[k] > OrigMag[k - 1] && OrigMag[k] > OrigMag[k + 1] && OrigMag[k] >= MinHeight) {
                    oldPeak[peakNum] = k;
                    peak[peakNum] = k;
                    peakNum++;
                }
            }
            peakNum = Math.min(511, peakNum);
            // parabolic interpolation of each peak's frequency and amplitude
            for (k = 0; k < peakNum; k++) {
                m = peak[k];
                if (m == 0)
                    data1 = OrigMag[m];
                else
                    data1 = OrigMag[m - 1];
                data2 = OrigMag[m];
                if (m < datanum2 / 2 - 1)
                    data3 = OrigMag[m + 1];
                else
                    data3 = OrigMag[m];
                difference1 = data2 - data1;
                difference2 = (data3 + data1) - 2.0F * data2;
                u = 0.5F - difference1 / difference2;
                OrigFreq[m] = m + u - 1.0F;
                float highest = data1 + u * difference1 + 0.5F * u * (u - 1.0F) * difference2;
                pCurFrame.peaks[k].Amplitude = highest;
                pCurFrame.peaks[k].Frequency = (float)(OrigFreq[m] * 2.0F * Math.PI * LeastCount);
                pCurFrame.peaks[k].PreviousMatch = -1;

            }

            pCurFrame.NumPeaks = peakNum;

            // link current peaks to unmatched peaks of the previous frame
            for (k = 0; k < peakNum; k++) {
                curFreq = pCurFrame.peaks[k].Frequency;
                for (l = 0; l < pPrevFrame.NumPeaks; l++) {
                    prevFreq = pPrevFrame.peaks[l].Frequency;
                    diffFreq = (curFreq - prevFreq) * FreqFac;
                    if (diffFreq > 16F)
                        continue;
                    if (diffFreq < -16F)
                        break;
                    m = pPrevFrame.peaks[l].NextMatch;
                    n = pCurFrame.peaks[k].PreviousMatch;
                    if (m == -1 && n == -1) {
                        pPrevFrame.peaks[l].NextMatch = (short) k;
                        pCurFrame.peaks[k].PreviousMatch = (short) l;

                        break;
                    }
                }
            }

            k = 0;
            while (k < pPrevFrame.NumPeaks)
            {
                if (pPrevFrame.peaks[k].NextMatch == -1)
                {
                    // unmatched track: fade out
                    prevFreq = pPrevFrame.peaks[k].Frequency;
                    prevAmp = pPrevFrame.peaks[k].Amplitude;
                    slopeAmp = -prevAmp / 32;
                    curPhase = pPrevFrame.peaks[k].phase;
                    float changePhase = tempPitchFac * prevFreq;
                    for (i = 0; i <= 32; i++)
                    {
                        curPhase += changePhase;
                        // A scaled step can exceed 2*pi, so this subtracts until the phase is back
                        // under 2*pi.
                        for (; curPhase >= 2 * Math.PI; curPhase = (float)((double)curPhase - 2D * Math.PI))
                        {
                        }

                        prevAmp += slopeAmp;
                        pSaveBuffer2[VAR_BUFFER_SIZE + i] += (SINE[(int)(1000F * curPhase)] * prevAmp) / divisor;
                    }

                } else
                {
                    l = pPrevFrame.peaks[k].NextMatch;
                    prevFreq = pPrevFrame.peaks[k].Frequency;
                    // Here the frequency ramp spans stepSize, the same length as the analysis hop.
                    slopeFreq = (pCurFrame.peaks[l].Frequency - prevFreq) / stepSize;
                    m = pPrevFrame.peaks[k].PreviousMatch;
                    oldAmp = m != -1 ? pOldFrame.peaks[m].Amplitude : 0.0F;
                    prevAmp = pPrevFrame.peaks[k].Amplitude;
                    curAmp = pCurFrame.peaks[l].Amplitude;
                    difference1 = prevAmp - oldAmp;
                    difference2 = curAmp + oldAmp - 2.0F * prevAmp;
                    curPhase = pPrevFrame.peaks[k].phase;
                    for (i = 0; i < stepSize; i++)
                    {
                        prevFreq += slopeFreq;
                        curPhase += prevFreq * tempPitchFac;
                        for (; curPhase >= 2 * Math.PI; curPhase = (float)((double)curPhase - 2D * Math.PI))
                        {
                        }

                        u = 1.0F + (float) i / stepSize;
                        curAmp = (float)(oldAmp + u * difference1 + 0.5D * u * (u - 1.0F) * difference2);
                        pSaveBuffer2[VAR_BUFFER_SIZE + i] += (SINE[(int)(1000F * curPhase)] * curAmp) / divisor;
                    }

                    pCurFrame.peaks[l].phase = curPhase;
                }
                k++;
            }
            for (k = 0; k < pCurFrame.NumPeaks; k++)
            {
                if (pCurFrame.peaks[k].PreviousMatch == -1)
                {
                    // new track: fade in
                    curFreq = pCurFrame.peaks[k].Frequency;
                    slopeAmp = (float)((double)pCurFrame.peaks[k].Amplitude / 32D);
                    curAmp = 0.0F;
                    curPhase = 0.0F;
                    float changePhase = tempPitchFac * curFreq;
                    for (i = stepSize - 32; i < stepSize; i++)
                    {
                        curPhase += changePhase;
                        for (; curPhase >= 2 * Math.PI; curPhase = (float)((double)curPhase - 2D * Math.PI))
                        {
                        }

                        curAmp += slopeAmp;
                        pSaveBuffer2[VAR_BUFFER_SIZE + i] += (SINE[(int)(1000F * curPhase)] * curAmp) / divisor;
                    }
                    pCurFrame.peaks[k].phase = curPhase;
                }
            }
            pPrevFrame.CopyFrame(pOldFrame);
            pCurFrame.CopyFrame(pPrevFrame);
            VAR_BUFFER_SIZE += stepSize;
        }
        // mix in echo, apply volume and clip to 16 bit stereo output
        for (i = 0; i < OUT_BUFFER_SIZE; i++)
        {
            final int data = pSaveBuffer2[i];
            EchoBuffer[putptr] = data;
            // The delay is EchoDelay samples (3000, or 187.5 ms at 16000 Hz). A single wrap
            // assumes it is below 20000.
            int pos = putptr - EchoDelay;
            if (pos < 0) pos += 20000;
            int val;
            // A pitch factor of exactly 6 uses a 50% echo and four times the gain. Every other
            // value adds a 10% echo.
            if(pitchFac==6F) val = (int)(data + 0.5 * EchoBuffer[pos]) * 4;
                else val = (int)(data + 0.1 * EchoBuffer[pos]);
            val = (int)(Volume * val);
            if (val > 32767)
            {
                Clippings++;
                val = 32767;
            }
            if (val < -32768)
            {
                Clippings++;
                val = -32768;
            }
            buffer[i * 2 + 1] = (short)val;
            buffer[i * 2] = (short)val;
            putptr++;
            if (putptr >= 20000) putptr = 0;
        }
        // Input advances exactly as much as output here, 2048 samples per call.
        PlayedLength += OUT_BUFFER_SIZE;
    }

    static int SampleRate = 16000;
    static short datanum2 = 1024;     // Size, MUST be power of two

    static float[] Cosine2 = new float[datanum2];
    static float[] Sine2 = new float[datanum2];
    static float[] Hamm2 = new float[datanum2];
    static int[] ReOrder2 = new int[datanum2];
    static double Odata;
    static float[] c2 = new float[RecordFragment.datanum3];
    static float[] d2 = new float[RecordFragment.datanum3];
    static short[] Buffer = new short[1200000];
    static int[] pSaveBuffer2 = new int[OUT_BUFFER_SIZE * 8];

    static int putptr;

    static int MinHeight = 32;

    static int EchoDelay = 3000;
    static int NoteNum = 0;
    static int[] EchoBuffer = new int[20000 * 2];
    static int Clippings = 0;
    /**
     * Indexed by phase in thousandths of a radian, 0 to 6283.
     */
    static float[] SINE = new float[7000];
    static float phase, addVibPhase, VibPhase;
}
