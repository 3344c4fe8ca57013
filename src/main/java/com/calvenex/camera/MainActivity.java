/*
 * Runs a full-screen portrait camera screen: a TextureView shows the live preview, a HUD on top
 * offers zoom, torch, grid, lens flip and quality settings, and a dialog lists receivers to stream
 * to. Taps, pinches and buttons are turned into calls on CameraStream (controls, focus, configure)
 * and CameraTransport (connect, disconnect, resetVideo). Listener callbacks from both objects are
 * moved onto the UI thread through ui() before they touch views. The flags paused, streaming and
 * destroyed, the zoom and torch values and the chosen size, frame rate and bitrate are shared by
 * all handlers. configureCamera runs only after onResume, once the preview surface exists and
 * camera permission is granted.
 */
package com.calvenex.camera;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.net.InetAddresses;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TextureView;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Portrait camera shell with a live camera background.
 * Single tap focuses; double tap toggles the HUD; pinch controls zoom.
 */
public final class MainActivity extends Activity implements TextureView.SurfaceTextureListener {
	/**
	 * The preview surface; its SurfaceTexture and size are passed to camera.configure, and its
	 * listener is this activity.
	 */
	private TextureView preview;
	private ViewfinderOverlay guides;
	/**
	 * HUD container; fitHud sets its padding so the controls stay inside the portrait frame and
	 * clear of system bars.
	 */
	private FrameLayout hud;
	/**
	 * A 60dp square centred on the last focus tap; hideFocus hides it 900 ms later.
	 */
	private View focusMark;
	private TextView status;
	private TextView format;
	private TextView zoomLabel;
	private SeekBar zoomControl;
	/**
	 * receivers and discoveryStatus exist only while the receiver dialog is open; its dismiss
	 * listener sets them back to null.
	 */
	private LinearLayout receivers;
	private TextView discoveryStatus;
	private AlertDialog receiverDialog;
	private ImageButton gridAction;
	private ImageButton connectionAction;
	private ImageButton flash;
	private ScaleGestureDetector pinch;
	private CameraTransport transport;
	private CameraStream camera;
	private WifiManager.WifiLock wifiLock;
	/**
	 * Starts true so configureCamera, refreshDiscovery and connectPendingTarget do nothing until
	 * onResume.
	 */
	private boolean paused = true;
	private boolean destroyed;
	/**
	 * Last streaming state from the transport; it is passed into CameraStream.Config, so a change
	 * triggers a reconfigure.
	 */
	private boolean streaming;
	private boolean front;
	private boolean torch;
	private String selectedName = "";
	/**
	 * Requested short side, frame rate and bitrate; onCreate narrows the stored values to
	 * 720/1080, 30/60 and 4–40 Mb/s.
	 */
	private int shortSide = 1080;
	private int fps = 60;
	private int bitrate = 16_000_000;
	/**
	 * Profile the camera actually reported; zero means none yet, and updateFormat then shows a
	 * dash.
	 */
	private int actualSide;
	private int actualFps;
	/**
	 * zoom is kept between 1 and maxZoom by the pinch clamp, the slider formula and the
	 * capabilities callback.
	 */
	private float maxZoom = 1f;
	private float zoom = 1f;
	/**
	 * Receiver chosen while camera permission was missing; connectPendingTarget connects to it
	 * once permission is granted.
	 */
	private ReceiverDirectory.Entry permissionTarget;
	/**
	 * Text keys of the receiver buttons now on screen, used to skip rebuilding buttons when
	 * nothing changed.
	 */
	private final List<String> renderedReceivers = new ArrayList<>();
	private final ReceiverDirectory directory = new ReceiverDirectory();
	private final Runnable hideFocus = () -> focusMark.setVisibility(View.GONE);
	/**
	 * Self-rescheduling poll that redraws the receiver list once per second while the dialog is
	 * open.
	 */
	private final Runnable refreshDiscovery = new Runnable() {
		@Override public void run() {
			if (discoveryStatus == null) return;
			// Drops any queued copy first, so a direct run() from onResume or showReceivers never
			// leaves two polls running.
			discoveryStatus.removeCallbacks(this);
			// Returns without rescheduling, which ends the loop; onResume and showReceivers start
			// it again.
			if (paused || destroyed || transport == null || transport.busy() || receiverDialog == null) return;
			final var entries = directory.snapshot(System.nanoTime());
			var rendered = new ArrayList<String>();
			int clickable = 0;
			for (var entry : entries) {
				// One key per entry from host, channel and label; two lists with the same keys in
				// the same order count as unchanged.
				rendered.add(entry.host() + ":" + entry.channel() + " " + entry.label());
				if (entry.clickable()) clickable++;
			}
			// Buttons are rebuilt only when the keys change, so a steady list is not recreated
			// every second.
			if (!rendered.equals(renderedReceivers)) {
				renderedReceivers.clear();
				renderedReceivers.addAll(rendered);
				receivers.removeAllViews();
				for (ReceiverDirectory.Entry entry : entries) {
					final var button = button(entry.label(), ignored -> connect(entry));
					button.setAllCaps(false); button.setTextSize(14); button.setMaxLines(2); button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
					// Entries that are not clickable still show, but as disabled buttons.
					button.setEnabled(entry.clickable());
					receivers.addView(button, new LinearLayout.LayoutParams(MATCH_PARENT, dp(48)));
				}
			}
			// The message is chosen in order: no entries, then at least one clickable, then every
			// entry busy, then the fallback. The empty case comes first because allMatch on an
			// empty stream would be true.
			final var message = entries.isEmpty() ? "同一局域网内，请先在电脑开始安卓通道"
					: clickable > 0 ? "点击接收名称即可连接"
					: entries.stream().allMatch(ReceiverDirectory.Entry::busy) ? "接收端均已占用"
					: "请更新电脑端后点击名称连接";
			// Sets the text only when it differs, to avoid a redraw each tick.
			if (!message.contentEquals(discoveryStatus.getText())) discoveryStatus.setText(message);
			// Queues the next tick one second later.
			discoveryStatus.postDelayed(this, 1_000);
		}
	};

	/**
	 * Normalizes stored settings: any resolution other than 720 becomes 1080, any fps other than
	 * 30 becomes 60, and bitrate is clamped, so a stored 50 000 000 reads as 40 000 000 and 1 000
	 * 000 as 4 000 000.
	 */
	@Override public void onCreate(Bundle saved) {
		super.onCreate(saved);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		final var prefs = getPreferences(MODE_PRIVATE);
		shortSide = prefs.getInt("resolution", 1080) == 720 ? 720 : 1080;
		front = prefs.getBoolean("front", false);
		// Deletes the "portrait" key; nothing in this class reads it.
		prefs.edit().remove("portrait").apply();
		fps = prefs.getInt("fps", 60) == 30 ? 30 : 60;
		bitrate = Math.max(4_000_000, Math.min(40_000_000, prefs.getInt("bitrate", 16_000_000)));
		// The UI is built before the transport and camera because the catch block below writes to
		// status.
		buildUi();
		try {
			// state is moved to the UI thread; keyframe and found run on the calling thread, and
			// found only records the receiver for the next poll to read.
			transport = new CameraTransport(new CameraTransport.Listener() {
				@Override public void state(String label, boolean streaming) {
					ui(() -> connectionState(label, streaming));
				}

				@Override public void keyframe() {
					// camera is assigned after the transport exists, so a keyframe request can
					// arrive while it is still null.
					if (camera != null) camera.keyframe();
				}

				@Override public void found(String address, String label, int channel, boolean initiator, boolean available) {
					directory.offer(address, label, channel, initiator, available, System.nanoTime());
				}
			});
			camera = new CameraStream(this, transport, new CameraStream.Listener() {
				@Override public void status(String label) {
					ui(() -> {
						format.setContentDescription(label);
						format.setTooltipText(label);
						// Besides setting the tooltip, a short toast appears only for labels
						// containing one of two marker phrases.
						if (label.contains("无法") || label.contains("正在")) Toast.makeText(MainActivity.this, label, Toast.LENGTH_SHORT).show();
					});
				}
				@Override public void profile(int side, int fps) { ui(() -> { actualSide = side; actualFps = fps; updateFormat(); }); }
				@Override public void capabilities(float max, boolean torch) {
					ui(() -> {
						// A lens with a smaller range pulls zoom down to the new maximum; the
						// slider is disabled when the lens has no zoom.
						maxZoom = max; zoom = Math.min(zoom, maxZoom);
						zoomControl.setEnabled(maxZoom > 1f);
						flash.setEnabled(torch);
						// Clears the torch flag when the new lens has no torch, so the button
						// cannot show it as on.
						if (!torch) MainActivity.this.torch = false;
						updateFlash(); updateZoomLabel();
					});
				}
				@Override public void failed(String label) {
					ui(() -> {
						// On failure the shown profile is cleared and any connection is dropped.
						actualSide = actualFps = 0; updateFormat();
						status.setText(label); Toast.makeText(MainActivity.this, label, Toast.LENGTH_LONG).show();
						if (transport != null) transport.disconnect();
					});
				}
			});
		} catch (Exception e) {
			Log.e("MultiStreamCamera", "Startup failed", e);
			status.setText("无法启动摄像头客户端：" + e);
		}
		// Request code 1 is the one onRequestPermissionsResult handles.
		if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
			requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
	}

	/**
	 * Children are layered preview, guides, focus mark, HUD; later views draw above earlier ones.
	 */
	private void buildUi() {
		final var root = new FrameLayout(this);
		root.setBackgroundColor(Color.BLACK);
		preview = new TextureView(this);
		preview.setSurfaceTextureListener(this);
		root.addView(preview, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
		guides = new ViewfinderOverlay(this);
		root.addView(guides, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
		focusMark = new View(this);
		focusMark.setBackgroundResource(R.drawable.ic_focus);
		focusMark.setVisibility(View.GONE);
		// 60dp square, which is why focus() offsets the mark by 30dp.
		root.addView(focusMark, new FrameLayout.LayoutParams(dp(60), dp(60)));

		hud = new FrameLayout(this);
		root.addView(hud, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

		final var top = new LinearLayout(this);
		top.setOrientation(LinearLayout.VERTICAL); top.setPadding(dp(18), dp(4), dp(18), 0);
		hud.addView(top, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP));
		final var metrics = row();
		format = label("", 13); format.setTypeface(Typeface.MONOSPACE); format.setGravity(Gravity.CENTER_VERTICAL);
		updateFormat();
		metrics.addView(format, new LinearLayout.LayoutParams(0, dp(48), 1f));
		gridAction = icon(R.drawable.ic_grid, "构图辅助线", v -> {
			final var next = !guides.gridVisible();
			guides.setGridVisible(next);
			gridAction.setSelected(next);
			gridAction.setImageAlpha(next ? 255 : 140);
			gridAction.setContentDescription(next ? "关闭构图辅助线" : "显示构图辅助线");
			gridAction.setTooltipText(gridAction.getContentDescription());
			getPreferences(MODE_PRIVATE).edit().putBoolean("grid", next).apply();
		});
		// Restores the saved grid state with the same view updates as the toggle; the two blocks
		// must stay in step.
		final var gridVisible = getPreferences(MODE_PRIVATE).getBoolean("grid", false);
		guides.setGridVisible(gridVisible);
		gridAction.setSelected(gridVisible);
		gridAction.setImageAlpha(gridVisible ? 255 : 140);
		gridAction.setContentDescription(gridVisible ? "关闭构图辅助线" : "显示构图辅助线");
		gridAction.setTooltipText(gridAction.getContentDescription());
		metrics.addView(gridAction, new LinearLayout.LayoutParams(dp(48), dp(48)));
		// The button starts disabled until the capabilities callback reports a torch.
		flash = icon(R.drawable.ic_flash, "打开补光灯", v -> { torch = !torch; updateFlash(); if (camera != null) camera.controls(zoom, torch); });
		flash.setEnabled(false); updateFlash();
		metrics.addView(flash, new LinearLayout.LayoutParams(dp(48), dp(48)));
		metrics.addView(icon(R.drawable.ic_settings, "画质设置", v -> settings()), new LinearLayout.LayoutParams(dp(48), dp(48)));
		top.addView(metrics);
		status = label("待连接", 11); status.setMaxLines(2); top.addView(status);

		final var bottom = new LinearLayout(this);
		bottom.setOrientation(LinearLayout.VERTICAL); bottom.setPadding(dp(24), 0, dp(24), dp(12));
		hud.addView(bottom, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM));
		final var zoomRow = row();
		zoomLabel = label("1.0×", 14); zoomLabel.setTypeface(Typeface.MONOSPACE); zoomLabel.setGravity(Gravity.CENTER);
		zoomLabel.setContentDescription("重置为一倍变焦");
		// Tapping the zoom label resets to 1×.
		zoomLabel.setOnClickListener(v -> { zoom = 1; updateZoomLabel(); if (camera != null) camera.controls(zoom, torch); });
		zoomRow.addView(zoomLabel, new LinearLayout.LayoutParams(dp(56), dp(48)));
		// Progress 0–100 maps to zoom on a log scale; see onProgressChanged and updateZoomLabel.
		zoomControl = new SeekBar(this); zoomControl.setMax(100); zoomControl.setEnabled(false);
		zoomControl.setProgressTintList(ColorStateList.valueOf(0xccffffff));
		zoomControl.setThumbTintList(ColorStateList.valueOf(Color.WHITE));
		zoomControl.setProgressBackgroundTintList(ColorStateList.valueOf(0x50ffffff));
		zoomControl.setBackgroundColor(Color.TRANSPARENT);
		zoomControl.setContentDescription("变焦");
		zoomRow.addView(zoomControl, new LinearLayout.LayoutParams(0, dp(48), 1f));
		bottom.addView(zoomRow);
		zoomControl.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override public void onProgressChanged(SeekBar bar, int progress, boolean user) {
				// updateZoomLabel sets progress from code, so non-user changes are ignored to
				// avoid feeding zoom back into itself.
				if (!user) return;
				// zoom = maxZoom^(progress/100): with maxZoom 8, progress 0 gives 1×, 50 gives
				// about 2.83×, 100 gives 8×.
				zoom = (float) Math.pow(maxZoom, progress / 100.0);
				updateZoomLabel();
				if (camera != null) camera.controls(zoom, torch);
			}
			@Override public void onStartTrackingTouch(SeekBar bar) { }
			@Override public void onStopTrackingTouch(SeekBar bar) { }
		});
		final var dock = row(); dock.setGravity(Gravity.CENTER);
		dock.addView(action(icon(R.drawable.ic_flip, "切换前后镜头", v -> {
			// The other lens may lack a torch or have a different zoom range, so both are reset
			// before the camera restarts.
			front = !front; torch = false; zoom = 1;
			updateFlash(); updateZoomLabel();
			getPreferences(MODE_PRIVATE).edit().putBoolean("front", front).apply(); restartCamera();
		}), 48), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
		connectionAction = icon(R.drawable.ic_stream, "连接电脑", v -> {
			// While the transport is busy this button cancels or stops; otherwise it opens the
			// receiver list.
			if (transport != null && transport.busy()) transport.disconnect(); else showReceivers();
		});
		dock.addView(action(connectionAction, 76), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
		dock.addView(action(icon(R.drawable.ic_hide, "隐藏界面，双击画面恢复", v -> setHudVisible(false)), 48), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
		bottom.addView(dock);

		// One-element arrays give the touch lambda mutable state: time of the last tap, touch-down
		// point and whether a pinch occurred.
		final long[] lastTap = {0}; final float[] start = {0, 0}; final boolean[] pinching = {false};
		pinch = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override public boolean onScale(ScaleGestureDetector detector) {
				zoom = Math.max(1f, Math.min(maxZoom, zoom * detector.getScaleFactor()));
				updateZoomLabel();
				if (camera != null) camera.controls(zoom, torch);
				return true;
			}
		});
		preview.setOnTouchListener((view, event) -> {
			pinch.onTouchEvent(event);
			if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
				start[0] = event.getX(); start[1] = event.getY(); pinching[0] = false;
			}
			// Any second finger marks the gesture as a pinch and cancels a pending double tap.
			if (event.getPointerCount() > 1) { pinching[0] = true; lastTap[0] = 0; }
			// A tap is a lift with no pinch and less than 12dp of travel from the touch-down
			// point.
			if (event.getActionMasked() == MotionEvent.ACTION_UP && !pinching[0] && !pinch.isInProgress() &&
					Math.hypot(event.getX() - start[0], event.getY() - start[1]) < dp(12)) {
				final var time = SystemClock.elapsedRealtime();
				// A second tap within 300 ms toggles the HUD and resets lastTap so a third tap
				// starts over. Any other tap focuses, so the first tap of a double tap also
				// focuses.
				if (time - lastTap[0] < 300) { setHudVisible(hud.getVisibility() != View.VISIBLE); lastTap[0] = 0; }
				else { focus(event.getX(), event.getY()); lastTap[0] = time; }
				view.performClick();
			}
			// Consumes every event so the pinch detector keeps getting the whole gesture.
			return true;
		});
		// Both insets changes and layout changes refit the HUD, since the preview size is only
		// known after layout.
		root.setOnApplyWindowInsetsListener((view, insets) -> { fitHud(insets); return insets; });
		root.addOnLayoutChangeListener((view, newLeft, newTop, newRight, newBottom, oldLeft, oldTop, oldRight, oldBottom) ->
				fitHud(root.getRootWindowInsets()));
		setContentView(root); fullscreen();
	}

	/**
	 * Pads the HUD to the largest centred 9:16 box in the preview, widened to clear system bars
	 * and cutouts. For a 1080×2400 preview the box is 1080×1920, giving 240 px top and bottom and
	 * 0 at the sides.
	 */
	private void fitHud(WindowInsets insets) {
		final int previewWidth = preview.getWidth(), previewHeight = preview.getHeight();
		// Sizes are zero before the first layout.
		if (previewWidth <= 0 || previewHeight <= 0) return;
		final int portraitWidth = Math.min(previewWidth, Math.round(previewHeight * 9f / 16f));
		final int portraitHeight = Math.round(portraitWidth * 16f / 9f);
		int left = (previewWidth - portraitWidth) / 2, top = (previewHeight - portraitHeight) / 2;
		int right = left, bottom = top;
		if (insets != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				// Insets are taken ignoring visibility, so hidden bars still reserve space and the
				// HUD does not jump when they appear after a swipe.
				final var cutouts = insets.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
				left = Math.max(left, cutouts.left); top = Math.max(top, cutouts.top);
				right = Math.max(right, cutouts.right); bottom = Math.max(bottom, cutouts.bottom);
			} else {
				left = Math.max(left, insets.getStableInsetLeft()); top = Math.max(top, insets.getStableInsetTop());
				right = Math.max(right, insets.getStableInsetRight()); bottom = Math.max(bottom, insets.getStableInsetBottom());
			}
		}
		// Padding is set only when it changes; setPadding triggers layout, which calls fitHud
		// again through the layout listener.
		if (hud.getPaddingLeft() != left || hud.getPaddingTop() != top || hud.getPaddingRight() != right ||
				hud.getPaddingBottom() != bottom) hud.setPadding(left, top, right, bottom);
	}

	/**
	 * Hides the system bars and lets a swipe show them briefly; onWindowFocusChanged calls this
	 * again when focus returns.
	 */
	private void fullscreen() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			getWindow().setDecorFitsSystemWindows(false);
			final var controller = getWindow().getDecorView().getWindowInsetsController();
			if (controller != null) {
				controller.hide(WindowInsets.Type.systemBars());
				controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
			}
		} else
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
					| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
	}

	private void setHudVisible(boolean visible) {
		hud.setVisibility(visible ? View.VISIBLE : View.GONE);
		guides.setVisibility(visible ? View.VISIBLE : View.GONE);
		// Hiding the HUD also cancels the pending focus-mark hide and removes the mark at once.
		if (!visible) { focusMark.removeCallbacks(hideFocus); focusMark.setVisibility(View.GONE); }
	}

	/**
	 * Maps a touch to normalized 0–1 coordinates in a 9:16 portrait stream fitted and centred in
	 * the preview. On a 1080×2400 preview with shortSide 1080, scale is 1 and top is 240, so a
	 * touch at (540, 1200) gives (0.5, 0.5).
	 */
	private void focus(float x, float y) {
		if (camera == null) return;
		final float streamWidth = shortSide, streamHeight = shortSide * 16f / 9f;
		final float scale = Math.min(preview.getWidth() / streamWidth, preview.getHeight() / streamHeight);
		final float left = (preview.getWidth() - streamWidth * scale) / 2;
		final float top = (preview.getHeight() - streamHeight * scale) / 2;
		final float streamX = (x - left) / (streamWidth * scale), streamY = (y - top) / (streamHeight * scale);
		// Touches in the letterbox outside the stream area are ignored.
		if (streamX < 0 || streamX > 1 || streamY < 0 || streamY > 1) return;
		camera.focus(streamX, streamY);
		focusMark.setX(x - dp(30)); focusMark.setY(y - dp(30)); focusMark.setVisibility(View.VISIBLE);
		// Restarts the 900 ms timer so repeated taps keep the mark visible.
		focusMark.removeCallbacks(hideFocus); focusMark.postDelayed(hideFocus, 900);
	}

	/**
	 * Returns true when a connection starts or is deferred for permission; false keeps the manual
	 * dialog open.
	 */
	private boolean connect(ReceiverDirectory.Entry entry) {
		if (transport == null || transport.busy() || !entry.clickable()) return false;
		if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			// Remembers the entry and asks for permission; connectPendingTarget finishes the
			// connection after a grant.
			permissionTarget = entry;
			requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
			return true;
		}
		try {
			selectedName = entry.name();
			transport.connect(entry.host(), entry.channel());
			connectionState("正在连接 · " + selectedName, false);
			// The channel is saved as a zero-based spinner index: channel 1 is stored as 0.
			getPreferences(MODE_PRIVATE).edit().putString("host", entry.host())
					.putInt("channel", entry.channel() - 1).apply();
			return true;
		}
		catch (IllegalArgumentException e) { status.setText(e.getMessage()); }
		return false;
	}

	private void connectPendingTarget() {
		if (paused || permissionTarget == null || checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return;
		// The target is cleared before connecting so it is tried only once.
		final var target = permissionTarget; permissionTarget = null; connect(target);
	}

	private void connectionState(String label, boolean nextStreaming) {
		// busy is read from the transport, not from the arguments; it controls the icon and
		// whether the dialog closes.
		final boolean busy = transport != null && transport.busy();
		status.setText(nextStreaming ? "● LIVE · " + selectedName : label);
		status.setTextColor(nextStreaming ? 0xffff625c : Color.WHITE);
		// The low-latency Wi-Fi lock is held only while streaming.
		setWifiLock(nextStreaming);
		final boolean startedOrStopped = streaming != nextStreaming;
		streaming = nextStreaming;
		connectionAction.setImageResource(busy ? R.drawable.ic_stop : R.drawable.ic_stream);
		connectionAction.setActivated(nextStreaming);
		final var description = busy ? (nextStreaming ? "停止传输" : "取消连接") : "连接电脑";
		connectionAction.setContentDescription(description);
		connectionAction.setTooltipText(description);
		if (busy && receiverDialog != null) receiverDialog.dismiss();
		// Streaming is part of the camera Config, so the camera is reconfigured only when
		// streaming starts or stops.
		if (!paused && startedOrStopped) configureCamera();
	}

	private void showReceivers() {
		// Only one receiver dialog at a time, and only while idle.
		if (transport == null || transport.busy() || receiverDialog != null) return;
		final var content = new LinearLayout(this);
		content.setOrientation(LinearLayout.VERTICAL); content.setPadding(dp(20), dp(8), dp(20), 0);
		discoveryStatus = label("正在查找接收端…", 13); discoveryStatus.setPadding(0, 0, 0, dp(12));
		content.addView(discoveryStatus);
		final var scroll = new ScrollView(this);
		receivers = new LinearLayout(this); receivers.setOrientation(LinearLayout.VERTICAL);
		scroll.addView(receivers);
		content.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, dp(240)));
		// Clearing the keys forces the first refresh to build the buttons.
		renderedReceivers.clear();
		receiverDialog = new AlertDialog.Builder(this).setTitle("连接电脑").setView(content)
				.setNegativeButton("取消", null)
				.setNeutralButton("手动连接", (dialog, which) -> manualConnect()).create();
		// Dismissing stops the poll and drops the dialog views, which also ends any later
		// refreshDiscovery run early.
		receiverDialog.setOnDismissListener(dialog -> {
			discoveryStatus.removeCallbacks(refreshDiscovery); receiverDialog = null; discoveryStatus = null; receivers = null;
			renderedReceivers.clear();
		});
		// The first refresh runs immediately; it then repeats every second.
		receiverDialog.show(); refreshDiscovery.run();
	}

	/**
	 * Manual entry of a numeric IP address and a channel 1–4, prefilled from the last successful
	 * connect.
	 */
	private void manualConnect() {
		if (transport == null || transport.busy()) return;
		final var form = new LinearLayout(this); form.setOrientation(LinearLayout.VERTICAL);
		form.setPadding(dp(20), dp(6), dp(20), dp(6));
		final var host = new EditText(this); host.setSingleLine(); host.setHint("电脑 IP 地址");
		host.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		host.setText(getPreferences(MODE_PRIVATE).getString("host", ""));
		form.addView(host);
		final var channel = new Spinner(this);
		channel.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
				new String[]{"通道 1", "通道 2", "通道 3", "通道 4"}));
		// Clamps the saved index into the spinner's 0–3 range.
		channel.setSelection(Math.max(0, Math.min(3, getPreferences(MODE_PRIVATE).getInt("channel", 0))));
		form.addView(channel);
		final var dialog = new AlertDialog.Builder(this).setTitle("手动连接电脑").setView(form)
				.setNegativeButton("取消", null).setPositiveButton("连接", null).create();
		// The positive button's listener is replaced after showing, so bad input keeps the dialog
		// open; a plain AlertDialog button would dismiss it.
		dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> {
			final var address = host.getText().toString().trim();
			// Only numeric IPv4 or IPv6 literals pass; host names are rejected.
			if (!InetAddresses.isNumericAddress(address)) {
				host.setError("请填写有效的电脑 IP 地址");
				return;
			}
			// The entry carries the typed address and the selected channel, shifted from index 0–3
			// to 1–4.
			if (connect(new ReceiverDirectory.Entry(address, address, channel.getSelectedItemPosition() + 1,
					false, true, System.nanoTime())))
				dialog.dismiss();
		}));
		dialog.show();
	}

	/**
	 * Quality dialog; the bitrate bar's 0–36 range maps to 4–40 Mb/s, so 16 Mb/s starts at
	 * progress 12.
	 */
	private void settings() {
		final var form = new LinearLayout(this); form.setOrientation(LinearLayout.VERTICAL);
		form.setPadding(dp(20), dp(6), dp(20), dp(6));
		final var resolution = new Spinner(this);
		resolution.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, new String[]{"1080p", "720p"}));
		resolution.setSelection(shortSide == 720 ? 1 : 0); form.addView(label("分辨率", 14)); form.addView(resolution);
		final var rate = new Spinner(this);
		rate.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, new String[]{"60 fps", "30 fps"}));
		rate.setSelection(fps == 30 ? 1 : 0); form.addView(label("帧率（取决于所选镜头支持的规格）", 14)); form.addView(rate);
		final var bitrateLabel = label("码率：" + bitrate / 1_000_000 + " Mb/s", 14); form.addView(bitrateLabel);
		final var bitrateBar = new SeekBar(this); bitrateBar.setMax(36); bitrateBar.setProgress(bitrate / 1_000_000 - 4);
		form.addView(bitrateBar);
		bitrateBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override public void onProgressChanged(SeekBar bar, int progress, boolean user) {
				bitrateLabel.setText("码率：" + (progress + 4) + " Mb/s");
			}
			@Override public void onStartTrackingTouch(SeekBar bar) { }
			@Override public void onStopTrackingTouch(SeekBar bar) { }
		});
		new AlertDialog.Builder(this).setTitle("摄像头画质").setView(form)
				.setNegativeButton("取消", null).setNeutralButton("重新检测", (dialog, which) -> {
					// Re-detect calls forgetProfiles and then restarts with the same settings.
					if (camera != null) camera.forgetProfiles();
					restartCamera();
				})
				.setPositiveButton("应用", (dialog, which) -> {
					final int newShort = resolution.getSelectedItemPosition() == 0 ? 1080 : 720;
					final int newFps = rate.getSelectedItemPosition() == 0 ? 60 : 30;
					final int newBitrate = (bitrateBar.getProgress() + 4) * 1_000_000;
					// Settings are saved and the camera restarted only when at least one value
					// changed.
					if (shortSide != newShort || fps != newFps || bitrate != newBitrate) {
						shortSide = newShort; fps = newFps; bitrate = newBitrate;
						getPreferences(MODE_PRIVATE).edit().putInt("resolution", shortSide)
								.putInt("fps", fps).putInt("bitrate", bitrate).apply();
						restartCamera();
					}
				}).show();
	}

	/**
	 * Clears the shown profile, resets the transport's video and reconfigures; the profile
	 * callback fills the format text again.
	 */
	private void restartCamera() {
		actualSide = actualFps = 0; updateFormat();
		if (transport != null) transport.resetVideo();
		configureCamera();
	}

	private void configureCamera() {
		// Does nothing unless the camera exists, the activity is resumed, the preview surface is
		// available and permission is granted; each of those events calls this again.
		if (camera == null || paused || !preview.isAvailable() || checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return;
		camera.controls(zoom, torch);
		camera.configure(new CameraStream.Config(preview.getSurfaceTexture(), preview.getWidth(), preview.getHeight(),
				front, shortSide, fps, bitrate, streaming));
	}

	/**
	 * Creating again when a lock is held, or releasing when none is held, does nothing; a
	 * SecurityException leaves no lock.
	 */
	private void setWifiLock(boolean enabled) {
		try {
			if (enabled && wifiLock == null) {
				final var wifi = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
				if (wifi != null) {
					wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL_LOW_LATENCY, "MultiStreamCamera");
					wifiLock.acquire();
				}
			} else if (!enabled && wifiLock != null) {
				if (wifiLock.isHeld()) wifiLock.release();
				wifiLock = null;
			}
		} catch (SecurityException e) { wifiLock = null; }
	}

	private void updateFormat() {
		// Shows e.g. "1080P  60 FPS", or a dash while no profile is known.
		format.setText(actualSide > 0 ? actualSide + "P  " + actualFps + " FPS" : "—");
	}

	private void updateFlash() {
		flash.setImageResource(torch ? R.drawable.ic_flash : R.drawable.ic_flash_off); flash.setSelected(torch);
		// Disabled state is shown by dimming the icon to alpha 96.
		flash.setImageAlpha(flash.isEnabled() ? 255 : 96);
		flash.setContentDescription(flash.isEnabled() ? (torch ? "关闭补光灯" : "打开补光灯") : "当前镜头不支持补光灯");
		flash.setTooltipText(flash.getContentDescription());
	}
	/**
	 * Inverse of the slider formula: progress = log(zoom)/log(maxZoom)*100, so 2.83× with maxZoom
	 * 8 gives 50. maxZoom ≤ 1 is handled first to avoid dividing by log(1) = 0.
	 */
	private void updateZoomLabel() {
		zoomLabel.setText(String.format(Locale.ROOT, "%.1f×", zoom));
		zoomControl.setProgress(maxZoom <= 1f ? 0 :
				(int) Math.round(Math.log(zoom) / Math.log(maxZoom) * 100));
	}

	/**
	 * Posts to the UI thread and drops the action if the activity was destroyed before it ran.
	 */
	private void ui(Runnable action) { runOnUiThread(() -> { if (!destroyed) action.run(); }); }
	/**
	 * Converts dp to pixels; at density 2.75, dp(48) is 132.
	 */
	private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
	private TextView label(String text, int sp) { final var label = new TextView(this); label.setText(text); label.setTextSize(sp); label.setTextColor(Color.WHITE); label.setShadowLayer(dp(2), 0, dp(1), 0xd9000000); return label; }
	private LinearLayout row() { final var row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL); return row; }
	private Button button(String text, View.OnClickListener action) {
		final var button = new Button(this); button.setText(text); button.setTextSize(12); button.setMinWidth(0); button.setMinimumWidth(0);
		button.setPadding(dp(8), 0, dp(8), 0); button.setOnClickListener(action); return button;
	}

	private ImageButton icon(int icon, String description, View.OnClickListener action) {
		final var button = new ImageButton(this); button.setImageResource(icon);
		button.setBackgroundColor(Color.TRANSPARENT); button.setImageTintList(null);
		button.setScaleType(ImageView.ScaleType.FIT_CENTER); button.setPadding(dp(12), dp(12), dp(12), dp(12));
		button.setContentDescription(description); button.setTooltipText(description);
		button.setOnClickListener(action); return button;
	}

	/**
	 * Wraps an icon button in a centred square of the given dp size.
	 */
	private LinearLayout action(ImageButton button, int diameter) {
		final var wrapper = new LinearLayout(this); wrapper.setOrientation(LinearLayout.VERTICAL); wrapper.setGravity(Gravity.CENTER);
		wrapper.addView(button, new LinearLayout.LayoutParams(dp(diameter), dp(diameter))); return wrapper;
	}

	@Override public void onWindowFocusChanged(boolean focused) { super.onWindowFocusChanged(focused); if (focused) fullscreen(); }

	/**
	 * paused is cleared first because discovery refresh, configureCamera and connectPendingTarget
	 * all check it.
	 */
	@Override protected void onResume() {
		super.onResume(); paused = false; if (transport != null) transport.setDiscoveryEnabled(true); refreshDiscovery.run(); configureCamera(); connectPendingTarget();
	}

	@Override protected void onPause() {
		// Leaving the screen always drops the connection, discovery, camera and Wi-Fi lock;
		// streaming is cleared here rather than through a callback.
		paused = true; streaming = false;
		if (discoveryStatus != null) discoveryStatus.removeCallbacks(refreshDiscovery);
		focusMark.removeCallbacks(hideFocus); focusMark.setVisibility(View.GONE);
		if (transport != null) { transport.setDiscoveryEnabled(false); transport.disconnect(); }
		if (camera != null) camera.stop(); setWifiLock(false); super.onPause();
	}

	/**
	 * The camera is closed here only if the preview surface is already gone; otherwise
	 * onSurfaceTextureDestroyed closes it, since destroyed is now true.
	 */
	@Override protected void onDestroy() {
		destroyed = true; if (receiverDialog != null) receiverDialog.dismiss(); setWifiLock(false); if (transport != null) transport.close();
		if (camera != null && !preview.isAvailable()) camera.close(); super.onDestroy();
	}

	@Override public void onRequestPermissionsResult(int code, String[] permissions, int[] grants) {
		super.onRequestPermissionsResult(code, permissions, grants);
		if (code == 1) {
			// A grant configures the camera and completes a deferred connect; a denial forgets the
			// deferred receiver.
			if (grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED) { configureCamera(); connectPendingTarget(); }
			else { permissionTarget = null; status.setText("需要摄像头权限才能提供直播画面"); }
		}
	}

	@Override public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) { configureCamera(); }
	@Override public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) { if (camera != null) camera.resize(width, height); }
	/**
	 * With a camera present the surface is detached and false is returned, so TextureView does not
	 * release the texture itself; without a camera true lets TextureView release it.
	 */
	@Override public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		if (camera == null) return true;
		camera.detach(surface);
		if (destroyed) camera.close();
		return false;
	}
	@Override public void onSurfaceTextureUpdated(SurfaceTexture surface) { }
}
