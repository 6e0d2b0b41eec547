package com.dalrotro.lyric;

import java.util.ArrayList;
import java.util.List;

/**
 * One lyric line: start and duration in ms from the song start, its text, and per word
 * {offset from the line start, duration} in ms.
 */
public class LyricSentence {
	public int start;
	public int duration;
	/**
	 * The word texts joined; empty when the line has no words.
	 */
	public String sentence;
	public List<int[]> words = new ArrayList<int[]>();
}
