/*
 * ViewGroup that hosts one SurfaceView sized to its own bounds and starts a CameraSource on that
 * surface once two things are true: a source has been passed to start, and the surface has been
 * created. The surface callback and every layout pass both call startIfReady, so whichever of them
 * happens last starts the camera. startIfReady clears the sourceSet flag after starting, so later
 * layouts do not start the camera again. stop acts on the current source, and release also drops
 * it. Start failures are logged. An IOException during surface creation also finishes a hosting
 * Activity with an error result.
 */
package com.quaridor.ccmd.core.tools.barcode.camera;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.CameraSource;

import java.io.IOException;

import camera.CameraException;

public class CameraSourcePreview extends ViewGroup
{
    private Context context;
    private SurfaceView surfaceView;
    /**
     * True from surfaceCreated until surfaceDestroyed.
     */
    private boolean surfaceReady;
    /**
     * True from start with a non-null source until startIfReady has started it on the surface.
     */
    private boolean sourceSet;

    private CameraSource cameraSource;

    public CameraSourcePreview(Context aContext, AttributeSet aAttrs)
    {
        super(aContext, aAttrs);
        context = aContext;
        sourceSet = false;
        surfaceReady = false;
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceCallback());
        addView(surfaceView);
    }

    /**
     * Starts the camera only when both flags are set. CameraSource.start may throw IOException,
     * and SecurityException when the camera permission is missing; every caller in this class
     * catches both.
     */
    private void startIfReady() throws IOException
    {
        if (sourceSet && surfaceReady)
        {
            cameraSource.start(surfaceView.getHolder());
            sourceSet = false;
        }
    }

    public void release()
    {
        if (cameraSource != null)
        {
            cameraSource.release();
            cameraSource = null;
        }
    }

    /**
     * Passing null stops the current source and then clears the field, so later startIfReady calls
     * do nothing. A non-null source is marked pending and starts at once if the surface already
     * exists; otherwise it starts on surfaceCreated or on the next layout.
     */
    public void start(CameraSource aCameraSource) throws IOException
    {
        if (aCameraSource == null)
        {
            stop();
        }

        cameraSource = aCameraSource;

        if (cameraSource != null)
        {
            sourceSet = true;
            startIfReady();
        }
    }

    public void stop()
    {
        if (cameraSource != null)
        {
            cameraSource.stop();
        }
    }

    @Override
    protected void onLayout(boolean aChanged, int aLeft, int aTop, int aRight, int aBottom)
    {
        // Each child, in practice the single SurfaceView, is laid out at the origin with the full
        // width and height of this view.
        final int layoutWidth = aRight - aLeft;
        final int layoutHeight = aBottom - aTop;

        for (int i = 0; i < getChildCount(); i++)
        {
            getChildAt(i).layout(0, 0, layoutWidth, layoutHeight);
        }

        try
        {
            startIfReady();
        }
        catch (SecurityException se)
        {
            Log.e(CameraSourcePreview.class.getSimpleName(), "Do not have permission to start the camera", se);
        }
        catch (IOException e)
        {
            Log.e(CameraSourcePreview.class.getSimpleName(), "Could not start camera source.", e);
        }
    }

    private class SurfaceCallback implements SurfaceHolder.Callback
    {
        @Override
        public void surfaceCreated(SurfaceHolder surface)
        {
            surfaceReady = true;
            try
            {
                startIfReady();
            }
            catch (SecurityException se)
            {
                Log.e(CameraSourcePreview.class.getSimpleName(), "Do not have permission to start the camera", se);
            }
            catch (IOException e)
            {
                Log.e(CameraSourcePreview.class.getSimpleName(), "Could not start camera source.", e);
                // As when the scanner resumes: the scanner ends with an error result.
                if (context instanceof Activity)
                {
                    ((Activity) context).setResult(CommonStatusCodes.ERROR);
                    ((Activity) context).finish();
                }
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surface)
        {
            try
            {
                surfaceReady = false;
            } catch (CameraException e) {
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
        {

        }
    }

}
