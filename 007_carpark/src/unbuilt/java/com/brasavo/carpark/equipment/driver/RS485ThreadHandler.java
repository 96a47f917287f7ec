/*
 * Serializes outgoing RS485 frames through one daemon worker thread. Callers enqueue frames with
 * sendToQueue; run takes them one at a time, passes each to the subclass's directSend and
 * completes the caller's future. When a frame expects a reply, run registers it in the service
 * timeout object pool under a fresh key kept in receiveResponseId. handleRecevie is fed incoming
 * bytes, looks that key up and lets the frame's receive handler parse the reply. Queued frames are
 * processed only after start; stop clears the flag and interrupts the worker.
 */
package com.brasavo.carpark.equipment.driver;

import com.brasavo.carpark.equipment.action.ReceiveDataHandler;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.framework.BytesTool;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.OperationFutureHandler;
import com.brasavo.framework.TimeoutObjectPool;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

public abstract class RS485ThreadHandler implements Runnable {

	/**
	 * 需要发送的内容队列
	 */
	private LinkedBlockingQueue<SendRs485Data> send485Queue = new LinkedBlockingQueue<SendRs485Data>();
	
	/**
	 * 生成等待响应ID的序号
	 */
	private static final AtomicLong tx=new AtomicLong(0);
	
	private volatile boolean started;

	/**
	 * 等待响应的ID
	 */
	private String receiveResponseId;
	
	private Thread thread;
	
	/**
	 * 发送次数
	 */
	protected int sendTimes = 2;
	
	/**
	 * 使用的串口
	 */
	protected int portIndex;
	
	public RS485ThreadHandler()
	{
		
	}
	
	public RS485ThreadHandler(int portIndex)
	{
		this.portIndex=portIndex;
	}

	/**
	 * Repeated calls do nothing while running; the thread is a daemon, so it does not keep the JVM
	 * alive.
	 */
	public synchronized void start() {
		if (!started) {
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
	 * The interrupt wakes the worker from poll; the InterruptedException reaches the outer catch,
	 * which does not log it because started is already false, so the loop ends.
	 */
	public synchronized void stop() {
		if (started) {
			started = false;
			try {
				thread.interrupt();
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void run() {
		while (started) {
			try {
				do {
					SendRs485Data sdata;
					// 消息发送
					if ((sdata = send485Queue.poll(5, TimeUnit.SECONDS)) != null) { // 获取待发送数据
						if (started) {
							int sendx=sendTimes;
							if(sendx<1)
							{
								sendx=1;
							}
							String waitKey=null;
							try {
								if(sdata.receivehandler!=null)
								{
									// Registered before sending so that a fast reply already finds
									// the entry; after 3500 ms the pool calls onTimeout, which
									// fails the future.
									waitKey=this.getClass().getName()+"+"+tx.incrementAndGet();
									this.receiveResponseId=waitKey;
									ServiceUtil.getServiceContext().getTimeoutObjectPool().addObject(waitKey, sdata, sdata, 3500, TimeUnit.MILLISECONDS);
									//只发送一次！
									sendx=1;
								}
								boolean sendSuccess=false;
								// Only a false result leads to another attempt; null is treated as
								// a timeout, and any exception ends the attempts.
								for(int i=0;i<sendx;i++)
								{
									try {
										OperationFuture<Boolean> sends = directSend(sdata.data);
										Boolean success = sends.get(
										// 这边等待一个略大的时间,两个线程之间通信之间的一些时间
												3500,
												TimeUnit.MILLISECONDS);
										if (success != null) {
											if(success)
											{
												sendSuccess=true;
												//发送成功
												break;
											}
										}
										else
										{
											//发生超时!
											throw new TimeoutException("发送超时");
										}
									} catch (Throwable e) {
										// Unwraps ExecutionException so the caller sees the
										// underlying cause; waitKey is nulled so the later cleanup
										// does not remove the entry twice.
										Throwable ex=e;
										if (ex instanceof ExecutionException) {
											ExecutionException e1 = (ExecutionException)ex;
											//取最原始
											if (e1.getCause() != null) {
												ex = e1.getCause();
											} 
										}
										//移除对象！
										try {
											if(waitKey!=null)
											{
												ServiceUtil.getServiceContext().getTimeoutObjectPool().removeObject(waitKey);
												waitKey=null;
											}
										} finally {
											// 设置错误
											if (sdata.resultHandler != null) {
												sdata.resultHandler.setException(ex);
											}	
										}
										//出现异常不再重试
										break;
									}
								}

								// Example: with sendTimes 2 and both sends returning false, the
								// future fails with a send-failure exception, unless an exception
								// already completed it.
								if (!sendSuccess) {
									try {
										if(waitKey!=null)
										{
											ServiceUtil.getServiceContext().getTimeoutObjectPool().removeObject(waitKey);
										}
									} finally {
										// 设置错误
										if (sdata.resultHandler != null) {
											if (!sdata.resultHandler.isDone())
											{
												sdata.resultHandler.setException(new Exception("发送失败"));
											}
										}
									}
								} else {
									// No reply expected: the future gets result 0, then the worker
									// sleeps waitMills, delaying the next queued frame.
									if(sdata.receivehandler==null)
									{
										//不需要等待
										try {
											if(waitKey!=null)
											{
												ServiceUtil.getServiceContext().getTimeoutObjectPool().removeObject(waitKey);
											}
										} finally {
											// 设置结果
											if (sdata.resultHandler != null) {
												sdata.resultHandler.setResult(0);
											}
										}
										//不需要等待响应的命令，直接等待一段时间
										if (sdata.waitMills > 0) {
											Thread.sleep(sdata.waitMills);
										}
									}
									else
									{
										//如果已经不工作，就取消
										if(!started)
										{
											// In a do-while, continue jumps to the started check
											// and ends the loop; the pool entry is left for its
											// timeout.
											continue;
										}
										//需要等待响应
										try {
											// Blocks the worker until handleRecevie or onTimeout
											// completes the future, so only one reply is awaited
											// at a time; this is what lets a single
											// receiveResponseId work.
											if(sdata.resultHandler!=null ) {
												try {
													sdata.resultHandler.get(5500, TimeUnit.SECONDS);
												} catch (Throwable e) {
												}
												if(!sdata.resultHandler.isDone())
												{
													sdata.resultHandler.setException(new TimeoutException("等待响应超时"));
												}
											}	
										} finally {
											// Removed in finally so that late data for this frame
											// no longer reaches its handler.
											if(waitKey!=null)
											{
												ServiceUtil.getServiceContext().getTimeoutObjectPool().removeObject(waitKey);
											}
										}
									}
								}
							}
							catch (Throwable e) {
								// 设置错误
								if (sdata.resultHandler != null) {
									if (!sdata.resultHandler.isDone())
									{
										sdata.resultHandler.setException(e);
									}
								}
							}
						}
					}
				} while (started);
			} catch (Exception ex) {
				//如果工作过程中出现异常
				if (started) {
					ServiceLog.getLog().warn("发送数据异常！",ex);
				}
			}
		}
	}
	
	public void handleRecevie(byte[] data,int offset,int len)
	{
		//如果没有等待处理的，忽略这些数据
		if(receiveResponseId==null)
		{
			if(ServiceLog.getLog().isDebugEnabled())
			{
				ServiceLog.getLog().warn("接收到没有侦听的串口响应数据:"+BytesTool.byteArrayToHexString(data, offset, len));
			}
			return;
		}
		Object object=ServiceUtil.getServiceContext().getTimeoutObjectPool().getObject(receiveResponseId);
		if(object!=null && object instanceof SendRs485Data)
		{
			SendRs485Data xdata=(SendRs485Data)object;
			if(xdata.receivehandler!=null)
			{
				try {
					// A false return leaves the future pending, so later chunks of the same reply
					// are passed to the same handler.
					boolean x=xdata.receivehandler.handleData(data, offset, len);
					if(x && xdata.resultHandler!=null )
					{
						xdata.resultHandler.setResult(xdata.receivehandler.getResponseResult());
					}					
				} catch (Exception ex) {
					ServiceLog.getLog().warn("处理数据异常",ex);
					if(xdata.resultHandler!=null )
					{
						xdata.resultHandler.setException(ex);
					}
				}	
			}
		}else
		{
			if(ServiceLog.getLog().isDebugEnabled())
			{
				ServiceLog.getLog().debug("接收到没有侦听的串口响应数据:"+BytesTool.byteArrayToHexString(data, offset, len));
			}		
		}
	}
	
	/*******************************************************************************************************
	 *以下为发送RS485指令函数
	 */
	
	/**
	 * 添加数据到发送队列中
	 * @param data
	 * @param receivehandler
	 * @param resultHandler
	 * @param waitMills
	 */
	public void sendToQueue(byte[] data,ReceiveDataHandler<?> receivehandler,OperationFutureHandler<?> resultHandler,long waitMills)
	{
		// Null or empty data is rejected: the NullPointerException goes to resultHandler if given,
		// otherwise it is thrown.
		if(data==null || data.length==0)
		{
			NullPointerException t=new NullPointerException();
			if(resultHandler!=null)
			{
				resultHandler.setException(t);
				return;
			}
			else
			{
				throw t;
			}
		}
		SendRs485Data rs485Data = new SendRs485Data(data,receivehandler,resultHandler,waitMills);
		// The queue is unbounded, so offer does not reject the frame.
		send485Queue.offer(rs485Data);
	}
	
	//发送数据
	protected abstract OperationFuture<Boolean> directSend(byte[] data);
	
	/**************************************************************************************
	 * 待发送数据类
	 *
	 */

	private static class SendRs485Data implements TimeoutObjectPool.TimeoutCallback
	{
		private byte[] data;
		private ReceiveDataHandler receivehandler;
		private OperationFutureHandler resultHandler;
		private long waitMills;
		
		public SendRs485Data(byte[] data,ReceiveDataHandler<?> receivehandler,OperationFutureHandler<?> resultHandler,long waitMills)
		{
			this.data=data;
			this.receivehandler=receivehandler;
			this.resultHandler=resultHandler;
			this.waitMills=waitMills;
			// Gives run's reply wait a future to block on when the caller supplied a receive
			// handler but no future.
			if(this.receivehandler!=null && this.resultHandler==null)
			{
				//如果需要等待响应，就一定要接收响应
				this.resultHandler=ServiceUtil.getServiceContext().createOperationFuture();
			}
		}

		@Override
		public void onTimeout(Object key, Object value) throws Exception {
			if(resultHandler!=null)
			{
				resultHandler.setException(new TimeoutException("等待响应超时"));
			}			
		}

	}
}
