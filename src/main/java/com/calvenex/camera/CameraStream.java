/*
 * Runs one camera pipeline: it picks the front- or back-facing camera, then walks a list of {short
 * side, fps} capture profiles until one has a matching auto-exposure fps range, a fast-enough 16:9
 * texture size and, when streaming, a working hardware H.264 encoder. Camera2 then feeds a
 * CameraRenderer, which draws the preview and the encoder's input surface. State changes are
 * posted to the "camera-gpu" handler so they run in order on one thread; encoder output and
 * diagnostic writes run on "camera-codec" and post failures and profile saves back. restart() is
 * the single state machine for closing, releasing, reopening and shutting down. A profile that
 * produced frames is saved per build fingerprint, camera id and requested side/fps.
 */
package com.calvenex.camera;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/** Sole owner of Camera2, GPU preview and hardware H.264 output on one ordered worker thread. */
final class CameraStream implements AutoCloseable {
    /**
     * Callbacks raised from open, session configuration, focus and fail; maxZoom passed to
     * capabilities is at least 1.
     */
    interface Listener {
        void capabilities(float maxZoom, boolean torch);

        /**
         * Reports the short side and fps actually opened, which differ from the request when the
         * profile search had to step down.
         */
        void profile(int side, int fps);

        void status(String message);

        void failed(String message);
    }

    /**
     * Owns every mutable field below except the two volatiles; all Camera2 callbacks and public
     * requests run here.
     */
    private final HandlerThread worker = new HandlerThread("camera-gpu");
    /**
     * Receives MediaCodec output callbacks and diagnostic file writes, keeping encoded-frame
     * handling off the camera thread.
     */
    private final HandlerThread outputWorker = new HandlerThread("camera-codec");
    private final Handler handler;
    private final Handler outputHandler;
    private final CameraManager manager;
    private final CameraTransport transport;
    private final Listener listener;
    private final SharedPreferences profiles;
    private final File diagnostics;

    /**
     * Volatile because the codec thread reads it to decide whether to post rememberProfile, while
     * the worker sets it.
     */
    private volatile boolean remembered;
    /**
     * The side and fps of the profile chosen in open, saved by rememberProfile.
     */
    private int actualSide;
    private int actualFps;

    /**
     * wanted is the latest requested config (null means stop); active is the config the current
     * device was opened for. Callbacks compare them by reference to spot a newer request.
     */
    private Config wanted;
    private Config active;
    private CameraDevice camera;
    private CameraCaptureSession session;
    private CaptureRequest.Builder request;
    private CameraCharacteristics characteristics;
    private CameraRenderer renderer;
    /**
     * Volatile because codec callbacks compare themselves against it to drop output from an
     * encoder already replaced or released.
     */
    private volatile MediaCodec codec;
    private Surface codecSurface;
    private Range<Integer> fpsRange;
    private Rect crop;
    private float zoom = 1f;
    private float maxZoom = 1f;
    private boolean torch;
    /**
     * opening is true between openCamera and its first callback; closing is true from close()
     * until onClosed; restart uses both to avoid double opens and double closes.
     */
    private boolean opening;
    private boolean closing;
    private boolean shuttingDown;
    /**
     * Sensor orientation plus 180 for front cameras, in degrees 0–270; used by the renderer and by
     * applyFocus.
     */
    private int rotation;
    /**
     * attemptConfig and profileFloor keep the profile search going across restarts for the same
     * Config instance: profileFloor is the first index of choices to try.
     */
    private Config attemptConfig;
    private int profileFloor;
    private int profileIndex;
    /**
     * Rows of {short side, fps} from CaptureProfiles, tried in order; profileIndex is the row that
     * opened.
     */
    private int[][] choices;
    private String profileKey;
    /**
     * Preview textures whose UI is gone; released in release(), which only runs once Camera2 has
     * closed.
     */
    private final List<SurfaceTexture> retired = new ArrayList<>();

    /**
     * Both threads are started before their loopers are asked for, since a Handler needs a live
     * looper. diagnostics stays null when external files are unavailable, and the status callback
     * then skips the write.
     */
    CameraStream(Context context, CameraTransport transport, Listener listener) {
        this.manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        this.transport = transport;
        this.listener = listener;
        this.profiles = context.getSharedPreferences("camera_profiles", Context.MODE_PRIVATE);
        File external = context.getExternalFilesDir(null);
        this.diagnostics = external == null ? null : new File(external, "camera-transform.txt");
        worker.start();
        outputWorker.start();
        handler = new Handler(worker.getLooper());
        outputHandler = new Handler(outputWorker.getLooper());
    }

    /**
     * Ignored after close() so a late request cannot reopen the camera during shutdown.
     */
    void configure(Config config) { handler.post(() -> { if (!shuttingDown) { wanted = config; restart(); } }); }

    /**
     * Clearing wanted makes restart close the device and, after onClosed, release resources
     * without reopening.
     */
    void stop() { handler.post(() -> { wanted = null; restart(); }); }

    /** Keeps a destroyed UI surface alive until Camera2 is closed, then releases it on the worker. */
    void detach(SurfaceTexture preview) {
        // The texture is only queued here; restart closes the camera first, and release() frees it
        // afterwards.
        handler.post(() -> {
            retired.add(preview);
            wanted = null;
            restart();
        });
    }

    /**
     * A no-op while no renderer exists, so a resize before open is dropped rather than remembered.
     */
    void resize(int width, int height) { handler.post(() -> { if (renderer != null) renderer.resize(width, height); }); }

    /** Clears every remembered capture profile. */
    void forgetProfiles() { handler.post(() -> profiles.edit().clear().apply()); }

    /** Asks the hardware encoder for an immediate sync frame. */
    void keyframe() {
        // Reads the volatile field once so the null check and the call use the same encoder; an
        // IllegalStateException from a stopped encoder is swallowed.
        handler.post(() -> {
            MediaCodec current = codec;
            if (current == null) return;
            try {
                Bundle parameters = new Bundle();
                parameters.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
                current.setParameters(parameters);
            } catch (IllegalStateException ignored) {
            }
        });
    }

    /** Applies digital zoom and torch without tearing Camera2 down. */
    void controls(float requestedZoom, boolean requestedTorch) {
        handler.post(() -> {
            // Clamps into [1, maxZoom]; e.g. maxZoom 4 and request 6 gives 4, request 0.5 gives 1.
            // Before any open, maxZoom is 1, so zoom stays 1.
            float clamped = Math.max(1f, Math.min(maxZoom, requestedZoom));
            if (zoom == clamped && torch == requestedTorch) return;
            zoom = clamped;
            torch = requestedTorch;
            try {
                // Without a live session the values are only stored; the next open applies them
                // through applyControls in onOpened.
                if (request != null && session != null && !closing) {
                    applyControls();
                    repeat();
                }
            } catch (Exception exception) {
                fail(exception);
            }
        });
    }

    /**
     * Converts a view-space tap to the selected camera's crop-region coordinates and
     * restricts Camera2 AE/AF to that region.
     */
    void focus(float viewX, float viewY) {
        // Front-camera preview is mirrored, so the tap's x is flipped before mapping.
        handler.post(() -> {
            if (session == null || request == null || crop == null || closing || active == null) return;
            try {
                if (active.front()) applyFocus(1f - viewX, viewY);
                else applyFocus(viewX, viewY);
            } catch (Exception exception) {
                listener.status("当前摄像头无法设置对焦区域：" + exception.getMessage());
            }
        });
    }

    /**
     * Turns the view-space tap (0–1 on each axis) into sensor space by undoing rotation; e.g. at
     * rotation 90 the tap (0.2, 0.7) becomes x 0.7, y 0.8.
     */
    private void applyFocus(float viewX, float viewY) throws CameraAccessException {
        float x = viewX;
        float y = viewY;
        if (rotation == 90) {
            x = viewY;
            y = 1f - viewX;
        } else if (rotation == 180) {
            x = 1f - viewX;
            y = 1f - viewY;
        } else if (rotation == 270) {
            x = 1f - viewY;
            y = viewX;
        }
        // The metering square is a tenth of the crop's shorter edge, at least 1 pixel; a 4000×2250
        // crop gives 225.
        int side = Math.max(1, Math.min(crop.width(), crop.height()) / 10);
        // Centres the square on the tap and clamps it inside the crop; with left 0, width 4000 and
        // x 0.7 it starts at 2800 − 112 = 2688, within [0, 3775].
        int left = Math.max(crop.left, Math.min(crop.right - side,
                crop.left + Math.round(x * crop.width()) - side / 2));
        int top = Math.max(crop.top, Math.min(crop.bottom - side,
                crop.top + Math.round(y * crop.height()) - side / 2));
        MeteringRectangle[] region = {new MeteringRectangle(left, top, side, side,
                MeteringRectangle.METERING_WEIGHT_MAX)};
        // Regions are set only when the device reports at least one AE or AF region; otherwise the
        // request is left unchanged for that routine.
        if (value(characteristics.get(
                CameraCharacteristics.CONTROL_MAX_REGIONS_AE), 0) > 0) {
            request.set(CaptureRequest.CONTROL_AE_REGIONS, region);
        }
        if (value(characteristics.get(
                CameraCharacteristics.CONTROL_MAX_REGIONS_AF), 0) > 0) {
            request.set(CaptureRequest.CONTROL_AF_REGIONS, region);
            if (contains(characteristics.get(
                    CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES),
                    CameraMetadata.CONTROL_AF_MODE_AUTO)) {
                // Switches to single-shot AUTO focus and sends CANCEL then START as two one-off
                // captures, so the scan restarts from the new region.
                request.set(CaptureRequest.CONTROL_AF_MODE,
                        CameraMetadata.CONTROL_AF_MODE_AUTO);
                request.set(CaptureRequest.CONTROL_AF_TRIGGER,
                        CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
                session.capture(request.build(), null, handler);
                request.set(CaptureRequest.CONTROL_AF_TRIGGER,
                        CaptureRequest.CONTROL_AF_TRIGGER_START);
                session.capture(request.build(), null, handler);
                // Trigger goes back to IDLE before repeat(), otherwise every repeating frame would
                // retrigger the scan.
                request.set(CaptureRequest.CONTROL_AF_TRIGGER,
                        CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
                // After 1.6 s continuous-video focus is restored via applyControls, but only if
                // the same session is still open and not closing.
                final CameraCaptureSession focusSession = session;
                handler.postDelayed(() -> {
                    if (session != focusSession || closing) return;
                    try {
                        applyControls();
                        repeat();
                    } catch (Exception exception) {
                        fail(exception);
                    }
                }, 1_600L);
            }
        }
        // Reinstalls the repeating request so the new regions (and AF mode, if changed) apply to
        // the stream.
        repeat();
    }

    /**
     * Two-phase state machine: with a device present it closes it once and returns; onClosed
     * clears camera and calls back in. With an open pending it waits for onOpened, which closes if
     * wanted changed. Otherwise it releases resources, then quits the threads or opens the wanted
     * config.
     */
    private void restart() {
        if (camera != null) {
            if (!closing) {
                closing = true;
                if (session != null) session.close();
                camera.close();
            }
            return;
        }
        if (opening) return;
        release();
        if (shuttingDown) {
            // Drops pending posts such as the delayed focus reset before the loopers quit, so
            // nothing touches released objects.
            handler.removeCallbacksAndMessages(null);
            worker.quitSafely();
            outputWorker.quitSafely();
        }
        else if (wanted != null) open();
    }

    /** Opens the camera facing the wanted direction with the first workable capture profile. */
    private void open() {
        // release() nulled active, so it is re-taken from wanted here.
        active = wanted;
        closing = false;
        // Reference comparison: a new Config, even with equal fields, restarts the profile search
        // at 0, while a retry after onConfigureFailed keeps the same object and its raised floor.
        if (attemptConfig != active) {
            attemptConfig = active;
            profileFloor = 0;
        }
        try {
            String cameraId = null;
            // Takes the first camera in id-list order with the wanted lens facing.
            for (String candidate : manager.getCameraIdList()) {
                CameraCharacteristics candidateCharacteristics = manager.getCameraCharacteristics(candidate);
                Integer facing = candidateCharacteristics.get(CameraCharacteristics.LENS_FACING);
                boolean selectedFacing = active.front()
                        ? facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT
                        : facing != null && facing == CameraCharacteristics.LENS_FACING_BACK;
                if (selectedFacing) {
                    cameraId = candidate;
                    characteristics = candidateCharacteristics;
                    break;
                }
            }
            if (cameraId == null) throw new IllegalStateException(active.front() ? "没有可用的前置摄像头" : "没有可用的后置摄像头");
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (map == null) throw new IllegalStateException("无法取得摄像头采集规格");
            Size[] privateSizes = map.getOutputSizes(SurfaceTexture.class);
            if (privateSizes == null) throw new IllegalStateException("摄像头不支持 GPU 纹理采集");
            Range<Integer>[] ranges = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
            if (ranges == null) throw new IllegalStateException("摄像头没有可用帧率范围");
            // Keys saved profiles by build, camera and requested target, so a different device,
            // lens or target starts fresh.
            profileKey = Build.FINGERPRINT + "/" + cameraId + "/" + active.shortSide() + "/" + active.fps();
            remembered = false;
            int rememberedSide = profiles.getInt(profileKey + "/side", 0);
            int rememberedFps = profiles.getInt(profileKey + "/fps", 0);
            choices = CaptureProfiles.remembered(active.shortSide(), active.fps(), rememberedSide, rememberedFps);
            Size size = null;
            int targetFps = 0;
            int selectedSide = 0;
            Exception hardwareFailure = null;
            for (int index = profileFloor; index < choices.length; index++) {
                int side = choices[index][0];
                int fps = choices[index][1];
                // Picks the AE range whose upper bound equals the profile fps, preferring the
                // highest lower bound; for 30 fps, [30,30] wins over [15,30].
                Range<Integer> range = Arrays.stream(ranges)
                        .filter(candidate -> candidate.getUpper() == fps)
                        .max(Comparator.comparingInt(Range::getLower)).orElse(null);
                if (range == null) continue;
                // Smallest 16:9 texture size (within 0.02) at least side×16/9 by side that can run
                // at fps; for 720p/30 it needs width ≥ 1280, height ≥ 720 and a minimum frame
                // duration ≤ 33,333,333 + 1,000 ns.
                Size candidate = Arrays.stream(privateSizes)
                        .filter(entry -> entry.getWidth() >= side * 16 / 9 && entry.getHeight() >= side)
                        .filter(entry -> Math.abs((double) entry.getWidth() / entry.getHeight() - 16d / 9d) < 0.02d)
                        .filter(entry -> map.getOutputMinFrameDuration(SurfaceTexture.class, entry) <= 1_000_000_000L / fps + 1_000L)
                        .min(Comparator.comparingLong(entry ->
                                (long) entry.getWidth() * entry.getHeight()))
                        .orElse(null);
                if (candidate == null) continue;
                // In streaming mode the encoder is built per profile; if none fits, the failure is
                // kept for the final message and the next profile is tried.
                if (active.streaming()) {
                    try {
                        // The encoder frame is portrait: width is the short side and height
                        // side×16/9, e.g. 720×1280.
                        createEncoder(side, side * 16 / 9, fps, active.bitrate());
                    } catch (Exception exception) {
                        hardwareFailure = exception;
                        continue;
                    }
                }
                fpsRange = range;
                profileIndex = index;
                size = candidate;
                targetFps = fps;
                selectedSide = side;
                break;
            }
            // Reached when no profile from profileFloor onward fits; the last encoder error, if
            // any, is appended.
            if (size == null) throw new IllegalStateException("已依次降低帧率与分辨率，仍没有可用的摄像头 / 硬件编码规格" +
                    (hardwareFailure == null ? "" : "：" + hardwareFailure.getMessage()));
            actualSide = selectedSide;
            actualFps = targetFps;
            final int captureSide = selectedSide;
            final int captureFps = targetFps;
            // Derived the same way as in the size filter, e.g. side 1080 gives 1920.
            int targetHeight = selectedSide * 16 / 9;
            // Front cameras add 180°, e.g. front sensor 270 → 90. Used by the renderer and by the
            // tap mapping in applyFocus.
            rotation = (value(characteristics.get(
                    CameraCharacteristics.SENSOR_ORIENTATION), 0)
                    + (active.front() ? 180 : 0)) % 360;
            maxZoom = Math.max(1f,
                    value(characteristics.get(
                            CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM), 1f));
            // Zoom carries over between sessions but is cut down if the new camera allows less.
            zoom = Math.min(zoom, maxZoom);
            boolean torchAvailable = Boolean.TRUE.equals(
                    characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE));
            listener.capabilities(maxZoom, torchAvailable);
            // codecSurface is null here unless createEncoder succeeded above, since release()
            // cleared it before open ran.
            renderer = new CameraRenderer(active.preview(), active.previewWidth(),
                    active.previewHeight(), size.getWidth(), size.getHeight(),
                    captureSide, targetHeight, rotation,
                    active.front(), codecSurface, handler,
                    status -> {
                        // In preview-only mode no encoded frames arrive, so a renderer status is
                        // the signal that this profile works.
                        if (active != null && !active.streaming()) rememberProfile();
                        String detailed = status + ", selected=" + captureSide +
                                "p/" + captureFps + ", remembered=" + rememberedSide +
                                "p/" + rememberedFps;
                        // The diagnostic file is overwritten, not appended, on the codec thread so
                        // file I/O stays off the camera thread.
                        if (diagnostics != null) outputHandler.post(() -> {
                            try (FileWriter writer = new FileWriter(diagnostics, false)) {
                                writer.write(detailed);
                            } catch (IOException ignored) {
                            }
                        });
                    },
                    () -> fail(new IllegalStateException("摄像头 GPU 纹理处理失败")));
            // Set before openCamera so a restart in the meantime waits; the outer catch clears it
            // if openCamera throws.
            opening = true;
            manager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override public void onOpened(CameraDevice opened) {
                    // camera is stored before the check so restart can close it; if the request
                    // changed while opening, it closes and waits for onClosed.
                    camera = opened;
                    opening = false;
                    if (wanted != active || shuttingDown) { closing = true; opened.close(); return; }
                    try {
                        // One repeating request targets only the renderer's camera surface; the
                        // encoder is fed by the renderer, not by Camera2.
                        request = opened.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
                        request.addTarget(renderer.cameraSurface());
                        applyControls();
                        opened.createCaptureSession(List.of(renderer.cameraSurface()), new CameraCaptureSession.StateCallback() {
                            @Override public void onConfigured(CameraCaptureSession configured) {
                                // A session configured after a close or a new request is discarded
                                // at once.
                                if (closing || wanted != active || camera == null) { configured.close(); return; }
                                session = configured;
                                try {
                                    repeat();
                                    listener.profile(captureSide, captureFps);
                                    String description = (active.streaming() ? "硬件编码发送" : "本机预览")
                                            + " · 实际档位 " + captureSide + " × " + targetHeight +
                                            " / " + captureFps + " fps";
                                    // The status text notes a step-down when the opened profile
                                    // differs from the requested side or fps.
                                    if (captureSide != active.shortSide() || captureFps != active.fps()) {
                                        description += "（目标 " + active.shortSide() + "p / " +
                                                active.fps() + " fps，已自动降级）";
                                    }
                                    listener.status(description);
                                } catch (Exception exception) {
                                    fail(exception);
                                }
                            }
                            @Override public void onConfigureFailed(CameraCaptureSession failed) {
                                failed.close();
                                if (!closing && wanted == active) {
                                    // Marks the failing profile and everything before it as
                                    // skipped; restart closes the device, onClosed calls restart
                                    // again, and open resumes from the next row with the same
                                    // Config.
                                    profileFloor = profileIndex + 1;
                                    if (profileFloor < choices.length) {
                                        listener.status("当前档位无法启动，正在自动降低帧率 / 分辨率…");
                                        restart();
                                    } else {
                                        fail(new IllegalStateException("摄像头无法启动已尝试的采集规格"));
                                    }
                                }
                            }
                        }, handler);
                    } catch (Exception exception) { fail(exception); }
                }
                // Stores the device so fail's restart closes it and the usual onClosed path
                // follows.
                @Override public void onDisconnected(CameraDevice device) {
                    camera = device; opening = false; fail(new IllegalStateException("摄像头连接已断开"));
                }
                @Override public void onError(CameraDevice device, int error) {
                    camera = device; opening = false; fail(new IllegalStateException("摄像头错误 " + error));
                }
                @Override public void onClosed(CameraDevice device) {
                    // The only place camera returns to null; calling restart lets a pending stop,
                    // reopen or shutdown continue.
                    camera = null; session = null; request = null; opening = false; closing = false;
                    restart();
                }
            }, handler);
        } catch (Exception exception) { opening = false; fail(exception); }
    }

    /**
     * Rebuilds every control on the shared builder; called on open, on zoom/torch changes and
     * after a tap-focus scan. It also refreshes crop, which applyFocus maps taps into.
     */
    private void applyControls() {
        request.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
        request.set(CaptureRequest.CONTROL_CAPTURE_INTENT,
                CameraMetadata.CONTROL_CAPTURE_INTENT_VIDEO_RECORD);
        request.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fpsRange);
        request.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE,
                CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_OFF);
        request.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE,
                CameraMetadata.LENS_OPTICAL_STABILIZATION_MODE_OFF);
        // Rotate-and-crop exists only from API 31, and only when NONE is listed, so that the
        // renderer's own rotation is not doubled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && contains(
                characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_ROTATE_AND_CROP_MODES),
                CameraMetadata.SCALER_ROTATE_AND_CROP_NONE)) {
            request.set(CaptureRequest.SCALER_ROTATE_AND_CROP, CameraMetadata.SCALER_ROTATE_AND_CROP_NONE);
        }
        int[] focusModes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        if (contains(focusModes, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO))
            request.set(CaptureRequest.CONTROL_AF_MODE,
                    CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
        request.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
        Rect array = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        if (array != null) {
            // Largest centred 16:9 crop of the active array, shrunk by zoom and rounded down to
            // even sizes; a 4032×3024 array gives 4032×2268, and zoom 2 gives 2016×1134.
            int crop16x9Width = Math.min(array.width(), array.height() * 16 / 9);
            int crop16x9Height = crop16x9Width * 9 / 16;
            int width = Math.max(2, (int) (crop16x9Width / zoom) & ~1);
            int height = Math.max(2, (int) (crop16x9Height / zoom) & ~1);
            crop = new Rect(array.centerX() - width / 2, array.centerY() - height / 2,
                    array.centerX() + width / 2, array.centerY() + height / 2);
            request.set(CaptureRequest.SCALER_CROP_REGION, crop);
        }
        // Torch is requested only if the camera reports a flash; otherwise the flash is forced
        // off.
        request.set(CaptureRequest.FLASH_MODE, torch && Boolean.TRUE.equals(
                characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE))
                ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
    }

    /**
     * Callers must hold a non-null session and request.
     */
    private void repeat() throws CameraAccessException {
        session.setRepeatingRequest(request.build(), null, handler);
    }

    /**
     * Tries each hardware AVC encoder in list order and keeps the first that accepts surface
     * input, the size/rate and a known profile. Keyframes every second, no B-frames, priority 0
     * and latency 0 are set for low-delay output; on success codec and codecSurface are set and
     * started.
     */
    private void createEncoder(int width, int height, int fps, int bitrate) throws Exception {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        format.setInteger(MediaFormat.KEY_MAX_B_FRAMES, 0);
        format.setInteger(MediaFormat.KEY_PRIORITY, 0);
        format.setInteger(MediaFormat.KEY_LATENCY, 0);
        format.setInteger(MediaFormat.KEY_COLOR_STANDARD, MediaFormat.COLOR_STANDARD_BT709);
        format.setInteger(MediaFormat.KEY_COLOR_RANGE, MediaFormat.COLOR_RANGE_LIMITED);
        format.setInteger(MediaFormat.KEY_COLOR_TRANSFER, MediaFormat.COLOR_TRANSFER_SDR_VIDEO);
        MediaCodecInfo[] infos = new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos();
        Exception lastFailure = null;
        for (MediaCodecInfo info : infos) {
            // Skips software-only and non-encoder entries so only hardware encoders are tried.
            if (!info.isEncoder() || !info.isHardwareAccelerated() || info.isSoftwareOnly()) continue;
            if (Arrays.stream(info.getSupportedTypes()).noneMatch(type ->
                    type.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_AVC))) continue;
            MediaCodec created = null;
            try {
                MediaCodecInfo.CodecCapabilities capabilities =
                        info.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
                if (!contains(capabilities.colorFormats,
                        MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)) continue;
                if (!capabilities.getVideoCapabilities()
                        .areSizeAndRateSupported(width, height, fps)) continue;
                boolean cbrSupported = capabilities.getEncoderCapabilities()
                        .isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
                // CBR is used where the encoder supports it, VBR otherwise.
                format.setInteger(MediaFormat.KEY_BITRATE_MODE,
                        cbrSupported ? MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR
                                : MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);
                int supportedProfile = CaptureProfiles.avcProfile(
                        Arrays.stream(capabilities.profileLevels).mapToInt(level -> level.profile).toArray());
                // CaptureProfiles.avcProfile returning 0 means no usable profile for this encoder,
                // so it is skipped.
                if (supportedProfile == 0) continue;
                format.setInteger(MediaFormat.KEY_PROFILE, supportedProfile);
                created = MediaCodec.createByCodecName(info.getName());
                // codec is set before callbacks can run, so their identity check accepts this
                // encoder's output.
                codec = created;
                created.setCallback(new MediaCodec.Callback() {
                    // headers holds the Annex B parameter sets from csd-0/csd-1 or a codec-config
                    // buffer and is prepended to every key frame.
                    private byte[] headers = new byte[0];
                    // partial gathers pieces flagged PARTIAL_FRAME until the last piece arrives;
                    // partialKey remembers whether any piece was a key frame.
                    private byte[] partial = new byte[0];
                    private boolean partialKey;
                    @Override public void onInputBufferAvailable(MediaCodec ignored, int index) {}
                    @Override public void onOutputFormatChanged(MediaCodec current, MediaFormat outputFormat) {
                        try {
                            headers = Wire.join(
                                    outputFormat.getByteBuffer("csd-0") == null ? new byte[0]
                                            : Wire.annexB(outputFormat.getByteBuffer("csd-0")),
                                    outputFormat.getByteBuffer("csd-1") == null ? new byte[0]
                                            : Wire.annexB(outputFormat.getByteBuffer("csd-1")));
                        } catch (Exception exception) {
                            handler.post(() -> { if (codec == current) fail(exception); });
                        }
                    }
                    @Override public void onOutputBufferAvailable(MediaCodec current, int index, MediaCodec.BufferInfo info) {
                        try {
                            // Output from a replaced encoder or an empty buffer is dropped; the
                            // finally block still returns the buffer.
                            if (current != codec || info.size <= 0) return;
                            ByteBuffer output = current.getOutputBuffer(index);
                            if (output == null) return;
                            // Restricts the buffer to the valid bytes before reading.
                            output.position(info.offset);
                            output.limit(info.offset + info.size);
                            if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                                headers = Wire.annexB(output);
                            } else {
                                byte[] nal = new byte[output.remaining()];
                                output.get(nal);
                                if (partial.length > 0) nal = Wire.join(partial, nal);
                                boolean key = partialKey || (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
                                // A partial piece is held and the buffer released; nothing is sent
                                // until the frame is whole.
                                if ((info.flags & MediaCodec.BUFFER_FLAG_PARTIAL_FRAME) != 0) {
                                    partial = nal;
                                    partialKey = key;
                                    return;
                                }
                                partial = new byte[0];
                                // The joined frame goes through Wire.annexB once complete, and
                                // partial state is reset for the next frame.
                                byte[] out = Wire.annexB(ByteBuffer.wrap(nal));
                                partialKey = false;
                                if (key) out = Wire.join(headers, out);
                                // Key frames carry headers in front so a receiver can start
                                // decoding from any of them.
                                transport.offer(out, info.presentationTimeUs, key);
                                // The first sent frame proves the profile works; saving runs on
                                // the worker, and rememberProfile rechecks the flag if several
                                // posts race.
                                if (!remembered) handler.post(() -> { if (codec == current) rememberProfile(); });
                            }
                        } catch (Exception exception) {
                            handler.post(() -> { if (codec == current) fail(exception); });
                        } finally {
                            // Always hands the buffer back; an IllegalStateException from an
                            // encoder already released is ignored.
                            try { current.releaseOutputBuffer(index, false); } catch (IllegalStateException ignored) {}
                        }
                    }
                    @Override public void onError(MediaCodec current, MediaCodec.CodecException exception) {
                        // Errors are routed to the worker, and only for the current encoder.
                        handler.post(() -> { if (codec == current) fail(exception); });
                    }
                }, outputHandler);
                created.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                codecSurface = created.createInputSurface();
                created.start();
                Log.i("MultiStreamCamera", "Hardware encoder " + info.getName() +
                        ", AVC profile=" + supportedProfile + ", " + width + "x" + height + "/" + fps);
                return;
            } catch (Exception exception) {
                lastFailure = exception;
                // Clears the field so callbacks from this failed encoder are ignored before the
                // next one is tried.
                codec = null;
                if (created != null) try { created.release(); } catch (Exception ignored) {}
                if (codecSurface != null) { codecSurface.release(); codecSurface = null; }
            }
        }
        throw new IllegalStateException("没有支持所选规格的 H.264 硬件编码器" +
                (lastFailure == null ? "" : "：" + lastFailure.getMessage()));
    }

    /**
     * Clearing wanted stops restart from reopening; the listener gets the message or, if none, the
     * exception class's simple name.
     */
    private void fail(Exception exception) {
        Log.e("MultiStreamCamera", "Camera failed", exception);
        wanted = null;
        listener.failed(exception.getMessage() == null ? exception.getClass().getSimpleName() : exception.getMessage());
        restart();
    }

    /** Stores the profile that actually produced output so later opens try it first. */
    private void rememberProfile() {
        // Saves at most once per open and never while closing.
        if (remembered || closing || active == null) return;
        remembered = true;
        profiles.edit()
                .putInt(profileKey + "/side", actualSide)
                .putInt(profileKey + "/fps", actualFps)
                .apply();
        Log.i("MultiStreamCamera", "Remembered working camera profile: " + actualSide +
                "p / " + actualFps + " fps");
    }

    /**
     * Renderer closes before the encoder stops, so drawing into the input surface ends first.
     * Retired textures are freed here, after Camera2 no longer uses them.
     */
    private void release() {
        if (renderer != null) { renderer.close(); renderer = null; }
        MediaCodec current = codec;
        codec = null;
        if (current != null) {
            try { current.stop(); } catch (Exception ignored) {}
            try { current.release(); } catch (Exception ignored) {}
        }
        if (codecSurface != null) { codecSurface.release(); codecSurface = null; }
        request = null;
        active = null;
        for (SurfaceTexture surfaceTexture : retired) surfaceTexture.release();
        retired.clear();
    }

    /**
     * Returns fallback for null metadata, e.g. value(null, 0) is 0.
     */
    private static <T> T value(T value, T fallback) {
        return value == null ? fallback : value;
    }

    /**
     * A null array, as returned for a missing key, counts as not containing the value.
     */
    private static boolean contains(int[] values, int wanted) {
        if (values == null) return false;
        for (int value : values) if (value == wanted) return true;
        return false;
    }

    /**
     * Shutdown reuses the stop path; after onClosed, restart releases everything and quits both
     * threads.
     */
    @Override public void close() { handler.post(() -> { shuttingDown = true; wanted = null; restart(); }); }

    /**
     * Immutable settings for one session. equals and hashCode cover all eight fields, but
     * CameraStream compares Configs by reference, so each new instance restarts the profile
     * search.
     */
    static final class Config {
        private final SurfaceTexture preview;
        private final int previewWidth;
        private final int previewHeight;
        private final boolean front;
        private final int shortSide;
        private final int fps;
        private final int bitrate;
        private final boolean streaming;

        Config(SurfaceTexture preview, int previewWidth, int previewHeight,
                boolean front, int shortSide, int fps, int bitrate, boolean streaming) {
            this.preview = preview;
            this.previewWidth = previewWidth;
            this.previewHeight = previewHeight;
            this.front = front;
            this.shortSide = shortSide;
            this.fps = fps;
            this.bitrate = bitrate;
            this.streaming = streaming;
        }

        public int bitrate() { return bitrate; }
        /**
         * Equal only for the same class and matching fields arrays; preview is compared with its
         * own equals.
         */
        @Override public final boolean equals(final Object o) {
            if (o == null || getClass() != o.getClass()) return false;
            return Arrays.equals(fields(), ((Config) o).fields());
        }
        public int fps() { return fps; }

        public boolean front() { return front; }
        /**
         * Hashes the same array equals compares, plus the class, keeping hashCode consistent with
         * equals.
         */
        @Override public final int hashCode() { return RecordSupport.hash(getClass(), fields()); }
        public SurfaceTexture preview() { return preview; }

        public int previewHeight() { return previewHeight; }

        public int previewWidth() { return previewWidth; }
        public int shortSide() { return shortSide; }
        public boolean streaming() { return streaming; }
        /**
         * The names string must list fields in the same order as fields(), since describe pairs
         * them by index.
         */
        @Override public final String toString() { return RecordSupport.describe(fields(), Config.class, "preview;previewWidth;previewHeight;front;shortSide;fps;bitrate;streaming"); }

        /**
         * Single ordering used by equals, hashCode and toString; adding a field means updating
         * both it and the names string.
         */
        private Object[] fields() {
            return new Object[]{preview, previewWidth, previewHeight, front, shortSide, fps, bitrate, streaming};
        }
    }
}
