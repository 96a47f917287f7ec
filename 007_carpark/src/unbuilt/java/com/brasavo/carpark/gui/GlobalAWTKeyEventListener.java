/*
 * A single shared AWT listener sees every key event and collects runs of typed digits in a
 * 32-character buffer, treating a run of 16 to 30 digits as a scanned code. A code reaches the
 * registered PassKeyListeners in one of three ways: when Enter arrives, through a 500 ms callback
 * from the service context's timeout pool once 16 digits are buffered, or at once when another
 * character follows within 2500 ms. Listeners get onScanCodeFound and then onPressEnter, and every
 * key event is also forwarded to them through onKeyEvent.
 */
package com.brasavo.carpark.gui;

import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.framework.TimeoutObjectPool;

import java.awt.AWTEvent;
import java.awt.event.AWTEventListener;
import java.awt.event.KeyEvent;
import java.util.Collection;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

public class GlobalAWTKeyEventListener implements AWTEventListener {
	
	/**
	 * Shared by the event thread and the timeout callback, which is why its methods are
	 * synchronized.
	 */
	private volatile ScanCode scancode;
	
	/**
	 * Start time of the current digit run; 0 means no run is in progress.
	 */
	private volatile long scancodeMills = 0;
	
	/**
	 * Longest time from the start of a run to a new digit. Example: first digit at t=1000 and next
	 * at t=4500 gives elapsed 3500 > 3000, so the buffer restarts with that digit.
	 */
	private static final int scancodeTimeout = 3000;
	
	private static GlobalAWTKeyEventListener intance = new GlobalAWTKeyEventListener();

	/**
	 * Iterating this concurrent queue during add or remove does not throw
	 * ConcurrentModificationException.
	 */
	private ConcurrentLinkedQueue<PassKeyListener> passKeyListeners;

	public void addPassKeyListener(PassKeyListener l) {
		passKeyListeners.offer(l);
	}

	public void removePassKeyListener(PassKeyListener l) {
		passKeyListeners.remove(l);
	}
	
	public Collection<PassKeyListener> getPassKeyListeners() {
		// Returns the live queue, so changes made through it affect notification.
		return passKeyListeners;
	}

	public static GlobalAWTKeyEventListener getInstance() {
		return intance;
	}

	private GlobalAWTKeyEventListener() {
		scancode = new ScanCode();
		passKeyListeners = new ConcurrentLinkedQueue<PassKeyListener>();
	}

	/**
	 * The same instance serves as key, value and callback in the timeout pool.
	 */
	private class ScanCode implements TimeoutObjectPool.TimeoutCallback {
		private char buf[] = new char[32];
		private int index = 0;
		private final String emptryStr = "";

		private synchronized int length() {
			return index;
		}

		private synchronized boolean isFull() {
			// With a full buffer, the next digit clears it and starts a new run instead of being
			// dropped.
			if (index >= buf.length) // 键码超过长度buf.length抛弃
				return true;
			return false;
		}

		private synchronized boolean add(char c) {
			if (index < buf.length) { // 键码超过支持的长度，抛弃
				buf[index++] = c;
				return true;
			}
			return false;
		}

		public synchronized String toString() {
			if (index == 0)
				return emptryStr;
			return new String(buf, 0, index);
		}

		private synchronized void clear() {
			index = 0;
		}
		private synchronized String pollCode(){
			int len = index;
			String scanCodeValue=null;
			// Only 16 to 30 digits count as a code. The buffer is emptied either way, so 31 or 32
			// digits give null and are discarded.
			if (len >= 16 && len <= 30){
				scanCodeValue = toString();
			}	
			index = 0;
			if (scanCodeValue != null && scanCodeValue.length() > 0)
				return scanCodeValue;
			else
				return null;
		}
		@Override
		public void onTimeout(Object key, Object value) throws Exception {
			if (length() >= 16) {
				final String scanCodeValue = pollCode();
				if(scanCodeValue == null || scanCodeValue.length() < 16 || scanCodeValue.length()>30)
					return;
				// Listeners are called on the Swing event thread whatever thread runs this
				// callback.
				SwingUtilities.invokeLater(new Runnable() {
					
					@Override
					public void run() {
						scancodeMills = 0;
						if (scanCodeValue != null && scanCodeValue.length() >= 16 && scanCodeValue.length() <= 30) {
							for (PassKeyListener l : passKeyListeners) {
								l.onScanCodeFound(scanCodeValue);
							}
						}
						for (PassKeyListener l : passKeyListeners) {
							l.onPressEnter();
						}
					}
				});
			}
		}
	}

	@Override
	public void eventDispatched(AWTEvent event) {
		// Exact class comparison skips KeyEvent subclasses.
		if (event.getClass() == KeyEvent.class) {
			KeyEvent keyEvent = (KeyEvent) event;
			if (keyEvent.getID() == KeyEvent.KEY_TYPED) {
				char keycar = keyEvent.getKeyChar();
				final String c = String.valueOf(keycar);
				if (c.equals("0") || c.equals("1") || c.equals("2") || c.equals("3") || c.equals("4") || c.equals("5") || c.equals("6") || c.equals("7") || c.equals("8") || c.equals("9")) {
					final long now = ServiceUtil.getServiceContext().currentTimeMillis();
					final long elapsed = now - scancodeMills;
					// A negative elapsed time, from the clock going backward, also restarts the
					// run.
					if (elapsed < 0 || elapsed > scancodeTimeout || scancode.isFull()) {
						scancode.clear();
						scancodeMills = now;
					}
					scancode.add(keycar);
					// 达到最小长度后，若迟迟未收到回车则由超时回调提交
					if (scancode.length() >= 16) {
						// The pending entry is keyed by the buffer, so only one 500 ms timeout is
						// scheduled per run.
						if (ServiceUtil.getServiceContext().getTimeoutObjectPool().getObject(scancode) == null )
							ServiceUtil.getServiceContext().getTimeoutObjectPool().addObject(scancode, scancode, scancode, 500, TimeUnit.MILLISECONDS);
					}
				} else if(keycar == 10){
					// Enter (char 10) drains the buffer, and the pending timeout is removed so it
					// cannot deliver the same code again.
					String scanCodeValue = scancode.pollCode();
					scancodeMills = 0;
					if(scanCodeValue != null && scanCodeValue.length()>=16 && scanCodeValue.length()<=30){
						ServiceUtil.getServiceContext().getTimeoutObjectPool().removeObject(scancode);
						for(PassKeyListener l : passKeyListeners){
							l.onScanCodeFound(scanCodeValue);
						}
					}
					// onPressEnter fires on every Enter, even when no code was found.
					for (PassKeyListener l : passKeyListeners) {
						l.onPressEnter();
					}
				} else {
					// 其他字符：若刚在扫码中，立即提交待处理的扫码，否则清空
					int len = scancode.length();
					if (len < 16 && len > 30) {
						scancode.clear();
						scancodeMills = 0;
					} else {
						final long now = ServiceUtil.getServiceContext().currentTimeMillis();
						final long elapsed = now - scancodeMills;
						// Inside 2500 ms of the run start, a pending timeout means at least 16
						// digits were buffered, so the code is delivered now rather than waiting.
						if (scancodeMills > 0 && elapsed > 0 && elapsed <= 2500) {
							Object o = ServiceUtil.getServiceContext().getTimeoutObjectPool().removeObject(scancode);
							if (o != null) {
								try {
									// Delivery still goes through invokeLater, so listeners run
									// after this event is handled.
									scancode.onTimeout(scancode, scancode);
								} catch (Exception e) {
									scancode.clear();
									scancodeMills = 0;
								}
							} else{
								scancode.clear();
								scancodeMills = 0;
							}
						} else {
							scancode.clear();
							scancodeMills = 0;
						}
					}
				}
			}
			// Every KeyEvent, not only typed ones, is forwarded after the scan handling.
			for (PassKeyListener l : passKeyListeners) {
				l.onKeyEvent(keyEvent);
			}
		}
	}
}
