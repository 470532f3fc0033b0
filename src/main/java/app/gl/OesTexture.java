/*
 * Builds one GLES2 program on construction, choosing an external OES sampler or a 2D sampler, and
 * draws a full-screen quad textured through a 4x4 texture matrix the caller supplies. The
 * constructor and every method need a current GL context, such as one made current through
 * EGLBase. createTexture makes a texture of the matching target to hand to a SurfaceTexture or to
 * fill. draw renders it into whatever surface is current, and release deletes the program.
 */
package app.gl;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws a texture, by default a SurfaceTexture's external OES one, over the whole current surface.
 */
public class OesTexture {
    private static final String VERTEX_SHADER =
            "uniform mat4 uTexMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "  gl_Position = aPosition;\n" +
            "  vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
            "}\n";
    /**
     * SAMPLER is a placeholder the constructor replaces with the sampler type of the chosen
     * target.
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform SAMPLER sTexture;\n" +
            "void main() {\n" +
            "  gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";
    /**
     * Four corners in clip space: bottom-left, bottom-right, top-left, top-right. This is the
     * order a triangle strip needs to cover the surface with two triangles.
     */
    private static final float[] VERTICES = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    /**
     * Texture corners in the same order, so (0,0) lands on the bottom-left of the surface before
     * the matrix is applied.
     */
    private static final float[] TEXTURE_COORDS = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

    private final FloatBuffer vertexBuffer = toBuffer(VERTICES);
    private final FloatBuffer texCoordBuffer = toBuffer(TEXTURE_COORDS);
    private final int target;
    private int program;
    private final int positionLocation;
    private final int texCoordLocation;
    private final int texMatrixLocation;

    /**
     * @param external true for a SurfaceTexture's external OES texture, false for a plain 2D one
     */
    public OesTexture(boolean external) {
        target = external ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GLES20.GL_TEXTURE_2D;
        // The #extension line has to come before the shader's other code, so it is prepended
        // rather than substituted.
        String fragmentShader = external
                ? "#extension GL_OES_EGL_image_external : require\n" + FRAGMENT_SHADER.replace("SAMPLER", "samplerExternalOES")
                : FRAGMENT_SHADER.replace("SAMPLER", "sampler2D");
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader));
        GLES20.glLinkProgram(program);
        positionLocation = GLES20.glGetAttribLocation(program, "aPosition");
        texCoordLocation = GLES20.glGetAttribLocation(program, "aTextureCoord");
        texMatrixLocation = GLES20.glGetUniformLocation(program, "uTexMatrix");
    }

    public int createTexture() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(target, textures[0]);
        // Linear filtering without mipmaps and clamping at the edges. External OES textures accept
        // only these kinds of settings.
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return textures[0];
    }

    public void draw(int textureId, float[] texMatrix, int offset) {
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(target, textureId);
        // Reads sixteen floats from offset, the layout SurfaceTexture.getTransformMatrix fills.
        // For a 2D texture, an identity matrix draws it unchanged.
        GLES20.glUniformMatrix4fv(texMatrixLocation, 1, false, texMatrix, offset);
        GLES20.glEnableVertexAttribArray(positionLocation);
        // Two floats per vertex with a stride of 8 bytes, that is, 2 floats of 4 bytes.
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 8, vertexBuffer);
        GLES20.glEnableVertexAttribArray(texCoordLocation);
        GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 8, texCoordBuffer);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(texCoordLocation);
        // Leaves no texture or program bound for later drawing in the same context.
        GLES20.glBindTexture(target, 0);
        GLES20.glUseProgram(0);
    }

    public void release() {
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    private static FloatBuffer toBuffer(float[] values) {
        // A direct buffer in native byte order, as client-side vertex arrays need. The position is
        // reset to 0 so reading starts at the first value.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
