/*
 * Callbacks for service loss, recording creation errors with two error-type codes, MP3 decode
 * errors and PCM completion.
 */
package com.dalrotro.listeners;

public interface IKmusicSink {
    void ServiceInvalid();

    void AudioRecordCreateError(int errorType);

    public final static int AUDIORECORD_ERROR_UNSUPPORT_SAMPLERATE = 100;
    public final static int AUDIORECORD_ERROR_MUSTFIXED_SAMPLERATE = 101;

    void DecodeMp3Error();

    void PCMComplete();
}
