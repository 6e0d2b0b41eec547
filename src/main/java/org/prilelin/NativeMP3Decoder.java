/*
 * Native MP3 decoding: the constructor loads the library, then the native methods open a file,
 * read decoded PCM samples and close it.
 */
package org.prilelin;

/**
 * 采用LibMad Mp3 Jni 方式解码
 */
public class NativeMP3Decoder {

    private int ret;

    public NativeMP3Decoder(){
    	load();
    }
    
    private void load(){     
    	// A load failure is only printed, so construction still completes.
    	try {
    		System.loadLibrary("mad");
		} catch (Throwable e) {
			e.printStackTrace();
		}

    }

    // 打开播放文件
    public native int initAudioPlayer(String mp3_file_name,int loop);
    /*
     * 读取解码后的PCM数据
     * */
    public native int getAudioBuf(short[] buffer,int size);
    
    /*
     * 获取采样率
     * */
    public native int getAudioSamplerate();
    /*
     * close
     * */
    public native void closeAduioFile();
}
