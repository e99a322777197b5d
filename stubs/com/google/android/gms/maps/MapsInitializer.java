// Stand-in for the Maps SDK's MapsInitializer (play-services-maps): nothing to load; reports the renderer asked for.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

public final class MapsInitializer {
    public enum Renderer { LEGACY, LATEST }

    private MapsInitializer() {
    }

    public static int initialize(Context context, final Renderer preferredRenderer, final OnMapsSdkInitializedCallback callback) {
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(() ->
                    callback.onMapsSdkInitialized(preferredRenderer != null ? preferredRenderer : Renderer.LEGACY));
        }
        return ConnectionResult.SUCCESS;
    }
}
