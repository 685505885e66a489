/*
 * Runs a full-screen camera screen: a SurfaceView shows the live preview, a tap takes a JPEG, and
 * the downsampled result is frozen as the surface background until the user saves or retakes it.
 * The surface callbacks open and release the camera. The previewing flag is shared by startCamera,
 * stopCamera and the button handlers, so starting twice or stopping an idle camera does nothing.
 * The buttons toggle between a take/close pair and a save/retake pair. Saving passes the bitmap to
 * a static listener, which has to be set before the activity is shown.
 */
package br.com.allavio.oscontrol;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import br.com.allavio.api.droidutil.dialog.Dialog;
import br.com.allavio.api.droidutil.ioc.ContentView;
import br.com.allavio.api.droidutil.ioc.Inject;
import br.com.allavio.api.droidutil.ioc.InjectView;
import br.com.allavio.api.droidutil.ioc.IocBuilder;
import br.com.allavio.api.droidutil.tools.DeviceInfo;
import br.com.allavio.api.droidutil.tools.Display;

import java.io.IOException;

@ContentView(R.layout.camera_activity)
public class CameraActivity extends AppCompatActivity implements SurfaceHolder.Callback {

	/**
	 * Static, so one listener serves every instance of this activity. When it is null, a save only
	 * resets the buttons.
	 */
	private static PhotoTaked photoTakedListener;

	public interface PhotoTaked {
		void done(Bitmap bitmap);
	}

	public static void setPhotoTakedListener(PhotoTaked listener) {
		photoTakedListener = listener;
	}

	@SuppressWarnings("deprecation")
	private Camera camera;

	@SuppressWarnings("deprecation")
	private SurfaceHolder surfaceHolder;

	@SuppressWarnings("deprecation")
	@InjectView(R.id.surfaceview)
	private SurfaceView surfaceView;

	private Bitmap bitmap;

	@InjectView(R.id.btnPhotoClose)
	private ImageView btnPhotoClose;

	@InjectView(R.id.btnPhotoTake)
	private ImageView btnPhotoTake;

	@InjectView(R.id.btnPhotoTakeNew)
	private ImageView btnPhotoTakeNew;

	@InjectView(R.id.btnPhotoSave)
	private ImageView btnPhotoSave;

	@Inject
	private Context context;

	/**
	 * True only after startPreview has succeeded, and false again once stopCamera has released the
	 * camera. startCamera returns early while it is true, and stopCamera releases only while it is
	 * true.
	 */
	boolean previewing = false;

	boolean stopped = false;

	public static final int PICK_2D_IMAGE = 1;
	/**
	 * The shutter and raw callbacks are empty. All the work on a capture happens in jpegCallback.
	 */
	Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {

		@Override
		public void onShutter() {
		}
	};
	Camera.PictureCallback rawCallback = new Camera.PictureCallback() {

		@Override
		public void onPictureTaken(byte[] data, Camera cam) {
		}
	};
	/**
	 * Runs after takePicture has finished. It decodes the JPEG, stops the preview and shows the
	 * still in place of it.
	 */
	Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {

		@SuppressWarnings("deprecation")
		@Override
		public void onPictureTaken(byte[] data, Camera cam) {

			try {

				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				options.inJustDecodeBounds = false;
				// The decoder rounds the sample size down to a power of two, so 6 acts as 4. A
				// 4000x3000 shot decodes to 1000x750, which is about 1.5 MB at 2 bytes per pixel
				// with RGB_565.
				options.inSampleSize = 6;

				Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0,
						data.length, options);
				// This releases the camera and clears previewing. The next onPhotoTake then
				// restarts the preview instead of capturing.
				stopCamera();
				getWindow().setFormat(PixelFormat.RGBA_8888);
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);

				Matrix matrix = new Matrix();

				// With 0 degrees the matrix is the identity, so createBitmap returns a bitmap with
				// the same width and height as the decoded one.
				matrix.postRotate(0);
				CameraActivity.this.bitmap = Bitmap.createBitmap(bitmap, 0, 0,
						bitmap.getWidth(), bitmap.getHeight(), matrix, true);

				System.gc();
				surfaceView.setDrawingCacheEnabled(true);
				surfaceView.buildDrawingCache();
				// Showing the capture as the background keeps it on screen after the preview
				// stops. The three button handlers reset the background to transparent before they
				// restart the camera.
				surfaceView.setBackgroundDrawable(new BitmapDrawable(
						CameraActivity.this.bitmap));
			} catch (Exception e) {
				// Any failure ends here as a toast, including a null decode result from unreadable
				// data, which fails at getWidth.
				Dialog.showShortToast(context, "erro: " + e.getMessage());
			}
		}
	};

	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Removes the title bar and makes the window full screen.
		this.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN,
				LayoutParams.FLAG_FULLSCREEN);

		// Initialize DroidUtil IoC container
		new IocBuilder().Build(this);

		getWindow().setFormat(PixelFormat.UNKNOWN);
		surfaceView = (SurfaceView) findViewById(R.id.surfaceview);
		surfaceHolder = surfaceView.getHolder();
		// Registers this activity for surfaceCreated, surfaceChanged and surfaceDestroyed, which
		// open and release the camera.
		surfaceHolder.addCallback(this);

		IntentFilter filter_on = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter_on.addAction(Intent.ACTION_SCREEN_OFF);

		// Makes the surface buffer a square whose side is the shorter screen edge. For example, a
		// 1080x1920 screen gives a 1080x1080 buffer.
		if (Display.getWidth(context) < Display.getHeight(context))
			surfaceView.getHolder().setFixedSize(Display.getWidth(context),
					Display.getWidth(context));
		else
			surfaceView.getHolder().setFixedSize(Display.getHeight(context),
					Display.getHeight(context));

	}

	/**
	 * Opens the default camera and configures it, then starts the preview. If Camera.open throws,
	 * camera keeps its earlier value and only a toast is shown.
	 */
	private void startCamera() {
		if (previewing)
			return;

		try {
			camera = Camera.open();
		} catch (RuntimeException e) {
			// e.g. the camera is in use by another app
			Dialog.showShortToast(context, "Erro ao abrir camera: " + e.getMessage());
		}

		if (camera != null) {
			try {
				camera.setPreviewDisplay(surfaceHolder);
				Camera.Parameters parameters = camera.getParameters();
				parameters.setPictureFormat(ImageFormat.JPEG);
				// A camera without auto flash refuses the whole parameter set.
				if (parameters.getSupportedFlashModes() != null && parameters.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_AUTO))
					parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
				parameters.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);
				parameters
						.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
				parameters.setExposureCompensation(0);
				parameters.setJpegQuality(100);
				parameters.setRotation(90); // portrait mode

				// On API 8 and later the preview is rotated with setDisplayOrientation. Older
				// versions get the legacy orientation and rotation keys.
				if (Integer.parseInt(Build.VERSION.SDK) >= 8)
					setDisplayOrientation(camera, parameters);
				else {
					if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
						parameters.set("orientation", "portrait");
						parameters.set("rotation", 90); // portrait mode
					}
					if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
						parameters.set("orientation", "landscape");
						parameters.set("rotation", 90);
					}
				}

				// The parameters must be applied before startPreview. previewing is set only when
				// both calls return.
				camera.setParameters(parameters);
				camera.startPreview();
				previewing = true;
			} catch (IOException e) {
				Log.e("CAMERA", e.getMessage(), e);
				// Not previewing, so stopCamera would keep it.
				camera.release();
				camera = null;
			}
		}
	}

	/**
	 * Restarting the camera recomputes the display orientation for the new screen rotation.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		stopCamera();
		startCamera();
	}

	/**
	 * Returns at once when there is no camera, so calling it again after surfaceDestroyed or
	 * finish does nothing.
	 */
	private void stopCamera() {
		if (camera == null)
			return;

		if (previewing) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
			previewing = false;
		}
	}

	/**
	 * Has two roles. When no preview is running, it clears the frozen still and restarts the
	 * camera. Otherwise it starts an asynchronous capture that ends in jpegCallback. In both cases
	 * the buttons switch to save and retake.
	 */
	public void onPhotoTake(View view) {

		if (!previewing) {
			surfaceView.setDrawingCacheEnabled(false);
			surfaceView.setBackgroundColor(Color.TRANSPARENT);
			getWindow().setFormat(PixelFormat.UNKNOWN);
			startCamera();
		} else
			camera.takePicture(shutterCallback, rawCallback, jpegCallback);

		btnPhotoSave.setVisibility(View.VISIBLE);
		btnPhotoTakeNew.setVisibility(View.VISIBLE);
		btnPhotoTake.setVisibility(View.GONE);
		btnPhotoClose.setVisibility(View.GONE);
	}

	/**
	 * Returns to live preview and restores the take and close buttons.
	 */
	public void onPhotoTakeNew(View view) {

		if (!previewing) {
			surfaceView.setDrawingCacheEnabled(false);
			surfaceView.setBackgroundColor(Color.TRANSPARENT);
			getWindow().setFormat(PixelFormat.UNKNOWN);
			startCamera();
		}

		btnPhotoSave.setVisibility(View.GONE);
		btnPhotoTakeNew.setVisibility(View.GONE);
		btnPhotoTake.setVisibility(View.VISIBLE);
		btnPhotoClose.setVisibility(View.VISIBLE);
	}

	/**
	 * Brings the preview back if a still is showing, then leaves through onBackPressed, whose
	 * finish call stops the camera.
	 */
	public void onPhotoClose(View view) {

		if (!previewing) {
			surfaceView.setDrawingCacheEnabled(false);
			surfaceView.setBackgroundColor(Color.TRANSPARENT);
			getWindow().setFormat(PixelFormat.UNKNOWN);
			startCamera();
		}

		onBackPressed();
	}

	public void onPhotoSave(View view) {

		// The bitmap is null if no capture has decoded yet.
		if (photoTakedListener != null)
			photoTakedListener.done(bitmap);

		onPhotoTakeNew(view);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		this.finish();
	}

	/**
	 * Stopping the camera after super.finish ensures it is released on every exit path that goes
	 * through finish.
	 */
	@Override
	public void finish() {
		super.finish();
		stopCamera();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

		// Restarts the preview only when the stopped flag is set and no preview is running. The
		// flag is then cleared so a later surface change does not reopen the camera.
		if (stopped && !previewing) {
			startCamera();
			stopped = false;
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		startCamera();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// surfaceCreated opens it again on return.
		stopCamera();
	}

	/**
	 * Maps the display rotation to a preview rotation in degrees. Tablets use (360 - r*90) % 360
	 * and phones use (90 - r*90 + 360) % 360. For example, ROTATION_90 gives 270 on a tablet and 0
	 * on a phone.
	 */
	@SuppressLint("NewApi")
	protected void setDisplayOrientation(android.hardware.Camera camera,
			Camera.Parameters parameters) {
		int rotation = getWindowManager().getDefaultDisplay().getRotation();
		int degrees = 0;
		if (DeviceInfo.isTablet(context))
			switch (rotation) {
			case Surface.ROTATION_0:
				degrees = 0;
				Log.d("CAMERA", "Surface.ROTATION_0");
				break;
			case Surface.ROTATION_90:
				degrees = 270;
				Log.d("CAMERA", "Surface.ROTATION_90");
				break;
			case Surface.ROTATION_180:
				degrees = 180;
				Log.d("CAMERA", "Surface.ROTATION_180");
				break;
			case Surface.ROTATION_270:
				degrees = 90;
				Log.d("CAMERA", "Surface.ROTATION_270");
				break;
			default:
				degrees = 0;
				Log.d("CAMERA", "Surface.ROTATION " + rotation);
				break;
			}
		else
			switch (rotation) {
			case Surface.ROTATION_0:
				degrees = 90;
				Log.d("CAMERA", "Surface.ROTATION_0");
				break;
			case Surface.ROTATION_90:
				degrees = 0;
				Log.d("CAMERA", "Surface.ROTATION_90");
				break;
			case Surface.ROTATION_180:
				degrees = 270;
				Log.d("CAMERA", "Surface.ROTATION_180");
				break;
			case Surface.ROTATION_270:
				degrees = 180;
				Log.d("CAMERA", "Surface.ROTATION_270");
				break;
			default:
				degrees = 0;
				Log.d("CAMERA", "Surface.ROTATION " + rotation);
				break;
			}

		camera.setDisplayOrientation(degrees);
	}

	/**
	 * The parameters are height first and width second. For example, a 400x300 bitmap with
	 * newHeight 150 and newWidth 200 scales by 0.5 on both axes. Passing false for filtering gives
	 * nearest-neighbour sampling.
	 */
	public Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {
		int width = bm.getWidth();
		int height = bm.getHeight();
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		// CREATE A MATRIX FOR THE MANIPULATION
		Matrix matrix = new Matrix();
		// RESIZE THE BIT MAP
		matrix.postScale(scaleWidth, scaleHeight);

		// "RECREATE" THE NEW BITMAP
		Bitmap resizedBitmap = Bitmap
				.createBitmap(bm, 0, 0, width, height, matrix, false);
		
		return resizedBitmap;
	}

}
