package com.syrevex;

public class Reverb {
	/**
	 * 加载效果器库
	 */
	public static void create() {
		// Native methods below fail with UnsatisfiedLinkError until this has run, because nothing
		// else in the class loads the library.
		System.loadLibrary("reverb");
	}

	/**
	 * 初始化效果器
	 * @param iMode 0: LargeHall
    1: MediumHall
    2: SmallHall
    3: LargeRoom
    4: MediumRoom
    5: SmallRoom
    6: Plate
	 */
	public native static void init(int iMode);

	/**
	 * 数据处理
	 * @param iSize 数据长度
	 * @param audioData 原始数据
	 * @param outL 出参：左声道混响数据
	 * @param outR 出参：右声道混响数据
	 */
	public native static void getReverb(int iSize,short[] audioData,int outL[],int outR[]);

	/**
	 * 释放效果器
	 */
	public native static void destory();
}
