/*
 * Static facade that forwards each call unchanged to the matching native method in JFFMPEGJNI and
 * returns its int result as is, so callers never touch the native declarations directly.
 */
package com.ixtenix.ffmpeg;

public class JFFMPEG {
	public static int createLink(String source, String destination) {
		return JFFMPEGJNI.createLink(source, destination);
	}

	public static int createSymbolicLink(String source, String destination) {
		return JFFMPEGJNI.createSymbolicLink(source, destination);
	}

	public static int getFrameNumber() {
		return JFFMPEGJNI.getFrameNumber();
	}

	public static int main_ffmpeg(int argc, String[] argv) {
		return JFFMPEGJNI.main_ffmpeg(argc, argv);
	}

	public static void test_ffmpeg(String btnStart, String input) {
		JFFMPEGJNI.test_ffmpeg(btnStart, input);
	}

}
