/*
 * Drives MainActivity as a user would, through labels, taps and the accessibility zoom action,
 * with one fresh Host per test playing the cameras, encoder and receivers, closed after each test.
 * Streaming tests either start the Receiver stub, reached through its announcement in the connect
 * dialog, or open a ServerSocket on the stream port and answer the app's six-byte hello with
 * ACCEPT. Assertions read what the Host shadows recorded: the last repeating request for crop, AF,
 * AE and torch, the session count for restarts, Gpu.drawn for mirroring, and sync requests and the
 * receiver's file for the stream. Every wait goes through Host.until, so a missing outcome fails
 * after ten seconds rather than hanging.
 */
package com.calvenex.camera;

import static android.hardware.camera2.CaptureRequest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaCodec;
import android.net.wifi.WifiManager;
import android.opengl.Matrix;
import android.os.Bundle;
import android.view.*;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.*;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;

/** Each job as the user meets it through MainActivity; Host plays the devices and the receiver. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.Encoder.class, Host.Session.class, Host.Device.class, Host.Texture.class, Host.Gpu.class})
public final class JobsTest {
    // Three encoded units handed over in order with codec-config, key-frame and no flags; their
    // bytes only need to arrive unchanged.
    private static final byte[] SPS_PPS = {0, 0, 0, 1, 0x67, 0x64, 0, 0x28, 0, 0, 0, 1, 0x68, (byte) 0xee, 0x3c, (byte) 0x80};
    private static final byte[] IDR = {0, 0, 0, 1, 0x65, (byte) 0x88, (byte) 0x84, 0x21};
    private static final byte[] P = {0, 0, 0, 1, 0x41, (byte) 0x9a, 0x02};
    // The full 16:9 crop of the 4000 × 3000 active array: 4000 × 9/16 = 2250 rows, centred as
    // (3000 − 2250) / 2 = 375 down to 2625.
    private static final Rect FULL = new Rect(0, 375, 4000, 2625);

    private final Host host;

    // JUnit makes a new instance per test, so each test gets its own Host.
    public JobsTest() throws Exception { host = new Host(); }

    @After public void close() { host.close(); }

    @Test public void startAsksForCameraThenOpensBackLensAtRunningProfile() {
        // Denied before launch, so the app has to ask.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        MainActivity activity = host.launch();
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked.requestedPermissions);
        // -1 is PERMISSION_DENIED: the app shows the reason and opens no capture session, while
        // its buttons stay and the preview still fills the window height.
        activity.onRequestPermissionsResult(1, asked.requestedPermissions, new int[]{-1});
        assertEquals("需要摄像头权限才能提供直播画面", host.status());
        assertEquals(0, Host.Session.sessions);
        assertTrue(host.view("连接电脑").isShown() && host.view("画质设置").isShown());
        assertEquals(activity.getWindow().getDecorView().getHeight(), host.preview().getHeight());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // 0 is PERMISSION_GRANTED; the app then opens the back camera and reaches 1080p at 60 fps.
        activity.onRequestPermissionsResult(1, asked.requestedPermissions, new int[]{0});
        host.runs("1080P  60 FPS");
        assertTrue("the back lens, with a torch", host.view("打开补光灯").isEnabled());
    }

    @Test public void receiverDialogListsAnnouncedChannelsAndSaysWhichCaseHolds() throws Exception {
        host.launch();
        host.click("连接电脑");
        // Before any announcement, the dialog shows only this hint.
        discovered("同一局域网内，请先在电脑开始安卓通道");
        // A receiver on channel 1, neither initiator nor available, is listed as 已占用.
        announce("客厅", 1, false, false);
        discovered("客厅 · 通道 1 · 已占用");
        assertTrue(host.shows("接收端均已占用"));
        // With initiator set, the entry reads 需更新 and the dialog's hint changes.
        announce("旧电脑", 2, true, true);
        discovered("旧电脑 · 通道 2 · 需更新");
        assertTrue(host.shows("请更新电脑端后点击名称连接"));
        // Neither announced entry can be tapped.
        assertFalse(host.view("客厅 · 通道 1 · 已占用").isEnabled() || host.view("旧电脑 · 通道 2 · 需更新").isEnabled());
        host.receiver();
        // Once the Receiver stub runs, its entries reach channel 4, and all four can be tapped.
        discovered("书房 · 通道 4");
        assertTrue(host.shows("点击接收名称即可连接"));
        for (int channel = 1; channel <= 4; channel++) assertTrue(host.view("书房 · 通道 " + channel).isEnabled());
    }

    @Test public void tappingReceiverStreamsEveryAccessUnitToIt() throws Exception {
        host.receiver().launch();
        host.click("连接电脑");
        discovered("书房 · 通道 3");
        host.click("书房 · 通道 3");
        live("● LIVE · 书房");
        // While live, the app holds exactly one Wi-Fi lock.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication().getSystemService(WifiManager.class)).getActiveLockCount());
        host.encode(SPS_PPS, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
        host.encode(IDR, MediaCodec.BUFFER_FLAG_KEY_FRAME);
        host.encode(P, 0);
        // What channel 3's file must hold: the three units as Wire.join puts them together, in the
        // order encoded.
        byte[] expected = Wire.join(Wire.join(SPS_PPS, IDR), P);
        Host.until("the receiver's file", () -> host.file(3).length >= expected.length);
        assertArrayEquals(expected, host.file(3));
    }

    @Test public void manualConnectTakesNumericAddressAndChannelAndRemembersThem() throws Exception {
        host.receiver().launch();
        host.click("连接电脑");
        host.click("手动连接");
        EditText address = (EditText) host.view("电脑 IP 地址");
        // A host name is refused: the address must be numeric, so the error shows and the dialog
        // stays open.
        address.setText("pc.local");
        host.click("连接");
        assertEquals("请填写有效的电脑 IP 地址", String.valueOf(address.getError()));
        assertTrue(address.isShown());
        address.setText("127.0.0.1");
        // Spinner index 1 is channel 2, as the later check of its selected item shows.
        host.all(Spinner.class).get(0).setSelection(1);
        host.click("连接");
        live("● LIVE · 127.0.0.1");
        host.click("停止传输");
        Host.until("the end", () -> host.shows("连接电脑"));
        host.click("连接电脑");
        host.click("手动连接");
        // Reopened, the dialog holds the last address and channel used.
        assertEquals("127.0.0.1", ((EditText) host.view("电脑 IP 地址")).getText().toString());
        assertEquals("通道 2", host.all(Spinner.class).get(0).getSelectedItem());
    }

    @Test public void stopCancelsOrEndsStreamAndPauseEndsConnectionAndCameraUntilResume() throws Exception {
        // This ServerSocket on STREAM_PORT plays the computer; try-with-resources frees the port
        // for the next test.
        try (ServerSocket computer = new ServerSocket(CameraTransport.STREAM_PORT)) {
            host.launch();
            Socket attempt = connect(computer);
            assertEquals("正在连接 · 127.0.0.1", host.status());
            host.click("取消连接");
            // read gives -1 once the app has closed its end, so cancelling closes the pending
            // connection.
            assertEquals(-1, attempt.getInputStream().read());
            Host.until("the idle button", () -> host.shows("连接电脑"));
            Socket phone = stream(computer);
            // Sessions before stopping; stopping must start a new, preview-only session with no
            // encoder.
            int sessions = Host.Session.sessions;
            host.click("停止传输");
            assertEquals(-1, phone.getInputStream().read());
            Host.until("preview only", () -> Host.Encoder.current == null && Host.Session.sessions > sessions
                    && host.status().equals("已断开连接") && host.shows("连接电脑"));

            phone = stream(computer);
            // The preview's target before pausing; it goes invalid once the camera closes.
            Surface target = host.request().getTargets().iterator().next();
            host.controller.pause();
            assertEquals(-1, phone.getInputStream().read());
            Host.until("the camera to close", () -> !target.isValid());
            int paused = Host.Session.sessions;
            host.controller.resume();
            // Resuming opens a new session but does not stream again.
            Host.until("the preview again", () -> Host.Session.sessions > paused && Host.Encoder.current == null);
            host.click("连接电脑");
            // Discovery still works after resume.
            announce("客厅", 2, false, true);
            discovered("客厅 · 通道 2");
        }
    }

    @Test public void encoderIsAskedForKeyFrameAtStreamStartAndWhenReceiverAsks() throws Exception {
        try (ServerSocket computer = new ServerSocket(CameraTransport.STREAM_PORT)) {
            host.launch();
            Socket phone = stream(computer);
            // After the first unit, exactly one sync frame has been asked for; writing KEYFRAME on
            // the socket must ask for a second.
            host.encode(P, 0);
            Host.until("a sync frame at stream start", () -> Host.Encoder.syncRequests == 1);
            phone.getOutputStream().write(CameraTransport.KEYFRAME);
            Host.until("a sync frame for the receiver", () -> Host.Encoder.syncRequests == 2);
        }
    }

    @Test public void qualitySettingsApplyOnlyChangesAndLastAcrossLaunches() {
        host.launch();
        host.runs("1080P  60 FPS");
        // Cleared so that any restart by the next apply shows up as a new text.
        host.formats.clear();
        host.click("画质设置");
        host.click("应用");
        // Applying unchanged settings leaves the format line untouched: nothing restarted.
        assertEquals("no change, no restart", List.of(), host.formats);
        host.click("画质设置");
        // Index 1 in both spinners and bitrate progress 20 give 720P at 30 fps, and the rate label
        // 码率：24 Mb/s after relaunch.
        host.all(Spinner.class).get(0).setSelection(1);
        host.all(Spinner.class).get(1).setSelection(1);
        host.all(SeekBar.class).get(0).setProgress(20);
        host.click("应用");
        host.runs("720P  30 FPS");
        // Settings survive finish and a fresh launch.
        host.finish();
        host.launch();
        host.runs("720P  30 FPS");
        host.click("画质设置");
        assertTrue(host.shows("码率：24 Mb/s"));
    }

    @Test public void profileFallsBackRemembersWhatRanAndRedetectForgetsIt() {
        // The back camera offers only [15, 30], so the 60 fps target cannot run and the profile
        // falls to 30.
        host.back(30);
        host.launch();
        host.runs("1080P  30 FPS");
        // The description gives the running size as 1080 × 1920, portrait, against the target
        // 1080p / 60.
        assertEquals("本机预览 · 实际档位 1080 × 1920 / 30 fps（目标 1080p / 60 fps，已自动降级）",
                host.format.getContentDescription());
        // A delivered frame marks the profile as running; it is then stored, making two entries in
        // camera_profiles.
        host.frame();
        Host.until("a remembered profile", () -> host.activity.getSharedPreferences("camera_profiles", 0).getAll().size() == 2);
        host.finish();
        // 60 fps is offered again, yet the remembered 30 fps profile runs until 重新检测 clears it.
        host.back(30, 60);
        host.launch();
        host.runs("1080P  30 FPS");
        host.click("画质设置");
        host.click("重新检测");
        host.runs("1080P  60 FPS");
    }

    @Test public void flipShowsFrontLensMirroredResetsZoomAndIsRemembered() {
        host.launch();
        host.frame();
        Host.until("a back frame", () -> Host.Gpu.drawn != null);
        // Kept from a back-camera frame, for comparison with the front one.
        float[] back = Host.Gpu.drawn;
        // Zoomed before flipping, so the flip's zoom reset can be seen.
        zoom(50);
        host.click("切换前后镜头");
        host.runs("1080P  60 FPS");
        // The front camera has no flash, so the torch button carries this label and is disabled.
        assertFalse(host.view("当前镜头不支持补光灯").isEnabled());
        assertTrue(host.shows("1.0×"));
        assertEquals(FULL, host.request().get(SCALER_CROP_REGION));
        Host.Gpu.drawn = null;
        host.frame();
        Host.until("a front frame", () -> Host.Gpu.drawn != null);
        // Mirror check: output x = 0.75 with the back transform and x = 0.25 with the front one
        // reach the same camera point, so the front image is flipped left to right about the
        // middle.
        assertArrayEquals("left and right swapped", shown(back, 0.75f), shown(Host.Gpu.drawn, 0.25f), 1e-6f);
        host.finish();
        host.launch();
        host.runs("1080P  60 FPS");
        // Relaunching opens the front camera again.
        assertTrue(host.shows("当前镜头不支持补光灯"));
    }

    @Test public void torchTurnsOnAndOff() {
        host.launch();
        Host.until("the torch", () -> host.shows("打开补光灯"));
        host.click("打开补光灯");
        // FLASH_MODE in the newest repeating request follows the button.
        Host.until("torch mode", () -> host.request().get(FLASH_MODE) == FLASH_MODE_TORCH);
        host.click("关闭补光灯");
        Host.until("torch off", () -> host.request().get(FLASH_MODE) == FLASH_MODE_OFF);
    }

    @Test public void zoomFollowsSliderAndPinchAndLabelTapResetsIt() {
        host.launch();
        // The slider is enabled only once the camera is open.
        Host.until("the zoom slider", () -> host.view("变焦").isEnabled());
        zoom(50);
        // Progress 50 gives zoom 8^0.5 ≈ 2.83 of the back camera's 8× maximum, shown as 2.8×.
        assertTrue(host.shows("2.8×"));
        // Crop width 4000 / 2.83 = 1414.2, truncated to 1414 and kept even by & ~1.
        Host.until("a crop of 8^0.5", () -> host.request().get(SCALER_CROP_REGION).width() == ((int) (4000 / Math.sqrt(8)) & ~1));
        View preview = host.preview();
        float x = preview.getWidth() / 2f, y = preview.getHeight() / 2f;
        // First finger down at the centre; in the next action, the upper byte 1 << 8 gives pointer
        // index 1 for the second finger.
        preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        fingers[1].id = 1;
        // The fingers are 100, then 200, then 400 pixels apart, centred on the preview.
        for (int[] step : new int[][]{{MotionEvent.ACTION_POINTER_DOWN | 1 << 8, 100},
                {MotionEvent.ACTION_MOVE, 200}, {MotionEvent.ACTION_MOVE, 400}}) {
            at[0].x = x - step[1] / 2f;
            at[1].x = x + step[1] / 2f;
            at[0].y = at[1].y = y;
            preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, step[0], 2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        Host.idle();
        // The expected zoom doubles to 5.66, shown as 5.7×.
        assertTrue("a pinch twice as wide", host.shows("5.7×"));
        // Crop width 1414.2 / 2 = 707.1, truncated to 707 and made even: 706.
        Host.until("the pinched crop", () -> host.request().get(SCALER_CROP_REGION).width() == ((int) (4000 / Math.sqrt(8) / 2) & ~1));
        host.click("重置为一倍变焦");
        Host.until("the full crop", () -> host.request().get(SCALER_CROP_REGION).equals(FULL));
    }

    @Test public void tapInsideFrameMetersThereWithMarkUntilContinuousFocusReturns() {
        host.launch();
        View preview = host.preview();
        host.runs("1080P  60 FPS");
        // x = 1 lies left of the centred 9:16 frame, so no mark shows.
        host.tap(1, preview.getHeight() / 2f);
        assertFalse("outside the 9:16 frame", focusMark().isShown());
        // 400 ms apart, so the next tap is not taken as the second half of a double tap.
        Host.pass(400);
        host.tap(preview.getWidth() / 2f, preview.getHeight() / 4f);
        assertTrue(focusMark().isShown());
        Host.until("AF on the tap", () -> host.request().get(CONTROL_AF_MODE) == CONTROL_AF_MODE_AUTO);
        Rect region = host.request().get(CONTROL_AF_REGIONS)[0].getRect();
        assertEquals(host.request().get(CONTROL_AE_REGIONS)[0].getRect(), region);
        // With the sensor at 90°, the tap's quarter height becomes sensor x 4000 × ¼ = 1000 and
        // its half width the crop's middle row 375 + 2250 / 2 = 1500; the region is a 225-pixel
        // square around that point.
        assertEquals("sensor (¼, ½) of the crop", new Rect(888, 1388, 1113, 1613), region);
        // The mark hides within 900 ms of the tap; after 700 ms more, AF returns to continuous
        // video.
        Host.pass(900);
        assertFalse(focusMark().isShown());
        Host.pass(700);
        Host.until("continuous AF", () -> host.request().get(CONTROL_AF_MODE) == CONTROL_AF_MODE_CONTINUOUS_VIDEO);
    }

    @Test public void doubleTapAndHideButtonToggleHudAndGridGuidesAreRemembered() {
        host.launch();
        View hud = host.view("连接电脑");
        host.click("显示构图辅助线");
        // Four lines: two rule-of-thirds guides each way.
        assertEquals(4, guideLines());
        // Two taps with no time passing make a double tap, hiding the HUD and the guides.
        host.tap(50, 50);
        host.tap(50, 50);
        assertFalse(hud.isShown());
        assertEquals(0, guideLines());
        Host.pass(400);
        host.tap(50, 50);
        host.tap(50, 50);
        assertTrue(hud.isShown());
        // The hide button does what a double tap does.
        host.click("隐藏界面，双击画面恢复");
        assertFalse(hud.isShown());
        host.finish();
        host.launch();
        // Guides come back on after relaunch, with the button now offering to turn them off.
        assertTrue(host.shows("关闭构图辅助线"));
        assertEquals(4, guideLines());
    }

    @Test public void diagnosticsFileHoldsRunningTransformAndProfile() {
        host.launch();
        host.frame();
        View preview = host.preview();
        // The 9:16 frame is as wide as the preview allows, capped at height × 9/16, and width ×
        // 16/9 high, both rounded.
        int width = Math.min(preview.getWidth(), Math.round(preview.getHeight() * 9f / 16f));
        // stream=none while unconnected, and remembered=0p/0 before any profile is stored.
        Host.until("camera-transform.txt", () -> transform().equals("camera=1920x1080, rotation=90, mirrored=false, preview="
                + preview.getWidth() + "x" + preview.getHeight() + " (frame " + width + "x" + Math.round(width * 16f / 9f)
                + "), stream=none, selected=1080p/60, remembered=0p/0"));
    }

    // The rules and error paths the jobs rest on.

    @Test public void failedSessionLowersProfile() {
        // Exactly one failed session, so the first profile tried is refused and the next lower one
        // runs, with a toast.
        Host.Device.failures = 1;
        host.launch();
        host.runs("1080P  30 FPS");
        assertEquals("当前档位无法启动，正在自动降低帧率 / 分辨率…", ShadowToast.getTextOfLatestToast());
    }

    @Test public void encoderTooSmallForWantedProfileLowersStreamingProfile() throws Exception {
        // An encoder capped at 1280 × 1280 cannot take a 1920-wide stream, so streaming drops to
        // 720P and keeps 60 fps.
        host.encoder(1280);
        try (ServerSocket computer = new ServerSocket(CameraTransport.STREAM_PORT)) {
            host.launch();
            stream(computer);
            host.runs("720P  60 FPS");
        }
    }

    @Test public void cameraLostShowsReasonAndEndsConnection() throws Exception {
        try (ServerSocket computer = new ServerSocket(CameraTransport.STREAM_PORT)) {
            host.launch();
            Socket phone = stream(computer);
            // A camera disconnect must show the reason and close the stream's socket.
            shadowOf(host.cameras).triggerDisconnect();
            Host.until("the reason", () -> "摄像头连接已断开".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(-1, phone.getInputStream().read());
        }
    }

    private void live(String status) {
        // Live means this status text and a started encoder.
        Host.until(status, () -> host.status().equals(status) && Host.Encoder.current != null && Host.Encoder.current.started);
    }

    /** Waits, a second of dialog refresh at a time, until the dialog shows this text. */
    private void discovered(String text) {
        Host.until(text, () -> {
            // Each check moves the looper clock a second, so the dialog refreshes its list.
            Host.pass(1_000);
            return host.shows(text);
        });
    }

    /** Plays a receiver's announcement on loopback. */
    private static void announce(String name, int channel, boolean initiator, boolean available) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Announcement layout: MAGIC int, ANNOUNCE byte, the name in writeUTF's length-prefixed
        // modified UTF-8, a channel byte, then the initiator and available booleans.
        out.writeInt(CameraTransport.MAGIC);
        out.writeByte(CameraTransport.ANNOUNCE);
        out.writeUTF(name);
        out.writeByte(channel);
        out.writeBoolean(initiator);
        out.writeBoolean(available);
        // Sent once, from a throwaway socket, to the discovery port on loopback.
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(bytes.toByteArray(), bytes.size(), InetAddress.getLoopbackAddress(),
                    CameraTransport.DISCOVERY_PORT));
        }
    }

    /** Connects by hand to 127.0.0.1, where the test plays a receiver that reads the hello. */
    private Socket connect(ServerSocket computer) throws Exception {
        host.click("连接电脑");
        host.click("手动连接");
        ((EditText) host.view("电脑 IP 地址")).setText("127.0.0.1");
        host.click("连接");
        // accept and read give up after ten seconds instead of hanging the test.
        computer.setSoTimeout(10_000);
        Socket phone = computer.accept();
        phone.setSoTimeout(10_000);
        // The app's hello is six bytes; only its length is checked.
        assertEquals(6, phone.getInputStream().readNBytes(6).length);
        return phone;
    }

    /** As connect, then that receiver accepts and the app goes live. */
    private Socket stream(ServerSocket computer) throws Exception {
        Socket phone = connect(computer);
        // ACCEPT answers the hello, and the app goes live.
        phone.getOutputStream().write(CameraTransport.ACCEPT);
        live("● LIVE · 127.0.0.1");
        return phone;
    }

    /** Moves the zoom slider as an accessibility service does for the user. */
    private void zoom(int progress) {
        Bundle value = new Bundle();
        // The accessibility action sets the progress as a user change, the way dragging the slider
        // does.
        value.putFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE, progress);
        host.view("变焦").performAccessibilityAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS.getId(), value);
        Host.idle();
    }

    private View focusMark() {
        // Found by its background drawable, since the focus mark has no label; orElseThrow fails
        // the test if no such view exists.
        return host.all(View.class).stream().filter(view -> view.getBackground() != null
                && shadowOf(view.getBackground()).getCreatedFromResId() == R.drawable.ic_focus).findFirst().orElseThrow();
    }

    /** The lines the window draws: the rule-of-thirds guides. */
    private int guideLines() {
        // Draws the whole window into a Robolectric canvas and counts the drawLine calls it
        // recorded.
        Canvas canvas = new Canvas();
        host.activity.getWindow().getDecorView().draw(canvas);
        return shadowOf(canvas).getLinePaintHistoryCount();
    }

    /** The camera frame point that a drawn transform shows at output (x, 0.3). */
    private static float[] shown(float[] transform, float x) {
        float[] point = new float[4];
        // Multiplies the homogeneous point (x, 0.3, 0, 1) by the transform.
        Matrix.multiplyMV(point, 0, transform, 0, new float[]{x, 0.3f, 0, 1}, 0);
        return point;
    }

    private String transform() {
        try {
            // Reads the diagnostics file from the app's external files directory; a missing file
            // reads as empty, so until keeps polling.
            return Files.readString(new File(host.activity.getExternalFilesDir(null), "camera-transform.txt").toPath());
        } catch (IOException e) { return ""; }
    }
}
