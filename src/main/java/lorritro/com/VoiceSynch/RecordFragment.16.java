package lorritro.com.VoiceSynch;
import java.util.Arrays;

/**
 * All state is static and shared by the three effects. Setting init to 1 makes the next call reset
 * its own state. Each call writes OUT_BUFFER_SIZE frames into buffer as interleaved stereo and
 * advances PlayedLength through Buffer.
 */
public class RecordFragment extends BaseFragment {

    static int SampleRate=16000;
    static int PlayedLength=0;
    static float Volume=1.0f;
    static byte init=0;
    static short datanum=512;
    static double CONV_FAC=1.3953066666603753;
    static float [] Cosine = new float[datanum];
    static float [] Sine = new float[datanum];
    static float [] Hamm = new float[datanum];
    static int[] ReOrder=new int[datanum];
    static float VibPhase,mVibPhase;
    static int   ptrVoice;
    static float Freq;
    static float remVoice;
    static float mag,phase;
    static float[] Amp=new float[RecordFragment.datanum3];
    static float[] dat=new float[RecordFragment.datanum3];
    static float[] c2=new float[RecordFragment.datanum3];
    static float[] d2=new float[RecordFragment.datanum3];
    static float[] e2=new float[RecordFragment.datanum3];
    static float[] f2=new float[RecordFragment.datanum3];
    static float[] NewMag=new float[RecordFragment.datanum3*2];
    static float[] NewFreq=new float[RecordFragment.datanum3*2];
    static float[] SumPhase=new float[RecordFragment.datanum3];
    static float AssignedFreq;
    static int index;  //Where in FFT the freq should go
    static byte osamp=8;
    static int OUT_BUFFER_SIZE=2048;
    static float FreqFactor;
    static int offset,CurStep,NewOffset;
    static int stepSize;
    static float phaseStep;
    static double Odata;

    static float real,img,tempR,tempI,phaseR,phaseI;
    static int halfsize,Acur,Astep,fftStep;

    static int Rep=4;
    static short[] buffer = new short[OUT_BUFFER_SIZE*2];

    static short[] Buffer=new short[1200000];

    static int[] pSaveBuffer2 = new int[OUT_BUFFER_SIZE*8];

    static int[] EchoBuffer = new int[40000];
    static int Clippings=0;
    static int putptr,EchoDelay=3000;
    static float cPhase;

     /**
      * Phase-vocoder whisper that stretches time by strFac. It runs Rep*osamp/strFac = 8 frames,
      * 128 samples apart. It reads Buffer up to PlayedLength+896+511, so that index must stay
      * below Buffer.length. It writes 2048 output samples for 1024 input samples.
      */
     public static void FillBufferLongWhisper()
    {
        int  strFac=2, whisperCut=20;

        if (init == 1) {
            for(int i = 0; i < datanum; i++) SumPhase[i]=Cosine[i];
            Odata=0;
            putptr=0;
            init = 0;
        }

        // This overwrites the shared osamp, so afterwards it reads 4. stepSize = 512/4 = 128.
        osamp=4;
        offset=PlayedLength;
        stepSize= datanum/osamp;
        // 2π*128 ≈ 804.2. A random value in [0,1) times this gives a random phase advance per bin.
        phaseStep= (float) ((2 * Math.PI) * stepSize);
        // 8/(4*512) = 1/256 output gain.
        float mult = (float)(8.0f / (osamp * datanum));

        NewOffset=offset;
        CurStep = 0;
        for (int step = 0; step < Rep*osamp/strFac; step++)
        {
            FreqFactor=1.0f;
            FreqFactor*=CONV_FAC;
            NewOffset=offset+CurStep;
            // Windowing on read
            for (int i = 0; i < datanum; i++)
                dat[i] = (float)Buffer[NewOffset+ i] * Hamm[i];

            // Rearrange the array
            for (int i = 0; i < datanum; i++) {
                c2[i] = dat[ReOrder[i]];
                d2[i] = 0;
            }
            // FFT
            for (halfsize = 1; halfsize < datanum; halfsize*= 2)
            {
                Acur= 0;
                Astep = datanum / (halfsize * 2);
                phaseR = 1.0f;
                phaseI=0.0f;
                for (fftStep = 0; fftStep < halfsize; fftStep++) {
                    for (int i = fftStep; i < datanum; i += halfsize * 2) {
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
                    // Walks the twiddle table. For example, halfsize=1 gives Astep=256,
                    // halfsize=256 gives Astep=1. The modulo keeps Acur inside the table.
                    Acur = (Acur + Astep) % datanum;
                    phaseR = Cosine[Acur];
                    // Negative sine selects the forward transform. The inverse at 180 uses +Sine.
                    phaseI = -Sine[Acur];
                }
            }

            // FFT results are available in c2 and d2
            // Get the Magnitude (amplitude)
            for (int i = 0; i < datanum / 2; i++){
                Amp[i] = (float)(2.0 * Math.sqrt(c2[i]*c2[i] + d2[i]*d2[i]));
                 }

            // Re init these arrays
            for (int i = 0; i < datanum; i++) {
                e2[i] = 0;
                f2[i] = 0;
            }
            Arrays.fill(NewFreq, 0);
            Arrays.fill(NewMag, 0);

            // Keep only the bins above the whisper cut, with random frequencies
            for (int k = whisperCut; k < datanum/4; k++) {
                // Remaps bin k to k*FreqFactor, truncated. For example, k=20 gives 27. Targets at
                // 128 or above are dropped.
                index = (short)(k * FreqFactor);
                //Don't go beyond the buffer
                if (index < datanum / 4) {
                    NewMag[index] += Amp[index];
                    NewFreq[index] = (float)Math.random();
                }
            }

            for (int k = 0; k < datanum / 2; k++) {
                mag = NewMag[k];
                AssignedFreq = NewFreq[k];

                phase = SumPhase[k] + AssignedFreq * phaseStep;
                // Removes whole turns. Truncation toward zero keeps the result within (-2π, 2π).
                phase = (float)(phase - (int)(phase * (1 / (2 * Math.PI))) * (2 * Math.PI));  //modulo
                SumPhase[k] = phase;

                e2[k] = (float)(mag * Math.cos(phase));
                f2[k] = (float)(mag * Math.sin(phase));
            }


            // Rearrange the array
            for (int i = 0; i < datanum; i++) {
                c2[i] = e2[ReOrder[i]];
                d2[i] = f2[ReOrder[i]];
            }


            // Inverse FFT
            for (halfsize = 1; halfsize < datanum; halfsize *= 2) {
                Acur = 0;
                Astep = datanum / (halfsize * 2);
                phaseR = 1.0f;
                phaseI = 0.0f;
                for (fftStep = 0; fftStep < halfsize; fftStep++) {
                    for (int i = fftStep; i < datanum; i += halfsize * 2) {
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
                    Acur = (Acur + Astep) % datanum;
                    phaseR = Cosine[Acur];
                    phaseI = Sine[Acur];
                }
            }

            // Multiply by the window function, and overlap the output
            for (int i = 0; i < datanum; i++)
                pSaveBuffer2[i + CurStep* strFac] += strFac * mult * c2[i] * Hamm[i];

            // CurStep is in input samples.
            CurStep += stepSize;
          }

        // Add echo, apply volume and write the output
        for (int i=0 ; i < OUT_BUFFER_SIZE; i++)
        {
            int data = pSaveBuffer2[i];
            EchoBuffer[putptr]=data;
            // The ring length is 20000, not the array length, so EchoDelay must not exceed 20000.
            int delayZ=putptr-EchoDelay; if (delayZ < 0) delayZ+=20000;
            // 80 percent dry, 20 percent delayed signal.
            data = (int)(0.8*data + 0.2*EchoBuffer[delayZ]);
            data= (int)(Volume * data);
            // Clamp to the 16-bit range before the short cast.
            if (data > 32767) // Check for clipping
            {
                Clippings++;
                data = 32767;
            }
            if (data < -32768)
            {
                Clippings++;
                data=-32768;
            }
            //write the output to the track
            buffer[2*i + 1] =(short)data;
            buffer[2*i] =(short)data;
            putptr++; if (putptr >= 20000) putptr=0;
        }
        // Input advances by 2048/2 = 1024 samples.
        PlayedLength += OUT_BUFFER_SIZE/strFac;


        // Shift the overlap tail down, then zero the upper half so the next call adds into a clean
        // area.
        for (int i = 0 ; i < OUT_BUFFER_SIZE; i++) pSaveBuffer2[i]=pSaveBuffer2[i+OUT_BUFFER_SIZE];  // rearrange buffer
        Arrays.fill(pSaveBuffer2, OUT_BUFFER_SIZE, 2* OUT_BUFFER_SIZE, 0);  //Clear the save buffer

    }





    /**
     * Resamples Buffer with a sine-modulated rate. In 20.12 fixed point, 4096 equals one input
     * sample. Mode 0 steps between 0.9 and 1.1 samples. ptrVoice runs independently of
     * PlayedLength, and ptrVoice+2 must stay inside Buffer.
     */
    public static void FillBufferVibrato(int mode)
    {
        if(init==1){
            VibPhase=0;
            mVibPhase=0;
            ptrVoice=PlayedLength;
            remVoice=0;
            init=0;
        }
        float Depth;
        float AddVibPhase;
        int i1;

        if (mode == 0){
            AddVibPhase=(float)(2*Math.PI*5.0/SampleRate); // 5 Hz
            Depth=0.1f;         // 10 percent rate modulation
        }
        else if (mode == 1){
            AddVibPhase=(float)(2*Math.PI*10.0/SampleRate); // 10 Hz
            Depth=0.06f;         // 6 percent rate modulation
        }
        else {
            AddVibPhase=(float)(2*Math.PI*10.0/SampleRate); // 10 Hz
            Depth=0.03f;         // 3 percent rate modulation
        }

        for (i1=0; i1<OUT_BUFFER_SIZE; i1++)
        {
                VibPhase += AddVibPhase; // AddPhase initialized based on Speaker sample rate
                if (VibPhase >= (2 * Math.PI)) VibPhase -= (2 * Math.PI);
                // Basically multiply the default freq (4096) with a sine-wave offset
                Freq=(float)(4096*(1.0 + Depth * Math.sin(VibPhase)));
                remVoice+=Freq;
                // Moves whole samples out of the fractional accumulator.
                while(remVoice>=4096) { remVoice-=4096; ptrVoice++; }
                // Quadratic interpolation between neighbouring samples
                int datap0 = (int) Buffer[ptrVoice];
                int datap1 = (int) Buffer[ptrVoice + 1];
                int datap2 = (int) Buffer[ptrVoice + 2];
                int SlopeTemp = datap1 - datap0;
                int ConvexTemp = datap2 - 2 * datap1 + datap0;
                float u_ = remVoice / (4096);
                // Quadratic interpolation through three samples at fraction u_ in [0,1).
                int tempdata = (int) (datap0 + SlopeTemp * u_ + 0.5 * u_ * (u_ - 1) * ConvexTemp);
                // One-pole low pass with 30 percent new and 70 percent previous. Odata is not
                // reset by this method's init block.
                tempdata = (int) (0.3 * tempdata + 0.7 * Odata);
                Odata = tempdata;
                // Scales by 2/3, then clamps to 16 bits.
                tempdata = Math.min(32767, Math.max((tempdata * 2) / 3, -32768));

                tempdata = (int) (Volume * tempdata);

                //write the output to the track
                buffer[1 + 2 * i1] = (short) tempdata;
                buffer[2 * i1] = (short) tempdata;

        }
        PlayedLength+=OUT_BUFFER_SIZE;
    }

    /**
     * Chorus that averages each sample with a copy whose delay swings 500 ± 150 samples at 1 Hz.
     */
    public static void FillBufferChorus(int mode)
    {
        float Depth1;
        int   delay1,tempdata=0;

        delay1 = 500;
        Depth1 = 0.3f;

        if (init == 1) {
            cPhase = 0.0f;
            putptr = 0;
            init=0;
        }

        double CPhaseR_I = 2.0f*Math.PI/SampleRate;
        int offset = PlayedLength;
              for (int i=0; i<OUT_BUFFER_SIZE; i++) {
                  int data = Buffer[offset + i];
                  cPhase += CPhaseR_I;
                  if(cPhase >= (2*Math.PI))
                      cPhase -= (2 * Math.PI);
                  int tempoffset = (int)(offset + i - delay1 - (delay1 * Depth1 * Math.sin(cPhase)));
                  // Before enough history exists, tempdata keeps its last value, starting at 0.
                  if (tempoffset>=0){
                      tempdata = (int) Buffer[tempoffset];}

                  data = (data + tempdata) / 2;
                  pSaveBuffer2[i] = (short)data;
                                  }

        for (int i = 0 ; i < OUT_BUFFER_SIZE; i++)
        {
            int data = pSaveBuffer2[i];
            EchoBuffer[putptr]=data;
            // Fixed 2000-sample echo at 10 percent, on the same 20000-long ring.
            int delayZ=putptr-2000; if (delayZ < 0) delayZ+=20000;
            data = (int)(0.9*data + 0.1*EchoBuffer[delayZ]);
            data= (int)(Volume * data);
            if (data > 32767) // Check for clipping
            {
                Clippings++;
                data = 32767;
            }
            if (data < -32768)
            {
                Clippings++;
                data=-32768;
            }
            //write the output to the track
            buffer[2*i + 1] =(short)data;
            buffer[2*i] =(short)data;
            putptr++; if (putptr >= 20000) putptr=0;
        }
        PlayedLength+=OUT_BUFFER_SIZE;

    }
}
