package lorritro.com.VoiceSynch;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;

import java.io.File;
import java.util.Arrays;

/**
 * All DSP state is static and unsynchronized, so the two FillBuffer methods share phases, filter
 * state and the accumulator and must not run at the same time.
 */
public class RecordFragment extends BaseFragment {
    static int Acur;
    static float AssignedFreq;
    static int Astep;
    static int CurStep;
    static float FreqFactor;
    static double Odata;
    static double Odata2;
    static double Odata3;
    static int Prevlen;
    static float TremPhase;
    static float addTremPhase;
    static int fftStep;
    static int halfsize;
    static float img;
    static int index;
    static float mag;
    static float omega;
    static float phase;
    static float phaseDif;
    static float phaseI;
    static float phaseR;
    static float phaseStep;
    static int piNum;
    static int putptr;
    static float real;
    static float sgn;
    static int stepSize;
    static float tempI;
    static float tempR;
    static int wavelen;
    static int xOld;
    static int xOlder;
    static int SampleRate = 16000;
    static int PlayedLength = 0;
    static float Volume = 1.0f;
    static byte init = 0;
    static short datanum = 512;
    static float[] Cosine = new float[datanum];
    static float[] Sine = new float[datanum];
    static float[] Hamm = new float[datanum];
    static int[] ReOrder = new int[datanum];
    static float[] dat = new float[datanum3];
    static float[] c2 = new float[datanum3];
    static float[] d2 = new float[datanum3];
    static float[] e2 = new float[datanum3];
    static float[] f2 = new float[datanum3];
    static float[] OrigMag = new float[2 * datanum3];
    static float[] OrigFreq = new float[2 * datanum3];
    static float[] NewMag = new float[2 * datanum3];
    static float[] NewFreq = new float[2 * datanum3];
    static float[] SumPhase = new float[datanum3];
    static float[] LastPhase = new float[datanum3];
    static byte osamp = 8;
    static float LeastCount = 1f / datanum;
    static int OUT_BUFFER_SIZE = 2048;
    static int Rep = 4;
    /**
     * Interleaved stereo: two shorts per output sample, 4096 in all for one 2048-sample block.
     */
    static short[] buffer = new short[2 * OUT_BUFFER_SIZE];
    static short[] Buffer = new short[12 * 100000];
    static int[] pSaveBuffer2 = new int[8 * OUT_BUFFER_SIZE];
    static int NoteNum = 0;
    static int Clippings = 0;
    static float alertRoboPitchFac = 1.0f;
    static int fileCount = 0;

    /**
     * Returns null when the folder is missing. Otherwise the array keeps its full length and only
     * the first fileCount entries are valid names; they stay in sorted order because the sort runs
     * before compaction.
     */
    public String[] getFileNames() {
        fileCount = 0;
        File root = Environment.getExternalStorageDirectory();
        File fileDirectory = new File(root.getAbsolutePath() + "/VoiceSynch");
        String[] files = null;
        if (!fileDirectory.exists()) {
            return files;
        } else {
            files = fileDirectory.list();
            if (files.length > 0)
                Arrays.sort(files);
            // compact the .mp4 names, without extension, to the front of the array
            for (int i = 0; i < files.length; i++) {
                String filename = files[i];
                if (filename.endsWith(".mp4")) {
                    // Cuts at the first dot, so "a.b.mp4" becomes "a".
                    int _dotPosition = filename.indexOf('.');
                    filename = filename.substring(0, _dotPosition);
                    files[fileCount] = filename;
                    fileCount++;
                }
            }
        }
        return files;
    }

    /**
     * Pitch-shifts the next 2048 samples of Buffer, starting at PlayedLength, with a phase vocoder
     * and writes them to buffer as stereo. opt selects the band scaling and tremolo shape.
     */
    public static void FillBufferVCoderUserPitchPlus(int opt) {
        int k, i, offset;
        float Fac1 = 1.0f, Fac2 = 2.f;
        int BinLimit = 1, UBin = 1, LBin = 1;
        float mult, PitchFac = 1f, VolFac = 1f, in_omega;
        int j, m, data, piNum;
        LeastCount = 1.0f / datanum;
        // init is a one-shot request: once set to 1 elsewhere, it clears the phase, filter and
        // position state here and is then set back to 0.
        if (init == 1) {
            for (i = 0; i < datanum3; i++) LastPhase[i] = 0;
            for (i = 0; i < datanum3; i++) SumPhase[i] = 0;
            Odata = 0;
            Odata2 = 0;
            Odata3 = 0;
            xOlder = xOld = 0;
            putptr = PlayedLength = 0;
            NoteNum = 0;
            TremPhase = 0.0f;
            Prevlen = 100;
            wavelen = 100;
            init = 0;
        }
        switch (opt) {
            case 0:
                PitchFac = 1f;
                LBin = 24;
                UBin = 33;
                Fac1 = 1.2f;
                Fac2 = 0.85f;
                BinLimit = datanum / 4;
                VolFac = 1.0f;
                break;
            case 1:
                PitchFac = 1.8f;
                BinLimit = datanum / 4;
                Fac1 = 0.8f;
                Fac2 = 0.8f;
                LBin = UBin = 33;
                VolFac = 1.0f;
                break;
            case 2:
                PitchFac = 1f;
                BinLimit = datanum / 4;
                Fac1 = 0.65f;
                Fac2 = 1.2f;
                LBin = UBin = 33;
                VolFac = 1.0f;
                break;
            default:
                break;
        }
        // keep the last pitch period that lies within the accepted range
        wavelen = Yin(PlayedLength);
        // This is an integer division, so a wavelen of 0 from Yin throws. A frequency rejected by
        // Limit reuses the last accepted period, which starts at 100 samples (160 Hz at 16000 Hz).
        if (Limit(SampleRate / wavelen)) Prevlen = wavelen;
        else wavelen = Prevlen;
        // The tremolo runs at half the detected pitch: a 100-sample period gives 80 Hz and an
        // increment of about 0.0314 rad per sample.
        float tremFreq = 0.5f * SampleRate / wavelen;
        addTremPhase = (float) (2 * Math.PI * tremFreq / SampleRate);
        offset = PlayedLength;
        osamp = 8;
        omega = (float) (2 * Math.PI / osamp);
        in_omega = 1 / omega;
        stepSize = datanum / osamp;
        phaseStep = (float) (2 * Math.PI * stepSize);
        // mult = 4/(8*512) = 1/1024. It absorbs the 1/N scaling the inverse transform does not
        // apply and the gain from eight overlapping Hamming-weighted frames.
        mult = 4.0f / (osamp * datanum);
        CurStep = 0;
        offset -= stepSize;
        FreqFactor = PitchFac;
        // 32 frames of 512 samples, 64 apart: this reads Buffer from PlayedLength to
        // PlayedLength+2495 and writes pSaveBuffer2[0..2495]. The 32 hops add up to exactly
        // OUT_BUFFER_SIZE (2048), so each call consumes and produces 2048 samples.
        for (j = 0; j < Rep * osamp; j++) {
            offset += stepSize;
            for (i = 0; i < datanum; i++) {
                dat[i] = Buffer[offset + i] * Hamm[i];
            }
            // forward FFT on the windowed frame
            for (i = 0; i < datanum; i++) {
                c2[i] = dat[ReOrder[i]];
                d2[i] = 0;
            }
            halfsize = 1;
            // In-place radix-2 butterflies, so datanum must be a power of two and the input must
            // already be permuted by ReOrder. The table index advances by 512/(2*halfsize): 256 at
            // the first stage and 1 at the last.
            while (halfsize < datanum) {
                Acur = 0;
                Astep = datanum / (halfsize * 2);
                phaseR = 1;
                phaseI = 0;
                fftStep = 0;
                while (fftStep < halfsize) {
                    for (i = fftStep; i < datanum; i += halfsize * 2) {
                        real = c2[i + halfsize];
                        img = d2[i + halfsize];
                        tempR = phaseR * real - phaseI * img;
                        tempI = phaseR * img + phaseI * real;
                        real = c2[i];
                        img = d2[i];
                        c2[i + halfsize] = real - tempR;
                        d2[i + halfsize] = img - tempI;
                        c2[i] = real + tempR;
                        d2[i] = img + tempI;
                    }
                    Acur += Astep;
                    Acur %= (datanum);
                    phaseR = Cosine[Acur];
                    phaseI = -Sine[Acur];

                    fftStep++;
                }
                halfsize *= 2;
            }
            // The upper half of e2/f2 stays zero, so the inverse transform works on a one-sided
            // spectrum; the factor 2 in mag restores the amplitude of the real part kept in c2.
            for (k = 0; k < datanum; k++) {
                e2[k] = 0;f2[k] = 0;
            }
            // analysis: magnitude and true frequency of each bin
            for (k = 1; k < datanum / 2; k++) {
                real = c2[k];
                img = d2[k];
                mag = (float) (2.0 * Math.sqrt(real * real + img * img));
                // sgn matters only when real is 0 and img is not; when img is 0 the phase is 0
                // whatever the sign of real.
                if (img > 0) sgn = 1.0f;
                else sgn = -1.0f;
                if (img == 0) phase = 0.0f;
                else if (real == 0)
                    phase = (float) (sgn * Math.PI / 2.0);
                else phase = (float) Math.atan2(img, real);
                // LastPhase holds each bin's phase from the previous frame, including the last
                // frame of the previous call; it is cleared only when init is 1.
                phaseDif = phase - LastPhase[k];
                LastPhase[k] = phase;
                phaseDif -= (double) k * omega;
                // Rounds the multiple of pi to an even integer away from zero, so the subtraction
                // below wraps the phase into about -pi..pi. For 3.5*pi, piNum goes from 3 to 4 and
                // the result is -0.5*pi; for 2.5*pi it stays 2 and gives 0.5*pi.
                piNum = (int) (phaseDif / Math.PI);
                if (piNum >= 0) piNum += piNum & 1;
                else piNum -= piNum & 1;
                phaseDif -= Math.PI * piNum;
                OrigMag[k] = mag;
                // The true frequency in bins is the bin index plus the wrapped deviation divided
                // by the expected per-hop advance omega = pi/4. Bin 10 with a deviation of pi/8
                // gives 10.5, and LeastCount (1/512) turns that into 10.5/512 cycles per sample.
                OrigFreq[k] = k + in_omega * phaseDif;
                OrigFreq[k] *= LeastCount;
            }
            // shift the bins, scaling the lower and upper bands separately
            Arrays.fill(NewMag, 0f);
            Arrays.fill(NewFreq, 0f);
            // BinLimit is 128 for opts 0 to 2. With LBin 24 and UBin 33, opt 0 drops bins 25..33,
            // while opts 1 and 2 split at 33 and drop nothing.
            for (k = 0; k < BinLimit; k++) {
                m = (int) (k * FreqFactor);
                // Both the target index and the shifted frequency must stay under BinLimit. When
                // two source bins hit the same target, the later one overwrites rather than adds.
                if ((m < BinLimit) && (OrigFreq[k] * FreqFactor < BinLimit)) {
                    if (k <= LBin) {
                        NewFreq[(int) (m * Fac1)] = OrigFreq[k] * FreqFactor * Fac1;
                        NewMag[(int) (m * Fac1)] = OrigMag[k];
                    } else if (k > UBin) {
                        NewFreq[(int) (m * Fac2)] = OrigFreq[k] * FreqFactor * Fac2;
                        NewMag[(int) (m * Fac2)] = OrigMag[k];
                    }
                }
            }
            // synthesis: accumulate phase from the new frequencies
            for (k = 0; k <= datanum / 2; k++) {
                mag = NewMag[k];
                AssignedFreq = NewFreq[k];
                // phaseStep is 2*pi*64, so a frequency in cycles per sample advances the phase by
                // one hop. For example, 10.5/512 gives 2.625*pi, which the wrap below reduces to
                // 0.625*pi. SumPhase persists across frames and calls, so successive hops stay
                // phase-continuous.
                phase = SumPhase[k] + AssignedFreq * phaseStep;
                piNum = (int) (phase / Math.PI);
                if (piNum >= 0) piNum += piNum & 1;
                else piNum -= piNum & 1;
                phase -= Math.PI * piNum;
                SumPhase[k] = phase;
                e2[k] = (float) (mag * Math.cos(phase));
                f2[k] = (float) (mag * Math.sin(phase));
            }
            // inverse FFT
            for (i = 0; i < datanum; i++) {
                c2[i] = e2[ReOrder[i]];
                d2[i] = f2[ReOrder[i]];
            }
            halfsize = 1;
            while (halfsize < datanum) {
                Acur = 0;
                Astep = datanum / (halfsize * 2);
                phaseR = 1;
                phaseI = 0;
                fftStep = 0;
                while (fftStep < halfsize) {
                    for (i = fftStep; i < datanum; i += halfsize * 2) {
                        real = c2[i + halfsize];
                        img = d2[i + halfsize];
                        tempR = phaseR * real - phaseI * img;
                        tempI = phaseR * img + phaseI * real;
                        real = c2[i];
                        img = d2[i];
                        c2[i + halfsize] = real - tempR;
                        d2[i + halfsize] = img - tempI;
                        c2[i] = real + tempR;
                        d2[i] = img + tempI;
                    }
                    Acur += Astep;
                    Acur %= (datanum);
                    phaseR = Cosine[Acur];
                    // The positive sine here, against the negated one in the forward pass, makes
                    // this the inverse transform.
                    phaseI = Sine[Acur];
                    fftStep++;
                }
                halfsize *= 2;
            }
            // overlap-add into the output accumulator
            for (i = 0; i < datanum; i++) {
                pSaveBuffer2[CurStep + i] += (int) ((c2[i] * Hamm[i]) * mult);
            }
            CurStep += stepSize;
        }
        // tremolo followed by a low-pass filter
        for (i = 0; i < OUT_BUFFER_SIZE; i++) {
            data = pSaveBuffer2[i];
            TremPhase += addTremPhase;
            if (TremPhase >= 2 * Math.PI) TremPhase -= 2 * Math.PI;
            // Gain ranges are 0.9..1.5 for opt 0, 0.8..1.0 for opt 1 and 0.4..1.0 for anything
            // else. The compound assignment truncates back to int.
            if (opt == 0)
                data *= (1.2 + 0.3 * Math.sin(TremPhase));
            else if (opt == 1) data *= (0.9 + 0.1 * Math.sin(TremPhase));
            else data *= (0.7 + 0.3 * Math.sin(TremPhase));
            // One-pole low-pass whose state Odata persists across calls, so the filter runs
            // continuously across block boundaries.
            data = (int) ((0.9 * Odata) + (0.1 * data));
            Odata = data;
            pSaveBuffer2[i] = data;
        }
        for (i = 0; i < OUT_BUFFER_SIZE; i++) {
            data = pSaveBuffer2[i];
            data = (int) (Volume * VolFac * data);
            if (data > 32767) {
                data = 32767;
                Clippings++;
            }
            if (data < -32768) {
                data = -32768;
                Clippings++;
            }
            // Both channels get the same sample.
            buffer[2 * i + 1] = (short) (2 * data);
            buffer[2 * i] = (short) (2 * data);
        }
        PlayedLength += OUT_BUFFER_SIZE;
        // Slides the overlap tail (written up to index 2495) down to the start so the next call's
        // frames add onto it, then clears the upper half.
        for (i = 0; i < OUT_BUFFER_SIZE; i++) {
            pSaveBuffer2[i] = pSaveBuffer2[OUT_BUFFER_SIZE + i];
        }
        Arrays.fill(pSaveBuffer2, OUT_BUFFER_SIZE * 1, 2 * OUT_BUFFER_SIZE, 0);
    }

    public static int RMS(int offset) {
        int k, data;
        double power = 0.0;
        // Squares fit in int because 32768^2 = 2^30, and the sum accumulates in double. Reads
        // Buffer[offset..offset+511].
        for (k = 0; k < 512; ++k) {
            data = Buffer[offset + k];
            power += data * data;
        }
        int rms = (int) Math.sqrt(power / 512);
        return rms;
    }

    public void showSelectNoteAlert() {
        View promptsView = LayoutInflater.from(getActivity()).inflate(R.layout.notations, null);
        final AlertDialog.Builder alertDialogBuilder1 = new AlertDialog.Builder(getActivity());
        alertDialogBuilder1.setView(promptsView);
        final AlertDialog alertDialog = alertDialogBuilder1.create();
        // Reset on each open, so closing without a pick leaves the factor at 1.0.
        alertRoboPitchFac = 1.0f;
        GridView fileGrid = (GridView) promptsView.findViewById(R.id.notationGrid);
        LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(MainActivity.ImageWidth,
                MainActivity.deviceHeight / 5);
        fileGrid.setLayoutParams(parms);
        SelectNoteAdapter noteAdapter = new SelectNoteAdapter(getActivity(), MainActivity.NoteNames);
        fileGrid.setAdapter(noteAdapter);
        fileGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // one semitone per grid position
                alertRoboPitchFac = (float) Math.pow(2, position / 12.0);
            }
        });
        final WindowManager.LayoutParams wmlp = alertDialog.getWindow().getAttributes();
        wmlp.y = MainActivity.ImageHeight * 3 / 4;
        alertDialog.show();
        // Not cancelable, so only the OK button closes the dialog.
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        Button okBtn = (Button) promptsView.findViewById(R.id.okBtn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Same pipeline with one uniform pitch factor over bins 0..255. With PitchFac above 1, source
     * bins whose target would reach 256 or more are dropped.
     */
    public static void FillBufferVCoderSelect(float PitchFac) {
        int k, i, offset;
        float mult, in_omega;
        int j, m, data, piNum;
        LeastCount = 1.0f / datanum;
        // Here init resets only putptr, so LastPhase, SumPhase and Odata carry over from whichever
        // method ran last.
        if (init == 1) {
            putptr = 0;
            init = 0;
        }
        offset = PlayedLength;
        osamp = 8;
        omega = (float) (2 * Math.PI / osamp);
        in_omega = 1 / omega;
        stepSize = datanum / osamp;
        phaseStep = (float) (2 * Math.PI * stepSize);
        mult = 4.0f / (osamp * datanum);
        CurStep = 0;
        offset -= stepSize;
        FreqFactor = PitchFac;
        for (j = 0; j < Rep * osamp; j++) {
            offset += stepSize;
            for (i = 0; i < datanum; i++) {
                dat[i] = Buffer[offset + i] * Hamm[i];
            }
            // forward FFT on the windowed frame
            for (i = 0; i < datanum; i++) {
                c2[i] = dat[ReOrder[i]];
                d2[i] = 0;
            }
            halfsize = 1;
            while (halfsize < datanum) {
                Acur = 0;
                Astep = datanum / (halfsize * 2);
                phaseR = 1;
                phaseI = 0;
                fftStep = 0;
                while (fftStep < halfsize) {
                    for (i = fftStep; i < datanum; i += halfsize * 2) {
                        real = c2[i + halfsize];
                        img = d2[i + halfsize];
                        tempR = phaseR * real - phaseI * img;
                        tempI = phaseR * img + phaseI * real;
                        real = c2[i];
                        img = d2[i];
                        c2[i + halfsize] = real - tempR;
                        d2[i + halfsize] = img - tempI;
                        c2[i] = real + tempR;
                        d2[i] = img + tempI;
                    }
                    Acur += Astep;
                    Acur %= (datanum);
                    phaseR = Cosine[Acur];
                    phaseI = -Sine[Acur];
                    fftStep++;
                }
                halfsize *= 2;
            }
            for (k = 0; k < datanum; k++) {
                e2[k] = 0;f2[k] = 0;
            }
            // analysis: magnitude and true frequency of each bin
            for (k = 1; k < datanum / 2; k++) {
                real = c2[k];
                img = d2[k];
                mag = (float) (2.0 * Math.sqrt(real * real + img * img));
                if (img > 0) sgn = 1.0f;
                else sgn = -1.0f;
                if (img == 0) phase = 0.0f;
                else if (real == 0)
                    phase = (float) (sgn * Math.PI / 2.0);
                else phase = (float) Math.atan2(img, real);
                phaseDif = phase - LastPhase[k];
                LastPhase[k] = phase;
                phaseDif -= (double) k * omega;
                piNum = (int) (phaseDif / Math.PI);
                if (piNum >= 0) piNum += piNum & 1;
                else piNum -= piNum & 1;
                phaseDif -= Math.PI * piNum;
                OrigMag[k] = mag;
                OrigFreq[k] = k + in_omega * phaseDif;
                OrigFreq[k] *= LeastCount;
            }
            // shift every bin by the pitch factor
            Arrays.fill(NewMag, 0f);
            Arrays.fill(NewFreq, 0f);
            for (k = 0; k < datanum / 2; k++) {
                m = (int) (k * FreqFactor);
                // When two source bins land on the same target, their magnitudes add but the
                // frequency is the later bin's.
                if ((m < (datanum / 2)) && (OrigFreq[k] * FreqFactor < (datanum / 2))) {
                    NewFreq[m] = OrigFreq[k] * FreqFactor;
                    NewMag[m] += OrigMag[k];
                }
            }
            // synthesis: accumulate phase from the new frequencies
            for (k = 0; k <= datanum / 2; k++) {
                mag = NewMag[k];
                AssignedFreq = NewFreq[k];
                phase = SumPhase[k] + AssignedFreq * phaseStep;
                piNum = (int) (phase / Math.PI);
                if (piNum >= 0) piNum += piNum & 1;
                else piNum -= piNum & 1;
                phase -= Math.PI * piNum;
                SumPhase[k] = phase;
                e2[k] = (float) (mag * Math.cos(phase));
                f2[k] = (float) (mag * Math.sin(phase));
            }
            // inverse FFT
            for (i = 0; i < datanum; i++) {
                c2[i] = e2[ReOrder[i]];
                d2[i] = f2[ReOrder[i]];
            }
            halfsize = 1;
            while (halfsize < datanum) {
                Acur = 0;
                Astep = datanum / (halfsize * 2);
                phaseR = 1;
                phaseI = 0;
                fftStep = 0;
                while (fftStep < halfsize) {
                    for (i = fftStep; i < datanum; i += halfsize * 2) {
                        real = c2[i + halfsize];
                        img = d2[i + halfsize];
                        tempR = phaseR * real - phaseI * img;
                        tempI = phaseR * img + phaseI * real;
                        real = c2[i];
                        img = d2[i];
                        c2[i + halfsize] = real - tempR;
                        d2[i + halfsize] = img - tempI;
                        c2[i] = real + tempR;
                        d2[i] = img + tempI;
                    }
                    Acur += Astep;
                    Acur %= (datanum);
                    phaseR = Cosine[Acur];
                    phaseI = Sine[Acur];
                    fftStep++;
                }
                halfsize *= 2;
            }
            // overlap-add into the output accumulator
            for (i = 0; i < datanum; i++) {
                pSaveBuffer2[CurStep + i] += (int) ((c2[i] * Hamm[i]) * mult);
            }
            CurStep += stepSize;
        }
        // low-pass filter
        for (i = 0; i < OUT_BUFFER_SIZE; i++) {
            data = pSaveBuffer2[i];
            data = (int) ((0.8 * Odata) + (0.2 * data));
            Odata = data;
            pSaveBuffer2[i] = data;
        }
        for (i = 0; i < OUT_BUFFER_SIZE; i++) {
            data = pSaveBuffer2[i];
            data *= Volume;
            if (data > 32767) {
                data = 32767;
                Clippings++;
            }
            if (data < -32768) {
                data = -32768;
                Clippings++;
            }
            buffer[2 * i + 1] = (short) (data);
            buffer[2 * i] = (short) (data);
        }
        PlayedLength += OUT_BUFFER_SIZE;
        for (i = 0; i < OUT_BUFFER_SIZE; i++) {
            pSaveBuffer2[i] = pSaveBuffer2[OUT_BUFFER_SIZE + i];
        }
        Arrays.fill(pSaveBuffer2, OUT_BUFFER_SIZE * 1, 2 * OUT_BUFFER_SIZE, 0);
    }
}
