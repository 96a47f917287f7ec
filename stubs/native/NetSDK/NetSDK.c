/*
 * Stand-in for the QY plate camera network SDK ("NetSDK"), the camera maker's native library,
 * which cannot be had here. It is not the real SDK: it holds only the functions that the Java code
 * (com.brasavo.carmera.drive.qy.sdk.NetSDKLibrary, called by QYCameraAction) uses, and behaves as
 * reachable cameras that see nothing. Every function returns 0 for success.
 * - Net_AddCamera takes the camera's ip as a C string (the layout that QYCameraAction assumes, as
 *   no file shows the vendor's camera-info layout) and returns the camera's index, 0..15.
 * - A plate is seen only when a test calls Net_Stub_Plate (exported by this stand-in alone): the
 *   connected camera of that ip with an image callback receives it, on the caller's thread.
 *   Net_ImageSnap gives the image callback a picture with no plate.
 * - Serial data sent out is kept; Net_Stub_RS485 hands data to the report callback as received.
 * - The white list is kept in memory: Net_BlackWhiteListSend reads a file of lines
 *   "n@plate@a@b@begin@end@...", Net_GetBlackWhiteList writes it as "n,plate,a,b,begin,end".
 */
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
	unsigned short usWidth, usHeight;
	unsigned char ucVehicleColor, ucVehicleBrand, ucVehicleSize, ucPlateColor;
	char szLprResult[16];
	unsigned short usLpBox[4];
	unsigned char ucLprType;
	unsigned short usSpeed;
	unsigned char ucSnapType, ucHaveVehicle;
	char acSnapTime[18];
	unsigned char ucViolateCode, ucLaneNo;
	unsigned int uiVehicleId;
	unsigned char ucScore, ucDirection, ucTotalNum, ucSnapshotIndex;
	unsigned int uiVideoProcTime;
	char strVehicleBrand[128];
	char strConfidence[12];
	char strSpecialCode[20][12];
	unsigned char ucHasCar;
	unsigned short aucReservedYWC;
	unsigned char aucReserved1;
	unsigned char aucReserved2[252];
} T_ImageUserInfo2;

typedef struct {
	unsigned int uiPanoramaPicLen, uiVehiclePicLen;
	unsigned char *ptPanoramaPicBuff, *ptVehiclePicBuff;
} T_PicInfo;

typedef struct { unsigned int uiImageId; unsigned char ucLightIndex, ucLightMode; unsigned short usGroupId; } T_DCImageSnap;
typedef struct { unsigned char ucState; unsigned char ucReserved[3]; } T_ControlGate;
typedef struct { unsigned char ucIndex, ucFunction, ucBaudRate, ucDataBits, ucStopBits, ucCheckOut, ucType, ucReserved; } T_RS485Setup;
typedef struct { unsigned char rs485Id, ucReserved; unsigned short dataLen; unsigned char data[1024]; } T_RS485Data;
typedef struct { unsigned char LprMode, LprCode; char aucLplPath[256]; } T_GetBlackWhiteList;
typedef struct { unsigned char LprMode, LprCode, Lprnew; char aucLplPath[256]; } T_BlackWhiteList;

typedef int (*FGetImageCBEx2)(int iDevIndex, int iIndex, T_ImageUserInfo2 *info, T_PicInfo *pic, void *ctx);
typedef int (*FGetReportCBEx)(int iDevIndex, unsigned char ucReportMess, void *pData, void *ctx);

#define MAX_CAMS 16
#define MAX_LIST 10000
#define REPORT_MESS_RS485_IN_DATA 0x06

typedef struct { char plate[16], a[8], b[8], begin[16], end[16]; } Entry;

typedef struct {
	int used, connected, video;
	char ip[64];
	FGetImageCBEx2 imageCb; void *imageCtx;
	FGetReportCBEx reportCb; void *reportCtx;
	unsigned char gate;
	T_RS485Setup rs485[2];
	int sentLen[2];
	Entry *list; int listCount;
} Cam;

static Cam cams[MAX_CAMS];
static int inited;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static Cam *cam(int i) { return (inited && i >= 0 && i < MAX_CAMS && cams[i].used) ? &cams[i] : NULL; }

static void copy_field(char *dst, size_t n, const char *src) {
	size_t len = src ? strlen(src) : 0;
	if (len >= n) len = n - 1;
	if (len) memcpy(dst, src, len);
	dst[len] = 0;
}

int Net_Init(void) { inited = 1; return 0; }

void Net_UNinit(void) {
	int i;
	for (i = 0; i < MAX_CAMS; i++) free(cams[i].list);
	memset(cams, 0, sizeof(cams));
	inited = 0;
}

int Net_AddCamera(const char *pCameraInfo) {
	int i, r = -1;
	if (!inited || pCameraInfo == NULL || pCameraInfo[0] == 0) return -1;
	pthread_mutex_lock(&lock);
	for (i = 0; i < MAX_CAMS; i++) {
		if (!cams[i].used) {
			memset(&cams[i], 0, sizeof(Cam));
			cams[i].used = 1;
			copy_field(cams[i].ip, sizeof(cams[i].ip), pCameraInfo);
			r = i;
			break;
		}
	}
	pthread_mutex_unlock(&lock);
	return r;
}

int Net_DelCamera(int iDevIndex) {
	Cam *c = cam(iDevIndex);
	if (!c) return -1;
	pthread_mutex_lock(&lock);
	free(c->list);
	memset(c, 0, sizeof(Cam));
	pthread_mutex_unlock(&lock);
	return 0;
}

int Net_ConnCamera(int iDevIndex, short nTimeOut, short nSearchPort) {
	Cam *c = cam(iDevIndex);
	(void) nTimeOut; (void) nSearchPort;
	if (!c) return -1;
	c->connected = 1;
	return 0;
}

int Net_DisConnCamera(int iDevIndex) {
	Cam *c = cam(iDevIndex);
	if (!c) return -1;
	c->connected = 0;
	c->video = 0;
	return 0;
}

int Net_QueryConnState(int iDevIndex) {
	Cam *c = cam(iDevIndex);
	return (c && c->connected) ? 0 : -1;
}

int Net_RegImageRecvEx2(int iDevIndex, FGetImageCBEx2 cb, void *ctx) {
	Cam *c = cam(iDevIndex);
	if (!c) return -1;
	c->imageCb = cb; c->imageCtx = ctx;
	return 0;
}

int Net_RegReportMessEx(int iDevIndex, FGetReportCBEx cb, void *ctx) {
	Cam *c = cam(iDevIndex);
	if (!c) return -1;
	c->reportCb = cb; c->reportCtx = ctx;
	return 0;
}

int Net_StartVideo(int iDevIndex, int nSndTOInSec, int nRcvTOInSec) {
	Cam *c = cam(iDevIndex);
	(void) nSndTOInSec; (void) nRcvTOInSec;
	if (!c || !c->connected) return -1;
	c->video = 1;
	return 0;
}

int Net_StopVideo(int iDevIndex) {
	Cam *c = cam(iDevIndex);
	if (!c) return -1;
	c->video = 0;
	return 0;
}

int Net_GateSetup(int iDevIndex, T_ControlGate *pState) {
	Cam *c = cam(iDevIndex);
	if (!c || !c->connected || !pState) return -1;
	c->gate = pState->ucState;
	return 0;
}

/* Hands the camera's image to its image callback: a fixed small picture, with the plate if any. */
static int deliver(Cam *c, int index, const char *plate, unsigned char snapType) {
	static unsigned char picture[] = { 0xFF, 0xD8, 0xFF, 0xD9 };
	T_ImageUserInfo2 info;
	T_PicInfo pic;
	if (!c->connected || !c->imageCb) return 0;
	memset(&info, 0, sizeof(info));
	memset(&pic, 0, sizeof(pic));
	copy_field(info.szLprResult, sizeof(info.szLprResult), plate);
	info.ucSnapType = snapType;
	pic.uiPanoramaPicLen = sizeof(picture);
	pic.ptPanoramaPicBuff = picture;
	c->imageCb(index, 0, &info, &pic, c->imageCtx);
	return 1;
}

int Net_ImageSnap(int iDevIndex, T_DCImageSnap *pImageSnap) {
	Cam *c = cam(iDevIndex);
	(void) pImageSnap;
	if (!c || !c->connected) return -1;
	deliver(c, iDevIndex, "", 1);
	return 0;
}

int Net_QueryRS485Setup(int iDevIndex, T_RS485Setup *p) {
	Cam *c = cam(iDevIndex);
	unsigned char index;
	if (!c || !c->connected || !p || p->ucIndex > 1) return -1;
	index = p->ucIndex;
	*p = c->rs485[index];
	p->ucIndex = index;
	return 0;
}

int Net_RS485Setup(int iDevIndex, T_RS485Setup *p) {
	Cam *c = cam(iDevIndex);
	if (!c || !c->connected || !p || p->ucIndex > 1) return -1;
	c->rs485[p->ucIndex] = *p;
	return 0;
}

int Net_TransRS485DataEx(int iDevIndex, int iRS485Index, const unsigned char *pSndBuf, short iSndLen) {
	Cam *c = cam(iDevIndex);
	if (!c || !c->connected || iRS485Index < 0 || iRS485Index > 1 || !pSndBuf || iSndLen <= 0) return -1;
	c->sentLen[iRS485Index] += iSndLen;
	return 0;
}

int Net_DeleteAllBlackWhiteList(int iDevIndex) {
	Cam *c = cam(iDevIndex);
	if (!c || !c->connected) return -1;
	c->listCount = 0;
	return 0;
}

int Net_BlackWhiteListSend(int iDevIndex, T_BlackWhiteList *p) {
	Cam *c = cam(iDevIndex);
	FILE *f;
	char line[512];
	if (!c || !c->connected || !p) return -1;
	f = fopen(p->aucLplPath, "r");
	if (!f) return -2;
	if (!c->list) c->list = calloc(MAX_LIST, sizeof(Entry));
	if (p->Lprnew) c->listCount = 0;
	while (fgets(line, sizeof(line), f) && c->listCount < MAX_LIST) {
		char *field[6];
		int n = 0;
		char *s = line, *at;
		line[strcspn(line, "\r\n")] = 0;
		while (n < 6 && (at = strchr(s, '@')) != NULL) { *at = 0; field[n++] = s; s = at + 1; }
		if (n < 6) {
			if (n == 5) field[n++] = s; else continue;
		}
		Entry *e = &c->list[c->listCount++];
		copy_field(e->plate, sizeof(e->plate), field[1]);
		copy_field(e->a, sizeof(e->a), field[2]);
		copy_field(e->b, sizeof(e->b), field[3]);
		copy_field(e->begin, sizeof(e->begin), field[4]);
		copy_field(e->end, sizeof(e->end), field[5]);
	}
	fclose(f);
	return 0;
}

int Net_GetBlackWhiteList(int iDevIndex, T_GetBlackWhiteList *p) {
	Cam *c = cam(iDevIndex);
	FILE *f;
	int i;
	if (!c || !c->connected || !p) return -1;
	f = fopen(p->aucLplPath, "w");
	if (!f) return -2;
	for (i = 0; i < c->listCount; i++) {
		Entry *e = &c->list[i];
		fprintf(f, "%d,%s,%s,%s,%s,%s\r\n", i + 1, e->plate, e->a, e->b, e->begin, e->end);
	}
	fclose(f);
	return 0;
}

/* Stand-in only: the connected camera of this ip sees the plate. 1 when an image callback got it. */
int Net_Stub_Plate(const char *ip, const char *plate) {
	int i;
	for (i = 0; ip && i < MAX_CAMS; i++) {
		if (cams[i].used && strcmp(cams[i].ip, ip) == 0) return deliver(&cams[i], i, plate, 0);
	}
	return 0;
}

/* Stand-in only: the camera of this ip receives serial data on port index. 1 when reported. */
int Net_Stub_RS485(const char *ip, int index, const unsigned char *data, int len) {
	int i;
	T_RS485Data d;
	if (!ip || !data || len <= 0 || len > (int) sizeof(d.data)) return 0;
	for (i = 0; i < MAX_CAMS; i++) {
		if (cams[i].used && cams[i].connected && cams[i].reportCb && strcmp(cams[i].ip, ip) == 0) {
			memset(&d, 0, sizeof(d));
			d.rs485Id = (unsigned char) index;
			d.dataLen = (unsigned short) len;
			memcpy(d.data, data, len);
			cams[i].reportCb(i, REPORT_MESS_RS485_IN_DATA, &d, cams[i].reportCtx);
			return 1;
		}
	}
	return 0;
}
