package lorritro.com.VoiceSynch;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.widget.Button;
import android.widget.SeekBar;
import java.util.Arrays;

public class RecordFragment extends BaseFragment {
	static Button audiorec;
	static Button save;
	static Button nameBtn,loadBtn,play, dubBtn;
	static String selection = "Normal";
	static AudioTrack audioTrack = null;

	static int SampleRate = 16000;
	static int Acur, Astep, fftStep, halfsize;
	static float real, img, phaseR, phaseI, tempR, tempI, omega,
			mag, phase;
	static int PlayedLength = 0;
	static int RepeatLength = 0;
	static int RecordLength = 0;
	static float Volume = 1;
	static byte init = 0;
	static int stepSize;
	static int putptr;
	static short datanum0 = 256;
	static short datanum = 512;
	static short datanum2 = 1024;
	static float[] Cosine = new float[datanum];
	static float[] Sine = new float[datanum];
	static float[] Hamm = new float[datanum];
	static int[] ReOrder = new int[datanum];
	static float[] Cosine0 = new float[datanum0];
	static float[] Sine0 = new float[datanum0];
	static float[] Hamm0 = new float[datanum0];
	static int[] ReOrder0 = new int[datanum0];
	static float[] Cosine2 = new float[datanum2];
	static float[] Sine2 = new float[datanum2];
	static float[] Hamm2 = new float[datanum2];
	static int[] ReOrder2 = new int[datanum2];
	/**
	 * dat, c2 and d2 must hold at least datanum (512) entries, since the FFT indexes them up to
	 * datanum − 1.
	 */
	static float[] dat = new float[RecordFragment.datanum3];
	static float[] c2 = new float[RecordFragment.datanum3];
	static float[] d2 = new float[RecordFragment.datanum3];

	static byte osamp = 8;
	static int OUT_BUFFER_SIZE = 2048;
	static int Rep = 4;
	/**
	 * These are interleaved left/right pairs for one OUT_BUFFER_SIZE block.
	 */
	static short[] buffer = new short[2 * OUT_BUFFER_SIZE];
	/**
	 * This holds 1,200,000 samples, which is 75 seconds at 16000 Hz.
	 */
	static short[] Buffer = new short[120 * 10000]; 
	static int[] pSaveBuffer2 = new int[OUT_BUFFER_SIZE * 8];
	static double[] Coeff = new double[3];
	static int ResoFreq = 1500;
	static float[] Sargam = new float[13];
	static float[] ScaleFreq = new float[36];

	static int[] EchoBuffer = new int[20000 * 2];
	static int UserStretch = 50;
	static int Clippings = 0;
	static int EchoDelay = 3000;
	static boolean mixEffect = false;
	static SeekBar seekbar1;
	static PlayThread startplayThread = null;
	static float[] SINE = new float[7000]; // sine wave table
	static Frame pCurFrame = new Frame();
	static Frame pPrevFrame = new Frame();
	static int VAR_BUFFER_SIZE;
	static int UsableLength;

	/**
	 * Every branch leaves UsableLength equal to RecordLength. An unknown selection fills nothing
	 * and leaves UsableLength unchanged.
	 */
	public static void SwitchRoutines() {
		switch (selection)

		{
		case "Normal":
			FillBufferVariableVolume(); UsableLength = RecordLength;
			break;
		case "F-Filter":
			FillBufferVCoderPitch(0);
			UsableLength = RecordLength;
			break;
		case "Robo":
			FillBufferRobo3();
			UsableLength = RecordLength;
			break;
		case "Robo Nasal":
			FillBufferRobo2(1);
			UsableLength = RecordLength;
			break;
		case "Robo2":
			FillBufferRobo2(2);
			UsableLength = RecordLength;
			break;
		case "Robo child":
			FillBufferRobo2(3);
			UsableLength = RecordLength;
			break;
		case "Robo Female":
			FillBufferRobo2(4);
			UsableLength = RecordLength;
			break;
		case "Old Robo":
			FillBufferOldRobo(0);
			UsableLength = RecordLength;
			break;
		case "Tunnel":
			FillBufferRobo2(5);
			UsableLength = RecordLength;
			;
			break;
		case "Solar":
			FillBufferRobo2(6);
			UsableLength = RecordLength;
			break;
		case "Singer":
			FillBufferRoboSinger2();
			UsableLength = RecordLength;
			break;
		case "Singer2":
			FillBufferAlertRoboSinger();
			UsableLength = RecordLength;
			break;
		case "Robo Singer2":
			FillBufferRoboSingerFast(0);
			UsableLength = RecordLength;
			break;
		case "Human Mobike":
			FillBufferMobike();
			UsableLength = RecordLength;
			break;
		case "Old Radio":
			FillBufferDistortion();
			UsableLength = RecordLength;
			break;
		case "Tele..":
			HighPass();
			UsableLength = RecordLength;
			break;
		case "HighPass":
			HighPass2();
			UsableLength = RecordLength;
			break;
		case "Mix":
			MixEffect();
			UsableLength = RecordLength;
			break;
		case "LowPass":
			LowPass();
			UsableLength = RecordLength;
			break;
		case "DeNoise":
			DeNoise();
			UsableLength = RecordLength;
			break;
		case "Suppress":
			SuppressSamples();
			UsableLength = RecordLength;
			break;
		case "FadeIn":
			FadeIn();
			UsableLength = RecordLength;
			break;
		case "FadeOut":
			FadeOut();
			UsableLength = RecordLength;
			break;
		case "Wobble":
			FillBufferVibrato(0);
			UsableLength = RecordLength;
			break;
		case "Shiver":
			FillBufferVibrato(1);
			UsableLength = RecordLength;
			break;
		case "Chorus":
			FillBufferChorus(0);
			UsableLength = RecordLength;
			break;
		case "Echo":
			FillBufferEcho();
			UsableLength = RecordLength;
			break;
		case "Reverse Echo":
			FillBufferReverseEcho();
			UsableLength = RecordLength;
			break;
		case "Reverb":
			FillBufferBathRoomReverb();
			UsableLength = RecordLength;
			break;
		case "Reverb2":
			FillBufferBathRoomReverb2();
			UsableLength = RecordLength;
			break;
		case "Grownup":
			FillBufferVCoderSelect(0.75f);
			UsableLength = RecordLength;
			break;
		case "Grownup2":
			FillBufferPitchBase(1);
			UsableLength = RecordLength;
			break;
		case "Grownup3":
			FillBufferPitchBase(2);
			UsableLength = RecordLength;
			break;
		case "Young":
			FillBufferVCoderSelect(1.5f);
			UsableLength = RecordLength;
			break;
		case "Young2":
			FillBufferPitchBase2(1);
			UsableLength = RecordLength;
			break;
		case "Young3":
			FillBufferPitchBase2(2);
			UsableLength = RecordLength;
			break;
		case "Child":
			FillBufferVCoderSelect(1.8f);
			UsableLength = RecordLength;
			break;
		case "Impulse":
			FillBufferIR();
			UsableLength = RecordLength;
			break;
		case "Villain":
			FillBufferTremolo(0);
			UsableLength = RecordLength;
			break;
		case "Squirrel":
			FillBufferReSample(0);
			UsableLength = RecordLength;
			break;
		case "Monster":
			FillBufferReSample(1);
			UsableLength = RecordLength;
			break;
		case "Alien":
			FillBufferRoboStretch(0);
			UsableLength = RecordLength;
			break;
		case "Whisper":
			FillBufferWhisper();
			UsableLength = RecordLength;
			break;
		case "Ghost Whisper":
			FillBufferLongWhisper();
			UsableLength = RecordLength;
			break;
		case "Group":
			FillBufferRoboChords();
			UsableLength = RecordLength;
			break;
		case "Reverse":
			FillBufferReverse();
			UsableLength = RecordLength;
			break;
		case "Running Down":
			FillBufferBattery(0);
			UsableLength = RecordLength;
			break;
		case "Charging":
			FillBufferBattery(1);
			UsableLength = RecordLength;
			break;
		case "Lazy":
			FillBufferLazy();
			UsableLength = RecordLength;
			break;
		case "In a hurry":
			FillBufferSinuSoidalStretch(1);
			UsableLength = RecordLength;
			break;
		case "Cave man":
			FillBufferNasal(3);
			UsableLength = RecordLength;
			break;
		case "Drunk":
			FillBufferHiLo(0);
			UsableLength = RecordLength;
			break;
		case "Erratic":
			FillBufferPitchBaseErratic();
			UsableLength = RecordLength;
			break;
		case "Two Voices":
			FillBufferTwoVoices(0);
			UsableLength = RecordLength;
			break;
		case "Old Lady":
			FillBufferSinuSoidalPitchShift(1.5f,1);
			UsableLength = RecordLength;
			break;
		case "Old Man":
			FillBufferSinuSoidalPitchShift(.75f,1);
			UsableLength = RecordLength;
			break;
		case "Pitch Stretch":
			if (UserStretch < 50) {
				FillBufferVar();
				UsableLength = RecordLength;
			} else {
				FillBufferVCoder();
				UsableLength = RecordLength;
			}
			break;
		case "Variable Stretch":
			FillBufferVariableStretch();
			UsableLength = RecordLength;
			break;
		case "Normal VarVol":
			FillBufferVariableVolume(); UsableLength = RecordLength; break;
		case "Stretch2":
			// This selection only resets the length and does not refill the output buffer.
			UsableLength = RecordLength; break;
		case "From Space":
			FillBufferFromSpace(0);
			UsableLength = RecordLength;
			break;
		case "Arpeggio":
			FillBufferRoboArpeggio(0);
			UsableLength = RecordLength;
			break;
		case "Prosody":
			FillBufferRoboArpeggio(1);
			UsableLength = RecordLength;
			break;
		case "U_Prosody":
			FillBufferRoboArpeggio(2);
			UsableLength = RecordLength;
			break;
		case "Prosody3":
			FillBufferRoboArpeggio(3);
			UsableLength = RecordLength;
			break;
		case "Fast":
			FillBufferPitchCompress(2);
			UsableLength = RecordLength;
			break;
		case "Slow":
			FillBufferPitchStretch(2);
			UsableLength = RecordLength;
			break;
		case "Erratic2":
			FillBufferPitchBaseErratic2();
			UsableLength = RecordLength;
			break;
		case "Leader":
			FillBufferNasal(0);
			UsableLength = RecordLength;
			break;
		case "Fat Man":
			FillBufferNasal(1);
			UsableLength = RecordLength;
			break;
		case "P_Shift":
			FillBufferVCoderPitch(1);
			UsableLength = RecordLength;
			break;
		case "GrandPa":
			FillBufferTremolo(1);
			UsableLength = RecordLength;
			break;
		case "Prince":
			FillBufferNasal(9);
			UsableLength = RecordLength;
			break;
		case "Female":
			FillBufferNasal(2);
			UsableLength = RecordLength;
			break;
		case "Woman":
			FillBufferNasal(12);
			UsableLength = RecordLength;
			break;
		case "Don":
			FillBufferNasal(4);
			UsableLength = RecordLength;
			break;
		case "Falsetto":
			FillBufferNasal(5);
			UsableLength = RecordLength;
			break;
		case "Ape":
			FillBufferNasal(6);
			UsableLength = RecordLength;
			break;
		case "Boss":
			FillBufferNasal(7);
			UsableLength = RecordLength;
			break;
		case "Chanting":
			FillBufferRoboCrowd();
			UsableLength = RecordLength;
			break;
		case "Duet":
			FillBufferNasal(8);
			UsableLength = RecordLength;
			break;
		case "Your Tune":
			FillBufferYourTune();
			UsableLength = RecordLength;
			break;
		case "Marked Notes":
			FillBufferMarkedNotes();
			UsableLength = RecordLength;
			break;
		case "Arabian":
			FillBufferArabian();
			UsableLength = RecordLength;
			break;
		case "Hawker":
			FillBufferAnharmonic(0);
			UsableLength = RecordLength;
			break;
		case "Harsh":
			FillBufferAnharmonic(1);
			UsableLength = RecordLength;
			break;
		case "Saint":
			FillBufferSaint();
			UsableLength = RecordLength;
			break;
		case "U_Voice1":
			FillBufferNasal(10);
			UsableLength = RecordLength;
			break;
		case "U_Voice":
			FillBufferNasal(11);
			UsableLength = RecordLength;
			break;
		case "AutoTune":
			FillBufferAutoTune();
			UsableLength = RecordLength;
			;
			break;
		case "Grand Parent":
			FillBufferTremolo(1); UsableLength = RecordLength; break;
		case "Other Galaxy": FillBufferRoboSingerFast(1); UsableLength = RecordLength; break;
		case "Tract": FillBufferTract(); UsableLength = RecordLength; break;
		case "Elders": FillBufferPitchBaseElder(); UsableLength = RecordLength; break;
		case "Youngers": FillBufferPitchBaseYounger(); UsableLength = RecordLength; break;
		case "Variable Pitch": FillBufferPitchBaseVar(); UsableLength = RecordLength; break;
		case "Two Pitches": FillBufferDoublePitch(); UsableLength = RecordLength; break;
		case "Slower": FillBufferPitchBaseSlower(); UsableLength = RecordLength; break;
		case "Faster": FillBufferPitchBaseFaster(); UsableLength = RecordLength; break;
		case "Bassboost": FillBufferBassBoost(); UsableLength = RecordLength; break;
		case "EnvVol": FillBufferEnvVolume(); UsableLength = RecordLength; break;
		case "F_Filter" : FillBufferNasal(13);
		UsableLength = RecordLength;
	break;
	
		}
	}

	private void startPlaying() {

		if (!play.isSelected()) {

			// With nothing recorded there is nothing to process, so the buttons stay as they are.
			if (RecordLength == 0)
				return;
			if ((audioTrack != null && audioTrack.getState() != AudioTrack.STATE_INITIALIZED))
				audioTrack = null;
			if (audioTrack == null) {
				// The buffer is OUT_BUFFER_SIZE·2·8 = 32768 bytes, which is eight blocks of stereo
				// 16-bit output.
				audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SampleRate,
						AudioFormat.CHANNEL_OUT_STEREO,
						AudioFormat.ENCODING_PCM_16BIT, OUT_BUFFER_SIZE * 2 * 8,
						AudioTrack.MODE_STREAM);
				try {
					Thread.sleep(100);
				} catch (Exception e) {
				}
				if (audioTrack == null)
					return;
				// A track that failed to initialise is released and playback is abandoned. The
				// next call sees the state check and rebuilds the track.
				if (audioTrack != null
						&& audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
					audioTrack.release();
					return;
				}
			}

			if (audioTrack != null)
				audioTrack.setPositionNotificationPeriod(OUT_BUFFER_SIZE);

			play.setSelected(true);
			audiorec.setEnabled(false);
			save.setEnabled(false);
			dubBtn.setEnabled(false);
			nameBtn.setEnabled(false);
			loadBtn.setEnabled(false);
			// Shared playback state is reset before the thread starts, so effects begin at the
			// start of the recording with empty history.
			Clippings = 0;
			PlayedLength = 0;
			RepeatLength = 0;
			UsableLength = RecordLength;
			init = 1;
			mixEffect = false;
			// Both buffers are cleared so echo and overlap from the last playback do not carry
			// into this one.
			Arrays.fill(pSaveBuffer2, 0);
			Arrays.fill(EchoBuffer, 0);
			Initialize();
			// Reverse starts the seek bar at the far end.
			if (selection.equals("Reverse"))
				seekbar1.setProgress(100);
			else
				seekbar1.setProgress(0);
			startplayThread = new PlayThread();
			startplayThread.setPriority(10);
			startplayThread.start();

		}
	}
    void initArrays()
    {
    	
    	
    	for(int i=0;i<datanum;i++)
        {
            Cosine[i]=(float)(Math.cos(2 * Math.PI*i/datanum));
            Sine[i]=(float)(Math.sin(2 * Math.PI*i/datanum));
            // This is a Hann window over N−1, so the first and last samples are both zero.
            Hamm[i] = (float) (0.5 - 0.5*Math.cos(2 * Math.PI * i / (datanum - 1))); 
        }
    	for(int i=0;i<datanum0;i++)
        {
            Cosine0[i]=(float)(Math.cos(2 * Math.PI*i/datanum0));
            Sine0[i]=(float)(Math.sin(2 * Math.PI*i/datanum0));
            Hamm0[i] = (float) (0.5 - 0.5*Math.cos(2 * Math.PI * i / (datanum0 - 1))); 
        }
    	for(int i=0;i<datanum2;i++)
        {
            Cosine2[i]=(float)(Math.cos(2 * Math.PI*i/datanum2));
            Sine2[i]=(float)(Math.sin(2 * Math.PI*i/datanum2));
            Hamm2[i] = (float) (0.5 - 0.5*Math.cos(2 * Math.PI * i / (datanum2 - 1))); 
        }
         
         // semitone ratios
         for(int i=0;i<13;i++)
         {
         	Sargam[i] = (float)Math.pow(2, ( i / 12.0));
         }  
         for(int i=0;i<36;i++)
         {
         	// This gives 36 equal-tempered ratios spanning three octaves, up to 2^(35/12) ≈ 7.55.
         	ScaleFreq[i] = (float)Math.pow(2, ( i / 12.0));
         } 
         float PhaseFac = (float)(Math.PI * 2 / SampleRate);
         float r = .9f;
         // resonator filter coefficients
         Coeff[0] = 1.5 * (1.0f - r) * Math.sqrt(1.0f + r * r - 2.0f * r * Math.cos(2.0f * PhaseFac * ResoFreq));
         // These are two-pole resonator terms with radius r = 0.9, centred on ResoFreq (1500 Hz).
         // They give Coeff[1] = 2r·cos(ω0) and Coeff[2] = r².
         Coeff[1] = 2.0f * r * Math.cos(PhaseFac*ResoFreq);
         Coeff[2] = r * r;
         
    }
    void Rearrange()
    {
    	
           int multiplier,j;
          
           // The table is cleared first, because entries are built with +=. Running this again
           // without clearing would double them.
           for (int i=0;i<datanum;i++)
               ReOrder[i]=0;

           // The loop reverses the 9 low bits of i, because 512 = 2^9. For example, 1 maps to 256
           // and 3 maps to 384.
           for (int i=0;i<datanum;i++) // bit-reversed index table for the FFT
           {
               j=1; // decimal 1
               multiplier=datanum/2;
               for (int m=0;m<7+2;m++)
               {
                   if ((i&j) != 0)
                       ReOrder[i] += multiplier;
                   j = j * 2;
                   multiplier /= 2;
               }
           }
         //-------------------------------------------------------------------------------------------
           for (int i=0;i<datanum0;i++)
               ReOrder0[i]=0;

           for (int i=0;i<datanum0;i++) // bit-reversed index table for the FFT
           {
               j=1; // decimal 1
               multiplier=datanum0/2;
               // 256 = 2^8, so 8 bits are reversed here.
               for (int m=0;m<6+2;m++)
               {
                   if ((i&j) != 0)
                       ReOrder0[i] += multiplier;
                   j = j * 2;
                   multiplier /= 2;
               }
           }
           //-----------------------------------------------
           for (int i=0;i<datanum2;i++)
               ReOrder2[i]=0;

           for (int i=0;i<datanum2;i++) // bit-reversed index table for the FFT
           {
               j=1; // decimal 1
               multiplier=datanum2/2;
               // 1024 = 2^10, so 10 bits are reversed here.
               for (int m=0;m<8+2;m++)
               {
                   if ((i&j) != 0)
                       ReOrder2[i] += multiplier;
                   j = j * 2;
                   multiplier /= 2;
               }
           }
    }

    public static void FillBufferFromSpace(int opt)
    {
    	int out = 0;
	    float LeastCount = 1/(float)datanum;
	    // init is set to 1 by startPlaying. The first call of a playback resets the echo write
	    // position and the previous frame.
	    if(init==1)
        {
            putptr = 0;
            pPrevFrame.EmptyFrame();
            init = 0;
        }
	    
	    int stretch = 2;
	    osamp = 4;
	    
        omega = (float)(Math.PI*2 / osamp);   
        stepSize = datanum / osamp;
        float f = 1f / omega;
        float binPhase = (float)(Math.PI * 2 / datanum);
        int i, j,k;
        float prevFreq;
        float slopeFreq;
        float slopeAmp;
        float curAmp;
        float curPhase;
        float prevAmp;
        int Size = stepSize * stretch;
        VAR_BUFFER_SIZE = 0;
        // The synthesis loop accumulates into pSaveBuffer2, so it has to start from zero on every
        // call.
        Arrays.fill(pSaveBuffer2, 0);
        float pitchFac = 1.5f;
        int offset = -stepSize;
		
		// Each pass analyses one window and synthesises Size samples. With Rep 4, osamp 4 and
		// stretch 2, that is 8 passes of 256 samples, or 2048 samples, which exactly fills
		// OUT_BUFFER_SIZE.
		for(j=0;j<Rep*osamp/stretch;j++)
		{
	      offset += stepSize;
	      for (i = 0; i < datanum; i++) {
	    	    dat[i] = (float)Buffer[(PlayedLength + offset + i)] * Hamm[i];
	          }

	      for(i=0;i<datanum;i++)
	    {
	    	c2[i] =  dat[ReOrder[i]];
	        d2[i] = (float)0.0;
	    }
	   for(halfsize=1;halfsize<datanum;halfsize=halfsize*2)
	      {
	          Acur=0;
	          // Astep = 512/(2·halfsize) spaces the twiddles evenly. For halfsize 1 it is 256,
	          // giving only the angles 0 and π.
	          Astep=datanum/(2*halfsize);
	          phaseR=1.0f;
	          phaseI=0.0f;
	          for(fftStep=0;fftStep<halfsize;fftStep++) {
	        		  // The butterflies work in place on bit-reversed input. The twiddle used is
	        		  // cos − i·sin of 2π·Acur/512, which makes this a forward transform.
	        		  for(i=fftStep;i<datanum;i+=2*halfsize)
	                  {
	                     real=c2[i+halfsize];
	                     img=d2[i+halfsize];

	                     tempR=phaseR*real-phaseI*img;
	                     tempI=phaseR*img+phaseI*real;

	                     real=c2[i];
	                     img=d2[i];

	                     c2[i+halfsize]=real-tempR;
	                     d2[i+halfsize]=img-tempI;

	                     c2[i]=real+tempR;
	                     d2[i]=img+tempI;
	                  }
	                   Acur=(Acur+Astep)%datanum;
	                   phaseR=Cosine[Acur];
	                   phaseI=-Sine[Acur];
	       
	              	}      }

	        // Only the first datanum/8 = 64 bins are kept. At 16000 Hz each bin is 31.25 Hz wide,
	        // so only content up to about 2000 Hz is resynthesised.
	        for (i=0; i<datanum/8; i++) {
	            real = c2[i];     
	            img = d2[i];
	            mag = (float) (2.0 * Math.sqrt(real*real + img*img));
	            pCurFrame.peaks[i].Amplitude = mag / 32;

	            // Frequency is in radians per sample. For example, bin 10 gives 2π·10/512 ≈ 0.123.
	            pCurFrame.peaks[i].Frequency = (float) (Math.PI*2 * i * LeastCount);            
	            
	            
	          }
	        pCurFrame.NumPeaks = datanum/8;
	        // Oscillators are driven by the previous frame's peak count and phases. After the init
	        // reset they start from whatever EmptyFrame leaves.
	        for (k=0; k<pPrevFrame.NumPeaks; k++)
	        {
						// Interpolate frequency and amplitude from the previous frame
						prevFreq = pPrevFrame.peaks[k].Frequency;
						slopeFreq = (pCurFrame.peaks[k].Frequency - prevFreq) / stepSize;

						prevAmp = pPrevFrame.peaks[k].Amplitude;
						slopeAmp = (pCurFrame.peaks[k].Amplitude - prevAmp) / stepSize;
					
						curPhase = pPrevFrame.peaks[k].phase;
					
						for (i=0; i<Size; i++) {

							prevFreq += slopeFreq;
							
							// Scaling the phase step by pitchFac (1.5) raises every partial by
							// that ratio, on top of the time stretch.
							curPhase += prevFreq * pitchFac;
							
							while(curPhase>=2*Math.PI) curPhase = (float)(curPhase - 2*Math.PI);
							
							curAmp = prevAmp + i * slopeAmp;
							// curPhase stays below 2π, so the SINE index stays below about 6284.
							// This is why SINE holds 7000 entries.
							pSaveBuffer2[VAR_BUFFER_SIZE + i] = (int)(pSaveBuffer2[VAR_BUFFER_SIZE + i] + SINE[(int)(curPhase*1000)] * (curAmp)/32);
					
						}
					
						// The phase must be stored before the frame is copied at the end of the
						// pass, so the next pass continues each partial without a jump.
						pCurFrame.peaks[k].phase = curPhase;
					}
			

			pCurFrame.CopyFrame(pPrevFrame);
			VAR_BUFFER_SIZE = VAR_BUFFER_SIZE + Size;
			
		}
		
		for (i=0; i< OUT_BUFFER_SIZE; ++i) {
			out = pSaveBuffer2[i];
			EchoBuffer[putptr] = out;
			// This is a fixed delay of 3000 samples, about 187.5 ms at 16000 Hz. The read index
			// wraps at 20000 to match putptr, so only the first half of EchoBuffer is used.
			k = (putptr - EchoDelay);
    	   
    	    if (k < 0) k = k + 20000;
            out = (int) (.8*out + .2*EchoBuffer[k]);
			out *= Volume;
			if (out > Short.MAX_VALUE) {Clippings++; out = Short.MAX_VALUE;}
			if (out < Short.MIN_VALUE) {Clippings++; out = Short.MIN_VALUE;}

		  // The same sample goes to both channels, because the track is opened as interleaved
		  // 16-bit stereo.
		  buffer[2 * i + 1] = buffer[2 * i] = (short) (out);

		  ++putptr;
		  if(putptr >= 20000 ) putptr = 0;
		}
		// Input moves on 8 × 128 = 1024 samples while 2048 are written, so the voice plays at half
		// speed. The largest read per call is PlayedLength + 896 + 511.
		PlayedLength += OUT_BUFFER_SIZE/stretch;
    }
   
}
