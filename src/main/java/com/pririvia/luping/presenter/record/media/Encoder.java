/*
 * Common encoder operations: prepare may throw IOException, and other failures are passed to the
 * Callback set through setCallback.
 */
package com.pririvia.luping.presenter.record.media;

import java.io.IOException;

interface Encoder {
    void prepare() throws IOException;
    void stop();
    void release();
    void setCallback(Callback callback);

    interface Callback {
        void onError(Encoder encoder, Exception exception);
    }

}
