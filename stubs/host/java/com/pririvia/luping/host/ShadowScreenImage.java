// Host stand-in (Robolectric shadow): an ImageReader image of the blank host screen, with one RGBA plane
// (Robolectric's image has no planes).
package com.pririvia.luping.host;

import android.media.Image;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageReader;

import java.nio.ByteBuffer;

@Implements(className = "android.media.ImageReader$SurfaceImage")
public class ShadowScreenImage extends ShadowImageReader.ShadowSurfaceImage {
    private Image.Plane[] planes;

    @Implementation
    protected Image.Plane[] getPlanes() {
        if (planes == null) {
            final int width = getWidth();
            final ByteBuffer pixels = ByteBuffer.allocateDirect(width * getHeight() * 4);
            planes = new Image.Plane[]{new Image.Plane() {
                @Override
                public int getRowStride() {
                    // Rows here have no padding: row stride is exactly width × 4, while a device's
                    // row stride can be larger.
                    return width * 4;
                }

                @Override
                public int getPixelStride() {
                    return 4;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return pixels;
                }
            }};
        }
        return planes;
    }
}
