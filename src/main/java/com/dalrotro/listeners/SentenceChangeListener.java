package com.dalrotro.listeners;

public interface SentenceChangeListener {
    void OnWillStart(int remain);

    /**
     * Gives the sentence that is starting, the one after it and its duration.
     */
    void OnSentenceChange(int sentenceIndex, String sentence, String nextSentence, int duration);

    void OnWordChange(int sentenceIndex, int wordIndex, int duration);

}
