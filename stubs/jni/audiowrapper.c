/* Stands in for the app's libaudiowrapper.so (org.pelronix.AudioCodec), a codec library nothing in
 * the app calls and no package serves: init succeeds, and encode/decode copy the input to the output. */
#include <jni.h>

static jint copy(JNIEnv *env, jbyteArray input, jint in_len, jbyteArray out, jint out_len)
{
	jint n = in_len < out_len ? in_len : out_len;
	jbyte buf[n];
	(*env)->GetByteArrayRegion(env, input, 0, n, buf);
	(*env)->SetByteArrayRegion(env, out, 0, n, buf);
	return n;
}

JNIEXPORT jint JNICALL Java_org_pelronix_AudioCodec_audio_1codec_1init(JNIEnv *env, jclass cls, jint encode)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_org_pelronix_AudioCodec_audio_1encode(JNIEnv *env, jclass cls, jbyteArray input, jint channel, jint in_len, jbyteArray out, jint out_len)
{
	return copy(env, input, in_len, out, out_len);
}

JNIEXPORT jint JNICALL Java_org_pelronix_AudioCodec_audio_1decode(JNIEnv *env, jclass cls, jbyteArray input, jint channel, jint in_len, jbyteArray out, jint out_len)
{
	return copy(env, input, in_len, out, out_len);
}
