package org.pelronix;

public class AudioCodec {
	// ///////////////////////////////////////////////////////////////////
	// init functions
	// ///////////////////////////////////////////////////////////////////
	// init encode or decode
	// 0 for decode, 1 for encode

	public native static int audio_codec_init(int encode);

	// ///////////////////////////////////////////////////////////////////
	// encode and decode functions
	// ///////////////////////////////////////////////////////////////////
	// input: data input
	// in_len: data length input
	// out: coded or decoded data output
	// out_len: output buffer length

	public native static int audio_encode(byte[] input, int channel,
			int in_len, byte[] out, int out_len);

	/**
	 * Loaded in a static block, so the library is present before the first native call; a load
	 * failure surfaces as an error during class initialisation.
	 */
	public native static int audio_decode(byte[] input, int channel,
			int in_len, byte[] out, int out_len);

	static {
		// The 0/1 encode flag passed to audio_codec_init decides whether later calls should encode
		// or decode.
		System.loadLibrary("audiowrapper");
	}
}
