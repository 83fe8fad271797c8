package lorritro.com.VoiceSynch;

import java.util.Arrays;

/*
 * Audio buffer state and the routines that pitch shift, stretch, compress and
 * reverberate sample buffers.
 * Limit(int Freq) and Yin(int offset) are declared elsewhere in this class.
 */
public class RecordFragment extends BaseFragment {

    // Buffer parameters
    static int SampleRate = 16000; 					// Audio recording sampling rate
    /**
     * Each FillBuffer routine reads Buffer from here and then advances by OUT_BUFFER_SIZE. Callers
     * must keep PlayedLength + OUT_BUFFER_SIZE within Buffer.
     */
    static int PlayedLength = 0;							// Current position at which data has been played
    
    static int RepeatLengthN = 0;                   // Size of repeatBuffer
    static int RecordLength = 0;							// Actual size of data buffer

    static float Volume = 1.0F;							// Current volume 

    // Counters, temp variables and parameters for filter functions
    // such as reverb, pitch shifter, stretcher etc
    static byte init = 0;

    /**
     * Not final, but the arrays below are sized from it once at class load; changing it later does
     * not resize them.
     */
    static int OUT_BUFFER_SIZE = 2048;


    // The play buffer is twice OUT_BUFFER_SIZE so that it can hold two
    // interleaved channels.
    static short [] buffer          = new short[OUT_BUFFER_SIZE * 2];   // Output play buffer
    /**
     * 1,200,000 samples is 75 s at 16 kHz. Stretch writes about userTempo times RecordLength into
     * repeatBuffer, so at 1.25 the recording must stay under about 960,000 samples.
     */
    static short [] Buffer          = new short[1200000];              // Buffer of input sound samples to be tinkered with
    static short [] repeatBuffer    = new short[1200000];              // Buffer of processed sound samples
    static short [] backupBuffer    = new short[1200000];              // Buffer of recorded sound samples for processing
    /**
     * 16,384 ints; the two-channel pitch routine uses the first 4096.
     */
    static int [] pSaveBuffer2      = new int[OUT_BUFFER_SIZE * 8];     // Temporary buffer for processing
    static int [] tempStretchBuff   = new int[OUT_BUFFER_SIZE * 8];     // Temporary buffer for stretch processing
    static double Odata;                                                // Temporary variables for filters
    static double Odata2;

    
    
    static int offset;                                                  // Temporary variables for filters
    static int xOld;
    static int wavelen; 												// Wavelength 
    static int Prevlen;

    
    static int Otempdata;                                               // Temporary data for filters
    static byte SongNum =  0;                                           // Counter used to vary the number of splits
    static int NoteNum = 0;                                             // Call counter
    static int putptr;                                                  // Pointer to put data in buffer
    /**
     * Shared by Compress and Stretch. At 1.25, Stretch makes audio 1.25 times longer while
     * Compress halves it.
     */
    static float userTempo = 1.25F;
    static int xOlder;
    /**
     * Incremented once per clamped sample, per channel.
     */
    static int Clippings = 0;

    static double Odata3;
    
    public static void FillBufferPitchBaseVar()
    { // Raise the pitch by dropping one period per split and resampling to the split size
        int pData;
        int i, j;
        int currentptr;
        int tempdata;
        int templength;

        int FrameSizeSmall, FrameSizeLarge, FrameSize;

        // Callers set init to 1 to reset state; each routine clears it after resetting. The filter
        // states are shared between routines.
        if (init == (byte) 1)
        {
            Odata = 0.0;
            Odata2 = 0.0;
            Odata3 = 0.0;

            xOlder = 0;
            xOld = 0;
            
            // use previous known good value over the last few frames
            Prevlen = 100;
            
            putptr = 0;
            NoteNum =0;
            SongNum = 0; 
            init = 0;
        }

        NoteNum++;
        // Modulo 1 always leaves NoteNum at 0, so a new split count is chosen on every call.
        NoteNum %=1;
        int numSplits = 1;
        if (NoteNum ==0)
        {
            // Choose the number of splits for this output buffer
            SongNum++; SongNum%= 8;
            // SongNum runs 1..7 then 0. |3·sin(2π·k/3)| truncates to 2 when k is not a multiple of
            // 3 and to 0 when it is, so after ++ and %4 numSplits is 3 or 1 and never 0. The cycle
            // is 3,3,1,3,3,1,3,1.
            numSplits = (int)(3.0 * Math.sin(6.283185307179586 * SongNum / 3.0));
            if (numSplits < 0)
                numSplits = -numSplits;
            numSplits++;
            numSplits %= 4;
        }

        boolean  bResampleFlag;
        
        currentptr = PlayedLength;
        templength = 0;

        float overlapped;  // Number of samples where the frame and its one-period-shifted copy overlap
        float ResampleFac; // Factor by which the overlapped part is resampled
        
        for (j = 0; j < numSplits; j++)
        {
            // Splits always total OUT_BUFFER_SIZE: with 3 splits, 2048/3 = 682 and the first split
            // takes the remainder, 684 + 682 + 682 = 2048.
            FrameSizeSmall = (OUT_BUFFER_SIZE / numSplits);
            FrameSizeLarge = FrameSizeSmall+ (OUT_BUFFER_SIZE % numSplits);

            if (j == 0)
                FrameSize = FrameSizeLarge;
            else
                FrameSize = FrameSizeSmall;

            // get current waveform's fundamental frequency
            wavelen = Yin(currentptr);
            // The division needs Yin to return a nonzero period. When Limit rejects the frequency,
            // the last accepted period (100 after a reset) is reused.
            bResampleFlag = Limit(SampleRate/wavelen); //limited range of fundamental 

            // if waveform is within limit then no issue, 
            if (bResampleFlag)
                Prevlen = wavelen;
                // otherwise use previous waveform's length
            else
                wavelen = Prevlen;

            // Needs wavelen < FrameSize. With FrameSize 682 and wavelen 100, overlapped is 582 and
            // ResampleFac ≈ 0.853, so 582 cross-faded samples are spread over 682 output samples.
            overlapped = FrameSize - wavelen;

            ResampleFac = overlapped/FrameSize;


            for (i = 0; i < wavelen + FrameSize + 100; i++)
            {
                tempStretchBuff[i]=0;
            }
            for (i = 0; i < FrameSize-wavelen; i++) 
            {
                // Cross-fades the frame into a copy of itself one period later; this reads Buffer
                // up to currentptr + FrameSize - 1.
                tempStretchBuff[i] = (int)((float)Buffer[currentptr+ i+wavelen]* i/overlapped
                        + Buffer[currentptr+ i]* (1.0F - (float)i/overlapped));
            }
            for (i = 0; i < FrameSize; i++)
            {
                // i*ResampleFac stays below overlapped, so only cross-faded entries are read.
                pData = tempStretchBuff[(int)(i*ResampleFac)];
                pSaveBuffer2[templength+ i] = pData;
            }

            currentptr += FrameSize;
            templength += FrameSize;
        }


        //  LowDataSmooth and Limit, and multiply by volume
        for (i = 0; i < OUT_BUFFER_SIZE; i++) {
            // One-pole low-pass, y = 0.2x + 0.8y'. Odata carries across calls so consecutive
            // buffers join without a step.
            tempdata = (int)( 0.2 * pSaveBuffer2[i] + 0.8 * Odata);
            Odata = tempdata;
            pSaveBuffer2[i] = tempdata;
        }

        for (i = 0; i < OUT_BUFFER_SIZE; i++) {

            tempdata = pSaveBuffer2[i];
            
            tempdata = (int) (tempdata* Volume);

            if (tempdata > 32767)
            {
            	Clippings++;
                tempdata = 32767;
            }
            if (tempdata < -32768)
            {
            	Clippings++;
                tempdata = -32768;
            }
            
            // The same sample goes to both interleaved channels.
            buffer[i*2+1] = buffer[i*2+0] = (short)tempdata;
            
        }
            
        // The splits consumed exactly OUT_BUFFER_SIZE input samples, so the read position stays in
        // step with the output.
        PlayedLength += OUT_BUFFER_SIZE;
    }

 
    public static void Compress()
    { // Timestretch by merging pairs of periods into one cross-faded period
        int VAR_BUFFER_SIZE =0;
        int i;
        int currentptr;
        float invlen;

        // use previous known good value over the last few frames
        int Prevlen = 100;

        boolean  bResamplingFlag;

        currentptr = 0;

        int FrameSize =0;									// Number of samples taken from the input per cycle

        double strFac = userTempo;
        double FrameFac;
         
        for (i=0;i<RecordLength;i++)
        {
            // Works on a copy, so backupBuffer keeps the recording for later runs.
            Buffer[i] = backupBuffer[i]; 
        }

        while (currentptr < RecordLength)
        {
            // get current waveform's fundamental frequency
            int wavelen = Yin(currentptr);

            bResamplingFlag = Limit(SampleRate/wavelen); //limited range of fundamental 

            if (bResamplingFlag)
                Prevlen = wavelen;
            else
                wavelen = Prevlen;

            invlen = 1.0f/(float)wavelen;

            // For userTempo t between 0.5 and 1, FrameFac = 1/(1-t) and the output is t times the
            // input: 0.75 gives FrameFac 4, so 4 periods become 3. Above 1 the value is negative
            // and the clamp gives 2, halving the length; the default 1.25 does this. Exactly 1
            // makes FrameFac infinite.
            FrameFac = 1.0/(1.0 - strFac);
            FrameFac = Math.max(FrameFac, 2.0);

            FrameSize = (int)((float)wavelen*FrameFac);

            for (i=0; i < wavelen; i++)
            {
                // Two consecutive periods are cross-faded into one. The weights sum to 1, so the
                // result stays within 16-bit range.
                repeatBuffer[VAR_BUFFER_SIZE+i] =
                    (short) (Buffer[currentptr+i]*(1.0 - i*invlen) + Buffer[currentptr+i+wavelen]*i*invlen);
            }
            VAR_BUFFER_SIZE += wavelen;
            currentptr += wavelen*2;

            for (i = 0; i < FrameSize-wavelen*2; i++)
            {
                repeatBuffer[VAR_BUFFER_SIZE+i]
                = Buffer[currentptr+i];
            }
            currentptr += FrameSize-wavelen*2;
            VAR_BUFFER_SIZE += FrameSize-wavelen*2;

        }

        int Odata = 0;
        // Lowpass filter to remove glitches in transition from one frame to the other
        for (i = 0; i < VAR_BUFFER_SIZE; i++) {
            int tempdata = (int) (0.2 * repeatBuffer[i] + 0.8 * Odata);
                Odata = tempdata;
                repeatBuffer[i] = (short)tempdata;
        }

        // Normalise output if required
        int max = 0; 
        for (i = 0; i < VAR_BUFFER_SIZE; i++) {
            int temp = repeatBuffer[i] ;
            if (Math.abs(temp) > max)
                max = Math.abs(temp);
        }
        // Peaks above 32000 are scaled down to 32000; a peak of 32767 scales every sample by about
        // 0.977.
        if (max > 32000)
        {
            float maxFac = 32000.0f/max;
            
            for (i = 0; i < VAR_BUFFER_SIZE; i++) {
                repeatBuffer[i]  =(short) (repeatBuffer[i] * maxFac);
            }
        }       

        // Fade in the start
        for (i = 0; i < OUT_BUFFER_SIZE; i++) {
            // Linear fade from 0 over the first 2048 entries, whatever the output length.
            repeatBuffer[i]=(short)(repeatBuffer[i] * ((float)i/(float)OUT_BUFFER_SIZE));
        }

        // Number of valid samples in repeatBuffer.
        RepeatLengthN = VAR_BUFFER_SIZE;

    }

    public static void Stretch()
    { // Timestretch by repeating cross-faded periods
        int VAR_BUFFER_SIZE =0;
        int i, j;
        int currentptr;
        float invlen;

        int temp;

        // use previous known good value over the last few frames
        int Prevlen = 100;

        boolean  bResamplingFlag;

        currentptr = 0;

        int FrameSize =0;									// Number of samples taken from the input per cycle

        double strFac = userTempo;
        double FrameFac;
         
        for (i=0;i<RecordLength;i++)
        {
            Buffer[i] = backupBuffer[i]; 
        }

        while (currentptr < RecordLength)
        {
            // get current waveform's fundamental frequency
            int wavelen = Yin(currentptr);

            bResamplingFlag = Limit(SampleRate/wavelen); //limited range of fundamental 

            if (bResamplingFlag)
                Prevlen = wavelen;
            else
                wavelen = Prevlen;

            invlen = 1.0f/(float)wavelen;

            int integer = (int)strFac;
            // Each cycle reads FrameSize samples and writes FrameSize + integer·wavelen, so the
            // output is userTempo times the input length. At 1.25, integer is 1 and FrameFac is 4,
            // so 4 input periods become 5. Below 1, integer is 0 and the clamp to 1 leaves the
            // length unchanged. Exactly 1 makes FrameFac infinite.
            FrameFac = (double)(integer)/((double)strFac -1.0);
            FrameFac = Math.max(FrameFac, 1.0);

            FrameSize = (int)((float)wavelen*FrameFac);

            for (i=0; i < wavelen; i++)
            {
                repeatBuffer[VAR_BUFFER_SIZE+i]=
                    Buffer[currentptr+i];
            }
            currentptr += wavelen;
            VAR_BUFFER_SIZE += wavelen;

            for (i=0; i < wavelen; i++)
            {
                // The inserted period starts like the next period and ends like the one just
                // copied, so it joins the copy before it, its own repeats and the copy that
                // follows without a step.
                tempStretchBuff[i] = (int) (Buffer[currentptr+i]*(1.0 - i*invlen) + Buffer[currentptr+i-wavelen]*i*invlen);
            }


            for (j = 0; j < integer; j++)
            {
                for (i=0; i < wavelen; i++)
                {
                    repeatBuffer[VAR_BUFFER_SIZE+i+(wavelen*j)] = (short)tempStretchBuff[i];
                }
            }
            VAR_BUFFER_SIZE += integer*wavelen;

            for (i=0; i < FrameSize-wavelen; i++) {
                repeatBuffer[VAR_BUFFER_SIZE + i] = Buffer[currentptr+i];
            }


            currentptr += FrameSize-wavelen;
            VAR_BUFFER_SIZE += FrameSize-wavelen;

        }

        // Buffer is left all zero; the recording survives only in backupBuffer and the result only
        // in repeatBuffer.
        Arrays.fill(Buffer, (short)0);

        int Odata = 0;
        // Lowpass filter to remove glitches in transition from one frame to the other
        for (i = 0; i < VAR_BUFFER_SIZE; i++) {

            int tempdata = (int) (0.2 * repeatBuffer[i] + 0.8 * Odata);
            Odata = tempdata;
            repeatBuffer[i] = (short)tempdata;

        }

        // Normalise output if required
        int max = 0; 
        for (i = 0; i < VAR_BUFFER_SIZE; i++) {
            temp = repeatBuffer[i] ;
            if (Math.abs(temp) > max)
                max = Math.abs(temp);
        }
        if (max > 32000)
        {
            float maxFac = 32000.0f/max;
            
            for (i = 0; i < VAR_BUFFER_SIZE; i++) {
                repeatBuffer[i]  =(short) (repeatBuffer[i] * maxFac);
            }
        }       

        // Fade in the start
        for (i = 0; i < OUT_BUFFER_SIZE*2; i++) {
            repeatBuffer[i]=(short)(repeatBuffer[i] * ((float)i/(float)(OUT_BUFFER_SIZE*2)));
        }

        RepeatLengthN = VAR_BUFFER_SIZE;

    }

    public static void FillBufferBigHallReverb(){
        // Looping delays which slowly reduce in volume
        if (init == (byte)1)
        {
            Otempdata =0;
            Odata = 0.0;
            Odata2 = 0.0;
            // A reset also restarts reading at the start of Buffer.
            PlayedLength = 0;
            init = 0;
        }
        
        float revflt = 0.995F;
        float dampCoeff = 0.95f;
        float mix = 0.5F;
        
        float tempCoeff;
        
        int i, j;
        int dist, pos;
        
        float echoloc;
        
        int data, tempdata, tempdata2;
        
        int currentptr = PlayedLength;

        for (i = 0; i < OUT_BUFFER_SIZE; i++)
        {
            data =  (int)(0.2* Buffer[currentptr + i] + 0.8* Odata2);
            
            Odata2 = data;

            tempCoeff = 1.0f;
            tempdata = 0;
            
            // Early echoes
            dist = 16000;
            // Early taps lie 17,000, 18,000, 19,000 and 20,000 samples back (about 1.06 to 1.25 s
            // at 16 kHz), with gains from 0.95 down to about 0.81.
            echoloc = 1000.0f;
            for (j = 0; j < 4; j++)
            {
                dist = (int)(dist + echoloc);
                pos = currentptr + i - dist;
                tempCoeff *=0.95f;
                // Taps before the start of Buffer are skipped, so no echo is heard during the
                // first 17,000 samples after position 0.
                if (pos >= 0)
                {
                    tempdata += Buffer[pos]*tempCoeff;
                }        		
            }
            
            // Very slow low-pass, 2% new input. Its state Odata is shared with the pitch routines.
            tempdata =  (int)(0.02* tempdata + 0.98* Odata);
            Odata = tempdata;
        
            // Reverberation tail with shrinking delay steps
            tempdata2 = 0;
            for (j = 0; j < 60; j++)
            {
                // Each step is 2% shorter than the last (980, 960.4, …) and dist is truncated each
                // time. The 60 tail taps reach roughly 54,000 samples back, and tempCoeff falls to
                // about 0.04.
                echoloc = (float)(echoloc * 0.98);
                dist = (int)(dist + echoloc);
                pos = currentptr + i - dist;
                tempCoeff *= dampCoeff;
                if (pos >= 0)
                {
                    tempdata2 += Buffer[pos]*tempCoeff;
                }        		
            }
        
            tempdata2 = (int)((1.0 - revflt) * tempdata2 + Otempdata * revflt);
        
            Otempdata = tempdata2;
            
            pSaveBuffer2[i] = (int)((1.0 - mix) * data + (tempdata + tempdata2) * mix);
            
        }
     

        // Scale buffer and add to play buffer
        for (i = 0; i < OUT_BUFFER_SIZE; i++) {
            tempdata = pSaveBuffer2[i];
            
            tempdata = (int) (3.0F * Volume * tempdata);

            if (tempdata > 32767)
            {
            	Clippings++;
                tempdata = 32767;
            }
            if (tempdata < -32768)
            {
            	Clippings++;
                tempdata = -32768;
            }
          
            // Only the first OUT_BUFFER_SIZE entries are written, one sample each, not
            // interleaved.
            buffer[i] = (short)tempdata;
            
        }

        PlayedLength += OUT_BUFFER_SIZE;
        
    }
    
    public static void FillBufferRoomReverb(){
    // Looping delays which slowly reduce in volume
    if (init == (byte)1)
    {
        Otempdata =0;
        // A reset also restarts reading at the start of Buffer.
        PlayedLength = 0;
        Odata2 = 0.0;
        init = 0;
    }
    
    float revflt = 0.95F;
    float lfac = 0.5F;
    float dampCoeff = 0.8F;
    float mix = 0.5F;
    
    float tempCoeff;
    
    int i, j;
    int dist, pos;
    
    int LoopLength; 
    
    int data, tempdata;
    
    int currentptr = PlayedLength;

    for (i = 0; i < OUT_BUFFER_SIZE; i++)
    {
        data =  (int)(0.2* Buffer[currentptr + i] + 0.8* Odata2);
        
        Odata2 = data;

        tempCoeff = 1.0f;
        tempdata = 0;
        
        LoopLength = 500;
        dist = 0;
        for (j = 0; j < 15; j++)
        {
            // Integer truncation makes the steps 250, 125, 62, 31, 15, 7, 3, 1 and then 0. Taps
            // therefore sit 250 to 494 samples back, and the last seven all read the sample 494
            // back. Gains fall by 0.8 per tap.
            LoopLength = (int)((float)LoopLength * lfac); 
            dist += LoopLength;
            pos = currentptr + i - dist;
            tempCoeff *= dampCoeff;
            if (pos >= 0)
            {
                tempdata += Buffer[pos]*tempCoeff;
            }        		
        }
        
        tempdata = (int)((1.0 - revflt) * tempdata + Otempdata * revflt);
    
        Otempdata = tempdata;
        
        pSaveBuffer2[i] = (int)((1.0 - mix) * data + tempdata * mix);
        
    }
    

    // Scale buffer and add to play buffer
    for (i = 0; i < OUT_BUFFER_SIZE; i++) {
        int temp = pSaveBuffer2[i];
        
        temp = (int) (temp* Volume);

        if (temp > 32767)
        {
        	Clippings++;
            temp = 32767;
        }
        if (temp < -32768)
        {
        	Clippings++;
            temp = -32768;
        }
      
        buffer[i] = (short)temp;
        
    }

    PlayedLength += OUT_BUFFER_SIZE;
    
    }

    
    public static void FillBufferBathRoomReverb(){
        // Looping delays which slowly reduce in volume
        if (init == (byte)1)
        {
            // A reset clears only the tail filter state; PlayedLength is kept.
            Otempdata =0;
            init = 0;
        }
        
        float revflt = 0.99F;
        float lfac = 0.99F;
        float dampCoeff = 0.9F;
        float mix = 0.9F;
        
        float tempCoeff;
        
        int i, j;
        int dist, pos;
        
        int LoopLength; 
        
        int tempdata, tempdata4;
        
        int currentptr = PlayedLength;

        for (i = 0; i < OUT_BUFFER_SIZE; i++)
        {
            tempdata =  Buffer[currentptr + i];
            

            tempCoeff = 1.0f;
            tempdata4 = 0;
            
            LoopLength = 500;
            dist = 0;
            for (j = 0; j < 60; j++)
            {
                // Steps shrink about 1% per tap (495, 490, 485, …), so the first taps are 495 and
                // 985 samples back and 60 taps span roughly 1.4 s. Gains fall by 0.9 per tap.
                LoopLength = (int)((float)LoopLength * lfac); 
                dist += LoopLength;
                pos = currentptr + i - dist;
                tempCoeff *= dampCoeff;
                if (pos >= 0)
                {
                    tempdata4 += Buffer[pos]*tempCoeff;
                }        		
            }
            
            tempdata4 = (int)((1.0 - revflt) * tempdata4 + Otempdata * revflt);
        
            Otempdata = tempdata4;
            
            tempdata = (int)((1.0 - mix) * tempdata + tempdata4 * mix);
            // Doubled here and again by 2.0 below, so the mix reaches the output at 4 × Volume.
            pSaveBuffer2[i] = tempdata * 2;
            
        }
        

        // Scale buffer and add to both channels of the play buffer
        for (i = 0; i < OUT_BUFFER_SIZE; i++) {
            int temp = pSaveBuffer2[i];
            
            temp = (int) (2.0F * Volume * temp);

            if (temp > 32767)
            {
            	Clippings++;
                temp = 32767;
            }
            if (temp < -32768)
            {
            	Clippings++;
                temp = -32768;
            }
            
            buffer[i*2+1] = buffer[i*2] = (short)temp;
            
        }

        PlayedLength += OUT_BUFFER_SIZE;
        
    }

    public static void FillBufferBathRoomReverb2(){
        // Looping delays which slowly reduce in volume
        if (init == (byte)1)
        {
            Otempdata =0;
            init = 0;
        }
        
        float revflt = 0.99F;
        float lfac = 0.99F;
        float dampCoeff = 0.9F;
        float mix = 0.6F;
        
        float tempCoeff;
        
        int i, j;
        int dist, pos;
        
        int LoopLength; 
        
        int tempdata, tempdata4;
        
        int currentptr = PlayedLength;

        for (i = 0; i < OUT_BUFFER_SIZE; i++)
        {
            tempdata =  Buffer[currentptr + i];
            

            tempCoeff = 1.0f;
            tempdata4 = 0;
            
            LoopLength = 500;
            dist = 0;
            // Uses 40 taps and a 0.6 mix; without the extra doubling the overall gain is 2 ×
            // Volume.
            for (j = 0; j < 40; j++)
            {
                LoopLength = (int)((float)LoopLength * lfac); 
                dist += LoopLength;
                pos = currentptr + i - dist;
                tempCoeff *= dampCoeff;
                if (pos >= 0)
                {
                    tempdata4 += Buffer[pos]*tempCoeff;
                }        		
            }
            
            tempdata4 = (int)((1.0 - revflt) * tempdata4 + Otempdata * revflt);
            
            Otempdata = tempdata4;
            
            pSaveBuffer2[i] = (int)((1.0 - mix) * tempdata + tempdata4 * mix);
            
        }
        

        // Scale buffer and add to both channels of the play buffer
        for (i = 0; i < OUT_BUFFER_SIZE; i++) {
            int temp = pSaveBuffer2[i];
            
            temp = (int) (2.0F * Volume * temp);

            if (temp > 32767)
            {
            	Clippings++;
                temp = 32767;
            }
            if (temp < -32768)
            {
            	Clippings++;
                temp = -32768;
            }
            
            buffer[i*2+1] = buffer[i*2] = (short)temp;
            
        }

        PlayedLength += OUT_BUFFER_SIZE;

    }

    
    public static void FillBufferDoublePitch()
    { // Left channel: add one doubled period per frame and resample (pitch up);
      // right channel: drop one doubled period per frame and resample (pitch down)
        int n = 2;
        int i, j;	
        int tempdata;
        int FrameSize = OUT_BUFFER_SIZE / 8;

        if (init == (byte)1)
        {
            Prevlen = 100;
            Odata3 = 0.0;
            Odata2=0.0;
            Odata = 0.0;

            xOlder = 0;
            xOld = 0;
            
            NoteNum =0;
            init = 0;
        }

        float overlapped;  // Number of samples where the frame and its period-shifted copy overlap
        float ResampleFac; // Factor by which the frame is resampled
        float fac;
        
        int currentptr;

        NoteNum++;
        NoteNum %=2;

        for (j = 0; j < 8; j++)
        {

            currentptr = PlayedLength + j*FrameSize;

            // get current waveform's fundamental frequency
            wavelen = Yin(currentptr);
            boolean bResampleFlag = Limit(SampleRate/wavelen); //limited range of fundamental 

            if (bResampleFlag)
            {
                Prevlen = wavelen; 
            }
            else
            {
                wavelen = Prevlen; 
            }

            // The doubled period must stay below 256, so the detected period must be below 128
            // samples (above 125 Hz at 16 kHz); otherwise overlapped is zero or negative.
            wavelen *= n;

            overlapped = FrameSize - wavelen;

            // Period 100 gives wavelen 200, overlapped 56 and ResampleFac 456/256 ≈ 1.78, so 456
            // samples are read into 256.
            ResampleFac = (float)(wavelen + FrameSize)/FrameSize;
            
            // Clears 512 entries. The delayed copy below writes up to index FrameSize + wavelen -
            // 1, which stays inside them only while wavelen < 256.
            for (i = 0; i < FrameSize*2; i++)
            {
                tempStretchBuff[i]=0;
            }
            for (i = 0; i < FrameSize; i++)
            {
                if (i < wavelen)
                {
                    tempStretchBuff[i] = Buffer[currentptr+ i];
                }
                else
                {
                    fac = 1.0f - (float)(i - wavelen)/overlapped;
                    tempStretchBuff[i] = (int)(Buffer[currentptr+ i]*fac);
                }
            	
            }

            for (i = 0; i < FrameSize; i++)
            {
                if (i < overlapped)
                {
                    fac = (float)i/overlapped;
                    tempStretchBuff[i+wavelen] += Buffer[currentptr+ i]*fac;
                }
                else
                {
                    tempStretchBuff[i+wavelen] += Buffer[currentptr+ i];
                }
            	
            }
            
            for (i = 0; i < FrameSize; i++)
            {
                tempdata = tempStretchBuff[(int)(i*ResampleFac)];
                	
                pSaveBuffer2[j*FrameSize + i] = tempdata;
            }

            // Second channel
            currentptr = PlayedLength + j*FrameSize;

            overlapped = FrameSize - wavelen;

            // With overlapped 56, ResampleFac ≈ 0.22, so 56 cross-faded samples are spread over
            // 256.
            ResampleFac = overlapped/FrameSize;

            for (i = 0; i < FrameSize+100; i++)
            {
                tempStretchBuff[i]=0;
            }

            for (i = 0; i < FrameSize-wavelen; i++)
            {
                tempStretchBuff[i] =(int) (Buffer[currentptr+ i]*(1.0 - i/overlapped)); 
            }

            for (i = 0; i < FrameSize-wavelen; i++)
            {
                tempStretchBuff[i] += Buffer[currentptr+ i+wavelen]*(i/overlapped);
            }
            
            for (i = 0; i < FrameSize; i++)
            {
                tempdata = tempStretchBuff[(int)(i*ResampleFac)];
                	
                // The right channel goes to entries 2048 to 4095 of pSaveBuffer2.
                pSaveBuffer2[OUT_BUFFER_SIZE+j*FrameSize + i] = tempdata;
            }
        }

        //  LowDataSmooth and Limit, and multiply by volume
        for (i = 0; i < OUT_BUFFER_SIZE; i++) {
            tempdata = (int)( 0.2 * pSaveBuffer2[i] + 0.8 * Odata);
            Odata = tempdata;
            pSaveBuffer2[i] = tempdata;
        }
        for (i = 0; i < OUT_BUFFER_SIZE; i++) {

            // Separate filter state per channel keeps the channels from bleeding into each other.
            tempdata = (int)( 0.2 * pSaveBuffer2[OUT_BUFFER_SIZE+i] + 0.8 * Odata2);
            Odata2 = tempdata;
            pSaveBuffer2[OUT_BUFFER_SIZE+i] = tempdata;

        }
        // Scale both channels and interleave them into the play buffer
        for (i = 0; i < OUT_BUFFER_SIZE; i++) {

            tempdata = pSaveBuffer2[i];

            tempdata = (int) (tempdata* Volume);

            if (tempdata > 32767)
            {
            	Clippings++;
                tempdata = 32767;
            }
            if (tempdata < -32768)
            {
            	Clippings++;
                tempdata = -32768;
            }
            // Left channel at even indices, right channel at odd.
            buffer[i*2] = (short)tempdata;

            tempdata = pSaveBuffer2[OUT_BUFFER_SIZE+i];

            tempdata = (int) (tempdata* Volume);

            if (tempdata > 32767)
            {
            	Clippings++;
                tempdata = 32767;
            }
            if (tempdata < -32768)
            {
            	Clippings++;
                tempdata = -32768;
            }
            buffer[i*2+1] = (short)tempdata;
        }
           
        PlayedLength += OUT_BUFFER_SIZE;

    }
}
