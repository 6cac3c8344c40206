/*
 * Replacement for the SoundTouch wrapper that the app was built against, which can't be had. It
 * keeps the short member names that SoundEngine calls and hands the work to Debian's SoundTouch
 * library through native/soundtouch.cpp, built into libsoundtouch.so; MainScreenActivity loads
 * that library before it creates the engine.
 */
package com.ixtenix.soundtouch;

public class SoundTouch {
    /** The changed voice: this many semitones up, tempo unchanged. */
    private static final int PITCH_SEMITONES = 8;

    private long handle;

    /** Makes the native instance. */
    public void a() {
        handle = create();
    }

    /** One channel: the app records and plays mono. */
    public void c() {
        setChannels(handle, 1);
    }

    public void a(int sampleRate) {
        setSampleRate(handle, sampleRate);
    }

    /** Sets the changed voice. */
    public void b() {
        setPitchSemiTones(handle, PITCH_SEMITONES);
    }

    /**
     * SoundTouch's setSetting: ids 0..5 are its AA filter, AA filter length, quickseek, sequence,
     * seek window and overlap.
     */
    public void a(int settingId, int value) {
        setSetting(handle, settingId, value);
    }

    /** Puts count 16-bit samples into the pipeline. */
    public void a(short[] samples, int count) {
        putSamples(handle, samples, count);
    }

    /** Takes up to maxSamples processed samples and returns how many were taken. */
    public int b(short[] output, int maxSamples) {
        return receiveSamples(handle, output, maxSamples);
    }

    /** Clears the pipeline; the instance stays usable. */
    public void d() {
        clear(handle);
    }

    private static native long create();

    private static native void setChannels(long handle, int channels);

    private static native void setSampleRate(long handle, int sampleRate);

    private static native void setPitchSemiTones(long handle, int semitones);

    private static native void setSetting(long handle, int settingId, int value);

    private static native void putSamples(long handle, short[] samples, int count);

    private static native int receiveSamples(long handle, short[] output, int maxSamples);

    private static native void clear(long handle);
}
