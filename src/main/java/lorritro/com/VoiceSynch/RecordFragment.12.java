package lorritro.com.VoiceSynch;

import java.util.Arrays;

public class RecordFragment extends BaseFragment {

    // Processing state shared between calls
    static int Acur; // variables in FFT and IFFT transformation
    static float AssignedFreq; // the assigned (normalized) frequency of a bin
    static int Astep;
    static int CurStep; // offset of the current analysis frame
    static int NewOffset; // temporary variable used for data offsets
    static double dataOld; // previous IIR filter outputs
    static double dataPre;
    static int fftStep;
    static int halfsize;
    static float img; // for temporary storage of real and imaginary parts of the FFT
    static int index;
    static float mag; // magnitude of the current bin
    static float omega; // 2pi/osamp - expected phase advance per bin between frames (rad)
    static int peakNum; // the number of peaks
    static float phase; // phase of the current bin
    static float phaseDif; // store phase difference between frames
    static float phaseI;
    static float phaseR;
    static float phaseStep; // 2pi multiplied by the step size (rad)
    static int piNum;
    static int putptr;
    static float real;
    static float sgn;
    static int stepSize; // output step length
    static float tempI; // for different temporary storage
    static float tempR;

    // Basic variables
    static int SampleRate = 16000;  //sample rate
    static int PlayedLength = 0;   //Used to calculate the current
    //playback point, the initial value is 0,
    //accumulates as the playback progresses
    static int RecordLength = 0;   //Data length of recorded data
    static float Volume = (float) 1.0;      //Control of playback volume
    static byte init = 0;          //Set to 1 to request initialization on the next call
    static short datanum = 512;
    static float[] Cosine = new float[RecordFragment.datanum];
    static float[] Sine = new float[RecordFragment.datanum];
    static float[] Hamm = new float[RecordFragment.datanum];
    static int[] ReOrder = new int[RecordFragment.datanum];
    static float[] dat = new float[RecordFragment.datanum3];
    static float[] c2 = new float[RecordFragment.datanum3]; // stores the fft real part
    static float[] d2 = new float[RecordFragment.datanum3]; // stores the fft imaginary part
    static float[] e2 = new float[RecordFragment.datanum3]; // stores the reverse fft real part
    static float[] f2 = new float[RecordFragment.datanum3]; // stores the reverse fft imaginary part
    static float[] OrigMag = new float[RecordFragment.datanum3 * 2];
    static float[] OrigFreq = new float[RecordFragment.datanum3 * 2];
    static float[] NewMag = new float[RecordFragment.datanum3 * 2];
    static float[] NewFreq = new float[RecordFragment.datanum3 * 2];
    static float[] SumPhase = new float[RecordFragment.datanum3];
    static float[] LastPhase = new float[RecordFragment.datanum3];
    static byte osamp = 8;
    /**
     * Converts bin numbers to cycles per sample, 1/512.
     */
    static float LeastCount = 1.0F / RecordFragment.datanum;
    static int[] peak = new int[RecordFragment.datanum3 * 2];
    static int[] oldPeak = new int[RecordFragment.datanum3 * 2];
    static float[] Env = new float[RecordFragment.datanum3 * 2];
    static int OUT_BUFFER_SIZE = 2048;
    static int Rep = 4;
    static short[] buffer = new short[RecordFragment.OUT_BUFFER_SIZE * 2];
    static short[] Buffer = new short[1200000];
    static int[] pSaveBuffer2 = new int[RecordFragment.OUT_BUFFER_SIZE * 8];
    static double[] Coeff = new double[3];
    static int ResoFreq = 1500;
    static short[] fC = new short[128];
    static int UserPitch = 50;
    static byte Hoarseness = 0;


    //Main processing function
    public static void FillBufferTract() {
            float ScaleX = 1;
            float ScaleY = 1;
            float VolFac = 1;
            float ExpFac = 1;
            float Decay = 0.9f; //Pole radius of the resonance filter
            float PitchFac; //Pitch factor derived from UserPitch (currently unused)
            int TempReso = ResoFreq;
            if (UserPitch <= 50)
                PitchFac = (float) (UserPitch) / 200 + 0.75f;
            else
                PitchFac = (float) (UserPitch - 50) / 200 + 1.f;
            // Keeps the resonance at or below 3000 Hz, under the 8000 Hz Nyquist limit at the
            // default rate.
            TempReso = Math.min(3000, TempReso);


            //Initialization (only when requested)
            //scale factors map image coordinates to spectrum bins
            if(init == 1) {
                double Factor = 2.0 * Math.PI / SampleRate;
                // Two-pole resonator y = g*x + 2r*cos(w0)*y1 - r^2*y2 with r = Decay. For 1500 Hz
                // at 16000 Hz: w0 = 0.589 rad, Coeff[1] = 1.496, Coeff[2] = 0.81, Coeff[0] about
                // 0.159.
                Coeff[0] = 1.5 * (1 - Decay) * Math.sqrt(1 + Decay * Decay - 2.f * Decay * Math.cos(2.0 * Factor * TempReso));
                Coeff[1] = 2.f * Decay * Math.cos(TempReso * Factor);
                Coeff[2] = Decay * Decay;
                FftFilters(2);
                // Spreads image width and height over datanum/4 = 128 bins.
                ScaleX = datanum / (4.f * MainActivity.ImageWidth);
                ScaleY = datanum / (4.f * MainActivity.ImageHeight);
                putptr = 0;
                init = 0;
            }
            int offset = PlayedLength;

            osamp = 8;
            omega = (float)(2.0f * Math.PI / osamp);
            float in_omega = 1.f/omega; // 1/omega
            stepSize = datanum/osamp;
            phaseStep = (float)(2.0f * Math.PI * (float) stepSize);
            // Normalises the overlap-add of osamp windowed frames of datanum points: 4/(8*512).
            float VolNorm = 4 * VolFac / (osamp * datanum );

            CurStep = 0;
            // Rep*osamp = 32 frames per call, each hopping stepSize = 64 samples, so one call
            // covers 32*64 = 2048 samples, exactly OUT_BUFFER_SIZE; the last frame writes up to
            // index 1984+511 = 2495 of pSaveBuffer2.
            for (int Stepnum = 0; Stepnum < Rep * osamp; Stepnum++) {
                // Maps the frame's playback position to an image column, so RecordLength must be
                // nonzero. Example: width 400, position 8000 of 16000 gives column 200.
                int TempPitchNum = (MainActivity.ImageWidth * (PlayedLength + (int) (stepSize * Stepnum) )) / RecordLength;
                // Frames past the end of the recording reuse the last column.
                TempPitchNum = Math.min(TempPitchNum, MainActivity.ImageWidth - 1);
                // A pitch curve at mid-height gives 1, at the top row 1.5, at the bottom row 0.5.
                float TempPitchFac = (float) 1 + 0.5f * (float) (MainActivity.ImageHeight / 2 - MainActivity.TempPitch[TempPitchNum]) / MainActivity.ImageHeight;
                // A volume curve at row 0 gives 2, at the bottom row 0; the pitch factor then
                // scales it too.
                float IntensityFac = (float) 2 * (float) (MainActivity.ImageHeight - MainActivity.TempVolume[TempPitchNum]) / (MainActivity.ImageHeight);
                IntensityFac = IntensityFac * TempPitchFac;
                float tempVolNorm = VolNorm * IntensityFac;
                NewOffset = CurStep + offset;

                //Apply window function and read in buffer data
                for (int Sampnum = 0; Sampnum < datanum; Sampnum++) {
                    // Reads Buffer up to index PlayedLength + 1984 + 511, which must stay below
                    // its 1200000 entries.
                    dat[Sampnum] = (float) Buffer[NewOffset + Sampnum] * Hamm[Sampnum];

                }
                //reorder real data
                for (int Sampnum = 0; Sampnum < datanum; Sampnum++) {
                    c2[Sampnum] = dat[ReOrder[Sampnum]];
                    d2[Sampnum] = 0;
                }

                // fft transformation

                for (halfsize = 1; halfsize < datanum; halfsize = halfsize * 2) {
                    Acur = 0;
                    // Twiddle index stride: 256 in the first stage, halving down to 1 in the last;
                    // Acur wraps modulo datanum.
                    Astep = datanum / (halfsize * 2);
                    phaseR = 1;
                    phaseI = 0;

                    for (fftStep = 0; fftStep < halfsize; fftStep++) //complex multiplication
                    {
                        for (int i = fftStep; i < datanum; i = i + halfsize * 2) {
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
                        // The twiddle sine is negated for the forward transform; the inverse loop
                        // uses it with positive sign.
                        phaseI = -Sine[Acur];
                    }
                }

                //spectral transformation of the spectrum

                for( int Sampnum = 0 ; Sampnum < datanum ; Sampnum++)
                {
                    e2[Sampnum] = 0;
                    f2[Sampnum] = 0;
                }

                for( int Sampnum = 1 ; Sampnum < datanum/2 ; Sampnum++)
                {
                    real = c2[Sampnum];
                    img = d2[Sampnum];

                    // Doubled because only the positive-frequency half of the spectrum is used.
                    mag = (float) (2.0f*Math.sqrt( real*real + img*img));
                    if( img > 0.0f) sgn = 1; else sgn = -1;
                    // An exactly zero imaginary part yields phase 0 whatever the sign of the real
                    // part.
                    if (img == 0) {
                        phase = 0;
                    }
                    else { if (real == 0)
                        phase = (float) (sgn * Math.PI / 2.0);
                    else
                        phase = (float) Math.atan2(img, real);
                    }
                    phaseDif = phase - LastPhase[Sampnum];
                    // LastPhase is static, so each bin's difference is always taken against its
                    // previous frame, even across calls.
                    LastPhase[Sampnum] = phase;

                    // Removes the advance expected for bin Sampnum over one hop,
                    // Sampnum*2pi/osamp, leaving only the deviation from the bin centre.
                    phaseDif = (float) (phaseDif - (double) Sampnum * omega);

                    int piNum = (int) (phaseDif/Math.PI);    //phase wrapping to +- pi
                    // piNum is rounded away from zero to an even count, so the subtraction removes
                    // whole turns of 2pi. Example: 4 rad gives 4/pi = 1.27, int 1, rounded to 2,
                    // leaving 4 - 2pi = -2.28.
                    if(piNum < 0) piNum = piNum - (piNum&1);
                    else piNum = piNum + (piNum&1);

                    phaseDif = (float) (phaseDif - Math.PI * piNum);

                    OrigMag[Sampnum] = mag;
                    // Frequency in cycles per sample. Example: bin 10 with a deviation of pi/8
                    // adds 0.5 bin, giving 10.5/512 = 0.0205, about 328 Hz at 16000 Hz.
                    OrigFreq[Sampnum] = ((float) (Sampnum) + phaseDif* in_omega) * LeastCount;
                }


                //Peak search
                peakNum = 0;
                // Only strict local maxima count, so plateaus give no peak; bins 0 and 255 are
                // never tested, keeping both neighbours in range.
                for( int Sampnum = 1 ; Sampnum < datanum/2 - 1 ; Sampnum++)
                {
                    if(OrigMag[Sampnum] > OrigMag[Sampnum-1] && OrigMag[Sampnum] > OrigMag[Sampnum +1])
                    {
                        oldPeak[peakNum]=Sampnum;
                        peak[peakNum++]=Sampnum;
                    }

                }

                //scale peak magnitudes
                float ft=1.f;
                for( int Sampnum = 0 ; Sampnum < peakNum ; Sampnum++) {
                    // Peak n is scaled by ExpFac to the power n+1; with ExpFac 1 magnitudes are
                    // unchanged.
                    ft = ft * ExpFac;
                    OrigMag[peak[Sampnum]] = OrigMag[peak[Sampnum]] * ft;

                }
                //Build the spectral envelope from the whisper curve
                for( int i = 0 ; i < (MainActivity.ImageWidth) ; i++){
                    int Index1 = (int)((float)(i)*ScaleX);
                    Index1 = Math.max(0,Math.min(datanum/4, Index1));
                    int Index2 = (int)((float)(MainActivity.ImageHeight - MainActivity.TempWhisper[i])*ScaleY);
                    Index2 = Math.max(0,Math.min(datanum/4, Index2));
                    // The Env bin comes from the column, its magnitude from the bin given by the
                    // whisper row; both clamp to 0..128, and when several columns hit one bin the
                    // last one wins.
                    Env[Index1] = OrigMag[Index2];
                }
                // Starts at bin 128, which also clears any value the clamp placed there.
                for( int i = datanum/4 ; i < datanum/2 ; i++){
                    Env[i] = 0;
                }

                //Clear the new spectrum
                Arrays.fill(NewMag, 0);
                Arrays.fill(NewFreq, 0);

                //Place each peak's frequency with the envelope magnitude
                for( int i = 0 ; i < peakNum ; i++)
                {
                    float scaling = (float) 1.f;
                    int Index = oldPeak[i];
                    float find = Index;
                    int findex = (short)(int) find;
                    find = find - findex;
                    // Only peaks below bin 128 (4000 Hz at 16000 Hz) are resynthesised; all other
                    // bins stay silent.
                    if (findex < datanum/4) {
                        if (OrigFreq[Index] * scaling < datanum / 4) {
                            NewFreq[findex] = OrigFreq[Index] * scaling;
                            NewMag[findex] = Env[findex];
                        }
                    }
                }

                //hoarseness (breathiness) simulation
                if(Hoarseness == 1)
                {
                    // An fC value of 50 means unity gain; here one entry per bin for bins 0..127.
                    for(int i = 0 ; i < 128 ; i++) {
                        NewMag[i] *= fC[i] / 50.0;
                    }
                    for(int i = 128 ; i < datanum/2 ; i++) {
                        NewMag[i] = 0;
                    }
                }else{
                    for(int i = 0 ; i < 128 ; i++) {
                        // Here each fC entry covers two adjacent bins, spanning bins 0..255.
                        NewMag[2 * i] *= fC[i] / 50.0;
                        NewMag[2 * i + 1] *= fC[i] / 50.0;
                    }
                    for(int i = 256 ; i < datanum/2 ; i++) {
                        NewMag[i] = 0;
                    }

                }

                //Oscillator Bank
                for( int Sampnum = 0 ; Sampnum <= datanum/2 ; Sampnum++)
                {
                    mag = NewMag[Sampnum];
                    AssignedFreq = NewFreq[Sampnum];
                    // Advances each oscillator by frequency times 2pi times the hop, e.g.
                    // 0.0205*2pi*64 = 8.24 rad before wrapping; SumPhase carries the running phase
                    // across frames and calls.
                    phase = SumPhase[Sampnum] + AssignedFreq* phaseStep;
                    int piNum = (int) (phase/Math.PI);
                    if(piNum < 0) piNum = piNum - (piNum&1); //phase wrapping to +- pi
                    else piNum = piNum + (piNum&1);
                    phase = (float) (phase - Math.PI * piNum);
                    SumPhase[Sampnum] = phase;
                    e2[Sampnum] = (float) (mag * Math.cos(phase) );
                    f2[Sampnum] = (float) (mag * Math.sin(phase) );
                }
                // reorder synthesis data
                for (int Sampnum = 0; Sampnum < datanum; Sampnum++) {
                    c2[Sampnum] = e2[ReOrder[Sampnum]];
                    d2[Sampnum] = f2[ReOrder[Sampnum]];
                }


                // Complex IFFT transforms
                for( halfsize = 1 ; halfsize < datanum ; halfsize = halfsize*2 )
                {
                    Acur = 0;
                    Astep = datanum/ (halfsize*2);
                    phaseR = 1;
                    phaseI = 0;

                    for( fftStep = 0 ; fftStep < halfsize;  fftStep++)  //complex multiplication
                    {
                        for( int i = fftStep ; i < datanum ; i=i+halfsize*2)
                        {
                            real = c2[ halfsize + i];
                            img = d2[halfsize + i];
                            tempR = phaseR*real - phaseI*img;
                            tempI = phaseR*img  +  phaseI*real;
                            real = c2[i];
                            img = d2[i];
                            c2[halfsize + i] = real - tempR;
                            d2[halfsize + i] = img - tempI;
                            c2[i] = real + tempR;
                            d2[i] = img + tempI;

                        }
                        Acur = ( Acur + Astep)%(datanum);
                        phaseR = Cosine[Acur];
                        phaseI =  Sine[Acur];
                    }
                }

                //Apply window and then overlap
                for( int i = 0 ; i < datanum ; i++) {
                    // Overlap-add; each frame's contribution is truncated to int before summing.
                    pSaveBuffer2[CurStep + i] = pSaveBuffer2[CurStep + i]  + (int) (c2[i]*Hamm[i]*tempVolNorm);

                }
                CurStep+=stepSize;
            }

            //iir filters the resonance frequency and copies it to the buffer
            for(int i=0; i<OUT_BUFFER_SIZE; i++)
            {
                int x = pSaveBuffer2[i];
                // dataOld and dataPre are static, so the filter state continues across calls; y is
                // truncated to int before it becomes state.
                int y = (int) (Coeff[0]*x + Coeff[1]*dataOld - Coeff[2]*dataPre);
                dataPre = dataOld;
                dataOld = y;
                // The gain of 2 is applied before clipping to the 16-bit range.
                y = y*2;

                if(y>32767)
                { y=32767;}
                if(y<-32768)
                {y=-32768;}

                // Output is interleaved stereo with the same sample in both channels, so buffer
                // holds 2*OUT_BUFFER_SIZE shorts.
                buffer[i*2+1] = (short) (Volume*y);
                buffer[i*2] = buffer[i*2+1];

            }
            PlayedLength+=OUT_BUFFER_SIZE; //Update playback position

            //overlap the buffer, deleting the beginning and adding zeros at the end
            for(int i=0; i < OUT_BUFFER_SIZE; i++)
            {
                // Entries past OUT_BUFFER_SIZE hold the overlap tails of this call's frames;
                // moving them to the front lets the next call add its frames onto them.
                pSaveBuffer2[i] = pSaveBuffer2[OUT_BUFFER_SIZE+i];

            }
            // Clears the freed half so the next call's frames add onto zeros.
            Arrays.fill( pSaveBuffer2, OUT_BUFFER_SIZE, OUT_BUFFER_SIZE*2, 0);

    }

}
