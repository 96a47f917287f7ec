/*
 * Stand-in for the EQ2008 LED screen control SDK ("EQ2008_Dll"), the screen maker's native
 * library, which cannot be had here. It is not the real SDK: it holds only the functions that the
 * Java binding com.brasavo.screen.eq.drive.sdk.EQ2008Library calls, with the structures laid out
 * as that binding declares them. Each card is a screen that keeps the text it shows: a programme's
 * texts once sent with User_SendToScreen, or the last real-time text. EQ_Stub_ScreenText (this
 * stand-in's own export) hands a test the text a card shows, as the bytes it was given.
 */
#include <pthread.h>
#include <string.h>

typedef struct { int iX, iY, iWidth, iHeight; } User_PartInfo;
typedef struct { char *strFontName; int iFontSize; int colorFont; int iAlignStyle; int iVAlignerStyle; } User_FontSet;
typedef struct {
	int iActionType, iActionSpeed, bClear, iHoldTime, iClearSpeed, iClearActionType, iFrameTime;
} User_MoveSet;
typedef struct { char *chContent; User_PartInfo PartInfo; int BkColor; User_FontSet FontInfo; User_MoveSet MoveSet; } User_Text;
typedef struct { char *chContent; User_PartInfo PartInfo; User_FontSet FontInfo; User_MoveSet MoveSet; } User_SingleText;

#define CARDS 256
#define TEXT 4096
typedef struct {
	int open, realtime, programs;
	char pending[TEXT];
	char shown[TEXT];
} Card;

static Card cards[CARDS];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static Card *card(int c) { return (c > 0 && c < CARDS) ? &cards[c] : 0; }

void User_ReloadIniFile(const char *path) { (void) path; }

int User_OpenScreen(int c) { Card *k = card(c); if (!k) return 0; k->open = 1; return 1; }

int User_CloseScreen(int c) { Card *k = card(c); if (!k) return 0; k->open = 0; return 1; }

int User_DelAllProgram(int c) {
	Card *k = card(c);
	if (!k || !k->open) return 0;
	k->programs = 0;
	k->pending[0] = 0;
	return 1;
}

/* Returns the new programme's index, -1 when the screen is not open. */
int User_AddProgram(int c, int clear, int brightness) {
	Card *k = card(c);
	(void) brightness;
	if (!k || !k->open) return -1;
	if (clear) { k->programs = 0; k->pending[0] = 0; }
	return k->programs++;
}

static int add_text(int c, const char *text, int program) {
	Card *k = card(c);
	if (!k || !k->open || program < 0 || program >= k->programs || text == 0) return -1;
	pthread_mutex_lock(&lock);
	if (k->pending[0]) strncat(k->pending, "\n", TEXT - strlen(k->pending) - 1);
	strncat(k->pending, text, TEXT - strlen(k->pending) - 1);
	pthread_mutex_unlock(&lock);
	return 0;
}

int User_AddText(int c, User_Text *t, int program) { return add_text(c, t->chContent, program); }

int User_AddSingleText(int c, User_SingleText *t, int program) { return add_text(c, t->chContent, program); }

int User_SendToScreen(int c) {
	Card *k = card(c);
	if (!k || !k->open) return 0;
	pthread_mutex_lock(&lock);
	strcpy(k->shown, k->pending);
	pthread_mutex_unlock(&lock);
	return 1;
}

/* Real-time mode reaches a card by its number alone: it needs no screen opened by User_OpenScreen. */
int User_RealtimeScreenClear(int c) {
	Card *k = card(c);
	if (!k) return 0;
	k->shown[0] = 0;
	return 1;
}

int User_RealtimeConnect(int c) { Card *k = card(c); if (!k) return 0; k->realtime = 1; return 1; }

int User_RealtimeDisConnect(int c) { Card *k = card(c); if (!k || !k->realtime) return 0; k->realtime = 0; return 1; }

int User_RealtimeSendText(int c, int x, int y, int w, int h, const char *text, User_FontSet *font) {
	Card *k = card(c);
	(void) x; (void) y; (void) w; (void) h; (void) font;
	if (!k || !k->realtime || text == 0) return 0;
	pthread_mutex_lock(&lock);
	strncpy(k->shown, text, TEXT - 1);
	pthread_mutex_unlock(&lock);
	return 1;
}

const char *EQ_Stub_ScreenText(int c) { Card *k = card(c); return k ? k->shown : ""; }
