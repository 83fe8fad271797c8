package lorritro.com.VoiceSynch;

public class RecordFragment extends BaseFragment {

    static int SampleRate = 16000;

    static int PlayedLength = 0;
    static int RecordLength = 0;

    static float Volume = 1.0f;

    /**
     * Set to 1 to make the next fill call reset its own state. All effects share these statics, so
     * switching effects needs it.
     */
    static byte init = 0;

    static int OUT_BUFFER_SIZE = 2048;

    static short[] buffer = new short[OUT_BUFFER_SIZE*2];

    /**
     * Buffer holds 1,200,000 samples, 75 s at 16 kHz.
     */
    static short[] Buffer = new short[60*20000];

    static int[] pSaveBuffer2 = new int[OUT_BUFFER_SIZE*4*2];

    static double[] Coeff = new double[3];

    static int ResoFreq = 1500;

    static int[] EchoBuffer = new int[20000*2];

    /**
     * Counts samples saturated to the 16-bit range.
     */
    static int Clippings = 0;

    static float TremPhase;
    static float addTremPhase;

    static byte youngLevel = 3;
    static byte elderlyLevel = 3;


    static int wavelen,putptr;

    static double Odata, Odata2, Odata3, dataPre, dataOld;
    static int xOld, xOlder, Prevlen, offset;

    static int[] tempStretchBuff = new int[OUT_BUFFER_SIZE * 4 * 2];


    //several global variables for effects
    static float stretchFac;
    static float cPhase;
    static float omega;

    static float[] SINE = new float[7000];
    static float[] COSINE = new float[7000];

    void FillBufferGargle(){
        // tremolo (sine amplitude modulation) followed by a short echo

        int i;

        float Freq = (float)8.0;
        float Depth = (float)0.5;

        int data;
        float addPhase;
        float fac1, fac2;

        if (init == 1) {
            TremPhase = 0;
            init = 0;
            putptr = 0;
        }

        //gargle produced by modulating the speech amplitude with a sine wave
        for (i = 0; i < OUT_BUFFER_SIZE; i++){
            addPhase = (float)(2* Math.PI*Freq/SampleRate);
            fac1 = Depth;
            fac2 = 1 - Depth;
            TremPhase += addPhase;
            if (TremPhase >= (2* Math.PI))
                TremPhase -= (2* Math.PI);

            // Gain swings between 0.0 and 1.0 at 8 Hz, since it is 0.5 ± 0.5·sin.
            data = (int)(Buffer[PlayedLength + i]*(fac2 + fac1*Math.sin(TremPhase)));
            pSaveBuffer2[i] = data;
        }

        int PredicDelayInBuffer = 2000;//delay
        double Feedbackfrac = 0.9;//gain of direct signal
        double Emphasisfrac = 0.1;//Gain of echo

        for (i=0;i<OUT_BUFFER_SIZE;i++){

            data = pSaveBuffer2[i];

            // EchoBuffer is used as a 20000-entry ring, and putptr wraps at 20000.
            EchoBuffer[putptr] = data;

            //get predictive echo from ring buffer
            int pos = putptr - PredicDelayInBuffer;
            // A 2000-sample delay is 0.125 s at 16 kHz. The 1600 used by the pitch effects is 0.1
            // s.
            if (pos<0) pos += 20000;

            //mix predictive echo with foward data
            data = (int)(Feedbackfrac * data + Emphasisfrac * EchoBuffer[pos]);

            data = (int)(data*Volume);
            if (data>32767)   {Clippings++;data=32767;  }
            if (data<-32768)  {Clippings++;data=-32768;}

            // Output is interleaved stereo with the same sample on both channels, hence buffer's
            // length of twice OUT_BUFFER_SIZE.
            buffer[i*2 + 1] = (short)data;
            buffer[i*2] = (short)data;

            putptr++;
            if (putptr >= 20000) {
                putptr=0;
            }
        }
        PlayedLength += OUT_BUFFER_SIZE;
    }


    static public void FillBufferResonate(int resoLevel){
        // resonance filter at a low or high frequency followed by a short echo

        int data;

        int pos;

        float gain = (float)1.0;
        //pole radius
        double r = 0.9;

        int i;
        // This shadows the static ResoFreq, so this method ignores it. Resonate uses the static
        // field.
        int ResoFreq;

        if (resoLevel==0){
            ResoFreq=100;

        }
        else {
            ResoFreq=4000;
        }


        if (init == 1) {
            dataPre = 0;
            dataOld = 0;
            putptr = 0;
            init = 0;
        }

        double PhaseFac = 2* Math.PI/SampleRate;
        // Two-pole resonator with pole radius r. Coeff[0] scales the peak near ResoFreq toward
        // gain, and Coeff[2] = r² keeps the poles inside the unit circle.
        Coeff[0] = (gain*(1-r)* Math.sqrt(1+r*r- 2 * r * Math.cos(2* PhaseFac *ResoFreq)));
        Coeff[1] = (2 * r * Math.cos(PhaseFac *ResoFreq));
        Coeff[2] = (r*r);

        int offset = PlayedLength;
        for (i = 0; i < OUT_BUFFER_SIZE; i++){

            data = (int)(Buffer[offset + i]);

            // y[n] = c0·x[n] + c1·y[n-1] − c2·y[n-2]. dataOld and dataPre carry across calls, so
            // only init resets them.
            data = (int)(Coeff[0] * data + Coeff[1] * dataOld - Coeff[2] * dataPre);
            dataPre = dataOld;
            dataOld = data;

            pSaveBuffer2[i] = (int)data;
        }


        int PredicDelayInBuffer = 2000;//delay
        double Feedbackfrac = 0.8;//gain of direct signal
        double Emphasisfrac = 0.2;//Gain of echo

        for (i=0;i<OUT_BUFFER_SIZE;i++){

            data = pSaveBuffer2[i];

            EchoBuffer[putptr] = data;

            //get predictive echo from ring buffer
            pos = putptr - PredicDelayInBuffer;
            if (pos<0) pos += 20000;

            //mix predictive echo with foward data
            data = (int)(Feedbackfrac * data + Emphasisfrac * EchoBuffer[pos]);

            data = (int)(data*Volume);
            if (data>32767)   {Clippings++;data=32767;  }
            if (data<-32768)  {Clippings++;data=-32768;}

            buffer[i*2 + 1] =(short)data;
            buffer[i*2] =(short)data;

            putptr++;
            if (putptr >= 20000)
                putptr = 0;
        }
        PlayedLength += OUT_BUFFER_SIZE;

    }


    public static void Resonate(){

        float gain = (float)1.0;
        //pole radius
        double r = 0.9;
        int i;
        int data;

        int ResoFreq = RecordFragment.ResoFreq;

        // Filters the whole recording in place from a zeroed state, independent of PlayedLength.
        dataPre = 0;
        dataOld = 0;
        putptr = 0;

        double PhaseFac = 2* Math.PI/SampleRate;
        Coeff[0] = (gain*(1-r)* Math.sqrt(1+r*r- 2 * r * Math.cos(2* PhaseFac *ResoFreq)));
        Coeff[1] = (2 * r * Math.cos(PhaseFac *ResoFreq));
        Coeff[2] = (r*r);

        int offset = 0;
        for (i = 0; i < RecordLength; i++){

            data = (int)(Buffer[offset + i]);

            data = (int)(Coeff[0] * data + Coeff[1] * dataOld - Coeff[2] * dataPre);
            dataPre = dataOld;
            dataOld = data;

            Buffer[i] = ((short)data);
        }

    }

    void FillBufferWahWah(){
        // resonance filter whose centre frequency is swept by a sine wave

        float Freq, Range, gain;

        float omega0;
        int i;
        int data;
        double PhaseFac, addPhase;
        double r;//pole radius

        omega0 = (float)3000.0;
        Range = (float)2500.0;
        gain = (float)2.0;

        Freq = 4;
        r = 0.9;

        if (init == 1) {
            dataPre = 0;
            dataOld = 0;
            cPhase = 0;
            init = 0;
        }

        PhaseFac = 2* Math.PI/ SampleRate;
        addPhase = Freq *PhaseFac;

        int offset = PlayedLength;
        for (i = 0; i < OUT_BUFFER_SIZE; i++){

            data = (int)(Buffer[offset + i]);

            cPhase += addPhase;
            if (cPhase >= 2* Math.PI)
                cPhase -= 2* Math.PI;

            // The centre sweeps between 500 and 5500 Hz at 4 Hz. The sign flip keeps omega
            // non-negative if Range ever exceeds omega0.
            float omega = (float)(omega0 + Range * Math.sin(cPhase));
            if (omega < 0)
                omega = -omega;

            // Coefficients are recomputed for every sample because the centre frequency moves.
            Coeff[0] = (gain*(1-r)* Math.sqrt(1+r*r- 2 * r * Math.cos(2* PhaseFac *omega)));
            Coeff[1] = 2 * r * Math.cos(2* PhaseFac *omega);
            Coeff[2] = r*r;

            data = (int)(Coeff[0] * data + Coeff[1] * dataOld - Coeff[2] * dataPre);
            dataPre = dataOld;
            dataOld = data;

            pSaveBuffer2[i] = (int)data;
        }



        for (i=0;i<OUT_BUFFER_SIZE;i++){

            data = (int)(pSaveBuffer2[i]*Volume);

            buffer[i*2 + 1] =(short)data;
            buffer[i*2] =(short)data;
        }

        PlayedLength += OUT_BUFFER_SIZE;
    }

    static public void FillBufferReverse(){
        // plays the recording backwards from its end

        if (init == 1) {
            init = 0;
        }

        int i;
        int data;

        for (i = 0; i < OUT_BUFFER_SIZE; i++)
        {
            // Once PlayedLength passes RecordLength, the output holds Buffer[0].
            int ReverseLength = RecordLength - PlayedLength;
            if (ReverseLength < 0)
                ReverseLength = 0;
            data = (int)Buffer[ReverseLength];
            data = (int)(data*Volume);

            buffer[i*2 + 1] =(short)data;
            buffer[i*2] =(short)data;

            PlayedLength++;
        }
    }



    static public void SineTable(){

        int i;
        // Index i holds the value at i/1000 rad, so 0..6283 covers one full turn within the 7000
        // entries.
        for (i=0;i<6283.185;i++){
            SINE[i]=(float)(Math.sin(i/1000.0));
            COSINE[i]=(float)(Math.cos(i/1000.0));
        }
    }


    static public void FillBufferBattery(int Level){
        // resamples with a gradually changing stretch factor using quadratic interpolation

        int data;
        double facIn;
        double slope;
        int i;
        float u;

        double Sum = 0;
        int integer = 0;
        int dataP, dataN, dataNN;
        double D1, D2;

        // Unlike the other effects, init here also rewinds playback to the start.
        if (init == 1) {
            PlayedLength = 0;
            if (Level==0) stretchFac = (float)1.0;
            else stretchFac = (float)0.5;
            Odata = 0;
            init = 0;
        }

        // Level 0 speeds the read step down over the recording, any other level speeds it up.
        if (Level==0) slope = -1/(double)RecordLength;
        else  slope = 1/(double)RecordLength;

        int offset = PlayedLength;
        for (i=0;i<OUT_BUFFER_SIZE;i++){

            // Sum is the read position in input samples. It restarts at 0 each call, so the first
            // output already lies stretchFac past offset.
            Sum = Sum+ stretchFac;
            integer = (int)(Sum);
            facIn = Sum - integer;

            u = (float)facIn;
            // Quadratic interpolation reads up to offset+integer+2, so Buffer must hold two
            // samples past the last integer position.
            dataP = (int)Buffer[offset + integer];
            dataN = (int)Buffer[offset + integer+1];
            dataNN = (int)Buffer[offset + integer+2];
            D1 = dataN - dataP;
            D2 = dataNN - 2*dataN + dataP;

            // Newton forward-difference interpolation through the samples at integer, integer+1
            // and integer+2, evaluated at fraction u.
            pSaveBuffer2[i]=(int)(dataP + u*D1 + 0.5*u*(u-(float)1.0)*D2);

            // The step drifts by 1/RecordLength per output sample and is clamped to [0.6, 1.0]. A
            // start of 0.5 is used for only one sample. RecordLength 0 gives an infinite slope
            // that the clamp pins.
            stretchFac = (float)(stretchFac + slope);
            if (stretchFac<0.6){
                stretchFac=(float)0.6;
            }
            if (stretchFac>1){
                stretchFac=(float)1.0;
            }

        }

        for (i=0;i<OUT_BUFFER_SIZE;i++){

            data = (int)(pSaveBuffer2[i] * Volume);

            buffer[i*2 + 1] =(short)data;
            buffer[i*2] = (short)data;
        }


        // Advance by the whole input samples consumed. At a steady 1.0 that is 2048, at 0.6 about
        // 1228. The fractional remainder is dropped.
        PlayedLength += integer;
    }

    static public void FillBufferPitchBaseElder(){
        int i;
        int data;
        int FrameSize;

        int templength = 0;


        int divisor = (int)elderlyLevel+1;

        // The frames always sum to OUT_BUFFER_SIZE, and the first one takes the remainder. The
        // default level 3 gives four frames of 512. Level 2 gives 684+682+682.
        int FrameSizeSmall = (int)(OUT_BUFFER_SIZE/divisor);
        int FrameSizeLarge = FrameSizeSmall + OUT_BUFFER_SIZE%divisor;




        if (init == 1) {
            Odata = 0;
            Odata2 = 0;
            Odata3 = 0;
            xOlder = 0;
            xOld = 0;
            Prevlen = 100;
            init = 0;
        }

        int offset = PlayedLength;

        for (int j=0;j<divisor;j++)
        {
            if (j==0) FrameSize = FrameSizeLarge;
            else FrameSize = FrameSizeSmall;

            wavelen = Yin(offset);

            // Integer division, so wavelen must be nonzero here or this throws. An estimate that
            // Limit rejects falls back to the last accepted period, which is 100 samples right
            // after init.
            if (Limit(SampleRate/wavelen)){
                Prevlen = wavelen;
            }
            else
                wavelen = Prevlen;

            //resampling factor: shortened frame length relative to frame size
            float delta= (float)(FrameSize-wavelen)/FrameSize;

            for (i=0;i<(wavelen + FrameSize + 100);i++){
                tempStretchBuff[i] = 0;
            }

            // Crossfade the frame with itself shifted by one period over FrameSize-wavelen
            // samples. This needs wavelen <= FrameSize, otherwise delta turns negative and the
            // read below indexes below zero.
            for (i=0;i<FrameSize-wavelen;i++){
                tempStretchBuff[i] = (int)((float)Buffer[offset + i + wavelen]*i/(FrameSize-wavelen) + Buffer[offset + i] * (1- (float)i/(FrameSize-wavelen)));
            }

            for (i=0;i<FrameSize;i++){

                // Stretch the shorter crossfade back to FrameSize samples to lower the pitch. For
                // example, with FrameSize 512 and wavelen 100, delta is about 0.805 and the last
                // index read is 411, inside the 412 filled samples.
                data =  tempStretchBuff[(int)(i*delta)];
                pSaveBuffer2[templength+i] = (int)data;
            }

            offset += FrameSize;
            templength += FrameSize;
        }



        for (i=0;i<OUT_BUFFER_SIZE;i++){
            // One-pole smoothing: y = 0.2x + 0.8·y_prev. Odata persists between calls so buffer
            // edges stay continuous.
            data = (int)(0.2*pSaveBuffer2[i] + 0.8*Odata);
            Odata = data;
            pSaveBuffer2[i] = (int)data;
        }


        int PredicDelayInBuffer = 1600;//delay
        double Feedbackfrac = 0.9;//gain of direct signal
        double Emphasisfrac = 0.1;//Gain of echo

        for (i=0;i<OUT_BUFFER_SIZE;i++){

            data = pSaveBuffer2[i];

            EchoBuffer[putptr] = data;

            //get predictive echo from ring buffer
            int pos = putptr - PredicDelayInBuffer;
            if (pos<0) pos += 20000;

            //mix predictive echo with foward data
            data = (int)(Feedbackfrac * data + Emphasisfrac * EchoBuffer[pos]);

            // An extra 1.5 gain before the clip, so Clippings rises sooner here.
            data = (int)(1.5*data*Volume);
            if (data>32767)   {Clippings++;data=32767;  }
            if (data<-32768)  {Clippings++;data=-32768;}

            buffer[i*2 + 1] =(short)data;
            buffer[i*2] =(short)data;

            putptr++;
            if (putptr >= 20000)
                putptr = 0;
        }

        PlayedLength += OUT_BUFFER_SIZE;
    }

    static public void FillBufferPitchBaseYounger(){

        int i;
        int data=0;
        int FrameSize;

        int divisor = (int)youngLevel+1;

        int FrameSizeSmall = (int)(OUT_BUFFER_SIZE/divisor);
        int FrameSizeLarge = FrameSizeSmall + OUT_BUFFER_SIZE%divisor;

        int templength = 0;


        if (init == 1) {
            Odata = 0;
            Odata2 = 0;
            Odata3 = 0;
            xOlder = 0;
            xOld = 0;
            Prevlen = 100;
            init = 0;
        }

        int offset = PlayedLength;

        for (int j=0;j<divisor;j++)
        {
            if (j==0) FrameSize = FrameSizeLarge;
            else FrameSize = FrameSizeSmall;

            wavelen = Yin(offset);

            if (Limit(SampleRate/wavelen)){
                Prevlen = wavelen;
            }
            else
                wavelen = Prevlen;

            //resampling factor: lengthened frame length relative to frame size
            float delta= (float)(wavelen + FrameSize)/FrameSize;

            for (i=0;i<(wavelen*4 + FrameSize + 100);i++){
                tempStretchBuff[i] = 0;
            }

            for (i=0;i<wavelen;i++){
                tempStretchBuff[i] = Buffer[offset + i];
            }

            for (i=0;i<(FrameSize-wavelen);i++){
                tempStretchBuff[wavelen + i] = (int)((float)Buffer[offset + i]*i/(FrameSize-wavelen) + Buffer[offset + i + wavelen] * (1- (float)i/(FrameSize-wavelen)));
            }

            // Append one extra period taken from before the frame end, so the squeezed read always
            // has data up to wavelen+FrameSize.
            for (i=FrameSize;i<(wavelen+FrameSize);i++){
                tempStretchBuff[i] = ((int)Buffer[offset + i -wavelen]);
            }

            for (i=0;i<FrameSize;i++){

                // delta > 1 squeezes wavelen+FrameSize samples into FrameSize to raise the pitch.
                // With 512 and 100, delta is about 1.195 and the last index is 610, below 612.
                data =  tempStretchBuff[(int)(i*delta)];
                pSaveBuffer2[templength+i] = (int)data;
            }

            offset += FrameSize;
            templength += FrameSize;
        }



        for (i=0;i<OUT_BUFFER_SIZE;i++){
            data = (int)(0.2*pSaveBuffer2[i] + 0.8*Odata);
            Odata = data;
            pSaveBuffer2[i] = (int)data;
        }

        int PredicDelayInBuffer = 1600;//delay
        double Feedbackfrac = 0.9;//gain of direct signal
        double Emphasisfrac = 0.1;//Gain of echo

        for (i=0;i<OUT_BUFFER_SIZE;i++){

            data = pSaveBuffer2[i];

            EchoBuffer[putptr] = data;

            //get predictive echo from ring buffer
            int pos = putptr - PredicDelayInBuffer;
            if (pos<0) pos += 20000;

            //mix predictive echo with foward data
            data = (int)(Feedbackfrac * data + Emphasisfrac * EchoBuffer[pos]);

            data = (int)(1.5*data*Volume);
            if (data>32767)   {Clippings++;data=32767;  }
            if (data<-32768)  {Clippings++;data=-32768;}

            buffer[i*2 + 1] =(short)data;
            buffer[i*2] =(short)data;

            putptr++;
            if (putptr >= 20000)
                putptr = 0;
        }

        PlayedLength += OUT_BUFFER_SIZE;
    }

    static public void FillBufferPitchBaseSlower(){
        int i;
        int data;
        int FrameSize;

        int divisor = 8;

        int FrameSizeSmall = (int)(OUT_BUFFER_SIZE/divisor);
        int FrameSizeLarge = FrameSizeSmall + OUT_BUFFER_SIZE%divisor;

        int templength = 0, templength2 = 0;


        if (init == 1) {
            Odata = 0;
            Odata2 = 0;
            Odata3 = 0;
            xOlder = 0;
            xOld = 0;
            Prevlen = 100;
            putptr = 0;
            init = 0;
        }


        for (int j=0;j<divisor;j++)
        {
            if (j==0) FrameSize = FrameSizeLarge;
            else FrameSize = FrameSizeSmall;

            int offset = PlayedLength + templength;
            wavelen = Yin(offset);

            if (Limit(SampleRate/wavelen)){
                Prevlen = wavelen;
            }
            else
                wavelen = Prevlen;

            for (i=0;i<(wavelen*2+FrameSize+100);i++){
                tempStretchBuff[i] = 0;
            }

            for (i=0;i<wavelen;i++){
                tempStretchBuff[i] = Buffer[offset + i];
            }

            for (i=0;i<FrameSize-wavelen;i++){
                tempStretchBuff[wavelen + i] = (int)((float)Buffer[offset + i]*i/(FrameSize-wavelen) + Buffer[offset + i + wavelen] * (1- (float)i/(FrameSize-wavelen)));
            }

            for (i=0;i<FrameSize;i++){

                data =  tempStretchBuff[i];
                pSaveBuffer2[templength2+i] = (int)data;
            }

            // Each frame writes FrameSize samples but consumes only FrameSize-wavelen. With 256
            // and 100 that is 156 per frame, 1248 per call, so playback slows without changing
            // pitch.
            templength += FrameSize - wavelen;
            templength2 += FrameSize;
        }

        for (i=0;i<OUT_BUFFER_SIZE;i++){
            data = (int)(0.2*pSaveBuffer2[i] + 0.8*Odata);
            Odata = data;
            pSaveBuffer2[i] = (int)data;
        }

        for (i=0;i<OUT_BUFFER_SIZE;i++){

            data = pSaveBuffer2[i];

            data = (int)(data*Volume);
            if (data>32767)   {Clippings++;data=32767;  }
            if (data<-32768)  {Clippings++;data=-32768;}

            buffer[i*2 + 1] =(short)data;
            buffer[i*2] =(short)data;
        }

        PlayedLength += templength;
    }

    static public void FillBufferPitchBaseFaster(){
        int i;
        int data;
        int FrameSize;

        int divisor = 8;

        int FrameSizeSmall = (int)(OUT_BUFFER_SIZE/divisor);
        int FrameSizeLarge = FrameSizeSmall + OUT_BUFFER_SIZE%divisor;

        int templength = 0, templength2 = 0;



        if (init == 1) {
            Odata = 0;
            Odata2 = 0;
            Odata3 = 0;
            xOlder = 0;
            xOld = 0;
            Prevlen = 100;
            putptr = 0;
            init = 0;

        }


        for (int j=0;j<divisor;j++)
        {
            if (j==0) FrameSize = FrameSizeLarge;
            else FrameSize = FrameSizeSmall;


            int offset = PlayedLength + templength;
            wavelen = Yin(offset);

            if (Limit(SampleRate/wavelen)){
                Prevlen = wavelen;
            }
            else
                wavelen = Prevlen;

            for (i=0;i<(wavelen*2+FrameSize+100);i++){
                tempStretchBuff[i] = 0;
            }

            for (i=0;i<FrameSize;i++){
                tempStretchBuff[i] = (int)((float)Buffer[offset + i + wavelen]*i/FrameSize + Buffer[offset + i] * (1- (float)i/FrameSize));
            }

            for (i=0;i<FrameSize;i++){

                data =  tempStretchBuff[i];
                pSaveBuffer2[templength2+i] = (int)data;
            }

            // Each frame consumes wavelen+FrameSize but writes FrameSize. With 256 and 100 that is
            // 2848 input samples per call for 2048 out.
            templength += wavelen + FrameSize;
            templength2 += FrameSize;
        }

        for (i=0;i<OUT_BUFFER_SIZE;i++){
            data = (int)(0.2*pSaveBuffer2[i] + 0.8*Odata);
            Odata = data;
            pSaveBuffer2[i] = (int)data;
        }

        for (i=0;i<OUT_BUFFER_SIZE;i++){

            data = pSaveBuffer2[i];

            data = (int)(data*Volume);
            if (data>32767)   {Clippings++;data=32767;  }
            if (data<-32768)  {Clippings++;data=-32768;}

            buffer[i*2 + 1] =(short)data;
            buffer[i*2] =(short)data;
        }

        PlayedLength += templength;
    }
}
