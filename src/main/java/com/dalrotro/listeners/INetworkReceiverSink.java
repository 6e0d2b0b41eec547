/*
 * Callback fired when network connectivity changes, passing whether connected.
 */
package com.dalrotro.listeners;

public interface INetworkReceiverSink {
    //网络状态改变
    void NetworkStatuChange(boolean connect);
}
