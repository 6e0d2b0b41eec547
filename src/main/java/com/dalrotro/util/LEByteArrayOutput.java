/*
 * Builds a little-endian byte array. Each write goes through LEDataOutputStream into an in-memory
 * ByteArrayOutputStream, and toByteArray returns everything written so far. Every write and stream
 * call catches IOException and only prints its trace, so a failed write does not reach the caller.
 */
package com.dalrotro.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class LEByteArrayOutput {

	private ByteArrayOutputStream baos = new ByteArrayOutputStream();
	private LEDataOutputStream ledos = new LEDataOutputStream(baos);
	
	/**
	 * ByteArrayOutputStream.toByteArray returns a new copy on each call, so later writes do not
	 * change an array already handed out.
	 */
	public  byte[] toByteArray() {
		return baos != null ? baos.toByteArray() : null;
	}
	
	public final void writeBoolean(boolean val) {
		try {
			ledos.writeBoolean(val);
		}catch(IOException e) {
			e.printStackTrace();
		}
	}

	public final void writeByte(int val) {
		try {
			ledos.writeByte(val);
		}catch(IOException e) {
			e.printStackTrace();
		}
	}

	public final void write(byte b[]) {
		try {
			ledos.write(b);
		}catch(IOException e) {
			e.printStackTrace();
		}
	}

	public final void write(byte b[], int off, int len) {
		try {
			ledos.write(b, off, len);
		}catch(IOException e) {
			e.printStackTrace();
		}
	}

	public final void writeBytes(String v) {
		try {
			ledos.writeBytes(v);
		}catch(IOException e) {
			e.printStackTrace();
		}
	}

	public final void writeChar(int val) {
		try {
			ledos.writeChar(val);
		}catch(IOException e) {
			e.printStackTrace();
		}
	}

	public final void writeChars(String v) {
		try {
			ledos.writeChars(v);
		}catch(IOException e) {
			e.printStackTrace();
		}
	}

	public final void writeDouble(double val) {
		try {
			ledos.writeDouble(val);
		}catch(IOException e) {
			e.printStackTrace();
		}
	}

	public final void writeFloat(float val) {
		try {
			ledos.writeFloat(val);
		}catch(IOException e) {
			e.printStackTrace();
		}
	}

	public final void writeInt(int val) {
		try {
			ledos.writeInt(val);
		}catch(IOException e) {
			e.printStackTrace();
		}
	}

	public final void writeLong(long val) {
		try {
			ledos.writeLong(val);
		}catch(IOException e) {
			e.printStackTrace();
		}
	}

	public final void writeShort(int val) {
		try {
			ledos.writeShort(val);
		}catch(IOException e) {
			e.printStackTrace();
		}
	}

	public final void writeUTF(String str) {
		try {
			ledos.writeUTF(str);
		}catch(IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * toByteArray reads baos directly, and closing a ByteArrayOutputStream has no effect, so the
	 * bytes stay readable after close.
	 */
	public final void close() {
		try {
			ledos.close();
		}catch(IOException e) {
			e.printStackTrace();
		}
	}
	
	public void flush() {
		try {
			ledos.flush();
		}catch(IOException e) {
			e.printStackTrace();
		}
	}
	
	public final int size() {
		return ledos.size();
	}

}
