// Stand-in for Play services' Size (play-services-base, left out of the build): the preview and picture sizes Vision's CameraSource picks.
package com.google.android.gms.common.images;

public class Size {
    private final int width;
    private final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
