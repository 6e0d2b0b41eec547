/*
 * Lyric word-highlight event carrying duration, word and sentence indexes.
 */
package com.dalrotro.contexts;

public class KMusicWordChange {
	public int duration; //持续时间
	public int showWord_index ; //高亮字下标
	public int currentSentence_index ; //当前句下标
}
