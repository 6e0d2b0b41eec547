package com.dalrotro.listeners;

public interface SentenceChangeListener {
    void OnWillStart(int sentenceId);

    /**
     * Gives both a local and an online path for the sentence that is starting.
     */
    void OnSentenceChange(int sentenceId, String localePath, String onlinePath, int ip);

    void OnWordChange(int sentenceIndex, int wordIndex, int position);

}
