// Host stand-in (Robolectric shadow): Robolectric's MediaExtractor puts a sample at the buffer's position and moves
// it on; a device writes the sample at the given offset and leaves the buffer at position offset, limit offset + size.
package com.pririvia.luping.host;

import android.media.MediaExtractor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;

import java.nio.ByteBuffer;

@Implements(MediaExtractor.class)
public class ShadowMp4Extractor extends ShadowMediaExtractor {

    @Override
    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        buffer.clear().position(offset);
        int size = super.readSampleData(buffer, offset);
        if (size >= 0) {
            buffer.limit(offset + size).position(offset);
        }
        return size;
    }
}
