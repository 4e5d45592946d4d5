package com.pririvia.luping.presenter.record.media;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 编码器基类：创建、配置并启动 MediaCodec，在工作线程中取出编码后的数据交给回调（混合器）
 */
abstract class BaseEncoder implements Encoder {
    private static final long TIMEOUT_US = 10_000;

    private final String mCodecName;
    private MediaCodec mEncoder;
    private Callback mCallback;
    private Thread mDrainThread;
    private volatile boolean mRunning;

    /**
     * 编码输出回调
     */
    abstract static class Callback implements Encoder.Callback {
        void onOutputFormatChanged(BaseEncoder encoder, MediaFormat format) {
        }

        void onOutputBuffer(BaseEncoder encoder, ByteBuffer buffer, MediaCodec.BufferInfo info) {
        }
    }

    BaseEncoder(String codecName) {
        this.mCodecName = codecName;
    }

    @Override
    public void setCallback(Encoder.Callback callback) {
        mCallback = (Callback) callback;
    }

    protected abstract MediaFormat createMediaFormat();

    /**
     * 配置之后、启动之前（视频编码器在此创建输入 Surface）
     */
    protected void onEncoderConfigured(MediaCodec encoder) {
    }

    @Override
    public void prepare() throws IOException {
        MediaFormat format = createMediaFormat();
        String mimeType = format.getString(MediaFormat.KEY_MIME);
        mEncoder = mCodecName == null || mCodecName.isEmpty()
                ? MediaCodec.createEncoderByType(mimeType)
                : MediaCodec.createByCodecName(mCodecName);
        mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        onEncoderConfigured(mEncoder);
        mEncoder.start();
        mRunning = true;
        mDrainThread = new Thread(this::drain, "encoder-" + mimeType);
        mDrainThread.start();
    }

    /**
     * 送入一段原始数据（音频 PCM），没有空闲的输入缓冲时返回 false
     */
    boolean queueInput(byte[] data, int size, long presentationTimeUs) {
        int index = mEncoder.dequeueInputBuffer(TIMEOUT_US);
        if (index < 0) {
            return false;
        }
        ByteBuffer input = mEncoder.getInputBuffer(index);
        int length = Math.min(size, input.remaining());
        input.put(data, 0, length);
        mEncoder.queueInputBuffer(index, 0, length, presentationTimeUs, 0);
        return true;
    }

    private void drain() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        try {
            while (mRunning) {
                int index = mEncoder.dequeueOutputBuffer(info, TIMEOUT_US);
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    mCallback.onOutputFormatChanged(this, mEncoder.getOutputFormat());
                } else if (index >= 0) {
                    mCallback.onOutputBuffer(this, mEncoder.getOutputBuffer(index), info);
                    mEncoder.releaseOutputBuffer(index, false);
                }
            }
        } catch (Exception e) {
            if (mRunning) {
                mCallback.onError(this, e);
            }
        }
    }

    @Override
    public void stop() {
        mRunning = false;
        if (mDrainThread != null) {
            try {
                mDrainThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            mDrainThread = null;
            mEncoder.stop();
        }
    }

    @Override
    public void release() {
        if (mEncoder != null) {
            mEncoder.release();
            mEncoder = null;
        }
    }
}
