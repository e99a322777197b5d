package com.quaridor.ccmd.core.tools.barcode.camera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

import camera.Action;

@RunWith(RobolectricTestRunner.class)
public class CameraSourcePreviewTest {
    static class CountingSource extends Action {
        int starts;

        CountingSource() {
            super(null);
        }

        @Override
        public void start(SurfaceHolder holder) {
            starts++;
        }
    }

    @Test
    public void sourceStartsOnceWhenBothTheSourceAndTheSurfaceExist() throws Exception {
        CameraSourcePreview preview = new CameraSourcePreview(RuntimeEnvironment.getApplication(), null);
        SurfaceView surface = (SurfaceView) preview.getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        CountingSource source = new CountingSource();

        preview.start(source);
        assertEquals(0, source.starts);

        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        assertEquals(1, source.starts);

        preview.layout(0, 0, 100, 100);
        assertEquals(1, source.starts);
    }
}
