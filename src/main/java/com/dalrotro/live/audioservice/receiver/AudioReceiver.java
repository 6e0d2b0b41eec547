/*
 * Receives RTP audio packets through the library object that AudioWrapper builds from the
 * NetConfig ports and host, and passes each packet to the decoder returned by
 * AudioDecoder.getInstance(). startRecieving must run before anything else because it sets the
 * decoder and registers this object as the packet callback. stop and destory both use that
 * decoder.
 */
package com.dalrotro.live.audioservice.receiver;

import com.dalrotro.config.NetConfig;
import com.dalrotro.listeners.OnRtpPacketRecv;
import com.dalrotro.live.audioservice.AudioWrapper;

import org.fenlerel.FenleRel;

public class AudioReceiver implements Runnable, OnRtpPacketRecv
{
	String LOG = "AudioReceiver";
	
	boolean isRunning = false;

	boolean bPause=false;
	
	FenleRel rtpLib;
	
	AudioDecoder decoder;
	
	public void startRecieving()
	{
		bPause=false;
		decoder = AudioDecoder.getInstance();
		decoder.startDecoding();
		
		rtpLib = AudioWrapper.getRtpLib(NetConfig.CLIENT_PORT, NetConfig.SERVER_PORT, NetConfig.MEDIASERVER_HOST);
		rtpLib.setRtpCallback(this);
		// receive mode
		rtpLib.setMode(1);
		System.out.println("~~~~~~~~设置接收模式~~~~~~~~");
		
	}
	
	public void stopRecieving()
	{
		isRunning = false;	
		decoder.stopDecoding();
		
	}
	public void pauseRecieving(boolean pause){
		bPause=pause;
	}
	
	public void destory() {
		this.stopRecieving();
		decoder.destory();
	}

	@Override
	public void run() {
	}

	@Override
	public void OnPacketRecv(byte[] buffer, int bufferLen) {
		// While paused, incoming packets are dropped rather than held for later.
		if(!bPause){
			decoder.addData(buffer, bufferLen);
		}
		
		// This logs the decoder's data size on every packet, paused or not.
		System.out.println("OnPacketRecv.................len="+decoder.getDataSize());
		 
		
	}

}
