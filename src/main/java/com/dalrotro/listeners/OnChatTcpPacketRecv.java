/*
 * Handlers for chat server packets (login result, users joining or leaving, messages, and talk
 * bans and lifts), each given a byte buffer and its valid length.
 */
package com.dalrotro.listeners;

public interface OnChatTcpPacketRecv {

	byte SERVER_TYPE = 1;

	public void OnChatServerUserLoginSuccess(byte[] data, int dataLen);

	public void OnChatServerUserLoginError(byte[] data, int dataLen);

	public void OnChatServerUserComeIn(byte[] data, int dataLen);

	public void OnChatServerUserLeave(byte[] data, int dataLen);

	public void OnChatMessage(byte[] data, int dataLen);

	public void OnUserForbidTalk(byte[] data, int dataLen);

	public void OnUserCanTalk(byte[] data, int dataLen);
}
