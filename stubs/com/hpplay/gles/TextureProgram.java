// Stands in for the GL helper library's TextureProgram: the shader program that draws a texture.
// Plain: no shaders are built on the host.
package com.hpplay.gles;

public class TextureProgram {

    public enum ProgramType {
        TEXTURE_EXT
    }

    public TextureProgram(ProgramType type) {
    }
}
