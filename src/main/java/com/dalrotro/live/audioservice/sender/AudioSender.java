/*
 * Queues encoded frames from addData and sends them from the background thread started by
 * startSending, polling every 100 ms so stopSending takes effect within about that time. The
 * FenleRel comes from AudioWrapper.getRtpLib, which creates the worker on first use with the
 * NetConfig values current at that moment.
 */
package com.dalrotro.live.audioservice.sender;

import com.dalrotro.config.NetConfig;
import com.dalrotro.live.audioservice.AudioWrapper;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.fenlerel.FenleRel;

/**
 * Sends each encoded frame queued by AudioEncoder as one RTP packet on the shared FenleRel.
 */
public class AudioSender implements Runnable
{
	String LOG = "AudioSender";

	private volatile boolean isSending = false;

	private BlockingQueue<byte[]> dataList = new LinkedBlockingQueue<byte[]>();

	private FenleRel rtpLib;

	public void startSending()
	{
		rtpLib = AudioWrapper.getRtpLib(NetConfig.CLIENT_PORT, NetConfig.SERVER_PORT, NetConfig.MEDIASERVER_HOST);
		// send mode
		rtpLib.setMode(0);
		isSending = true;
		new Thread(this).start();
	}

	public void addData(byte[] data, int size)
	{
		// Copies size bytes so the caller's buffer can be reused; frames are queued whether or not
		// sending is on.
		dataList.add(Arrays.copyOf(data, size));
	}

	public void stopSending()
	{
		isSending = false;
	}

	@Override
	public void run()
	{
		try
		{
			while (isSending)
			{
				byte[] data = dataList.poll(100, TimeUnit.MILLISECONDS);
				if (data != null && isSending)
				{
					rtpLib.sendPacket(data, data.length);
				}
			}
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		// Frames still queued when the thread ends are discarded.
		dataList.clear();
		System.out.println(LOG + " end sending");
	}

}
