/*
 * Lyric sentence-change event: duration, sentence index, current and next line.
 */
package com.dalrotro.contexts;

public class KMusicSentenceChange {
	public int duration;
	public int currentSentence_index;
	public String sentence;
	public String nextSentence;
}
