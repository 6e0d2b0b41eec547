/* Stands in for the app's libspeex.so JNI wrapper (org.talsalio.Speex): narrowband Speex through
 * Debian's libspeex. One codec per process, reference-counted by open/close. */
#include <jni.h>
#include <speex/speex.h>

static int refs;
static void *enc, *dec;
static SpeexBits ebits, dbits;
static int frame;

JNIEXPORT jint JNICALL Java_org_talsalio_Speex_open(JNIEnv *env, jobject obj, jint compression)
{
	int q = compression;
	if (refs++ > 0)
		return 0;
	enc = speex_encoder_init(&speex_nb_mode);
	dec = speex_decoder_init(&speex_nb_mode);
	speex_encoder_ctl(enc, SPEEX_SET_QUALITY, &q);
	speex_encoder_ctl(enc, SPEEX_GET_FRAME_SIZE, &frame);
	speex_bits_init(&ebits);
	speex_bits_init(&dbits);
	return 0;
}

JNIEXPORT jint JNICALL Java_org_talsalio_Speex_getFrameSize(JNIEnv *env, jobject obj)
{
	return frame;
}

JNIEXPORT jint JNICALL Java_org_talsalio_Speex_getDecodeFrameSize(JNIEnv *env, jobject obj)
{
	int n;
	speex_decoder_ctl(dec, SPEEX_GET_FRAME_SIZE, &n);
	return n;
}

/* Encodes size samples from lin[offset..] (ceil(size/frame) frames) into one bit stream; returns the bytes written. */
JNIEXPORT jint JNICALL Java_org_talsalio_Speex_encode(JNIEnv *env, jobject obj, jshortArray lin, jint offset, jbyteArray encoded, jint size)
{
	jshort buf[frame];
	jsize outlen = (*env)->GetArrayLength(env, encoded);
	char out[outlen];
	int i, n;
	speex_bits_reset(&ebits);
	for (i = 0; i < size; i += frame) {
		n = size - i < frame ? size - i : frame;
		for (int j = n; j < frame; j++)
			buf[j] = 0;
		(*env)->GetShortArrayRegion(env, lin, offset + i, n, buf);
		speex_encode_int(enc, buf, &ebits);
	}
	n = speex_bits_write(&ebits, out, outlen);
	(*env)->SetByteArrayRegion(env, encoded, 0, n, (jbyte *)out);
	return n;
}

/* Decodes one frame from encoded[0..size) into lin[0..frame); returns the frame size. */
JNIEXPORT jint JNICALL Java_org_talsalio_Speex_decode(JNIEnv *env, jobject obj, jbyteArray encoded, jshortArray lin, jint size)
{
	char in[size];
	jshort buf[frame];
	(*env)->GetByteArrayRegion(env, encoded, 0, size, (jbyte *)in);
	speex_bits_read_from(&dbits, in, size);
	speex_decode_int(dec, &dbits, buf);
	(*env)->SetShortArrayRegion(env, lin, 0, frame, buf);
	return frame;
}

JNIEXPORT void JNICALL Java_org_talsalio_Speex_close(JNIEnv *env, jobject obj)
{
	if (refs == 0 || --refs > 0)
		return;
	speex_bits_destroy(&ebits);
	speex_bits_destroy(&dbits);
	speex_encoder_destroy(enc);
	speex_decoder_destroy(dec);
}
