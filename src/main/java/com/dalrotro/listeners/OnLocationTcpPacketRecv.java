/*
 * Handlers for location server login success or failure packets, given a buffer and its length.
 */
package com.dalrotro.listeners;

public interface OnLocationTcpPacketRecv {
	public void OnUserLoginSuccess(byte[] data, int dataLen);

	public void OnUserLoginError(byte[] data, int dataLen);
}
