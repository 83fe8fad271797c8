package lorritro.com.VoiceSynch;

/**
 * Each fill call writes OUT_BUFFER_SIZE mono samples from Buffer, starting at PlayedLength, as
 * identical left/right pairs into buffer. Setting init to 1 resets the chosen effect's state on
 * its next call.
 */
public class RecordFragment extends BaseFragment  {

    static int Data, xOlder;
    static int xOld;
    static double b2, Odata2, b1, Odata, a2, a1, a0, Odata3;
    static double Sum;
    static int putptr;
    static int wavelen, Prevlen;
    static float addTremPhase;
    static float TremPhase;
    static float cPhase;
    static byte init=0; // 1 = reset the effect state on the next fill
    static int offset;

    static double[] r = new double[2500];    // difference function values
    static int[] dt = new int[2000];         // data buffer
    static int Otempdata;

    /*--------------------repeat effect variables-----------------------------------*/
    static int SampleRate = 16000;
    /**
     * Read position in Buffer, in samples.
     */
    static int PlayedLength = 0;
    static int RepeatLength = 0;
    /**
     * 8000 samples is 0.5 s at 16000 Hz.
     */
    static int RevLength = 8000;           /* Input */
    static float DampCoeff = 70;          /* Input */
    static float LFac = 95;                 /* Input */
    static float Volume = 1;                  /* Input */
    static float RevFlt = 90;                  /* Input */
    /**
     * Percent wet, 0 to 100.
     */
    static int DryWetMix = 50; /* Input */

    static int OUT_BUFFER_SIZE = 2048;
    /**
     * Interleaved stereo, two shorts per output sample.
     */
    static short buffer[]=new short[OUT_BUFFER_SIZE*2];
    static short [] Buffer = new short[600000*2];
    static short [] repeatBuffer = new short[600000*2];
    static short [] resampledBuffer = new short[600000*5];

    /**
     * Mono staging for one output block before scaling and clamping.
     */
    static int pSaveBuffer2[] = new int[8*OUT_BUFFER_SIZE];
    static int tempStretchBuff[] = new int[8*OUT_BUFFER_SIZE];

    static int Clippings=0;
    static int EchoDelay=3000;

    public static void FillBufferEcho()
    {
        int i,j;
        int data;
        float DampCoeff = 1, revflt;
        int pos;
        int tempdata;
        revflt=0.9f;

        if (init == 1) {
            Otempdata = 0;
            init = 0;
        }

        int offset=PlayedLength;  // offset to start of played buffer
        for (i = 0; i < OUT_BUFFER_SIZE; i++)
        {
            data = Buffer[offset+i];
            DampCoeff = 1;
            tempdata = 0;
            for (j = 1; j <= 15; j++)
            {
                DampCoeff *= 0.6f;
                // At 16000 Hz the first tap lies 1 s back, and later taps follow every 0.25 s with
                // gains 0.6, 0.36, and so on. Taps before the start of Buffer are skipped.
                pos=offset+i-16000-((j-1)*4000);
                if(pos>=0)
                    tempdata += Buffer[pos]*DampCoeff;
            }

            // One-pole low-pass on the echo sum: 0.1 new plus 0.9 previous.
            tempdata = (int) (  (1.0-revflt) * tempdata + revflt*Otempdata);
            Otempdata=tempdata;
            data=(int) (0.5*data + 0.5*tempdata);
            pSaveBuffer2[i] = data;		// store in temp buffer
        }


        for (i=0;i<OUT_BUFFER_SIZE; i++)
        {
            data=pSaveBuffer2[i];
            // Clamped results are counted in Clippings.
            data=(int) (Volume*2*data );
            if (data>32767)
            {Clippings++;
                data=32767;}
            if (data<-32768)
            {Clippings++;
                data=-32768;}

            buffer[2*i] =(short)data;
            buffer[2*i+1] =(short)data;

        }
        PlayedLength += OUT_BUFFER_SIZE;
    }

    public static void FillBufferReverseEcho()
    {
        int i,j;
        int data;
        float DampCoeff = 1, revflt;
        int pos;
        int tempdata;
        revflt=0.5f;

        if (init == 1) {
            Otempdata = 0;
            init = 0;
        }
        // Clearing here restarts the smoothing on every block, not only on reset.
        Otempdata=0;

        int offset=PlayedLength;  // offset to start of played buffer
        for (i = 0; i < OUT_BUFFER_SIZE; i++)
        {
            data = Buffer[offset+i];
            DampCoeff = 0.1f;
            tempdata = 0;
            for (j = 1; j <= 5; j++)
            {
                // Gains grow with age, 0.15 up to about 0.76. Tap one has zero delay, so the
                // current sample is included.
                DampCoeff *= 1.5;
                pos=offset+i-(j-1)*EchoDelay;
                if(pos>=0)
                    tempdata += Buffer[pos]*DampCoeff;
            }

            tempdata = (int) (  (1.0-revflt) * tempdata + revflt*Otempdata);
            Otempdata=tempdata;
            data=(int) (0.5*data + 0.5*tempdata);
            pSaveBuffer2[i] = data;		// store in temp buffer
        }


        for (i=0;i<OUT_BUFFER_SIZE; i++)
        {
            buffer[2*i] =(short)(pSaveBuffer2[i]/2);
            buffer[2*i+1] =(short)(pSaveBuffer2[i]/2);

        }
        PlayedLength += OUT_BUFFER_SIZE;
    }

    public static void FillBufferReverb()
    {

        float revflt, dampCoeff;
        float lfac;
        int revlen, offset, pos;
        int i, j, Length;
        int data;
        int tempdata;
        float mix;

        if (init == 1) {
            Otempdata = 0;
            init = 0;
        }

        revflt = RevFlt / 100;
        lfac = LFac / (float) 100;      // put values between 0 and 1
        dampCoeff = (float) (DampCoeff / (double) 100);
        Length = RevLength;

        mix = DryWetMix / (float) 100;

        offset=PlayedLength;  // offset to start of played buffer
        for (i = 0; i < OUT_BUFFER_SIZE; i++)
        {
            data = Buffer[offset+i];
            // This local shadows the static DampCoeff. The percentage input is read through
            // dampCoeff.
            float DampCoeff = 1;
            revlen=0;
            tempdata = 0;
            Length = RevLength;
            for (j = 0; j < 15; j++)
            {
                // Tap spacing shrinks geometrically. Example: RevLength 8000 and LFac 95 give
                // delays of 7600, then 14820 samples, with gains 0.7, 0.49, and so on.
                Length = (int) (Length*lfac);
                revlen += Length;
                DampCoeff *= dampCoeff;
                pos=offset+i-revlen;
                if(pos>=0)
                    tempdata += Buffer[pos]*DampCoeff;
            }

            tempdata = (int) (  (1.0-revflt) * tempdata + revflt*Otempdata);
            Otempdata=tempdata;
            // With DryWetMix 50, dry and wet are weighted equally.
            data=(int) ((1.0-mix)*data + mix*tempdata);
            pSaveBuffer2[i] = data;		// store in temp buffer
        }


        for (i=0;i<OUT_BUFFER_SIZE; i++)
        {
            data=pSaveBuffer2[i]/2;
            if (data>32767)
                data=32767;
            if (data<-32768)
                data=-32768;

            buffer[2*i] =(short)(Volume*data);
            buffer[2*i+1] =(short)(Volume*data);

        }
        PlayedLength += OUT_BUFFER_SIZE;
    }

    void FillBufferFilters(int opt)
    {
        int offset = 0;
        int i;
        int data;

        if (init == 1)
        {
            // Runs Equalizers(opt) before the history is cleared.
            Equalizers(opt);
            xOlder = 0;
            xOld = 0;
            Odata3 = 0;
            Odata2 = 0;
            Odata = 0;
            init = 0;
        }

        for (i = 0; i < OUT_BUFFER_SIZE; i++)
        {
            Data = Buffer[offset + i];
            // Biquad in direct form I. The x and y history is kept in statics so the filter runs
            // continuously across blocks.
            data = (int) (a0 * Data + a1 * xOld + a2 * xOlder - b1 * Odata - b2 * Odata2);
            xOlder = xOld;
            xOld = Data;
            Odata2 = Odata;
            Odata = data;
            pSaveBuffer2[i] = data;
        }
        for (i=0;i<OUT_BUFFER_SIZE; i++)
        {
            buffer[2*i] =(short)pSaveBuffer2[i];
            buffer[2*i+1] =(short)pSaveBuffer2[i];
            PlayedLength++;
        }
    }

    public static void FillBufferReSample(int opt)
    {
        /*----resample effect variables----------------------*/
        double ResampleFac=2;
        /*--------------------------------------------------*/
        int i, integer=0, data;
        double u, diff1, diff2;
        int dataP, dataN, dataNN;
        double Frequency=(2.0* Math.PI)/SampleRate;    // set at default frequency

        // A factor of 2 reads input twice as fast, raising pitch by an octave and consuming 4096
        // input samples per block. 0.66 lowers it and consumes about 1352.
        if (opt == 0)
            ResampleFac = 2.0;
        else
            ResampleFac = 0.66;

        if (init == 1)
        {
            PlayedLength=0;
            Sum = 0;
            Odata = 0;
            putptr = 0;
            cPhase = 0;
            init = 0;
        }

        /* Resample with parabolic interpolation */

        for (i = 0; i < OUT_BUFFER_SIZE; i++)
        {
                Sum += ResampleFac;
                integer = (int) Sum;
                u = Sum - integer;
                dataP = Buffer[integer];
                dataN = Buffer[integer + 1];
                dataNN = Buffer[integer + 2];
                diff1 = dataN - dataP;
                diff2 = dataNN - 2 * dataN + dataP;
                // Parabolic interpolation through three neighbours. u = 0 gives dataP and u = 1
                // gives dataN. Buffer must hold index Sum+2.
                pSaveBuffer2[i] = (int) (dataP + u * diff1 + .5 * u * (u - 1) * diff2);
        }

        for (i = 0; i <OUT_BUFFER_SIZE; i++)
        {
            data=pSaveBuffer2[i];
            if (data > 32767) data = 32767;
            if (data < -32768) data = -32768;
            buffer[2*i] =(short)(Volume*data);
            buffer[2*i+1] =(short)(Volume*data);

            putptr++;
            if (putptr >= 20000) putptr = 0;
        }
        // Sum keeps the fractional read position across calls; PlayedLength only mirrors its
        // integer part.
        PlayedLength = (int) integer;        // update offset
    }

    public static void ReSample(double strFac)
    {
        int i, integer;
        double diff1, diff2, u;
        int dataP, dataN, dataNN;
        int reSampledLength;
        int data;

        Sum = 0;
        Odata = 0;
        // Example: RepeatLength 16000 with strFac 0.5 yields 32000 samples. The result must fit
        // resampledBuffer, and the reads go up to repeatBuffer[RepeatLength+2].
        reSampledLength = (int) (RepeatLength / strFac);
        //--------------------------Resampling-------------------------------
        for (i = 0; i < reSampledLength; i++)
        {
            Sum += strFac;
            integer = (int) Sum;
            u = Sum - integer;
            dataP = repeatBuffer[integer];
            dataN = repeatBuffer[integer + 1];
            dataNN = repeatBuffer[integer + 2];
            diff1 = dataN - dataP;
            diff2 = dataNN - 2 * dataN + dataP;
            resampledBuffer[i] = (short) (dataP + u * diff1 + .5 * u * (u - 1) * diff2);
        }

        for (i = 0; i < reSampledLength; i++)
        {
            // One-pole low-pass with unity DC gain, smoothing interpolation steps.
            data = (int) (0.800000 * Odata + 0.2 * resampledBuffer[i]);
            Odata = data;
            resampledBuffer[i] = (short) data;
        }
        RepeatLength = reSampledLength;
    }

    public static boolean Limit(int Freq)
    {
        if (Freq>80 && Freq<500)
            return true;
        else
        {
            return false;
        }
    }


    //---------------------YIN Pitch base-----------------------------------------------

    public static int Yin(int offset)
    {
        int i,j;
        int	Length, DetLength, diff;
        double Sum;
        double Odata;
        int dataPre;
        double Avg;
        int pos=0;
        int wavelength=4;   //period of our input in samples

                        /*1st pass*/
        Length = (int) (SampleRate*2 / 80);
        Sum = 0.0;
        for (i = 0; i < Length; i++)
        {
            dt[i] = Buffer[offset+i];
            Sum += dt[i];
        }
        Avg = Sum / Length;                          // Subtract DC
        for (i = 0; i < Length; i++) dt[i] = (int) (dt[i] - Avg);

        Odata=0; dataPre = 0;
        for (i = 0; i < Length; i++)                // first-order low-pass
        {
            int Data = dt[i];
            // DC gain is 0.02/(1-0.98) = 1, so levels are kept while high frequencies are damped.
            dt[i] = (int) (0.98 * Odata + 0.01*(dataPre + Data));
            Odata = dt[i];
            dataPre = Data;
        }
                        /*2pass*/
        for (j = 0; j < Length/2; j++)  //evaluates r[] for DetLength samples analysis where DetLength =Length/2
        {
            /*1st initialization*/
            r[j] = 0.0;
            DetLength = Length - j;

            /*2nd calculation of r[] (the squared difference function)*/
            for (i = 0; i < DetLength ; i++)
            {
                diff = (int) (dt[i] - dt[i + j]);
                r[j] += diff*diff;    //(diff*diff)
            }

        }

        /*3rd initialization*/
        r[0] = 1.0;
        Sum = 0.0;
        /*partial sum over the range Length for the difference function
                  creates the cumulative mean normalization*/

        for (i = 1; i < Length/2; i++)//partial sum until Length/2
        {

            Sum += r[i];           // Cumulative Mean
            // Sum must take the raw r[i] before r[i] is overwritten; the result is the cumulative
            // mean normalized difference, r[i] divided by the mean of r[1..i].
            r[i] = r[i] * i / Sum;

            // Starting at i = 41 means the smallest accepted lag is 40, so at 16000 Hz this finds
            // pitches up to 400 Hz. r[i-1] must be a local minimum below 0.1. If no lag qualifies,
            // 4 is returned, which Limit rejects.
            if (i>=41 && r[i-1] < r[i] && r[i-1] < r[i-2] && r[i-1]<0.1) //absolute threshold =0.1
            {    //get the position of the first local min, the first min may represent the real f
                pos = i - 1;
                wavelength = (int) pos;
                break;
            }

        }
        return wavelength;
    }

        /* Pitch base: frame-wise overlap by one period, resampled, with tremolo */
            public static void FillBufferPitchBase(int n){
        int i, j;
        int data, FrameSize;
        float frac,ResampleFac;
        FrameSize = OUT_BUFFER_SIZE / 8;


        if (init == 1)
        {
            Odata = Odata2 = Odata3 = 0;
            xOlder = 0;
            xOld = 0;
            Prevlen = 125;
            putptr = 0;
            TremPhase = 0;
            init = 0;
        }

        for (j = 0; j < 8; j++)
        {
            // Eight frames of 256 samples. The last one reads up to PlayedLength+1792+399 through
            // Yin.
            int offset = PlayedLength + j * FrameSize;
            wavelen = Yin(offset);   //returns the current period of the waveform in samples

            // SampleRate/wavelen uses integer division. At 16000 only periods 33..197 pass;
            // otherwise the last accepted period is reused, starting at 125.
            if (Limit(SampleRate / wavelen))
                Prevlen = wavelen;
            else
                wavelen = Prevlen;

            // This step is pi per stretched period, wavelen/ResampleFac. Example: wavelen 100, n 1
            // gives pi/164.1, so one tremolo cycle spans two output periods.
            addTremPhase = (float) (Math.PI/ (wavelen * (FrameSize / (float) (FrameSize - wavelen*n))));

            wavelen=wavelen*n;

            // The frame must be longer than wavelen*n, or frac is zero or negative. Example:
            // wavelen 100 gives frac 156 and ResampleFac 0.609, so output index 255 reads entry
            // 155.
            frac = FrameSize - wavelen;
            ResampleFac = frac / FrameSize;


            for (i = 0; i < FrameSize + 100; i++)
                tempStretchBuff[i] = 0;

            // Crossfade of the frame with itself shifted by one period: the first copy fades out
            // over frac samples while the shifted copy fades in, removing wavelen samples.
            for (i = 0; i < FrameSize-wavelen ; i++)
                tempStretchBuff[i] = (int) (Buffer[offset + i] * (1.0 - i / frac));

            for (i = 0; i < FrameSize - wavelen; i++)
                tempStretchBuff[i] += Buffer[offset + i + wavelen] * (i / frac);

             // Resample the overlapped frame to the full frame size
            for (i = 0; i < FrameSize; i++)
            {
                data = tempStretchBuff[(int) (i * ResampleFac)];

                TremPhase = TremPhase + addTremPhase;
                if (TremPhase >= 2 * 3.141592653589793)
                    TremPhase = (float) (TremPhase - 2 * 3.141592653589793);

                // Gain swings between 0.6 and 1.0.
                data = (int) (data * (0.8f + 0.2* Math.sin(TremPhase)));
                pSaveBuffer2[j * FrameSize + i] = data;
            }
        }

        for (i = 0; i < OUT_BUFFER_SIZE; i++)
        {
            data=pSaveBuffer2[i];
            data=(int) (Volume*data );
            if (data>32767)
            {Clippings++;
                data=32767;}
            if (data<-32768)
            {Clippings++;
                data=-32768;}

            buffer[2*i] =(short)data;
            buffer[2*i+1] =(short)data;

        }
        PlayedLength += OUT_BUFFER_SIZE;
    }

    public static void FillBufferPitchBase2(int n){
        int i, j;
        int data, FrameSize;
        float frac,ResampleFac;
        FrameSize = OUT_BUFFER_SIZE / 8;



        if (init == 1)
        {
            Prevlen = 125;
            Odata = Odata2 = Odata3 = 0;
            xOlder = 0;
            xOld = 0;
            TremPhase = 0;
            putptr = 0;
            init = 0;
        }

        for (j = 0; j < 8; j++)
        {
            int offset = PlayedLength + j * FrameSize;
            wavelen = Yin(offset);   //returns the current period of the waveform in samples

            if (Limit(SampleRate / wavelen))
                Prevlen = wavelen;
            else
                wavelen = Prevlen;

            addTremPhase = (float) (Math.PI/ (wavelen * (FrameSize / (float) (FrameSize + wavelen*n))));

            wavelen=wavelen*n;

            frac = FrameSize - wavelen;
            // The frame grows by one period, so reading faster than 1:1 shrinks it back. Example:
            // wavelen 100 gives 1.39, and index 255 reads entry 355.
            ResampleFac = (float) (wavelen+FrameSize) / (float) (FrameSize);

            for (i = 0; i < FrameSize*2; i++)
                tempStretchBuff[i] = 0;

            for (i = 0; i < FrameSize; i++){
                if(i<wavelen)
                    tempStretchBuff[i] = Buffer[offset + i];
                else
                    tempStretchBuff[i] = (int) (Buffer[offset + i] * (1.0f - (i-wavelen) / frac));
            }

            // The second copy starts one period later. Combined with the fade-out above, the
            // overlap region sums to the input level.
            for (i = 0; i < FrameSize; i++){
                if(i<frac)
                    tempStretchBuff[i+wavelen] += Buffer[offset + i] * (i / frac);
                else
                    tempStretchBuff[i+wavelen] += Buffer[offset + i];
            }

            // Resample the stretched frame back to the frame size
            for (i = 0; i < FrameSize; i++)
            {
                data = tempStretchBuff[(int) (i * ResampleFac)];
                TremPhase = TremPhase + addTremPhase;
                if (TremPhase >= 2 * 3.141592653589793)
                    TremPhase = (float) (TremPhase - 2 * 3.141592653589793);

                data = (int) (data * (0.8f + 0.2* Math.sin(TremPhase)));
                pSaveBuffer2[j * FrameSize + i] = data;
            }
        }


        for (i=0;i<OUT_BUFFER_SIZE; i++)
        {
            data=pSaveBuffer2[i];
            data=(int) (Volume*data );
            if (data>32767)
            {Clippings++;
                data=32767;}
            if (data<-32768)
            {Clippings++;
                data=-32768;}
            buffer[2*i] =(short)data;
            buffer[2*i+1] =(short)data;

        }
        PlayedLength += OUT_BUFFER_SIZE;
    }
}
