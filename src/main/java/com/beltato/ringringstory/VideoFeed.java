/*
 * Shows a live preview from the front-facing camera in a TextureView that resizes itself to cover
 * its parent while keeping the preview's aspect ratio. start creates a background handler thread,
 * then opens the camera at once if the surface is ready, or leaves that to the texture listener.
 * Opening chains through callbacks: onOpened lays out the view and builds a capture session, whose
 * onConfigured starts a repeating preview request. stop quits the thread and closes the camera,
 * and a null handler thread is how a late onOpened learns that stop has already run.
 */
package com.beltato.ringringstory;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import java.util.Arrays;

public class VideoFeed extends TextureView {


    public VideoFeed(Context context) {
        super(context);
    }
    /**
     * Camera state shared by the callbacks below; cameraDevice is null until the camera opens and
     * after it is closed.
     */
    CameraDevice cameraDevice;
    String cameraId;
    CaptureRequest.Builder captureRequestBuilder;
    Size imageDimension;
    CameraCaptureSession cameraCaptureSessions;
    public VideoFeed(Context context, AttributeSet attrs) {
        super(context, attrs);

    }
    HandlerThread mHandlerThread;
    Handler mBackgroundHandler;

    /**
     * Meant to pair with stop; each call creates a fresh handler thread.
     */
    public void start() {
        Log.d("CAM","Start");

        startThread();
        if (isAvailable()) {
            openCamera();
        } else {
            setSurfaceTextureListener(textureListener);
        }

    }

    /**
     * The thread is cleared before the camera closes, so an open still in progress sees the null
     * thread in onOpened and closes the camera itself.
     */
    public void stop() {
        Log.d("CAM","Stop");
        stopThread();
        closeCamera();
    }


    private TextureView.SurfaceTextureListener textureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            //open your camera here
                Log.d("CAM","Available");
            openCamera();
        }
        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        }
        // Returning false leaves releasing the SurfaceTexture to its owner, per the TextureView
        // contract.
        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            return false;
        }
        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    };







    /**
     * openCamera passes a null handler, so these callbacks run on the looper of the thread that
     * called it.
     */
    private CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(@NonNull CameraDevice camera) {
            Log.d("CAM","On opened");
            if (mHandlerThread == null) { // stopped while the camera was opening
                camera.close();
                return;
            }
            cameraDevice = camera;
            updateLayout();
            createCameraPreview();
        }
        @Override
        public void onDisconnected(@NonNull CameraDevice camera) {
            Log.d("CAM","On disconnected");
            camera.close();
        }
        @Override
        public void onError(@NonNull CameraDevice camera, int error) {
            Log.d("CAM","On error "+error);
            camera.close();
            cameraDevice = null;
        }
    };

    /**
     * Picks the portrait or landscape form of the preview size to match the parent, then scales so
     * both sides cover the parent, letting the overflow spill past its edges. Parent 1000x2000
     * with a 640x480 preview gives fw 480 and fh 640; 1000*640 is not above 480*2000, so height
     * becomes 2000 and width 2000*480/640 = 1500. Layout params must be MarginLayoutParams; a view
     * with no parent is left as is.
     */
    private void updateLayout() {

        if (getParent()==null) return;
        int vw = ((ViewGroup) getParent()).getWidth(), vh = ((ViewGroup) getParent()).getHeight();
        int fw, fh;
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getLayoutParams();
        if (vw<vh) {
            fw = Math.min(imageDimension.getWidth(),imageDimension.getHeight());
            fh = Math.max(imageDimension.getWidth(),imageDimension.getHeight());
        } else {
            fw = Math.max(imageDimension.getWidth(),imageDimension.getHeight());
            fh = Math.min(imageDimension.getWidth(),imageDimension.getHeight());
        }

        if (vw * fh > fw * vh) {
            params.width = vw;
            params.height = vw * fh / fw;
        } else {
            params.height = vh;
            params.width = vh * fw / fh;
        }
        setLayoutParams(params);
    }

    /**
     * Walks every camera, overwriting imageDimension with each one's first SurfaceTexture output
     * size, and stops at the first front-facing one, so the size then belongs to that camera. With
     * no front camera, cameraId keeps its earlier value, null on first use, and the resulting
     * failure is only printed, as is a missing camera permission.
     */
    void openCamera()
    {
        Log.d("CAM","Open camera");
        try {
            CameraManager manager = (CameraManager) getContext().getSystemService(Context.CAMERA_SERVICE);

            for (String id : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
                imageDimension = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP).getOutputSizes(SurfaceTexture.class)[0];
                Log.d("Camera","Has Dimension = "+imageDimension.getWidth()+" x "+imageDimension.getHeight());
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if(facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
                    // Front facing camera found
                    cameraId = id;
                    break;
                }

            }

            manager.openCamera(cameraId, stateCallback, null);


        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void startThread() {
        Log.d("CAM","Start thread");
        mHandlerThread = new HandlerThread("camera");
        mHandlerThread.start();
        mBackgroundHandler = new Handler(mHandlerThread.getLooper());
    }
    /**
     * quitSafely lets already queued messages finish, and join waits for the thread to end before
     * the fields are cleared.
     */
    private void stopThread() {
        Log.d("CAM","Stop thread");
        try {
            mHandlerThread.quitSafely();
            mHandlerThread.join();
            mHandlerThread = null;
            mBackgroundHandler = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sizes the texture buffers to the chosen output size so frames match the ratio updateLayout
     * used, and builds the session around that single preview surface.
     */
    void createCameraPreview() {
        Log.d("CAM","CreatePreview");
        try {
            SurfaceTexture texture = getSurfaceTexture();
            texture.setDefaultBufferSize(imageDimension.getWidth(), imageDimension.getHeight());
            Surface surface = new Surface(texture);
            captureRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            captureRequestBuilder.addTarget(surface);
            cameraDevice.createCaptureSession(Arrays.asList(surface), new CameraCaptureSession.StateCallback(){
                @Override
                public void onConfigured(@NonNull CameraCaptureSession cameraCaptureSession) {
                    //The camera is already closed
                    if (null == cameraDevice) {
                        return;
                    }
                    cameraCaptureSessions = cameraCaptureSession;
                    updatePreview();
                }
                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession cameraCaptureSession) {

                }
            }, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * CONTROL_MODE_AUTO lets the device run its automatic exposure, focus and white balance; the
     * repeating request keeps frames flowing until closeCamera calls stopRepeating.
     */
    void updatePreview() {
        Log.d("CAM","Update preview");
        if (null == cameraDevice) {
            Log.e("Camera", "updatePreview error, return");
        }
        captureRequestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
        try {
            cameraCaptureSessions.setRepeatingRequest(captureRequestBuilder.build(), null, mBackgroundHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the repeating request before closing the device; any error along the way is only
     * printed.
     */
    void closeCamera() {
        try {
            if (cameraCaptureSessions != null) {
                cameraCaptureSessions.stopRepeating();
            }
            if (null != cameraDevice) {
                cameraDevice.close();
                cameraDevice = null;
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }
}
