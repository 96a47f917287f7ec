/*
 * Stand-in for the ZS plate camera client SDK ("VzLPRSDK"), the camera maker's native library,
 * which cannot be had here. It is not the real SDK: it holds only the functions that the Java
 * binding com.brasavo.camera.drive.zs.sdk.VzLPRSDKLibrary calls. Cameras open at any ip and play
 * video into the given window without drawing anything. VzLPRClient_Stub_Playing (this stand-in's
 * own export) tells a test how many plays are running.
 */
#include <pthread.h>

#define MAX 64
static int setup;
static int opened[MAX];
static int playing[MAX];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

int VzLPRClient_Setup(void) { setup = 1; return 0; }

void VzLPRClient_Cleanup(void) { setup = 0; }

/* Returns a handle from 1 up; 0 when the SDK is not set up or no handle is free. */
int VzLPRClient_Open(const char *ip, short port, const char *user, const char *pwd) {
	int h = 0, i;
	(void) port; (void) user; (void) pwd;
	if (!setup || ip == 0 || ip[0] == 0) return 0;
	pthread_mutex_lock(&lock);
	for (i = 1; i < MAX; i++) if (!opened[i]) { opened[i] = 1; h = i; break; }
	pthread_mutex_unlock(&lock);
	return h;
}

int VzLPRClient_Close(int h) {
	if (h <= 0 || h >= MAX || !opened[h]) return -1;
	opened[h] = 0;
	playing[h] = 0;
	return 0;
}

/* The play handle is the camera handle; -1 when the camera is not open. */
int VzLPRClient_StartRealPlay(int h, void *hWnd) {
	(void) hWnd;
	if (h <= 0 || h >= MAX || !opened[h]) return -1;
	playing[h] = 1;
	return h;
}

int VzLPRClient_StopRealPlay(int play) {
	if (play <= 0 || play >= MAX || !playing[play]) return -1;
	playing[play] = 0;
	return 0;
}

int VzLPRClient_Stub_Playing(void) {
	int i, n = 0;
	for (i = 1; i < MAX; i++) n += playing[i];
	return n;
}
