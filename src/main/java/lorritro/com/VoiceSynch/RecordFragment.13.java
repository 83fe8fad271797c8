package lorritro.com.VoiceSynch;
import java.util.Arrays;

    /**
     * All state is static and shared by both fill methods, including FFT scratch arrays and loop
     * counters, so calls must not run concurrently or interleave.
     */
    public class RecordFragment extends BaseFragment{
    static int SampleRate = 16000;      //Samples per second
    static int PlayedLength = 0;          //Number of samples played
    static float Volume=1;
    /**
     * Setting it to 1 makes the next fill call run FftFilters(2) and recompute Coeff, then clear
     * it.
     */
    static byte init=0; //Used to trigger initializations in FFT routines
static short datanum = 512;  //For FFT length=datanum
//FFT variables
static float[] Cosine=new float[datanum];
static float[] Sine=new float[datanum];
static float[] Hamm=new float[datanum];
static int[] ReOrder=new int[datanum];
static float[] dat=new float[RecordFragment.datanum3];
static float[] c2=new float[RecordFragment.datanum3],d2=new float[RecordFragment.datanum3];
static float[] e2=new float[RecordFragment.datanum3],f2=new float[RecordFragment.datanum3];
static float[] OrigMag = new float[2*RecordFragment.datanum3];
static float[] OrigFreq= new float[2*RecordFragment.datanum3];
static float[] NewMag = new float[2*RecordFragment.datanum3];
static float[] NewFreq= new float[2*RecordFragment.datanum3];
static float[] SumPhase=new float[RecordFragment.datanum3];
static float[] LastPhase=new float[RecordFragment.datanum3];
static byte osamp=8; //oversampling factor
static float LeastCount=1/(float)datanum;  //Normalized frequency increment of each bin
static int [] peak= new int[2*RecordFragment.datanum3];
static int [] oldPeak= new int[2*RecordFragment.datanum3];
static float [] Env= new float[2*RecordFragment.datanum3];
static int OUT_BUFFER_SIZE=2048;
static int Rep=4;       //Number of recursions before playing again
static short[] buffer=new short[2*OUT_BUFFER_SIZE]; //Stereo: each sample is written to both channels
static short[] Buffer=new short[1200000]; //For 75 second playtime at 16KHz
static int[] pSaveBuffer2=new int[8*OUT_BUFFER_SIZE];
static double[] Coeff=new double[3];
static int ResoFreq=1500,putptr;
static double dataOld, dataPre;
/**
 * Only the first 20000 entries serve as the delay line.
 */
static int[] EchoBuffer=new int[40000];  //Echo delay line
static double Odata;
static short[] fC=new short[128];
static int UserPitch=50,Clippings=0;
static byte ReverbDelay=4;
static int fftStep, halfsize, Acur, Astep, stepSize, NewOffset,index,CurStep; //FFT variables
static float omega, phaseStep,real,img,tempR,tempI,phaseR,phaseI;
static float phaseDif,phase,sgn, mag,AssignedFreq;
static int peakNum,piNum;
static float FreqFactor;

    /**
     * opt 0 raises pitch by 1.2 times UserPitchFac and keeps only peaks below bin 80; any other
     * value uses UserPitchFac alone with a limit of datanum/8.
     */
    public static void FillBufferAnharmonic(int opt)  //Phase-vocoder resynthesis of the next output block
{
          float r=.9f; //Resonator decay factor on deck, r should be close to but less than 1
          int resoFreq=ResoFreq/2; //Resonator peak in Hz
          float ExpFac=.90f,UserPitchFac;
          int Ratio1,Ratio2,BinLimit, BinMark=33;
          float VolFac;
          LeastCount=1/(float)datanum;
          // UserPitch 0 gives 0.75, 50 gives 1.0, 100 gives 1.25; both branches agree at 50.
          if(UserPitch<=50)
            UserPitchFac=.75f+(float)UserPitch/200;    //Apply UserPitch to the mimicry frequency factor
          else
            UserPitchFac=1+(float)(UserPitch-50)/200;
          // With opt 0 each further high-frequency peak takes one more factor of 0.97, so the
          // third such peak moves to 0.97^3 ≈ 0.913 of its bin.
          if(opt==0) {Ratio1=1000;Ratio2=970;     //Nominally 1000 applies no interpitch compression or expansion
            FreqFactor=1.2f*UserPitchFac;
            VolFac=4.0f;ExpFac=.9f;BinLimit=80;
            }
          else {Ratio1=1000;Ratio2=1000;     //Nominally 1000 applies no interpitch compression or expansion
            FreqFactor=UserPitchFac;
            VolFac=1.0f;ExpFac=.9f;
            BinLimit=datanum/8;
            }
               if (init==1) {
           FftFilters(2);
                       double PhaseFac=2*Math.PI/SampleRate;
                       // resoFreq is half of ResoFreq, so the default 1500 puts the resonator peak
                       // at 750 Hz.
                       Coeff[0]=(1.5)*(1-r)*Math.sqrt(1+r*r-2*r*Math.cos(2*PhaseFac*resoFreq));
                       Coeff[1]=2*r*Math.cos(PhaseFac*resoFreq );  //Resonator variables
                       Coeff[2]=r*r;putptr=0;init=0;}
           float Fac1=Ratio1/1000.0f,Fac2;
           Fac2=Ratio2/1000.0f;
           int offset=PlayedLength;
           osamp=8;
           omega=(float)(2.0*Math.PI/osamp);
           float in_omega;
           in_omega=1/omega;
           stepSize=datanum/osamp;
           phaseStep=(float)(2.0*Math.PI*stepSize);
           // For opt 0 this is 2*4/(8*512) = 1/512 per windowed frame before overlap-add.
           float mult=2*VolFac/(osamp*datanum);
           CurStep=0;
           // 32 frames, 64 samples apart, cover Rep*osamp*stepSize = 4*8*64 = 2048 samples,
           // exactly OUT_BUFFER_SIZE, so each call consumes and produces one output block.
           for(int j=0;j<Rep*osamp;j++)
           {
           NewOffset=CurStep+offset;//For each CurStep, the pointer NewOffset advances 1/osamp of datanum samples
           // Reads Buffer up to index PlayedLength+1984+511, so PlayedLength must stay at least
           // 2496 below the Buffer length.
           for(int i=0;i<datanum;i++)
           {
            dat[i]=(float)(Buffer[NewOffset+i]*Hamm[i]);
           }
           for ( int i = 0; i < datanum; i++)
            {c2[i]=dat[ReOrder[i]];
             d2[i]=0;}
// Start FFT computation for this portion
        for(halfsize=1;halfsize<datanum;halfsize=halfsize*2)
        {Acur=0;
         Astep=datanum/(halfsize*2);
         phaseR=1;
         phaseI=0;
         for( fftStep = 0; fftStep < halfsize; fftStep++)
             {
        for(int i=fftStep; i < datanum; i=i+(halfsize*2 ))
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
           // Astep = datanum/(2*halfsize) spaces the twiddle index for this stage; the modulo
           // keeps it inside the 512-entry tables.
           Acur=(Acur+Astep)%datanum;
                phaseR=Cosine[Acur];
                // The forward pass uses -Sine and the inverse pass uses +Sine; swapping the signs
                // mirrors the spectrum.
                phaseI=-Sine[Acur];
           }
        }
// compute magnitude and phase and map to oversampled frequencies
        for(int k=0;k<datanum;k++) {e2[k]=0;f2[k]=0;}
        for (int k=1;k<(datanum/2);k++)
            {
              real=c2[k];
              img=d2[k];
              // Doubled because only the one-sided half of the spectrum is resynthesized.
              mag=(float) (2.0*Math.sqrt(real*real+img*img));
          if (img>0.0) sgn=1.0f;
          else sgn=-1.0f;
          if (img==0.0) phase=0.0f;
          else if (real==0.0) phase=(float) (sgn*Math.PI/2.0);
          else phase=(float) Math.atan2(img,real);
          phaseDif=phase-LastPhase[k];
          LastPhase[k]=phase;
          // Removes the advance a bin-centred tone makes in one hop: stepSize/datanum is 1/8 turn
          // per bin, so bin 10 expects 10*π/4.
          phaseDif=(float) (phaseDif-(double)k*omega);
          // Rounds phaseDif/π to an even multiple, so subtracting π*piNum removes whole 2π turns;
          // for 3.2π, piNum goes 3→4 and the result is -0.8π.
          int piNum=(int)(phaseDif/Math.PI);
          if (piNum>=0) piNum=piNum+(piNum&1);
          else piNum=piNum-(piNum&1);
          phaseDif=(float) (phaseDif-Math.PI*piNum);
  // get deviation from bin frequency from the +/- PI interval
  // compute the k-th partials' true frequency
          OrigMag[k]=mag;
          // Frequency is normalized to the sample rate: bin 10 with no deviation gives 10/512 ≈
          // 0.0195, and phaseStep turns that back into 10*π/4 radians per hop.
          OrigFreq[k]=((float)k+phaseDif*in_omega)*(LeastCount);
            }
  //Now I have OrigMag[k], OrigFreq[k]
       peakNum=0;
       for(int k=1;k<(datanum/2)-1;k++)  //Cycle through input frequencies
        {
           if ((OrigMag[k]>OrigMag[k-1])&&(OrigMag[k]>OrigMag[k+1])) {peak[peakNum]=k;oldPeak[peakNum]=k;peakNum++;}
           //oldPeak has untransformed bin numbers
         } //Finds local maxima peaks, peakNum holds number of peaks
        float tempFac=1.0f;
        // Attenuation compounds by peak order, not by bin: the third peak keeps 0.9^3 = 0.729 of
        // its magnitude.
        for(int k=0;k<peakNum;k++)       //Attenuate peaks by ExpFac (decay rate)
           {
             tempFac=tempFac*ExpFac;
             OrigMag[peak[k]]=tempFac*OrigMag[peak[k]];
           }
        tempFac=1.0f;
        for(int k=0;k<peakNum;k++)  //Scale peak bins according to Fac1 (Fac2); leaves oldPeak untouched
         {
          if (peak[k]<BinMark) peak[k]=(int)(peak[k]*Fac1);      //For low freq peaks
           else if(k<BinLimit){ tempFac=tempFac*Fac2; peak[k]=(int)(peak[k]*tempFac); if (peak[k]>511) peak[k]=511;}  //For high freq peaks
          else peak[k]=0;
         }
        for(int k=0;k<datanum/2;k++) Env[k]=0;
        short index=0;Env[index]=0;  //Act as though previous peak was at zero freq and magnitude
        for(int k=0;k<peakNum;k++)  //Linearly interpolate the envelope between peaks
         {
          int m=peak[k];
          // Skipped when two peaks map to the same bin, which would divide by zero; if the new
          // peak lies below index, the loop body does not run and only Env[m] is set.
          if (m!=index)
              {
               float slope= (OrigMag[oldPeak[k]]-Env[index])/(m-index);
               for(int l=1;l<=(m-index);l++) Env[index+l]=Env[index]+slope*l;
              }
           index=(short)m;
           Env[index]=OrigMag[oldPeak[k]];
         }
        Arrays.fill(NewMag,0);
        Arrays.fill(NewFreq,0);
        for(int k=0;k<peakNum;k++) //Shift peaks according to FreqFactor
            {
             int m;
             // Here k counts peaks, not bins, so BinMark is compared with the peak number.
             if (k<BinMark) m=oldPeak[k]; else m=peak[k]; //Inner break point
             index=(short)(m*FreqFactor);               //Shifts up or down currently peaks according to voice type
             if ((index<BinLimit)&&((OrigFreq[m]*FreqFactor)<BinLimit))
                 {NewFreq[index]=OrigFreq[m]*FreqFactor;
                 NewMag[index]=Env[m];}
             }
       // fC holds one gain per pair of bins, 128 pairs covering 256 bins; a value of 50 leaves a
       // pair unchanged.
       for(int k=0;k<128;k++) {NewMag[2*k]=(float)(NewMag[2*k]*(fC[k]/50.0));NewMag[2*k+1]=(float)(NewMag[2*k+1]*(fC[k]/50.0));}
        // Only bins 0..256 are filled; e2 and f2 above that stay zero from the clear before
        // analysis, and only the real part c2 is used as output.
        for(int k=0;k<=(datanum/2);k++)
        {mag=NewMag[k];
        AssignedFreq=NewFreq[k];
        // Phase accumulates across calls in SumPhase; wrapping it below keeps it near ±π so float
        // precision does not drift.
        phase=SumPhase[k]+AssignedFreq*phaseStep;
        int piNum=(int)(phase/Math.PI);
        if (piNum>=0) piNum=piNum+(piNum&1);
        else piNum=piNum-(piNum&1);
        phase=(float) (phase-Math.PI*piNum);
        SumPhase[k]=phase;
        e2[k]=(float) (mag*Math.cos(phase));
        f2[k]=(float) (mag*Math.sin(phase));
       }
       for ( int i = 0; i < datanum; i++) {c2[i]=e2[ReOrder[i]];d2[i]=f2[ReOrder[i]];}
       for(halfsize=1;halfsize<datanum;halfsize=halfsize*2)
       {Acur=0;
        Astep=datanum/(halfsize*2);
        phaseR=1;
        phaseI=0;
        for( fftStep = 0; fftStep < halfsize; fftStep++)
            {
        for(int i=fftStep; i < datanum; i=i+(halfsize*2 ))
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
       }
       // Overlap-add: the last frame writes up to index 1984+511 = 2495, so samples 0..2047 are
       // complete only after all 32 frames.
       for(int i=0;i<datanum;i++)pSaveBuffer2[CurStep+i]+=(int)(c2[i]*Hamm[i]*mult);
       CurStep+=stepSize;
        }
       int data;
       // One-pole low-pass y = .2x + .8y_prev; Odata keeps the last value between calls.
       for(int i=0;i<OUT_BUFFER_SIZE;i++){data=(int)(.2*pSaveBuffer2[i]+.8*Odata);Odata=data;pSaveBuffer2[i]=data;}  //smooths to antialias
       for(int i=0;i<OUT_BUFFER_SIZE;i++)
            {
            data=pSaveBuffer2[i];
            // Two-pole resonator y = c0*x + c1*y1 - c2*y2 with poles at radius r; dataOld and
            // dataPre carry y1 and y2 into the next call.
            data=(int)(Coeff[0]*data+Coeff[1]*dataOld-Coeff[2]*dataPre);
            dataPre=dataOld;
            dataOld=data;
            EchoBuffer[putptr]=data;
            // Delay is ReverbDelay*400 samples, 1600 or 0.1 s at 16 kHz for the default 4; only
            // one wrap of 20000 is added, so the delay must not exceed 20000.
            int index=(int)(putptr-ReverbDelay*400);
            if(index<0) index=index+20000;
            data=(int)(.9*data+.1*EchoBuffer[index]);
            data=(int)(Volume*data);
            // Clamped to the 16-bit range before the cast; Clippings counts each clamp.
            if(data>32767){data=32767;Clippings++;}
            if(data<-32768){data=-32768;Clippings++;}
            buffer[2*i+1]=buffer[2*i]=(short) data;
            putptr++;
            if(putptr>=20000)putptr=0;
             }
        PlayedLength+=OUT_BUFFER_SIZE;
        // Samples 2048..2495 still need contributions from the next call's frames, so they move to
        // the front and the upper half is cleared.
        for(int i=0;i<OUT_BUFFER_SIZE;i++)pSaveBuffer2[i]=pSaveBuffer2[OUT_BUFFER_SIZE+i];  //Shift overlap-add remainder to the front
        Arrays.fill(pSaveBuffer2,OUT_BUFFER_SIZE,(2*OUT_BUFFER_SIZE),0);
   return;
}


 /**
  * Unlike FillBufferAnharmonic, this maps every bin below BinLimit rather than only spectral
  * peaks, with FreqFactor fixed at 1.
  */
 public static void FillBufferSaint()  //Phase-vocoder resynthesis of the next output block with fixed settings
{    float r=.9f; //Resonator decay factor on deck, r should be close to but less than 1
            int ResoFreq=1500; //Resonator peak in Hz
             float ExpFac=.925f,UserPitchFac;
          int Ratio1,Ratio2, BinMark=16,BinLimit;
          float VolFac;
             UserPitchFac=1;
         Ratio1=2000;Ratio2=1000;     //Nominally 1000 applies no interpitch compression or expansion
            FreqFactor=1.0f*UserPitchFac;VolFac=6.0f;
         BinLimit=datanum/8;
                      LeastCount=1/(float)datanum;
           if (init==1) {
                   FftFilters(2);
                       double PhaseFac=2*Math.PI/SampleRate;
                       Coeff[0]=(2)*(1-r)*Math.sqrt(1+r*r-2*r*Math.cos(2*PhaseFac*ResoFreq));
                       Coeff[1]=2*r*Math.cos(PhaseFac*ResoFreq );  //Resonator variables
                       Coeff[2]=r*r;init=0;}
           // Here the ratios divide: Ratio1 2000 gives Fac1 0.5, so below BinMark output bin k
           // reads input bin k/2, e.g. bin 10 reads bin 5.
           float Fac1=1000.0f/Ratio1,Fac2;     //Nominally 1000 applies no interpitch compression or expansion
           Fac2=1000.0f/Ratio2;
           int offset=PlayedLength;
           osamp=8;
           omega=(float)(2.0*Math.PI/osamp);
           float in_omega;
           in_omega=1/omega;
           stepSize=datanum/osamp;
           phaseStep=(float)(2.0*Math.PI*stepSize);
           float mult=4*VolFac/(osamp*datanum);
           CurStep=0;
           for(int j=0;j<Rep*osamp;j++)
           {
           NewOffset=CurStep+offset;//For each CurStep, the pointer NewOffset advances 1/osamp of datanum samples
           for(int i=0;i<datanum;i++)
           {
            dat[i]=Buffer[NewOffset+i]*Hamm[i];
           }
           for (int i = 0; i < datanum; i++)
            {c2[i]=dat[ReOrder[i]];
             d2[i]=0;}
// Start FFT computation for this portion
        for(halfsize=1;halfsize<datanum;halfsize=halfsize*2)
        {Acur=0;
         Astep=datanum/(halfsize*2);
         phaseR=1;
         phaseI=0;
         for( fftStep = 0; fftStep < halfsize; fftStep++)
             {
         for (int i=fftStep; i < datanum; i=i+(halfsize*2 ))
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
        }
// compute magnitude and phase and map to oversampled frequencies
        for(int k=0;k<datanum;k++) {e2[k]=0;f2[k]=0;}
        for (int k=1;k<(datanum/2);k++)
            {
              real=c2[k];
              img=d2[k];
              mag=(float) (2.0*Math.sqrt(real*real+img*img));
          if (img>0.0) sgn=1.0f;
          else sgn=-1.0f;
          if (img==0.0) phase=0.0f;
          else if (real==0.0) phase=(float) (sgn*Math.PI/2.0);
          else phase=(float) Math.atan2(img,real);
          phaseDif=phase-LastPhase[k];
          LastPhase[k]=phase;
          phaseDif=(float) (phaseDif-(double)k*omega);
          int piNum=(int)(phaseDif/Math.PI);
          if (piNum>=0) piNum=piNum+(piNum&1);
          else piNum=piNum-(piNum&1);
          phaseDif=(float) (phaseDif-Math.PI*piNum);
  // get deviation from bin frequency from the +/- PI interval
  // compute the k-th partials' true frequency
          OrigMag[k]=mag;
          OrigFreq[k]=((float)k+phaseDif*in_omega)*(LeastCount);
            }
  //Now I have OrigMag[k], OrigFreq[k]
        float tempFac=1.0f;
        // Bin k keeps 0.925^(k+1) of its magnitude; bin 63 keeps about 0.007.
        for(int k=0;k<datanum/2;k++)   //Decay formant #1
           {
             tempFac=tempFac*ExpFac;
             OrigMag[k]=tempFac*OrigMag[k];
           }
        Arrays.fill(NewMag,0);
        Arrays.fill(NewFreq,0);
        int index;
        for(int k=0;k<BinLimit;k++) //Cycle through input frequencies below BinLimit
            {
             index=(short)(k*FreqFactor);               //Shifts up or down currently peaks according to voice type
             if (index<BinLimit)
                 {
                 if (k<BinMark) NewMag[index]=OrigMag[(int)(k*Fac1)];       //Below BinMark, scale bins by Fac1
                 else NewMag[index]=OrigMag[(int)(k*Fac2)];          //Alter right inner cutoff
                 NewFreq[index]=OrigFreq[k]*FreqFactor;
                  }
                }
       for(int k=0;k<128;k++) {NewMag[2*k]=(float)(NewMag[2*k]*(fC[k]/50.0));NewMag[2*k+1]=(float)(NewMag[2*k+1]*(fC[k]/50.0));}
        for(int k=0;k<=(datanum/2);k++)
        {mag=NewMag[k];
        AssignedFreq=NewFreq[k];
        phase=SumPhase[k]+AssignedFreq*phaseStep;
        int piNum=(int)(phase/Math.PI);
        if (piNum>=0) piNum=piNum+(piNum&1);
        else piNum=piNum-(piNum&1);
        phase=(float) (phase-Math.PI*piNum);
        SumPhase[k]=phase;
        e2[k]=(float) (mag*Math.cos(phase));
        f2[k]=(float) (mag*Math.sin(phase));
       }
       for ( int i = 0; i < datanum; i++) {c2[i]=e2[ReOrder[i]];d2[i]=f2[ReOrder[i]];}
       for(halfsize=1;halfsize<datanum;halfsize=halfsize*2)
       {Acur=0;
        Astep=datanum/(halfsize*2);
        phaseR=1;
        phaseI=0;
        for( fftStep = 0; fftStep < halfsize; fftStep++)
            {
        for(int i=fftStep; i < datanum; i=i+(halfsize*2 ))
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
       }
       for(int i=0;i<datanum;i++)pSaveBuffer2[CurStep+i]+=(int)(c2[i]*Hamm[i]*mult);
       CurStep+=stepSize;
        }
       int data;
       for(int i=0;i<OUT_BUFFER_SIZE;i++){data=(int)(.2*pSaveBuffer2[i]+.8*Odata);Odata=data;pSaveBuffer2[i]=data;}  //smooths to antialias
       for(int i=0;i<OUT_BUFFER_SIZE;i++)
            {
            data=pSaveBuffer2[i];
            data=(int)(Coeff[0]*data+Coeff[1]*dataOld-Coeff[2]*dataPre);
            dataPre=dataOld;
            dataOld=data;
             EchoBuffer[putptr]=data;
             int index=(int)(putptr-ReverbDelay*400);
             if(index<0) index=index+20000;
            data=(int)(.9*data+.1*EchoBuffer[index]);
            data=(int)(Volume*data);
            if(data>32767){data=32767;Clippings++;}
            if(data<-32768){data=-32768;Clippings++;}
            buffer[2*i+1]=buffer[2*i]=(short) data;
            putptr++;
            if(putptr>=20000)putptr=0;}
        PlayedLength+=OUT_BUFFER_SIZE;
        for(int i=0;i<OUT_BUFFER_SIZE;i++)pSaveBuffer2[i]=pSaveBuffer2[OUT_BUFFER_SIZE+i];  //Shift overlap-add remainder to the front
        Arrays.fill(pSaveBuffer2,OUT_BUFFER_SIZE,(2*OUT_BUFFER_SIZE),0);
   return;
   }


}
