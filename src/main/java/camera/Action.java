package camera;

import android.Manifest;
import android.view.SurfaceHolder;

import androidx.annotation.RequiresPermission;

import com.google.android.gms.vision.CameraSource;

import java.io.IOException;

/**
 * The camera feed that CameraSourcePreview shows: a Play Services Vision CameraSource, which also
 * hands the frames to its detector.
 */
public class Action {
    private final CameraSource source;

    public Action(CameraSource source) {
        this.source = source;
    }

    @RequiresPermission(Manifest.permission.CAMERA)
    public void start(SurfaceHolder holder) throws IOException {
        source.start(holder);
    }

    public void stop() {
        source.stop();
    }

    public void release() {
        source.release();
    }
}
