/*
 * Builds a pipeline in onCreate that feeds frames from the back camera, at a requested 15 fps,
 * into a barcode detector, and ends the activity at the first detection. The preview starts the
 * camera on each resume, stops it on each pause and is released in onDestroy. If the camera fails
 * to start, the activity ends with CommonStatusCodes.ERROR and no data.
 */
package com.quaridor.ccmd.core.tools.barcode;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.quaridor.ccmd.core.tools.barcode.camera.CameraSourcePreview;

import java.io.IOException;

/**
 * Shows the camera and returns the first barcode it reads to CcmdActivity (request 2002): result
 * CommonStatusCodes.SUCCESS (0) with the Barcode under the extra "Barcode".
 */
public class BarcodeCaptureActivity extends Activity {
    private CameraSourcePreview preview;
    private CameraSource cameraSource;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preview = new CameraSourcePreview(this, null);
        setContentView(preview);
        BarcodeDetector detector = new BarcodeDetector.Builder(getApplicationContext()).build();
        // The detector calls this processor for each frame it handles, so setResult and finish are
        // called from the detection path, not from a click.
        detector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {
            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                SparseArray<Barcode> barcodes = detections.getDetectedItems();
                // A frame without a barcode gives an empty array and is ignored. When one frame
                // holds several barcodes, only the one at index 0 is returned.
                if (barcodes.size() > 0) {
                    Intent data = new Intent();
                    // Barcode is Parcelable, so the whole object, not just its text, travels in
                    // the result intent.
                    data.putExtra("Barcode", barcodes.valueAt(0));
                    setResult(CommonStatusCodes.SUCCESS, data);
                    finish();
                }
            }
        });
        cameraSource = new CameraSource.Builder(getApplicationContext(), detector)
                .setFacing(CameraSource.CAMERA_FACING_BACK)
                .setRequestedFps(15.0f)
                .build();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            preview.start(cameraSource);
        } catch (IOException e) {
            cameraSource.release();
            cameraSource = null;
            setResult(CommonStatusCodes.ERROR);
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopping on each pause frees the camera while the activity is hidden; onResume starts
        // the same cameraSource again.
        preview.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onDestroy always follows onPause, so the camera is already stopped when the preview is
        // released.
        preview.release();
    }
}
