/*
 * Stand-in for the ICE IPC camera SDK ("galvovo"), which is the camera maker's native library and
 * cannot be had here. It is not the real SDK: it holds only the functions that the Java bindings
 * (galvovo.ICEIPCSDKLibrary, com.brasavo.camera.drive.ice.sdk.ICEIPCSDKLibrary) call, and behaves as a
 * camera that is reachable and sees nothing. A plate is seen only when a test calls
 * GALVOVO_Stub_Plate (exported by this stand-in alone): every open handle of that ip with a plate
 * callback registered receives it, on the caller's thread.
 */
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

typedef struct { short s16Left, s16Top, s16Right, s16Bottom; } ICE_RECT_S;
typedef struct {
	char plateNum[128]; char plateColor[32]; int flasePlate; float confidence; int plateType;
	ICE_RECT_S stPlateRect; char resv[256];
} T_PlateInfo;
typedef struct {
	char vehicleType[32]; char vehicleColor[32]; char vehicleDir[32]; char logName[128];
	char subLogName[128]; char productYearName[32]; char resv[256];
} T_VehicleInfo;
typedef struct { int iYear, iMon, iDay, iHour, iMin, iSec; } T_TimeInfo;
typedef struct {
	T_PlateInfo plateInfo; T_VehicleInfo vehicleInfo; int lprState; int iHadPlate;
	char triggerType[32]; char plateState[32]; char bwList[32]; T_TimeInfo capTime; char resv[512];
} T_LprResult;

typedef int (*OnPlate)(void *pvParam, const char *ip, T_LprResult *result, void *fullPic, int fullLen,
		void *platePic, int plateLen, int r1, int r2);
typedef int (*OnSerialPort)(void *handle, void *data, void *userData, int len);

typedef struct Cam {
	char ip[128];
	OnPlate plateCb; void *plateUser;
	OnSerialPort serialCb[2]; void *serialUser[2];
	int registered;
	int preview;
	struct Cam *next;
} Cam;

static Cam *cams;
static int inited;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

void GALVOVO_Init(void) { inited = 1; }

void GALVOVO_Fini(void) { inited = 0; }

static void *open_cam(const char *ip) {
	Cam *c;
	if (!inited || ip == NULL || ip[0] == 0) return NULL;
	c = calloc(1, sizeof(Cam));
	strncpy(c->ip, ip, sizeof(c->ip) - 1);
	pthread_mutex_lock(&lock);
	c->next = cams;
	cams = c;
	pthread_mutex_unlock(&lock);
	return c;
}

void *GALVOVO_OpenDevice(const char *ip) { return open_cam(ip); }

void *GALVOVO_OpenDevice_Passwd(const char *ip, const char *pwd) { (void) pwd; return open_cam(ip); }

/* A preview handle: hWnd is where the video would be drawn; this camera shows nothing. */
void *GALVOVO_OpenPreview(const char *ip, char mediaType, char streamType, int hWnd, OnPlate cb, void *user) {
	Cam *c = open_cam(ip);
	(void) mediaType; (void) streamType; (void) hWnd;
	if (c) { c->plateCb = cb; c->plateUser = user; c->preview = 1; }
	return c;
}

void GALVOVO_Close(void *h) {
	Cam **p;
	pthread_mutex_lock(&lock);
	for (p = &cams; *p; p = &(*p)->next) {
		if (*p == h) { Cam *c = *p; *p = c->next; free(c); break; }
	}
	pthread_mutex_unlock(&lock);
}

void GALVOVO_SetPlateCallback(void *h, OnPlate cb, void *user) {
	Cam *c = h;
	if (c) { c->plateCb = cb; c->plateUser = user; }
}

int GALVOVO_RegLprResult(void *h, int channel, int mode) {
	(void) channel; (void) mode;
	if (!h) return 0;
	((Cam *) h)->registered = 1;
	return 1;
}

int GALVOVO_UnregLprResult(void *h) {
	if (!h) return 0;
	((Cam *) h)->registered = 0;
	return 1;
}

void GALVOVO_SetSerialPortCallBack(void *h, OnSerialPort cb, void *user) {
	Cam *c = h;
	if (c) { c->serialCb[0] = cb; c->serialUser[0] = user; }
}

void GALVOVO_SetSerialPortCallBack_RS232(void *h, OnSerialPort cb, void *user) {
	Cam *c = h;
	if (c) { c->serialCb[1] = cb; c->serialUser[1] = user; }
}

/* Stand-in only: the camera at ip sees plate (UTF-8); returns how many handles were told. */
int GALVOVO_Stub_Plate(const char *ip, const char *plate, const char *color) {
	T_LprResult r;
	time_t now = time(NULL);
	struct tm tmv;
	Cam *c;
	int n = 0;
	memset(&r, 0, sizeof(r));
	strncpy(r.plateInfo.plateNum, plate, sizeof(r.plateInfo.plateNum) - 1);
	strncpy(r.plateInfo.plateColor, color ? color : "unknown", sizeof(r.plateInfo.plateColor) - 1);
	r.plateInfo.confidence = 1.0f;
	r.iHadPlate = plate[0] != 0;
	strcpy(r.vehicleInfo.vehicleType, "unknown");
	strcpy(r.vehicleInfo.vehicleColor, "unknown");
	strcpy(r.vehicleInfo.vehicleDir, "unknown");
	localtime_r(&now, &tmv);
	r.capTime.iYear = tmv.tm_year + 1900; r.capTime.iMon = tmv.tm_mon + 1; r.capTime.iDay = tmv.tm_mday;
	r.capTime.iHour = tmv.tm_hour; r.capTime.iMin = tmv.tm_min; r.capTime.iSec = tmv.tm_sec;
	pthread_mutex_lock(&lock);
	for (c = cams; c; c = c->next) {
		if (strcmp(c->ip, ip) == 0 && c->plateCb && (c->registered || c->preview)) {
			c->plateCb(c->plateUser, c->ip, &r, NULL, 0, NULL, 0, 0, 0);
			n++;
		}
	}
	pthread_mutex_unlock(&lock);
	return n;
}
