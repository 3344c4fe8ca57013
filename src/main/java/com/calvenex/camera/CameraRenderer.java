/*
 * Creates one EGL display, config and context, a window surface for the preview SurfaceTexture
 * and, when given, one for the encoder's input Surface, then hands Camera2 a Surface backed by an
 * external OES texture. Each frame-available callback runs draw() on the handler. draw() latches
 * the frame and combines the SurfaceTexture transform with a fixed rotation and mirror matrix. It
 * then draws the same full-viewport quad into the encoder at the stream size and into a
 * letterboxed 9:16 viewport of the preview. Any EGL or GL exception sets a flag that stops drawing
 * and posts the failure callback, and close() releases the camera surface and every EGL object.
 */
package com.calvenex.camera;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.function.Consumer;

/**
 * GPU stage between Camera2 and its consumers: each camera frame lands in an external OES texture
 * and is drawn into the encoder input and the preview. Everything runs on the handler's thread.
 */
final class CameraRenderer {
    /**
     * Maps the quad's -1..1 positions to 0..1 coordinates and passes them through uTexMatrix; e.g.
     * corner (-1, -1) becomes (0, 0) before the matrix, so an identity matrix samples the frame
     * edge to edge.
     */
    private static final String VERTEX_SHADER =
            "attribute vec2 aPosition;\n" +
            "uniform mat4 uTexMatrix;\n" +
            "varying vec2 vCoord;\n" +
            "void main() {\n" +
            "    gl_Position = vec4(aPosition, 0.0, 1.0);\n" +
            "    vCoord = (uTexMatrix * vec4(aPosition * 0.5 + 0.5, 0.0, 1.0)).xy;\n" +
            "}\n";
    /**
     * An external OES sampler is needed because frames arrive through a SurfaceTexture, and the
     * extension directive has to stay ahead of every other statement in the source.
     */
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "uniform samplerExternalOES uTexture;\n" +
            "varying vec2 vCoord;\n" +
            "void main() { gl_FragColor = texture2D(uTexture, vCoord); }\n";
    /** Full-viewport quad as a triangle strip; texture coordinates are derived from it. */
    private static final float[] QUAD = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};

    private final Handler handler;
    private final Consumer<String> status;
    private final Runnable failure;
    private final int cameraWidth;
    private final int cameraHeight;
    private final int streamWidth;
    private final int streamHeight;
    private final int rotation;
    private final boolean front;
    /**
     * Fixed at construction from rotation and front, and applied to the 0..1 coordinates before
     * the per-frame SurfaceTexture transform.
     */
    private final float[] frameMatrix = new float[16];
    /**
     * Filled each frame by getTransformMatrix; drawMatrix holds textureMatrix × frameMatrix, so
     * frameMatrix acts on a coordinate first.
     */
    private final float[] textureMatrix = new float[16];
    private final float[] drawMatrix = new float[16];

    /**
     * Mutable through resize(); draw() reads it every frame, so a change takes effect at the next
     * frame.
     */
    private int previewWidth;
    private int previewHeight;
    private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    private EGLContext context = EGL14.EGL_NO_CONTEXT;
    private EGLSurface previewSurface = EGL14.EGL_NO_SURFACE;
    /**
     * Stays EGL_NO_SURFACE in preview-only mode; both the encoder pass in draw() and the status
     * text test for it.
     */
    private EGLSurface encoder = EGL14.EGL_NO_SURFACE;
    /**
     * Location of uTexMatrix, looked up once because the program never changes.
     */
    private int matrixLocation;
    private SurfaceTexture cameraTexture;
    private Surface cameraSurface;
    /**
     * reported guards the one-time status line, failed stops draw() after the first exception, and
     * closed makes close() idempotent and silences late draws and failure posts.
     */
    private boolean reported;
    private boolean failed;
    private boolean closed;

    /** Sets up EGL on the handler's thread; a null encoderSurface means preview only. */
    CameraRenderer(SurfaceTexture preview, int previewWidth, int previewHeight,
            int cameraWidth, int cameraHeight, int streamWidth, int streamHeight, int rotation,
            boolean front, Surface encoderSurface, Handler handler, Consumer<String> status,
            Runnable failure) {
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;
        this.cameraWidth = cameraWidth;
        this.cameraHeight = cameraHeight;
        this.streamWidth = streamWidth;
        this.streamHeight = streamHeight;
        this.rotation = rotation;
        this.front = front;
        this.handler = handler;
        this.status = status;
        this.failure = failure;
        // Output point (0..1, y up) → frame point: turned clockwise by rotation, then mirrored
        // for the front camera; the inverse of CameraStream.applyFocus (rotation 90: view (x, y)
        // shows sensor (y, 1 - x)).
        Matrix.setIdentityM(frameMatrix, 0);
        // Matrix calls post-multiply, so the last translate acts on a point first: centre on the
        // origin, mirror, rotate, move back. Rotation 0 on the back camera gives the identity, and
        // rotation 0 on the front camera maps x to 1 - x with y kept.
        Matrix.translateM(frameMatrix, 0, 0.5f, 0.5f, 0f);
        Matrix.rotateM(frameMatrix, 0, rotation, 0f, 0f, 1f);
        if (front) Matrix.scaleM(frameMatrix, 0, -1f, 1f, 1f);
        Matrix.translateM(frameMatrix, 0, -0.5f, -0.5f, 0f);
        // A failing setUp leaves later handles at their EGL_NO_ values, which close() checks one
        // by one, so close() still works afterwards; cameraSurface() returns null if the failure
        // came before the Surface was made.
        try {
            setUp(preview, encoderSurface);
        } catch (RuntimeException exception) {
            fail(exception);
        }
    }

    /** The only Camera2 target. */
    Surface cameraSurface() { return cameraSurface; }

    /** Later preview draws fit the 9:16 frame into the new size. */
    void resize(int width, int height) {
        // No GL work happens here; only the viewport math of the next draw() sees the new size,
        // and the EGL window surface is not recreated.
        previewWidth = width;
        previewHeight = height;
    }

    /** The preview SurfaceTexture and the encoder Surface stay with the caller. */
    void close() {
        // The camera texture's listener is cleared before release so no further frame callbacks
        // are posted, and a draw already queued on the handler returns early because closed is
        // set.
        if (closed) return;
        closed = true;
        if (cameraTexture != null) {
            cameraTexture.setOnFrameAvailableListener(null);
            cameraTexture.release();
        }
        if (cameraSurface != null) cameraSurface.release();
        // When eglGetDisplay never ran or returned EGL_NO_DISPLAY, there is nothing on the EGL
        // side to free.
        if (display == EGL14.EGL_NO_DISPLAY) return;
        // Unbinding first lets the surfaces and context be destroyed at once instead of staying
        // alive while current on this thread.
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        if (encoder != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(display, encoder);
        if (previewSurface != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(display, previewSurface);
        if (context != EGL14.EGL_NO_CONTEXT) EGL14.eglDestroyContext(display, context);
        EGL14.eglReleaseThread();
        // Android counts eglInitialize calls, so this only drops this renderer's reference.
        EGL14.eglTerminate(display);
    }

    private void setUp(SurfaceTexture preview, Surface encoderSurface) {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        // eglInitialize writes the major version into version[0] and the minor into version[1];
        // neither is read afterwards.
        int[] version = new int[2];
        check(display != EGL14.EGL_NO_DISPLAY
                && EGL14.eglInitialize(display, version, 0, version, 1), "eglInitialize");
        // Recordable, so the same config also suits the encoder's input surface.
        int[] attributes = {
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGLExt.EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE};
        // Only one config is requested; count[0] of 0 means no config matches and setup throws.
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        check(EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0)
                && count[0] > 0, "eglChooseConfig");
        // The client version attribute asks for an OpenGL ES 2 context, matching the ES2
        // renderable bit in the config and the GLES20 calls below.
        context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        check(context != EGL14.EGL_NO_CONTEXT, "eglCreateContext");
        int[] none = {EGL14.EGL_NONE};
        // Both window surfaces use the config the context was made from, so the single context can
        // draw to either.
        previewSurface = EGL14.eglCreateWindowSurface(display, configs[0], preview, none, 0);
        check(previewSurface != EGL14.EGL_NO_SURFACE, "eglCreateWindowSurface(preview)");
        if (encoderSurface != null) {
            encoder = EGL14.eglCreateWindowSurface(display, configs[0], encoderSurface, none, 0);
            check(encoder != EGL14.EGL_NO_SURFACE, "eglCreateWindowSurface(encoder)");
        }
        // The preview surface is current between frames; draw() switches to the encoder and back.
        check(EGL14.eglMakeCurrent(display, previewSurface, previewSurface, context), "eglMakeCurrent");

        // A 0 program name or a failed link throws here, and the constructor turns that into
        // fail().
        int program = GLES20.glCreateProgram();
        int vertex = shader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        int fragment = shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        GLES20.glLinkProgram(program);
        // Shaders are only flagged for deletion after linking; GL keeps them while attached, so
        // the linked program is unaffected.
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        if (program == 0 || linked[0] == 0) {
            throw new IllegalStateException("GL link failed: " + GLES20.glGetProgramInfoLog(program));
        }
        // One program, quad and texture for the context's lifetime, so this is set once.
        GLES20.glUseProgram(program);
        // Vertex data is read from client memory at draw time, so the direct buffer must use
        // native byte order and be rewound to 0 before the pointer is set.
        FloatBuffer quad = ByteBuffer.allocateDirect(QUAD.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer().put(QUAD);
        quad.position(0);
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, quad);
        matrixLocation = GLES20.glGetUniformLocation(program, "uTexMatrix");
        // uTexture samples texture unit 0, the default active unit where the OES texture is bound
        // below.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uTexture"), 0);
        // Black fills the bars around the letterboxed preview frame.
        GLES20.glClearColor(0f, 0f, 0f, 1f);

        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
        // Linear filtering and edge clamping; external textures accept only CLAMP_TO_EDGE
        // wrapping.
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // Any GL error from setup surfaces as an exception before the camera can produce a frame.
        checkGl("setup");
        cameraTexture = new SurfaceTexture(textures[0]);
        // Camera buffers are sized cameraWidth × cameraHeight, and getTransformMatrix later
        // reports any crop or flip the producer applies.
        cameraTexture.setDefaultBufferSize(cameraWidth, cameraHeight);
        // Passing the handler makes each frame callback run draw() on the handler's thread, where
        // the context is current.
        cameraTexture.setOnFrameAvailableListener(texture -> draw(), handler);
        cameraSurface = new Surface(cameraTexture);
    }

    /**
     * Compiles one stage; a 0 shader name or a failed compile throws with the info log, and the
     * caller's exception path reaches fail().
     */
    private static int shader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (shader == 0 || compiled[0] == 0) {
            throw new IllegalStateException("GL shader failed: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    /** Draws the newest camera frame into the encoder, then into the preview. */
    private void draw() {
        // Frames arriving after close() or a failure are ignored.
        if (closed || failed) return;
        int frameWidth;
        int frameHeight;
        try {
            // updateTexImage latches the newest frame into the OES texture and needs the context
            // current on this thread.
            cameraTexture.updateTexImage();
            cameraTexture.getTransformMatrix(textureMatrix);
            // drawMatrix = textureMatrix × frameMatrix, so each coordinate is rotated and mirrored
            // first, then mapped by the SurfaceTexture's own transform.
            Matrix.multiplyMM(drawMatrix, 0, textureMatrix, 0, frameMatrix, 0);
            GLES20.glUniformMatrix4fv(matrixLocation, 1, false, drawMatrix, 0);
            // The encoder gets the frame first; the quad fills its whole stream-sized viewport, so
            // it needs no clear. The preview is made current again afterwards to keep the
            // between-frame rule from setUp.
            if (encoder != EGL14.EGL_NO_SURFACE) {
                check(EGL14.eglMakeCurrent(display, encoder, encoder, context), "eglMakeCurrent(encoder)");
                GLES20.glViewport(0, 0, streamWidth, streamHeight);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
                // getTimestamp() is in nanoseconds, the unit eglPresentationTimeANDROID takes, so
                // each encoded frame carries its capture time.
                EGLExt.eglPresentationTimeANDROID(display, encoder, cameraTexture.getTimestamp());
                check(EGL14.eglSwapBuffers(display, encoder), "eglSwapBuffers(encoder)");
                check(EGL14.eglMakeCurrent(display, previewSurface, previewSurface, context), "eglMakeCurrent(preview)");
            }
            // The centred 9:16 frame of MainActivity.fitHud and focus, black around it; e.g.
            // 1080×2400 → 1080×1920 at y 240.
            frameWidth = Math.min(previewWidth, Math.round(previewHeight * 9f / 16f));
            // Height follows from the width to keep 9:16; e.g. 720×1600 gives width min(720, 900)
            // = 720, height 1280, placed at y (1600 - 1280) / 2 = 160.
            frameHeight = Math.round(frameWidth * 16f / 9f);
            GLES20.glViewport(0, 0, previewWidth, previewHeight);
            // Clearing the whole surface paints the bars black; the second viewport then confines
            // the quad to the centred frame.
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            GLES20.glViewport((previewWidth - frameWidth) / 2, (previewHeight - frameHeight) / 2,
                    frameWidth, frameHeight);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            // GL errors are per context, so errors from the encoder pass are still pending here
            // and are reported together with those of the preview pass.
            checkGl("draw");
            check(EGL14.eglSwapBuffers(display, previewSurface), "eglSwapBuffers(preview)");
        } catch (RuntimeException exception) {
            // frameWidth and frameHeight may still be unassigned here, so the method returns
            // before the status line can use them.
            fail(exception);
            return;
        }
        // The status line is sent once, after the first frame fully reaches the preview, and
        // records the preview size at that moment.
        if (reported) return;
        reported = true;
        status.accept("camera=" + cameraWidth + "x" + cameraHeight + ", rotation=" + rotation +
                ", mirrored=" + front + ", preview=" + previewWidth + "x" + previewHeight +
                " (frame " + frameWidth + "x" + frameHeight + "), stream=" +
                (encoder != EGL14.EGL_NO_SURFACE ? streamWidth + "x" + streamHeight : "none"));
    }

    /** Throws when an EGL call returned failure or left an error. */
    private static void check(boolean ok, String call) {
        // eglGetError is read even when ok is true, so an error left by an earlier unchecked call
        // such as eglPresentationTimeANDROID also throws here; reading it resets the error to
        // EGL_SUCCESS.
        int error = EGL14.eglGetError();
        if (!ok || error != EGL14.EGL_SUCCESS) {
            throw new IllegalStateException(call + " failed: EGL 0x" + Integer.toHexString(error));
        }
    }

    private static void checkGl(String step) {
        // Each glGetError call returns one pending error flag, so only that one is named in the
        // message.
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            throw new IllegalStateException("GL " + step + " failed: 0x" + Integer.toHexString(error));
        }
    }

    /**
     * Stops drawing. The report is posted, so it never runs inside the constructor, and is dropped
     * once close() has run.
     */
    private void fail(RuntimeException exception) {
        Log.e("MultiStreamCamera", "Camera renderer failed", exception);
        // Setting failed before posting stops draw() at once, and the posted check of closed lets
        // a later close() cancel the report.
        failed = true;
        handler.post(() -> { if (!closed) failure.run(); });
    }
}
