// Stands in for the GL helper library's FrameRect: a full-frame rectangle drawn with a texture
// program. Plain: texture names are counted out, nothing is drawn on the host.
package com.hpplay.gles;

public class FrameRect {

    private static int sNextTexture = 1;

    public FrameRect(TextureProgram program) {
    }

    public synchronized int createTextureObject() {
        return sNextTexture++;
    }

    public void drawFrame(int textureId, float[] texMatrix) {
    }

    public void release() {
    }
}
