// Stands in for the bundled Speex resampler (native). Plain: linear interpolation between
// neighbouring sample frames of interleaved 16-bit PCM.
package com.hpplay.spxresample;

public class SpxResample {

    private int mChannels = 1;
    private int mInRate = 1;
    private int mOutRate = 1;

    public int init(int channels, int inRate, int outRate, int quality) {
        mChannels = Math.max(1, channels);
        mInRate = inRate;
        mOutRate = outRate;
        return 0;
    }

    /**
     * Resamples inLen interleaved samples into out; returns the number of samples written.
     */
    public int resample(int index, short[] in, int inLen, short[] out, int outCap) {
        int inFrames = inLen / mChannels;
        // Unlike Speex, which keeps filter history and fractional position between calls, each
        // call here starts afresh and the quality argument is unused.
        int outFrames = Math.min((int) ((long) inFrames * mOutRate / mInRate), outCap / mChannels);
        for (int f = 0; f < outFrames; f++) {
            double pos = (double) f * mInRate / mOutRate;
            int i = (int) pos;
            double frac = pos - i;
            int next = Math.min(i + 1, inFrames - 1);
            for (int c = 0; c < mChannels; c++) {
                double a = in[i * mChannels + c];
                double b = in[next * mChannels + c];
                out[f * mChannels + c] = (short) Math.round(a + (b - a) * frac);
            }
        }
        return outFrames * mChannels;
    }

    public void destroy() {
    }
}
