/*
 * Declares the native entry points that JFFMPEG forwards to. A native library supplying them must
 * be loaded before the first call, or Java throws UnsatisfiedLinkError.
 */
package com.ixtenix.ffmpeg;

public class JFFMPEGJNI {
	public final static native int createLink(String jarg1, String jarg2);

	public final static native int createSymbolicLink(String jarg1,
			String jarg2);

	public final static native int getFrameNumber();

	public final static native int main_ffmpeg(int jarg1, String[] jarg2);

	public final static native void test_ffmpeg(String jarg1, String jarg2);
}
