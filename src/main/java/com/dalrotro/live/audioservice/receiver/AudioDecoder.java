/*
 * Turns queued Speex packets into PCM and streams it to an AudioTrack on a single decode thread.
 * run polls with a 100 ms timeout, so stopDecoding, which clears decodeThread and the queue, ends
 * the loop within about that time. The loop exits once decodeThread no longer refers to it, so a
 * quick stop and start runs a new thread alongside the one that is ending.
 */
package com.dalrotro.live.audioservice.receiver;

import android.media.AudioManager;
import android.media.AudioTrack;

import com.dalrotro.config.AudioConfig;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.talsalio.Speex;

/**
 * Decodes the Speex frames queued by AudioReceiver and plays them. Packets added while not decoding
 * are dropped, since the RTP callback stays registered after stopRecieving.
 */
public class AudioDecoder implements Runnable
{
	String LOG = "AudioDecoder";

	private static AudioDecoder decoder;

	private Speex speex;
	private int frameSize;

	private volatile Thread decodeThread;

	private BlockingQueue<byte[]> dataList = new LinkedBlockingQueue<byte[]>();

	private AudioDecoder()
	{
		speex = new Speex();
		speex.init();

		// Samples per decoded frame; it sizes both pcm and the byte buffer in run.
		frameSize = speex.getDecodeFrameSize();
	}

	public static synchronized AudioDecoder getInstance()
	{
		if (decoder == null)
		{
			decoder = new AudioDecoder();
		}
		return decoder;
	}

	public void addData(byte[] buf, int len)
	{
		if (decodeThread != null)
		{
			// Copies only len bytes, so the caller may reuse buf.
			dataList.add(Arrays.copyOf(buf, len));
		}
	}

	public int getDataSize()
	{
		return dataList.size();
	}

	public synchronized void startDecoding()
	{
		if (decodeThread == null)
		{
			decodeThread = new Thread(this);
			decodeThread.start();
		}
	}

	public synchronized void stopDecoding()
	{
		decodeThread = null;
		dataList.clear();
	}

	public synchronized void destory()
	{
		stopDecoding();
		// Holding this object's lock here pairs with run's synchronized decode, so close cannot
		// overlap a decode.
		speex.close();
		synchronized (AudioDecoder.class)
		{
			decoder = null;
		}
	}

	@Override
	public void run()
	{
		int bufSize = AudioTrack.getMinBufferSize(AudioConfig.SAMPLERATE, AudioConfig.PLAYER_CHANNEL_CONFIG, AudioConfig.AUDIO_FORMAT);
		AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, AudioConfig.SAMPLERATE, AudioConfig.PLAYER_CHANNEL_CONFIG,
				AudioConfig.AUDIO_FORMAT, bufSize, AudioTrack.MODE_STREAM);
		track.play();
		short[] pcm = new short[frameSize];
		// played as native-order bytes, the form Robolectric's ShadowAudioTrack reports to listeners
		ByteBuffer out = ByteBuffer.allocate(frameSize * 2).order(ByteOrder.nativeOrder());
		try
		{
			while (decodeThread == Thread.currentThread())
			{
				byte[] data = dataList.poll(100, TimeUnit.MILLISECONDS);
				int n = 0;
				// destory may close the codec as soon as this thread is no longer the decoding one
				synchronized (this)
				{
					if (data != null && decodeThread == Thread.currentThread())
					{
						// n is the number of samples written to pcm; it stays 0 for a timeout or a
						// stale thread, which skips the write.
						n = speex.decode(data, pcm, data.length);
					}
				}
				if (n > 0)
				{
					out.asShortBuffer().put(pcm, 0, n);
					// Writes n * 2 bytes from the start of the buffer; for example, n = 160 writes
					// 320 bytes.
					track.write(out.array(), 0, n * 2);
				}
			}
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		// Reached after a stop and after an interrupt alike, so the track is released either way.
		track.stop();
		track.release();
		System.out.println(LOG + " end decoding");
	}

}
