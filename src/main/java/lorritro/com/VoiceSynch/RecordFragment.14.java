package lorritro.com.VoiceSynch;
import java.util.Arrays;

/**
 * All state is static and shared by both methods, so calls must not overlap. Each call renders
 * 2048 samples starting at PlayedLength and then advances PlayedLength by 2048.
 */
public class RecordFragment extends BaseFragment
{
    static int Size[] = new int[15];
    static int SampleRate=16000;
    static int PlayedLength = 0;
    static int RecordLength = 0;
    static float Volume = 1.0f;
    /**
     * Setting this to 1 requests a state reset on the next call; both methods clear it.
     */
    static byte init = 0;
    static int NewOffset,CurStep;
    static short datanum=512;
    static double Odata;
    static double CONV_FAC = 1.3953066666603753;

    static byte osamp = 8;
    static float mag;
    static int stepSize;
    static float[] Cosine=new float[datanum];
    static float[] Sine=new float[datanum];
    static float[] Hamm=new float[datanum];
    static int[] ReOrder=new int[datanum];
    static int index2,index3;
    static float FreqFactor;

    static float[] Amp =new float[RecordFragment.datanum3];
    static float[]dat=new float[RecordFragment.datanum3], c2 = new float[RecordFragment.datanum3], d2 = new float[RecordFragment.datanum3], e2= new float[RecordFragment.datanum3], f2= new float[RecordFragment.datanum3];

    static float[] OrigMag = new float[RecordFragment.datanum3*2], OrigFreq = new float[RecordFragment.datanum3*2], NewMag = new float[RecordFragment.datanum3*2], NewFreq = new float[RecordFragment.datanum3*2];
    static float[] SumPhase = new float[RecordFragment.datanum3];
    static int peakNum;
    static int[] peak = new int[RecordFragment.datanum3*2], oldPeak = new int[RecordFragment.datanum3*2];

    static float AssignedFreq,phase;

    static int Acur,Astep,halfsize,fftStep;

    static int OUT_BUFFER_SIZE = 2048;
    static int Rep = 4;
    static short[] buffer = new short[OUT_BUFFER_SIZE*2];
    /**
     * 1,200,000 samples is 75 s at 16000 Hz.
     */
    static short[] Buffer = new short[1200000];
    static int[] pSaveBuffer2=new int[OUT_BUFFER_SIZE*8];
    static int VAR_BUFFER_SIZE;
    static int putptr;

    static int NoteNum=0;
    static byte[][] Chords = new byte[][] { {0,4,7}, {2,5,9}, {4,7,11}, {5,9,12},{0,4,7}, {2,5,9}, {4,7,11}, {5,9,12} };
    static float[] Sargam= new float[13];
    static float phaseStep;
    static float tempR,tempI,real,img,phaseI,phaseR;

    static int[] EchoBuffer = new int[40000];
    static int Clippings = 0;
    static short[] VBuffer1 = new short[OUT_BUFFER_SIZE];
    static short[] VBuffer2 = new short[OUT_BUFFER_SIZE];
    static int MinHeight = 32;
    /**
     * Indexed at 1000 entries per radian. Phases below 2π reach index 6283 at most.
     */
    static float[] SINE = new float[7000];
    static Frame pCurFrame = new Frame();
    static Frame pPrevFrame = new Frame();

    /**
     * Tracks spectral peaks across 32 frames with a hop of 512/8 = 64, and each frame yields 64
     * output samples, so 32*64 = 2048. pSaveBuffer2 gets the tracks at 1.5x frequency and VBuffer1
     * at 0.75x.
     */
    public static void FillBufferTwoVoices(int opt)
    {
        int i, j;
        float FreqFac, LeastCount;
        // Converts radians per sample to Hz, making the match window ±40 Hz.
        FreqFac = (float)(SampleRate/(2.0*Math.PI));
        LeastCount = 1.0f/datanum;
        int divisor = 32;
        int divisor2 = 32;
        int offset;

        // Drops tracks left from earlier audio so the first frame starts with no matches.
        if(init==1)
        {
            pPrevFrame.EmptyFrame();
            init=0;
        }

        // Both buffers are accumulated with +=, so they are cleared before each block.
        Arrays.fill(pSaveBuffer2,0);
        Arrays.fill(VBuffer1,(short)0);

        osamp = 8;
        stepSize = datanum/osamp;
        int templength = 0;
        VAR_BUFFER_SIZE = 0;
        int Size;
        float Fac1 = 1.5f,Fac2=0.75f;

        offset = -stepSize;

        for(j=0;j<Rep*osamp;j++)
        {
            offset += stepSize;
            Size=stepSize;


            // offset reaches 31*64 = 1984, so reads go up to PlayedLength+2495.
            for(i=0;i<datanum;i++)
                dat[i] = Buffer[PlayedLength + offset + i]*Hamm[i];

            for (i=0; i<datanum; i++)
            {
                c2[i] = dat[ReOrder[i]];               // bit reverse data
                d2[i] = 0.0f;
            }

            /* Do radix 2 FFT here */
            for(halfsize=1;halfsize<datanum;halfsize*=2)
            {
                Acur=0;
                // The twiddle index advances by Astep per fftStep. For example, halfsize 4 gives
                // Astep 64 and indices 0, 64, 128, 192.
                Astep = datanum/(2*halfsize);
                phaseR=1;
                phaseI=0;
                for(fftStep=0;fftStep<halfsize;fftStep++)
                {
                    for(i=fftStep;i<datanum;i+=2*halfsize)
                    {
                        real = c2[i + halfsize];
                        img = d2[i + halfsize];

                        tempR = phaseR*real - phaseI*img;
                        tempI = phaseR*img + phaseI*real;

                        real = c2[i];
                        img = d2[i];

                        c2[i + halfsize] = real - tempR;
                        d2[i + halfsize] = img - tempI;
                        c2[i] = real + tempR;
                        d2[i] = img + tempI;
                    }

                    Acur = (Acur + Astep)%datanum;
                    phaseR = Cosine[Acur];
                    phaseI = -Sine[Acur];

                }
            }

            for (i=1; i<datanum/2; i++)
            {
                real=c2[i];
                img=d2[i];
                mag = (float)((2.0*Math.sqrt(real*real + img*img))/divisor2);
                OrigMag[i] = mag;
            }

            peakNum = 0;
            for (i=1; i<datanum/2-1; i++)
            {
                // Peaks are collected in ascending bin order, which the early break in the
                // matching loop relies on.
                if (OrigMag[i] > OrigMag[i-1] && OrigMag[i] > OrigMag[i+1] && OrigMag[i] > MinHeight) //Peak Found.
                {
                    peak[peakNum] = i;
                    oldPeak[peakNum] = i;
                    peakNum++;
                }
            }

            peakNum = Math.min(255,peakNum);  //Max 255 peaks per frame.

            for (i=0; i<peakNum; i++)
            {
                int p = peak[i];  // p is the bin number of the i'th peak
                float data1,data2,data3,d,u,highest;// sample values near the peak

                if(p==0)
                    data1=OrigMag[p];
                else
                    data1=OrigMag[p-1];

                data2=OrigMag[p];
                if(p<datanum/2-1)
                    data3=OrigMag[p+1];
                else
                    data3=OrigMag[p];

                // This is a parabola fit, with u measured from bin p-1, hence the -1 below. If
                // data1 equals data3, then u = 0.5 - d/(-2d) = 1 and the frequency comes out as
                // exactly p.
                d = data2-data1;// d= first difference
                u = (data1 + data3 - 2*data2);
                u = 0.5f - d/u; // u= fraction

                // correct frequency
                OrigFreq[p] = p+u-1;

                // find peak height
                highest = data1+ d*u + 0.5f*u*(u-1.0f)*(data1 + data3 - 2.0f*data2);

                pCurFrame.peaks[i].Amplitude = highest;
                // Bin to radians per sample: bin*2π/512.
                pCurFrame.peaks[i].Frequency = (float)(OrigFreq[p]*2.0f*Math.PI*LeastCount); // Radian frequency.
                pCurFrame.peaks[i].PreviousMatch = -1;
            }
            pCurFrame.NumPeaks = peakNum;

            //Find out the matching peaks.
            for (i=0; i<peakNum; i++)
            {
                float CurFreq = pCurFrame.peaks[i].Frequency;
                for (int l=0; l<pPrevFrame.NumPeaks; l++)
                {
                    float PrevFreq = pPrevFrame.peaks[l].Frequency;
                    float diff = (CurFreq - PrevFreq)*FreqFac;
                    if (diff > 40) // Can change this 40 for increasing and decreasing the difference between two frequencies for them to have a match.
                    {
                        continue;
                    }
                    // Previous peaks are in ascending frequency, so once one lies more than 40 Hz
                    // above the current peak, all later ones do too.
                    if (diff < -40)
                    {
                        break;
                    }

                    // Each previous peak feeds at most one current peak. A peak already taken is
                    // skipped and the search goes on.
                    if (pPrevFrame.peaks[l].NextMatch == -1)
                    {
                        pPrevFrame.peaks[l].NextMatch = (short)i;
                        pCurFrame.peaks[i].PreviousMatch = (short)l;
                        break;
                    }
                }
            }
            float Freq1,Amp1,Ph1,Ph2,DelFreq,DelAmp;
            int k;

            for (i=0; i<pPrevFrame.NumPeaks; i++)
            {
                if (pPrevFrame.peaks[i].NextMatch == -1) //No matches
                {
                    Freq1 = pPrevFrame.peaks[i].Frequency;
                    Amp1 = pPrevFrame.peaks[i].Amplitude;
                    // A track with no match fades linearly to zero over the first Size/4 = 16
                    // samples.
                    DelAmp = -4*Amp1/Size;
                    Ph1 = pPrevFrame.peaks[i].phase;
                    Ph2 = pPrevFrame.peaks[i].phase2;
                    for (k=0; k<Size/4; k++)
                    {
                        // A single subtraction keeps the phase below 2π, because the largest step
                        // is π*1.5 ≈ 4.71.
                        Ph1 = Ph1 + Freq1*Fac1;
                        Ph2 = Ph2 + Freq1*Fac2;
                        if (Ph1 >= 2*Math.PI )
                        {
                            Ph1 -= 2*Math.PI;
                        }
                        if(Ph2>=2*Math.PI)
                        {
                            Ph2-=2*Math.PI;
                        }
                        // Compound assignment truncates each contribution to int or short before
                        // adding.
                        pSaveBuffer2[VAR_BUFFER_SIZE + k] += (Amp1+DelAmp*(k))*SINE[(int)(1000*Ph1)]/divisor;
                        VBuffer1[VAR_BUFFER_SIZE + k] += (Amp1+DelAmp*(k))*SINE[(int)(1000*Ph2)]/divisor;
                    }
                }
                else
                {
                    int Next=pPrevFrame.peaks[i].NextMatch;
                    Freq1 = pPrevFrame.peaks[i].Frequency;
                    // Frequency and amplitude ramp linearly over 64 samples toward the matched
                    // current peak.
                    DelFreq = (pCurFrame.peaks[Next].Frequency-Freq1)/Size;
                    Amp1 = pPrevFrame.peaks[i].Amplitude;
                    DelAmp = (pCurFrame.peaks[Next].Amplitude-Amp1)/Size;
                    Ph1 = pPrevFrame.peaks[i].phase;
                    Ph2 = pPrevFrame.peaks[i].phase2;
                    for (k=0; k<Size; k++)
                    {
                        Ph1 = Ph1 + (Freq1+DelFreq*(k))*Fac1;
                        Ph2 = Ph2 + (Freq1+DelFreq*(k))*Fac2;

                        if (Ph1 >= 2*Math.PI )
                        {
                            Ph1 -= 2*Math.PI;
                        }
                        if(Ph2>=2*Math.PI)
                        {
                            Ph2-=2*Math.PI;
                        }
                        pSaveBuffer2[VAR_BUFFER_SIZE + k] += ((Amp1+DelAmp*(k) )*SINE[(int)(1000*Ph1)]/divisor);
                        VBuffer1[VAR_BUFFER_SIZE + k] += ((Amp1+DelAmp*(k) )*SINE[(int)(1000*Ph2)]/divisor);

                    }
                    // Handing the end phase to the matched peak keeps the waveform continuous
                    // across frames.
                    pCurFrame.peaks[Next].phase = Ph1;
                    pCurFrame.peaks[Next].phase2 = Ph2;
                }
            }

            for (i=0; i<pCurFrame.NumPeaks; i++)
            {
                if (pCurFrame.peaks[i].PreviousMatch == -1) // New peaks
                {
                    Freq1=pCurFrame.peaks[i].Frequency;
                    // A new track fades in over k = 48..63 from phase 0, reaching 15/16 of its
                    // amplitude.
                    DelAmp=4*pCurFrame.peaks[i].Amplitude/Size;
                    Ph1=0;
                    Ph2=0;
                    for (k=(3*Size)/4; k<Size; k++)
                    {
                        Ph1=Ph1+Fac1*(Freq1);
                        Ph2=Ph2+Fac2*(Freq1);
                        if(Ph1>=2*Math.PI)
                        {
                            Ph1-=2*Math.PI;
                        }
                        if(Ph2>=2*Math.PI)
                        {
                            Ph2-=2*Math.PI;
                        }
                        pSaveBuffer2[VAR_BUFFER_SIZE + k] += (DelAmp*(k-0.75*Size)*SINE[(int)(1000*Ph1)])/divisor;
                        VBuffer1[VAR_BUFFER_SIZE + k] += (DelAmp *(k-0.75*Size)*SINE[(int)(1000*Ph2)])/divisor;
                    }
                    pCurFrame.peaks[i].phase = Ph1;
                    pCurFrame.peaks[i].phase2 = Ph2;
                }
            }

            VAR_BUFFER_SIZE=VAR_BUFFER_SIZE+Size;
            templength+=stepSize;
            // The current frame becomes the previous one for the next hop's matching.
            pCurFrame.CopyFrame(pPrevFrame);
        }

        // With opt 0 the output is interleaved stereo. Left is the 1.5x voice. Right is the 0.75x
        // voice, scaled by 3/2 and delayed 1500 samples. The first 1500 right samples come from
        // the previous block, so i=0 reads VBuffer2[548].
        if(opt==0)
        {
            for(i=0;i<OUT_BUFFER_SIZE;i++)
            {
                j=pSaveBuffer2[i];
                buffer[i*2] = (short)(Volume*j);
                int k=i-1500;
                if(k<0)
                {
                    k=VBuffer2[OUT_BUFFER_SIZE+k]*3/2;
                }
                else
                    k=VBuffer1[k]*3/2;
                buffer[i*2+1] = (short)(Volume*k);
            }
            // This copy must run after the loop above, because that loop still reads the previous
            // block from VBuffer2.
            for(i=0;i<OUT_BUFFER_SIZE;i++)
                VBuffer2[i]=VBuffer1[i];
        }
        else
        for(i=0;i<OUT_BUFFER_SIZE;i++)
        {
            // The mono mix (voice1 + 2*voice2 + original)/2 fills buffer[0..2047] only.
            j=pSaveBuffer2[i];
            int k=VBuffer1[i];
            j+=2*k;
            j+=Buffer[PlayedLength+i];
            buffer[i] = (short)(j/2);
        }

        PlayedLength += OUT_BUFFER_SIZE;
    }

    /**
     * Phase vocoder with 16 frames at a hop of 512/4 = 128, overlap-added into pSaveBuffer2 and
     * then given an echo.
     */
    public static void FillBufferRoboChords()
    {
        short BinGap=2;
        int i, j;

        if(init==1)
        {
            for(i=0;i<datanum;i++)
                SumPhase[i]=Cosine[i]; // Just some random initial value
            Odata = 0;
            putptr=0;
            init=0;
        }

        int offset=PlayedLength;

        osamp = 4;
        stepSize = datanum/osamp;
        phaseStep = (float)(2*Math.PI*stepSize);

        NewOffset=offset;
        CurStep=0;

        // The chord row changes every eighth of RecordLength and cycles through 8 rows. For
        // example, at 30% played the value is 2.4, which selects row 2.
        NoteNum=(int)(8.0*PlayedLength/RecordLength);
        NoteNum%=8;

        // Chords entries index Sargam; the largest, 12, fits its 13 entries.
        FreqFactor = (float)(CONV_FAC*3/BinGap);
        float FreqFactor1 = FreqFactor*Sargam[Chords[NoteNum][0]];
        float FreqFactor2 = FreqFactor*Sargam[Chords[NoteNum][1]];
        float FreqFactor3 = FreqFactor*Sargam[Chords[NoteNum][2]];
        float mult = (2.0f*FreqFactor1)/(osamp*datanum);

        for(j=0;j<Rep*osamp;j++)  // Rep*osamp = 16 steps per 2048 output samples
        {
            // CurStep reaches 15*128 = 1920, so reads go up to offset+2431.
            NewOffset=CurStep+offset;

            for(i=0;i<datanum;i++)
                dat[i] = Buffer[NewOffset+ i]*Hamm[i];

            for (i=0; i<datanum; i++)
            {
                c2[i] = dat[ReOrder[i]];               // bit reverse data
                d2[i] = 0.0f;
            }

            /* Do radix 2 FFT here */
            for(halfsize=1;halfsize<datanum;halfsize*=2)
            {
                Acur=0;
                Astep = datanum/(2*halfsize);
                phaseR=1;
                phaseI=0;
                for(fftStep=0;fftStep<halfsize;fftStep++)
                {
                    for(i=fftStep;i<datanum;i+=2*halfsize)
                    {
                        real = c2[i + halfsize];
                        img = d2[i + halfsize];

                        tempR = phaseR*real - phaseI*img;
                        tempI = phaseR*img + phaseI*real;

                        real = c2[i];
                        img = d2[i];

                        c2[i + halfsize] = real - tempR;
                        d2[i + halfsize] = img - tempI;
                        c2[i] = real + tempR;
                        d2[i] = img + tempI;
                    }

                    Acur = (Acur + Astep)%datanum;
                    phaseR = Cosine[Acur];
                    phaseI = -Sine[Acur];

                }
            }
            for(i=0;i<datanum/2;i++)
                Amp[i]=(float)(2*Math.sqrt((c2[i]*c2[i])+(d2[i]*d2[i])));

            for(i=0;i<datanum;i++)
            {
                e2[i] = 0.0f;
                f2[i] = 0.0f;
            }
            Arrays.fill(NewFreq,0);
            Arrays.fill(NewMag,0);

            // Source bins 2, 4, ... 126 each map to three target bins, and nothing is written
            // unless index3 < 128. A target keeps its own magnitude Amp[index], while its
            // frequency is forced to i*factor/512 cycles per sample.
            for(i=BinGap;i<datanum/4;i+=BinGap)
            {
                int index1=(short)(i*FreqFactor1);
                int index2=(short)(i*FreqFactor2);
                int index3=(short)(i*FreqFactor3);

                if(index3<datanum/4)
                {
                    NewMag[index1]+=Amp[index1];
                    NewMag[index2]+=Amp[index2];
                    NewMag[index3]+=Amp[index3];

                    NewFreq[index1]=(i*FreqFactor1)/datanum;
                    NewFreq[index2]=(i*FreqFactor2)/datanum;
                    NewFreq[index3]=(i*FreqFactor3)/datanum;
                }
            }

            for(i=0;i<datanum/2;i++)
            {
                mag=NewMag[i];
                AssignedFreq=NewFreq[i];
                // phaseStep*AssignedFreq is the phase advance over one hop of 128 samples.
                phase = (SumPhase[i] + phaseStep*AssignedFreq);
                // Removes whole turns; (int) truncates toward zero, so the result keeps its sign
                // with magnitude under 2π.
                phase = (float)(phase - (int)(phase*(1.0/(2.0*Math.PI)))*2.0*Math.PI);
                SumPhase[i]=phase;
                e2[i]=(float)(mag*Math.cos(phase));
                f2[i]=(float)(mag*Math.sin(phase));
            }

            for (i=0; i<datanum; i++)
            {
                c2[i] = e2[ReOrder[i]];               // bit reverse data
                d2[i] = f2[ReOrder[i]];
            }

            /* Do radix 2 inverse FFT here */
            for(halfsize=1;halfsize<datanum;halfsize*=2)
            {
                Acur=0;
                Astep = datanum/(2*halfsize);
                phaseR=1;
                phaseI=0;
                for(fftStep=0;fftStep<halfsize;fftStep++)
                {
                    for(i=fftStep;i<datanum;i+=2*halfsize)
                    {
                        real = c2[i + halfsize];
                        img = d2[i + halfsize];

                        tempR = phaseR*real - phaseI*img;
                        tempI = phaseR*img + phaseI*real;

                        real = c2[i];
                        img = d2[i];

                        c2[i + halfsize] = real - tempR;
                        d2[i + halfsize] = img - tempI;
                        c2[i] = real + tempR;
                        d2[i] = img + tempI;
                    }

                    Acur = (Acur + Astep)%datanum;
                    phaseR = Cosine[Acur];
                    // Positive Sine gives the inverse transform with the same butterflies.
                    phaseI = Sine[Acur];

                }
            }
            // The window is applied again at synthesis. Frames reach index 1920+511 = 2431, so the
            // part past 2048 carries into the next call.
            for(i=0;i<datanum;i++)
                pSaveBuffer2[CurStep+ i]+=(c2[i]*mult*Hamm[i]);

            CurStep+=stepSize;
        }
          for(i=0;i<OUT_BUFFER_SIZE;i++)
          {
              j=pSaveBuffer2[i];
              // The echo is 2000 samples back in a 20000-entry ring, which is 125 ms at 16000 Hz,
              // mixed in at 20%.
              int pos=putptr-2000;
              EchoBuffer[putptr]=j;
              if(pos<0)
                  pos+=20000;

              j=(int)(0.80*j+0.20*EchoBuffer[pos]);
              j=(int)(Volume*j);

              // Clamp to the short range and count each clamp.
              if(j>32767)
              {
                  Clippings+=1;
                  j=32767;
              }
              if(j<-32768)
              {
                  Clippings+=1;
                  j=-32768;
              }

              buffer[((i)*2)+1]=buffer[(i*2)]=(short)j;
              putptr++;
              if(putptr>=20000)
                  putptr=0;
          }

        PlayedLength += OUT_BUFFER_SIZE;

        // Shift the overlap tail [2048,4096) down and zero the upper half, so the next block's
        // frames add onto zeros.
        for( i=0;i<OUT_BUFFER_SIZE;i++)
            pSaveBuffer2[i]=pSaveBuffer2[OUT_BUFFER_SIZE+i];
        Arrays.fill(pSaveBuffer2, OUT_BUFFER_SIZE,OUT_BUFFER_SIZE*2, 0);
    }
 
}
