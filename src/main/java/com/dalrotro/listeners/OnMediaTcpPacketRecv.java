/*
 * Handlers for media server events: login result, users joining or leaving, being kicked, RTP
 * forbidden or allowed, the room stopping and the server going offline.
 */
package com.dalrotro.listeners;

public interface OnMediaTcpPacketRecv {
    /**
     * Set to 0, unlike the chat interface's SERVER_TYPE of 1.
     */
    byte SERVER_TYPE = 0;

    public void OnMediaServerUserLoginSuccess(byte[] data, int dataLen);

    public void OnMediaServerUserLoginError(byte[] data, int dataLen);

    public void OnMediaServerUserComeIn(byte[] data, int dataLen);

    public void OnMediaServerUserLeave(byte[] data, int dataLen);

    public void OnUserBeKick(byte[] data, int dataLen);

    public void OnUserForbidRtp(byte[] data, int dataLen);

    public void OnUserCanRtp(byte[] data, int dataLen);

    public void OnRoomStop();

    //服务器下线了
    public void OnServerOffline();
}
