package com.dalrotro.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * DataInput-style reader for little-endian data: multi-byte values are read low byte first.
 */
public class LEDataInputStream {
	private DataInputStream dis;
	private byte[] work = new byte[8];

	public LEDataInputStream(InputStream in) {
		dis = new DataInputStream(in);
	}

	public final int read(byte b[], int off, int len) throws IOException {
		return dis.read(b, off, len);
	}

	public final boolean readBoolean() throws IOException {
		return dis.readBoolean();
	}

	public final byte readByte() throws IOException {
		return dis.readByte();
	}

	public final char readChar() throws IOException {
		return (char) readShort();
	}

	public final double readDouble() throws IOException {
		return Double.longBitsToDouble(readLong());
	}

	public final float readFloat() throws IOException {
		return Float.intBitsToFloat(readInt());
	}

	public final void readFully(byte b[]) throws IOException {
		dis.readFully(b);
	}

	public final void readFully(byte b[], int off, int len) throws IOException {
		dis.readFully(b, off, len);
	}

	public final int readInt() throws IOException {
		dis.readFully(work, 0, 4);
		return (work[3] << 24) | ((work[2] & 0xff) << 16) | ((work[1] & 0xff) << 8) | (work[0] & 0xff);
	}

	public final long readLong() throws IOException {
		long low = readInt() & 0xffffffffL;
		long high = readInt();
		return (high << 32) | low;
	}

	public final long readUInt() throws IOException {
		return readInt() & 0xffffffffL;
	}

	public final short readShort() throws IOException {
		dis.readFully(work, 0, 2);
		return (short) (((work[1] & 0xff) << 8) | (work[0] & 0xff));
	}

	public final String readUTF() throws IOException {
		return dis.readUTF();
	}

	public final int readUnsignedByte() throws IOException {
		return dis.readUnsignedByte();
	}

	public final int readUnsignedShort() throws IOException {
		return readShort() & 0xffff;
	}

	public final int skipBytes(int n) throws IOException {
		return dis.skipBytes(n);
	}
}
