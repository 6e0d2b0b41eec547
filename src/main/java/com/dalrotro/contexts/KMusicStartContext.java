/*
 * Lyric start event carrying its duration and first two lines.
 */
package com.dalrotro.contexts;

public class KMusicStartContext {
	public int duration ; //持续时间
	public String firstSentence ; //第一句
	public String secondSentence ; //第二句
}
