package lorritro.com.VoiceSynch;

import java.util.Arrays;

/**
 * All state is static and shared by both fill methods, which overwrite the FFT scratch fields on
 * every frame, so the two must not run concurrently or interleave.
 */
public class RecordFragment extends BaseFragment {

    static int Acur;
    static float AssignedFreq;
    static int Astep;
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
    static int ptrVoice;
    static int putptr;
    static float real;
    static int stepSize;
    static float tempI;
    static float tempR;
    static int PlayedLength = 0;
    static float Volume = 1.0f;
    static byte init = 0;
    static short datanum0 = 256;
    static double CONV_FAC = 1.3953066666603753;
    static float[] Cosine = new float[datanum];
    static float[] Cosine0 = new float[datanum0];
    static float[] Sine0 = new float[datanum0];
    static float[] Hamm0 = new float[datanum0];
    static int[] ReOrder0 = new int[datanum0];
    static float[] Amp = new float[datanum3];
    static float[] dat = new float[datanum3];
    static float[] c2 = new float[datanum3];
    static float[] d2 = new float[datanum3];
    static float[] e2 = new float[datanum3];
    static float[] f2 = new float[datanum3];
    static float[] NewMag = new float[datanum3 * 2];
    static float[] NewFreq = new float[datanum3 * 2];
    static float[] SumPhase = new float[datanum3];
    static short FrameNum = 0;
    static byte osamp = 8;
    static int OUT_BUFFER_SIZE = 2048;
    static int Rep = 4;
    static short[] buffer = new short[OUT_BUFFER_SIZE * 2];
    static short[] Buffer = new short[1200000];
    static int[] pSaveBuffer2 = new int[OUT_BUFFER_SIZE * 8];
    static short FramePerBeat = 64;
    static short FramePerBeatSynth = 80;
    static int NoteNum = 0;
    static float[] Sargam = new float[13];
    static float[] ScaleFreq = new float[36];
    static int[] EchoBuffer = new int[40000];
    static int Clippings = 0;
    static int EchoDelay = 3000;
    static short[] guitar = new short[480000];
    static float guitarFac = 28600.0f / SampleRate;
    static float roboPitchFac = 1.0f;
    static byte duration = 1;


    /*
     * Mixes a plucked guitar sample following the Arabian note pattern with a
     * pitch-shifted (phase vocoder) copy of the recorded voice, then applies
     * echo, smoothing, volume and clipping to fill the stereo output buffer.
     */
    public static void FillBufferArabian() {

        int BinGap = 2;

        float PitchFac;

        float volume = Volume / 10.0f;

        // Setting init to 1 resets the state once. With FrameNum 1 and NoteNum -1, the first frame
        // starts note 0. SumPhase is seeded from the first 256 entries of Cosine.
        if (init == 0x01) {

            for (int i = 0; i < datanum0; i++) {
                SumPhase[i] = Cosine[i];
            }

            Odata = 0.0d;
            putptr = 0;
            NoteNum = -1;
            ptrVoice = 0 ;
            FrameNum = 0x01;

            init = 0x00;
        }


        offset = PlayedLength;


        osamp = 4;
        // 4 / (256 × 4) = 1/256. The inverse FFT below applies no division by its length.
        float amp_comp = 4.0f / (datanum0 * osamp);

        stepSize = datanum0 / osamp;
        phaseStep = (float) (2 * Math.PI * stepSize);

        // VolFac is recomputed on every call, so the 0.9997 per-sample decay spans at most one
        // call: 0.9997^2048 ≈ 0.54.
        float VolFac = Math.max(0.5f,Volume);

        NewOffset = offset;
        CurStep = 0;


        // With BinGap 2 this is 0.5 × 1.3953 × 3 / 2 ≈ 1.0465.
        FreqFactor = (float) (0.5 * CONV_FAC * 3.0 / BinGap);

        // 32 frames (2 × 4 × 4) with a hop of 64 samples give exactly OUT_BUFFER_SIZE = 2048
        // output samples. Changing Rep, osamp or datanum0 breaks that match.
        for (int j = 0; j < 2 * Rep * osamp; j++) {  // Rep = 4

            FrameNum--;

            if (FrameNum == 0) {

                NoteNum++;

                // The pattern has 48 steps, and Arabian and stroke are indexed by NoteNum 0..47.
                NoteNum %= 48 ;

                // alternate notes are played at half volume
                if (NoteNum % 2 == 0) {

                    volume = Volume / 10.0f;

                }else{

                    volume = Volume / 20.0f;

                }

                PitchFac = Sargam[Arabian[NoteNum]] * roboPitchFac;

                if (stroke[NoteNum] ==  0x01){

                    // A stroke restarts the guitar sample from its beginning.
                    ptrVoice = 0 ;
                    VolFac = 1.0f;

                }

                // A note lasts 64 frames of 64 samples, which is 4096 samples.
                FrameNum = FramePerBeat ;

            }else{
                PitchFac = Sargam[Arabian[NoteNum]] * roboPitchFac;
            }


            for (int i = 0; i < stepSize; i++) {

                // Incremented before use, so the first read index is 4 × PitchFac × guitarFac, not
                // 0.
                ptrVoice++;

                int pos;

                VolFac =(float) (VolFac * 0.9997 );

                // The read rate scales with pitch. Reads at or beyond index 400000 are skipped.
                int pos2 = (int)(ptrVoice*4*PitchFac*guitarFac);
                pos = j * stepSize+i ;

                // The output is interleaved stereo. The guitar for sample j × 64 + i goes into the
                // odd slot, which the mix reads back later.
                pos = pos*2 + 1 ;
                buffer[pos] = 0;
                if (pos2 < 400000)buffer[pos] += (short)(VolFac*volume* guitar[pos2] );

                // add the same sample one octave lower
                pos2 /= 2 ;

                if (pos2 < 400000)buffer[pos] += (short)(VolFac*volume* guitar[pos2] );

            }


            NewOffset = offset + CurStep;

            int i;

            for (i = 0; i < datanum0; i++) {

                // This reads Buffer from PlayedLength + CurStep up to 2239 samples past
                // PlayedLength, so the recorded voice must extend that far.
                dat[i] = Buffer[NewOffset + i] * Hamm0[i];
            }

            for (i = 0; i < datanum0; i++) {
                // The in-place butterflies below expect their input permuted through ReOrder0.
                c2[i] = dat[ReOrder0[i]];
                d2[i] = 0.0f;
            }


            // forward FFT
            halfsize = 1;

            while (halfsize < datanum0) {

                Acur = 0;
                Astep = datanum0 / (halfsize * 2);
                phaseR = 1.0f;
                phaseI = 0.0f;

                for (fftStep = 0; fftStep < halfsize; fftStep++) {

                    for (i = fftStep; i < datanum0; i += (halfsize * 2)) {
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

                    Acur += Astep;
                    Acur = Acur % datanum0;
                    phaseR = Cosine0[Acur];
                    // The forward pass negates Sine0 and the inverse pass uses +Sine0; that sign
                    // is the only difference between the two transforms. The modulo keeps Acur
                    // inside the 256-entry tables.
                    phaseI = -Sine0[Acur];
                }
                halfsize *= 2;
            }

            for (int i2 = 0; i2 < datanum0/2; i2++) {
                // Only the lower 128 bins are used and the upper half of e2/f2 stays zero before
                // the inverse transform, whose real part alone is kept. The factor 2 makes up for
                // the dropped mirrored half.
                Amp[i2] =(float)( 2.0 * Math.sqrt(c2[i2] * c2[i2] + d2[i2] * d2[i2]));

            }


            for (int k = 0; k < datanum0; k++) {

                e2[k] = 0;
                f2[k] = 0;
            }

            Arrays.fill(NewFreq, 0.0f);
            Arrays.fill(NewMag, 0.0f);

            // shift the spectrum bins by the pitch factor
            for (int k = BinGap; k < (datanum0 / 4); k += BinGap) {

                index = (short) (k * FreqFactor * PitchFac);

                // Only even source bins below 64 are used. Targets at or above 64 are dropped, and
                // every bin not written here stays silent.
                if (index < datanum0 / 4) {

                    NewMag[index] += Amp[index];

                    NewFreq[index] = k * FreqFactor * PitchFac / datanum0;

                }

            }


            for (int k = 0; k < datanum0/2; k++  ) {

                mag = NewMag[k];
                AssignedFreq = NewFreq[k];
                // AssignedFreq is in cycles per sample, and phaseStep is 2π × 64, so this adds the
                // radians advanced over one hop. For k = 2 and PitchFac = 1: 2 × 1.0465 / 256 ≈
                // 0.00818 cycles, or about 3.29 rad per hop.
                phase = SumPhase[k] + AssignedFreq * phaseStep;

                // wrap the accumulated phase into one turn
                phase = (float) (phase - (int) (phase * (1 / (2 * Math.PI))) * (2 * Math.PI));

                SumPhase[k] = phase;
                e2[k] = (float)(mag * Math.cos(phase));
                f2[k] = (float)(mag * Math.sin(phase));
            }


            for (i = 0; i < datanum0; i++) {
                c2[i] = e2[ReOrder0[i]];
                d2[i] = f2[ReOrder0[i]];
            }


            // inverse FFT
            halfsize = 1;

            while (halfsize < datanum0) {

                Acur = 0;
                Astep = datanum0 / (halfsize * 2);
                phaseR = 1.0f;
                phaseI = 0.0f;

                for (fftStep = 0; fftStep < halfsize; fftStep++) {

                    for (i = fftStep; i < datanum0; i += (halfsize * 2)) {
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

                    Acur += Astep;
                    Acur = Acur % datanum0;
                    phaseR = Cosine0[Acur];
                    phaseI = Sine0[Acur];
                }
                halfsize *= 2;
            }


            // overlap-add into the output accumulator
            for ( i = 0; i < datanum0; i++ ) {

                // Frames overlap by 192 samples. The last frame reaches index 1984 + 255 = 2239,
                // so everything past 2048 is a tail kept for the next call. The compound
                // assignment truncates each float term to int.
                pSaveBuffer2[CurStep+i] += amp_comp * PitchFac * c2[i] * Hamm0[i] ;

            }


            CurStep += stepSize;

        }


        for (int i = 0; i < OUT_BUFFER_SIZE ; i++) {
            // The guitar was written into the odd slots during the frame loop. Each slot is read
            // here before the same slot is overwritten with the mix, and both sources are halved.
            int data  = pSaveBuffer2[i]/2 + buffer[i*2+1]/2;


            EchoBuffer[putptr] = data;


            int j;

            // The echo ring wraps at 20000 although EchoBuffer holds 40000. A single wrap-around
            // add is enough only while EchoDelay ≤ 20000.
            j = putptr - EchoDelay;
            if (j < 0)j += 20000;


            // One-pole smoothing, 30 % new and 70 % previous. A mixed input held at 1000 with a
            // silent echo tap gives 270, 459, 591.
            data = (int)(0.3*(int) (0.9*data + 0.1* EchoBuffer[j]) + 0.7* Odata);


            // Stored before the Volume scaling, so the smoothing state does not depend on Volume.
            Odata = data;


            data *= Volume;

            // The limits are the 16-bit PCM range. Clippings counts every saturated sample.
            if (data > 32767){
                Clippings++;
                data = 32767;
            }

            if (data < -32768){
                Clippings++;
                data = -32768;
            }


            // Both stereo channels receive the same sample.
            buffer[(i * 2 + 1)] = buffer[(i * 2)] = (short) data;


            putptr++;

            if (putptr >= 20000) putptr = 0;

        }


        PlayedLength+=OUT_BUFFER_SIZE;


        // The tail is moved to the front and the old second half cleared. This has to come after
        // the output loop, which reads only the first 2048 entries.
        for (int i = 0; i < OUT_BUFFER_SIZE ; i++) {

            pSaveBuffer2[i] = pSaveBuffer2[OUT_BUFFER_SIZE + i];
        }
        Arrays.fill(pSaveBuffer2, OUT_BUFFER_SIZE, OUT_BUFFER_SIZE*2, 0);

    }


    /*
     * Pitch-shifts the recorded voice (phase vocoder) to follow the user's tune
     * and note durations, then applies echo, smoothing, volume and clipping to
     * fill the stereo output buffer.
     */
    public static void FillBufferYourTune() {

        int BinGap = 2;

        double  PitchFac = 1.0d;

        float volume = Volume / 20.0f;


        if (init == 0x01) {

            for (int i = 0; i < datanum0; i++) {
                SumPhase[i] = Cosine[i];
            }

            Odata = 0.0d;
            putptr = 0 ;
            NoteNum = -1;
            ptrVoice = 0 ;
            FrameNum = 0x01;
            duration = 0x01;

            // Computed only on reset. For example, iTempo 128 gives 180 frames per beat.
            FramePerBeatSynth = (short) (Guitar.iTempo * 180 / 128);

            init = 0x00;
        }


        offset = PlayedLength;


        osamp = 4;
        float amp_comp = 4.0f / (datanum0 * osamp);

        stepSize = datanum0 / osamp;
        phaseStep = (float) (2 * Math.PI * stepSize);


        NewOffset = offset;
        CurStep = 0;


        FreqFactor = (float) (0.5 * CONV_FAC * 3.0 / BinGap);

        for (int j = 0; j < 2 * Rep * osamp; j++) {  // Rep = 4

            FrameNum--;

            if (FrameNum == 0) {

                FrameNum = FramePerBeatSynth ;

                // duration counts the beats left in the current note. A stored Duration of 0 lasts
                // 256 beats, because the byte wraps before it reaches 0 again.
                duration--;

                if (duration == 0){

                    NoteNum++;
                    // Tune and Duration are indexed modulo MaxCells.
                    NoteNum %= MainActivity.MaxCells ;

                    PitchFac = ScaleFreq[MainActivity.Tune[NoteNum]]*roboPitchFac*MainActivity.transposeFacSynth; // playing tune

                    ptrVoice = 0 ;

                    duration = MainActivity.Duration[NoteNum];
                }

            } else {

                PitchFac = ScaleFreq[MainActivity.Tune[NoteNum]]*roboPitchFac*MainActivity.transposeFacSynth; // playing tune

            }


                NewOffset = offset + CurStep;


                for (int i = 0; i < datanum0; i++) {

                    dat[i] = Buffer[NewOffset + i] * Hamm0[i];
                }

                int i ;

                for (i = 0; i < datanum0; i++) {
                    c2[i] = dat[ReOrder0[i]];
                    d2[i] = 0.0f;
                }


                // forward FFT
                halfsize = 1;

                while (halfsize < datanum0) {

                    Acur = 0;
                    Astep = datanum0 / (halfsize * 2);
                    phaseR = 1.0f;
                    phaseI = 0.0f;

                    for (fftStep = 0; fftStep < halfsize; fftStep++) {

                        for (i = fftStep; i < datanum0; i += (halfsize * 2)) {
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

                        Acur += Astep;
                        Acur = Acur % datanum0;
                        phaseR = Cosine0[Acur];
                        phaseI = -Sine0[Acur];
                    }
                    halfsize *= 2;
                }

            for (int i2 = 0; i2 < datanum0/2; i2++) {
                Amp[i2] =(float) ( 2.0 * Math.sqrt(c2[i2] * c2[i2] + d2[i2] * d2[i2]));

            }


            for (int k = 0; k < datanum0; k++) {

                    e2[k] = 0;
                    f2[k] = 0;
                }

                Arrays.fill(NewFreq, 0.0f);
                Arrays.fill(NewMag, 0.0f);

                // shift the spectrum bins by the pitch factor
                for (int k = BinGap; k < (datanum0 / 4); k += BinGap) {

                    index =(short)(k * FreqFactor * PitchFac );

                    if (index < datanum0 / 4) {

                        NewMag[index] += Amp[index];

                        NewFreq[index] = (float)(k * FreqFactor * PitchFac / datanum0);

                    }

                }


                for (int k = 0; k < datanum0/2; k++ ) {

                    mag = NewMag[k];
                    AssignedFreq = NewFreq[k];
                    phase = SumPhase[k] + AssignedFreq * phaseStep;

                    // wrap the accumulated phase into one turn
                    phase = (float) (phase - (int) (phase * (1 / (2 * Math.PI))) * (2 * Math.PI));

                    SumPhase[k] = phase;
                    e2[k] = (float)(mag * Math.cos(phase));
                    f2[k] = (float)(mag * Math.sin(phase));
                }


            for (i = 0; i < datanum0; i++) {
                c2[i] = e2[ReOrder0[i]];
                d2[i] = f2[ReOrder0[i]];
            }


            // inverse FFT
            halfsize = 1;

            while (halfsize < datanum0) {

                Acur = 0;
                Astep = datanum0 / (halfsize * 2);
                phaseR = 1.0f;
                phaseI = 0.0f;

                for (fftStep = 0; fftStep < halfsize; fftStep++) {

                    for (i = fftStep; i < datanum0; i += (halfsize * 2)) {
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

                    Acur += Astep;
                    Acur = Acur % datanum0;
                    phaseR = Cosine0[Acur];
                    phaseI = Sine0[Acur];
                }
                halfsize *= 2;
            }


            // overlap-add into the output accumulator
            for (i = 0; i < datanum0; i++) {

                pSaveBuffer2[CurStep+i] += c2[i] * amp_comp * PitchFac * Hamm0[i];

            }

            CurStep += stepSize;

        }


        for (int i = 0; i < OUT_BUFFER_SIZE ; i++) {
            int data  = pSaveBuffer2[i];


            EchoBuffer[putptr] = data;


            int j;

            j = putptr - EchoDelay;
            if (j < 0)j += 20000;


            // This is the same smoothing as the Arabian mix but with an echo weight of 0.2. There
            // is no guitar layer here, so the voice is not halved.
            data = (int)(0.3*(int) (0.8*data + 0.2* EchoBuffer[j]) + 0.7* Odata);


            Odata = data;


            data *= Volume;

            if (data > 32767){
                Clippings++;
                data = 32767;
            }

            if (data < -32768){
                Clippings++;
                data = -32768;
            }


            buffer[(i * 2 + 1)] = buffer[(i * 2)] = (short) data;


            putptr++;

            if (putptr >= 20000) putptr = 0;

        }


        PlayedLength+=OUT_BUFFER_SIZE;


        for (int i = 0; i < OUT_BUFFER_SIZE ; i++) {

            pSaveBuffer2[i] = pSaveBuffer2[OUT_BUFFER_SIZE + i];
        }
        Arrays.fill(pSaveBuffer2, OUT_BUFFER_SIZE, OUT_BUFFER_SIZE*2, 0);

    }

}
