package lorritro.com.VoiceSynch;

import java.util.Arrays;

public class RecordFragment extends BaseFragment {

  static int SampleRate = 16000;
  static int OUT_BUFFER_SIZE = 2048;

  static int ResoFreq = 1500;

  static int Clippings = 0;

  static double Odata;
  static double dataOld;
  static double dataPre;

  static int PlayedLength = 0;
  static int NewOffset;

  static int index;

  static float Volume = 1.0F;

  static short datanum = 512;
  static float LeastCount = 1.0F / datanum;

  static int halfsize;
  static int Acur;
  static int Astep;
  static float phaseR;
  static float phaseI;
  static int fftStep;

  static float real;
  static float img;
  static float tempR;
  static float tempI;

  static byte init = 0;
  static int stepSize;

  static float mag;
  static float phase;

  static float phaseStep;
  static int CurStep;

  static float[] Cosine = new float[datanum];
  static float[] Sine = new float[datanum];
  static float[] Hamm = new float[datanum];
  static int[] ReOrder = new int[datanum];
  static float[] dat = new float[RecordFragment.datanum3];
  static float[] c2 = new float[RecordFragment.datanum3];
  static float[] d2 = new float[RecordFragment.datanum3];
  static float[] e2 = new float[RecordFragment.datanum3];
  static float[] f2 = new float[RecordFragment.datanum3];

  static float[] OrigMag = new float[RecordFragment.datanum3 * 2];
  static float[] OrigFreq = new float[RecordFragment.datanum3 * 2];
  static float[] NewMag = new float[RecordFragment.datanum3 * 2];
  static float[] NewFreq = new float[RecordFragment.datanum3 * 2];
  static float[] SumPhase = new float[RecordFragment.datanum3];

  static float[] LastPhase = new float[RecordFragment.datanum3];

  static float phaseDif;
  static byte osamp = 8;
  static int Rep = 4;
  static float omega;
  static short[] buffer = new short[OUT_BUFFER_SIZE * 2];
  static short[] Buffer = new short[12 * 100000];
  static int[] pSaveBuffer2 = new int[OUT_BUFFER_SIZE * 8];
  static double[] Coeff = new double[3];
  static float AssignedFreq;
  static int[] EchoBuffer = new int[40000];
  static int putptr;

  static short[] fC = new short[128];
  static float sgn;

  static int UserParam1 = 500;
  static int UserParam2 = 500;
  static int UserParam3 = 500;
  static int UserParam4 = 2;
  static byte ReverbDelay = 4;
  static int piNum;
  static float FreqFactor;

  static int peakNum;
  static int[] peak = new int[RecordFragment.datanum3 * 2];
  static int[] oldPeak = new int[RecordFragment.datanum3 * 2];


  static float[] Env = new float[RecordFragment.datanum3 * 2];

  /**
   * Produces one block of OUT_BUFFER_SIZE stereo samples from Buffer starting at PlayedLength,
   * then advances PlayedLength. opt picks the preset; any value outside 0..12 gets the neutral
   * 1000/1000 settings.
   */
  public static void FillBufferNasal(int opt) {

    int UserFreqFac = 1;
    byte interpol = 0;
    int tempFreq;
    float DecayIndex;
    float MagFac;
    float clarity = 0.9F;
    int TotBinLim;

    // Recomputed in case datanum changed; the bin-to-frequency scaling depends on it.
    LeastCount = 1.0F / datanum;
    int Ratio1;
    int Ratio2;

    int LBin;
    int UBin;

    if (opt == 0) {
      Ratio1 = 1200;
      Ratio2 = 850;
      FreqFactor = 1.1F * UserFreqFac;
      DecayIndex = 0.9F;
      MagFac = 16F;
      TotBinLim = datanum / 4;
      tempFreq = ResoFreq * 7 / 4;
    } else {
      if (opt == 1) {
        Ratio1 = 650;
        Ratio2 = 1200;
        FreqFactor = 1F * UserFreqFac;
        MagFac = 8F;
        DecayIndex = 0.9F;
        TotBinLim = datanum / 4;
        tempFreq = ResoFreq * 3 / 2;
      } else {
        if (opt == 2) {
          Ratio1 = 800;
          Ratio2 = 800;
          FreqFactor = 1.8F;
          MagFac = 3F;
          DecayIndex = 0.9F;
          tempFreq = ResoFreq * 2 / 3;
          TotBinLim = datanum / 4;
        } else {
          if (opt == 3) {
            Ratio1 = 3200;
            Ratio2 = 3200;
            FreqFactor = 0.25F;
            MagFac = 8F;
            DecayIndex = 0.75F;
            TotBinLim = datanum / 4;
            tempFreq = ResoFreq * 3 / 2;
          } else {
            if (opt == 4) {
              Ratio1 = 1600;
              Ratio2 = 1600;
              FreqFactor = 0.5F;
              MagFac = 8F;
              DecayIndex = 0.9F;
              TotBinLim = datanum / 4;
              tempFreq = ResoFreq * 7 / 4;
            } else {
              if (opt == 5) {
                Ratio1 = 500;
                Ratio2 = 500;
                FreqFactor = 2F;
                MagFac = 4F;
                DecayIndex = 1F;
                TotBinLim = datanum / 4;
                tempFreq = ResoFreq;
              } else {
                if (opt == 6) {
                  Ratio1 = 5000;
                  Ratio2 = 5000;
                  FreqFactor = 0.125F;
                  MagFac = 0.5F;
                  DecayIndex = 1F;
                  TotBinLim = datanum / 4;
                  tempFreq = ResoFreq;
                } else {
                  if (opt == 7) {
                    Ratio1 = 1200;
                    Ratio2 = 1200;
                    FreqFactor = 0.7F;
                    MagFac = 8F;
                    DecayIndex = 0.9F;
                    TotBinLim = datanum / 4;
                    tempFreq = ResoFreq * 7 / 4;
                  } else {
                    if (opt == 8) {
                      Ratio1 = 700;
                      Ratio2 = 700;
                      FreqFactor = 2F;
                      MagFac = 3F;
                      DecayIndex = 0.975F;
                      TotBinLim = datanum / 4;
                      tempFreq = ResoFreq * 2 / 3;
                    } else {
                      if (opt == 9) {
                        Ratio1 = 900;
                        Ratio2 = 1200;
                        FreqFactor = 1F * UserFreqFac;
                        DecayIndex = 0.9F;
                        MagFac = 4F;
                        TotBinLim = datanum / 4;
                        tempFreq = ResoFreq * 2 / 3;
                      } else {
                        if (opt == 10 || opt == 11) {
                          // At the default UserParam values of 500, both ratios and FreqFactor
                          // come to 1.0.
                          Ratio1 = 500 + UserParam1;
                          Ratio2 = 500 + UserParam2;
                          FreqFactor = 0.5F + UserParam3 / 1000F;
                          MagFac = 8F;
                          DecayIndex = 0.9F;
                          TotBinLim = datanum / 4;
                          tempFreq = ResoFreq;
                        } else {
                          if (opt == 12) {
                            Ratio1 = 1000;
                            Ratio2 = 1000;
                            FreqFactor = 1.4F;
                            MagFac = 2F;
                            DecayIndex = 0.9F;
                            TotBinLim = datanum / 4;
                            tempFreq = ResoFreq * 2 / 3;
                          } else {
                            Ratio1 = 1000;
                            Ratio2 = 1000;
                            FreqFactor = 1F;
                            MagFac = 4F;
                            DecayIndex = 0.9F;
                            TotBinLim = datanum / 4;
                            tempFreq = ResoFreq;
                          }
                        }
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
    if (opt == 0) {
      LBin = 24;
      UBin = 33;
    } else {
      LBin = 33;
      UBin = 33;
    }
    // Caps the resonance at 3000 Hz, below the 8000 Hz Nyquist limit at 16000 Hz.
    if (tempFreq > 3000) tempFreq = 3000;
    // Coefficients, filters and putptr are set only when init is 1. Later calls reuse them and
    // keep the filter and echo history.
    if (init == 1) {
      // Initialise resonance
      double Omega = 2 * Math.PI / SampleRate;
      // Two-pole resonator y = c0*x + c1*y1 - c2*y2, with pole radius clarity and angle
      // Omega*tempFreq. For opt 0 with ResoFreq 1500, tempFreq is 2625 Hz.
      Coeff[0] = 1.5D * (1 - clarity) * Math.sqrt(1 + clarity * clarity - 2.0 * clarity * Math.cos(2.0 * Omega * tempFreq));
      Coeff[1] = 2.0 * clarity * Math.cos(Omega * tempFreq);
      Coeff[2] = clarity * clarity;


      if (opt == 3 || opt == 4 || opt == 7) FftFilters(5);
      else {
        if (opt == 1 || opt == 6) FftFilters(6);
        else if (opt == 10 || opt == 11) FftFilters(UserParam4);
        else FftFilters(2);
      }

      putptr = 0;
      init = 0;
    }
    float Fac1 = Ratio1 / 1000F;
    float Fac2 = Ratio2 / 1000F;
    if (interpol == 1) {
      Fac1 = 1.0F / Fac1;
      Fac2 = 1.0F / Fac2;
    }
    int offset = PlayedLength;
    int iLaps = Rep;
    // Reset each call because stepSize, omega and mult all derive from it.
    osamp = 8;

    omega = (float) (2 * Math.PI / osamp);
    float in_omega = 1.0F / omega;
    stepSize = datanum / osamp;
    // AssignedFreq is in cycles per sample, so times 2pi*64 it becomes the phase advance per hop.
    phaseStep = (float) (2 * Math.PI * stepSize);
    // For MagFac 16 this is 64/4096 = 1/64.
    float mult = 4F * MagFac / (osamp * datanum);
    CurStep = 0;

    // Rep * osamp = 32 frames, each 64 samples apart, cover exactly 2048 = OUT_BUFFER_SIZE input
    // samples per call. The frames reach up to index 31*64+511 = 2495, so Buffer must hold
    // PlayedLength + 2495 samples.
    for (int j = 0; j < iLaps * osamp; j++) {
      NewOffset = CurStep + offset;


      // Do the hamming window part
      for (int i = 0; i < datanum; i++)
        dat[i] = Buffer[NewOffset + i] * Hamm[i];

      for (int i = 0; i < datanum; i++) {
        c2[i] = dat[ReOrder[i]];
        d2[i] = 0;
      }

      for (halfsize = 1; halfsize < datanum; halfsize *= 2) {
        Acur = 0;
        Astep = datanum / (halfsize * 2);
        phaseR = 1;
        phaseI = 0;

        for (fftStep = 0; fftStep < halfsize; fftStep++) {
          for (int i = fftStep; i < datanum; i += halfsize * 2) {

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


          Acur = (Acur + Astep) % datanum;
          phaseR = Cosine[Acur];
          phaseI = -Sine[Acur];
        }

      }

      for (int i = 0; i < datanum; i++) {
        e2[i] = 0;
        f2[i] = 0;
      }

      for (int i = 1; i < datanum / 2; i++) {
        real = c2[i];
        img = d2[i];

        // Doubled because only the positive bins 1..255 are analysed and resynthesised.
        mag = (float) (2 * Math.sqrt(real * real + img * img));
        if (img > 0.0) sgn = 1.0F;
        else sgn = -1.0F;

        if (img == 0.0) phase = 0;
        else if (real == 0) phase = (float) (sgn * Math.PI / 2);
        else phase = (float) Math.atan2(img, real);

        phaseDif = phase - LastPhase[i];
        LastPhase[i] = phase;
        // Removes the phase advance expected for bin i over one hop, i*2pi/8. For example, bin 3
        // expects 3pi/4.
        phaseDif = (float) (phaseDif - (double) i * omega);

        // wrap the phase difference into [-pi, pi]
        int piNum = (int) (phaseDif / Math.PI);
        if (piNum >= 0) piNum += (piNum & 1);
        else piNum -= (piNum & 1);

        phaseDif -= Math.PI * piNum;
        OrigMag[i] = mag;
        // The true frequency in bins is i plus the deviation over omega. Multiplying by LeastCount
        // (1/512) turns it into cycles per sample.
        float fTemp = (float) (i + phaseDif * in_omega);
        OrigFreq[i] = fTemp * LeastCount;
      }

      float SlopeEnv;
      peakNum = 0;


      for (int i = 1; i < datanum / 2 - 1; i++) {
        if ((OrigMag[i] > OrigMag[i - 1]) && (OrigMag[i] > OrigMag[i + 1])) {
          // oldPeak keeps the original bin for magnitude lookup, while peak is moved below.
          oldPeak[peakNum] = i;
          peak[peakNum++] = i;
        }
      }
      float tempFac = 1F;
      for (int i = 0; i < peakNum; i++) {
        // The k-th peak is scaled by DecayIndex^k, and the first peak is scaled as well. At 0.9
        // the third peak keeps 0.729.
        tempFac *= DecayIndex;
        OrigMag[peak[i]] *= tempFac;
      }
      // Apply the ratio and move bins
      for (int i = 0; i < peakNum; i++) {
        // The compound assignment truncates back to int. For opt 0, Fac1 = 1.2 moves bin 20 to 24.
        // For opt 0, bins 24..32 stay put; for every other opt, LBin equals UBin, so every peak is
        // moved.
        if (peak[i] < LBin) peak[i] *= Fac1;
        else if (peak[i] >= UBin) peak[i] *= Fac2;
      }


      for (int i = 0; i < datanum / 2; i++)
        Env[i] = 0;
      // Do the Envelope
      int index = 0;
      Env[index] = 0;

      for (int i = 0; i < peakNum; i++) {
        int localMax = peak[i];
        // Skipping equal positions avoids dividing by zero in the slope.
        if (localMax != index) {
          SlopeEnv = (OrigMag[oldPeak[i]] - Env[index]) / (localMax - index);
          for (int l = 1; l <= localMax - index; l++)
            Env[index + l] = Env[index] + l * SlopeEnv;
        }
        index = (short) localMax;
        Env[index] = OrigMag[oldPeak[i]];
      }

      Arrays.fill(NewMag, 0F);
      Arrays.fill(NewFreq, 0F);


      for (int i = 0; i < peakNum; i++) {
        int fPos = oldPeak[i];
        float fPos2 = fPos * FreqFactor;

        index = (short) fPos2;
        float rem = fPos2 - index;

        // index < TotBinLim (128) keeps index + 1 inside Env for the interpolation.
        if ((index < TotBinLim) && (OrigFreq[fPos] * FreqFactor < TotBinLim)) {

          {
            NewFreq[index] = OrigFreq[fPos] * FreqFactor;
            // These presets add the envelope at the original bin, so peaks landing on one bin sum.
            // The others overwrite it with the envelope interpolated at the new position.
            if (opt > 1 && opt != 9 && opt != 11)
              NewMag[index] += Env[fPos];
            else NewMag[index] = Env[index] + (Env[index + 1] - Env[index]) * rem;
          }

        }
      }


      for (int i = 0; i < 256; i++) {
        // Bins below 512 are zeroed before the band gains apply.
        if (NewMag[i] < 256 * 2) NewMag[i] = 0;
      }

      // fC has 128 entries, each covering two bins, for 256 bins in all; 50 is unit gain.
      for (int i = 0; i < 128; i++) { // scale each pair of bins by its band gain
        NewMag[2 * i] *= fC[i] / 50.0;
        NewMag[2 * i + 1] *= fC[i] / 50.0;
      }


      for (int i = 0; i <= datanum / 2; i++) {
        mag = NewMag[i];
        AssignedFreq = NewFreq[i];

        SumPhase[i] += AssignedFreq * phaseStep;
        phase = SumPhase[i];
        // wrap the accumulated phase into [-pi, pi]
        int piNum = (int) (phase / Math.PI);
        if (piNum >= 0) piNum += (piNum & 1);
        else piNum -= (piNum & 1);

        phase -= Math.PI * piNum;
        SumPhase[i] = phase;

        e2[i] = (float) (mag * Math.cos(phase));
        f2[i] = (float) (mag * Math.sin(phase));
      }

      for (int i = 0; i < datanum; i++) {
        c2[i] = e2[ReOrder[i]];
        d2[i] = f2[ReOrder[i]];
      }

      for (halfsize = 1; halfsize < datanum; halfsize *= 2) {
        Acur = 0;
        Astep = datanum / (halfsize * 2);
        phaseR = 1F;
        phaseI = 0;

        for (fftStep = 0; fftStep < halfsize; fftStep++) {
          for (int i = fftStep; i < datanum; i += halfsize * 2) {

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

          Acur = (Acur + Astep) % datanum;
          phaseR = Cosine[Acur];
          // Only the sign of the sine term differs from the forward pass, which makes this the
          // inverse transform. There is no 1/N here; mult carries the scale.
          phaseI = Sine[Acur];
        }
      }

      for (int i = 0; i < datanum; i++) pSaveBuffer2[CurStep + i] += (int) (c2[i] * Hamm[i] * mult);
      CurStep += stepSize;

    }

    for (int i = 0; i < OUT_BUFFER_SIZE; ++i) {
      double d = pSaveBuffer2[i];
      // One-pole low-pass whose state Odata carries over between calls.
      d = (int) (0.2 * d + 0.8 * Odata);
      Odata = d;
      pSaveBuffer2[i] = (int) Odata;
    }

    int d;
    for (int i = 0; i < OUT_BUFFER_SIZE; ++i) {
      d = pSaveBuffer2[i];
      d = (int) (Coeff[0] * d + Coeff[1] * dataOld - Coeff[2] * dataPre);
      dataPre = dataOld;
      dataOld = d;
      EchoBuffer[putptr] = d;
      // ReverbDelay 4 gives 1600 samples, which is 0.1 s at 16000 Hz. The ring uses the first
      // 20000 entries, so this value and the wrap below must agree.
      int pos = putptr - ReverbDelay * 400;
      if (pos < 0) pos += 20000;
      d = (int) (0.9 * d + 0.1 * EchoBuffer[pos]);

      d = (int) (Volume * d);


      if (d > 32767) {
        Clippings++;
        d = 32767;
      }
      if (d < -32768) {
        Clippings++;
        d = -32768;
      }

      // Mono output is written to both interleaved channels, which is why buffer is twice
      // OUT_BUFFER_SIZE.
      buffer[2 * i] = buffer[2 * i + 1] = (short) d;
      putptr++;
      if (putptr >= 20000) putptr = 0;
    }

    PlayedLength += OUT_BUFFER_SIZE;


    // Moves the overlap tail from frames that ran past 2048 to the front. The cleared upper part
    // lets the next call's overlap-add start from zero.
    for (int i = 0; i < OUT_BUFFER_SIZE; i++)
      pSaveBuffer2[i] = pSaveBuffer2[OUT_BUFFER_SIZE + i];
    Arrays.fill(pSaveBuffer2, OUT_BUFFER_SIZE, OUT_BUFFER_SIZE * 2, 0);
  }

}
