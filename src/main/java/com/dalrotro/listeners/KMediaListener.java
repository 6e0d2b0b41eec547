/*
 * Playback callbacks: start with duration and two sentences, progress, and completion.
 */
package com.dalrotro.listeners;

public interface KMediaListener {
    //开始播放
    void OnStart(int duration, String firstSentence, String secondSentence);

    //播放进度
    void OnPlayProgress(int progress);

    //播放完
    void OnPlayComplete();
}
