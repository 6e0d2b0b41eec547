/*
 * Static helpers that imitate C memory routines on Java arrays, write zero padding to an
 * LEByteArrayOutput, read zero-terminated byte strings and format an IPv4 address held in a long.
 */
package com.dalrotro.util;

import java.lang.reflect.Array;

public class ByteArraysUtil {
	@SuppressWarnings("unchecked")
	public static final<T> T[] copy(T[] a) {
		// Using the runtime component type keeps the copy's array class, so copying a String[]
		// yields a String[]; elements are shared references, not cloned.
		Class c = a.getClass().getComponentType();
		Object[] target = (Object[]) Array.newInstance(c, a.length);
		System.arraycopy(a, 0, target, 0, a.length);
		return (T[]) target;
	}

	public static final void memcpy(byte[] src, byte[] dest, int len) {
		System.arraycopy(src, 0, dest, 0, len);
	}

	public static final void memset(byte[] dest, byte value, int len, int offset) {
		if (dest != null) {
			// len is an end index, not a count: offset 2 and len 5 fill indexes 2, 3 and 4; a null
			// dest is ignored.
			for (int i = offset; i < len; i++) {
				dest[i] = value;
			}
		}
	}

	public static final void memcpy(byte[] src, byte[] dest, int len, int src_offset, int dest_offset) {
		System.arraycopy(src, src_offset, dest, dest_offset, len);
	}

	public static final void writeZero(LEByteArrayOutput out, int iZeroCounts) {
		for (int i = 0; i < iZeroCounts; ++i) {
			out.writeByte((byte) 0);
		}
	}

	public static String Byte2Str(byte[] valArr, int iLen) {
		int len = 0;
		// Stops at the first zero byte, at iLen or at the array end: {65,66,0,67} with iLen 4
		// yields "AB", decoded with the platform charset.
		while (len < valArr.length && len < iLen) {
			if (valArr[len] == 0)
				break;

			len++;
		}

		byte[] tempArr = new byte[len];
		System.arraycopy(valArr, 0, tempArr, 0, len);
		return new String(tempArr);
	}
	
	public static String Long2Ip(long ipLong) {
		StringBuffer sb = new StringBuffer("");
		sb.append(String.valueOf((ipLong & 0xFFL)));
		sb.append(".");
		sb.append(String.valueOf((ipLong & 0xFFFFL) >>> 8));
		sb.append(".");
		sb.append(String.valueOf((ipLong & 0xFFFFFFL) >>> 16));
		sb.append(".");
		sb.append(String.valueOf(ipLong >>> 24));
		return sb.toString();
	}
}
