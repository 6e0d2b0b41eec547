/*
 * Callback receiving one RTP packet as a byte buffer and its length.
 */
package com.dalrotro.listeners;

public interface OnRtpPacketRecv {
	public void OnPacketRecv(byte[] data, int dataLen);
}
