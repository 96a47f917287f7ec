/*
 * Stand-in for the QLM plate camera client SDK ("yydsLprSdk"), the camera maker's native library,
 * which cannot be had here. It is not the real SDK: it holds only the functions that the Java
 * binding com.brasavo.carmera.drive.qlm.sdk.YYDSSDKLibrary calls. Cameras open at any ip and
 * stream video into the given window without drawing anything; the encryption settings are kept
 * per session as they are set. LPRYYDSClient_Stub_Window (this stand-in's own export) tells a test
 * which window a session streams into (0 when it does not stream).
 */
#include <pthread.h>
#include <string.h>

#define MAX 64
typedef struct { int level; int checkcode; unsigned char key[16]; int startTime; int endTime; } TNetEncyptoPara;
typedef struct { int ret; } TNetEncyptoPara_Ret;

static int inited;
static int opened[MAX];
static long window[MAX];
static TNetEncyptoPara encrypto[MAX];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

int LPRYYDSClient_Init(void) { inited = 1; return 1; }

void LPRYYDSClient_UnInit(void) { inited = 0; }

void LPRYYDSLoadInfo(const char *user, const char *pwd, unsigned char *reserve) {
	(void) user; (void) pwd; (void) reserve;
}

/* Returns a session from 1 up; 0 when the SDK is not initialised or no session is free. */
long LPRYYDSClient_Open(const char *ip, short port, const char *user, const char *pwd) {
	long s = 0;
	int i;
	(void) port; (void) user; (void) pwd;
	if (!inited || ip == 0 || ip[0] == 0) return 0;
	pthread_mutex_lock(&lock);
	for (i = 1; i < MAX; i++) if (!opened[i]) { opened[i] = 1; window[i] = 0; s = i; break; }
	pthread_mutex_unlock(&lock);
	return s;
}

static int valid(long s) { return s > 0 && s < MAX && opened[s]; }

/* 1 is success, as the callers check. */
int LPRYYDSClient_StartStream(long s, long hWnd) {
	if (!valid(s)) return 0;
	window[s] = hWnd;
	return 1;
}

int LPRYYDSClient_SetDisPlayWnd(long s, long hWnd) {
	if (!valid(s) || window[s] == 0) return 0;
	window[s] = hWnd;
	return 1;
}

/* Stops the stream and ends the session. */
int LPRYYDSClient_Stop(long s) {
	if (!valid(s)) return 0;
	window[s] = 0;
	opened[s] = 0;
	return 1;
}

int LPRYYDSClient_GetEncryptoPara(long s, TNetEncyptoPara *p) {
	if (!valid(s)) return 0;
	memcpy(p, &encrypto[s], sizeof(*p));
	return 1;
}

int LPRYYDSClient_SetEncryptoPara(long s, TNetEncyptoPara *p, TNetEncyptoPara_Ret *r) {
	if (!valid(s)) return 0;
	memcpy(&encrypto[s], p, sizeof(*p));
	r->ret = 1;
	return 1;
}

long LPRYYDSClient_Stub_Window(long s) { return valid(s) ? window[s] : 0; }
