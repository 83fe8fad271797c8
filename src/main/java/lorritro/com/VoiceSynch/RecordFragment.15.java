package lorritro.com.VoiceSynch;

import java.util.Arrays;

/**
 * Every method here shares the static scratch arrays, SumPhase, putptr and PlayedLength, so calls
 * must not overlap. Switching effects carries phase and echo state over.
 */
public class RecordFragment extends BaseFragment{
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
    static int index2;
    static int index3;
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
    static int PlayedLength=0;
    static int RecordLength=0;
    static float Volume=1;

    static byte init=0;

    static short datanum = 512;
    static double CONV_FAC=1.3953066666603753;

    static float Cosine[]    =new float [datanum];
    static float Sine[]      =new float [datanum];
    static float Hamm[]      =new float [datanum];
    static int ReOrder[]  =new int [datanum];
    static float Amp[] =new float [RecordFragment.datanum3];
    static float dat[]=new float[RecordFragment.datanum3];
    static float c2[]=new float[RecordFragment.datanum3];
    static float d2[]=new float[RecordFragment.datanum3];
    static float e2[]=new float[RecordFragment.datanum3];
    static float f2[]=new float[RecordFragment.datanum3];
    static float NewMag[]=new float[RecordFragment.datanum3*2];
    static float NewFreq[]=new float[RecordFragment.datanum3*2];
    static float SumPhase[]=new float[RecordFragment.datanum3];

    static byte osamp=8;
    static int OUT_BUFFER_SIZE = 2048;
    static int Rep = 4;

    static short buffer[] = new short[OUT_BUFFER_SIZE*2];
    static short Buffer[] = new short[1200000];

    static int pSaveBuffer2[] = new int [OUT_BUFFER_SIZE*8];

    static int NoteNum=0;

    ///////// Delay Line ////////////////////
    static int EchoBuffer[]=new int[40000];
    static int Clippings=0;
    static int EchoDelay=3000;

    public static void FillBufferRobo3()
    {
        int i,j,k;

        // These locals shadow the static offset, index, index2 and index3, so this method leaves
        // those fields unchanged.
        int offset;
        int index,index2,index3;

        ///////////////////////////////////////
        if(init==1){
            for(j=0;j<datanum;j++)
                SumPhase[j]=Cosine[j];

            Odata=0;
            init=0;
            putptr=0;

        }

        offset=PlayedLength;

        /////////////////////////// Start (Repetitive Part)////////////////////////////////////////
        osamp=4;
        // osamp is forced to 4 whatever the field held, giving a 128-sample hop and phaseStep =
        // 2π*128.
        stepSize   = datanum/osamp;
        phaseStep=(float) (2*Math.PI*(stepSize));

        NewOffset=offset;
        CurStep=0;

///////////////////////////// Note Segregation/////////////////////////////
        NoteNum = (int)(8.0* PlayedLength/ RecordLength);
        NoteNum = NoteNum % 8;

        FreqFactor=(float) (CONV_FAC*3/2);

        float FreqFactor1=FreqFactor;
        float FreqFactor2=(float) (FreqFactor*2);
        float FreqFactor3=(float) (FreqFactor*0.5);
        // Scales the unnormalised inverse FFT and the fourfold overlap; e.g. 2*2.093/(4*512) is
        // about 0.00204.
        float Convert=(float)2*FreqFactor1/(osamp*datanum);




        // 16 frames (Rep*osamp) start 128 samples apart, so each call reads 15*128+512=2432 input
        // samples. PlayedLength advances only 2048, so the last 384 are read again next call.
        for(j=0;j<Rep*osamp;j++)
        {

            NewOffset=CurStep+offset;


            for (i=0;i<datanum;i++)
            {
                // Reads Buffer from PlayedLength+CurStep for 512 samples. With 16 hops of 128, the
                // last frame reaches PlayedLength+2431, which must stay below Buffer.length
                // (1200000).
                dat[i]=Buffer[NewOffset+i]*Hamm[i];
            }
/*
 * cx=a*cos w + b * sin w i.e., b is the imag. part
 * */
/////////////////////// START FFT //////////////////////////////

            for (i=0;i<datanum;i++)
            {
                // The butterflies below work in place and need their input already permuted
                // through ReOrder.
                c2[i]=dat[ReOrder[i]];
                d2[i]=(float) 0.0;

            }


            halfsize=1;

            while(halfsize<datanum)
            {
                Acur=0;
                Astep=datanum/(halfsize*2);
                phaseR=1;
                phaseI=0;

                for(fftStep=0;fftStep<halfsize;fftStep++)
                {

                    for(i=fftStep;i<datanum;i=i+(2*halfsize))
                    {
                        real=c2[halfsize+i];
                        img=d2[halfsize+i];
                        tempR=phaseR*real-phaseI*img;
                        tempI=phaseR*img+phaseI*real;

                        real=c2[i];
                        img=d2[i];
                        c2[halfsize+i]=real-tempR;
                        d2[halfsize+i]=img-tempI;

                        c2[i]=real+tempR;
                        d2[i]=img+tempI;

                    }
                    Acur=(Acur+Astep)%datanum;

                    phaseR=Cosine[Acur];
                    // The forward pass uses the conjugate twiddle (-Sine); the inverse pass uses
                    // +Sine. Acur steps by datanum/(2*halfsize), e.g. 128 when halfsize is 2.
                    phaseI=-Sine[Acur];

                }
                halfsize=halfsize*2;


            }

/////////////////////// END FFT /////////////////////////////


            for(i=0;i<datanum/2;i++)
            {
                Amp[i]=(float) (2* Math.sqrt(c2[i]*c2[i]+d2[i]*d2[i]));


            }

            for(i=0;i<datanum;i++)
            {
                // The upper half must be zero, since the synthesis loop writes only k below 256.
                // The spectrum fed back stays one-sided and only the real output c2 is kept.
                e2[i]=0;
                f2[i]=0;

            }

            // NewMag is summed with += and both arrays are written sparsely, so they are cleared
            // every frame to keep old bins out.
            Arrays.fill(NewFreq, 0);
            Arrays.fill(NewMag, 0);

            int Search3Note=datanum/4;

            for(k=2;k<Search3Note;k=k+2)
            {
                // The index3 guard lets k go no higher than 122, where index2 = (int)(122*4.186) =
                // 510. So NewMag, NewFreq and Amp must hold at least 511 entries. Bins at or above
                // 256 are never read by the synthesis loop.
                index=(short) (k*FreqFactor1);
                index2=(short) (k*FreqFactor2);
                index3=(short) (k*FreqFactor3);

                if(index3<Search3Note){

                    NewMag[index]+=Amp[index];
                    NewMag[index2]+=Amp[index2];
                    NewMag[index3]+=Amp[index3];

                    NewFreq[index]=(k*FreqFactor1)/datanum;
                    NewFreq[index2]=(k*FreqFactor2)/datanum;
                    NewFreq[index3]=(k*FreqFactor3)/datanum;

                }

            }

            for(k=0;k<datanum/2;k++)
            {
                mag=NewMag[k];

                AssignedFreq=NewFreq[k];
                // AssignedFreq is in cycles per sample, so times 2π*128 it gives the phase gained
                // over one hop. E.g. 0.25 cycles per sample advances 64π, which wraps to 0.
                phase=SumPhase[k]+AssignedFreq*phaseStep;
                // wrap phase into one period; 0.159... is 1/(2*PI)
                phase=(float) (phase-(int)(phase*0.15915494309189535)*(2*Math.PI));

                SumPhase[k]=phase;

                e2[k]=(float) (mag * Math.cos(phase)) ;
                f2[k]=(float) (mag * Math.sin(phase)) ;
            }

            for(i=0;i<datanum;i++)
            {
                c2[i]=e2[ReOrder[i]];;
                d2[i]=f2[ReOrder[i]];

            }

            halfsize=1;

            while(halfsize<datanum)
            {
                Acur=0;
                Astep=datanum/(halfsize*2);
                phaseR=1;
                phaseI=0;

                for(fftStep=0;fftStep<halfsize;fftStep++)
                {

                    for(i=fftStep;i<datanum;i=i+(2*halfsize))
                    {
                        real=c2[halfsize+i];
                        img=d2[halfsize+i];
                        tempR=phaseR*real-phaseI*img;
                        tempI=phaseR*img+phaseI*real;

                        real=c2[i];
                        img=d2[i];
                        c2[halfsize+i]=real-tempR;
                        d2[halfsize+i]=img-tempI;

                        c2[i]=real+tempR;
                        d2[i]=img+tempI;

                    }
                    Acur=(Acur+Astep)%datanum;

                    phaseR=Cosine[Acur];
                    phaseI=Sine[Acur];

                }
                halfsize=halfsize*2;


            }

            for(i=0;i<datanum;i++)
            {
                // Overlap-add: frames are 512 long and start 128 apart, so each output sample sums
                // four frames. The last frame ends at index 2431, past the 2048 emitted this call;
                // that tail is shifted down afterwards.
                pSaveBuffer2[CurStep+i]=(int) (pSaveBuffer2[CurStep+i]+ c2[i]*Convert * Hamm[i]);

            }
            CurStep=CurStep+stepSize;
///////////////////////////////////////// Ends Here//////////////////////////
        }


        int Echo,data;
        for(i=0;i<OUT_BUFFER_SIZE;i++)
        {
            data=pSaveBuffer2[i];

            EchoBuffer[putptr]=data; // Fill the circular buffer
            // Delay of 2000 samples in a ring of 20000 entries; only the first 20000 of EchoBuffer
            // are used. putptr stays in 0..19999, so a single +20000 corrects a negative index.
            int getptr=putptr-2000;      if(getptr<0) getptr=getptr+20000;

            Echo=(int) (0.8*data+0.2*EchoBuffer[getptr]);   //Delay line
            data=(int) (Volume*Echo);   //Finally scale it
            // Clamps to the 16-bit range; Clippings counts each clamped sample.
            if(data>32767) {data=32767;Clippings++;}
            if(data<-32768){data=-32768;Clippings++;}


            // Writes the same sample to both interleaved slots, so buffer holds 2048 stereo
            // frames.
            buffer[i*2+1]= (short) data;
            buffer[i*2]= buffer[i*2+1];
            putptr++;
            if(putptr>=20000) putptr=0;         //Circular Buffer

        }


        PlayedLength = PlayedLength+OUT_BUFFER_SIZE;

///////// Shift circular buffer ///////////////
        for (i=0; i<OUT_BUFFER_SIZE;i++)
        {

            // Moves the incomplete tail (indices 2048..4095) to the front so it sums with the next
            // call's first frames. This shift and the zeroing after it must follow the output
            // loop.
            pSaveBuffer2[i]=pSaveBuffer2[OUT_BUFFER_SIZE+i];

        }

//////// Fill empty buffer with zeros /////////////////////////
        Arrays.fill(pSaveBuffer2,OUT_BUFFER_SIZE,2*OUT_BUFFER_SIZE,0);
        /////////////Ends Here/////////////////
    }

    public static void FillBufferWhisper()
    {
        int i,j,k;

        ///////////////////////////////////////
        if(init==1){
            for(j=0;j<datanum;j++)
                SumPhase[j]=Cosine[j];

            Odata=0;
            putptr=0;
            init=0;

        }

        offset=PlayedLength;

        /////////////////////////// Start (Repetitive Part)////////////////////////////////////////
        osamp=4;
        stepSize   = datanum/osamp;
        phaseStep=(float) (2*Math.PI*(stepSize));
        float Convert=(float)8/(datanum*osamp);

        NewOffset=offset;
        CurStep=0;


        for(j=0;j<Rep*osamp;j++)
        {
            FreqFactor=1;

            FreqFactor=(float) (FreqFactor*CONV_FAC);

            NewOffset=CurStep+offset;


            for (i=0;i<datanum;i++)
                dat[i]=Buffer[NewOffset+i]*Hamm[i];

/*
   * cx=a*cos w + b * sin w i.e., b is the imag. part
   * */
            /////////////////////// START FFT //////////////////////////////

            for (i=0;i<datanum;i++)
            {
                c2[i]=dat[ReOrder[i]];
                d2[i]=(float) 0.0;

            }


            halfsize=1;

            while(halfsize<datanum)
            {
                Acur=0;
                Astep=datanum/(halfsize*2);
                phaseR=1;
                phaseI=0;

                for(fftStep=0;fftStep<halfsize;fftStep++)
                {

                    for(i=fftStep;i<datanum;i=i+(2*halfsize))
                    {
                        real=c2[halfsize+i];
                        img=d2[halfsize+i];
                        tempR=phaseR*real-phaseI*img;
                        tempI=phaseR*img+phaseI*real;

                        real=c2[i];
                        img=d2[i];
                        c2[halfsize+i]=real-tempR;
                        d2[halfsize+i]=img-tempI;

                        c2[i]=real+tempR;
                        d2[i]=img+tempI;

                    }
                    Acur=(Acur+Astep)%datanum;

                    phaseR=Cosine[Acur];
                    phaseI=-Sine[Acur];

                }
                halfsize=halfsize*2;


            }

            /////////////////////// END FFT /////////////////////////////


            for(i=0;i<datanum/2;i++)
            {
                Amp[i]=(float) (2* Math.sqrt(c2[i]*c2[i]+d2[i]*d2[i]));


            }


            for(i=0;i<datanum;i++)
            {
                e2[i]=0;
                f2[i]=0;

            }

            Arrays.fill(NewFreq, 0);
            Arrays.fill(NewMag, 0);

            int LowFreqCut=20;

            for(k=LowFreqCut;k<datanum/4;k++)
            {

                // With FreqFactor about 1.395, the guard lets k go no higher than 91
                // (91*1.395=126.97). Since k starts at 20, bins below (int)(20*1.395)=27 stay
                // empty.
                index=(short) (k*FreqFactor);

                if(index<datanum/4){

                    NewMag[index]+=Amp[index];
                    // Each kept bin gets a random frequency in [0,1) cycles per sample every
                    // frame, so its phase advance is random while its magnitude is kept.
                    NewFreq[index]=(float) Math.random();

                }

            }

            for(k=0;k<datanum/2;k++)
            {
                mag=NewMag[k];

                AssignedFreq=NewFreq[k];

                phase=SumPhase[k]+AssignedFreq*phaseStep;
                // wrap phase into one period; 0.159... is 1/(2*PI)
                phase=(float) (phase-(int)(phase*0.15915494309189535)*(2*Math.PI));

                SumPhase[k]=phase;



                e2[k]=(float) (mag * Math.cos(phase)) ;
                f2[k]=(float) (mag * Math.sin(phase)) ;
            }

            for(i=0;i<datanum;i++)
            {
                c2[i]=e2[ReOrder[i]];;
                d2[i]=f2[ReOrder[i]];

            }

            halfsize=1;

            while(halfsize<datanum)
            {
                Acur=0;
                Astep=datanum/(halfsize*2);
                phaseR=1;
                phaseI=0;

                for(fftStep=0;fftStep<halfsize;fftStep++)
                {

                    for(i=fftStep;i<datanum;i=i+(2*halfsize))
                    {
                        real=c2[halfsize+i];
                        img=d2[halfsize+i];
                        tempR=phaseR*real-phaseI*img;
                        tempI=phaseR*img+phaseI*real;

                        real=c2[i];
                        img=d2[i];
                        c2[halfsize+i]=real-tempR;
                        d2[halfsize+i]=img-tempI;

                        c2[i]=real+tempR;
                        d2[i]=img+tempI;

                    }
                    Acur=(Acur+Astep)%datanum;

                    phaseR=Cosine[Acur];
                    phaseI=Sine[Acur];

                }
                halfsize=halfsize*2;


            }

            for(i=0;i<datanum;i++)
            {


                pSaveBuffer2[CurStep+i]=(int) (pSaveBuffer2[CurStep+i]+ c2[i]*Convert * Hamm[i]);


            }
            CurStep=CurStep+stepSize;
///////////////////////////////////////// Ends Here//////////////////////////
        }


        int data;
        for(i=0;i<OUT_BUFFER_SIZE;i++)
        {

            data=pSaveBuffer2[i];

            data=(int) (Volume*data);   //Finally scale it
            if(data>32767) {data=32767;Clippings++;}
            if(data<-32768){data=-32768;Clippings++;}


            buffer[i*2+1]= (short) (Volume*data);
            buffer[i*2]= buffer[i*2+1];


        }


        PlayedLength = PlayedLength+OUT_BUFFER_SIZE;

///////// Shift circular buffer ///////////////
        for (i=0; i<OUT_BUFFER_SIZE;i++)
        {

            pSaveBuffer2[i]=pSaveBuffer2[OUT_BUFFER_SIZE+i];

        }

//////// Fill empty buffer with zeros /////////////////////////
        Arrays.fill(pSaveBuffer2,OUT_BUFFER_SIZE,2*OUT_BUFFER_SIZE,0);
        /////////////Ends Here/////////////////
    }

    public static void FillBufferRoboStretch(int opt)
    {
        int i,j,k;
        int strFac=2;

        ///////////////////////////////////////
        if(init==1){
            for(j=0;j<datanum;j++)
                SumPhase[j]=Cosine[j];

            Odata=0;
            init=0;

        }

        offset=PlayedLength;


        ////////// Original //////////////////////
        osamp=4;
        stepSize   = datanum/osamp;
        phaseStep=(float) (2*Math.PI*(stepSize));
        float Convert=(float)4/(osamp*datanum);

        NewOffset=offset;
        CurStep=0;


//////////////////////////////////////



        for(j=0;j<Rep*osamp/strFac;j++)
        {
            FreqFactor=1;

            FreqFactor=(float) (FreqFactor*CONV_FAC);

            NewOffset=CurStep+offset;


            for (i=0;i<datanum;i++)
                dat[i]=Buffer[NewOffset+i]*Hamm[i];



/*
   * cx=a*cos w + b * sin w i.e., b is the imag. part
   * */
            /////////////////////// START FFT //////////////////////////////

            for (i=0;i<datanum;i++)
            {
                c2[i]=dat[ReOrder[i]];
                d2[i]=(float) 0.0;

            }


            halfsize=1;

            while(halfsize<datanum)
            {
                Acur=0;
                Astep=datanum/(halfsize*2);
                phaseR=1;
                phaseI=0;

                for(fftStep=0;fftStep<halfsize;fftStep++)
                {

                    for(i=fftStep;i<datanum;i=i+(2*halfsize))
                    {
                        real=c2[halfsize+i];
                        img=d2[halfsize+i];
                        tempR=phaseR*real-phaseI*img;
                        tempI=phaseR*img+phaseI*real;

                        real=c2[i];
                        img=d2[i];
                        c2[halfsize+i]=real-tempR;
                        d2[halfsize+i]=img-tempI;

                        c2[i]=real+tempR;
                        d2[i]=img+tempI;

                    }
                    Acur=(Acur+Astep)%datanum;

                    phaseR=Cosine[Acur];
                    phaseI=-Sine[Acur];

                }
                halfsize=halfsize*2;


            }

            /////////////////////// END FFT /////////////////////////////


            for(i=0;i<datanum/2;i++)
            {
                Amp[i]=(float) (2* Math.sqrt(c2[i]*c2[i]+d2[i]*d2[i]));

            }


            for(i=0;i<datanum;i++)
            {
                e2[i]=0;
                f2[i]=0;

            }

            Arrays.fill(NewFreq, 0);
            Arrays.fill(NewMag, 0);

            int Search3Note=datanum/4;

            for(k=3;k<Search3Note;k=k+3)
            {
                index=(short) (k*FreqFactor);

                if(index<Search3Note){

                    NewMag[index]+=Amp[index];

                    NewFreq[index]=(k*FreqFactor)/datanum;

                }

            }


            for(k=0;k<datanum/2;k++)
            {
                mag=NewMag[k];

                AssignedFreq=NewFreq[k];

                phase=SumPhase[k]+AssignedFreq*phaseStep;
                // wrap phase into one period; 0.159... is 1/(2*PI)
                phase=(float) (phase-(int)(phase*0.15915494309189535)*(2*Math.PI));

                SumPhase[k]=phase;


                e2[k]=(float) (mag * Math.cos(phase)) ;
                f2[k]=(float) (mag * Math.sin(phase)) ;

            }

            for(i=0;i<datanum;i++)
            {
                c2[i]=e2[ReOrder[i]];;
                d2[i]=f2[ReOrder[i]];

            }

            halfsize=1;

            while(halfsize<datanum)
            {
                Acur=0;
                Astep=datanum/(halfsize*2);
                phaseR=1;
                phaseI=0;

                for(fftStep=0;fftStep<halfsize;fftStep++)
                {

                    for(i=fftStep;i<datanum;i=i+(2*halfsize))
                    {
                        real=c2[halfsize+i];
                        img=d2[halfsize+i];
                        tempR=phaseR*real-phaseI*img;
                        tempI=phaseR*img+phaseI*real;

                        real=c2[i];
                        img=d2[i];
                        c2[halfsize+i]=real-tempR;
                        d2[halfsize+i]=img-tempI;

                        c2[i]=real+tempR;
                        d2[i]=img+tempI;

                    }
                    Acur=(Acur+Astep)%datanum;

                    phaseR=Cosine[Acur];
                    phaseI=Sine[Acur];

                }
                halfsize=halfsize*2;


            }



            for(i=0;i<datanum;i++)
            {
                // Synthesis frames are placed 256 apart (CurStep*strFac) while analysis frames are
                // read 128 apart, stretching time by 2. Eight frames fill 2048 output samples from
                // 1024 input samples, matching the PlayedLength step below.
                pSaveBuffer2[CurStep*strFac+i]=(int) (pSaveBuffer2[CurStep*strFac+i]+ strFac*Convert*c2[i] * Hamm[i]);


            }
            CurStep=CurStep+stepSize;
///////////////////////////////////////// Ends Here//////////////////////////
        }


        int Echo,data;
        for(i=0;i<OUT_BUFFER_SIZE;i++)
        {


            data=pSaveBuffer2[i];

            EchoBuffer[putptr]=data; // Fill the circular buffer
            // EchoDelay must not exceed 20000, or one +20000 leaves getptr negative and the read
            // throws.
            int getptr=putptr-EchoDelay;      if(getptr<0) getptr=getptr+20000;

            Echo=(int) (data+(0.5*EchoBuffer[getptr]));   //Delay line
            data=(int) (Volume*Echo);   //Finally scale it
            if(data>32767) {data=32767;Clippings++;}
            if(data<-32768){data=-32768;Clippings++;}


            buffer[i*2+1]= (short) data;
            buffer[i*2]= buffer[i*2+1];
            putptr++;
            if(putptr>=20000) putptr=0;         //Circular Buffer

        }


        PlayedLength = PlayedLength+OUT_BUFFER_SIZE/strFac;

///////// Shift circular buffer ///////////////
        for (i=0; i<OUT_BUFFER_SIZE;i++)
        {

            pSaveBuffer2[i]=pSaveBuffer2[OUT_BUFFER_SIZE+i];

        }

//////// Fill empty buffer with zeros /////////////////////////
        Arrays.fill(pSaveBuffer2,OUT_BUFFER_SIZE,2*OUT_BUFFER_SIZE,0);
        /////////////Ends Here/////////////////
    }
}
