/*
 * Builds a simulated phone for Robolectric tests of MainActivity. The constructor clears the
 * shadows' static state, registers two cameras and one encoder, and grants the camera permission.
 * launch then drives the activity to visible and hands its TextureView a surface. Tests act
 * through labels with view, click and tap, and wait with until, which idles the main looper
 * against a ten-second wall clock while background threads run. The nested shadows record what the
 * app asks of Camera2, MediaCodec and GLES20 in static fields that until conditions read. request,
 * frame and encode feed frames and encoded units back through those same objects, and close must
 * run after each test.
 */
package com.calvenex.camera;

import static android.hardware.camera2.CameraCharacteristics.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.*;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.media.*;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Range;
import android.util.Size;
import android.view.*;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stubs.Receiver;

/**
 * Does the host's part around MainActivity: a back and a front camera, a hardware H.264 encoder,
 * the camera permission, the preview surface and the receiver stand-in on loopback; and camera
 * frames and encoded output when a test asks. Test classes name its shadows in their @Config.
 */
final class Host implements AutoCloseable {
    /**
     * Codec name shared by the codec-list entry and the ShadowMediaCodec encoder config, so the
     * codec the app finds in the list is the one created by that name.
     */
    private static final String ENCODER = "c2.host.avc.encoder";
    final CameraManager cameras = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
    /**
     * Temporary directory the Receiver stub writes into; file reads channel-N.h264 from it, and
     * close empties and deletes it.
     */
    final File received;
    Receiver receiver;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    TextView status;
    TextView format;
    /** Every text the format line has shown. */
    final List<String> formats = new ArrayList<>();

    Host() throws Exception {
        // The shadows keep their state in static fields, which can outlive one test, so every Host
        // starts them from null and zero; Device.failures = 0 means no session fails unless a test
        // sets it.
        Gpu.drawn = null;
        Encoder.current = null;
        Encoder.syncRequests = 0;
        Session.repeating = null;
        Session.sessions = 0;
        Device.failures = 0;
        received = Files.createTempDirectory("receiver").toFile();
        // Back camera first: the camera list is still empty here, so back removes nothing, and id
        // 0 gets AE ranges [15, 30] and [15, 60].
        back(30, 60);
        // Front camera id 1: sensor at 270, no flash, digital zoom up to 4×, the same two fps
        // ranges.
        camera("1", LENS_FACING_FRONT, 270, false, 4f, 30, 60);
        // An encoder up to 1920 × 1920, which holds a 1080 × 1920 stream in either orientation.
        encoder(1920);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /** (Re)registers the back camera with AE target fps ranges topping out at these rates. */
    void back(int... rates) {
        try {
            // Once both cameras are registered, id 0 is dropped so it can be added again with new
            // rates; the front camera keeps id 1.
            if (cameras.getCameraIdList().length > 1) shadowOf(cameras).removeCamera("0");
        } catch (CameraAccessException e) { throw new AssertionError(e); }
        camera("0", LENS_FACING_BACK, 90, true, 8f, rates);
    }

    private void camera(String id, int facing, int orientation, boolean flash, float zoom, int... rates) {
        // Characteristics start empty and are filled through the shadow; every camera shares a
        // 4000 × 3000 active array, one AE and one AF region, AF auto and continuous video, and
        // 1920 × 1080 and 1280 × 720 outputs.
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics set = Shadow.extract(characteristics);
        set.set(LENS_FACING, facing);
        set.set(SENSOR_ORIENTATION, orientation);
        set.set(FLASH_INFO_AVAILABLE, flash);
        set.set(SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, zoom);
        set.set(SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        set.set(CONTROL_MAX_REGIONS_AE, 1);
        set.set(CONTROL_MAX_REGIONS_AF, 1);
        set.set(CONTROL_AF_AVAILABLE_MODES, new int[]{CONTROL_AF_MODE_AUTO, CONTROL_AF_MODE_CONTINUOUS_VIDEO});
        set.set(SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(new Size(1920, 1080)).addOutputSize(new Size(1280, 720)).build());
        // Each rate becomes an AE range from 15 up to it, so back(30) offers only [15, 30] and
        // leaves no range for a 60 fps profile.
        @SuppressWarnings("unchecked") Range<Integer>[] ranges = Arrays.stream(rates)
                .mapToObj(rate -> new Range<>(15, rate)).toArray(Range[]::new);
        set.set(CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, ranges);
        shadowOf(cameras).addCamera(id, characteristics);
    }

    /** Replaces the encoders with a hardware AVC one with surface input, up to maxSide² at 60 fps. */
    void encoder(int maxSide) {
        // Clears every codec registered so far, so after encoder(1280) only the smaller encoder
        // remains.
        ShadowMediaCodecList.reset();
        // Width and height of this format set the size limit in both directions: with maxSide
        // 1280, a 1920-wide stream does not fit.
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, maxSide, maxSide);
        format.setString("feature-bitrate-modes", "VBR,CBR");
        int[] profiles = {CodecProfileLevel.AVCProfileHigh, CodecProfileLevel.AVCProfileMain, CodecProfileLevel.AVCProfileBaseline};
        CodecProfileLevel[] levels = new CodecProfileLevel[profiles.length];
        for (int index = 0; index < levels.length; index++) {
            levels[index] = new CodecProfileLevel();
            levels[index].profile = profiles[index];
            // All three AVC profiles are offered at level 4.2.
            levels[index].level = CodecProfileLevel.AVCLevel42;
        }
        // One vendor hardware encoder whose only color format is surface input.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(ENCODER).setIsEncoder(true)
                .setIsVendor(true).setIsHardwareAccelerated(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                        .setIsEncoder(true).setProfileLevels(levels).setColorFormats(new int[]{
                                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build()).build());
        // Input and output buffers of 65 536 bytes each; the codec copies each input buffer to its
        // output unchanged, so a unit queued by encode comes out as the app's encoded output.
        ShadowMediaCodec.addEncoder(ENCODER, new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16, (in, out) -> out.put(in)));
    }

    Host receiver() throws Exception {
        // Starts the Receiver stub on loopback under the name 书房, writing what it receives into
        // received; returning this lets it chain before launch.
        receiver = new Receiver("127.0.0.1", "书房", received);
        return this;
    }

    /** MainActivity through create, start, resume and visible; then its TextureView gets a surface. */
    MainActivity launch() {
        pass(60_000); // the phone has been on for a while
        // Only create runs first, so the status and format views can be found and the watcher
        // attached before start and resume change their text.
        controller = Robolectric.buildActivity(MainActivity.class).create();
        activity = controller.get();
        status = (TextView) view("待连接");
        format = (TextView) view("—");
        format.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) { }
            // Records every text of the format line, so a test can see that nothing restarted.
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) { formats.add(text.toString()); }
            @Override public void afterTextChanged(Editable text) { }
        });
        controller.start().resume().visible();
        // Robolectric gives the TextureView no surface, so one is set and the listener is called
        // by hand with the view's size; idle then runs what that callback posted.
        SurfaceTexture surface = new SurfaceTexture(false);
        preview().setSurfaceTexture(surface);
        preview().getSurfaceTextureListener().onSurfaceTextureAvailable(surface, preview().getWidth(), preview().getHeight());
        idle();
        return activity;
    }

    /** Ends MainActivity and waits for its camera threads to end. */
    void finish() {
        // Returns at once when nothing is launched, so close after an explicit finish does not end
        // the activity twice.
        if (controller == null) return;
        controller.pause().stop().destroy();
        controller = null;
        // The wait ends only when no thread named with the prefix camera- is alive, or fails after
        // ten seconds.
        until("the camera threads to end", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getName().startsWith("camera-")));
    }

    @Override public void close() {
        try {
            finish();
        } finally {
            if (receiver != null) receiver.close();
            for (File file : Objects.requireNonNull(received.listFiles())) file.delete();
            received.delete();
        }
    }

    /**
     * The first TextureView in all's order: a showing dialog's before the window's.
     */
    TextureView preview() { return all(TextureView.class).get(0); }

    String status() { return status.getText().toString(); }

    /** Waits until the format line shows this profile. */
    void runs(String profile) { until(profile, () -> format.getText().toString().equals(profile)); }

    /** Every view of this type in the showing dialog, then in the window. */
    <T extends View> List<T> all(Class<T> type) {
        List<T> found = new ArrayList<>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Dialog views come first, so view picks a dialog's match over one behind it; a dismissed
        // dialog is skipped.
        if (dialog != null && dialog.isShowing()) collect(dialog.getWindow().getDecorView(), type, found);
        collect(activity.getWindow().getDecorView(), type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        // Depth-first, each parent before its children, children in index order.
        if (type.isInstance(view)) found.add(type.cast(view));
        for (int index = 0; view instanceof ViewGroup && index < ((ViewGroup) view).getChildCount(); index++)
            collect(((ViewGroup) view).getChildAt(index), type, found);
    }

    /** The first view showing this text, hint or content description, or null. */
    View view(String label) {
        // Compares the label with the content description, and for TextViews also with text and
        // hint; the first match in all's order wins.
        return all(View.class).stream().filter(view -> label.contentEquals(String.valueOf(view.getContentDescription()))
                || view instanceof TextView && (label.contentEquals(((TextView) view).getText())
                        || label.contentEquals(String.valueOf(((TextView) view).getHint())))).findFirst().orElse(null);
    }

    boolean shows(String label) { return view(label) != null; }

    void click(String label) {
        // shows only checks that such a view exists, not that it is visible.
        if (!shows(label)) throw new AssertionError("nothing shows " + label);
        view(label).performClick();
        idle();
    }

    /** A finger down and up on the preview at (x, y). */
    void tap(float x, float y) {
        // Both events carry time 0 and the same point; two taps in a row with no pass between them
        // make the double tap the HUD test relies on.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            preview().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        idle();
    }

    /**
     * Runs what is due on the main looper without moving its clock.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Lets this much time pass on the main looper's clock. */
    static void pass(long millis) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)); }

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    static void until(String what, BooleanSupplier condition) {
        // The deadline is wall-clock time, not the looper's clock, so idling alone cannot reach
        // it; the 5 ms sleep gives camera, codec and network threads time to post their work.
        for (long deadline = System.nanoTime() + 10_000_000_000L; ; ) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.nanoTime() > deadline) throw new AssertionError("timed out waiting for " + what);
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** The last repeating request Camera2 was given. */
    CaptureRequest request() {
        // Waits for the first request after a launch; later calls return whichever request is
        // newest.
        until("a repeating request", () -> Session.repeating != null);
        return Session.repeating;
    }

    /** The camera puts a frame into the renderer's SurfaceTexture, the request's target. */
    void frame() {
        // The request's first target is the renderer's surface; ShadowSurface gives back the
        // SurfaceTexture behind it.
        Surface target = request().getTargets().iterator().next();
        // postEventFromNative is the static entry through which SurfaceTexture delivers
        // frame-available callbacks, so the app's listener runs as it would for a camera frame.
        ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative", ClassParameter.from(
                WeakReference.class, new WeakReference<>(((ShadowSurface) Shadow.extract(target)).getSurfaceTexture())));
    }

    /** The encoder CameraStream started outputs this unit with these BufferInfo flags. */
    void encode(byte[] unit, int flags) {
        // released == queued means the app has returned every unit given so far, so input buffer 0
        // is free again and only one unit is ever in flight.
        until("a started encoder with a free buffer", () -> Encoder.current != null && Encoder.current.started
                && Encoder.current.released == Encoder.current.queued);
        Encoder encoder = Encoder.current;
        // Counted before queueing, so the next encode waits until this unit's output is released.
        encoder.queued++;
        encoder.codec.getInputBuffer(0).put(unit);
        // The looper clock's milliseconds times 1000 give the microseconds that MediaCodec
        // timestamps use.
        encoder.codec.queueInputBuffer(0, 0, unit.length, SystemClock.uptimeMillis() * 1000, flags);
    }

    /** What the receiver stand-in wrote for this channel so far. */
    byte[] file(int channel) {
        try {
            // A file not yet written reads as empty, so until loops keep polling instead of
            // failing.
            return Files.readAllBytes(new File(received, "channel-" + channel + ".h264").toPath());
        } catch (IOException e) { return new byte[0]; }
    }

    /** Keeps the codec CameraStream starts, and counts its sync-frame requests. */
    @Implements(MediaCodec.class)
    public static class Encoder extends ShadowMediaCodec {
        /**
         * The codec whose input surface was asked for last; encode and the tests find it here, and
         * its release clears it.
         */
        static volatile Encoder current;
        /**
         * Counts setParameters calls asking for a sync frame, across every codec.
         */
        static volatile int syncRequests;
        @RealObject MediaCodec codec;
        /**
         * Volatile so the polling in until sees writes made on other threads; queued counts units
         * given by encode, released the output buffers the app returned.
         */
        volatile boolean started;
        volatile int queued;
        volatile int released;

        @Implementation protected Surface createInputSurface() {
            // Records this codec as current; its output comes only from what encode queues, not
            // from the returned surface.
            current = this;
            return new Surface(new SurfaceTexture(false));
        }

        @Implementation @Override protected void native_start() {
            super.native_start();
            started = true;
        }

        @Implementation @Override protected void releaseOutputBuffer(int index, boolean render) {
            super.releaseOutputBuffer(index, render);
            released++;
        }

        @Implementation protected void native_release() {
            // Clears current only when it is this codec, so releasing an older codec after a newer
            // one started leaves the newer one current.
            if (current == this) current = null;
        }

        @Implementation protected void setParameters(String[] keys, Object[] values) {
            // Only counts: the parameters are not handed on to the codec.
            if (Arrays.asList(keys).contains(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME)) syncRequests++;
        }
    }

    /** Camera buffers come unrotated: SurfaceTexture's transform is the identity. */
    @Implements(SurfaceTexture.class)
    public static class Texture extends ShadowSurfaceTexture {
        /**
         * With the identity here, any flip or rotation seen in Gpu.drawn comes from the app's own
         * transform.
         */
        @Implementation protected void nativeGetTransformMatrix(float[] matrix) { android.opengl.Matrix.setIdentityM(matrix, 0); }
    }

    /** Keeps the texture transform the renderer last drew with. */
    @Implements(android.opengl.GLES20.class)
    public static class Gpu extends ShadowGLES20 {
        static volatile float[] drawn;

        @Implementation protected static void glUniformMatrix4fv(int location, int count, boolean transpose, float[] value, int offset) {
            // Copied because the caller may reuse the array; every 4×4 matrix uniform lands here,
            // and the last one drawn wins.
            drawn = value.clone();
        }
    }

    /** Keeps the last repeating request and counts the sessions that got one. */
    @Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
    public static class Session extends ShadowCameraCaptureSessionImpl {
        static volatile CaptureRequest repeating;
        static volatile int sessions;
        private boolean counted;

        @Implementation(minSdk = 28) @Override
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            // Each session counts once, however many repeating requests it gets, so a rise in
            // sessions means a new capture session.
            if (!counted) sessions++;
            counted = true;
            repeating = request;
            // The request is only kept, not run; any positive sequence id does.
            return 1;
        }
    }

    /** Fails the next {@code failures} capture sessions, as a camera refusing a profile does. */
    @Implements(value = CameraDeviceImpl.class, isInAndroidSdk = false)
    public static class Device extends ShadowCameraDeviceImpl {
        static volatile int failures;

        @Implementation(minSdk = 28) @Override
        protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback,
                Handler handler) throws CameraAccessException {
            // Post-decrement: with failures = 1, the first session sees 1 and fails, leaving 0;
            // the next sees 0 and is created as usual.
            if (failures-- <= 0) {
                super.createCaptureSession(outputs, callback, handler);
                return;
            }
            // A session object made without its constructor, with only its state callback set, to
            // hand to onConfigureFailed.
            CameraCaptureSession session = Shadow.newInstanceOf(CameraCaptureSessionImpl.class);
            ReflectionHelpers.setField(CameraCaptureSessionImpl.class, session, "mStateCallback", callback);
            // Posted rather than called directly, so the failure reaches the app on its own
            // handler.
            handler.post(() -> callback.onConfigureFailed(session));
        }
    }
}
