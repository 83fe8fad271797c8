package lorritro.com.VoiceSynch;
import java.util.Arrays;

public class RecordFragment extends BaseFragment {
    static int Acur, Astep, CurStep, NewOffset, fftStep, halfsize, index, offset, stepSize;

    static float AssignedFreq, FreqFactor, img, mag, phase, phaseI, phaseR, phaseStep, real, tempI, tempR;

    static int PlayedLength = 0;

    static int RecordLength = 0;

    static float Volume = 1.0f;

    static byte init = 0;

    static short datanum0 = 256;

    static double CONV_FAC = 1.3953066666603753;

    static float[] Cosine = new float[datanum], Cosine0 = new float[datanum0], Sine0 = new float[datanum0], Hamm0 = new float[datanum0];

    static int ReOrder0[] = new int[datanum0];

    static float Amp[] = new float[datanum3], dat[] = new float[datanum3],
            c2[] = new float[datanum3], d2[] = new float[datanum3];

    static float e2[] = new float[datanum3], f2[] = new float[datanum3],
            NewMag[] = new float[datanum3 * 2],NewFreq[] = new float[datanum3 * 2], SumPhase[] = new float[datanum3];

    static byte osamp = 8;

    static int OUT_BUFFER_SIZE = 2048;

    static int Rep = 4;

    static short[] buffer = new short[OUT_BUFFER_SIZE * 2], Buffer = new short[1200000];
    static int[] pSaveBuffer2 = new int[OUT_BUFFER_SIZE * 8];

    static int NoteNum = 0;

    static float[] ScaleFreq = new float[3 * 12];

    static int[] EchoBuffer = new int[40000];

    static int Clippings = 0;

    static int EchoDelay = 3000;

    static float roboPitchFac = 1;

    static double Odata;

    static int putptr;

    public static void FillBufferMarkedNotes()
    {
        double PitchFac;
        short BinGap = 2;
        float K = Volume / 20f;
        int i, j, k;

        // Setting init to 1 resets the phase accumulators, smoothing state, echo position and note
        // index before this block.
        if (init == 1)
        {
            for (i = 0; i < datanum0; i++)
                SumPhase[i] = Cosine[i];
            Odata = 0;
            putptr = 0;
            NoteNum = 0;
            init = 0;
        }

        offset = PlayedLength;

        // Overrides the declared 8; stepSize, mult and the frame count all depend on this value.
        osamp = 4;

        // mult = 4/(256*4) = 1/256.
        float mult = 4 / ((float) (datanum0 * osamp));

        stepSize = datanum0 / osamp;

        phaseStep = (float) (2 * Math.PI * stepSize);

        NewOffset = offset;

        CurStep = 0;

        FreqFactor = (float) ((0.5 * CONV_FAC * 3) / BinGap);

        // 32 frames of 256 samples at a hop of 64 (256/4) produce exactly OUT_BUFFER_SIZE = 2048
        // new samples. The last frame reaches 1984+255 = 2239, so it spills into the second half
        // of pSaveBuffer2 for the next call.
        for (j = 0; j < Rep * 2 * osamp; j++)
        {
            // determine if we should advance the note, scan for a change.

            int ScreenPos = (PlayedLength+stepSize*j)*MainActivity.ImageWidth/RecordLength;

            ScreenPos = (MainActivity.ImageWidth-1<ScreenPos)?(MainActivity.ImageWidth-1):ScreenPos;

            if((ScreenPos>MainActivity.NotePos[NoteNum])&&(NoteNum<MainActivity.NumMarks))
            {
                NoteNum++;

                PitchFac = ScaleFreq[MainActivity.Tune[NoteNum]] * roboPitchFac*MainActivity.transposeFacSynth;
            }
            else
            {
                PitchFac = ScaleFreq[MainActivity.Tune[NoteNum]] * roboPitchFac*MainActivity.transposeFacSynth;
            }

            NewOffset = offset + CurStep;

            for (i = 0; i < datanum0; i++)
            {
                dat[i] = Buffer[NewOffset + i] * Hamm0[i];
            }
            for (i = 0; i < datanum0; i++)
            {
                c2[i] = dat[ReOrder0[i]];
                d2[i] = 0;
            }

            for (halfsize = 1; halfsize < datanum0; halfsize *= 2)
            {
                Acur = 0;
                Astep = (datanum0) / (2*halfsize);

                phaseR = 1;
                phaseI = 0;

                for (fftStep = 0; fftStep < halfsize; fftStep++)
                {
                    for (i = fftStep; i < datanum0; i += (2*halfsize))
                    {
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
                    // Acur steps through the 256-entry tables by 256/(2*halfsize); halfsize 1
                    // gives 128. This forward pass negates the sine, and the inverse pass below
                    // uses +Sine0.
                    Acur += Astep;
                    Acur = Acur % datanum0;
                    phaseR = (float) Cosine0[Acur];
                    phaseI = (float) -Sine0[Acur];
                }
            }

            for (i = 0; i < datanum0 / 2; i++)
            {
                Amp[i] = (float) (2.0 * Math.sqrt(c2[i] * c2[i] + d2[i] * d2[i]));
            }

            for (i = 0; i < datanum0; i++)
            {
                e2[i] = 0;
                f2[i] = 0;
            }
            Arrays.fill(NewFreq,0);
            Arrays.fill(NewMag,0);

            for (k = BinGap; k < datanum0 / 4  ; k+=BinGap)
            {
                // Each even bin k moves to bin k*FreqFactor*PitchFac. FreqFactor is
                // 0.5*1.3953*3/2, about 1.046, so with PitchFac 1, k = 10 gives 10.46 and lands on
                // bin 10. Targets at 64 or above are dropped.
                index = (short) (k * FreqFactor * PitchFac);

                if (index < datanum0 / 4)
                {
                    NewMag[index] += Amp[index];

                    // The frequency is in cycles per sample. Multiplied by phaseStep (2*PI*64), it
                    // gives the phase advance over one hop.
                    NewFreq[index] = (float) (k * FreqFactor * PitchFac / datanum0);
                }
            }

            for (k = 0; k < datanum0 / 2; k++)
            {
                mag = NewMag[k];
                AssignedFreq = NewFreq[k];
                phase = SumPhase[k] + AssignedFreq * phaseStep;

                // The int cast truncates toward zero. A positive phase ends up in [0, 2*PI) and a
                // negative one in (-2*PI, 0].
                phase = (float) ((phase) - 2*Math.PI*(int)(phase*0.15915494309189535));// wrap phase using the reciprocal of 2*PI

                SumPhase[k] = phase;
                e2[k] = (float) (mag * Math.cos(phase));
                f2[k] = (float) (mag * Math.sin(phase));
            }

            for (i = 0; i < datanum0; i++)
            {
                c2[i] = e2[ReOrder0[i]];
                d2[i] = f2[ReOrder0[i]];
            }

            for (halfsize = 1; halfsize < datanum0; halfsize *= 2)
            {
                Acur = 0;
                Astep = datanum0 / (2*halfsize) ;

                phaseR = 1;
                phaseI = 0;

                for (fftStep = 0; fftStep < halfsize; fftStep++)
                {
                    for (i = fftStep; i < datanum0; i += (2*halfsize))

                    {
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
                    Acur = Acur % datanum0;
                    phaseR = (float) Cosine0[Acur];
                    phaseI = (float)  Sine0[Acur];
                }
            }

            for (i = 0; i < datanum0; i++)
            {
                // The compound assignment narrows each float sum to int.
                pSaveBuffer2[i + CurStep] += c2[i] * mult * PitchFac*Hamm0[i];
            }
            CurStep += stepSize;
        }

        for (i = 0; i < OUT_BUFFER_SIZE; i++)
        {
            int data = pSaveBuffer2[i];

            // The dry sample is stored before mixing, so the echo is a single 3000-sample repeat
            // with no feedback. The ring wraps at 20000 although EchoBuffer holds 40000.
            EchoBuffer[putptr] = data;

            int pos = (putptr - EchoDelay);

            if (pos < 0) {
                pos += 20000;
            }

            data = (int) (0.2 * EchoBuffer[pos] + 0.8 * data);

            // One-pole smoothing. Odata carries the last value before volume scaling across calls.
            data = (int) (0.3 * data + 0.7 * (Odata));

            Odata = data;

            data = (int) (data * Volume);

            if (data > 32767)
            {
                data = 32767;

                Clippings += 1;
            }

            if (data < -32768)
            {
                data = -32768;

                Clippings += 1;
            }

            // The same sample fills both slots of an interleaved pair.
            buffer[i * 2 + 1] = buffer[i * 2] = (short) data;

            putptr += 1;

            if (putptr >= 20000)
            {
                putptr = 0;
            }
        }

        PlayedLength += OUT_BUFFER_SIZE;

        // Overlap-add carry: the tail written past 2048 becomes the start of the next block, and
        // the second half is zeroed before it is summed into again.
        for (i = 0; i < OUT_BUFFER_SIZE; i++)//  physically move the data

        {
            pSaveBuffer2[i] = pSaveBuffer2[i + OUT_BUFFER_SIZE];
        }

        Arrays.fill(pSaveBuffer2, OUT_BUFFER_SIZE, OUT_BUFFER_SIZE*2, 0);

    }

}
