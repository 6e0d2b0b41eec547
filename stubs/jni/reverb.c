/* Stands in for the app's libreverb.so (com.syrevex.Reverb), which no package serves: a small
 * Schroeder/Freeverb-style reverb of four damped comb filters and two all-pass filters per side.
 * getReverb leaves the input untouched and writes the wet signal to outL/outR. It works without init
 * (MediumRoom) and after destory (the state starts again from silence). */
#include <jni.h>
#include <string.h>
#include <pthread.h>

#define SPREAD 6
static const int combLen[4] = { 279, 297, 319, 339 }, apLen[2] = { 139, 110 };
static const float presets[7][2] = { /* feedback, damping */
	{ 0.88f, 0.20f }, { 0.84f, 0.30f }, { 0.80f, 0.35f }, { 0.78f, 0.40f }, { 0.74f, 0.45f }, { 0.70f, 0.50f }, { 0.82f, 0.10f }
};

struct side {
	float comb[4][339 + SPREAD], store[4], ap[2][139 + SPREAD];
	int ci[4], ai[2];
};
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static struct side left, right;
static int mode = 4;

static float process(struct side *s, int spread, float in)
{
	float out = 0, fb = presets[mode][0], damp = presets[mode][1];
	for (int i = 0; i < 4; i++) {
		float y = s->comb[i][s->ci[i]];
		s->store[i] = y * (1 - damp) + s->store[i] * damp;
		s->comb[i][s->ci[i]] = in + s->store[i] * fb;
		if (++s->ci[i] >= combLen[i] + spread)
			s->ci[i] = 0;
		out += y;
	}
	for (int i = 0; i < 2; i++) {
		float b = s->ap[i][s->ai[i]];
		s->ap[i][s->ai[i]] = out + b * 0.5f;
		out = b - out;
		if (++s->ai[i] >= apLen[i] + spread)
			s->ai[i] = 0;
	}
	return out;
}

static jint clip(float v)
{
	return v > 32767 ? 32767 : v < -32768 ? -32768 : (jint)v;
}

JNIEXPORT void JNICALL Java_com_syrevex_Reverb_init(JNIEnv *env, jclass cls, jint iMode)
{
	pthread_mutex_lock(&lock);
	memset(&left, 0, sizeof(left));
	memset(&right, 0, sizeof(right));
	mode = iMode >= 0 && iMode < 7 ? iMode : 4;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_syrevex_Reverb_getReverb(JNIEnv *env, jclass cls, jint iSize, jshortArray audioData, jintArray outL, jintArray outR)
{
	jshort in[iSize];
	jint l[iSize], r[iSize];
	(*env)->GetShortArrayRegion(env, audioData, 0, iSize, in);
	pthread_mutex_lock(&lock);
	for (int i = 0; i < iSize; i++) {
		float x = in[i] * 0.1f;
		l[i] = clip(process(&left, 0, x));
		r[i] = clip(process(&right, SPREAD, x));
	}
	pthread_mutex_unlock(&lock);
	(*env)->SetIntArrayRegion(env, outL, 0, iSize, l);
	(*env)->SetIntArrayRegion(env, outR, 0, iSize, r);
}

JNIEXPORT void JNICALL Java_com_syrevex_Reverb_destory(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&lock);
	memset(&left, 0, sizeof(left));
	memset(&right, 0, sizeof(right));
	mode = 4;
	pthread_mutex_unlock(&lock);
}
