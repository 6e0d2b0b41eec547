/*
 * Test screen for microphone capture, PCM and Speex playback, a TCP media/chat client and the
 * AudioWrapper record/listen service, and the receiver of media and chat server callbacks.
 * setListener wires the buttons to the shared audio fields, mClientSocket and the AudioWrapper
 * singleton. initAudioTrack must run before initAudioRecorder because the recorder halves the
 * field rate the track sets. initlog must run before log, sendMediaData or playspeex write to the
 * log file. Incoming packets are decoded with LEByteArrayInput and either printed or stored in
 * NetConfig.
 */
package com.dalrotro;

import android.app.Activity;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dalrotro.config.NetConfig;
import com.dalrotro.kmcclientrelease.R;
import com.dalrotro.listeners.OnChatTcpPacketRecv;
import com.dalrotro.listeners.OnMediaTcpPacketRecv;
import com.dalrotro.live.audioservice.AudioWrapper;
import com.dalrotro.net.ClientSocket;
import com.dalrotro.socketsink.ClientMediaSocketSink;
import com.dalrotro.util.ByteArraysUtil;
import com.dalrotro.util.IGlobalDef;
import com.dalrotro.util.LEByteArrayInput;
import com.dalrotro.util.LEByteArrayOutput;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.talsalio.Speex;

public class MainActivity extends Activity implements OnMediaTcpPacketRecv,
		OnChatTcpPacketRecv {

	private EditText m_etServerAddr;
	private EditText m_etUserID;
	private Button btnPlayRaw;
	private Button btnPlaySpeex;
	private Button btnPauseButton;
	private Button btnConnectServerButton;
	private Button btnSendDataButton;
	private Button btnSendMessage;
	private Speex mSpeex = new Speex();
	private Thread mThreadRecorderSpeex;

	private Thread mThread;
	private boolean mThreadFlag;
	private AudioTrack m_audioTrack;
	private String mp3filePath;

	private MediaPlayer mediaPlayer;

	private int samplerate;

	private AudioTrack mAudioTrack;
	private AudioRecord mAudioRecord;

	private int mAudioMinBufSize;
	private short[] mAudioOutBuffer;
	private int mRecoderMinBufSize;
	private short[] mRecorderInBuffer;
	private Thread mThreadRecorder;
	private boolean bDecoderValid = true;
	private ClientSocket mClientSocket;
	private ClientMediaSocketSink mClientSocketSink;
	
	private Button btnRecordILBC;
	private Button btnPlayILBC;
	AudioWrapper audioWrapper;
	
	File logFile;
	DataOutputStream dosLog;

	static {
		// Runs once when the class is first initialized; if the native library cannot be loaded an
		// UnsatisfiedLinkError is thrown before any instance exists.
		System.loadLibrary("mad");
	}
	
	private void initlog(){
		// The file sits at the root of external storage, and FileOutputStream truncates any
		// earlier log; on FileNotFoundException dosLog stays null.
		logFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/DalroTro.log");
		try {
			dosLog = new DataOutputStream(new BufferedOutputStream(
					new FileOutputStream(logFile)));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	private void log(String strlog){
		try {
			// writeUTF prefixes each entry with a two-byte length and uses modified UTF-8, so the
			// file is not plain text; entries stay in the buffer until it fills or is flushed, and
			// IOExceptions are dropped.
			dosLog.writeUTF(strlog);
		} catch (IOException e) {
			
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// The same singleton is stopped again in onDestroy.
		audioWrapper = AudioWrapper.getInstance();
		
		Toast.makeText(getApplicationContext(), "........", Toast.LENGTH_LONG).show();
	}

	private void startRecordingRaw() {
		// The worker thread only calls startRecording and then ends; mAudioRecord must already
		// exist, from initAudioRecorder.
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				mAudioRecord.startRecording();
			}
		});
		t.start();
	}

	private void setListener() {
		btnPlayRaw = (Button) findViewById(R.id.buttonPlayRaw);
		btnPlaySpeex = (Button) findViewById(R.id.buttonPlaySpeex);
		btnPauseButton = (Button) findViewById(R.id.buttonPause);
		btnSendMessage = (Button) findViewById(R.id.buttonSendMessage);
		btnPlayRaw.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A Thread object can be started only once, so a later click reaching this branch
				// needs a fresh mThreadRecorder.
				if (mediaPlayer.isPlaying() == false) {
					mediaPlayer.start();
					mAudioRecord.startRecording();
					mThreadRecorder.start();

					Toast.makeText(getApplicationContext(), "play",
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getApplicationContext(),
							"Already in play", Toast.LENGTH_SHORT).show();
				}
			}
		});

		btnPlaySpeex.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mediaPlayer.isPlaying() == false) {
					mediaPlayer.start();
					mAudioRecord.startRecording();
					mThreadRecorderSpeex.start();
					Toast.makeText(getApplicationContext(), "play",
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getApplicationContext(),
							"Already in play", Toast.LENGTH_SHORT).show();
				}
			}
		});

		btnPauseButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clears the shared flag and stops the MediaPlayer; the AudioRecord and the
				// recorder threads are not stopped here.
				mThreadFlag = false;
				mediaPlayer.stop();
			}
		});

		btnConnectServerButton = (Button) findViewById(R.id.buttonConnect);
		btnConnectServerButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mClientSocket != null) {
					try {
						// A non-numeric user ID throws NumberFormatException, which the empty
						// catch swallows, so no connect is attempted; the host and port are fixed
						// and the server address field is not read.
						mClientSocketSink.setUserID(Integer
								.parseInt((m_etUserID.getText().toString())),
								1000);
						mClientSocket
								.Connect("192.168.8.117", 10002);
					} catch (Exception e) {
					}
				}

			}
		});

		btnSendDataButton = (Button) findViewById(R.id.buttonSendData);
		btnSendDataButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mClientSocket != null) {
					try {
						// Sends a fixed 15-byte test payload holding the values 1 to 15.
						byte[] buffer = new byte[]{1,2,3,4,5,6,7,8,9,10,11,12,13,14,15};
						sendMediaData(buffer, 15);
					} catch (Exception e) {
					}
				}
			}
		});
		
		btnRecordILBC = (Button) findViewById(R.id.buttonRecordILBC);
		btnRecordILBC.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The typed host is stored in NetConfig before recording starts, so it is in place
				// when the service begins.
				NetConfig.setServerHost(m_etServerAddr.getText().toString());
				audioWrapper.startRecord();
			}
		});
		
		btnPlayILBC = (Button) findViewById(R.id.buttonPlayILBC);
		btnPlayILBC.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				NetConfig.setServerHost(m_etServerAddr.getText().toString());
				audioWrapper.startListen();
			}
		});
		
		btnSendMessage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendChatData("本文档是 Redis Command Reference 的简体中文翻译版， 原文十一个部分、共一百多个命令已经全部翻译完毕。");
				
			}
		});
		
	}

	// PCM AudioTrack
	private void initAudioTrack() {
		// 44100 / 2 gives 22050 Hz; the track buffer is twice the platform minimum.
		samplerate = 44100;
		samplerate = samplerate / 2;
		mAudioMinBufSize = AudioTrack.getMinBufferSize(samplerate,
				AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
		mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, samplerate,
				AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT,
				mAudioMinBufSize * 2, AudioTrack.MODE_STREAM);
	}

	// PCM AudioRecord
	private void initAudioRecorder() {
		// Shadows the field: with the field at 22050 the recorder runs at 11025 Hz; if
		// initAudioTrack has not run the field is 0 and so is this rate.
		int samplerate = MainActivity.this.samplerate / 2;
		int channelconfiguration = AudioFormat.CHANNEL_IN_STEREO;
		mRecoderMinBufSize = AudioRecord.getMinBufferSize(samplerate,
				channelconfiguration, AudioFormat.ENCODING_PCM_16BIT);
		mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, samplerate,
				channelconfiguration, AudioFormat.ENCODING_PCM_16BIT,
				mRecoderMinBufSize * 2);
	}

	public void sendMediaData(byte[] buffer, int dwDataSize){
		// Only the first dwDataSize bytes of buffer are copied, so buffer must hold at least that
		// many.
		LEByteArrayOutput lebao = new LEByteArrayOutput();
		lebao.write(buffer, 0, dwDataSize);
		mClientSocket.SendData(IGlobalDef.CMD_SENDMEDIADATA, 0, lebao.toByteArray(), dwDataSize);
		log("sendMediaData:dwDataSize="+dwDataSize);
	}
	
	private void sendChatData(String message){
		LEByteArrayOutput lebao = new LEByteArrayOutput();
		// Layout: a 4-byte integer of 1000, then the message in the platform default charset, then
		// zero padding up to CHAT_MESSAGE_MAX_LEN.
		lebao.writeInt(1000);
		int pre = lebao.size();
		lebao.write(message.getBytes());
		// pad the message text to a fixed 280 bytes
		ByteArraysUtil.writeZero(lebao, IGlobalDef.CHAT_MESSAGE_MAX_LEN - (lebao.size() - pre));
		// 4 bytes of header plus the 280-byte text field.
		int dwDataSize = 284;
        lebao.toByteArray();
        
        mClientSocket.SendData(IGlobalDef.CMD_C_CHATMESSAGE, 0, lebao.toByteArray(), dwDataSize);
}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		// Audio is stopped before the activity is torn down; System.exit then ends the whole
		// process, including every other activity and thread.
		audioWrapper.stopListen();
		audioWrapper.stopRecord();
		super.onDestroy();
		System.exit(0);
	}

	public void playspeex() {
		// Stereo 16-bit at 11025 Hz, with a buffer of exactly the minimum size.
		int audioSampleRate = 11025;
		try {
			int mAudioMinBufSize = AudioTrack.getMinBufferSize(audioSampleRate,
					AudioFormat.CHANNEL_OUT_STEREO,
					AudioFormat.ENCODING_PCM_16BIT);
			log("playspeex:int mAudioMinBufSize ="+mAudioMinBufSize);
			m_audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
					audioSampleRate, AudioFormat.CHANNEL_OUT_STEREO,
					AudioFormat.ENCODING_PCM_16BIT, mAudioMinBufSize,
					AudioTrack.MODE_STREAM);
			// play only starts the stream; audio is heard once samples are written to
			// m_audioTrack.
			m_audioTrack.play();

		} catch (Throwable t) {
			log("AudioTrack ERROR Playback Failed:"+t.getMessage());	
			Log.e("AudioTrack", "Playback Failed");
		}
	}

	@Override
	public void OnMediaServerUserLoginSuccess(byte[] pBuffer, int wDataSize) {
		LEByteArrayInput lebai = new LEByteArrayInput(pBuffer);
		// The first integer of the login reply is the RTP port, which becomes the port in
		// NetConfig.
		int rtpport = lebai.readInt();
		System.out.println("login success, rtp port:"+rtpport);
		NetConfig.setServerPort(rtpport);
	}

	/**
	 * These callbacks are empty: the events leave this activity's state unchanged.
	 */
	@Override
	public void OnMediaServerUserLoginError(byte[] pBuffer, int wDataSize) {
		
	}

	@Override
	public void OnMediaServerUserComeIn(byte[] pBuffer, int wDataSize) {
		LEByteArrayInput lebai = new LEByteArrayInput(pBuffer);
		int dwUserID = lebai.readInt();
		System.out.println("UserID:"+dwUserID+"   come in.");
	}

	@Override
	public void OnMediaServerUserLeave(byte[] pBuffer, int wDataSize) {
		
	}

	@Override
	public void OnUserForbidTalk(byte[] pBuffer, int wDataSize) {
		
	}

	@Override
	public void OnUserCanTalk(byte[] pBuffer, int wDataSize) {
		
	}

	@Override
	public void OnUserCanRtp(byte[] pBuffer, int wDataSize) {
		
	}

	@Override
	public void OnUserForbidRtp(byte[] pBuffer, int wDataSize) {
		
	}

	@Override
	public void OnChatMessage(byte[] pBuffer, int wDataSize) {
		LEByteArrayInput lebai = new LEByteArrayInput(pBuffer);
		// The text field has a fixed length, so the string is taken from a buffer of
		// CHAT_MESSAGE_MAX_LEN bytes whatever wDataSize is.
		int BLENGTH = IGlobalDef.CHAT_MESSAGE_MAX_LEN;
        byte[] byteMessage = new byte[BLENGTH];
        ByteArraysUtil.memcpy(pBuffer, byteMessage, BLENGTH, 0, 0);
        String message = ByteArraysUtil.Byte2Str(byteMessage, BLENGTH);
        System.out.println(message);
	}

	@Override
	public void OnChatServerUserLoginSuccess(byte[] pBuffer, int wDataSize) {
		
	}

	@Override
	public void OnChatServerUserLoginError(byte[] pBuffer, int wDataSize) {
		
	}

	@Override
	public void OnChatServerUserComeIn(byte[] pBuffer, int wDataSize) {
		
	}

	@Override
	public void OnChatServerUserLeave(byte[] pBuffer, int wDataSize) {
		
	}

	@Override
	public void OnRoomStop() {
		
	}

	@Override
	public void OnServerOffline() {
		
	}

	@Override
	public void OnUserBeKick(byte[] pBuffer, int wDataSize) {
		
	}
}
