/*
 * Shows a portrait camera preview, decodes preview frames with ZXing and hands the decoded text
 * back to the caller. The surface callback configures the open camera and starts the preview. The
 * preview callback then passes throttled frames to decode, which rotates the luminance plane,
 * decodes it, ignores quick repeats, beeps, shows the text and draws the result points. The camera
 * is opened in onResume or after the permission grant and released in onPause, so initPreview only
 * does work while a camera is held. finishWithResult copies the code to the clipboard and returns
 * it under "code" together with the incoming extras.
 */
package cz.calnora.eet.babisjevul;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.app.ActivityCompat;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.List;

public class ActivityBarcodeScanner extends Activity {

	/**
	 * Used both as an Intent extra and as a preference key. An explicit extra takes precedence
	 * over the stored preference when deciding whether a successful scan ends the activity at
	 * once.
	 */
	public static final String KEY_IS_AUTO_FINISH = "isAutoFinish";
	/**
	 * Minimum number of milliseconds between decoded frames; frames that arrive sooner go back to
	 * the camera without being decoded.
	 */
	private static final int SLEEPTIME = 20;

	private MultiFormatReader reader = new MultiFormatReader();

	private SurfaceView surfaceView;
	private long lastTime;
	/**
	 * Text of the last accepted or decoded result. finishWithResult returns it, so it is null
	 * until the first successful decode.
	 */
	private String code;
	private String prevCode = "";
	private long prevScanTime;
	/**
	 * Together with clipHeight, this is the crop window in the rotated frame. initPreview sets it
	 * to the full rotated height: previewWidth rows starting at row 0.
	 */
	private int clipTop;
	private int clipHeight;
	private int previewWidth;
	private int previewHeight;
	private int displayWidth;
	private int displayHeight;
	/**
	 * Fraction of the screen height below the status bar, used to scale vertical point
	 * coordinates. For example, a 1920 px display with a 60 px status bar gives 1860/1920 =
	 * 0.96875.
	 */
	private float stretch;

	private ToggleButton switchLight;
	private ToggleButton switchAutofinish;
	private Camera camera;
	private boolean inPreview = false;
	private static final String KEY_IS_FLASH_ON = "isFlashOn";
	private boolean isFlashOn;
	private Bundle extras;
	private SquareFrameLayout layoutQR;
	private TextView textviewQR;
	/**
	 * Buffer for the rotated frame, reused across frames and allocated once at the length of the
	 * first frame.
	 */
	private byte[] rotatedData;

	private SoundPool soundPool;
	private int sndOk;

	SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {

		public void surfaceCreated(SurfaceHolder holder) {
		}

		// Configuration happens here because setPreviewDisplay needs a ready surface; if no camera
		// is open yet, both calls do nothing.
		public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
			initPreview(holder, w, h);
			startPreview();
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
		}
	};

	private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {

		public synchronized void onPreviewFrame(byte[] data, Camera camera) {
			// Frames only arrive while a callback buffer is queued, and initPreview queues a
			// single buffer, so the buffer is handed back first to keep frames flowing.
			camera.addCallbackBuffer(data);
			if (System.currentTimeMillis() - lastTime > SLEEPTIME) {
				try {
					// Any exception from decode is swallowed so that one bad frame does not stop
					// the stream. lastTime is set after decoding, so the interval counts from the
					// end of the previous decode.
					decode(data, previewWidth, previewHeight);
				} catch (Exception ex) {
				}
				lastTime = System.currentTimeMillis();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.activity_barcode_scanner);

		isFlashOn = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(KEY_IS_FLASH_ON, false);

		extras = getIntent().getExtras();
		// An explicit extra wins; without one, the stored preference is used, which defaults to
		// false.
		boolean isAutoFinish = extras == null || !extras.containsKey(KEY_IS_AUTO_FINISH)
				? PreferenceManager.getDefaultSharedPreferences(this).getBoolean(KEY_IS_AUTO_FINISH, false)
				: extras.getBoolean(KEY_IS_AUTO_FINISH, false);

		layoutQR = (SquareFrameLayout) findViewById(R.id.frameLayout_camera);
		textviewQR = (TextView) findViewById(R.id.textView_infoQr);
		switchLight = (ToggleButton) findViewById(R.id.toggleButton_light);
		switchAutofinish = (ToggleButton) findViewById(R.id.toggleButton_autofinish);
		surfaceView = (SurfaceView) findViewById(R.id.surfaceView);

		final Button buttonOk = (Button) findViewById(R.id.button_ok);
		buttonOk.setVisibility(isAutoFinish ? View.GONE : View.VISIBLE);
		buttonOk.setOnClickListener(v->finishWithResult());

		switchLight.setOnClickListener(v->{
			isFlashOn = switchLight.isChecked();
			setFlash(isFlashOn);
			// Persisted so that the next launch starts with the same light state.
			PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean(KEY_IS_FLASH_ON, isFlashOn).apply();
		});

		switchAutofinish.setOnClickListener(v->{
			boolean isAutoFinish1 = switchAutofinish.isChecked();
			// Only the preference and the OK button change here; decode reads the toggle itself,
			// so the new setting applies to the very next scan.
			PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean(KEY_IS_AUTO_FINISH, isAutoFinish1).apply();
			buttonOk.setVisibility(isAutoFinish1 ? View.GONE : View.VISIBLE);
		});

		switchAutofinish.setChecked(isAutoFinish);
		switchLight.setChecked(isFlashOn);

		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(surfaceCallback);

		reader = new MultiFormatReader();
		loadSounds();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The camera is opened only once permission is held. Otherwise onRequestPermissionsResult
		// opens it after the user grants access.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
			if (camera == null) {
				camera = Camera.open();
			}
			startPreview();
		} else {
			requestCameraPermission();
		}
		surfaceView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onPause() {
		// stopPreview releases the camera and nulls it, which is why onResume has to reopen it.
		surfaceView.setVisibility(View.GONE);
		stopPreview();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		releaseSounds();
		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only one permission is requested, so a single granted entry is expected; on refusal no
		// camera is opened.
		if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			camera = Camera.open();
			startPreview();
		}
	}

	private void requestCameraPermission() {
		ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},1);
	}

	private void loadSounds() {
		// Allows up to 10 simultaneous streams on the system audio stream.
		soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 0);
		sndOk = soundPool.load(this, R.raw.beep, 1);
	}

	private void releaseSounds() {
		soundPool.release();
	}

	private void beep_ok() {
		// Plays at 10% volume on both channels, without looping, at normal rate.
		soundPool.play(sndOk, 0.1f, 0.1f, 1, 0, 1.0f);
	}

	private void startPreview() {
		if (camera != null) {
			try {
				camera.startPreview();
				inPreview = true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), "Chyba kamery: " + e, Toast.LENGTH_LONG).show();
			}
		}
	}

	private void stopPreview() {
		// Release is tied to inPreview, which is set only after startPreview succeeded.
		if (inPreview) {
			camera.stopPreview();
			camera.release();
			camera = null;
			inPreview = false;
		}
	}

	private void initPreview(SurfaceHolder surfaceHolder, int w, int h) {
		if (camera != null && surfaceHolder.getSurface() != null) {
			try {
				camera.setPreviewDisplay(surfaceHolder);
				Camera.Parameters params = camera.getParameters();

				Camera.Size size = params.getPreviewSize();
				previewWidth = size.width;
				previewHeight = size.height;

				int bitsPerPixel = ImageFormat.getBitsPerPixel(params.getPreviewFormat());
				// Buffer size follows from the preview format's bits per pixel. For example,
				// 1280×720 at 12 bits per pixel gives 1,382,400 bytes.
				int arrayLength = previewHeight * previewWidth * bitsPerPixel / 8;
				camera.addCallbackBuffer( new byte[arrayLength]);

				DisplayMetrics metrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(metrics);
				displayWidth = metrics.widthPixels;
				displayHeight = metrics.heightPixels;

				int statusBarHeight = getStatusBarHeight();

				stretch = (float) (displayHeight - statusBarHeight) / displayHeight;

				clipTop = 0;
				// After rotation the image has previewWidth rows, so the crop covers the whole
				// image height.
				clipHeight = previewWidth;

				List<String> list = params.getSupportedFocusModes();
				String mode = null;
				// Continuous-picture focus is set only if the camera lists it; otherwise the
				// device default stays in effect.
				for (String item : list) {
					if (item.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
						mode = item;
					}
				}
				if (mode != null) {
					params.setFocusMode(mode);
				}
				if (params.isZoomSupported()) {
					List<Integer> zoomRatios = params.getZoomRatios();
					int zoomLevel = 0;
					// The index stops at the last entry at most, so setZoom never receives an
					// index past the list.
					while (zoomLevel < zoomRatios.size() - 1 && zoomRatios.get(zoomLevel) < 1.2) {
						zoomLevel++;
					}
					params.setZoom(zoomLevel);
				}
				camera.setParameters(params);
				// Matches the preview to the display rotation for camera 0, the same camera that
				// Camera.open() returns.
				setCameraDisplayOrientation(this, 0, camera);
				camera.setPreviewCallbackWithBuffer(previewCallback);

				// Applied last because setFlash reads the parameters just written and writes them
				// back again.
				setFlash(isFlashOn);
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), "Camera error: " + e, Toast.LENGTH_LONG).show();
			}
		}
	}

	private void decode(byte[] data, int width, int height) {

		try {
			if (rotatedData == null)
				rotatedData = new byte[data.length];
			// rotate the luminance plane by 90 degrees to match the portrait display
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++)
					rotatedData[x * height + height - y - 1] = data[x + y * width];
			}


			// The rotated image is height wide and width tall, hence the swapped sizes. The crop
			// starts at left 0 and top clipTop, spans the full width and is clipHeight rows tall;
			// the final false means no horizontal flip.
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(rotatedData, height, width,
					0, clipTop, height, clipHeight, false);

			BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
			Result result = reader.decodeWithState(bitmap);
			code = result.getText();
			// The same text within 2 seconds of the last accepted scan is ignored, while a
			// different code is accepted immediately.
			if (prevScanTime + 2000 > System.currentTimeMillis() && (code != null && code.equals(prevCode))) {
				return;
			}
			prevScanTime = System.currentTimeMillis();
			prevCode = code;

			beep_ok();
			textviewQR.setText(code);

			// Maps rotated-frame coordinates to screen pixels: x is scaled by
			// displayWidth/previewHeight, and y by displayHeight/previewWidth times stretch.
			layoutQR.drawPoints(result.getResultPoints(), (float) displayWidth / previewHeight,
					(float) displayHeight / previewWidth * stretch);

			if (switchAutofinish.isChecked()) {
				finishWithResult();
			}
		} catch (NotFoundException e) {
			// When nothing is found, drawn points are kept until 3 seconds have passed since the
			// last accepted scan.
			if (prevScanTime + 3000 < System.currentTimeMillis()) {
				layoutQR.clearPoints();
			}
		} catch (Exception e) {
		} finally {
			// Clears the reader's state left by decodeWithState so that each frame is decoded
			// independently.
			reader.reset();
		}
	}

	private void setFlash(boolean state) {
		try {
			Camera.Parameters params = camera.getParameters();
			List<String> suppLamp = params.getSupportedFlashModes();
			String valueLamp;
			// Torch mode is preferred. FLASH_MODE_ON is used only when the supported list is known
			// and lacks torch; a null list still tries torch, and any failure is shown as a toast.
			if (suppLamp != null && !suppLamp.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
				valueLamp = Camera.Parameters.FLASH_MODE_ON;
			} else {
				valueLamp = Camera.Parameters.FLASH_MODE_TORCH;
			}
			params.setFlashMode(state ? valueLamp : Camera.Parameters.FLASH_MODE_OFF);
			camera.setParameters(params);
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), "Ligh error: " + e, Toast.LENGTH_LONG).show();
		}
	}

	private void finishWithResult() {
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		// code is still null if OK is pressed before any scan.
		ClipData clip = ClipData.newPlainText("label", code);
		clipboard.setPrimaryClip(clip);

		Intent returnIntent = new Intent();
		// The incoming extras are sent back with "code" added, so any keys the caller supplied
		// return as well.
		if (extras == null) {
			extras = new Bundle();
		}
		this.extras.putString("code", this.code);
		returnIntent.putExtras(extras);
		setResult(RESULT_OK, returnIntent);
		finish();
	}

	private int getStatusBarHeight() {
		int result = 0;
		// Reads the platform's status_bar_height dimension, yielding 0 if the resource is not
		// found.
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	/**
	 * Combines the sensor orientation with the display rotation. Back camera with sensor at 90 and
	 * rotation 0: (90 - 0 + 360) % 360 = 90. Front camera with sensor at 270: 270, then (360 -
	 * 270) % 360 = 90.
	 */
	public static void setCameraDisplayOrientation(Activity activity, int cameraId, Camera camera) {

		int result;

		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		int degrees = 0;

		switch (rotation) {
			case Surface.ROTATION_0:
				degrees = 0;
				break;
			case Surface.ROTATION_90:
				degrees = 90;
				break;
			case Surface.ROTATION_180:
				degrees = 180;
				break;
			case Surface.ROTATION_270:
				degrees = 270;
				break;
		}
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			result = (info.orientation + degrees) % 360;
			result = (360 - result) % 360;  // compensate the mirror
		} else {  // back-facing
			result = (info.orientation - degrees + 360) % 360;
		}
		camera.setDisplayOrientation(result);
	}
}
