/*
 * Stand-in for the QY plate camera network SDK ("NetSDK"), the camera maker's native library,
 * which cannot be had here. It is not the real SDK: it holds only the functions that the Java code
 * calls through com.brasavo.carmera.drive.qy.sdk.NetSDKLibrary today, the SDK's start and end
 * (the camera action that would call the rest is not written yet).
 */
static int inited;

int Net_Init(void) { inited = 1; return 0; }

void Net_UNinit(void) { inited = 0; }
