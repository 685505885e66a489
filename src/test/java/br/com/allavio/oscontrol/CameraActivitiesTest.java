/*
 * Robolectric tests that drive both camera screens from the screen that opens them, play the
 * system's part by handing each preview a surface, and check that the picture comes back to the
 * caller. Three shadows stand in for framework internals and share static state with the tests.
 * ShadowJpegImage gives every image one plane over the jpeg bytes. ShadowCameraDevice stores the
 * latest session's surfaces in outputs. ShadowCaptureSession checks each single capture against
 * outputs and appends it to requests. setUp has to run first, because it fills jpeg and grants the
 * camera permission.
 */
package br.com.allavio.oscontrol;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import br.com.allavio.oscontrol.loaders.ObraLoader;
import br.com.allavio.oscontrol.model.Obra;
import br.com.allavio.oscontrol.model.enums.ObraTipo;
import br.com.allavio.oscontrol.repositories.ObraRepository;
import br.com.allavio.veloster.tools.VelosterRepository;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import static br.com.allavio.oscontrol.StubSession.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Both camera screens: a capture is confirmed and handed back to the screen that asked for it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraActivitiesTest.ShadowJpegImage.class, CameraActivitiesTest.ShadowCameraDevice.class,
		CameraActivitiesTest.ShadowCaptureSession.class})
public class CameraActivitiesTest {

	/** The JPEG the camera writes into the reader; Robolectric's images have no planes. */
	static byte[] jpeg;

	// Replaces how the reader's images get their planes, so that an image posted to the reader
	// surface carries real JPEG data.
	@Implements(className = "android.media.ImageReader$SurfaceImage")
	public static class ShadowJpegImage extends ShadowImageReader.ShadowSurfaceImage {
		/**
		 * The image being built; SurfacePlane is an inner class of it, so this instance is passed
		 * as the first constructor argument.
		 */
		@RealObject Object image;

		/**
		 * Builds a one-element array of the framework's private SurfacePlane class by reflection.
		 * Its only plane wraps the current jpeg array, so code that reads plane 0's buffer gets
		 * the bitmap compressed in setUp. The two int arguments are passed as 0 unchanged.
		 */
		@Implementation
		protected Object nativeCreatePlanes(int numPlanes, int hardwareBufferFormat, long readerUsage) throws Exception {
			Class<?> plane = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
			Object planes = java.lang.reflect.Array.newInstance(plane, 1);
			// ByteBuffer.wrap reads the static jpeg when the plane is made, so jpeg must already
			// be set when an image is acquired.
			java.lang.reflect.Array.set(planes, 0, ReflectionHelpers.callConstructor(plane,
					ClassParameter.from(image.getClass(), image), ClassParameter.from(int.class, 0),
					ClassParameter.from(int.class, 0), ClassParameter.from(ByteBuffer.class, ByteBuffer.wrap(jpeg))));
			return planes;
		}
	}

	/** The surfaces of the last session, and the single requests sent to it. */
	static List<Surface> outputs;
	// ShadowCaptureSession.capture appends here in call order, so the last element is the most
	// recent single capture the screen sent.
	static List<CaptureRequest> requests = new ArrayList<>();

	/** A null handler means the calling thread's, as in the framework; Robolectric's shadow needs one. */
	@Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl")
	public static class ShadowCameraDevice extends ShadowCameraDeviceImpl {
		@Implementation
		@Override
		protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler) throws CameraAccessException {
			// Stored before delegating, so outputs always holds the surfaces of the newest
			// session; each reopen after resume replaces it.
			CameraActivitiesTest.outputs = outputs;
			super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(Looper.myLooper()));
		}
	}

	/** Robolectric's session shadow keeps no requests to stop; as the camera does, it refuses a surface the session lacks. */
	@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl")
	public static class ShadowCaptureSession extends ShadowCameraCaptureSessionImpl {
		@Implementation
		protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
			// For example, a still request aimed at the reader surface fails here if the session
			// was made with the preview surface only. That makes a screen that captures into an
			// unconfigured surface fail the test.
			if (!outputs.containsAll(request.getTargets())) throw new IllegalArgumentException("Surface not configured in the session");
			requests.add(request);
			return 0;
		}

		/**
		 * The screen can call these before or after a still; with nothing queued, stopping and
		 * aborting do nothing.
		 */
		@Implementation
		protected void stopRepeating() {
		}

		@Implementation
		protected void abortCaptures() {
		}
	}

	private StubSession session;

	@Before
	public void setUp() throws Exception {
		// Every test runs logged in as the admin user of the stub server.
		session = StubSession.start().login("admin", "admin");
		// Granted up front so neither camera screen stops to ask for permission.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A 64x48 bitmap compressed at quality 90 gives bytes that decode as a real JPEG, so the
		// photo view on the calling screen can show a drawable.
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		jpeg = out.toByteArray();
	}

	@After
	public void tearDown() {
		session.stop();
	}

	@Test
	public void camera2CaptureConfirmedReachesTheServiceOrderForm() throws Exception {
		// Registers a single back-facing camera with id "0", sensor orientation 90 and one 640x480
		// JPEG output size, so the screen has one camera and one size to choose.
		CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
		ShadowCameraCharacteristics characteristics = Shadow.extract(back);
		characteristics.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
		characteristics.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
		characteristics.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
				StreamConfigurationMapBuilder.newBuilder().addOutputSize(0x21 /* HAL's JPEG blob */, new Size(640, 480)).build());
		shadowOf((CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE)).addCamera("0", back);

		OrdemServicoActivity form = Robolectric.buildActivity(OrdemServicoActivity.class,
				new Intent().putExtra("OS_KEY", 0L).putExtra("OsTipo", "MANUTENCAO_HIDRAULICA")).setup().get();
		// The form starts the camera screen; the intent it sent is reused, so Camera2Activity gets
		// the same extras the form gave it.
		form.onPhotoTake(null);
		ActivityController<Camera2Activity> controller = Robolectric.buildActivity(Camera2Activity.class, shadowOf(form).getNextStartedActivity()).setup();
		Camera2Activity camera = controller.get();

		// the system hands the preview its surface
		TextureView preview = camera.findViewById(R.id.textureView);
		// The texture is set and the listener called by the test itself. The camera opens
		// asynchronously, so the test polls until the screen holds a session.
		SurfaceTexture texture = new SurfaceTexture(0);
		preview.setSurfaceTexture(texture);
		preview.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 640, 480);
		waitFor(() -> ReflectionHelpers.getField(camera, "cameraCaptureSession") != null);
		// the user leaves the screen twice: the camera is let go meanwhile and opened again on return
		for (int i = 0; i < 2; i++) {
			// Device and session are read before pausing. After the pause, the old device must be
			// closed, so asking it for a request throws IllegalStateException. After resume, a
			// session object different from the old one proves the camera was opened again.
			CameraDevice device = ReflectionHelpers.getField(camera, "cameraDevice");
			Object configured = ReflectionHelpers.getField(camera, "cameraCaptureSession");
			controller.pause();
			assertThrows(IllegalStateException.class, () -> device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW));
			controller.resume();
			waitFor(() -> ReflectionHelpers.getField(camera, "cameraCaptureSession") != configured);
		}

		// Kept so the wait below can tell the confirmation dialog apart from any earlier one.
		android.app.Dialog before = ShadowAlertDialog.getLatestDialog();
		camera.findViewById(R.id.btnPhotoTake).performClick();
		// the camera writes the still into the reader
		Surface still = ((ImageReader) ReflectionHelpers.getField(camera, "imageReader")).getSurface();
		// Posting an empty canvas makes an image available in the reader; its plane comes from
		// ShadowJpegImage, so the saved picture is the setUp JPEG.
		Canvas canvas = still.lockCanvas(null);
		still.unlockCanvasAndPost(canvas);

		waitFor(() -> ShadowAlertDialog.getLatestDialog() != before);
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The dialog's message is used as the assertion text, so a failure shows what the dialog
		// said.
		assertEquals(String.valueOf(shadowOf(confirm).getMessage()), "Confirmar foto?", shadowOf(confirm).getTitle().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the posted work that carries the confirmed picture back to the form before the
		// checks below.
		StubSession.idle();
		// the focus locked for the still is let go for the preview
		assertEquals(CaptureRequest.CONTROL_AF_TRIGGER_CANCEL, (int) requests.get(requests.size() - 1).get(CaptureRequest.CONTROL_AF_TRIGGER));

		assertNotNull(((ImageView) form.findViewById(R.id.imgViewPhoto)).getDrawable());
		// Exactly one file in the form's image folder, so the confirmed capture was saved once.
		assertEquals(1, OrdemServicoActivity.getImageDir(form).list().length);
		camera.findViewById(R.id.btnPhotoClose).performClick();
		assertTrue(camera.isFinishing());
	}

	@Test
	public void cameraCaptureSavedReachesTheWorkPhotoScreen() throws Exception {
		// Pulls the works from the stub server without a success dialog; the work with server id 1
		// supplies the ids the photo screen needs.
		StubSession.run(new ObraLoader(session.activity, ObraTipo.NORMAL).setShowSuccess(false));
		Obra obra = VelosterRepository.getDynamicFinder(ObraRepository.class, Obra.class).findByServerId(1L);
		ObraDiarioDiaFotoActivity photos = Robolectric.buildActivity(ObraDiarioDiaFotoActivity.class, new Intent()
				.putExtra("OBRA_KEY", obra.getId()).putExtra("OBRA_DIARIO_KEY", obra.getObraDiario().getId())
				.putExtra("ObraFotoTipo", "ABERTURA")).setup().get();
		photos.onPhotoTake(null);
		// Started from the intent the photo screen sent, as with the camera2 test.
		CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, shadowOf(photos).getNextStartedActivity()).setup().get();

		// the system creates the preview's surface
		SurfaceView preview = camera.findViewById(R.id.surfaceview);
		// The test calls the holder's callbacks itself to play the system creating and destroying
		// the surface.
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
		// the user switches away and back: the camera goes with the surface and previews on the new one
		Camera first = ReflectionHelpers.getField(camera, "camera");
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceDestroyed(holder);
		assertTrue(shadowOf(first).isReleased());
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
		// The field is read again here, because after the second surfaceCreated it holds a new
		// Camera that must be previewing.
		assertTrue(shadowOf((Camera) ReflectionHelpers.getField(camera, "camera")).isPreviewing());

		// Take, save, then close: the saved photo must already be on the photo screen when the
		// camera screen finishes.
		camera.findViewById(R.id.btnPhotoTake).performClick();
		camera.findViewById(R.id.btnPhotoSave).performClick();
		camera.findViewById(R.id.btnPhotoClose).performClick();
		assertTrue(camera.isFinishing());
		LinearLayout thumbnails = photos.findViewById(R.id.layoutPhotos);
		// One row in the photo list; its first child is the thumbnail image.
		assertEquals(1, thumbnails.getChildCount());
		assertNotNull(((ImageView) ((LinearLayout) thumbnails.getChildAt(0)).getChildAt(0)).getDrawable());
	}
}
