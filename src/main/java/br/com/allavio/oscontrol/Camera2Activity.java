/*
 * Runs a full-screen back-camera screen on camera2. It shows a square live preview, takes a JPEG
 * still on a button press, and shows a downscaled bitmap for confirmation. A confirmed bitmap goes
 * to a static listener. onCreate starts the background thread and asks for permission. Each resume
 * calls startCapture; setupCamera picks the camera, sizes and ImageReader, and connectCamera opens
 * the device. cameraStateCallback then builds the preview session, and captureStateCallback starts
 * the repeating preview. onPhotoTake stops the preview and sends one still to the ImageReader,
 * whose listener decodes it and opens PhotoConfirmer. Both dialog outcomes call takeNewPhoto,
 * which restarts the preview with the stored request. shouldProceedWithOnResume records whether
 * the camera was opened since the last pause.
 */
package br.com.allavio.oscontrol;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;
import android.util.Log;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import br.com.allavio.api.droidutil.dialog.Dialog;
import br.com.allavio.api.droidutil.ioc.ContentView;
import br.com.allavio.api.droidutil.ioc.Inject;
import br.com.allavio.api.droidutil.ioc.InjectView;
import br.com.allavio.api.droidutil.ioc.IocBuilder;
import br.com.allavio.api.droidutil.tools.DeviceInfo;
import br.com.allavio.api.droidutil.tools.Display;
import br.com.allavio.oscontrol.util.PhotoConfirmer;

import java.nio.ByteBuffer;
import java.util.Arrays;

@ContentView(R.layout.camera2_activity)
public class Camera2Activity extends AppCompatActivity {

    /**
     * Static, so it must be set before this activity starts and it outlives any one instance. When
     * it is null, confirming a photo only restarts the preview.
     */
    private static PhotoTaken photoTakenListener;
    public static void setPhotoTakenListener(PhotoTaken photoTakenListener) {
        Camera2Activity.photoTakenListener = photoTakenListener;
    }

    /**
     * Receives the bitmap the user confirmed in PhotoConfirmer.
     */
    public interface PhotoTaken {
        void done(Bitmap bitmap);
    }
    @Inject
    private Context context;

    @InjectView(R.id.imgPreview)
    private ImageView imgPreview;

    @InjectView(R.id.btnPhotoTake)
    private Button btnPhotoTake;

    @InjectView(R.id.btnPhotoClose)
    private Button btnPhotoClose;

    @InjectView(R.id.textureView)
    private TextureView textureView;

    @InjectView(R.id.textureViewWap)
    private LinearLayout textureViewWap;

    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult does not compare it
     * and rechecks the permission instead.
     */
    private static final int CAMERA_REQUEST_RESULT = 1;
    private static final String PERMISSION_CAMERA = Manifest.permission.CAMERA;
    /**
     * JPEG target for stills. setupCamera recreates it at the chosen size with room for one image,
     * so each image must be closed before the next capture can land.
     */
    private ImageReader imageReader;
    private Bitmap bitmap;

    /**
     * True at start and after each pause; connectCamera clears it once openCamera is called, so
     * startCapture does not open the camera a second time before the next pause.
     */
    private boolean shouldProceedWithOnResume = true;

    private CameraManager cameraManager;
    private CameraDevice cameraDevice;
    private String cameraId;
    private CameraCharacteristics cameraCharacteristics;
    private Size previewSize;
    /**
     * Preview builder that targets only the preview surface; takeNewPhoto reuses it to send the
     * focus cancel request.
     */
    private CaptureRequest.Builder captureRequestBuilder;
    private CameraCaptureSession cameraCaptureSession;
    /**
     * Preview request built once per session in onConfigured; takeNewPhoto restarts the repeating
     * preview with it.
     */
    private CaptureRequest captureRequest;

    // This is used to not collide camera functions in a separated thread to the main thread
    private Handler backgroundHandler;
    private HandlerThread backgroundHandlerThread;
    /**
     * Filled by createSurfaceTextureListener; onRequestPermissionsResult calls it directly to open
     * the camera once permission arrives.
     */
    private TextureView.SurfaceTextureListener surfaceTextureListener;
    /**
     * Maps display rotation to the JPEG_ORIENTATION degrees used in onPhotoTake; for example,
     * ROTATION_0 requests 90 and ROTATION_90 requests 0.
     */
    private static final SparseIntArray ORIENTATION = new SparseIntArray();

    static {
        ORIENTATION.append(Surface.ROTATION_0, 90);
        ORIENTATION.append(Surface.ROTATION_90, 0);
        ORIENTATION.append(Surface.ROTATION_180, 270);
        ORIENTATION.append(Surface.ROTATION_270, 180);
    }

    /**
     * Runs on the background thread because connectCamera passes backgroundHandler to openCamera.
     */
    private CameraDevice.StateCallback cameraStateCallback = new CameraDevice.StateCallback() {

        @Override
        public void onOpened(CameraDevice camera) {
            cameraDevice = camera;
            SurfaceTexture surfaceTexture = textureView.getSurfaceTexture();
            // Sizes the preview buffer to the JPEG size setupCamera chose, so the preview has the
            // same aspect as the still.
            surfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            Surface previewSurface = new Surface(surfaceTexture);
            try {
                captureRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                captureRequestBuilder.addTarget(previewSurface);

                captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);

                // Both surfaces are declared in the session because a capture request may only
                // target configured surfaces. The null handler delivers session callbacks on this
                // thread's looper, which is the background thread.
                cameraDevice.createCaptureSession(Arrays.asList(previewSurface, imageReader.getSurface()), captureStateCallback, null);
            } catch (CameraAccessException e) {
                Dialog.showShortToast(Camera2Activity.this, "Erro ao abrir camera");
            }
        }

        @Override
        public void onDisconnected(CameraDevice cameraDevice) {
            Log.i("Camera2", "camera disconnected");
            cameraDevice.close();
        }

        @Override
        public void onClosed(CameraDevice camera) {
            Log.i("Camera2", "camera closed");
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            String errorMessage;
            switch (error) {
                // Each known error code becomes a readable message; the camera is closed first
                // because the device cannot be used after an error.
                case ERROR_CAMERA_IN_USE: errorMessage = "Camera in use"; break;
                case ERROR_MAX_CAMERAS_IN_USE: errorMessage = "Maximum cameras in use"; break;
                case ERROR_CAMERA_DISABLED: errorMessage = "Device policy"; break;
                case ERROR_CAMERA_DEVICE: errorMessage = "Fatal (device)"; break;
                case ERROR_CAMERA_SERVICE: errorMessage = "Fatal (service)"; break;
                default: errorMessage = "Unknown";
            }

            camera.close();
            Dialog.showShortToast(Camera2Activity.this, "Error when trying to connect camera: " + errorMessage);
        }
    };

    private CameraCaptureSession.StateCallback captureStateCallback = new CameraCaptureSession.StateCallback() {

        @Override
        public void onConfigured(CameraCaptureSession captureSession) {
            // Stores the session so onPhotoTake and takeNewPhoto can stop and restart it, then
            // builds captureRequest before any photo can be taken.
            cameraCaptureSession = captureSession;
            Log.i("CAMERA2","onConfigured");

            try {
                captureRequest = captureRequestBuilder.build();
                cameraCaptureSession.setRepeatingRequest(captureRequest, null, backgroundHandler);
            } catch (CameraAccessException e) {
                Dialog.showShortToast(Camera2Activity.this, "Erro ao acessar camera: "+ e.getMessage());
            }
        }


        @Override
        public void onConfigureFailed(CameraCaptureSession session) {

        }
    };

    /**
     * Passed with the still capture but does nothing; the picture itself arrives through
     * onImageAvailableListener.
     */
    private CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {

        @Override
        public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
        }

        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
        }
    };

    private ImageReader.OnImageAvailableListener onImageAvailableListener = new ImageReader.OnImageAvailableListener() {

        @Override
        public void onImageAvailable(ImageReader imageReader) {
            // Runs on the background thread. The image is closed right after decoding to free the
            // reader's single slot for the next still.
            Image image = imageReader.acquireLatestImage();

            bitmap = getPreviewImage(image);
            image.close();

            // Cancel and confirm both restart the frozen preview through takeNewPhoto; only
            // confirm hands the bitmap to the static listener.
            new PhotoConfirmer(Camera2Activity.this, bitmap, new PhotoConfirmer.PhotoDialogCallback() {
                    @Override
                    public void cancel() {
                        takeNewPhoto();
                    }

                    @Override
                    public void confirm(Bitmap bitmap) {
                        if (photoTakenListener != null) photoTakenListener.done(bitmap);
                        takeNewPhoto();
                    }
                })
            .showDialog();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Fills the @Inject and @InjectView fields, so context and the views are used only after
        // this call.
        new IocBuilder().Build(this);
        this.getWindow().setFormat(PixelFormat.UNKNOWN);

        IntentFilter screenStateFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);

        // The request is asynchronous; the camera opens later from onRequestPermissionsResult or
        // from the texture listener.
        if(!wasCameraPermissionGiven())
            this.requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST_RESULT);

        // Started before any camera call so that backgroundHandler is set when setupCamera and
        // connectCamera use it.
        startBackgroundThread();
        cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);

        // Set photo wap size
        ViewGroup.LayoutParams textureViewWapParams = textureViewWap.getLayoutParams();
        // Makes the preview wrapper a square whose side is the smaller display dimension; for
        // example, a 1080x1920 display gives 1080x1080.
        textureViewWapParams.width = getPhotoSize();
        textureViewWapParams.height = getPhotoSize();
        textureViewWap.setLayoutParams(textureViewWapParams);
    }

    /**
     * Called from both finish and onDestroy. It stops the background thread before closing the
     * device, and any failure, such as an interrupted join, only shows a toast.
     */
    private void stopCamera() {
        try {
            stopBackgroundThread();
            if (cameraDevice != null) cameraDevice.close();
        }
        catch (Exception e) {
            Dialog.showShortToast(this, "erro ao parar thread: " +  e.getMessage());
        }
    }

    /**
     * Click handler bound from the layout. Stopping and aborting the repeating preview leaves the
     * session free for the single still. The preview stays frozen until takeNewPhoto runs from the
     * dialog.
     */
    public void onPhotoTake(View view) {
        try {
            cameraCaptureSession.stopRepeating();
            cameraCaptureSession.abortCaptures();

            // A builder of its own, so takeNewPhoto still has the preview's builder.
            CaptureRequest.Builder captureRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            captureRequestBuilder.addTarget(imageReader.getSurface());

            int rotation = getWindowManager().getDefaultDisplay().getRotation();
            int sensorDeg = cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);

            captureRequestBuilder.set(CaptureRequest.JPEG_ORIENTATION, ORIENTATION.get(rotation)); // tira foto de acordo com a rotacao

            // Starts an autofocus trigger for this still; takeNewPhoto sends the matching cancel.
            captureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
            cameraCaptureSession.capture(captureRequestBuilder.build(), captureCallback, null);

        } catch (Exception e) {
            Dialog.show(this, "Ocorreu um erro ao capturar imagem: " + e.getMessage());
        }
    }

    /**
     * Sends one request carrying the cancel trigger, then resumes the repeating preview. The
     * stored captureRequest was built before the trigger was set, so later preview frames do not
     * repeat the cancel.
     */
    public void takeNewPhoto() {
        try {
            // The still's start trigger locked the focus; one cancel request unlocks it.
            captureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
            cameraCaptureSession.capture(captureRequestBuilder.build(), null, backgroundHandler);
            cameraCaptureSession.setRepeatingRequest(captureRequest, null, backgroundHandler);
        } catch (Exception e) {
            Dialog.showShortToast(this, "error on restart capture: " + e.getMessage());
        }
    }

    //region Controls
    public void onPhotoClose (View view) {
        onBackPressed();
    }

    //region Activity
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        stopCamera();
    }
    //endregion

    //endregion

    protected void setDisplayOrientation(Camera camera, Camera.Parameters parameters) {
        // Logs the current rotation by name, or by number if it is none of the four constants; the
        // tablet and phone branches log the same text.
        int rotation = getWindowManager().getDefaultDisplay().getRotation();

        if (DeviceInfo.isTablet(context))
            switch (rotation) {
                case Surface.ROTATION_0: Log.d("CAMERA", "Surface.ROTATION_0"); break;
                case Surface.ROTATION_90: Log.d("CAMERA", "Surface.ROTATION_90"); break;
                case Surface.ROTATION_180: Log.d("CAMERA", "Surface.ROTATION_180"); break;
                case Surface.ROTATION_270: Log.d("CAMERA", "Surface.ROTATION_270"); break;
                default: Log.d("CAMERA", "Surface.ROTATION " + rotation);
            }
        else
            switch (rotation) {
                case Surface.ROTATION_0: Log.d("CAMERA", "Surface.ROTATION_0"); break;
                case Surface.ROTATION_90: Log.d("CAMERA", "Surface.ROTATION_90"); break;
                case Surface.ROTATION_180: Log.d("CAMERA", "Surface.ROTATION_180"); break;
                case Surface.ROTATION_270: Log.d("CAMERA", "Surface.ROTATION_270"); break;
                default: Log.d("CAMERA", "Surface.ROTATION " + rotation);
            }
    }

    /**
     * Returns the size with the largest pixel area, or null for an empty array; on equal areas the
     * first one is kept. For example, 4000x3000 (12,000,000) wins over 3840x2160 (8,294,400).
     */
    private Size getMaxOrNull(Size[] sizes) {
        Size maxSize = null;
        for (Size size : sizes) {
            if (maxSize == null) maxSize = size;
            if ((maxSize.getHeight() * maxSize.getWidth()) < (size.getHeight() * size.getWidth())) maxSize = size;
        }

        return maxSize;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume reopens the camera through startCapture, because onPause closed it.
        startCapture();
    }

    /**
     * The camera is let go while the screen is away, and opened again on resume. The background
     * thread, started in onCreate, stays until the activity ends.
     */
    @Override
    public void onPause() {
        // Closing the device here and resetting the flag lets the next resume open it again.
        if (cameraDevice != null) cameraDevice.close();
        shouldProceedWithOnResume = true;
        super.onPause();
    }

    @Override
    public void onDestroy() {
        stopCamera();
        super.onDestroy();
    }

    /**
     * Opens the camera when the texture is already available and the camera was not opened since
     * the last pause (a granted permission opens it before the resume).
     */
    public void startCapture() {
        // When the texture is not ready yet, the listener opens the camera once it becomes
        // available. When the texture is available but the flag is false, nothing happens.
        if (textureView.isAvailable() && shouldProceedWithOnResume) {
            setupCamera();
            connectCamera();
        } else if (!textureView.isAvailable()) {
            // create TextureView listener
            textureView.setSurfaceTextureListener(createSurfaceTextureListener());
        }
    }

    private void setupCamera() {
        try {
            // Keeps the first camera that is not front-facing. cameraCharacteristics stays holding
            // that camera's data, and onPhotoTake reads the sensor orientation from it.
            for (String cameraId : cameraManager.getCameraIdList()) {
                // check if it is the back or the front camera
                cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId);
                if (cameraCharacteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT)
                    continue;

                StreamConfigurationMap map = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (map != null) {
                    // The largest JPEG size is used both for the preview buffer and for the
                    // ImageReader, so preview and still share one resolution.
                    previewSize = this.getMaxOrNull(
                            cameraCharacteristics
                                    .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                                    .getOutputSizes(ImageFormat.JPEG));

                    // setupCamera runs on every reopen, so the previous reader is closed before a
                    // new one replaces it.
                    if (imageReader != null) imageReader.close();
                    imageReader = ImageReader.newInstance(previewSize.getWidth(), previewSize.getHeight(), ImageFormat.JPEG, 1);
                    // Image callbacks are posted to the background thread, so onImageAvailable
                    // runs off the main thread.
                    imageReader.setOnImageAvailableListener(onImageAvailableListener, backgroundHandler);
                }

                this.cameraId = cameraId;

                break;
            }
        } catch (Exception e) {
            Dialog.showShortToast(this, "Erro em camera setup: " + e.getMessage());
        }
    }

    private boolean wasCameraPermissionGiven() {
        return ContextCompat.checkSelfPermission(this, PERMISSION_CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (ContextCompat.checkSelfPermission(this, PERMISSION_CAMERA) == PackageManager.PERMISSION_GRANTED)
            surfaceTextureListener.onSurfaceTextureAvailable(textureView.getSurfaceTexture(), textureView.getWidth(), textureView.getHeight());
        else {
            Dialog.showShortToast(this, "Camera permission is needed to run this application");
            // App settings open once the system no longer asks (the user denied for good).
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                // open the app settings so the user can allow to use the camera
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", this.getPackageName(), null);
                intent.setData(uri);
                this.startActivity(intent);
            }
        }
    }

    private void connectCamera() {
        try {
            Log.i("CAMERA2","connectCamera");
            // Opening is asynchronous; the flag is cleared as soon as the call is accepted, before
            // onOpened runs.
            cameraManager.openCamera(cameraId, cameraStateCallback, backgroundHandler);
            shouldProceedWithOnResume = false;
        } catch (CameraAccessException e) {
            Dialog.showShortToast(this, "Erro ao abrir camera: " + e.getMessage());
        }
    }

    private void startBackgroundThread() {
        // The camera device, session and image reader callbacks are posted to this thread's looper
        // through backgroundHandler.
        backgroundHandlerThread = new HandlerThread("CameraVideoThread");
        backgroundHandlerThread.start();
        backgroundHandler = new Handler(backgroundHandlerThread.getLooper());
    }

    private void stopBackgroundThread() throws InterruptedException {
        // quitSafely lets already queued messages finish, and join waits for the thread to end; an
        // InterruptedException reaches stopCamera's catch.
        backgroundHandlerThread.quitSafely();
        backgroundHandlerThread.join();
    }

    private TextureView.SurfaceTextureListener createSurfaceTextureListener() {
        // Kept in surfaceTextureListener so onRequestPermissionsResult can call it. The camera
        // opens only if permission is already granted. Returning true from
        // onSurfaceTextureDestroyed lets the TextureView release the surface itself.
        return surfaceTextureListener = new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                Log.i("CAMERA2","onSurfaceTextureAvailable");
                if (wasCameraPermissionGiven()) {
                    setupCamera();
                    connectCamera();
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }
        };
    }

    private Bitmap getPreviewImage(Image image) {
        // Plane 0 of a JPEG image holds the compressed file, which is copied whole into a byte
        // array for BitmapFactory.
        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
        byte[] bytes = new byte[buffer.capacity()];
        buffer.get(bytes);

        Matrix rotationMatrix = new Matrix();
        rotationMatrix.postRotate(0);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inJustDecodeBounds = false;
        // BitmapFactory rounds a sample size down to a power of two, so 6 acts as 4; for example,
        // a 4000x3000 still decodes to 1000x750 in RGB_565, at two bytes per pixel.
        options.inSampleSize = 6;

        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        // A landscape decode is turned a quarter turn, so the returned bitmap is always portrait
        // or square; for example, 1000x750 becomes 750x1000.
        if (bitmap.getWidth() > bitmap.getHeight())
            rotationMatrix.postRotate(90);

        this.bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), rotationMatrix, true);
        return this.bitmap;
    }

    /**
     * Smaller of the display width and height, used as the side of the square preview wrapper.
     */
    int getPhotoSize() {
        return (Display.getWidth(context) < Display.getHeight(context) ?
                Display.getWidth(context) :
                Display.getHeight(context));
    }
}
