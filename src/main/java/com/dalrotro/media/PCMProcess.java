/*
 * Adds reverb to recorded PCM chunks, mixes them with decoded mp3 accompaniment and feeds the
 * result to a Lame encoder on its own thread. addData copies each chunk into a synchronized queue,
 * and run takes chunks from the front while m_isEncoding holds. stopEncode waits until the queue
 * is empty, then clears the flag, so run finishes its current chunk, closes the decoder and
 * notifies the sink. m_canPause is true only while run last saw an empty queue.
 */
package com.dalrotro.media;

import com.dalrotro.data.AudioData;
import com.dalrotro.listeners.IKmusicSink;
import com.dalrotro.util.SystemUtil;
import com.syrevex.Reverb;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.quaretor.Lame;
import org.prilelin.NativeMP3Decoder;

public class PCMProcess implements Runnable {

	private List<AudioData> datalist;
	private Lame m_Lame;
	private IKmusicSink m_pcmSink;
	private boolean m_isEncoding;
	private NativeMP3Decoder m_mp3Decoder;
	private boolean m_pauseEncode;
	private boolean m_canuse_headset = true;
	
	/**
	 * Reverb is applied only with more than one core; otherwise out_l stays zero and each output
	 * sample is the dry sample halved, e.g. 1000 becomes 500.
	 */
	private int m_cpuCores = 1;
	private boolean m_canPause = false;
	
	public PCMProcess(Lame lame, NativeMP3Decoder mp3Decoder, IKmusicSink pcmsink,boolean canuseheadset) {
		m_Lame = null;
		m_mp3Decoder = null;
		datalist = null;
		m_isEncoding = false;
		m_pcmSink = pcmsink;
		m_mp3Decoder = mp3Decoder;
		m_Lame = lame;
		this.m_canuse_headset = canuseheadset;
		datalist = Collections.synchronizedList(new LinkedList<AudioData>());
		m_cpuCores = SystemUtil.getNumCores();
	}

	/**
	 * Copies the first size samples, so the caller may reuse its buffer at once.
	 */
	public void addData(short[] data, int size) {
		AudioData rawData = new AudioData();
		rawData.setSize(size);
		short[] tempData = new short[size];
		System.arraycopy(data, 0, tempData, 0, size);
		rawData.setRawData(tempData);
		datalist.add(rawData);
	}

	public void stopEncode() {
		// Spins until run has removed every queued chunk; the chunk just removed is still encoded
		// because the flag is checked before removal.
		while(datalist.size()>0){}
		m_isEncoding = false;
	}

	public void startEncode() {
		m_isEncoding = true;
		new Thread(this).start();
	}
	public void pauseEncode(boolean pause) {
		// Drops queued chunks; reverb state is destroyed only while the encoder thread is idle.
		datalist.clear();
		if(m_canPause)
			Reverb.destory();
		return;
	}
    
	public boolean canPause(){
		return m_canPause;
	}
	private void mixAudio(short[] recPcm, short[] mixedbuf, int numSamples) {

			short[] mp3_pcm = new short[numSamples];
			m_mp3Decoder.getAudioBuf(mp3_pcm, numSamples);
			// m is 32767, the largest 16-bit sample.
			int m = (int) Math.pow(2, 15) - 1;
			int pcm = 0;

			for (int j = 0; j < numSamples; j++) {
				if(m_canuse_headset){
					// Without a headset pcm stays 0, so the output equals the recording.
					pcm = mp3_pcm[j] /2;
				}
				int rec = recPcm[j];

				double sum;
				if (pcm < 0 && rec < 0) {
					// Sums the samples and subtracts their product scaled by m to soften peaks:
					// pcm 16000 and rec 16000 give 32000 - 256000000 / 32767 = 32000 - 7812 =
					// 24188.
					sum = (pcm + rec) - (pcm * rec) / (-m);
				} else {
					sum = (pcm + rec) - (pcm * rec) / m;
				}
				if (sum > 32767) {
					sum = 32767;
				} else if (sum < -32768) {
					sum = -32768;
				}
				mixedbuf[j] = (short) sum;

			}		
			

	}
	public void run() {
		m_isEncoding = true;
		while (m_isEncoding) {
			// Empty queue: mark the thread as pausable and poll again at once.
			if (datalist.size() == 0){
				m_canPause = true;
				continue;
			}
			m_canPause = false;
			if (m_isEncoding) {
				AudioData data = datalist.remove(0);
				if (data != null) {
					short[] pcm = data.getRawData();
					int len = data.getSize();

					int[] out_l = new int[len];
					int[] out_r = new int[len];
					if (m_cpuCores > 1){
						Reverb.getReverb(len,pcm,out_l,out_r);
					}
					
					short[] reverbsum = new short[len];
					for(int i=0;i<len;i++){
						// Averages the left reverb channel with the dry sample, using integer
						// division.
						reverbsum[i]= (short) ((out_l[i] + pcm[i])/2 );
					}

					short[] result = new short[len];
					if (!m_pauseEncode) {
						this.mixAudio(reverbsum, result, len);
						m_Lame.encodeBuffer(result, len);
					}

				}
			}
		}
		// Runs only after stopEncode clears the flag; the sink is told after the decoder is
		// closed.
		m_mp3Decoder.closeAduioFile();
		if (m_pcmSink != null) {
			m_pcmSink.PCMComplete();
		}

	}
}
