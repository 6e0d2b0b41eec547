/*
 * Java binding for a native RTP/RTCP library, which loads with the class; onRtpRecvListener passes
 * received packets to the listener set through setRtpCallback.
 */
package org.fenlerel;

import com.dalrotro.listeners.OnRtpPacketRecv;

public class FenleRel{
	/**
	 * Null until setRtpCallback is called; setting null turns forwarding off again.
	 */
	private OnRtpPacketRecv rtpcallback;
	// 设置JNI环境
	public native void setJNIEnv();
	// 设置编码解码模式
	public native void setMode(int mode);
	// RTP/RTCP工作线程
	public native void nativeWorker(int localPort, int serverPort, String address, byte[] rtpBuffer,int bufferSize);
	// 发送RTP包
	public native void sendPacket(byte[] rtpBuffer, int bufferSize);
	// 注册RTP包
	public native void regPacket(byte[] rtpBuffer, int bufferSize);
	// 停止RTP接收
	public native void stopRtp();
	// 退出RTP/RTCP
	public native void exitRtp();
	// JNI结果回调
	public void rtpresultFromJNI(String resultStr) {
		System.out.println("FromJNI:" + resultStr);
	}

	// 接收到RTP包回调
	public void onRtpRecvListener(byte[]rtpBuffer,int bufferSize){
		// With no listener set, the packet is dropped without notice.
		if (rtpcallback!=null){
			rtpcallback.OnPacketRecv(rtpBuffer, bufferSize);
		}
	}
	
	public void setRtpCallback(OnRtpPacketRecv rtpcallback){
		this.rtpcallback=rtpcallback;
	}
	public native String stringFromJni();

	static {
		// Runs at class initialization, so the library is linked before any native method here can
		// be called.
		System.loadLibrary("FenleRelWrapper");
	}
}
