/*
 * Wraps a native address held as a long. getCPtr turns a null wrapper into address 0, and the
 * no-argument constructor also stores 0.
 */
package com.ixtenix.ffmpeg;

public class SWIGTYPE_p_p_char {
	private long swigCPtr;

	protected SWIGTYPE_p_p_char(long cPtr, boolean bFutureUse) {
		swigCPtr = cPtr;
	}

	protected SWIGTYPE_p_p_char() {
		swigCPtr = 0;
	}

	protected static long getCPtr(SWIGTYPE_p_p_char obj) {
		return (obj == null) ? 0 : obj.swigCPtr;
	}
}
