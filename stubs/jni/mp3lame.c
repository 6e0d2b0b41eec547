/* Stands in for the app's libmp3lame.so JNI wrapper (org.quaretor.Lame): MP3 encoding through
 * Debian's libmp3lame. encodeBuffer appends to the file named by setMp3FileName; with two channels
 * the mono buffer goes to both. One encoder per process. */
#include <jni.h>
#include <stdio.h>
#include <pthread.h>
#include <lame/lame.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static lame_t gf;
static FILE *mp3;
static int inRate = 11025, channels = 1, outRate = 11025, kbps = 32, quality = 5;

static lame_t open_encoder(void)
{
	lame_t g = lame_init();
	lame_set_in_samplerate(g, inRate);
	lame_set_num_channels(g, channels);
	lame_set_out_samplerate(g, outRate);
	lame_set_brate(g, kbps);
	lame_set_quality(g, quality);
	lame_set_bWriteVbrTag(g, 0);
	lame_init_params(g);
	return g;
}

static void encode(lame_t g, FILE *f, short *pcm, int n)
{
	unsigned char out[n * 5 / 4 + 7200];
	int len = lame_encode_buffer(g, pcm, pcm, n, out, sizeof(out));
	if (len > 0 && f)
		fwrite(out, 1, len, f);
}

static void flush(lame_t g, FILE *f)
{
	unsigned char out[7200];
	int len = lame_encode_flush(g, out, sizeof(out));
	if (len > 0 && f)
		fwrite(out, 1, len, f);
}

JNIEXPORT void JNICALL Java_org_quaretor_Lame_initEncoder(JNIEnv *env, jobject obj, jint sample, jint channel, jint outSampleRate, jint bitrate, jint q)
{
	pthread_mutex_lock(&lock);
	inRate = sample; channels = channel; outRate = outSampleRate; kbps = bitrate; quality = q;
	if (gf)
		lame_close(gf);
	gf = open_encoder();
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_org_quaretor_Lame_setMp3FileName(JNIEnv *env, jobject obj, jstring name)
{
	const char *path = (*env)->GetStringUTFChars(env, name, NULL);
	pthread_mutex_lock(&lock);
	if (mp3)
		fclose(mp3);
	mp3 = fopen(path, "wb");
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseStringUTFChars(env, name, path);
}

JNIEXPORT void JNICALL Java_org_quaretor_Lame_encodeBuffer___3SI(JNIEnv *env, jobject obj, jshortArray buffer, jint samples)
{
	jshort pcm[samples];
	(*env)->GetShortArrayRegion(env, buffer, 0, samples, pcm);
	pthread_mutex_lock(&lock);
	if (gf)
		encode(gf, mp3, pcm, samples);
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_org_quaretor_Lame_encodeBuffer__S(JNIEnv *env, jobject obj, jshort sample)
{
	pthread_mutex_lock(&lock);
	if (gf)
		encode(gf, mp3, &sample, 1);
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_org_quaretor_Lame_flushBuffer(JNIEnv *env, jobject obj)
{
	pthread_mutex_lock(&lock);
	if (gf)
		flush(gf, mp3);
	if (mp3)
		fclose(mp3);
	mp3 = NULL;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_org_quaretor_Lame_destroyEncoder(JNIEnv *env, jobject obj)
{
	pthread_mutex_lock(&lock);
	if (gf)
		lame_close(gf);
	if (mp3)
		fclose(mp3);
	gf = NULL;
	mp3 = NULL;
	pthread_mutex_unlock(&lock);
}

/* Converts a raw 16-bit little-endian PCM file (one sample per frame, as encodeBuffer takes it) to
 * MP3 with the initEncoder settings, on an encoder of its own. Returns 0, or -1 if a file cannot be opened. */
JNIEXPORT jint JNICALL Java_org_quaretor_Lame_encodeFile(JNIEnv *env, jobject obj, jstring inPath, jstring outPath)
{
	const char *ip = (*env)->GetStringUTFChars(env, inPath, NULL);
	const char *op = (*env)->GetStringUTFChars(env, outPath, NULL);
	FILE *in = fopen(ip, "rb"), *out = in ? fopen(op, "wb") : NULL;
	short pcm[4096];
	size_t n;
	lame_t g;
	(*env)->ReleaseStringUTFChars(env, inPath, ip);
	(*env)->ReleaseStringUTFChars(env, outPath, op);
	if (!out) {
		if (in)
			fclose(in);
		return -1;
	}
	pthread_mutex_lock(&lock);
	g = open_encoder();
	pthread_mutex_unlock(&lock);
	while ((n = fread(pcm, sizeof(short), 4096, in)) > 0)
		encode(g, out, pcm, n);
	flush(g, out);
	lame_close(g);
	fclose(in);
	fclose(out);
	return 0;
}
