/*
 * Callbacks from Camera2Helper. They report the opened device with its chosen size, orientation
 * and mirroring, each frame as separate Y, U and V arrays with their row strides, the device
 * closing, and errors.
 */
package com.pririvia.luping.tools.util;

import android.hardware.camera2.CameraDevice;
import android.util.Size;

/**
 * Camera2Helper 的事件回调
 */
public interface Camera2Listener {
    void onCameraOpened(CameraDevice cameraDevice, String cameraId, Size previewSize, int displayOrientation, boolean isMirror);

    void onPreview(byte[] y, byte[] u, byte[] v, Size previewSize, int yRowStride, int uRowStride, int vRowStride);

    void onCameraClosed();

    void onCameraError(Exception e);
}
