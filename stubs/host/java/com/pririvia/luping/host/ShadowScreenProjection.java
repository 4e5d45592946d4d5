// Host stand-in (Robolectric shadow): a MediaProjection that keeps the system's grant it was made with and whose
// virtual displays are real ones made through DisplayManager (ShadowScreenDisplay draws the "screen" into whatever
// surface they are given).
package com.pririvia.luping.host;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(MediaProjection.class)
public class ShadowScreenProjection {
    private Context context;
    private IMediaProjection impl;
    private final List<MediaProjection.Callback> callbacks = new CopyOnWriteArrayList<>();

    @Implementation
    protected void __constructor__(Context context, IMediaProjection impl, DisplayManager displayManager) {
        this.context = context;
        this.impl = impl;
    }

    @Implementation
    protected IMediaProjection getProjection() {
        return impl;
    }

    @Implementation
    protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                                                  Surface surface, VirtualDisplay.Callback callback, Handler handler) {
        DisplayManager displayManager = context.getSystemService(DisplayManager.class);
        return displayManager.createVirtualDisplay(name, width, height, dpi, surface, flags, callback, handler);
    }

    @Implementation
    protected void registerCallback(MediaProjection.Callback callback, Handler handler) {
        // The handler is ignored here: stop() calls each onStop directly on its own thread,
        // whereas Android delivers it through that handler.
        callbacks.add(callback);
    }

    @Implementation
    protected void stop() {
        for (MediaProjection.Callback callback : callbacks) {
            callback.onStop();
        }
    }
}
