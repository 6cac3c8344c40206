// Replacement for the app's "soundtouch" native library, which can't be had: the JNI side of
// stubs/java/com/ixtenix/soundtouch/SoundTouch.java. It hands the work to Debian's SoundTouch
// library, which takes float samples, so 16-bit samples are converted both ways.
#include <jni.h>
#include <vector>
#include <soundtouch/SoundTouch.h>

using soundtouch::SoundTouch;

static SoundTouch *st(jlong handle) {
    return reinterpret_cast<SoundTouch *>(handle);
}

#define FN(name) JNICALL Java_com_ixtenix_soundtouch_SoundTouch_##name

extern "C" {

JNIEXPORT jlong FN(create)(JNIEnv *, jclass) {
    return reinterpret_cast<jlong>(new SoundTouch());
}

JNIEXPORT void FN(setChannels)(JNIEnv *, jclass, jlong h, jint channels) {
    st(h)->setChannels(channels);
}

JNIEXPORT void FN(setSampleRate)(JNIEnv *, jclass, jlong h, jint rate) {
    st(h)->setSampleRate(rate);
}

JNIEXPORT void FN(setPitchSemiTones)(JNIEnv *, jclass, jlong h, jint semitones) {
    st(h)->setPitchSemiTones(semitones);
}

JNIEXPORT void FN(setSetting)(JNIEnv *, jclass, jlong h, jint id, jint value) {
    st(h)->setSetting(id, value);
}

JNIEXPORT void FN(putSamples)(JNIEnv *env, jclass, jlong h, jshortArray samples, jint count) {
    if (count <= 0)
        return;
    std::vector<jshort> in(count);
    env->GetShortArrayRegion(samples, 0, count, in.data());
    std::vector<float> f(count);
    for (jint i = 0; i < count; i++)
        f[i] = in[i] / 32768.0f;
    st(h)->putSamples(f.data(), count);
}

JNIEXPORT jint FN(receiveSamples)(JNIEnv *env, jclass, jlong h, jshortArray output, jint max) {
    if (max <= 0)
        return 0;
    std::vector<float> f(max);
    jint n = st(h)->receiveSamples(f.data(), max);
    std::vector<jshort> out(n);
    for (jint i = 0; i < n; i++) {
        float v = f[i] * 32768.0f;
        out[i] = v > 32767.0f ? 32767 : v < -32768.0f ? -32768 : (jshort) v;
    }
    env->SetShortArrayRegion(output, 0, n, out.data());
    return n;
}

JNIEXPORT void FN(clear)(JNIEnv *, jclass, jlong h) {
    st(h)->clear();
}

}
