package com.brasavo.javacv;

/**
 * Told by OpencvFrame where to save a snapshot and when it has been saved.
 */
public interface CaptureCallback {
	String getPicPath();
	void onCaptureSuccess(String picPath);
}
