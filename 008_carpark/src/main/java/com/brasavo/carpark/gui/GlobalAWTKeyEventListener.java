/*
 * Turns global key events into digit-code detection for registered PassKeyListener objects. Each
 * KeyEvent is first forwarded to every listener, then typed digits are gathered into the shared
 * ScanCode buffer, with a run clock started at the first digit. Enter, the 500 ms pool timeout or
 * a quick non-digit key ends the run, and a code of 16 to 30 digits is reported through
 * onScanCodeFound followed by onPressEnter. The buffer and scancodeMills are touched by both the
 * event thread and the pool's timeout callback.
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

/**
 * <p>Function: 全局键盘事件监听 </p>
 */
public class GlobalAWTKeyEventListener implements AWTEventListener{
	private volatile ScanCode scancode;
	/**
	 * Start of the current digit run in service-context millis; 0 means no run, and each report or
	 * discard path resets it.
	 */
	private volatile long scancodeMills = 0; 
	/**
	 * A run older than this counts as typing, not scanning: a digit arriving 3100 ms after the run
	 * start clears the buffer and starts a new run.
	 */
	private static final int scancodeTimeout = 3000;
	
	private static GlobalAWTKeyEventListener intance = new GlobalAWTKeyEventListener() ;
	/**
	 * A concurrent queue lets listeners be added or removed while a dispatch loop iterates over
	 * it.
	 */
	private ConcurrentLinkedQueue<PassKeyListener> passKeyListeners ;
	
	public void addPassKeyListener(PassKeyListener l){
		this.passKeyListeners.offer(l);
	}
	
	public void removePassKeyListener(PassKeyListener l){
		this.passKeyListeners.remove(l);
	}
	
	/**
	 * Returns the live queue, so changes made through it affect dispatch.
	 */
	public Collection<PassKeyListener> getPassKeyListeners(){
		return this.passKeyListeners;
	}
	
	public static GlobalAWTKeyEventListener getInstance(){
		return intance;
	}
	
	private GlobalAWTKeyEventListener(){
		this.scancode = new ScanCode();
		this.passKeyListeners = new ConcurrentLinkedQueue<PassKeyListener>();
	}
	
	/**
	 * Fixed 32-char digit buffer that is also the pool key, value and callback; its methods are
	 * synchronized because two threads use it.
	 */
	private class ScanCode implements TimeoutObjectPool.TimeoutCallback{
		private char[] buf = new char[32];
		private int index = 0;
		private final String emptryStr = "";
		
		synchronized private int length(){
			return this.index;
		}
		
		synchronized private boolean isFull(){
			if(index>= this.buf.length){
				return true;
			}
			return false;
		}
		synchronized private boolean add(char c){
			if(this.index< this.buf.length){
				this.buf[this.index++] = c;
				return true;
			}
			return false;
		}
		synchronized public String toString(){
			if(index == 0){
				return emptryStr;
			}
			return new String(buf, 0, this.index);
		}
		synchronized private void clear(){
			this.index = 0;
		}
		
		/**
		 * Lengths outside 16 to 30 are discarded, yet index is reset in every case, so each call
		 * empties the buffer.
		 */
		synchronized private String pollCode(){
			int len = this.index;
			String scanCodeValue = null;
			if(len < 16 || len > 30){
				//不是扫码
			}
			else{
				scanCodeValue = this.toString();
			}
			this.index = 0;
			if(scanCodeValue != null && scanCodeValue.length() >0){
				return scanCodeValue;
			}
			return null;
		}
		
		/**
		 * Fires 500 ms after the 16th digit when no Enter arrived; reports only lengths 16 to 30,
		 * each followed by an Enter notice on the EDT.
		 */
		@Override
		public void onTimeout(Object key, Object value) throws Exception {
			if(length()>= 16){
				final String scanCodeValue = pollCode();
				if(scanCodeValue != null){
					if(scanCodeValue.length() >= 16 && scanCodeValue.length() <= 30){
						SwingUtilities.invokeLater(new Runnable(){

							@Override
							public void run() {
								// Posted to the EDT so listeners are called on the same thread as
								// in eventDispatched.
								GlobalAWTKeyEventListener.this.scancodeMills = 0;
								if(scanCodeValue != null && scanCodeValue.length() >= 16 && scanCodeValue.length() <= 30){
									for(PassKeyListener l : GlobalAWTKeyEventListener.this.passKeyListeners){
										l.onScanCodeFound(scanCodeValue);
									}
								}
								for(PassKeyListener l : GlobalAWTKeyEventListener.this.passKeyListeners){
									l.onPressEnter();
								}
									
							}
						});
					}
				}
			}
		}
	}

	public void eventDispatched(AWTEvent event) {
		// An exact class check, so KeyEvent subclasses are ignored.
		if(event.getClass() != KeyEvent.class){
			return;
		}
		
		KeyEvent keyEvent = (KeyEvent) event;
		for(PassKeyListener l : passKeyListeners){
			l.onKeyEvent(keyEvent);
		}
		// Listeners also see pressed and released events, but only KEY_TYPED carries a usable
		// char.
		if(keyEvent.getID() != KeyEvent.KEY_TYPED){
			return ;
		}
		char keycar = keyEvent.getKeyChar();
		if(keycar == KeyEvent.VK_0 ||   keycar == KeyEvent.VK_1 ||
				keycar == KeyEvent.VK_2 ||  keycar == KeyEvent.VK_3 ||
				keycar == KeyEvent.VK_4 ||  keycar == KeyEvent.VK_5 ||
				keycar == KeyEvent.VK_6 ||  keycar == KeyEvent.VK_7||
				keycar == KeyEvent.VK_8 ||  keycar == KeyEvent.VK_9 ){//扫码器当做键盘输入
			long now = ServiceUtil.getServiceContext().currentTimeMillis();
			long diff = now - scancodeMills;
			// With scancodeMills at 0 the diff is the whole clock value, so a fresh run starts; a
			// full buffer also restarts, making a 33rd digit the first of a new run.
			if(diff < 0 || diff > scancodeTimeout || scancode.isFull()){
				//单一扫码不可能超过3000毫秒
				scancode.clear();
				scancodeMills =now; 
			}
			scancode.add(keycar);
			if(scancode.length() >= 16){
				// The timer is armed once per run at the 16th digit; later digits do not push it
				// back.
				if(ServiceUtil.getServiceContext().getTimeoutObjectPool().getObject(scancode) == null){
					ServiceUtil.getServiceContext().getTimeoutObjectPool().addObject(scancode, scancode, scancode, 500, TimeUnit.MILLISECONDS);
				}
			}
			
			return;
		}
		if(keycar == '\n'){
			// Enter always fires onPressEnter, even with no code; the pending timer is removed
			// only when a code is reported.
			String scanCodeValue = scancode.pollCode();
			scancodeMills = 0;
			if(scanCodeValue != null && scanCodeValue.length() >= 16 && scanCodeValue.length() <= 30){
				ServiceUtil.getServiceContext().getTimeoutObjectPool().removeObject(this.scancode);
				for(PassKeyListener l : passKeyListeners){
					l.onScanCodeFound(scanCodeValue);
				}
			}
			
			for(PassKeyListener l : passKeyListeners){
				l.onPressEnter();
			}
			return;
		}
		//既不是数字也不是回车
		int len = scancode.length();
		if(len >= 16 || len <= 30){
			//可能为扫码
			long now = ServiceUtil.getServiceContext().currentTimeMillis();
			long diff = now - scancodeMills;
			
			// A non-digit within 2500 ms of the run start reports at once: for a run started at
			// 1000 and a letter at 2800, diff is 1800, so the pending timer is taken out and
			// onTimeout runs directly instead of 500 ms later.
			if(scancodeMills > 0 && diff > 0  && diff <=(scancodeTimeout-500) ){
				//回调
				if(ServiceUtil.getServiceContext().getTimeoutObjectPool().removeObject(this.scancode) != null){
					try{
						scancode.onTimeout(scancode, scancode);
					}catch (Exception e){
						// A failing callback drops the run.
						scancode.clear();
						scancodeMills = 0;
					}
				}else{
					scancode.clear();
					scancodeMills = 0;
				}
			}else{
				scancode.clear();
				scancodeMills = 0;
			}
			
		}else{
			scancode.clear();
			scancodeMills = 0;
		}
	
	}

}
