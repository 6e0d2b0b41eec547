package com.dalrotro.util;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * DataOutput-style writer for little-endian data: multi-byte values are written low byte first.
 * Unbuffered, so every write reaches the underlying stream at once.
 */
public class LEDataOutputStream {
	private DataOutputStream dos;

	public LEDataOutputStream(OutputStream out) {
		dos = new DataOutputStream(out);
	}

	public final void writeBoolean(boolean v) throws IOException {
		dos.writeBoolean(v);
	}

	public final void writeByte(int v) throws IOException {
		dos.writeByte(v);
	}

	public final void write(byte b[]) throws IOException {
		dos.write(b);
	}

	public final void write(byte b[], int off, int len) throws IOException {
		dos.write(b, off, len);
	}

	public final void writeBytes(String s) throws IOException {
		dos.writeBytes(s);
	}

	public final void writeChar(int v) throws IOException {
		writeShort(v);
	}

	public final void writeChars(String s) throws IOException {
		for (int i = 0; i < s.length(); i++)
			writeShort(s.charAt(i));
	}

	public final void writeDouble(double v) throws IOException {
		writeLong(Double.doubleToLongBits(v));
	}

	public final void writeFloat(float v) throws IOException {
		writeInt(Float.floatToIntBits(v));
	}

	public final void writeInt(int v) throws IOException {
		dos.write(v);
		dos.write(v >> 8);
		dos.write(v >> 16);
		dos.write(v >> 24);
	}

	public final void writeLong(long v) throws IOException {
		writeInt((int) v);
		writeInt((int) (v >> 32));
	}

	public final void writeShort(int v) throws IOException {
		dos.write(v);
		dos.write(v >> 8);
	}

	public final void writeUTF(String s) throws IOException {
		dos.writeUTF(s);
	}

	public final void close() throws IOException {
		dos.close();
	}

	public final void flush() throws IOException {
		dos.flush();
	}

	public final int size() {
		return dos.size();
	}
}
