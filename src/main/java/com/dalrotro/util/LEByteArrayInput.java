/*
 * Reads little-endian primitives in sequence from a byte array by chaining a ByteArrayInputStream
 * into LEDataInputStream, with every read advancing one shared position. Values must therefore be
 * read in the same order and with the same types as they were written. Every method except
 * readFully(byte[], int, int) catches IOException and prints its trace. The methods that return a
 * value then give 0, false or null, so a failed read cannot be told apart from a real zero.
 */
package com.dalrotro.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class LEByteArrayInput {
	
	private ByteArrayInputStream bais = null;
	private LEDataInputStream ledis = null;
	
	public LEByteArrayInput(byte buf[]) {
		bais = new ByteArrayInputStream(buf);
		ledis = new LEDataInputStream(bais);
	}
	
	/**
	 * The count from the underlying read is discarded, so the caller cannot tell how many bytes
	 * were filled.
	 */
	public final void read(byte b[], int off, int len) {
		try {
			ledis.read(b, off, len);
		} catch(IOException e) {
			e.printStackTrace();
		}
	}
	
	public final boolean readBoolean() {
		boolean ret = false;
		try {
			ret = ledis.readBoolean();
		} catch(IOException e) {
			e.printStackTrace();
		} 
		return ret;
	}
	
	public final byte readByte() {
		byte ret = 0;
		try {
			ret = ledis.readByte();
		} catch(IOException e) {
			e.printStackTrace();
		} 
		return ret;
	}
	
	public final char readChar() {
		char ret = 0;
		try  {
			ret = ledis.readChar();
		} catch(IOException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	public final double readDouble() {
		double ret = 0.0;
		try {
			ret = ledis.readDouble();
		} catch(IOException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	public final float readFloat() {
		float ret = 0.0f;
		try  {
			ret = ledis.readFloat();
		} catch(IOException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	public final void readFully(byte b[]) {
		try {
			ledis.readFully(b);
		} catch(IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Unlike the other methods, this one lets IOException reach the caller.
	 */
	public final void readFully(byte b[], int off, int len) throws IOException {
		ledis.readFully(b, off, len);
	}
	
	public final int readInt() {
		int ret = 0;
		try {
			ret = ledis.readInt();
		} catch(IOException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	public final long readLong() {
		long ret = 0;
		try {
			ret = ledis.readLong();
		} catch(IOException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	public final long readUInt() 
	{
		long ret = 0;
		try {
			ret = ledis.readUInt();
		} catch(IOException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	public final short readShort() {
		short ret = 0;
		try {
			ret = ledis.readShort();
		} catch(IOException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Returns null when the read fails.
	 */
	public final String  readUTF() {
		String ret = null;
		try {
			ret = ledis.readUTF();
		} catch(IOException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	public final int readUnsignedByte() {
		int ret = 0;
		try {
			ret = ledis.readUnsignedByte();
		} catch(IOException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	public final int readUnsignedShort() {
		int ret = 0;
		try {
			ret = ledis.readUnsignedShort();
		} catch(IOException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Returns the count that skipBytes reports; if an IOException occurs, the requested n comes
	 * back unchanged.
	 */
	public final int skipBytes(int n) {
		try {
			n = ledis.skipBytes(n);
		} catch(IOException e) {
			e.printStackTrace();
		}
		return n;
	}

}
