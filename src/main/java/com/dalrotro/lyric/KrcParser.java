package com.dalrotro.lyric;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a plain-text krc file: one line per sentence, [startMs,durationMs] followed by
 * <offsetMs,durationMs,0>word for each word. Tag lines such as [ti:...] are skipped.
 */
public class KrcParser {

	/**
	 * matches() needs the whole line to fit. Group 3 is everything after the bracket.
	 */
	private static final Pattern LINE = Pattern.compile("\\[(\\d+),(\\d+)\\](.*)");
	/**
	 * The third number is ignored. The word text runs up to the next '<' and may be empty.
	 */
	private static final Pattern WORD = Pattern.compile("<(\\d+),(\\d+),\\d+>([^<]*)");
	/**
	 * A tag is letters and a colon inside brackets, as in [ti:...].
	 */
	private static final Pattern TAG = Pattern.compile("\\[[A-Za-z]+:.*\\]");

	/**
	 * Throws FileNotFoundException when the file is missing and ParseException when a line is
	 * malformed, a sentence lasts 0 ms or there is no sentence at all.
	 */
	public static List<LyricSentence> parse(String path) throws IOException, ParseException {
		List<LyricSentence> sentences = new ArrayList<LyricSentence>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
		try {
			String line;
			int lineNo = 0;
			while ((line = reader.readLine()) != null) {
				lineNo++;
				line = line.trim();
				if (line.length() == 0 || TAG.matcher(line).matches())
					continue;
				Matcher m = LINE.matcher(line);
				if (!m.matches())
					throw new ParseException(line, lineNo);
				LyricSentence ls = new LyricSentence();
				// Digits beyond the int range throw NumberFormatException, not ParseException.
				ls.start = Integer.parseInt(m.group(1));
				ls.duration = Integer.parseInt(m.group(2));
				if (ls.duration <= 0)
					throw new ParseException(line, lineNo);
				// Example: "[1000,2500]<0,500,0>Hel<500,400,0>lo" gives start 1000, duration 2500,
				// words {0,500} and {500,400}, and sentence "Hello".
				String words = m.group(3);
				Matcher w = WORD.matcher(words);
				StringBuilder text = new StringBuilder();
				int pos = 0;
				// A line with nothing after the bracket gives a sentence with no words and empty
				// text.
				while (pos < words.length()) {
					w.region(pos, words.length());
					// lookingAt is anchored at pos, so any text between words fails the line.
					if (!w.lookingAt())
						throw new ParseException(line, lineNo);
					ls.words.add(new int[] { Integer.parseInt(w.group(1)), Integer.parseInt(w.group(2)) });
					text.append(w.group(3));
					pos = w.end();
				}
				ls.sentence = text.toString();
				sentences.add(ls);
			}
		} finally {
			reader.close();
		}
		// Sentences stay in file order; their start times are neither sorted nor checked.
		if (sentences.size() == 0)
			throw new ParseException(path, 0);
		return sentences;
	}
}
