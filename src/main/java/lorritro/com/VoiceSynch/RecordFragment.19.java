package lorritro.com.VoiceSynch;
import java.util.Arrays;

/**
 * Audio processing state and routines that pitch-correct, filter, fade, mix and
 * denoise the recorded samples.
 */
public class RecordFragment extends BaseFragment
{
    static int Acur, Astep;
	static float phaseR, phaseI, real, img, tempR, tempI, mag, phase;
	static int fftStep, halfsize;
	
	static int VAR_BUFFER_SIZE, stepSize, PlayedLength = 0, RecordLength = 0, EchoDelay = 3000, 
	           Clippings = 0, UserPitch = 50, NotchFreq = 1000, BandLow = 500, BandWidth = 1500,  OUT_BUFFER_SIZE = 2048;	
	
	static byte osamp = 8;
	static int Rep = 4;	                                              
	static int SampleRate = 16000;
		
	static int[] pSaveBuffer2 = new int[OUT_BUFFER_SIZE * 8];
	static short[] buffer = new short[OUT_BUFFER_SIZE * 2];
	/**
	 * Holds 1200000 samples, 75 s at 16000 Hz.
	 */
	static short[] Buffer = new short[1200000];
	static float[] SINE = new float[7000];
	
	static float[] dat = new float[RecordFragment.datanum3];
	static float[] c2 = new float[RecordFragment.datanum3], d2 = new float[RecordFragment.datanum3];
	static float[] OrigMag = new float[RecordFragment.datanum3 * 2], OrigFreq = new float[RecordFragment.datanum3 * 2];
	static int[] peak = new int[RecordFragment.datanum3 * 2], oldPeak = new int[RecordFragment.datanum3 * 2];
	
	static int peakNum;			
	static int xOld, xOlder;
	static double Odata = 0, Odata2, a0, a1, a2, b1, b2, c, d, K;
	static int Data;

	static int putptr;
	static int[] EchoBuffer = new int[40000];
	static int rmsRef = 512;
	static byte selectedEffect = 0;
	public static void DeNoise()
	{
		int val, rms;
		// 8 blocks of 256 samples cover the 2048-sample output buffer.
		int begAudio = OUT_BUFFER_SIZE / 8;
		
		if (1 == init) 
		{
			init = 0;
		}
		
        // Attenuate each 256-sample block whose RMS level is below rmsRef
        for(int j = 0, offset = PlayedLength; j < 8; j++)
        {
        	rms = RMS(offset + j * 256);
        	for(int i = 0; i < begAudio; i++)
        	{
        		val = Buffer[offset + j * 256 + i];
        		if(rms < rmsRef)
        			val /= 16;
                val = (int)(Volume * val);
        			
	        	if(val > 32767)
	        	{
	        		Clippings++;
	        		val = 32767;
	        	}
	        	if(val < -32768)
	        	{
	        		Clippings++;
	        		val = (int) -32768;
	        	}
	        	// Each mono sample is written to two adjacent slots, filling the 4096-entry
	        	// interleaved buffer.
	        	buffer[2 * (j * 256 + i) + 1] = buffer[2 * (j * 256 + i)] = (short)val;
        	}
        }
		PlayedLength += OUT_BUFFER_SIZE;
	}
	public static void SuppressSamples()
	{
		int val;
		
		if (1 == init) 
		{
			init = 0;
		}
		
        for(int i = 0; i < OUT_BUFFER_SIZE; i++)
        {
        	val = (int)((Buffer[PlayedLength + i]));
			// Divides by 32, about -30 dB. Output stays within ±1024, so no clamp is needed.
			// Volume is not applied.
			val /= 32;
        	buffer[2 * i + 1] = buffer[2 * i] = (short)val;
        }
		PlayedLength += OUT_BUFFER_SIZE;
	}
	public static void FadeOut()
	{
		int temp;
		if(init == 1)
		{
			init = 0;
		}
		// Ramp the volume down over the last 32000 samples of the recording
		for(int i = 0; i < OUT_BUFFER_SIZE; i++)
        {
			temp = PlayedLength + i;
        	temp = Buffer[temp];
        	if(PlayedLength + i > RecordLength - 32000)
        	{
        		// Factor falls linearly to 0 at RecordLength. At 16000 samples before the end it
        		// is 0.5. The compound assignment truncates back to int.
        		temp *= ((float)(RecordLength - (PlayedLength + i)) / 32000f);
        	}
        	
        	if(temp > 32767)
        	{
        		Clippings++;
        		temp = 32767;
        	}
        	if(temp < -32768)
        	{
        		Clippings++;
        		temp = (int) -32768;
        	}
        	temp = (short)temp;
            buffer[2 * i + 1] = buffer[2 * i] = (short)temp;
        }
        
		PlayedLength += OUT_BUFFER_SIZE;
	}
	static float curVolFac = 1.0f;
	public static void FadeIn()
	{
		int temp;
		// Full volume is reached after 32000 samples, 2 s at 16000 Hz. curVolFac carries over
		// between calls and is reset only on init.
		float acc = 1.0f/32000.0f;
		if(init == 1)
		{
			curVolFac = 0;
			init = 0;
		}
		for(int i = 0; i < OUT_BUFFER_SIZE; i++)
        {
			curVolFac += acc;
			if(curVolFac > 1)
				curVolFac = 1;
        	temp = (int)(Buffer[PlayedLength + i] * Volume * curVolFac);
        	if(temp > 32767)
        	{
        		Clippings++;
        		temp = 32767;
        	}
        	if(temp < -32768)
        	{
        		Clippings++;
        		temp = (int) -32768;
        	}
        	temp = (short)temp;
            buffer[2 * i + 1] = buffer[2 * i] = (short)temp;
        }
        
		PlayedLength += OUT_BUFFER_SIZE;
	}
	static int mixOffset;
	static boolean mixEffect = false;
	public static void MixEffect() 
	{
		int val;
		
		if (1 == init) 
		{
			mixEffect = true;
			mixOffset = 22;
			init = 0;
		}
		
        // Average the recording with every third sample of the selected effect until it runs out
        for(int i = 0, offset = PlayedLength; i < OUT_BUFFER_SIZE; i++)
        {
        	val = Buffer[offset + i];
        	// Pre-incremented, so the first effect sample read is index 25. The effect is read at
        	// three times the playback rate. Once it ends, mixEffect stays false until the next
        	// init.
        	if(mixEffect && (mixOffset += 3) < Size[selectedEffect] - 100)
        	{
        		val = (val + Animals[selectedEffect][mixOffset]) / 2;
        	}
        	else
        		mixEffect = false;
        	val = (int)(Volume * val);
        	if(val > 32767)
        	{
        		Clippings++;
        		val = 32767;
        	}
        	if(val < -32768)
        	{
        		Clippings++;
        		val = (int) -32768;
        	}
        	buffer[2 * i + 1] = buffer[2 * i] = (short)val;
        }
		PlayedLength += OUT_BUFFER_SIZE;
	}
	static short[][] Animals = new short[15][];
	static int[] Size = new int[15];
	
	public static void HighPass()
	{
		int val;
		
		if (1 == init) 
		{
			// Compute the coefficients at 4000 Hz, then restore the user's HighCut so the other
			// effects still see it.
			tempHighCut = HighCut;
			HighCut = 4000;
			Equalizers(1);
			HighCut = tempHighCut;
			init = 0;
		}
		
        for(int i = 0, offset = PlayedLength; i < OUT_BUFFER_SIZE; i++)
        {
        	Data = Buffer[offset + i];
            // The feed-forward terms are scaled by 4 and the output then doubled.
            val = (int) (4 * (a0 * Data + a1 * xOld + a2 * xOlder) - b1 * Odata - b2 * Odata2);
            // Filter history is static, shared by all biquad effects, and not reset on init here,
            // so it carries over from earlier calls.
            xOlder = xOld;
        	xOld = Data;
            Odata2 = Odata;  
            Odata = val; 
            val *= 2;
        	val = (int)(Volume * (val));
        			
        	if(val > 32767)
        	{
        		val = 32767;
        		Clippings++;
        	}
        	if(val < -32768)
        	{
        		val = (int) -32768;
        		Clippings++;
        	}
        	buffer[2 * i + 1] = buffer[2 * i] = (short)val;
        }
		PlayedLength += OUT_BUFFER_SIZE;
	}
	public static void HighPass2()
	{
		int val;
		
		if (1 == init) 
		{
			Equalizers(1);
			init = 0;
		}
		
        for(int i = 0, offset = PlayedLength; i < OUT_BUFFER_SIZE; i++)
        {
        	Data = Buffer[offset + i];
            val = (int)(a0 * Data + a1 * xOld + a2 * xOlder - b1 * Odata - b2 * Odata2);
            xOlder = xOld;
        	xOld = Data;
            Odata2 = Odata;  
            Odata = val; 
            
        	val = (int)(Volume * val);
        			
        	if(val > 32767)
        	{
        		val = 32767;
        		Clippings++;
        	}
        	if(val < -32768)
        	{
        		val = (int) -32768;
        		Clippings++;
        	}
        	buffer[2 * i + 1] = buffer[2 * i] = (short)val;
        }
		PlayedLength += OUT_BUFFER_SIZE;
	}
	static int tempHighCut;
	public static void LowPass()
	{
		int val;
		
		if (1 == init) 
		{
			Equalizers(2);
			init = 0;
		}
        
        for(int i = 0, offset = PlayedLength; i < OUT_BUFFER_SIZE; i++)
        {
        	Data = Buffer[offset + i];
            val = (int)(a0 * Data + a1 * xOld + a2 * xOlder - b1 * Odata - b2 * Odata2);
            xOlder = xOld;
        	xOld = Data;
            Odata2 = Odata;  
            Odata = val; 
        	val = (int)(Volume * (val));
        			
        	if(val > 32767)
        	{
        		val = 32767;
        		Clippings++;
        	}
        	if(val < -32768)
        	{
        		val = (int) -32768;
        		Clippings++;
        	}
        	buffer[2 * i + 1] = buffer[2 * i] = (short)val;
        }
		PlayedLength += OUT_BUFFER_SIZE;
	}
	public static void LowPass2()
	{
		int val;
		
		if (1 == init) 
		{
			Odata = 0;
			init = 0;
		}
        
        // One-pole smoothing filter
        for(int i = 0, offset = PlayedLength; i < OUT_BUFFER_SIZE; i++)
        {
            // Unity DC gain, with a time constant of about 50 samples. The output is then doubled.
            val = (int)((0.98 * Odata + 0.02*Buffer[offset + i]));
            Odata = val; 
        	val = (int)(Volume * (val) * 2.0f);
        			
        	if(val > 32767)
        	{
        		val = 32767;
        		Clippings++;
        	}
        	if(val < -32768)
        	{
        		val = (int) -32768;
        		Clippings++;
        	}
        	buffer[2 * i + 1] = buffer[2 * i] = (short)val;
        }
		PlayedLength += OUT_BUFFER_SIZE;
	}
	public static void Equalizers(int type)
	{
		switch(type)
		{
			case 0:// Band Pass    
		        c = (Math.tan(Math.PI * BandLow/ SampleRate) - 1) / (Math.tan(2 * Math.PI * BandLow / SampleRate) + 1);  
		        d = -Math.cos(2 * Math.PI * BandWidth / SampleRate); 
		        a0 = 0.5 * (c + 1);  
		        a2 = -a0;  
		        a1 = 0;
		        b2 = -c;  
		        b1 = d * (1 - c);  
		       break;
		    case 1:
		    	// Second-order Butterworth form with K = tan(π * fc / fs). For 4000 Hz at 16000
		    	// Hz: K = 1, c = 2 + √2 ≈ 3.414, a0 ≈ 0.293. The cutoff must stay below SampleRate
		    	// / 2, where tan diverges.
		    	K = Math.tan(HighCut * Math.PI / SampleRate);
		    	c = 1 + K*K + K*Math.sqrt(2);
		    	a0 = a2 = 1/c;
		    	a1 = -2*a0;
		    	b2 = (1 - K*Math.sqrt(2) + K*K) / c;
		    	b1 = (K*K - 1) * 2/c;
		    	break;
		    case 2:
		    	K = Math.tan(LowCut * Math.PI / SampleRate);
		    	c = 1 + K*K + K*Math.sqrt(2);
		    	a0 = a2 = K*K / c;
		    	a1 = a0 * 2;
		    	b2 = (1 - K*Math.sqrt(2) + K*K) / c;
		    	b1 = (K*K - 1) * 2/c;
		    	break;
		    case 3:
		    	K = Math.tan(NotchFreq * Math.PI / SampleRate);
		    	c = 1 + K*K + K*Math.sqrt(2);
		    	a0 = (K*K + 1) / c;
		    	a2 = a0;
		    	a1 = (K*K - 1) * 2 / c;
		    	b1 = a1;
		    	b2 = (1 - K*Math.sqrt(2) + K*K) / c;
		    	
		    break;
		    case -1: // Copy Buffers
		       // Pass-through: the output equals the input sample.
		       a0 = 1;  
		        a2 = 0;  
		        a1 = 0;
		        b2 = 0;  
		        b1 = 0;  
		       break;
		}
	}
	static int LowCut = 1500, HighCut = 250;
    static float Volume = 1.0f;
    
	static byte init = 0;
	static short datanum = 512;
	static float[] Cosine = new float[datanum], Sine = new float[datanum], Hamm = new float[datanum];
	static int[] ReOrder = new int[datanum];
	
	static Frame pCurFrame = new Frame();
    static Frame pPrevFrame = new Frame();
    static Frame pOldFrame = new Frame();
    
    static int MinHeight = 32;
    
    public static void FillBufferAutoTune() 
    {
        // Converts radians per sample back to Hz for the 20 Hz match window. At 16000 Hz this is
        // about 2546.5.
        float TempPitch = 0, Factor = 0, FreqFac = (float) (SampleRate / (2 * Math.PI));
        int i, j, k, m, n;
        int offset = 0;
		int tempdata = datanum;
        float data2 = 0, data1 = 0, data3 = 0;
        float u, prevFreq, slopeFreq, curAmp, prevAmp, slopeAmp, oldAmp, diff1, diff2, curFreq, curPhase, diffFreq, changePhase;
        // Pitch factor: UserPitch 0 gives 0.5, 50 gives 1.0, 100 gives 2.0.
        if(UserPitch<=50)
        	TempPitch = 0.5f + (UserPitch) / 100.0f;
            else
            	TempPitch = 1.0f + (UserPitch - 50) / 50.0f;

        if (1 == init)
        {
            pPrevFrame.EmptyFrame();
            pOldFrame.EmptyFrame();
            Odata = putptr = 0;
            init = 0;
        }
        VAR_BUFFER_SIZE = 0;
        // Cleared on every call because all partials add into this buffer with +=.
        Arrays.fill(pSaveBuffer2, 0);
        osamp = 8;
        
        stepSize = tempdata / osamp;
        Factor = 1.0f / stepSize;
        // Start one step back, because the loop adds stepSize before the first frame is read, so
        // that frame starts at offset 0.
        offset -= stepSize;
        j = 0;
        // 32 frames of stepSize 64 (512 / 8) give exactly 2048 output samples, which is
        // OUT_BUFFER_SIZE. Each call reads Buffer up to PlayedLength + 31 * 64 + 511 =
        // PlayedLength + 2495.
        while (j <Rep * osamp)
        {
            offset += stepSize;
            for(i = 0; i < (tempdata); i++)
            {
                dat[i] = Buffer[PlayedLength + (i + offset)] * Hamm[i];
            }
                // Reordered copy followed by an in-place radix-2 FFT
                for (i = 0; i < tempdata; i++)
                {
                    c2[i] = dat[ReOrder[i]];
                    d2[i] = 0.0f;
                }
                halfsize = 1;
                while (halfsize < tempdata)
                {
                    phaseR = 1.0f;
                    phaseI = 0.0f;
                    Acur = 0;
                    // The twiddle index steps by tempdata / (2 * halfsize) through the
                    // datanum-entry Cosine and Sine tables. This requires tempdata to be a power
                    // of two.
                    Astep = tempdata / (2 * halfsize);
                    for (fftStep = 0; fftStep < halfsize; fftStep++)
                    {
                        for (i = fftStep; i < tempdata; i += 2 * halfsize)
                        {
                            real =  c2[ i + halfsize];
                            img =  d2[ i + halfsize];
                            tempR = phaseR * real - phaseI * img;
                            tempI = phaseR * img + phaseI * real;
                            real = c2[ i];
                            img = d2[ i];
                             c2[ i + halfsize] = real - tempR;
                             d2[ i + halfsize] = img - tempI;
                             c2[i] = real + tempR;
                            d2[i] = img + tempI;
                        }
                        Acur += Astep;
                        Acur %= tempdata;
                        phaseR = Cosine[Acur];
                        phaseI = -Sine[Acur];
                    }
                    halfsize <<= 1;
                }
                for (k = 1; k < (tempdata / 2); k++)
                {
                    real = c2[k];
                    img = d2[k];
                    mag = (float)(2 * Math.sqrt((real * real + img * img)) / 32);
                    OrigMag[k] = mag;
                }
                peakNum = 0;
                for (k = 1; k < tempdata / 2 - 1; k++)
                if (OrigMag[k] > OrigMag[k - 1] && OrigMag[k] > OrigMag[k + 1] && OrigMag[k] >= MinHeight)
                {
                    peak[peakNum] = k;
                    oldPeak[peakNum]=k;
                    peakNum++;
                }
            // Parabolic interpolation around each spectral peak
            for (k = 0; k < peakNum; k++)
            {
                m = peak[k];
                data1 = (m == 0) ? OrigMag[m] : OrigMag[m - 1];
                data2 = OrigMag[m];
                data3 = (m < (tempdata / 2 - 1)) ? OrigMag[m + 1] : OrigMag[m];
                diff1 = data2 - data1;
                diff2 = -2 * data2 + data3 + data1;
                // A peak is strictly above both neighbours, so diff2 is always negative and never
                // zero here.
                u = 0.5f - diff1 / diff2;
                OrigFreq[m] = m + u - 1;
                curAmp = data1 + u * diff1 + 0.5f * u * (u - 1) * diff2;
                pCurFrame.peaks[k].Amplitude = ((k % 2 == 0)?curAmp:0);
                // Frequencies are in radians per sample. The k-th peak is placed at (k + 1) *
                // 130.8 Hz whatever its measured bin, and odd-indexed peaks get zero amplitude.
                pCurFrame.peaks[k].Frequency = (float) ((k + 1) * 130.8 * 2 * Math.PI / SampleRate);
                pCurFrame.peaks[k].PreviousMatch = -1;
            }
                pCurFrame.NumPeaks = peakNum;

                // Match each current peak to a free previous-frame peak within 20 Hz
                for (k = 0; k < peakNum; k++)
                {
                    curFreq = pCurFrame.peaks[k].Frequency;
                    for (i = 0; i < pPrevFrame.NumPeaks; i++)
                    {
                        prevFreq = pPrevFrame.peaks[i].Frequency;
                        diffFreq = (curFreq - prevFreq) * FreqFac;
                        // Previous peaks are in ascending frequency, because Frequency grows with
                        // the peak index. That lets the scan skip peaks still more than 20 Hz
                        // below and stop once it is 20 Hz past.
                        if (diffFreq > 20.0f)
                            continue;
                        if (diffFreq < -20.0f)
                            break;
                        m = pPrevFrame.peaks[i].NextMatch;
                        n = pCurFrame.peaks[k].PreviousMatch;
                        if (m == -1 && n == -1)
                        {
                            pPrevFrame.peaks[i].NextMatch = (short) k;
                            pCurFrame.peaks[k].PreviousMatch = (short) i;
                            break;
                        }
                    }
                }
                for (k = 0; k < pPrevFrame.NumPeaks; k++)
                {
                    if (pPrevFrame.peaks[k].NextMatch == -1)
                    {
                        // Unmatched previous peak: fade it out over 32 samples
                        prevFreq = pPrevFrame.peaks[k].Frequency;
                        prevAmp = pPrevFrame.peaks[k].Amplitude;
                        slopeAmp = -prevAmp / 32;
                        curPhase = pPrevFrame.peaks[k].phase;
                        changePhase = TempPitch * prevFreq;
                        for (i = 0; i <= 32; i++)
                        {
                            curPhase += changePhase;
                            while (curPhase >= (2 * Math.PI)) curPhase -= (2 * Math.PI);
                            prevAmp += slopeAmp;
                            // curPhase is kept in [0, 2π), so the SINE index stays at or below
                            // 6283, inside its 7000 entries.
                            pSaveBuffer2[VAR_BUFFER_SIZE  + i] += (prevAmp * SINE[(int) (1000f * curPhase)]) / 32;
                        }
                    }
                    else
                    {
                        n = pPrevFrame.peaks[k].NextMatch;
                        prevFreq = pPrevFrame.peaks[k].Frequency;
                        slopeFreq = (pCurFrame.peaks[n].Frequency - prevFreq) / stepSize;

                        m = pPrevFrame.peaks[k].PreviousMatch;
                        // A peak with no earlier match takes zero as its old amplitude.
                        oldAmp = (m == -1) ? 0 : pOldFrame.peaks[m].Amplitude;
                        prevAmp = pPrevFrame.peaks[k].Amplitude;
                        curAmp = pCurFrame.peaks[n].Amplitude;
                        diff1 = prevAmp - oldAmp;
                        diff2 = -2 * prevAmp + curAmp + oldAmp;
                        curPhase = pPrevFrame.peaks[k].phase;
                        for (i = 0; i < stepSize; i++)
                        {
                            prevFreq += slopeFreq;
                            curPhase += (prevFreq * TempPitch);
                            while (curPhase >= (2 * Math.PI)) curPhase -= (2 * Math.PI);
                            u = 1 + i / (float) stepSize;
                            // Quadratic through the old (u=0), previous (u=1) and current (u=2)
                            // amplitudes. u runs from 1 toward 2, so the ramp starts at the
                            // previous amplitude and nears the current one by the end of the step.
                            curAmp = (float) (oldAmp + u * diff1 + 0.5 * u * (u - 1) * diff2);
                            pSaveBuffer2[VAR_BUFFER_SIZE  + i] += (curAmp * SINE[(int) (1000f * curPhase)]) / 32;
                        }
                        pCurFrame.peaks[n].phase = curPhase;
                    }
                }
                for (k = 0; k < pCurFrame.NumPeaks; k++)
                {
                    if (pCurFrame.peaks[k].PreviousMatch == -1)
                    {
                        // New peak: fade it in over the last 32 samples of the step
                        curFreq = pCurFrame.peaks[k].Frequency;
                        slopeAmp = (float) (pCurFrame.peaks[k].Amplitude / 32.0);
                        curAmp = 0;
                        curPhase = 0;
                        changePhase = TempPitch * curFreq;
                        // Writes only the last 32 samples of the step. The phase is stored so the
                        // next frame continues from it.
                        for (i = stepSize - 32; i < stepSize; i++)
                        {
                            curPhase += changePhase;
                            while (curPhase >= (2 * Math.PI)) curPhase -= (2 * Math.PI);
                            curAmp += slopeAmp;
                            pSaveBuffer2[VAR_BUFFER_SIZE  + i] += (curAmp * SINE[(int) (1000f * curPhase)]) / 32;
                        }
                        pCurFrame.peaks[k].phase = curPhase;
                    }
                }

                // Rotate frames oldest first. Copying current into previous before previous into
                // old would put the current frame into the old slot and lose the old amplitudes.
                pPrevFrame.CopyFrame(pOldFrame);
                pCurFrame.CopyFrame(pPrevFrame);
                VAR_BUFFER_SIZE += stepSize;
            j++;
        }
        // Mix in the echo and write each sample to both stereo channels
        for (i = 0; i < OUT_BUFFER_SIZE; i++)
        {
        	EchoBuffer[putptr] = pSaveBuffer2[i];
        	
        	// Read position EchoDelay samples behind, wrapped over the first 20000 entries. 3000
        	// samples is 0.1875 s at 16000 Hz. EchoDelay must not exceed 20000.
        	j = putptr - EchoDelay;
        	if(j < 0)
        		j += 20000;
            k = (int)(0.9 * pSaveBuffer2[i] + 0.1 * EchoBuffer[j]);
            k = (int) (Volume * k);
            if (k > 32767)
            {
                k = 32767;
                Clippings++;
            }
            if (k < -32768)
            {
                k = -32768;
                Clippings++;
            }
            buffer[2 * i + 1] = buffer[2 * i] = (short) k;
            putptr++;
            if(putptr >= 20000)
            	putptr = 0;
                
        }
        PlayedLength += OUT_BUFFER_SIZE;
    }
}
