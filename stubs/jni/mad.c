/* Stands in for the app's libmad.so JNI wrapper (org.prilelin.NativeMP3Decoder): MP3 decoding
 * through Debian's libmad. getAudioBuf hands out mono samples (stereo is averaged) at the file's own
 * rate, since PCMProcess mixes them index by index into the mono microphone signal. One file per process. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <pthread.h>
#include <mad.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static unsigned char *data;
static struct mad_stream stream;
static struct mad_frame frame;
static struct mad_synth synth;
static int pos, rate;

static void close_file(void)
{
	if (!data)
		return;
	mad_synth_finish(&synth);
	mad_frame_finish(&frame);
	mad_stream_finish(&stream);
	free(data);
	data = NULL;
}

/* Decodes the next frame into synth; returns 0 at the end of the file. */
static int next_frame(void)
{
	for (;;) {
		if (mad_frame_decode(&frame, &stream) == 0) {
			mad_synth_frame(&synth, &frame);
			pos = 0;
			return 1;
		}
		if (!MAD_RECOVERABLE(stream.error))
			return 0;
	}
}

static short sample(mad_fixed_t v)
{
	v += 1L << (MAD_F_FRACBITS - 16);
	if (v >= MAD_F_ONE)
		v = MAD_F_ONE - 1;
	else if (v < -MAD_F_ONE)
		v = -MAD_F_ONE;
	return v >> (MAD_F_FRACBITS + 1 - 16);
}

/* Opens the file and decodes the first frame from byte offset loop (callers pass 0); returns 1, or -1 if it cannot be read. */
JNIEXPORT jint JNICALL Java_org_prilelin_NativeMP3Decoder_initAudioPlayer(JNIEnv *env, jobject obj, jstring name, jint loop)
{
	const char *path = (*env)->GetStringUTFChars(env, name, NULL);
	FILE *f = fopen(path, "rb");
	long size = 0;
	int ok = -1;
	(*env)->ReleaseStringUTFChars(env, name, path);
	pthread_mutex_lock(&lock);
	close_file();
	if (f) {
		fseek(f, 0, SEEK_END);
		size = ftell(f);
		fseek(f, 0, SEEK_SET);
		data = calloc(size + MAD_BUFFER_GUARD, 1);
		size = fread(data, 1, size, f);
		fclose(f);
		mad_stream_init(&stream);
		mad_frame_init(&frame);
		mad_synth_init(&synth);
		if (loop > size)
			loop = size;
		mad_stream_buffer(&stream, data + loop, size + MAD_BUFFER_GUARD - loop);
		if (next_frame()) {
			rate = synth.pcm.samplerate;
			ok = 1;
		} else
			close_file();
	}
	pthread_mutex_unlock(&lock);
	return ok;
}

/* Fills buffer[0..size) with the next samples (zeros past the end); returns the count decoded, 0 at the end. */
JNIEXPORT jint JNICALL Java_org_prilelin_NativeMP3Decoder_getAudioBuf(JNIEnv *env, jobject obj, jshortArray buffer, jint size)
{
	jshort out[size];
	int n = 0;
	memset(out, 0, sizeof(out));
	pthread_mutex_lock(&lock);
	while (data && n < size) {
		if (pos >= synth.pcm.length && !next_frame())
			break;
		for (; pos < synth.pcm.length && n < size; pos++)
			out[n++] = synth.pcm.channels == 2 ? (sample(synth.pcm.samples[0][pos]) + sample(synth.pcm.samples[1][pos])) / 2
				: sample(synth.pcm.samples[0][pos]);
	}
	pthread_mutex_unlock(&lock);
	(*env)->SetShortArrayRegion(env, buffer, 0, size, out);
	return n;
}

JNIEXPORT jint JNICALL Java_org_prilelin_NativeMP3Decoder_getAudioSamplerate(JNIEnv *env, jobject obj)
{
	return rate;
}

JNIEXPORT void JNICALL Java_org_prilelin_NativeMP3Decoder_closeAduioFile(JNIEnv *env, jobject obj)
{
	pthread_mutex_lock(&lock);
	close_file();
	pthread_mutex_unlock(&lock);
}
