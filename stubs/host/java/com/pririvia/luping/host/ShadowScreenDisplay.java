// Host stand-in (Robolectric shadow): a virtual display that "shows" a static screen. Once it is given a surface it
// renders one frame a second into it (a still screen produces few frames): blank YUV frames queued into an
// encoder's input surface (see ShadowSurfaceCodec), or a canvas posted to any other surface (an ImageReader's).
package com.pririvia.luping.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Canvas;
import android.graphics.Point;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.nio.ByteBuffer;

@Implements(VirtualDisplay.class)
public class ShadowScreenDisplay {
    static final long FRAME_INTERVAL_MS = 1000;

    @RealObject
    private VirtualDisplay display;
    private Thread screen;

    @Implementation
    protected void setSurface(Surface surface) {
        reflector(VirtualDisplayReflector.class, display).setSurface(surface);
        stopScreen();
        if (surface != null) {
            screen = new Thread(() -> render(surface), "host-screen");
            screen.setDaemon(true);
            screen.start();
        }
    }

    @Implementation
    protected void release() {
        stopScreen();
        reflector(VirtualDisplayReflector.class, display).release();
    }

    private void stopScreen() {
        if (screen != null) {
            screen.interrupt();
            screen = null;
        }
    }

    private void render(Surface surface) {
        Point size = new Point();
        display.getDisplay().getRealSize(size);
        // A blank YUV 4:2:0 frame at 1.5 bytes a pixel: 720x1280 gives 1_382_400 bytes. No screen
        // content is drawn into it, unlike a device's mirror.
        byte[] frame = new byte[size.x * size.y * 3 / 2];
        try {
            while (!Thread.currentThread().isInterrupted()) {
                MediaCodec encoder = ShadowSurfaceCodec.encoderOf(surface);
                if (encoder != null) {
                    int index = encoder.dequeueInputBuffer(10_000);
                    if (index >= 0) {
                        ByteBuffer input = encoder.getInputBuffer(index);
                        int length = Math.min(frame.length, input.remaining());
                        input.put(frame, 0, length);
                        encoder.queueInputBuffer(index, 0, length, System.nanoTime() / 1000, 0);
                    }
                } else {
                    Canvas canvas = surface.lockCanvas(null);
                    surface.unlockCanvasAndPost(canvas);
                }
                Thread.sleep(FRAME_INTERVAL_MS);
            }
        } catch (InterruptedException | RuntimeException e) {
            // the display was released, or the encoder behind the surface stopped
        }
    }

    @ForType(VirtualDisplay.class)
    interface VirtualDisplayReflector {
        @Direct
        void setSurface(Surface surface);

        @Direct
        void release();
    }
}
