package lorritro.com.VoiceSynch;
import java.util.Arrays;

// Audio processing routines that run FFT-based pitch and time shaping on the sample buffer.
public class RecordFragment extends BaseFragment {

    static int Acur;
    static float AssignedFreq;
    static int Astep;
    static int CurStep;
    static float FreqFactor;
    static int NewOffset;
    static double Odata;
    static double Sum;
    static float VibPhase;
    static int fftStep;
    static int halfsize;
    static float img;
    static int index;
    static float mag;
    static int offset;
    static float omega;
    static float phase;
    static float phaseDif;
    static float phaseI;
    static float phaseR;
    static float phaseStep;
    static int piNum;
    static int putptr;
    static float real;
    static float sgn;
    static int stepSize;
    static float tempI;
    static float tempR;
    static int SampleRate = 16000;

    static byte init = 0;

    static short datanum0 = 1024/4;
    static short datanum2 = 1024;
    static double CONV_FAC = 1.3953066666603753;
    static float[] Cosine = new float[RecordFragment.datanum];
    static float[] Cosine0 = new float[datanum0];
    static float[] Sine0 = new float[datanum0];
    static float[] Hamm0 = new float[datanum0];
    static int[] ReOrder0 = new int[datanum0];
    static float[] Cosine2 = new float[datanum2];
    static float[] Sine2 = new float[datanum2];
    static float[] Hamm2 = new float[datanum2];
    static int[] ReOrder2 = new int[datanum2];
    static int PlayedLength =0;
    static float Volume =1.0f;

    static float[] Amp = new float[RecordFragment.datanum3];
    static float[] dat = new float[RecordFragment.datanum3];
    static float[] c2 = new float[RecordFragment.datanum3];
    static float[] d2 = new float[RecordFragment.datanum3];
    static float[] e2 = new float[RecordFragment.datanum3];
    static float[] f2 = new float[RecordFragment.datanum3];
    static float[] OrigMag = new float[RecordFragment.datanum3*2];
    static float[] OrigFreq = new float[RecordFragment.datanum3*2];
    static float[] NewMag = new float[RecordFragment.datanum3*2];
    static float[] NewFreq = new float[RecordFragment.datanum3*2];
    static float[] SumPhase = new float[RecordFragment.datanum3];
    static float[] LastPhase = new float[RecordFragment.datanum3];
    static byte osamp = 8;

    static float LeastCount = 1.0f/RecordFragment.datanum;
    static float[] Env = new float[RecordFragment.datanum3*2];

    static int OUT_BUFFER_SIZE = 1024*2;

    static int Rep = 4;

    static short[] buffer = new short[OUT_BUFFER_SIZE*2];
    static short[] Buffer = new short[1200000];

    static int[] pSaveBuffer2 = new int[OUT_BUFFER_SIZE*8];
    static int[] tempStretchBuff = new int[OUT_BUFFER_SIZE*8];

    static short roboparam1 =1000;
    static short roboparam2 =1000;
    static int[] EchoBuffer= new int[20000*2];
    static int Clippings =0;
    static float roboPitchFac = 1;


     public static void FillBufferOldRobo(int type) {
        //Initialisations
        FreqFactor = 1;

        short BinGap = 2;
        // Per-sample vibrato step of 10π/SampleRate. At 16000 Hz one 64-sample hop adds about
        // 0.126 rad, and a full cycle takes 3200 samples.
        float addVibPhase = (float)(31.41592653589793/(float)SampleRate);

        // Callers set init to 1 to restart the phase, vibrato and echo state. It clears itself
        // here.
        if (init == 1) {
            for (int i = 0; i < datanum0; i++) {
                SumPhase[i] = Cosine[i];
            }
            putptr = 0;
            Odata = 0;
            VibPhase = 0;
            init = 0;
        }

        if (type==0){
            roboparam1 = 1000;
            roboparam2 = 1200;
            FreqFactor = 1f;

        }else if(type==1){
            roboparam1 = 750;
            roboparam2 = 750;
            FreqFactor = 2f;
        }

        float Fac1 = roboparam1/(float)1000;
        float Fac2 = roboparam2/(float)1000;

        offset = PlayedLength;
        osamp = 4;
        stepSize = datanum0/osamp;
        phaseStep = (float)(2*Math.PI*stepSize);
        float mult = (float)(4.0/(float)(osamp*datanum0));

        NewOffset = offset;
        CurStep = 0;
        // With type 1, BinGap 2 and roboPitchFac 1, this gives 2*0.5*1*CONV_FAC*3/2 =
        // 1.5*CONV_FAC.
        FreqFactor *= 0.5f*roboPitchFac*CONV_FAC*3/BinGap;
        for (int j = 0; j < Rep * 2 * osamp; j++) {

            // Vibrato phase advances by one hop per frame
            VibPhase += stepSize*addVibPhase;

            if (VibPhase>=(2*Math.PI)) {VibPhase -= (2*Math.PI);}


            // Vibrato swings the pitch factor by ±8% around FreqFactor.
            float freqFactor = (float)(( 1+0.08f*Math.sin(VibPhase) ))*FreqFactor;

            NewOffset = offset + CurStep;

            // Hamming-windowed input frame
            for (int i = 0; i < datanum0; i++) {
                // Frames start at PlayedLength plus a 64-sample hop each (256/4). The 32 frames
                // end with CurStep at 2048, so the input must hold samples up to
                // PlayedLength+1984+255.
                dat[i] = Buffer[NewOffset + i] * Hamm0[i];
            }

            for (int i = 0; i < datanum0; i++) {
                c2[i] = dat[ReOrder0[i]];
                d2[i] = 0;
            }

            // Forward radix-2 FFT
            halfsize = 1;
            while (halfsize < datanum0) {
                Acur = 0;
                // Twiddle index step N/(2*halfsize) walks the cosine/sine tables. The forward
                // transform negates Sine0; the inverse below uses it unsigned.
                Astep = datanum0/(halfsize*2);
                int point2;
                phaseR = 1;
                phaseI = 0;
                for (fftStep=0; fftStep<halfsize; fftStep++) {
                    for (int i=fftStep; i<datanum0; i+=(halfsize*2)) {
                        point2 = halfsize + i;
                        real = c2[point2];
                        img = d2[point2];
                        tempR = phaseR*real - phaseI*img;
                        tempI = phaseR*img + phaseI*real;
                        real = c2[i];
                        img = d2[i];

                        c2[point2]= real - tempR;
                        d2[point2]= img - tempI;

                        c2[i] = real + tempR;
                        d2[i] = img + tempI;
                    }
                    Acur = (Acur + Astep) % (datanum0);
                    phaseR = Cosine0[Acur];
                    phaseI = -Sine0[Acur];
                }

                halfsize *= 2;
            }

           // Only the lower half is kept, doubled to account for the mirrored half.
           for (int i = 0; i < datanum0/2 ; i++) {
                Amp[i] = (float)(2*Math.sqrt(c2[i]*c2[i]+d2[i]*d2[i]));
            }


            // Stretch the spectral envelope, with separate factors for low and high bins
            for (int i = 0; i < datanum0/2; i++) {

                // Bin i takes the amplitude of bin i/Fac. With Fac 1.2, bin 24 reads bin 20, so
                // the envelope moves up. With 0.75, bin 30 reads bin 40, so it moves down. Bins
                // below 12 use Fac1.
                if(i<12) {Env[i] = Amp[(int) (i / Fac1)];}
                else {Env[i] = Amp[(int) (i / Fac2)];}

            }

            for (int i = 0; i < datanum0/2; i++) {
                Amp[i] = Env[i];
            }



            for (int i = 0; i < datanum0; i++) {
                e2[i] = 0;
                f2[i] = 0;
            }

            Arrays.fill(NewFreq, 0);
            Arrays.fill(NewMag, 0);
            // Only even bins from 2 up to 62 are resynthesised. When several k land on one index
            // their magnitudes add, and the last one sets the frequency.
            for (int k = BinGap; k < datanum0/4; k += BinGap) {
                    // Type 0 takes the amplitude already at the target index, while other types
                    // carry the source bin's amplitude to it.
                    if (type==0){
                        index = (short) (k * freqFactor);
                        if (index < datanum0 / 4) {
                            NewMag[index] += Amp[index];
                            NewFreq[index] = k * freqFactor / datanum0;
                        }
                    }else {
                        index = (short) (k * freqFactor);
                        if (index < datanum0 / 4) {
                            NewMag[index] += Amp[k];
                            NewFreq[index] = k * freqFactor / datanum0;
                        }
                    }
            }

            for (int k = 0; k < datanum0/2; k++) {
                mag = NewMag[k];
                AssignedFreq = NewFreq[k];
                // phaseStep times a frequency in cycles per sample is the phase gained over one
                // hop. For k=10 and freqFactor 1: 10/256*2π*64 = 5π.
                phase = (SumPhase[k] + AssignedFreq * phaseStep);
                // 0.159... is 1/(2π). This removes whole turns, leaving phase strictly inside
                // (-2π, 2π).
                phase -= (int)(phase * 0.15915494309189535) * (2*Math.PI);
                SumPhase[k] = phase;
                e2[k] = (float)(mag * Math.cos(phase));
                f2[k] = (float)(mag * Math.sin(phase));
            }

            for (int i = 0; i < datanum0; i++) {
                c2[i] = e2[ReOrder0[i]];
                d2[i] = f2[ReOrder0[i]];
            }

            // Inverse radix-2 FFT
            halfsize = 1;
            while (halfsize < datanum0) {
                Acur = 0;
                Astep = datanum0/(halfsize*2);
                int point2;
                phaseR = 1;
                phaseI = 0;
                for (fftStep=0; fftStep<halfsize; fftStep++) {
                    for (int i=fftStep; i<datanum0; i+=(halfsize*2)) {
                        point2 = halfsize + i;
                        real = c2[point2];
                        img = d2[point2];
                        tempR = phaseR*real - phaseI*img;
                        tempI = phaseR*img + phaseI*real;
                        real = c2[i];
                        img = d2[i];

                        c2[point2]= real - tempR;
                        d2[point2]= img - tempI;

                        c2[i] = real + tempR;
                        d2[i] = img + tempI;
                    }
                    Acur = (Acur + Astep) % (datanum0);
                    phaseR = Cosine0[Acur];
                    phaseI = Sine0[Acur];
                }
                halfsize *= 2;
            }
            for (int i = 0; i < datanum0; i++) {
                // Overlap-add into the accumulator. mult includes the 1/256 the inverse transform
                // leaves out. The last frame writes up to index 2239, inside the half that is
                // shifted down afterwards.
                pSaveBuffer2[CurStep + i] += c2[i] * mult * Hamm0[i];


            }
            CurStep += stepSize;
        }

        for (int i = 0; i < OUT_BUFFER_SIZE; i++) {

            int data = pSaveBuffer2[i];

            //ECHO
            EchoBuffer[putptr] = data;
            // Echo tap lies 2000 samples back in a 20000-sample ring, 125 ms at 16000 Hz, mixed in
            // at 10%.
            int pos = putptr - 2000;
            if (pos<0){pos += 20000;}
            data = (int) (0.9*data + 0.1*EchoBuffer[pos]);

            data = (int) (Volume*data);

            if (data>32767) {
                Clippings++;
                data = 32767;
            }
            if (data<-32768) {
                Clippings++;
                data = -32768;
            }
            // The same sample goes to both interleaved channels, so buffer holds two shorts per
            // output sample.
            buffer[i*2+1] = buffer[i*2] = (short) data;

            putptr++;
            if(putptr >= 20000) {
                putptr = 0;
            }

        }

        PlayedLength+=OUT_BUFFER_SIZE;

        // Copy & Clear

        for (int i = 0; i < OUT_BUFFER_SIZE; i++) {
            // The second half holds tails of frames that overlap the next block. It moves down,
            // and the upper half is cleared for new writes.
            pSaveBuffer2[i] = pSaveBuffer2[OUT_BUFFER_SIZE + i];
        }

        Arrays.fill (pSaveBuffer2, OUT_BUFFER_SIZE, OUT_BUFFER_SIZE*2, 0);

    }

     public static void FillBufferLazy() {
        //Initialisations
        byte IterNo;
        int i;
        LeastCount = (float)1/(float)datanum2;



        if (init == 1) {
            Sum = 0.0;
            putptr = 0;
            init = 0;
        }

        Sum = PlayedLength;
        // Reading input at half rate stretches it to twice the length and lowers pitch an octave.
        // FreqFactor 2 then moves every bin up an octave, so duration changes while pitch is kept.
        double strFac = 0.5;
        FreqFactor = (float)(1/strFac);
        int integer, dataP,dataN, dataNN;
        double u,diff1,diff2;
        // Resample the input with quadratic interpolation
        for (i = 0; i < OUT_BUFFER_SIZE + datanum2; i++) {
            Sum += strFac;
            integer = (int) Sum;
            u = Sum - integer;
            dataP = Buffer[integer];
            dataN= Buffer[integer + 1];
            dataNN= Buffer[integer + 2];
            diff1 = dataN- dataP;
            diff2 = dataNN - 2* dataN+ dataP;
            // Quadratic through three points. With u=0.5 and samples 0, 10, 40: 0 + 5 +
            // 0.5*0.5*(-0.5)*20 = 2.5.
            tempStretchBuff[i] = (int)( dataP+ u*diff1 +0.5*u*(u-1)*diff2);
        }

        osamp = 8;
        omega = (float)((2*Math.PI)/osamp);
        float in_omega = (float)1/omega;
        stepSize = datanum2/osamp;
        phaseStep = (float)(2*Math.PI*stepSize);
        float mult = (float)2/(float)(osamp*datanum2);

        CurStep = 0;
        // Starting one hop negative makes the first frame begin at offset 0.
        int offset = -stepSize;

        for (IterNo = 0; IterNo < Rep * osamp/2; IterNo++) {

            offset += stepSize;

            // Hamming-windowed input frame
            for (i = 0; i < datanum2; i++) {
                dat[i] = tempStretchBuff[offset + i] * Hamm2[i];
            }

            for (i = 0; i < datanum2; i++) {
                c2[i] = dat[ReOrder2[i]];
                d2[i] = 0;
            }

            // Forward radix-2 FFT
            halfsize = 1;
            while (halfsize < datanum2) {
                Acur = 0;
                Astep = datanum2/(halfsize*2);
                int point2;
                phaseR = 1;
                phaseI = 0;
                for (fftStep=0; fftStep<halfsize; fftStep++) {
                    for (i=fftStep; i<datanum2; i+=(halfsize*2)) {
                        point2 = halfsize + i;
                        real = c2[point2];
                        img = d2[point2];
                        tempR = phaseR*real - phaseI*img;
                        tempI = phaseR*img + phaseI*real;
                        real = c2[i];
                        img = d2[i];

                        c2[point2]= real - tempR;
                        d2[point2]= img - tempI;

                        c2[i] = real + tempR;
                        d2[i] = img + tempI;
                    }
                    Acur = (Acur + Astep) % (datanum2);
                    phaseR = Cosine2[Acur];
                    phaseI = -Sine2[Acur];
                }
                halfsize *= 2;
            }

            for (i = 0; i < datanum2; i++) {
                e2[i] = 0;
                f2[i] = 0;
            }

            // Magnitudes and true bin frequencies from the phase differences
            for (i = 1; i < datanum2/2 ; i++) {
                real = c2[i];
                img = d2[i];


                mag = (float)(2*Math.sqrt(real*real+img*img));

                if (img > 0 ) {sgn = 1;} else {sgn = (float)-1;}

                if (img == 0) {phase = 0;}
                else if (real == 0) {phase = (float)(sgn*Math.PI/2);}
                else {phase = (float)Math.atan2(img,real);}

                phaseDif = phase - LastPhase[i];

                LastPhase[i] = phase;
                // Removes the phase advance expected for bin i over one hop (i*2π/8 with osamp 8),
                // leaving only the deviation from the bin centre.
                phaseDif -= (double) i *omega;

                int piNum = (int)(phaseDif/Math.PI);

                // Rounds piNum away from zero to an even count, so subtracting piNum*π wraps
                // phaseDif into about [-π, π]. For example, 4 rad gives piNum 1, then 2, leaving
                // 4-2π ≈ -2.28.
                if (piNum >= 0) {piNum += piNum & 1;}
                else {piNum -= (piNum & 1);}

                phaseDif -= Math.PI*piNum;

                OrigMag[i] = mag;
                // True frequency in cycles per sample: the bin index plus deviation/omega, divided
                // by 1024.
                OrigFreq[i] = (i+phaseDif*in_omega)*LeastCount;

            }

            Arrays.fill(NewMag, 0);
            Arrays.fill(NewFreq, 0);

            for (i = 0; i < datanum2/2; i++) {

                int ii = (int)(i*FreqFactor);

                if ((ii < datanum2/2) && (OrigFreq[i] * FreqFactor < datanum2/2) ) {
                    NewFreq[ii] = OrigFreq[i] * FreqFactor;
                    NewMag[ii] += OrigMag[i];
                }
            }

            //Set Mags and Freqs

            for (i = 0; i <= datanum2/2; i++) {

                mag = NewMag[i];
                AssignedFreq = NewFreq[i];
                phase = (SumPhase[i] + AssignedFreq*phaseStep);



                // Same even-multiple wrap as above, which keeps SumPhase near [-π, π] so float
                // precision does not degrade as phase accumulates.
                int piNum = (int)(phase/Math.PI);

                if (piNum >= 0) {piNum += piNum & 1;}
                else {piNum -= (piNum & 1);}

                phase -= Math.PI*piNum;
                SumPhase[i] = phase;
                e2[i] = (float)(mag * Math.cos(phase));
                f2[i] = (float)(mag * Math.sin(phase));
            }

            // Now FFT to time domain


            for (i = 0; i < datanum2; i++) {
                c2[i] = e2[ReOrder2[i]];
                d2[i] = f2[ReOrder2[i]];
            }


            halfsize = 1;
            while (halfsize < datanum2) {
                Acur = 0;
                Astep = datanum2/(halfsize*2);
                int point2;
                phaseR = 1;
                phaseI = 0;
                for (fftStep=0; fftStep<halfsize; fftStep++) {
                    for (i=fftStep; i<datanum2; i+=(halfsize*2)) {
                        point2 = halfsize + i;
                        real = c2[point2];
                        img = d2[point2];
                        tempR = phaseR*real - phaseI*img;
                        tempI = phaseR*img + phaseI*real;
                        real = c2[i];
                        img = d2[i];

                        c2[point2]= real - tempR;
                        d2[point2]= img - tempI;

                        c2[i] = real + tempR;
                        d2[i] = img + tempI;
                    }
                    Acur = (Acur + Astep) % (datanum2);
                    phaseR = Cosine2[Acur];
                    phaseI = Sine2[Acur];
                }
                halfsize *= 2;
            }


            for (i = 0; i < datanum2; i++) {
                // The last of 16 frames at hop 128 starts at 1920 and writes up to 2943, inside
                // the half shifted down afterwards.
                pSaveBuffer2[CurStep + i] += (int)(c2[i] * Hamm2[i] * mult);
            }
            CurStep += stepSize;

        }



        for (i = 0; i < OUT_BUFFER_SIZE; i++) {

            int data = pSaveBuffer2[i];

            if (data>32767) {data = 32767;}
            if (data<-32768) {data = -32768;}



            buffer[i*2+1] = buffer[i*2] = (short) (data*Volume);

        }


        // Input advances half an output block (1024 samples) per call, matching strFac.
        PlayedLength+=(OUT_BUFFER_SIZE*strFac);

        // Copy & Clear

        for (i = 0; i < OUT_BUFFER_SIZE; i++) {
            pSaveBuffer2[i] = pSaveBuffer2[OUT_BUFFER_SIZE + i];
        }

        Arrays.fill (pSaveBuffer2, OUT_BUFFER_SIZE, OUT_BUFFER_SIZE*2, 0);


    }

}
