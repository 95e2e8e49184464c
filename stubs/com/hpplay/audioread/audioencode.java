// Stands in for the bundled FDK AAC encoder (native). Plain: each PCM frame becomes one ADTS
// frame (AAC LC, 44.1 kHz, stereo) whose payload is every eighth byte of the PCM, near the
// size a 192 kbit/s encoder gives; no real compression on the host.
package com.hpplay.audioread;

public class audioencode {

    private static final int ADTS_HEADER = 7;
    private static final audioencode INSTANCE = new audioencode();

    public static audioencode getInstance() {
        return INSTANCE;
    }

    public int InitFdkEncoder(int bitRate, int sampleRate) {
        return 0;
    }

    /**
     * Writes one frame to out and its length to outLen[0]; 0 on success.
     */
    public int FdkEncodeAudio(byte[] out, int[] outLen, byte[] pcm, int pcmLen) {
        int payload = Math.min(pcmLen / 8, out.length - ADTS_HEADER);
        int frame = ADTS_HEADER + payload;
        out[0] = (byte) 0xFF;
        out[1] = (byte) 0xF1;
        // profile LC, sampling index 4 (44.1 kHz), 2 channels
        out[2] = (byte) (0x40 | (4 << 2));
        out[3] = (byte) (0x80 | ((frame >> 11) & 0x03));
        out[4] = (byte) (frame >> 3);
        out[5] = (byte) (((frame & 0x07) << 5) | 0x1F);
        out[6] = (byte) 0xFC;
        for (int i = 0; i < payload; i++) {
            out[ADTS_HEADER + i] = pcm[i * 8];
        }
        outLen[0] = frame;
        return 0;
    }

    public void CloseFdkEncoder() {
    }
}
