/*
 * Opens a Camera2 device, shows its preview on a TextureView and passes every YUV frame to a
 * Camera2Listener. start() creates a background HandlerThread and calls openCamera. openCamera
 * picks the camera id and output size and creates the ImageReader before it asks for the device.
 * Once the device is open, the preview session is built on the TextureView's thread as soon as its
 * surface exists. Device, session, repeating-request and image callbacks all run on the background
 * handler. start, stop, release and createPreviewSession lock on the helper, as do the blocks that
 * store the device and the session. A non-null mImageReader marks an open in progress, which lets
 * a late onOpened notice that stop() ran in between.
 */
package com.pririvia.luping.tools.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Camera2 预览：打开指定摄像头（不存在时用第一个），预览到 TextureView，YUV 帧经 ImageReader 交给监听者
 */
public class Camera2Helper {
    private final Camera2Listener camera2Listener;
    private final String specificCameraId;
    private final Context context;
    private final TextureView textureView;
    /**
     * Explicit preview size. When it is null, previewViewSize is the target instead. Only its
     * longer and shorter sides matter, not which one is x.
     */
    private final Point previewSize;
    private final Point previewViewSize;
    /**
     * Display rotation counted in quarter turns; getDisplayOrientation multiplies it by 90.
     */
    private final int rotation;

    /**
     * Created by the first start() and kept across stop(). Only release() quits it and clears it
     * together with its handler.
     */
    private HandlerThread mBackgroundThread;
    private Handler mBackgroundHandler;
    private CameraDevice mCameraDevice;
    private CameraCaptureSession mCaptureSession;
    /**
     * Set in openCamera before the device is requested and cleared in stop(). start() reads a
     * non-null value as an open already under way.
     */
    private ImageReader mImageReader;
    private Surface mPreviewSurface;
    /**
     * Chosen camera output size, shared by the ImageReader, the preview buffer and every onPreview
     * call.
     */
    private Size mPreviewSize;
    private String mCameraId;

    private Camera2Helper(Builder builder) {
        camera2Listener = builder.cameraListener;
        specificCameraId = builder.specificCameraId;
        context = builder.context;
        textureView = builder.previewDisplayView;
        previewSize = builder.previewSize;
        previewViewSize = builder.previewViewSize;
        rotation = builder.rotation;
    }

    /**
     * Does nothing while a device is open or being opened. Failures thrown by openCamera, such as
     * having no camera or an access error, go to onCameraError instead of the caller.
     */
    public synchronized void start() {
        // 已打开或正在打开；stop() 之后可再次 start()，沿用后台线程
        if (mCameraDevice != null || mImageReader != null) {
            return;
        }
        // After release() the thread is gone, so a later start() builds a fresh one here.
        if (mBackgroundThread == null) {
            mBackgroundThread = new HandlerThread("CameraBackground");
            mBackgroundThread.start();
            mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
        }
        try {
            openCamera();
        } catch (Exception e) {
            camera2Listener.onCameraError(e);
        }
    }

    /**
     * Closes the session, then the device, then the reader and the preview surface, nulling each
     * so a repeated call does nothing. onCameraClosed fires only if a device had really been
     * opened. Stopping during an open clears mImageReader, so the pending onOpened closes the
     * camera itself.
     */
    public synchronized void stop() {
        if (mCaptureSession != null) {
            mCaptureSession.close();
            mCaptureSession = null;
        }
        if (mCameraDevice != null) {
            mCameraDevice.close();
            mCameraDevice = null;
            camera2Listener.onCameraClosed();
        }
        if (mImageReader != null) {
            mImageReader.close();
            mImageReader = null;
        }
        if (mPreviewSurface != null) {
            mPreviewSurface.release();
            mPreviewSurface = null;
        }
    }

    /**
     * Stops the camera first, then lets the background thread finish its queued messages and quit.
     */
    public synchronized void release() {
        stop();
        if (mBackgroundThread != null) {
            mBackgroundThread.quitSafely();
            mBackgroundThread = null;
            mBackgroundHandler = null;
        }
    }

    /**
     * Runs under start()'s lock. An absent or null specificCameraId falls back to the first listed
     * id: with ids "0" and "1" and a requested "5", camera "0" opens. A missing sensor orientation
     * counts as 0 and a missing facing counts as not mirrored. The reader holds at most two images
     * at a time.
     */
    @SuppressLint("MissingPermission")
    private void openCamera() throws CameraAccessException {
        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        String[] ids = cameraManager.getCameraIdList();
        if (ids.length == 0) {
            throw new IllegalStateException("no camera on this device");
        }
        mCameraId = Arrays.asList(ids).contains(specificCameraId) ? specificCameraId : ids[0];
        CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(mCameraId);
        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        // At least one of previewSize and previewViewSize must be set, since getBestSupportedSize
        // reads the target's x and y.
        Point wanted = previewSize != null ? previewSize : previewViewSize;
        // With no configuration map, getBestSupportedSize returns the target itself in landscape
        // order.
        mPreviewSize = getBestSupportedSize(map == null ? null : map.getOutputSizes(SurfaceTexture.class), wanted);
        Integer sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
        final boolean isMirror = facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT;
        final int displayOrientation = getDisplayOrientation(sensorOrientation == null ? 0 : sensorOrientation, isMirror);

        mImageReader = ImageReader.newInstance(mPreviewSize.getWidth(), mPreviewSize.getHeight(), ImageFormat.YUV_420_888, 2);
        mImageReader.setOnImageAvailableListener(this::onImageAvailable, mBackgroundHandler);
        // Captured so the open callback can tell whether this open is still the current one.
        final ImageReader reader = mImageReader;
        // A disconnect or error tears everything down through stop(), and only an error is also
        // reported to the listener.
        cameraManager.openCamera(mCameraId, new CameraDevice.StateCallback() {
            @Override
            public void onOpened(CameraDevice camera) {
                synchronized (Camera2Helper.this) {
                    // 打开期间已被 stop()：关闭摄像头，不再预览
                    if (mImageReader != reader) {
                        camera.close();
                        return;
                    }
                    mCameraDevice = camera;
                }
                // Called after leaving the lock, on the background thread, with the size and
                // orientation worked out in openCamera.
                camera2Listener.onCameraOpened(camera, mCameraId, mPreviewSize, displayOrientation, isMirror);
                // TextureView 在它自己的线程上变为可用，在那里查看
                textureView.post(Camera2Helper.this::previewWhenAvailable);
            }

            @Override
            public void onDisconnected(CameraDevice camera) {
                stop();
            }

            @Override
            public void onError(CameraDevice camera, int error) {
                stop();
                camera2Listener.onCameraError(new IllegalStateException("camera error " + error));
            }
        }, mBackgroundHandler);
    }

    /**
     * Runs on the TextureView's thread. If the surface already exists, the session is built at
     * once; otherwise the installed listener builds it when the surface appears. Returning true
     * from onSurfaceTextureDestroyed lets the view release the SurfaceTexture.
     */
    private void previewWhenAvailable() {
        if (textureView.isAvailable()) {
            createPreviewSession();
        } else {
            textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    createPreviewSession();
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
            });
        }
    }

    /**
     * Returns early when stop() has already cleared the device. It sizes the SurfaceTexture buffer
     * to mPreviewSize so that the preview and ImageReader streams match. It then requests a
     * session with both surfaces, and the repeating preview request feeds each frame to both
     * targets.
     */
    private synchronized void createPreviewSession() {
        if (mCameraDevice == null) {
            return;
        }
        try {
            SurfaceTexture texture = textureView.getSurfaceTexture();
            texture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
            mPreviewSurface = new Surface(texture);
            final CaptureRequest.Builder request = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            request.addTarget(mPreviewSurface);
            request.addTarget(mImageReader.getSurface());
            mCameraDevice.createCaptureSession(Arrays.asList(mPreviewSurface, mImageReader.getSurface()),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession session) {
                            // The device may have been closed while the session was being
                            // configured, so the session is kept and started only if mCameraDevice
                            // is still set.
                            synchronized (Camera2Helper.this) {
                                if (mCameraDevice == null) {
                                    return;
                                }
                                mCaptureSession = session;
                                try {
                                    session.setRepeatingRequest(request.build(), null, mBackgroundHandler);
                                } catch (Exception e) {
                                    camera2Listener.onCameraError(e);
                                }
                            }
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession session) {
                            camera2Listener.onCameraError(new IllegalStateException("preview session configure failed"));
                        }
                    }, mBackgroundHandler);
        } catch (Exception e) {
            camera2Listener.onCameraError(e);
        }
    }

    /**
     * Runs on the background handler. acquireNextImage returns null when no image is queued. The
     * Y, U and V planes are copied into new arrays and sent with their row strides, because a row
     * can be wider than the image width. The image is closed afterwards so that the two-slot
     * reader can deliver further frames.
     */
    private void onImageAvailable(ImageReader reader) {
        Image image = reader.acquireNextImage();
        if (image == null) {
            return;
        }
        Image.Plane[] planes = image.getPlanes();
        camera2Listener.onPreview(toBytes(planes[0].getBuffer()), toBytes(planes[1].getBuffer()), toBytes(planes[2].getBuffer()),
                mPreviewSize, planes[0].getRowStride(), planes[1].getRowStride(), planes[2].getRowStride());
        image.close();
    }

    /**
     * Copies from the buffer's current position up to its limit and leaves the position at the
     * limit.
     */
    private static byte[] toBytes(ByteBuffer buffer) {
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return bytes;
    }

    // 前置摄像头的画面需要镜像，方向与后置相反
    private int getDisplayOrientation(int sensorOrientation, boolean isFront) {
        // Example with rotation 1, which gives 90 degrees: a back sensor at 90 gives (90 - 90 +
        // 360) % 360 = 0. A front sensor at 270 gives (360 - (270 + 90) % 360) % 360 = 0. Adding
        // 360 before the modulo keeps the back-camera result non-negative.
        int degrees = rotation * 90;
        if (isFront) {
            return (360 - (sensorOrientation + degrees) % 360) % 360;
        }
        return (sensorOrientation - degrees + 360) % 360;
    }

    /**
     * 摄像头输出尺寸为横向，与横向的目标尺寸比较，取宽高差之和最小的
     */
    static Size getBestSupportedSize(Size[] sizes, Point wanted) {
        // Comparing long side with long side and short with short makes the match independent of
        // orientation. Wanting 1080x1920 among 1280x720 and 1920x1080 scores 640 + 360 = 1000 and
        // 0, so 1920x1080 wins.
        int wantedLong = Math.max(wanted.x, wanted.y);
        int wantedShort = Math.min(wanted.x, wanted.y);
        if (sizes == null || sizes.length == 0) {
            // Without camera sizes, the target itself is used in landscape order, e.g. 720x1280
            // becomes 1280x720.
            return new Size(wantedLong, wantedShort);
        }
        // Strict less-than keeps the earliest of equally close sizes.
        Size best = sizes[0];
        for (Size size : sizes) {
            if (distance(size, wantedLong, wantedShort) < distance(best, wantedLong, wantedShort)) {
                best = size;
            }
        }
        return best;
    }

    private static int distance(Size size, int wantedLong, int wantedShort) {
        return Math.abs(Math.max(size.getWidth(), size.getHeight()) - wantedLong)
                + Math.abs(Math.min(size.getWidth(), size.getHeight()) - wantedShort);
    }

    /**
     * Collects the constructor arguments without checking them. A missing listener, context or
     * view only shows up once start() runs, and rotation defaults to 0.
     */
    public static final class Builder {
        private Camera2Listener cameraListener;
        private String specificCameraId;
        private Context context;
        private TextureView previewDisplayView;
        private Point previewSize;
        private Point previewViewSize;
        private int rotation;

        public Builder cameraListener(Camera2Listener val) {
            cameraListener = val;
            return this;
        }

        public Builder specificCameraId(String val) {
            specificCameraId = val;
            return this;
        }

        public Builder context(Context val) {
            context = val;
            return this;
        }

        public Builder previewOn(TextureView val) {
            previewDisplayView = val;
            return this;
        }

        public Builder previewSize(Point val) {
            previewSize = val;
            return this;
        }

        public Builder previewViewSize(Point val) {
            previewViewSize = val;
            return this;
        }

        public Builder rotation(int val) {
            rotation = val;
            return this;
        }

        public Camera2Helper build() {
            return new Camera2Helper(this);
        }
    }
}
