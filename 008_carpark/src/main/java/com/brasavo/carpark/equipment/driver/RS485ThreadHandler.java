/*
 * Sends queued byte frames one at a time on a single daemon thread through the subclass's
 * directSend, and pairs each frame that expects a reply with data received afterwards. sendToQueue
 * queues a SendRs485Data. run sends it, retrying up to sendTimes. For a frame with a
 * ReceiveDataHandler, run registers the item in the shared timeout pool under a fresh key kept in
 * receiveResponseId, then waits on its result future. handleRecevie looks up that key and
 * completes the future once the handler accepts the data.
 */
package com.brasavo.carpark.equipment.driver;

import com.brasavo.carpark.equipment.action.ReceiveDataHandler;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.OperationFutureHandler;
import com.brasavo.framework.TimeoutObjectPool;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

public abstract class RS485ThreadHandler implements Runnable {

	private LinkedBlockingQueue<SendRs485Data> send485Queue = new LinkedBlockingQueue<SendRs485Data>();

	private volatile boolean started;

	/**
	 * Pool key of the latest frame awaiting a reply; handleRecevie feeds only that frame.
	 */
	private String receiveResponseId;

	private Thread thread;

	public RS485ThreadHandler() {
	}
	
	public RS485ThreadHandler(int port) {
		this.portIndex = port;
	}

	public synchronized void start() {
		if(!started){
			started = true;
			thread = new Thread(this);

			thread.setDaemon(true);
			thread.start();			
		}
	}

	public synchronized boolean isStarted() {
		return started;
	}

	/**
	 * The interrupt breaks the thread out of poll or a wait; the resulting exception is not logged
	 * because started is already false.
	 */
	public synchronized void stop() {
		if(started){
			started = false;
			try {				
				thread.interrupt();
			} catch (Exception ex) {
			}
		}
	}

	@Override
	public void run() {
		while (started) {
			try {
				SendRs485Data sdata;
				// The 5-second poll timeout lets the loop recheck started while the queue is
				// empty.
				while (started && (sdata = send485Queue.poll(5, TimeUnit.SECONDS)) != null) {
					if (!started) {
						break;
					}

					int sendx = this.sendTimes;
					if (sendx < 1) {
						sendx = 1;
					}
					try {
						String waitKey = null;

						// Frames expecting a reply are sent only once and stay in the pool for
						// 5000 ms; if that expires, onTimeout fails their future.
						if (sdata.receivehandler != null) {
							
							waitKey = getClass().getName()
									+ "+"
									+ tx.incrementAndGet();
							this.receiveResponseId = waitKey;

							ServiceUtil
							.getServiceContext()
							.getTimeoutObjectPool()
							.addObject(waitKey, sdata, 
											sdata, 5000, TimeUnit.MILLISECONDS);
							sendx = 1;
						}

						boolean sendSuccess = false;

						// A false result tries again, e.g. with sendTimes 2 a frame is attempted
						// twice before failing. Any exception stops the attempts and fails the
						// future with the ExecutionException's cause when there is one.
						for (int i = 0; i < sendx; i++) {
							try {
								final OperationFuture<Boolean> sends = directSend(sdata.data);
								final Boolean success = sends
										.get(3500, TimeUnit.MILLISECONDS);
								if (success == null) {
									throw new TimeoutException("Send timeout");
								}
								if (!success) {
									continue;
								}
								sendSuccess = true;
								break;
							} catch (Throwable ex) {
								final Throwable ex1;
								
								if (ex instanceof ExecutionException) {
									ExecutionException e1 = (ExecutionException) ex;
									if (e1.getCause() != null) {
										ex1 = e1.getCause();
									}else{
										ex1 = ex;
									}
								}else{
									ex1 = ex;
								}
								try{
									if(waitKey != null){
										ServiceUtil
										.getServiceContext()
										.getTimeoutObjectPool()
										.removeObject(waitKey);
										
										waitKey = null;
									}
								}finally{
									if (sdata.resultHandler != null) {
										sdata.resultHandler.setException(ex1);
									}
								}
								break;
							}
						}

						if (!sendSuccess) {
							try{
								if(waitKey != null){
									ServiceUtil
									.getServiceContext()
									.getTimeoutObjectPool()
									.removeObject(waitKey);
								}
							}finally{
								// The isDone check avoids overwriting the exception already set by
								// the catch above.
								if (sdata.resultHandler != null && !sdata.resultHandler.isDone()) {
									sdata.resultHandler
									.setException(new Exception("发送失败"));
								}
							}
							continue;
						}

						// With no reply expected, success is reported as 0 and the thread pauses
						// waitMills before taking the next frame.
						if (sdata.receivehandler == null) {
							try{
								if(waitKey != null){
									ServiceUtil
									.getServiceContext()
									.getTimeoutObjectPool()
									.removeObject(waitKey);
								}
							}finally{								
								if (sdata.resultHandler != null) {
									sdata.resultHandler.setResult(0);
								}
							}
							
							if (sdata.waitMills > 0) {
								Thread.sleep(sdata.waitMills);
							}
							continue;
						}

						if (!started) {
							break;
						}

						// Blocks until handleRecevie or the pool timeout completes the future. If
						// it is still open afterwards, it is failed with a timeout, and the pool
						// entry is removed either way.
						try {
							if (sdata.resultHandler != null) {
								
								try{
									sdata.resultHandler.get(5500, TimeUnit.SECONDS);
								}catch(Throwable ex){}
								
								if (!sdata.resultHandler.isDone()) {
									sdata.resultHandler
											.setException(new TimeoutException(
													"Waiting for response timeout"));
								}
							}
							
						} finally {
							if(waitKey != null){
								ServiceUtil.getServiceContext()
								.getTimeoutObjectPool().removeObject(waitKey);
							}
						}
						
						
					} catch (Throwable ex) {
						if (sdata.resultHandler != null) {
							if (!sdata.resultHandler.isDone()) {
								sdata.resultHandler.setException(ex);
							}
						}
					}
					if (!started) {
						break;
					}
				}
			} catch (Exception ex) {
				if(started){
					ServiceLog.getLog().warn("Sending data exception", ex);			
				}				
			}
		}
	}

	private static final AtomicLong tx = new AtomicLong(0);

	/**
	 * A handler returning false leaves the future open, so later chunks of received data reach the
	 * same handler.
	 */
	public void handleRecevie(byte[] data, int offset, int len) {
		if (receiveResponseId == null) {
			return;
		}
		Object object = ServiceUtil.getServiceContext()
				.getTimeoutObjectPool().getObject(receiveResponseId);

		if (object != null && object instanceof SendRs485Data) {
			final SendRs485Data xdata = (SendRs485Data) object;
			if (xdata.receivehandler == null) {
				return;
			}
			try {
				final boolean x = xdata.receivehandler.handleData(data, offset,
						len);
				if (x && xdata.resultHandler != null) {
					xdata.resultHandler.setResult(xdata.receivehandler
							.getResponseResult());
				}
			} catch (Exception ex) {
				ServiceLog.getLog().warn("处理数据异常", ex);
				if (xdata.resultHandler != null) {
					xdata.resultHandler.setException(ex);
				}
			}
		}
	}

	/**
	 * Null or empty data is reported as a NullPointerException through resultHandler, or thrown if
	 * there is none.
	 */
	public void sendToQueue(byte[] data,
			ReceiveDataHandler<?> receivehandler,
			OperationFutureHandler<?> resultHandler, long waitMills) {
		if (data == null || data.length == 0) {
			NullPointerException t = new NullPointerException();
			if (resultHandler != null) {
				resultHandler.setException(t);
			} else {
				throw t;
			}
			return;
		}

		final SendRs485Data rs485Data = new SendRs485Data(data, receivehandler,
				resultHandler, waitMills);
		this.send485Queue.offer(rs485Data);
	}

	protected abstract OperationFuture<Boolean> directSend(byte[] data);

	private static class SendRs485Data implements
			TimeoutObjectPool.TimeoutCallback {
		private byte[] data;
		private ReceiveDataHandler receivehandler;
		private OperationFutureHandler resultHandler;
		private long waitMills;

		public SendRs485Data(byte[] data, ReceiveDataHandler<?> receivehandler,
				OperationFutureHandler<?> resultHandler, long waitMills) {
			this.data = data;
			this.receivehandler = receivehandler;
			this.resultHandler = resultHandler;
			this.waitMills = waitMills;
			// A frame with a reply handler always gets a future, created from the service context,
			// so run has something to wait on.
			if (this.receivehandler != null && this.resultHandler == null) {
				this.resultHandler = ServiceUtil.getServiceContext()
						.createOperationFuture();
			}
		}

		@Override
		public void onTimeout(Object key, Object value) throws Exception {
			if (this.resultHandler == null) {
				return;
			}
			this.resultHandler.setException(new TimeoutException(
					"Waiting for response timeout"));
		}
	}

	protected int portIndex;
	/**
	 * Send attempts per frame without a reply handler; values below 1 count as 1.
	 */
	protected int sendTimes = 2;
}
