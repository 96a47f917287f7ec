package com.brasavo.javacv;

import java.awt.Color;
import java.awt.image.BufferedImage;

import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.Java2DFrameConverter;
import org.bytedeco.javacv.OpenCVFrameGrabber;

/**
 * Plays a local camera (video device N) through OpenCV: grabs on its own thread, converts each
 * frame to a BufferedImage and hands it, with status messages, to the VideoImageCallback.
 */
public class OpenCVPlayer {
	private final int deviceIndex;
	private volatile VideoImageCallback callback;
	private volatile Thread thread;
	private Thread last;

	public OpenCVPlayer(int deviceIndex) {
		this.deviceIndex = deviceIndex;
	}

	public boolean isStarted() {
		return thread != null;
	}

	/**
	 * Sends frames and messages to callback from now on; opens the camera if it is not playing.
	 */
	public synchronized void doPlay(VideoImageCallback callback) {
		this.callback = callback;
		if (thread != null) {
			return;
		}
		final Thread previous = last;
		Thread t = new Thread(new Runnable() {
			public void run() {
				if (previous != null) {
					// the device is opened again only once the last run has let it go
					try {
						previous.join();
					} catch (InterruptedException e) {
						return;
					}
				}
				play();
			}
		}, "OpenCVPlayer-" + deviceIndex);
		t.setDaemon(true);
		thread = t;
		last = t;
		t.start();
	}

	/**
	 * Stops grabbing; the grab thread closes the camera when its current frame is done.
	 */
	public synchronized void stopPlay() {
		thread = null;
	}

	private void play() {
		Thread self = Thread.currentThread();
		OpenCVFrameGrabber grabber = new OpenCVFrameGrabber(deviceIndex);
		Java2DFrameConverter converter = new Java2DFrameConverter();
		try {
			grabber.start();
		} catch (Throwable e) {
			end(self, "打开摄像头失败!原因:" + e.getMessage());
			return;
		}
		try {
			message(self, "", Color.BLACK);
			while (thread == self) {
				Frame frame = grabber.grab();
				if (frame == null) {
					end(self, "视频已中断!");
					return;
				}
				if (frame.image == null) {
					continue;
				}
				BufferedImage img = converter.convert(frame);
				VideoImageCallback c = callback;
				if (img != null && c != null && thread == self) {
					// the converter draws every frame into the same image: the callback gets its own
					c.setImg(Java2DFrameConverter.cloneBufferedImage(img));
				}
			}
		} catch (Throwable e) {
			end(self, "视频已中断!原因:" + e.getMessage());
		} finally {
			try {
				grabber.release();
			} catch (Throwable e) {
			}
			converter.close();
		}
	}

	private void end(Thread self, String message) {
		message(self, message, Color.RED);
		synchronized (this) {
			if (thread == self) {
				thread = null;
			}
		}
	}

	private void message(Thread self, String message, Color c) {
		VideoImageCallback cb = callback;
		if (cb != null && thread == self) {
			cb.setMessage(message, c);
		}
	}
}
