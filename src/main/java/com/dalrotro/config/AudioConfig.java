/*
 * Shared audio settings: mono 16-bit PCM at 11025 Hz, recorded from the microphone and played back
 * on one channel.
 */
package com.dalrotro.config;

import android.media.AudioFormat;
import android.media.MediaRecorder;

public class AudioConfig {
	
	public static final int SAMPLERATE = 11025;
	public static final int PLAYER_CHANNEL_CONFIG = AudioFormat.CHANNEL_OUT_MONO;
	public static final int RECORDER_CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
	public static final int AUDIO_RESOURCE = MediaRecorder.AudioSource.MIC;
	public static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
}
