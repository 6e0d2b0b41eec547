package com.dalrotro.data;

/**
 * One chunk of 16-bit PCM and the number of valid samples in it.
 */
public class AudioData {
	/**
	 * Counted in samples (shorts), not bytes. Entries of rawData past it are not valid.
	 */
	private int size;
	private short[] rawData;

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public short[] getRawData() {
		return rawData;
	}

	public void setRawData(short[] rawData) {
		this.rawData = rawData;
	}
}
