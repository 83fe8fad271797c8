package lorritro.com.VoiceSynch;
import java.util.Arrays;

/**
 * All processing state is static and shared by both fill methods: phases, overlap buffer, echo
 * ring and pointers. Only one may run at a time. Setting init to 1 resets the phases and the echo
 * pointer.
 */
public class RecordFragment extends BaseFragment {
    static int PlayedLength = 0,RecordLength = 0;

    static float Volume = 1;

    static byte init = 0;

    static short datanum0 = 256;
    static double CONV_FAC = 1.3953066666603753;
    static float [] Cosine = new float [RecordFragment.datanum];
    static float [] Cosine0 = new float [datanum0],Sine0 = new float [datanum0], Hamm0 = new float [datanum0];
    static int [] ReOrder0 = new int [datanum0];

    static int offset,NewOffset,CurStep;
    static float FreqFactor;
    static float AssignedFreq;

    static float [] Amp = new float [RecordFragment.datanum3];


    /*Used in fft*/
    static int index,halfsize,Acur,Astep,putptr,fftStep;
    static float tempR,tempI,real,img,phaseR,phaseI,mag;
    static byte osamp = 8;// used for oversampling
    static int stepSize; //can be changed
    static float phaseStep;
    static float phase;
    static float [] dat = new float [RecordFragment.datanum3],c2 = new float [RecordFragment.datanum3],d2 = new float [RecordFragment.datanum3],e2 = new float [RecordFragment.datanum3],f2 = new float [RecordFragment.datanum3]; //Real and Imaginary values
    static float [] NewMag = new float [RecordFragment.datanum3*2],NewFreq = new float [RecordFragment.datanum3*2],SumPhase = new float [RecordFragment.datanum3]; //To hold the new spectrum data
    static int Rep = 4;  //Number of incrementally windowed buffers to make up the new frame, can be any integer number


    /*RoboSin function*/
    static int OUT_BUFFER_SIZE = 2048;
    static short [] buffer = new short [OUT_BUFFER_SIZE * 2];
    static short [] Buffer = new short [1200000];

    /*Robo Sine*/
    static int [] pSaveBuffer2 = new int [OUT_BUFFER_SIZE*8];
    static float [] noteFreqs={1,1.25f,1.5f,1.25f,1.067f,1,1.067f,1.25f};
    static float [] noteFreqs2={1,1.067f,1.25f,1.33f,1.5F,1.33f,1.25f,1.067f};
    static byte SongNum=0;
    static int NoteNum=0,oldNoteNum=0;
    static int [] EchoBuffer = new int [40000];
    static int Clippings=0;

    static float roboPitchFac = 1.0f;

    static int EchoDelay = 3000;

    static double Odata;
    static int ptrVoice;
    static int decayLength;


    /**
     * For guitar sound synthesizer
     */
    static short [] guitar = new short [480000];
    static float guitarFac = 28600f/RecordFragment.SampleRate; //guitar array has sampling rate of 28600Hz.

    //for robo only synth
    static float alertRoboPitchFac=1.0f;


    public static void FillBufferWithInstrument()
    {

        int i, j, k;
        float mult;
        float PitchFac=1;
        short BinGap = 2; //used to manipulate pitch
        // The guitar level is a fifteenth of the voice volume.
        float volume=Volume/15;

        if (init==1)
        {

            for(i=0; i<datanum0;i++) SumPhase[i]=Cosine[i];
            // Each reset moves on to the next of the 8 songs.
            SongNum ++;
            SongNum%=8;
            Odata=0;
            putptr=0;
            NoteNum=0; oldNoteNum=-1;

            // This is three quarters of one note, since a note lasts RecordLength/8 samples.
            decayLength = (int) (0.75 * RecordLength/8.0);

            ptrVoice=0;

            init = 0;

        }

        offset = PlayedLength; //the global offset pointer
        /* the total offset in Buffer, from which dat is taken */
        osamp = 4;
        // With datanum0 256 and osamp 4 this is 1/256. Each sample is covered by four overlapping
        // windowed frames.
        mult = 4f/(datanum0*osamp);//So that the output does not get louder
        stepSize = datanum0/osamp;
        phaseStep = (float) (2 * Math.PI * stepSize);
        NewOffset = offset;
        CurStep =0;
        // With BinGap 2 this is 0.5*1.3953*3/2 ≈ 1.0465.
        FreqFactor= (float) (0.5 * CONV_FAC * 3.0/(double)BinGap);
        // 32 frames of 64 samples each move CurStep through exactly 2048 = OUT_BUFFER_SIZE. The
        // last frame writes up to index 1984+255 = 2239, and that tail carries over into the next
        // call.
        for (j=0;j<(Rep*2*osamp);j++) //To allow steady pitch shift to avoid pops
        {
            ///////pitch Song
            NoteNum = (int) (8.0*PlayedLength/RecordLength);
            NoteNum = NoteNum % 8;
            // A new note restarts the guitar sample from its beginning.
            if (NoteNum!=oldNoteNum)
            {
                ptrVoice=0;
                oldNoteNum=NoteNum;
            }
            switch (SongNum)
            {
                case 0: PitchFac = noteFreqs[NoteNum]; break;
                case 1: PitchFac = noteFreqs2[NoteNum]; break;
                case 2: PitchFac = noteFreqs[NoteNum]; break;
                case 3: PitchFac = noteFreqs2[NoteNum]; break;
                // Songs 4 to 7 walk the same note tables in reverse order.
                case 4: PitchFac = noteFreqs[7-NoteNum]; break;
                case 5: PitchFac = noteFreqs2[7-NoteNum]; break;
                case 6: PitchFac = noteFreqs[7-NoteNum]; break;
                case 7: PitchFac = noteFreqs2[7-NoteNum]; break;
            }
            PitchFac *= 0.75f*roboPitchFac;

            NewOffset = offset+CurStep;



            // This reads Buffer up to PlayedLength+2239, so the caller must keep PlayedLength at
            // least that far below Buffer's length.
            for(i=0; i<datanum0; i++) //real save window
            {dat[i] = (float) (Buffer[NewOffset+i]*Hamm0[i]);}
            // The butterflies below work in place on input already permuted by ReOrder0. The
            // imaginary part starts at zero.
            for(i=0; i<datanum0; i++) {c2[i]=dat[ReOrder0[i]]; d2[i]=0;} //real

            halfsize = 1;
            while (halfsize<datanum0) //Radix 2 FFT
            {
                Acur = 0;
                // This is the stride into the 256-entry twiddle tables. For example, halfsize 1
                // gives 128 and halfsize 64 gives 2.
                Astep = datanum0/(halfsize*2);
                phaseR = 1;
                phaseI =0;
                for (fftStep=0; fftStep<halfsize; fftStep++)
                {
                    for (i=fftStep;i<datanum0;i+=(halfsize*2))
                    {
                        real= c2[halfsize+i];
                        img= (float)d2[halfsize+i];
                        tempR = real*phaseR-img*phaseI;
                        tempI = img*phaseR+real*phaseI;
                        real = c2[i]; img = (float)d2[i];
                        c2[halfsize+i]=real-tempR;
                        d2[halfsize+i]=img-tempI;
                        c2[i]=real+tempR;
                        d2[i]=img+tempI;

                    }
                    Acur = (Acur+Astep)%datanum0;
                    phaseR = Cosine0[Acur];
                    // A negative sine makes this the forward transform. The second transform below
                    // uses a positive sine.
                    phaseI= -Sine0[Acur];
                }
                halfsize*=2;
            }

            // Only the lower half of the spectrum is kept, since the input is real.
            for(i=0;i<datanum0/2;i++) {Amp[i]= (float)(2*Math.sqrt(c2[i]*c2[i]+d2[i]*d2[i]));} //Physical Mag is two times that of computed

            for (i=0;i<datanum0;i++) {e2[i]=0; f2[i]=0;}
            Arrays.fill(NewFreq,0); // So that there will be no garbage frequencies in Phase fn if the peaks dont exist
            Arrays.fill(NewMag,0); // So that there will be no garbage magnitudes
            /////////////////////////////////////////Synth

            for (k=BinGap;k<(datanum0/4);k+=BinGap) //for normal human voice, you just need to pitch shift by k in the range (Topbin/4)/k which is definetly less than datanum0.
            {
                // The index is truncated. For example, with k=10, FreqFactor≈1.0465 and PitchFac
                // 0.75 it gives bin 7. Several k can land on one bin: their magnitudes add, and
                // the last k sets its frequency.
                index = (short) (k*FreqFactor*PitchFac);
                // Only bins below 64 survive the shift, so raising the pitch drops the top of the
                // band.
                if (index<datanum0/4)
                {
                    NewMag[index] = NewMag[index]+Amp[index]; //after laying it as it is,amplitudes are chnaged to correct values//
                    NewFreq[index] = k*FreqFactor*PitchFac/datanum0; // although freq is always quantized, values are chosen at the peaks
                }

            }

            for (k=0;k<datanum0/2;k++)
            {

                mag = (float) NewMag[k];
                AssignedFreq = NewFreq[k];

                // SumPhase carries each bin's phase from frame to frame. Without it, frames would
                // not join and would click.
                phase = SumPhase[k]; //add amount needed to get that freq for next buffer
                phase += AssignedFreq*phaseStep;
                // 0.15915494309189535 is 1/(2π), so this removes whole turns truncated toward zero
                // and keeps the phase within (-2π, 2π). For example, 7.0 becomes 7.0 - 6.283 =
                // 0.717.
                phase = (float) (phase - ((int) (phase*0.15915494309189535))*2*Math.PI);
                SumPhase[k] = phase;

                e2[k] = (float) (mag *Math.cos(phase));
                f2[k] = (float) (mag *Math.sin(phase));

            }

            /////////////////////////////////////////// Synth Ends

            ///////////////////fft3
            for(i=0; i<datanum0; i++)
            {c2[i]=e2[ReOrder0[i]]; d2[i]=f2[ReOrder0[i]];}

            halfsize = 1;
            while (halfsize<datanum0) //Radix 2 FFT
            {
                Acur = 0;
                Astep = datanum0/(halfsize*2);
                phaseR = 1;
                phaseI =0;
                for (fftStep=0; fftStep<halfsize; fftStep++)
                {
                    for (i=fftStep;i<datanum0;i+=(halfsize*2))
                    {
                        real= c2[halfsize+i];
                        img= (float)d2[halfsize+i];
                        tempR = real*phaseR-img*phaseI;
                        tempI = img*phaseR+real*phaseI;
                        real = c2[i]; img = (float)d2[i];
                        c2[halfsize+i]=real-tempR;
                        d2[halfsize+i]=img-tempI;
                        c2[i]=real+tempR;
                        d2[i]=img+tempI;
                    }
                    Acur = (Acur+Astep)%datanum0;
                    phaseR = Cosine0[Acur];
                    phaseI= Sine0[Acur]; //though Sine is negative, we are going to take real part and window it so we are taking positive Sine instead of -sine used for fft
                }
                halfsize*=2;
            } //fft3

            // PitchFac also scales the amplitude here. pSaveBuffer2 must be cleared beyond 2048
            // between calls for the sums to be correct.
            for(i=0; i<datanum0; i++){pSaveBuffer2[CurStep+i] += mult * PitchFac *c2[i]*Hamm0[i];} // overlap-add

            CurStep+=stepSize;
        } // for outer Loop

        if (NoteNum!=oldNoteNum)
        {
            ptrVoice=0;
            oldNoteNum=NoteNum;

        }

        // The output is interleaved stereo. The even slots hold the processed voice and the odd
        // slots hold the guitar.
        for(i=0; i<OUT_BUFFER_SIZE; i++)
        {

            int data = pSaveBuffer2[i];

            // The sample is stored before the delayed one is read. The ring wraps at 20000, so
            // EchoDelay must not exceed 20000.
            EchoBuffer[putptr] = data;
            int pos = putptr-EchoDelay;
            if (pos<0) pos+=20000;

            data = (int) (0.8* data+0.2*EchoBuffer[pos]); // mix in the delayed sample

            //////// Echo Stuff //////////////////////////

            data = (int) (Volume*data);
            // Results are clamped to the 16-bit range, and each clamp is counted in Clippings.
            if (data > 32767) {Clippings++; data = 32767;}
            if (data <-32768) {Clippings++; data = -32768;}
            buffer[2*i]=(short) data;
            buffer[2*i+1]=0;
            ptrVoice++;
            // The guitar is read at 2*PitchFac*guitarFac steps per output sample, converting from
            // its 28600 Hz rate. Past index 400000 the guitar stays silent.
            int Map = (int) (ptrVoice*2*PitchFac*guitarFac);
            if (Map<400000)
                buffer[2*i+1]+=(short) (guitar[Map]*volume);

            putptr++;
            if (putptr>=20000) putptr = 0;

        }

        // The read position moves by exactly the block just emitted.
        PlayedLength+=OUT_BUFFER_SIZE;
        ////////////////////////save buffer
        for(i=0; i<OUT_BUFFER_SIZE; i++) pSaveBuffer2[i] = pSaveBuffer2[i+OUT_BUFFER_SIZE];
        // The upper half must be zero before the next call's overlap-add.
        Arrays.fill(pSaveBuffer2, OUT_BUFFER_SIZE,OUT_BUFFER_SIZE*2, 0);  // zero'ing it at last

    }//Function Ends,

    /**
     * This is like FillBufferWithInstrument but with a fixed pitch factor, no song or guitar, and
     * a shorter, stronger echo. The same mono sample goes to both channels.
     */
    public static void FillBufferAlertRoboSinger()
    {

        int i, j, k;
        float mult;
        short BinGap = 2; //used to manipulate pitch

        if (init==1)
        {

            for(i=0; i<datanum0;i++) SumPhase[i]=Cosine[i];
            putptr=0;
            init = 0;
        }

        offset = PlayedLength; //the global offset pointer
        /* the total offset in Buffer, from which dat is taken */
        osamp = 4;
        mult = 4f/(datanum0*osamp);//So that the output does not get louder
        stepSize = datanum0/osamp;
        phaseStep = (float) (2 * Math.PI * stepSize);
        NewOffset = offset;
        CurStep =0;
        FreqFactor= (float) (0.5 * CONV_FAC * 3.0/(double)BinGap);
        for (j=0;j<(Rep*2*osamp);j++) //To allow steady pitch shift to avoid pops
        {
            NewOffset = offset+CurStep;



            for(i=0; i<datanum0; i++) //real save window
            {dat[i] = (float) (Buffer[NewOffset+i]*Hamm0[i]);}
            for(i=0; i<datanum0; i++) {c2[i]=dat[ReOrder0[i]]; d2[i]=0;} //real

            halfsize = 1;
            while (halfsize<datanum0) //Radix 2 FFT
            {
                Acur = 0;
                Astep = datanum0/(halfsize*2);
                phaseR = 1;
                phaseI =0;
                for (fftStep=0; fftStep<halfsize; fftStep++)
                {
                    for (i=fftStep;i<datanum0;i+=(halfsize*2))
                    {
                        real= c2[halfsize+i];
                        img= (float)d2[halfsize+i];
                        tempR = real*phaseR-img*phaseI;
                        tempI = img*phaseR+real*phaseI;
                        real = c2[i]; img = (float)d2[i];
                        c2[halfsize+i]=real-tempR;
                        d2[halfsize+i]=img-tempI;
                        c2[i]=real+tempR;
                        d2[i]=img+tempI;

                    }
                    Acur = (Acur+Astep)%datanum0;
                    phaseR = Cosine0[Acur];
                    phaseI= -Sine0[Acur];
                }
                halfsize*=2;
            }

            for(i=0;i<datanum0/2;i++) {Amp[i]= (float)(2*Math.sqrt(c2[i]*c2[i]+d2[i]*d2[i]));} //Physical Mag is two times that of computed

            for (i=0;i<datanum0;i++) {e2[i]=0; f2[i]=0;}
            Arrays.fill(NewFreq,0); // So that there will be no garbage frequencies in Phase fn if the peaks dont exist
            Arrays.fill(NewMag,0); // So that there will be no garbage magnitudes
            /////////////////////////////////////////Synth

            for (k=BinGap;k<(datanum0/4);k+=BinGap) //for normal human voice, you just need to pitch shift by k in the range (Topbin/4)/k which is definetly less than datanum0.
            {
                // alertRoboPitchFac alone sets the shift. For example, 1.0 maps k=10 to bin 10.
                index = (short) (k*FreqFactor*alertRoboPitchFac);
                if (index<datanum0/4)
                {
                    NewMag[index] = NewMag[index]+Amp[index]; //after laying it as it is,amplitudes are chnaged to correct values//
                    NewFreq[index] = k*FreqFactor*alertRoboPitchFac/datanum0; // although freq is always quantized, values are chosen at the peaks
                }

            }

            for (k=0;k<datanum0/2;k++)
            {

                mag = (float) NewMag[k];
                AssignedFreq = NewFreq[k];

                phase = SumPhase[k]; //add amount needed to get that freq for next buffer
                phase += AssignedFreq*phaseStep;
                phase = (float) (phase - ((int) (phase*0.15915494309189535))*2*Math.PI);
                SumPhase[k] = phase;

                e2[k] = (float) (mag *Math.cos(phase));
                f2[k] = (float) (mag *Math.sin(phase));

            }

            /////////////////////////////////////////// Synth Ends

            ///////////////////fft3
            for(i=0; i<datanum0; i++)
            {c2[i]=e2[ReOrder0[i]]; d2[i]=f2[ReOrder0[i]];}

            halfsize = 1;
            while (halfsize<datanum0) //Radix 2 FFT
            {
                Acur = 0;
                Astep = datanum0/(halfsize*2);
                phaseR = 1;
                phaseI =0;
                for (fftStep=0; fftStep<halfsize; fftStep++)
                {
                    for (i=fftStep;i<datanum0;i+=(halfsize*2))
                    {
                        real= c2[halfsize+i];
                        img= (float)d2[halfsize+i];
                        tempR = real*phaseR-img*phaseI;
                        tempI = img*phaseR+real*phaseI;
                        real = c2[i]; img = (float)d2[i];
                        c2[halfsize+i]=real-tempR;
                        d2[halfsize+i]=img-tempI;
                        c2[i]=real+tempR;
                        d2[i]=img+tempI;
                    }
                    Acur = (Acur+Astep)%datanum0;
                    phaseR = Cosine0[Acur];
                    phaseI= Sine0[Acur]; //though Sine is negative, we are going to take real part and window it so we are taking positive Sine instead of -sine used for fft
                }
                halfsize*=2;
            } //fft3

            // Output amplitude scales with alertRoboPitchFac as well as pitch.
            for(i=0; i<datanum0; i++){pSaveBuffer2[CurStep+i] += alertRoboPitchFac * mult *c2[i]*Hamm0[i];} // overlap-add

            CurStep+=stepSize;
        } // for outer Loop

        for(i=0; i<OUT_BUFFER_SIZE; i++)
        {

            int data = pSaveBuffer2[i];

            EchoBuffer[putptr] = data;
            // The fixed 2000-sample delay wraps in the same 20000-slot ring.
            int pos = putptr-2000;
            if (pos<0) pos+=20000;

            data = (int) (0.7* data+0.3*EchoBuffer[pos]); // mix in the delayed sample

            //////// Echo Stuff //////////////////////////

            data = (int) (Volume*data);
            if (data > 32767) {Clippings++; data = 32767;}
            if (data <-32768) {Clippings++; data = -32768;}
            short sample=(short) data;
            buffer[2*i+1]=sample;
            buffer[2*i]=sample;
            putptr++;
            if (putptr>=20000) putptr = 0;

        }

        PlayedLength+=OUT_BUFFER_SIZE;
        ////////////////////////save buffer
        for(i=0; i<OUT_BUFFER_SIZE; i++) pSaveBuffer2[i] = pSaveBuffer2[i+OUT_BUFFER_SIZE];
        Arrays.fill(pSaveBuffer2, OUT_BUFFER_SIZE,OUT_BUFFER_SIZE*2, 0);  // zero'ing it at last

    }//Function Ends,

}
