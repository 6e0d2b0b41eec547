package org.quaretor;

/**
 * @desc 构造编码对象
 **/
public class Lame{
	
	/**
     * 转换文件
     *
     * @param inPath  源文件
     * @param outPath 转换文件
     */
    public native int encodeFile(String inPath, String outPath);

    /**
     * 初始化
     * @param sample        输入采样率
     * @param channel    通道
     * @param outSampleRate 输出采样率
     * @param bitrate       输出bit率
     * @param quality       输出音质
     */
    public native void initEncoder(int sample, int channel, int outSampleRate, int bitrate, int quality);

    /**
     * 转换
     *
     * @param buffer  PCM数据
     * @param samples 采样数
     */
    public native void encodeBuffer(short[] buffer, int samples);
    
    /**
     * This overload takes a single short rather than an array and sample count.
     */
    public native void encodeBuffer(short buffer);

    /**
     * 设置输出路径
     *
     * @param mp3FileName 输出文件名
     */
    public native void setMp3FileName(String mp3FileName);

    /**
     * 刷新
     */
    public native void flushBuffer();

    /**
     * 释放编码器
     */
    public native void destroyEncoder();

	/**
	 * Must run before any native method, otherwise they fail to link.
	 */
	public void init(){
		load();
	}
	
    private void load(){
    	try {
    		System.loadLibrary("mp3lame");
		} catch (Throwable e) {
			e.printStackTrace();
		}
    }
}
