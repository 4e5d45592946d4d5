// Host stand-in (Robolectric shadows): the phone's playback capture. Its audio service accepts an app's capture
// policy (AudioRecord.Builder.setAudioPlaybackCaptureConfig registers one), and the policy's sink is an AudioRecord
// in the mix's format which, like every AudioRecord of Device, reads silence in real time. Robolectric registers
// no policy, and its minimum buffer size is not a whole number of stereo frames at 44100 Hz.
package com.pririvia.luping.host;

import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.audiopolicy.AudioMix;
import android.media.audiopolicy.AudioPolicy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

@Implements(AudioManager.class)
public class ShadowPlaybackCapture extends ShadowAudioManager {
    @Implementation
    protected static int registerAudioPolicyStatic(AudioPolicy policy) {
        // Every policy is accepted here; a device's audio service can refuse one, giving ERROR.
        policy.setRegistration("playback-capture");
        return AudioManager.SUCCESS;
    }

    @Implements(AudioPolicy.class)
    public static class Sink {
        @Implementation
        protected AudioRecord createAudioRecordSink(AudioMix mix) {
            return new AudioRecord.Builder().setAudioFormat(mix.getFormat()).build();
        }
    }
}
