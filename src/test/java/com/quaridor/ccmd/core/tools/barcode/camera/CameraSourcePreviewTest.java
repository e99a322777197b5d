/*
 * Checks that the barcode scanner's preview opens the back camera once its SurfaceView reports a
 * surface. Two cameras are registered, the front one as id 0 and the back one as id 1, and camera
 * permission is granted before BarcodeCaptureActivity is built. The preview is taken as the first
 * child of the content view, and its SurfaceView as the preview's first child. Until the surface
 * callbacks run, the last opened id is 0; afterwards it is 1.
 */
package com.quaridor.ccmd.core.tools.barcode.camera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import com.quaridor.ccmd.core.tools.barcode.BarcodeCaptureActivity;

@RunWith(RobolectricTestRunner.class)
public class CameraSourcePreviewTest {
    @Test
    public void theScannerStartsTheBackCameraOnceItsPreviewSurfaceExists() {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(1, back);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        BarcodeCaptureActivity scanner = Robolectric.buildActivity(BarcodeCaptureActivity.class).setup().get();
        CameraSourcePreview preview = (CameraSourcePreview) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) preview.getChildAt(0)).getFakeSurfaceHolder();
        // Before any surface callback runs, the back camera with id 1 has not been the last one
        // opened.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());

        // The fake holder creates no surface by itself, so the test calls surfaceCreated on each
        // registered callback.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    }
}
