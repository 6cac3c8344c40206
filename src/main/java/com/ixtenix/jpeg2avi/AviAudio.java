/*
 * Mutable holder for an audio stream's channel count, bits per sample and sample rate. All three
 * stay 0 when the no-argument constructor is used.
 */
package com.ixtenix.jpeg2avi;

public class AviAudio {
	public AviAudio(){
		
	}
	public AviAudio(int channels, int bits, int samplesPerSecond) {
		this.channels = channels;
		this.bits = bits;
		this.samplesPerSecond = samplesPerSecond;
	}

	/**
	 * Package-private, so other classes in this package can read these fields directly instead of
	 * through the getters.
	 */
	int channels;
	int bits;
	int samplesPerSecond;

	public int getBits() {
		return bits;
	}

	public int getChannels() {
		return channels;
	}

	public int getSamplesPerSecond() {
		return samplesPerSecond;
	}

	public void setBits(int bits) {
		this.bits = bits;
	}

	public void setChannels(int channels) {
		this.channels = channels;
	}

	public void setSamplesPerSecond(int samplesPerSecond) {
		this.samplesPerSecond = samplesPerSecond;
	}

}
