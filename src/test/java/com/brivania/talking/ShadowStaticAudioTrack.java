package com.brivania.talking;

import android.media.AudioTrack;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Robolectric's AudioTrack takes no short[] write, so a static track never becomes ready to play
 * as it does on a device. This shadow takes the samples as written. Every test uses it
 * (robolectric.properties), so all share one sandbox and its native libraries.
 */
@Implements(AudioTrack.class)
public class ShadowStaticAudioTrack extends ShadowAudioTrack {
    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
        return size;
    }
}
