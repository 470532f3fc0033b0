/*
 * Sets up one EGL display, an RGBA8888 config and a GLES context through create, then wraps
 * surfaces of that context in EGLHolder objects: an offscreen pbuffer or a window surface. A
 * holder is made current before GL calls draw into it, and swapBuffers hands its frame on. Holders
 * use the outer display and context, so they are released before the EGLBase itself. The EGLBase
 * release unbinds and destroys the context and terminates the display.
 */
package app.gl;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;

/**
 * One EGL14 display, config and context; holders bind it to an offscreen pbuffer or to a window
 * surface such as a MediaCodec input surface.
 */
public class EGLBase {
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private EGLDisplay display;
    private EGLConfig config;
    private EGLContext context;

    private EGLBase() {
    }

    public static EGLBase create(int maxClientVersion, EGLContext sharedContext, boolean withDepthBuffer, int stencilBits, boolean isRecordable) {
        EGLBase base = new EGLBase();
        base.display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // The major version goes to version[0] and the minor version to version[1].
        if (!EGL14.eglInitialize(base.display, version, 0, version, 1)) {
            throw new RuntimeException("eglInitialize failed");
        }
        int renderable = maxClientVersion >= 3 ? EGLExt.EGL_OPENGL_ES3_BIT_KHR : EGL14.EGL_OPENGL_ES2_BIT;
        // When isRecordable is false, the EGL_NONE at index 14 ends the list there, so the
        // trailing 1 is never read and no recordable attribute is requested. When it is true,
        // EGL_RECORDABLE_ANDROID asks for a config whose surfaces can feed a video encoder.
        int[] attributes = {
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_DEPTH_SIZE, withDepthBuffer ? 16 : 0, EGL14.EGL_STENCIL_SIZE, stencilBits,
                EGL14.EGL_RENDERABLE_TYPE, renderable,
                isRecordable ? EGL_RECORDABLE_ANDROID : EGL14.EGL_NONE, 1,
                EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        if (!EGL14.eglChooseConfig(base.display, attributes, 0, configs, 0, 1, count, 0) || count[0] == 0) {
            // ES3 is not there on every device: fall back to ES2.
            attributes[13] = EGL14.EGL_OPENGL_ES2_BIT;
            maxClientVersion = 2;
            EGL14.eglChooseConfig(base.display, attributes, 0, configs, 0, 1, count, 0);
        }
        base.config = configs[0];
        int[] contextAttributes = {EGL14.EGL_CONTEXT_CLIENT_VERSION, maxClientVersion >= 3 ? 3 : 2, EGL14.EGL_NONE};
        // A shared context shares textures and other objects with this one, for example a texture
        // filled in one context and drawn in another. Without one, the context stands alone.
        base.context = EGL14.eglCreateContext(base.display, base.config,
                sharedContext != null ? sharedContext : EGL14.EGL_NO_CONTEXT, contextAttributes, 0);
        if (base.context == null || base.context == EGL14.EGL_NO_CONTEXT) {
            throw new RuntimeException("eglCreateContext failed");
        }
        return base;
    }

    public EGLHolder createOffscreen(int width, int height) {
        int[] attributes = {EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE};
        return new EGLHolder(EGL14.eglCreatePbufferSurface(display, config, attributes, 0));
    }

    public EGLHolder createFromSurface(Object surface) {
        int[] attributes = {EGL14.EGL_NONE};
        EGLSurface eglSurface = EGL14.eglCreateWindowSurface(display, config, surface, attributes, 0);
        if (eglSurface == null || eglSurface == EGL14.EGL_NO_SURFACE) {
            throw new RuntimeException("eglCreateWindowSurface failed");
        }
        return new EGLHolder(eglSurface);
    }

    public void release() {
        if (display != null) {
            // The context is unbound from this thread before it is destroyed. Clearing display
            // makes a second release do nothing.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroyContext(display, context);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(display);
            display = null;
        }
    }

    /**
     * One EGL surface of this context.
     */
    public class EGLHolder {
        private EGLSurface surface;

        EGLHolder(EGLSurface surface) {
            this.surface = surface;
        }

        public void makeCurrent() {
            // Binds this surface for both drawing and reading, together with the outer context, on
            // the calling thread.
            if (!EGL14.eglMakeCurrent(display, surface, surface, context)) {
                throw new RuntimeException("eglMakeCurrent failed");
            }
        }

        public void swapBuffers() {
            // On a window surface this posts the drawn frame to the surface's consumer, such as an
            // encoder. On a pbuffer it has no visible effect.
            EGL14.eglSwapBuffers(display, surface);
        }

        public void release() {
            if (surface != null) {
                EGL14.eglDestroySurface(display, surface);
                // Nulling the field makes a repeated release a no-op.
                surface = null;
            }
        }
    }
}
