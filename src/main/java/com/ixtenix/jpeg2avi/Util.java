/*
 * Writes AVI header values at the file's current position: text as one byte per char, and integers
 * least significant byte first.
 */
package com.ixtenix.jpeg2avi;

import java.io.IOException;
import java.io.RandomAccessFile;

class Util {
	public static void writeChars(RandomAccessFile rf, String value)
			throws IOException {
		// writeBytes keeps only the low 8 bits of each char, so non-ASCII characters are cut
		// short.
		rf.writeBytes(value);
	}

	// little endian
	public static void writeInt(RandomAccessFile rf, int value)
			throws IOException {
		// For example, 0x12345678 is written as the bytes 78 56 34 12.
		rf.write((value >> 0) & 0xFF);
		rf.write((value >> 8) & 0xFF);
		rf.write((value >> 16) & 0xFF);
		rf.write((value >> 24) & 0xFF);
	}

	// little endian
	public static void writeShort(RandomAccessFile rf, int value)
			throws IOException {
		// Only the low 16 bits are written, so any higher bits of value are silently dropped.
		rf.write((value >> 0) & 0xFF);
		rf.write((value >> 8) & 0xFF);
	}
}
