/*
 * Queues raw PCM frames and Speex-encodes them on a background thread, handing each encoded frame
 * to a fresh AudioSender that is started and stopped with that thread. getInstance gives one
 * shared encoder. startEncoding launches the thread. stopEncoding clears the thread field, waits
 * for the loop to end, and empties the queue. Each encoded frame is reported as a quarter or half
 * of the Speex frame size.
 */
package com.dalrotro.live.audioservice.sender;

import android.util.Log;

import com.dalrotro.data.AudioData;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.talsalio.Speex;

public class AudioEncoder implements Runnable
{
	String LOG = "AudioEncoder";

	private Speex speex;
	private int frameSize;

	private static AudioEncoder encoder;

	/**
	 * The running encode thread; stopEncoding clears it, and a thread that is no longer this one
	 * ends.
	 */
	private volatile Thread encodeThread = null;

	private List<AudioData> dataList = null;

	private AudioEncoder()
	{
		super();

		dataList = Collections.synchronizedList(new LinkedList<AudioData>());

		speex = new Speex();
		speex.init();

		frameSize = speex.getFrameSize();

	}

	public static AudioEncoder getInstance()
	{
		// The instance is built on the first call, and later calls return that same object.
		if (encoder == null)
		{
			encoder = new AudioEncoder();
		}

		return encoder;
	}

	public int getSpeexFrameSize()
	{
		return this.frameSize;
	}

	public int encode(short[] inbuffer, byte[] outbuffer)
	{
		int encodeSize = speex.encode(inbuffer, 0, outbuffer, frameSize);
		// For frameSize 160 this reports 40 bytes, or 80 if Speex wrote more than 40.
		int lenWrite = frameSize / 4;
		if(encodeSize > lenWrite){
			lenWrite = frameSize / 2;
		}
		
		return lenWrite;
	}

	public void addData(short[] data, int size)
	{
		AudioData rawData = new AudioData();
		rawData.setSize(size);
		short[] tempData = new short[size];
		// The samples are copied so the caller can reuse its own buffer right after the call.
		System.arraycopy(data, 0, tempData, 0, size);
		rawData.setRawData(tempData);

		this.dataList.add(rawData);
	}

	public void startEncoding()
	{
		System.out.println(LOG + " start encode thread");
		if (encodeThread != null)
		{
			Log.e(LOG, "encoder has been started  !!!");
		}
		else
		// 如果没有正在编码，则新建编码线程
		{
			encodeThread = new Thread(this);
			encodeThread.start();
		}
	}

	public void stopEncoding()
	{
		Thread thread = encodeThread;
		encodeThread = null;
		// waits for the thread to leave its loop, so that a new start never shares the encoder or
		// the queue with it
		if (thread != null)
		{
			try
			{
				thread.join();
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
		}
		this.dataList.clear();
	}

	@Override
	public void run()
	{

		AudioSender sender = new AudioSender();
		sender.startSending();

		byte[] encodedData = new byte[frameSize];
		int encodeSize = 0;

		AudioData rawData = null;

		while (encodeThread == Thread.currentThread())
		{

			// The thread is rechecked so a stopped thread takes no more frames from the queue.
			if (this.dataList.size() != 0 && encodeThread == Thread.currentThread())
			{
				rawData = dataList.remove(0);

				encodeSize = speex.encode(rawData.getRawData(), 0,
						encodedData, frameSize);
				// 压缩率4
				int lenWrite = frameSize / 4;
				if(encodeSize > lenWrite ){
					lenWrite = frameSize / 2;
				}
				encodeSize = lenWrite;
				if (encodeSize > 0)
				{
					sender.addData(encodedData, encodeSize);
					// A new array is used so the next encode does not overwrite the bytes just
					// given to the sender.
					encodedData = new byte[encodedData.length];
				}
			}

		}

		System.out.println(LOG + "end encoding");

		// The sender is stopped only after the loop exits, which stopEncoding waits for.
		sender.stopSending();

	}

	public void destroy()
	{
		speex.close();
	}

}
