package lorritro.com.VoiceSynch;

import java.util.Arrays;

/**
 * Pitch-shifting voice effects. Every working value is a shared static field, so calls must not
 * overlap and the two fill methods share the same synthesis state.
 */
public class RecordFragment extends BaseFragment {

    static int Acur;
    static float AssignedFreq;
    static int Astep;
    static int CurOffset;
    static int CurStep;
    static float FreqFactor;
    static int NewOffset;
    static double Odata;
    static int fftStep;
    static int halfsize;
    static float img;
    static int index;
    static float mag;
    static int offset;
    static float phase;
    static float phaseI;
    static float phaseR;
    static float phaseStep;
    static int putptr;
    static float real;
    static int stepSize;
    static float tempI;
    static float tempR;

    static int SampleRate = 16000;

    static int PlayedLength = 0, RecordLength=0;
    static float Volume=1.0f;

    static byte init=0;

    static short datanum0=256;


    static double CONV_FAC = 1.3953066666603753;


    static float[] Cosine = new float[RecordFragment.datanum];    //cos and sin values for efficiency (no need to calculate during the loop)

    static float[] Cosine0 = new float[datanum0];    //cos and sin values for efficiency (no need to calculate during the loop)
    static float[] Sine0 = new float[datanum0];    //cos and sin values for efficiency (no need to calculate during the loop)
    static float[] Hamm0 = new float[datanum0];
    static int[] ReOrder0 = new int[datanum0];
    static float[] Amp = new float[RecordFragment.datanum3];

    static float[] dat = new float[RecordFragment.datanum3];
    static float[] c2 = new float[RecordFragment.datanum3];
    static float[] d2 = new float[RecordFragment.datanum3];
    static float[] e2 = new float[RecordFragment.datanum3];
    static float[] f2 = new float[RecordFragment.datanum3];


    static float[] NewMag = new float[RecordFragment.datanum3*2];
    static float[] NewFreq = new float[RecordFragment.datanum3*2];
    static float[] SumPhase = new float[RecordFragment.datanum3];


    static byte  osamp = 8;
    static int  OUT_BUFFER_SIZE = 2048;

    static int  Rep = 4;
    static short[] buffer = new short[OUT_BUFFER_SIZE*2];
    static short[] Buffer = new short[1200000];

    static int[] pSaveBuffer2 = new int[OUT_BUFFER_SIZE*8];

    static float[] noteFreqs8 = {1.0F, 1.125f, 1.25f, 1.33f, 1.5f, 1.33f, 1.25f, 1.125f};

    static float[] noteFreqs88 = {1.0F, 1.067f, 1.25f, 1.33f, 1.5f, 1.60f, 1.50f, 1.60f};

    static float[] nFreqsArpeggio = new float[128];

    static int NoteNum = 0;
    static int EchoBuffer[] = new int[40000];
    static int Clippings=0;
    static int EchoDelay=3000;

    static float roboPitchFac = 1.0f;

    /**
     * Renders 2048 stereo sample pairs into buffer from Buffer at PlayedLength. Each of 32 frames
     * is 256 samples long, hops by 64 and is resynthesized with a pitch factor chosen by opt.
     */
    public static void FillBufferRoboArpeggio(int opt){

        int i, k;
        short BinGap=2;

        int index;

        double Range;


        // Setting init to 1 resets phase accumulators, smoother state, echo pointer and note
        // counter once. NoteNum starts at -1 so the first arpeggio note read is index 0.
        if(init == 1){
            for (i=0; i < datanum0; i++)
                SumPhase[i] = Cosine[i];
            Odata = 0;
            putptr = 0;
            NoteNum = -1;
            init = 0;
        }

        Range = Math.random();
        // Range is clamped to 0.25..0.5, so the opt 1 pitch factor stays within 0.5..1.5.
        Range = Math.max(0.25f, Math.min(0.5f, Range));
        offset = PlayedLength;

        osamp = 4;

        // Scales the unnormalized inverse transform for 4x overlap: 4/(256*4) = 1/256.
        float mult = 4.0f/(datanum0*osamp);

        stepSize = datanum0 / osamp;          // stride dist to take over buffer
        // 2*pi*64. Multiplied by a frequency in cycles per sample, it gives the phase advance over
        // one hop.
        phaseStep  = (float)(2.0 * Math.PI * (double)stepSize);  // phase stride

        Math.max(0.5f, Volume);

        NewOffset = offset;
        CurStep = 0;

        // (0.5*1.3953*3)/2 ≈ 1.0465, applied to every source bin before PitchFac.
        FreqFactor =  (float)((double)( (.5 * CONV_FAC)*3.0)/(BinGap) );
        FreqFactor *= roboPitchFac;

        float PitchFac;

        // 4*2*4 = 32 frames of 64-sample hops, so CurStep ends at 2048, one output block.
        for (int j=0; j < Rep*2*osamp; j++) {

            if(opt == 0) {              //Arpeggio
                NoteNum++;
                NoteNum %= 128;
                PitchFac = nFreqsArpeggio[NoteNum];
            }
            else if(opt == 1){        //sine window

                // One full sine period per SampleRate samples, so about one second at 16000.
                PitchFac =  (float)(1 + Math.sin(2*Math.PI*(PlayedLength+stepSize*j)/SampleRate)*Range);

            }
            else if(opt == 2){               //from top profile
                // Maps playback position onto an image column. RecordLength must be nonzero, and
                // the column is clamped to the last one.
                index = ((MainActivity.ImageWidth * (PlayedLength + stepSize * j))/ RecordLength);
                index = Math.min(index, MainActivity.ImageWidth-1);
                // A TempPitch of 0 gives a factor of 2 and a TempPitch of ImageHeight gives 0.
                PitchFac = (2.0f*(MainActivity.ImageHeight - MainActivity.TempPitch[index]))/(float)MainActivity.ImageHeight;
            }
            else{      //low freq sine

                // Period of 2*SampleRate samples, with the factor ranging over 0.5..3.5.
                PitchFac =  (float)(2 + 1.5*Math.sin(2*Math.PI*(PlayedLength+stepSize*j)/(SampleRate*2)));

            }


            NewOffset = offset + CurStep;

            for (i=0; i < datanum0; i++) {

                // Not clamped: PlayedLength+2239 must stay below Buffer's 1200000 length.
                dat[i] = Buffer[NewOffset + i] * Hamm0[i];

            }

            for (i = 0; i < datanum0; i++) {
                c2[i] = dat[ReOrder0[i]];
                d2[i] = 0;
            }

            // fft
            for (halfsize = 1; halfsize < datanum0; halfsize *= 2) {       // nBits times

                Acur = 0;
                Astep = datanum0/(2*halfsize);
                phaseR = 1;
                phaseI = 0;

                for (fftStep =0; fftStep< halfsize; fftStep++) {
                    for (i = fftStep; i < datanum0;  i += 2*halfsize ) {   // time consuming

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
                    Acur = (Acur + Astep) % datanum0;
                    phaseR = Cosine0[Acur];
                    // The forward pass uses the negated sine. The inverse pass uses the positive
                    // sine.
                    phaseI = -Sine0[Acur];
                }

            }


            // Only the lower 128 bins are kept, as doubled magnitudes.
            for (i=0; i < datanum0/2; i++)
                Amp[i] = 2*(float)Math.sqrt(c2[i]*c2[i] + d2[i]*d2[i]);


            // All 256 slots are cleared because synthesis fills only the lower 128.
            for (i=0; i < datanum0; i++) {
                e2[i] = 0;
                f2[i] = 0;
            }

            Arrays.fill(NewFreq, 0);
            Arrays.fill(NewMag, 0);

            // accumulate band values into newMag & NewFreq

            // place magnitude at on the same slot where original bin is and modulate freq with PitchFac
            for (k = BinGap; k < datanum0/4; k += BinGap) {     // determine fundamental peaks by scanning fft results
                // Example: k=10, PitchFac 1.5 gives 10*1.0465*1.5 ≈ 15.7, truncated to bin 15.
                // Only targets below 64 are used.
                index = (short)(k*FreqFactor*PitchFac);
                if (index < datanum0/4) {
                    // The magnitude is read from the target bin itself, not from bin k.
                    NewMag[index] += Amp[index];
                    // Stored as cycles per sample. The bin number divided by 256 gives the
                    // frequency of that bin.
                    NewFreq[index] = k*FreqFactor*PitchFac / datanum0;
                }
            }


            for (k=0; k < datanum0/2; k++) {
                mag = NewMag[k];
                AssignedFreq = NewFreq[k];
                phase = SumPhase[k] + AssignedFreq * phaseStep;
                // Strips whole turns, truncating toward zero, so the phase stays within (-2π, 2π)
                // and float precision holds across frames.
                phase -= 2*Math.PI*(int)(phase/(Math.PI * 2));
                SumPhase[k] = phase;

                e2[k] = (float)(mag * Math.cos(phase));
                f2[k] = (float)(mag * Math.sin(phase));

            }


            // inverse fft

            for (i = 0; i < datanum0; i++) {
                c2[i] = e2[ReOrder0[i]];
                d2[i] = f2[ReOrder0[i]];
            }

            for (halfsize = 1; halfsize < datanum0; halfsize *= 2) {       // nBits times

                Acur = 0;
                Astep = datanum0/(2*halfsize);
                phaseR = 1;
                phaseI = 0;

                for (fftStep =0; fftStep< halfsize; fftStep++) {
                    for (i = fftStep; i < datanum0;  i += 2*halfsize ) {   // time consuming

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
                    Acur = (Acur + Astep) % datanum0;
                    phaseR = Cosine0[Acur];
                    phaseI = Sine0[Acur];


                }

            }

            for (i=0; i < datanum0; i++) {
                // Overlap-add. The last frame starts at 1984 and reaches 2239, past this block, so
                // that tail carries into the next call.
                pSaveBuffer2[CurStep+ i] += mult*PitchFac*c2[i]*Hamm0[i];
            }


            CurStep += stepSize;

        }


        for (i=0; i < OUT_BUFFER_SIZE; i++){
            int data = pSaveBuffer2[i];

            EchoBuffer[putptr] = data;

            if(opt > 0) {
                // The echo ring is 20000 samples long. 3000 samples is 0.1875 s at 16000.
                int Slot = putptr - EchoDelay;
                if (Slot < 0)
                    Slot += 20000;
                data = (int) (data + .2f * (EchoBuffer[Slot]));

                // One-pole smoother: 70% of the previous output plus 30% of the new sample.
                data = (int) (.7 * Odata + .3 * (data));
                Odata = data;
            }
            else{
                // Arpeggio echo: 2000 samples back at 0.1 gain, with no smoothing, and Odata is
                // left unchanged.
                int Slot = putptr - 2000;
                if (Slot < 0)
                    Slot += 20000;
                data = (int) (data + .1f * (EchoBuffer[Slot]));

            }

            // The compound assignment truncates the float product back to int before clamping.
            data *= Volume;     //Data is int data!!!!;

            if(data > 32767){
                Clippings++;
                data = 32767;
            }
            if(data < -32768){
                Clippings++;
                data = -32768;
            }

            // The same sample is written to both interleaved channels.
            buffer[2*i+1]= buffer[2*i] = (short)data;

            putptr++;
            if(putptr >= 20000 )
                putptr = 0;
        }


        PlayedLength+=OUT_BUFFER_SIZE;


        // Moves the overlap tail to the front for the next call. The upper half is then zeroed so
        // the next frames add onto silence.
        for (i=0; i < OUT_BUFFER_SIZE; i++)
            pSaveBuffer2[i] = pSaveBuffer2[OUT_BUFFER_SIZE+i];

        Arrays.fill(pSaveBuffer2, OUT_BUFFER_SIZE, OUT_BUFFER_SIZE * 2, 0);


    }



    /**
     * Same analysis and resynthesis, but the pitch steps through an 8-note table. opt 1 uses the
     * second table and reads the recording backwards.
     */
    public static void FillBufferRoboSingerFast(int opt){

        int i, k;
        short BinGap=2;

        int NoteChange;


        if(init == 1){
            for (i=0; i < datanum0; i++)
                SumPhase[i] = Cosine[i];
            Odata = 0;
            putptr = 0;
            NoteNum = -1;
            init = 0;
        }

        offset = PlayedLength;

        osamp = 4;

        float mult = 4.0f/(datanum0*osamp);

        stepSize = datanum0 / osamp;          // stride dist to take over buffer
        phaseStep  = (float)(2.0 * Math.PI * (double)stepSize);  // phase stride

        // 4*4/2 = 8 frames, so the note changes every 512 samples, four notes per call.
        NoteChange = Rep*osamp/2;

        Math.max(0.5f, Volume);

        NewOffset = offset;
        CurStep = 0;

        FreqFactor =  (float)((double)( (.5 * CONV_FAC)*3.0)/(BinGap) );

        float PitchFac;

        for (int j=0; j < Rep*2*osamp; j++) {

            // This is true at j=0, so NoteNum is always advanced before use and stays in 0..7,
            // even after arpeggio left it up to 127.
            if (j % NoteChange == 0) {
                NoteNum++;
                NoteNum %= 8;
            }
            if(opt == 0)
                PitchFac = noteFreqs8[NoteNum]*roboPitchFac;
            else
                PitchFac = noteFreqs88[NoteNum]*roboPitchFac;

            NewOffset = offset + CurStep;

            for (i=0; i < datanum0; i++) {
                CurOffset = NewOffset + i;

                // Reverse read measured from RecordLength. Positions before the start clamp to
                // sample 0.
                if(opt == 1)
                    CurOffset = RecordLength - CurOffset;

                if(CurOffset < 0)
                    CurOffset = 0;

                dat[i] = Buffer[CurOffset] * Hamm0[i];

            }

            for (i = 0; i < datanum0; i++) {
                c2[i] = dat[ReOrder0[i]];
                d2[i] = 0;
            }

            for (halfsize = 1; halfsize < datanum0; halfsize *= 2) {       // nBits times

                Acur = 0;
                Astep = datanum0/(2*halfsize);
                phaseR = 1;
                phaseI = 0;

                for (fftStep =0; fftStep< halfsize; fftStep++) {
                    for (i = fftStep; i < datanum0;  i += 2*halfsize ) {   // time consuming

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
                    Acur = (Acur + Astep) % datanum0;
                    phaseR = Cosine0[Acur];
                    phaseI = -Sine0[Acur];
                }

            }


            for (i=0; i < datanum0/2; i++)
                Amp[i] = 2*(float)Math.sqrt(c2[i]*c2[i] + d2[i]*d2[i]);


            for (i=0; i < datanum0; i++) {
                e2[i] = 0;
                f2[i] = 0;
            }

            Arrays.fill(NewFreq, 0);
            Arrays.fill(NewMag, 0);

            for (k = BinGap; k < datanum0/4; k += BinGap) {     // determine fundamental peaks by scanning fft results
                index = (short)(k*FreqFactor*PitchFac);
                if (index < datanum0/4) {
                    NewMag[index] += Amp[index];
                    NewFreq[index] = k*FreqFactor*PitchFac / datanum0;
                }
            }

            for (k=0; k < datanum0/2; k++) {
                mag = NewMag[k];
                AssignedFreq = NewFreq[k];
                phase = SumPhase[k] + AssignedFreq * phaseStep;
                phase -= 2*Math.PI*(int)(phase/(Math.PI * 2));
                SumPhase[k] = phase;

                e2[k] = (float)(mag * Math.cos(phase));
                f2[k] = (float)(mag * Math.sin(phase));

            }

            for (i = 0; i < datanum0; i++) {
                c2[i] = e2[ReOrder0[i]];
                d2[i] = f2[ReOrder0[i]];
            }

            for (halfsize = 1; halfsize < datanum0; halfsize *= 2) {       // nBits times

                Acur = 0;
                Astep = datanum0/(2*halfsize);
                phaseR = 1;
                phaseI = 0;

                for (fftStep =0; fftStep< halfsize; fftStep++) {
                    for (i = fftStep; i < datanum0;  i += 2*halfsize ) {   // time consuming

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
                    Acur = (Acur + Astep) % datanum0;
                    phaseR = Cosine0[Acur];
                    phaseI = Sine0[Acur];


                }

            }

            for (i=0; i < datanum0; i++) {
                pSaveBuffer2[CurStep + i] += mult*PitchFac*c2[i]*Hamm0[i];
            }

            CurStep += stepSize;

        }


        for (i=0; i < OUT_BUFFER_SIZE; i++){
            int data = pSaveBuffer2[i];

            EchoBuffer[putptr] = data;

            int Slot = putptr - EchoDelay;
            if(Slot < 0)
                Slot += 20000;

            // 80% dry mixed with 20% delayed, then always smoothed.
            data = (int)(.8*data + .2*(EchoBuffer[Slot]));

            data = (int)(.7 * Odata + .3 * (data));

            Odata = data;

            data *= Volume;     //Data is int data!!!!;

            if(data > 32767){
                Clippings++;
                data = 32767;
            }
            if(data < -32768){
                Clippings++;
                data = -32768;
            }

            buffer[2*i+1]= buffer[2*i] = (short)data;

            putptr++;
            if(putptr >= 20000 )
                putptr = 0;
        }


        PlayedLength+=OUT_BUFFER_SIZE;


        for (i=0; i < OUT_BUFFER_SIZE; i++)
            pSaveBuffer2[i] = pSaveBuffer2[OUT_BUFFER_SIZE+i];

        Arrays.fill(pSaveBuffer2, OUT_BUFFER_SIZE, OUT_BUFFER_SIZE*2, 0);

    }

}
