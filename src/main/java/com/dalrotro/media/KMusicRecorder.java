package com.dalrotro.media;

import android.media.AudioRecord;

import com.dalrotro.activities.KMusic;
import com.dalrotro.config.AudioConfig;
import com.dalrotro.contexts.MusicContext;
import com.dalrotro.listeners.IKmusicSink;
import com.dalrotro.util.StorageUitl;
import com.syrevex.Reverb;

import org.prilelin.NativeMP3Decoder;
import org.quaretor.Lame;

/**
 * Records the voice for KMusic: the microphone, at the backing track's sample rate, goes to a
 * PCMProcess that mixes it with the decoded track and encodes the mix to the record mp3.
 */
public class KMusicRecorder {

	private static final int REVERB_MODE = 4; // MediumRoom

	private MusicContext m_mc;
	private IKmusicSink m_sink;
	private NativeMP3Decoder m_mp3Decoder;
	private Lame m_lame;
	private PCMProcess m_pcmProcess;
	private AudioRecord m_audioRecord;
	private int m_sampleRate;
	private int m_bufSize;
	private Thread m_recordThread;
	private volatile boolean m_recording;
	private volatile boolean m_encoding;
	private volatile boolean m_valid;
	private volatile boolean m_destory;
	private boolean m_deleteRecord;

	public KMusicRecorder(MusicContext mc, IKmusicSink sink) {
		m_mc = mc;
		m_sink = sink;
	}

	public void init() {
		m_mp3Decoder = new NativeMP3Decoder();
		if (m_mp3Decoder.initAudioPlayer(m_mc.getMusicPath(), 0) == -1) {
			m_sink.DecodeMp3Error();
			return;
		}
		m_sampleRate = m_mp3Decoder.getAudioSamplerate();
		m_bufSize = AudioRecord.getMinBufferSize(m_sampleRate, AudioConfig.RECORDER_CHANNEL_CONFIG, AudioConfig.AUDIO_FORMAT);
		if (m_bufSize <= 0) {
			m_mp3Decoder.closeAduioFile();
			m_sink.AudioRecordCreateError(IKmusicSink.AUDIORECORD_ERROR_UNSUPPORT_SAMPLERATE);
			return;
		}
		m_audioRecord = new AudioRecord(AudioConfig.AUDIO_RESOURCE, m_sampleRate, AudioConfig.RECORDER_CHANNEL_CONFIG,
				AudioConfig.AUDIO_FORMAT, m_bufSize * 2);
		if (m_audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
			m_audioRecord.release();
			m_audioRecord = null;
			m_mp3Decoder.closeAduioFile();
			m_sink.AudioRecordCreateError(IKmusicSink.AUDIORECORD_ERROR_MUSTFIXED_SAMPLERATE);
			return;
		}
		m_lame = new Lame();
		m_lame.init();
		openEncoder();
	}

	/**
	 * Starts the capture and the encoding; called when the song starts playing.
	 */
	public void startRecord() {
		if (m_pcmProcess == null) {
			m_sink.ServiceInvalid();
			return;
		}
		Reverb.init(REVERB_MODE);
		m_encoding = true;
		m_pcmProcess.startEncode();
		m_recording = true;
		m_recordThread = new Thread(new Runnable() {
			public void run() {
				short[] buf = new short[m_bufSize / 2];
				m_audioRecord.startRecording();
				while (m_recording) {
					int read = m_audioRecord.read(buf, 0, buf.length);
					if (read > 0)
						m_pcmProcess.addData(buf, read);
				}
				m_audioRecord.stop();
			}
		});
		m_recordThread.start();
	}

	public void pauseRecord() {
		stopCapture();
		m_pcmProcess.pauseEncode(true);
	}

	/**
	 * Ends the current take; ServiceValid turns true once its encoding thread has finished and
	 * DoReDo can start the new take from the beginning of the song.
	 */
	public void redoRecord() {
		stopCapture();
		m_valid = false;
		if (m_encoding) {
			m_pcmProcess.stopEncode();
		} else {
			m_mp3Decoder.closeAduioFile();
			m_valid = true;
		}
	}

	public boolean ServiceValid() {
		return m_valid;
	}

	public void DoReDo() {
		m_lame.destroyEncoder();
		m_mp3Decoder.initAudioPlayer(m_mc.getMusicPath(), 0);
		openEncoder();
		startRecord();
	}

	/**
	 * Stops the take; the record mp3 is completed (or deleted) and then PCMComplete is sent.
	 */
	public void destory(boolean deleteRecord) {
		if (m_pcmProcess == null)
			return;
		stopCapture();
		m_deleteRecord = deleteRecord;
		m_destory = true;
		if (m_encoding) {
			m_pcmProcess.stopEncode();
		} else {
			m_mp3Decoder.closeAduioFile();
			closeRecord();
		}
		m_audioRecord.release();
	}

	private void openEncoder() {
		m_lame.initEncoder(m_sampleRate, KMusic.MUSIC_NUM_CHANNELS, KMusic.MUSIC_SAMPLE_RATE, KMusic.MUSIC_BITRATE,
				KMusic.MUSIC_QUALITY);
		m_lame.setMp3FileName(m_mc.getRecordMp3Path());
		m_pcmProcess = new PCMProcess(m_lame, m_mp3Decoder, pcmSink, true);
	}

	private void stopCapture() {
		m_recording = false;
		if (m_recordThread != null) {
			try {
				m_recordThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			m_recordThread = null;
		}
	}

	private void closeRecord() {
		m_lame.flushBuffer();
		m_lame.destroyEncoder();
		if (m_deleteRecord)
			StorageUitl.removeFile(m_mc.getRecordMp3Path());
		m_sink.PCMComplete();
	}

	/**
	 * PCMProcess calls PCMComplete from its thread when it ends, after closing the decoder: the end
	 * of a redone take only makes the recorder valid again.
	 */
	private IKmusicSink pcmSink = new IKmusicSink() {
		public void ServiceInvalid() {
		}

		public void AudioRecordCreateError(int errorType) {
		}

		public void DecodeMp3Error() {
		}

		public void PCMComplete() {
			m_encoding = false;
			if (m_destory)
				closeRecord();
			else
				m_valid = true;
		}
	};
}
