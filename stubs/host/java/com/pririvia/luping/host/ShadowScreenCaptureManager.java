// Host stand-in (Robolectric shadow): the screen-capture grant of a device. Robolectric has no MediaProjection, so a
// granted result (RESULT_OK with data) gives a projection backed by ShadowScreenProjection, whose grant (the
// system's IMediaProjection) allows capturing the screen and the sound that apps play.
package com.pririvia.luping.host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Proxy;

@Implements(MediaProjectionManager.class)
public class ShadowScreenCaptureManager {
    @Implementation
    protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
        if (resultCode != Activity.RESULT_OK || resultData == null) {
            return null;
        }
        // the grant answers yes to canProjectAudio / canProjectVideo / isValid
        IMediaProjection grant = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> method.getReturnType() == boolean.class ? true : null);
        // Any non-null Intent is granted here; a device returns null unless the Intent carries the
        // consent screen's projection.
        return ReflectionHelpers.callConstructor(MediaProjection.class,
                ClassParameter.from(Context.class, RuntimeEnvironment.getApplication()),
                ClassParameter.from(IMediaProjection.class, grant),
                ClassParameter.from(DisplayManager.class, null));
    }
}
