/* Stands in for the app's libFenleRelWrapper.so (org.fenlerel.FenleRel), an RTP library no package
 * serves: RTP over a plain UDP socket, one session per FenleRel object.
 * setJNIEnv opens the session; nativeWorker(localPort, serverPort, host, reg, regLen) binds localPort
 * (0: any), sends reg[0..regLen) as a registration packet if regLen > 0, then blocks receiving until
 * stopRtp/exitRtp, handing each payload to onRtpRecvListener in a fresh byte[] (in mode 1, the default).
 * sendPacket sends a payload as RTP v2, payload type 97, sequence +1, timestamp +160 each packet;
 * regPacket sends its bytes with the same 12-byte header but payload type 100, for the relay to learn
 * this endpoint (the app puts int32 LE userid, int32 LE roomid there). */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <stdint.h>
#include <pthread.h>
#include <poll.h>
#include <unistd.h>
#include <netdb.h>
#include <arpa/inet.h>
#include <sys/socket.h>

#define PT_VOICE 97
#define PT_REG 100

struct session {
	struct session *next;
	jobject obj;
	int fd, mode, active, gone;
	volatile int run;
	struct sockaddr_in peer;
	uint16_t seq;
	uint32_t ts, ssrc;
};
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static struct session *sessions;

/* Called with lock held. */
static struct session *find(JNIEnv *env, jobject obj)
{
	struct session *s;
	for (s = sessions; s; s = s->next)
		if ((*env)->IsSameObject(env, s->obj, obj))
			return s;
	return NULL;
}

static void result(JNIEnv *env, jobject obj, const char *msg)
{
	jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), "rtpresultFromJNI", "(Ljava/lang/String;)V");
	(*env)->CallVoidMethod(env, obj, m, (*env)->NewStringUTF(env, msg));
}

static void send_rtp(JNIEnv *env, jobject obj, int pt, jbyteArray buf, jint n)
{
	unsigned char pkt[12 + n];
	struct session *s;
	(*env)->GetByteArrayRegion(env, buf, 0, n, (jbyte *)pkt + 12);
	pthread_mutex_lock(&lock);
	s = find(env, obj);
	if (s && s->fd >= 0) {
		pkt[0] = 0x80;
		pkt[1] = pt;
		*(uint16_t *)(pkt + 2) = htons(s->seq);
		*(uint32_t *)(pkt + 4) = htonl(s->ts);
		*(uint32_t *)(pkt + 8) = htonl(s->ssrc);
		if (pt == PT_VOICE) {
			s->seq++;
			s->ts += 160;
		}
		sendto(s->fd, pkt, sizeof(pkt), 0, (struct sockaddr *)&s->peer, sizeof(s->peer));
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_org_fenlerel_FenleRel_setJNIEnv(JNIEnv *env, jobject obj)
{
	struct session *s;
	pthread_mutex_lock(&lock);
	s = find(env, obj);
	if (!s) {
		s = calloc(1, sizeof(*s));
		s->obj = (*env)->NewGlobalRef(env, obj);
		s->fd = -1;
		s->mode = 1;
		s->ssrc = (uint32_t)time(NULL) ^ (uint32_t)(uintptr_t)s;
		s->next = sessions;
		sessions = s;
	}
	s->run = 1;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_org_fenlerel_FenleRel_setMode(JNIEnv *env, jobject obj, jint mode)
{
	struct session *s;
	pthread_mutex_lock(&lock);
	if ((s = find(env, obj)))
		s->mode = mode;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_org_fenlerel_FenleRel_nativeWorker(JNIEnv *env, jobject obj, jint localPort, jint serverPort, jstring address, jbyteArray rtpBuffer, jint bufferSize)
{
	jmethodID onRecv = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), "onRtpRecvListener", "([BI)V");
	const char *host = (*env)->GetStringUTFChars(env, address, NULL);
	struct addrinfo hints = { .ai_family = AF_INET, .ai_socktype = SOCK_DGRAM }, *ai = NULL;
	struct sockaddr_in local = { .sin_family = AF_INET, .sin_port = htons(localPort) };
	struct session *s;
	unsigned char pkt[2048];
	int fd, one = 1, ok = getaddrinfo(host, NULL, &hints, &ai) == 0;
	(*env)->ReleaseStringUTFChars(env, address, host);
	fd = socket(AF_INET, SOCK_DGRAM, 0);
	setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof(one));
	if (!ok || bind(fd, (struct sockaddr *)&local, sizeof(local)) < 0) {
		close(fd);
		if (ai)
			freeaddrinfo(ai);
		result(env, obj, "rtp: cannot open the session");
		return;
	}
	pthread_mutex_lock(&lock);
	s = find(env, obj);
	if (s) {
		s->fd = fd;
		s->active = 1;
		s->peer = *(struct sockaddr_in *)ai->ai_addr;
		s->peer.sin_port = htons(serverPort);
	}
	pthread_mutex_unlock(&lock);
	freeaddrinfo(ai);
	if (!s) {
		close(fd);
		return;
	}
	if (bufferSize > 0)
		send_rtp(env, obj, PT_REG, rtpBuffer, bufferSize);
	result(env, obj, "rtp: worker started");
	while (s->run && !s->gone) {
		struct pollfd p = { .fd = fd, .events = POLLIN };
		int n, off;
		if (poll(&p, 1, 100) <= 0)
			continue;
		n = recv(fd, pkt, sizeof(pkt), 0);
		off = 12 + 4 * (pkt[0] & 0x0f);
		if (n <= off || (pkt[0] >> 6) != 2 || s->mode != 1)
			continue;
		jbyteArray payload = (*env)->NewByteArray(env, n - off);
		(*env)->SetByteArrayRegion(env, payload, 0, n - off, (jbyte *)pkt + off);
		(*env)->CallVoidMethod(env, obj, onRecv, payload, n - off);
		if ((*env)->ExceptionCheck(env)) {
			(*env)->ExceptionDescribe(env);
			(*env)->ExceptionClear(env);
		}
		(*env)->DeleteLocalRef(env, payload);
	}
	pthread_mutex_lock(&lock);
	close(fd);
	s->fd = -1;
	s->active = 0;
	if (s->gone)
		free(s);
	pthread_mutex_unlock(&lock);
	result(env, obj, "rtp: worker stopped");
}

JNIEXPORT void JNICALL Java_org_fenlerel_FenleRel_sendPacket(JNIEnv *env, jobject obj, jbyteArray rtpBuffer, jint bufferSize)
{
	send_rtp(env, obj, PT_VOICE, rtpBuffer, bufferSize);
}

JNIEXPORT void JNICALL Java_org_fenlerel_FenleRel_regPacket(JNIEnv *env, jobject obj, jbyteArray rtpBuffer, jint bufferSize)
{
	send_rtp(env, obj, PT_REG, rtpBuffer, bufferSize);
}

JNIEXPORT void JNICALL Java_org_fenlerel_FenleRel_stopRtp(JNIEnv *env, jobject obj)
{
	struct session *s;
	pthread_mutex_lock(&lock);
	if ((s = find(env, obj)))
		s->run = 0;
	pthread_mutex_unlock(&lock);
}

/* Ends the session: the worker returns, the port is freed and the object is no longer held. */
JNIEXPORT void JNICALL Java_org_fenlerel_FenleRel_exitRtp(JNIEnv *env, jobject obj)
{
	struct session **p, *s;
	pthread_mutex_lock(&lock);
	for (p = &sessions; (s = *p); p = &s->next)
		if ((*env)->IsSameObject(env, s->obj, obj)) {
			*p = s->next;
			(*env)->DeleteGlobalRef(env, s->obj);
			s->run = 0;
			s->gone = 1;
			if (!s->active)
				free(s);
			break;
		}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jstring JNICALL Java_org_fenlerel_FenleRel_stringFromJni(JNIEnv *env, jobject obj)
{
	return (*env)->NewStringUTF(env, "FenleRel stand-in: RTP over UDP");
}
