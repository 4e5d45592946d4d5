// Host stand-in (Robolectric shadow): Robolectric's MediaCodec plus an input surface, so a virtual display
// (ShadowScreenDisplay) can feed frames to an encoder the way a device's compositor does.
package com.pririvia.luping.host;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

@Implements(MediaCodec.class)
public class ShadowSurfaceCodec extends ShadowMediaCodec {
    private static final Map<Surface, MediaCodec> INPUT_SURFACES = Collections.synchronizedMap(new WeakHashMap<>());

    @RealObject
    private MediaCodec codec;

    @Implementation
    protected Surface createInputSurface() {
        Surface surface = new Surface(new SurfaceTexture(false));
        INPUT_SURFACES.put(surface, codec);
        return surface;
    }

    static MediaCodec encoderOf(Surface surface) {
        return INPUT_SURFACES.get(surface);
    }
}
