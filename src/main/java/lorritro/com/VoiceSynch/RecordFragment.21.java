package lorritro.com.VoiceSynch;

import java.util.Arrays;

// Static audio buffers and the routines that build output samples with echo, pitch and
// tremolo effects.
public class RecordFragment extends BaseFragment {


    static int SampleRate = 16000;

    static short datanum0 = 256;

    static float[] Amp = new float[RecordFragment.datanum3], dat = new float[RecordFragment.datanum3],
            c2 = new float[RecordFragment.datanum3], d2 = new float[RecordFragment.datanum3],
            e2 = new float[RecordFragment.datanum3], f2 = new float[RecordFragment.datanum3],
            NewMag = new float[RecordFragment.datanum3 * 2], NewFreq = new float[RecordFragment.datanum3 * 2],
            SumPhase = new float[RecordFragment.datanum3];

    static int NewOffset, index, CurStep, Acur, Astep;

    static float phaseR, phaseI;

    static double CONV_FAC = 1.3953066666603753;

    static float AssignedFreq, FreqFactor, mag, phase, phaseStep, cPhase, tempR, tempI;

    static float TremPhase, addTremPhase;

    static double Odata = 0.0, Odata2 = 0.0, Odata3 = 0.0;

    static int Prevlen, offset, fftStep, halfsize, putptr, stepSize;

    static float []Cosine = new float[RecordFragment.datanum], Cosine0 = new float[RecordFragment.datanum0],
            Sine0 = new float[RecordFragment.datanum0], Hamm0 = new float[RecordFragment.datanum0];

    static int []ReOrder0 = new int[RecordFragment.datanum0];

    /**
     * Each routine resets its own state when init is 1 and then clears it. It has to be set again
     * before a different routine starts.
     */
    static byte osamp = 8, init = 0;

    static int PlayedLength = 0, wavelen;

    static int PlayedLengthErr = 0;

    static int OUT_BUFFER_SIZE = 2048, xOld, xOlder;

    /**
     * This counts every clamped output sample across all routines, and nothing here resets it.
     */
    static int Clippings = 0, Rep = 4;

    /**
     * This is interleaved stereo, with each of the 2048 output samples written to both channels.
     */
    static short []buffer = new short[2*OUT_BUFFER_SIZE];

    static short []Buffer = new short[24*50000];

    static float Volume = 1.0f;

    static int [] EchoBuffer = new int[40000];
    static int [] pSaveBuffer2 = new int[OUT_BUFFER_SIZE*8];

    static int [] tempStretchBuff = new int[OUT_BUFFER_SIZE*8];

    static int NoteNum=0;

    /**
     * Indexed in thousandths of a radian, where 2π*1000 ≈ 6283 stays below 7000.
     */
    static float []SINE = new float[7000], COSINE = new float[7000];


    public static void FillBufferRoboCrowd(){

        int x, y;
        int delay;
        int BinGap = 2;
        float depth;

        float EnergyBoost=3.0f;

        double AnaFac = Math.PI *2.0 / SampleRate; // phase step of the echo modulation

        depth = (float)0.3;

        delay = 500 ;

        FreqFactor = 1.0f;

        if (init == 1){

            for (int i=0; i < datanum0; i++) {
                SumPhase[i] = Cosine[i];
            }

            init = 0;
            putptr = 0;

            cPhase = 0.0f;

        }

        offset = PlayedLength;

        // This overrides the initial 8, and only this routine reads osamp.
        osamp = 4;

        stepSize = datanum0/osamp;

        // 1.0 * 0.5 * CONV_FAC * 3.0 / 2 ≈ 1.0465, so bin k maps to bin (int)(k*1.0465). For
        // example, k=20 gives 20 and k=48 gives 50.
        FreqFactor = (float)(FreqFactor * (0.5 * CONV_FAC * EnergyBoost / BinGap));

        phaseStep = (float)(Math.PI *2.0 *stepSize);

        // 2 / (4 * 256) = 1/512. Neither transform pass divides by N, so that scaling and the 4x
        // overlap are both absorbed here.
        float mult = 2.0f / (osamp * datanum0);

        NewOffset = offset;

        CurStep = 0;
        // 32 hops of stepSize 64 give 2048 samples, matching OUT_BUFFER_SIZE. The last frame
        // writes pSaveBuffer2 up to index 31*64+255 = 2239.
        for (int h=0; h < Rep*2 * osamp; h++) {

            NewOffset = offset + CurStep;

        // Apply the Hamming window

            for (int i=0; i < datanum0; i++) {
                dat[i] = (float)Buffer[NewOffset+i]*Hamm0[i];
            }

        ////Now do Fourier, t to f

        //reorder for Fourier
            for (int i=0; i < datanum0; i++) {
                c2[i] =dat[ReOrder0[i]];  //real part
                d2[i]=0;                                        //imaginary part
            }

            for (halfsize=1; halfsize < datanum0; halfsize*=2){
                Acur=0;
                Astep=datanum0/(halfsize*2);

        //set cos 1, sin 0, given w=1, k=0;
                phaseR=1.0f;  //== Cosine[theta] k=0 on first pass
                phaseI=0.0f;  //== Sine[theta] k=0 on first pass

                for (fftStep=0; fftStep < halfsize; fftStep+=1) {
                    for (y=fftStep; y < datanum0; y+=(halfsize*2)) {
                        tempR= (phaseR*(float)c2[halfsize + y]  - phaseI*d2[halfsize+y] );
                        tempI = (phaseR*d2[halfsize+y] + phaseI*(float)c2[halfsize+y]);
                        c2[halfsize+y] =(c2[y] - tempR);   //c is real.
                        d2[halfsize+y] =(d2[y] - tempI);   //d is imag
                        c2[y]=c2[y] + tempR;
                        d2[y]=d2[y] + tempI;
                    }
                    Acur=(Acur+Astep)%datanum0;
                    phaseR=Cosine0[Acur]; // cos(TWOPI * k/N)
                    // The forward pass uses -sin twiddles. The inverse loop below differs only in
                    // taking +sin at this point.
                    phaseI=-Sine0[Acur]; // sin(TWOPI * k/N)
                }
            }

        //Fourier done, on to pitch shift
        //Rect to polar

            for (x=0; x < datanum0/2;x++){
                Amp[x]= (float)(2*Math.sqrt(c2[x]*c2[x] + d2[x]*d2[x]));  //True Amp
            }

        //Now construct spectrum shifted;
            for (x=0; x < datanum0;x++){
                e2[x] = 0;
                f2[x] = 0;
            }           //clear

            Arrays.fill(NewFreq,0);
            Arrays.fill(NewMag,0);
        //Scale frequency number in spectrum
            for (int k=BinGap; k < datanum0/4;k+=BinGap){
                index=(int)((k*FreqFactor));
                // Bins at or above 64 (datanum0/4) are dropped, so nothing above a quarter of the
                // band is resynthesised.
                if (index < datanum0/4){
                    NewMag[index] = NewMag[index] + Amp[index];
                    NewFreq[index] = (float)(1.0f * (k*FreqFactor/datanum0));
                }
            }

        // go through new frequencies

            for (int i=0; i < datanum0/2;i++){   //don't go to Nyquist yet
                mag = NewMag[i];
                AssignedFreq = NewFreq[i] ;
                float deltaPhase = AssignedFreq * phaseStep;
                phase = SumPhase[i] + deltaPhase;  //Add this branches phase for next loop around
                // Subtracts whole turns (0.159... is 1/(2π)), so a non-negative phase lands in [0,
                // 2π). For example, 7.0 becomes 0.7168, which is table index 716. The index below
                // relies on the phase staying non-negative.
                phase = (float)(phase - (int)(phase * 0.15915494309189535) * 6.283185307179586);   //wrap
                SumPhase[i] = phase;
                e2[i]=mag*COSINE[(int)(phase*1000)];   // tables indexed in thousandths of a radian
                f2[i]=mag*SINE[(int)(phase*1000)];
            }

            for (int i=0; i < datanum0; i++) {
                c2[i] = e2[ReOrder0[i]];  //real part
                d2[i] = f2[ReOrder0[i]];  //imaginary part
            }

    // spectrum shifted, now inverse FFT

            for (halfsize=1; halfsize < datanum0; halfsize*=2){
                Acur=0;
                Astep=datanum0/(halfsize*2);

        //set cos 1, sin 0, given w=1, k=0;
                phaseR=1.0f;  //== Cosine[theta] k=0 on first pass
                phaseI=0.0f;  //== Sine[theta] k=0 on first pass

                for (fftStep=0; fftStep < halfsize; fftStep+=1) {
                    for (y=fftStep; y < datanum0; y+=(halfsize*2)) {
                        tempR= (phaseR*(float)c2[halfsize + y]  - phaseI*d2[halfsize+y] );
                        tempI = (phaseR*d2[halfsize+y] + phaseI*(float)c2[halfsize+y]);
                        c2[halfsize+y] =(c2[y] - tempR);   //c is real.
                        d2[halfsize+y] =(d2[y] - tempI);   //d is imag
                        c2[y]=c2[y] + tempR;
                        d2[y]=d2[y] + tempI;
                    }
                    Acur=(Acur+Astep)%datanum0;
                    phaseR=Cosine0[Acur]; // cos(TWOPI * k/N)
                    // The positive sine makes this pass the inverse of the one above, and its
                    // scaling is left to mult.
                    phaseI=Sine0[Acur]; // sin(TWOPI * k/N)
                }
            }

            // Overlap-add the windowed result
            for (int i=0; i < datanum0; i++) {
                // A compound += on an int array truncates the float product toward zero. Each
                // output sample sums 4 overlapping frames (256 / 64).
                pSaveBuffer2[i+CurStep] +=  (((c2[i]))*mult *Hamm0[i]);
            }
            CurStep +=  stepSize;
        }

        //now do an echo loop with this buffer

        int data,tempdata2;

        for (int i=0; i < OUT_BUFFER_SIZE; i++) {  //Output one sample per pass


            data = pSaveBuffer2[i];
            //Echo
            EchoBuffer[putptr] = data;

            // AnaFac is 2π/16000, so the delay completes one sweep per 16000 output samples.
            cPhase += AnaFac;

            if(cPhase >= 2*Math.PI) cPhase -= 2*Math.PI;

            // The delay swings between 350 and 650 samples (500 ± 0.3*500). A single wrap by 20000
            // suffices because x never drops below -650.
            x = (int) (putptr - delay - delay * depth * Math.sin(cPhase));

            // The echo ring wraps at 20000 even though EchoBuffer holds 40000, and putptr below
            // uses the same bound.
            if(x < 0) x = x + 20000;

            tempdata2 = EchoBuffer[x];

            data += tempdata2;


            data = (int)(Volume * data );

            if(data > 32767){
                Clippings++;
                data = 32767;
            }
            if(data < -32768){
                Clippings++;
                data = -32768;
            }

            buffer[i*2] = buffer[i*2+1] = (short)data;  //Stereo output


            //echo ptr
            if(++putptr >= 20000 ) putptr = 0;
        }

        // Input consumed per call always equals the 2048 output samples.
        PlayedLength += OUT_BUFFER_SIZE;

        //Shift the overlap area down and clear its upper half

        for (int i=0; i < OUT_BUFFER_SIZE; i++) {
            // Frame tails written past 2048 (up to index 2239) become the first samples of the
            // next call's output.
            pSaveBuffer2[i] = pSaveBuffer2[OUT_BUFFER_SIZE+i];
        }

            Arrays.fill(pSaveBuffer2,OUT_BUFFER_SIZE,OUT_BUFFER_SIZE*2,0);


    }

    public static void FillBufferPitchStretch(int n){

        int x, templength;

        int desired_length;

        int FrameSize;

        float fac;

        FrameSize = OUT_BUFFER_SIZE / 32;

        if (init==1){

            Prevlen = 125;

            Odata3 = 0.0;
            Odata2 = 0.0;
            Odata = 0.0;

            xOlder = 0;
            xOld = 0;

            init = 0;
            putptr = 0;
        }

        templength = 0;

        int offset = PlayedLength;

        for (int j=0; j < 32; j++){

            //Find the period of the pitch

            wavelen = Yin(offset);

            // Yin must not return 0 here, since the integer division would throw
            // ArithmeticException. When Limit rejects the rate, the last accepted period is reused
            // (125 after init, which is 128 Hz).
            if (Limit(SampleRate / wavelen))
                Prevlen = wavelen;
            else wavelen=Prevlen;

            // A zeroed period makes the frame a straight copy and advances the offset the full 64.
            if (wavelen >= 512)             //no work
                wavelen = 0;

            desired_length = FrameSize;

            // With FrameSize 64 and wavelen 20, overlapped is 24 and input advances 44 per frame.
            // The 32 frames then read 1408 samples to fill 2048.
            float overlapped = desired_length - wavelen*2;

        // Initialise the work buffer with n
            for (int i=0; i < FrameSize*2; i++){
                // Slots from desired_length - wavelen upward are not overwritten by the next pass,
                // so n is the base the second pass adds onto there.
                tempStretchBuff[i] = n;
            }
        // take the input and fade it out after the first wavelen samples
            for (int i=0; i < desired_length - wavelen; i++){
                if(i < wavelen) {
                    tempStretchBuff[i] = (int) (Buffer[(offset + i)]);
                }
                else{
                    fac = 1.0f - (float)(i - wavelen) / overlapped;
                    tempStretchBuff[i] = (int)((float)Buffer[offset + i] * fac);
                }
            }

        //Fill with new input

        for (int i=0; i < desired_length - wavelen; i++){
            if (i < (desired_length - 2*wavelen) ){
                fac = (float)i/overlapped;
                tempStretchBuff[wavelen + i] += Buffer[offset + i] * fac;
            }
            else{
                tempStretchBuff[wavelen + i] += Buffer[offset + i];
            }
        }

        //copy over to output and increment
            for (int i=0; i < FrameSize; i++){
                pSaveBuffer2[j*(FrameSize) + i] = tempStretchBuff[i];
            }
            templength = templength + FrameSize - wavelen;
            offset = offset + FrameSize - wavelen;
        }

        for (int i=0; i < OUT_BUFFER_SIZE; i++) {

            int data = pSaveBuffer2[i];

            //Echo
            EchoBuffer[putptr] = data;
            x = (putptr - 2000);
            if (x < 0) x = x + 20000;
            // This is a 10% echo taken 2000 samples back (125 ms at 16 kHz) in the 20000-sample
            // ring.
            data = (int) (0.9 * data + 0.1 * EchoBuffer[x]);
            // This is a one-pole low-pass. Odata carries across calls and is cleared only on init.
            data = (int) (0.8 * Odata + 0.2 * (data));
            Odata = data;
            data = (int) (Volume * data);
            if (data > 32767) {
                Clippings++;
                data = 32767;
            }
            if (data < -32768) {
                Clippings++;
                data = -32768;
            }
            buffer[i * 2] = buffer[i * 2 + 1] = (short) data;

            //echo ptr
            if (++putptr >= 20000) putptr = 0;
        }

        // PlayedLength advances by input actually consumed (32*(64 - wavelen) for a steady
        // period), not by the 2048 output samples.
        PlayedLength += templength;

    }


    public static void FillBufferPitchCompress(int n){

       int FrameSize;

        float  factor;

        FrameSize = OUT_BUFFER_SIZE / 32;

        if (init==1){

            Odata = 0.0;
            Odata2 = 0.0;
            Odata3 = 0.0;

            xOlder = 0;
            xOld = 0;

            Prevlen = 125;

            putptr = 0;

            init = 0;

        }

        int offset = PlayedLength;

        int templength = 0;

        for (int j=0; j < 32; j++){

            //Find the period of the pitch

            wavelen = Yin(offset);

            // This uses the same period fallback as the stretch routine, so wavelen must again be
            // non-zero.
            if (Limit(SampleRate / wavelen))
                Prevlen = wavelen;
            else wavelen=Prevlen;

            // For example, period 100 with n=1 skips 100 samples, so each frame consumes 164
            // samples and a call consumes 5248.
            wavelen *= n;   // skip n periods

            factor = (float)FrameSize;

            // Initialise the output buffer with 0's
            for (int i = 0; i < FrameSize + 100; i++)
                tempStretchBuff[i] = 0;


            // The fade-out weight 1 - i/64 here and the fade-in i/64 below sum to 1 for every
            // sample.
            for (int i=0; i < FrameSize; i++){
                tempStretchBuff[i] = (int)(Buffer[offset + i]*(1.0 - ((float)i / factor)));
            }   //Just linear now


        //Fill with new input

            for (int i=0; i < FrameSize; i++){
                // This reads up to offset + wavelen + 63, so Buffer must hold that far past the
                // frame start.
                tempStretchBuff[i] += Buffer[offset + i + wavelen] * ((float)i / factor);
            }

        //copy over to output and increment

            for (int i=0; i < FrameSize; i++){
                pSaveBuffer2[j*(FrameSize) + i] = tempStretchBuff[i];
            }

            templength = templength + wavelen + FrameSize;

            offset = offset + wavelen + FrameSize;

        }

        for (int i=0; i < OUT_BUFFER_SIZE; i++) {

            int data = pSaveBuffer2[i];

            data = (int) (0.8 * Odata + 0.2 * data);

            Odata = data;

            data = (int) (Volume * data);

            if (data > 32767) {
                Clippings++;
                data = 32767;
            }
            if (data < -32768) {
                Clippings++;
                data = -32768;
            }
            buffer[i * 2] = buffer[i * 2 + 1] = (short) data;

        }

        PlayedLength += templength;

    }

    public static void FillBufferPitchBaseErratic(){

        if (init==1){

            Prevlen = 100;
            putptr = 0;
            NoteNum = 0;
            init = 0;
            // From here, reading runs on its own position, while PlayedLength still advances 2048
            // per call.
            PlayedLengthErr = PlayedLength;
        }

        // NoteNum is incremented before the mod, so the first call after init uses 1. Calls with
        // 0-7 stretch and 8-15 compress, eight of each per 16-call cycle.
        NoteNum++;

        NoteNum = NoteNum % 16;

        int templength = 0;

        int data,i,j;

        int divisor = 8;

        // 2048/8 = 256 samples per frame.
        int FrameSize = OUT_BUFFER_SIZE/divisor;


        for (j=0; j < divisor; j++){

            int offset = PlayedLengthErr + templength;

            wavelen = Yin(offset);

            if (Limit(SampleRate / wavelen))
                Prevlen = wavelen;
            else wavelen=Prevlen;


            if(NoteNum < 8){

                // Initialise the output buffer with 0's
                for (i = 0; i < wavelen*2 + FrameSize + 100; i++)
                    tempStretchBuff[i] = 0;

                for (i=0; i < wavelen; i++){
                    tempStretchBuff[i] = Buffer[offset + i];
                }

                // This is a second copy of one period, crossfaded from the next period back into
                // the current one. The frame therefore advances only 256 - wavelen.
                for (i=0; i < wavelen; i++){
                    tempStretchBuff[wavelen + i] = (int)((1.0f - (float)i / (float)wavelen)*Buffer[offset + i + wavelen]+ (float)Buffer[offset + i] * i / wavelen); //crossfaded
                }

                // The rest of the frame runs one period behind the input.
                for (i=wavelen*2; i < FrameSize; i++){
                    tempStretchBuff[i] = Buffer[offset + i - wavelen];
                }

                for (i=0; i < FrameSize; i++){
                    data = tempStretchBuff[i];
                    pSaveBuffer2[j*FrameSize + i] = data;
                }

                templength = templength + (FrameSize - wavelen) ;

            }else{

                // Initialise the output buffer with 0's
                for (i = 0; i < wavelen*2 + FrameSize + 100; i++)
                    tempStretchBuff[i] = 0;

                // This crossfades from the current period into the next, after which output reads
                // one period ahead. The frame advances 256 + wavelen, so period 100 consumes 356.
                for (i=0; i < wavelen; i++){
                    tempStretchBuff[i] = (int)((1.0f - (float)i / (float)wavelen)*Buffer[offset + i] + (float)Buffer[offset + i + wavelen] * i / wavelen); //crossfaded
                }

                for (i=wavelen; i < FrameSize; i++){
                    tempStretchBuff[i] = Buffer[offset + i + wavelen];
                }

                for (i=0; i < FrameSize; i++){
                    data = tempStretchBuff[i];
                    pSaveBuffer2[j*FrameSize + i] = data;
                }

                templength = templength + FrameSize + wavelen ;

            }
        }



        //Now use a low-pass to smooth the result

        for (i=0; i < OUT_BUFFER_SIZE; i++){
            // The smoothed value is written back before volume is applied. This routine's init
            // does not reset Odata, so it carries over from the previous effect.
            data = pSaveBuffer2[i];
            data = (int)(0.8*Odata + 0.2*data);
            Odata = data;
            pSaveBuffer2[i] = data;
        }

        //Now output
        for (i=0; i < OUT_BUFFER_SIZE; i++) {

            data = pSaveBuffer2[i];

            data = (int)(Volume * data );

            if(data > 32767){
                Clippings++;
                data = 32767;
            }

            if(data < -32768){
                Clippings++;
                data = -32768;
            }

            buffer[i*2] = buffer[i*2+1] = (short)data;  //Stereo output

        }

        PlayedLengthErr += templength;

        PlayedLength += OUT_BUFFER_SIZE;

    }

    public static void FillBufferPitchBaseErratic2(){

        if (init==1){

            Prevlen = 100;

            putptr = 0;

            NoteNum = 0;

            init = 0;

            PlayedLengthErr = PlayedLength;

        }

        NoteNum++;

        // Mod 8 with a split at 4 switches direction every 4 calls instead of every 8.
        NoteNum = NoteNum % 8;

        int templength = 0;

        int divisor = 8;

        int FrameSize = OUT_BUFFER_SIZE/divisor;

        for (int j=0; j < divisor; j++){

            int offset = PlayedLengthErr + templength;

            wavelen = Yin(offset);

            if (Limit(SampleRate / wavelen))
                Prevlen = wavelen;
            else wavelen=Prevlen;

            if(NoteNum < 4){

            // Initialise the output buffer with 0's
            for (int i=0; i < wavelen*2 + FrameSize + 100; i++){
                    tempStretchBuff[i] = 0;
            }

            for (int i=0; i < wavelen; i++){
                tempStretchBuff[i] = Buffer[offset + i];
            }

            for (int i=0; i < wavelen; i++){
                tempStretchBuff[wavelen + i] = (int)((float)Buffer[offset + i] * i / wavelen + (1.0f - (float)i / (float)wavelen)*Buffer[offset + i + wavelen]); //crossfaded
            }


            for (int i=wavelen*2; i < FrameSize; i++){
                tempStretchBuff[i] = Buffer[offset + i - wavelen];
            }

            for (int i=0; i < FrameSize; i++){
                int data = tempStretchBuff[i];
                pSaveBuffer2[j*FrameSize + i] = data;
            }


                templength = templength + (FrameSize - wavelen);

            }else{

                // Initialise the output buffer with 0's
                for (int i = 0; i < wavelen*2 + FrameSize +
                        100; i++)
                    tempStretchBuff[i] = 0;

                for (int i=0; i < wavelen; i++){
                    tempStretchBuff[i] = (int)((float)Buffer[offset + i+ wavelen] * i / wavelen + (1.0f - (float)i / (float)wavelen)*Buffer[offset + i ]); //crossfaded
                }


                for (int i=wavelen; i < FrameSize; i++){
                    tempStretchBuff[i] = Buffer[offset + i + wavelen];
                }

                for (int i=0; i < FrameSize; i++){
                    int data = tempStretchBuff[i];
                    pSaveBuffer2[j*FrameSize + i] = data;
                }

                templength = templength + wavelen+FrameSize ;

            }
        }


        //Now use a low-pass to smooth the result

        for (int i=0; i < OUT_BUFFER_SIZE; i++){
            int data = pSaveBuffer2[i];
            data = (int)(0.8*Odata + 0.2*data);
            Odata = data;
            pSaveBuffer2[i] = data;
        }

        //Now output
        for (int i=0; i < OUT_BUFFER_SIZE; i++) {

            int data = pSaveBuffer2[i];

            data = (int)(Volume * data );

            if(data > 32767){
                Clippings++;
                data = 32767;
            }
            if(data < -32768){
                Clippings++;
                data = -32768;
            }

            buffer[i*2] = buffer[i*2+1] = (short)data;  //Stereo output

        }

        PlayedLengthErr += templength;

        PlayedLength += OUT_BUFFER_SIZE;

    }

    public static void FillBufferTremolo(int opt){

        int x;

        float depth = 0.3f;

        int FrameSize = OUT_BUFFER_SIZE / 8;

        float fac1,fac2,tremFreq;


        if (init==1){

            TremPhase = 0.0f;
            Prevlen = 125;
            init = 0;
            putptr = 0;    //for echo

        }

        for (int j=0; j < 8; j++) {

            // Frame j reads input from PlayedLength + 256j, so input advances at the output rate.
            int offset = PlayedLength + j * FrameSize;

            if (opt == 0) {   // tremolo rate follows the pitch

                wavelen = Yin(offset);

                if (Limit(SampleRate / wavelen))
                    Prevlen = wavelen;
                else wavelen = Prevlen;

                // Tremolo runs at half the detected pitch, so period 100 gives 16000*0.5/100 = 80
                // Hz.
                tremFreq = (float) (SampleRate * 0.5f / wavelen);

            } else     // fixed rate
                tremFreq = 50f;

            addTremPhase = (float) (Math.PI * 2.0 * tremFreq / SampleRate);

            fac1 = depth;
            fac2 = 1.0f - fac1;

            for (int i = 0; i < FrameSize; i++) {

                TremPhase += addTremPhase;

                // TremPhase carries across frames and calls so the modulation never jumps, and it
                // is reset only on init.
                if (TremPhase >= 2 * Math.PI) TremPhase -= 2 * Math.PI;

                double data = Buffer[offset + i];

                // The gain is 0.7 + 0.3*sin, which ranges from 0.4 to 1.0.
                data = data * (fac2 + fac1 * Math.sin(TremPhase));

                pSaveBuffer2[j * FrameSize + i] = (int) data;
            }
        }

        //Now output

        for (int i=0; i < OUT_BUFFER_SIZE; i++) {

            int data= pSaveBuffer2[i];

            EchoBuffer[putptr] = data;

            x = (putptr - 2000);
            if(x < 0) x = x + 20000;


            data =(int)( 0.9*data + 0.1 * EchoBuffer[x]);


            data = (int)(Volume * data ) ;

            if (data > 32767) {
                Clippings++;
                data = 32767;
            }
            if (data < -32768) {
                Clippings++;
                data = -32768;
            }

            buffer[i * 2] = buffer[i * 2 + 1] = (short) data;


            //echo ptr
            if (++putptr >= 20000) putptr = 0;
        }


        PlayedLength += OUT_BUFFER_SIZE;

    }

}
