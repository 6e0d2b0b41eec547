/*
 * Callback receiving a chunk of Speex stream bytes and the count read.
 */
package com.dalrotro.listeners;

public interface SpeexStreamListener {
	public void OnStreamRecvied(byte[] data, int read);
}
