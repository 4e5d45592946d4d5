// Host stand-in (Robolectric shadow): a TextureView that becomes available once it is attached to a window, as a
// phone's hardware-accelerated one does at its first draw: it gets a SurfaceTexture and its listener is told.
// Robolectric draws nothing, so its TextureView never becomes available.
package com.pririvia.luping.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(TextureView.class)
public class ShadowPreviewTexture extends ShadowTextureView {
    @RealObject
    private TextureView textureView;

    @Implementation
    protected void onAttachedToWindow() {
        reflector(TextureViewReflector.class, textureView).onAttachedToWindow();
        SurfaceTexture surface = new SurfaceTexture(false);
        ReflectionHelpers.setField(textureView, "mSurface", surface);
        TextureView.SurfaceTextureListener listener = textureView.getSurfaceTextureListener();
        if (listener != null) {
            // Runs at attach, before layout, so width and height may be 0; a device reports the
            // drawn size.
            listener.onSurfaceTextureAvailable(surface, textureView.getWidth(), textureView.getHeight());
        }
    }

    @ForType(TextureView.class)
    interface TextureViewReflector {
        @Direct
        void onAttachedToWindow();
    }
}
