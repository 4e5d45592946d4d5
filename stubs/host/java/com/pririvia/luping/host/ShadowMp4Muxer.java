// Host stand-in (Robolectric shadow): Robolectric's MediaMuxer writes the raw samples; this one also reads
// sample data at the given offset (as a device does) and, when the file is finished, tells the host's
// MediaExtractor and MediaMetadataRetriever about it (tracks, duration, size, rotation, a blank first frame),
// as a device's MP4 parser would read them.
package com.pririvia.luping.host;

import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(MediaMuxer.class)
public class ShadowMp4Muxer extends ShadowMediaMuxer {
    private static final Map<Long, WrittenFile> FILES = new ConcurrentHashMap<>();

    @RealObject
    private MediaMuxer muxer;

    private static class WrittenFile {
        final String path;
        final List<MediaFormat> formats = new ArrayList<>();
        final List<ByteArrayOutputStream> samples = new ArrayList<>();
        final List<Integer> maxSampleSizes = new ArrayList<>();
        long lastPtsUs;
        int rotation;

        WrittenFile(String path) {
            this.path = path;
        }
    }

    @Override
    @Implementation
    protected void __constructor__(String path, int format) throws IOException {
        super.__constructor__(path, format);
        FILES.put(ReflectionHelpers.getField(muxer, "mNativeObject"), new WrittenFile(path));
    }

    @Implementation
    protected static long nativeSetup(FileDescriptor fd, int format) throws IOException {
        return ShadowMediaMuxer.nativeSetup(fd, format);
    }

    @Implementation
    protected static int nativeAddTrack(long nativeObject, String[] keys, Object[] values) {
        MediaFormat format = new MediaFormat();
        for (int i = 0; i < keys.length; i++) {
            Object value = values[i];
            if (value instanceof Integer) {
                format.setInteger(keys[i], (Integer) value);
            } else if (value instanceof Long) {
                format.setLong(keys[i], (Long) value);
            } else if (value instanceof Float) {
                format.setFloat(keys[i], (Float) value);
            } else if (value instanceof String) {
                format.setString(keys[i], (String) value);
            } else if (value instanceof ByteBuffer) {
                format.setByteBuffer(keys[i], (ByteBuffer) value);
            }
        }
        WrittenFile file = FILES.get(nativeObject);
        synchronized (file) {
            file.formats.add(format);
            file.samples.add(new ByteArrayOutputStream());
            file.maxSampleSizes.add(0);
        }
        return ShadowMediaMuxer.nativeAddTrack(nativeObject, keys, values);
    }

    @Implementation
    protected static void nativeSetOrientationHint(long nativeObject, int degrees) {
        FILES.get(nativeObject).rotation = degrees;
    }

    @Implementation
    protected static void nativeWriteSampleData(long nativeObject, int trackIndex, ByteBuffer byteBuf,
                                                int offset, int size, long presentationTimeUs, int flags) {
        ByteBuffer sample = byteBuf.duplicate();
        sample.clear().position(offset).limit(offset + size);
        byte[] bytes = new byte[size];
        sample.duplicate().get(bytes);
        WrittenFile file = FILES.get(nativeObject);
        synchronized (file) {
            // Each track keeps only its samples' bytes, appended in call order; their timestamps
            // and flags never reach the extractor, while an MP4 written on a device stores each
            // sample's time and key-frame flag.
            file.samples.get(trackIndex).write(bytes, 0, size);
            file.maxSampleSizes.set(trackIndex, Math.max(size, file.maxSampleSizes.get(trackIndex)));
            file.lastPtsUs = Math.max(file.lastPtsUs, presentationTimeUs);
        }
        ShadowMediaMuxer.nativeWriteSampleData(nativeObject, trackIndex, sample, 0, size, presentationTimeUs, flags);
    }

    @Implementation
    protected static void nativeStop(long nativeObject) {
        ShadowMediaMuxer.nativeStop(nativeObject);
        WrittenFile file = FILES.remove(nativeObject);
        DataSource source = DataSource.toDataSource(file.path);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION,
                String.valueOf(file.lastPtsUs / 1000));
        for (int i = 0; i < file.formats.size(); i++) {
            MediaFormat format = file.formats.get(i);
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, Math.max(1, file.maxSampleSizes.get(i)));
            // Every track gets the file's latest timestamp across all tracks as its duration,
            // where a device's extractor reports each track's own duration.
            format.setLong(MediaFormat.KEY_DURATION, file.lastPtsUs);
            ShadowMediaExtractor.addTrack(source, format, file.samples.get(i).toByteArray());
            if (format.getString(MediaFormat.KEY_MIME).startsWith("video/")) {
                int width = format.getInteger(MediaFormat.KEY_WIDTH);
                int height = format.getInteger(MediaFormat.KEY_HEIGHT);
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(width));
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(height));
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, String.valueOf(file.rotation));
                // getFrameAtTime() asks the host for the frame at time 1
                ShadowMediaMetadataRetriever.addFrame(source, 1, Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
            }
        }
    }
}
