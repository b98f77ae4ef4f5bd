package com.sellerio.cordova;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.view.Surface;

/**
 * Opens the device's cameras and tells how their preview is turned on the display.
 */
public class CameraHelper {

    public CameraHelper(final Context context) {
    }

    public int getNumberOfCameras() {
        return Camera.getNumberOfCameras();
    }

    public Camera openCamera(final int id) {
        return Camera.open(id);
    }

    public void getCameraInfo(final int cameraId, final CameraInfo2 cameraInfo) {
        CameraInfo info = new CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        cameraInfo.facing = info.facing;
    }

    /**
     * The clockwise degrees that turn the camera's image upright on the display, as Android's
     * Camera.setDisplayOrientation documentation computes them; a front camera's image is
     * mirrored, so its turn is taken the other way.
     */
    public int getCameraDisplayOrientation(final Activity activity, final int cameraId) {
        int degrees = 0;
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }

        CameraInfo info = new CameraInfo();
        Camera.getCameraInfo(cameraId, info);

        if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    public static class CameraInfo2 {
        public int facing;
    }
}
