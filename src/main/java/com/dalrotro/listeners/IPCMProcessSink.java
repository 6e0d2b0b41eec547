/*
 * Callback invoked once PCM processing has finished.
 */
package com.dalrotro.listeners;

public interface IPCMProcessSink {
	public void processComplete();
}
