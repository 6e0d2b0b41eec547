package com.dalrotro.live.audioservice;

import android.media.AudioRecord;

import com.dalrotro.config.AudioConfig;
import com.dalrotro.config.NetConfig;
import com.dalrotro.live.audioservice.receiver.AudioReceiver;
import com.dalrotro.live.audioservice.sender.AudioEncoder;

import org.fenlerel.FenleRel;

/**
 * Voice of a KTV room: the mic holder records (mic, Speex, RTP), everyone else listens (RTP,
 * Speex, AudioTrack). Sender and receiver share one FenleRel, made on the first start because
 * SERVER_PORT arrives with the media logon.
 */
public class AudioWrapper implements Runnable
{
	String LOG = "AudioWrapper";

	/**
	 * Must be set before the first getRtpLib or register, because regData reads it at that moment.
	 */
	public static int userid;

	private static AudioWrapper wrapper;

	private static FenleRel rtpLib;

	private volatile Thread recordThread;

	private AudioReceiver audioReceiver;

	private boolean bPause = false;

	public static synchronized AudioWrapper getInstance()
	{
		if (wrapper == null)
		{
			wrapper = new AudioWrapper();
		}
		return wrapper;
	}

	/**
	 * The worker binds clientPort, registers with host:serverPort and receives RTP from it; it blocks,
	 * so it runs on its own thread until stopRtp.
	 */
	public static synchronized FenleRel getRtpLib(final int clientPort, final int serverPort, final String host)
	{
		// Only the first caller's ports and host are used; later arguments are ignored until
		// destory clears the lib.
		if (rtpLib == null)
		{
			final FenleRel lib = new FenleRel();
			final byte[] reg = regData();
			// Called on the calling thread before the worker starts.
			lib.setJNIEnv();
			new Thread(new Runnable() {
				@Override
				public void run() {
					lib.nativeWorker(clientPort, serverPort, host, reg, reg.length);
				}
			}).start();
			rtpLib = lib;
		}
		return rtpLib;
	}

	// The relay learns this client's UDP endpoint from the userid it sends (int32 LE).
	private static byte[] regData()
	{
		// Example: userid 258 (0x0102) gives {2, 1, 0, 0}.
		return new byte[] { (byte) userid, (byte) (userid >> 8), (byte) (userid >> 16), (byte) (userid >> 24) };
	}

	private void register()
	{
		byte[] reg = regData();
		getRtpLib(NetConfig.CLIENT_PORT, NetConfig.SERVER_PORT, NetConfig.MEDIASERVER_HOST).regPacket(reg, reg.length);
	}

	public synchronized void startRecord()
	{
		// A second call while recording does nothing.
		if (recordThread != null)
		{
			return;
		}
		// Registers again before encoding, so the relay knows this endpoint before the first
		// packet.
		register();
		AudioEncoder.getInstance().startEncoding();
		recordThread = new Thread(this);
		recordThread.start();
	}

	public synchronized void stopRecord()
	{
		if (recordThread == null)
		{
			return;
		}
		// Clearing the field ends the run loop at its next check. The recorder is stopped and
		// released by that thread; nothing here waits for it.
		recordThread = null;
		AudioEncoder.getInstance().stopEncoding();
	}

	public synchronized void startListen()
	{
		if (audioReceiver == null)
		{
			audioReceiver = new AudioReceiver();
		}
		audioReceiver.startRecieving();
		// Reapplies a pause set by pauseRtp while no receiver existed.
		audioReceiver.pauseRecieving(bPause);
		register();
	}

	public synchronized void stopListen()
	{
		if (audioReceiver != null)
		{
			audioReceiver.stopRecieving();
		}
	}

	public synchronized void pauseRtp(boolean pause)
	{
		// Remembered so the next startListen applies it too.
		bPause = pause;
		if (audioReceiver != null)
		{
			audioReceiver.pauseRecieving(pause);
		}
	}

	public synchronized void destory()
	{
		stopRecord();
		if (audioReceiver != null)
		{
			audioReceiver.destory();
			audioReceiver = null;
		}
		// The same class lock as getInstance and getRtpLib, so no caller can obtain the lib while
		// it is being shut down.
		synchronized (AudioWrapper.class)
		{
			if (rtpLib != null)
			{
				rtpLib.stopRtp();
				rtpLib.exitRtp();
				rtpLib = null;
			}
			wrapper = null;
		}
	}

	// Mic capture: frames of exactly the Speex frame size, as AudioEncoder encodes one per chunk.
	@Override
	public void run()
	{
		AudioEncoder encoder = AudioEncoder.getInstance();
		int frameSize = encoder.getSpeexFrameSize();
		int bufSize = AudioRecord.getMinBufferSize(AudioConfig.SAMPLERATE, AudioConfig.RECORDER_CHANNEL_CONFIG, AudioConfig.AUDIO_FORMAT);
		AudioRecord recorder = new AudioRecord(AudioConfig.AUDIO_RESOURCE, AudioConfig.SAMPLERATE,
				AudioConfig.RECORDER_CHANNEL_CONFIG, AudioConfig.AUDIO_FORMAT, Math.max(bufSize, frameSize * 2));
		recorder.startRecording();
		short[] frame = new short[frameSize];
		int len = 0;
		// The loop also ends if a later startRecord installs a different thread.
		while (recordThread == Thread.currentThread())
		{
			// read may return fewer samples than asked, so samples accumulate until a frame is
			// full. Errors (n <= 0) add nothing and the read is retried.
			int n = recorder.read(frame, len, frameSize - len);
			if (n > 0)
			{
				len += n;
			}
			if (len == frameSize)
			{
				// The same array is refilled on the next pass.
				encoder.addData(frame, frameSize);
				len = 0;
			}
		}
		recorder.stop();
		recorder.release();
		System.out.println(LOG + " end recording");
	}

}
